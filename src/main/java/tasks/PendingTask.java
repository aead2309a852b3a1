/*
 * Completes once, with a value or an exception, and then notifies its listeners. State is guarded
 * by the object's monitor, but listeners run outside it: on the thread that finishes the task, or,
 * for listeners added late, on the thread that adds them.
 */
package tasks;

import java.util.ArrayList;
import java.util.List;

/** A result that arrives later: a value or an exception, told to each completion listener once. */
public class PendingTask {
    private boolean complete;
    private Object result;
    private Exception exception;
    private final List<CompletionListener> listeners = new ArrayList<>();

    public synchronized boolean isSuccessful() {
        // This is false while the task is unfinished and also after a failure.
        return complete && exception == null;
    }

    /** The value; a failed task throws its exception, an unfinished one IllegalStateException. */
    public synchronized Object getResult() {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        // The cause is wrapped, so callers receive IllegalStateException with the original
        // exception as its cause.
        if (exception != null) throw new IllegalStateException(exception);
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized Object resultOrNull() {
        // This does not check completion, so it returns null before the task finishes and after a
        // failure.
        return result;
    }

    public void setResult(Object value) {
        // setResult(null) is a success whose result is null.
        finish(value, null);
    }

    public void setException(Exception e) {
        finish(null, e);
    }

    public PendingTask addOnCompleteListener(CompletionListener listener) {
        synchronized (this) {
            // A listener is stored under the lock only while the task is unfinished; otherwise it
            // runs right away on this thread, outside the lock.
            if (!complete) {
                listeners.add(listener);
                return this;
            }
        }
        listener.onTokenFetched(this);
        return this;
    }

    private void finish(Object value, Exception e) {
        List<CompletionListener> toNotify;
        synchronized (this) {
            // A second finish throws, so calling setResult after setException also fails.
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            result = value;
            exception = e;
            // The list is copied and cleared under the lock, so each listener is told once and
            // without the lock held. For example, two listeners added before setResult are each
            // called once.
            toNotify = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (CompletionListener listener : toNotify) listener.onTokenFetched(this);
    }
}
