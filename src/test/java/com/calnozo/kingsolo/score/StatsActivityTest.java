/*
 * Robolectric tests of the statistics screen: the summary tabs, the achievements list and its
 * details screen, the top-score list with its chart and delete, the clear button, and the outcome
 * shown after a rubber. Each test writes data through the program's own stores (Statistics,
 * ScoreTable, AchievManager) before calling open, since the screen reads them when it is created.
 * open builds the screen with or without outcome extras and runs the looper; click presses a
 * button in the latest dialog and runs the looper again so the button's work is done. GamesTabTest
 * reuses app, open, recordScore and click.
 */
package com.calnozo.kingsolo.score;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.game.settings.TweakSet;
import app.scoring.AchievManager;
import app.scoring.Achiev;
import app.scoring.Outcome;
import app.scoring.ScoreEntry;
import app.scoring.ScoreTable;
import app.scoring.StatKind;
import app.scoring.Statistics;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.ScoreChartActivity;
import com.calnozo.kingsolo.hand.PlayerScore;

@RunWith(RobolectricTestRunner.class)
public class StatsActivityTest {

    static KingSolo app() {
        // Cast to KingSolo to reach the app's achievements and settings.
        return (KingSolo) RuntimeEnvironment.getApplication();
    }

    /** As the menu opens it (no extras), or as RoundEndTask does after a rubber (outcome extras). */
    static StatsActivity open(Intent extras) {
        Intent intent = new Intent(app(), StatsActivity.class);
        // Null extras give the plain intent the menu sends; otherwise the outcome extras are
        // copied in.
        if (extras != null) intent.putExtras(extras);
        StatsActivity a = Robolectric.buildActivity(StatsActivity.class, intent).setup().get();
        // Runs work posted during setup so views are filled before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static String text(View parent, int rowId, int id) {
        // Finds a row, then a child in it; View.findViewById also matches the view itself, so
        // passing the same id twice reads a view that is the row.
        return ((TextView) parent.findViewById(rowId).findViewById(id)).getText().toString();
    }

    /** A top score for a skill as RoundEndTask enters it. */
    static void recordScore(int skill, int balance) {
        // One table per skill; the delete test later checks that the file Scores2.dat or
        // Scores6.dat is gone.
        ScoreTable tab = new ScoreTable(app(), skill);
        ScoreEntry entry = new ScoreEntry();
        entry.values.put("HI", (short) 0);
        TweakSet tweaks = new TweakSet();
        // Three player scores, which the chart test reads back as an array of length 3.
        entry.values.put("SC", new PlayerScore[] {new PlayerScore("A", tweaks), new PlayerScore("B", tweaks), new PlayerScore("C", tweaks)});
        // BL is the number the scores list shows for the entry, and what GamesTabTest adds up: 80
        // + 40 = 120.
        entry.values.put("BL", balance);
        entry.values.put("ST", 1000L);
        entry.values.put("SW", System.currentTimeMillis());
        entry.values.put("TT", "Rubber");
        entry.values.put("TW", "");
        tab.entries.add(entry);
        // A failed save would leave nothing for the screen to list.
        assertTrue(tab.save());
    }

