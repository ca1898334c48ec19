/*
 * Static helpers that wrap StaticLayout.Builder and Icon tint calls, so callers can reach those
 * platform APIs through one place.
 */
package app.anim;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.text.StaticLayout;
import android.text.TextPaint;

public abstract class TextLayoutUtils
{
    public static StaticLayout.Builder withLineSpacing(StaticLayout.Builder slb, float spacingMult)
    {
        // Adds no extra spacing and only scales line height by the multiplier.
        return slb.setLineSpacing(0, spacingMult);
    }

    public static StaticLayout.Builder obtainLayoutBuilder(
    final CharSequence content, int end,final TextPaint p, int width)
    {
        // Lays out the content from index 0 up to end at the given width.
        return StaticLayout.Builder.obtain(content,0,end,p,width);
    }

    public static void setIconTint(final Icon icon, ColorStateList tint)
    {
        icon. setTintList( tint );
    }
    public static void setIconTintMode(final Icon icon, PorterDuff.Mode mode)
    {
        icon. setTintMode(  mode );
    }
}
