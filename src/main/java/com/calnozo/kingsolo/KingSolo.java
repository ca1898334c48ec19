/*
 * Holds the app-wide state that every screen reads: the loaded settings, achievements, locale,
 * launcher and the cached board background. onCreate fills these in order. Activities then call
 * applyBackground, which lays a board-coloured gradient over the cached drawable and sets the
 * result on a view. loadBackgroundDrawable builds that cached drawable from the chosen background
 * bitmap tinted by the board colour, or from a plain colour when no bitmap key exists.
 */
package com.calnozo.kingsolo;

import app.game.DeferredUiAction;

import ai.CardOdds;

import app.scoring.AchievManager;

import app.anim.MusicController;
import app.anim.NetLauncher;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.LightingColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.view.View;

import app.compat.CompatHelper;
import app.compat.DeviceCompat;

import app.game.settings.BackgroundStyle;
import app.game.settings.Settings;

import com.calnozo.kingsolo.util.StartingToast;

import java.util.Locale;

public class KingSolo extends Application {
	public static final int DEFAULT_FLAGS = 0;

	public Settings settings = null;
	public MusicController musicPlayer = null;
	public NetLauncher netLauncher;
	public AchievManager achievements;
	public StartingToast startingToast;
	public Drawable backgroundDrawable;
	public boolean hasInsideGame = false;
	public Locale locale = null;

	// Overlays the base with a translucent board-coloured gradient, stronger at the top and bottom edges
	public final LayerDrawable createLayeredBackground(Drawable base) {
		// Clearing the alpha byte lets each stop below set its own opacity: alpha 0x44 at the
		// edges, 0x11 next in, and fully transparent in the middle.
		int color = (settings.boardColour() & 0x00ffffff);
		int hiColor = color | 0x44000000;
		int loColor = color | 0x11000000;
		int topColor = 0x00000000;
		int botColor = 0x00000000;
		GradientDrawable.Orientation orient = GradientDrawable.Orientation.TOP_BOTTOM;
		GradientDrawable top;

		// The six colours are spread evenly from top to bottom, so the two transparent middle
		// stops leave the central band of the base untouched.
		top = new GradientDrawable(orient, new int[]{hiColor, loColor, topColor, botColor, loColor, hiColor});

		Drawable[] layers = {base, top};

		return new LayerDrawable(layers);
	}

	public final Drawable loadBackgroundDrawable() {
		Bitmap bm;

		// A null key means the selected background has no bitmap, and the solid colour branch
		// below is used.
		String bkgrKey = Settings.backgroundKey(settings.boardBkgr.getIntValue());
		bm = (bkgrKey == null) ? null : CardOdds.loadEncryptedBitmap(this, bkgrKey, Bitmap.Config.ARGB_8888);

		Resources res = getResources();

		int bkgrIndex = settings.boardBkgr.getIntValue();
		BackgroundStyle[] styles = BackgroundStyle.values();
		// An index outside the BackgroundStyle range gives no tile mode, so the bitmap is then
		// left untiled.
		BackgroundStyle tileStyle = (bkgrIndex >= 0 && bkgrIndex < styles.length) ? styles[bkgrIndex] : null;
		Shader.TileMode tileMode = (tileStyle == null) ? null : tileStyle.tileMode;
		int color = settings.boardColour();

		Drawable base;

		if (bm == null) {
		    base = new ColorDrawable(color);
		} else {
			BitmapDrawable bd;

			bd = CompatHelper.createBitmapDrawable(res, bm);
			if (tileMode != null) {
				bd.setTileModeXY(tileMode, tileMode);
			}

			// Multiplies each bitmap channel by the matching board colour channel over 255 and
			// adds nothing, so a board colour of 0x808080 roughly halves the bitmap's brightness.
			bd.setColorFilter(new LightingColorFilter(color, 0));
			base = bd;
		}

		return base;
	}

	public final void showStartingToast() {
		startingToast.setEnabled(true);
	}

	/**
	 * Hides the toast at once, then hands the deferred update, which shows the given message, to
	 * the UI thread.
	 */
	public final void dismissStartingToast(Activity activity, int messageId) {
		startingToast.setEnabled(false);
		startingToast.visible = false;

		activity.runOnUiThread(new DeferredUiAction(startingToast, activity, messageId, 0));
}

	public final void applyBackground(Activity activity, int contentVid, boolean reloadBitmap) {
		if (reloadBitmap) {
			// Without a reload the cached drawable is reused, keeping the tint it was given when
			// last loaded.
			backgroundDrawable = loadBackgroundDrawable();
		}

		// The overlay is rebuilt on every call, so it follows the current board colour.
		Drawable layered = createLayeredBackground(backgroundDrawable);
		View vw = activity.findViewById(contentVid);
        CompatHelper.setViewBackground(vw, layered);
	}

	@Override
	public final void onCreate() {
		super.onCreate();

		// The locale is captured here so activities can wrap their contexts with it in
		// attachBaseContext.
		locale = DeviceCompat.getResourcesLocale(getResources());
		DeviceCompat.adjustDensity(getResources());

        startingToast = new StartingToast();
		// Settings must be loaded before the achievements manager and the background load, as both
		// read them.
		settings = Settings.load(this);
        achievements = new AchievManager(this, settings);
        backgroundDrawable = loadBackgroundDrawable();
        netLauncher = new NetLauncher(this);
	}
}
