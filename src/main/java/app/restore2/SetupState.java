/*
 * Holds the activity, settings, game id and handler used when starting a game.
 */
package app.restore2;

import android.app.Activity;

import app.game.settings.Settings;

public final class SetupState {
	public Activity activity;
	public Settings settings;
	public long gameId;
	public RubberStartHandler handler;

	} // SetupState
