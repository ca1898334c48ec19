/*
 * Text watcher that pushes each edited name, trimmed of surrounding whitespace, into its setting.
 * It then refreshes the activity's adapter and marks the activity dirty. Only the after-change
 * callback acts; the other two are empty.
 */
package app.restore2;

import android.text.Editable;
import android.text.TextWatcher;

import com.calnozo.kingsolo.start.NewRubberActivity;

import app.config.setting.StringifiedSetting;

public final class NameWatcher implements TextWatcher {
	public final NewRubberActivity activity;
	public final StringifiedSetting setting;

	public NameWatcher(NewRubberActivity activity, StringifiedSetting setting) {
		this.activity = activity;
		this.setting = setting;
		}

	@Override public void beforeTextChanged(CharSequence source, int start, int count, int after) { }

	@Override public void onTextChanged(CharSequence source, int start, int before, int count) { }

	@Override
	public void afterTextChanged(Editable s) {
		String value = s.toString().trim();
		// The trimmed text is passed on even when it is empty.
		setting.trySetValue(value);
		NewRubberActivity activity = this.activity;
		activity.adapter.notifyDataSetChanged();
		activity.dirty = true;
		} // afterTextChanged

	} // NameWatcher
