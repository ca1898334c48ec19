/*
 * Death callback tied to a manager's service binder; UnbindTask unlinks it. binderDied logs, then
 * fails each pending TaskRunnable's completion source with a RemoteException that names the
 * service. It then clears the pending list and fails the remaining outstanding sources through
 * failPendingTasks.
 */
package app.review.service;

import android.os.IBinder;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import ai.GameTables;

import java.util.ArrayList;

public final class ServiceDeathRecipient implements IBinder.DeathRecipient {
    public final ReviewServiceManager manager;

    public ServiceDeathRecipient(ReviewServiceManager manager) {
        this.manager = manager;
    }

    @Override // android.os.IBinder.DeathRecipient
    public final void binderDied() {
        ReviewServiceManager manager = this.manager;
        manager.logger.logDebug("reportBinderDeath");
        GameTables.assertNull(manager.clientRef.get());
        String serviceName = manager.serviceClassName;

        manager.logger.logDebug("%s : Binder has died.", serviceName);
        ArrayList pending = manager.pendingTasks;

        for (Object object : pending) {
            TaskRunnable task = (TaskRunnable) object;
            RemoteException ex = new RemoteException(
                    String.valueOf(serviceName).concat(" : Binder has died."));
            TaskCompletionSource source = task.completionSource;
            // Tasks built with the no-argument TaskRunnable constructor have no source, so they
            // are skipped.
            if (source != null) {
                source.trySetException(ex);
            }
        }

        pending.clear();
        manager.failPendingTasks();
    }
}
