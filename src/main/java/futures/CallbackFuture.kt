/*
 * Lets a callback complete a shared future while keeping the last value locally; with no holder,
 * the value is only kept locally.
 */
package futures

import java.util.concurrent.CompletableFuture

/** Holds the future that a [CallbackFuture] completes. */
class FutureHolder(val task: CompletableFuture<Any?> = CompletableFuture())

/** Completes its holder's future with a value or an error. */
class CallbackFuture(var future: FutureHolder?) {
    var cancelled = false
    var result: Any? = null
    var callback: Any? = null

    fun complete(value: Any?) {
        result = value
        // A second complete stores the new value here but leaves the future's first value in
        // place.
        future?.task?.complete(value)
    }

    fun fail(error: Throwable) {
        future?.task?.completeExceptionally(error)
    }
}
