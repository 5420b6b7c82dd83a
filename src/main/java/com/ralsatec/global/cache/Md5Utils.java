/*
 * Produces the lowercase hexadecimal MD5 digest of a string or a byte array, returning an empty
 * string on null input or any failure; the string form encodes with the platform default charset
 * and delegates to the byte form.
 */
package com.ralsatec.global.cache;

import java.security.MessageDigest;

public final class Md5Utils {
    private static final char[] hexDigits = new char[]{
            '0', '1', '2', '3',
            '4', '5', '6', '7',
            '8', '9', 'a', 'b',
            'c', 'd', 'e', 'f'
    };

    /**
     * 转换为MD5
     *
     * @param sourceStr 原始字符串
     * @return md5 加密后字符串
     */
    public static String toMd5(String sourceStr) {
        try {
            // Uses the default charset, so non-ASCII text can hash differently across platforms; a
            // null string throws here and ends up as "".
            byte[] source = sourceStr.getBytes();
            return toMd5Hex(source);

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 计算出摘要并字符串
     *
     * @param source 原始数据
     * @return md5 加密后字符串
     */
    public static String toMd5Hex(byte[] source) {
        if (source == null) {
            return "";
        }
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(source);
            byte[] digest = messageDigest.digest();

            // MD5 yields 16 bytes, and each becomes two hex characters.
            char[] hexResult = new char[32];
            int i = 0;

            for (byte b : digest) {
                // Example: byte 0xAB is -85; the sign-extended shift leaves high bits set, but
                // masking with 0xf keeps 0xA, giving 'a', and the next line gives 'b'.
                hexResult[i++] = hexDigits[b >>> 4 & 0xf];
                hexResult[i++] = hexDigits[b & 0xf];
            }

            return new String(hexResult);

        } catch (Exception e) {
            return "";
        }
    }
}
