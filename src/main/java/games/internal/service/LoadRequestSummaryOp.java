package games.internal.service;

import android.os.RemoteException;
import com.google.android.gms.common.api.GoogleApiClient;
import games.GamesClient;
import invitations.Invitation;
import invitations.RequestDetails;

final class LoadRequestSummaryOp extends InvitationOpBase {
    private final Invitation requestId_;
    private final RequestDetails details_;

    /**
     * The invitation and details are stored by reference. Changes made before execute runs reach
     * the service call.
     */
    LoadRequestSummaryOp(InvitationsImpl outer, GoogleApiClient client, Invitation requestId, RequestDetails details) {
        super(client);
        this.requestId_ = requestId;
        this.details_ = details;
    }

    protected final void execute(com.google.android.gms.common.api.Api.Client service) throws RemoteException {
        ((GamesClient) service).loadRequestSummary(this, requestId_, details_);
    }
}
