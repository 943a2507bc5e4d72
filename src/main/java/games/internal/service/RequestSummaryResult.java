package games.internal.service;

import com.google.android.gms.common.api.Status;
import invitations.Invitation;
import invitations.InvitationsApi;

/**
 * A sent request with its id, or a page of up to two requests with the next page's token.
 */
public final class RequestSummaryResult implements InvitationsApi.SummaryResult {
    private final Status status;
    private final Invitation request;
    private final String identifier;
    private final Invitation alternateRequest;

    public RequestSummaryResult(Status status, Invitation request, String identifier, Invitation alternateRequest) {
        this.status = status;
        this.request = request;
        this.identifier = identifier;
        this.alternateRequest = alternateRequest;
    }

    public Invitation getRequest() {
        return request;
    }

    public String getIdentifier() {
        return identifier;
    }

    public Invitation getAlternateRequest() {
        return alternateRequest;
    }

    public Status getStatus() {
        return status;
    }
}
