/*
 * Turns transport destinations into JobScheduler jobs served by JobInfoSchedulerService. Jobs are
 * keyed by the hash of the destination name, so repeated calls for one destination address the
 * same job.
 */
package workmanager

import android.content.ComponentName
import android.content.Context
import android.os.PersistableBundle

import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService

import transport.TransportDestination

/** Schedules uploads with the system JobScheduler, one job per destination or work id. */
class WorkScheduler(private val context: Context) {
    private val jobScheduler = context.getSystemService(android.app.job.JobScheduler::class.java)!!

    /** An upload already pending stays as it is unless [force] is set; later attempts wait longer. */
    fun schedule(destination: TransportDestination, attempt: Int, force: Boolean) {
        val jobId = destination.name.hashCode()
        // Without force, a pending job keeps its original delay and attempt number; with force,
        // scheduling the same id replaces it.
        if (!force && jobScheduler.getPendingJob(jobId) != null) return
        val extras = PersistableBundle()
        extras.putString("backendName", destination.name)
        extras.putInt("attemptNumber", attempt)
        // The delay grows linearly with the attempt: attempt 1 waits at least 30,000 ms, attempt 3
        // at least 90,000 ms, and attempt 0 not at all.
        jobScheduler.schedule(
            android.app.job.JobInfo.Builder(jobId, ComponentName(context, JobInfoSchedulerService::class.java))
                .setMinimumLatency(30_000L * attempt)
                .setExtras(extras)
                .build()
        )
    }

    fun cancel(id: String) {
        // Cancels by the string's hash, the same derivation that schedule uses for destination
        // names.
        jobScheduler.cancel(id.hashCode())
    }
}
