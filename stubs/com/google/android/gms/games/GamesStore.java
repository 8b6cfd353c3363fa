// Stand-in for Google Play Games Services (v2) written for this project, kept in memory; not Google's code.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** The process-wide state behind every stand-in client. */
public final class GamesStore {
    static volatile boolean signedIn;
    /** Achievement id to steps; present = revealed, {@code AchievementsClient.TOTAL_STEPS} = unlocked. */
    static final Map<String, Integer> achievements = new ConcurrentHashMap<>();
    static final Map<String, Long> bestScores = new ConcurrentHashMap<>();
    static final List<Object> events = new CopyOnWriteArrayList<>();
    static volatile int uploadedEvents;
    static final Map<String, byte[]> snapshots = new ConcurrentHashMap<>();
    /** Open snapshots and the names they were opened under; closing removes the entry. */
    static final Map<Object, String> openSnapshots = new ConcurrentHashMap<>();

    /** Back to a fresh process: signed out, nothing stored. */
    public static void reset() {
        signedIn = false;
        achievements.clear();
        bestScores.clear();
        events.clear();
        uploadedEvents = 0;
        snapshots.clear();
        openSnapshots.clear();
    }

    static <T> Task<T> fail(int statusCode) {
        return Tasks.forException(new ApiException(new Status(statusCode)));
    }
}
