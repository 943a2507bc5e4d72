package invitations;

import com.google.android.gms.common.api.GoogleApiClient;
import results.ApiResult;
import results.PendingApiResult;

/**
 * Game requests: send one, load them back, a page at a time, and a request's summary.
 */
public interface InvitationsApi {
    PendingApiResult<RequestsResult> loadInvitations(GoogleApiClient apiClient, boolean refresh);

    PendingApiResult<SummaryResult> sendRequestFor(GoogleApiClient apiClient, String requestId, Invitation request);

    PendingApiResult<SummaryResult> loadInvitationsPage(GoogleApiClient apiClient, String pageToken, boolean refresh);

    PendingApiResult<InvitationResult> loadRequestSummary(GoogleApiClient apiClient, Invitation request, RequestDetails details);

    interface RequestsResult extends ApiResult {
        RequestBuffer getRequests();

        void release();
    }

    /**
     * A sent request (getRequest, its id as getIdentifier), or a page of requests: getRequest and
     * getAlternateRequest, with getIdentifier the next page's token.
     */
    interface SummaryResult extends ApiResult {
        Invitation getRequest();

        String getIdentifier();

        Invitation getAlternateRequest();
    }

    interface InvitationResult extends ApiResult {
    }
}
