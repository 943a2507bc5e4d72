// Stand-in for Play services' internal client base (obfuscated b_2); e_2 is a listener told, by o,
// that a call has finished.
package com.google.android.gms.common.internal;

public final class b_2 {
    private b_2() {
    }

    public interface e_2 {
        void o();
    }
}
