/*
 * Bundles many unrelated callback bodies into one class: `kind` picks a branch in `runTask` or
 * `onTokenFetched`, and `target` holds the object each method casts to and acts on. The transport
 * path posts a gzip-compressed JSON payload and turns network, encoding and HTTP outcomes into an
 * `HttpResponse` with a status, an optional redirect URL and a wait time. The event-store paths
 * each read and change rows inside one SQLite transaction, and `apply` feeds per-transport counts
 * of expired events back into the store. A method called on an instance built with a target of
 * another type fails at its cast.
 */
package app.tasks

import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.os.Bundle
import android.util.Log

import cct.HttpRequest
import cct.HttpResponse
import cct.TransportBackend

import com.appsflyer.internal.AFa1dSDK
import com.appsflyer.internal.AFd1cSDK
import com.appsflyer.internal.AFe1zSDK
import com.google.firebase.messaging.D
import com.ixrelia.androidapp.JSAndroid
import com.ixrelia.androidapp.MainActivity

import components.ComponentFactory
import core.TransportLog
import encoding.EncodingFailure
import eventstore.DeferredAction
import eventstore.EventStore
import eventstore.GuardedBlock
import jsonencoding.JsonEncoder
import jsonencoding.JsonEncoderConfig
import logs.LogResponse
import metrics.DropReason
import metrics.MetricsSnapshot
import metrics.MetricsSnapshotBuilder
import model.ComponentLookup
import reports.DroppedEventsMapper
import sqliteframework.FrameworkOpenHelper
import sqlitehelper.OpenHelper
import sqlitehelper.OpenHelperCallback
import sqlitehelper.OpenHelperConfiguration
import sqlitehelper.OpenHelperFactory
import storage.ResultFunction
import tasks.CompletionListener
import tasks.PendingTask
import tasks.TaskContinuation
import transport.TransportDestination

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.ScheduledFuture
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import org.json.JSONObject

class DispatchHandler(val kind:Int, val target:Any?): ResultFunction, GuardedBlock, CompletionListener, AFd1cSDK, TaskContinuation, OpenHelperFactory, ComponentFactory {

