package games.internal.service;

import android.os.RemoteException;
import com.google.android.gms.common.api.GoogleApiClient;
import games.GamesClient;

final class LoadAchievementStepOp extends AchievementIdOpBase {
    private final String id_;
    private final int numberToAnnounce_;

    /**
     * Same id handling as LoadAchievementOp. numberToAnnounce reaches the service unchanged, with
     * no range check here.
     */
    LoadAchievementStepOp(AchievementsImpl outer, String achievementId, GoogleApiClient client, String id, int numberToAnnounce) {
        super(achievementId, client);
        this.id_ = id;
        this.numberToAnnounce_ = numberToAnnounce;
    }

    @Override
    public final void execute(com.google.android.gms.common.api.Api.Client service) throws RemoteException {
        ((GamesClient) service).loadAchievementStep(this, id_, numberToAnnounce_);
    }
}
