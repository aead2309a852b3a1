/*
 * Keeps events, drop counts per source and reason, and the last metrics upload time in one SQLite
 * database whose schema is created on first open. The clock stamps the first upload time and gives
 * callers the current time. The config holds the maximum event age, which defaults to 604800000
 * ms, one week. runGuarded wraps a function in a transaction that commits only when the function
 * returns normally.
 */
package eventstore

import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import app.tasks.DispatchHandler
import metrics.DropReason
import storage.ResultFunction

import sqlitehelper.OpenHelperConfiguration

/** Stored events by transport, with the counts of events dropped per log source and reason. */
class EventStore(
    context: Context,
    val clock: Clock = Clock { System.currentTimeMillis() },
    val config: Config = Config(7 * 24 * 60 * 60 * 1000L),
) {
    fun interface Clock {
        fun getTime(): Long
    }

    class Config(val maxAgeMs: Long)

    // The callback below builds the schema only when a new database is created.
    private val helper = DispatchHandler(0, context).createOpenHelper(
        OpenHelperConfiguration("events.db") { db ->
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, timestamp_ms INTEGER NOT NULL, payload BLOB)")
            /**
             * The (log_source, reason) key allows one counter row per pair, and recordDroppedEvent
             * depends on that.
             */
            db.execSQL("CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))")
            db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
            /**
             * Seeds the single state row with the creation time, so the first metrics window
             * starts there.
             */
            db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf(clock.getTime()))
        }
    )

    fun getDatabase(): SQLiteDatabase = helper.getWritableDatabase()

    fun recordDroppedEvent(count: Int, reason: DropReason, transportName: String) {
        val database = getDatabase()
        // The insert adds a zero row for a new pair and is ignored otherwise, so the update always
        // finds one row to add to. For example, dropping 3 and then 2 for the same pair leaves 5.
        database.execSQL("INSERT OR IGNORE INTO log_event_dropped VALUES (?, ?, 0)", arrayOf<Any>(transportName, reason.number))
        database.execSQL(
            "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? WHERE log_source = ? AND reason = ?",
            arrayOf<Any>(count, transportName, reason.number)
        )
    }

    /** Applies the action to the database in one transaction. */
    fun runGuarded(action: ResultFunction): Any? {
        val database = getDatabase()
        database.beginTransaction()
        try {
            // If the action throws, success is never marked, endTransaction rolls the work back,
            // and the exception still reaches the caller.
            val result = action.apply(database)
            database.setTransactionSuccessful()
            return result
        } finally {
            database.endTransaction()
        }
    }

    companion object {
        /** Applies the function to the cursor, then closes it. */
        @JvmStatic
        fun withCursor(cursor: Cursor, function: ResultFunction): Any? = cursor.use { function.apply(it) }
    }
}
