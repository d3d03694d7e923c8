package bee.cloud.engine.db.pool.func;

import bee.cloud.engine.db.pool.DateFunc;

/**
 * SQL Server 的日期格式化函数：FORMAT(field, 'pattern')，pattern 与 Java 的日期格式写法相同
 */
public class MssqlDateFunc implements DateFunc {

	private static String DATE_FORMAT = "FORMAT(field, 'formatter')";

	private static String DATE_WEEKDAY_FORMAT = "((DATEPART(WEEKDAY, field) + @@DATEFIRST + 5) % 7 + 1)";

	@Override
	public String dateFormat(String fieldName, String formatter) {
		// "E" alone is the ISO day of week, 1 for Monday to 7 for Sunday, as in the other dialects.
		if ("E".equals(formatter)) {
			return DATE_WEEKDAY_FORMAT.replace("field", fieldName);
		}
		// The formatter is placed inside the quotes unchanged.
		return DATE_FORMAT.replace("field", fieldName).replace("formatter", formatter);
	}

}
