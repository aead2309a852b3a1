/*
 * A deferred result is a bare state object. Pending and failure have marker types, and any other
 * state is the finished value, which is returned unchanged.
 */
package coroutines

/** A deferred result's state: [PendingState], [FailureState], or its value. */
class Deferred(private val state: Any?) {
    fun value(): Any? = state
}

object PendingState

class FailureState(val error: Throwable)

object CoroutineUtils {
    /** A finished state is the value itself. */
    @JvmStatic
    fun unbox(state: Any?): Any? = state
}
