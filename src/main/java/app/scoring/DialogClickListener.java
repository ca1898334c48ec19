/*
 * Handles dialog button clicks for three screens, chosen by mode: clearing statistics in a
 * StatsActivity (0), answering a game-setup prompt held in a SetupState (1), and clearing the
 * totals of an ExtraActivity (any other mode). The target object is cast to match the mode, so the
 * two must be paired correctly when the listener is built.
 */
package app.scoring;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.score.StatsActivity;
import com.calnozo.kingsolo.xtra.ExtraActivity;
import app.game.toast.StyledToast;
import app.restore2.SetupState;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Object mTarget;
    public final int mode;

    public DialogClickListener(int code, Object target) {
        this.mode = code;
        this.mTarget = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.mode) {
            case 0:
                StatsActivity activity = (StatsActivity) this.mTarget;
                Statistics helper = activity.helper;
                // Removes every StatKind entry, keyed by its symbol character, before saving.
                for (StatKind key : StatKind.values()) {
                    helper.stats.remove(Character.valueOf(key.symbol));
                }
                // The values are refreshed and the activity is closed two seconds later only when
                // the save succeeds; on failure the screen stays as it is.
                if (activity.helper.save(activity)) {
                    activity.updateStatValues();
                    new Handler(Looper.getMainLooper()).postDelayed(new DelayedActionRunnable(activity, 0), 2000L);
                }
                break;
            case 1:
                SetupState state = (SetupState) this.mTarget;
                // The positive button is passed as 1, any other button as -1.
                state.handler.startGame(state, which == DialogInterface.BUTTON_POSITIVE ? 1 : -1);
                break;
            default:
                ExtraActivity extra = (ExtraActivity) this.mTarget;
                // Only the positive button resets the totals; the toast and the hiding of the
                // clear button wait for a successful save.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    extra.gamesWon = 0;
                    extra.totalScore = 0;
                    extra.updateTotalInfo();
                    if (extra.restorer.save(false)) {
                        StyledToast.makeText(extra, R.string.msgExtraClear, Toast.LENGTH_SHORT).show();
                        ((ViewGroup) extra.findViewById(R.id.btns)).findViewById(R.id.clear).setVisibility(View.INVISIBLE);
                    }
                }
                // The screen is unpaused whichever button closed the dialog.
                extra.setPaused(false);
                break;
        }
    }
}
