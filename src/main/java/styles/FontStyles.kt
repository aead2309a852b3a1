/*
 * Compares two style values by plain integer equality.
 */
package styles

object FontStyles {
    @JvmStatic
    fun matches(a: Int, b: Int): Boolean = a == b
}
