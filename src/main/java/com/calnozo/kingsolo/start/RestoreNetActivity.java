package com.calnozo.kingsolo.start;

import app.anim.NetLauncher;
import app.compat.CompatHelper;
import app.compat.DeviceCompat;
import app.game.ClickDispatcher;
import app.game.config.DeckConstants;
import app.game.players.GameHand;
import app.game2.GameState;
import app.restore.SaveManager;
import app.restore2.PlayerConfig;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.hand.PlayerType;

/**
 * Re-seats a saved network game (extras FileName and LcsType): each seat but the local one stays
 * remote or goes to the computer. Apply (ClickDispatcher kind 3) resumes the game here, or through
 * the network app while seats are remote; the other button opens the network app's store page.
 */
public class RestoreNetActivity extends Activity {
	/** For each seat after the local one: the row with its name, and the row with its type (Spinner value). */
	public static final int[][] seatRowIds = { { R.id.rnLftName, R.id.rnLftType }, { R.id.rnRgtName, R.id.rnRgtType } };

	public KingSolo app;
	public Resources resources;
	public NetLauncher launcher;
	public SaveManager saveManager;
	public String fileName;
	public GameState gameState;
	// 1-based, as the game screen reads it
	public int lcsType;
	public PlayerType[] seatTypes;
	// Set by prepareLaunch: the network app can take the remote seats.
	public boolean launched;

	public final ClickDispatcher clickListener = new ClickDispatcher(3, this);

	@Override public void attachBaseContext(Context baseContext) {
		super.attachBaseContext(DeviceCompat.wrapLocale(baseContext, ((KingSolo)baseContext.getApplicationContext()).locale));
	}

	@Override public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		DeviceCompat.adjustDensity(resources = getResources());
		app = (KingSolo)getApplication();
		launcher = app.netLauncher;
		Intent intent = getIntent();
		fileName = intent.getStringExtra("com.calnozo.kingsolo.common.FileName");
		// The sender passes it 0-based, and 1 is added here: 0 becomes 1.
		lcsType = intent.getIntExtra("com.calnozo.kingsolo.common.LcsType", 0) + 1;
		saveManager = new SaveManager(this);
		// If the save cannot be loaded, the screen closes before any layout is set. The return
		// keeps the rest of onCreate from touching the null state.
		gameState = saveManager.loadGame(fileName, lcsType);
		if (gameState == null) {
			finish();
			return;
		}

		setContentView(R.layout.rstr_net);
		app.applyBackground(this, R.id.root, false);
		// Seat 0 is the local player and is not offered. Row i stands for player i+1.
		seatTypes = new PlayerType[DeckConstants.seatCount - 1];
		for (int i = 0; i < seatTypes.length; i++) {
			GameHand player = gameState.players[i + 1];
			seatTypes[i] = player.playerType;
			((TextView)((ViewGroup)findViewById(seatRowIds[i][0])).findViewById(R.id.value)).setText(player.score.name);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.nrub_spnr_txt);
			// Entries follow the order of ALL_TYPES, so a spinner position is an index into
			// ALL_TYPES both here and in prepareLaunch.
			for (PlayerType type : PlayerConfig.ALL_TYPES) adapter.add(resources.getString(type.getNameResId()));
			Spinner spinner = (Spinner)((ViewGroup)findViewById(seatRowIds[i][1])).findViewById(R.id.value);
			spinner.setAdapter(adapter);
			spinner.setSelection(CompatHelper.indexOfObject(PlayerConfig.ALL_TYPES, seatTypes[i]));
		}
		findViewById(R.id.apply).setOnClickListener(clickListener);
		findViewById(R.id.rnStore).setOnClickListener(clickListener);
	}

	/**
	 * Takes the seat types chosen in the spinners, and checks the network app.
	 */
	public final void prepareLaunch() {
		for (int i = 0; i < seatTypes.length; i++) {
			Spinner spinner = (Spinner)((ViewGroup)findViewById(seatRowIds[i][1])).findViewById(R.id.value);
			// The position maps back through ALL_TYPES, which matches because the adapter was
			// filled in that order.
			seatTypes[i] = PlayerConfig.ALL_TYPES[spinner.getSelectedItemPosition()];
		}
		// The status is also kept in launcher.launchStatus, where later steps can read it.
		launched = ((launcher.launchStatus = launcher.checkLaunchStatus()) == NetLauncher.NET_AVAILABLE);
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// back from the store page (901): the screen takes clicks again
		if (requestCode == 901) findViewById(R.id.root).setEnabled(true);
	}

	@Override public void onStart() {
		super.onStart();
		app.showStartingToast();
	}
}
