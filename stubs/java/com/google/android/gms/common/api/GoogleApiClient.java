// Stand-in for Play services' GoogleApiClient: the sign-in connection to the games service.
// Operations run at once against the games client while connected; otherwise they fail with
// status 4 (sign-in required).
package com.google.android.gms.common.api;

import api.GamesApi;

public class GoogleApiClient {
    private final Api.Client client;
    private volatile boolean connected;

    public GoogleApiClient(Api.Client client) {
        this.client = client;
    }

    /** The games client operations run against. */
    public Api.Client getClient() {
        return client;
    }

    public void connect() {
        connected = true;
    }

    public void disconnect() {
        connected = false;
    }

    /** Whether the client is connected. */
    public boolean isConnected() {
        return connected;
    }

    /** Enqueues an operation; here it runs at once, like execute. */
    public <T extends GamesApi.BaseOperation> T enqueue(T op) {
        return execute(op);
    }

    /** Executes an operation and returns it, now holding its result. */
    public <T extends GamesApi.BaseOperation> T execute(T op) {
        if (connected) {
            op.run(client);
        } else {
            op.setFailedResult(new Status(CommonStatusCodes.SIGN_IN_REQUIRED));
        }
        return op;
    }
}
