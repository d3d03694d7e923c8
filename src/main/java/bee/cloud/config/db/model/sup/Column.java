/*
 * Holds the fields shared by OColumn and BColumn as a mutable bean; booleans start false, size
 * starts 0 and cfk starts null.
 */
package bee.cloud.config.db.model.sup;

/**
 * 字段模型基类（OColumn、BColumn）：名称、类型、长度、默认值、注释及约束
 */
public class Column {

	private String name;// 字段名
	private String type;// 字段类型
	private int size;// 长度
	private String defval;// 默认值
	private String remarks;// 注释
	/**
	 * False until set, so a new column counts as not nullable.
	 */
	private boolean nul;// 可为空
	private boolean pk;// 主键
	private boolean unique;// 唯一
	private boolean autoincrement;// 自增
	/**
	 * Null when the column has no foreign key.
	 */
	private CFK cfk;// 外键

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public String getDefval() {
		return defval;
	}

	public void setDefval(String defval) {
		this.defval = defval;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public boolean isNul() {
		return nul;
	}

	public void setNul(boolean nul) {
		this.nul = nul;
	}

	public boolean isPk() {
		return pk;
	}

	public void setPk(boolean pk) {
		this.pk = pk;
	}

	public boolean isUnique() {
		return unique;
	}

	public void setUnique(boolean unique) {
		this.unique = unique;
	}

	public boolean isAutoincrement() {
		return autoincrement;
	}

	public void setAutoincrement(boolean autoincrement) {
		this.autoincrement = autoincrement;
	}

	public CFK getCfk() {
		return cfk;
	}

	public void setCfk(CFK cfk) {
		this.cfk = cfk;
	}
}
