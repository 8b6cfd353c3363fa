// Stand-in for Google Play Games Services (v2) written for this project, kept in memory; not Google's code.
package com.google.android.gms.games;

import android.content.Intent;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Achievements; every incremental achievement here has {@link #TOTAL_STEPS} steps. */
public final class AchievementsClient {
    static final int TOTAL_STEPS = 100;

    public Task<Void> unlockImmediate(String id) {
        GamesStore.achievements.put(id, TOTAL_STEPS);
        return Tasks.forResult(null);
    }

    public Task<Void> revealImmediate(String id) {
        GamesStore.achievements.putIfAbsent(id, 0);
        return Tasks.forResult(null);
    }

    /** Result is true only when this increment unlocked the achievement. */
    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        boolean[] unlockedNow = {false};
        GamesStore.achievements.compute(id, (k, before) -> {
            int was = before == null ? 0 : before;
            int now = Math.min(TOTAL_STEPS, was + numSteps);
            unlockedNow[0] = was < TOTAL_STEPS && now == TOTAL_STEPS;
            return now;
        });
        return Tasks.forResult(unlockedNow[0]);
    }

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS"));
    }
}
