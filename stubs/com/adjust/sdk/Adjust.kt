// Stand-in for the Adjust SDK: it records what it is given and answers through the listeners
// set on the config; it reaches no server.
package com.adjust.sdk

import android.content.Context
import android.net.Uri

enum class LogLevel { SUPPRESS }

class AdjustDeeplink(val url: Uri?)

class AdjustEvent(val token: String) {
    @JvmField var deduplicationId: String? = null
    var revenue: Double? = null
    var currency: String? = null
    val callbackParameters = LinkedHashMap<String, String>()

    fun setDeduplicationId(id: String) {
        deduplicationId = id
    }

    fun setRevenue(amount: Double, currency: String) {
        revenue = amount
        this.currency = currency
    }

    fun addCallbackParameter(key: String, value: String) {
        callbackParameters[key] = value
    }
}

class AdjustConfig(val context: Context, val appToken: String, val environment: String) {
    @JvmField var externalDeviceId: String? = null
    @JvmField var logLevel: LogLevel? = null
    var sendInBackground = false
    var onAttributionChanged: ((Any?) -> Unit)? = null
    var onEventTrackingSucceeded: ((Any?) -> Unit)? = null
    var onEventTrackingFailed: ((Any?) -> Unit)? = null
    var onSessionTrackingSucceeded: ((Any?) -> Unit)? = null
    var onSessionTrackingFailed: ((Any?) -> Unit)? = null
    var onDeferredDeeplinkResponse: ((Uri?) -> Boolean)? = null

    fun setExternalDeviceId(id: String?) {
        externalDeviceId = id
    }

    fun setLogLevel(level: LogLevel) {
        logLevel = level
    }

    fun setOnAttributionChangedListener(listener: (Any?) -> Unit) {
        onAttributionChanged = listener
    }

    fun setOnEventTrackingSucceededListener(listener: (Any?) -> Unit) {
        onEventTrackingSucceeded = listener
    }

    fun setOnEventTrackingFailedListener(listener: (Any?) -> Unit) {
        onEventTrackingFailed = listener
    }

    fun setOnSessionTrackingSucceededListener(listener: (Any?) -> Unit) {
        onSessionTrackingSucceeded = listener
    }

    fun setOnSessionTrackingFailedListener(listener: (Any?) -> Unit) {
        onSessionTrackingFailed = listener
    }

    fun setOnDeferredDeeplinkResponseListener(listener: (Uri?) -> Boolean) {
        onDeferredDeeplinkResponse = listener
    }

    fun enableSendingInBackground() {
        sendInBackground = true
    }
}

object Adjust {
    var config: AdjustConfig? = null
    var deeplink: AdjustDeeplink? = null
    val events = ArrayList<AdjustEvent>()

    @JvmStatic
    fun processDeeplink(deeplink: AdjustDeeplink, context: Context) {
        this.deeplink = deeplink
    }

    /** Starts a session and tells the config's session listener. */
    @JvmStatic
    fun initSdk(config: AdjustConfig) {
        this.config = config
        // The real SDK calls this after its server confirms a session, passing a session-success
        // object; this stub calls it at once with the app token.
        config.onSessionTrackingSucceeded?.invoke(config.appToken)
    }

    /** Records the event once the SDK has a config, telling the config's event listeners. */
    @JvmStatic
    fun trackEvent(event: AdjustEvent) {
        val current = config
        if (current == null) return
        events.add(event)
        // The real SDK calls this after its server answers, with an event-success object; here it
        // fires at once with the token.
        current.onEventTrackingSucceeded?.invoke(event.token)
    }
}
