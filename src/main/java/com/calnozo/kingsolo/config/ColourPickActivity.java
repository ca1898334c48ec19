/*
 * Lets the player pick the board colour with a palette, a gradient picker or a typed hex value,
 * repainting the screen background as it changes. The widgets share listener objects held in
 * fields, and applyColor stores a colour in settings, recolours the frame stroke and reloads the
 * application's tinted background. The colour held when the screen first opened is kept across
 * recreation and compared on Back, so the result is RESULT_OK only if it changed. Music follows
 * pause and resume as in the card back picker, and a tone generator made in onCreate is released
 * in onDestroy.
 */
package com.calnozo.kingsolo.config;

import app.game.KeyDispatchListener;

import app.anim.ColourLogListener;
import app.anim.MusicController;

import com.calnozo.kingsolo.extra.ui.FocusChangeListener;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import app.compat.CompatHelper;
import app.compat.DeviceCompat;

import app.game.settings.HexColourWatcher;
import app.game.settings.Settings;

import com.calnozo.common.widget.PCColorPalette;
import com.calnozo.common.widget.PCGradientPick;
import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;

public class ColourPickActivity extends Activity {
	/**
	 * Bundle key for the id of the focused view, restored after recreation.
	 */
	public static final String CUR_ITEM_ID_KEY = ColourPickActivity.class.getName() + ".CurItemId";
	/**
	 * Bundle key for the colour held when the screen first opened.
	 */
	public static final String INIT_COLOR_KEY = ColourPickActivity.class.getName() + ".InitColor";

	public final float[] hsv = new float[3];
	public final HexColourWatcher hexWatcher = new HexColourWatcher(this);
	public final FocusChangeListener focusHandler = new FocusChangeListener(this, 1);
    public final KeyDispatchListener keyHandler = new KeyDispatchListener(5, this);
	public final ColourLogListener colorListener = new ColourLogListener(3, this);
	public Settings settings;
	public Resources resources;
	public GradientDrawable strokeDrawable;
	public int strokeWidth;
	public int initColor;
	public int currentColor;
	public EditText hexInput;
	public PCGradientPick gradient;
	public PCColorPalette palette;
	public MusicController musicPlayer;
    public ToneGenerator toneGenerator;
	
	/**
	 * Formats only the red, green and blue bytes as six upper-case hex digits; 0xFF12AB34 gives
	 * "12AB34", with alpha dropped.
	 */
	public static String formatHex(int color) {
		int r = Color.red(color); 
		int g = Color.green(color); 
		int b = Color.blue(color);

		return (String.format("%02X%02X%02X", r, g, b));
	}

	public final void applyColor(int color) {
        strokeDrawable.setStroke(strokeWidth, CompatHelper.scaleBrightness(color, 0.75f));

        // The alpha byte is cleared before storing.
        settings.boardColour.setIntValue(color & 0x00ffffff);

	    KingSolo game = (KingSolo)getApplication();
	    // Passes true because loadBackgroundDrawable applies the board colour as a filter at load
	    // time, so the cached drawable would keep the old tint.
	    game.applyBackground(this, R.id.root, true);

		currentColor = color;
	}

	@Override
	public final void attachBaseContext(Context base) {
		KingSolo game = (KingSolo)base.getApplicationContext();
		Context newBase = DeviceCompat.wrapLocale(base, game.locale);
		super.attachBaseContext(newBase);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        KingSolo game = (KingSolo)getApplication();
        Intent infoIntent = getIntent();
        boolean inside = infoIntent.getBooleanExtra("com.calnozo.kingsolo.InsideGame", false);
        if (inside && !game.hasInsideGame) {
        	finish();
        	return;
        }

        DeviceCompat.adjustDensity(getResources());
        resources = getResources();
        settings = game.settings;
        musicPlayer = inside ? null : (settings.musicSetIndex() == 3) ? game.musicPlayer : null;
        // ToneGenerator's constructor throws a RuntimeException when it can't be made; the volume
        // is 100 scaled by the sound volume fraction, so 0.5 gives about 50.
        try {
            toneGenerator = new ToneGenerator(
                AudioManager.STREAM_ALARM,
                CompatHelper.scaleRound(100, settings.soundVolumeFraction())
            );
        } catch (Exception e) {
            // toneGenerator stays null when it can't be created
        }

        setContentView(R.layout.pick_bc);

        // This local shadows the field: it always holds the current setting, which the widgets
        // start from, while the field keeps the opening colour.
        int initColor = settings.boardColour();
        int itemId = -1;

        Color.colorToHSV(initColor, hsv);

        game.applyBackground(this, R.id.root, false);

		View content = findViewById(R.id.content);
		strokeDrawable = (GradientDrawable)CompatHelper.loadDrawable(resources, R.drawable.stn_frm_bkgr);
		strokeWidth = resources.getDimensionPixelSize(R.dimen.stnFrmStkWidth);
        CompatHelper.setViewBackground(content, strokeDrawable);
        
        if (savedInstanceState == null) {
	        this.initColor = initColor;
        } else {
            // On recreation the opening colour comes from the bundle, so Back compares against it
            // and not against a colour chosen before rotation.
            this.initColor = savedInstanceState.getInt(INIT_COLOR_KEY);
	        itemId = savedInstanceState.getInt(CUR_ITEM_ID_KEY, -1);
        }

	    palette = findViewById(R.id.palette);
	    palette.setColor(initColor);
	    palette.setOnColorChangeListener(colorListener);
	    gradient = findViewById(R.id.gradient);
	    gradient.setColor(initColor);
	    gradient.setOnColorChangeListener(colorListener);

	    hexInput = (EditText)findViewById(R.id.value);
	    // The watcher is added before setText, so the initial text also passes through it.
	    hexInput.addTextChangedListener(hexWatcher);
	    hexInput.setText(formatHex(initColor));
	    hexInput.setOnFocusChangeListener(focusHandler);
	    hexInput.setOnKeyListener(keyHandler);

	    // Applied once at start so the stroke, stored setting and background all match the
	    // starting colour.
	    applyColor(initColor);
	    
	    // -1 means no focused view was saved.
	    if (itemId != -1) {
	    	View focusView = findViewById(itemId);
	    	if (focusView !=null) {
	    		focusView.requestFocus();
	    	}
	    }
	}

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        int action = event.getAction();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (action == KeyEvent.ACTION_DOWN) {
                    // RESULT_CANCELED when the setting still equals the opening colour, RESULT_OK
                    // otherwise; returning true consumes the key.
                    setResult(settings.boardColour() == initColor ? RESULT_CANCELED : RESULT_OK);
                    finish();
                    return true;
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public final void onPause() {
		super.onPause();

        if (musicPlayer != null) {
			musicPlayer.pause();
		}
	}

	@Override
	public final void onDestroy() {
		// Null when creation failed in onCreate, so only a generator that exists is released.
		if (toneGenerator != null) {
			toneGenerator.release();
		}
		super.onDestroy();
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

		// The field, not the current colour, is saved, so the opening colour survives any number
		// of recreations.
		outState.putInt(INIT_COLOR_KEY, initColor);
		
	    View vw = getCurrentFocus();
	    if (vw != null) {
	    	outState.putInt(CUR_ITEM_ID_KEY, vw.getId());
	    }
	}

	@Override
	public final void onStart() {
		super.onStart();
		
		KingSolo game = (KingSolo)getApplication();
		game.showStartingToast();
	}
}