    /**
     * Sends the request as a gzip-compressed JSON POST and maps the outcome to an `HttpResponse`.
     * Failures while connecting or writing the body return a synthetic status instead of throwing.
     * An `IOException` from opening the connection, reading the status or reading the response
     * body still propagates to the caller.
     */
    @Throws(IOException::class)
    fun sendRequest(input: Any?): HttpResponse {
        val request = input as HttpRequest
        val backend: TransportBackend = target as TransportBackend
        val url = request.url
        val tag = TransportLog.tagFor("CctTransportBackend")
        if (Log.isLoggable(tag, Log.INFO)) {
            Log.i(tag, String.format("Making request to: %s", url))
        }
        val openConnection = request.url.openConnection() as HttpURLConnection
        // The connect timeout is fixed at 30 seconds, while the read timeout comes from the
        // backend.
        openConnection.connectTimeout = 30000
        openConnection.readTimeout = backend.readTimeout
        openConnection.doOutput = true
        // Redirects are not followed here; a 301, 302 or 307 is returned below with its `Location`
        // header turned into a URL.
        openConnection.instanceFollowRedirects = false
        openConnection.requestMethod = "POST"
        openConnection.setRequestProperty("User-Agent", "datatransport/3.1.9 android/")
        // The body written below is always gzip-compressed, so this header must stay in step with
        // it. `Accept-Encoding` lets the server compress its reply, which is unwrapped after the
        // status check.
        openConnection.setRequestProperty("Content-Encoding", "gzip")
        openConnection.setRequestProperty("Content-Type", "application/json")
        openConnection.setRequestProperty("Accept-Encoding", "gzip")
        val apiKey = request.apiKey
        // The key header is sent only when the request carries one.
        if (apiKey != null) {
            openConnection.setRequestProperty("X-Goog-Api-Key", apiKey)
        }
        // Only writing the request body falls back to a synthetic status code
        try {
            // The nested `use` blocks close the gzip stream, writing its trailer, before the
            // connection stream. The response code is read only after the whole body has been
            // sent.
            openConnection.outputStream.use { outputStream ->
                GZIPOutputStream(outputStream).use { gZIPOutputStream ->
                    val encoderHolder = backend.encoderHolder
                    val payload = request.payload
                    val bufferedWriter = BufferedWriter(OutputStreamWriter(gZIPOutputStream))
                    // The cast assumes the backend's holder always carries a `JsonEncoderConfig`.
                    val config = encoderHolder.value as JsonEncoderConfig
                    val encoder = JsonEncoder(bufferedWriter, config.objectEncoders, config.valueEncoders, config.fallbackEncoder, config.ignoreNulls)
                    encoder.encode(payload)
                    encoder.finish()
                    // Closing the gzip stream does not flush the `BufferedWriter` above it, so
                    // without this flush the tail of the JSON could stay in the writer's buffer
                    // and never be sent.
                    encoder.writer.flush()
                }
            }
        } catch (e: ConnectException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResponse(500, null, 0L)
        } catch (e: UnknownHostException) {
            TransportLog.error("CctTransportBackend", "Couldn't open connection, returning with 500", e)
            return HttpResponse(500, null, 0L)
        } catch (e: EncodingFailure) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResponse(400, null, 0L)
        } catch (e: IOException) {
            TransportLog.error("CctTransportBackend", "Couldn't encode request, returning with 400", e)
            return HttpResponse(400, null, 0L)
        }
        val responseCode = openConnection.responseCode
        val statusTag = TransportLog.tagFor("CctTransportBackend")
        if (Log.isLoggable(statusTag, Log.INFO)) {
            Log.i(statusTag, String.format("Status Code: %d", responseCode))
        }
        TransportLog.debug("CctTransportBackend", "Content-Type: %s", openConnection.getHeaderField("Content-Type"))
        TransportLog.debug(
            "CctTransportBackend", "Content-Encoding: %s", openConnection.getHeaderField(
                "Content-Encoding"
            )
        )
        // For example, a 307 with a `Location` header returns status 307, that URL and a wait of
        // 0.
        if (responseCode == 302 || responseCode == 301 || responseCode == 307) {
            val location = openConnection.getHeaderField("Location")
            return HttpResponse(responseCode, URL(location), 0L)
        }
        // Any other non-200 status, including other 2xx codes, is returned with no body parsed and
        // a wait of 0.
        if (responseCode != 200) {
            return HttpResponse(responseCode, null, 0L)
        }
        // Only a 200 reaches here; the body is parsed only to get the server's requested wait
        // before the next request.
        return openConnection.inputStream.use { inputStream ->

            val gZIPInputStream =
                if ("gzip" == openConnection.getHeaderField("Content-Encoding")) {
                    GZIPInputStream(inputStream)
                } else {
                    inputStream
                }
            gZIPInputStream.use { stream ->
                HttpResponse(
                    responseCode,
                    null,
                    LogResponse.parse(BufferedReader(InputStreamReader(stream))).nextRequestWaitMillis
                )
            }
        }
    }

    /**
     * Consumes a cursor of (count, `transport_name`) rows, as produced by the expired-events query
     * in `runTask` kind 1. It records each count as dropped with reason `MESSAGE_TOO_OLD`; for
     * example, a row (3, "x") adds 3 dropped events for transport "x". An empty cursor records
     * nothing, and the result is always null.
     */
    override fun apply(input: Any?): Any? {
        val cursor = input as Cursor
        val store = target as EventStore
        while (cursor.moveToNext()) {
            val count = cursor.getInt(0)
            val transportName = cursor.getString(1)
            store.recordDroppedEvent(count, DropReason.MESSAGE_TOO_OLD, transportName)
        }
        return null
    }

    /**
     * Every `kind` other than 0, 1 and 2 is treated as the startup scheduling case.
     */
    override fun runTask(): Any? {
        when (kind) {
            0 -> {
                val store = target as EventStore
                val builder = MetricsSnapshotBuilder()
                builder.window = null
                // The builder and the empty map are handed to the row mapper below, whose result
                // is cast to the returned snapshot.
                builder.logSources = ArrayList<Any?>()
                builder.globalMetrics = null
                builder.appNamespace = ""
                val hashMap = HashMap<Any?, Any?>()
                val database = store.getDatabase()
                // `endTransaction` in `finally` rolls the read back if the mapper throws, because
                // `setTransactionSuccessful` is then skipped.
                database.beginTransaction()
                val snapshot: MetricsSnapshot
                try {
                    snapshot = EventStore.withCursor(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf()
                        ),
                        DroppedEventsMapper(store, hashMap, builder, 3)
                    ) as MetricsSnapshot
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return snapshot
            }
            1 -> {
                val store = target as EventStore
                // Events older than the store's maximum age expire. For example, a time of 100000
                // ms with `maxAgeMs` 60000 gives a cutoff of 40000, so every event with
                // `timestamp_ms` below 40000 is counted and deleted.
                val cutoff = store.clock.getTime() - store.config.maxAgeMs
                val database = store.getDatabase()
                database.beginTransaction()
                val deleted: Int
                try {
                    val selectionArgs = arrayOf(cutoff.toString())
                    // Counting has to happen before the delete, since the per-transport totals
                    // cannot be recovered once the rows are gone. The cursor is handled by a new
                    // handler's `apply`.
                    EventStore.withCursor(
                        database.rawQuery(
                            "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                            selectionArgs
                        ),
                        DispatchHandler(4, store)
                    )
                    // The delete reuses the same cutoff argument inside the same transaction, so
                    // the rows deleted are the ones just counted.
                    deleted = database.delete("events", "timestamp_ms < ?", selectionArgs)
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                // Returns the number of deleted rows.
                return deleted
            }
            2 -> {
                val store = (target as UploadCoordinator).metricsStore
                val database = store.getDatabase()
                database.beginTransaction()
                try {
                    // Clearing the dropped-event counters and stamping the upload time share one
                    // transaction, so both changes commit or roll back together.
                    database.compileStatement(
                        "DELETE FROM log_event_dropped"
                    ).execute()
                    database.compileStatement(
                        "UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.clock.getTime()
                    ).execute()
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
                return null
            }
            else -> {
                // The result of the store's guarded run is cast to an `Iterable` of destinations,
                // and each destination is scheduled in turn.
                val startupScheduler = target as StartupScheduler
                for (destination in startupScheduler.store.runGuarded(
                    DeferredAction(0)
                ) as Iterable<TransportDestination>) {
                    startupScheduler.workScheduler.schedule(destination, 1, false)
                }
                return null
            }
        }
    }

    /**
     * Reads a registration result bundle. `registration_id` is checked first, then `unregistered`,
     * and whichever string is found is returned as it is. Otherwise an error of `RST` throws
     * `INSTANCE_ID_RESET`, any other error is thrown with its own text, and a null bundle or a
     * bundle with none of these keys throws `SERVICE_NOT_AVAILABLE`.
     */
    @Throws(IOException::class)
    override fun parseRegistrationToken(task: PendingTask?): Any {
        target as com.google.firebase.messaging.p_2

        // A null task fails with a `NullPointerException` from `!!`, not with an `IOException`.
        val bundle: Bundle = (task!!.resultOrNull() as Bundle?) ?: throw IOException("SERVICE_NOT_AVAILABLE")
        var token: String? = bundle.getString("registration_id")
        if (token != null) {
            return token
        }
        token = bundle.getString("unregistered")
        if (token != null) {
            return token
        }
        val error: String? = bundle.getString("error")
        if ("RST" == error) {
            throw IOException("INSTANCE_ID_RESET")
        }
        if (error != null) {
            throw IOException(error)
        }
        // A fresh `Throwable` is passed only so the log carries the current stack trace next to
        // the unexpected bundle.
        Log.w("FirebaseMessaging", "Unexpected response: $bundle", Throwable())
        throw IOException("SERVICE_NOT_AVAILABLE")

    }

    /**
     * With kind 5 a successful token is forwarded to the page, kinds 9 and 10 call into `target`,
     * and every other kind cancels `target` as a `ScheduledFuture`.
     */
    override fun onTokenFetched(task: PendingTask?) {
        when (kind) {
            5 -> {
                val t = task!!
                if (!t.isSuccessful()) {
                    // A failed fetch is only logged; the page receives no event.
                    Log.w("vegasAppLog", "Fetching FCM registration token failed", t.getException())
                } else {
                    // The token is wrapped as a JSON object with a single `token` field and
                    // dispatched to the activity as a `firebaseMessaging` event.
                    val obj = JSONObject()
                    obj.put("token", t.getResult())
                    (target as JSAndroid).apply {
                        (this.mActivity as MainActivity).dispatchEvent("firebaseMessaging", obj.toString())
                    }
                }
            }
            9 -> {
                D.b(target as Intent)
            }
            10 -> {
                (target as com.google.firebase.messaging.F_2).b.c(null)
            }
            else -> {
                (target as ScheduledFuture<*>).cancel(false)
            }
        }
    }

    /**
     * Requires a callback and a non-empty name, throwing `IllegalArgumentException` otherwise. It
     * then builds a `FrameworkOpenHelper` on the `Context` held in `target`, with both flags set
     * to true.
     */
    override fun createOpenHelper(configuration: OpenHelperConfiguration): OpenHelper {
        val context: Context = target as Context
        val callback: OpenHelperCallback = configuration.callback ?: throw IllegalArgumentException("Must set a callback to create the configuration.")
        val name: String? = configuration.name
        if (name == null || name.length == 0) {
            throw IllegalArgumentException("Must set a non-null database name to a configuration that uses the no backup directory.")
        }
        return FrameworkOpenHelper(context, name, callback, true, true)
    }

    /**
     * The lookup is ignored; the held target is returned as it is.
     */
    override fun getTarget(container: ComponentLookup?): Any? {
        return target
    }

    /**
     * The argument is cast to a map from `String` to `Boolean`. An empty map skips the check;
     * otherwise `all` stops at the first false value.
     */
    fun handleResultMap(grantResult: Any?){
        val grants:Map<String,Boolean> = grantResult as Map<String,Boolean>
        (target as MainActivity).apply {
            if (grants.isNotEmpty()){
                // The outcome is not reported anywhere
                grants.entries.all {
                    it.value
                }
            }
        }
    }

    override fun onRemoteConfigUpdateFinished(sdk: AFe1zSDK?) {
        AFa1dSDK.b(target as AFa1dSDK, sdk)
    }
}
