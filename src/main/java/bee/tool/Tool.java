/*
 * Static helpers plus nested classes that expose other bee.tool classes under Tool.X names.
 * Reflection helpers search a class and its superclasses and force accessibility, and
 * setDeclaredField passes values through convert so text, numbers, dates and JSON fit the field
 * type. Other groups cover camel/underscore naming, two process-local ID generators, stack-frame
 * lookup through Caller, masking, config-text detection and query-string parsing. Mutable static
 * state is limited to the LUID clock fields, the IUID counter and the cached meta path.
 */
package bee.tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;

import bee.lang.Bit;
import bee.tool.err.BeeException;

/**
 * 通用工具：反射、命名转换、唯一ID、调用栈、脱敏等静态方法，以及各工具类的统一入口（Tool.X）
 */
public final class Tool {
	private Tool() {
	}

	// ======================= 工具类入口（与包中同名类为同一实现） =======================
	public static class Format extends bee.tool.string.Format {
	}

	/**
	 * These empty subclasses, like Format above, only give the parent implementations a Tool.X
	 * name; static methods are inherited, so Tool.Log.warn is the parent's warn.
	 */
	public static class Log extends bee.tool.log.Log {
	}

	public static class Json extends bee.tool.Json {
	}

	public static class Value extends bee.tool.string.Value {
	}

	public static class MD5 extends bee.tool.string.MD5 {
	}

	public static class Security extends bee.tool.string.Security {
	}

	public static class Encrypt extends bee.tool.string.Encrypt {
	}

	public static class Calc extends bee.tool.Calc {
	}

	public static class Dater extends bee.tool.date.Dater {
		/**
		 * The protected constructor keeps plain new Tool.Dater() to this package and subclasses;
		 * convert obtains instances through the inherited instence factories instead.
		 */
		protected Dater() {
		}
	}

	public static class DateUtil extends bee.tool.date.DateUtil {
	}

	/** 间隔调度：构造即开始，延时 delay 毫秒后每 period 毫秒执行一次 go() */
	public static abstract class Interval extends bee.tool.timer.Interval {
		public Interval(int delay, long period) {
			super(delay, period);
		}
	}

	/** 控制台进度显示 */
	public static class Progress extends bee.tool.timer.Progress {
	}

	/** Map/集合/表对象 转 XML 文本 */
	public static class Xml {
		public static String objToXml(Object obj) {
			return bee.cloud.engine.util.Xml.instance().toXml(obj).asXML();
		}
	}

	/** HTML 实体还原 */
	public static class Html {
		private static final Pattern ENTITY = Pattern.compile("&(#x?[0-9a-fA-F]+|[a-zA-Z]+);");
		private static final Map<String, String> NAMED = Map.of("lt", "<", "gt", ">", "amp", "&", "quot", "\"",
				"apos", "'", "nbsp", " ");

		public static String convSpecialCharacter(String text) {
			// Text without '&' returns at once. "&lt;b&gt;&#65;&#x42;" becomes "<b>AB"; names
			// match ignoring case, and unknown names such as "&foo;" stay as written.
			if (text == null || text.indexOf('&') < 0) return text;
			Matcher m = ENTITY.matcher(text);
			StringBuffer sb = new StringBuffer();
			while (m.find()) {
				String e = m.group(1), r;
				if (e.startsWith("#x") || e.startsWith("#X")) r = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
				else if (e.startsWith("#")) r = new String(Character.toChars(Integer.parseInt(e.substring(1))));
				else r = NAMED.getOrDefault(e.toLowerCase(), m.group());
				// quoteReplacement keeps a '$' or '\' in the replacement from being read as a
				// group reference.
				m.appendReplacement(sb, Matcher.quoteReplacement(r));
			}
			m.appendTail(sb);
			return sb.toString();
		}
	}

