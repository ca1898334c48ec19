/*
 * Handles a cancelled dialog in the way chosen by the mode given at construction. Mode 1 leaves
 * the game screen by finishing the activity. Any other mode, including 0, resumes the game's
 * message queue and sets the navigation bar to match the full-screen setting.
 */
package app.game.ui;

import android.content.DialogInterface;

import app.compat.CompatHelper;
import app.game2.TouchKeyController;
import com.calnozo.kingsolo.game.GameActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {

	public final int mode;
	public final GameActivity activity;

	public DialogCancelListener(GameActivity activity, int mode) {

		this.mode = mode;
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {

		TouchKeyController game;
		GameActivity gameActivity;

		switch (mode) {

			case 0:
				game = activity.game;
				game.messageQueue.setSuspended(false);
				gameActivity = game.activity;
				// The bar is hidden only when full screen is on; otherwise it is shown again.
				CompatHelper.setNavigationBarHidden(gameActivity.getWindow(), gameActivity.session.fullScreen.getBooleanValue());
				break;

			case 1:

				activity.app.hasInsideGame = false;
				activity.finish();
				break;

			default:
				game = activity.game;
				game.messageQueue.setSuspended(false);
				gameActivity = game.activity;
				CompatHelper.setNavigationBarHidden(gameActivity.getWindow(), gameActivity.session.fullScreen.getBooleanValue());
				break;
		}
	}
}
