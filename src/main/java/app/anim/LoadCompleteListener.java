/*
 * Passes SoundPool load results to the SoundLoader thread, which waits on each matching
 * SoundStream.
 */
package app.anim;

import android.media.SoundPool;

import java.util.ArrayList;

public final class LoadCompleteListener implements SoundPool.OnLoadCompleteListener {

    public final SoundManager manager;

    public LoadCompleteListener(SoundManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onLoadComplete(SoundPool pool, int id, int status) {
        for (SoundStream item : (ArrayList<SoundStream>) manager.streams) {
            if (id == item.soundId) {
                synchronized (item) {
                    // Status 0 means success, and WAITING lets the loader play the sound; any
                    // failure gives FINISHED, so the loader skips it.
                    item.state = (status == 0) ? SoundStream.WAITING
                            : SoundStream.FINISHED;
                    // Wakes the wait() in awaitStateChange, which is held on this same monitor.
                    item.notify();
                }
            }
        }
    }
}
