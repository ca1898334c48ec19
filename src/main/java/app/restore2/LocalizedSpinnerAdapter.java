/*
 * Spinner adapter for a range setting that fills any row the base adapter leaves blank with the
 * label at the same position in NewRubberActivity.LABEL_IDS. The closed view and the drop-down
 * rows apply the same fallback, so every position must stay within that array.
 */
package app.restore2;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnozo.kingsolo.start.NewRubberActivity;

import app.anim.RangeSpinnerAdapter;
import app.config.setting.RangeSetting;

public final class LocalizedSpinnerAdapter extends RangeSpinnerAdapter {
    public LocalizedSpinnerAdapter(Activity context, RangeSetting setting, int resourceId) {
        super(context, setting, resourceId);
    }

    @Override
    public final View getDropDownView(int position, View convertView, ViewGroup parent) {
        TextView text = (TextView) super.getDropDownView(position, convertView, parent);
        // Text that is only whitespace counts as blank, not just an empty string.
        if (text.getText().toString().trim().length() <= 0) {
            text.setText(resources.getText(NewRubberActivity.LABEL_IDS[position]));
        }
        return text;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        TextView text = (TextView) super.getView(position, convertView, parent);
        if (text.getText().toString().trim().length() <= 0) {
            text.setText(resources.getText(NewRubberActivity.LABEL_IDS[position]));
        }
        return text;
    }

} // LocalizedSpinnerAdapter
