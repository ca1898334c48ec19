package app.game.settings;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ObjectOutputStream;

import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.game.type.GameType;

@RunWith(RobolectricTestRunner.class)
public class TweakSetTest {

    /** Tweaks.dat as the tweaks screen writes it is what a new game plays by; describe lists the changed codes. */
    @Test
    public void tweaksDatReachesTheGame() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TweakSet saved = new TweakSet();
        saved.faceUp.setValue(true);
        saved.kingsBoys.setValue(true);
        try (ObjectOutputStream out = new ObjectOutputStream(ctx.openFileOutput("Tweaks.dat", Context.MODE_PRIVATE))) {
            out.writeShort(1);
            saved.writeTo(out);
        }
        Robolectric.buildActivity(MMenuActivity.class).setup();
        GameActivity act = Robolectric.buildActivity(GameActivity.class,
                new Intent(ctx, GameActivity.class).putExtra("com.calnozo.kingsolo.common.LcsType", 0)).setup().get();
        TweakSet tweaks = act.game.state.host;
        act.game.requestStop(false);
        assertTrue(tweaks.faceUp.getBooleanValue());
        assertFalse(tweaks.cardPos.getBooleanValue());
        assertSame(GameType.boysGames, act.game.state.players[1].score.getGameTypes());
        assertEquals("R5, C1", tweaks.describe(ctx.getResources()));
        assertEquals("Standard rules", new TweakSet().describe(ctx.getResources()));
    }
}
