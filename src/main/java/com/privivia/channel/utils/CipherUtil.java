/*
 * Both methods rebuild the same AES key from the text key on every call, so text encrypted with
 * one key string decrypts only with that same string. Encryption goes UTF-8 bytes, then AES, then
 * Base64 without line breaks; decryption runs the steps backwards.
 */
package com.privivia.channel.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of short strings (the stored login password) with a key derived from a text key;
 * the cipher text is kept as Base64.
 */
public class CipherUtil {

	private static SecretKeySpec toKey(String key) throws Exception {
		// MD5 always yields 16 bytes, an AES-128 key, whatever the length of the text key.
		byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
		return new SecretKeySpec(digest, "AES");
	}

	public static String encrypt(String key, String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, toKey(key));
		// PKCS5 padding rounds up to whole 16-byte blocks: a 5-byte password gives 16 bytes, a
		// 16-byte one gives 32.
		byte[] out = cipher.doFinal(plain.getBytes("UTF-8"));
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	public static String decrypt(String key, String cipherText) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, toKey(key));
		// A wrong key or damaged text usually fails here with a padding exception, which reaches
		// the caller.
		byte[] out = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP));
		return new String(out, "UTF-8");
	}
}
