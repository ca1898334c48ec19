/*
 * Checks that a game started by the companion app reaches a remote seat through the game service.
 * The test installs a fake companion package and routes binding for its GameService component to a
 * Robolectric-built service. It serialises a player config with seat 1 set to remote and launches
 * GameActivity with names and that config as extras. Finally it checks the service's first
 * received message, the client's readiness, and that a move sent from the service waits at the
 * remote player.
 */
package app.game.log;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import app.restore2.PlayerConfig;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.net.gameserv.GameService;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VoiceClientTest {

    /** Started by the companion app, the game screen binds to its game service, connects, and takes a remote seat's moves. */
    @Test
    public void gameScreenConnectsAndTakesRemoteMoves() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo companion = new PackageInfo();
        companion.packageName = "com.calnozo.kingsolo.net";
        companion.versionCode = 1025;
        shadowOf(app.getPackageManager()).installPackage(companion);
        ((KingSolo)app).netLauncher.findNetPackage();
        GameService service = Robolectric.setupService(GameService.class);
        // A bindService call for this component receives the in-process service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(companion.packageName, GameService.class.getName()), service.onBind(null));

        PlayerConfig config = new PlayerConfig(app.getResources());
        config.leftType.setIntValue(3);  // seat 1 is remote
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        config.writeTo(out);
        // Closing flushes the object stream before toByteArray reads the bytes.
        out.close();
        Intent intent = new Intent(app, GameActivity.class)
                .putExtra("com.calnozo.kingsolo.common.PlayerName", new String[] {"Ann", "Bob", "Cid"})
                .putExtra("com.calnozo.kingsolo.common.RemotePlayersMaskExtra", 0)
                .putExtra("com.calnozo.kingsolo.common.RubberConf", bytes.toByteArray());
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).create().start().get();
        // Runs the queued binding callbacks and messages before the asserts.
        shadowOf(Looper.getMainLooper()).idle();

        VoiceClient client = game.remoteSession;
        assertEquals(1, service.received.get(0).what);
        assertTrue(client.getReady());
        RemotePlayer remote = (RemotePlayer)client.players.get(1);
        service.sendMove((byte)30, (byte)1, (byte)5);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(remote.hasPending());
        // The value that came with key 30 in the sent move.
        assertEquals(5, remote.awaitValue(30));
    }
}
