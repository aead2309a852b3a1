/*
 * Exercises the page calls that the JSAndroid bridge accepts, on a fully set-up MainActivity
 * started with a title extra. Each test sends calls through send(), which drains the main looper
 * and returns the script the app evaluated in reply, or null if it sent none. Tests then check
 * views, dialogs, started activities, the clipboard and the state recorded by the Adjust and
 * AppsFlyer singletons. Replies take the form window.native.onMessage(name, data), which message()
 * rebuilds and data() parses back.
 */
package com.ixrelia.androidapp

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ProgressBar

import app.runtime.TaskRunnable
import app.tasks.TaskRunner
import com.adjust.sdk.Adjust
import com.appsflyer.AppsFlyerLib
import device.Prefs
import tasks.TaskCompletion

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class BridgeTest {
    private lateinit var activity: MainActivity
    private lateinit var page: ShadowWebView
    private lateinit var bridge: JSAndroid

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("title", "Hi")).setup().get()
        page = shadowOf(activity.webView)
        bridge = page.getJavascriptInterface("JSAndroid") as JSAndroid
    }

    private fun send(name: String, args: String? = null): String? {
        // Evaluating an empty script first resets the last evaluated script, so a call that sends
        // nothing yields null instead of the previous reply.
        activity.webView!!.evaluateJavascript("", null)
        bridge.sendToNative(name, args)
        shadowOf(Looper.getMainLooper()).idle()
        return page.lastEvaluatedJavascript.ifEmpty { null }
    }

    /**
     * JSONObject.quote gives the same escaping as the app's reply, so whole scripts can be
     * compared as strings.
     */
    private fun message(name: String, data: String) =
        "window.native.onMessage(${JSONObject.quote(name)},${JSONObject.quote(data)})"

    /**
     * The first child of the content view, which holds the progress bar and any web view that
     * openWebView adds.
     */
    private fun container() = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup

    private fun returnButton() = activity.findViewById<View>(android.R.id.content)!!.findViewWithTag<Button>("returnButton")

    @Test
    fun startLoadsThePageOrOffersRetryAndExit() {
        assertEquals(activity.getString(R.string.page_url), page.lastLoadedUrl)
        // Start-up asks for at least one runtime permission.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.isNotEmpty())

        val manager = activity.getSystemService(ConnectivityManager::class.java)!!
        val network = manager.activeNetworkInfo
        // With no active network, the new activity loads nothing and shows a dialog. The network
        // is restored before retry is clicked, so retry loads the page, and the negative button of
        // the next dialog finishes the activity.
        shadowOf(manager).setActiveNetworkInfo(null)
        val offline = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(offline.webView).lastLoadedUrl)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        shadowOf(manager).setActiveNetworkInfo(network)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(activity.getString(R.string.page_url), shadowOf(offline.webView).lastLoadedUrl)
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(offline.isFinishing)
    }

    @Test
    fun loadingDoneHidesLoadingOrOffersRefresh() {
        // loading true hides the progress bar.
        send("loadingDone", "{\"loading\": true}")
        assertEquals(View.GONE, (0 until container().childCount).map { container().getChildAt(it) }
            .first { it is ProgressBar }.visibility)
        // A missing loading field and a non-boolean one both show a dialog whose positive button
        // reloads and closes it, so two passes give two reloads.
        for (args in listOf("{}", "{\"loading\": \"yes\"}")) {
            ShadowAlertDialog.reset()
            send("loadingDone", args)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertFalse(dialog.isShowing)
        }
        assertEquals(2, page.reloadInvocations)
    }

    @Test
    fun backButtonIsAddedOnceReturnsAndCloses() {
        assertEquals(message("createBackBtn", "{}"), send("createBackBtn", "{}"))
        // The first call echoes its data back; a second createBackBtn while the button exists gets
        // no reply.
        assertNull(send("createBackBtn", "{}"))
        assertEquals(activity.getString(R.string.browserButton), returnButton().text)
        // After the page is left, a click reloads page_url and removes the button; closeBackBtn
        // removes a button made again.
        activity.webView!!.loadUrl("http://localhost:8080/elsewhere")
        returnButton().performClick()
        assertNull(returnButton())
        assertEquals(activity.getString(R.string.page_url), page.lastLoadedUrl)
        send("createBackBtn")
        send("closeBackBtn")
        assertNull(returnButton())
    }

    @Test
    fun pageAndSystemEvents() {
        send("clearWebViewCache")
        assertTrue(page.wasClearCacheCalled())

        assertEquals(message("openAndroid", "{\"url\":\"http:\\/\\/x.test\\/a\"}"), send("openAndroid", "{\"url\": \"http://x.test/a\"}"))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("http://x.test/a", view.dataString)

        val views = container().childCount
        send("openWebView", "{\"url\": \"http://x.test/b\"}")
        // openWebView appends a web view after the existing children; closeWebView removes it and
        // replies with empty data.
        val opened = container().getChildAt(views) as WebView
        assertEquals("http://x.test/b", shadowOf(opened).lastLoadedUrl)
        assertEquals(message("closeWebView", "{}"), send("closeWebView"))
        assertEquals(views, container().childCount)

        send("copy", "{\"string\": \"copied\"}")
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertEquals("copied", clipboard.primaryClip!!.getItemAt(0).text)

        // Orientation codes map 1 to landscape, 2 to portrait and 3 to full sensor.
        val orientations = mapOf(
            1 to ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
            2 to ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
            3 to ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR,
        )
        for ((orientation, expected) in orientations) {
            send("screenOrientation", "{\"orientation\": $orientation}")
            assertEquals(expected, activity.requestedOrientation)
        }

        // Mode 1 of TaskRunner loads the given URL in the bridge's web view.
        TaskRunner(1, bridge, "http://x.test/c").run()
        assertEquals("http://x.test/c", shadowOf(bridge.webView).lastLoadedUrl)
    }

    /**
     * Wraps the reply's arguments in brackets to parse them as a JSON array of name and data, then
     * parses element 1, the data string, as an object.
     */
    private fun data(sent: String?): JSONObject =
        JSONObject(JSONArray("[" + sent!!.removePrefix("window.native.onMessage(").removeSuffix(")") + "]").getString(1))

    @Test
    fun informationEvents() {
        assertEquals("1.0", data(send("packageInfo")).getString("versionName"))
        val device = data(send("deviceInfo"))
        assertEquals(activity.resources.displayMetrics.widthPixels, device.getJSONObject("screenBounds").getInt("width"))
        assertEquals(0, device.getJSONObject("safeAreaInsets").getInt("top"))
        assertEquals(Prefs.getClientId(), data(send("clientId")).getString("clientId"))
        // The client id given to the page is the stored one, 32 characters long.
        assertEquals(32, Prefs.getClientId().length)
        assertEquals("Hi", data(send("notification")).getString("title"))
        // The title comes from the start intent and is sent only once; a second request gets no
        // reply.
        assertNull(send("notification"))
    }

    @Test
    fun analyticsRunOnlyAfterTheirInit() {
        val appsFlyer = AppsFlyerLib.getInstance()
        // Adjust keeps its events in a singleton, so the count is taken first and only growth from
        // this test is checked.
        val adjustEvents = Adjust.events.size
        val deposit = "{\"TrackerName\": \"deposit\", \"af_revenue\": 12.5, \"af_currency\": \"USD\"}"
        // isOpen given as the string true does not start Adjust, so the deposit that follows is
        // not recorded.
        send("initAdjust", "{\"isOpen\": \"true\", \"appToken\": \"adjust\"}")
        send("eventTracker", deposit)
        assertEquals(adjustEvents, Adjust.events.size)

        // Both SDKs receive the stored client id, as AppsFlyer's customer user id and as Adjust's
        // external device id.
        send("initAppsFlyer", "{\"isOpen\": true, \"appToken\": \"af-key\"}")
        assertEquals(Prefs.getClientId(), appsFlyer.customerUserId)
        send("initAdjust", "{\"isOpen\": true, \"appToken\": \"adjust\"}")
        assertEquals(Prefs.getClientId(), Adjust.config!!.externalDeviceId)
        assertEquals(message("eventTracker", deposit), send("eventTracker", deposit))
        val event = Adjust.events.last()
        // A deposit goes to Adjust with the adjust_deposit token and af_revenue as its revenue. An
        // integer 20 is accepted as 20.0, and AppsFlyer logs the tracker name as the event name.
        assertEquals(activity.getString(R.string.adjust_deposit), event.token)
        assertEquals(12.5, event.revenue!!, 0.0)
        send("eventTracker", "{\"TrackerName\": \"deposit\", \"af_revenue\": 20, \"af_currency\": \"USD\"}")
        assertEquals(20.0, Adjust.events.last().revenue!!, 0.0)
        assertEquals("deposit", appsFlyer.events.last().first)
        send("eventTracker", "{\"TrackerName\": \"withdraw\", \"revenue\": \"3\"}")
        // A withdraw whose revenue is the string 3 reaches AppsFlyer as the double 3.0, and
        // reaches Adjust under the adjust_with_draw token.
        assertEquals(3.0, appsFlyer.events.last().second["revenue"])
        assertEquals(activity.getString(R.string.adjust_with_draw), Adjust.events.last().token)
    }

    @Test
    fun firebaseTokenAndPushMessagesReachThePage() {
        bridge.sendToNative("firebaseMessaging", null)
        var sent: String? = null
        // The token arrives asynchronously, so the looper is polled up to 200 times 10 ms apart,
        // about 2 seconds, until a firebaseMessaging reply appears.
        for (attempt in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            sent = page.lastEvaluatedJavascript
            if (sent?.contains("firebaseMessaging") == true) break
            Thread.sleep(10)
        }
        assertTrue(data(sent).getString("token").isNotEmpty())

        val service = Robolectric.buildService(PushMessagingService::class.java).create().get()
        val push = Intent().putExtra("eventName", "bonus").putExtra("amount", "5")
        // A push delivered to the messaging service passes its extras to the page, so amount 5
        // appears in the reply's data.
        TaskRunnable(service, push, TaskCompletion(), 7).run()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("5", data(page.lastEvaluatedJavascript).getString("amount"))
    }

    @Test
    fun missingWrongOrEmptyArgumentsSendNothing() {
        // Each pair lacks a required field, has a field of the wrong type, is not JSON or names no
        // known call; none may send a reply.
        val calls = listOf(
            "openAndroid" to "{}", "openWebView" to "{\"url\": 1}", "copy" to "undefined",
            "screenOrientation" to "{\"orientation\": \"1\"}", "eventTracker" to "{}", "unknown" to "{}",
            "copy" to "not json",
        )
        for ((name, args) in calls) assertNull(name, send(name, args))
        // Every started activity is drained, and none may be a VIEW intent.
        assertTrue(generateSequence { shadowOf(activity).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW })
        // Empty args to initAppsFlyer also send nothing.
        assertNull(send("initAppsFlyer", ""))
    }
}
