/*
 * Runs a game's message loop: other threads post Messages into the shared messages list, and
 * runLoop waits on that list and sends each message to the view through dispatch. runLoop keeps
 * going until finish is called, or until the queue is empty and no active, suspended, delayed or
 * timing flag is set. Those flags are guarded by the GameLoop monitor, and the queue is guarded by
 * its own monitor. Every setter that could end a wait calls notify on the list, so a blocked
 * takeMessage returns and runLoop checks its exit and delay conditions again. Where both locks are
 * held, the GameLoop monitor is taken first and the list second.
 */
package app.game2;

import app.anim.MusicController;
import app.compat.DeviceCompat;
import app.game.BaseGameTask;
import app.game.players.GameHand;
import app.game.settings.Settings;
import app.game.view.TableRenderer;

import android.graphics.Bitmap;
import android.os.Message;
import android.os.SystemClock;

import com.calnozo.kingsolo.KingSolo;
import com.calnozo.kingsolo.game.GameActivity;

import java.util.Arrays;
import java.util.LinkedList;

public final class GameLoop {

    /**
     * Target of dispatch; its board, state, activity and worker are used when messages are
     * handled.
     */
    public TouchKeyController view;

    /**
     * Uptime in milliseconds when timing started, with 0 meaning not timing; isTiming tests only
     * this.
     */
    public long timingStart;
    /**
     * Absolute SystemClock.uptimeMillis deadline of the pending delay, with 0 meaning none;
     * runLoop compares it directly with the current uptime.
     */
    public long delayUntil;

    public boolean suspended;
    public boolean active;
    public boolean delayed;

    /**
     * FIFO of pending Messages; it is also the monitor that waiters block on and that setters
     * notify.
     */
    public LinkedList messages;

    /**
     * Volatile so post can read it without a lock; runLoop still reads it under the GameLoop
     * monitor.
     */
    public volatile boolean finished;


    /**
     *  Waits for a message if the queue is empty; may return null.
     */
    public final Message takeMessage(long timeoutMillis) {

        // Waits at most once, so the result is null whenever the wait ends with nothing queued: on
        // timeout, or after a notify from stopTiming, setActive(false), setSuspended(false) or
        // cancelDelay. A timeout of 0 or less, such as runLoop's -1, waits with no limit.
        try {
            synchronized (messages) {
                if (isQueueEmpty()) {
                    if (timeoutMillis > 0) {
                        // wait releases the messages monitor, so post can add a message and call
                        // notify.
                        messages.wait(timeoutMillis);
                    } else {
                        messages.wait();
                    }
                }
            }

            // The poll takes the lock a second time, and poll returns null when the list is empty.
            synchronized (messages) {
                return (Message) messages.poll();
            }

        } catch (InterruptedException ex) {
            // rethrown unchecked
            throw sneakyThrow(ex);
        }
    }

    /**
     *  Handles one queued message; null is ignored.
     */
    public final void dispatch(Message message) {

        if (message != null) {

            // Each case reads only what, arg1 and arg2; codes not listed here are dropped without
            // any effect.
            switch (message.what) {

                case 7:
                    // Any nonzero arg1 shows the message box, and 0 hides it; the board is redrawn
                    // afterwards either way.
                    view.board.showMessageBox = message.arg1 != 0;  // (1, 0)
                    view.board.invalidateBoard();
                    break;

                case 5:
                    // arg1 and arg2 are forwarded unchanged as the new size.
                    view.onSizeChanged(message.arg1, message.arg2);
                    break;

                case 10:
                    view.board.invalidateBoard();
                    break;

                case 8:
                    view.saveGame();

                    break;
                case 6: {
                    // settings changed: reapply them to the view, players, handlers and music
                    final TouchKeyController target = view;
                    // Locking the view keeps other code that synchronizes on it from seeing the
                    // settings half applied.
                    synchronized (target) {
                        final Settings options = target.state.options;
                        final GameActivity activity = target.activity;
                        if (options.preserveOrient.getBooleanValue()) {
                            DeviceCompat.setSensorOrientation(activity, activity.portrait);
                        } else {
                            // -1 is the platform's unspecified orientation, so the system chooses
                            // the orientation again.
                            activity.setRequestedOrientation(-1);
                        }
                        target.tapZonesEnabled = options.fullScreen.getBooleanValue();
                        target.board.refresh();
                        final TableRenderer board = target.board;
                        // Both slots hold the current cardBack, and they are stacked cardSpacing
                        // apart to build the doubled image once refresh has run.
                        final Bitmap[] bitmaps = new Bitmap[2];
                        Arrays.fill(bitmaps, board.cardBack);
                        board.doubleCardBack = board.stackBitmaps(bitmaps, TableRenderer.DEFAULT_CONFIG, board.cardSpacing);
                        final GameHand[] hands = target.state.players;
                        final int length = hands.length;
                        for (int i = 0; i < length; i++) {
                            hands[i].changed = true;
                        }
                        final GameState state = target.state;
                        state.scoreboard.changed = true;
                        // Each hand is updated against the new settings and marked changed again
                        // after its update.
                        for (GameHand hand : state.players) {
                            hand.updateState();
                            hand.changed = true;
                        }
                        // Every phase handler gets the settings, including handlers that are not
                        // running now.
                        for (BaseGameTask handler : state.handlers) {
                            handler.applySettings(state.options);
                        }
                        final MusicController music = ((KingSolo) target.activity.getApplication()).musicPlayer;
                        if (music != null) {
                            // The volume setting is a percentage scaled to a float, so 75 becomes
                            // 0.75F.
                            music.setVolume(options.musicVolume.getIntValue() / 100.0F);
                            music.setSource((String) options.musicFolder.value, options.musicShuffle.getBooleanValue(), false);
                            // A music set index of 1 pauses playback; any other index resumes it.
                            if (options.musicSetIndex() == 1) {
                                music.pause();
                            } else {
                                music.resume();
                            }
                        }
                        // The board is redrawn only while the worker thread is running.
                        if (target.worker.isAlive()) {
                            target.board.invalidateBoard();
                        }
                    }
                    break;
                }

            }
        } // end if message != null
    }

