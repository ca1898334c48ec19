/*
 * Carries the arguments of one toast request to the main thread and shows a StyledToast when run;
 * what value means depends on mode.
 */
package app.game.toast;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

public final class ToastRunnable
        implements Runnable {

    public final Context context;
    public final int mode;
    public final CharSequence text;
    /**
     * Duration when mode is 0, text colour otherwise.
     */
    public final int value;

    public final void run() {
        switch (mode) {
            case 0: { //  mode 0 is for showText
                final StyledToast toast = StyledToast.create(context);
                toast.setText(text);
                toast.setDuration(value);
                toast.show();
                break;
            }
            // Every mode other than 0 lands here: long duration, value used as the text colour,
            // and the toast centred with no offset.
            default: { // mode 1 is for showError
                final StyledToast toast = StyledToast.create(context);
                toast.setText(text);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.textView.setTextColor(value);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    public ToastRunnable(final Context context, final CharSequence text, final int value, final int mode) {
        super();
        this.mode = mode;
        this.context = context;
        this.text = text;
        this.value = value;
    }

}
