/*
 * An interface that produces a target object from an optional component lookup.
 */
package components

import model.ComponentLookup

interface ComponentFactory {
    fun getTarget(container: ComponentLookup?): Any?
}
