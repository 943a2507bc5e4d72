/*
 * Leaderboards API: score submission goes straight to the games client and returns nothing, and
 * the leaderboards intent comes from the client found for apiClient.
 */
package games.internal.service;

import android.content.Intent;
import android.os.RemoteException;
import api.GamesApi;
import com.google.android.gms.common.api.GoogleApiClient;
import games.GamesClient;
import games.GamesLog;
import leaderboards.LeaderboardsApi;

public final class LeaderboardsImpl implements LeaderboardsApi {
    @Override
    public final void submitScore(GoogleApiClient apiClient, String leaderboardId, long score) {
        // A plain submission is a tagged one with a null tag.
        submitScoreWithTag(apiClient, leaderboardId, score, null);
    }

    @Override
    public final Intent getLeaderboardsIntent(GoogleApiClient apiClient) {
        return GamesApi.getClient(apiClient).getLeaderboardsIntent();
    }

    public final void submitScoreWithTag(GoogleApiClient apiClient, String leaderboardId, long score, String scoreTag) {
        // When no client comes back the score is dropped without notice, and a RemoteException is
        // only logged, so callers cannot tell whether the score was sent.
        GamesClient service = GamesApi.tryGetClient(apiClient, false);
        if (service != null) {
            try {
                service.submitScore(null, leaderboardId, score, scoreTag);
            } catch (RemoteException e) {
                GamesLog.logWarn("LeaderboardsImpl", "service died");
            }
        }
    }
}
