/*
 * SummaryResult for a failed operation: only getStatus has data, while getRequest, getIdentifier
 * and getAlternateRequest all return null, so callers reading them get nothing to use.
 */
package games.internal.service;

import com.google.android.gms.common.api.Status;
import invitations.Invitation;
import invitations.InvitationsApi;

final class SummaryOpResult implements InvitationsApi.SummaryResult {
    private final Status status;

    SummaryOpResult(SummaryOpBase op, Status status) {
        this.status = status;
    }

    public final Invitation getRequest() {
        return null;
    }

    public final String getIdentifier() {
        return null;
    }

    public final Invitation getAlternateRequest() {
        return null;
    }

    public final Status getStatus() {
        return status;
    }
}
