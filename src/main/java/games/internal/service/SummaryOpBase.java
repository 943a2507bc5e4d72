/*
 * Base for paged invitation loads and request sends; a failure becomes a SummaryOpResult that
 * carries the status and null for every other field.
 */
package games.internal.service;

import api.GamesApi;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import results.ApiResult;

abstract class SummaryOpBase extends GamesApi.BaseOperation {
    SummaryOpBase(GoogleApiClient client) {
        super(client);
    }

    public ApiResult createFailedResult(Status status) {
        return new SummaryOpResult(this, status);
    }
}
