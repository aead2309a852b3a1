/*
 * An immutable box for one value of any type, which may be null.
 */
package eventstore

class ValueHolder(val value: Any?)
