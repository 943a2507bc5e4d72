package leaderboards;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface LeaderboardsApi {
    /** Submits a score; the service keeps each player's best. */
    void submitScore(GoogleApiClient apiClient, String leaderboardId, long score);

    /** The services' own leaderboards screen. */
    Intent getLeaderboardsIntent(GoogleApiClient apiClient);
}
