/*
 * Two plain holders: one keeps an event store, and the other keeps a store and a work scheduler.
 */
package app.tasks

import eventstore.EventStore
import workmanager.WorkScheduler

class UploadCoordinator(val metricsStore: EventStore)

class StartupScheduler(val store: EventStore, val workScheduler: WorkScheduler)
