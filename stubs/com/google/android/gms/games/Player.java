// Stand-in for Google Play Games Services (v2) written for this project, kept in memory; not Google's code.
package com.google.android.gms.games;

/** The one stand-in player. */
public final class Player {
    public String getPlayerId() {
        return "local_player";
    }

    public String getDisplayName() {
        return "Player";
    }
}
