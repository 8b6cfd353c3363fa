// Stand-in for Google Play Games Services (v2) written for this project, kept in memory; not Google's code.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

/** Sign-in; the stand-in's user always accepts an interactive sign-in. */
public final class GamesSignInClient {
    /** Reports the current state without changing it. */
    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(GamesStore.signedIn));
    }

    public Task<AuthenticationResult> signIn() {
        GamesStore.signedIn = true;
        return Tasks.forResult(new AuthenticationResult(true));
    }

    /** A new code each call; fails with status 4 (sign-in required) while signed out. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        return GamesStore.signedIn ? Tasks.forResult("code_" + UUID.randomUUID()) : GamesStore.fail(4);
    }
}
