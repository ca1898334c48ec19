/*
 * A text setting that also keeps the string resource id used for its default player name.
 */
package app.restore2;

import app.config.setting.StringifiedSetting;

public final class ColoredOption extends StringifiedSetting {
	public final int defaultNameId;

	public ColoredOption(String key, int hintResId, int viewId, int defaultNameId) {
		super(key, hintResId, viewId, null);
		this.defaultNameId = defaultNameId;
		}
	} // ColoredOption
