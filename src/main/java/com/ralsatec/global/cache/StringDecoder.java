/*
 * Decodes Base64 text to a string. Inputs longer than 51 characters first get the same four pair
 * swaps and threshold that ParamEncoder uses.
 */
package com.ralsatec.global.cache;

import java.util.Base64;

/**
 * 字符串解码工具类
 */
public class StringDecoder {
    /**
     * 解码Base64字符串
     * @param base64Str Base64编码字符串
     * @return 解码后的字符串
     */
    public static String decodeBase64(String base64Str) {
        try {
            // The pairs share no index, so this swap is its own inverse.
            if(base64Str.length() > 51) base64Str = new String(swapChars(base64Str.toCharArray(), 1, 33, 10, 42, 18, 50, 19, 51));
            // Uses the standard, not URL-safe, decoder and the platform default charset; any
            // failure, including null input, falls through to "".
            return new String(Base64.getDecoder().decode(base64Str.getBytes()));
        }catch (Exception e){}
        return "";
    }

    private static final char[] LOWER_CHARS = "0123456789abcdefgh".toCharArray();
    private static final char[] UPPER_CHARS = "0123456789ABCDEFGH".toCharArray();

    public static char[] swapChars(char[] original, int... indexPairs) {
        for (int i = 1; i < indexPairs.length; i += 2) { // 遍历下标列表，交换输入char数组中指定下标的字符
            int index1 = indexPairs[i - 1], index2 = indexPairs[i];
            char temp = original[index1];
            original[index1] = original[index2];
            original[index2] = temp;
        }
        return original; // 方便操作或直接转换为String
    }
}
