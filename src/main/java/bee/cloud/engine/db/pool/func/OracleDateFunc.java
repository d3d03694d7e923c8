package bee.cloud.engine.db.pool.func;

import bee.cloud.engine.db.pool.DateFunc;

/**
 * Oracle 的日期格式化函数：TO_CHAR(field, 'pattern')，Java 日期格式写法转为 Oracle 格式
 */
public class OracleDateFunc implements DateFunc {

	private static String DATE_FORMAT = "TO_CHAR(field, 'formatter')";

	// ISO day of week, 1 for Monday to 7 for Sunday, whatever the session's territory
	private static String DATE_WEEKDAY_FORMAT = "(TRUNC(field) - TRUNC(field, 'IW') + 1)";

	@Override
	public String dateFormat(String fieldName, String formatter) {
		// "E" alone is the ISO day of week, as in the other dialects.
		if ("E".equals(formatter)) {
			return DATE_WEEKDAY_FORMAT.replace("field", fieldName);
		}
		// HH is rewritten before hh, so the HH12 written for hh is not read again as HH.
		formatter = formatter
				.replace("E", "D")
				.replace("yyyy", "YYYY")
				.replace("yy", "YY")
				.replace("dd", "DD")
				.replace("HH", "HH24")
				.replace("hh", "HH12")
				.replace("mm", "MI")
				.replace("ss", "SS")
				.replace("w", "WW");
		return DATE_FORMAT.replace("field", fieldName).replace("formatter", formatter);
	}

}
