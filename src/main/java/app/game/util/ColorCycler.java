/*
 * Background loop driving the menu picture: it alternates a plain bitmap with a copy that has a
 * second image drawn on it, and fades two hues, sending each change as a Message to an
 * ImageHandler on the main looper so views are only touched there. The times array holds one due
 * time per job, slot 0 for the bitmap swap and slots 1 and 2 for hues 0 and 1, and the loop sleeps
 * until the earliest is due. It runs until its thread is interrupted.
 */
package app.game.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;

import ai.CardOdds;
import app.compat.CompatHelper;

import com.calnozo.kingsolo.MMenuActivity;

import java.util.Random;

// Periodically switches the menu bitmap and shifts the hue of the colour filters.
public final class ColorCycler
        implements Runnable {

    /**
     * Immutable copy of bitmap with the second image drawn over it, built in the constructor.
     */
    public Bitmap altBitmap;
    public Bitmap bitmap;
    public final MMenuActivity activity;
    public final ImageHandler handler;
    public final float[] hues;
    public final Random random;
    public final long[] times;
    /**
     * Flipped each time slot 0 fires; 1 means the alternate bitmap is showing.
     */
    public int toggle;

    public final void run() {
        final Bitmap plainBitmap = bitmap;
        final ImageHandler handler = this.handler;
        Message.obtain(handler, 1, 0, 0, plainBitmap).sendToTarget();
        final Random random = this.random;
        final float[] hues = this.hues;
        final long[] times = this.times;
        final int len = times.length;
        long nextTime, currentTime = SystemClock.uptimeMillis();
        for (int i = 0; i < len; i++) {
            final int delay;
            if (i <= 0) {
                delay = 4000 + random.nextInt(6000); // range 4 - 10 s. in ms
            } else {
                // Hue jobs start with a random 20 to 40 s base scaled by a 0.5 to 1.5 factor
                // through CompatHelper.scaleRound, and their current colours are sent at once so
                // both views are tinted from the start.
                delay = CompatHelper.scaleRound(20000 + random.nextInt(20000), 0.5f + random.nextFloat());
                final int index = i - 1;
                final float[] hsv = {hues[index], 1, 1};
                Message.obtain(handler, 2, index, Color.HSVToColor(hsv)).sendToTarget();
            }
            times[i] = currentTime + delay;
        }
        try {
            while (true) {
                long minDiff, minTime = Long.MAX_VALUE;
                for (int i = 0; i < len; i++)
                    minTime = Math.min(minTime, times[i]);
                // Clamped at 0 because a job can already be overdue after a fade, and Thread.sleep
                // rejects negative values.
                minDiff = Math.max(minTime - SystemClock.uptimeMillis(), 0);
                Thread.sleep(minDiff);
                currentTime = SystemClock.uptimeMillis();
                for (int i = 0; i < len; i++) {
                    final long thisTime = times[i];
                    if (currentTime >= thisTime) {
                        final int delay;
                        if (i == 0) {
                            Bitmap image;
                            // toggle goes from 0 to 1 on the first firing, so the alternate bitmap
                            // shows for 700 ms, then the plain one for 4 to 10 s.
                            if ((toggle ^= 1) == 0) {
                                image = plainBitmap; // range  4 - 10 s.
                                delay = 4000 + random.nextInt(6000);
                            } else {
                                image = altBitmap;
                                delay = 700;
                            }
                            Message.obtain(handler, 1, image).sendToTarget();
                        } else {
                            times[i] = Long.MAX_VALUE;
                            final int index = i - 1;
                            // Example: start hue 300 with offset +100 gives 400, wrapped to 40;
                            // the fade still moves +100, each step's hue wrapped into 0..360.
                            float hueTarget = 72 + random.nextFloat() * 108; // hue offset between 72 (0.2 turn) and 180 (0.5 turn) degrees
                            if (random.nextBoolean())
                                hueTarget = -hueTarget;
                            final float hueStart = hues[index];
                            final float hueDelta = hueTarget;
                            hueTarget = hueStart + hueTarget;
                            while (hueTarget < 0)
                                hueTarget += 360;
                            while (hueTarget >= 360)
                                hueTarget -= 360;
                            final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
                            // About 20 steps of 50 ms, so a fade takes about a second and holds up
                            // the other jobs meanwhile; adding 360 before the modulo keeps the hue
                            // positive, since start plus delta is never below -180.
                            for (float factor = 0; factor < 1; factor += 0.05) {
                                float interpolation = interpolator.getInterpolation(factor);
                                final float[] hsv = {(hueStart + hueDelta * interpolation + 360) % 360, 1, 1};
                                Message.obtain(handler, 2, index, Color.HSVToColor(hsv)).sendToTarget();
                                Thread.sleep(50);
                            }
                            // The last message sets the exact wrapped target, which the steps stop
                            // short of because factor never reaches 1.
                            Message.obtain(handler, 2, index,
                                    Color.HSVToColor(new float[]{hueTarget, 1, 1})).sendToTarget();
                            hues[index] = hueTarget;
                            delay = 20000 + random.nextInt(20000); // range 20 - 40 s. in ms
                        }
                        // The next due time counts from the scheduled time, not from now, so the
                        // fade and sleep overhead do not add drift.
                        times[i] = thisTime + delay;
                    }
                }
            }
        } catch (InterruptedException thrown) {
            return;
        }
    }

    /**
     * Loads the base image, draws the second image onto a mutable copy, then swaps that copy for
     * an immutable one from Bitmap.createBitmap and recycles the mutable one; both hues start at
     * random values from 0 to 360.
     */
    public ColorCycler(final MMenuActivity activity) {
        super();
        times = new long[3];
        bitmap = null;
        altBitmap = null;
        hues = new float[2];
        toggle = 0;
        final ImageHandler handler = new ImageHandler(Looper.getMainLooper());
        handler.imageViews = new ImageView[3];
        this.handler = handler;
        this.activity = activity;
        Bitmap image = CardOdds.loadEncryptedBitmap(activity,
                "mm_img1", Bitmap.Config.ARGB_8888);
        bitmap = image;
        altBitmap = image.copy(Bitmap.Config.ARGB_8888, true);
        final Canvas canvas = new Canvas(altBitmap);
        final Bitmap overlay = CardOdds.loadEncryptedBitmap(activity,
                "mm_img3", Bitmap.Config.ARGB_8888);
        canvas.drawBitmap(overlay, 0, 0, null);
        overlay.recycle();
        if (altBitmap != null) {
            image = Bitmap.createBitmap(altBitmap);
            if (image != altBitmap) altBitmap.recycle();
            altBitmap = image;
        }
        random = new Random();
        for (int i = 0; i < 2; i++)
            hues[i] = random.nextFloat() * 360;
    }

}
