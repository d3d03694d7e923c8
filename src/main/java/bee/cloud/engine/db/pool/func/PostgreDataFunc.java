/*
 * Builds a PostgreSQL to_char date-formatting expression by substituting text into a fixed
 * template.
 */
package bee.cloud.engine.db.pool.func;

import bee.cloud.engine.db.pool.DataFunc;

public class PostgreDataFunc implements DataFunc {
  private static String DATE_FORMAT = "to_char(field, 'formatter')";

  @Override
  public String dateFormat(final String fieldName, final String formatter) {
    // For example, fieldName created with formatter YYYY-MM-DD gives to_char(created,
    // 'YYYY-MM-DD').
    return DATE_FORMAT.replace("field", fieldName).replace("formatter", formatter);
  }
}
