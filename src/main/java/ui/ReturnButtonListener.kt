/*
 * On a click, removes the activity's back button first and then calls its network check and page
 * load, in that order.
 */
package ui

import android.view.View

import com.ixrelia.androidapp.MainActivity

/** The return button's click: leaves the opened page for the app's page and removes the button. */
class ReturnButtonListener(val activity: MainActivity, val args: String) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.removeBackButton()
        activity.checkNetworkAndLoad()
    }
}
