/*
 * Gives each drop-down row of the board-background spinner a background built from that style's
 * texture tile. The position is treated as a BackgroundStyle ordinal: the tile is loaded by its
 * asset key, and tintedTexture multiplies it by the current board colour from settings. A
 * StateListDrawable holds a darker copy for the pressed state and a full-brightness copy for every
 * other state. settings, resources and itemHeight must be set before rows are requested.
 */
package app.game.settings;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ai.CardOdds;

import app.anim.RangeSpinnerAdapter;
import app.compat.CompatHelper;
import app.config.setting.RangeSetting;

import com.calnozo.kingsolo.R;

/**
 * Playing-surface background spinner: each drop-down item shows its texture tinted to the
 * board colour, or the plain board colour when there is no texture.
 */
public final class TextureSpinnerAdapter extends RangeSpinnerAdapter {

    /**
     * This single-attribute state set matches only while the row is pressed.
     */
    public static final int[] pressedState = { android.R.attr.state_pressed };

    public Settings settings;

    public Resources resources;

    /**
     * Height applied to each drop-down item.
     */
    public int itemHeight;

    /**
     * Builds the tile tinted with the colour scaled by the brightness and tiled with the mode,
     * or a plain colour drawable when there is no tile.
     */
    public Drawable tintedTexture(final Bitmap tile, final int colour, final float brightness, final Shader.TileMode mode) {
        // A brightness of exactly 1 skips scaling; getDropDownView uses 0.75 for the pressed copy.
        final int tinted = (brightness != 1) ? CompatHelper.scaleBrightness(colour, brightness) : colour;
        // Plain and out-of-range positions have no tile, so they get a solid colour.
        if (tile == null)
            return new ColorDrawable(tinted);
        final Bitmap bitmap = Bitmap.createBitmap(tile.getWidth(), tile.getHeight(), Bitmap.Config.ARGB_8888);
        final Paint paint = new Paint();
        // With an add of 0, each channel is multiplied by the colour's channel over 255. White
        // pixels become the board colour, and darker pixels scale down in proportion.
        paint.setColorFilter(new LightingColorFilter(tinted, 0));
        // Drawing into a new bitmap leaves the source tile untouched, so the caller can recycle it
        // once both copies are made.
        new Canvas(bitmap).drawBitmap(tile, 0, 0, paint);
        final BitmapDrawable d = CompatHelper.createBitmapDrawable(resources, bitmap);
        // mode is null only for out-of-range positions, and those also have no tile and return
        // above, so a real mode always reaches this line.
        d.setTileModeXY(mode, mode);
        return d;
    }

    /**
     * {@inheritDoc}. The pressed state is drawn at 75% brightness.
     */
    @Override
    public View getDropDownView(final int position, final View view, final ViewGroup parent) {
        TextView v = (TextView)super.getDropDownView(position, view, parent);
        final String key = Settings.backgroundKey(position);
        Bitmap tile = (key == null) ? null : CardOdds.loadEncryptedBitmap(getContext(), key, Bitmap.Config.ARGB_8888);
        final BackgroundStyle[] styles = BackgroundStyle.values();
        final BackgroundStyle s = (position >= 0 && position < styles.length) ? styles[position] : null;
        final Shader.TileMode mode = (s == null) ? null : s.tileMode;
        final int colour = settings.boardColour();
        final StateListDrawable d = new StateListDrawable();
        d.addState(pressedState, tintedTexture(tile, colour, 0.75f, mode));
        // The pressed state is added first because StateListDrawable picks the first matching
        // state, and WILD_CARD matches any state.
        d.addState(StateSet.WILD_CARD, tintedTexture(tile, colour, 1.0f, mode));
        // Both drawables hold their own copies, so the loaded tile can be freed immediately.
        if (tile != null)
            tile.recycle();
        CompatHelper.setViewBackground(v, d);
        final Resources resources = this.resources;
        ColorStateList textColours;
        try {
            // The theme-taking overload is found by reflection; if the lookup or call fails, the
            // older single-argument method is used instead.
            textColours = (ColorStateList)Resources.class.getMethod("getColorStateList", int.class, Resources.Theme.class)
                    .invoke(resources, R.color.textr_spnr_txt, null);
        } catch (final Exception e) {
            textColours = resources.getColorStateList(R.color.textr_spnr_txt);
        }
        v.setTextColor(textColours);
        // Forces every row to itemHeight through the existing layout params.
        v.getLayoutParams().height = itemHeight;
        return v;
    }

    public TextureSpinnerAdapter(final Activity context, final RangeSetting setting, final int itemLabelsId) {
        super(context, setting, itemLabelsId);
    }
}
