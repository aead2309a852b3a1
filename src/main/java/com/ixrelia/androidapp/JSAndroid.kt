/*
 * Bridges a WebView page to native Android. The page calls sendToNative with an event name and a
 * JSON string, and the call is routed to handlers that copy text, open links or an overlay
 * WebView, set orientation, report device, package, client-id and notification data, and set up
 * and feed the Adjust and AppsFlyer SDKs. Most handlers answer by calling dispatchEvent on the
 * hosting activity with an event name and a JSON string. The two attribution paths depend on
 * shared flags: adjustInitialized and _isOpenAppsFlyer. Events tracked before each flag turns true
 * are dropped.
 */
package com.ixrelia.androidapp

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustDeeplink
import com.adjust.sdk.AdjustEvent
import com.adjust.sdk.LogLevel
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.google.firebase.messaging.FirebaseMessaging

import app.tasks.DispatchHandler

import org.json.JSONException
import org.json.JSONObject

import device.Prefs

/**
 * Most handlers cast mActivity to MainActivity with a hard cast, so an instance built on any other
 * Activity throws ClassCastException on those paths. sendDeviceInfo uses a safe cast and only
 * skips its dispatch.
 */
class JSAndroid(val mActivity: Activity, val mContainer: FrameLayout) {
    /**
     * Holds the overlay page created by openWebView and is null when none is shown. It is read and
     * written only inside runOnUiThread blocks.
     */
    var webView: WebView? = null
    /**
     * Turns true only after Adjust.initSdk returns without throwing. Until then trackAdjustEvent
     * returns at once and eventTracker never picks Adjust for firstOpen.
     */
    var adjustInitialized = false

    companion object {
        /**
         * Shared by every instance. It is set only by the AppsFlyer conversion callback and read
         * by trackAppsFlyerEvent and eventTracker.
         */
        @JvmStatic
        var _isOpenAppsFlyer = false

        /**
         * Never throws on bad input. A string that is not a JSON object, such as "[1]" or "abc",
         * is logged and yields {}, so callers then fail their key checks and return early.
         */
        fun parseJson(str: String): JSONObject =
            try {
                JSONObject(str)
            } catch (e: JSONException) {
                Log.e("JSON_PARSE", "格式错误: ${e.message}", e)
                JSONObject()
            }

        /**
         * True only when the key exists and its value is a String. A number such as 5, a Boolean
         * or a nested object under the key returns false, so later getString calls never coerce.
         */
        fun hasStringKey(obj: JSONObject, key: String): Boolean =
            obj.has(key) && obj.get(key) is String
    }

