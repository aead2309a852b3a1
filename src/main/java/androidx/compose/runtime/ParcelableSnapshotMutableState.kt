/*
 * Keeps one process-wide id provider in a static field that starts as null.
 */
package androidx.compose.runtime

import device.IdProvider

object ParcelableSnapshotMutableState {
    /** The id provider chosen for this process. */
    @JvmStatic
    var idProvider: IdProvider? = null
}
