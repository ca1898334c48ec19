package com.calnozo.kingsolo.game;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;

import ai.GameTables;
import app.anim.ActionReceiver;
import app.compat.DeviceCompat;
import app.game.ClickDispatcher;

/**
 * The in-game menu: eight buttons, shown as the game's flags allow. A button finishes the menu
 * with its item - 1 in ItmCmd; the voice button follows the voice state the game broadcasts.
 */
public final class GameMenuActivity extends Activity {

	public final ClickDispatcher clickListener = new ClickDispatcher(5, this);
	public final ActionReceiver voiceReceiver = new ActionReceiver(2, this);
	public boolean voiceStreamEnabled, voiceStreaming;
	/** Opened from the mini-game, which only uses the settings and the next track. */
	public boolean extra;

	@Override
	public final void attachBaseContext(Context base) {
		super.attachBaseContext(DeviceCompat.wrapLocale(base, ((KingSolo) base.getApplicationContext()).locale));
	}

	@Override
	public final void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.game_menu);
		final Intent intent = getIntent();
		extra = intent.getBooleanExtra("com.calnozo.kingsolo.Extra", false);
		voiceStreamEnabled = intent.getBooleanExtra("com.calnozo.kingsolo.VoiceStreamEnabled", false);
		voiceStreaming = intent.getBooleanExtra("com.calnozo.kingsolo.IsVoiceStreaming", false);
		// Entry item - 1 decides button item. Items 2 and 4 are always shown, items 1 and 5 only
		// outside the mini-game, and the rest as the game's flags say.
		final boolean[] shown = {
				!extra,
				true,
				intent.getBooleanExtra("com.calnozo.kingsolo.PrevTricks", false),
				true,
				!extra,
				intent.getBooleanExtra("com.calnozo.kingsolo.CanSaveGame", false),
				intent.getBooleanExtra("com.calnozo.kingsolo.CanSendText", false),
				intent.getBooleanExtra("com.calnozo.kingsolo.CanVoiceStream", false) };
		// Items count from 1 for GameTables.buttonId. The result sent back counts from 0.
		for (int item = 1; item <= shown.length; item++) {
			final View button = findViewById(GameTables.buttonId(item));
			button.setOnClickListener(clickListener);
			button.setVisibility(shown[item - 1] ? View.VISIBLE : View.GONE);
		}
		// The button state is set before the receiver is registered, so it is right even if no
		// broadcast comes.
		updateVoiceState();
		final IntentFilter filter = new IntentFilter("com.calnozo.kingsolo.action.VOICE_STREAM_ENABLED");
		filter.addAction("com.calnozo.kingsolo.action.VOICE_STREAM_ON");
		DeviceCompat.registerReceiverWithFlags(this, voiceReceiver, filter, false);
	}

	/** Shows whether the voice can be streamed and whether it is. */
	public final void updateVoiceState() {
		final View speak = findViewById(R.id.gmSpeak);
		speak.setEnabled(voiceStreamEnabled);
		speak.setSelected(voiceStreaming);
	}

	/** Ends the menu with the chosen item (1 to 8), or with no choice for 0. */
	public final void selectMenuItem(int item) {
		// Item 0 sets no result, so the caller gets RESULT_CANCELED.
		if (item > 0) setResult(RESULT_OK, new Intent().putExtra("com.calnozo.kingsolo.ItmCmd", item - 1));
		finish();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// From the mini-game, no resume or pause broadcast is sent.
		if (!extra) DeviceCompat.sendActionBroadcast(this, "com.calnozo.kingsolo.action.GMENU_RESUMED");
	}

	@Override
	public final void onPause() {
		super.onPause();
		// A pause caused by finishing is not reported, since the menu is closing rather than
		// paused.
		if (!extra && !isFinishing()) DeviceCompat.sendActionBroadcast(this, "com.calnozo.kingsolo.action.GMENU_PAUSED");
	}

	@Override
	public final void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(voiceReceiver);
		super.onDestroy();
	}
}
