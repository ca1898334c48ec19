/*
 * Shared state for SoundLoader and its listener: the pool, timer, volume and rate, resources,
 * stream type, loaded streams and the enabled flag. loadSounds interrupts any running loader and
 * starts a new one over the given ids.
 */
package app.anim;

import android.content.res.Resources;
import android.media.SoundPool;

import java.util.ArrayList;
import java.util.Timer;

public final class SoundManager {

    public SoundPool soundPool;
    public Timer timer;
    public float volume;
    public float rate;
    public Resources resources;
    public int streamType;
    public ArrayList streams;
    public boolean enabled;
    public LoadCompleteListener loadListener;
    public SoundLoader loader;

    public final synchronized boolean isEnabled() {
        return enabled;
    }

    public final synchronized void setEnabled(boolean value) {
        enabled = value;
    }

    public final void loadSounds(int[] resIds) {
        Thread current = loader;
        if (current != null) {
            // The interrupt breaks the old loader out of its wait() and into its cleanup path.
            current.interrupt();
        }
        loader = new SoundLoader(this, resIds);
        loader.start();
    }

    public final synchronized void setVolume(float value) {
        // Setting the volume also resets the playback rate to 1.0, the rate startPlayback uses.
        rate = 1.0f;
        volume = value;
    }
}
