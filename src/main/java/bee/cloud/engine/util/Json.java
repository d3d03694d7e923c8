/*
 * Collects key/value pairs and serializes them through Tool.Json; a repeated key keeps its first
 * position but takes the latest value.
 */
package bee.cloud.engine.util;

import bee.tool.Tool;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 按添加顺序拼装JSON对象文本
 */
public class Json {

	private final Map<String, Object> values = new LinkedHashMap<>();

	public Json() {
	}

	public Json append(String key, Object value) {
		values.put(key, value);
		return this;
	}

	@Override
	public String toString() {
		return Tool.Json.objToJsonString(values);
	}
}
