/*
 * Result for a single achievement call that exposes only the status it was built with; the
 * operation argument is not stored.
 */
package games.internal.service;

import achievements.AchievementsApi;
import com.google.android.gms.common.api.Status;

final class AchievementIdResult implements AchievementsApi.AchievementResult {
    private final Status status;

    AchievementIdResult(AchievementIdOpBase op, Status status) {
        this.status = status;
    }

    public final Status getStatus() {
        return this.status;
    }
}
