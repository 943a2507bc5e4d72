package games.internal.service;

import achievements.AchievementsApi;
import com.google.android.gms.common.api.Status;
import invitations.InvitationsApi;

/**
 * The service's answer to an unlock, an increment or a request summary: the status alone.
 */
public final class StatusResult implements AchievementsApi.AchievementResult, InvitationsApi.InvitationResult {
    private final Status status;

    public StatusResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
