/*
 * Checks SoundPlayer directly: each effect must load into its SoundPool, play at the requested
 * rate, and stay silent at volume 0. A full deal on GameActivity, driven by stepping the paused
 * clock, must play the deal and place sounds at the configured volume.
 */
package app.anim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.GameActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundPlayerTest {

    /** The game's effects load from res/raw into one SoundPool and play at the sound volume; volume 0 mutes them. */
    @Test
    public void effectPlaysThroughSoundPool() {
        SoundPlayer player = new SoundPlayer(RuntimeEnvironment.getApplication(), 0.5f);
        // A nonzero soundId shows that each effect was loaded into the pool.
        for (SoundEffect effect : SoundEffect.values()) assertNotEquals(effect.name(), 0, effect.soundId);
        player.playAtRate(SoundEffect.Pick, 1.5f);
        // The rate is read from the first recorded playback of R.raw.pick.
        assertEquals(1.5f, shadowOf(player.pool).getResourcePlaybacks(R.raw.pick).get(0).rate, 0f);
        // At volume 0, play does not reach the pool at all, so R.raw.trump is never recorded.
        player.volume = 0;
        player.play(SoundEffect.Trump);
        assertFalse(shadowOf(player.pool).wasResourcePlayed(R.raw.trump));
    }

    /** A deal on the game screen plays the deal and place sounds at the sound volume setting. */
    @Test
    public void dealPlaysItsSounds() throws Exception {
        Robolectric.buildActivity(MMenuActivity.class).setup();
        KingSolo app = (KingSolo) RuntimeEnvironment.getApplication();
        // A setting of 30 is expected to become a left volume of 0.3 below, a scale of 1/100.
        app.settings.soundVolume.setIntValue(30);
        Intent intent = new Intent(app, GameActivity.class).putExtra("com.calnozo.kingsolo.common.LcsType", 0);
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        ShadowSoundPool pool = shadowOf(game.game.layout.pool);
        // The loop runs until place has sounded or 60 wall-clock seconds pass. Each pass steps the
        // paused clock 100 ms, wakes waiters on the game's message queue, and idles the main
        // looper.
        for (long end = System.currentTimeMillis() + 60_000; !pool.wasResourcePlayed(R.raw.place) && System.currentTimeMillis() < end; ) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            synchronized (game.game.messageQueue.messages) {
                game.game.messageQueue.messages.notifyAll();
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(2);
        }
        assertEquals(0.3f, pool.getResourcePlaybacks(R.raw.deal).get(0).leftVolume, 0.001f);
        assertTrue(pool.wasResourcePlayed(R.raw.place));
    }
}
