/*
 * Receives the sign-in result for StatsActivity and refreshes the Games controls, then either
 * continues after 200 ms with SignInFollowUpRunnable mode 0 or shows the connection-failure error,
 * whose first listener (mode 1) retries the sign-in.
 */
package app.scoring;

import android.os.Handler;
import android.os.Looper;

import com.calnozo.kingsolo.R;
import com.calnozo.kingsolo.score.StatsActivity;
import app.game.config.ResultListener;

public final class SignInCallback implements ResultListener {
    public final StatsActivity activity;

    public SignInCallback(StatsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean success) {
        StatsActivity activity = this.activity;
        activity.showGamesState();
        if (success) {
            new Handler(Looper.getMainLooper()).postDelayed(new SignInFollowUpRunnable(this, 0), 200L);
        } else {
            activity.signInState.showSignInError(R.string.ttlGMSConnFailed, new SignInFollowUpRunnable(this, 1), null);
        }
    }
}
