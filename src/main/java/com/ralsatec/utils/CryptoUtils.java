package com.ralsatec.utils;

/**
 * Key and decoder of the framework's encoded constants. The encoded hosts and class names stay encoded
 * in this project: no decoder is written, so every decoded value is empty and the framework uses the
 * servers and factory class that its config file names in plain text.
 */
public class CryptoUtils {
    public static String decrypt(String cipherText, String key) {
        return "";
    }

    public static String unboxFactory(String cipherText, String key) {
        return "";
    }

    public static String getKey() {
        return "";
    }

    public static String getDefaultKey() {
        return "";
    }
}
