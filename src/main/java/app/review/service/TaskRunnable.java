/*
 * Runnable wrapper: run calls execute and sends any Exception it throws to completionSource as a
 * failure. Tasks made with the no-argument constructor have no source, so their exceptions are
 * dropped. Errors that are not Exceptions pass through run.
 */
package app.review.service;

import com.google.android.gms.tasks.TaskCompletionSource;

public abstract class TaskRunnable implements Runnable {
    public final TaskCompletionSource completionSource;

    public abstract void execute();

    public TaskRunnable(TaskCompletionSource taskCompletionSource) {
        this.completionSource = taskCompletionSource;
    }

    public TaskRunnable() {
        this.completionSource = null;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            execute();
        } catch (Exception e) {
            TaskCompletionSource taskCompletionSource = this.completionSource;
            if (taskCompletionSource != null) {
                taskCompletionSource.trySetException(e);
            }
        }
    }
}
