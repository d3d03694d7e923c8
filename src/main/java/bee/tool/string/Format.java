/*
 * Static conversion helpers between strings, collections, JSON nodes, dates, bytes and numbers;
 * the string and object parsers return a default or null on unreadable input. Most numeric parsing
 * goes through objToNumber and toNumber, which read text as a double, while the long parsers try
 * an exact long parse first. Dates are parsed by Dater and printed by DateUtil. format chooses
 * JSON, date or DecimalFormat output from the value's type and the formatter text.
 */
package bee.tool.string;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import com.fasterxml.jackson.databind.JsonNode;

import bee.tool.Json;
import bee.tool.date.DateUtil;
import bee.tool.date.Dater;

/**
 * 格式转换：空值判断、字符串/集合/数值/日期之间的转换（Tool.Format 与之为同一个类）
 */
public class Format {
	public static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	protected Format() {
	}

	/**
	 * null、空字符串、空集合/Map/数组、null/缺失/空容器的JsonNode 为空
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) return true;
		// Only the length counts, so a string of spaces is not empty.
		if (obj instanceof CharSequence) return ((CharSequence) obj).length() == 0;
		if (obj instanceof Collection) return ((Collection<?>) obj).isEmpty();
		if (obj instanceof Map) return ((Map<?, ?>) obj).isEmpty();
		// Covers primitive arrays too, through reflection.
		if (obj.getClass().isArray()) return java.lang.reflect.Array.getLength(obj) == 0;
		if (obj instanceof JsonNode) {
			JsonNode jn = (JsonNode) obj;
			return jn.isNull() || jn.isMissingNode() || (jn.isContainerNode() && jn.size() == 0)
					|| (jn.isTextual() && jn.asText().isEmpty());
		}
		return false;
	}

	public static boolean noEmpty(Object obj) {
		return !isEmpty(obj);
	}

	/** 任一为空 */
	public static boolean isEmptys(Object... objs) {
		// A null array counts as empty, but a call with no arguments finds nothing empty and
		// returns false.
		if (objs == null) return true;
		for (Object o : objs) if (isEmpty(o)) return true;
		return false;
	}

	/** 全部非空 */
	public static boolean noEmptys(Object... objs) {
		return !isEmptys(objs);
	}

	// ---------------- 字符串 -> 值 ----------------
	public static int strToInt(String s) {
		return strToInt(s, 0);
	}

	public static int strToInt(String s, int def) {
		Double d = toNumber(s);
		// Goes through a double, so "3.9" gives 3 and "abc" gives def.
		return d == null ? def : d.intValue();
	}

	public static long strToLong(String s) {
		return strToLong(s, 0L);
	}

	public static long strToLong(String s, long def) {
		if (s == null) return def;
		try {
			// The long parse comes first to keep exact values beyond double precision, such as
			// 9007199254740993; the double fallback accepts "1e3" (1000) or "12.7" (12).
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			Double d = toNumber(s);
			return d == null ? def : d.longValue();
		}
	}

	public static double strToDouble(String s) {
		return strToDouble(s, 0d);
	}

	public static double strToDouble(String s, double def) {
		Double d = toNumber(s);
		return d == null ? def : d;
	}

	public static boolean strToBoolean(String s) {
		return strToBoolean(s, false);
	}

	/** true/yes/on/1 为真，false/no/off/0 为假，其他取默认值 */
	public static boolean strToBoolean(String s, boolean def) {
		if (s == null) return def;
		// Matching ignores case and surrounding spaces, and "y" and "n" count as well.
		switch (s.trim().toLowerCase()) {
		case "true": case "yes": case "on": case "1": case "y":
			return true;
		case "false": case "no": case "off": case "0": case "n":
			return false;
		default:
			return def;
		}
	}

