/*
 * Handles a dialog button press in the way chosen by the mode given at construction. Mode 0
 * dismisses the dialog, clears the activity's dialog reference and asks the game to stop, passing
 * true for the positive button and false for the negative one. Other modes set stateSaved on a
 * positive press. Both paths end by resuming the message queue and restoring the navigation bar.
 */
package app.game.ui;

import android.content.DialogInterface;

import app.compat.CompatHelper;
import app.game2.TouchKeyController;
import com.calnozo.kingsolo.game.GameActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {

	public final int mode;
	public final GameActivity activity;

	public DialogClickListener(GameActivity activity, int mode) {

		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {

		GameActivity activity;
		TouchKeyController game;
		GameActivity gameActivity;

		switch (mode) {

			case 0:

				dialog.dismiss();
				activity = this.activity;

				activity.dialog = null;
				// Any other button requests no stop, but the game still resumes below.
				if (which == DialogInterface.BUTTON_NEGATIVE)
					activity.game.requestStop(false);
				else if (which == DialogInterface.BUTTON_POSITIVE)
					activity.game.requestStop(true);

				game = activity.game;
				game.messageQueue.setSuspended(false);
				gameActivity = game.activity;
				CompatHelper.setNavigationBarHidden(gameActivity.getWindow(), gameActivity.session.fullScreen.getBooleanValue());
				break;

			default:

				activity = this.activity;

				if (which == DialogInterface.BUTTON_POSITIVE)
					activity.stateSaved = true;

				game = activity.game;
				game.messageQueue.setSuspended(false);
				gameActivity = game.activity;
				CompatHelper.setNavigationBarHidden(gameActivity.getWindow(), gameActivity.session.fullScreen.getBooleanValue());
				break;
		}
	}
}
