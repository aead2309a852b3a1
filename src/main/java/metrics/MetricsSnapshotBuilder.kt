/*
 * The fields are filled step by step, for example by DroppedEventsMapper; build passes the same
 * list object to the snapshot, not a copy.
 */
package metrics

/** Builds a metrics snapshot. */
class MetricsSnapshotBuilder {
    var appNamespace: String = ""
    var window: LongRange? = null
    var logSources: ArrayList<Any?> = ArrayList()
    var globalMetrics: Any? = null

    fun build(): MetricsSnapshot = MetricsSnapshot(appNamespace, window, logSources, globalMetrics)
}
