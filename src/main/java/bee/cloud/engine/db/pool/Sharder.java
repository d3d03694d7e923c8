/*
 * Holds sharding rules read from the sharder node; each rule is a list of candidate data sources
 * plus a table-name separator. getDataSources turns a data source name or {key} into one
 * candidate, chosen from the request's key value. When no rule applies it returns its input
 * unchanged. init rebuilds the whole map under the class lock.
 */
package bee.cloud.engine.db.pool;

import bee.cloud.core.db.RequestParam;
import bee.tool.Tool;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 分库（sharding）规则，来自 dbconfig.yml 根节点 sharder：
 * <pre>
 * sharder:
 *   uid:                      # 分库键，请求中以 !uid 传值
 *     datasources: ds0,ds1    # 候选数据源（列表或逗号分隔）
 *     separator: _            # 分表名连接符，缺省 _
 * </pre>
 * 数据源写作 {uid} 时按分库键取值选择数据源；未配置分库时数据源名原样返回。
 */
public final class Sharder {

	private Sharder() {
	}

	private static final String DEF_SEPARATOR = "_";

	private static final Map<String, Rule> rules = new HashMap<>();

	private static final class Rule {
		private final List<String> datasources = new ArrayList<>();
		private String separator = DEF_SEPARATOR;
	}

	/**
	 * 加载分库配置；null 表示没有分库
	 */
	public static synchronized void init(JsonNode sharder) {
		// Clearing first means init(null) removes every rule.
		rules.clear();
		if (sharder == null || !sharder.isObject()) {
			return;
		}
		Iterator<String> keys = sharder.fieldNames();
		while (keys.hasNext()) {
			String key = keys.next();
			JsonNode item = sharder.get(key);
			Rule rule = new Rule();
			// An entry is either an object with datasources or the list itself, as in "uid:
			// ds0,ds1".
			JsonNode ds = item.isObject() ? item.get("datasources") : item;
			if (ds != null && ds.isArray()) {
				ds.forEach(d -> rule.datasources.add(d.asText().trim()));
			} else if (ds != null) {
				// Blank items are dropped, so "ds0, ,ds1" gives ds0 and ds1.
				for (String d : ds.asText("").split(",")) {
					if (Tool.Format.noEmpty(d.trim())) {
						rule.datasources.add(d.trim());
					}
				}
			}
			if (item.isObject() && item.has("separator")) {
				rule.separator = item.get("separator").asText(DEF_SEPARATOR);
			}
			// A rule without data sources is not stored, so its key then passes through
			// getDataSources unchanged.
			if (rule.datasources.isEmpty()) {
				Tool.Log.warn("分库[{}]没有配置数据源，已忽略", key);
				continue;
			}
			rules.put(key, rule);
		}
	}

	private static String toKey(String key) {
		if (key == null) {
			return null;
		}
		key = key.trim();
		// "{!uid}", "{uid}" and "!uid" all become "uid"; a plain name stays as it is and can still
		// match a rule key.
		if (key.startsWith("{") && key.endsWith("}")) {
			key = key.substring(1, key.length() - 1).trim();
		}
		if (key.startsWith("!")) {
			key = key.substring(1);
		}
		return key;
	}

	/**
	 * 是否配置了该分库键
	 */
	public static boolean isSharder(String sharderKey) {
		String key = toKey(sharderKey);
		return key != null && rules.containsKey(key);
	}

	/**
	 * 分表名连接符，未配置时为 _
	 */
	public static String getSeparator(String sharderKey) {
		Rule rule = rules.get(toKey(sharderKey));
		return rule != null ? rule.separator : DEF_SEPARATOR;
	}

	/**
	 * 由数据源名或分库键（可写作 {key}）及请求数据得到数据源名；没有对应分库规则时原样返回
	 */
	public static String getDataSources(String dsOrKey, RequestParam data) {
		String key = toKey(dsOrKey);
		Rule rule = key != null ? rules.get(key) : null;
		if (rule == null) {
			return dsOrKey;
		}
		String value = null;
		if (data != null) {
			// The "!" form of the key is read first, then the bare key.
			value = data.asText("!" + key);
			if (Tool.Format.isEmpty(value)) {
				value = data.asText(key);
			}
		}
		int size = rule.datasources.size();
		if (Tool.Format.isEmpty(value)) {
			// A request with no value selects the first candidate.
			return rule.datasources.get(0);
		}
		long index;
		// Up to 18 digits fits a long. With two candidates, "7" gives 7 % 2 = 1, which is ds1, and
		// "-7" gives abs(-1) = 1. Other values use hashCode, and the absolute remainder always
		// stays below size.
		if (value.matches("-?\\d{1,18}")) {
			index = Math.abs(Long.parseLong(value) % size);
		} else {
			index = Math.abs(value.hashCode() % size);
		}
		return rule.datasources.get((int) index);
	}
}
