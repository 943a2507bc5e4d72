package com.zf3.billing.google;

import android.util.Base64;

import com.zf3.core.ZLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's data against its store signature (SHA1withRSA) with the app's public key.
 * The app holds only a placeholder key, so every purchase fails the check.
 */
public final class SignatureVerifier {
    /** The app's base64 X.509 licence key: a placeholder here, not a key. */
    static final String PUBLIC_KEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    private SignatureVerifier() {
    }

    public static boolean verify(String json, String signature) {
        return verify(PUBLIC_KEY, json, signature);
    }

    /**
     * False for missing data or signature, a key or signature that does not decode, or a signature
     * that does not match.
     */
    static boolean verify(String base64Key, String json, String signature) {
        if (json == null || signature == null || signature.isEmpty()) {
            ZLog.error("Billing", "Purchase data or signature is missing.");
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64Key, Base64.DEFAULT)));
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            check.update(json.getBytes(StandardCharsets.UTF_8));
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            ZLog.error("Billing", "Signature check failed: " + e);
            return false;
        }
    }
}
