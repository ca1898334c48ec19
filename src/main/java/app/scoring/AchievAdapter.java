/*
 * Feeds a list view with one row per achievement, showing its row number, its title and either its
 * unlock date and time, its progress as count and percentage, or an unavailable text. Progress and
 * unlock time come from AchievManager records looked up per row, and a tap opens a details
 * activity for that achievement. The public fields must be set before the list asks for views,
 * since getView reads the inflater, manager, resources, locale and colors without null checks.
 */
package app.scoring;

import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.score.AchievDtlsActivity;
import com.calnozo.kingsolo.score.StatsActivity;

import app.compat.CompatHelper;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class AchievAdapter extends BaseAdapter implements ItemActionListener {
    /**
     * Holds Achiev constants; getView and getItemId cast each item to Achiev.
     */
    public List               items;
    public AchievManager      manager;
    public StatsActivity      activity;
    public LayoutInflater     inflater;
    /* needed for formatting:  */
    public Resources          resources;
    public Locale             locale;
    /**
     * Rows use gray once a regular achievement unlocks and gold once a secret one does; the
     * unavailable state uses normalColor with its alpha replaced.
     */
    public int normalColor;
    public int grayColor;
    public int goldColor;


    @Override
    public final int getCount() {
        return items == null? 0 : items.size();
    }


    @Override
    public final Object getItem(int i) {
        if (i < 0 || i >= getCount())
            return null;
        return items.get(i);
    }


    @Override
    public final long getItemId(int i) {
        // Out-of-range positions give -1; valid ones give the enum ordinal, which follows the
        // declaration order in Achiev.
        if (i < 0 || i >= getCount())
            return -1;
        return ((Achiev)items.get(i)).ordinal();
    }


    @Override
    public final View getView(int position, View inflated, ViewGroup parent) {
        // re-use existing view or inflate new:
        ViewGroup view = inflated == null?
            (ViewGroup)inflater.inflate(R.layout.stat_achv_line, parent, false)
          : (ViewGroup)inflated;
        // Set on every call, so a reused view always carries its current position.
        view.setTag(Integer.valueOf(position));

        Achiev achiev = (Achiev)items.get(position);
        int color = normalColor;
        // A null item leaves the detail and name labels untouched, and only the row number is
        // updated, in normalColor.
        if (achiev != null) {
            // retrieve achievement data:
            AchievRecord rec = manager.getRecord(achiev);
            long progress = 0;
            long unlocked = 0;
            if (rec != null) {
                progress = rec.progress;
                unlocked = rec.unlockTime;
            }
            CharSequence text;
            int goal = achiev.goal;
            Resources res = resources;
            // Unlocked needs both progress at the goal and a nonzero unlock time; a record at or
            // past the goal whose unlockTime is 0 falls to the next branch and shows 100% or more.
            if (progress >= goal && 0 != unlocked) {
                StringBuilder sb = new StringBuilder()
                .append(CompatHelper.formatShortDate(locale, unlocked))
                .append(' ');
                // add time, if it is achieved:
                DateFormat format;
                // Falls back from the locale's short time format to the default locale's short
                // format, then to the default time format.
                try {
                    format = DateFormat.getTimeInstance(
                        DateFormat.SHORT, locale);
                } catch (Exception e) {
                    try {
                        format = DateFormat.getTimeInstance(
                            DateFormat.SHORT);
                    } catch (Exception ex) {
                        format = DateFormat.getTimeInstance();
                    }
                }
                // append date and time:
                sb.append(format.format(new Date(unlocked)));
                // secret achievements use the gold color:
                if (achiev.isSecret()) {
                    color = goldColor;
                } else {
                    color = grayColor;
                }
                text = sb.toString();
            } else if (progress > 0) {
                // Example: progress 150 toward Enthus with goal 300 gives "150 (50.0%)"; the float
                // division keeps the fraction of the percentage.
                text = String.format(locale, "%d (%.1f%%)", (int)progress, 
                        100*(float)progress/goal);
            } else {
                // no progress yet, so show grayed:
                text = res.getText(R.string.gmsUnav);
                // apply 0x44 alpha:
                color = (color & 0x00FFFFFF) | (0x44 << 24);
            }
            // set explanatory text or date:
            TextView label = (TextView)view.findViewById(R.id.dtls);
            label.setTextColor(color);
            label.setText(text);
            // set achievement name:
            label = (TextView)view.findViewById(R.id.value);
            label.setText(res.getText(achiev.titleRes));
            label.setTextColor(color);
        }
        // set line number:
        TextView num = (TextView)view.findViewById(R.id.label);
        // Shown numbers are 1-based while positions are 0-based.
        num.setText(String.valueOf(position+1));
        num.setTextColor(color);

        return view;
    }


    @Override
    public final void onItemClick(View view, int i) {
        // getItem returns null for out-of-range positions, so such clicks are ignored.
        Object item = getItem(i);
        if (item == null) return;
        Intent intent = new Intent(activity, AchievDtlsActivity.class);
        // Achiev is an enum and thus Serializable, so the constant itself travels in the intent.
        intent.putExtra(AchievDtlsActivity.EXTRA_ACHIEVEMENT, (Achiev)item);
        activity.startActivity(intent);
    }


    @Override
    public final boolean onItemLongPress(View view, int i) {
        // Returning false reports the long press as not handled.
        return false;
    }

}
