/*
 * One shared logger instance, reached through get(), that writes debug lines to Logcat.
 */
package core

import android.util.Log

class WorkLogger {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    companion object {
        private val logger = WorkLogger()

        @JvmStatic
        fun get(): WorkLogger = logger
    }
}
