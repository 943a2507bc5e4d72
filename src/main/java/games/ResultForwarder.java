package games;

import com.google.android.gms.common.api.Status;

// Notifies the listener once a result arrives, whether it succeeded or failed.
final class ResultForwarder implements com.google.android.gms.common.api.internal.d_2 {
    private final com.google.android.gms.common.internal.b_2.e_2 listener;

    ResultForwarder(GamesClient client, com.google.android.gms.common.internal.b_2.e_2 listener) {
        this.listener = listener;
    }

    @Override
    public final void a(Object result) {
        // Neither the result nor the status reaches the listener, so both paths make the same
        // call.
        this.listener.o();
    }

    @Override
    public final void b(Status status) {
        this.listener.o();
    }
}
