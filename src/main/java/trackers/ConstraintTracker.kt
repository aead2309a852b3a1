/*
 * Holds a single current state value of any type, which may be null and may be replaced.
 */
package trackers

class ConstraintTracker(var currentState: Any?)
