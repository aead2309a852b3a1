/*
 * A function from any input to any result, applied here to databases and cursors.
 */
package storage

interface ResultFunction {
    fun apply(input: Any?): Any?
}
