/*
 * A single-method callback, so a lambda can be registered, told a work id and whether to
 * reschedule that work.
 */
package workmanager

import model.WorkId

fun interface ExecutionListener {
    fun onExecuted(id: WorkId, reschedule: Boolean)
}