	/** 读取文本文件/流（UTF-8）；文件不存在或为空时得到空内容 */
	public static class FileOperate {
		public static StringBuffer readFile(String path) {
			File file = path == null ? null : new File(path);
			// A missing path or a directory yields an empty buffer; read errors are wrapped in
			// BeeException.
			if (file == null || !file.isFile()) return new StringBuffer();
			try {
				return new StringBuffer(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} catch (IOException e) {
				throw new BeeException(e);
			}
		}

		public static StringBuffer readFile(InputStream is) {
			StringBuffer sb = new StringBuffer();
			if (is == null) return sb;
			// try-with-resources closes the reader and with it the caller's stream.
			try (Reader r = new InputStreamReader(is, StandardCharsets.UTF_8)) {
				char[] buf = new char[4096];
				for (int n; (n = r.read(buf)) > 0;) sb.append(buf, 0, n);
			} catch (IOException e) {
				throw new BeeException(e);
			}
			return sb;
		}
	}

	/**
	 * properties 文件按键前缀分组：键 "group.name" 归入分组 group（属性名 name），不含 '.' 的键归入默认分组（null）
	 */
	public static class Property {
		public static Map<String, Properties> parse(String path) throws IOException {
			Properties all = new Properties();
			try (Reader r = new InputStreamReader(new java.io.FileInputStream(path), StandardCharsets.UTF_8)) {
				all.load(r);
			}
			Map<String, Properties> groups = new LinkedHashMap<>();
			// The default group is added first, so it exists even when every key has a dot. Keys
			// split on the first dot only: "db.pool.size" goes to group db as "pool.size", and
			// ".x" stays in the default group because the dot is at index 0. Values are trimmed.
			groups.put(null, new Properties());
			for (Enumeration<?> names = all.propertyNames(); names.hasMoreElements();) {
				String key = (String) names.nextElement();
				int dot = key.indexOf('.');
				String group = dot > 0 ? key.substring(0, dot) : null;
				groups.computeIfAbsent(group, g -> new Properties()).setProperty(dot > 0 ? key.substring(dot + 1) : key,
						all.getProperty(key).trim());
			}
			return groups;
		}
	}

	/** 配置(meta)目录 */
	public static class Path {
		private static String metaPath;

		/**
		 * 取值顺序：系统属性 bee.meta，环境变量 BEE_META，类路径下的 meta 目录（普通目录时），./meta。结尾带文件分隔符。
		 */
		public static String getMetaPath() {
			// Resolved on the first call and then cached, so later changes to the property or
			// environment are not seen.
			if (metaPath == null) {
				String path = System.getProperty("bee.meta");
				if (Format.isEmpty(path)) path = System.getenv("BEE_META");
				if (Format.isEmpty(path)) {
					URL url = Thread.currentThread().getContextClassLoader() == null ? null
							: Thread.currentThread().getContextClassLoader().getResource("meta");
					// Only a file: URL is used, so a meta folder inside a jar is passed over; when
					// the URL is not a valid URI its path is URL-decoded instead.
					if (url != null && "file".equals(url.getProtocol())) {
						try {
							path = new File(url.toURI()).getPath();
						} catch (Exception e) {
							path = URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8);
						}
					}
				}
				if (Format.isEmpty(path)) path = "." + File.separator + "meta";
				// A trailing '/' or platform separator is kept as is; otherwise the platform
				// separator is appended, so callers can concatenate file names directly.
				metaPath = path.endsWith("/") || path.endsWith(File.separator) ? path : path + File.separator;
			}
			return metaPath;
		}
	}

	/** 汉字拼音（pinyin4j） */
	public static class Pinyin {
		public static final Pattern HANZI_PATTERN = Pattern.compile("[\\u4E00-\\u9FA5]+");
		private static final net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat FMT = new net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat();
		static {
			FMT.setCaseType(net.sourceforge.pinyin4j.format.HanyuPinyinCaseType.LOWERCASE);
			FMT.setToneType(net.sourceforge.pinyin4j.format.HanyuPinyinToneType.WITHOUT_TONE);
			FMT.setVCharType(net.sourceforge.pinyin4j.format.HanyuPinyinVCharType.WITH_V);
		}

		/** 每个汉字的拼音首字母，非汉字原样保留 */
		public static String getFirstLetter(String hanzi) {
			return convert(hanzi, true);
		}

