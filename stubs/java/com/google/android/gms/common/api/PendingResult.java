// Stand-in for Google Play services' PendingResult: what a snapshot call returns. The in-memory
// service answers at once, so the result is already there.
package com.google.android.gms.common.api;

public final class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    /** Waits for the result. */
    public R await() {
        return result;
    }

    /** Hands the result to the callback. */
    public void setResultCallback(ResultCallback<R> callback) {
        callback.onResult(result);
    }
}
