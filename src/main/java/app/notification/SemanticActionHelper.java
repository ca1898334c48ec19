package app.notification;

import android.app.Notification;

public abstract class SemanticActionHelper {
    /**
     * 0 is the platform's "no semantic action" value.
     */
    public static void setSemanticNone(Notification.Action.Builder builder) {
        builder.setSemanticAction(0);
    }
}
