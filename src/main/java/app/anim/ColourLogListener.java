/*
 * Plays three roles, chosen by the constructor. The string constructor (kind 2) holds a log tag
 * that is prefixed with the process uid and pid and used by logDebug. As a colour-change listener,
 * the instance updates a ColourPickActivity's hsv, hex text and applied colour. As a task
 * listener, kind 0 passes a sign-in outcome to a ResultListener, and other kinds finish the review
 * flow started by CipherWrapper: on success they set the ReviewOrToastTask's boolean flag, and in
 * every case they notify the thread waiting on its message.
 */
package app.anim;

import android.graphics.Color;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.game.ReviewOrToastTask;
import app.game.config.ResultListener;
import app.game.toast.ColorChangeListener;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.config.ColourPickActivity;

import java.util.IllegalFormatException;
import java.util.Locale;

public final class ColourLogListener implements OnCompleteListener, ColorChangeListener {
    //Field references
    public final int kind;
    /**
     * Holds a String tag, a ColourPickActivity, a ResultListener or a CipherWrapper, depending on
     * the role.
     */
    public final Object target;

    /**
     * Formats with Locale.US so the output does not depend on the device's locale. If the pattern
     * and the arguments do not match, the raw pattern is kept and the arguments are appended in
     * brackets; for example, ("T", "x=%d", "a") gives "T : x=%d [a]".
     */
    public static String formatMessage(final String tag, String mesg, Object... mesgArgs) {
        // With no arguments the message is used unformatted, so a bare '%' in it cannot throw.
        if (mesgArgs.length > 0) {
            try {
                mesg = String.format(Locale.US, mesg, mesgArgs);
            }
            catch (IllegalFormatException ex) {
                "Unable to format ".concat(mesg);
                mesg += " [" + TextUtils.join(", ", mesgArgs) + "]";
            }
        }
        return tag + " : " + mesg;
    }

    public void logDebug(final String mesg, final Object... mesgArgs) {
        // Writes only when the PlayCore tag is loggable at INFO, so formatting is skipped
        // otherwise.
        if (Log.isLoggable("PlayCore", Log.INFO))
              Log.i("PlayCore", formatMessage((String)this.target, mesg, mesgArgs));
    }

    public ColourLogListener(final String tag) {
        this.kind = 2;
        // For example, uid 10123, pid 456 and tag "Review" give "UID: [10123]  PID: [456] Review".
        this.target = ("UID: [" + Process.myUid() + "]  PID: [" + Process.myPid() + "] ").concat(tag);
    }

    public ColourLogListener(int listenerKind, final Object target) {
        this.kind = listenerKind;
        this.target = target;
    }

//-- Interface Methods ------------------------
    public void onColourChanged(View view, int colour) {
        // On the palette the picked colour's hue and saturation are taken but the current value is
        // kept; a value of 0.5 stays 0.5 even when a fully bright swatch is picked. The gradient
        // is then recoloured and redrawn. Other views overwrite all three hsv parts.
        switch (view.getId()) {
            case R.id.palette:
                final float[] hsv =  ((ColourPickActivity)this.target).hsv;
                float value = hsv[2];
                Color.colorToHSV(colour, hsv);
                hsv[2] = value;
                colour = Color.HSVToColor(hsv);
                ((ColourPickActivity)this.target).gradient.setColor(colour);
                ((ColourPickActivity)this.target).gradient.invalidate();
                break;
            default:
                Color.colorToHSV(colour, ((ColourPickActivity)this.target).hsv);
        }

           ((ColourPickActivity)this.target).hexInput.setText(
                   ColourPickActivity.formatHex(colour));
           ((ColourPickActivity)this.target).applyColor(colour);
    }


    // Kind 0: sign-in result; other kinds: review flow completion
    @Override
    public void onComplete(Task task) {
        switch (this.kind) {
        case 0: {
            // False when the task failed or the result is not authenticated; getResult is read
            // only after success.
            boolean completeStatus = !task.isSuccessful()
                    || !((AuthenticationResult) task.getResult()).isAuthenticated()?
                    false
                    : true;

            ResultListener resultListener = (ResultListener)this.target;
            resultListener.onResult(completeStatus);
            return;
        }

        default: {
            // The target must be the CipherWrapper that launched the review flow, and its key is
            // the waiting ReviewOrToastTask.
            final ReviewOrToastTask rortTask = (ReviewOrToastTask)((CipherWrapper)this.target).key;
            if (task.isSuccessful()) {
                ((boolean[]) (rortTask).state)[0] = true;// marks the review flow as completed
            }

            // Notify runs whether or not the flow succeeded, so the waiter is always released;
            // calling notify requires holding the monitor.
            synchronized(rortTask.message) {
                rortTask.message.notify();
                return;
            }
        }
        }
    }

}
