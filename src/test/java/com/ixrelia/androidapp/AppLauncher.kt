/*
 * Drives a fully set-up MainActivity through the JSAndroid bridge, one page call per line, and
 * prints what changes. After each call it waits briefly for a new page script. It then compares
 * the latest script, alert dialog and return button with the ones last printed, so only changes
 * appear.
 */
package com.ixrelia.androidapp

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.Button

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.io.File

/**
 * Starts the app as Android does and plays the page's bridge calls from stubs/page.txt (a stand-in
 * for the site's page: one `eventName {json args}` per line), printing what the app did. Not part of
 * the test run: `mvn -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.webView)
        println("loaded URL: ${webView.lastLoadedUrl}")
        val bridge = webView.getJavascriptInterface("JSAndroid") as JSAndroid
        var message: String? = null
        var dialog: AlertDialog? = null
        var button: View? = null
        for (line in File("stubs/page.txt").readLines().filter { it.isNotBlank() }) {
            val name = line.substringBefore(' ')
            // A line with no space gives empty args, which are sent as null and printed as
            // undefined, like a page call with no second argument.
            val args = line.substringAfter(' ', "")
            println("page: sendToNative(\"$name\", ${if (args.isEmpty()) "undefined" else "'$args'"})")
            bridge.sendToNative(name, args.ifEmpty { null })
            val deadline = System.currentTimeMillis() + 300
            // The main looper is idled every 10 ms for at most 300 ms and stops as soon as a new
            // script is evaluated; calls that send nothing use the full 300 ms.
            while (webView.lastEvaluatedJavascript == message && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            if (webView.lastEvaluatedJavascript != message) {
                message = webView.lastEvaluatedJavascript
                println("  app: $message")
            }
            // Dialogs and buttons are compared by identity, so a rebuilt button with the same text
            // still counts as new.
            if (ShadowAlertDialog.getLatestAlertDialog() !== dialog) {
                dialog = ShadowAlertDialog.getLatestAlertDialog()
                val text = shadowOf(dialog).message
                println("  dialog: \"$text\" [${dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.text}]")
            }
            val shown = activity.findViewById<View>(android.R.id.content)!!.findViewWithTag<Button>("returnButton")
            if (shown !== button) {
                button = shown
                println(if (shown == null) "  return button removed" else "  return button shown: \"${shown.text}\"")
            }
        }
    }
}
