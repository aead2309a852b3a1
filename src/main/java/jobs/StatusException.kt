/*
 * A checked exception that carries a status code and puts that code in its message.
 */
package jobs

class StatusException(val code: Int) : Exception("Stopped with status $code")
