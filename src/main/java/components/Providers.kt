/*
 * Two value providers: one forwards to a delegate that is set later, and the other gathers its
 * providers' values into a set that is built once.
 */
package components

import eventstore.DeferredAction
import inject.ValueProvider

/** A provider whose delegate is given later, once. */
class DeferredProvider : ValueProvider {
    /**
     * It starts as EMPTY, which answers null, so a get() call before the delegate is set returns
     * null.
     */
    var delegate: ValueProvider = EMPTY
    var pendingHandler: DeferredAction? = DeferredAction(1)

    override fun get(): Any? = delegate.get()

    companion object {
        @JvmField
        val EMPTY = ValueProvider { null }
    }
}

/** A set of the providers' values, made on the first [get]; providers added before wait in [providers]. */
class LazyValueSet : ValueProvider {
    var values: MutableSet<Any?>? = null
    val providers = ArrayList<ValueProvider>()

    @Synchronized
    override fun get(): Set<Any?> =
        values ?: providers.mapTo(HashSet()) { it.get() }.also {
            values = it
            providers.clear()
        }
}
