package com.calnozo.kingsolo.game;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import app.game.rules.Contract;
import app.game2.GameLoop;
import app.game2.GameState;
import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.game.type.GameType;
import com.calnozo.kingsolo.hand.PlayerScore;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h240dp-land-ldpi")
public class RubberTest {

    /** Starts the menu, then the game screen as the new-game screen does. */
    private static GameActivity start() {
        Robolectric.buildActivity(MMenuActivity.class).setup();
        KingSolo app = (KingSolo) RuntimeEnvironment.getApplication();
        // A value of 3 turns animations off for dealing and playing; pauses of 0 remove the waits
        // between games and tracks.
        app.settings.animDeal.setIntValue(3); // animations off, short pauses: fewer clock steps
        app.settings.animPlay.setIntValue(3);
        app.settings.pauseGame.setIntValue(0);
        app.settings.pauseTrack.setIntValue(0);
        Intent intent = new Intent(app, GameActivity.class).putExtra("com.calnozo.kingsolo.common.LcsType", 0);
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    /**
     * Runs the clock that the round thread waits on fast, and the UI tasks it posts, until the
     * condition holds or the thread ends.
     */
    private static void run(GameActivity act, java.util.function.BooleanSupplier done) throws InterruptedException {
        GameLoop loop = act.game.messageQueue;
        // The run has a 15-minute wall-clock limit; idle holds the next wall time at which the
        // main looper runs.
        long end = System.currentTimeMillis() + 900_000, idle = 0;
        while (act.game.worker.isAlive() && !done.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each pass moves the fake clock on by half a second and wakes the round thread
            // waiting on loop.messages. notifyAll needs that monitor, or it throws
            // IllegalMonitorStateException.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            synchronized (loop.messages) {
                loop.messages.notifyAll();
            }
            // The main looper runs at most once every 25 ms of wall time, so the round thread gets
            // most of the passes.
            if (System.currentTimeMillis() > idle) {
                ShadowLooper.idleMainLooper();
                idle = System.currentTimeMillis() + 25;
            }
            Thread.sleep(1);
        }
        // Runs the last tasks the thread posted before it ended.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void computerSeatsPlayAWholeRubber() throws Exception {
        GameActivity act = start();
        GameState game = act.game.state;
        assertEquals("demo: nothing saved, all seats computer", 3, game.gameMode);
        run(act, () -> false);
        assertFalse("the rubber ended", act.game.worker.isAlive());
        assertTrue(act.isFinishing());
        assertFalse(act.app.hasInsideGame);
        // Dealer seat 2 (the setup's default) deals first, the seat after the dealer chooses, and
        // the deal passes on: seat i chooses deal i of each of the eight rounds, each game once.
        int[] sums = new int[24], expected = new int[24];
        // Deals are counted as 24 = 8 rounds × 3 deals, and each has index round * 3 + deal.
        for (int seat = 0; seat < 3; seat++) {
            PlayerScore score = game.players[seat].score;
            assertTrue(score.getUnplayedGames().isEmpty());
            Set<Integer> codes = new HashSet<>();
            for (Object o : score.getPlayedGames().entrySet()) {
                java.util.Map.Entry<GameType, Byte> e = (java.util.Map.Entry<GameType, Byte>) o;
                // A code packs round << 3 | seat. For example, code 26 means round 3, seat 2,
                // index 11.
                int code = e.getValue();
                assertEquals(seat, code & 7);
                codes.add(code);
                Contract c = e.getKey().createRule(game.host);
                // The expected total for a deal is |trump| × points of the game chosen there.
                expected[(code >> 3) * 3 + (code & 7)] = Math.abs(c.trump) * c.points;
            }
            // Eight distinct codes mean one game in each round.
            assertEquals(8, codes.size());
            // An entry packs points << 7 | round << 3 | deal; masking with 0x7f drops the points
            // before the shift. For example, 12 << 7 | 2 << 3 | 1 adds 12 to index 7.
            for (LinkedList<Short> list : new LinkedList[] { score.getAwards(), score.getPenalties() })
                for (short entry : list)
                    sums[((entry & 0x7f) >> 3) * 3 + (entry & 7)] += entry >> 7;
        }
        // Every deal was scored: the units of all its points went to the players who took them.
        for (int deal = 0; deal < 24; deal++)
            assertEquals("deal " + deal, expected[deal], sums[deal]);
    }
}