    /**
     * 复制文本到剪切板
     */
    fun copyToClipboard(eventValues: JSONObject) {
        // A missing or non-string "string" key makes the copy a silent no-op with no echo to the
        // page.
        if (!hasStringKey(eventValues, "string")) return

        try {
            // 从 JSON 对象中提取实际要复制的字符串
            val text = eventValues.getString("string")

            // 获取剪切板管理器
            val clipboard = mActivity.getSystemService(
                Context.CLIPBOARD_SERVICE
            ) as ClipboardManager

            // 创建 ClipData 并设置到剪切板
            val clip = ClipData.newPlainText(null, text)
            // The clip label is null, so only the text is stored. The copy echo below carries the
            // original JSON and is sent only after the clip is set.
            clipboard.setPrimaryClip(clip)

            (mActivity as MainActivity).dispatchEvent("copy", eventValues.toString())
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * 触发应用内事件 只传部分事件
     */
    fun trackAppsFlyerEvent(eventValues: JSONObject, eventName: String) {
        // Two gates apply in order. The first waits until conversion data has arrived. The second
        // passes only the same ten names that trackAdjustEvent maps to tokens. Any exception in
        // the method is caught by the empty handler at its end.
        try {
            if (!_isOpenAppsFlyer) return
            when (eventName) {
                "deposit", "withdraw", "register", "redeposit", "firstOpen", "login", "depositSubmit", "registerSubmit", "withdrawSubmit", "startTrial" -> {}
                else -> return;
            }

            // 将JSONObject转换为Map<String, Any>
            val eventMap = mutableMapOf<String, Any>()
            // Copies every top-level key unchanged into the event parameters, including
            // TrackerName and type. Nested objects stay as JSONObject values.
            eventValues.keys().forEach { key ->
                eventMap[key] = eventValues.get(key)
            }

            // 处理特殊字段的字符串转数值
            val revenueStrings = listOf("revenue", "af_revenue").associateWith { key ->
                eventMap[key] as? String ?: ""
            }

            // Only string revenue values are converted. "12.5" becomes 12.5 and "abc" becomes 0.0.
            // A numeric 12.5, or a missing key, maps to "" above and is left as it was.
            for ((key, value) in revenueStrings) {
                if (value.isNotEmpty()) {
                    eventMap[key] = value.toDoubleOrNull() ?: 0.0
                }
            }

            // 记录AppsFlyer事件（使用eventName参数）
            val appsFlyer = AppsFlyerLib.getInstance()
            // Both listener callbacks only log, so the outcome never reaches the page.
            appsFlyer.logEvent(mActivity,  eventName, eventMap, object : AppsFlyerRequestListener {
                override fun onSuccess() {
                    Log.d("vegasAppLog", "AppsFlyer logEvent $eventName success")
                }

                override fun onError(code: Int, message: String) {
                    Log.e("vegasAppLog", "AppsFlyer logEvent $eventName failed: $code $message")
                }
            })
        } catch (e: Exception) {}
    }

    // 触发adjust事件
    fun trackAdjustEvent(eventName: String, args: String) {
        // adjust 没初始化
        if (!adjustInitialized) return
        try {
            // Maps each event name to a string-resource token. Any other name returns before args
            // is parsed, so nothing reaches Adjust.
            val token = when (eventName) {
                "deposit" -> mActivity.getString(R.string.adjust_deposit)
                "firstOpen" -> mActivity.getString(R.string.adjust_first_open)
                "depositSubmit" -> mActivity.getString(R.string.adjust_deposit_submit)
                "login" -> mActivity.getString(R.string.adjust_login)
                "redeposit" -> mActivity.getString(R.string.adjust_redeposit)
                "register" -> mActivity.getString(R.string.adjust_register)
                "registerSubmit" -> mActivity.getString(R.string.adjust_register_submit)
                "withdraw" -> mActivity.getString(R.string.adjust_with_draw)
                "withdrawSubmit" -> mActivity.getString(R.string.adjust_with_draw_submit)
                "startTrial" -> mActivity.getString(R.string.adjust_start_trial)
                else -> return
            }
            // The raw string is parsed here and is also attached whole below as the eventValues
            // callback parameter.
            val eventValues = parseJson(args)
            val adjustEvent = AdjustEvent(token)
            // 处理可选字段
            if (hasStringKey(eventValues, "deduplicationId")) {
                adjustEvent.setDeduplicationId(eventValues.getString("deduplicationId"))
            }

            // 收入参数
            if (eventValues.has("af_revenue") && !eventValues.optDouble("af_revenue").isNaN() && hasStringKey(eventValues, "af_currency")) {
                // Revenue is set only when af_revenue reads as a number and af_currency is a
                // string. optDouble gives NaN for "abc" but 9.99 for "9.99", so numeric strings
                // are accepted.
                adjustEvent.setRevenue(eventValues.getDouble("af_revenue"), eventValues.getString("af_currency"))
            }

            // 添加 eventValues 参数
            adjustEvent.addCallbackParameter("eventValues", args)
            // Reached only after initialisation succeeded, a known name matched and parsing
            // finished.
            Adjust.trackEvent(adjustEvent)
        }catch (e: JSONException) {}
    }

    fun eventTracker(args: String) {
        // Routes one tracking call. firstOpen goes to exactly one SDK, chosen by the type field.
        // Every other name is offered to both SDKs, and each SDK filters by its own flag and name
        // list. The eventTracker echo is sent in every case unless a JSONException is thrown
        // first.
        try {
            // 检查必需字段
            val eventValues = parseJson(args)
            // Without a string TrackerName nothing is tracked and no echo is sent.
            if (!hasStringKey(eventValues, "TrackerName")) return
            val eventName = eventValues.getString("TrackerName")
            if (eventName == "firstOpen") {
                // getString("type") runs only when the matching flag is true. A missing type then
                // throws JSONException, which is logged below and skips the echo.
                if(adjustInitialized && eventValues.getString("type") == "Adjust") {
                    trackAdjustEvent(eventName, args)
                } else if (_isOpenAppsFlyer && eventValues.getString("type") == "AppsFlyer") {
                    trackAppsFlyerEvent(eventValues, eventName)
                }
            } else {
                // 触发adjust
                trackAdjustEvent(eventName, args)
                // 触发appsFlyer
                trackAppsFlyerEvent(eventValues, eventName)
            }
            (mActivity as MainActivity).dispatchEvent("eventTracker", args)
        } catch (e: JSONException) {
            Log.e("eventTracker", "sendToNative eventName eventTracker: ${e.message}",e)
        }
    }

    fun sendDeviceInfo() {
        val deviceInfo = JSONObject()
        deviceInfo.put("os", "android")
        // Joins brand, model and release with underscores, for example "Brand_Model_14".
        deviceInfo.put("deviceInfo", Build.BRAND + "_" + Build.MODEL + "_" + Build.VERSION.RELEASE)
        val screenBounds = JSONObject()
        val displayMetrics = DisplayMetrics()
        @Suppress("DEPRECATION")
        mActivity.windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        screenBounds.put("width", displayMetrics.widthPixels)
        screenBounds.put("height", displayMetrics.heightPixels)
        deviceInfo.put("screenBounds", screenBounds)
        val safeAreaInsets = JSONObject()
        val view = this.mContainer.rootView
        // Insets come from the container's root view. Before that view is attached,
        // getRootWindowInsets gives null, so all four sides report 0.
        val rootWindowInsetsCompat = ViewCompat.getRootWindowInsets(view)
        // Combining the two types gives one Insets per side that covers both the system bars and
        // any display cutout.
        val sysInsets = rootWindowInsetsCompat?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        safeAreaInsets.put("top", sysInsets?.top ?: 0)
        safeAreaInsets.put("bottom", sysInsets?.bottom ?: 0)
        safeAreaInsets.put("left", sysInsets?.left ?: 0)
        safeAreaInsets.put("right", sysInsets?.right ?: 0)
        deviceInfo.put("safeAreaInsets", safeAreaInsets)
        (mActivity  as? MainActivity)?.dispatchEvent("deviceInfo", deviceInfo.toString())
    }

    /**
     * 发送通知参数
     */
    fun sendNotification() {
        (mActivity  as MainActivity).run {
            // intentData is reset after dispatch, so each notification payload is delivered once.
            // When it is empty nothing is sent, so the page gets no reply.
            if (intentData.length() > 0) {
                dispatchEvent("notification", intentData.toString())
                intentData = JSONObject()
            }
        }
    }

    /**
     * 发送包信息
     */
    fun sendPackageInfo() {
        val packageInfo = JSONObject()
        packageInfo.put("packageType", "apk")
        packageInfo.put("packageName", mActivity.packageName)
        try {
            val packageManager = mActivity.packageManager
            @Suppress("DEPRECATION")
            val pInfo = packageManager.getPackageInfo(mActivity.packageName, 0)
            // On lookup failure the catch below stores an empty string in versionName.
            packageInfo.put("versionName", pInfo.versionName)
        } catch (ex: PackageManager.NameNotFoundException) {
            ex.printStackTrace()
            packageInfo.put("versionName", "")
        }
        (mActivity as MainActivity).dispatchEvent("packageInfo", packageInfo.toString())
    }

    /**
     * 初始化Adjust
     */
    fun initAdjust(eventValues: JSONObject) {
        // isOpen must be a real Boolean. For example, {"isOpen":"true"} fails this type check and
        // setup stops.
        if(!eventValues.has("isOpen") || eventValues.get("isOpen") !is Boolean) return
        // Setup continues only when appToken is a string and isOpen is true.
        if(!hasStringKey(eventValues, "appToken") || !eventValues.getBoolean("isOpen")) return
        val mainActivity = mActivity as MainActivity
        val appToken = eventValues.getString("appToken")
        val data: Uri? = mainActivity.intent.data
        // The launch intent's data URI is passed to processDeeplink before the empty-token check
        // and before initSdk. It runs even when setup stops below, and data may be null.
        Adjust.processDeeplink(AdjustDeeplink(data), mainActivity.applicationContext)
        val application = mainActivity.application as GlobalApplication
        // An empty token stops here and leaves adjustInitialized false.
        if (appToken.isEmpty()) {return}
        val config = AdjustConfig(application, appToken, "production")
        // Prefs.getClientId supplies both this external device id and the AppsFlyer customer user
        // id. It is the same value the clientId event returns.
        config.setExternalDeviceId(Prefs.getClientId())
        config.setLogLevel(LogLevel.SUPPRESS)
        // This callback and the four below only log, so none of these results reach the page.
        config.setOnAttributionChangedListener { attribution ->
            Log.d("vegasAppLog", "Adjust attribution changed: $attribution")
        }
        config.setOnEventTrackingSucceededListener { success ->
            Log.d("vegasAppLog", "Adjust event tracking succeeded: $success")
        }
        config.setOnEventTrackingFailedListener { failure ->
            Log.d("vegasAppLog", "Adjust event tracking failed: $failure")
        }
        config.setOnSessionTrackingSucceededListener { success ->
            Log.d("vegasAppLog", "Adjust session tracking succeeded: $success")
        }
        config.setOnSessionTrackingFailedListener { failure ->
            Log.d("vegasAppLog", "Adjust session tracking failed: $failure")
        }
        config.setOnDeferredDeeplinkResponseListener { deeplink ->
            Log.d("vegasAppLog", "Adjust deferred deeplink: $deeplink")
            true
        }
        config.enableSendingInBackground()
        android.util.Log.d("vegasAppLog", "Adjust initSdk")
        try {
            Adjust.initSdk(config)
            // Set only if initSdk returns normally. If it throws, the flag stays false and later
            // Adjust events are dropped.
            adjustInitialized = true
        } catch (e: Exception) {
            android.util.Log.e("Adjust", "初始化失败: ${e.message}")
        }
     }

    /**
     * 初始化AppsFlyer
     */
    fun initAppsFlyer(eventValues: JSONObject) {
        // Uses the same isOpen and appToken checks as initAdjust.
        if(!eventValues.has("isOpen") || eventValues.get("isOpen") !is Boolean) return
        if(!hasStringKey(eventValues, "appToken") || !eventValues.getBoolean("isOpen")) return
        val mainActivity = mActivity as MainActivity
        val appToken = eventValues.getString("appToken")
        val conversionListener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
                // The only place the flag turns true: when conversion data arrives, not when start
                // is called. Events sent between start and this callback are dropped, and the
                // failure callbacks leave the flag false.
                _isOpenAppsFlyer = true
                Log.d("vegasAppLog", "AppsFlyer conversion data: $data")
            }

            override fun onConversionDataFail(error: String?) {
                Log.e("vegasAppLog", "AppsFlyer conversion data failed: $error")
            }

            override fun onAppOpenAttribution(data: MutableMap<String, String>?) {
                Log.d("vegasAppLog", "AppsFlyer app open attribution: $data")
            }

            override fun onAttributionFailure(error: String?) {
                Log.e("vegasAppLog", "AppsFlyer attribution failed: $error")
            }
        }
        // An empty token returns before anything is registered with the SDK.
        if (appToken.isEmpty()) {return}
        val instance = AppsFlyerLib.getInstance()
        instance.setDebugLog(false)
        instance.init(appToken, conversionListener, mainActivity)
        instance.start(mainActivity)
        // 调用 start() 后设置 customer id
        instance.setCustomerUserId(Prefs.getClientId())
    }

