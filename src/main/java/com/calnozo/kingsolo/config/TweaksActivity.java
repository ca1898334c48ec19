/*
 * Shows the rule and cheat tweaks as checkboxes in tabs: two tabs in portrait, three otherwise.
 * Each checkbox carries its IndexedBoolPref as a tag for tweakCheckListener. Focused checkbox,
 * checked tab and the changed flag are put in the saved state and read back in onCreate to reopen
 * the same tab after recreation. Back writes the tweak set to Tweaks.dat when something changed,
 * then closes. Music is resumed and paused only if the music setting index was 3 at creation.
 */
package com.calnozo.kingsolo.config;

import app.solvirio.CompoundCheckListener;

import app.radiogroup.OptionSelectListener;

import app.anim.MusicController;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;

import app.compat.CompatHelper;
import app.compat.DeviceCompat;

import app.game.settings.IndexedBoolPref;
import app.game.settings.RadioFocusListener;
import app.game.settings.Settings;
import app.game.settings.TweakSet;

import app.game.toast.StyledToast;

import java.io.ObjectOutputStream;

public class TweaksActivity extends Activity {

	public static final int tabsSimple[][] = {
		{R.id.twtbRules, R.string.twtbRules, R.id.ruleLst},
		{R.id.twtbCheat, R.string.twtbCheat, R.id.cheatLst},
	};
	public static final int tabsFull[][] = {
		{R.id.twtbRules1, R.string.twtbRules1, R.id.ruleLst1},
		{R.id.twtbRules2, R.string.twtbRules2, R.id.ruleLst2},
		{R.id.twtbCheat, R.string.twtbCheat, R.id.cheatLst},
	};
	
	public Resources resources;
	public Settings settings;
	public boolean useSimpleTabs, changed = false;
	public int pendingFocusId = -1;
	/**
	 * The tabs row of the checked tab, or null before the group is checked.
	 */
	public int[] checkedTabEntry;
	
	public TweakSet tweaks;
	public MusicController musicPlayer;

	public final CompoundCheckListener tweakCheckListener = new CompoundCheckListener(3, this);	
	public View focusedView = null;

	public static final String keyCurItemId = TweaksActivity.class.getName()+".CurItemId";
	public static final String keyCurTabId = TweaksActivity.class.getName()+".CurTabId";
	public static final String keyChanged = TweaksActivity.class.getName()+".Changed";

    @Override public void attachBaseContext(Context baseContext){
        super.attachBaseContext(DeviceCompat.wrapLocale(baseContext, ((KingSolo)baseContext.getApplicationContext()).locale));
    } //attachBaseContext()

