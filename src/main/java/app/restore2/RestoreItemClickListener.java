/*
 * Opens a save chosen from the restore list. Network games go to RestoreNetActivity and the others
 * to GameActivity. Both receive the file name and the LcsType extra carried over from the restore
 * screen's own intent, which defaults to 0. The restore screen then finishes.
 */
package app.restore2;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.start.RestoreActivity;
import com.calnozo.kingsolo.start.RestoreNetActivity;

import app.restore.SaveSummary;

public final class RestoreItemClickListener implements AdapterView.OnItemClickListener {
	public final RestoreActivity activity;

	public RestoreItemClickListener(RestoreActivity activity) { this.activity = activity; }

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		RestoreActivity activity = this.activity;
		if (!activity.multiSelect) activity.list.setSelection(position);

		SaveSummary item = (SaveSummary) parent.getItemAtPosition(position);
		// Disables the list so that a second tap cannot start another game while this one
		// launches.
		parent.setEnabled(false);
		// Shares the activity lock with the delete listener, so a save is not deleted while it is
		// being opened.
		synchronized (activity) {
			boolean networked = item.netGame;
			Intent intent = new Intent(activity.getApplicationContext(), networked ? RestoreNetActivity.class : GameActivity.class)
								.putExtra("com.calnozo.kingsolo.common.FileName", item.fileName)
									.putExtra(	"com.calnozo.kingsolo.common.LcsType",
													activity.getIntent().getIntExtra("com.calnozo.kingsolo.common.LcsType", 0));
			((KingSolo) activity.getApplication()).dismissStartingToast(activity, networked ? R.string.msgStrtResumeNet : R.string.msgStrtResume);
			activity.startActivity(intent);
			activity.finish();
			}
		} // onItemClick

	} // RestoreItemClickListener
