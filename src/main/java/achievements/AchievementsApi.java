package achievements;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import results.ApiResult;
import results.PendingApiResult;

public interface AchievementsApi {
    PendingApiResult<LoadResult> loadAchievements(GoogleApiClient apiClient, boolean forceReload);

    /** Unlocks the achievement. */
    PendingApiResult<AchievementResult> unlock(GoogleApiClient apiClient, String achievementId);

    /** Adds steps to an incremental achievement, which unlocks at its total. */
    PendingApiResult<AchievementResult> increment(GoogleApiClient apiClient, String achievementId, int numSteps);

    /** The services' own achievements screen. */
    Intent getAchievementsIntent(GoogleApiClient apiClient);

    interface LoadResult extends ApiResult {
        AchievementBuffer getAchievements();

        void release();
    }

    interface AchievementResult extends ApiResult {
    }
}
