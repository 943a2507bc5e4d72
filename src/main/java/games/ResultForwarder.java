/*
 * Bridges a result holder to a sign-out listener: setResult and setFailedResult both just call
 * onSignOutComplete, so the listener cannot tell success from failure.
 */
package games;

import com.google.android.gms.common.api.Status;

// Notifies the listener once a result arrives, whether it succeeded or failed.
final class ResultForwarder implements com.google.android.gms.common.api.internal.BaseImplementation.ResultHolder {
    private final com.google.android.gms.common.internal.BaseGmsClient.SignOutCallbacks listener;

    /**
     * The client argument is not kept; only the listener is stored.
     */
    ResultForwarder(GamesClient client, com.google.android.gms.common.internal.BaseGmsClient.SignOutCallbacks listener) {
        this.listener = listener;
    }

    @Override
    public final void setResult(Object result) {
        this.listener.onSignOutComplete();
    }

    @Override
    public final void setFailedResult(Status status) {
        this.listener.onSignOutComplete();
    }
}
