/*
 * Drives the statistics screen's Play Games tab through sign-in, sync and the Play Games screens
 * under Robolectric. Scores and achievement progress are written first through StatsActivityTest's
 * helpers, because the screen reads them when it opens. After each click that starts background
 * work, settle runs the main looper and waits on the activity's worker thread until none is left,
 * so the asserts see the finished UI. The steps must run in order: sync and the two Play Games
 * buttons need the sign-in that Retry completes.
 */
package com.calnozo.kingsolo.score;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import app.scoring.Achiev;

import com.calnozo.kingsolo.R;

@RunWith(RobolectricTestRunner.class)
public class GamesTabTest {

    /** Lets the worker threads and the UI thread they post to run out. */
    static void settle(StatsActivity a) throws InterruptedException {
        // Up to 50 rounds: each advances the main looper by one second, so posted UI work runs,
        // then joins the current worker for up to five seconds; a worker may post work that starts
        // another one, so the loop only stops once the field reads null.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Copied into a local so the null check and the join use the same thread even if the
            // field changes in between.
            Thread w = a.worker;
            if (w == null) return;
            w.join(5000);
        }
        // 50 rounds with a worker still set means the background work never ended.
        fail("worker still running");
    }

    /**
     * The all-time scores block holds one row each for the own score, the global score and the
     * rank; rowId picks the row and the value view inside it holds the text.
     */
    static String rank(StatsActivity a, int rowId) {
        return ((TextView) a.findViewById(R.id.gmsScrAllTime).findViewById(rowId).findViewById(R.id.value)).getText().toString();
    }

    /** Sign in, show the player, submit the top-five total, upload unlocked achievements, show the ranks. */
    @Test
    public void signInSyncAndRanks() throws Exception {
        // Two skill-4 scores, 80 and 40, so the total submitted by sync is 80 + 40 = 120.
        StatsActivityTest.recordScore(4, 80);
        StatsActivityTest.recordScore(4, 40);
        // Saved before the screen opens so the unlocked Spider is there for sync to upload.
        StatsActivityTest.app().achievements.addProgress(1, Achiev.Spider);
        StatsActivityTest.app().achievements.save();
        StatsActivity a = StatsActivityTest.open(null);
        a.findViewById(R.id.ststbGms).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.gmsDisc).getVisibility());

        // the first attempt after the SDK starts does not prompt: it fails, and Retry signs in
        a.findViewById(R.id.gmsLogin).performClick();
        // Idle so the failure dialog, shown through the looper, exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.ttlGMSConnFailed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The positive button is Retry; settle then waits for the sign-in work to finish.
        StatsActivityTest.click(DialogInterface.BUTTON_POSITIVE);
        settle(a);
        assertEquals(3, a.signInState.status);
        assertEquals(View.VISIBLE, a.findViewById(R.id.gmsData).getVisibility());
        assertEquals("Local player", ((TextView) a.findViewById(R.id.app_dtls)).getText().toString());
        // Until a sync, the own score row shows the unavailable text, not a number.
        assertEquals(a.getString(R.string.gmsUnav), rank(a, R.id.gmsScrOwn));
        assertTrue(a.signedIn);

        // sync: submits 80 + 40, reloads the ranks, then merges the achievements
        a.findViewById(R.id.gmsSynch).performClick();
        settle(a);
        // Own and global score both read 120, and rank 1, as the only score submitted.
        assertEquals("120", rank(a, R.id.gmsScrOwn));
        assertEquals("120", rank(a, R.id.gmsScrGbl));
        assertEquals("1", rank(a, R.id.gmsScrRank));
        assertFalse(a.needsSync);
        // Reads the achievements back from the Play Games client with a forced reload, so the
        // check sees what sync uploaded, not the screen's copy.
        Task<com.google.android.gms.games.AnnotatedData<AchievementBuffer>> loaded = PlayGames.getAchievementsClient(a).load(true);
        boolean spider = false;
        for (Achievement ach : loaded.getResult().get())
            spider |= Achiev.Spider.token.equals(ach.getAchievementId()) && ach.getState() == Achievement.STATE_UNLOCKED;
        assertTrue(spider);

        // the Play Games screens: started for a result, but no activity answers their intents
        ShadowActivity sa = shadowOf(a);
        a.findViewById(R.id.gmsAchv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Started-for-result intents come off a queue in order, so each is taken right after its
        // own click.
        ShadowActivity.IntentForResult achv = sa.getNextStartedActivityForResult();
        a.findViewById(R.id.gmsScrs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult board = sa.getNextStartedActivityForResult();
        assertEquals(10003, achv.requestCode);
        assertEquals(10002, board.requestCode);
        // No activity resolves the intent, so the screen only starts it and waits for a result.
        assertNull(a.getPackageManager().resolveActivity(achv.intent, 0));
        // a sign-out there returns RESULT_RECONNECT_REQUIRED
        sa.receiveResult(achv.intent, 10001, null);
        // The disconnected panel shows again after that result.
        assertEquals(View.VISIBLE, a.findViewById(R.id.gmsDisc).getVisibility());
    }
}
