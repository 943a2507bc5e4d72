/*
 * Pairs a status with an achievement buffer, both fixed at construction. Release frees the very
 * buffer that getAchievements returns, so any reads of that buffer have to come before release is
 * called.
 */
package games.internal.service;

import achievements.AchievementBuffer;
import achievements.AchievementsApi;
import com.google.android.gms.common.api.Status;

/**
 * A successful load: the status and the loaded buffer, which release frees.
 */
public final class AchievementsLoadedResult implements AchievementsApi.LoadResult {
    private final Status status;
    private final AchievementBuffer achievements;

    public AchievementsLoadedResult(Status status, AchievementBuffer achievements) {
        this.status = status;
        this.achievements = achievements;
    }

    public AchievementBuffer getAchievements() {
        return achievements;
    }

    public Status getStatus() {
        return status;
    }

    public void release() {
        achievements.release();
    }
}