	/** 日期文本（各种常见格式或毫秒数）转 Timestamp，无法解析返回null */
	public static Timestamp strToDate(String s) {
		if (isEmpty(s)) return null;
		try {
			// Any parse failure, including a BeeException from Dater, gives null.
			return Dater.instence(s).getTimestamp();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** 逗号分隔，去空白，丢弃空项；null得到空数组 */
	public static String[] strToStrArr(String s) {
		List<String> list = new ArrayList<>();
		if (s != null) {
			for (String item : s.split(",")) {
				item = item.trim();
				// Example: " a, ,b," gives ["a", "b"].
				if (!item.isEmpty()) list.add(item);
			}
		}
		return list.toArray(new String[0]);
	}

	public static Set<String> strToSet(String s) {
		return arrToSet(strToStrArr(s));
	}

	public static long[] strTolongArray(String s) {
		String[] arr = strToStrArr(s);
		long[] ls = new long[arr.length];
		// Items that are not numbers become 0.
		for (int i = 0; i < arr.length; i++) ls[i] = strToLong(arr[i]);
		return ls;
	}

	// ---------------- 集合 <-> 字符串 ----------------
	public static <T> Set<T> arrToSet(T[] arr) {
		Set<T> set = new LinkedHashSet<>();
		// LinkedHashSet keeps the first-seen order and drops duplicates.
		if (arr != null) for (T t : arr) set.add(t);
		return set;
	}

	public static <T> Set<T> listToSet(List<T> list) {
		return list == null ? new LinkedHashSet<>() : new LinkedHashSet<>(list);
	}

	/** 逗号连接；null返回null */
	public static String arrToStr(Object[] arr) {
		// Unlike setToStr, an empty array gives "" rather than null.
		return arr == null ? null : join(java.util.Arrays.asList(arr), null);
	}

	public static String listToStr(List<?> list) {
		return list == null ? null : join(list, null);
	}

	/** 逗号连接；空集合返回null */
	public static String setToStr(Set<?> set) {
		return setToStr(set, null);
	}

	/** 逗号连接，每项加前缀；空集合返回null */
	public static String setToStr(Set<?> set, String prefix) {
		return isEmpty(set) ? null : join(set, prefix);
	}

	private static String join(Collection<?> items, String prefix) {
		StringJoiner sj = new StringJoiner(",");
		// The prefix goes before every item, so "t." over {a, b} gives "t.a,t.b"; null items print
		// as "null".
		for (Object o : items) sj.add((prefix == null ? "" : prefix) + o);
		return sj.toString();
	}

	public static String[] toArray(Collection<String> c) {
		return c == null ? null : c.toArray(new String[0]);
	}

	// ---------------- 对象 -> 值 ----------------
	public static Integer objToInt(Object o) {
		return objToInt(o, null);
	}

	public static Integer objToInt(Object o, Integer def) {
		Number n = objToNumber(o);
		return n == null ? def : Integer.valueOf(n.intValue());
	}

	public static Long objToLong(Object o) {
		return objToLong(o, null);
	}

	public static Long objToLong(Object o, Long def) {
		// A Date gives its epoch milliseconds.
		if (o instanceof Date) return ((Date) o).getTime();
		if (o instanceof CharSequence) {
			try {
				// Plain integer text is read as a long directly to avoid double rounding; any
				// other text falls through to the general parse.
				return Long.parseLong(o.toString().trim());
			} catch (NumberFormatException e) {
				// 交给通用数值解析
			}
		}
		Number n = objToNumber(o);
		return n == null ? def : Long.valueOf(n.longValue());
	}

	public static Short objToShort(Object o) {
		Number n = objToNumber(o);
		return n == null ? null : n.shortValue();
	}

	public static Float objToFloat(Object o) {
		return objToFloat(o, null);
	}

	public static Float objToFloat(Object o, Float def) {
		Number n = objToNumber(o);
		return n == null ? def : Float.valueOf(n.floatValue());
	}

	public static Double objToDouble(Object o) {
		return objToDouble(o, null);
	}

	public static Double objToDouble(Object o, Double def) {
		Number n = objToNumber(o);
		return n == null ? def : Double.valueOf(n.doubleValue());
	}

	public static BigDecimal objToDecimal(Object o) {
		if (o instanceof BigDecimal) return (BigDecimal) o;
		if (o == null) return null;
		try {
			// Goes through toString, so a Double 0.1 becomes exactly 0.1 rather than its binary
			// expansion; unreadable text gives null.
			return new BigDecimal(o.toString().trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static Boolean objToBoolean(Object o) {
		return objToBoolean(o, null);
	}

	public static Boolean objToBoolean(Object o, Boolean def) {
		if (o instanceof Boolean) return (Boolean) o;
		// Uses the int value, so 0.5 truncates to 0 and gives false.
		if (o instanceof Number) return ((Number) o).intValue() != 0;
		if (o instanceof JsonNode) o = ((JsonNode) o).asText();
		if (o == null || o.toString().trim().isEmpty()) return def;
		String s = o.toString().trim().toLowerCase();
		if ("true".equals(s) || "yes".equals(s) || "on".equals(s) || "y".equals(s) || "1".equals(s)) return true;
		if ("false".equals(s) || "no".equals(s) || "off".equals(s) || "n".equals(s) || "0".equals(s)) return false;
		return def;
	}

	/** byte[] 原样；其他取 UTF-8 字节；可序列化对象走Java序列化 */
	public static byte[] objToBytes(Object o) {
		if (o == null || o instanceof byte[]) return (byte[]) o;
		if (o instanceof CharSequence || o instanceof Number || o instanceof Boolean)
			return o.toString().getBytes(StandardCharsets.UTF_8);
		// Other objects are Java-serialized; if that fails, for example for a non-Serializable
		// object, the UTF-8 bytes of toString are returned.
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream(); ObjectOutputStream oos = new ObjectOutputStream(bos)) {
			oos.writeObject(o);
			oos.flush();
			return bos.toByteArray();
		} catch (Exception e) {
			return o.toString().getBytes(StandardCharsets.UTF_8);
		}
	}

	/** "1,4,8" 等2的幂（或位值）列表 -> 按位或的long；单个数值原样 */
	public static Long objToLBytes(String s) {
		if (isEmpty(s)) return null;
		long v = 0;
		// ORs the items together: "1,4,8" gives 13, and an item that is not a number adds 0.
		for (long l : strTolongArray(s)) v |= l;
		return v;
	}

	public static Integer objToIBytes(String s) {
		Long l = objToLBytes(s);
		// intValue drops any bits above the int range.
		return l == null ? null : l.intValue();
	}

	/** 字节还原：Java序列化数据反序列化，其他按UTF-8文本 */
	public static Object bytesToObject(byte[] bytes) {
		if (bytes == null) return null;
		// 0xAC 0xED is the Java serialization stream header, so only such data is tried as an
		// object; a failure falls back to text.
		if (bytes.length > 2 && (bytes[0] & 0xff) == 0xAC && (bytes[1] & 0xff) == 0xED) {
			try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
				return ois.readObject();
			} catch (Exception e) {
				// 不是可还原的序列化数据，按文本处理
			}
		}
		return new String(bytes, StandardCharsets.UTF_8);
	}

	// ---------------- 输出格式化 ----------------
	public static String formatDate(Date date, String pattern) {
		return DateUtil.formatDate(date, pattern);
	}

	/**
	 * 输出格式化：formatter 为 "json" 时把JSON文本转为JsonNode；日期按日期格式（null为默认格式）；
	 * 数值按 DecimalFormat 格式；其他原样返回。
	 */
	public static Object format(Object value, String formatter) {
		if (value == null) return null;
		// The JSON check runs first: with "json", any value is parsed as JSON text and is returned
		// unchanged if parsing fails.
		if ("json".equalsIgnoreCase(formatter)) {
			if (value instanceof JsonNode) return value;
			try {
				return Json.readTree(value.toString());
			} catch (RuntimeException e) {
				return value;
			}
		}
		// Dates never reach the numeric rule, and a null or empty formatter gives the default
		// pattern.
		if (value instanceof Date) return DateUtil.formatDate((Date) value, formatter);
		if (value instanceof java.time.temporal.TemporalAccessor) {
			try {
				// java.time values are printed with toString and reparsed by Dater, so a LocalDate
				// 2024-03-05 formats as midnight; types that Dater cannot read fall back to
				// toString.
				return DateUtil.formatDate(Dater.instence(value.toString()).getDate(), formatter);
			} catch (RuntimeException e) {
				return value.toString();
			}
		}
		if (isEmpty(formatter)) return value;
		// Example: 1234.5 with "#,##0.00" gives "1,234.50"; any formatter with other characters
		// leaves the number unchanged.
		if (value instanceof Number && formatter.matches("[#0,.%\\-]+")) {
			return new DecimalFormat(formatter).format(value);
		}
		return value;
	}

	// ---------------- 内部 ----------------
	private static Number objToNumber(Object o) {
		if (o == null) return null;
		if (o instanceof Number) return (Number) o;
		// Booleans count as 1 or 0, and dates as epoch milliseconds.
		if (o instanceof Boolean) return ((Boolean) o) ? 1 : 0;
		if (o instanceof Date) return ((Date) o).getTime();
		if (o instanceof JsonNode) {
			JsonNode jn = (JsonNode) o;
			// A numeric JSON node keeps its own number type; other nodes are parsed from their
			// text.
			if (jn.isNumber()) return jn.numberValue();
			o = jn.asText();
		}
		return toNumber(o.toString());
	}

	private static Double toNumber(String s) {
		if (s == null) return null;
		s = s.trim();
		if (s.isEmpty()) return null;
		try {
			// Double.valueOf also accepts exponent forms such as "1e3"; text it cannot read gives
			// null.
			return Double.valueOf(s);
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
