/*
 * Holds one table or view as read from JDBC metadata and extends the shared Table model with view,
 * read-only, index, unique and link data. The maps and the set are returned directly, so callers
 * fill them in place. split parses the Table split text into a Split on each call.
 */
package bee.cloud.config.db.model.original;

import bee.cloud.config.db.model.sup.Table;
import bee.tool.string.Format;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * 表原型模型：从 JDBC 元数据读出的表或视图（字段、主键、唯一索引、索引、关联表、分表设置）
 */
public class OTable extends Table<OColumn> {

	private boolean view;// 是否视图
	private boolean readonly;// 是否只读
	private Map<String, Set<String>> indexs = new HashMap<String, Set<String>>();// 索引名 -> 字段
	private Map<String, Set<String>> uniques = new HashMap<String, Set<String>>();// 唯一索引名 -> 字段
	private Set<String> linkTables = new LinkedHashSet<String>();// 外键关联的父表

	/**
	 * 带模式的表名；public 模式不写
	 */
	public String getSchemName() {
		// For example schema "sales" and name "orders" give "sales.orders", while "PUBLIC",
		// "public" or an empty schema give just "orders".
		String schem = getSchem();
		return Format.noEmpty(schem) && !"public".equalsIgnoreCase(schem)
				? new StringBuilder(schem).append(".").append(getName()).toString()
				: getName();
	}

	public OColumn getColumn(String name) {
		return getColumns().get(name);
	}

	public boolean hasColumn(String name) {
		return getColumns().containsKey(name);
	}

	/**
	 * 主键字段，没有时返回null
	 */
	public OColumn getPKField() {
		// Returns the first column flagged as a key in the iteration order of getColumns, so a
		// composite key yields only one of its columns.
		for (OColumn oc : getColumns().values()) {
			if (oc.isPk()) {
				return oc;
			}
		}
		return null;
	}

	public boolean isView() {
		return view;
	}

	public void setView(boolean view) {
		this.view = view;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public Map<String, Set<String>> getIndexs() {
		return indexs;
	}

	public void setIndexs(Map<String, Set<String>> indexs) {
		this.indexs = indexs;
	}

	public Map<String, Set<String>> getUniques() {
		return uniques;
	}

	public void setUniques(Map<String, Set<String>> uniques) {
		this.uniques = uniques;
	}

	public Set<String> getLinkTables() {
		return linkTables;
	}

	/**
	 * Insertion order is kept and a repeated table name is ignored.
	 */
	public void addLinkTable(String tableName) {
		this.linkTables.add(tableName);
	}

	/**
	 * 分表设置，没有时返回null
	 */
	public Split split() {
		// Builds a new Split on each call; an empty setting gives null.
		return Format.isEmpty(getSplit()) ? null : new Split(getSplit());
	}

	/**
	 * 分表设置，格式：字段|类型|规则[:连接符]，连接符缺省为 _
	 */
	public static class Split {
		private final String name;// 分表字段
		private final String type;// 字段类型
		private final String rule;// 分表规则
		private final String splitJoinChar;// 主表名与分表后缀的连接符

		public Split(String split) {
			// For example "created|date|month:$" gives name created, type date, rule month and
			// join "$", while "user_id" gives type and rule null and join "_".
			String[] parts = split.split(":", 2);
			String[] arr = parts[0].trim().split("\\|");
			this.name = arr[0];
			this.type = arr.length > 1 ? arr[1] : null;
			this.rule = arr.length > 2 ? arr[2] : null;
			this.splitJoinChar = parts.length > 1 ? parts[1] : "_";
		}

		public String getName() {
			return name;
		}

		public String getType() {
			return type;
		}

		public String getRule() {
			return rule;
		}

		public String getSplitJoinChar() {
			return splitJoinChar;
		}
	}
}
