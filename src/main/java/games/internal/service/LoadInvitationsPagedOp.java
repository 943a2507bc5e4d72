/*
 * Loads one page of invitations: the page token, reload flag and maxResults are captured at
 * construction and passed unchanged to GamesClient.loadInvitationsPaged, and a failure yields a
 * SummaryOpResult whose accessors return null.
 */
package games.internal.service;

import android.os.RemoteException;
import com.google.android.gms.common.api.GoogleApiClient;
import games.GamesClient;

final class LoadInvitationsPagedOp extends SummaryOpBase {
    private final String pageToken_;
    private final boolean forceReload_;
    private final int maxResults_;

    LoadInvitationsPagedOp(InvitationsImpl outer, GoogleApiClient client, String pageToken, boolean forceReload, int maxResults) {
        super(client);
        pageToken_ = pageToken;
        forceReload_ = forceReload;
        maxResults_ = maxResults;
    }

    protected final void execute(com.google.android.gms.common.api.Api.Client service) throws RemoteException {
        ((GamesClient) service).loadInvitationsPaged(this, pageToken_, forceReload_, maxResults_);
    }
}
