/*
 * Unlock operation: when the client runs it, execute casts the service to GamesClient and asks it
 * to unlock the stored id, passing the operation itself along.
 */
package games.internal.service;

import android.os.RemoteException;
import com.google.android.gms.common.api.GoogleApiClient;
import games.GamesClient;

final class LoadAchievementOp extends AchievementIdOpBase {
    private final String id_;

    LoadAchievementOp(AchievementsImpl outer, String achievementId, GoogleApiClient client, String id) {
        super(achievementId, client);
        this.id_ = id;
    }

    @Override
    public final void execute(com.google.android.gms.common.api.Api.Client service) throws RemoteException {
        ((GamesClient) service).unlockAchievement(this, id_);
    }
}
