/*
 * Caches typefaces by request key: a load stores the result's typeface, and a failure removes any
 * earlier entry for that key.
 */
package cache

import android.graphics.Typeface

import typeface.FontRequestKey
import typeface.TypefaceResult

/** The loaded typefaces by request key; a failed load leaves none for its key. */
class FontLoader {
    val typefaces = HashMap<FontRequestKey, Typeface?>()

    fun onLoaded(key: FontRequestKey, result: TypefaceResult) {
        typefaces[key] = result.typeface
    }

    fun onFailed(key: FontRequestKey) {
        typefaces.remove(key)
    }
}
