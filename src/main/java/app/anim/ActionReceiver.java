/*
 * Routes one broadcast to one of three targets, picked by the kind given at construction. Kind 0
 * resumes or pauses a MusicController depending on the action. Kind 1 forwards the game menu's
 * paused state to the GameActivity's remote session as message 44 or 45. Any other kind copies the
 * voice-stream flags from the extras into a GameMenuActivity and refreshes it. The target must be
 * the type that matches the kind, or the cast throws ClassCastException.
 */
package app.anim;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;

import com.calnozo.kingsolo.game.GameActivity;
import com.calnozo.kingsolo.game.GameMenuActivity;

public final class ActionReceiver extends BroadcastReceiver {

    public final int kind;
    public final Object target;

    public ActionReceiver(int kind, Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0:
                // Every action other than MISICON pauses, and both branches pass true.
                if (intent.getAction().equals("com.calnozo.kingsolo.action.MISICON")) {
                    ((MusicController) target).resumeInternal(true);
                } else {
                    ((MusicController) target).pauseInternal(true);
                }
                break;
            case 1:
                GameActivity gameActivity = (GameActivity) target;
                if (gameActivity.remoteSession == null) {
                    // Without a remote session the broadcast is dropped.
                    return;
                }
                String action = intent.getAction();
                boolean paused =
                        "com.calnozo.kingsolo.action.GMENU_PAUSED".equals(action);
                // 44 is sent for GMENU_PAUSED and 45 for any other action.
                int what = paused ? 44 : 45;
                gameActivity.remoteSession.send(Message.obtain(null, what));
                break;
            default:
                GameMenuActivity menuActivity = (GameMenuActivity) target;
                // A missing extra falls back to the field's current value, so a broadcast carrying
                // only one flag leaves the other unchanged.
                menuActivity.voiceStreamEnabled = intent.getBooleanExtra(
                        "com.calnozo.kingsolo.VoiceStreamEnabled", menuActivity.voiceStreamEnabled);
                menuActivity.voiceStreaming = intent.getBooleanExtra(
                        "com.calnozo.kingsolo.IsVoiceStreaming", menuActivity.voiceStreaming);
                menuActivity.updateVoiceState();
        }
    }

}
