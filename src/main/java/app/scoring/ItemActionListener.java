/*
 * Callbacks for a tap and a long press on a list row.
 */
package app.scoring;

import android.view.View;

public interface ItemActionListener {
	void onItemClick		(View row, int position);
	boolean onItemLongPress(View row, int position);
	}
