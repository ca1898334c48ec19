/*
 * Per-sound record for SoundLoader. The state rises from CREATED to FINISHED and is read and
 * waited on under the object's monitor. Alongside it sit the duration from metadata and the pool
 * ids.
 */
package app.anim;

import java.util.TimerTask;

import app.solvirio.TimeoutTask;

public final class SoundStream {

    public static final int CREATED = 1;
    public static final int LOADING = 2;
    public static final int WAITING = 3;
    public static final int PLAYED = 4;
    public static final int FINISHED = 5;

    public final SoundManager manager;
    public int state;
    public long duration;
    public int soundId;
    public int streamId;

    public SoundStream(SoundManager manager) {
        this.manager = manager;
        state = CREATED;
        duration = -1L;
        soundId = 0;
        streamId = 0;
    }

    public final synchronized int getState() {
        return state;
    }

    public final void startPlayback() {
        if ((manager.soundPool != null)
                && (soundId != 0) && (duration > 0L)) {
            // A TimeoutTask is scheduled on manager.timer for the sound's duration in
            // milliseconds, so the timer must already exist.
            TimerTask task = new TimeoutTask(1, this);
            manager.timer.schedule(task, duration);
            streamId = manager.soundPool.play(soundId,
                    manager.volume, manager.volume,
                    1, 0, manager.rate);
            // Clearing soundId makes a second startPlayback call do nothing.
            soundId = 0;
        }
    }

    public final synchronized void awaitStateChange()
            throws InterruptedException {
        // wait() needs the monitor, hence synchronized. It can return on any notify, so callers
        // re-read the state in a loop.
        wait();
    }

}
