/*
 * Asks for a summary of one invitation: execute casts the service to GamesClient and forwards the
 * stored invitation and details with the operation itself, and on failure the base class returns
 * an InvitationOpResult holding only the status.
 */
package games.internal.service;

import android.os.RemoteException;
import com.google.android.gms.common.api.GoogleApiClient;
import games.GamesClient;
import invitations.Invitation;
import invitations.RequestDetails;

final class LoadRequestSummaryOp extends InvitationOpBase {
    private final Invitation request_;
    private final RequestDetails details_;

    LoadRequestSummaryOp(InvitationsImpl outer, GoogleApiClient client, Invitation request, RequestDetails details) {
        super(client);
        this.request_ = request;
        this.details_ = details;
    }

    protected final void execute(com.google.android.gms.common.api.Api.Client service) throws RemoteException {
        ((GamesClient) service).loadRequestSummary(this, request_, details_);
    }
}
