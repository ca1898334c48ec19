package com.calnozo.kingsolo;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Host part: Android hands a registered receiver the context it was registered through (an
 * activity, for the menu's receiver); Robolectric hands it the sender's. This delivers the context
 * of the receiver's registration record, which registeredThrough sets to the activity.
 */
@Implements(BroadcastReceiver.class)
public class ShadowRegisteredContext extends ShadowBroadcastReceiver {

    @RealObject BroadcastReceiver real;

    public static void registeredThrough(Context context, BroadcastReceiver receiver) {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.broadcastReceiver == receiver) w.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.broadcastReceiver == real) context = w.context;
        super.onReceive(context, intent, abort);
    }
}
