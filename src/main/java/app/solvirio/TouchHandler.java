package app.solvirio;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import app.compat.CompatHelper;
import app.compat.DeviceCompat;
import app.game.players.GameHand;
import app.game.view.PileLayout;
import app.game.view.TableRenderer;
import app.game2.CardFilter;
import app.game2.TouchKeyController;

import com.calnozo.kingsolo.data.PlayingCard;

import java.util.ArrayList;
import java.util.Timer;

/**
 * Lets the user pick a card from the hand by touch, drag or keys.
 */
public final class TouchHandler implements View.OnTouchListener, View.OnKeyListener {
    public TouchHandler() {}

    /**
     * Confirm the highlighted card if it is legal and nothing is confirmed yet.
     */
    public final synchronized void selectHighlighted() {
        // Dragging doubles as the confirmed flag, so a second confirmation is ignored.
        if (!isDragging() && legalIndices.contains(selectedIndex)) {
            PlayingCard selected = table.cardAt(selectedIndex, table.reversed);

            if (selected != null) {
                // Also stops the timeout task from selecting it again.
                lastX = lastY = -1;
                // Zeroing pressTime stops the repeating timeout task from confirming again.
                pressTime = 0;
                // Ends the wait loop in pickCard.
                setDragging(true);
                ui.pauseMessages();
            }
        }
    }

    public final synchronized void resetDrag() {
        pressTime = 0;
        lastX = lastY = 0;
    }

    public final void clearSelection() {
        synchronized (this) {
            selectedIndex = -1;
            previousIndex = -1;
        }

        resetDrag();
    }

    public final synchronized boolean isDragging() {
        return dragging;
    }

    public final int pickCard(CardFilter filter, int threshold) {
        synchronized (this) {
            hand = filter;
            this.threshold = threshold;
            handIndices = table.getCards();
            legalIndices = GameHand.filterIndices(handIndices, filter);
            // No legal card: nothing is shown and -1 is returned.
            if ((legalCount = legalIndices.size()) <= 0) {
                hand = null;
                handIndices = legalIndices = null;
                return -1;
            }

            // With auto-play on and no more legal cards than the threshold, the first legal one is
            // returned without user input.
            if (autoPlayEnabled && (legalCount <= threshold)) {
                int selected = ((Integer)legalIndices.get(0)).intValue();
                hand = null;
                handIndices = legalIndices = null;
                return selected;
            }
        }

        clearSelection();
        RectF bounds = layout.bounds;
        centerY = (bounds.top + bounds.bottom) * 0.5f;
        timeoutTask = new TimeoutTask(0, this);
        // First check after 2 s, then every 500 ms; a single task is kept per pick and cancelled
        // once a card is confirmed.
        timer.schedule(timeoutTask, 2000, 500);

        ui.addTouchListener(this);
        ui.addKeyListener(this);
        selectedIndex = -1;
        dragging = false;

        int selected;
        // Busy loop on the calling thread: syncs the table's highlight with selectedIndex and
        // redraws until a card is confirmed. The wait is armed under the lock that
        // selectHighlighted holds, so a confirm can't fall between the test and the wait.
        do {
            synchronized (this) {
                if (!dragging) ui.messageQueue.delay(0);
            }
            ui.messageQueue.runLoop();
            selected = selectedIndex;
            ui.messageQueue.runLoop();
            if (selected != table.selectedIndex) {
                table.selectedIndex = selected;
                table.changed = true;
            }
            if (table.changed) host.invalidateBoard();
        } while (!isDragging());
        // The card confirmed after the last read above.
        selected = selectedIndex;
        timeoutTask.cancel();
        hand = null;
        handIndices = legalIndices = null;
        ui.removeTouchListener(this);
        ui.removeKeyListener(this);
        return selected;
    }

    public final synchronized void onPressDown(MotionEvent evt) {
        int apiLevel = DeviceCompat.API_LEVEL;
        long timeStamp = evt.getEventTime();
        // An event time of zero is replaced with uptimeMillis; both use the same clock.
        pressTime = (timeStamp == 0) ? SystemClock.uptimeMillis() : timeStamp;
        lastX = evt.getX();
        lastY = evt.getY();
        // Remembers the earlier selection so a release on the same card counts as a second tap.
        previousIndex = selectedIndex;
        selectedIndex = layout.findCardAt(lastX, lastY, handIndices, hand);
        lastMoveTime = pressTime;
        setDragging(false);
        ui.pauseMessages();
    }

    public final synchronized void onRelease(MotionEvent evt) {
        // A null event (cancel) drops the selection.
        if (evt == null) this.selectedIndex = -1;
        else if (selectedIndex >= 0) {
            int newSelectedIndex = layout.findCardAt(evt.getX(),
                evt.getY(), handIndices, hand);
            if (newSelectedIndex == selectedIndex) {
                // A release on a card that was not selected before this press confirms it only
                // after a press longer than 2000 ms; a second tap confirms it at once.
                if (selectedIndex != previousIndex) {
                    // Newly reached card: confirm only after a long press.
                    int apiLevel = DeviceCompat.API_LEVEL;
                    long timeStamp = evt.getEventTime();
                    long pressClock = (timeStamp == 0) ? SystemClock.uptimeMillis() : timeStamp;
                    if ((pressClock - pressTime) > 2000)
                        selectHighlighted();
                }
                else selectHighlighted();
            }
        }

        // Resetting pressTime also stops the timeout task for this press.
        pressTime = 0;
        lastX = lastY = -1;
        ui.pauseMessages();
    }

