/*
 * Acts as a one-argument callback whose kind picks the work, with target and argument holding the
 * objects that branch casts and uses. Kind 0 moves a finished Deferred's outcome into a
 * CallbackFuture, kind 1 records a status code and cancels a task, kind 2 removes a posted
 * runnable, kind 3 builds a system default Typeface for a font request key, and other kinds report
 * a TypefaceResult to a FontLoader.
 */
package app.coroutines

import android.graphics.Typeface
import async.Task
import cache.FontLoader
import coroutines.CoroutineUtils
import coroutines.Deferred
import coroutines.FailureState
import coroutines.PendingState
import futures.CallbackFuture
import handlers.MainHandler
import holders.RequestHolder
import jobs.StatusException
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda
import requests.FontRequest
import styles.FontStyles
import support.ContextState
import support.LoaderHolder
import typeface.ConfigHolder
import typeface.FontRequestKey
import typeface.FontStyle
import typeface.TypefaceResult
import work.StoppableWorker
import java.util.concurrent.CancellationException

class TaskCallback(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Lambda<Any?>(1), Function1<Any?, Any?> {

    override fun invoke(p1: Any?): Any? {
        when (kind) {
            0 -> {
                // A null p1 means the Deferred ended normally.
                val error = p1 as Throwable?
                val callback = target as CallbackFuture
                if (error != null) {
                    // The task is interrupted, and the result, future and callback references are
                    // cleared only when that cancel call returns true.
                    if (error is CancellationException) {
                        callback.cancelled = true
                        val future = callback.future
                        if (future != null && future.task.cancel(true)) {
                            callback.result = null
                            callback.future = null
                            callback.callback = null
                        }
                    } else {
                        callback.fail(error)
                    }
                } else {
                    val state = (argument as Deferred).value()
                    // A PendingState throws IllegalStateException and a FailureState rethrows its
                    // stored error instead of completing the future.
                    if (state is PendingState) throw IllegalStateException("This job has not completed yet")
                    if (state is FailureState) throw state.error
                    callback.complete(CoroutineUtils.unbox(state))
                }
                return Unit
            }
            1 -> {
                val error = p1 as Throwable?
                if (error is StatusException) {
                    // The code is stored only while the worker's code still equals -256, so the
                    // first status recorded wins; the task is then cancelled without interrupt for
                    // any error.
                    val code = error.code
                    (target as StoppableWorker).code.compareAndSet(-256, code)
                }
                (argument as Task).cancel(false)
                return Unit
            }
            2 -> {
                (target as MainHandler).handler.removeCallbacks(argument as Runnable)
                return Unit
            }
            3 -> {
                val function = p1 as Function1<*, *>?
                val state = target as ContextState
                state.config as ConfigHolder
                val key = argument as FontRequestKey
                val holder = state.requestHolder as RequestHolder
                val request = holder.request
                val style = key.style
                val weight = key.weight
                // Both paths give Typeface.DEFAULT when weight matches 0 and style is NORMAL. For
                // request kind 11 the three-argument Typeface.create gets style.value as its
                // weight and the match of weight against 1 as its italic flag.
                val typeface =
                    if (request.kind == 11) {
                        if (FontStyles.matches(weight, 0) && style == FontStyle.NORMAL) Typeface.DEFAULT else Typeface.create(
                            Typeface.DEFAULT,
                            style.value,
                            FontStyles.matches(weight, 1)
                        )
                    } else {
                        if (FontStyles.matches(weight, 0) && style == FontStyle.NORMAL) {
                            Typeface.DEFAULT
                        } else {
                            val italic = FontStyle.ITALIC
                            // Any style.value at or above ITALIC.value sets isBold, e.g. ITALIC
                            // with a weight matching 1 yields BOLD_ITALIC.
                            val isBold = if (style.value >= italic.value) 1 else 0
                            val isItalic = FontStyles.matches(weight, 1)
                            // Builds a Typeface style constant: isBold alone gives BOLD, isItalic
                            // alone ITALIC, both BOLD_ITALIC, neither NORMAL.
                            val typefaceStyle =
                                if (isItalic && isBold != 0) Typeface.BOLD_ITALIC else if (isBold != 0) Typeface.BOLD else if (isItalic) Typeface.ITALIC else Typeface.NORMAL
                            Typeface.defaultFromStyle(typefaceStyle)
                        }
                    }
                return TypefaceResult(typeface, true)
            }
            else -> {
                val result = p1 as TypefaceResult
                val holder = target as LoaderHolder
                val lock = holder.lock as FontRequest
                val key = argument as FontRequestKey
                // Both callbacks run while holding the request as lock, so they never interleave
                // with other code synchronized on it.
                synchronized(lock) {
                    if (result.success) {
                        (holder.callbacks as FontLoader).onLoaded(key, result)
                    } else {
                        (holder.callbacks as FontLoader).onFailed(key)
                    }
                }
                return Unit
            }
        }
    }
}
