// Stand-in for Play services' result holder (obfuscated d_2): a sets the result, b fails with a
// status.
package com.google.android.gms.common.api.internal;

import com.google.android.gms.common.api.Status;

public interface d_2 {
    void a(Object result);

    void b(Status status);
}
