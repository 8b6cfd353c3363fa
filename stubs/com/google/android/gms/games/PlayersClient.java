// Stand-in for Google Play Games Services (v2) written for this project, kept in memory; not Google's code.
package com.google.android.gms.games;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Player lookup. */
public final class PlayersClient {
    /** The stand-in player; fails with status 4 (sign-in required) while signed out. */
    public Task<Player> getCurrentPlayer() {
        return GamesStore.signedIn ? Tasks.forResult(new Player()) : GamesStore.fail(4);
    }
}
