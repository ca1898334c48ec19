/*
 * Handles the yes or no answer of the delete-saved-game dialog opened by a long press in the
 * restore list. It first undoes the long press's visual state: in choice mode it unchecks the row,
 * and otherwise it unlocks the orientation and restores the row's earlier selection. On yes it
 * then deletes the save file and updates the list.
 */
package app.restore2;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.start.RestoreActivity;

import java.util.Iterator;

import app.compat.DeviceCompat;
import app.restore.RestoreAdapter;
import app.restore.SaveSummary;
import app.game.toast.StyledToast;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	public final int position;
	public final RestoreActivity activity;
	public final boolean wasSelected;
	public final View row;
	public final String fileName;

	public DeleteConfirmListener(	RestoreActivity activity,
											int position,
											View row,
											boolean wasSelected,
											String fileName) {
		this.activity = activity;
		this.position = position;
		this.row = row;
		this.wasSelected = wasSelected;
		this.fileName = fileName;
		}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		RestoreActivity activity = this.activity;
		final int position = this.position;
		final View row = this.row;
		final boolean wasSelected = this.wasSelected;
		// This runs for either button, so the row state is restored whether or not the file is
		// deleted.
		if (activity.choiceMode)
			activity.list.setItemChecked(position, false);
		else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
			if (activity.multiSelect) row.setSelected(wasSelected);
			}
		if (which == DialogInterface.BUTTON_POSITIVE) {
			final String fileName = this.fileName;
			// Locks on the activity, as the item click listener does, so opening a save and
			// deleting it cannot interleave.
			synchronized (activity) {
				boolean deleted = activity.deleteFile(fileName);
				if (deleted) DeviceCompat.sendActionBroadcast(activity, "com.calnozo.kingsolo.action.LIST_MODIFIED");
				if (deleted) {
					RestoreAdapter adapter = (RestoreAdapter) activity.list.getAdapter();
					for (Iterator iter = adapter.games.iterator(); iter.hasNext();) {
						SaveSummary item = (SaveSummary) iter.next();
						// Only the first entry with this file name is removed before the loop
						// stops.
						if (item.fileName.equals(fileName)) { iter.remove(); adapter.notifyDataSetChanged(); break; }
						}
					StyledToast.showFromRes(activity, R.string.msgGameDeleted);
					// Closes the screen once the last save is gone, since nothing is left to
					// restore.
					if (adapter.games.size() <= 0) activity.finish();
					}
				}
			DeviceCompat.sendActionBroadcast(activity, "com.calnozo.kingsolo.action.LIST_MODIFIED");
			}
		} // onClick

	} // DeleteConfirmListener
