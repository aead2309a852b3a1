/*
 * A font request that carries its kind. It always answers the callback with null, so the callback
 * falls back to a kept or new GUID.
 */
package requests

import device.IdProvider
import tasks.ContextRunnable

/** A font request of a kind; as the last id provider it is never supported and answers no id. */
class FontRequest(val kind: Int) : IdProvider {
    override fun isSupported(): Boolean = false

    override fun fetchId(callback: ContextRunnable) {
        callback.onIdResult(null)
    }
}
