/*
 * Value types for font requests: FontStyle wraps an integer, FontRequestKey pairs a style with an
 * integer weight and compares by both, and TypefaceResult carries a typeface or null with a
 * success flag.
 */
package typeface

import android.graphics.Typeface

class ConfigHolder

/** A weight-like style value; NORMAL is 400 and ITALIC, from which bold is synthesized, 600. */
data class FontStyle(val value: Int) {
    companion object {
        @JvmField
        val NORMAL = FontStyle(400)

        @JvmField
        val ITALIC = FontStyle(600)
    }
}

data class FontRequestKey(val style: FontStyle, val weight: Int)

class TypefaceResult(val typeface: Typeface?, val success: Boolean)
