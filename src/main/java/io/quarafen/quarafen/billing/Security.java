package io.quarafen.quarafen.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature Google Play puts on purchase data against the app's Base64-encoded RSA
 * public key (X.509 form, as the Play Console shows it).
 */
public class Security {

    private static final String TAG = "BillingSecurity";

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the key.
     * Empty arguments and a wrong signature give false; a key that cannot be read throws
     * IOException.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature)
            throws IOException {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data");
            return false;
        }

        PublicKey key;
        try {
            byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
            key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new IOException("Invalid public key: " + e.getMessage(), e);
        }

        try {
            byte[] signatureBytes = Base64.decode(signature, Base64.DEFAULT);
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(signatureBytes);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Log.w(TAG, "Purchase verification failed: " + e.getMessage());
            return false;
        }
    }
}
