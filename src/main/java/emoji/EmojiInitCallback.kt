/*
 * A callback with one method for a loaded typeface and one for the error that ended the load.
 */
package emoji

import android.graphics.Typeface

/** Hears how the emoji font load ended. */
interface EmojiInitCallback {
    fun onLoaded(typeface: Typeface)

    fun onLoadFailed(error: Throwable)
}
