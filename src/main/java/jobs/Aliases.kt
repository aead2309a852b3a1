/*
 * Gives the work-manager types the local names that the jobs code uses.
 */
package jobs

typealias JobScheduler = workmanager.WorkProcessor

typealias ExecutionListener = workmanager.ExecutionListener

typealias WorkToken = workmanager.RunToken
