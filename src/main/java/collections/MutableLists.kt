/*
 * A static helper that takes elements off the front of a list.
 */
package collections

object MutableLists {
    /** Removes and returns the first element; an empty list throws. */
    @JvmStatic
    fun removeNext(list: MutableList<*>): Any? = list.removeAt(0)
}