		/** 全拼（无声调），非汉字原样保留 */
		public static String getPinyinString(String hanzi) {
			return convert(hanzi, false);
		}

		private static String convert(String text, boolean first) {
			if (text == null) return "";
			StringBuilder sb = new StringBuilder();
			// Works per char, so characters outside the BMP pass through as their two halves. For
			// a character with several readings only the first returned one is used.
			for (char c : text.toCharArray()) {
				String[] py = null;
				try {
					py = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, FMT);
				} catch (net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination e) {
					// 固定格式组合，不会发生
				}
				if (py == null || py.length == 0) sb.append(c);
				else sb.append(first ? py[0].substring(0, 1) : py[0]);
			}
			return sb.toString();
		}
	}

	/** 调用栈位置；可与类名字符串比较 */
	public static class Caller {
		private final StackTraceElement frame;

		Caller(StackTraceElement frame) {
			this.frame = frame;
		}

		public String getClassName() {
			return frame == null ? null : frame.getClassName();
		}

		public int getLineNumber() {
			return frame == null ? -1 : frame.getLineNumber();
		}

		@Override
		public boolean equals(Object o) {
			// A String argument is compared only with the frame's class name, so
			// caller.equals("x.Y") tests which class made the call.
			if (o instanceof String) return o.equals(getClassName());
			return o instanceof Caller && java.util.Objects.equals(frame, ((Caller) o).frame);
		}

		@Override
		public int hashCode() {
			return frame == null ? 0 : frame.hashCode();
		}

		@Override
		public String toString() {
			return frame == null ? "" : frame.toString();
		}
	}

	// ======================= 空值 =======================
	public static boolean isEmpty(Object obj) {
		return Format.isEmpty(obj);
	}

	public static boolean noEmpty(Object obj) {
		return Format.noEmpty(obj);
	}

	// ======================= 反射 =======================
	/**
	 * 调用方法（含非 public 与父类中的）：target 为 Class 时调用静态方法；按实参运行时类型选择重载
	 */
	public static Object callMethod(Object target, String name, Object... args) {
		// A null args array stands for one null argument. The search walks up from the target
		// class and stops at the first class with any fitting method, so an overload found in a
		// subclass wins over one in a superclass. Within a class the most specific parameter list
		// wins. Class targets consider only static methods; instance targets may also pick a
		// static one, invoked with a null receiver.
		if (args == null) args = new Object[] { null };
		Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
		Method best = null;
		for (Class<?> c = cls; c != null && best == null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (!m.getName().equals(name) || !accepts(m.getParameterTypes(), args)) continue;
				if (target instanceof Class && !Modifier.isStatic(m.getModifiers())) continue;
				if (best == null || moreSpecific(m.getParameterTypes(), best.getParameterTypes())) best = m;
			}
		}
		if (best == null) throw new BeeException("类[{}]中没有可接受参数的方法[{}]", cls.getName(), name);
		return invoke(Modifier.isStatic(best.getModifiers()) ? null : target, best, args);
	}

	/** 调用无参方法 */
	public static Object callMethod(Object target, Method m) {
		return invoke(target, m);
	}

	/**
	 * Runtime exceptions thrown by the called method are rethrown as they are; checked exceptions
	 * and errors are wrapped in BeeException.
	 */
	private static Object invoke(Object target, Method m, Object... args) {
		try {
			m.setAccessible(true);
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			Throwable t = e.getTargetException();
			throw t instanceof RuntimeException ? (RuntimeException) t : new BeeException(t);
		} catch (IllegalAccessException e) {
			throw new BeeException(e);
		}
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		if (types.length != args.length) return false;
		for (int i = 0; i < types.length; i++) {
			Class<?> t = wrap(types[i]);
			// A null argument fits any reference parameter but no primitive one. Non-null
			// arguments are checked against the boxed type, so an Integer fits int, with no
			// widening: an Integer does not fit long.
			if (args[i] == null ? types[i].isPrimitive() : !t.isInstance(args[i])) return false;
		}
		return true;
	}

	private static boolean moreSpecific(Class<?>[] a, Class<?>[] b) {
		// a wins when each of b's types can take a's type in that position; (String) beats
		// (Object), while for (String,Object) against (Object,String) the one found first stays.
		for (int i = 0; i < a.length; i++) if (!wrap(b[i]).isAssignableFrom(wrap(a[i]))) return false;
		return true;
	}

	private static Class<?> wrap(Class<?> c) {
		if (!c.isPrimitive()) return c;
		return c == int.class ? Integer.class : c == long.class ? Long.class : c == boolean.class ? Boolean.class
				: c == double.class ? Double.class : c == float.class ? Float.class : c == short.class ? Short.class
						: c == byte.class ? Byte.class : c == char.class ? Character.class : Void.class;
	}

	/** 在类及其父类中查找字段，没有返回 null */
	public static Field findDeclaredField(Class<?> cls, String name) {
		// The first class in the chain that declares the name wins, so a subclass field hides a
		// same-named one above it; static fields are found too.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// 继续找父类
			}
		}
		return null;
	}

	/** 类及父类的非静态字段（子类同名字段优先），按名称 */
	public static Map<String, Field> getDeclaredFields(Class<?> cls) {
		Map<String, Field> map = new LinkedHashMap<>();
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				// Subclasses are visited first, so containsKey keeps the most derived field of
				// each name; final fields are included.
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || map.containsKey(f.getName())) continue;
				f.setAccessible(true);
				map.put(f.getName(), f);
			}
		}
		return map;
	}

	/** 读字段（静态字段 target 为 null） */
	public static Object getField(Class<?> cls, String name, Object target) {
		// A missing field throws here, whereas setField ignores one.
		Field f = findDeclaredField(cls, name);
		if (f == null) throw new BeeException("类[{}]中没有字段[{}]", cls.getName(), name);
		return getDeclaredField(target, f);
	}

	public static Object getDeclaredField(Object obj, String name) {
		return getField(obj.getClass(), name, obj);
	}

	public static Object getDeclaredField(Object obj, Field f) {
		try {
			f.setAccessible(true);
			return f.get(obj);
		} catch (IllegalAccessException e) {
			throw new BeeException(e);
		}
	}

	/** 写字段（含非 public 与父类中的），值按字段类型转换；没有该字段时忽略 */
	public static void setField(Object obj, String name, Object value) {
		Field f = findDeclaredField(obj.getClass(), name);
		// The value passes through convert, so "12" can be written to an int field.
		if (f != null) setDeclaredField(obj, f, value);
	}

	public static void setDeclaredField(Object obj, String name, Object value) {
		setField(obj, name, value);
	}

	public static void setDeclaredField(Object obj, Field f, Object value) {
		try {
			f.setAccessible(true);
			f.set(obj, convert(value, f.getType()));
		} catch (IllegalAccessException e) {
			throw new BeeException(e);
		}
	}

	public static Object newInstance(Class<?> cls) {
		try {
			// Needs a no-argument constructor, which may be private; failures, including an
			// exception thrown by the constructor, are wrapped in BeeException.
			java.lang.reflect.Constructor<?> c = cls.getDeclaredConstructor();
			c.setAccessible(true);
			return c.newInstance();
		} catch (ReflectiveOperationException e) {
			throw new BeeException(e);
		}
	}

	/** Class.forName，类不存在返回 null */
	public static Class<?> forClass(String className) {
		if (Format.isEmpty(className)) return null;
		try {
			// The class is initialized, and the thread context loader is preferred over Tool's own
			// loader; an empty name gives null without logging.
			return Class.forName(className.trim(), true, Thread.currentThread().getContextClassLoader() != null
					? Thread.currentThread().getContextClassLoader() : Tool.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			Log.warn("类[{}]不存在", className);
			return null;
		}
	}

	/** 值转为指定类型（数值、布尔、字符串、日期、Bit、枚举、JsonNode，其他经 JSON 转换） */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static <T> T convert(Object value, Class<T> type) {
		// An instance of the boxed target type is returned unchanged. Listed types have their own
		// branches, and enum names must match exactly after trimming. Other types fall back to the
		// shared mapper, which parses strings as JSON text. Example: convert("42", int.class)
		// gives Integer 42 through Format.objToInt, and convert("1011", Bit.class) gives a Bit of
		// 11 with length 4.
		if (value == null) return null;
		Class<?> t = wrap(type);
		if (t.isInstance(value)) return (T) value;
		Object v;
		if (t == String.class) v = value instanceof Date ? DateUtil.formatDate((Date) value, null) : value.toString();
		else if (t == Integer.class) v = Format.objToInt(value);
		else if (t == Long.class) v = Format.objToLong(value);
		else if (t == Double.class) v = Format.objToDouble(value);
		else if (t == Float.class) v = Format.objToFloat(value);
		else if (t == Short.class) v = Format.objToShort(value);
		else if (t == Byte.class) v = Format.objToInt(value) == null ? null : Format.objToInt(value).byteValue();
		else if (t == Boolean.class) v = Format.objToBoolean(value);
		else if (t == BigDecimal.class) v = Format.objToDecimal(value);
		else if (t == BigInteger.class) v = Format.objToDecimal(value) == null ? null : Format.objToDecimal(value).toBigInteger();
		else if (t == Bit.class) v = Bit.valueOf(value.toString());
		else if (t == byte[].class) v = Format.objToBytes(value);
		else if (Date.class.isAssignableFrom(t) || t == java.time.LocalDate.class || t == java.time.LocalDateTime.class) {
			// The source becomes a Dater: numbers and Dates go through the long factory (a Date by
			// its getTime value), and anything else is parsed from its text.
			bee.tool.date.Dater d = value instanceof Number ? Dater.instence(((Number) value).longValue())
					: value instanceof Date ? Dater.instence(((Date) value).getTime()) : Dater.instence(value.toString());
			// The target class then picks Timestamp, java.sql.Date, Time, LocalDate or
			// LocalDateTime; java.util.Date and any other Date subtype get getDate().
			v = t == java.sql.Timestamp.class ? d.getTimestamp() : t == java.sql.Date.class ? new java.sql.Date(d.getTime())
					: t == java.sql.Time.class ? new java.sql.Time(d.getTime())
							: t == java.time.LocalDate.class ? d.getTimestamp().toLocalDateTime().toLocalDate()
									: t == java.time.LocalDateTime.class ? d.getTimestamp().toLocalDateTime() : d.getDate();
		} else if (t.isEnum()) v = Enum.valueOf((Class<Enum>) t, value.toString().trim());
		else if (JsonNode.class.isAssignableFrom(t)) v = value instanceof String ? Json.readTree((String) value) : Json.objToJson(value);
		else if (value instanceof String) v = Json.readValue((String) value, t);
		else v = Json.MAPPER.convertValue(value, t);
		return (T) v;
	}

	/** 基础类型：数值、字符串、布尔、字符 */
	public static boolean isBaseType(Object obj) {
		// Any CharSequence counts, such as a StringBuilder; dates do not, see isDateType.
		return obj instanceof Number || obj instanceof CharSequence || obj instanceof Boolean || obj instanceof Character;
	}

	public static boolean isDateType(Object obj) {
		return obj instanceof Date || obj instanceof java.time.temporal.TemporalAccessor;
	}

	public static Object bytesToObject(byte[] bytes) {
		return Format.bytesToObject(bytes);
	}

	public static byte[] inputStream2Byte(InputStream is) {
		if (is == null) return null;
		// The given stream is closed once the method returns, whether reading succeeded or failed.
		try (InputStream in = is; ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			in.transferTo(bos);
			return bos.toByteArray();
		} catch (IOException e) {
			throw new BeeException(e);
		}
	}

	// ======================= 命名 =======================
	/** 驼峰转下划线（小写）：userName -> user_name */
	public static String toUnderlineName(String name) {
		if (name == null) return null;
		StringBuilder sb = new StringBuilder(name.length() + 8);
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// An underscore goes only before a capital that follows a lower-case letter or digit,
			// so capital runs stay together: userID -> user_id, HTTPServer -> httpserver,
			// item2Name -> item2_name.
			if (Character.isUpperCase(c) && i > 0 && (Character.isLowerCase(name.charAt(i - 1)) || Character.isDigit(name.charAt(i - 1))))
				sb.append('_');
			sb.append(Character.toLowerCase(c));
		}
		return sb.toString();
	}

	/** 下划线转驼峰：user_name -> userName；不含下划线的原样返回 */
	public static String toCamelCaseName(String name) {
		if (name == null || name.indexOf('_') < 0) return name;
		StringBuilder sb = new StringBuilder(name.length());
		boolean up = false;
		// The whole name is lower-cased first, and an underscore raises the next letter only after
		// something was written, so leading, doubled and trailing underscores vanish:
		// "_USER__NAME" -> "userName".
		for (char c : name.toLowerCase().toCharArray()) {
			if (c == '_') {
				up = sb.length() > 0;
			} else {
				sb.append(up ? Character.toUpperCase(c) : c);
				up = false;
			}
		}
		return sb.toString();
	}

	/** 列名/表名转 Java 属性名（小驼峰）；全大写名先转小写 */
	public static String humpName(String name) {
		if (name == null) return null;
		String n = name.trim().replace('-', '_');
		// "USER-NAME" -> "userName" (hyphen becomes underscore, all-caps lowered), "UserName" ->
		// "userName", "USERNAME" -> "username".
		if (n.equals(n.toUpperCase())) n = n.toLowerCase();
		n = toCamelCaseName(n);
		return n.isEmpty() ? n : Character.toLowerCase(n.charAt(0)) + n.substring(1);
	}

	// ======================= 唯一ID =======================
	private static final long EPOCH = 1577836800000L; // 2020-01-01
	/**
	 * 0 when the property is not set; masked to 10 bits, so 1025 becomes 1.
	 */
	private static final long NODE = Format.strToLong(System.getProperty("bee.node"), 0) & 0x3FF;
	private static long lastTime = -1, seq = 0;
	private static final AtomicInteger IUID = new AtomicInteger();

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/** 递增的 long 唯一ID：41位毫秒 + 10位节点（系统属性 bee.node）+ 12位序号 */
	public static synchronized long getLUID() {
		// A clock that moved back counts as still at lastTime, so IDs keep rising. Within one
		// millisecond the 12-bit sequence counts up, and when it wraps after 4096 IDs the method
		// spins until the next millisecond. Example: 1000 ms after EPOCH, node 1, sequence 5 gives
		// (1000 << 22) | (1 << 12) | 5 = 4194308101.
		long now = System.currentTimeMillis();
		if (now < lastTime) now = lastTime;
		if (now == lastTime) {
			seq = (seq + 1) & 0xFFF;
			if (seq == 0) {
				while ((now = System.currentTimeMillis()) <= lastTime) Thread.onSpinWait();
			}
		} else {
			seq = 0;
		}
		lastTime = now;
		return ((now - EPOCH) << 22) | (NODE << 12) | seq;
	}

	/** 递增的 int 唯一ID：不小于自 2020 年起的秒数 */
	public static int getIUID() {
		// Returns the seconds count, or the previous value plus one when that is not larger, so
		// calls within one second get consecutive numbers that can run ahead of the clock.
		int sec = (int) ((System.currentTimeMillis() - EPOCH) / 1000);
		return IUID.updateAndGet(last -> Math.max(last + 1, sec));
	}

	// ======================= 调用栈 =======================
	/** 调用当前方法者的位置 */
	public static Caller getCaller() {
		return frame(0);
	}

	/** 调用当前方法者再往上 depth 层（负数按绝对值） */
	public static Caller getCaller(int depth) {
		// Each unit of depth moves one frame further out from the method that called getCaller.
		return frame(Math.abs(depth));
	}

	/** 调用类 cls 者的位置（栈中最外层 cls 帧的上一层）；栈中没有 cls 时同 getCaller() */
	public static Caller getCaller(Class<?> cls) {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		// Scanning from the outermost frame inward, the first hit is the outermost frame of cls or
		// a nested class of it ($ names), and the frame just outside it is returned; when that
		// frame is the bottom one, the Caller holds null.
		for (int i = st.length - 1; i > 0; i--) {
			if (st[i].getClassName().equals(cls.getName()) || st[i].getClassName().startsWith(cls.getName() + "$"))
				return new Caller(i + 1 < st.length ? st[i + 1] : null);
		}
		return frame(0);
	}

	private static Caller frame(int depth) {
		StackTraceElement[] st = Thread.currentThread().getStackTrace();
		// 0:getStackTrace 1:frame 2:getCaller 3:当前方法 4:其调用者
		int i = 4 + depth;
		// Too shallow a stack gives a Caller with a null frame, whose getters return null and -1.
		return new Caller(i < st.length ? st[i] : null);
	}

	// ======================= 其他 =======================
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// An interrupt ends the sleep early and sets the interrupt flag again instead of
			// throwing.
			Thread.currentThread().interrupt();
		}
	}

	/** [min, max] 间的随机整数 */
	public static int round(int min, int max) {
		// Both bounds inclusive; when max <= min the result is min.
		return max <= min ? min : ThreadLocalRandom.current().nextInt(min, max + 1);
	}

	/** 脱敏规则：前保留位数 + 若干 * + 后保留位数，如 "3*4"、"*4"、"1**" */
	public static final Pattern TUOMIN = Pattern.compile("(\\d*)\\*+(\\d*)");

	/** 按规则脱敏：保留前后指定位数，中间每个字符换成 * */
	public static String tuomin(String value, String rule) {
		// A null input or a rule that does not match returns the value unchanged, and the count of
		// * in the rule does not matter. "abcdefghijk" with "3*4" gives "abc****hijk". When head
		// plus tail cover the value, each is capped at a quarter of its length: "abcdef" with
		// "3*4" gives "a****f".
		if (value == null || rule == null) return value;
		Matcher m = TUOMIN.matcher(rule.trim());
		if (!m.matches()) return value;
		int head = m.group(1).isEmpty() ? 0 : Integer.parseInt(m.group(1));
		int tail = m.group(2).isEmpty() ? 0 : Integer.parseInt(m.group(2));
		int len = value.length();
		if (head + tail >= len) {
			// 太短时至少遮住一半
			head = Math.min(head, len / 4);
			tail = Math.min(tail, len / 4);
		}
		StringBuilder sb = new StringBuilder(value.substring(0, head));
		for (int i = head; i < len - tail; i++) sb.append('*');
		return sb.append(value.substring(len - tail)).toString();
	}

	/** 配置文本类型：YAML（含 key: 形式的行）或 Properties（key=value 行），都不是返回 null */
	public static CfgType asType(String content) {
		if (Format.isEmpty(content)) return null;
		boolean props = false, yaml = false;
		// key=value lines mark Properties, while list items, key: lines and lines indented with a
		// space or tab mark YAML. Any other meaningful line makes the result null, and blank
		// lines, # or ! comments and --- are skipped. YAML wins on mixed input: "a=1\nb: 2" gives
		// YMAL.
		for (String line : content.split("\\r?\\n")) {
			String l = line.trim();
			if (l.isEmpty() || l.startsWith("#") || l.startsWith("!") || l.equals("---")) continue;
			if (l.matches("^[^=:\\s]+\\s*=.*")) props = true;
			else if (l.matches("^(- .*|[^=\\s][^=]*?:(\\s.*)?)$") || line.startsWith(" ") || line.startsWith("\t")) yaml = true;
			else return null;
		}
		return yaml ? CfgType.YMAL : props ? CfgType.Properties : null;
	}

	/** a=1&b=2 -> Map（值按 UTF-8 解码） */
	public static Map<String, String> queryStrToMap(String query) {
		Map<String, String> map = new LinkedHashMap<>();
		if (Format.isEmpty(query)) return map;
		// Splits on & only. A pair without = maps to "", empty pairs are skipped, and a repeated
		// key keeps its first position with the last value: "a&b=1&a=2" gives {a=2, b=1}. '+'
		// decodes to a space, and a malformed % escape throws IllegalArgumentException.
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return map;
	}
}
