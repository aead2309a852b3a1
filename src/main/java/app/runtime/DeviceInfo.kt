/*
 * Carries an optional event name plus a mode and serves as the listener for an AppsFlyer send,
 * logging the outcome with that name, while its companion object derives device identifiers.
 * loadDeviceId first tries the telephony hardware id and stores it in Prefs; when none is
 * available it picks an identifier provider from manufacturer, brand and system properties, caches
 * the choice in a static field, and asks it to fetch an id through a ContextRunnable. deviceIdHash
 * turns the stored id into a hex digest, and getGuidFile returns a shared external-storage file
 * only when conditions allow.
 */
package app.runtime

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import androidx.compose.runtime.ParcelableSnapshotMutableState
import com.appsflyer.attribution.AppsFlyerRequestListener
import device.IdProvider
import device.Prefs
import emoji.EmojiLoader
import providers.DeviceIdHelper
import providers.HonorIdProvider
import providers.HuaweiIdProvider
import providers.OppoFallbackIdProvider
import providers.OppoIdProvider
import providers.QikuIdProvider
import requests.FontRequest
import rules.Statement
import rules.TestRule
import support.ContextState
import support.ModeIdProvider
import tasks.ContextRunnable
import java.io.File
import java.security.MessageDigest
import java.util.Locale

