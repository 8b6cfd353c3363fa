// Stand-in for Google Play Games Services (v2) written for this project, kept in memory; not Google's code.
package com.google.android.gms.games;

import android.content.Context;

/** SDK entry point; the in-memory stand-in has nothing to set up. */
public final class PlayGamesSdk {
    public static void initialize(Context context) {
    }
}
