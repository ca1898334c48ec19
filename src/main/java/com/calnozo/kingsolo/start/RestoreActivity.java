/*
 * Shows the saved games passed in the SaveSummary array extra. onCreate copies the array into a
 * RestoreAdapter's list, sorts it by save time, and hands it to the ListView together with tap,
 * long-press and selection listeners. The three header views share one ClickDispatcher. Music
 * plays only when the settings' music set index is 3; it is then resumed and paused with the
 * activity.
 */
package com.calnozo.kingsolo.start;

import app.anim.MusicController;
import app.compat.CompatHelper;
import app.compat.DeviceCompat;
import app.compat.ReversedComparator;
import app.game.ClickDispatcher;
import app.restore.RestoreAdapter;
import app.restore.SaveSummary;
import app.restore.SortOrder;
import app.restore2.RestoreItemClickListener;
import app.restore2.RestoreItemLongClickListener;
import app.scoring.SpinnerSelectionListener;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.ListView;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * The list of saved games (extra SavedGames): a tap resumes one, a long press deletes one, the
 * column headers sort the list.
 */
public class RestoreActivity extends Activity {
	/**
	 * Each of these header views gets sortClickListener at the end of onCreate.
	 */
	public static final int[] sortHeaderIds = { R.id.started, R.id.saved, R.id.dtls };

	public KingSolo app;
	public Resources resources;
	public MusicController musicPlayer;
	public ListView list;
	public float scaledDensity;
	// Orientation held while the delete prompt shows (see DeviceCompat.setSensorOrientation).
	public boolean orientationLock;
	// Rows are marked through the list's checked state, or else by setSelected when in touch mode.
	public boolean choiceMode, multiSelect;
	public boolean nothingSelected = true;

	/**
	 * These listeners are built as field initialisers with this activity, so they exist before
	 * onCreate attaches them to the list.
	 */
	public final RestoreItemClickListener itemClickListener = new RestoreItemClickListener(this);
	public final RestoreItemLongClickListener itemLongClickListener = new RestoreItemLongClickListener(this);
	public final SpinnerSelectionListener itemSelectListener = new SpinnerSelectionListener(this, 2);
	/**
	 * Kind 2 of ClickDispatcher. The same instance serves all three sort headers.
	 */
	public final ClickDispatcher sortClickListener = new ClickDispatcher(2, this);

	@Override public void attachBaseContext(Context baseContext) {
		// The application context is cast to KingSolo for its locale, and the base context is
		// wrapped before the activity inflates anything.
		super.attachBaseContext(DeviceCompat.wrapLocale(baseContext, ((KingSolo)baseContext.getApplicationContext()).locale));
	}

	@Override public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// The density is adjusted on the same Resources object that the adapter and colour lookups
		// use below.
		DeviceCompat.adjustDensity(resources = getResources());
		app = (KingSolo)getApplication();
		// A null player makes onResume and onPause skip the music entirely.
		musicPlayer = (app.settings.musicSetIndex() == 3) ? app.musicPlayer : null;
		scaledDensity = resources.getDisplayMetrics().scaledDensity;
		// The starting value is whether the screen is currently in portrait.
		orientationLock = DeviceCompat.isPortrait(resources);

		SaveSummary[] saves = (SaveSummary[])CompatHelper.getSerializableExtra(getIntent(), "com.calnozo.kingsolo.SavedGames", SaveSummary[].class);

		setContentView(R.layout.restore);
		app.applyBackground(this, R.id.root, false);

		RestoreAdapter adapter = new RestoreAdapter();
		adapter.resources = resources;
		adapter.inflater = getLayoutInflater();
		adapter.density = scaledDensity;
		adapter.highlightColor = CompatHelper.resolveColor(resources, R.color.rstrTtl);
		adapter.defaultColor = CompatHelper.resolveColor(resources, R.color.mmTxt);
		adapter.formatPattern = resources.getString(R.string.rstrDtls);
		adapter.activity = this;
		// The array is copied into a resizable ArrayList, unlike the fixed-size Arrays.asList
		// view, so the adapter can sort it and drop rows from it.
		adapter.games = new ArrayList(Arrays.asList(saves));
		// Newest save first; a tap on the Saved header turns the order round.
		adapter.sortOrder = SortOrder.SAVED;
		adapter.reversed = true;
		// The comparator is built from the adapter's own sortOrder and reversed fields, so the
		// first order matches what the adapter records for a later header tap.
		ReversedComparator comparator = new ReversedComparator();
		comparator.delegate = adapter.sortOrder.comparator;
		comparator.reversed = adapter.reversed;
		Collections.sort(adapter.games, comparator);

		list = (ListView)findViewById(R.id.list);
		// List choice mode is only turned on from API level 11.
		choiceMode = DeviceCompat.API_LEVEL >= 11;
		if (choiceMode) list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// Touch mode is sampled once, here, and is not updated afterwards.
		multiSelect = list.isInTouchMode();
		list.setAdapter(adapter);
		list.setOnItemClickListener(itemClickListener);
		list.setOnItemLongClickListener(itemLongClickListener);
		list.setOnItemSelectedListener(itemSelectListener);

		for (int id : sortHeaderIds) findViewById(id).setOnClickListener(sortClickListener);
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
		// Per StartingToast, this marks the starting toast dismissed and cancels it if it is still
		// showing.
		app.showStartingToast();
	}
}
