/*
 * Shows every card back as a thumbnail, in rows of three in portrait or six in landscape, inside a
 * stroked frame over the shared board background. Each thumbnail is tagged with its index and
 * sends clicks to one ClickDispatcher. The selected index starts from the card back setting and is
 * replaced by the focused thumbnail's tag saved across recreation. populateCardBacks rebuilds the
 * whole grid, and it runs again whenever the orientation flips.
 */
package com.calnozo.kingsolo.config;

import app.game.ClickDispatcher;

import ai.CardOdds;

import app.anim.MusicController;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.compat.CompatHelper;
import app.compat.DeviceCompat;

import app.config.setting.LabeledRangeSetting;

import app.game.settings.Settings;

import app.game.view.TableRenderer;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;

public class CardBackPickActivity extends Activity {
	/**
	 * Bundle key under which the focused thumbnail's index is saved and read back in onCreate.
	 */
	public static final String CUR_ITEM_TAG = CardBackPickActivity.class.getName() + ".CurItemTag";

	public final ClickDispatcher clickHandler = new ClickDispatcher(4, this);
	public KingSolo game;
	public MusicController musicPlayer;
	public Settings settings;
	public Resources resources;
	public View selectedView;
	public int selectedIndex;
	public boolean portrait;

	public final void populateCardBacks() {
	    // Passes false, so the cached background drawable is reused rather than reloaded.
	    game.applyBackground(this, R.id.root, false);

        // The frame stroke uses the board colour at 75% brightness.
        int stnFrmStkColor = CompatHelper.scaleBrightness(settings.boardColour(), 0.75f);

        GradientDrawable gd = (GradientDrawable)CompatHelper.loadDrawable(resources, R.drawable.stn_frm_bkgr);
        gd.setStroke(resources.getDimensionPixelSize(R.dimen.stnFrmStkWidth), stnFrmStkColor);

		ViewGroup vgroup = findViewById(R.id.content);
        CompatHelper.setViewBackground(vgroup, gd);

		LayoutInflater inflater = getLayoutInflater();

		int perLine = portrait ? 3 : 6;

		ViewGroup lineVg = null;
		int j = 0;
		int iSel = selectedIndex;
		ImageView iv;
		
		selectedView = null;
		// The frame is emptied first so a rebuild after rotation starts clean instead of adding a
		// second grid.
		vgroup.removeAllViews();
		vgroup.removeAllViewsInLayout();
    	
    	LabeledRangeSetting rng = settings.cardBack;
    	int minVal = rng.minValue;
    	int maxVal = rng.maxValue;
    	int step = rng.step;
    	// Counts the values in the setting's range; for example min 0, max 11 and step 1 give 12
    	// thumbnails.
    	int numChoices = (maxVal - minVal) / step + 1;
		
    	for (int k = 0; k < numChoices; ++k) {
			// The loop index itself is the value used for matching the selection, for the tag and
			// for the image key.
			int ival = k;
    		
    		// j counts thumbnails in the current row; at zero a new row is inflated and added to
    		// the frame.
    		if (j == 0) {
        		lineVg = (ViewGroup)inflater.inflate(R.layout.card_back_line, vgroup, false);
        		vgroup.addView(lineVg);
    		}

    		iv = (ImageView)inflater.inflate(R.layout.card_back_item, lineVg, false);
            
    		if (ival == iSel) {
       			selectedView = iv;
   				iv.requestFocus();
   				iv.setSelected(true);
    		}
    		
    		// The bitmap key is the setting's label followed by the index, so index 3 loads the
    		// label plus "3".
    		iv.setImageBitmap(CardOdds.loadEncryptedBitmap(this, rng.label + String.valueOf(ival), TableRenderer.DEFAULT_CONFIG));
    		iv.setTag(ival);
    		iv.setOnClickListener(clickHandler);
    		
    		lineVg.addView(iv);
    		
    		++j;
    		// With three per row, indices 0 to 2 fill the first row and j returns to 0, so index 3
    		// opens the second row.
    		if (j >= perLine) {
    			j = 0;
    		}
    	}
    }

	@Override
	public final void attachBaseContext(Context base) {
		// The application is read from base because this runs while the activity is still being
		// attached; its locale is then applied to the new context.
		KingSolo game = (KingSolo)base.getApplicationContext();
		Context newBase = DeviceCompat.wrapLocale(base, game.locale);
		super.attachBaseContext(newBase);
	}

	@Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        DeviceCompat.adjustDensity(getResources());
        // Resources are recreated for the app locale after each configuration change.
        resources = DeviceCompat.createLocalizedResources(this, game.locale);
        boolean newPortrait = DeviceCompat.isPortraitConfig(newConfig);
        // The grid is rebuilt only when orientation actually flips, since that changes the number
        // per row.
        if (newPortrait != portrait) {
	        portrait = newPortrait;
	        populateCardBacks();
        }
	}

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DeviceCompat.adjustDensity(getResources());

        game = (KingSolo)getApplication();
        Intent infoIntent = getIntent();
        boolean inside = infoIntent.getBooleanExtra("com.calnozo.kingsolo.InsideGame", false);
        // A launch marked as coming from inside a game closes at once when the app has no game in
        // progress.
        if (inside && !game.hasInsideGame) {
        	finish();
        	return;
        }

        resources = getResources();
        settings = game.settings;
        // Music is driven here only outside a game and when music set 3 is selected; otherwise
        // musicPlayer stays null.
        musicPlayer = inside ? null : (settings.musicSetIndex() == 3) ? game.musicPlayer : null;

        portrait = DeviceCompat.isPortrait(resources);

        setContentView(R.layout.pick_card_back);

        selectedIndex = settings.cardBack.getIntValue();
        // A saved focused index overrides the stored setting so the same thumbnail is selected
        // after recreation.
        if (savedInstanceState != null) {
        	selectedIndex = savedInstanceState.getInt(CUR_ITEM_TAG, selectedIndex);
        }

        populateCardBacks();
    }

	@Override
	public final void onPause() {
		super.onPause();
		
        if (musicPlayer != null) {
			musicPlayer.pause();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

        if (musicPlayer != null) {
			musicPlayer.resume();
		}
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    View vw = getCurrentFocus();
	    if (vw != null) {
        	Object tag = vw.getTag();
        	// Only Integer tags are saved, so with focus on anything but a thumbnail nothing is
        	// stored and onCreate falls back to the setting.
        	if (tag != null && tag instanceof Integer) {
        		int ival = (Integer)tag;
	        	outState.putInt(CUR_ITEM_TAG, ival);
        	}
	    }
	}

	@Override
	public final void onStart() {
		super.onStart();
		
		KingSolo game = (KingSolo)getApplication();
		// Enables the starting toast each time this screen becomes visible.
		game.showStartingToast();
	}
}
