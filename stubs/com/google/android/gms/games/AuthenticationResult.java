package com.google.android.gms.games;

/**
 * Stand-in for com.google.android.gms.games.AuthenticationResult (not served).
 */
public final class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
