/*
 * Base for the invitation-list load; createFailedResult turns a failure status into a
 * RequestOpResult whose buffer is empty.
 */
package games.internal.service;

import api.GamesApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import results.ApiResult;

abstract class RequestOpBase extends GamesApi.BaseOperation {
    RequestOpBase(GoogleApiClient client) {
        super(client);
    }

    public ApiResult createFailedResult(Status status) {
        return new RequestOpResult(this, status);
    }
}
