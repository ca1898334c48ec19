/*
 * A numeric range setting for the starting dealer that shows each seat index as the current name
 * at that index in table.nameFields, so table must be set first.
 */
package app.restore2;

import android.content.res.Resources;

import app.config.setting.RangeSetting;

public final class ResourceOption extends RangeSetting {
	public PlayerConfig table;

	public ResourceOption(String key, int hintResId, int viewId, int value, int minValue, int maxValue, int step) {
		super(key, hintResId, viewId, value, minValue, maxValue, step);
		}

	@Override
	public final String formatValue(Resources resources, int i) {
		return (String) table.nameFields[i].value;
		}
} // ResourceOption