    /**
     * 处理加载完成事件
     */
    fun onLoadingDone(eventValues: JSONObject) {
        // A missing or non-Boolean loading field is treated as a failed load and shows the error
        // dialog. loading:false does nothing, and only true hides the loader, on the UI thread.
        if(!eventValues.has("loading") || eventValues.get("loading") !is Boolean) {
            (mActivity  as MainActivity).showErrorDialog("Loading failed, click the button to refresh.")
            return
        }
        if(eventValues.getBoolean("loading")) {
            val mainActivity = mActivity as MainActivity
            mainActivity.runOnUiThread { mainActivity.hideLoading() }
        }
    }
    
    /**
     * 在系统浏览器中打开链接
     */
    fun openAndroid(eventValues: JSONObject) {
        // A missing or non-string url returns without an echo.
        if(!hasStringKey(eventValues, "url")) return
        try {
            val url = eventValues.getString("url")
            // If no activity can handle the URI, startActivity throws. The catch below logs it,
            // and the echo, which comes after this call, is skipped.
            mActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            (mActivity  as MainActivity).dispatchEvent("openAndroid", eventValues.toString())
        } catch (e: Exception) {
            android.util.Log.e("vegasAppLog", "JSAndroid openAndroid Failed:", e)
        }
    }

    /**
     * 打开 WebView 显示 URL
     */
    fun openWebView(eventValues: JSONObject) {
        if(!hasStringKey(eventValues, "url")) return
        try {
            val url = eventValues.getString("url")
            // The view work is posted to the UI thread, so the openWebView echo below is usually
            // dispatched before the page is added.
            mActivity.runOnUiThread {
                // Any existing overlay is removed and destroyed first, so mContainer holds at most
                // one overlay WebView from this class.
                webView?.let {
                    mContainer.removeView(it)
                    it.destroy()
                }
                val view = WebView(mActivity)
                // Setting a default WebViewClient keeps link navigation inside this view. No
                // settings are changed, so WebView defaults apply.
                view.webViewClient = WebViewClient()
                mContainer.addView(view)
                view.loadUrl(url)
                webView = view
            }
            (mActivity  as MainActivity).dispatchEvent("openWebView", eventValues.toString())
        } catch (e: Exception) {
            android.util.Log.e("vegasAppLog", "JSAndroid openWebView Failed:", e)
        }
    }

