// Stand-in for the Play Games service that the app talks to through Google Play services: one
// in-memory, process-wide store of what the real service keeps on its servers for the signed-in
// player. A test or a try defines achievements as the Play Console would.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.data.DataHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class PlayGamesService {
    private static String playerId = "player-1";

    private PlayGamesService() {
    }

    public static synchronized String getPlayerId() {
        return playerId;
    }

    public static synchronized void setPlayerId(String id) {
        playerId = id;
    }

    // Achievements, leaderboards and game requests.
    public static final int STATUS_OK = 0;
    public static final int STATUS_REQUEST_UNKNOWN = 2001;
    public static final int STATUS_ACHIEVEMENT_UNKNOWN = 3001;
    public static final int STATUS_ACHIEVEMENT_NOT_INCREMENTAL = 3002;

    /** Per achievement id: total steps (0 for a standard one), current steps, 1 once unlocked. */
    private static final Map<String, int[]> achievements = new LinkedHashMap<>();
    private static final Map<String, Long> bestScores = new HashMap<>();
    private static final List<Map<String, Object>> requests = new ArrayList<>();

    /** Defines an achievement as the console would: totalSteps 0 makes a standard one. */
    public static synchronized void defineAchievement(String id, int totalSteps) {
        achievements.put(id, new int[] {totalSteps, 0, 0});
    }

    public static synchronized int unlockAchievement(String id) {
        int[] achievement = achievements.get(id);
        if (achievement == null) {
            return STATUS_ACHIEVEMENT_UNKNOWN;
        }
        achievement[2] = 1;
        return STATUS_OK;
    }

    /** Adds steps to an incremental achievement, up to its total, where it unlocks. */
    public static synchronized int incrementAchievement(String id, int steps) {
        int[] achievement = achievements.get(id);
        if (achievement == null) {
            return STATUS_ACHIEVEMENT_UNKNOWN;
        }
        if (achievement[0] == 0) {
            return STATUS_ACHIEVEMENT_NOT_INCREMENTAL;
        }
        achievement[1] = Math.min(achievement[0], achievement[1] + steps);
        if (achievement[1] == achievement[0]) {
            achievement[2] = 1;
        }
        return STATUS_OK;
    }

    public static synchronized boolean isAchievementUnlocked(String id) {
        return achievements.get(id)[2] == 1;
    }

    public static synchronized int getAchievementSteps(String id) {
        return achievements.get(id)[1];
    }

    /** Rows: id, state (0 unlocked, 1 revealed), type (0 standard, 1 incremental), steps. */
    public static synchronized DataHolder loadAchievements() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<String, int[]> e : achievements.entrySet()) {
            int[] achievement = e.getValue();
            Map<String, Object> row = new HashMap<>();
            row.put("id", e.getKey());
            row.put("state", achievement[2] == 1 ? 0 : 1);
            row.put("type", achievement[0] == 0 ? 0 : 1);
            row.put("current_steps", achievement[1]);
            row.put("total_steps", achievement[0]);
            rows.add(row);
        }
        return new DataHolder(rows, STATUS_OK);
    }

    /** Keeps the best score per leaderboard. */
    public static synchronized int submitScore(String leaderboardId, long score) {
        Long best = bestScores.get(leaderboardId);
        if (best == null || score > best) {
            bestScores.put(leaderboardId, score);
        }
        return STATUS_OK;
    }

    /** The best score submitted to a leaderboard, or null. */
    public static synchronized Long getBestScore(String leaderboardId) {
        return bestScores.get(leaderboardId);
    }

    /**
     * Stores a game request from the player under id (a new id when null; a request with the same
     * id is replaced) and returns its id. recipients is a comma-separated list of account names.
     */
    public static synchronized String sendRequest(String id, String recipient, String recipients) {
        String key = id != null ? id : "request-" + (requests.size() + 1);
        requests.removeIf(r -> r.get("id").equals(key));
        Map<String, Object> row = new HashMap<>();
        row.put("id", key);
        row.put("sender", playerId);
        row.put("recipient", recipient);
        row.put("recipients", recipients);
        requests.add(row);
        return key;
    }

    /** Rows: id, sender, recipient, recipients; oldest first. */
    public static synchronized DataHolder loadRequests() {
        return new DataHolder(requests, STATUS_OK);
    }

    public static Intent getSignInIntent() {
        return new Intent("com.google.android.gms.games.SIGN_IN").setPackage("com.google.android.gms");
    }

    public static Intent getAchievementsIntent() {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage("com.google.android.gms");
    }

    public static Intent getLeaderboardsIntent() {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").setPackage("com.google.android.gms");
    }

    // Snapshots.

    /** A saved game as the service keeps it, or a device's change that conflicts with it. */
    public static final class SavedSnapshot {
        public final String name;
        public final byte[] contents;
        public final long lastModified;
        public final int version;

        SavedSnapshot(String name, byte[] contents, long lastModified, int version) {
            this.name = name;
            this.contents = contents.clone();
            this.lastModified = lastModified;
            this.version = version;
        }
    }

    private static final Map<String, SavedSnapshot> snapshots = new TreeMap<>();
    private static final Map<String, SavedSnapshot> conflicts = new LinkedHashMap<>();
    private static int conflictCount;
    private static long clock;

    private static long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    public static synchronized List<SavedSnapshot> getSnapshots() {
        return new ArrayList<>(snapshots.values());
    }

    /** The stored snapshot of that name; a missing one is created empty if asked, else null. */
    public static synchronized SavedSnapshot openSnapshot(String name, boolean create) {
        if (!snapshots.containsKey(name) && create) {
            snapshots.put(name, new SavedSnapshot(name, new byte[0], now(), 0));
        }
        return snapshots.get(name);
    }

    /**
     * Stores the contents of a snapshot opened at the given version. If another device has stored
     * a newer version since, the change is kept as a conflict instead, after any earlier ones.
     */
    public static synchronized void commitSnapshot(String name, byte[] contents, int openedVersion) {
        SavedSnapshot stored = openSnapshot(name, true);
        if (openedVersion < stored.version) {
            conflicts.put(name + "#" + (++conflictCount),
                    new SavedSnapshot(name, contents, now(), openedVersion));
        } else {
            snapshots.put(name, new SavedSnapshot(name, contents, now(), stored.version + 1));
        }
    }

    /** The id of the snapshot's oldest unresolved conflict, or null. */
    public static synchronized String getConflictId(String name) {
        for (Map.Entry<String, SavedSnapshot> e : conflicts.entrySet()) {
            if (e.getValue().name.equals(name)) {
                return e.getKey();
            }
        }
        return null;
    }

    /** The change that conflicts, by the conflict's id. */
    public static synchronized SavedSnapshot getConflict(String conflictId) {
        return conflicts.get(conflictId);
    }

    /** Stores the chosen side of a conflict and clears it; null if there is no such conflict. */
    public static synchronized SavedSnapshot resolveConflict(String conflictId, byte[] contents,
            long lastModified) {
        SavedSnapshot conflict = conflicts.remove(conflictId);
        if (conflict == null) {
            return null;
        }
        SavedSnapshot stored = snapshots.get(conflict.name);
        SavedSnapshot chosen = new SavedSnapshot(conflict.name, contents, lastModified, stored.version + 1);
        snapshots.put(conflict.name, chosen);
        return chosen;
    }

    /**
     * Forgets everything the service holds, for tests.
     */
    public static synchronized void reset() {
        playerId = "player-1";
        achievements.clear();
        bestScores.clear();
        requests.clear();
        snapshots.clear();
        conflicts.clear();
        conflictCount = 0;
    }
}
