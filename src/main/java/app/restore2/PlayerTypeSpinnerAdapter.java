/*
 * Spinner adapter for a player-type setting that colours the item shown. It uses the activity's
 * remote colour when the PlayerType constant at that position is REMOTE, and its default colour
 * otherwise.
 */
package app.restore2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.hand.PlayerType;
import com.calnozo.kingsolo.start.NewRubberActivity;

import app.anim.RangeSpinnerAdapter;
import app.config.setting.RangeSetting;

public final class PlayerTypeSpinnerAdapter extends RangeSpinnerAdapter {

	public final NewRubberActivity activity;

	public PlayerTypeSpinnerAdapter(NewRubberActivity activity, Activity context, RangeSetting setting) {
		super(context, setting, R.layout.nrub_spnr_txt);
		this.activity = activity;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		// Only the closed view is coloured; drop-down rows keep the base adapter's styling.
		TextView text = (TextView) super.getView(position, convertView, parent);
		text.setTextColor(PlayerType.values()[position] == PlayerType.REMOTE
								  ? activity.remoteColor : activity.defaultColor);
		return text;
	}
} // PlayerTypeSpinnerAdapter
