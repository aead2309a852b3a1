/*
 * Finds a content provider that answers the emoji font load action and wraps its authority in a
 * font loader.
 */
package fontconfig

import android.content.Context
import android.content.Intent

import emoji.FontMetadataLoader

/** The emoji font configuration; [metadataLoader] loads the font. */
class EmojiConfig(val metadataLoader: FontMetadataLoader)

object EmojiConfigFactory {
    /** A configuration for the installed emoji font provider, or null when there is none. */
    @JvmStatic
    fun create(context: Context): EmojiConfig? {
        // When several providers answer, only the first match is used.
        val provider = context.packageManager
            .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .firstOrNull()?.providerInfo ?: return null
        return EmojiConfig(FontMetadataLoader(context, provider.authority))
    }
}