    /**
     * Prefers a focused checkbox's id; other focused views fall back to pendingFocusId.
     */
    @Override public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);

		state.putBoolean(keyChanged, changed);

		int focusID = -1;
		View levelView = getCurrentFocus();
		if (levelView != null && levelView instanceof CompoundButton) {
			focusID = levelView.getId();
		}
		if (focusID == -1) {
			focusID = pendingFocusId;
		}
		if (focusID != -1) {
			state.putInt(keyCurItemId, focusID);
		}

		if(checkedTabEntry != null) {
			int tabID = checkedTabEntry[0];
			state.putInt(keyCurTabId, tabID);
		}
	} //onSaveInstanceState()

	/** Called from keypress (back button) */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event){
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			// Unchanged tweaks are not rewritten.
			if(this.changed) {
				TweakSet tweaks = this.tweaks;
				ObjectOutputStream stream = null;
				boolean saved;
				try {
					stream = new ObjectOutputStream(openFileOutput("Tweaks.dat", MODE_PRIVATE));
					// A leading short of 1 precedes the tweak data.
					stream.writeShort(1);
					tweaks.writeTo(stream);
					saved = true;
				} catch (Exception e) {
					e.printStackTrace();
					StyledToast.showException(this, e, R.string.msgSaveFail, R.string.srTwks);
					saved = false;
				}
				if (stream != null) {
					try {
						stream.close();
					} catch (Exception e) {
						e.printStackTrace();
						// A close failure is reported only if writing succeeded, so one failed
						// save shows at most one toast.
						if (saved) {
							StyledToast.showException(this, e, R.string.msgSaveFail, R.string.srTwks);
						}
					}
				}
			}
			finish();
			return true;
		} //keyCode == KeyEvent.KEYCODE_BACK
		return super.onKeyDown(keyCode, event);
    } //onKeyDown()


    @Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		DeviceCompat.adjustDensity(resources = getResources());
		KingSolo app = (KingSolo)getApplication();
		useSimpleTabs = DeviceCompat.isPortrait(resources);
		
		settings = app.settings;
		// A null player makes onResume and onPause skip playback.
		musicPlayer = (settings.musicSetIndex()==3) ? app.musicPlayer : null;
		
		tweaks = TweakSet.load(this);
		if(savedInstanceState != null) {
			this.changed = savedInstanceState.getBoolean(keyChanged);
		}

		setContentView(R.layout.tweaks);
		app.applyBackground(this, R.id.root, false);
		int extraPad = resources.getDimensionPixelSize(R.dimen.extraCbPad);

		for(IndexedBoolPref rule : tweaks) {
			CompoundButton cb = (CompoundButton)findViewById(rule.sortOrder);
			// The views are new from setContentView, so the extra padding is added once per
			// creation.
			cb.setPadding(cb.getPaddingLeft()+extraPad, cb.getPaddingTop(), cb.getPaddingRight(), cb.getPaddingBottom());
			cb.setTag(rule);
			// Label text is the category string followed by the index string in square brackets.
			cb.setText(resources.getText(rule.category)+" ["+resources.getText(rule.index)+"]");
			cb.setChecked(rule.getBooleanValue());

			// The card position tweak is hidden while face-up is on.
			if(rule == tweaks.cardPos) cb.setVisibility(tweaks.faceUp.getBooleanValue() ? View.GONE : View.VISIBLE);
			cb.setOnCheckedChangeListener(tweakCheckListener);
		}
		
		RadioGroup group = (RadioGroup)findViewById(R.id.tabs);
		int[][] tabs = useSimpleTabs ? tabsSimple : tabsFull;
		int itemSelColour = CompatHelper.scaleBrightness(settings.boardColour(), 0.75f);
		GradientDrawable frameBackground = (GradientDrawable)CompatHelper.loadDrawable(resources, R.drawable.stnframe);
		frameBackground.setStroke(resources.getDimensionPixelSize(R.dimen.stnFrmStkWidth), itemSelColour);
		CompatHelper.setViewBackground(findViewById(R.id.content), frameBackground);

		for (int[] tab : tabs) {
			int tabID = tab[0];
			RadioButton button = (RadioButton)group.findViewById(tabID);
			button.setText(tab[1]);
			button.setOnFocusChangeListener(tabFocusListener);
			CompatHelper.setCheckedDrawables(resources, button, R.drawable.arrow_txt_off, R.drawable.arrow_txt_on, itemSelColour);
			// As in the settings screen, points up-navigation from each list's first focusable
			// descendant back to its tab.
			View child = (ViewGroup)findViewById(tab[2]);
			while (true) {
				child = ((ViewGroup)child).getChildAt(0);
				if (!(child instanceof ViewGroup) || child.isFocusable()) break;
			}
			child.setNextFocusUpId(tabID);
		}
		// Cleared before the listener is attached so the check below starts from no selection.
		checkedTabEntry = null;
		group.setOnCheckedChangeListener(tabCheckListener);

		//focus on pre-change item (if rotate):
		int tabID = -1;
		focusedView = null;
		if (savedInstanceState != null) {
			int itemID = savedInstanceState.getInt(keyCurItemId);
			if (itemID != -1) {
				View item = findViewById(itemID);
				focusedView = item;
				if (item != null) {
					// Opens the tab whose list contains the saved focused view, found by walking
					// its ancestors.
					for (ViewParent p = item.getParent(); p!=null && p instanceof View; p = ((View)p).getParent()) {
						item = (View)p;
						int loop = item.getId();
						int[] match = null;
						for (int[] idItem : useSimpleTabs ? tabsSimple : tabsFull) {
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
			if ((tabID == -1)) {
				tabID = savedInstanceState.getInt(keyCurTabId);
				// A saved tab id not present in this layout is dropped.
				if (this.findViewById(tabID)==null) tabID = -1;
			}
		}
		if ((tabID == -1)) tabID = tabs[0][0]; //first rule tab
		group.check(tabID);
    } //onCreate()

	public final OptionSelectListener tabCheckListener = new OptionSelectListener(this, 3);
	public final RadioFocusListener tabFocusListener = new RadioFocusListener(1);

	@Override public void onResume() {
		super.onResume();
		if (musicPlayer!=null) musicPlayer.resume();
	}

	@Override public void onPause() {
		super.onPause();
		if (musicPlayer!=null) musicPlayer.pause();
	}

	@Override public void onStart() {
		super.onStart();
		((KingSolo)getApplication()).showStartingToast();
	}

} //class TweaksActivity
