/*
 * Static Jackson helpers over one shared ObjectMapper that ignores unknown properties, plus YAML,
 * properties and XML mappers that read into JsonNode trees. Most readers return null for null
 * input and wrap parse errors in BeeException, so callers deal with one unchecked exception type.
 * The constructor is protected so that Tool.Json can extend the class while it is not created
 * directly elsewhere.
 */
package bee.tool;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.dataformat.javaprop.JavaPropsMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import bee.tool.err.BeeException;

/**
 * JSON工具（Jackson）：解析、序列化、YAML/Properties/XML 转 JsonNode（Tool.Json 与之为同一个类）
 */
public class Json {
	/**
	 * Public and shared; Tool.convert uses it directly for its fallback conversion.
	 */
	public static final ObjectMapper MAPPER = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private static final YAMLMapper YAML = new YAMLMapper();
	private static final JavaPropsMapper PROPS = new JavaPropsMapper();
	private static final XmlMapper XML = new XmlMapper();

	protected Json() {
	}

	/** 解析JSON文本；null 或空文本返回 null，格式错误抛 BeeException */
	public static JsonNode readTree(String json) {
		if (json == null || json.trim().isEmpty()) return null;
		try {
			return MAPPER.readTree(json);
		} catch (JsonProcessingException e) {
			throw new BeeException(e);
		}
	}

	/** 解析 UTF-8 JSON 字节；null 或空返回 null */
	public static JsonNode readTree(byte[] json) {
		if (json == null || json.length == 0) return null;
		try {
			return MAPPER.readTree(json);
		} catch (IOException e) {
			throw new BeeException(e);
		}
	}

	public static String objToJsonString(Object obj) {
		try {
			return MAPPER.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new BeeException(e);
		}
	}

	public static JsonNode objToJson(Object obj) {
		// An existing JsonNode is returned as the same object rather than a copy; anything else is
		// converted to a tree, so a bean becomes an object node.
		return obj instanceof JsonNode ? (JsonNode) obj : MAPPER.valueToTree(obj);
	}

	public static <T> T readValue(String json, Class<T> cls) {
		// Unlike readTree, empty text is not turned into null here and goes on to Jackson.
		if (json == null) return null;
		try {
			return MAPPER.readValue(json, cls);
		} catch (JsonProcessingException e) {
			throw new BeeException(e);
		}
	}

	public static <T> T readValue(JsonNode jn, Class<T> cls) {
		if (jn == null) return null;
		try {
			return MAPPER.treeToValue(jn, cls);
		} catch (JsonProcessingException e) {
			throw new BeeException(e);
		}
	}

	public static ObjectNode newObjectNode() {
		return MAPPER.createObjectNode();
	}

	public static JsonNode yamlToJson(String yaml) {
		if (yaml == null || yaml.trim().isEmpty()) return null;
		try {
			return YAML.readTree(yaml);
		} catch (IOException e) {
			throw new BeeException(e);
		}
	}

	/** 读取YAML文件；文件不存在返回 null */
	public static JsonNode yamlToJson(File file) {
		if (file == null || !file.isFile()) return null;
		try {
			return YAML.readTree(file);
		} catch (IOException e) {
			throw new BeeException(e);
		}
	}

	/** properties 文本转 JsonNode，键按 '.' 分层 */
	public static JsonNode propertiesToJson(String text) {
		// Keys split on dots into nested objects, e.g. a.b=1 and a.c=2 become
		// {"a":{"b":"1","c":"2"}}.
		if (text == null) return null;
		java.util.Properties p = new java.util.Properties();
		try {
			p.load(new java.io.StringReader(text));
			return PROPS.readPropertiesAs(p, JsonNode.class);
		} catch (IOException e) {
			throw new BeeException(e);
		}
	}

	public static JsonNode xmlToJson(String xml) {
		if (xml == null || xml.trim().isEmpty()) return null;
		try {
			return XML.readTree(xml);
		} catch (IOException e) {
			throw new BeeException(e);
		}
	}

	/** 查找名为 name 的节点：先找直接子节点，再逐层向下找第一个 */
	public static JsonNode findChildren(JsonNode jn, String name) {
		if (jn == null) return null;
		// Depth-first: a direct child wins, otherwise object fields are searched in order, then
		// array items. Searching "id" in {"a":{"id":1},"id":2} returns 2, and in
		// {"a":{"id":1},"b":{"id":3}} returns 1.
		if (jn.has(name)) return jn.get(name);
		Iterator<Map.Entry<String, JsonNode>> it = jn.fields();
		while (it.hasNext()) {
			JsonNode found = findChildren(it.next().getValue(), name);
			if (found != null) return found;
		}
		if (jn.isArray()) {
			for (JsonNode item : jn) {
				JsonNode found = findChildren(item, name);
				if (found != null) return found;
			}
		}
		return null;
	}
}
