/*
 * Checks AppSecurity.verifyPurchase against SHA512withRSA signatures made with freshly generated
 * keys. Only the signature of the exact JSON under the installed public key is accepted. Edited
 * JSON, a signature from another key, malformed or empty signatures, and a null key are each
 * refused.
 */
package com.ralsatec.global.third.onestore;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

/** The local ONE store purchase check that comes before any receipt is sent to the backend. */
@RunWith(RobolectricTestRunner.class)
public class AppSecurityTest {
    /**
     * Purchase JSON whose developerPayload is changed in one check to show that the signature
     * covers it.
     */
    private static final String JSON = "{\"orderId\":\"ONE-1\",\"productId\":\"gem_100\",\"developerPayload\":\"HG42\"}";

    private static String sign(KeyPair keys, String json) throws Exception {
        Signature signer = Signature.getInstance("SHA512withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(json.getBytes(StandardCharsets.UTF_8));
        // Base64 without line breaks, the same form that setPublicKey is given.
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    @Test
    public void acceptsOnlyTheStoreSignatureOfTheUnchangedPurchase() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair store = generator.generateKeyPair();
        KeyPair other = generator.generateKeyPair();
        // Installs the store key as Base64 of its X.509 encoding; signatures from the other pair
        // must not match it.
        AppSecurity.setPublicKey(Base64.encodeToString(store.getPublic().getEncoded(), Base64.NO_WRAP));

        String signature = sign(store, JSON);
        assertTrue(AppSecurity.verifyPurchase(JSON, signature));
        assertFalse(AppSecurity.verifyPurchase(JSON.replace("HG42", "HG43"), signature));
        assertFalse(AppSecurity.verifyPurchase(JSON, sign(other, JSON)));
        assertFalse(AppSecurity.verifyPurchase(JSON, "not base64 at all!"));
        assertFalse(AppSecurity.verifyPurchase(JSON, ""));
    }

    @Test
    public void refusesEverythingWithoutAPublicKey() throws Exception {
        // The key size is left at the provider default, because only the missing public key
        // matters here.
        KeyPair store = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        AppSecurity.setPublicKey(null);
        assertFalse(AppSecurity.verifyPurchase(JSON, sign(store, JSON)));
    }
}
