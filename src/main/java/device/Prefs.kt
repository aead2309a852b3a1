/*
 * Wraps the private "device" preferences file and exposes the stored device id as a property. It
 * also adds static helpers for the client id and for reading system properties by reflection.
 */
package device

import android.content.Context

import app.runtime.DeviceInfo

/** The app's stored settings; GlobalApplication sets [current] when it starts. */
class Prefs(context: Context) {
    private val preferences = context.getSharedPreferences("device", Context.MODE_PRIVATE)

    var deviceId: String?
        get() = preferences.getString("deviceId", null)
        set(value) = preferences.edit().putString("deviceId", value).apply()

    companion object {
        lateinit var current: Prefs

        /** The stored device id's hash, as the page and the SDKs see it. */
        @JvmStatic
        fun getClientId(): String = DeviceInfo.deviceIdHash()

        @JvmStatic
        fun getSystemProperty(key: String, default: String): String =
            try {
                // The properties class is hidden, so it is reached by reflection. Any failure,
                // such as a missing class or method, returns the default.
                Class.forName("android.os.SystemProperties")
                    .getMethod("get", String::class.java, String::class.java)
                    .invoke(null, key, default) as String
            } catch (e: Exception) {
                default
            }
    }
}
