/*
 * Bundles the database, processor and schedulers that work operations share.
 */
package workmanager

class WorkRuntime(val workDatabase: WorkDatabase, val processor: WorkProcessor, val schedulers: List<WorkScheduler>)
