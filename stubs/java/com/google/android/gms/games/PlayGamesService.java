// Stand-in for the Play Games service that the app talks to through Google Play services: one
// in-memory, process-wide store of what the real service keeps on its servers for the signed-in
// player. A test or a try defines achievements as the Play Console would.
package com.google.android.gms.games;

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

    // Snapshots.

    /**
     * Forgets everything the service holds, for tests.
     */
    public static synchronized void reset() {
        playerId = "player-1";
    }
}
