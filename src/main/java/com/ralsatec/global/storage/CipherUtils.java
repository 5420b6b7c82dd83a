/*
 * Turns a string into a text token and back again. The text is DES-encrypted and Base64-encoded,
 * then followed by an uppercase hex MD5 digest, which decode recomputes so it can reject tokens
 * that were altered or made with another key. encode and decode build the same DES key string from
 * secretKey and the static fields, so both must be given the same secretKey. md5 and toHex produce
 * the digest.
 */
package com.ralsatec.global.storage;

import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class CipherUtils {

	/**
	 * Its second character marks where the Base64 ciphertext ends inside a token, and its bytes
	 * are also mixed into the digest.
	 */
	static String separator = "A/=B";
	static String digestAlgorithm = "MD5";
	static String desAlgorithm = "DES";

	public static String decryptDes(byte[] encryptedData,
			int byteArrayOffset, int byteArrayLength, String decryptKey) {
		try {
			// DESKeySpec uses only the first 8 bytes of the key string. For the key built in
			// encode and decode, those are the algorithm name's three bytes followed by
			// secretKey's first five, or by separator bytes when secretKey is shorter.
			DESKeySpec deskey = new DESKeySpec(decryptKey.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(desAlgorithm);
			Cipher cipher = Cipher.getInstance(desAlgorithm);
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(deskey));
			// Any failure, such as a wrong key or a ciphertext whose length does not fit the
			// cipher, is printed and produces a null result.
			final byte[] decryptedData = cipher.doFinal(encryptedData,
					byteArrayOffset, byteArrayLength);
			final String a = new String(decryptedData);
			return a;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static byte[] encryptDes(String data, String encryptKey) {
		try {
			DESKeySpec deskey = new DESKeySpec(encryptKey.getBytes());
			SecretKeyFactory keyFactory = SecretKeyFactory
					.getInstance(desAlgorithm);
			Cipher cipher = Cipher.getInstance(desAlgorithm);
			cipher.init(Cipher.ENCRYPT_MODE, keyFactory.generateSecret(deskey));
			return cipher.doFinal(data.getBytes());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// Format: Base64(ciphertext) + separator.charAt(1) + MD5 digest + "=="
	public static String encode(String data, String secretKey) {
		String encryptKey = digestAlgorithm + secretKey + separator
				+ desAlgorithm;
		byte[] encryptData = encryptDes(data, encryptKey);
		// The digest covers the ciphertext, then secretKey's bytes, then the separator's bytes, so
		// decode can only match it with the same secretKey.
		String digest = md5(encryptData, secretKey.getBytes(),
				separator.getBytes());
		String ret = Base64.encodeToString(encryptData, Base64.NO_PADDING
				| Base64.NO_WRAP);
		ret += separator.charAt(1) + digest + "==";
		return ret;
	}

	public static String decode(String data, String secretKey) {
		// lastIndexOf is needed because the standard Base64 alphabet can contain this character,
		// while the hex digest after the last occurrence cannot.
		int lastIndex = data.lastIndexOf(separator.charAt(1));
		// Needs at least one ciphertext character before the marker and at least one digest
		// character between the marker and the two trailing characters that are stripped next.
		if (lastIndex <= 0 || lastIndex >= (data.length() - 2))
			return null;
		String digest = data.substring(lastIndex + 1, data.length() - 2);

		byte[] encryptData = Base64.decode(data.substring(0, lastIndex),
				Base64.NO_PADDING | Base64.NO_WRAP);
		if (digest.equals(md5(encryptData, secretKey.getBytes(),
				separator.getBytes()))) {
			String encryptKey = digestAlgorithm + secretKey + separator
					+ desAlgorithm;
			String ret = decryptDes(encryptData, 0, encryptData.length,
					encryptKey);
			return ret;
		} else {
			return null;
		}
	}


	/**
	 * Returns an empty string if the runtime offers no MD5.
	 */
	public static String md5(byte[]... dataArray) {
		try {
			MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
			digest.reset();
			for (byte[] data : dataArray) {
				digest.update(data);
			}
			return toHex(digest.digest());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	public static String toHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			// A byte whose high nibble is zero gets a leading 0 so that every byte gives two
			// digits, e.g. 0x0A becomes 0A. Masking with 0xff turns a negative byte such as -13
			// into f3.
			if ((b & 0xf0) != 0)
				sb.append(Integer.toHexString(b & 0xff));
			else {
				sb.append("0");
				sb.append(Integer.toHexString(b & 0x0f));
			}
		}
		return sb.toString().toUpperCase();
	}

}
