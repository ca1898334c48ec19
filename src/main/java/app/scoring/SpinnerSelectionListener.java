/*
 * Reacts to spinner selections on four screens, chosen by mode: choosing a skill on a
 * StatsActivity tab (0), picking a value on NewRubberActivity (1), tracking whether anything is
 * selected on RestoreActivity (2), and changing a setting on SettingsActivity (any other mode).
 * The spinner's tag carries the context: the tab index in mode 0 and the setting being edited in
 * modes 1 and default. Modes 1 and default act only when the chosen value differs from the stored
 * one and then mark their screen as modified.
 */
package app.scoring;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.config.SettingsActivity;
import com.calnozo.kingsolo.score.StatsActivity;
import com.calnozo.kingsolo.start.NewRubberActivity;
import com.calnozo.kingsolo.start.RestoreActivity;
import app.anim.AchievementSync;
import app.anim.MusicController;
import app.config.setting.RangeSetting;
import app.config.setting.Setting;
import app.config.setting.StringifiedSetting;
import app.game.settings.Settings;

import java.util.Map;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final Activity mActivity;
    public final int mode;

    public SpinnerSelectionListener(Activity target, int code) {
        this.mode = code;
        this.mActivity = target;
    }

    @Override
    public final void onItemSelected(AdapterView adapter, View view, int position, long id) {
        switch (this.mode) {
            case 0: {
                // Each spinner item is a map whose "V" entry holds the skill value; it is stored
                // as pendingScore before either tab type reads it.
                int value = (Integer) ((Map) adapter.getItemAtPosition(position)).get("V");
                StatsActivity activity = (StatsActivity) this.mActivity;
                activity.pendingScore = value;
                // The tag holds the spinner's tab index; every tab before the last shows a local
                // score table, and the last one shows the online scores.
                if (((Integer) adapter.getTag()).intValue() < activity.tabCount - 1) {
                    // score table tabs
                    int skill = activity.pendingScore;
                    // Reselecting the shown skill does nothing, so the table is reloaded only on a
                    // real change.
                    if (skill != activity.selectedScore) {
                        activity.selectedScore = skill;
                        ScoreTable table = new ScoreTable(activity, skill);
                        activity.scoreAdapter.setItems(table.entries);
                        // The list scrolls to scorePlace only when it is set and the table shown
                        // belongs to skillValue.
                        if (activity.scorePlace >= 0 && activity.skillValue == activity.selectedScore) {
                            ((ListView) activity.findViewById(R.id.list)).setSelection(activity.scorePlace);
                        }
                    }
                } else {
                    // online tab, only when connected and idle
                    AchievementSync sync = activity.signInState;
                    // Status 3 marks the connected state; with no connection or a running
                    // worker the selection is only stored in pickedSkill.
                    if (sync != null && sync.status == 3 && activity.worker == null) {
                        int skill = activity.pendingScore;
                        // Picking the skill already active only refreshes ranks and the sync
                        // button; a new skill becomes active and its online scores are reloaded.
                        if (skill == activity.activeIndex) {
                            activity.fillGamesRanks();
                            activity.showSyncButton();
                        } else {
                            activity.activeIndex = skill;
                            activity.reloadActiveScores();
                        }
                    }
                }
                break;
            }
            case 1: {
                RangeSetting setting = (RangeSetting) adapter.getTag();
                // The spinner position is the stored value itself here; dirty is set only when
                // it changes.
                if (setting.getIntValue() != position) {
                    setting.setIntValue(position);
                    ((NewRubberActivity) this.mActivity).dirty = true;
                }
                break;
            }
            // Any selection clears nothingSelected; onNothingSelected sets it again.
            case 2:
                ((RestoreActivity) this.mActivity).nothingSelected = false;
                break;
            default: {
                int visibility = View.VISIBLE;
                Setting setting = (Setting) adapter.getTag();
                SettingsActivity activity = (SettingsActivity) this.mActivity;
                if (setting instanceof RangeSetting) {
                    RangeSetting rs = (RangeSetting) setting;
                    // Range values map to positions by (value - minValue) / step: with minValue 0
                    // and step 5, a stored 35 is position 7, and choosing position 4 stores 20.
                    if (((rs.getIntValue() - rs.minValue) / rs.step) != position) {
                        rs.setIntValue((position * rs.step) + rs.minValue);
                        Settings settings = activity.settings;
                        // Each of these settings triggers its own live update before
                        // settingsModified is set: the background is redrawn, the sound rows are
                        // shown or hidden, the music volume is applied, or visibility is
                        // recomputed.
                        if (setting == settings.boardBkgr) {
                            activity.app.applyBackground(activity, R.id.root, true);
                        } else if (setting == settings.soundVolume) {
                            // At zero sound volume the two sound-dependent rows are hidden.
                            if (settings.soundVolumeFraction() <= 0.0f) {
                                visibility = View.GONE;
                            }
                            // The rows are looked up by each setting's sortOrder, which serves as
                            // their view id.
                            activity.findViewById(settings.announce.sortOrder).setVisibility(visibility);
                            activity.findViewById(settings.whoops.sortOrder).setVisibility(visibility);
                        } else if (setting == settings.musicVolume) {
                            MusicController player = activity.musicPlayer;
                            if (player != null) {
                                // The stored volume is divided by 100 for the player, so 75 gives
                                // 0.75.
                                player.setVolume(rs.getIntValue() / 100.0f);
                            }
                        } else if (setting == settings.musicArea) {
                            activity.updateVisibility();
                        }
                        activity.settingsModified = true;
                    }
                } else {
                    // Any other setting is a music track choice: the position indexes musicFiles,
                    // and the music state is saved only when the chosen file differs.
                    StringifiedSetting ss = (StringifiedSetting) setting;
                    String mp3 = (String) activity.musicFiles.get(position);
                    if (!mp3.equals(ss.value)) {
                        ss.trySetValue(mp3);
                        activity.saveMusicState();
                        activity.settingsModified = true;
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView parent) {
        switch (this.mode) {
            case 2:
                ((RestoreActivity) this.mActivity).nothingSelected = true;
                break;
            default:
                break;
        }
    }

    private final void skipSelectionA(AdapterView adapterView) {
    }

    private final void skipSelectionB(AdapterView adapterView) {
    }

    private final void skipSelectionC(AdapterView adapterView) {
    }
}
