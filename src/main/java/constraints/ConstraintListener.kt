/*
 * A single-method callback that is given the new state whenever a constraint changes.
 */
package constraints

fun interface ConstraintListener {
    fun onConstraintChanged(state: Any?)
}
