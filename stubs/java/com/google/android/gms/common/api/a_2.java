// Stand-in for Play services' Api holder (obfuscated a_2); b_2 is the client an operation runs
// against.
package com.google.android.gms.common.api;

public final class a_2 {
    private a_2() {
    }

    public interface b_2 {
    }
}
