/*
 * Finishes the start of a new rubber once a setup step reports a result: a negative result aborts,
 * zero may resume, and a positive result first downgrades strong opponents. On success the game id
 * is stored in the settings and the screen closes. In every other case the start button is enabled
 * again.
 */
package app.restore2;

import android.view.View;

import com.calnozo.kingsolo.hand.PlayerType;
import com.calnozo.kingsolo.start.NewRubberActivity;

import app.compat.CompatHelper;
import app.game.settings.Settings;

public final class RubberStartHandler {
	public final int remoteMask;
	public final boolean allowResume;
	public final NewRubberActivity activity;
	public final View button;

	public RubberStartHandler(NewRubberActivity activity, boolean allowResume, int remoteMask, View button) {
		this.activity = activity;
		this.allowResume = allowResume;
		this.remoteMask = remoteMask;
		this.button = button;
		}

	public final void startGame(SetupState setup, int result) {
		if (result >= 0) {
			NewRubberActivity activity = this.activity;
			if (result > 0) { // replace strong opponent types with average ones
				PlayerConfig config = activity.config;
				for (PlayerTypeOption option: new PlayerTypeOption[] { config.leftType, config.rightType }) {
					// For example, a SMART opponent at index 2 of ALL_TYPES is set to index 1,
					// AVERAGE; other types stay as they are.
					PlayerType value = ((PlayerType[]) option.values)[option.getIntValue()];
					if (CompatHelper.indexOfObject(PlayerConfig.STRONG_TYPES, value) >= 0) {
						int defaultIndex = CompatHelper.indexOfObject((PlayerType[]) option.values, PlayerType.AVERAGE);
						if (defaultIndex >= 0) option.setIntValue(defaultIndex);
						}
					}
				config.save(activity);
				}

			final boolean resume = allowResume && (result == 0);
			// When canStart refuses, control falls through to re-enable the button.
			if (activity.canStart(remoteMask, resume)) {
				Settings settings = setup.settings;
				settings.sortSuit.trySetValue(setup.gameId);
				settings.save(setup.activity, false);
				activity.finish();
				return;
				}
			}
		button.setEnabled(true);
		}
	} // RubberStartHandler
