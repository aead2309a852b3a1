/*
 * Holds a work launcher, whose stopWork removes and interrupts a worker.
 */
package scheduling

import model.WorkLauncher

class WorkStopController(val launcher: WorkLauncher)
