/*
 * Sends one request: the request id, account name, details and recipients are captured at
 * construction and forwarded to GamesClient.sendRequest together with the operation itself, and a
 * failure yields a SummaryOpResult whose accessors return null.
 */
package games.internal.service;

import android.os.RemoteException;
import com.google.android.gms.common.api.GoogleApiClient;
import games.GamesClient;
import invitations.Recipients;
import invitations.RequestDetails;

final class SendRequestOp extends SummaryOpBase {
    private final String accountName_;
    private final String requestId_;
    private final RequestDetails details_;
    private final Recipients recipients_;

    SendRequestOp(InvitationsImpl outer, GoogleApiClient client, String requestId, String accountName, RequestDetails details, Recipients recipients) {
        super(client);
        // The fields are declared in a different order than the parameters; the constructor and
        // the service call both take requestId before accountName.
        this.accountName_ = accountName;
        this.requestId_ = requestId;
        this.details_ = details;
        this.recipients_ = recipients;
    }

    protected final void execute(com.google.android.gms.common.api.Api.Client service) throws RemoteException {
        ((GamesClient) service).sendRequest(this, requestId_, accountName_, details_, recipients_);
    }
}
