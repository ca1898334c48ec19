/*
 * Tests how a saved network game is restored and resumed through RestoreNetActivity. The first
 * test builds a GameActivity whose seat 1 is remote and saves it as G1.sav. It then opens that
 * save from the main menu and checks that apply refuses the remote seat. Once the seat is changed,
 * apply resumes the game. The second test installs the package com.calnozo.kingsolo.net, saves a
 * game and picks remote for a seat. It then checks what the save holds after apply.
 */
package com.calnozo.kingsolo.start;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import app.game.toast.StyledToast;
import app.game2.GameState;
import app.restore.SaveManager;
import app.restore2.PlayerConfig;

import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.hand.PlayerType;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric runs the activities and the main looper in this process, so each click and each
 * posted task runs only when the test idles the looper.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreNetActivityTest {

    /** A save with a remote seat opens from the menu in RestoreNetActivity; apply refuses a remote seat without the companion, and resumes once it is re-seated. */
    @Test
    public void networkSaveIsReseatedAndResumed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayerConfig config = new PlayerConfig(app.getResources());
        config.leftType.setIntValue(3);  // seat 1 is remote
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // The whole config is serialized into the byte array that goes out as the RubberConf
        // extra, next to three player names.
        config.writeTo(out);
        out.close();
        Intent network = new Intent(app, GameActivity.class)
                .putExtra("com.calnozo.kingsolo.common.PlayerName", new String[] {"Ann", "Bob", "Cid"})
                .putExtra("com.calnozo.kingsolo.common.RubberConf", bytes.toByteArray());
        // Only create() runs, which is enough to build the game and its state for saving; the
        // screen is never started or shown.
        GameActivity game = Robolectric.buildActivity(GameActivity.class, network).create().get();
        GameState state = game.game.state;
        // The handler for the current phase is looked up by the phase's ordinal, so the saved
        // state has a phaseHandler that matches its phase.
        state.phaseHandler = state.handlers[state.phase.ordinal()];
        new SaveManager(game).saveGame("G1.sav", state);

        MMenuActivity menu = Robolectric.buildActivity(MMenuActivity.class).setup().get();
        View saved = menu.findViewById(R.id.mmSaved);
        // The menu sets the saved-game listener only after work that posts back to the main
        // looper. This loop waits up to 200 rounds of 20 ms, idling the looper each round. If the
        // listener never appears, the click does nothing and no activity is started.
        for (int i = 0; (i < 200) && !saved.hasOnClickListeners(); ++i) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        saved.performClick();
        Intent next = shadowOf(menu).getNextStartedActivity();
        // A save with a remote seat is routed to RestoreNetActivity, not to the game.
        assertEquals(RestoreNetActivity.class.getName(), next.getComponent().getClassName());

        // setup() creates, starts and resumes the activity, so the seat rows are laid out and
        // filled from the save.
        RestoreNetActivity restore = Robolectric.buildActivity(RestoreNetActivity.class, next).setup().get();
        Spinner seat = (Spinner)((ViewGroup)restore.findViewById(RestoreNetActivity.seatRowIds[0][1])).findViewById(R.id.value);
        // The remote value 3 stored in the config is shown as spinner position 3.
        assertEquals(3, seat.getSelectedItemPosition());
        restore.findViewById(R.id.apply).performClick();
        // The refusal is a StyledToast, so its text is read from the toast's own textView.
        assertEquals(app.getString(R.string.msgStillRemote), ((StyledToast)ShadowToast.getLatestToast()).textView.getText().toString());
        assertNull(shadowOf(restore).getNextStartedActivity());

        // Position 1 is a local seat; the check below shows it is stored as AVERAGE.
        seat.setSelection(1);
        restore.findViewById(R.id.apply).performClick();
        Intent resume = shadowOf(restore).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), resume.getComponent().getClassName());
        // The resumed game is told which save to load through the FileName extra.
        assertEquals("G1.sav", resume.getStringExtra("com.calnozo.kingsolo.common.FileName"));
        assertTrue(restore.isFinishing());
        assertEquals(PlayerType.AVERAGE, new SaveManager(restore).loadGame("G1.sav", 1).players[1].playerType);
    }

    /** With the companion app there, a computer seat set to remote is saved, and the save loads back with that seat as it was. */
    @Test
    public void computerSeatSetToRemoteLoadsBack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo net = new PackageInfo();
        net.packageName = "com.calnozo.kingsolo.net";
        net.setLongVersionCode(1025);
        // With this package info installed, the package manager reports the package as present,
        // with version code 1025.
        shadowOf(app.getPackageManager()).installPackage(net);
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).create().get();
        RestoreActivityTest.save(activity, "G1.sav", "Ann", System.currentTimeMillis(), 1, PlayerType.AVERAGE);
        // The screen is opened directly with just the FileName extra, without going through the
        // menu.
        Intent intent = new Intent(app, RestoreNetActivity.class).putExtra("com.calnozo.kingsolo.common.FileName", "G1.sav");
        RestoreNetActivity restore = Robolectric.buildActivity(RestoreNetActivity.class, intent).setup().get();
        ((Spinner)((ViewGroup)restore.findViewById(RestoreNetActivity.seatRowIds[0][1])).findViewById(R.id.value)).setSelection(3);
        // After apply, seat 1 in the save still reads as AVERAGE and keeps the name Ann.
        restore.findViewById(R.id.apply).performClick();
        GameState loaded = new SaveManager(restore).loadGame("G1.sav", 1);
        assertNotNull(loaded);
        assertEquals(PlayerType.AVERAGE, loaded.players[1].playerType);
        assertEquals("Ann", loaded.players[1].score.name);
    }
}
