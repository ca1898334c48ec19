/*
 * Deletes one row from the selected score table when its dialog button is clicked, then saves and
 * refreshes the StatsActivity list. When the table becomes empty its file is removed, and the
 * screen switches to another skill or, with none left, back to the first tab.
 */
package app.scoring;

import android.content.DialogInterface;
import android.widget.Toast;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.score.StatsActivity;
import app.game.toast.StyledToast;

import java.util.ArrayList;

public final class ScoreDeleteListener implements DialogInterface.OnClickListener {
    public final StatsActivity activity;
    public final int position;

    public ScoreDeleteListener(StatsActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int idx = this.position;
        StatsActivity activity = this.activity;
        // The table is read fresh from storage, so position must index that saved list; an
        // out-of-range position is logged and nothing changes.
        ScoreTable table = new ScoreTable(activity, activity.selectedScore);
        ArrayList entries = table.entries;
        try {
            entries.remove(idx);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        if (table.save()) {
            // The cached top-score total no longer holds once a row is gone.
            activity.cachedIndex = -1;
            if (entries.isEmpty()) {
                activity.deleteFile(String.format("Scores%d.dat", Integer.valueOf(activity.selectedScore)));
                // The skill options are rebuilt after the file is gone, so the emptied skill no
                // longer appears among them.
                if ((activity.skillOptions = activity.buildSkillOptions()).isEmpty()) {
                    activity.selectedScore = -1;
                    activity.activeIndex = -1;
                    activity.setupTabs(0, true);
                } else {
                    int skillValue = activity.setupSkillSpinner(activity.tabCount - 2, -1);
                    activity.selectedScore = skillValue;
                    entries = new ScoreTable(activity, skillValue).entries;
                }
            }
            activity.scoreAdapter.setItems(entries);
            // The toast counts the position from one: deleting index 0 reports row 1.
            StyledToast.showText(activity, activity.resources.getString(R.string.msgScoreDeleted, Integer.valueOf(idx + 1)), Toast.LENGTH_SHORT);
        }
    }
}
