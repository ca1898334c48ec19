/*
 * Builds one notification action from an icon resource id, a title and a PendingIntent. The icon
 * is wrapped only for a nonzero id, and its type is then resolved; iconRes is filled only when
 * that type is 2. The title is capped through NotificationBuilder.truncateText, and each action
 * starts with an empty extras bundle and with contextual and enabled set.
 */
package app.notification;

import android.app.PendingIntent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import androidx.core.graphics.drawable.IconCompat;

import java.lang.reflect.InvocationTargetException;
import java.util.Objects;

public final class NotificationAction {
    public final Bundle extras;
    public IconCompat icon;
    public int iconRes;
    public final boolean contextual;
    public boolean enabled;
    public final PendingIntent actionIntent;
    public final CharSequence title;

    public NotificationAction(int iconId, String text, PendingIntent intent) {
        IconCompat iconCompat = iconId == 0 ? null : IconCompat.a(iconId);
        Bundle bundle = new Bundle();
        this.enabled = true;
        this.icon = iconCompat;
        if (iconCompat != null) {
            // Resolve the icon type, asking the platform icon when it is not known yet
            int type = iconCompat.a;
            // A type of -1 means the wrapper has none recorded; from API 23 the platform Icon is
            // asked, and below API 23 the type stays -1.
            if (type == -1) {
                int sdk = Build.VERSION.SDK_INT;
                if (sdk >= 23) {
                    Icon platformIcon = (Icon) iconCompat.b;
                    if (sdk >= 28) {
                        type = platformIcon.getType();
                    } else {
                        // Icon.getType is public only from API 28, so older levels call it through
                        // reflection; any reflective failure leaves the type at -1 and iconRes at
                        // 0.
                        try {
                            type = (Integer) platformIcon.getClass().getMethod("getType").invoke(platformIcon);
                        } catch (IllegalAccessException e) {
                            Objects.toString(platformIcon);
                            type = -1;
                        } catch (InvocationTargetException e) {
                            Objects.toString(platformIcon);
                            type = -1;
                        } catch (NoSuchMethodException e) {
                            Objects.toString(platformIcon);
                            type = -1;
                        }
                    }
                }
            }
            if (type == 2) {
                this.iconRes = iconCompat.b();
            }
        }
        this.title = NotificationBuilder.truncateText(text);
        this.actionIntent = intent;
        this.extras = bundle;
        this.contextual = true;
        this.enabled = true;
    }
}
