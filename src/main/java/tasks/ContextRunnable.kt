/*
 * Saves a device id into Prefs.current. It uses, in order, the given id, a GUID kept in the file,
 * or a new random UUID that is also written to the file.
 */
package tasks

import android.content.Context

import app.runtime.DeviceInfo
import device.Prefs

import java.util.UUID

/**
 * Mode 15 is the device id callback: an id is saved; without one, a GUID kept in the GUID file (where
 * there is one) or a new UUID is saved instead.
 */
class ContextRunnable(val mode: Int, val context: Context) {
    fun onIdResult(id: String?) {
        // An empty string counts as no id.
        if (!id.isNullOrEmpty()) {
            Prefs.current.deviceId = id
            return
        }
        // A null file skips the read and the write, and a new UUID is saved.
        val file = DeviceInfo.getGuidFile(context)
        val kept = try {
            // The text is trimmed, so a file holding only whitespace counts as empty, and a read
            // error counts as no kept value.
            file?.takeIf { it.exists() }?.readText()?.trim()
        } catch (e: Exception) {
            null
        }
        if (!kept.isNullOrEmpty()) {
            Prefs.current.deviceId = kept
            return
        }
        val guid = UUID.randomUUID().toString()
        // A failed write is ignored, so the id is still saved in preferences.
        try {
            file?.parentFile?.mkdirs()
            file?.writeText(guid)
        } catch (e: Exception) {
        }
        Prefs.current.deviceId = guid
    }
}
