/*
 * Increment operation: execute casts the service to GamesClient and sends the stored achievement
 * id and step count, passing the operation itself along.
 */
package games.internal.service;

import android.os.RemoteException;
import com.google.android.gms.common.api.GoogleApiClient;
import games.GamesClient;

final class LoadAchievementStepOp extends AchievementIdOpBase {
    private final String id_;
    private final int numSteps_;

    /**
     * Same id handling as LoadAchievementOp. numSteps reaches the service unchanged, with
     * no range check here.
     */
    LoadAchievementStepOp(AchievementsImpl outer, String achievementId, GoogleApiClient client, String id, int numSteps) {
        // AchievementsImpl passes the same string as both achievementId and id.
        super(achievementId, client);
        this.id_ = id;
        this.numSteps_ = numSteps;
    }

    @Override
    public final void execute(com.google.android.gms.common.api.Api.Client service) throws RemoteException {
        ((GamesClient) service).incrementAchievement(this, id_, numSteps_);
    }
}
