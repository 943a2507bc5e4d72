/*
 * Gives callers the games client behind a connected GoogleApiClient and provides a base for
 * one-shot games calls. A BaseOperation is run against the client, and execute's work ends in
 * setResult or setFailedResult. The first result is kept and handed once to a callback, whether
 * the callback is set before or after the result arrives.
 */
package api;

import android.os.RemoteException;

import callback.ResultListener;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.internal.BaseImplementation;
import games.GamesClient;
import results.ApiResult;
import results.PendingApiResult;

public final class GamesApi {
    private GamesApi() {
    }

    /**
     * The games client behind a connected GoogleApiClient.
     */
    public static GamesClient getClient(GoogleApiClient apiClient) {
        if (!apiClient.isConnected()) {
            // Asking before the connection is up is treated as a caller error.
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return (GamesClient) apiClient.getClient();
    }

    /**
     * Like getClient, but gives null when not connected, unless required is set.
     */
    public static GamesClient tryGetClient(GoogleApiClient apiClient, boolean required) {
        // With required set, a disconnected client still goes through getClient and throws.
        if (!apiClient.isConnected() && !required) {
            return null;
        }
        return getClient(apiClient);
    }

    /**
     * One games call: execute makes it against the client, which sets the result (setResult); a
     * failure status (setFailedResult) turns into createFailedResult's result. The result is kept and handed to the
     * callback once both are there.
     */
    public abstract static class BaseOperation<R extends ApiResult> implements PendingApiResult<R>, BaseImplementation.ResultHolder {
        /**
         * Stays null until the first delivery. Later deliveries compare against it to know a
         * result is already taken.
         */
        private R result;
        private ResultListener<R> listener;

        protected BaseOperation(GoogleApiClient client) {
        }

        protected abstract void execute(Api.Client client) throws RemoteException;

        public abstract R createFailedResult(Status status);

        public final void run(Api.Client client) {
            try {
                execute(client);
            } catch (RemoteException e) {
                // A failed remote call still yields a result, so a waiting callback always hears
                // back.
                setFailedResult(new Status(CommonStatusCodes.INTERNAL_ERROR));
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public final void setResult(Object result) {
            deliver((R) result);
        }

        @Override
        public final void setFailedResult(Status status) {
            deliver(createFailedResult(status));
        }

        @Override
        public final void setResultCallback(ResultListener<R> listener) {
            R ready;
            // The listener is stored and the result read under one lock, as deliver does in
            // reverse. Whichever of the two runs second sees the other's value and calls the
            // listener, so it runs exactly once.
            synchronized (this) {
                this.listener = listener;
                ready = result;
            }
            if (ready != null) {
                // The listener is called outside the lock, so it may call back into this
                // operation.
                listener.onResult(ready);
            }
        }

        private void deliver(R result) {
            ResultListener<R> ready;
            synchronized (this) {
                // Only the first result is kept; a later setResult or setFailedResult is dropped.
                if (this.result != null) {
                    return;
                }
                this.result = result;
                ready = listener;
            }
            if (ready != null) {
                ready.onResult(result);
            }
        }
    }
}
