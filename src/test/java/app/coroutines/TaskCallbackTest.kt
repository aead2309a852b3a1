/*
 * Exercises TaskCallback, whose first argument picks a behaviour and whose other two are a target
 * and a payload, by calling invoke with a value or a throwable for each kind. Kind 0 finishes or
 * cancels a CallbackFuture. Kind 1 records a status code on a StoppableWorker and cancels a task.
 * Kind 2 removes a posted runnable, kind 3 builds a TypefaceResult from a request key, and kind 4
 * hands a load result to a FontLoader.
 */
package app.coroutines

import android.graphics.Typeface
import android.os.Looper

import async.Task
import cache.FontLoader
import coroutines.Deferred
import coroutines.FailureState
import coroutines.PendingState
import futures.CallbackFuture
import futures.FutureHolder
import handlers.MainHandler
import holders.RequestHolder
import jobs.StatusException
import requests.FontRequest
import support.ContextState
import support.LoaderHolder
import typeface.ConfigHolder
import typeface.FontRequestKey
import typeface.FontStyle
import typeface.TypefaceResult
import work.StoppableWorker

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.util.concurrent.CancellationException
import java.util.concurrent.ExecutionException

@RunWith(RobolectricTestRunner::class)
class TaskCallbackTest {
    @Test
    fun deferredCompletesTheCallbackFuture() {
        val done = CallbackFuture(FutureHolder())
        // With a Deferred payload, the deferred's value completes the future, not the argument
        // passed to invoke.
        TaskCallback(0, done, Deferred("value")).invoke(null)
        assertEquals("value", done.future!!.task.get())

        val pending = CallbackFuture(FutureHolder())
        // A deferred that is still pending makes invoke throw instead of completing. A failed
        // deferred rethrows its own exception unwrapped, as assertSame shows.
        val error = assertThrows(IllegalStateException::class.java) { TaskCallback(0, pending, Deferred(PendingState)).invoke(null) }
        assertEquals("This job has not completed yet", error.message)
        val failure = IllegalArgumentException("failed")
        assertSame(failure, assertThrows(IllegalArgumentException::class.java) {
            TaskCallback(0, pending, Deferred(FailureState(failure))).invoke(null)
        })

        val other = CallbackFuture(FutureHolder())
        // Without a deferred, a throwable that is not a cancellation completes the future
        // exceptionally, so get wraps it in ExecutionException with the original as cause.
        TaskCallback(0, other, null).invoke(failure)
        assertSame(failure, assertThrows(ExecutionException::class.java) { other.future!!.task.get() }.cause)
    }

    @Test
    fun cancellationClearsOnlyWhenTheCancelSucceeds() {
        val cancelled = CallbackFuture(FutureHolder())
        val holder = cancelled.future!!
        cancelled.result = "partial"
        cancelled.callback = "callback"
        // Cancelling an unfinished future succeeds, so the future, the partial result and the
        // callback are all cleared; the elvis chain is null only when all three are.
        TaskCallback(0, cancelled, null).invoke(CancellationException())
        assertTrue(cancelled.cancelled && holder.task.isCancelled)
        assertNull(cancelled.future ?: cancelled.result ?: cancelled.callback)

        val finished = CallbackFuture(FutureHolder())
        finished.future!!.task.complete("done")
        finished.callback = "callback"
        // The future already holds "done", so its cancel fails; the wrapper is still flagged
        // cancelled but keeps its callback.
        TaskCallback(0, finished, null).invoke(CancellationException())
        assertTrue(finished.cancelled)
        assertEquals("callback", finished.callback)
    }

    @Test
    fun firstStatusCodeWinsAndTheTaskIsCancelled() {
        val worker = StoppableWorker()
        val task = Task()
        // A throwable that is not a StatusException leaves the code at -256 but still cancels the
        // task. After that, 5 is stored and the later 7 leaves it at 5.
        TaskCallback(1, worker, task).invoke(IllegalStateException())
        assertEquals(-256, worker.code.get())
        assertTrue(task.isCancelled)
        TaskCallback(1, worker, Task()).invoke(StatusException(5))
        TaskCallback(1, worker, Task()).invoke(StatusException(7))
        assertEquals(5, worker.code.get())
    }

    @Test
    fun pendingRunnableIsRemoved() {
        val handler = MainHandler()
        var ran = false
        val runnable = Runnable { ran = true }
        // The runnable is due after 100 ms, and idling the main looper for a full second would run
        // it unless the callback had removed it.
        handler.handler.postDelayed(runnable, 100)
        TaskCallback(2, handler, runnable).invoke(null)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertFalse(ran)
    }

    /**
     * Builds a fresh context state with a config and a request of the given kind, then asks kind 3
     * for the typeface that matches the key.
     */
    private fun typefaceFor(kind: Int, key: FontRequestKey): TypefaceResult {
        val state = ContextState(RuntimeEnvironment.getApplication())
        state.config = ConfigHolder()
        state.requestHolder = RequestHolder(FontRequest(kind))
        return TaskCallback(3, state, key).invoke(null) as TypefaceResult
    }

    @Test
    fun typefaceForARequestKey() {
        // Request kind 11 answers the default typeface for the normal key and reports success for
        // italic. Kind 1 maps style and weight onto platform styles: ITALIC with 1 gives
        // BOLD_ITALIC, style 700 with 0 gives BOLD, NORMAL with 1 gives ITALIC, and NORMAL with 0
        // gives the default.
        assertSame(Typeface.DEFAULT, typefaceFor(11, FontRequestKey(FontStyle.NORMAL, 0)).typeface)
        assertTrue(typefaceFor(11, FontRequestKey(FontStyle.ITALIC, 1)).success)
        assertSame(Typeface.DEFAULT, typefaceFor(1, FontRequestKey(FontStyle.NORMAL, 0)).typeface)
        assertEquals(Typeface.BOLD_ITALIC, typefaceFor(1, FontRequestKey(FontStyle.ITALIC, 1)).typeface!!.style)
        assertEquals(Typeface.BOLD, typefaceFor(1, FontRequestKey(FontStyle(700), 0)).typeface!!.style)
        assertEquals(Typeface.ITALIC, typefaceFor(1, FontRequestKey(FontStyle.NORMAL, 1)).typeface!!.style)
    }

    @Test
    fun loadResultReachesTheFontLoader() {
        val loader = FontLoader()
        val holder = LoaderHolder(FontRequest(1), loader)
        val key = FontRequestKey(FontStyle.NORMAL, 0)
        // A successful result is cached under its key; a failed one removes the key, so the
        // earlier SERIF entry is gone.
        TaskCallback(4, holder, key).invoke(TypefaceResult(Typeface.SERIF, true))
        assertSame(Typeface.SERIF, loader.typefaces[key])
        TaskCallback(4, holder, key).invoke(TypefaceResult(null, false))
        assertFalse(loader.typefaces.containsKey(key))
    }
}
