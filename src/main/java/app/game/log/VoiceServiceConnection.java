/*
 * Serves two kinds of binding: kind 0 drives a VoiceClient and any other kind a
 * ReviewServiceManager, and target is cast to match. For the voice client, connecting stores the
 * service Messenger and sends a what-1 message whose replyTo routes the service's replies to a new
 * RemoteMessageHandler on the main looper. Losing the service aborts that session with code 2. For
 * the manager, both callbacks log and post a task to its handler.
 */
package app.game.log;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import app.review.service.ReviewServiceManager;
import app.review.service.UnbindTask;
import task.ServiceConnectedTask;

public final class VoiceServiceConnection implements ServiceConnection {
    public final int kind;
    public final Object target;

    public VoiceServiceConnection(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // android.content.ServiceConnection
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        switch (this.kind) {
            case 0:
                VoiceClient voiceClient = (VoiceClient) this.target;
                synchronized (voiceClient) {
                    // Set under the client's lock, with a notify, before the send below, because
                    // send drops messages while remote is null.
                    voiceClient.remote = new Messenger(iBinder);
                    voiceClient.notify();
                }
                Message message = Message.obtain((Handler) null, 1);
                Looper mainLooper = Looper.getMainLooper();
                RemoteMessageHandler remoteMessageHandler = new RemoteMessageHandler(mainLooper);
                // client is assigned before the Messenger is handed out, so the handler created
                // here never sees it unset.
                remoteMessageHandler.client = voiceClient;
                message.replyTo = new Messenger(remoteMessageHandler);
                voiceClient.send(message);
                return;
            default:
                ReviewServiceManager reviewServiceManager = (ReviewServiceManager) this.target;
                reviewServiceManager.logger.logDebug("ServiceConnectionImpl.onServiceConnected(%s)", componentName);
                // The work is posted to the manager's handler rather than run inside the callback.
                ServiceConnectedTask serviceConnectedTask = new ServiceConnectedTask(this, iBinder);
                reviewServiceManager.getHandler().post(serviceConnectedTask);
                return;
        }
    }

    @Override // android.content.ServiceConnection
    public final void onServiceDisconnected(ComponentName componentName) {
        Object obj = this.target;
        switch (this.kind) {
            case 0:
                ((VoiceClient) obj).abort(2);
                return;
            default:
                ReviewServiceManager reviewServiceManager = (ReviewServiceManager) obj;
                reviewServiceManager.logger.logDebug("ServiceConnectionImpl.onServiceDisconnected(%s)", componentName);
                UnbindTask unbindTask = new UnbindTask(1, this);
                reviewServiceManager.getHandler().post(unbindTask);
                return;
        }
    }
}
