/*
 * Both fields are volatile, so a stop reason or thread set on one thread is seen by the others.
 */
package jobs

/** One run of the work whose id is [spec]. */
class JobInfo(val spec: String) {
    @Volatile
    var stopReason = -256

    @Volatile
    var thread: Thread? = null
}
