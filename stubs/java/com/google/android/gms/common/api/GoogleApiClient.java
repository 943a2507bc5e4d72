// Stand-in for Play services' GoogleApiClient: the sign-in connection to the games service.
// Operations run at once against the games client while connected; otherwise they fail with
// status 4 (sign-in required).
package com.google.android.gms.common.api;

import api.GamesApi;

public class GoogleApiClient {
    public static final int SIGN_IN_REQUIRED = 4;

    private final a_2.b_2 client;
    private volatile boolean connected;

    public GoogleApiClient(a_2.b_2 client) {
        this.client = client;
    }

    /** The games client operations run against. */
    public a_2.b_2 getClient() {
        return client;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    /** Whether the client is connected. */
    public boolean n() {
        return connected;
    }

    /** Enqueues an operation; here it runs at once, like execute. */
    public <T extends GamesApi.BaseOperation> T h(T op) {
        return i(op);
    }

    /** Executes an operation and returns it, now holding its result. */
    public <T extends GamesApi.BaseOperation> T i(T op) {
        if (connected) {
            op.run(client);
        } else {
            op.b(new Status(SIGN_IN_REQUIRED));
        }
        return op;
    }
}
