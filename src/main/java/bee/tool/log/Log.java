/*
 * Static logging front end over two SLF4J loggers, "bee" for normal output and "bee.test" for test
 * traces. Each level method checks the level first, builds the text with format, and passes as the
 * cause a Throwable taken from the arguments or from the message itself.
 */
package bee.tool.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 日志：支持 {} 与 %s 占位符；单独的异常或最后一个参数为异常时输出堆栈（Tool.Log 与之为同一个类）
 */
public class Log {
	private static final Logger LOG = LoggerFactory.getLogger("bee");
	private static final Logger TEST = LoggerFactory.getLogger("bee.test");

	protected Log() {
	}

	public static void info(Object msg, Object... args) {
		if (LOG.isInfoEnabled()) LOG.info(text(msg, args), cause(msg, args));
	}

	public static void warn(Object msg, Object... args) {
		if (LOG.isWarnEnabled()) LOG.warn(text(msg, args), cause(msg, args));
	}

	public static void error(Object msg, Object... args) {
		if (LOG.isErrorEnabled()) LOG.error(text(msg, args), cause(msg, args));
	}

	public static void debug(Object msg, Object... args) {
		if (LOG.isDebugEnabled()) LOG.debug(text(msg, args), cause(msg, args));
	}

	/** 测试跟踪日志：logger "bee.test" 的 debug 级别 */
	public static void test(Object msg, Object... args) {
		if (TEST.isDebugEnabled()) TEST.debug(text(msg, args), cause(msg, args));
	}

	private static Throwable cause(Object msg, Object[] args) {
		if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable)
			return (Throwable) args[args.length - 1];
		return msg instanceof Throwable ? (Throwable) msg : null;
	}

	private static String text(Object msg, Object[] args) {
		// A Throwable message logs its getMessage text, or "null" when it has none.
		if (msg instanceof Throwable) return String.valueOf(((Throwable) msg).getMessage());
		return format(String.valueOf(msg), args);
	}

	/**
	 * 依次替换 {} 与 %s 占位符；参数不足时保留占位符。多出的参数（异常除外）忽略。
	 */
	public static String format(String msg, Object... args) {
		if (msg == null || args == null || args.length == 0) return msg;
		StringBuilder sb = new StringBuilder(msg.length() + 32);
		int ai = 0, i = 0, n = msg.length();
		while (i < n) {
			char c = msg.charAt(i);
			// Each "{}" or "%s" takes the next argument, and once the arguments run out the rest
			// stay literal: format("a{}b%s", 1) gives "a1b%s". Other % forms are left untouched.
			if (i + 1 < n && ai < args.length && ((c == '{' && msg.charAt(i + 1) == '}') || (c == '%' && msg.charAt(i + 1) == 's'))) {
				sb.append(str(args[ai++]));
				i += 2;
			} else {
				sb.append(c);
				i++;
			}
		}
		return sb.toString();
	}

	private static String str(Object o) {
		if (o != null && o.getClass().isArray()) {
			// Arrays print their elements, so an int[] {1, 2} gives "[1, 2]" rather than an
			// identity string.
			if (o instanceof Object[]) return java.util.Arrays.deepToString((Object[]) o);
			StringBuilder sb = new StringBuilder("[");
			for (int i = 0, l = java.lang.reflect.Array.getLength(o); i < l; i++)
				sb.append(i > 0 ? ", " : "").append(java.lang.reflect.Array.get(o, i));
			return sb.append(']').toString();
		}
		return String.valueOf(o);
	}
}
