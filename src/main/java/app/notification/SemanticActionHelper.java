/*
 * Marks an action as having no semantic meaning; setSemanticAction needs API 28.
 */
package app.notification;

import android.app.Notification;

public abstract class SemanticActionHelper {
    public static void setSemanticNone(Notification.Action.Builder builder) {
        builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
    }
}
