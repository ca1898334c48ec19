/*
 * Runnable that does one of two jobs, chosen by mode. Mode 0 shows a centred short toast saying
 * who takes the rest. Any other mode starts an in-app review request through a review client built
 * from the prompt's context. That request becomes either an already-failed task, when the client
 * has no service connection, or a pending task completed through the connection's handler. In both
 * cases a CipherWrapper listener receives the task together with the flow manager.
 */
package app.game;

import app.anim.CipherWrapper;
import app.anim.ColourLogListener;
import app.anim.ReviewPrompt;
import app.solvirio.HumanTable;
import app.game.players.GameHand;
import app.game.toast.StyledToast;
import app.notification.TaskCompletionListener;
import app.review.error.ReviewErrorCodes;
import app.review.service.ReviewClient;
import app.review.service.ReviewServiceException;
import app.review.service.ReviewServiceManager;
import app.review.service.ReviewServiceTask;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;
import com.calnozo.kingsolo.R;

import java.util.HashMap;
import java.util.Locale;

public final class ReviewOrToastTask implements Runnable {

    public final int mode;
    /**
     * In mode 0, owner is the round task, state the hand taking the rest and message the text
     * formatted into the toast; in other modes owner is the review prompt and state and message go
     * unused.
     */
    public final Object owner, state, message;

    public ReviewOrToastTask(final Object owner, final Object state, final Object message, final int mode) {
        this.mode = mode;
        this.owner = owner;
        this.state = state;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (mode) {

            case 0: {
                final PlayRoundTask taker = (PlayRoundTask) owner;

                // A new toast is stored on the round task, replacing whatever toast reference it
                // held before.
                taker.toast = StyledToast.create(taker.activity);

                final GameHand hand = (GameHand) state;

                // A human table gets a fixed message; any other hand gets a message formatted with
                // the supplied text.
                if (hand instanceof HumanTable)
                    taker.toast.setText(R.string.msgHmTakesRest);
                else
                    taker.toast.setText(taker.activity.getResources().getString(R.string.msgNonHmTakesRest, (String) message));

                taker.toast.setDuration(Toast.LENGTH_SHORT);
                taker.toast.setGravity(Gravity.CENTER, 0, 0);
                taker.toast.show();
            }
            return;

            default: {
                final Context activity = ((ReviewPrompt) owner).activity;
                final Context applicationContext = activity.getApplicationContext();
                // The application context is preferred, with the activity as the fallback when it
                // is null.
                final Context context = applicationContext != null ? applicationContext : activity;

                final ReviewClient service = new ReviewClient(context);
                final com.google.android.play.core.review.ReviewFlowManager manager
                        = new com.google.android.play.core.review.ReviewFlowManager(service);

                // Requests the in-app review flow; fails with a review error when the Play Store service is unavailable.
                final ReviewClient reviewService = manager.client;
                final ColourLogListener logger = ReviewClient.logger;
                logger.logDebug("requestInAppReview (%s)", reviewService.packageName);

                Task request;

                // With no connection the review service cannot be reached, so the request fails at
                // once instead of waiting.
                if (reviewService.connection == null) {
                    Object[] args = new Object[0];

                    // Priority 6 is Log.ERROR; the message is formatted only when that level is
                    // enabled for the tag.
                    if (Log.isLoggable("PlayCore", 6))
                        ColourLogListener.formatMessage((String) logger.target,
                                "Play Store app is either not installed or not the official version", args);

                    Locale locale = Locale.getDefault();
                    Integer code = -1;
                    HashMap messages = ReviewErrorCodes.ERROR_MESSAGES;
                    Integer key = -1;
                    // The error text uses code -1; the description and error name are appended
                    // only when the error table has an entry for that key, otherwise an empty
                    // string follows the prefix.
                    String text = String.format(locale, "Review Error(%d): %s", code,
                            !messages.containsKey(key) ? ""
                            : (String) messages.get(key)
                            + " (https://developer.android.com/reference/com/google/android/play/core/review/model/ReviewErrorCode.html#"
                            + (String) ReviewErrorCodes.ERROR_NAMES.get(key) + ")");
                    Status status = new Status(-1, text);

                    // The failure is delivered as an already-completed task, so the listener
                    // attached at the end handles both outcomes.
                    request = Tasks.forException(new ReviewServiceException(status));
                } else {
                    TaskCompletionSource source = new TaskCompletionSource<>();
                    ReviewServiceManager connection = reviewService.connection;
                    ReviewServiceTask requestTask = new ReviewServiceTask(reviewService, source, source, 0);

                    // The source is registered on the connection under its lock, and a completion
                    // listener bound to the connection and the source is attached before any work
                    // is posted.
                    synchronized (connection.lock) {
                        connection.taskSources.add(source);
                        Task pending = source.getTask();
                        TaskCompletionListener remover = new TaskCompletionListener();
                        remover.target = connection;
                        remover.task = source;
                        pending.addOnCompleteListener(remover);
                    }

                    synchronized (connection.lock) {
                        // The counter goes up on every request; a previous value above zero only
                        // logs, at debug priority 3, that a connection exists.
                        if (connection.bindAttempts.getAndIncrement() > 0) {
                            ColourLogListener connectionLogger = connection.logger;
                            Object[] args = new Object[0];

                            if (Log.isLoggable("PlayCore", 3))
                                ColourLogListener.formatMessage((String) connectionLogger.target, "Already connected to the service.", args);
                        }
                    }

                    // The connect task carries the request task and is posted to the connection's
                    // handler, so it does not run on the calling thread.
                    ReviewServiceTask connectTask = new ReviewServiceTask(connection, source, requestTask, 1);
                    connection.getHandler().post(connectTask);
                    request = source.getTask();
                }

                // Mode 2 of the wrapper receives completion, with this runnable and the manager,
                // for both the failed and the pending request.
                request.addOnCompleteListener(new CipherWrapper(this, manager, 2));
            }
            return;
        }
    }
}
