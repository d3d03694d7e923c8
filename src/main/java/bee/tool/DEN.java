/*
 * Reads the ENC(t:v:d) text that ENC.Body.toString writes. Surrounding whitespace is trimmed, and
 * any other text gives null.
 */
package bee.tool;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解密组件：解析 ENC 生成的密文文本
 */
public class DEN {
	private static final Pattern BODY = Pattern.compile("^ENC\\(([A-Za-z0-9]+):([\\w.]+):([A-Za-z0-9+/=]+)\\)$");

	/** 拆分密文文本；不是该格式时返回 null */
	public ENC.Body toBody(String text) {
		return parse(text);
	}

	public static ENC.Body parse(String text) {
		if (text == null) return null;
		Matcher m = BODY.matcher(text.trim());
		// Body takes data, algorithm, version in that order, hence groups 3, 1, 2.
		return m.matches() ? new ENC.Body(m.group(3), m.group(1), m.group(2)) : null;
	}
}
