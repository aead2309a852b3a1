/*
 * Tests DispatchHandler, whose first argument picks a behaviour and whose second is the target it
 * acts on. The behaviours are: posting to an HTTP backend, reading and pruning an event store,
 * scheduling upload jobs, parsing registration bundles, acting on intents, operations and futures,
 * and building SQLite open helpers. Requests go to a local HttpServer that records what it
 * received. The event store runs on a fixed clock of 1,000,000 ms with a 600,000 ms setting, and
 * in these tests events before 400,000 count as expired.
 */
package app.tasks

import android.app.job.JobScheduler
import android.content.Intent
import android.database.DatabaseUtils
import android.os.Bundle

import cct.HttpRequest
import cct.TransportBackend
import com.appsflyer.internal.AFa1dSDK
import com.appsflyer.internal.AFe1zSDK
import com.google.firebase.messaging.D
import com.google.firebase.messaging.F_2
import com.google.firebase.messaging.p_2
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import eventstore.EventStore
import eventstore.ValueHolder
import jsonencoding.JsonEncoderConfig
import metrics.DropReason
import metrics.MetricsSnapshot
import sqlitehelper.OpenHelperConfiguration
import tasks.PendingTask
import workmanager.WorkScheduler

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

@RunWith(RobolectricTestRunner::class)
class DispatchHandlerTest {
    private val application = RuntimeEnvironment.getApplication()
    private val backend = TransportBackend(5000, ValueHolder(JsonEncoderConfig(emptyMap(), emptyMap(), null, true)))

    /**
     * Lazy, so a test builds the store only when it uses it, and the clock always reads 1,000,000
     * ms.
     */
    private val store by lazy { EventStore(application, EventStore.Clock { 1_000_000L }, EventStore.Config(600_000)) }

    /**
     * Sends one request through kind 0 with the backend as target; by default there is no API key
     * and the payload is a one-entry map.
     */
    private fun send(url: URL, apiKey: String? = null, payload: Any? = mapOf("a" to 1)) =
        DispatchHandler(0, backend).sendRequest(HttpRequest(url, apiKey, payload))

