package com.google.android.gms.games;

import android.net.Uri;

/**
 * Stand-in for com.google.android.gms.games.Player (not served): a name and no icon.
 */
public final class Player {
    private final String displayName;

    Player(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getIconImageUri() {
        return null;
    }
}
