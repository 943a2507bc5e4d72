/*
 * Base for the achievement-list load; any failure becomes an AchievementLoadResult, so callers of
 * loadAchievements still receive a LoadResult with an empty buffer.
 */
package games.internal.service;

import api.GamesApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import results.ApiResult;

abstract class AchievementOpBase extends GamesApi.BaseOperation {
    AchievementOpBase(GoogleApiClient client) {
        super(client);
    }

    @Override
    public ApiResult createFailedResult(Status status) {
        return new AchievementLoadResult(this, status);
    }
}
