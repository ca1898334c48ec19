/*
 * Runs a review request against the shared ReviewServiceManager state (service, bound,
 * pendingTasks). Kind 0 calls launchReviewFlow on the connected service with the client's package
 * name and an empty Bundle; a callback settles the payload source, and a RemoteException fails it.
 * Any other kind starts binding and queues the task when there is neither a service nor a binding,
 * queues it while a binding awaits connection, and runs it at once when connected.
 */
package app.review.service;

import app.game.log.VoiceServiceConnection;
import android.content.Context;

import android.os.Bundle;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Kind 0 asks the connected review service to start the review flow for a client; kind 1 binds
 * the service if needed and runs the payload task once it is connected.
 */
public final class ReviewServiceTask extends TaskRunnable {
    /**
     * A ReviewClient for kind 0, a ReviewServiceManager for any other kind.
     */
    public final Object owner;
    /**
     * The TaskCompletionSource for kind 0, the TaskRunnable to run for any other kind.
     */
    public final Object payload;
    public final int kind;

    public ReviewServiceTask(Object owner, TaskCompletionSource source, Object payload, int kind) {
        super(source);
        this.owner = owner;
        this.payload = payload;
        this.kind = kind;
    }

    @Override
    public final void execute() {
        switch (this.kind) {
            case 0: {
                ReviewClient client = (ReviewClient) this.owner;
                ReviewServiceManager mgr = client.connection;
                try {
                    ((ReviewService) mgr.service).launchReviewFlow(client.packageName, new Bundle(),
                            new com.google.android.play.core.review.ReviewFlowCallback(client, (TaskCompletionSource) this.payload));
                } catch (RemoteException e) {
                    ((TaskCompletionSource) this.payload).trySetException(e);
                }
                break;
            }
            default: {
                ReviewServiceManager mgr = (ReviewServiceManager) this.owner;
                TaskRunnable task = (TaskRunnable) this.payload;
                if (mgr.service == null && !mgr.bound) {
                    mgr.logger.logDebug("Initiate binding to the service.");
                    // Queued before binding, so the failure loop below fails this task too.
                    mgr.pendingTasks.add(task);
                    mgr.connection = new VoiceServiceConnection(1, mgr);
                    mgr.bound = true;
                    if (!mgr.context.bindService(mgr.bindIntent, mgr.connection, Context.BIND_AUTO_CREATE)) {
                        mgr.logger.logDebug("Failed to bind to the service.");
                        // Cleared so a later task tries binding again.
                        mgr.bound = false;
                        // Every queued task with a source fails; tasks without one are dropped
                        // silently.
                        for (Object pending : mgr.pendingTasks) {
                            TaskCompletionSource source = ((TaskRunnable) pending).completionSource;
                            if (source != null)
                                source.trySetException(new IllegalStateException("Failed to bind to the service."));
                        }
                        mgr.pendingTasks.clear();
                    }
                } else if (mgr.service == null) {
                    // Bound but not yet connected: ServiceConnectedTask runs it.
                    mgr.pendingTasks.add(task);
                } else {
                    // Runs on the calling thread, without queueing.
                    task.run();
                }
                break;
            }
        }
    }
}
