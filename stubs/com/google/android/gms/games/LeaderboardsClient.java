// Stand-in for Google Play Games Services (v2) written for this project, kept in memory; not Google's code.
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Leaderboards; higher is better and only the best score per leaderboard is kept. */
public final class LeaderboardsClient {
    static final String ACTION = "com.google.android.gms.games.VIEW_LEADERBOARDS";

    public void submitScore(String leaderboardId, long score) {
        GamesStore.bestScores.merge(leaderboardId, score, Math::max);
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION));
    }

    /** The same screen with the id as extra "leaderboardId". */
    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        return Tasks.forResult(new Intent(ACTION).putExtra("leaderboardId", leaderboardId));
    }
}
