/*
 * Feeds a list view with one row per saved game, where each element of games is a SaveSummary.
 * getView reuses a recycled row or inflates a new one. It fills the row with a numbered name whose
 * color marks an in-progress game and with the start and save times formatted through
 * CompatHelper. It adds a detail line built from the settings description, the round and deal
 * numbers run through formatPattern, and a phase label. The row's tag carries the save file name,
 * and the fields getView reads must be set before the list is shown.
 */
package app.restore;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.start.RestoreActivity;

import app.compat.CompatHelper;
import app.game2.GamePhase;

import java.util.ArrayList;

public final class RestoreAdapter extends BaseAdapter {

    public Resources resources;
    public LayoutInflater inflater;
    public float density;
    public int highlightColor;
    public int defaultColor;
    public String formatPattern;
    public boolean reversed;
    /**
     * Raw list whose elements getView casts to SaveSummary; its size is the row count and a
     * position indexes it directly.
     */
    public ArrayList games;
    public RestoreActivity activity;
    public SortOrder sortOrder;

    @Override
    public final int getCount() {
        return games.size();
    }

    @Override
    public final Object getItem(int i) {
        return games.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // The position doubles as the id, so ids change whenever the list is re-sorted or rows are
        // removed.
        return (long) i;
    }

    @Override
    public final View getView(int i, View line, ViewGroup viewGroup) {
        Resources resources = this.resources;
        // A recycled row is reused as it is; the name, its color, both times, the details and the
        // tag are all overwritten below, so nothing from its previous game stays visible.
        if (line != null) {
            line = (ViewGroup)line;
        } else {
            resources.getDisplayMetrics().scaledDensity = density;
            LayoutInflater inflater = this.inflater;
            // Inflated with attachToRoot false because the list view attaches the row itself.
            line = (ViewGroup)inflater.inflate(R.layout.rstr_line, viewGroup, false);
        }
        Object game = games.get(i);
        SaveSummary summary = (SaveSummary)game;
        String fileName = summary.fileName;
        // The tag lets code holding only the row view get back the save file name without knowing
        // the position.
        line.setTag(fileName);
        StringBuilder buf = new StringBuilder();
        TextView textView = (TextView)line.findViewById(R.id.row1);
        buf.setLength(0);
        // Rows are numbered from one: position 0 with the name Alpha shows as "1. Alpha".
        int rowNumber = i + 1;
        buf.append(rowNumber);
        buf.append('.');
        buf.append(' ');
        String name = summary.name;
        buf.append(name);
        String text = buf.toString();
        textView.setText(text);
        boolean current = summary.inProgress;
        int color = current ? highlightColor : defaultColor;
        textView.setTextColor(color);

        long started = summary.started;
        RestoreActivity context = activity;
        text = CompatHelper.formatDateTime(context, started);
        TextView startedView = (TextView)line.findViewById(R.id.started);
        startedView.setText(text);

        long saved = summary.saved;
        context = activity;
        text = CompatHelper.formatDateTime(context, saved);
        TextView savedView = (TextView)line.findViewById(R.id.saved);
        savedView.setText(text);

        StringBuilder details = new StringBuilder();
        text = summary.settings;
        String settings = text;
        // An empty settings description adds nothing, not even the separating space.
        int length = settings.length();
        if (length > 0) {
            details.append(settings);
            details.append(' ');
        }

        int roundIndex = summary.roundIndex;
        int dealIndex = summary.dealIndex;
        int leadSuit = summary.leadSuit;
        // Round and deal are stored zero-based and shown one-based: roundIndex 2 and dealIndex 0
        // pass 3 and 1 to formatPattern.
        Object[] phaseDetails = {Integer.valueOf(roundIndex + 1), Integer.valueOf(dealIndex + 1)};
        String phaseDetailsString = String.format(formatPattern, phaseDetails);
        details.append(phaseDetailsString);

        int phaseIndex = summary.phase;
        GamePhase phase = GamePhase.byIndex(phaseIndex);

        // byIndex can give null, and then the detail line ends after the round and deal text with
        // no phase label.
        if (phase != null) {
            details.append(' ');
            int resId = phase.labelRes;
            Resources res = this.resources;
            // The phase label resource is formatted with the lead suit plus one, so leadSuit 0
            // passes 1.
            Object[] labelArgs = {leadSuit + 1};
            String labelString = res.getString(resId, labelArgs);
            details.append(labelString);
        }
        text = details.toString();
        TextView dtls = (TextView)line.findViewById(R.id.dtls);
        dtls.setText(text);
        return line;
    }
}
