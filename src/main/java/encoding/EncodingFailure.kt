/*
 * An unchecked exception that the JSON encoder throws when no encoder fits a value's class.
 */
package encoding

class EncodingFailure(message: String) : RuntimeException(message)
