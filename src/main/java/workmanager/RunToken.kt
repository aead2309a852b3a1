/*
 * Carries the work id that WorkProcessor.startWork turns into a running job.
 */
package workmanager

import model.WorkId

class RunToken(val id: WorkId)
