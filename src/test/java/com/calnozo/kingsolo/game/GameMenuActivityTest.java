/*
 * Checks that the in-game menu builds its buttons from the boolean extras of the intent that
 * starts it. It also checks that the menu follows the voice-stream state from app broadcasts and
 * finishes with the chosen item's code. menu() starts each screen from a fresh intent carrying
 * only the given extras, so no other flag is present.
 */
package com.calnozo.kingsolo.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import com.calnozo.kingsolo.R;

@RunWith(RobolectricTestRunner.class)
public class GameMenuActivityTest {

    /**
     * Copies the extras into an explicit intent and takes the activity through create, start and
     * resume.
     */
    private static ActivityController<GameMenuActivity> menu(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameMenuActivity.class).putExtras(extras);
        return Robolectric.buildActivity(GameMenuActivity.class, intent).setup();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    /** The game's flags choose the buttons; a button ends the menu with its item; the voice button follows the broadcasts. */
    @Test
    public void buttonsFollowTheFlagsAndAnswerTheirItem() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<GameMenuActivity> c = menu(new Intent().putExtra("com.calnozo.kingsolo.PrevTricks", true)
                .putExtra("com.calnozo.kingsolo.CanVoiceStream", true));
        GameMenuActivity m = c.get();
        assertEquals(View.VISIBLE, shown(m, R.id.gmPrevTrk));
        // Save and send-text have no flag in this intent, so their buttons are GONE.
        assertEquals(View.GONE, shown(m, R.id.gmSave));
        assertEquals(View.GONE, shown(m, R.id.gmSndTxt));
        // Resuming the menu sends GMENU_RESUMED through the application, where Robolectric records
        // it.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.calnozo.kingsolo.action.GMENU_RESUMED".equals(i.getAction())));

        View speak = m.findViewById(R.id.gmSpeak);
        // The speak button stays disabled until a VOICE_STREAM_ENABLED broadcast reports streaming
        // as available; VOICE_STREAM_ON then marks it selected.
        assertFalse(speak.isEnabled());
        app.sendBroadcast(new Intent("com.calnozo.kingsolo.action.VOICE_STREAM_ENABLED").setPackage(app.getPackageName())
                .putExtra("com.calnozo.kingsolo.VoiceStreamEnabled", true));
        app.sendBroadcast(new Intent("com.calnozo.kingsolo.action.VOICE_STREAM_ON").setPackage(app.getPackageName())
                .putExtra("com.calnozo.kingsolo.IsVoiceStreaming", true));
        // Broadcasts reach the registered receivers through the main looper, so it is idled before
        // the checks.
        ShadowLooper.idleMainLooper();
        assertTrue(speak.isEnabled());
        assertTrue(speak.isSelected());

        m.findViewById(R.id.gmPrevTrk).performClick();
        assertTrue(m.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        // The previous-trick button answers with ItmCmd 2; -1 is only the fallback for a missing
        // extra.
        assertEquals(2, shadowOf(m).getResultIntent().getIntExtra("com.calnozo.kingsolo.ItmCmd", -1));

        // the mini-game's menu: only what the mini-game uses
        GameMenuActivity x = menu(new Intent().putExtra("com.calnozo.kingsolo.Extra", true)).get();
        assertEquals(View.VISIBLE, shown(x, R.id.mmStngs));
        assertEquals(View.VISIBLE, shown(x, R.id.gmNextTrk));
        assertEquals(View.GONE, shown(x, R.id.gmChart));
        assertEquals(View.GONE, shown(x, R.id.mmInfo));
    }
}
