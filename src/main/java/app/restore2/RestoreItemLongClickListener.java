/*
 * Starts deletion of a save on long press. It highlights the row and builds a yes or no dialog,
 * passing both answers to DeleteConfirmListener and cancellation to RestoreCancelListener. Both
 * get the row, its position and its earlier selection so they can undo the highlight. In choice
 * mode the row is checked; otherwise the screen orientation is locked while the dialog is open.
 */
package app.restore2;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.start.RestoreActivity;

import app.compat.DeviceCompat;
import app.restore.SaveSummary;

public final class RestoreItemLongClickListener implements AdapterView.OnItemLongClickListener {
	public final RestoreActivity activity;

	public RestoreItemLongClickListener(RestoreActivity activity) { this.activity = activity; }

	@Override
	public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
		RestoreActivity activity = this.activity;
		// Read before any multi-select highlight below, so the earlier state is known when the
		// dialog closes.
		final boolean wasSelected = view.isSelected();
		if (activity.multiSelect) {
			view.setSelected(true);
			}
		else {
			activity.list.setSelection(position);
			}

		SaveSummary item = (SaveSummary) parent.getItemAtPosition(position);
		final String fileName = item.fileName;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Restores the activity's scaled density in the display metrics before the dialog is
		// built.
		activity.resources.getDisplayMetrics().scaledDensity = activity.scaledDensity;
		builder.setTitle(null);
		builder.setMessage(R.string.prptDelSaved);
		DeleteConfirmListener answerListener = new DeleteConfirmListener(activity, position, view, wasSelected, fileName);
		builder.setPositiveButton(R.string.yes, answerListener);
		builder.setNegativeButton(R.string.no, answerListener);
		builder.setOnCancelListener(new RestoreCancelListener(activity, position, view, wasSelected));

		if (activity.choiceMode) {
			activity.list.setItemChecked(position, true);
			}
		else {
			if (activity.multiSelect) view.setSelected(true); // light up when dialog active
			DeviceCompat.setSensorOrientation(activity, activity.orientationLock);
			}
		builder.show();
		// Consumes the long press so that no item click follows it.
		return true;
		} // onItemLongClick

	} // RestoreItemLongClickListener
