/*
 * Base for the request-summary operation; when it fails, createFailedResult wraps the status in an
 * InvitationOpResult so the caller still gets an InvitationResult.
 */
package games.internal.service;

import api.GamesApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import results.ApiResult;

abstract class InvitationOpBase extends GamesApi.BaseOperation {
    InvitationOpBase(GoogleApiClient client) {
        super(client);
    }

    public ApiResult createFailedResult(Status status) {
        return new InvitationOpResult(this, status);
    }
}
