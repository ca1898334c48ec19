/*
 * Supplies the music-folder spinner with views built from a list of strings. getView and
 * getDropDownView inflate different layouts when no view is recycled, and both hand off to
 * configureView. Each string's first character picks an icon and the rest becomes the label,
 * except for the all-music entry, which gets its own icon and label. inflater and items must be
 * set before the spinner asks for views.
 */
package app.game.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnozo.kingsolo.R;

import java.util.List;

/**
 * Adapter backing the background music folder spinner; the first letter of each entry
 * selects its icon, the rest is shown as text.
 */
public final class MusicFolderAdapter extends BaseAdapter {

    public LayoutInflater inflater;
    public List items;

    @Override
    public int getCount() {
        // A null list gives an empty spinner instead of a failure.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(final int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return 0;
    }

    public void configureView(final ViewGroup view, final int position) {
        final String item = (String)items.get(position);
        if (item == null)
            return;
        final ImageView img = (ImageView)view.findViewById(R.id.label);
        final TextView txt = (TextView)view.findViewById(R.id.value);
        // This literal matches the default value of the musicFolder setting in Settings.
        if (item.equals("\"'***All***'\"")) {
            img.setImageResource(2131034241);
            txt.setText(R.string.allMusic);
        } else {
            int resId = -1;
            // substring(0, 1) needs at least one character, so every non-null item must be
            // non-empty. A prefix other than O, R or D leaves the icon the recycled view already
            // showed.
            switch (item.substring(0, 1)) {
                case "O":
                    resId = 2131034240;
                    break;
                case "R":
                    resId = 2131034242;
                    break;
                case "D":
                    resId = 2131034248;
                    break;
            }
            if (resId >= 0)
                img.setImageResource(resId);
            txt.setText(item.substring(1));
        }
    }

    @Override
    public View getView(final int position, final View view, final ViewGroup parent) {
        final ViewGroup v = (view != null) ? (ViewGroup)view : (ViewGroup)inflater.inflate(R.layout.mus_spnr_txt, parent, false);
        configureView(v, position);
        return v;
    }

    @Override
    public View getDropDownView(final int position, final View view, final ViewGroup parent) {
        final ViewGroup v = (view != null) ? (ViewGroup)view : (ViewGroup)inflater.inflate(R.layout.mus_spnr_ddn, parent, false);
        configureView(v, position);
        return v;
    }
}
