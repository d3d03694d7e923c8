/*
 * Adds to Column the raw database column name, decimal digits and an index flag as a plain mutable
 * holder.
 */
package bee.cloud.config.db.model.original;

import bee.cloud.config.db.model.sup.Column;

/**
 * 字段原型模型：从 JDBC 元数据读出的字段（原始字段名、小数位、是否索引）
 */
public class OColumn extends Column {

	private String columnName;// 数据库中的原始字段名
	/**
	 * 0 until it is set.
	 */
	private int digits;// 小数位
	private boolean index;// 是否索引

	public String getColumnName() {
		return columnName;
	}

	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

	public int getDigits() {
		return digits;
	}

	public void setDigits(int digits) {
		this.digits = digits;
	}

	public boolean isIndex() {
		return index;
	}

	public void setIndex(boolean index) {
		this.index = index;
	}
}
