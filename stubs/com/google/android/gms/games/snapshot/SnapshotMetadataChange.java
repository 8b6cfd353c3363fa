// Stand-in for Google Play Games Services (v2) written for this project, kept in memory; not Google's code.
package com.google.android.gms.games.snapshot;

/** Metadata to apply on commit; the stand-in stores none of it. */
public final class SnapshotMetadataChange {
    /** Builds a change. */
    public static final class Builder {
        public Builder setDescription(String description) {
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange();
        }
    }
}
