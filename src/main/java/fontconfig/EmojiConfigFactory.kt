package fontconfig

import android.content.Context
import android.content.Intent

import androidx.emoji2.text.k_2

/** The emoji font configuration; [a] loads the font. */
class EmojiConfig(val a: k_2)

object EmojiConfigFactory {
    /** A configuration for the installed emoji font provider, or null when there is none. */
    @JvmStatic
    fun create(context: Context): EmojiConfig? {
        val provider = context.packageManager
            .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .firstOrNull()?.providerInfo ?: return null
        return EmojiConfig(k_2(context, provider.authority))
    }
}
