package bee.tool.date;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期格式化（Tool.DateUtil 与之为同一个类）
 */
public class DateUtil {
	public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

	protected DateUtil() {
	}

	/** 按 SimpleDateFormat 模式格式化；模式为空时用 yyyy-MM-dd HH:mm:ss；日期为 null 返回 null */
	public static String formatDate(Date date, String pattern) {
		if (date == null) return null;
		// A new formatter on each call, as SimpleDateFormat instances are not thread-safe.
		return new SimpleDateFormat(pattern == null || pattern.isEmpty() ? DEFAULT_PATTERN : pattern).format(date);
	}
}
