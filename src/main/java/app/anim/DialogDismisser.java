/*
 * A Runnable that cancels its dialog when run; mode 0 cancels only if the dialog is still showing,
 * and any other mode cancels it unconditionally.
 */
package app.anim;

import android.app.AlertDialog;
import android.app.Dialog;

public final class DialogDismisser implements Runnable
{
    public final int mode;
    public final Dialog dialog;

    public DialogDismisser(AlertDialog dialog, int mode)
    {
        this.mode   = mode;
        this.dialog = dialog;
    }

    @Override public final void run()
    {
        switch (mode)
        {
        case 0:
            if (dialog.isShowing()) dialog.cancel(); break;

        default: dialog.cancel(); break;
        }
    }
}
