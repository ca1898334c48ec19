/*
 * Handler task whose action picks one of two jobs. Action 0 takes the manager as payload: it
 * unbinds if a service is set, clears the connection state and fails outstanding sources. Any
 * other action takes a VoiceServiceConnection whose target is the manager: it unlinks the death
 * recipient and clears service and bound.
 */
package app.review.service;

import app.game.log.VoiceServiceConnection;

import android.os.IBinder;

public final class UnbindTask extends TaskRunnable {
    public final int action;
    public final Object payload;

    public UnbindTask(int action, Object payload) {
        super();
        this.action = action;
        this.payload = payload;
    }

    @Override
    public final void execute() {
        switch (this.action) {
            case 0: {
                ReviewServiceManager mgr = (ReviewServiceManager) this.payload;
                // Tests service rather than bound. When service is null, nothing is unbound, but
                // outstanding sources are still failed below.
                if (mgr.service != null) {
                    mgr.logger.logDebug("Unbind from service.");
                    mgr.context.unbindService(mgr.connection);
                    mgr.bound = false;
                    mgr.service = null;
                    mgr.connection = null;
                }
                mgr.failPendingTasks();
                break;
            } default: {
                VoiceServiceConnection conn = (VoiceServiceConnection) this.payload;
                ReviewServiceManager mgr = (ReviewServiceManager) conn.target;
                mgr.logger.logDebug("unlinkToDeath");
                // Expects mgr.service to be set. Otherwise a NullPointerException is thrown here
                // and dropped by TaskRunnable.run, since this task has no completion source.
                IBinder baseBinder = mgr.service.asBinder();
                ServiceDeathRecipient deathRec = mgr.deathRecipient;
                baseBinder.unlinkToDeath(deathRec, 0);
                mgr.service = null;
                mgr.bound = false;
                break;
            }
        }
    }
}
