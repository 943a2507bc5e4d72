/*
 * Invitations API that wraps each call in an operation object for the client. Loading the full
 * list is queued with enqueue; every other call goes through execute. sendRequestFor and
 * loadInvitationsPage only build arguments and delegate to sendRequest and loadInvitationsPaged.
 */
package games.internal.service;

import com.google.android.gms.common.api.GoogleApiClient;
import invitations.Invitation;
import invitations.InvitationsApi;
import invitations.Recipient;
import invitations.Recipients;
import invitations.RequestDetails;
import results.PendingApiResult;

public final class InvitationsImpl implements InvitationsApi {
    @Override
    public final PendingApiResult<InvitationsApi.RequestsResult> loadInvitations(GoogleApiClient apiClient, boolean refresh) {
        return apiClient.enqueue(new LoadInvitationsOp(this, apiClient, refresh));
    }

    @Override
    public final PendingApiResult<InvitationsApi.SummaryResult> sendRequestFor(GoogleApiClient apiClient, String requestId, Invitation request) {
        // The invitation's recipient supplies both the RequestDetails and the accountName
        // argument, while the invitation's recipient list is passed on unchanged.
        Recipient recipient = request.getRecipient();
        RequestDetails details = new RequestDetails.Builder().from(recipient).build();
        return sendRequest(apiClient, requestId, recipient.getAccountName(), details, request.getRecipients());
    }

    @Override
    public final PendingApiResult<InvitationsApi.SummaryResult> loadInvitationsPage(GoogleApiClient apiClient, String pageToken, boolean refresh) {
        // Delegates with a maxResults of -1.
        return loadInvitationsPaged(apiClient, pageToken, refresh, -1);
    }

    @Override
    public final PendingApiResult<InvitationsApi.InvitationResult> loadRequestSummary(GoogleApiClient apiClient, Invitation request, RequestDetails details) {
        return apiClient.execute(new LoadRequestSummaryOp(this, apiClient, request, details));
    }

    /**
     * Public, so a caller can choose maxResults directly; the value reaches the service without
     * any check here.
     */
    public final PendingApiResult<InvitationsApi.SummaryResult> loadInvitationsPaged(GoogleApiClient apiClient, String pageToken, boolean reloadData, int maxResults) {
        return apiClient.execute(new LoadInvitationsPagedOp(this, apiClient, pageToken, reloadData, maxResults));
    }

    /**
     * Every argument is stored in a SendRequestOp and forwarded as is when the client runs it.
     */
    public final PendingApiResult<InvitationsApi.SummaryResult> sendRequest(GoogleApiClient apiClient, String requestId, String accountName, RequestDetails details, Recipients recipients) {
        return apiClient.execute(new SendRequestOp(this, apiClient, requestId, accountName, details, recipients));
    }
}
