/*
 * Declares a step that reads a finished task's result and may fail with an I/O error.
 */
package tasks;

import java.io.IOException;

/** Turns a finished task into the value that follows from it. */
public interface TaskContinuation {
    Object parseRegistrationToken(PendingTask task) throws IOException;
}
