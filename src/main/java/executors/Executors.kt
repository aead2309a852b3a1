/*
 * Provides a thread factory that wraps each task in a runner built with the factory itself, and a
 * future that is completed through set-style calls.
 */
package executors

import android.os.StrictMode

import app.tasks.TaskRunner

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ThreadFactory

/** Threads that run at [priority] under [threadPolicy]. */
class PriorityThreadFactory(val priority: Int, val threadPolicy: StrictMode.ThreadPolicy?) : ThreadFactory {
    override fun newThread(runnable: Runnable): Thread = Thread(TaskRunner(16, this, runnable))
}

class DelegatingFuture : CompletableFuture<Any?>() {
    /**
     * complete returns false when the future is already done, and the first value stays in place.
     */
    fun set(value: Any?) = complete(value)

    fun setException(error: Throwable) = completeExceptionally(error)
}
