package app.game2;

import android.content.Intent;

import app.game.ui.ActivityResultHandler;
import com.calnozo.kingsolo.game.GameActivity;

/**
 * Starts an intent and finishes the game activity when a child activity
 * returns its result.
 */
public final class StartIntentOnResult implements ActivityResultHandler {
    /** Task whose activity starts the intent. */
    public final RoundEndTask controller;
    /** Intent to start. */
    public final Intent intent;

    /**
     * @param controller task whose activity starts the intent
     * @param intent intent to start
     */
    public StartIntentOnResult(RoundEndTask controller, Intent intent) {
        super();
        this.controller = controller;
        this.intent = intent;
    }

    @Override
    public final void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The result values are ignored; any return from the child starts the stored intent.
		RoundEndTask task = this.controller;
		task.activity.startActivity(intent);
		
		GameActivity gameActivity = task.activity;
		// The inside-game flag is cleared before the game activity finishes.
		gameActivity.app.hasInsideGame = false;
		gameActivity.finish();
	}
}
