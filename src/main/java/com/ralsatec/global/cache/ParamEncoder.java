/*
 * Serializes a parameter map to JSON with keys inserted in sorted order and encodes it as
 * URL-safe, unpadded, unwrapped Base64. Results longer than 51 characters then have four fixed
 * character pairs swapped.
 */
package com.ralsatec.global.cache;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ParamEncoder {
    public static String encode(Map<String, Object> params) throws Exception {
        List<String> keys = new ArrayList<>(params.keySet());
        JSONObject jo = new JSONObject();
        Collections.sort(keys);
        for (String key : keys) {
            // A null key fails here, or inside the sort already when there are two or more keys.
            if (key == null) throw new NullPointerException("key == null");
            jo.put(key, params.get(key));
        }

        String originStr = jo.toString();
        byte[] bytes = originStr.getBytes("UTF-8");
        String result = Base64.encodeToString(bytes, Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);

        // Index 51 is the highest swapped position, so at least 52 characters are needed; the
        // pairs share no index, so applying the same swaps again restores the text.
        if (result.length() > 51) return new String(swapChars(result.toCharArray(), 1, 33, 10, 42, 18, 50, 19, 51));
        return result;
    }

    /**
     * Swaps in place, pairing indexPairs[0] with [1], [2] with [3], and so on; an odd trailing
     * index is ignored.
     */
    private static char[] swapChars(char[] original, int... indexPairs) {
        for (int i = 1; i < indexPairs.length; i += 2) { // 遍历下标列表，交换输入char数组中指定下标的字符
            int index1 = indexPairs[i - 1], index2 = indexPairs[i];
            char temp = original[index1];
            original[index1] = original[index2];
            original[index2] = temp;
        }
        return original; // 方便操作或直接转换为String
    }
}
