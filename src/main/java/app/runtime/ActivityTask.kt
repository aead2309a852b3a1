/*
 * A runnable that reloads the activity's web view, and does nothing once that view is null.
 */
package app.runtime

import com.ixrelia.androidapp.MainActivity

/** Mode 0, posted by the error dialog's refresh button: reloads the page. */
class ActivityTask(val activity: MainActivity, val mode: Int) : Runnable {
    override fun run() {
        activity.webView?.reload()
    }
}
