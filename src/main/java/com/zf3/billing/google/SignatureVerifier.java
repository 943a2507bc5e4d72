package com.zf3.billing.google;

import billing.BillingHelper;

/**
 * Checks a purchase's data against its store signature with the app's public key, through the
 * one check BillingHelper holds. The app holds only a placeholder key, so every purchase fails.
 */
public final class SignatureVerifier {
    /** The app's base64 X.509 licence key: a placeholder here, not a key. */
    static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private SignatureVerifier() {
    }

    public static boolean verify(String json, String signature) {
        return BillingHelper.verify(PUBLIC_KEY, json, signature);
    }
}
