/*
 * Waits for a Play services task to finish, then removes its TaskCompletionSource from the manager
 * held in target, under that manager's lock. setTarget links a builder and this listener in both
 * directions.
 */
package app.notification;

import app.review.service.ReviewServiceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class TaskCompletionListener implements OnCompleteListener {
    public Object target;
    public Object task;

    public void setTarget(NotificationBuilder builder) {
        if ((NotificationBuilder) this.target != builder) {
            this.target = builder;
            if (builder != null && builder.observer != this) {
                builder.observer = this;
                // The repeated call returns at once, since target already equals builder.
                setTarget(builder);
            }
        }
    }

    @Override // com.google.android.gms.tasks.OnCompleteListener
    public void onComplete(Task completedTask) {
        ReviewServiceManager reviewServiceManager = (ReviewServiceManager) this.target;
        TaskCompletionSource taskCompletionSource = (TaskCompletionSource) this.task;
        // The removal runs under the manager's lock, so it pairs with other access to taskSources
        // guarded by the same lock.
        synchronized (reviewServiceManager.lock) {
            reviewServiceManager.taskSources.remove(taskCompletionSource);
        }
    }
}
