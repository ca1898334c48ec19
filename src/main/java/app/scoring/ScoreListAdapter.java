/*
 * List adapter for saved scores on the stats screen, with one row per ScoreEntry plus a trailing
 * total row when there are two or more entries. setItems replaces the list and recomputes the
 * total from value 7 of each entry. getItem returns null past the last entry, and getView,
 * onItemClick and onItemLongPress all treat that null as the total row. A tap opens a score chart
 * and a long press asks to delete the entry; both move a single highlight tracked in selectedRow.
 */
package app.scoring;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.ScoreChartActivity;
import com.calnozo.kingsolo.score.StatsActivity;

import java.io.Serializable;
import java.util.List;

import app.compat.CompatHelper;

public final class ScoreListAdapter extends BaseAdapter implements ItemActionListener {
	public LayoutInflater inflater;
	public List items;
	/**
	 * The row at this position is drawn in selectedColor.
	 */
	public int selectedPosition;
	public long total;
	public int normalColor;
	public int selectedColor;
	public int accentColor;
	public String rankSuffix;
	public StatsActivity activity;
	public View selectedRow;

	
	@Override
	public final boolean onItemLongPress(View row, int position) {
		// The total row gets no dialog and returns false, so its long press is not consumed.
		if (getItem(position) != null) {
			View current = selectedRow;
			if (current != null) current.setSelected(false);
			row.setSelected(true);
			selectedRow = row;
				
			StatsActivity activity = this.activity;
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			Resources resources = activity.resources;
			builder.setTitle(null);
			// Ranks are shown 1-based, so position 0 is asked about as score 1.
			builder.setMessage(resources.getString(R.string.prptDelScore, position+1));
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.yes, new ScoreDeleteListener(activity, position));
			builder.setNegativeButton(R.string.no, null);
			builder.show();
	
			return true;
			}
		return false;
		}
	
	@Override
	public final void onItemClick(View row, int position) {
		ScoreEntry item = (ScoreEntry) getItem(position);
		if (item == null) return;
		
		View current = selectedRow;
		if (current != null) current.setSelected(false);
		row.setSelected(true);
		selectedRow = row;
		
		StatsActivity activity = this.activity;
        activity.startActivity(
			new Intent(activity, ScoreChartActivity.class)
				.putExtra("com.calnozo.kingsolo.PlayerScore", (Serializable) item.values.get("SC")));
		}
	
	public final void setItems(List newItems) {
		items = newItems;
		total = 0;
		if (newItems != null) {
			for (Object item : newItems) {
				// Value 7 of each entry must be a Number; it is truncated to int before being
				// added to the long total.
				total += ((Number) ((ScoreEntry) item).getValue(7)).intValue();
				}
			}
			
		notifyDataSetChanged();
		}

	@Override
	public final int getCount() {
		List list = items;
		if (list==null) return 0;

		int n = list.size();
		// For example, three entries give four rows, with position 3 as the total; a single entry
		// gets no total row.
		return n > 1 ? n+1 : n;
		}

	@Override
	public final Object getItem(int position) {
		List list = items;
		// This also yields null at the total row's position.
		return (position < 0 || position >= list.size()) ? null : list.get(position);
		}

	@Override
	public final long getItemId(int position) { return position + 1; }

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup row;
		if (convertView == null) {
			row = (ViewGroup) inflater.inflate(R.layout.stat_scr_line, parent, false);
			}
		else {
			row = (ViewGroup) convertView;
			}
		row.setTag(position);
		
		ScoreEntry item = (ScoreEntry) getItem(position);
		ViewGroup row1 = (ViewGroup) row.findViewById(R.id.row1);
		TextView text;
		int color = normalColor;
		if (item == null) {
			// The total row hides the rank line and keeps normalColor for its label.
			row1.setVisibility(View.GONE);
			}
		else {
			row1.setVisibility(View.VISIBLE);
			if (position == selectedPosition) color = selectedColor;
			
			text = (TextView) row1.findViewById(R.id.label);
			// The rank text is the 1-based position followed by rankSuffix.
			text.setText(String.valueOf(position+1)+rankSuffix);
			text.setTextColor(color);
			text = (TextView) row1.findViewById(R.id.value);
			text.setText(String.valueOf(item.getValue(1)));
			text.setTextColor(color);
			}
		
		ViewGroup row2 = (ViewGroup)	row.findViewById(R.id.row2);

		text = (TextView) row2.findViewById(R.id.saved);
		if (item == null) {
			text.setText(R.string.stsTotal);
			text.setTypeface(Typeface.DEFAULT_BOLD);
			text.setTextColor(color);
			}
		else {
			text.setText(CompatHelper.formatDateTime(activity, ((Number) item.getValue(4)).longValue()));
			text.setTypeface(Typeface.DEFAULT);
			text.setTextColor(accentColor);
			}

		// The details view may be absent from the layout, so it is filled only when found; the
		// total row leaves it blank.
		if ((text = (TextView) row2.findViewById(R.id.dtls)) != null)
			text.setText(item == null ? "" : String.valueOf(item.getValue(2)));
		
		text = (TextView) row2.findViewById(R.id.value);
		if (item==null) {
			// Shows the sum built in setItems rather than adding the entries again.
			text.setText(String.valueOf(total));
			text.setTypeface(Typeface.DEFAULT_BOLD);
			}
		else {
			text.setText(String.valueOf(((Number) item.getValue(7)).intValue()));
			text.setTypeface(Typeface.DEFAULT);
			}

		return row;
		}

	} // ScoreListAdapter
