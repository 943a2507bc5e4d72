package results;

import callback.ResultListener;

/**
 * A result that may not have arrived yet; the callback gets it once it has.
 */
public interface PendingApiResult<R extends ApiResult> {
    void setResultCallback(ResultListener<R> listener);
}
