/*
 * Lists database kinds and finds one by name, ignoring letter case.
 */
package bee.cloud.engine.db;

/**
 * 数据库类型
 *
 */
public enum DataType {
	MYSQL, MSSQL, POSTGRESQL, ORACLE, SQLITE, DB2, SYBASE, OTHER;

	public static DataType typeOf(String value) {
		for (DataType dt : values()) {
			if (dt.name().equalsIgnoreCase(value)) {
				return dt;
			}
		}

		// Unmatched or null input returns null rather than OTHER.
		return null;
	}
}
