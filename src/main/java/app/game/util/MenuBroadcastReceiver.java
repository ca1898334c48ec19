/*
 * Reacts to menu broadcasts by setting flags or settings on the MMenuActivity that registered it;
 * the context is cast to that activity, so it must be registered there. Nothing happens once the
 * activity is finishing.
 */
package app.game.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.game.settings.Settings;

import com.calnozo.kingsolo.MMenuActivity;

public final class MenuBroadcastReceiver
        extends BroadcastReceiver {

    public final void onReceive(final Context context, final Intent intent) {
        final MMenuActivity activity = (MMenuActivity) context;
        if (activity.isFinishing()) return;
        final String action = intent.getAction();
        if (action.equals("com.calnozo.kingsolo.action.LIST_MODIFIED")) {
            activity.needsMenuRefresh = true;
        } else if (action.equals("com.calnozo.kingsolo.net.NOKSNLIGHT")) {
            final Settings settings = activity.settings;
            settings.keyLock.setValue(false);
            settings.save(context, false);
        } else {
            // Any other action refreshes the indicators, after marking a reload for the settings
            // action.
            if (action.equals("com.calnozo.kingsolo.action.STNGS_MODIFIED")) {
                activity.needsReload = true;
            }
            activity.updateIndicators();
        }
    }

}
