/*
 * Database kinds; typeOf matches names ignoring case and returns null, not OTHER, for unknown
 * values.
 */
package bee.cloud.engine.db;

/**
 * DB类型定义
 */
public enum DBType {
	MYSQL,
	SQLSERVER,
	POSTGRESQL,
	ORACLE,
	SQLITE,
	DB2,
	SYBASE,
	OTHER;
	
	public static DBType typeOf(String value) {
		for(DBType dt : values()) {
			if(dt.name().equalsIgnoreCase(value)) {
				return dt;
			}
		}
		return null;
	}
}
