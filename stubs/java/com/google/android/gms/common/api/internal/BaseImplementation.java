// Stand-in for Play services' BaseImplementation; ResultHolder takes an operation's result
// (setResult) or fails it with a status (setFailedResult).
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Status;

public final class BaseImplementation {
    private BaseImplementation() {
    }

    public interface ResultHolder {
        void setResult(Object result);

        void setFailedResult(Status status);
    }
}
