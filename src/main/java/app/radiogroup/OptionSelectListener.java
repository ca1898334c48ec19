/*
 * Handles tab selection in radio groups for four screens, with the mode fixed at construction
 * choosing the behaviour: 0 for the info screen, 1 for stats, 2 for settings and any other value
 * for tweaks. Each branch casts the held activity to its screen's type and reads and updates that
 * activity's fields for the current tab, so mode and activity must agree. The info branch also
 * records page reads toward an achievement and loads HTML pages from assets, caching them on the
 * activity. The other three branches map the checked id to a row of a tab table and toggle the
 * views that row names.
 */
package app.radiogroup;

import app.game.UiTask;

import app.anim.AchievementSync;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.config.SettingsActivity;
import com.calnozo.kingsolo.config.TweaksActivity;
import com.calnozo.kingsolo.info.InfoActivity;
import com.calnozo.kingsolo.score.StatsActivity;

import java.io.FileNotFoundException;
import java.io.InputStream;

import app.compat.CompatHelper;

import app.game.toast.StyledToast;

import app.scoring.Achiev;

public final class OptionSelectListener implements RadioGroup.OnCheckedChangeListener {
    /**
     * Selects the branch of onCheckedChanged; it must match the concrete type of activity or the
     * cast in that branch fails.
     */
    public final int mode;
    public final Activity activity;

