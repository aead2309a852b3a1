/*
 * Creates asynchronous Handlers, whose messages are not held back by sync barriers, and provides a
 * runnable that writes the app's install profile.
 */
package startup

import android.content.Context
import android.os.Handler
import android.os.Looper

import androidx.profileinstaller.ProfileInstaller

object AsyncHandlers {
    @JvmStatic
    fun create(looper: Looper): Handler = Handler.createAsync(looper)
}

/** Mode 0 writes the install profile. */
class DeferredStartupTask(val context: Context, val mode: Int) : Runnable {
    override fun run() {
        ProfileInstaller.writeProfile(context)
    }
}
