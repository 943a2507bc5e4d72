/*
 * Session API that reads the current id from the games client found for the given apiClient,
 * passing true to fetchCurrentId.
 */
package games.internal.service;

import api.GamesApi;
import api.GamesSession;
import com.google.android.gms.common.api.GoogleApiClient;

public final class GamesSessionImpl implements GamesSession {
    @Override
    public final String getCurrentId(GoogleApiClient apiClient) {
        return GamesApi.getClient(apiClient).fetchCurrentId(true);
    }
}
