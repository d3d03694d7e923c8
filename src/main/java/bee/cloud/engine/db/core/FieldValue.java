/*
 * Holds a non-empty field name, which toString returns; an empty one throws.
 */
package bee.cloud.engine.db.core;

import bee.tool.string.Format;

public final class FieldValue {
	private final String fieldName;// 当前需要映射的字段

	public FieldValue(String fieldName) {
		if (Format.isEmpty(fieldName)) {
			throw new RuntimeException("参数FieldName不能为空！");
		}
		this.fieldName = fieldName;
	}

	@Override
	public String toString() {
		return this.fieldName;
	}
}
