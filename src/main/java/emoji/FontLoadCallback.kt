/*
 * Wraps a load callback so that the executor used for one load is released after either outcome.
 */
package emoji

import android.graphics.Typeface

import java.util.concurrent.ThreadPoolExecutor

/** Reports the font load to the callback, then shuts the load's executor down. */
class FontLoadCallback(val callback: EmojiInitCallback, val executor: ThreadPoolExecutor) {
    fun onLoaded(typeface: Typeface) {
        try {
            callback.onLoaded(typeface)
        } finally {
            // Shutdown sits in finally, so it happens even when the callback throws; queued work
            // still finishes, but no new tasks are accepted.
            executor.shutdown()
        }
    }

    fun onFailed(error: Throwable) {
        try {
            callback.onLoadFailed(error)
        } finally {
            executor.shutdown()
        }
    }
}
