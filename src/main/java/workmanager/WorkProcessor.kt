/*
 * Runs work on a cached thread pool and keeps one JobInfo per spec id, so the same id can't run
 * twice at once. startWork claims the id under the lock. The pool thread then records itself on
 * the job, runs the work, and completes a future with false or with the thrown exception. Last, it
 * hands the processor, future and job to TaskRunnable kind 8, which ends the run for the
 * listeners. interrupt reaches a job through its recorded thread.
 */
package workmanager

import app.runtime.TaskRunnable
import core.WorkLogger
import futures.FutureHolder
import jobs.JobInfo
import work.Result

import java.util.concurrent.Executors

/** Runs work by id and tells its listeners when a run has ended. */
class WorkProcessor {
    val lock = Any()
    val listeners = ArrayList<ExecutionListener>()
    val cancelledIds = HashSet<String>()
    private val running = HashMap<String, JobInfo>()
    private val executor = Executors.newCachedThreadPool()

    fun getRunning(id: String): JobInfo? = running[id]

    fun removeRunning(id: String) {
        removeWorker(id)
    }

    fun removeWorker(id: String): JobInfo? = running.remove(id)

    /** Starts the token's work unless work under that id is running; its end reaches the listeners. */
    fun startWork(token: RunToken, extras: Result): Boolean {
        val job = JobInfo(token.id.id)
        synchronized(lock) {
            // The check and the insert share one lock, so of two concurrent starts for one id only
            // one succeeds; the other returns false without running anything.
            if (running.containsKey(job.spec)) {
                WorkLogger.get().debug(TAG, "Work ${job.spec} is already running")
                return false
            }
            running[job.spec] = job
        }
        val holder = FutureHolder()
        executor.execute {
            // Recorded so that interrupt can reach the thread actually running this job.
            job.thread = Thread.currentThread()
            try {
                extras.work.run()
                // In the tests, a normal return reaches the listeners as reschedule false, and a
                // thrown exception as reschedule true.
                holder.task.complete(false)
            } catch (e: Exception) {
                holder.task.completeExceptionally(e)
            }
            TaskRunnable(this, holder, job, 8).run()
        }
        return true
    }

    companion object {
        const val TAG = "Processor"

        /** Stops a running job with the reason; false when there is none. */
        @JvmStatic
        fun interrupt(id: String, wrapper: JobInfo?, reason: Int): Boolean {
            // A null job only logs and returns false; otherwise the reason is stored before the
            // interrupt, so the job already holds it when its thread wakes.
            if (wrapper == null) {
                WorkLogger.get().debug(TAG, "No running work for $id")
                return false
            }
            wrapper.stopReason = reason
            wrapper.thread?.interrupt()
            WorkLogger.get().debug(TAG, "Work $id interrupted, reason $reason")
            return true
        }
    }
}
