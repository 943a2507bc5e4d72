/*
 * InvitationResult that carries only the status given at construction; the operation argument is
 * not stored.
 */
package games.internal.service;

import com.google.android.gms.common.api.Status;
import invitations.InvitationsApi;

final class InvitationOpResult implements InvitationsApi.InvitationResult {
    private final Status status;

    InvitationOpResult(InvitationOpBase op, Status status) {
        this.status = status;
    }

    public final Status getStatus() {
        return status;
    }
}
