/*
 * Load result that AchievementOpBase builds when an achievement load fails: it keeps the status
 * and has nothing to release.
 */
package games.internal.service;

import achievements.AchievementBuffer;
import achievements.AchievementsApi;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;

final class AchievementLoadResult implements AchievementsApi.LoadResult {
    private final Status status;

    AchievementLoadResult(AchievementOpBase op, Status status) {
        this.status = status;
    }

    // A failed load carries an empty buffer.
    public final AchievementBuffer getAchievements() {
        // Each call builds a new buffer over an empty DataHolder tagged with the INTERRUPTED
        // status code, whatever status this result stores.
        return new AchievementBuffer(DataHolder.empty(CommonStatusCodes.INTERRUPTED));
    }

    public final Status getStatus() {
        return status;
    }

    public final void release() {}
}