    public final synchronized void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    /**
     * Accept left/right keys for selection, and up, center or enter to confirm it.
     */
    @Override
    public final boolean onKey(View v, int keyCode, KeyEvent evt) {
        if (evt.getAction() == KeyEvent.ACTION_UP) {
            TouchKeyController ui = this.ui;

            switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                setDragging(false);
                int cursorAt, newCursor;
                cursorAt = (selectedIndex >= 0) ?
                    legalIndices.indexOf(selectedIndex) : -1;

                // No current selection: both keys start from the middle legal card.
                if (cursorAt < 0) newCursor = legalCount >>> 1;
                else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // Moves stop at the ends of the legal list instead of wrapping.
                    newCursor = (cursorAt < (legalCount - 1)) ?
                        (cursorAt + 1) : cursorAt;
                } else {
                    // keyCode == left
                    newCursor = (cursorAt > 0) ? (cursorAt - 1) : cursorAt;
                }

                if (newCursor != cursorAt) {
                    selectedIndex = ((Integer)(legalIndices.get(newCursor))).intValue();
                    ui.pauseMessages();
                }
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // A single legal card is confirmed right away.
                if (legalCount == 1) { // Only one legal card: select it.
                    selectedIndex = ((Integer)(legalIndices.get(0))).intValue();
                }

                if (selectedIndex >= 0) selectHighlighted();
                else {
                    int legalLen;
                    // With nothing selected, the first press highlights the middle legal card
                    // instead of confirming.
                    selectedIndex = ((Integer)(legalIndices.get(
                        (legalLen = legalIndices.size()) >> 1))).intValue();
                    ui.pauseMessages();
                }
                break;

            default:
                break;
            }
        }

        // Returns false so key events also reach other listeners.
        return false;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent evt) {
        if (ui.board.isLocked()) return true;
        // Once a card is confirmed, touches are not consumed.
        if (isDragging()) return false;

        switch (evt.getAction()) {
        case MotionEvent.ACTION_DOWN:
            onPressDown(evt);
            break;

        case MotionEvent.ACTION_MOVE:
        synchronized(this) {
            float x;
            float y = evt.getY();
            // Moves shorter than touchSlop are ignored.
            if (!(CompatHelper.hypot((x = evt.getX()) - lastX, y - lastY) < touchSlop)) {
                // A quick upward drag over the selected card confirms it;
                // otherwise the card under the finger becomes selected.
                int apiLevel = DeviceCompat.API_LEVEL;
                long timeStamp = evt.getEventTime();
                timeStamp = (timeStamp == 0) ? SystemClock.uptimeMillis() : timeStamp;

                // Confirms when at least 100 ms have passed since the last selection change, the
                // card under the finger at centre height is still the selected one, and upward
                // speed in pixels per ms over density is at least 0.2.
                if ((selectedIndex >= 0) && ((timeStamp - lastMoveTime) >= 100) &&
                        (layout.findCardAt(x, centerY, handIndices, hand) == selectedIndex) &&
                        (-(y - lastY) / ((timeStamp - pressTime) * density) >= 0.2f)) {
                    selectHighlighted();
                } else {
                int newSelectedIndex = layout.findCardAt(x, y, handIndices, hand);
                if (newSelectedIndex != selectedIndex) {
                    // Leaving the cards clears the press, so the timeout cannot confirm anything.
                    if (newSelectedIndex < 0) {
                        lastMoveTime = pressTime = 0;
                        lastY = lastX = -1;
                    } else {
                        lastMoveTime = timeStamp;
                        lastX = x;
                        lastY = y;
                        // Restarting pressTime here measures the upward speed from the card
                        // change.
                        pressTime = timeStamp; // For velocity
                    }

                    selectedIndex = newSelectedIndex;
                    ui.pauseMessages();
                }
                }
            }
        }
            break;

        case MotionEvent.ACTION_UP:
            onRelease(evt);
            break;

        case MotionEvent.ACTION_CANCEL:
            onRelease(null);
            break;

        default:
            return false;
        }

        return true;
    }

    // Card at which touch started and currently hovering over:
    public int previousIndex;
    public int selectedIndex;

    /**
     * When the selected card last changed during a move.
     */
    public long lastMoveTime;

    // Filter of the selectable cards, the hand's indices and the legal subset:
    public CardFilter hand;
    public ArrayList handIndices;
    public ArrayList legalIndices;

    // Number of legal cards, and the threshold for auto-playing:
    public int legalCount;
    public int threshold;
    public boolean autoPlayEnabled;

    public float density;
    public float touchSlop;
    public float lastY;
    public float lastX;

    // Used to confirm selection after the selected card times out.
    public long pressTime;

    /**
     * Vertical center of the layout bounds, used to check upward drags.
     */
    public float centerY;
    public TimeoutTask timeoutTask;

    /**
     * Set once a card has been confirmed.
     */
    public boolean dragging;

    public TouchKeyController ui;
    public PileLayout layout;
    public Timer timer;

    public HumanTable table;
    public TableRenderer host; // View for the table
}
