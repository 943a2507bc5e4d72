// Stand-in for Play services' BaseGmsClient; SignOutCallbacks is told, by onSignOutComplete, that
// a call has finished.
package com.google.android.gms.common.internal;

public final class BaseGmsClient {
    private BaseGmsClient() {
    }

    public interface SignOutCallbacks {
        void onSignOutComplete();
    }
}
