/*
 * Gives the core work logger a second name in this package.
 */
package work

typealias Logger = core.WorkLogger
