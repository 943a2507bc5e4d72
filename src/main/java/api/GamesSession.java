package api;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GamesSession {
    /**
     * The signed-in player's id.
     */
    String getCurrentId(GoogleApiClient apiClient);
}
