/*
 * Loads the invitation list: execute casts the service to GamesClient and passes the forceReload
 * flag from construction, while a failure yields a RequestOpResult with an empty RequestBuffer.
 */
package games.internal.service;

import android.os.RemoteException;
import com.google.android.gms.common.api.GoogleApiClient;
import games.GamesClient;

final class LoadInvitationsOp extends RequestOpBase {
    private final boolean forceReload_;

    LoadInvitationsOp(InvitationsImpl outer, GoogleApiClient client, boolean forceReload) {
        super(client);
        this.forceReload_ = forceReload;
    }

    protected final void execute(com.google.android.gms.common.api.Api.Client service) throws RemoteException {
        ((GamesClient) service).loadInvitations(this, forceReload_);
    }
}
