/*
 * Hashes text to lowercase MD5 hex and encrypts or decrypts text with DES under the fixed DES_KEY,
 * storing ciphertext as Base64 without line breaks. Both directions use UTF-8 and the same cipher
 * helper, so desde reads exactly what desen wrote.
 */
package fwork.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 摘要与本地存储值的加解密
 */
public class DataUtils {

	/** 本地存储加密的固定密钥 */
	private static final String DES_KEY = "aibaby08";

	/**
	 * md5，小写十六进制
	 */
	public static String md5(String str) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking maps a negative byte into 0 to 255, so -1 prints as ff; 16 digest bytes
				// give 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * DES加密，结果为Base64
	 */
	public static String desen(String str) {
		try {
			// Padding fills whole 8-byte blocks: 5 UTF-8 bytes become 8 bytes and 12 Base64
			// characters.
			byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(str.getBytes(StandardCharsets.UTF_8));
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * DES解密desen的结果
	 */
	public static String desde(String str) throws Exception {
		// Bad Base64 or bad padding throws to the caller.
		byte[] out = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(str, Base64.NO_WRAP));
		return new String(out, StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode) throws Exception {
		// A new Cipher per call means callers never share one; DESKeySpec uses the first 8 key
		// bytes.
		DESKeySpec spec = new DESKeySpec(DES_KEY.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
		return cipher;
	}
}
