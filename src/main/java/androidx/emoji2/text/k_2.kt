package androidx.emoji2.text

import android.content.Context
import android.graphics.Typeface
import android.net.Uri

import java.util.concurrent.Executor

/** Loads the emoji font from its provider on the executor [p], which is set under [d]. */
class k_2(val context: Context, val authority: String) {
    val d = Any()
    var p: Executor? = null

    fun a(callback: h_2) {
        val executor = synchronized(d) { p!! }
        executor.execute {
            try {
                val typeface = context.contentResolver
                    .openFileDescriptor(Uri.parse("content://$authority/emojicompat-emoji-font"), "r")!!
                    .use { Typeface.Builder(it.fileDescriptor).build() }
                callback.onLoaded(typeface)
            } catch (e: Throwable) {
                callback.onFailed(e)
            }
        }
    }
}
