/*
 * Plays SoundEffect sounds from a SoundPool on the system stream. The constructor loads the
 * effects in declaration order and stops at the first failed load. That effect and every later one
 * keep soundId 0, so play and playAtRate do nothing for them. Each play records its stream id in
 * the effect.
 */
package app.anim;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import app.compat.CompatHelper;
import app.compat.DeviceCompat;

public final class SoundPlayer {

    public final SoundPool pool;
    public float volume;

    public SoundPlayer(Context context, float vol) {
        volume = vol;
        CompatHelper helper = (DeviceCompat.API_LEVEL >= 21) ?
                new CompatHelper(0) : new CompatHelper(1);
        pool = helper.createSoundPool(1, AudioManager.STREAM_SYSTEM);
        for (SoundEffect effect : SoundEffect.values()) {
            if ((effect.soundId = pool.load(context, effect.resId, 1)) == 0) {
                break;
            }
        }
    }

    public final void play(SoundEffect effect) {
        // A volume of zero or less mutes every effect.
        if (volume <= 0) {
            return;
        }
        if (effect.soundId != 0) {
            // Equal left and right volume, priority 0, no loop and normal rate.
            effect.streamId = pool.play(effect.soundId, volume, volume,
                    0, 0, 1.0f);
        }
    }

    public final void playAtRate(SoundEffect effect, float rate) {
        if (volume <= 0) {
            return;
        }
        if (effect.soundId != 0) {
            // Same as play, but with the caller's rate.
            effect.streamId = pool.play(effect.soundId, volume, volume,
                    0, 0, rate);
        }
    }
}
