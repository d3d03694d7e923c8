/*
 * Hashes text, encoded as UTF-8, with MD5 or SHA-1 and returns the digest as lowercase hex,
 * passing null straight through. digestBytes is also used by Security, which builds its DES key
 * from an MD5 digest.
 */
package bee.tool.string;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 摘要：MD5 / SHA-1，小写十六进制（Tool.MD5 与之为同一个类）
 */
public class MD5 {
	protected MD5() {
	}

	public static String encode(String text) {
		return digest("MD5", text);
	}

	public static String sha1(String text) {
		return digest("SHA-1", text);
	}

	static byte[] digestBytes(String algorithm, byte[] data) {
		try {
			return MessageDigest.getInstance(algorithm).digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String digest(String algorithm, String text) {
		if (text == null) return null;
		// Security.hex writes uppercase digits, so the result is lowercased here.
		return Security.hex(digestBytes(algorithm, text.getBytes(StandardCharsets.UTF_8))).toLowerCase();
	}
}
