// Stand-in for Google Play Games Services (v2) written for this project, kept in memory; not Google's code.
package com.google.android.gms.games.snapshot;

import java.io.IOException;

/** The bytes of an open snapshot; a write replaces them. */
public final class SnapshotContents {
    private volatile byte[] bytes;

    SnapshotContents(byte[] bytes) {
        this.bytes = bytes;
    }

    public void writeBytes(byte[] content) {
        bytes = content.clone();
    }

    public byte[] readFully() throws IOException {
        return bytes.clone();
    }
}
