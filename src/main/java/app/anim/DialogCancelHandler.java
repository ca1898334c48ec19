/*
 * A cancel listener whose mode decides how target is cast and which action runs. Mode 1 clears the
 * owning stats screen's hint flag, and if the dialog's checkbox is ticked, it turns off the
 * game-statistics setting and saves the settings.
 */
package app.anim;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.score.StatsActivity;
import com.calnozo.kingsolo.xtra.ExtraActivity;

import app.game.settings.Settings;
import app.scoring.SignInCallback;

/**
 * Runs when a dialog is cancelled. The mode picks the target's type: 0 is a Runnable, 1 is a
 * SignInCallback, and any other value is an ExtraActivity.
 */
public final class DialogCancelHandler implements DialogInterface.OnCancelListener
{
    public final int mode;
    public final Object target;

    public DialogCancelHandler(int mode, Object target)
    {
        this.mode   = mode;
        this.target = target;
    }

    @Override public final void onCancel(DialogInterface dialog)
    {
        switch (mode)
        {
        case 0: ((Runnable)target).run(); break;
        case 1:
            SignInCallback callback = (SignInCallback)target;
            if (callback!=null)
            {
                // The checkbox is looked up inside the cancelled dialog; if it is missing or
                // unticked, no setting changes.
                CheckBox cbox = (CheckBox)((Dialog)dialog).findViewById(R.id.cbox);
                boolean    ok = ((cbox!=null) && cbox.isChecked());

                StatsActivity owner = callback.activity;
                // The hint is cleared whether or not the box was ticked.
                owner.showHint = false;
                if (ok)
                {
                    Settings settings = owner.settings; settings.gameStats.setValue(false);
                    settings.save(owner, false);
                }
            }
            break;

        // Any mode other than 0 or 1 resumes the ExtraActivity by unpausing it.
        default: ((ExtraActivity)target).setPaused(false);
        }
    }
}
