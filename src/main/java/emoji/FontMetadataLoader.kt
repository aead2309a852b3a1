/*
 * Opens the font file through a content provider on a background executor. It then reports the
 * built typeface, or the error, to a FontLoadCallback.
 */
package emoji

import android.content.Context
import android.graphics.Typeface
import android.net.Uri

import java.util.concurrent.Executor

/** Loads the emoji font from its provider on the [executor], which is set under [lock]. */
class FontMetadataLoader(val context: Context, val authority: String) {
    val lock = Any()
    var executor: Executor? = null

    fun load(callback: FontLoadCallback) {
        // The executor is read under the lock and must already be set; a null executor throws
        // here, before anything is queued.
        val executor = synchronized(lock) { this.executor!! }
        executor.execute {
            // Any throwable goes to onFailed. This includes a null descriptor caught by !!, an
            // unreadable font, or an exception thrown from onLoaded itself.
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
