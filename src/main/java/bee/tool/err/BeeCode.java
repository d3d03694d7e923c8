/*
 * Holds a process-wide map from numeric error codes to message templates. The static block seeds
 * it with defaults, init overwrites entries from JSON configuration, and message formats the
 * template with Log.format.
 */
package bee.tool.err;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;

import bee.tool.log.Log;

/**
 * 错误代码表：代码 -> 消息模板（%s 或 {} 占位），由 init(JsonNode) 从配置加载
 */
public class BeeCode {
	private static final Map<Integer, String> CODES = new ConcurrentHashMap<>();

	static {
		// 代码中用到的代码的默认消息，可被配置覆盖
		CODES.put(404, "请求的资源[{}]不存在！");
		CODES.put(100101, "sqlmap[{}]不存在！");
		CODES.put(100104, "缺少参数[{}]！");
		CODES.put(100105, "sqlmap项[{}]重复定义！");
		CODES.put(100106, "sqlmap项[{}]中结果key[{}]重复！");
		CODES.put(100107, "参数定义不能为空！");
		CODES.put(100108, "表[{}]中字段[{}]重复！");
		CODES.put(100109, "排序字段[{}]不存在！");
		CODES.put(100201, "配置文件[{}]不存在！");
		CODES.put(100202, "配置文件[{}]解析失败！");
	}

	private BeeCode() {
	}

	/**
	 * 加载 {code: message} 形式的配置；嵌套对象逐层展开，数组按 [{code,message}] 读取
	 */
	static void init(JsonNode jn) {
		if (jn == null) return;
		if (jn.isArray()) {
			for (JsonNode item : jn) {
				// An array item with "code" becomes one entry, with its text taken from "message",
				// else from "msg", else empty; any other item is searched recursively.
				if (item.has("code")) put(item.get("code").asText(), item.path("message").asText(item.path("msg").asText()));
				else init(item);
			}
			return;
		}
		Iterator<Map.Entry<String, JsonNode>> it = jn.fields();
		while (it.hasNext()) {
			Map.Entry<String, JsonNode> e = it.next();
			// Nested object keys only group entries: {"db":{"100101":"x"}} stores 100101 → "x" and
			// drops "db".
			if (e.getValue().isContainerNode()) init(e.getValue());
			else put(e.getKey(), e.getValue().asText());
		}
	}

	private static void put(String code, String msg) {
		try {
			CODES.put(Integer.valueOf(code.trim()), msg);
		} catch (NumberFormatException e) {
			// A scalar entry whose key is not a number, such as "name":"x", is logged and skipped.
			Log.warn("错误代码[{}]不是数字，已忽略", code);
		}
	}

	/** 代码对应的消息；没有配置时为 "[code] 参数..." */
	public static String message(int code, Object... args) {
		String tpl = CODES.get(code);
		if (tpl == null) {
			// Example: unknown code 999 with arguments "a" and 1 gives "[999] a 1".
			StringBuilder sb = new StringBuilder().append('[').append(code).append(']');
			if (args != null) for (Object a : args) sb.append(' ').append(a);
			return sb.toString();
		}
		return Log.format(tpl, args);
	}
}
