/*
 * Logs under tags that start with TRuntime.; debug lines are formatted and written only when that
 * tag's debug level is enabled.
 */
package core

import android.util.Log

object TransportLog {
    @JvmStatic
    fun tagFor(tag: String): String = "TRuntime.$tag"

    @JvmStatic
    fun debug(tag: String, format: String, arg: Any?) {
        val fullTag = tagFor(tag)
        // The check comes first so that String.format is skipped when debug logging is off. For
        // example, tag Uploader becomes TRuntime.Uploader.
        if (Log.isLoggable(fullTag, Log.DEBUG)) Log.d(fullTag, String.format(format, arg))
    }

    @JvmStatic
    fun error(tag: String, message: String, error: Throwable) {
        Log.e(tagFor(tag), message, error)
    }
}