    private fun insertEvent(name: String, time: Long) =
        store.getDatabase().execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)", arrayOf<Any>(name, time))

    /**
     * Kind 0 on the store produces a metrics snapshot whose log sources are pairs of a source name
     * and its per-reason counts, turned into a map for comparison.
     */
    private fun droppedBySource() =
        (DispatchHandler(0, store).runTask() as MetricsSnapshot).logSources.associate { it as Pair<*, *> }

    private class Seen(var method: String? = null, var headers: Headers? = null, var body: ByteArray? = null)

    /** Serves one fixed answer on 127.0.0.1 and records the last request. */
    private fun <T> serve(code: Int, headers: Map<String, String>, body: ByteArray?, block: (URL, Seen) -> T): T {
        val seen = Seen()
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            seen.method = exchange.requestMethod
            seen.headers = exchange.requestHeaders
            seen.body = exchange.requestBody.readBytes()
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(code, body?.size?.toLong() ?: -1L)
            exchange.responseBody.use { out -> body?.let { out.write(it) } }
        }
        server.start()
        try {
            return block(URL("http://127.0.0.1:${server.address.port}/log"), seen)
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun sendRequestPostsGzippedJsonAndReadsTheAnswer() {
        // The answer is gzip-encoded, and nextRequestWaitMillis is read after decompression. The
        // request was a POST whose gzip body holds the payload as JSON, with the key in the
        // X-Goog-Api-Key header. Without a key, that header is absent.
        val gzipped = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write("{\"nextRequestWaitMillis\": 1500}".toByteArray()) } }
        serve(200, mapOf("Content-Encoding" to "gzip"), gzipped.toByteArray()) { url, seen ->
            assertEquals(1500L, send(url, "key-1").nextRequestWaitMillis)
            assertEquals("POST", seen.method)
            assertEquals("gzip", seen.headers!!.getFirst("Content-Encoding"))
            assertEquals("key-1", seen.headers!!.getFirst("X-Goog-Api-Key"))
            assertEquals(1, JSONObject(GZIPInputStream(seen.body!!.inputStream()).reader().readText()).getInt("a"))
            send(url)
            assertNull(seen.headers!!.getFirst("X-Goog-Api-Key"))
        }
        // An answer without a Content-Encoding header is read as plain JSON.
        assertEquals(7L, serve(200, emptyMap(), "{\"nextRequestWaitMillis\": 7}".toByteArray()) { url, _ -> send(url) }.nextRequestWaitMillis)
    }

    @Test
    fun sendRequestReturnsRedirectsErrorsAndFallbackCodes() {
        val location = "http://127.0.0.1:1/elsewhere"
        // A redirect is returned, not followed: the code is 302 and the Location header becomes
        // the redirect URL.
        val redirect = serve(302, mapOf("Location" to location), null) { url, _ -> send(url) }
        assertEquals(302, redirect.code)
        assertEquals(URL(location), redirect.redirect)
        // A 404 status comes back as its code.
        assertEquals(404, serve(404, emptyMap(), null) { url, _ -> send(url) }.code)
        // A bare Any payload gives code 400, although this server answers 200 to anything it
        // receives.
        assertEquals(400, serve(200, emptyMap(), "{}".toByteArray()) { url, _ -> send(url, payload = Any()) }.code)
        // Binding and closing a socket yields a port with nothing listening, so the connection
        // fails and 500 is returned.
        val closedPort = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        assertEquals(500, send(URL("http://127.0.0.1:$closedPort/")).code)
    }

    @Test
    fun runTaskKindZeroReadsDroppedCountsIntoSnapshot() {
        // Drops are summed per source and reason: alpha's 2 and 3 under MESSAGE_TOO_OLD give 5,
        // and beta's 4 stays 4. The window runs from the stored last upload time of 400,000 to the
        // clock's 1,000,000.
        store.getDatabase().execSQL("UPDATE global_log_event_state SET last_metrics_upload_ms = 400000")
        store.recordDroppedEvent(2, DropReason.MESSAGE_TOO_OLD, "alpha")
        store.recordDroppedEvent(3, DropReason.MESSAGE_TOO_OLD, "alpha")
        store.recordDroppedEvent(4, DropReason.REASON_UNKNOWN, "beta")
        assertEquals(400_000L..1_000_000L, (DispatchHandler(0, store).runTask() as MetricsSnapshot).window)
        assertEquals(mapOf("alpha" to mapOf(DropReason.MESSAGE_TOO_OLD to 5L), "beta" to mapOf(DropReason.REASON_UNKNOWN to 4L)), droppedBySource())
    }

    @Test
    fun runTaskKindOneDeletesExpiredEventsAndRecordsThemDropped() {
        // Events at 100, 399,999 and 200 are deleted, while 400,000 and 900,000 survive. The three
        // deletions are the return value and are recorded as MESSAGE_TOO_OLD drops: 2 for alpha
        // and 1 for beta.
        for ((name, time) in listOf("alpha" to 100L, "alpha" to 399_999L, "beta" to 200L, "beta" to 400_000L, "alpha" to 900_000L)) {
            insertEvent(name, time)
        }
        assertEquals(3, DispatchHandler(1, store).runTask())
        assertEquals(2L, DatabaseUtils.queryNumEntries(store.getDatabase(), "events"))
        assertEquals(mapOf("alpha" to mapOf(DropReason.MESSAGE_TOO_OLD to 2L), "beta" to mapOf(DropReason.MESSAGE_TOO_OLD to 1L)), droppedBySource())
    }

    @Test
    fun runTaskKindTwoClearsDropsAndStampsUploadTime() {
        // Kind 2 through UploadCoordinator empties the dropped-event table and moves
        // last_metrics_upload_ms from 5 to the clock's 1,000,000.
        store.getDatabase().execSQL("UPDATE global_log_event_state SET last_metrics_upload_ms = 5")
        store.recordDroppedEvent(2, DropReason.MESSAGE_TOO_OLD, "alpha")
        DispatchHandler(2, UploadCoordinator(store)).runTask()
        assertEquals(0L, DatabaseUtils.queryNumEntries(store.getDatabase(), "log_event_dropped"))
        assertEquals(1_000_000L, DatabaseUtils.longForQuery(store.getDatabase(), "SELECT last_metrics_upload_ms FROM global_log_event_state", null))
    }

    @Test
    fun runTaskOtherKindSchedulesOneJobPerDestination() {
        // Three events across two transport names give exactly one pending job for each name, both
        // at attempt 1, so alpha's second event adds no job.
        listOf("alpha", "alpha", "beta").forEach { insertEvent(it, 1L) }
        DispatchHandler(3, StartupScheduler(store, WorkScheduler(application))).runTask()
        val jobs = application.getSystemService(JobScheduler::class.java)!!.allPendingJobs
        assertEquals(listOf("alpha" to 1, "beta" to 1), jobs.map { it.extras.getString("backendName") to it.extras.getInt("attemptNumber") }.sortedBy { it.first })
    }

    @Test
    fun parseRegistrationTokenReadsTheBundle() {
        val handler = DispatchHandler(0, p_2())
        // A registration_id wins over unregistered, and without one, unregistered is returned even
        // when error is set. Otherwise the error becomes the IOException message: RST maps to
        // INSTANCE_ID_RESET, other codes pass through, and a null or empty bundle gives
        // SERVICE_NOT_AVAILABLE.
        fun taskOf(result: Any?) = PendingTask().apply { setResult(result) }
        fun bundleOf(vararg pairs: Pair<String, String>) = Bundle().apply { pairs.forEach { putString(it.first, it.second) } }
        assertEquals("token", handler.parseRegistrationToken(taskOf(bundleOf("registration_id" to "token", "unregistered" to "gone"))))
        assertEquals("gone", handler.parseRegistrationToken(taskOf(bundleOf("unregistered" to "gone", "error" to "X"))))
        val failures = listOf("INSTANCE_ID_RESET" to bundleOf("error" to "RST"), "TOO_MANY" to bundleOf("error" to "TOO_MANY"), "SERVICE_NOT_AVAILABLE" to null, "SERVICE_NOT_AVAILABLE" to Bundle())
        for ((message, result) in failures) {
            assertEquals(message, assertThrows(IOException::class.java) { handler.parseRegistrationToken(taskOf(result)) }.message)
        }
    }

    @Test
    fun onTokenFetchedActsOnTheTargetByKind() {
        val intent = Intent("opened")
        // Kind 9 records the opened intent, kind 10 marks the operation done, and kind 6 cancels
        // the given future.
        DispatchHandler(9, intent).onTokenFetched(null)
        assertSame(intent, D.opened.last())
        val operation = F_2()
        DispatchHandler(10, operation).onTokenFetched(null)
        assertTrue(operation.b.done)
        val executor = Executors.newSingleThreadScheduledExecutor()
        val future = executor.schedule({}, 1, TimeUnit.HOURS)
        DispatchHandler(6, future).onTokenFetched(null)
        assertTrue(future.isCancelled)
        // Shutting the executor down keeps its thread from outliving the test.
        executor.shutdownNow()
    }

    @Test
    fun createOpenHelperChecksTheConfiguration() {
        // The helper's database lives under the no-backup files directory. A null creation
        // callback and an empty name are each rejected with the quoted message.
        val handler = DispatchHandler(0, application)
        val helper = handler.createOpenHelper(OpenHelperConfiguration("x.db") { db -> db.execSQL("CREATE TABLE t (a)") })
        assertTrue(helper.getWritableDatabase().path.startsWith(application.noBackupFilesDir.path))
        assertEquals(
            "Must set a callback to create the configuration.",
            assertThrows(IllegalArgumentException::class.java) { handler.createOpenHelper(OpenHelperConfiguration("x.db", null)) }.message,
        )
        assertEquals(
            "Must set a non-null database name to a configuration that uses the no backup directory.",
            assertThrows(IllegalArgumentException::class.java) { handler.createOpenHelper(OpenHelperConfiguration("") { }) }.message,
        )
    }

    @Test
    fun getTargetAndRemoteConfigUpdateReachTheTarget() {
        val sdk = AFa1dSDK()
        val update = AFe1zSDK()
        // getTarget returns the held target whatever its argument, and a finished remote config
        // update is stored on the SDK object.
        assertSame(sdk, DispatchHandler(0, sdk).getTarget(null))
        DispatchHandler(0, sdk).onRemoteConfigUpdateFinished(update)
        assertSame(update, sdk.remoteConfig)
    }
}