    /**
     * 设置屏幕方向
     */
    @SuppressLint("SourceLockedOrientationActivity")
    fun setScreenOrientation(eventValues: JSONObject) {
        // orientation must be a JSON integer. The string "1", the float 1.0 and a value outside
        // the Int range all fail this check and return without a change or an echo.
        if(!eventValues.has("orientation") || eventValues.get("orientation") !is Int) return
        val orientation = eventValues.getInt("orientation")
        // 1 locks landscape and 2 locks portrait. Any other integer, such as 0 or 3, restores
        // full-sensor rotation.
        mActivity.requestedOrientation = when(orientation) {
            1 -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            2 -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            else -> android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        }
        (mActivity  as MainActivity).dispatchEvent("screenOrientation", eventValues.toString())
    }

    /**
     * The only method exposed to page JavaScript. WebView calls it on a background thread, which
     * is why every view change is wrapped in runOnUiThread.
     */
    @Suppress("unused")
    @JavascriptInterface
    fun sendToNative(eventName: String, args: String?) {
        // A null or empty argument, or the literal "undefined", becomes "{}". Unknown event names
        // fall through the when below and do nothing.
        var eventArgs = if (args == null || args.isEmpty() || args == "undefined") "{}" else args
        try {
            android.util.Log.d("vegasAppLog", "sendToNative eventName:$eventName args:$eventArgs")
            when (eventName) {
                "clearWebViewCache" -> {
                    val mainActivity = mActivity as MainActivity
                    mainActivity.runOnUiThread { mainActivity.clearWebViewCache() }
                }
                "closeBackBtn" -> {
                    val mainActivity = mActivity as MainActivity
                    mainActivity.runOnUiThread { mainActivity.removeBackButton() }
                }
                "createBackBtn" -> {
                    val mainActivity = mActivity as MainActivity
                    // createBackBtn gets the raw argument string, not a parsed object.
                    mainActivity.runOnUiThread { mainActivity.createBackButton(eventArgs) }
                }
                "openAndroid" -> {
                    // 在系统浏览器中打开
                    openAndroid(parseJson(eventArgs))
                }
                // 初始化AppsFlyer
                "initAppsFlyer" -> initAppsFlyer(parseJson(eventArgs))
                // 初始化 Adjust
                "initAdjust" -> initAdjust(parseJson(eventArgs))
                "loadingDone" -> {
                    onLoadingDone(parseJson(eventArgs))
                }
                "eventTracker" -> {
                    // 触发应用内事件
                    this.eventTracker(eventArgs)
                }
                "closeWebView" -> {
                    // 关闭 WebView
                    mActivity.runOnUiThread {
                        webView?.let {
                            mContainer.removeView(it)
                            it.destroy()
                        }
                        // Clearing the reference lets a later openWebView start fresh. With no
                        // overlay shown, only the echo below is sent.
                        webView = null
                    }
                    (mActivity as MainActivity).dispatchEvent("closeWebView", "{}")
                }
                "copy" -> {
                    // 复制文本到剪切板
                    this.copyToClipboard(parseJson(eventArgs))
                }
                "screenOrientation" -> {
                    // 设置屏幕方向
                    setScreenOrientation(parseJson(eventArgs))
                }
                "notification" -> {
                    // 如果有推送消息，发送推送事件
                    this.sendNotification()
                }
                "deviceInfo" -> {
                    // 获取设备相关信息
                    this.sendDeviceInfo()
                }
                "clientId" -> {
                    // 获取 clientId
                    val clientId = JSONObject()
                    // Replies with the same client id that was given to both attribution SDKs.
                    clientId.put("clientId", Prefs.getClientId())
                    (mActivity  as MainActivity).dispatchEvent("clientId", clientId.toString())
                }
                "packageInfo" -> {
                    // 获取应用包相关信息
                    this.sendPackageInfo()
                }
                "openWebView" -> {
                    this.openWebView(parseJson(eventArgs))
                }
                "firebaseMessaging" -> {
                    // The token request is asynchronous. Its completion goes to DispatchHandler
                    // together with this bridge, and nothing is dispatched from here.
                    FirebaseMessaging.getInstance().token.addOnCompleteListener(DispatchHandler(5, this))
                }
            }
        } catch (e: JSONException) {
            // Only JSONException is caught at this level; handlers that parse input already turn
            // malformed JSON into {}.
            android.util.Log.e("vegasAppLog", "sendToNative eventName eventAFTracker:", e)
        }
    }
}
