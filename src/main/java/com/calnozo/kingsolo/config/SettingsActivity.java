/*
 * Builds and runs the settings screen: setupLayout picks the tab table for the orientation,
 * inflates the layout, fills every row through populateRows, wires the tab RadioGroup and
 * reapplies the board-colour theme. Rows carry their Setting as a tag, so the shared listener
 * fields act on whichever row fires them. Music playback follows the music setting only outside a
 * game, through updateVisibility and saveMusicState. Pressing back writes the chosen tab index
 * into settings.limitScore and saves. A save that succeeds then broadcasts the change and returns
 * RESULT_OK. An orientation flip rebuilds the layout while keeping focus and tab through
 * pendingFocusId and pendingTabIndex.
 */
package com.calnozo.kingsolo.config;

import app.game.KeyDispatchListener;

import app.solvirio.CompoundCheckListener;

import app.radiogroup.OptionSelectListener;

import app.scoring.SpinnerSelectionListener;

import app.anim.MusicController;
import app.anim.RangeSpinnerAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;

import ai.CardOdds;

import app.compat.CompatHelper;
import app.compat.DeviceCompat;

import app.config.setting.BooleanSetting;
import app.config.setting.LabeledRangeSetting;
import app.config.setting.RangeSetting;
import app.config.setting.Setting;
import app.config.setting.StringifiedSetting;

import app.game.config.StoragePermissions;

import app.game.settings.MusicFolderAdapter;
import app.game.settings.RadioFocusListener;
import app.game.settings.Settings;
import app.game.settings.SettingsClickListener;
import app.game.settings.TextureSpinnerAdapter;

import app.game.toast.StyledToast;

import app.game.view.TableRenderer;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.LinkedList;

public class SettingsActivity extends Activity {

	/**
	 * Each row is {tab button id, tab label, id of the list the tab shows}; setupLayout and the
	 * focus walk match on the third entry.
	 */
	public static final int tabsNoMusic[][] = {
		{R.id.stntbOpts, R.string.stntbOpts, R.id.optLst},
		{R.id.stntbAppear, R.string.stntbAppear, R.id.appearLst},
		{R.id.stntbMisc, R.string.stntbMisc, R.id.miscLst},
		{R.id.stntbSnd, R.string.stntbSnd, R.id.sndLst},
	};
	public static final int tabsWithMusic[][] = {
		{R.id.stntbOpts, R.string.stntbOpts, R.id.optLst},
		{R.id.stntbAppear, R.string.stntbAppear, R.id.appearLst},
		{R.id.stntbMisc, R.string.stntbMisc, R.id.miscLst},
		{R.id.stntbSnd, R.string.stntbSnd, R.id.sndLst},
		{R.id.stntbMus, R.string.stntbMus, R.id.musLst},
	};
	/**
	 * Five, the larger table's row count; tabRowCount holds the count actually in use.
	 */
	public static final int tabCount = tabsWithMusic.length;

	public Resources resources;
	public Settings settings;
	public KingSolo app;
	public GradientDrawable frameBackground;
	public int strokeWidth;
	// The checkboxes' left padding as the layout gives it, -1 until populateRows first reads it.
	public int layoutCbPad = -1;

	/**
	 * extraFlag hides settings outside settings.visibleItems and the Misc tab; insideGame leaves
	 * music playback alone.
	 */
	public boolean portrait, insideGame, extraFlag;
	public int savedFocusId = -1;
	public boolean settingsModified = false;
	/**
	 * Carried across an orientation rebuild and read once by setupLayout.
	 */
	public int pendingFocusId = -1, pendingTabIndex = -1;

	/**
	 * The activeTabs row of the checked tab, or null until the group is checked.
	 */
	public int[] selectedTabRow;
	public View focusedView;
	/**
	 * The board-background spinner adapter, kept so onActivityResult can redraw it after a colour
	 * change.
	 */
	public TextureSpinnerAdapter spinnerAdapter;
	public int[][] activeTabs;
	public int tabRowCount;
	public boolean musicPlaying = false;
	public MusicController musicPlayer;
	public AbstractList musicFiles;

	public final CompoundCheckListener optionCheckListener = new CompoundCheckListener(2, this);
	public final SettingsClickListener
		rowClickListener = new SettingsClickListener(this, 0),
		valueClickListener = new SettingsClickListener(this, 1),
		showAllClickListener = new SettingsClickListener(this, 2),
		permissionClickListener = new SettingsClickListener(this, 3),
		imageClickListener = new SettingsClickListener(this, 4);
	public final KeyDispatchListener rowKeyListener = new KeyDispatchListener(6, this);
	public final SpinnerSelectionListener spinnerSelectListener = new SpinnerSelectionListener(this, 3);