    public OptionSelectListener(Activity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onCheckedChanged(final RadioGroup rg, final int checkedId) {
        switch(mode) {
            case 0: {
                // A group whose check is cleared, as check(-1) below does to the old group,
                // reports -1; returning here keeps that from being handled as a tab switch.
                if (checkedId == -1)
                    return;
                final int newPage = CompatHelper.indexOfInt(InfoActivity.tabIds, checkedId);
                final InfoActivity act = (InfoActivity) this.activity;
                // Reselecting the tab already shown does nothing, so there is no achievement bit,
                // typeface change or reload.
                if (newPage == act.currentTab)
                    return;

                // A positive markBit result saves the achievements; the Reader unlock toast
                // appears only if that save succeeds, the result is at least 2 and the
                // achievement-message setting is on. A zero or negative result skips saving
                // entirely.
                final int bit = act.achievements.markBit(Achiev.ReadPages, newPage, Achiev.Reader);
                if (bit > 0 && act.achievements.save() && bit >= 2 && act.session.achvMsg.getBooleanValue()) {
                    StyledToast.showText(act, act.achievements.buildUnlockMessage(Achiev.Reader), Toast.LENGTH_LONG);
                }

                final int oldPage = act.currentTab;
                // currentTab is negative before any tab has been shown, so there is nothing to
                // restore.
                if (oldPage >= 0) {
                    final RadioGroup prevRg = act.getTabGroup(oldPage);
                    // Tabs can sit in different radio groups; when the new tab lives elsewhere the
                    // old group is cleared so only one tab appears checked across all groups.
                    if (act.getTabGroup(newPage) != prevRg) prevRg.check(-1);
                    final TextView tab = (TextView) prevRg.findViewById(InfoActivity.tabIds[act.currentTab]);
                    // Resets the old tab's label to normal weight; the new tab is set bold just
                    // below.
                    tab.setTypeface(Typeface.create(tab.getTypeface(), Typeface.NORMAL));
                }

                final TextView target = rg.findViewById(checkedId);
                target.setTypeface(target.getTypeface(), Typeface.BOLD);
                // tabPages holds the loaded page content; null means this page has not been read
                // yet.
                String page = act.tabPages[newPage];
                // Not cached yet, so the page is read from assets, trying the localized folder
                // named by the infPath string first.
                if (page == null) {
                    String path = "html/" + act.resources.getString(R.string.infPath);
                    final AssetManager mgr = act.getAssets();
                    final String fileName = "/" + InfoActivity.tabNames[newPage] + ".html";
                    String base = null;
                    String content;
                    InputStream ins;

                    try {
                        // With tab name n, the first path is html/ plus the infPath string plus
                        // /n.html, and the fallback below is html/dflt/n.html.
                        path = path + fileName;
                        ins = mgr.open(path);
                    } catch (FileNotFoundException er) {
                        // No localized page: fall back to the default one
                        try {
                            path = "html/dflt" + fileName;
                            ins = mgr.open(path);
                        } catch (Exception ex) {
                            er.printStackTrace();
                            ins = null;
                        }
                    } catch (Exception ex) {
                        // Any failure other than a missing file skips the fallback and leaves no
                        // stream.
                        ex.printStackTrace();
                        ins = null;
                    }

                    if (ins != null) {
                        content = null;
                        try {
                            // The whole file is read in one call into a buffer sized by
                            // available() and decoded with the platform default charset.
                            final byte[] buffer = new byte[ins.available()];
                            ins.read(buffer);
                            content = new String(buffer);
                            // The base URL points into the same asset folder, so relative links
                            // and images in the page resolve next to it; base stays null if
                            // reading failed.
                            base = "file:///android_asset/" + path;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // With no stream, the last path tried is kept as the base URL and the
                        // content stays null.
                        content = null;
                        base = path;
                    }

                    // The stream is closed after reading whether or not the read succeeded.
                    if (ins != null) {
                        try {
                            ins.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // A null content is cached as null, so the next selection of this tab tries
                    // the assets again.
                    act.tabPages[newPage] = content;
                    act.tabBaseUrls[newPage] = base;
                    // A freshly read page is handed to a UiTask posted on the web view 200 ms
                    // later, instead of being loaded directly as the cached branch does.
                    final UiTask delayTask = new UiTask(act, newPage, 1);
                    act.webView.postDelayed(delayTask, 200L);
                } else {
                    // page is never null here, so body is always page.
                    final String body = page == null ? "" : page;
                    // Cached pages are shown at once, with the base URL saved when they were first
                    // read.
                    act.webView.loadDataWithBaseURL(act.tabBaseUrls[newPage], body, "text/html", "", null);
                }

                // Updated last because the steps above read currentTab as the previously shown
                // tab.
                act.currentTab = newPage;
                return;
            }
            case 1: {
                // target stays -1 when no tab's first id matches, for instance when a cleared
                // group reports -1.
                int target = -1;
                int iterIdx = 0;
                StatsActivity act = (StatsActivity) this.activity;
                while (iterIdx < act.tabCount) {
                    // Column 0 of each currentTabs row is the radio button id, and column 1 is the
                    // id of the view shown for that tab.
                    if (act.currentTabs[iterIdx][0] == checkedId) {
                        target = iterIdx;
                        break;
                    }
                    iterIdx++;
                }
                int currentRow = act.selectedRow;
                // Picking the same row again, or no match while nothing is selected, changes
                // nothing.
                if (currentRow == target)
                    return;

                // Unbolds the old tab and hides its view before the new one is shown.
                if (currentRow >= 0) {
                    TextView column0 = (TextView) rg.findViewById(act.currentTabs[currentRow][0]);
                    column0.setTypeface(Typeface.DEFAULT);
                    act.findViewById(act.currentTabs[act.selectedRow][1]).setVisibility(View.INVISIBLE);
                }

                int buttonsVisibility = View.VISIBLE;
                // The rows view is shown for every tab except the last; with tabCount 4, targets 0
                // to 2 show it, while 3 or -1 hide it.
                act.rows.setVisibility(target >= 0 && target < act.tabCount - 1 ? View.VISIBLE : View.INVISIBLE);
                if (target >= 0) {
                    rg.findViewById(checkedId).requestFocus();
                    TextView column0 = (TextView) rg.findViewById(checkedId);
                    column0.setTypeface(Typeface.DEFAULT_BOLD);
                    act.findViewById(act.currentTabs[target][1]).setVisibility(View.VISIBLE);
                    AchievementSync signIn = act.signInState;
                    // The skill spinner is set up only when signIn.status is 3.
                    boolean isSigned = signIn != null && signIn.status == 3;
                    // The score and game tabs pass different saved indexes to the spinner. Those
                    // two and the achievement tab hide the buttons, which stay visible for any
                    // other tab.
                    switch (checkedId) {
                        case R.id.ststbScrs:
                            if (isSigned)
                                act.setupSkillSpinner(target, act.activeIndex);
                            buttonsVisibility = View.GONE;
                            break;
                        case R.id.ststbGms:
                            if (isSigned)
                                act.setupSkillSpinner(target, act.selectedScore);
                            buttonsVisibility = View.GONE;
                            break;
                        case R.id.ststbAchv:
                            buttonsVisibility = View.GONE;
                            break;
                    }
                } else {
                    // When no tab matches, the buttons are hidden as well.
                    buttonsVisibility = View.GONE;
                }

                act.findViewById(R.id.btns).setVisibility(buttonsVisibility);
                // Stored last so the next call can undo this tab's highlight and view.
                act.selectedRow = target;
                return;
            }
            case 2: {
                // Each activeTabs entry holds the radio button id at index 0 and the id of the
                // view to show at index 2.
                int[] foundEntry = null;
                SettingsActivity act = (SettingsActivity) this.activity;
                int[][] tabs = act.activeTabs;
                int length = tabs.length;
                int i = 0;
                while (i < length) {
                    int[] entry = tabs[i];
                    if (entry[0] == checkedId) {
                        foundEntry = entry;
                        break;
                    }
                    i++;
                }
                int[] currentTab = act.selectedTabRow;
                // Entries are compared by reference, so finding the current array object again
                // redoes nothing.
                if (foundEntry != currentTab) {
                    if (currentTab != null) {
                        ((RadioButton) rg.findViewById(currentTab[0])).setChecked(false);
                        View btn = act.findViewById(act.selectedTabRow[2]);
                        btn.setVisibility(View.INVISIBLE);
                    }
                    if (foundEntry != null) {
                        ((RadioButton) rg.findViewById(foundEntry[0])).setChecked(true);
                        View btn = act.findViewById(foundEntry[2]);
                        btn.setVisibility(View.VISIBLE);
                        // A focus target stored on the activity gets focus once, after a tab is
                        // shown, and is then cleared so later tab changes do not move focus again.
                        View focus = act.focusedView;
                        if (focus != null) {
                            focus.requestFocus();
                            act.focusedView = null;
                        }
                    }
                    // A null here, from an id with no entry, leaves no tab selected.
                    act.selectedTabRow = foundEntry;
                }
                return;
            }
            default: {
                int[][] tabModel;
                int[] foundEntry = null;
                TweaksActivity act = (TweaksActivity) activity;
                // Same steps as the settings branch, but the entry table depends on useSimpleTabs
                // and the current entry is kept in checkedTabEntry.
                if (act.useSimpleTabs) {
                    tabModel = TweaksActivity.tabsSimple;
                } else {
                    tabModel = TweaksActivity.tabsFull;
                }
                int length = tabModel.length;
                int i = 0;
                while (i < length) {
                    int[] entry = tabModel[i];
                    if (entry[0] == checkedId) {
                        foundEntry = entry;
                        break;
                    }
                    i++;
                }
                int[] currentTab = act.checkedTabEntry;
                if (foundEntry != currentTab) {
                    if (currentTab != null) {
                        ((RadioButton) rg.findViewById(currentTab[0])).setChecked(false);
                        View btn = act.findViewById(act.checkedTabEntry[2]);
                        btn.setVisibility(View.INVISIBLE);
                    }
                    if (foundEntry != null) {
                        ((RadioButton) rg.findViewById(foundEntry[0])).setChecked(true);
                        View btn = act.findViewById(foundEntry[2]);
                        btn.setVisibility(View.VISIBLE);
                        View focus = act.focusedView;
                        if (focus != null) {
                            focus.requestFocus();
                            act.focusedView = null;
                        }
                    }
                    act.checkedTabEntry = foundEntry;
                }
                return;
            }
        }
    }
}
