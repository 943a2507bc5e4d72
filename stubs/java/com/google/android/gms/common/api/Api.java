// Stand-in for Play services' Api; Client is the client an operation runs against.
package com.google.android.gms.common.api;

public final class Api {
    private Api() {
    }

    public interface Client {
    }
}
