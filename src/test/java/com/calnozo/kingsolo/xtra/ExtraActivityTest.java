/*
 * Drives ExtraActivity, the card game, through its phase numbers while its worker threads run. The
 * first test plays one hand through the buttons, from phase 1 through 2 and 4 to the revealed
 * phase 7. It checks stake input and the sign of the award, and that a pause and resume redraws
 * the cards. The second test seeds a finished fifth hand, lets the activity be torn down and
 * rebuilt, and checks the restored fields. It then checks that apply folds the series into the
 * totals and that confirming clear zeroes them.
 */
package com.calnozo.kingsolo.xtra;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.data.PlayingCard;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Everything runs on Robolectric's main looper, which advances only when a test idles it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtraActivityTest {

    /** Runs the UI thread while the game's worker threads go on, until the phase is reached. */
    static void awaitPhase(ExtraActivity a, int phase) throws InterruptedException {
        // Each round sleeps 25 ms so the worker threads can run, then advances the looper clock
        // 100 ms so delayed posts fire. It gives up after 800 rounds, about 20 s of real time.
        for (int i = 0; (a.phase != phase) && (i < 800); ++i) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // On a time-out this fails and reports the phase actually reached.
        assertEquals(phase, a.phase);
    }

    static View button(ExtraActivity a, int group, int id) {
        // Ids such as apply occur in several button groups (btns, dtls). Searching inside the
        // given group picks the right button, where the activity-wide lookup would find only the
        // first.
        return ((ViewGroup)a.findViewById(group)).findViewById(id);
    }

    /** Deal, choose a row and a stake (refused unless a positive number), reveal and score; a pause keeps the results shown. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void handIsDealtChosenAndScored() throws InterruptedException {
        ActivityController<ExtraActivity> c = Robolectric.buildActivity(ExtraActivity.class).setup();
        ExtraActivity a = c.get();
        // A new activity with no saved state starts in phase 1.
        assertEquals(1, a.phase);
        button(a, R.id.btns, R.id.apply).performClick();
        awaitPhase(a, 2);
        button(a, R.id.btns, R.id.apply).performClick();
        awaitPhase(a, 4);
        for (PlayingCard[] row : a.tableCards) for (PlayingCard card : row) assertNotNull(card);
        // Clicking the second row's content makes it the leader, index 1.
        button(a, R.id.row2, R.id.content).performClick();
        assertEquals(1, a.leaderIndex);
        EditText stake = (EditText)a.findViewById(R.id.btVal);
        // An empty stake and a zero stake are both refused: the phase stays 4 and the stake keeps
        // its previous value, 10.
        for (String refused : new String[] {"", "0"}) {
            stake.setText(refused);
            button(a, R.id.dtls, R.id.apply).performClick();
            assertEquals(4, a.phase);
            assertEquals(10, a.stake);
        }
        stake.setText("25");
        button(a, R.id.dtls, R.id.apply).performClick();
        awaitPhase(a, 7);
        // With stake 25 and leader row 1, the award is +25 if row 1 wins, −25 if row 0 wins, and 0
        // on a tie (winnerIndex −1).
        int award = (a.winnerIndex < 0) ? 0 : ((a.winnerIndex == 1) ? 25 : -25);
        assertEquals(award, a.lastAward);
        // This is the first hand of the series, so the series score equals this hand's award.
        assertEquals(award, a.seriesScore);
        assertNotNull(a.results[0]);
        // The pause and resume make the board redraw from the activity's state.
        c.pause().resume();
        com.calnozo.common.widget.PCBoardView board = a.cardBoards[0];
        int x = (int) a.startX + a.cardWidth / 2, y = (int) a.startY + a.cardHeight / 2;
        Bitmap face = a.cardBitmap(a.tableCards[0][0]);
        // The pixel at the first card's centre in the board's front buffer must match the face
        // bitmap's centre, so the card is drawn face up. NATIVE graphics mode is needed for
        // bitmaps to hold real pixels.
        assertEquals(face.getPixel(face.getWidth() / 2, face.getHeight() / 2), board.buffers[board.frontIndex].getPixel(x, y));
        assertEquals(View.VISIBLE, a.cardGroups[0].findViewById(R.id.descr).getVisibility());
    }

    /** Pokobet.dat keeps phase, options, scores and cards; the fifth hand adds the series to the total; clear zeroes it. */
    @Test
    public void savedSeriesIsRestoredFinishedAndCleared() {
        ActivityController<ExtraActivity> first = Robolectric.buildActivity(ExtraActivity.class).setup();
        ExtraActivity a = first.get();
        // One pair of rank 3 on row 0, against high cards only on row 1.
        PlayingCard[] pair = {PlayingCard.of(0, 3), PlayingCard.of(1, 3), PlayingCard.of(0, 7), PlayingCard.of(1, 5), PlayingCard.of(2, 0)};
        PlayingCard[] high = {PlayingCard.of(2, 7), PlayingCard.of(3, 5), PlayingCard.of(2, 4), PlayingCard.of(3, 1), PlayingCard.of(0, 0)};
        a.tableCards = new PlayingCard[][] {pair, high};
        a.phase = 7;
        a.faceUp = a.takesAll = true;
        a.leaderIndex = 0;
        a.stake = 25;
        a.lastAward = a.seriesScore = 25;
        // handIndex counts from 0, so 4 is the fifth hand.
        a.handIndex = 4;
        a.gamesWon = 2;
        a.totalScore = 40;
        // Tearing the activity down lets it write its state, which b reads back during setup.
        first.pause().stop().destroy();

        ExtraActivity b = Robolectric.buildActivity(ExtraActivity.class).setup().get();
        assertEquals(7, b.phase);
        // Options that were never set come back false.
        assertTrue(b.faceUp && b.takesAll && !b.passBidding && !b.cardPosition);
        assertArrayEquals(pair, b.tableCards[0]);
        assertArrayEquals(high, b.tableCards[1]);
        // results was never set on a, so the restored activity re-evaluates the cards: one pair is
        // type 9 and beats row 1.
        assertEquals(9, b.results[0].type);
        assertEquals(0, b.winnerIndex);
        assertEquals(25, b.seriesScore);
        assertEquals(4, b.handIndex);
        assertEquals(2, b.gamesWon);

        // Apply at phase 7 after the fifth hand adds the series to the total (40 + 25 = 65),
        // counts one more game won (2 to 3), and resets the hand index and series score.
        button(b, R.id.btns, R.id.apply).performClick();
        assertEquals(1, b.phase);
        assertEquals(0, b.handIndex);
        assertEquals(0, b.seriesScore);
        assertEquals(3, b.gamesWon);
        assertEquals(65, b.totalScore);

        button(b, R.id.btns, R.id.clear).performClick();
        // While the confirmation dialog is shown, the activity reports itself as paused.
        assertTrue(b.isPaused());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the dialog button, after which both totals are zero and
        // the pause is lifted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, b.gamesWon);
        assertEquals(0, b.totalScore);
        assertFalse(b.isPaused());
    }
}
