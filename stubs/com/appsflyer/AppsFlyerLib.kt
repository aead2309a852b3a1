// Stand-in for the AppsFlyer SDK: it records what it is given and answers through the listeners
// passed to it; it reaches no server.
package com.appsflyer

import android.content.Context

import com.appsflyer.attribution.AppsFlyerRequestListener

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(data: MutableMap<String, Any>?)

    fun onConversionDataFail(error: String?)

    fun onAppOpenAttribution(data: MutableMap<String, String>?)

    fun onAttributionFailure(error: String?)
}

class AppsFlyerLib private constructor() {
    var devKey: String? = null
    @JvmField var debugLog = false
    @JvmField var customerUserId: String? = null
    var started = false
    private var conversionListener: AppsFlyerConversionListener? = null
    val events = ArrayList<Pair<String, Map<String, Any>>>()

    fun setDebugLog(enabled: Boolean) {
        debugLog = enabled
    }

    fun init(key: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        devKey = key
        conversionListener = listener
        return this
    }

    /** An initialised SDK starts and reports an organic install to the conversion listener. */
    fun start(context: Context) {
        if (devKey == null) return
        started = true
        // The real SDK gets conversion data from its server after start; this stub reports an
        // organic status at once.
        conversionListener?.onConversionDataSuccess(mutableMapOf("af_status" to "Organic"))
    }

    fun setCustomerUserId(id: String?) {
        customerUserId = id
    }

    fun logEvent(context: Context, name: String, values: Map<String, Any>?, listener: AppsFlyerRequestListener?) {
        if (!started) {
            listener?.onError(41, "SDK not started")
            return
        }
        events.add(name to (values ?: emptyMap()))
        listener?.onSuccess()
    }

    companion object {
        private val instance = AppsFlyerLib()

        @JvmStatic
        fun getInstance(): AppsFlyerLib = instance
    }
}
