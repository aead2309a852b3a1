package com.google.android.gms.internal.measurement

import model.WorkId

object s1_2 {
    /** The work id of a job's spec. */
    @JvmStatic
    fun c(spec: String): WorkId = WorkId(spec)
}
