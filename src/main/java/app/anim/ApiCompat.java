/*
 * Static one-call wrappers around the flags overload of Context.registerReceiver and the Bundle
 * overload of ContentResolver.query.
 */
package app.anim;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

public abstract class ApiCompat {

    public ApiCompat() { }

    public static Intent registerReceiverCompat(Context context,
                                                BroadcastReceiver receiver, IntentFilter filter,
                                                String broadcastPermission, int flags) {
        // With a null scheduler handler, onReceive runs on the main thread.
        return context.registerReceiver(receiver, filter, broadcastPermission,
                null, flags);
    }

    public static Cursor queryCompat(ContentResolver resolver, Uri uri,
                                     String[] projection, Bundle queryArgs) {
        // The null CancellationSignal means the query cannot be cancelled once it starts.
        return resolver.query(uri, projection, queryArgs, null);
    }
}
