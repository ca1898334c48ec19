/*
 * A range setting whose index picks either a PlayerType or a string resource id, which formatValue
 * turns into text. kind records which constructor was used, 0 for player types and 1 for label
 * ids, and values holds the matching array. The range spans all indices of that array.
 */
package app.restore2;

import android.content.res.Resources;

import com.calnozo.kingsolo.hand.PlayerType;

import app.config.setting.RangeSetting;

public final class PlayerTypeOption extends RangeSetting {
	public final int kind;
	public final Object values;

	public PlayerTypeOption(String key, int hintResId, int viewId, int value, PlayerType[] values) {
		super(key, hintResId, viewId, value, 0, values.length-1, 1);
		this.kind = 0;
		this.values = values;
		}

	public PlayerTypeOption(String key, int hintResId, int viewId, int value, int[] labels) {
		super(key, hintResId, viewId, value, 0, labels.length-1, 1);
		this.kind = 1;
		this.values = labels;
		}

	@Override
	public final String formatValue(Resources resources, int i) {
		switch (kind) {
			case 0:
				PlayerType value = ((PlayerType[]) values)[i];
				StringBuilder builder = new StringBuilder();
				int textId = value.getNameResId();
				if (textId != 0) {
					// A player type whose name id is 0 yields an empty string; if the type also
					// has a short name id, the text has the form X [Y].
					builder.append(resources.getText(textId));
					if ((textId = value.getShortNameResId()) != 0) {
						builder.append(" [");
						builder.append(resources.getText(textId));
						builder.append(']');
						}
					}
				return builder.toString();
			default:
				return resources.getString(((int[])values)[i]);
			}
		}
} // PlayerTypeOption
