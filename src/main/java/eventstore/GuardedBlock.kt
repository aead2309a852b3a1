/*
 * A block of work that runs and returns a result of any type.
 */
package eventstore

interface GuardedBlock {
    fun runTask(): Any?
}
