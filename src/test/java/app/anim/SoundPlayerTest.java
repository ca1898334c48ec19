package app.anim;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.calnozo.kingsolo.R;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {

    /** The game's effects load from res/raw into one SoundPool and play at the sound volume; volume 0 mutes them. */
    @Test
    public void effectPlaysThroughSoundPool() {
        SoundPlayer player = new SoundPlayer(RuntimeEnvironment.getApplication(), 0.5f);
        for (SoundEffect effect : SoundEffect.values()) assertNotEquals(effect.name(), 0, effect.soundId);
        player.play(SoundEffect.Deal);
        player.playAtRate(SoundEffect.Pick, 1.5f);
        assertTrue(shadowOf(player.pool).wasResourcePlayed(R.raw.deal));
        assertTrue(shadowOf(player.pool).wasResourcePlayed(R.raw.pick));
        player.volume = 0;
        player.play(SoundEffect.Trump);
        assertFalse(shadowOf(player.pool).wasResourcePlayed(R.raw.trump));
    }
}
