package bee.cloud.engine.db.pool.func;

import bee.cloud.engine.db.pool.DateFunc;

public class PostgreDateFunc implements DateFunc {

	private static String DATE_FORMAT = "to_char(field, 'formatter')";

	@Override
	public String dateFormat(String fieldName, String formatter) {
		// Tokens are rewritten one after another, so each replacement also sees the output of the
		// earlier ones; HH goes before hh so the HH12 written for hh is not read again as HH.
		formatter = formatter
				.replace("E", "ID")
				.replace("dd", "DD")
				.replace("HH", "HH24")
				.replace("hh", "HH12")
				.replace("mm", "MI")
				.replace("ss", "SS")
				.replace("w", "WW")
				.replace("SSSSSS", "US")
				.replace("SSS", "MS");
		// The field name and pattern are spliced into the SQL text as they are.
		return DATE_FORMAT.replace("field", fieldName).replace("formatter", formatter);
	}

}
