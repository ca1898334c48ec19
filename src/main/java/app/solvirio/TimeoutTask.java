package app.solvirio;

import android.os.SystemClock;

import app.anim.SoundStream;

import java.util.TimerTask;

/**
 * Timer task of two kinds: kind 0 confirms the touch handler's selected card
 * once it has been pressed for two seconds; any other kind releases a sound
 * stream and wakes up whoever waits on it.
 */
public final class TimeoutTask extends TimerTask {
    public TimeoutTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private void checkTimeout() {
        TouchHandler touchHandler = (TouchHandler)target;
        long start;

        // Only the read of pressTime is locked; selectHighlighted takes its own lock.
        synchronized(touchHandler) {
            start = touchHandler.pressTime;
        }

        // A zero pressTime means no press is in progress, so nothing is confirmed.
        if (start != 0) {
            if ((touchHandler.selectedIndex >= 0) &&
                    ((SystemClock.uptimeMillis() - start) >= 2000)) {
                // Select the card as if the user had confirmed it.
                touchHandler.selectHighlighted();
            }
        }
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            checkTimeout();
            break;

        default:
            SoundStream stream = (SoundStream)target;
            // Clears the stream id and sets state 4 under the stream's lock before notify, so a
            // waiter sees both values on waking.
            synchronized(stream) {
                stream.streamId = 0;
                stream.state = 4;
                stream.notify();
            }
            break;
        }
    }

    public final int kind;
    public final Object target;
}
