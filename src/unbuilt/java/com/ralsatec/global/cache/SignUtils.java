package com.ralsatec.global.cache;

import android.util.Base64;

import com.ralsatec.global.utils.Logger;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUtils {
    public static String signPairs(String signKey, String... pairs) {
        HashMap<String, Object> params = new HashMap<>();
        int i = 1;
        while (i < pairs.length) {
            if ((pairs[i] != null) && (pairs[(i - 1)] != null)) {
                params.put(pairs[(i - 1)], pairs[i]);
            }
            i += 2;
        }
        return SignUtils.signMap(signKey, params);
    }

    // MD5 over the sorted "key=value&" pairs (without "sign") followed by the sign key.
    public static String signMap(String signKey, Map<String, Object> params) {
        String signField = "sign";
        ArrayList<String> keys = new ArrayList<>(params.keySet());
        keys.remove(signField);
        Collections.sort(keys);
        StringBuilder builder = new StringBuilder();
        int i = 0;
        while (i < keys.size()) {
            String key = keys.get(i);
            String value = String.valueOf(params.get(key));
            if ((key != null) && (key.length() > 0)) {
                builder.append(key).append("=").append(value).append('&');
            }
            i++;
        }
        builder.append(signKey);
        return SignUtils.digest("MD5", new Object[]{builder.toString()});
    }

    private static final char[] hexDigits = "0123456789abcdef".toCharArray();

    public SignUtils() {
        super();
        return;
    }

    public static String digest(String algorithm, Object... parts) {
        String result = null;
        if (parts != null) {
            try {
                if ((algorithm == null) || (algorithm.length() == 0)) {
                    algorithm = "SHA-256";
                }
                MessageDigest messageDigest = MessageDigest.getInstance(algorithm);
                Object[] items = parts;
                int count = items.length;
                int i = 0;
                while (i < count) {
                    Object part = items[i];
                    if ((part instanceof byte[])) {
                        messageDigest.update(((byte[]) part));
                    } else {
                        if ((part instanceof String)) {
                            messageDigest.update((((String) part)).getBytes());
                        } else {
                            if (part != null) {
                                messageDigest.update(String.valueOf(part).getBytes());
                            }
                        }
                    }
                    i++;
                }
                result = SignUtils.toHexString(messageDigest.digest());
            } catch (NoSuchAlgorithmException e) {
            }
        }
        return result;
    }

    private static String encodeHex(byte[] bytes, char[] digits) {
        char[] chars = new char[(bytes.length + bytes.length)];
        int pos = 0;
        int i = 0;
        while (i < bytes.length) {
            int value = bytes[i];
            int high = (value & 240);
            int highIndex = (high >> 4);
            chars[pos] = digits[highIndex];
            int lowIndex = (value & 15);
            chars[pos + 1] = digits[lowIndex];
            pos = (pos + 2);
            i++;
        }
        return new String(chars);
    }

    public static String toHexString(byte[] bytes) {
        return SignUtils.encodeHex(bytes, SignUtils.hexDigits);
    }

    public static String encodeParams(Object... pairs) throws UnsupportedEncodingException, JSONException {
        HashMap<String, Object> params = new HashMap<>();
        int i = 1;
        while (i < pairs.length) {
            if ((pairs[i] != null) && (pairs[(i - 1)] != null)) {
                params.put(("" + pairs[(i - 1)]), pairs[i]);
            }
            i += 2;
        }
        return SignUtils.encodeJsonPayload(params);
    }

    // JSON -> Base64, then scrambles the result by swapping fixed character positions.
    private static String encodeJsonPayload(Map<String, Object> params) throws JSONException, UnsupportedEncodingException {
        ArrayList<String> keys = new ArrayList<>(params.keySet());
        JSONObject json = new JSONObject();
        Collections.sort(keys);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            String key = entry.getKey();
            if (key != null) {
                json.put(key, entry.getValue());
            } else {
                throw new NullPointerException("key == null");
            }
        }
        String jsonText = json.toString();
        Logger.d(("markDataFlag and json is " + jsonText));
        String encoded = Base64.encodeToString(jsonText.getBytes("UTF-8"), 2);
        Logger.d(("markDataFlag and json to base64 is " + encoded));
        if (encoded.length() > 51) {
            int[] swapPositions = new int[]{1, 33, 10, 42, 18, 50, 19, 51};
            encoded = new String(SignUtils.swapChars(encoded.toCharArray(), swapPositions));
            Logger.d(("markDataFlag and final data is " + encoded));
        }
        return encoded;
    }

    public static char[] swapChars(char[] chars, int... positions) {
        int i = 1;
        while (i < positions.length) {
            int first = positions[(i - 1)];
            int second = positions[i];
            char temp = chars[first];
            chars[first] = chars[second];
            chars[second] = temp;
            i += 2;
        }
        return chars;
    }
}