	/**
	 * Neither override calls the superclass, so no framework view state is written or reapplied;
	 * focus and tab survive rebuilds through the pending fields instead.
	 */
	@Override public void onSaveInstanceState(Bundle state) {}
	@Override public void onRestoreInstanceState(Bundle state) {}

	@Override public void attachBaseContext(Context baseContext){
		super.attachBaseContext(DeviceCompat.wrapLocale(baseContext, ((KingSolo)baseContext.getApplicationContext()).locale));
	} //attachBaseContext()

	/** Called from keypress */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event){
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}

		// Records whether anything besides the tab changed, before the tab check below can set the
		// flag.
		boolean saved = settingsModified;
		int tabIndex = selectedTabRow!=null ? CompatHelper.indexOfObject(activeTabs, selectedTabRow) : -1;
		if (tabIndex >= tabRowCount) --tabIndex;
		// The last open tab is stored in settings.limitScore, so setupLayout reopens it next time.
		if (tabIndex>=0 && tabIndex!=settings.limitScore.getIntValue()) {
			settings.limitScore.setIntValue(tabIndex);
			settingsModified = true;
		}
		// Broadcast and result are sent only when a change was made and save reports success.
		if (settingsModified && settings.save(this,saved)) {
			DeviceCompat.sendActionBroadcast(this, "com.calnozo.kingsolo.action.STNGS_MODIFIED");
			setResult(RESULT_OK, new Intent().putExtra("com.calnozo.kingsolo.SettingsChanged", true));
		}
		finish();
		return true;
	} //onKeyDown()

	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any OK result counts as a change, so back will save.
		if (resultCode == RESULT_OK) {
			settingsModified = true;
			// Request 667 recolours the board swatch and the themed tabs and frame, and refreshes
			// the texture spinner.
			if (requestCode == 667) {
				View row = (ViewGroup)findViewById(settings.boardColour.sortOrder);
				int colour = settings.boardColour();
				row.findViewById(R.id.value).setBackgroundColor(colour);
				applyTheme();
				spinnerAdapter.notifyDataSetChanged();
			} else if (requestCode == 665) {
				LabeledRangeSetting item = settings.cardBack;
				loadImageRow(item, (ViewGroup) findViewById(item.sortOrder));
			}
		}
	} //onActivityResult()

	/**
	 * Fills each settings row from its Setting and attaches listeners; onRequestPermissionsResult
	 * calls it again on existing views.
	 */
	public void populateRows() {
		int extraPad = resources.getDimensionPixelSize(R.dimen.extraCbPad);

		for (Setting item : settings) {
			int itemRes = item.sortOrder;
			// A sortOrder of -1 means the setting has no row in this layout.
			if (itemRes == -1) continue;

			View row = findViewById(itemRes);
			if (extraFlag && CompatHelper.indexOfObject(settings.visibleItems, item) < 0) {
				row.setVisibility(View.GONE);
				continue;
			}

			if (item instanceof BooleanSetting) {
				BooleanSetting cur = (BooleanSetting)item;
				CompoundButton cb = (CompoundButton)row;
				// The extra padding is added to the layout's own padding, so calling populateRows
				// again on the same views keeps the gap.
				if (layoutCbPad < 0) layoutCbPad = cb.getPaddingLeft();
				cb.setPadding(layoutCbPad+extraPad, cb.getPaddingTop(), cb.getPaddingRight(), cb.getPaddingBottom());
				cb.setText(cur.category);
				cb.setChecked(cur.getBooleanValue());
				cb.setOnCheckedChangeListener(optionCheckListener);
			} else {
				ViewGroup layRow = (ViewGroup)row;
				((TextView)layRow.findViewById(R.id.label)).setText(item.category);

				// The board colour row is a swatch with a click listener, not a spinner.
				if (item == settings.boardColour) {
					int colour = settings.boardColour();
					layRow.findViewById(R.id.value).setBackgroundColor(colour);
					layRow.setOnClickListener(valueClickListener);
				} else if (item == settings.musicArea && musicPlayer.volumeName == null) {
					layRow.setVisibility(View.GONE);
				} else {
					Spinner spinner;
					BaseAdapter spinnerAdapter = null;
					int selectedIndex = -1;
					if (item instanceof LabeledRangeSetting) {
						loadImageRow((LabeledRangeSetting)item, layRow);
						layRow.setOnClickListener(imageClickListener);
						layRow.setOnKeyListener(rowKeyListener);
					} else {
						// Set visible here so a repopulate after permission grant can reshow a row
						// hidden earlier.
						layRow.setVisibility(View.VISIBLE);
						layRow.setOnClickListener(rowClickListener);
						layRow.setOnKeyListener(rowKeyListener);
						spinner = (Spinner)layRow.findViewById(R.id.value);
						spinner.setTag(item);

						if (item instanceof RangeSetting) {
							RangeSetting rangeItem = (RangeSetting)item;
							if (item==settings.boardBkgr) {
								TextureSpinnerAdapter textureAdapter = new TextureSpinnerAdapter(this, rangeItem, R.layout.cfg_spnr_txt);
								textureAdapter.settings = settings;
								textureAdapter.resources = getResources();
								textureAdapter.itemHeight = textureAdapter.resources.getDimensionPixelSize(R.dimen.txtSpnrItemH);
								spinnerAdapter = textureAdapter;
								this.spinnerAdapter = textureAdapter;
							} else {
								spinnerAdapter = new RangeSpinnerAdapter(this, rangeItem, R.layout.cfg_spnr_txt);
							}
							// The spinner shows one entry per step from minValue, so with minValue
							// 0, step 5 and value 15 the index is 3.
							selectedIndex = (rangeItem.getIntValue()-rangeItem.minValue) / rangeItem.step;
						} else {
							AbstractList items = musicFiles;
							// With no music files the folder row is hidden and no adapter is set.
							if (items == null || items.isEmpty()) {
								layRow.setVisibility(View.GONE);
							} else {
								LinkedList sources = musicPlayer.listSources();
								MusicFolderAdapter folderAdapter = new MusicFolderAdapter();
								folderAdapter.inflater = getLayoutInflater();
								folderAdapter.items = sources;
								spinnerAdapter = folderAdapter;
								// The position is looked up in musicFiles, not in the freshly
								// listed sources given to the adapter; a folder not in the list
								// gives -1.
								selectedIndex = musicFiles.indexOf((String)((StringifiedSetting)item).value);
							}
						}
						if (spinnerAdapter!=null) {
							spinner.setAdapter(spinnerAdapter);
							spinner.setSelection(selectedIndex);
							spinner.setOnItemSelectedListener(spinnerSelectListener);
						}
					}
				}
			}
			// Listeners read this tag to know which setting a row edits.
			row.setTag(item);
		}

		updateVisibility(); //show/hide music settings, depending on current music source

		TextView cmd = (TextView)findViewById(R.id.showAll);
		// The "show all" command appears as soon as one hidden toggle is off; the early return
		// skips hiding it.
		for (BooleanSetting toggle : settings.hiddenToggles) {
			if (!toggle.getBooleanValue()) {
				cmd.setVisibility(View.VISIBLE);
				cmd.setText(R.string.setShowAll);
				cmd.setOnClickListener(showAllClickListener);
				return;
			}
		}
		cmd.setVisibility(View.GONE);
	} //populateRows()

	/**
	 * Must run after resources, settings, portrait and extraFlag are set, because the table and
	 * the rows depend on them.
	 */
	public void setupLayout() {
		strokeWidth = resources.getDimensionPixelSize(R.dimen.stnFrmStkWidth);
		frameBackground = (GradientDrawable)CompatHelper.loadDrawable(resources, R.drawable.stnframe);
		// Portrait uses the table without the music tab, so tabRowCount is 4 there and 5
		// otherwise.
		activeTabs = this.portrait ? tabsNoMusic : tabsWithMusic;
		tabRowCount = activeTabs.length;

		setContentView(R.layout.settings);
		app.applyBackground(this, R.id.root, false);
		CompatHelper.setViewBackground(findViewById(R.id.content), frameBackground);
		populateRows();

		//initialize tabs:
		RadioGroup group = (RadioGroup)findViewById(R.id.tabs);
		// Each tab's list gets its first focusable descendant pointed up at the tab, so
		// up-navigation from the list returns to it.
		for (int[] tabDef : activeTabs) {
			int tabID = tabDef[0];
			RadioButton tab = (RadioButton)group.findViewById(tabID);
			if (tabID==R.id.stntbMisc && extraFlag) { //hide "Misc" in the extra frame
				tab.setVisibility(View.GONE);
			} else {
				tab.setText(tabDef[1]);
				tab.setOnFocusChangeListener(tabFocusListener);
				View child = (ViewGroup)findViewById(tabDef[2]);
				// Descends through first children until it reaches a focusable group or a
				// non-group view.
				while (true) {
					child = ((ViewGroup)child).getChildAt(0);
					if (!(child instanceof ViewGroup) || child.isFocusable()) break;
				}
				child.setNextFocusUpId(tabID);
			}
		}

		// Cleared before the listener is attached and group.check runs below, so no stale row from
		// an earlier layout remains.
		selectedTabRow = null;
		group.setOnCheckedChangeListener(tabCheckListener);

		//focus on pre-change item (if rotate):
		int tabID = -1;
		focusedView = null;
		if (pendingFocusId != -1) {
			View item = findViewById(pendingFocusId);
			focusedView = item;
			if (item != null) {
				// Walks up from the focused view until an ancestor's id equals a tab's list id,
				// then opens that tab.
				for (ViewParent p = item.getParent(); p!=null && p instanceof View; p = ((View)p).getParent()) {
					item = (View)p;
					int loop = item.getId();
					int[] match = null;
					for (int[] idItem : activeTabs) {
						match = idItem;
						if (match[2] == loop) break;
						match = null;
					}
					if (match != null) {
						tabID = match[0];
						break;
					}
				}
			}
		}
		// With no focus match, uses the pending tab or the stored limitScore, clamped to the last
		// tab: a stored 4 (music) in portrait, where tabRowCount is 4, becomes 3.
		if (tabID==-1) {
			if (pendingTabIndex < 0) pendingTabIndex = settings.limitScore.getIntValue();
			if (pendingTabIndex >= tabRowCount) pendingTabIndex = tabRowCount-1;
			tabID = activeTabs[pendingTabIndex][0];
		}
		if (extraFlag && tabID==R.id.stntbMisc) tabID = R.id.stntbAppear; //hide "Misc" in the extra frame
		group.check(tabID);

		// Runs last because it needs frameBackground and the tab buttons created above.
		applyTheme();
	} //setupLayout()

	public void loadImageRow(LabeledRangeSetting item, ViewGroup cont) {
		ImageView img = (ImageView)cont.findViewById(R.id.value);
		// The card back is turned a quarter turn: for source w×h the target is h×w, rotating -90
		// sends (x,y) to (y,-x), and translating by w gives (y,w-x), inside the target's height w.
		if (item == settings.cardBack) {
			Bitmap src = CardOdds.loadEncryptedBitmap(this, item.formatLabel(), TableRenderer.DEFAULT_CONFIG);
			int w = src.getWidth(), h = src.getHeight();
			Bitmap dest = Bitmap.createBitmap(h, w, TableRenderer.DEFAULT_CONFIG);
			Canvas canvas = new Canvas(dest);
			Matrix m = new Matrix();
			m.setRotate(-90);
			m.postTranslate(0, w);
			canvas.drawBitmap(src, m, null);
			img.setImageBitmap(dest);
		} else {
			img.setImageBitmap(CardOdds.loadEncryptedBitmap(this, item.formatLabel(), Bitmap.Config.ARGB_8888));
		}
	} //loadImageRow()

	public final OptionSelectListener tabCheckListener = new OptionSelectListener(this, 2);
	public final RadioFocusListener tabFocusListener = new RadioFocusListener(0);
	
	public void applyTheme() {
		int baseBoardColour = settings.boardColour();
		// Tabs and frame use the board colour at 0.75 brightness.
		int scaledBoardColour = CompatHelper.scaleBrightness(baseBoardColour, 0.75f);

		RadioGroup group = (RadioGroup)findViewById(R.id.tabs);
		for (int[] tab : activeTabs) {
			RadioButton button = (RadioButton)group.findViewById(tab[0]);
			CompatHelper.setCheckedDrawables(resources, button, R.drawable.arrow_txt_off, R.drawable.arrow_txt_on, scaledBoardColour);
		}	
		((KingSolo)getApplication()).applyBackground(this, R.id.root, false);
		frameBackground.setStroke(strokeWidth, scaledBoardColour);
	} //applyTheme()

	public void updateVisibility() {
		// A music index of 1 hides volume, folder and shuffle; outside a game an index of 3 starts
		// playback.
		int musicSetIdx = settings.musicSetIndex();
		
		//show/hide music volume, folder, and shuffle depending on current music source:
		int musicVis = musicSetIdx!=1 ? View.VISIBLE : View.GONE;
		findViewById(settings.musicVolume.sortOrder).setVisibility(musicVis);
		findViewById(settings.musicFolder.sortOrder).setVisibility(musicVis);
		findViewById(settings.musicShuffle.sortOrder).setVisibility(musicVis);

		if (!insideGame) {
			musicPlaying = musicSetIdx==3;
			if (musicPlaying) {
				musicPlayer.resume();
			} else {
				musicPlayer.pause();
			}
		}

		//show/hide storage permission warning:
		TextView descr = (TextView)findViewById(R.id.descr);
		// The storage warning is shown only on API 23 and up while the permission is missing;
		// tapping it goes to permissionClickListener.
		if (DeviceCompat.API_LEVEL>=23 && !CompatHelper.hasPermission(this, StoragePermissions.storagePermission)) {
			descr.setVisibility(View.VISIBLE);
			descr.setText(R.string.setEnableStor);
			descr.setOnClickListener(permissionClickListener);
		} else {
			descr.setVisibility(View.GONE);
		}
	} //updateVisibility()

	/**
	 * Pushes the chosen folder and shuffle into the player, but never while inside a game.
	 */
	public void saveMusicState() {
		if (!insideGame) {
			musicPlayer.setSource((String)settings.musicFolder.value, settings.musicShuffle.getBooleanValue(), false);
			if (settings.musicSetIndex() == 3) musicPlayer.playCurrent();
		}
	} //saveMusicState()

	@Override public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any request code is accepted; the result is ignored unless the storage permission is in
		// the list and granted.
		int idx = CompatHelper.indexOfObject(permissions, StoragePermissions.storagePermission);
		if (idx < 0 || grantResults[idx]!=PackageManager.PERMISSION_GRANTED) return;
		if (musicPlayer.initVolume(this)) {
			musicFiles = musicPlayer.listSources();
		} else {
			StyledToast.makeText(this, R.string.msgNoMusicFiles, Toast.LENGTH_SHORT).show();
		}
		// Rows are refilled so the music folder spinner picks up the new file list.
		populateRows();
		saveMusicState();
	}

	/** Called by the system when orientation changes or other system events */
	@Override public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);

		boolean newPortrait = DeviceCompat.isPortraitConfig(config);
		DeviceCompat.adjustDensity(getResources());
		resources = DeviceCompat.createLocalizedResources(this, app.locale);

		// Only an orientation flip rebuilds the layout; other changes just refresh density and
		// localized resources.
		if (newPortrait != portrait) {
			View item = getCurrentFocus();
			pendingFocusId = -1;
			if (item != null) pendingFocusId = item.getId();
			// When nothing has focus, falls back to savedFocusId.
			if (pendingFocusId==-1) pendingFocusId = savedFocusId;
			int tabIndex = selectedTabRow!=null ? CompatHelper.indexOfObject(activeTabs, selectedTabRow) : -1;
			if (tabIndex >= tabRowCount) --tabIndex;
			pendingTabIndex = tabIndex;
			portrait = newPortrait;
			setupLayout();
		}
	}

	@Override public void onCreate(Bundle savedState){
		super.onCreate(savedState);
		DeviceCompat.adjustDensity(resources = getResources());
		app = (KingSolo)getApplication();
		portrait = DeviceCompat.isPortrait(resources);
		settings = app.settings;
		
		Intent intent = getIntent();
		insideGame = intent.getBooleanExtra("com.calnozo.kingsolo.InsideGame", false);
		extraFlag = intent.getBooleanExtra("com.calnozo.kingsolo.Extra", false);

		musicPlayer = app.musicPlayer;
		if (insideGame) {
			// Opened from a game that the app no longer has, the activity closes at once.
			if (!app.hasInsideGame) {
				finish();
				return;
			}
			DeviceCompat.setSensorOrientation(this, portrait);
		} else {
			musicPlaying = false;
			musicPlaying = musicPlayer.volumeName!=null && settings.musicSetIndex()==3;
		}
		musicFiles = musicPlayer.listSources();
		// Copied into an ArrayList of its own, so populateRows can index it.
		if (musicFiles != null) musicFiles = new ArrayList<>(musicFiles);
		setupLayout();
	} //onCreate()

	@Override public void onResume() {
		super.onResume();
		DeviceCompat.adjustDensity(resources);
		// Resume and pause touch the player only when this screen started the music.
		if (musicPlaying) musicPlayer.resume();
	}

	@Override public void onPause() {
		super.onPause();
		if (musicPlaying) musicPlayer.pause();
	}

	@Override public void onStart() {
		super.onStart();
		app.showStartingToast();
	}

} //class SettingsActivity
