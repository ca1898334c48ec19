/*
 * Undoes a list choice when its dialog is cancelled. In choice mode it unchecks the row at the
 * stored position. Otherwise it returns orientation to unspecified and, in multi-select, restores
 * the view's selection as captured at construction.
 */
package app.restore2;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.calnozo.kingsolo.start.RestoreActivity;

public final class RestoreCancelListener implements DialogInterface.OnCancelListener {

    public final RestoreActivity activity;
    public final int position;
    public final View view;
    public final boolean selected;
    public RestoreCancelListener(RestoreActivity activity, int pos, View v, boolean sel) {
        this.activity = activity;
        position = pos;
        view = v;
        selected = sel;
    }
    @Override
    public final void onCancel(DialogInterface d) {
        if (activity.choiceMode) {
            activity.list.setItemChecked(position, false);
        } else {
            // UNSPECIFIED lets the system choose the orientation again.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            if (activity.multiSelect) {
                view.setSelected(selected);
            }
        }
    }
}
