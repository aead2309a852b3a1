/*
 * Reads a cursor of drop counts, groups them by source in the shared map, and appends each group
 * to the builder. It then closes the window with the stored last upload time and the clock's
 * current time.
 */
package reports

import android.database.Cursor
import android.database.DatabaseUtils

import eventstore.EventStore
import metrics.DropReason
import metrics.MetricsSnapshotBuilder
import storage.ResultFunction

/**
 * Groups rows of (log source, reason, count) by log source into the builder, over the window from
 * the last metrics upload to now, and builds the snapshot.
 */
class DroppedEventsMapper(
    val store: EventStore,
    val bySource: HashMap<Any?, Any?>,
    val builder: MetricsSnapshotBuilder,
    val mode: Int,
) : ResultFunction {
    override fun apply(input: Any?): Any? {
        val cursor = input as Cursor
        while (cursor.moveToNext()) {
            @Suppress("UNCHECKED_CAST")
            val counts = bySource.getOrPut(cursor.getString(0)) { LinkedHashMap<DropReason, Long>() }
                as MutableMap<DropReason, Long>
            counts[DropReason.forNumber(cursor.getInt(1))] = cursor.getLong(2)
        }
        // Every entry in bySource is added, including any the caller put there earlier. For
        // example, rows (a,1,3), (a,0,2) and (b,1,4) give a to {MESSAGE_TOO_OLD=3,
        // REASON_UNKNOWN=2} and b to {MESSAGE_TOO_OLD=4}.
        for ((source, counts) in bySource) builder.logSources.add(source to counts)
        // longForQuery reads the first column of the first row and throws when the table has no
        // row.
        val lastUpload = DatabaseUtils.longForQuery(
            store.getDatabase(), "SELECT last_metrics_upload_ms FROM global_log_event_state", null
        )
        // The range includes both ends, from the last upload to now.
        builder.window = lastUpload..store.clock.getTime()
        return builder.build()
    }
}
