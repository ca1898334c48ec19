package task;

import app.game.log.VoiceServiceConnection;
import app.review.service.ReviewServiceManager;
import app.review.service.ReviewServiceProxy;
import app.review.service.TaskRunnable;

import android.os.IBinder;

/**
 * Runs on the review service's handler once the service is bound: keeps its binder, watches for its
 * death, and runs the tasks that waited for the connection.
 */
public final class ServiceConnectedTask extends TaskRunnable {
    public final VoiceServiceConnection connection;
    public final IBinder binder;

    public ServiceConnectedTask(VoiceServiceConnection connection, IBinder binder) {
        super();
        this.connection = connection;
        this.binder = binder;
    }

    @Override
    public final void execute() {
        // The connection's target must be a ReviewServiceManager.
        ReviewServiceManager mgr = (ReviewServiceManager) connection.target;
        // The service is set before the waiting tasks run, so they find it connected.
        mgr.service = new ReviewServiceProxy(binder);
        mgr.logger.logDebug("linkToDeath");
        try {
            // linkToDeath throws RemoteException when the binder is already dead. This is only
            // logged, and the waiting tasks still run.
            binder.linkToDeath(mgr.deathRecipient, 0);
        } catch (android.os.RemoteException e) {
            mgr.logger.logDebug("linkToDeath failed");
        }
        for (Object pending : mgr.pendingTasks)
            ((Runnable) pending).run();
        // Cleared only after every waiting task has run once.
        mgr.pendingTasks.clear();
    }
}
