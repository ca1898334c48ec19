/*
 * Runnable that, when run, shows a StyledToast with a string resource for the short duration, so
 * the request can be queued to another thread.
 */
package app.game.toast;

import android.content.Context;
import android.widget.Toast;

public final class ResToastRunnable
        implements Runnable {

    public final Context context;
    public final int resId;
    public final int duration;

    public final void run() {
        StyledToast.makeText(context, resId, duration).show();
    }

    public ResToastRunnable(final Context context, final int resId) {
        super();
        this.context = context;
        this.resId = resId;
        duration = Toast.LENGTH_SHORT;
    }

}
