/*
 * Flattens one level of a JSON object into an insertion-ordered string map; anything that is not
 * an object gives an empty map.
 */
package bee.tool.string;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * JSON 对象转字符串 Map：标量取文本，对象/数组取其 JSON 文本，null 为 null
 */
public class Bson {
	public static Map<String, String> toMap(JsonNode jn) {
		Map<String, String> map = new LinkedHashMap<>();
		if (jn == null || !jn.isObject()) return map;
		Iterator<Map.Entry<String, JsonNode>> it = jn.fields();
		while (it.hasNext()) {
			Map.Entry<String, JsonNode> e = it.next();
			JsonNode v = e.getValue();
			// Example: {"a":1,"b":{"c":2},"d":null} gives a → "1", b → {"c":2} as JSON text, and d
			// → null.
			map.put(e.getKey(), v.isNull() ? null : v.isContainerNode() ? v.toString() : v.asText());
		}
		return map;
	}
}
