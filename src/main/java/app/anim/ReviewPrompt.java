package app.anim;

import android.app.Activity;

import java.util.concurrent.TimeUnit;

import app.game.ReviewOrToastTask;
import app.game.settings.Settings;

public final class ReviewPrompt
{
    public final Settings settings;

    /**
     * The minimum time between review prompts, once a review has been recorded.
     */
    public final static long     promptIntervalMs = TimeUnit.DAYS.toMillis(40);
    public final static int         promptMode    =0;

    public final Activity                     activity;

    /**
     * Blocks until the UI task notifies the waiter, so it must be called off the UI thread. Wins
     * are saved every call and reset to 0 after a review.
     */
    public final void maybeShowReview()
    {
        long     wins = (Long)settings.winGame.value+1;
        long nowtime  =System.  currentTimeMillis();
       // prompt after five wins when the stored marker is below 2115 or the interval has passed
       if (wins >= 5)
       if (2115 > settings.winValue.getIntValue() ||
            nowtime - (Long)settings.winMove.value >  promptIntervalMs) {
        Object  waiter  = new Object(); boolean[] reviewed = new boolean [1];
        try    {
            // Posted while holding the waiter, so the UI task cannot notify before the wait.
            synchronized(waiter) { activity.runOnUiThread(new ReviewOrToastTask(this   , reviewed,waiter, 1)); waiter.wait(); }
        }   catch (InterruptedException ie ) {    }
        if (    reviewed[0]) {
            settings.winValue.setIntValue(2115);
            settings.winMove.trySetValue(nowtime);
            wins          =0  ;
        }   }
        settings.winGame.trySetValue (wins);
        settings.save(activity,false);
    }

    public ReviewPrompt(Activity activity, Settings settings)
    {
        this.activity = activity;
        this.settings = settings;
    }

}
