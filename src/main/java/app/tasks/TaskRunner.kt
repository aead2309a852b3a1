/*
 * Runs one of many small jobs on whichever thread executes it. `kind` picks the branch, `target`
 * is the object the branch acts on and `argument` is its input, each cast to the type that branch
 * expects. The branches cover finishing a job, adding a WebView or a return button to the UI,
 * posting a delayed startup task, chaining serial executor work, completing tasks and futures with
 * a value or an exception, notifying listeners, cancelling a work item with its dependents, and
 * supplying values to providers. `kind` is fixed at construction, so an instance always takes the
 * same branch.
 */
package app.tasks

import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.view.Gravity
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout

import androidx.profileinstaller.ProfileInstallerInitializer

import collections.MutableLists

import com.adjust.sdk.ActivityHandler
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustThirdPartySharing
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.messaging.FirebaseMessaging
import com.ixrelia.androidapp.JSAndroid
import com.ixrelia.androidapp.MainActivity
import com.ixrelia.androidapp.R

import components.DeferredProvider
import components.LazyValueSet
import constraints.ConstraintListener
import core.WorkLogger
import core.WorkState
import eventstore.DeferredAction
import eventstore.ValueHolder
import executors.DelegatingFuture
import executors.PriorityThreadFactory
import inject.ValueProvider
import model.WorkId
import persistence.SerialTransactionExecutor
import scheduling.WorkStopController
import startup.AsyncHandlers
import startup.DeferredStartupTask
import tasks.TaskCompletion
import trackers.ConstraintTracker
import ui.ReturnButtonListener
import workmanager.ExecutionListener
import workmanager.RunToken
import workmanager.WorkProcessor
import workmanager.WorkRuntime

import java.util.Random
import java.util.UUID
import java.util.concurrent.Callable

import kotlin.math.max

class TaskRunner (val kind:Int, val target:Any?, val argument:Any?): Runnable {

