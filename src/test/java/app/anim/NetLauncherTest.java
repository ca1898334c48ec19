/*
 * Opens the main menu without the companion network app and taps its network item. The test checks
 * that an install dialog appears instead of a new activity, and that the dialog closes on its own
 * after ten seconds.
 */
package app.anim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NetLauncherTest {

    /** Without the companion app the network item shows the install dialog, which closes after 10 s. */
    @Test
    public void networkItemWithoutCompanionShowsInstallDialog() throws InterruptedException {
        MMenuActivity menu = Robolectric.buildActivity(MMenuActivity.class).setup().get();
        View item = menu.findViewById(R.id.mmConn);
        // The click listener is attached later, so the test polls up to 200 times, about four
        // seconds, idling the main looper on each pass.
        for (int i = 0; (i < 200) && !item.hasOnClickListeners(); ++i) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(menu).getNextStartedActivity());
        // Running the looper ten seconds ahead fires the dialog's delayed dismissal.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(dialog.isShowing());
    }
}
