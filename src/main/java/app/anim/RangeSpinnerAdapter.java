/*
 * Spinner adapter that presents every value of a RangeSetting, from minValue to maxValue in steps
 * of step. Values are computed from the position rather than stored. Each item is the setting's
 * formatted text for its value, and the item id is the raw value.
 */
package app.anim;

import android.app.Activity;
import android.content.res.Resources;
import android.widget.ArrayAdapter;

import com.calnozo.kingsolo.R;

import app.config.setting.RangeSetting;

public class RangeSpinnerAdapter extends ArrayAdapter<Object>
{
    public final Resources resources;
    public final RangeSetting range;

    public RangeSpinnerAdapter(Activity activity, RangeSetting range, int resourceId)
    {
        super(activity, resourceId);
        super.setDropDownViewResource(R.layout.cfg_spnr_ddn);

        this.resources = activity.getResources();
        this.range = range;
    }

    @Override public final int getCount()
    {
        // Counts the steps inclusively; for example, min 0, max 10 and step 2 give 6 items.
        RangeSetting conf = range; return (conf.maxValue-conf.minValue)/conf.step+1;
    }

    @Override public final Object getItem(int position)
    {
        // Position 3 with min 0 and step 2 maps to value 6, which the setting then formats.
        RangeSetting conf = range; int value = position*conf.step+conf.minValue;
        return conf.formatValue(resources, value);
    }

    @Override public final long getItemId(int position)
    {
        RangeSetting conf = range;
        // The id is the numeric value itself, not the position.
        return position*conf.step+conf.minValue;
    }
}
