// Stand-in for Google Play Games Services (v2) written for this project, kept in memory; not Google's code.
package com.google.android.gms.games;

/** Outcome of a sign-in check. */
public final class AuthenticationResult {
    private final boolean authenticated;

    AuthenticationResult(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public boolean isAuthenticated() {
        return authenticated;
    }
}
