/*
 * Holds a stop code in an atomic integer so that several threads can read and set it.
 */
package work

import java.util.concurrent.atomic.AtomicInteger

/** A worker's stop code; -256 while it has not been stopped. */
class StoppableWorker {
    val code = AtomicInteger(-256)
}
