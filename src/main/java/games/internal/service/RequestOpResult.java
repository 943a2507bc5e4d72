/*
 * RequestsResult for a failed invitation-list load: it stores the status, returns a new
 * RequestBuffer over an empty DataHolder tagged INTERRUPTED on each getRequests call, and holds
 * nothing to release.
 */
package games.internal.service;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.DataHolder;
import invitations.InvitationsApi;
import invitations.RequestBuffer;

final class RequestOpResult implements InvitationsApi.RequestsResult {
    private final Status status;

    RequestOpResult(RequestOpBase op, Status status) {
        this.status = status;
    }

    public final RequestBuffer getRequests() {
        return new RequestBuffer(DataHolder.empty(CommonStatusCodes.INTERRUPTED));
    }

    public final Status getStatus() {
        return status;
    }

    public final void release() {}
}
