/*
 * Achievements API that wraps each call in an operation object and hands it to the client: loading
 * the list is queued with enqueue, while unlock and increment go through execute. The achievements
 * screen intent comes straight from the games client found for the given apiClient.
 */
package games.internal.service;

import achievements.AchievementsApi;
import android.content.Intent;
import api.GamesApi;
import com.google.android.gms.common.api.GoogleApiClient;
import results.PendingApiResult;

public final class AchievementsImpl implements AchievementsApi {
    @Override
    public final PendingApiResult<AchievementsApi.LoadResult> loadAchievements(GoogleApiClient apiClient, boolean forceReload) {
        return apiClient.enqueue(new LoadAchievementsOp(this, apiClient, forceReload));
    }

    @Override
    public final PendingApiResult<AchievementsApi.AchievementResult> unlock(GoogleApiClient apiClient, String achievementId) {
        // The achievement id is passed twice, once to the base constructor and once as the id the
        // operation later sends to the service.
        return apiClient.execute(new LoadAchievementOp(this, achievementId, apiClient, achievementId));
    }

    @Override
    public final PendingApiResult<AchievementsApi.AchievementResult> increment(GoogleApiClient apiClient, String achievementId, int numSteps) {
        return apiClient.execute(new LoadAchievementStepOp(this, achievementId, apiClient, achievementId, numSteps));
    }

    @Override
    public final Intent getAchievementsIntent(GoogleApiClient apiClient) {
        return GamesApi.getClient(apiClient).getAchievementsIntent();
    }
}
