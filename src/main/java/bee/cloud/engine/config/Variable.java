/*
 * Resolves named runtime values: generated ids, the current time as epoch millis or a formatted
 * string, calendar parts from Tool.Dater, and entries from cache groups or a token's user cache.
 * getValue strips an optional ":format" suffix, then switches on the lowercased name.
 * getCacheValue walks a dotted key through a hash field and then into JSON.
 */
package bee.cloud.engine.config;

import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;
import bee.cloud.cache.UCache;
import bee.tool.Json;
import bee.tool.Tool;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class Variable {

	private static final String[] VARNAMES = { "uuid", "luid", "now", "nowd", "time" };
	/**
	 * Filled once from VARNAMES by the static block below.
	 */
	private static final Set<String> KEYS = new HashSet<>();
	static {
		for (String n : VARNAMES) {
			KEYS.add(n);
		}
	}

	/**
	 * All members are static, so instances are never needed.
	 */
	private Variable() {
		;
	}

	public static String getSysValue(String key) {
		return null;
	}

	/**
	 * Token "t1" with key "name" becomes "t1.name", read as field "name" of hash "t1"; a dotted
	 * key such as "profile.city" continues into that field's JSON.
	 */
	public static String getUserCacheValue(String token, String key) {
		// 与UCache同一分组：未配置user分组时为默认分组
		return getCacheValue(CacheManage.hasCache("user") ? "user" : null, token + "." + key);
	}

	public static String getCacheValue(String group, String key) {
		Cache cache = CacheManage.getCache(group);
		if (null == cache) {
			Tool.Log.error("缓存数据分组【" + group + "】不存在！");
			return null;
		} else if (key.indexOf(".") <= 0) {
			return cache.get(key);
		}
		// For "order.42.buyer.name", field "42" of hash "order" is parsed as JSON and then
		// followed through "buyer" and "name".
		String[] keys = key.split("\\.");
		String info = cache.hget(keys[0], keys[1]);
		if (Format.isEmpty(info))
			return null;
		// 只有hashKey.field时字段值即结果，不按JSON解析
		if (keys.length == 2)
			return info;
		JsonNode jn = Json.readTree(info);
		for (int i = 2; i < keys.length; i++) {
			jn = jn.get(keys[i]);
			// A missing step on the path gives null rather than an exception.
			if (null == jn) {
				return null;
			}
		}
		return jn.asText();
	}

	public static String getUserValue(String token, String key) {
		UCache cache = UCache.instence(token);
		return cache.get(key);
	}

	public static Object getValue(String key) {
		if (Format.isEmpty(key)) {
			return null;
		}
		key = key.trim();
		String format = null;
		// For "now:yyyy-MM-dd" the key becomes "now" and the format "yyyy-MM-dd"; a colon at index
		// 0 is not split.
		if (key.indexOf(":") > 0) {
			format = key.substring(key.indexOf(":") + 1).trim();
			key = key.substring(0, key.indexOf(":")).trim();
		}
		long time;
		// Matching ignores case, and any unknown name gives an empty string, while an empty key
		// gives null.
		switch (key.toLowerCase()) {
		case "uuid":
			return Tool.getUUID();
		case "luid":
			return Tool.getLUID();
		case "iuid":
			return Tool.getIUID();
		case "serial":
			return null;
		case "now":
		case "time":
			time = System.currentTimeMillis();
			// With no format the result is a Long of milliseconds, otherwise a String.
			if (null != format) {
				String stime = Tool.DateUtil.formatDate(new Date(time), format);
				return stime;
			}
			return time;
		case "nowd":
		case "timed":
			return Tool.Dater.instence().getDay();
		case "nowm":
		case "timem":
			return Tool.Dater.instence().getMonth();
		case "nowq":
		case "timeq":
			return Tool.Dater.instence().getQuarter();
		case "nowy":
		case "timey":
			return Tool.Dater.instence().getYear();
		case "nowyw":
		case "timeyw":
			return Tool.Dater.instence().getYearWeek();
		case "nowymw":
		case "timeymw":
			return Tool.Dater.instence().getYearMonthWeek();
		case "nowdy":
		case "timedy":
			return Tool.Dater.instence().getDayOfYear();
		case "nowmy":
		case "timemy":
			return Tool.Dater.instence().getMonthOfYear();
		case "nowwy":
		case "timewy":
			return Tool.Dater.instence().getWeekOfYear();
		case "nowdw":
		case "timedw":
			return Tool.Dater.instence().getDayOfWeek();
		case "nowdm":
		case "timedm":
			return Tool.Dater.instence().getDayOfMonth();
		case "nowwm":
		case "timewm":
			return Tool.Dater.instence().getWeekOfMonth();
		default:
			return "";
		}
	}

	public static long getNowdTime() {
		return 0;
	}
}
