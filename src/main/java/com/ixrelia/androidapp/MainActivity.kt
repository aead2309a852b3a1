/*
 * Shows a full-screen WebView with a centered spinner over it, and copies the launching intent's
 * extras into JSON. The page loads only after a connectivity check passes; otherwise a
 * retry-or-exit dialog appears. Calls from the page reach the activity through the bridge, and the
 * answers go back as runnables posted to the UI thread. Errors show a refresh dialog that cannot
 * be cancelled.
 */
package com.ixrelia.androidapp

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar

import app.runtime.DeviceUtils
import app.runtime.DialogClickListener
import app.runtime.MessageHandler
import app.runtime.TaskRunnable
import app.tasks.DispatchHandler
import app.tasks.TaskRunner

import org.json.JSONObject

/**
 * The WebView shell: the page talks to [JSAndroid] and hears back through
 * window.native.onMessage.
 */
class MainActivity : Activity() {
    /**
     * The field is null before onCreate and after onDestroy, so users such as the reload task
     * reach the view through safe calls.
     */
    var webView: WebView? = null
    /** The launching intent's extras (a tapped push notification), sent once as "notification". */
    var intentData = JSONObject()
    private var loadingView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Extras are copied one by one with the untyped getter, so a value of any type ends up in
        // the JSON. With no extras, the object stays empty.
        intent.extras?.let { extras ->
            @Suppress("DEPRECATION")
            for (key in extras.keySet()) intentData.put(key, extras.get(key))
        }
        val container = FrameLayout(this)
        val view = WebView(this)
        // JavaScript has to be on for the JSAndroid bridge to be callable. The default client
        // keeps navigation inside this view instead of handing links to another app.
        view.settings.javaScriptEnabled = true
        view.webViewClient = WebViewClient()
        view.addJavascriptInterface(JSAndroid(this, container), "JSAndroid")
        container.addView(view)
        webView = view
        // The spinner is added after the web view, so the FrameLayout draws it on top until
        // hideLoading removes it.
        val loading = ProgressBar(this)
        loading.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.CENTER
        )
        container.addView(loading)
        loadingView = loading
        setContentView(container)
        (application as GlobalApplication).messageListener = MessageHandler(0, this)
        checkNetworkAndLoad()
        // Both permissions are requested together, with request code 1, when either one is
        // missing; the answers arrive in onRequestPermissionsResult.
        if (DeviceUtils.checkStoragePermission(this) != PackageManager.PERMISSION_GRANTED || DeviceUtils.checkPhonePermission(this) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE), 1
            )
        }
    }

    override fun onDestroy() {
        val app = application as GlobalApplication
        // The listener is cleared only while it still targets this instance, so a registration
        // made by a newer activity survives.
        if (app.messageListener?.target === this) app.messageListener = null
        // The view is destroyed and the field is nulled, so runnables posted later find no view
        // and do nothing.
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Each permission is paired with whether it was granted. For example, storage granted and
        // phone denied give {WRITE_EXTERNAL_STORAGE=true, READ_PHONE_STATE=false}. An interrupted
        // request has empty arrays and gives an empty map.
        val results = permissions.indices.associate { permissions[it] to (grantResults[it] == PackageManager.PERMISSION_GRANTED) }
        DispatchHandler(0, this).handleResultMap(results)
    }

    /** Sends an event to the page as window.native.onMessage(name, data). */
    fun dispatchEvent(name: String, data: String) {
        // The event is posted to the UI thread because the WebView must be touched there, and
        // bridge calls arrive on another thread.
        runOnUiThread(TaskRunnable(this, name, data, 0))
    }

    fun checkNetworkAndLoad() {
        @Suppress("DEPRECATION")
        val connected = getSystemService(ConnectivityManager::class.java)!!.activeNetworkInfo?.isConnected == true
        if (connected) {
            // The page URL string and an empty map go to the runnable with mode 1, on the UI
            // thread.
            runOnUiThread(TaskRunnable(this, getString(R.string.page_url), HashMap<String, String>(), 1))
        } else {
            // When offline, a dialog that cannot be cancelled leaves only retry or exit, so it
            // cannot be dismissed onto an empty page.
            AlertDialog.Builder(this)
                .setMessage(R.string.network_error)
                .setCancelable(false)
                .setPositiveButton(R.string.retry, DialogClickListener(this, 1))
                .setNegativeButton(R.string.exit, DialogClickListener(this, 2))
                .show()
        }
    }

    fun showErrorDialog(msg: String) {
        // The dialog is built inside runOnUiThread because dialogs must be created on the UI
        // thread, and this may be called from the bridge's thread.
        runOnUiThread {
            AlertDialog.Builder(this)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.refresh, DialogClickListener(this, 0))
                .show()
        }
    }

    fun hideLoading() {
        // This touches a view, so callers must already be on the UI thread.
        loadingView?.visibility = View.GONE
    }

    fun clearWebViewCache() {
        // Passing true also deletes the cached files on disk, not only the ones in memory.
        webView?.clearCache(true)
    }

    fun createBackButton(args: String) {
        // The runner runs at once on the calling thread instead of being posted.
        TaskRunner(2, this, args).run()
    }

    fun removeBackButton() {
        // Searches the window's content root for the view tagged returnButton; when there is none,
        // nothing is removed.
        val root = findViewById<FrameLayout>(android.R.id.content)!!
        root.findViewWithTag<View>("returnButton")?.let { root.removeView(it) }
    }
}
