package com.google.firebase.messaging

import metrics.MetricsSnapshot

/** Builds a metrics snapshot: [a] the app namespace, [b] the window, [c] the log sources, [d] global metrics. */
class u_2 {
    var a: String = ""
    var b: LongRange? = null
    var c: ArrayList<Any?> = ArrayList()
    var d: Any? = null

    fun build(): MetricsSnapshot = MetricsSnapshot(a, b, c, d)
}
