/*
 * Encrypts UTF-8 strings with DES in ECB mode with PKCS5 padding and passes the ciphertext around
 * as uppercase hex. encrypt and decrypt turn the key string into an 8-byte key, run crypt, and
 * convert through hex and unhex. encryptLong and decryptLong wrap them with a key read once from a
 * system property when the class loads.
 */
package bee.tool.string;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import bee.tool.err.BeeException;

/**
 * 对称加密（DES/ECB/PKCS5，密钥取 key 的 MD5 前 8 字节），密文为大写十六进制（Tool.Security 与之为同一个类）
 */
public class Security {
	/** encryptLong 所用的应用密钥：系统属性 bee.security.key */
	private static final String APP_KEY = System.getProperty("bee.security.key", "bee.security");

	protected Security() {
	}

	public static String encrypt(String plain, String key) {
		if (plain == null) return null;
		return hex(crypt(Cipher.ENCRYPT_MODE, "DES", desKey(key), plain.getBytes(StandardCharsets.UTF_8)));
	}

	/** 解密 encrypt 的结果；不是合法密文时抛 BeeException */
	public static String decrypt(String cipherHex, String key) {
		if (cipherHex == null) return null;
		return new String(crypt(Cipher.DECRYPT_MODE, "DES", desKey(key), unhex(cipherHex)), StandardCharsets.UTF_8);
	}

	/** 以应用密钥加密数字ID */
	public static String encryptLong(long value) {
		return encrypt(Long.toString(value), APP_KEY);
	}

	/** 还原 encryptLong 的结果；不是其密文时抛异常 */
	public static long decryptLong(String cipherHex) {
		// Long.parseLong throws NumberFormatException when the decrypted text isn't a number.
		return Long.parseLong(decrypt(cipherHex, APP_KEY));
	}

	private static byte[] desKey(String key) {
		// The 16-byte MD5 digest is cut to its first 8 bytes, the DES key size. String.valueOf
		// turns a null key into the text "null", so a null key still gives a key instead of
		// failing.
		return Arrays.copyOf(MD5.digestBytes("MD5", String.valueOf(key).getBytes(StandardCharsets.UTF_8)), 8);
	}

	/** 以 algorithm/ECB/PKCS5Padding 加解密 */
	static byte[] crypt(int mode, String algorithm, byte[] key, byte[] data) {
		try {
			Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(key, algorithm));
			return cipher.doFinal(data);
		} catch (Exception e) {
			throw new BeeException(e);
		}
	}

	static String hex(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		// Each byte gives two digits, high nibble first; masking with 0xF drops the sign bits, so
		// byte -1 becomes "FF".
		for (byte b : bytes) sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
				.append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
		return sb.toString();
	}

	static byte[] unhex(String hex) {
		// Each byte needs two digits, so an odd length such as "A3F" is rejected before any
		// parsing.
		if (hex.length() % 2 != 0) throw new BeeException("非法的十六进制串");
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16), lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0) throw new BeeException("非法的十六进制串");
			b[i] = (byte) ((hi << 4) | lo);
		}
		return b;
	}
}
