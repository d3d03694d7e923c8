/*
 * Encrypts text to Base64 with a key chosen by version and decrypts it back. Plain and tagged
 * outputs go through the same private encode with the default type and version. decrypt(String)
 * accepts either form and returns "" on any failure.
 */
package bee.tool.string;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import bee.tool.DEN;
import bee.tool.ENC;

/**
 * 数据加解密（AES/ECB，Base64 密文，结果确定，可用于查询比较）。
 * 密钥取自系统属性 bee.encrypt.key（版本 1），其他版本为 bee.encrypt.key.版本号（Tool.Encrypt 与之为同一个类）
 */
public class Encrypt {
	public static final String TYPE = "AES";
	public static final String VERSION = "1";

	protected Encrypt() {
	}

	/** 加密为 Base64 密文 */
	public static String encode(String plain) {
		return plain == null ? null : encode(plain, TYPE, VERSION);
	}

	/** 加密为带算法与密钥版本的密文（ENC.Body 文本，DEN.toBody 可解析） */
	public static String encodeEx(String plain) {
		return plain == null ? null : new ENC.Body(encode(plain, TYPE, VERSION), TYPE, VERSION).toString();
	}

	/** 解密 encode/encodeEx 的结果；不是其密文时返回 "" */
	public static String decrypt(String text) {
		if (text == null) return "";
		ENC.Body body = DEN.parse(text);
		// Text that DEN cannot parse is treated as plain Base64 under the default AES and version.
		return body != null ? decrypt(body.getD(), body.getT(), body.getV()) : decrypt(text, TYPE, VERSION);
	}

	/**
	 * 按算法 t（AES/DES）与密钥版本 v 解密 Base64 密文 d；失败返回 ""
	 */
	public static String decrypt(String d, String t, String v) {
		try {
			// A null type means AES, and upper-casing lets "aes" or "des" match.
			String type = t == null ? TYPE : t.toUpperCase();
			return new String(Security.crypt(javax.crypto.Cipher.DECRYPT_MODE, type, key(type, v), Base64.getDecoder().decode(d)),
					StandardCharsets.UTF_8);
		} catch (RuntimeException e) {
			return "";
		}
	}

	private static String encode(String plain, String type, String version) {
		return Base64.getEncoder().encodeToString(Security.crypt(javax.crypto.Cipher.ENCRYPT_MODE, type, key(type, version),
				plain.getBytes(StandardCharsets.UTF_8)));
	}

	private static byte[] key(String type, String version) {
		// Version "1" or null reads bee.encrypt.key, with a default value; other versions have no
		// default, so an unset property throws below.
		String key = VERSION.equals(version) || version == null ? System.getProperty("bee.encrypt.key", "bee.encrypt")
				: System.getProperty("bee.encrypt.key." + version);
		if (key == null) throw new IllegalArgumentException("密钥版本不存在：" + version);
		byte[] md5 = MD5.digestBytes("MD5", key.getBytes(StandardCharsets.UTF_8));
		// The MD5 digest is 16 bytes and is used whole for AES (a 128-bit key); DES takes the
		// first 8.
		return "DES".equals(type) ? Arrays.copyOf(md5, 8) : md5;
	}
}
