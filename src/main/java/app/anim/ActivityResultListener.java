/*
 * Launches, for a result, the Intent that a successful Play Services task returns, on behalf of an
 * AchievementSync host's activity. Kinds 0 and 1 use request code 10002 and any other kind uses
 * 10003; a failed task or a finishing activity starts nothing.
 */
package app.anim;

import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

/*
 Starts the intent returned by a task, for a result
 */
public final class ActivityResultListener implements OnCompleteListener {
    //Field references
    public final int kind;
    /**
     * Supplies the activity that launches the Intent and whose finishing state is checked first.
     */
    public final AchievementSync host;

    public ActivityResultListener(AchievementSync host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void onComplete(Task task) {
        // The kind changes only the request code, which Android hands back to the activity's
        // onActivityResult with the outcome.
        switch(this.kind) {
        case 0:
            if (task.isSuccessful()) {
                final AchievementSync host = this.host;
                // A finishing activity is skipped so that no new screen starts on top of an
                // activity that is closing.
                if (!host.activity.isFinishing()) {
                    host.activity.startActivityForResult((Intent)task.getResult(),
                            10002);
                }
            }
            break;//case 0
        case 1:
            if (task.isSuccessful()) {
                final AchievementSync host = this.host;
                if (!host.activity.isFinishing()) {
                    host.activity.startActivityForResult((Intent)task.getResult(),
                            10002);
                }
            }
            break;//case 1
        default:
            if (task.isSuccessful()) {
                final AchievementSync host = this.host;
                if (!host.activity.isFinishing()) {
                    host.activity.startActivityForResult((Intent)task.getResult(),
                            10003);
                }
            }
            break;//default
        }
    }
}
