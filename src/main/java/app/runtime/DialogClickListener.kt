/*
 * Handles a dialog button by mode: 0 posts an ActivityTask to the activity's WebView and dismisses
 * the dialog, 1 rechecks the network and reloads, and any other mode goes back as the back button
 * would.
 */
package app.runtime

import android.content.DialogInterface
import com.ixrelia.androidapp.MainActivity

class DialogClickListener(val activity: MainActivity, val mode: Int): DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface?, i: Int) {
        when (mode) {
            0 -> {
                val view = activity.webView!!
                view.post(ActivityTask(activity, 0))
                di!!.dismiss()
                return
            }
            1 -> {
                activity.checkNetworkAndLoad()
                return
            }
            else -> {
                activity.onBackPressed()
                return
            }
        }
    }
}
