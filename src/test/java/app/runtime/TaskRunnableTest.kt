/*
 * Tests TaskRunnable, whose last constructor argument picks what run does with the other
 * arguments; some calls use overloads that take no kind. The cases load an emoji font on an
 * executor and complete a CallbackFuture from a gated action. Others drive two SDK objects, handle
 * a message while still setting its result, and start and end jobs on a WorkProcessor while
 * watching its listeners.
 */
package app.runtime

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ProviderInfo
import android.graphics.Typeface

import com.appsflyer.internal.AFa1dSDK
import com.appsflyer.internal.AFc1wSDK
import com.google.firebase.messaging.g_2
import emoji.EmojiInitCallback
import emoji.EmojiLoader
import futures.CallbackFuture
import futures.FutureHolder
import jobs.JobInfo
import model.WorkId
import results.ResultSink
import support.LoaderHolder
import work.Result
import workmanager.RunToken
import workmanager.WorkProcessor

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.io.FileNotFoundException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class TaskRunnableTest {
    private val application = RuntimeEnvironment.getApplication()

    /**
     * Runs a kind-2 emoji load on a one-thread pool and returns the failure the callback saw and
     * the thread it ran on. The awaitTermination check requires the load to shut the pool down
     * when done, or it would time out after 5 seconds.
     */
    private fun loadEmojiFont(): Pair<Throwable?, Thread?> {
        var failure: Throwable? = null
        var thread: Thread? = null
        val callback = object : EmojiInitCallback {
            override fun onLoaded(typeface: Typeface) {}

            override fun onLoadFailed(error: Throwable) {
                failure = error
                thread = Thread.currentThread()
            }
        }
        val executor = ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, LinkedBlockingQueue())
        TaskRunnable(EmojiLoader(application, 6), callback, executor, 2).run()
        assertTrue(executor.awaitTermination(5, TimeUnit.SECONDS))
        return failure to thread
    }

    @Test
    fun emojiFontLoadsOnTheExecutor() {
        // With no provider registered for the load-emoji-font action, the load fails with the
        // quoted message.
        val (missing, _) = loadEmojiFont()
        assertEquals("EmojiCompat font provider not available on this device.", missing!!.message)

        // Registers VendorIdService for the load-emoji-font action. Once a provider is found, the
        // failure moves on to reading the font and becomes a FileNotFoundException.
        val component = ComponentName(application.packageName, VendorIdService::class.java.name)
        shadowOf(application.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            packageName = component.packageName
            name = component.className
            authority = "com.example.fonts"
        })
        shadowOf(application.packageManager)
            .addIntentFilterForProvider(component, IntentFilter("androidx.content.action.LOAD_EMOJI_FONT"))
        val (unreadable, thread) = loadEmojiFont()
        assertTrue(unreadable.toString(), unreadable is FileNotFoundException)
        // The failure callback ran on the pool thread, not on the test thread.
        assertNotSame(Thread.currentThread(), thread)
    }

    @Test
    fun actionsCompleteTheirFuture() {
        val plain = CallbackFuture(FutureHolder())
        var ran = false
        // The first argument gates the action. With false, the action runs and completes the
        // future with its value, except that kind 3 always completes with null. With true, the
        // action is skipped and the future stays incomplete. A throwing action completes the
        // future exceptionally.
        TaskRunnable(AtomicBoolean(false), plain, { ran = true; "ignored" }, 3).run()
        assertTrue(ran)
        assertEquals(null, plain.future!!.task.get())

        val valued = CallbackFuture(FutureHolder())
        TaskRunnable(AtomicBoolean(false), valued) { "value" }.run()
        assertEquals("value", valued.future!!.task.get())

        val skipped = CallbackFuture(FutureHolder())
        TaskRunnable(AtomicBoolean(true), skipped) { "value" }.run()
        assertFalse(skipped.future!!.task.isDone)

        val failed = CallbackFuture(FutureHolder())
        TaskRunnable(AtomicBoolean(false), failed, { throw IllegalStateException() }, 3).run()
        assertTrue(failed.future!!.task.isCompletedExceptionally)
    }

    @Test
    fun appsFlyerInternals() {
        val sdk = AFa1dSDK()
        val intent = Intent("open")
        // Kind 5 hands the intent to the SDK object, and the three-argument form with no kind
        // records the message together with its error.
        TaskRunnable(sdk, application, intent, 5).run()
        assertSame(intent, sdk.intents.single())

        val errors = AFc1wSDK()
        val error = IllegalStateException()
        TaskRunnable(errors, error, "failed").run()
        assertEquals("failed" to error, errors.errors.single())
    }

    @Test
    fun messagingServiceResultIsSetEvenWhenHandlingThrows() {
        // onMessageReceived throws with the event name taken from the intent extras. The exception
        // escapes run, yet the sink's task is already successful, so the result is set despite the
        // failure.
        val service = object : g_2() {
            override fun onMessageReceived(data: Map<String, String>) = throw IllegalStateException(data["eventName"])
        }
        val sink = ResultSink()
        assertThrows(IllegalStateException::class.java) {
            TaskRunnable(service, Intent().putExtra("eventName", "push"), sink, 7).run()
        }
        assertTrue(sink.task.isSuccessful)
    }

    @Test
    fun executedJobsLeaveTheProcessorAndTellTheListeners() {
        val processor = WorkProcessor()
        val heard = LinkedBlockingQueue<Pair<WorkId, Boolean>>()
        processor.listeners.add { id, reschedule -> heard.add(id to reschedule) }
        val release = CountDownLatch(1)
        // Kind 9 starts the "ok" work through the holder's processor, and the work blocks on the
        // latch so that it stays running.
        LoaderHolder(processor, null).let { TaskRunnable(it, RunToken(WorkId("ok")), Result { release.await() }, 9).run() }
        // A second start for the running id is refused.
        assertFalse(processor.startWork(RunToken(WorkId("ok")), Result {}))
        val running = processor.getRunning("ok")

        // A kind-8 end that carries a different JobInfo for the same id leaves the real running
        // job in place, but the listeners still hear "ok" with reschedule false.
        val stale = FutureHolder()
        stale.task.complete(false)
        TaskRunnable(processor, stale, JobInfo("ok"), 8).run()
        assertSame(running, processor.getRunning("ok"))
        assertEquals(WorkId("ok") to false, heard.poll(5, TimeUnit.SECONDS))

        // Releasing the latch lets the real run finish, which reports again and removes the id.
        release.countDown()
        assertEquals(WorkId("ok") to false, heard.poll(5, TimeUnit.SECONDS))
        assertEquals(null, processor.getRunning("ok"))
        // Work that throws is reported with reschedule true.
        processor.startWork(RunToken(WorkId("bad")), Result { throw IllegalStateException() })
        assertEquals(WorkId("bad") to true, heard.poll(5, TimeUnit.SECONDS))
    }
}
