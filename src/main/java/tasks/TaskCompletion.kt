/*
 * Holds one pending task and completes it by passing a result through to it.
 */
package tasks

/** The producing side of [task]. */
class TaskCompletion {
    val task = PendingTask()

    fun setResult(value: Any?) {
        task.setResult(value)
    }
}
