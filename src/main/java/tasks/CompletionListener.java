/*
 * Called once when the PendingTask it was added to has finished.
 */
package tasks;

public interface CompletionListener {
    void onTokenFetched(PendingTask task);
}
