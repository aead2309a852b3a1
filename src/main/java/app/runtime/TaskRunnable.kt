/*
 * Bundles three untyped values and a mode into one Runnable so each deferred job can be posted to
 * a thread or executor; run casts first, second and third according to mode. Cases cover calling
 * into or loading the activity's WebView, starting emoji font loading, running a cancellable
 * action into a CallbackFuture, forwarding to SDK and messaging handlers, and reporting a finished
 * job to a JobScheduler.
 */
package app.runtime

import android.content.Context
import android.content.Intent
import com.appsflyer.internal.AFa1dSDK
import com.appsflyer.internal.AFc1wSDK
import com.ixrelia.androidapp.MainActivity
import emoji.EmojiInitCallback
import emoji.EmojiLoader
import emoji.FontLoadCallback
import fontconfig.EmojiConfigFactory
import futures.CallbackFuture
import futures.FutureHolder
import jobs.JobInfo
import jobs.JobScheduler
import jobs.WorkToken
import kotlin.jvm.internal.Lambda
import model.WorkIds
import org.json.JSONObject
import results.ResultSink
import support.LoaderHolder
import work.Logger
import work.Result
import java.util.concurrent.ExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

class TaskRunnable(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val mode: Int,
) : Runnable {

    /**
     * Stores message as second and error as third, the order in which mode 6 reads them.
     */
    constructor(sdk: AFc1wSDK?, error: Throwable?, message: String?) : this(sdk, message, error, 6)

    /**
     * This form always uses mode 4, so the action's return value becomes the future's result.
     */
    constructor(cancelled: AtomicBoolean?, future: CallbackFuture?, function: Function0<*>?) :
        this(cancelled, future, function as Lambda<*>?, 4)

    /**
     * JSONObject.quote yields a quoted string literal; U+2028 and U+2029 are legal inside JSON but
     * end lines in older JavaScript, so they are escaped too before the text is placed in a
     * script.
     */
    private fun jsString(value: String): String =
        JSONObject.quote(value).replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")

    private fun executeJob() {
        val scheduler = first as JobScheduler
        val holder = second as FutureHolder
        val job = third as JobInfo
        // Stays true when waiting on the task is interrupted or the task throws, so a failed run
        // is reported as needing rescheduling.
        var reschedule = true
        try {
            reschedule = holder.task.get() as Boolean
        } catch (e: InterruptedException) {
        } catch (e: ExecutionException) {
        }
        synchronized(scheduler.lock) {
            val workId = WorkIds.fromSpec(job.spec)
            val id = workId.id
            // The running entry is removed only if it is still this very job, so a newer job
            // registered under the same id is kept; listeners are notified while the lock is held.
            if (scheduler.getRunning(id) === job) {
                scheduler.removeRunning(id)
            }
            Logger.get().debug(
                JobScheduler.TAG,
                JobScheduler::class.java.simpleName + " " + id + " executed; reschedule = " + reschedule
            )
            for (listener in scheduler.listeners) {
                listener.onExecuted(workId, reschedule)
            }
        }
    }

    override fun run() {
        when (mode) {
            0 -> {
                val activity = first as MainActivity
                val name = second as String
                val data = third as String
                try {
                    // Any failure here, including a missing WebView, is swallowed and the message
                    // is dropped.
                    val view = activity.webView!!
                    view.evaluateJavascript(
                        String.format("window.native.onMessage(%s,%s)", jsString(name), jsString(data)),
                        null
                    )
                } catch (e: java.lang.Exception) {
                }
                return
            }
            1 -> {
                val view = (first as MainActivity).webView
                if (view != null) {
                    view.loadUrl(second as String, third as Map<String, String>)
                }
                return
            }
            2 -> {
                val loader = first as EmojiLoader
                val callback = second as EmojiInitCallback
                val executor = third as ThreadPoolExecutor
                try {
                    // A missing config and any failure during setup are reported to the callback,
                    // after which the executor is shut down.
                    val config = EmojiConfigFactory.create(loader.context) ?: throw java.lang.RuntimeException(
                        "EmojiCompat font provider not available on this device."
                    )
                    val metadataLoader = config.metadataLoader
                    // The executor is assigned while holding metadataLoader.lock.
                    synchronized(metadataLoader.lock) {
                        metadataLoader.executor = executor
                    }
                    config.metadataLoader.load(FontLoadCallback(callback, executor))
                } catch (e: Throwable) {
                    callback.onLoadFailed(e)
                    executor.shutdown()
                }
                return
            }
            3 -> {
                val future = second as CallbackFuture
                val action = third as Function0<*>
                // Nothing runs once the flag is set, and the future is then left untouched;
                // otherwise it completes with null or fails with the thrown error.
                if (!(first as AtomicBoolean).get()) {
                    try {
                        action.invoke()
                        future.complete(null)
                    } catch (e: Throwable) {
                        future.fail(e)
                    }
                }
                return
            }
            4 -> {
                val future = second as CallbackFuture
                val action = third as Lambda<*>
                if (!(first as AtomicBoolean).get()) {
                    try {
                        future.complete((action as Function0<*>).invoke())
                    } catch (e: Throwable) {
                        future.fail(e)
                    }
                }
                return
            }
            5 -> {
                val context = second as Context
                val intent = third as Intent
                AFa1dSDK.f(first as AFa1dSDK, context, intent)
                return
            }
            6 -> {
                val error = third as Throwable
                val message = second as String
                AFc1wSDK.a(first as AFc1wSDK, error, message)
                return
            }
            7 -> {
                val intent = second as Intent
                val sink = third as ResultSink
                val service = first as com.google.firebase.messaging.g_2
                // The finally block sets the sink's result even when handling throws, so the sink
                // receives a result on every path.
                try {
                    service.handleIntent(intent)
                } finally {
                    sink.setResult(null)
                }
                return
            }
            8-> {
                executeJob()
                return
            }
            else -> {
                ((first as LoaderHolder).lock as JobScheduler).startWork(second as WorkToken, third as Result)
                return
            }
        }
    }
}
