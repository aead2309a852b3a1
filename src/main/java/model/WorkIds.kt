/*
 * Maps a job spec string directly to a work id holding the same string.
 */
package model

object WorkIds {
    /** The work id of a job's spec. */
    @JvmStatic
    fun fromSpec(spec: String): WorkId = WorkId(spec)
}
