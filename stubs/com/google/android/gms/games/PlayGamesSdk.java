// Stand-in for Google Play Games Services (v2) written for this project, kept in memory; not Google's code.
package com.google.android.gms.games;

import android.content.Context;

/** SDK entry point. */
public final class PlayGamesSdk {
    public static void initialize(Context context) {
        GamesStore.initialized = true;
    }
}
