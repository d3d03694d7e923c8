package bee.cloud.engine.db.pool.func;

import bee.cloud.engine.db.pool.DateFunc;

/**
 * Oracle 的日期格式化函数：TO_CHAR(field, 'pattern')，Java 日期格式写法转为 Oracle 格式
 */
public class OracleDateFunc implements DateFunc {

	private static String DATE_FORMAT = "TO_CHAR(field, 'formatter')";

	@Override
	public String dateFormat(String fieldName, String formatter) {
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
		// For example, "yyyy-MM-dd HH:mm" becomes "YYYY-MM-DD HH24:MI"; MM for month is left
		// unchanged.
		return DATE_FORMAT.replace("field", fieldName).replace("formatter", formatter);
	}

}
