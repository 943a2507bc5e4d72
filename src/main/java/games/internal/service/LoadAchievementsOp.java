/*
 * Loads the achievement list: execute casts the service to GamesClient and calls loadAchievements
 * with the forceReload flag captured at construction, and a failure becomes an empty
 * AchievementLoadResult.
 */
package games.internal.service;

import android.os.RemoteException;
import com.google.android.gms.common.api.GoogleApiClient;
import games.GamesClient;

final class LoadAchievementsOp extends AchievementOpBase {
    private final boolean forceReload_;

    LoadAchievementsOp(AchievementsImpl outer, GoogleApiClient client, boolean forceReload) {
        super(client);
        this.forceReload_ = forceReload;
    }

    @Override
    public final void execute(com.google.android.gms.common.api.Api.Client service) throws RemoteException {
        ((GamesClient) service).loadAchievements(this, forceReload_);
    }
}