     /**
     *  Dispatches queued messages until the loop is idle or finished.
     *  @return true if one or more task messages were processed.
     */
    public final boolean runLoop() {
        // Becomes true after any dispatch or any expired delay; a loop that exits at once returns
        // false.
        boolean restartTimer = false;

        for (;;) {

            final boolean done;
            synchronized (this) {
                done = finished;
            }

            // The loop also keeps running while suspended, delayed or timing, even with an empty
            // queue, and it blocks in takeMessage until a notify arrives.
            if (done ||
                    (messages.isEmpty() && !isActive() &&
                            !isSuspended() && !isDelayed() && !isTiming())) {

                break;
            }

            final long timeout;

            // A delay counts down only while not timing. For example, with delayUntil 1500 and
            // uptime 1200 the wait is 300 ms. At uptime 1600 the delay is cancelled, and the loop
            // checks its exit condition again without waiting.
            if (delayUntil != 0L && !isTiming()) {
                final long uptime = SystemClock.uptimeMillis();

                if (uptime >= delayUntil) {
                    cancelDelay();
                    restartTimer = true;
                    continue;  // delay has expired
                } else {
                    timeout = delayUntil - uptime;
                }
            } else {
                // While timing, or with no deadline, the wait has no limit; stopTiming notifies so
                // the timeout is worked out again.
                timeout = -1;
            }

            dispatch(takeMessage(timeout));

            restartTimer = true;
        }

        return restartTimer;
    }

    public final void post(Message message) {
        // Messages posted after finished is set are dropped; notify wakes a takeMessage blocked on
        // an empty queue.
        if (!finished) synchronized (messages) {
            messages.offer(message);
            messages.notify();
        }
    }

    public final boolean startTiming() {
        synchronized (this) {
            // Calls made while already timing leave the original start time in place.
            if (timingStart == 0L) {
                timingStart = SystemClock.uptimeMillis();
                return true;
            } else {
                return false;  // already timing
            }
        }
    }

    public final void stopTiming() {
        synchronized(this) {
            if (timingStart != 0L) {
                if (delayUntil != 0L) {
                    if (delayed) {
                        // Time spent timing is added to the deadline. With delayUntil 5000,
                        // timingStart 3000 and uptime 3400, the new deadline is 5400. A deadline
                        // left behind by cancelDelay while timing is cleared instead.
                        delayUntil = delayUntil +
                                (SystemClock.uptimeMillis() - timingStart);
                    } else {
                        delayUntil = 0L;
                    }
                }
                timingStart = 0L;
                synchronized (messages) {
                    // Wakes runLoop so it can start counting the remaining delay.
                    messages.notify();
                }
            }
        }
    }

    public final synchronized boolean isDelayed() {
        return delayed;
    }

    public final synchronized boolean isTiming() {
        return timingStart != 0L;
    }

    public final boolean isQueueEmpty() {
        synchronized (messages) {
            return messages.isEmpty();
        }
    }

    public final synchronized boolean isActive() {
        return active;
    }

    public final synchronized boolean isSuspended() {
        return suspended;
    }

    public final synchronized void setSuspended(boolean suspend) {
        if (this.suspended != suspend) {
            this.suspended = suspend;
            if (!suspend) {
                synchronized (messages) {
                    messages.notify();
                }
            }
        }
    }

    public final synchronized void setActive(boolean active) {
        this.active = active;
        if (!active) {
            synchronized (messages) {
                messages.notify();
            }
        }
    }

    public final synchronized void finish() {
        finished = true;
    }

    public final synchronized void delay(long millis) {
        // A second delay while one is pending is ignored. millis is an absolute uptime deadline,
        // as runLoop compares it with SystemClock.uptimeMillis.
        if (!delayed) {
            delayed = true;
            delayUntil = millis;
            if (timingStart != 0L) {
                // While timing, the start is moved to now, so stopTiming extends the deadline only
                // by the time since this delay began.
                timingStart = SystemClock.uptimeMillis();
            }
        }
    }

    public final synchronized void cancelDelay() {
        if (delayed) {
            delayed = false;
            // While timing, delayUntil is kept, and stopTiming clears it later because delayed is
            // then false.
            if (timingStart == 0L) {
                delayUntil = 0L;
            }
            synchronized (messages) {
                messages.notify();
            }
        }

    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the checked Throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }

}