class DeviceInfo : AppsFlyerRequestListener,
    TestRule {

    /**
     * Set once by the constructor: 3 for the no-argument form, 1 for the query form, and the given
     * value otherwise; toString reads it.
     */
    val mode: Int
    var eventName: String? = null

    constructor() {
        mode = 3
    }

    constructor(query: String) {
        mode = 1
        eventName = query
    }

    constructor(eventName: String?, mode: Int) {
        this.mode = mode
        this.eventName = eventName
    }

    override fun onSuccess() {
        Log.d("vegasAppLog", "AppsFlyer eventName $eventName sent successfully")
    }

    override fun onError(errorCode: Int, errorDesc: String) {
        Log.e(
            "vegasAppLog",
            "AppsFlyer eventName $eventName failed: errorCode=$errorCode, desc=$errorDesc"
        )
    }

    override fun apply(statement: Statement) {
    }

    override fun getQuery(): String? {
        return eventName
    }

    companion object {
        /**
         * Returns an empty string when no device id is stored or hashing throws; otherwise the MD5
         * digest of the id's UTF-8 bytes, the default of Kotlin's toByteArray, as lowercase hex.
         */
        @JvmStatic
        fun deviceIdHash(): String {
            var hash = ""
            val deviceId = Prefs.current.deviceId ?: ""
            if (!TextUtils.isEmpty(deviceId)) {
                try {
                    val digest = MessageDigest.getInstance("MD5").digest(deviceId.toByteArray())
                    val sb = StringBuilder()
                    var index = 0
                    // Each of the 16 digest bytes is written as two hex digits, negative bytes
                    // included, so a non-empty hash is 32 characters long.
                    while (index < digest.size) {
                        sb.append(String.format("%02x", digest[index]))
                        index++
                    }
                    hash = sb.toString()
                } catch (e: java.lang.Exception) {
                }
            }
            return hash
        }

        /**
         * Returns the file only below API 23, or below API 30 with the storage permission granted,
         * and only while external storage is mounted; null otherwise.
         */
        @JvmStatic
        fun getGuidFile(context: Context): File? {
            val sdk = Build.VERSION.SDK_INT
            if ((sdk < Build.VERSION_CODES.M || sdk < Build.VERSION_CODES.R && DeviceUtils.checkStoragePermission(context) == PackageManager.PERMISSION_GRANTED) &&
                Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
            ) {
                return File(Environment.getExternalStorageDirectory(), "Android/.GUID_uuid")
            }
            return null
        }

        /**
         * Writes the id to Prefs directly only when the telephony path yields one; in every other
         * case the result goes to the provider's fetchId together with the callback.
         */
        @JvmStatic
        fun loadDeviceId(application: Application) {
            val sdk = Build.VERSION.SDK_INT
            // The IMEI, then the MEID, is read only below API 29, and from API 23 on only with the
            // phone permission; any Exception or Error from the telephony service leaves the id
            // empty so the provider path runs.
            var hardwareId: String?
            if (sdk < Build.VERSION_CODES.Q && (sdk < Build.VERSION_CODES.M || DeviceUtils.checkPhonePermission(application) == PackageManager.PERMISSION_GRANTED)) {
                try {
                    val telephonyManager =
                        application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
                    hardwareId = telephonyManager.imei
                    if (TextUtils.isEmpty(hardwareId)) {
                        hardwareId = telephonyManager.meid
                    }
                } catch (e: Exception) {
                    hardwareId = ""
                } catch (e: Error) {
                    hardwareId = ""
                }
            } else {
                hardwareId = ""
            }
            if (!TextUtils.isEmpty(hardwareId)) {
                Prefs.current.deviceId = hardwareId
                return
            }
            val idCallback = ContextRunnable(15, application)
            // A provider cached by an earlier call is reused without repeating the isSupported
            // check.
            var provider: IdProvider? = ParcelableSnapshotMutableState.idProvider
            if (provider == null) {
                // The checks below run in order and the first match wins, so a device matching two
                // groups gets the earlier provider. A HONOR brand whose dedicated provider is
                // unsupported falls through to the next group, which also matches that brand and
                // returns HuaweiIdProvider.
                val manufacturer = Build.MANUFACTURER
                val brand = Build.BRAND
                // Pick the vendor-specific provider for this device
                val selected: IdProvider? = run select@{
                    if (manufacturer.equals("LENOVO", true) || brand.equals("LENOVO", true)
                        || brand.equals("ZUK", true) || manufacturer.equals("MOTOLORA", true)
                        || brand.equals("MOTOLORA", true)
                    ) {
                        return@select EmojiLoader(application, 5)
                    }
                    if (manufacturer.equals("MEIZU", true) || brand.equals("MEIZU", true)
                        || Build.DISPLAY.uppercase(Locale.getDefault()).contains("FLYME")
                    ) {
                        return@select DeviceIdHelper(application, 2)
                    }
                    if (manufacturer.equals("NUBIA", true) || brand.equals("NUBIA", true)) {
                        return@select DeviceIdHelper(application, 3)
                    }
                    if (manufacturer.equals("XIAOMI", true) || brand.equals("XIAOMI", true)
                        || brand.equals("REDMI", true)
                        || !TextUtils.isEmpty(Prefs.getSystemProperty("ro.miui.ui.version.name", ""))
                        || manufacturer.equals("BLACKSHARK", true) || brand.equals("BLACKSHARK", true)
                    ) {
                        return@select ContextState(application)
                    }
                    if (manufacturer.equals("SAMSUNG", true) || brand.equals("SAMSUNG", true)) {
                        return@select EmojiLoader(application, 7)
                    }
                    if (manufacturer.equals("VIVO", true) || brand.equals("VIVO", true)
                        || !TextUtils.isEmpty(Prefs.getSystemProperty("ro.vivo.os.version", ""))
                    ) {
                        return@select DeviceIdHelper(application, 4)
                    }
                    if (manufacturer.equals("ASUS", true) || brand.equals("ASUS", true)) {
                        return@select EmojiLoader(application, 3)
                    }
                    if (brand.equals("HONOR", true)) {
                        val honorProvider = HonorIdProvider(application)
                        if (honorProvider.isSupported()) {
                            return@select honorProvider
                        }
                    }
                    if (manufacturer.equals("HUAWEI", true) || brand.equals("HUAWEI", true)
                        || brand.equals("HONOR", true)
                        || !TextUtils.isEmpty(Prefs.getSystemProperty("ro.build.version.emui", ""))
                    ) {
                        return@select HuaweiIdProvider(application)
                    }
                    if (manufacturer.equals("OPPO", true) || brand.equals("OPPO", true)
                        || brand.equals("REALME", true)
                        || !TextUtils.isEmpty(Prefs.getSystemProperty("ro.build.version.opporom", ""))
                        || manufacturer.equals("ONEPLUS", true)
                        || brand.equals("ONEPLUS", true)
                    ) {
                        val oppoProvider = OppoIdProvider(application)
                        if (!oppoProvider.isSupported()) {
                            return@select OppoFallbackIdProvider(application)
                        }
                        return@select oppoProvider
                    }
                    // If the named package is installed the lookup succeeds and DeviceIdHelper
                    // built from the application alone is chosen; only when the lookup throws are
                    // the remaining system properties tried, ending with null.
                    try {
                        application.packageManager.getPackageInfo("com.coolpad.deviceidsupport", 0)
                    } catch (e: Exception) {
                        if (Prefs.getSystemProperty("ro.odm.manufacturer", "").equals("PRIZE", true)) {
                            return@select ModeIdProvider(application, 8)
                        }
                        if (!TextUtils.isEmpty(Prefs.getSystemProperty("ro.build.freeme.label", ""))) {
                            return@select EmojiLoader(application, 4)
                        }
                        if (!TextUtils.isEmpty(Prefs.getSystemProperty("ro.build.uiversion", ""))) {
                            return@select QikuIdProvider(application)
                        }
                        return@select null
                    }
                    DeviceIdHelper(application)
                }
                // The raw selection is cached first, then replaced below whenever it is null or
                // reports itself unsupported.
                ParcelableSnapshotMutableState.idProvider = selected
                if (selected != null && selected.isSupported()) {
                    provider = ParcelableSnapshotMutableState.idProvider!!
                } else {
                    // Fallbacks are tried in order, each kept only if supported, with
                    // FontRequest(8) taken unconditionally as the last resort, so provider is
                    // never null afterwards.
                    val emojiLoader = EmojiLoader(application, 6)
                    provider = emojiLoader
                    if (!emojiLoader.isSupported()) {
                        val helper = DeviceIdHelper(application, 1)
                        provider = helper
                        if (!helper.isSupported()) {
                            provider = FontRequest(8)
                        }
                    }
                    ParcelableSnapshotMutableState.idProvider = provider
                }
            }
            // The ContextRunnable built from the application is handed to the provider as the
            // target for the fetched id.
            provider!!.fetchId(idCallback)
        }

    }

    override fun toString(): String {
        // Only mode 2 renders as the event name in angle brackets, e.g. <purchase>; other modes
        // use the default object string.
        return when (this.mode) {
            2 -> "<" + this.eventName + ">"
            else -> super.toString()
        }
    }
}
