package app.anim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.game.settings.Settings;

import com.calnozo.kingsolo.KingSolo;

@RunWith(RobolectricTestRunner.class)
public class ReviewPromptTest {

    /** Runs maybeShowReview on a worker, as the end of a rubber does, while the UI thread serves it. */
    static void endOfRubber(ReviewPrompt prompt) throws InterruptedException {
        // maybeShowReview runs off the main thread and waits on work posted to the main looper.
        // The test therefore serves that looper from here.
        Thread t = new Thread(prompt::maybeShowReview);
        t.start();
        // This allows at most 200 rounds of idle plus a 25 ms join, about 5 s, before treating the
        // call as hung.
        for (int i = 0; i < 200 && t.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            t.join(25);
        }
        assertFalse("the end of the rubber hangs", t.isAlive());
    }

    /** Wins are counted; from the fifth the in-app review runs and ends in the code's answer for a missing Play Store. */
    @Test
    public void reviewAfterFiveWinsEndsWithoutStore() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Settings settings = ((KingSolo) activity.getApplication()).settings;
        ReviewPrompt prompt = new ReviewPrompt(activity, settings);
        // The first four ends only count wins, one per rubber.
        for (int i = 1; i <= 4; i++) {
            endOfRubber(prompt);
            assertEquals((long) i, settings.winGame.value);
        }
        // fifth: the review request fails (no store), so nothing is marked as reviewed
        endOfRubber(prompt);
        assertEquals(5L, settings.winGame.value);
        assertNotEquals(2115, settings.winValue.getIntValue());
        // Reloading settings shows the count was saved, not only held in memory.
        assertEquals(5L, Settings.load((KingSolo) activity.getApplication()).winGame.value);
    }
}
