/*
 * Provides a signed DES pair, AES-GCM routines and MD5 hex hashing. The signed DES pair derives
 * its DES key as "MD5" + key + separator + "DES". It signs the ciphertext with an uppercase hex
 * MD5 over ciphertext, key and separator bytes, and joins Base64 text, '/', the signature and
 * "==". The AES-GCM routines put the IV before the ciphertext and Base64 the whole, so
 * aesGcmDecrypt can split the first 12 bytes back off. Failures are logged and return null or an
 * empty string instead of throwing.
 */
package com.ralsatec.global.cache;

import android.text.TextUtils;
import android.util.Base64;

import com.ralsatec.global.utils.ErrorUtils;
import com.ralsatec.global.utils.Logger;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    static String MD5_ALGORITHM = "MD5";
    static String DES_ALGORITHM = "DES";
    /**
     * Only charAt(1), '/', serves as the delimiter; the whole string is mixed into the MD5 and the
     * derived DES key.
     */
    static String SEPARATOR = "A/=B";

    /**
     * DESKeySpec reads only the first 8 key bytes, so longer keys are cut and shorter ones throw.
     * Decrypts data[offset, offset+len) and decodes it as UTF-8; any failure, such as a bad key or
     * padding, returns null.
     */
    public static String desDecrypt(byte[] data, int offset, int len, String key) {
        try {
            // 创建一个DESKeySpec对象
            DESKeySpec desKeySpec = new DESKeySpec(key.getBytes());
            // 创建一个密钥工厂
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES_ALGORITHM);
            // 将DESKeySpec对象转换成SecretKey对象
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            // Cipher对象实际完成解密操作
            Cipher cipher = Cipher.getInstance(DES_ALGORITHM);
            // 用密钥初始化Cipher对象
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            // 然后，获取数据并解密
            return new String(cipher.doFinal(data, offset, len), "utf-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String decryptWithSign(String base64Data, String key) {
        // Base64 text can contain '/', but the hex signature cannot, so the last '/' is the one
        // that precedes the signature.
        int signIndex = base64Data.lastIndexOf(SEPARATOR.charAt(1));
        // Rejects a '/' at position 0, which leaves no payload, or within the final two
        // characters, which leaves no room for a signature before the trailing pair.
        if (signIndex <= 0 || signIndex >= (base64Data.length() - 2)) {
            return null;
        }

        // Drops the last two characters, which encryptWithSign writes as "==".
        String sign = base64Data.substring(signIndex + 1, (base64Data.length() - 2));
        byte[] decryptBytes = Base64.decode(base64Data.substring(0, signIndex), Base64.NO_WRAP | Base64.NO_PADDING);
        // Example: for "AAAA/<hex>==" only "AAAA" is decoded, and those bytes are hashed with the
        // key and separator to compare against <hex>.
        String md5 = md5(decryptBytes, key.getBytes(), SEPARATOR.getBytes());
        if (sign.equals(md5)) {
            // A mismatched signature returns null without decrypting.
            return desDecrypt(decryptBytes, 0, decryptBytes.length, MD5_ALGORITHM + key + SEPARATOR + DES_ALGORITHM);
        }
        return null;
    }

    public static byte[] desEncrypt(String sourceText, String key) {
        try {
            // 创建一个DESKeySpec对象
            DESKeySpec desKeySpec = new DESKeySpec(key.getBytes());
            // 创建一个密钥工厂
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(DES_ALGORITHM);
            // 将DESKeySpec对象转换成SecretKey对象
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            // Cipher对象实际完成加密操作
            Cipher cipher = Cipher.getInstance(DES_ALGORITHM);
            // 用密钥初始化Cipher对象
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            // 然后，获取数据并加密
            return cipher.doFinal(sourceText.getBytes("utf-8"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encryptWithSign(String sourceText, String key) {
        // Because "MD5" fills the first 3 of the 8 bytes DESKeySpec reads, only the first five
        // bytes of key affect the DES key.
        byte[] data = desEncrypt(sourceText, MD5_ALGORITHM + key + SEPARATOR + DES_ALGORITHM);
        String sign = md5(data, key.getBytes(), SEPARATOR.getBytes());
        // Output shape: unpadded Base64 of the ciphertext, '/', 32 uppercase hex digits, then
        // "==".
        return Base64.encodeToString(data, Base64.NO_WRAP | Base64.NO_PADDING) + SEPARATOR.charAt(1) + sign + "==";
    }

    /**
     * AES GCM加密
     */
    public static byte[] aesGcmEncrypt(byte[] data, String key) {
        try {
            //GCM所需要的初始化向量（12byte）
            byte[] iv = new byte[12];
            //随机初始化向量
            new SecureRandom().nextBytes(iv);
            // 128 is the tag length in bits, so the ciphertext is 16 bytes longer than data.
            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
            //AES秘钥
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            //初始化AES加密器的GCM加密
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The AES key is key's bytes in the platform default charset; only 16, 24 or 32 bytes
            // are accepted, and other lengths throw and yield null.
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, gcmParameterSpec);
            byte[] encryptBytes = cipher.doFinal(data);

            // Layout is 12 IV bytes followed by ciphertext and tag; for 5 data bytes that is 12 +
            // 21 = 33 bytes before Base64.
            byte[] resultBytes = new byte[12 + encryptBytes.length];
            //拷贝iv向量（12byte）
            System.arraycopy(iv, 0, resultBytes, 0, 12);
            //拷贝data加密
            System.arraycopy(encryptBytes, 0, resultBytes, 12, encryptBytes.length);
            // Returns the Base64 text as ASCII bytes rather than raw bytes, which is the form
            // aesGcmDecrypt takes as input.
            return Base64.encode(resultBytes, Base64.NO_WRAP);
        } catch (Throwable throwable) {
            ErrorUtils.printExceptionInfo(throwable);
        }
        return null;
    }

    /**
     * Feeds each array in order into one digest, so md5(a, b) hashes a followed by b. Returns ""
     * if MD5 is unavailable.
     */
    public static String md5(byte[]... data) {
        try {
            MessageDigest md = MessageDigest.getInstance(MD5_ALGORITHM);
            md.reset();
            for (byte[] datum : data) {
                md.update(datum);
            }
            byte[] md5Bytes = md.digest();
            return toHexString(md5Bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String toHexString(byte[] b) {
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (byte value : b) {
            // A zero high nibble would make Integer.toHexString give one digit, so a '0' is
            // prepended. For example, 0x0A becomes "0a", and 0xAB, negative as a byte, is masked
            // to 171 and becomes "ab"; the result is then upper-cased.
            if ((value & 0xF0) != 0) {
                sb.append(Integer.toHexString(0xFF & value));
            } else {
                sb.append("0").append(Integer.toHexString(0xF & value));
            }
        }
        return sb.toString().toUpperCase();
    }

    /**
     * Unlike aesGcmEncrypt, this method lets the cipher choose its own IV and reads it back with
     * getIV(). It returns a String, and an empty key or any failure returns "".
     */
    public static String aesGcmEncryptToBase64(String data, String desKey) {
        if (TextUtils.isEmpty(desKey)) {
            Logger.e("hgsdk", "asek empty error");
            return "";
        }
        byte[] encrypterStr = null;
        try {
            //AES秘钥
            SecretKeySpec keySpec = new SecretKeySpec(desKey.getBytes(), "AES");
            //初始化AES加密器的GCM加密
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            // data.getBytes() uses the platform default charset.
            byte[] sealed = cipher.doFinal(data.getBytes());
            // the IV that init chose goes first, as aesGcmEncrypt writes it and aesGcmDecrypt reads it
            encrypterStr = ByteBuffer.allocate(cipher.getIV().length + sealed.length).put(cipher.getIV()).put(sealed).array();
        } catch (Exception e) {
            ErrorUtils.printExceptionInfo(e);
            return "";
        }
        return Base64.encodeToString(encrypterStr,Base64.NO_WRAP);
    }

    /**
     * AES GCM解密
     */
    public static byte[] aesGcmDecrypt(byte[] data, String key) {
        try {
            // Input is Base64 text as bytes; fewer than 12 decoded bytes make the next array size
            // negative, which is caught and yields null.
            byte[] decode = Base64.decode(data, Base64.NO_WRAP);

            //GCM所需要的初始化向量（12byte）
            byte[] iv = new byte[12];
            byte[] encryptBytes = new byte[decode.length - 12];
            System.arraycopy(decode, 0, iv, 0, 12);
            System.arraycopy(decode, 12, encryptBytes, 0, encryptBytes.length);

            GCMParameterSpec gcmParameterSpec = new GCMParameterSpec(128, iv);
            //AES秘钥
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "AES");
            //初始化AES解密器的GCM解密
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // A wrong key or altered bytes fail the GCM tag check in doFinal and return null.
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmParameterSpec);
            return cipher.doFinal(encryptBytes);
        } catch (Throwable throwable) {
            ErrorUtils.printExceptionInfo(throwable);
        }
        return null;
    }
}
