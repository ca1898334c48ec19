package com.google.android.gms.games;

import android.content.Context;

/**
 * Stand-in for the Play Games Services v2 SDK entry point (com.google.android.gms.games.PlayGamesSdk),
 * which is not served. Initializing starts no automatic sign-in: the local player stays signed out
 * until GamesSignInClient.signIn() is called.
 */
public final class PlayGamesSdk {
    private PlayGamesSdk() {
    }

    /**
     * Empty in this stub, while the real SDK sets up Play Games services and tries automatic
     * sign-in.
     */
    public static void initialize(Context context) {
    }
}
