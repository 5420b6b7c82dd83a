package com.ralsatec.global.third.onestore;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Local check of a ONE store purchase: the Base64 signature must be the store's SHA512withRSA
 * signature of the purchase JSON under the app's Base64 X.509 public key. Any missing input or
 * failure counts as not verified.
 */
public class AppSecurity {
    private static final String KEY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA512withRSA";

    private static String base64PublicKey;

    public static void setPublicKey(String publicKey) {
        base64PublicKey = publicKey;
    }

    public static boolean verifyPurchase(String json, String signature) {
        if (TextUtils.isEmpty(json) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance(KEY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(json.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
