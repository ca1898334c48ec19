/*
 * Holds the connection state for one remotely bound service named by serviceClassName: the bind
 * intent, the connection, the service interface, queued work and outstanding
 * TaskCompletionSources. Work runs on a background Handler, one per service name, shared
 * process-wide through the static handlers map. When the binder dies, ServiceDeathRecipient fails
 * pending work and outstanding sources; action 0 of UnbindTask unbinds and fails the sources. Both
 * use failPendingTasks for the sources, so callers waiting on them get a RemoteException.
 */
package app.review.service;

import app.anim.ColourLogListener;
import app.game.log.VoiceServiceConnection;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IInterface;
import android.os.Process;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReviewServiceManager {
    /**
     * Maps a service class name to its Handler. getHandler locks on this map, so only one
     * HandlerThread is started per name.
     */
    public static final HashMap handlers = new HashMap();
    public final Context context;
    public final Intent bindIntent;
    public final ColourLogListener logger;
    public boolean bound;
    public VoiceServiceConnection connection;
    public IInterface service;
    /**
     * Holds TaskRunnable entries; ServiceDeathRecipient casts each entry to that type, fails its
     * source, then clears the list.
     */
    public final ArrayList pendingTasks = new ArrayList();
    /**
     * Guarded by lock. Emptied by failPendingTasks after every entry has been failed.
     */
    public final HashSet taskSources = new HashSet();
    public final Object lock = new Object();
    public final String serviceClassName;
    public final ServiceDeathRecipient deathRecipient = new ServiceDeathRecipient(this);
    public final AtomicInteger bindAttempts = new AtomicInteger(0);
    /**
     * Created with a null referent, so get returns null for this manager.
     */
    public final WeakReference clientRef;

    public ReviewServiceManager(Context context, ColourLogListener logger, Intent intent) {
        this.context = context;
        this.logger = logger;
        this.serviceClassName = "com.google.android.finsky.inappreviewservice.InAppReviewService";
        this.bindIntent = intent;
        this.clientRef = new WeakReference(null);
    }

    /**
     * On the first call for this name, starts a background-priority HandlerThread and caches a
     * Handler on its looper. Later calls return the cached Handler.
     */
    public final Handler getHandler() {
        synchronized (handlers) {
            if (!handlers.containsKey(serviceClassName)) {
                HandlerThread handlerThread = new HandlerThread(serviceClassName, Process.THREAD_PRIORITY_BACKGROUND);
                handlerThread.start();
                handlers.put(serviceClassName, new Handler(handlerThread.getLooper()));
            }
            return (Handler) handlers.get(serviceClassName);
        }
    }

    /**
     * Fails each outstanding source with a RemoteException that names the service, then empties
     * the set. trySetException leaves sources that are already complete unchanged.
     */
    public final void failPendingTasks() {
        synchronized (lock) {
            Iterator it = taskSources.iterator();
            while (it.hasNext()) {
                TaskCompletionSource taskCompletionSource = (TaskCompletionSource) it.next();
                RemoteException ex = new RemoteException(String.valueOf(this.serviceClassName).concat(" : Binder has died."));
                taskCompletionSource.trySetException(ex);
            }
            taskSources.clear();
        }
    }
}
