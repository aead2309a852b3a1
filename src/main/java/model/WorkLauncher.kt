/*
 * Stops a running work item by its token's id, with the given reason.
 */
package model

import workmanager.RunToken
import workmanager.WorkProcessor

class WorkLauncher(val processor: WorkProcessor) {
    fun stopWork(token: RunToken, reason: Int) {
        val id = token.id.id
        // The worker is removed under the processor's lock but interrupted outside it, so the lock
        // is not held while the work stops.
        val wrapper = synchronized(processor.lock) { processor.removeWorker(id) }
        WorkProcessor.interrupt(id, wrapper, reason)
    }
}
