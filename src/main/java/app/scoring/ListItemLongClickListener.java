/*
 * Forwards list item long presses to the adapter as an ItemActionListener and returns its answer
 * as whether the press was consumed.
 */
package app.scoring;

import android.view.View;
import android.widget.AdapterView;

public final class ListItemLongClickListener implements AdapterView.OnItemLongClickListener {
    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        return ((ItemActionListener) parent.getAdapter()).onItemLongPress(view, position);
    }
}
