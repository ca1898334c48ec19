/*
 * Forwards list item clicks to the list's adapter, which must implement ItemActionListener or the
 * cast throws.
 */
package app.scoring;

import android.view.View;
import android.widget.AdapterView;

public final class ListItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        ((ItemActionListener) parent.getAdapter()).onItemClick(view, position);
    }
}
