/*
 * Numbers the drop reasons as they are stored in the database, and describes a metrics snapshot.
 */
package metrics

enum class DropReason(val number: Int) {
    REASON_UNKNOWN(0),
    MESSAGE_TOO_OLD(1);

    companion object {
        @JvmStatic
        fun forNumber(number: Int): DropReason = entries.firstOrNull { it.number == number } ?: REASON_UNKNOWN
    }
}

/**
 * The dropped events of a time window: [logSources] holds, per log source, a pair of its name and
 * its counts by reason.
 */
class MetricsSnapshot(val appNamespace: String, val window: LongRange?, val logSources: List<Any?>, val globalMetrics: Any?)
