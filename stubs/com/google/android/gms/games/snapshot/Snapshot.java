// Stand-in for Google Play Games Services (v2) written for this project, kept in memory; not Google's code.
package com.google.android.gms.games.snapshot;

/** One open saved game, over a copy of the stored bytes. */
public final class Snapshot {
    private final SnapshotContents contents;

    public Snapshot(byte[] stored) {
        this.contents = new SnapshotContents(stored.clone());
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
