/*
 * Pairs a status with a request buffer set at construction. Release passes straight to that
 * buffer, the same object getRequests returns, so callers finish reading it before releasing.
 */
package games.internal.service;

import com.google.android.gms.common.api.Status;
import invitations.InvitationsApi;
import invitations.RequestBuffer;

/**
 * Successfully loaded game requests; release frees the buffer.
 */
public final class RequestsLoadedResult implements InvitationsApi.RequestsResult {
    private final Status status;
    private final RequestBuffer requests;

    public RequestsLoadedResult(Status status, RequestBuffer requests) {
        this.status = status;
        this.requests = requests;
    }

    public RequestBuffer getRequests() {
        return requests;
    }

    public Status getStatus() {
        return status;
    }

    public void release() {
        requests.release();
    }
}
