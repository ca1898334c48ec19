package com.calnozo.kingsolo.start;

import app.anim.MusicController;
import app.anim.NetLauncher;
import app.compat.CompatHelper;
import app.compat.DeviceCompat;
import app.config.setting.RangeSetting;
import app.config.setting.Setting;
import app.game.ClickDispatcher;
import app.game.KeyDispatchListener;
import app.game.MiscTask;
import app.game.config.DeckConstants;
import app.game.settings.TweakSet;
import app.restore2.ColoredOption;
import app.restore2.LocalizedSpinnerAdapter;
import app.restore2.NameWatcher;
import app.restore2.PlayerConfig;
import app.restore2.PlayerTypeOption;
import app.restore2.PlayerTypeSpinnerAdapter;
import app.restore2.RubberStartHandler;
import app.restore2.SetupState;
import app.scoring.DialogClickListener;
import app.scoring.SpinnerSelectionListener;
import app.scoring.ViewLongClickListener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SpinnerAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.hand.PlayerType;

/**
 * New game setup: the player names and types, the first dealer and the tweaks summary; apply
 * starts the rubber.
 */
public class NewRubberActivity extends Activity {
	/** Shown in the dealer spinner for a seat whose name is blank. */
	public static final int[] LABEL_IDS = { R.string.ngDfltHmName, R.string.ngDfltLftName, R.string.ngDfltRgtName };

	public KingSolo app;
	public Resources resources;
	public MusicController musicPlayer;
	public PlayerConfig config;
	public LocalizedSpinnerAdapter adapter;
	public View tweaksRow;
	public int remoteColor, defaultColor;
	// 0-based licence type, handed on to the game
	public int lcsType;
	// Set when the player config changed and is to be saved
	public boolean dirty = false;

	public final ClickDispatcher clickListener = new ClickDispatcher(1, this);
	public final ViewLongClickListener longClickListener = new ViewLongClickListener(this, 1);
	public final SpinnerSelectionListener spinnerSelectListener = new SpinnerSelectionListener(this, 1);
	public final KeyDispatchListener spinnerKeyListener = new KeyDispatchListener(2, this);

	@Override public void attachBaseContext(Context baseContext) {
		// Wraps the base context in the app's locale before the activity is built on it, so its
		// resources use that language. The cast assumes the application is KingSolo.
		super.attachBaseContext(DeviceCompat.wrapLocale(baseContext, ((KingSolo)baseContext.getApplicationContext()).locale));
	}

	@Override public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// Runs before setContentView, so the layout below is inflated from the adjusted resources.
		DeviceCompat.adjustDensity(resources = getResources());
		app = (KingSolo)getApplication();
		// Only music set 3 plays on this screen. Otherwise musicPlayer stays null and onResume and
		// onPause leave the music alone.
		musicPlayer = (app.settings.musicSetIndex() == 3) ? app.musicPlayer : null;
		// 0-based, and 0 when the extra is missing. It is passed on unchanged in canStart.
		lcsType = getIntent().getIntExtra("com.calnozo.kingsolo.common.LcsType", 0);
		config = PlayerConfig.load(this);
		remoteColor = CompatHelper.resolveColor(resources, R.color.mmTxt3);
		defaultColor = CompatHelper.resolveColor(resources, R.color.mmTxt);

		setContentView(R.layout.new_rubber);
		app.applyBackground(this, R.id.root, false);

		ColoredOption[] nameFields = config.nameFields;
		EditText[] names = new EditText[nameFields.length];
		for (int i = 0; i < nameFields.length; i++) {
			EditText name = names[i] = (EditText)setupRow(nameFields[i]);
			name.setText((String)nameFields[i].value);
			// Made focusable for touch once the screen is up, so no field takes the focus at start.
			name.setFocusableInTouchMode(false);
		}
		for (PlayerTypeOption option : new PlayerTypeOption[] { config.leftType, config.rightType })
			setupSpinner(option, new PlayerTypeSpinnerAdapter(this, this, option));
		adapter = new LocalizedSpinnerAdapter(this, config.dealerField, R.layout.nrub_spnr_txt);
		setupSpinner(config.dealerField, adapter);
		// The watchers are added only after every field and spinner has its starting value, so
		// filling them in does not count as an edit.
		for (int i = 0; i < nameFields.length; i++) names[i].addTextChangedListener(new NameWatcher(this, nameFields[i]));
		// Posted, so it runs only once the view is attached. Per the note in the loop above, that
		// is when the name fields become focusable again.
		names[0].post(new MiscTask(10, names));

		ViewGroup row = (ViewGroup)findViewById(R.id.ngTweaks);
		row.setOnClickListener(clickListener);
		tweaksRow = row.findViewById(R.id.value);
		showTweaks();

