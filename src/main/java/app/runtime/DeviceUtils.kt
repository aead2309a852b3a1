/*
 * Two static checks that ask the context whether the app holds the storage-write permission or the
 * phone-state permission.
 */
package app.runtime

import android.Manifest
import android.content.Context

/** Permission checks: 0 when granted, as Context.checkSelfPermission answers. */
object DeviceUtils {
    /**
     * MainActivity compares both results with PERMISSION_GRANTED before it asks for the two
     * permissions together.
     */
    @JvmStatic
    fun checkStoragePermission(context: Context): Int =
        context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    @JvmStatic
    fun checkPhonePermission(context: Context): Int =
        context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
}
