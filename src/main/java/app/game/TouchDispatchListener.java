/*
 * Routes touch events by mode. Mode 0 feeds the round's gesture detector, and mode 1 turns a
 * three-second press on the main menu image into a delayed task. Any other mode closes the score
 * chart when it is touched.
 */
package app.game;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.calnozo.kingsolo.MMenuActivity;
import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.game.ScoreChartActivity;

public final class TouchDispatchListener implements View.OnTouchListener {

    public final int mode;

    public final Object owner;

    public TouchDispatchListener(int mode, final Object owner) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (mode) {

            case 1: {
                // Only touches on the menu image start the timed press; other views are ignored.
                if (view.getId() != R.id.mmImg)
                    return false;

                final MMenuActivity menu = (MMenuActivity) owner;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Down posts the task after 3,000 ms on a new main-looper handler, stored
                        // on the menu so that a release can cancel it.
                        menu.handler = new Handler(Looper.getMainLooper());
                        menu.handler.postDelayed(new MiscTask(15, this), 3_000);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (menu.handler != null) {
                            // Releasing or cancelling before three seconds removes every pending
                            // callback, so the task runs only for a held press.
                            menu.handler.removeCallbacksAndMessages(null);
                            menu.handler = null;
                        }
                        break;
                    default:
                        // Moves and other actions are not consumed.
                        return false;
                }

                return true;
            }

            case 0:
                // Without a gesture detector the event is left unconsumed.
                return ((PlayRoundTask) owner).gestureDetector
                        != null && ((PlayRoundTask) owner).gestureDetector.onTouchEvent(event);

            default:
                ((ScoreChartActivity) owner).finish();
                return true;
        }
    }
}
