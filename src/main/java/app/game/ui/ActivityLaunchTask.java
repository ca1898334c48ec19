/*
 * Starts a child activity for the game and is posted to the UI thread. Once the attempt is over it
 * calls notify on itself, so a thread waiting on this task object goes on whether or not the
 * launch happened.
 */
package app.game.ui;

import android.os.Bundle;

import app.compat.CompatHelper;
import com.calnozo.kingsolo.game.GameActivity;

public final class ActivityLaunchTask implements Runnable {

	public final GameActivity activity;
	public final int requestCode;
	public final Bundle args;
	public final Class target;
	public final ActivityResultHandler resultHandler;

	public ActivityLaunchTask(GameActivity activity, int requestCode, Class target,
							  Bundle args, ActivityResultHandler resultHandler) {
		this.activity = activity;
		this.requestCode = requestCode;
		this.args = args;
		this.target = target;
		this.resultHandler = resultHandler;
	}

	@Override
	public final void run() {

		// The child activity is started only while the round thread runs.
		if (activity.game.worker.isAlive()) {
			// In full-screen mode the navigation bar is shown again before the child activity
			// opens.
			if (activity.session.fullScreen.getBooleanValue())
				CompatHelper.setNavigationBarHidden(activity.getWindow(), false);

			activity.startChildActivity(requestCode, target, args, resultHandler);
		}

		// wake up a thread waiting for this task
		synchronized (this) {
			// Reached even when the launch is skipped, so a waiting thread is not left blocked.
			notify();
		}
	}
}