		View apply = findViewById(R.id.apply);
		apply.setOnClickListener(clickListener);
		apply.setOnLongClickListener(longClickListener);
	}

	/** Labels the setting's row and returns its value view. */
	public final View setupRow(Setting setting) {
		// The setting's sortOrder holds the id of its row in the layout. The row must have a label
		// view and a value view.
		ViewGroup row = (ViewGroup)findViewById(setting.sortOrder);
		((TextView)row.findViewById(R.id.label)).setText(setting.category);
		row.setOnClickListener(clickListener);
		return row.findViewById(R.id.value);
	}

	public final void setupSpinner(RangeSetting setting, SpinnerAdapter spinnerAdapter) {
		Spinner spinner = (Spinner)setupRow(setting);
		// The tag carries the setting, because one selection listener and one key listener serve
		// every spinner.
		spinner.setTag(setting);
		spinner.setAdapter(spinnerAdapter);
		// These settings run from 0 in steps of 1, so the value is the position.
		spinner.setSelection(setting.getIntValue());
		spinner.setOnItemSelectedListener(spinnerSelectListener);
		spinner.setOnKeyListener(spinnerKeyListener);
	}

	public final void showTweaks() {
		((TextView)tweaksRow).setText(TweakSet.load(this).describe(resources));
	}

	/**
	 * Starts the rubber (a click or a long press on apply). With remote seats and no network app
	 * to play them, asks whether to play against average computer players instead.
	 */
	public final void handleApply(View apply, boolean longPress) {
		// Disabled at once, so repeated taps start one rubber only. The button is handed to
		// RubberStartHandler with the setup.
		apply.setEnabled(false);
		// dirty is cleared only when the save succeeds, so a failed save is tried again on the
		// next apply or on back.
		if (dirty && config.save(this)) dirty = false;

		// bit per opponent seat that is played remotely, as RestoreNetActivity counts them
		int remoteMask = 0;
		// Seat 0 is the local player and is never remote. Seat s sets bit s-1: a remote left seat
		// (1) gives 1, a remote right seat (2) gives 2, and both give 3.
		for (int seat = 1; seat < DeckConstants.seatCount; seat++) {
			PlayerTypeOption option = config.typeFields[seat];
			// The option's values are PlayerType entries, indexed by the selected position.
			if (((PlayerType[])option.values)[option.getIntValue()] == PlayerType.REMOTE) remoteMask |= 1 << (seat - 1);
		}

		SetupState setup = new SetupState();
		setup.activity = this;
		setup.settings = app.settings;
		setup.gameId = System.currentTimeMillis();
		setup.handler = new RubberStartHandler(this, remoteMask != 0, remoteMask, apply);

		// Remote seats without a ready network app: the player must answer. Because the dialog
		// cannot be cancelled, it closes only through the yes or no answer.
		if (remoteMask != 0 && app.netLauncher.checkLaunchStatus() != NetLauncher.NET_AVAILABLE) {
			DialogClickListener answer = new DialogClickListener(1, setup);
			new AlertDialog.Builder(this)
				.setMessage(R.string.ngAskAverage)
				.setPositiveButton(R.string.yes, answer)
				.setNegativeButton(R.string.no, answer)
				.setCancelable(false)
				.show();
		} else {
			setup.handler.startGame(setup, 0);
		}
	}

	/**
	 * Starts the game screen, or the network app when remote seats are to be played; false when
	 * nothing started.
	 */
	public final boolean canStart(int remoteMask, boolean networked) {
		// Any started path first arms the starting toast, before startActivity; the next screen's
		// onStart cancels it.
		Intent intent;
		if (networked) {
			NetLauncher launcher = app.netLauncher;
			intent = launcher.buildLaunchIntent(config, remoteMask, lcsType);
			// A null intent means the network app cannot take this launch. The player is offered
			// an upgrade and nothing starts.
			if (intent == null) {
				launcher.showNetUpgradeDialog(this, resources);
				return false;
			}
			app.dismissStartingToast(this, R.string.msgStrtNet);
		} else {
			intent = new Intent(this, GameActivity.class).putExtra("com.calnozo.kingsolo.common.LcsType", lcsType);
			app.dismissStartingToast(this, R.string.msgStrtNewGame);
		}
		startActivity(intent);
		return true;
	}

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The tweaks screen returns no result; it has saved Tweaks.dat if anything changed.
		if (requestCode == 668) showTweaks();
	}

	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back saves unsaved changes and ignores whether the save worked; the default handling
		// then runs as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && dirty) config.save(this);
		return super.onKeyDown(keyCode, event);
	}

	@Override public void onResume() {
		super.onResume();
		if (musicPlayer != null) musicPlayer.resume();
	}

	@Override public void onPause() {
		super.onPause();
		if (musicPlayer != null) musicPlayer.pause();
	}

	@Override public void onStart() {
		super.onStart();
		// Marks the toast armed by the screen that started this one as dismissed, and cancels it
		// if it is showing.
		app.showStartingToast();
	}
}
