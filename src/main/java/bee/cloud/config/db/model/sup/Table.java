/*
 * Holds one table's metadata: naming, data source, split/cache/search settings, its columns and
 * its child tables. Columns sit in an insertion-ordered map keyed by each column's own name. Child
 * table names sit in an insertion-ordered set. Both collections are exposed live through their
 * getters, so callers can change them directly.
 */
package bee.cloud.config.db.model.sup;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 表模型基类（OTable、BTable）：名称、模式、数据源、注释、分表/缓存/搜索设置、字段及子表
 *
 * @param <C> 字段模型
 */
public class Table<C extends Column> {

	/**
	 * 注释中的参数 #xxx#（与 sqlmap 的参数写法相同），group(1) 作为字段默认值，如：创建时间 #now#
	 */
	public static final Pattern patternParam = Pattern.compile("#(.*?)#");

	private String name;// 表名
	private String title;// 标题
	private String schem;// 模式
	private String remarks;// 注释
	private String dsName;// 数据源
	private int code;
	private boolean tree;// 是否树结构
	private String split;// 分表设置
	private String cache;// 缓存设置
	private String search;// 搜索设置
	private String mongodb;
	/**
	 * Iteration follows the order in which columns were first added.
	 */
	private Map<String, C> columns = new LinkedHashMap<String, C>();// 字段
	/**
	 * Adding a name that is already present changes nothing, so each child table appears once.
	 */
	private Set<String> childTables = new LinkedHashSet<String>();// 子表

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSchem() {
		return schem;
	}

	public void setSchem(String schem) {
		this.schem = schem;
	}

	public String getRemarks() {
		return remarks;
	}

	public void setRemarks(String remarks) {
		this.remarks = remarks;
	}

	public String getDsName() {
		return dsName;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public boolean isTree() {
		return tree;
	}

	public void setTree(boolean tree) {
		this.tree = tree;
	}

	public String getSplit() {
		return split;
	}

	public void setSplit(String split) {
		this.split = split;
	}

	public String getCache() {
		return cache;
	}

	public void setCache(String cache) {
		this.cache = cache;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public String getMongodb() {
		return mongodb;
	}

	public void setMongodb(String mongodb) {
		this.mongodb = mongodb;
	}

	/**
	 * Returns the backing map itself rather than a copy, so edits by callers change this table.
	 */
	public Map<String, C> getColumns() {
		return columns;
	}

	public void addColumn(C column) {
		// Re-adding a column with an existing name replaces the old entry but keeps its original
		// position in the order.
		this.columns.put(column.getName(), column);
	}

	public Set<String> getChildTables() {
		return childTables;
	}

	public void addChildTable(String tableName) {
		this.childTables.add(tableName);
	}
}