    /**
     * Every `kind` outside 0 to 16 falls through to the last branch, which runs `target` as a
     * `Callable`.
     */
    override fun run() {
        when(kind) {
            0 -> {
                // Report the job as done without asking for a reschedule
                (target as JobInfoSchedulerService).jobFinished(argument as JobParameters, false)
            }
            1 -> {
                (target as JSAndroid).apply {
                    // This creates and attaches views, so it must run on the main thread. The
                    // default `WebViewClient` makes link navigation load inside this `WebView`
                    // rather than being handed to another app.
                    webView = WebView(mActivity)
                    webView?.apply {
                        layoutParams = FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        webViewClient = WebViewClient()
                    }
                    mContainer.addView(webView)
                    webView?.loadUrl(argument as String)
                }
            }
            2 -> {
                (target as MainActivity).apply {
                    val rootLayout = findViewById<View>(android.R.id.content) as FrameLayout
                    // The tag lookup keeps the button unique. A later run finds the tagged button
                    // and does nothing, so neither a second button nor a second `createBackBtn`
                    // event appears.
                    if (rootLayout.findViewWithTag<View>("returnButton") == null) {
                        val button = Button(this).apply {
                            tag = "returnButton"
                            text = getString(R.string.browserButton)
                            setBackgroundColor(Color.RED)
                            layoutParams = FrameLayout.LayoutParams(
                                FrameLayout.LayoutParams.WRAP_CONTENT,
                                FrameLayout.LayoutParams.WRAP_CONTENT
                            ).apply {
                                gravity =
                                    Gravity.TOP or Gravity.START
                                // Margins are in pixels, offsetting the button 20 from the top and
                                // start edges.
                                setMargins(20, 20, 0, 0)
                            }
                            rootLayout.addView(this)
                        }
                        button.setOnClickListener(ReturnButtonListener(this, argument as String))
                        // The page is told about the button only when a new one was actually
                        // added.
                        dispatchEvent("createBackBtn", "{}")
                    }
                }
            }
            3 -> {
                (target as ProfileInstallerInitializer).apply {
                    // On API 28 and above the handler comes from `AsyncHandlers.create`, below
                    // that a plain `Handler`; both are bound to the main looper, so the task runs
                    // on the main thread.
                    val handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        AsyncHandlers.create(Looper.getMainLooper())
                    } else {
                        Handler(Looper.getMainLooper())
                    }
                    // max(1000, 1) is 1000, so jitter is 0 to 999 and the task runs 5000 to 5999
                    // ms after posting.
                    val jitter = Random().nextInt(max(1000, 1))
                    handler.postDelayed(DeferredStartupTask(
                        argument as Context,
                        0
                    ), (jitter + 5000).toLong())
                }
            }
            4 -> {
                (target as Runnable).apply {
                    val executor = argument as SerialTransactionExecutor
                    try {
                        // `target` runs first, and the `finally` asks the serial executor to start
                        // its next task even when `target` throws, so one failure does not stall
                        // the queue.
                        run()
                    } finally {
                        executor.scheduleNext()
                    }
                }
            }
            5 -> {
                (target as ActivityHandler).apply {
                    ActivityHandler.U(argument as AdjustThirdPartySharing, this)
                }
            }
            6 -> {
                ActivityHandler.g(target as ActivityHandler, argument as AdjustConfig)
            }
            7  -> {
                (target as com.google.firebase.messaging.k_2).apply {
                    a(argument as Intent)
                }
            }
            8 -> {
                // The value is computed on this thread and completes the pending task. Any
                // `Exception` becomes the task's failure instead of escaping the runnable; the
                // same pattern repeats in kind 9.
                val completion = argument as TaskCompletion
                val messaging = target as FirebaseMessaging
                try {
                    completion.setResult(messaging.a())
                } catch (e: java.lang.Exception) {
                    completion.task.setException(e)
                }
            }
            9 -> {
                val completion = argument as TaskCompletion
                val source = target as com.google.firebase.messaging.q_2
                try {
                    completion.setResult(source.a())
                } catch (e: java.lang.Exception) {
                    completion.task.setException(e)
                }
            }
            10 -> {
                (target as WorkProcessor).apply {
                    val id = argument as WorkId
                    // Listeners are walked while holding the processor's lock, and each one is
                    // told that `id` executed, with false.
                    synchronized(lock) {
                        val iterator: Iterator<ExecutionListener> = listeners.iterator()
                        while (iterator.hasNext()) {
                            iterator.next().onExecuted(id, false)
                        }
                    }
                }
            }
            11 -> {
                (target as WorkStopController).apply {
                    launcher.stopWork(argument as RunToken, 3)
                }
            }
            12 -> {
                (target as List<ConstraintListener>).iterator().apply {
                    while (hasNext()) {
                        // `currentState` is read again for each listener rather than once before
                        // the loop.
                        next().onConstraintChanged((argument as ConstraintTracker).currentState)
                    }
                }
            }
            13 -> {
                (target as WorkRuntime).apply {
                    // The list starts with the cancelled id, and each visited id appends its
                    // dependents. For example, A with dependent B, and B with dependent C, visits
                    // A, then B, then C; an id reachable along two paths is visited twice.
                    val workSpecId = (argument as UUID).toString()
                    val workSpecIdAndAllDependents: MutableList<String>
                    val workSpecDao = workDatabase.workSpecDao
                    val dependencyDao = workDatabase.dependencyDao
                    workSpecIdAndAllDependents = mutableListOf(workSpecId)
                    while (workSpecIdAndAllDependents.isNotEmpty()) {
                        val id = MutableLists.removeNext(workSpecIdAndAllDependents) as String
                        val state = workSpecDao.getState(id)
                        // Work already `SUCCEEDED` or `FAILED` keeps its state, but its dependents
                        // are still queued below.
                        if (state != WorkState.SUCCEEDED && state != WorkState.FAILED) {
                            // Mark the work as cancelled inside its own transaction
                            val database = workSpecDao.database
                            database.open()
                            val cancelStatement = workSpecDao.setCancelledStatement
                            // The statement is taken from a shared pool and released in the outer
                            // `finally`, so it goes back to the pool even when the update or the
                            // transaction fails.
                            val boundStatement = cancelStatement.acquire()
                            boundStatement.bindString(1, id)
                            try {
                                database.beginTransaction()
                                try {
                                    boundStatement.executeUpdateDelete()
                                    database.setTransactionSuccessful()
                                } finally {
                                    database.endTransaction()
                                }
                            } finally {
                                cancelStatement.release(boundStatement)
                            }
                        }
                        workSpecIdAndAllDependents.addAll(
                            dependencyDao.getDependentIds(
                                id
                            )
                        )
                    }
                    // Under the processor lock the id is recorded as cancelled and its worker is
                    // removed. The interrupt runs after the lock is released, on the removed
                    // wrapper.
                    val wrapper = synchronized(processor.lock) {
                        WorkLogger.get().debug(WorkProcessor.TAG, "Processor cancelling $workSpecId")
                        processor.cancelledIds.add(workSpecId)
                        processor.removeWorker(workSpecId)
                    }
                    WorkProcessor.interrupt(workSpecId, wrapper, 1)
                    // Each scheduler is also asked to cancel the id.
                    for (scheduler in schedulers) {
                        scheduler.cancel(workSpecId)
                    }
                }
            }
            14 -> {
                (target as DeferredProvider).apply {
                    val provider =
                        argument as ValueProvider
                    // A value may be provided only once; any delegate other than `EMPTY` means a
                    // provider was already set.
                    if (delegate !== DeferredProvider.EMPTY
                    ) {
                        throw IllegalStateException("provide() can be called only once.")
                    }
                    var handler: DeferredAction? = null
                    // The pending handler is taken and cleared, and the delegate is set, in one
                    // locked step. The handler is then run outside the lock with the new provider,
                    // and at most once.
                    synchronized(this) {
                        handler = pendingHandler
                        pendingHandler = null
                        delegate = provider
                    }
                    handler?.apply(provider)
                }
            }
            15 -> {
                (target as LazyValueSet).apply {
                    synchronized(this) {
                        val provider =
                            argument as ValueProvider
                        // While `values` is null the provider is queued in `providers` for later;
                        // once `values` exists, the provider's value is fetched and added at once.
                        if (values == null) {
                            // The value is not available yet.
                            providers.add(provider)
                        } else {
                            values!!.add(provider.get())
                        }
                    }
                }
            }

            16 -> {
                (target as PriorityThreadFactory).apply {
                    // Priority and the `StrictMode` policy are applied to the current thread
                    // before the wrapped runnable, so they hold for its whole run. A null policy
                    // leaves the thread's existing policy in place.
                    Process.setThreadPriority(priority)
                    val policy = threadPolicy
                    if (policy != null) {
                        StrictMode.setThreadPolicy(policy)
                    }
                    (argument as Runnable).run()
                }
            }
            else -> {
                (target as Callable<*>).apply {
                    // The future comes from the holder passed as `argument`. `target`'s result or
                    // its `Exception` completes the future, so any error reaches whoever waits on
                    // it instead of this thread.
                    val future = (argument as ValueHolder).value as DelegatingFuture
                    try {
                        future.set(
                            call()
                        )
                    } catch (e: Exception) {
                        future.setException(e)
                    }
                }
            }
        }
    }
}
