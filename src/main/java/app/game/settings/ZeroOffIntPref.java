package app.game.settings;

import android.content.res.Resources;

import app.config.setting.RangeSetting;

import com.calnozo.kingsolo.R;

/**
 * A range setting whose lowest value means "off" (displayed as the off label).
 */
public final class ZeroOffIntPref extends RangeSetting {

    public ZeroOffIntPref(final String key, final int descrId, final int viewId, final int default_, final int min, final int max, final int step) {
        super(key, descrId, viewId, default_, min, max, step);
    }

    @Override
    public String formatValue(final Resources resources, final int value) {
        // Any value at or below zero reads as "off", for example a sound volume of 0.
        return (value <= 0) ? resources.getString(R.string.off) : String.valueOf(value);
    }
}
