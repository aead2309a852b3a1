/*
 * Names a destination; WorkScheduler derives its job id from the hash of this name.
 */
package transport

class TransportDestination(val name: String)
