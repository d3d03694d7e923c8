/*
 * Turns a Java-style date pattern into a MySQL expression over a column by putting the column name
 * and the translated pattern into SQL templates.
 */
package bee.cloud.engine.db.pool.func;

import bee.cloud.engine.db.pool.DateFunc;

public class MysqlDateFunc implements DateFunc {

	private static String DATE_FORMAT = "DATE_FORMAT(field, 'formatter')";

	// ISO day of week, 1 for Monday to 7 for Sunday
	private static String DATE_WEEKDAY_FORMAT = "(WEEKDAY(field)+1)";

	private static String DATE_MOUNTWEEK_FORMAT = "CEILING(DAY(field)/7)";

	@Override
	public String dateFormat(String fieldName, String formatter) {
		// A W anywhere in the pattern gives week of month, so day 15 yields CEILING(15/7) = 3;
		// only the exact pattern E gives the weekday.
		if (formatter.indexOf("W") >= 0) {
			return DATE_MOUNTWEEK_FORMAT.replace("field", fieldName);
		} else if ("E".equals(formatter)) {
			return DATE_WEEKDAY_FORMAT.replace("field", fieldName);
		}
		// Longer tokens go first, and w is rewritten before E, so the %w written for E is not read
		// again as w.
		formatter = formatter
				.replace("yyyy", "%Y")
				.replace("yyy", "%y")
				.replace("yy", "%y")
				.replace("MM", "%m")
				.replace("dd", "%d")
				.replace("HH", "%H")
				.replace("hh", "%h")
				.replace("mm", "%i")
				.replace("ss", "%s")
				.replace("w", "%v")
				.replace("E", "%w");
		return DATE_FORMAT.replace("field", fieldName).replace("formatter", formatter);
	}

}
