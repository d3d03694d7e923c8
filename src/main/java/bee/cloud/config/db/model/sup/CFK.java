/*
 * Holds a column's foreign-key target as plain mutable fields that stay null until set; key is the
 * relation name taken from the referencing column.
 */
package bee.cloud.config.db.model.sup;

/**
 * 字段外键：被引用的数据源、模式、表、字段，以及关联键名（外键字段名去掉 _id）
 */
public class CFK {

	/**
	 * Source of the referenced table.
	 */
	private String dsName;
	private String schem;
	private String tableName;
	private String columnName;
	private String key;

	public String getDsName() {
		return dsName;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	public String getSchem() {
		return schem;
	}

	public void setSchem(String schem) {
		this.schem = schem;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
