/*
 * Checks the score chart's running totals built from packed award and penalty entries. It also
 * checks that the chart closes on a touch or, when opened for a rubber's end, on its own.
 */
package com.calnozo.kingsolo.game;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.game.settings.TweakSet;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.hand.PlayerScore;

@RunWith(RobolectricTestRunner.class)
public class ScoreChartActivityTest {

    /**
     * ForResult marks the end-of-rubber chart; the scores travel as a serializable array extra.
     */
    private static ScoreChartActivity chart(PlayerScore[] scores, boolean forResult) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScoreChartActivity.class)
                .putExtra("com.calnozo.kingsolo.PlayerScore", scores).putExtra("com.calnozo.kingsolo.ForResult", forResult);
        return Robolectric.buildActivity(ScoreChartActivity.class, intent).setup().get();
    }

    /** Scores are packed as points << 7 | round << 3 | deal; the chart sums them deal by deal. A touch closes it. */
    @Test
    public void chartsEachPlayerThroughTheRubberAndCloses() {
        TweakSet tweaks = new TweakSet();
        PlayerScore a = new PlayerScore("A", tweaks), b = new PlayerScore("B", tweaks);
        a.getAwards().add((short) (12 << 7 | 0 << 3 | 1));
        a.getPenalties().add((short) (20 << 7 | 1 << 3 | 0));
        b.getPenalties().add((short) (200 << 7 | 7 << 3 | 2));
        PlayerScore[] scores = { a, b };
        ScoreChartActivity c = chart(scores, false);
        // Index k of each row is the total after k deals, so round r, deal d lands at r*3 + d + 1.
        // A's award of 12 at round 0, deal 1 is at index 2; its penalty of 20 at round 1, deal 0
        // is at index 4, giving 12 - 20 = -8, which lasts through index 24. B's penalty of 200 at
        // round 7, deal 2 only shows at index 24.
        int[][] totals = c.runningTotals(scores);
        assertEquals(0, totals[0][1]);
        assertEquals(12, totals[0][2]);
        assertEquals(-8, totals[0][4]);
        assertEquals(-8, totals[0][24]);
        assertEquals(0, totals[1][23]);
        assertEquals(-200, totals[1][24]);
        // played is expected to be 24, the index where the last entry lands.
        assertEquals(24, c.played);

        long t = SystemClock.uptimeMillis();
        // A single touch-down anywhere on the chart view finishes it.
        c.findViewById(R.id.chart).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(c.isFinishing());

        // at the end of a rubber it also closes by itself
        ScoreChartActivity end = chart(scores, true);
        // Advancing the main looper by 15 seconds runs the chart's own delayed close.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertTrue(end.isFinishing());
    }
}
