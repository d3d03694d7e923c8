/*
 * Adds primary key, unique, export and relation data to GlobalField. The reflected-field
 * constructor fills the first three from Column, while the QField constructor leaves them all at
 * their defaults. Instances are ordered by name.
 */
package bee.cloud.engine.db.relation;

import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.config.sqlmap.Relation;
import bee.cloud.engine.db.annotation.Column;
import bee.cloud.engine.db.core.CBase;

import java.lang.reflect.Field;

/**
 * 表字段信息：在GlobalField基础上增加主键、唯一、对外显示及关联信息。<br>
 * 按字段名称排序（TableItem.unique 为 TreeSet）。
 *
 */
public class TableField extends GlobalField implements Comparable<TableField> {

	// 主键
	boolean pk;

	// 新增时须提供值的主键（非自增）
	boolean pkIns;

	// 唯一
	boolean unique;

	// 对外显示
	boolean export = true;

	// 关联信息
	Relation relation;

	public TableField(QTable.QField qfield) {
		super(qfield);
	}

	public TableField(Field field) {
		super(field);
		Column column = field.getAnnotation(Column.class);
		// Without Column the field stays non-key, non-unique and exported.
		if (column != null) {
			this.pk = column.pk();
			this.unique = column.unique();
			this.export = column.export();
		}
	}

	public boolean isPk() {
		return pk;
	}

	public boolean isPkIns() {
		return pkIns;
	}

	public boolean isUnique() {
		return unique;
	}

	public boolean isExport() {
		return export;
	}

	/**
	 * 字段类型是否为表对象（CBase）
	 */
	public boolean isCBase() {
		// A null type counts as not a table object.
		return type != null && CBase.class.isAssignableFrom(type);
	}

	public Boolean getEncrypt() {
		return encrypt;
	}

	public Relation getRelation() {
		return relation;
	}

	@Override
	public int compareTo(TableField o) {
		// Null names compare as empty, so two unnamed fields are equal and a TreeSet keeps only
		// one of them.
		String a = this.name == null ? "" : this.name;
		String b = o.name == null ? "" : o.name;
		return a.compareTo(b);
	}
}
