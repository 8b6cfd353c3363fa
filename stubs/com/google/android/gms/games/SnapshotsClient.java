// Stand-in for Google Play Games Services (v2) written for this project, kept in memory; not Google's code.
package com.google.android.gms.games;

import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;

/** Saved games by name; with one device there are no conflicts, so the policy is ignored. */
public final class SnapshotsClient {
    /** An open result; never a conflict here. */
    public static final class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }

    /** A missing name fails with status 26570 (not found) unless createIfNotFound is set. */
    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound, int conflictPolicy) {
        byte[] stored = createIfNotFound
                ? GamesStore.snapshots.computeIfAbsent(name, k -> new byte[0])
                : GamesStore.snapshots.get(name);
        if (stored == null) {
            return GamesStore.fail(26570);
        }
        Snapshot snapshot = new Snapshot(stored);
        GamesStore.openSnapshots.put(snapshot, name);
        return Tasks.forResult(new DataOrConflict<>(snapshot));
    }

    /** Stores what was written; fails with status 10 if the snapshot is not open. */
    public Task<Void> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        String name = GamesStore.openSnapshots.remove(snapshot);
        if (name == null) {
            return GamesStore.fail(10);
        }
        try {
            GamesStore.snapshots.put(name, snapshot.getSnapshotContents().readFully());
            return Tasks.forResult(null);
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /** Drops uncommitted writes; fails with status 10 if the snapshot is not open. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        boolean wasOpen = GamesStore.openSnapshots.remove(snapshot) != null;
        return wasOpen ? Tasks.forResult(null) : GamesStore.fail(10);
    }
}
