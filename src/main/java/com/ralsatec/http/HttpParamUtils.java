/*
 * Builds the two form fields that the framework's requests send: the Base64 text of the parameters
 * and a lowercase hex MD5 signature over it.
 */
package com.ralsatec.http;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The framework's request signing: the MD5 (hex) of "name=data" followed by the key.
 */
public class HttpParamUtils {
    public static String markSign(String key, String name, String data) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((name + "=" + data + key).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // Masking to 0..255 and formatting with %02x give two hex digits per byte, 32
                // characters in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            // On failure the sign is empty, and post still sends the request.
            return "";
        }
    }

    public static String encryptBase64(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decryptBase64(String text) {
        return new String(Base64.decode(text, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }
}
