// Stand-in for Google Play Games Services (v2) written for this project, kept in memory; not Google's code.
package com.google.android.gms.games;

import com.google.android.gms.games.playergameevent.PlayerGameEvent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Recorded events are kept; an upload marks all of them uploaded. */
public final class GameStatsClient {
    public void recordEvent(PlayerGameEvent event) {
        GamesStore.events.add(event);
    }

    public Task<Void> requestEventsUpload() {
        GamesStore.uploadedEvents = GamesStore.events.size();
        return Tasks.forResult(null);
    }
}
