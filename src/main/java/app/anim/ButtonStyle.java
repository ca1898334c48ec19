/*
 * Builds tinted, translucent button backgrounds and combines them into a state-aware drawable, and
 * fits label text into a maximum width. loadDrawables decodes raw button images, darkens them with
 * the board colour, and draws each one at a fixed alpha into a new bitmap. createStateList then
 * wraps those four drawables, so it must run after loadDrawables; called earlier, it would add
 * null drawables. fitTextLabel is independent of the drawables and only needs resources.
 */
package app.anim;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.widget.TextView;

import com.calnozo.kingsolo.R;

import java.io.InputStream;

import app.compat.CompatHelper;
import app.game.settings.Settings;

public final class ButtonStyle
{
    public final static int[] pressedState = new int[]{ android.R.attr.state_pressed          };
    public final static int[] focusedState = new int[]{ android.R.attr.state_focused          };
    /**
     * The negative attribute matches any state that is not enabled, so this entry means disabled.
     */
    public final static int[] disabledState= new int[]{-android.R.attr.state_enabled          };

    public final Resources resources;
    public final Settings       settings;
    public BitmapDrawable normalDrawable
    , focusedDrawable
    ,   pressedDrawable
    ,  disabledDrawable;

    public final StateListDrawable createStateList()
    {
        StateListDrawable sl = new StateListDrawable();
        // A StateListDrawable uses the first entry that matches, so disabled is checked before
        // pressed and focused, and the wildcard comes last as the fallback.
        sl.addState(disabledState,  disabledDrawable);
        sl.addState(pressedState,   pressedDrawable);
        sl.addState(focusedState,   focusedDrawable);
        sl.addState(StateSet.WILD_CARD, normalDrawable);
        return sl;
    }

    public final void loadDrawables()
    {
        // The board colour at 75% brightness acts as the lighting multiplier with nothing added,
        // so each channel of the image is scaled by the matching channel of bkcl.
        int bkcl = CompatHelper.scaleBrightness(settings.boardColour(), 0.75F);
        Paint paint;
        (paint = new Paint()).
        setColorFilter(new LightingColorFilter(bkcl, 0x000000));
        Config config;
        Bitmap btnBS, decBS;
        Canvas canvas;

        DisplayMetrics dm = resources.getDisplayMetrics();
        InputStream is;
        BitmapDrawable drawable;

        config = Bitmap.Config.ARGB_8888; // normal state
        is  = resources.openRawResource(R.raw.nbtn);
        btnBS = CompatHelper.decodeBitmap(is, dm, config);
        decBS = Bitmap.createBitmap (btnBS.getWidth(), btnBS.getHeight(), config);
        // Alpha 0x88 is 136 of 255, about 53% opacity, for the resting button.
        paint.setAlpha  (0x88);
        canvas = new Canvas(decBS);
        canvas.drawBitmap  (btnBS, 0, 0, paint);
        drawable = CompatHelper.createBitmapDrawable(resources, decBS);
        normalDrawable = drawable; // normal state

        // The focused state reuses the decoded normal image, drawn at alpha 0xCC, about 80%
        // opacity.
        config = Bitmap.Config.ARGB_8888; // focused state, same source bitmap
        decBS = Bitmap.createBitmap (btnBS.getWidth(), btnBS.getHeight(), config);
        paint.setAlpha  (0xCC);
        canvas = new Canvas(decBS);
        canvas.drawBitmap  (btnBS, 0, 0, paint);
        drawable = CompatHelper.createBitmapDrawable(resources, decBS);
        focusedDrawable = drawable; // focused state

        // The pressed state loads its own image and draws it at the same 80% alpha as the focused
        // state.
        config = Bitmap.Config.ARGB_8888; // pressed state
        is  = resources.openRawResource(R.raw.pbtn);
        btnBS = CompatHelper.decodeBitmap(is, dm, config);
        decBS = Bitmap.createBitmap (btnBS.getWidth(), btnBS.getHeight(), config);
        paint.setAlpha  (0xCC);
        canvas = new Canvas(decBS);
        canvas.drawBitmap  (btnBS, 0, 0, paint);
        drawable = CompatHelper.createBitmapDrawable(resources, decBS);
        pressedDrawable=  drawable; // pressed state

        config = Bitmap.Config.ARGB_8888; // disabled state
        is  = resources.openRawResource(R.raw.dbtn);
        btnBS = CompatHelper.decodeBitmap(is, dm, config);
        decBS = Bitmap.createBitmap (btnBS.getWidth(), btnBS.getHeight(), config);
        // The disabled image is drawn at alpha 0x66, about 40% opacity, the faintest of the four.
        paint.setAlpha  (0x66);
        canvas = new Canvas(decBS);
        canvas.drawBitmap  (btnBS, 0, 0, paint);
        drawable = CompatHelper.createBitmapDrawable(resources, decBS);
            disabledDrawable = drawable;

            // Each drawable wraps its own decBS copy, so the decoded source is no longer needed
            // after drawing.
            btnBS.recycle();
    }

    public final void fitTextLabel(TextView label, int id, int prefix, float maxWidth)
    {
        // Resets the scale before measuring, so a shrink left over from an earlier call neither
        // carries over nor distorts the new measurement.
        label.setTextScaleX(1.0F);
        StringBuilder  sb;       sb = new StringBuilder();
        // A non-negative prefix is prepended as a number and a dot; for example, prefix 3 gives
        // "3." followed by the text. A negative prefix adds nothing.
        if (prefix>=0) sb.append(prefix).append(".");
        String text = sb.append(resources.   getText(
        id)).toString(); label.setText(text);
        TextPaint      p = label.   getPaint();
        // widest line decides the horizontal scale
        float width = 0.0F;
        for (String line : text.split("\n"))
            width = Math.max(width, p.measureText(line));
        // Shrinks the text horizontally only; for example, a widest line of 250 px against a
        // maxWidth of 200 gives a scale of 0.8. Text that already fits keeps a scale of 1.
        if  ( width>maxWidth)  label.setTextScaleX (
                         maxWidth/width);
    }

    public ButtonStyle(Resources resources, Settings settings)
    {
        this. resources = resources;
        this. settings  = settings;
    }
}
