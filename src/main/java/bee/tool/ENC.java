/*
 * Encryption is delegated to Encrypt.encodeEx. Body holds the three parts of an ENC(t:v:d) text,
 * and its toString rebuilds the form that DEN.parse matches.
 */
package bee.tool;

/**
 * 加密组件：把值加密为带算法(t)、密钥版本(v)、密文(d)的文本 "ENC(t:v:d)"
 */
public class ENC {
	public String encrypt(String value) {
		return bee.tool.string.Encrypt.encodeEx(value);
	}

	/** 密文体 */
	public static class Body {
		private final String d, t, v;

		public Body(String d, String t, String v) {
			this.d = d;
			this.t = t;
			this.v = v;
		}

		/** 密文（Base64） */
		public String getD() {
			return d;
		}

		/** 算法 */
		public String getT() {
			return t;
		}

		/** 密钥版本 */
		public String getV() {
			return v;
		}

		@Override
		public String toString() {
			return "ENC(" + t + ":" + v + ":" + d + ")";
		}
	}
}
