/*
 * Registers a broadcast receiver, passing a flags argument only when zan.zaa() is true. In that
 * case the flags are 2 if a second zan.zaa() call is also true, and 0 otherwise. It returns
 * whatever registerReceiver returns.
 */
package com.google.android.gms.internal.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.sync.SyncLock;

import com.google.errorprone.annotations.ResultIgnorabilityUnspecified;

public abstract class zao extends SyncLock {
    @Deprecated
    @ResultIgnorabilityUnspecified
    public static Intent zaa(Context context, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter) {
        if (zan.zaa()) {
            return context.registerReceiver(broadcastReceiver, intentFilter, true != zan.zaa() ? 0 : 2);
        }
        return context.registerReceiver(broadcastReceiver, intentFilter);
    }
}
