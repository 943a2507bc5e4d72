/*
 * Base for the unlock and increment achievement operations: when one fails, createFailedResult
 * wraps the failure status in an AchievementIdResult.
 */
package games.internal.service;

import api.GamesApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import results.ApiResult;

abstract class AchievementIdOpBase extends GamesApi.BaseOperation {
    public AchievementIdOpBase(String id, GoogleApiClient client) {
        super(client);
    }

    public ApiResult createFailedResult(Status status) {
        return new AchievementIdResult(this, status);
    }
}
