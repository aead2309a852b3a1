/*
 * Implementers say whether their id source is present and hand the id to a callback.
 */
package device

import tasks.ContextRunnable

/** A source of the device id; the id comes back through the callback. */
interface IdProvider {
    fun isSupported(): Boolean

    fun fetchId(callback: ContextRunnable)
}
