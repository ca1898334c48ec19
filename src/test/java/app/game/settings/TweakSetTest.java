package app.game.settings;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.config.TweaksActivity;

@RunWith(RobolectricTestRunner.class)
public class TweakSetTest {

    /** Tweaks changed on the tweaks screen are saved in Tweaks.dat, load back, and describe lists their codes. */
    @Test
    public void tweaksRoundTripThroughTweaksDat() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("Standard rules", TweakSet.load(ctx).describe(ctx.getResources()));
        Robolectric.buildActivity(MMenuActivity.class).setup();
        TweaksActivity screen = Robolectric.buildActivity(TweaksActivity.class).setup().get();
        ((CheckBox) screen.findViewById(R.id.twkFaceUp)).performClick();
        ((CheckBox) screen.findViewById(R.id.twkKingsBoys)).performClick();
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TweakSet tweaks = TweakSet.load(ctx);
        assertTrue(tweaks.faceUp.getBooleanValue());
        assertTrue(tweaks.kingsBoys.getBooleanValue());
        assertFalse(tweaks.cardPos.getBooleanValue());
        assertEquals("R5, C1", tweaks.describe(ctx.getResources()));
    }
}
