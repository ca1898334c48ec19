/*
 * Background thread that builds the manager's SoundPool, loads each resource and then plays the
 * loaded sounds one at a time in order. A resource is loaded only when MediaMetadataRetriever
 * reports a positive duration, and each successful load joins manager.streams in LOADING state.
 * For each stream the thread blocks until LoadCompleteListener moves it past LOADING, plays it,
 * and waits for the state to reach PLAYED or later. At the end it stops any unfinished stream,
 * disables the manager and notifies threads waiting on the manager.
 */
package app.anim;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;

import app.compat.CompatHelper;
import app.compat.DeviceCompat;
import app.game.util.MenuUtils;

import java.io.FileDescriptor;
import java.util.ArrayList;

public final class SoundLoader extends Thread {

    public final SoundManager manager;
    public final int[] resIds;

    public SoundLoader(SoundManager manager, int[] resIds) {
        super();
        this.manager = manager;
        this.resIds = resIds;
    }

    @Override
    public final void run() {
        // A fresh list sized to the id count replaces the old one before any load, because
        // LoadCompleteListener walks this same list.
        manager.streams = new ArrayList<>(resIds.length);
        FileDescriptor fd;
        long offset, length;
        AssetFileDescriptor afd;
        SoundStream stream;
        MediaMetadataRetriever retriever;
        String duration;
        boolean ok;
        // CompatHelper(0) is used on API 21 and above, and CompatHelper(1) below it.
        CompatHelper helper = (DeviceCompat.API_LEVEL >= 21) ?
                new CompatHelper(0) : new CompatHelper(1);
        int capacity = resIds.length;
        manager.soundPool = helper.createSoundPool(capacity,
                manager.streamType);
        // The listener is set before the first load so that no completion callback is missed.
        manager.soundPool.setOnLoadCompleteListener(manager.loadListener);
        for (final int resId : resIds) {
            stream = new SoundStream(manager);
            retriever = new MediaMetadataRetriever();
            afd = null;
            ok = false;
            try {
                afd = manager.resources.openRawResourceFd(resId);
                if (afd != null) {
                    fd = afd.getFileDescriptor();
                    offset = afd.getStartOffset();
                    length = afd.getLength();
                    retriever.setDataSource(fd, offset, length);
                    duration = retriever.extractMetadata(
                            MediaMetadataRetriever.METADATA_KEY_DURATION);
                    if (duration != null) {
                        stream.duration = Long.parseLong(duration);
                        // Zero or negative durations are skipped, because startPlayback needs a
                        // positive duration for its timer delay.
                        if (stream.duration > 0) {
                            // Loads from the same descriptor range the retriever read, with
                            // priority 1. A soundId of 0 means the load failed.
                            stream.soundId = manager.soundPool.load(fd,
                                    offset, length, 1);
                            if (stream.soundId != 0) {
                                ok = true;
                            }
                            if (ok) {
                                stream.state = SoundStream.LOADING;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                // Any exception leaves ok false, so this resource is dropped and the loop
                // continues.
                ex.printStackTrace();
            }
            // The descriptor and retriever are freed whether or not the load worked, and their
            // errors are swallowed so one bad resource cannot stop the loop.
            if (afd != null) {
                try {
                    afd.close();
                } catch (Exception ex) { }
            }
            try {
                retriever.release();
            } catch (Exception ex) { }
            // Only streams the pool accepted are kept, so every listed stream has a nonzero
            // soundId.
            if (ok) {
                manager.streams.add(stream);
            }
        }
        // Holds the stream being waited on and is cleared only after it finishes. An interrupt
        // from loadSounds or any other exception therefore leaves it set for the cleanup below.
        SoundStream timedOut = null;
        int state;
        SoundPool pool;
        try {
            for (SoundStream item : (ArrayList<SoundStream>) manager.streams) {
                timedOut = item;
                // wait for the load result
                while (MenuUtils.subtractChecked(state = item.getState(),
                        SoundStream.WAITING) < 0) {
                    item.awaitStateChange();
                }
                // A FINISHED stream, meaning a failed load, is never played and stays in timedOut
                // until the next stream replaces it.
                if (state == SoundStream.WAITING) {
                    item.startPlayback();
                    // Playback counts as done only once the state reaches PLAYED (4) or FINISHED
                    // (5).
                    while (MenuUtils.subtractChecked(item.getState(),
                            SoundStream.PLAYED) < 0) {
                        item.awaitStateChange();
                    }
                    // Stops the finished stream and zeroes both ids, so the stream cannot be
                    // played or stopped again.
                    pool = item.manager.soundPool;
                    if (pool != null) {
                        if (item.streamId != 0) {
                            pool.stop(item.streamId);
                        }
                    }
                    item.streamId = 0;
                    item.soundId = 0;
                    timedOut = null;
                }
            }
        } catch (Exception ex) { }
        // Stops the stream that was still in progress when the loop ended by exception.
        if (timedOut != null) {
            pool = timedOut.manager.soundPool;
            if (pool != null) {
                if (timedOut.streamId != 0) {
                    pool.stop(timedOut.streamId);
                }
            }
            timedOut.streamId = 0;
            timedOut.soundId = 0;
        }
        // The manager is disabled whether every sound played or the thread was cut short.
        manager.setEnabled(false);
        // notify requires the manager's monitor and wakes a thread waiting on it.
        synchronized (manager) {
            manager.notify();
        }
    }
}
