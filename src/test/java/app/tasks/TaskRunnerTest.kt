/*
 * Checks, one test at a time, what TaskRunner does for each numeric mode it is built with, and
 * also checks the serial executor, the priority thread factory and MessageHandler. Each test
 * builds the objects a mode works on and calls run() directly on the test thread. It then reads
 * back the effect: a finished job, a recorded call, a completed task or future, or database rows.
 * Robolectric supplies the application, the main looper and shadows of system services, so delayed
 * work is driven by idling the looper rather than by real waiting.
 */
package app.tasks

import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.PersistableBundle
import android.os.Process
import android.os.StrictMode
import androidx.profileinstaller.ProfileInstallerInitializer
import app.runtime.MessageHandler
import com.adjust.sdk.ActivityHandler
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustThirdPartySharing
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.k_2
import com.google.firebase.messaging.q_2
import com.ixrelia.androidapp.MainActivity
import components.DeferredProvider
import components.LazyValueSet
import constraints.ConstraintListener
import core.WorkState
import eventstore.ValueHolder
import executors.DelegatingFuture
import executors.PriorityThreadFactory
import inject.ValueProvider
import model.WorkId
import model.WorkLauncher
import persistence.SerialTransactionExecutor
import scheduling.WorkStopController
import tasks.TaskCompletion
import trackers.ConstraintTracker
import transport.TransportDestination
import workmanager.RunToken
import workmanager.WorkDatabase
import workmanager.WorkProcessor
import workmanager.WorkRuntime
import workmanager.WorkScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.IOException
import java.time.Duration
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TaskRunnerTest {
    /**
     * The Robolectric application, used wherever a mode or a library needs a Context.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun jobServiceFinishesWithoutReschedule() {
        val service = Robolectric.buildService(JobInfoSchedulerService::class.java).create().get()
        val parameters = JobParameters(null, null, 42, PersistableBundle(), Bundle(), null, 0, false, false, false, null, null, null)
        // Mode 0 must end the job without asking for a reschedule; both flags come from the
        // service's shadow and are compared as one pair.
        TaskRunner(0, service, parameters).run()
        assertEquals(true to false, shadowOf(service).isJobFinished to shadowOf(service).isRescheduleNeeded)
    }

    @Test
    fun profileIsWrittenFiveToSixSecondsLater() {
        val logs = { ShadowLog.getLogsForTag("ProfileInstaller").map { it.msg } }
        TaskRunner(3, ProfileInstallerInitializer(), app).run()
        // After 4999 ms of simulated main-looper time nothing is logged, and after 1001 ms more
        // (6000 in total) the install line appears, so the install runs more than 4999 ms and at
        // most 6000 ms after run().
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999))
        assertEquals(listOf<String>(), logs())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001))
        assertEquals(listOf("Installing profile for ${app.packageName}"), logs())
    }

    @Test
    fun serialExecutorMovesOnAfterFailingTask() {
        val queue = ArrayDeque<Runnable>()
        // A queue-backed executor lets the test decide when each task runs and see a failure
        // surface from run().
        val executor = SerialTransactionExecutor { queue.add(it) }
        var secondRan = false
        executor.execute { throw IllegalStateException("first") }
        executor.execute { secondRan = true }
        // The first task's exception reaches whoever runs it; the next poll only finds a task if
        // that failure did not stall the chain.
        assertThrows(IllegalStateException::class.java) { queue.poll()!!.run() }
        queue.poll()!!.run()
        assertTrue(secondRan)
    }

    @Test
    fun adjustHandlerReceivesSharingAndConfig() {
        val handler = ActivityHandler()
        val sharing = AdjustThirdPartySharing()
        val config = AdjustConfig(app, "token", "production")
        // Mode 5 appends the sharing settings to the handler and mode 6 sets its config;
        // assertSame checks that the very same config object is kept.
        TaskRunner(5, handler, sharing).run()
        TaskRunner(6, handler, config).run()
        assertEquals(listOf(sharing), handler.sharings)
        assertSame(config, handler.config)
    }

    @Test
    fun messagingReceivesIntentAndGivesToken() {
        val (receiver, intent) = k_2() to Intent("push")
        // Mode 7 hands the intent to the receiver unchanged, and mode 8 completes the given task
        // with a non-empty token string.
        TaskRunner(7, receiver, intent).run()
        assertEquals(listOf(intent), receiver.received)
        val completion = TaskCompletion()
        TaskRunner(8, FirebaseMessaging.getInstance(), completion).run()
        assertTrue((completion.task.result as String).isNotEmpty())
    }

    @Test
    fun deferredCallPutsResultOrException() {
        val success = TaskCompletion()
        // Mode 9 runs the call and completes the task with its value, or with the very exception
        // it threw, as assertSame shows.
        TaskRunner(9, q_2 { "value" }, success).run()
        assertEquals("value", success.task.result)
        val failure = TaskCompletion()
        val error = IOException("x")
        TaskRunner(9, q_2 { throw error }, failure).run()
        assertSame(error, failure.task.exception)
    }

    @Test
    fun processorListenersHearNoReschedule() {
        val processor = WorkProcessor()
        val heard = ArrayList<Pair<WorkId, Boolean>>()
        // Two listeners are registered, so the test proves that every listener is told, each with
        // the id and reschedule false.
        repeat(2) { processor.listeners.add { id, reschedule -> heard.add(id to reschedule) } }
        TaskRunner(10, processor, WorkId("work")).run()
        assertEquals(List(2) { WorkId("work") to false }, heard)
    }

    @Test
    fun stoppedWorkHasReasonAndIsNoLongerRunning() {
        val processor = WorkProcessor()
        val latch = CountDownLatch(1)
        // The work blocks on the latch for up to 10 seconds so that it is still running when the
        // stop arrives.
        processor.startWork(RunToken(WorkId("work")), work.Result { latch.await(10, TimeUnit.SECONDS) })
        val job = processor.getRunning("work")!!
        try {
            TaskRunner(11, WorkStopController(WorkLauncher(processor)), RunToken(WorkId("work"))).run()
            // Stopping through mode 11 records stop reason 3 on the running job, and getRunning no
            // longer finds it.
            assertEquals(3, job.stopReason)
            assertNull(processor.getRunning("work"))
        } finally {
            // Releasing the latch lets the blocked work thread end even when an assertion fails.
            latch.countDown()
        }
    }

    @Test
    fun constraintListenersGetTrackerState() {
        val states = ArrayList<Any?>()
        // Each listener in the list must receive the tracker's state exactly once.
        TaskRunner(12, List(2) { ConstraintListener { states.add(it) } }, ConstraintTracker("state")).run()
        assertEquals(listOf("state", "state"), states)
    }

    @Test
    fun cancelReachesUnfinishedDependentsProcessorAndScheduler() {
        val (a, b, c) = List(3) { UUID.randomUUID().toString() }
        val database = WorkDatabase(app)
        val processor = WorkProcessor()
        // a and c start enqueued and b has already succeeded; states are stored by their enum
        // ordinal.
        for ((id, state) in listOf(a to WorkState.ENQUEUED, b to WorkState.SUCCEEDED, c to WorkState.ENQUEUED)) {
            database.db().execSQL("INSERT INTO WorkSpec VALUES (?, ?)", arrayOf<Any>(id, state.ordinal))
        }
        // The rows (b, a) and (c, b) link the three specs into one chain running from a through b
        // to c.
        database.db().execSQL("INSERT INTO Dependency VALUES (?, ?), (?, ?)", arrayOf<Any>(b, a, c, b))
        // A pending JobScheduler job is made for a, with id a.hashCode() as the next assertion
        // shows, so its removal can be checked later.
        WorkScheduler(app).schedule(TransportDestination(a), 1, false)
        val jobScheduler = app.getSystemService(JobScheduler::class.java)!!
        assertEquals(listOf(a.hashCode()), jobScheduler.allPendingJobs.map { it.id })

        TaskRunner(13, WorkRuntime(database, processor, listOf(WorkScheduler(app))), UUID.fromString(a)).run()

        // States are read before the database is closed.
        val states = listOf(a, b, c).map { database.workSpecDao.getState(it) }
        database.db().close()
        // Cancelling a reaches c through the finished b: both unfinished specs become CANCELLED
        // while b keeps SUCCEEDED, the processor is asked to cancel a, and the scheduled job is
        // gone.
        assertEquals(listOf(WorkState.CANCELLED, WorkState.SUCCEEDED, WorkState.CANCELLED), states)
        assertTrue(a in processor.cancelledIds)
        assertEquals(listOf<Any>(), jobScheduler.allPendingJobs)
    }

    @Test
    fun deferredProviderTakesDelegateOnce() {
        val provider = DeferredProvider()
        TaskRunner(14, provider, ValueProvider { "value" }).run()
        // Mode 14 stores the provider, so get() gives its value, and the pending handler is
        // cleared.
        assertEquals("value", provider.get())
        assertNull(provider.pendingHandler)
        // A second provide on the same object fails with this exact message.
        val error = assertThrows(IllegalStateException::class.java) { TaskRunner(14, provider, ValueProvider { 1 }).run() }
        assertEquals("provide() can be called only once.", error.message)
        // With no pending handler, the provider is still stored and read back.
        val withoutHandler = DeferredProvider().apply { pendingHandler = null }
        TaskRunner(14, withoutHandler, ValueProvider { "later" }).run()
        assertEquals("later", withoutHandler.get())
    }

    @Test
    fun lazyValueSetQueuesProvidersUntilValuesExist() {
        val set = LazyValueSet()
        val first = ValueProvider { "first" }
        TaskRunner(15, set, first).run()
        // Before get() the set only queues providers.
        assertEquals(listOf(first), set.providers)
        set.get()
        // After get() has built the values, a later provider goes straight into them, so both
        // values end up in the set.
        TaskRunner(15, set, ValueProvider { "second" }).run()
        assertEquals(setOf("first", "second"), set.values)
    }

    @Test
    fun factoryThreadRunsWithPriorityAndPolicy() {
        val policy = StrictMode.ThreadPolicy.Builder().detectAll().build()
        var seen: Pair<Int, String>? = null
        // The lambda records the priority and the StrictMode policy in effect on the new thread;
        // policies are compared by toString() because the objects differ.
        val thread = PriorityThreadFactory(Process.THREAD_PRIORITY_BACKGROUND, policy).newThread {
            seen = Process.getThreadPriority(Process.myTid()) to StrictMode.getThreadPolicy().toString()
        }
        thread.start()
        // join waits at most 10 seconds, so a thread that never runs leaves seen null and fails
        // the assertion.
        thread.join(10_000)
        assertEquals(Process.THREAD_PRIORITY_BACKGROUND to policy.toString(), seen)
    }

    @Test
    fun callableOutcomeLandsInFuture() {
        val success = DelegatingFuture()
        // Mode 99 runs the callable and puts its result into the future through the holder.
        TaskRunner(99, Callable { "value" }, ValueHolder(success)).run()
        assertEquals("value", success.get())
        val failure = DelegatingFuture()
        val error = IOException("x")
        TaskRunner(99, Callable { throw error }, ValueHolder(failure)).run()
        // A thrown exception comes back from get() wrapped in an ExecutionException, with the
        // original as its cause.
        assertSame(error, assertThrows(ExecutionException::class.java) { failure.get() }.cause)
    }

    @Test
    fun messageHandlerDispatchesOnlyStringEventNames() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val webView = shadowOf(activity.webView)
        // A number as eventName and text that is not JSON both reach no page script; the malformed
        // text is logged with a messageLiveData prefix instead.
        MessageHandler(0, activity).invoke("{\"eventName\": 1}")
        MessageHandler(0, activity).invoke("{not json")
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(webView.lastEvaluatedJavascript)
        assertTrue(ShadowLog.getLogsForTag("vegasAppLog").any { it.msg.startsWith("messageLiveData: ") })
        MessageHandler(0, activity).invoke("{\"eventName\":\"push\"}")
        shadowOf(Looper.getMainLooper()).idle()
        // A string eventName goes to window.native.onMessage with the name and the whole message,
        // both quoted as JSON strings.
        assertEquals("window.native.onMessage(\"push\",\"{\\\"eventName\\\":\\\"push\\\"}\")", webView.lastEvaluatedJavascript)
    }

    @Test
    fun messageHandlerOtherModes() {
        val list = ArrayList<String>()
        // Mode 1 gives the text of an element, and the collection itself prints as (this
        // Collection), as Java collections print a self-reference.
        assertEquals("(this Collection)", MessageHandler(1, list).invoke(list))
        assertEquals("7", MessageHandler(1, list).invoke(7))
        // Mode 2 adds to the collection, mode 3 renders a star projection as *, and mode 4 looks
        // up a regex match group by index, so group 2 of (a)(b) on ab is b.
        MessageHandler(2, list).invoke("item")
        assertEquals(listOf("item"), list)
        assertEquals("*", MessageHandler(3, null).invoke(kotlin.reflect.KTypeProjection.STAR))
        val groups = Regex("(a)(b)").find("ab")!!.groups
        assertEquals("b", (MessageHandler(4, groups).invoke(2) as MatchGroup?)?.value)
    }
}