    static void click(int which) {
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        dlg.getButton(which).performClick();
        // Runs what the button's handler posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Statistics saved through Statistics show in the two summary tabs (landscape), with derived balance and ratio. */
    @Test
    public void summaryTabsShowRecordedStatistics() {
        // Set before the activity is built, so its layout is inflated for landscape.
        RuntimeEnvironment.setQualifiers("+land");
        Statistics st = new Statistics();
        st.add(StatKind.Games, 2);
        st.add(StatKind.Award, 120);
        st.add(StatKind.Penalty, 40);
        st.add(StatKind.LastRes, 30);
        st.add(StatKind.SkillValue, 6);
        // Saved to storage, since the screen loads statistics itself rather than taking this
        // object.
        assertTrue(st.save(app()));

        StatsActivity a = open(null);
        View root = a.findViewById(R.id.root);
        assertEquals("2", text(root, R.id.stsGameCnt, R.id.value));
        assertEquals("120", text(root, R.id.stsAward, R.id.value));
        assertEquals("40", text(root, R.id.stsPenlty, R.id.value));
        // Derived, not stored: Award 120 minus Penalty 40 gives 80, shown with an explicit plus
        // sign.
        assertEquals("+80", text(root, R.id.stsBalance, R.id.value));
        assertEquals("+30", text(root, R.id.stsLastRes, R.id.value));
        assertEquals("6", text(root, R.id.stsSklValue, R.id.value));
        // For these inputs the ratio row reads 75.
        assertEquals("75", text(root, R.id.stsSklRatio, R.id.value));
        assertEquals(View.VISIBLE, a.findViewById(R.id.stsSmry1).getVisibility());
        a.findViewById(R.id.ststbSmry2).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.stsSmry2).getVisibility());
        // The hidden tab stays INVISIBLE, not GONE, so it keeps its space.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.stsSmry1).getVisibility());
        // the balance drives the Genius achievement
        assertEquals(80, a.achievementStore.getRecord(Achiev.Genius).progress);
    }

    /** Achievements unlock (ACHV_MODIFIED), persist through the cipher, list with progress and open their details. */
    @Test
    public void achievementsListOpensDetails() {
        AchievManager m = app().achievements;
        // The test pins the values addProgress returns for these two achievements.
        assertEquals(3, m.addProgress(1, Achiev.Spider));
        assertEquals(2, m.addProgress(150, Achiev.Enthus));
        assertTrue(m.save());
        boolean sent = false;
        for (Intent i : shadowOf(app()).getBroadcastIntents())
            sent |= "com.calnozo.kingsolo.action.ACHV_MODIFIED".equals(i.getAction());
        assertTrue(sent);
        // A fresh AchievManager reads 150 back, so the value came from storage and not from
        // memory.
        assertEquals(150, new AchievManager(app(), app().settings).getRecord(Achiev.Enthus).progress);

        StatsActivity a = open(null);
        a.findViewById(R.id.ststbAchv).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.stsAchv).getVisibility());
        ListView list = (ListView) a.findViewById(R.id.lsta);
        // recorded ones first (Enthus, Spider), then every other public achievement
        assertEquals(Achiev.firstSecret, list.getAdapter().getCount());
        View enthus = list.getAdapter().getView(0, null, list);
        assertEquals(a.getString(R.string.nmEnthus), text(enthus, R.id.value, R.id.value));
        // 150 shown as 50.0% means this achievement's target is 300.
        assertEquals("150 (50.0%)", text(enthus, R.id.dtls, R.id.dtls));
        View spider = list.getAdapter().getView(1, null, list);
        assertEquals(a.getString(R.string.nmSpider), text(spider, R.id.value, R.id.value));

        // Position 1 is Spider, as checked above; the click starts the details screen.
        list.performItemClick(spider, 1, 1);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(AchievDtlsActivity.class.getName(), next.getComponent().getClassName());
        AchievDtlsActivity d = Robolectric.buildActivity(AchievDtlsActivity.class, next).setup().get();
        View root = d.findViewById(R.id.root);
        assertEquals(a.getString(R.string.nmSpider), text(root, R.id.label, R.id.label));
        assertEquals(a.getString(R.string.dsSpider), text(root, R.id.descr, R.id.descr));
        // Reached: 1 of 1, hence 100.0%, with the saved marker visible.
        assertEquals("1 / 1 (100.0%)", text(root, R.id.value, R.id.value));
        assertEquals(View.VISIBLE, d.findViewById(R.id.saved).getVisibility());
        assertEquals(a.getString(R.string.ttlAchieve), text(root, R.id.title, R.id.title));
        // The same intent with Enthus, which is at 150 of 300, so it is not reached and the title
        // changes.
        next = new Intent(next).putExtra(AchievDtlsActivity.EXTRA_ACHIEVEMENT, Achiev.Enthus);
        View unreached = Robolectric.buildActivity(AchievDtlsActivity.class, next).setup().get().findViewById(R.id.root);
        assertEquals(a.getString(R.string.stsTabAchv), text(unreached, R.id.title, R.id.title));
    }

    /** A recorded top score shows in the scores tab, opens its chart, and a long press deletes it; a skill's last score gone, another skill's show. */
    @Test
    public void topScoreShowsOpensChartAndDeletes() {
        recordScore(2, 40);
        // Two skills with scores, 2 and 6, so deleting one still leaves the other.
        recordScore(6, 80);
        StatsActivity a = open(null);
        a.findViewById(R.id.ststbScrs).performClick();
        ListView list = (ListView) a.findViewById(R.id.list);
        // Skill 2 is selected at first.
        assertEquals(2, a.selectedScore);
        // The long-click listener is called directly and returns true for a handled press; a
        // dialog asks to confirm.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 1));
        click(DialogInterface.BUTTON_POSITIVE);
        // Deleting the only entry for skill 2 removes its file.
        assertFalse(app().getFileStreamPath("Scores2.dat").exists());
        assertEquals(6, a.selectedScore);
        // Selection moves to skill 6, the only skill option left.
        assertEquals(1, a.skillOptions.size());
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("80", text(row, R.id.row2, R.id.value));

        list.performItemClick(row, 0, 1);
        Intent chart = shadowOf(a).getNextStartedActivity();
        assertEquals(ScoreChartActivity.class.getName(), chart.getComponent().getClassName());
        // The chart gets the entry's three player scores as a serializable array extra.
        assertEquals(3, ((PlayerScore[]) chart.getSerializableExtra("com.calnozo.kingsolo.PlayerScore")).length);

        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 1));
        click(DialogInterface.BUTTON_POSITIVE);
        assertFalse(app().getFileStreamPath("Scores6.dat").exists());
        // With no score left the scores tab button is hidden.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.ststbScrs).getVisibility());
    }

    /** Clear asks first: "no" keeps the statistics, "yes" wipes and saves them and closes the screen. */
    @Test
    public void clearStatisticsAfterConfirmation() {
        Statistics st = new Statistics();
        st.add(StatKind.Games, 3);
        assertTrue(st.save(app()));
        StatsActivity a = open(null);

        a.findViewById(R.id.clear).performClick();
        click(DialogInterface.BUTTON_NEGATIVE);
        // load reads the stored statistics back, so the 3 proves "no" left storage alone.
        st.load(app());
        assertEquals(3, st.get(StatKind.Games));

        a.findViewById(R.id.clear).performClick();
        click(DialogInterface.BUTTON_POSITIVE);
        st.load(app());
        assertEquals(0, st.get(StatKind.Games));
        // "Yes" both zeroes the stored counts and refreshes the shown row.
        assertEquals("0", text(a.findViewById(R.id.root), R.id.stsGameCnt, R.id.value));
        // The screen finishes after a delay, so the clock is advanced two seconds before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(a.isFinishing());
    }

    /** After a rubber: the outcome text and sound from RoundEndTask's extras, the scores tab, no delete, a touch closes. */
    @Test
    public void outcomeAfterRubberShowsTextAndSound() {
        recordScore(4, 80);
        // These are the extras RoundEndTask sends: last score 80 at skill 4, a TOP outcome, place
        // 0.
        Intent extras = new Intent()
                .putExtra("com.calnozo.kingsolo.LastScore", 80)
                .putExtra("com.calnozo.kingsolo.SkillValue", 4)
                .putExtra("com.calnozo.kingsolo.RubberOutcome", Outcome.TOP)
                .putExtra("com.calnozo.kingsolo.ScorePlace", 0);
        StatsActivity a = open(extras);
        TextView msg = (TextView) a.findViewById(R.id.message);
        assertEquals(View.VISIBLE, msg.getVisibility());
        assertEquals(a.getString(R.string.otcmTop), msg.getText().toString());
        // Clear is GONE, not just hidden, in the after-rubber view.
        assertEquals(View.GONE, a.findViewById(R.id.clear).getVisibility());
        // The TOP outcome puts its sound first in the loader's resource list.
        assertEquals(R.raw.top, a.soundPlayer.loader.resIds[0]);
        assertEquals(View.VISIBLE, a.findViewById(R.id.stsScrs).getVisibility());
        // No long-click listener, so scores cannot be deleted from this view.
        assertNull(((ListView) a.findViewById(R.id.list)).getOnItemLongClickListener());

        // A single ACTION_DOWN at (0, 0) is enough to close the screen.
        a.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertTrue(a.isFinishing());
    }
}
