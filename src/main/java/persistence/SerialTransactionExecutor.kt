/*
 * Wraps each task in a runner that points back to this executor, and hands the tasks to the
 * underlying executor one at a time.
 */
package persistence

import app.tasks.TaskRunner

import java.util.ArrayDeque
import java.util.concurrent.Executor

/** Runs its tasks one after another on [executor], in the order they came. */
class SerialTransactionExecutor(private val executor: Executor) : Executor {
    private val tasks = ArrayDeque<Runnable>()
    private var active: Runnable? = null

    @Synchronized
    override fun execute(command: Runnable) {
        tasks.add(TaskRunner(4, command, this))
        // A new task starts at once only when no task is active; otherwise it waits in the queue.
        if (active == null) scheduleNext()
    }

    @Synchronized
    fun scheduleNext() {
        // An empty queue sets active to null, so the next execute call starts its task
        // immediately.
        active = tasks.poll()
        active?.let { executor.execute(it) }
    }
}
