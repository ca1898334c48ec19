/*
 * Runs one of two Runnables in response to a dialog button. The negative button runs
 * negativeAction, the positive button runs positiveAction, and neutral or any other value runs
 * nothing.
 */
package app.anim;

import android.content.DialogInterface;

import app.scoring.DelayedActionRunnable;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    // Field references
    public final Runnable positiveAction;
    public final Runnable negativeAction;

    public DialogClickListener(final Runnable positiveAction, final DelayedActionRunnable negativeAction) {
        this.positiveAction = positiveAction;
        this.negativeAction = negativeAction;
    }

    @Override
    public final void onClick(DialogInterface dialog, int action) {
        // The button constant is first mapped to 0 to 3, and only 0 and 2 have an action.
        switch (action) {
        case DialogInterface.BUTTON_NEGATIVE:
            action = 0;
            break;//case
        case DialogInterface.BUTTON_NEUTRAL:
            action = 1;
            break;//case
        case DialogInterface.BUTTON_POSITIVE:
            action = 2;
            break;//case
        default:
            action = 3;
            break;//default
        }//switch()

        Runnable actionRunnable = action == 0? this.negativeAction
                : action == 2? this.positiveAction : null;

        // A null action lets that button just close the dialog without running anything.
        if (actionRunnable != null) {
            actionRunnable.run();
        }
    }
}
