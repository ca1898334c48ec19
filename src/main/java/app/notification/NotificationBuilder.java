/*
 * Holds the fields used to assemble a notification, with a text-length cap and extras created on
 * demand.
 */
package app.notification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

public final class NotificationBuilder {
    public Bundle extrasBundle;
    public Context context;
    public PendingIntent contentIntent;
    public TaskCompletionListener observer;
    public Notification notification;
    public ArrayList actions;
    public ArrayList people;
    public ArrayList extraPeople;
    public String groupKey;
    public CharSequence contentText;
    public CharSequence contentTitle;
    public int priority;

    public boolean autoCancel;
    public boolean groupSummary;
    public boolean showWhen;

    /**
     * Strings longer than 5120 characters are cut to their first 5120, so a 6000-character title
     * keeps 5120; null and shorter strings come back unchanged.
     */
    public static CharSequence truncateText(String str) {
        return str != null && str.length() > 5120 ? str.subSequence(0, 5120) : str;
    }

    /**
     * Creates the bundle on the first call and returns that same instance on every later call.
     */
    public final Bundle getExtras() {
        Bundle bundle = this.extrasBundle;
        if (bundle != null) {
            return bundle;
        }
        bundle = new Bundle();
        this.extrasBundle = bundle;
        return bundle;
    }
}
