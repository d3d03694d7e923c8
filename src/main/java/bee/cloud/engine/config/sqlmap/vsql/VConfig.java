/*
 * Holds the mutable state for building one SQL statement: the SQL text and its positional
 * parameters, the table, data source name, result shape, transaction mode, relations and the field
 * sets used to check data. VSqlWrap keeps a reference to this object and its getters read these
 * fields directly, so later changes here show through the wrapper. Only the SQL buffer and three
 * collections are reset for reuse.
 */
package bee.cloud.engine.config.sqlmap.vsql;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.Sql;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QBean;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.config.sqlmap.Relation;
import bee.tool.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 生成存储执行sql的CACHE配置
 */
public class VConfig {

	/** SQL语句 */
	public StringBuilder sql = new StringBuilder();
	/** 参数 */
	public List<Object> params = new ArrayList<>();
	/** 数据源ID */
	public String dsname;
	/** 表名字 */
	public String tablename;
	/** TABLE信息 */
	public QTable table;
	/** 保存已JOIN的表名，防止反复JOIN */
	public Set<QTable> joinTables = new HashSet<>();
	/** 返回结果类型 */
	public QEnum.QOut qout;
	/** CRUD类型 */
	public Sql.Crud crud;
	/** 关键键值 (count(*)使用） */
	public String key;
	/** PK */
	public String pk;
	/** 路径 */
	public String path;
	/** VQL类型,逻辑/文件 */
	public Sql.VType vtype;
	/** 保存的CACHE */
	public QTable.QCache cache;
	/** 功能 */
	public QEnum.Func func;
	/** 请求参数 */
	public RequestParam data;
	/** 本实体的ID */
	public Set<Object> ids;
	/** 本实体的上级ID */
	public Set<Object> parentIds;

	/** sql中的WHERE条件参数字段,用来控制JOIN时条件 */
	public Set<String> whereParams = new HashSet<>();
	/** sql的条件参数字段（验证数据用） */
	public Set<String> paramNames;
	/** sql的返回字段（验证数据用） */
	public Set<String> returnFields;
	/** WHERE条件的参数，组结合 */
	public Map<String, Set<String>> compParamNames;
	/** 事务属性,：p，o，i，l，n，s，f 默认为l,p-required,o-mandatory,n-never */
	public VSql.Transaction transaction;

	/**
	 * Relation wraps handed back unchanged by VSqlWrap.wraps().
	 */
	public List<Relation.Wrap> wraps;
	/** 关联关系（查询后加载关联数据） */
	public List<Relation> relations;
	public List<VSql.Sibling> siblings;
	/** 属性集 */
	public Map<String, String> attrs;
	/** 对应bean对象 */
	public QBean qbean;
	/** 查询字段(* or fields) */
	public String search;
	/** 字典配置 */
	public Map<String, Object> dics;
	/** 是否JOIN */
	public boolean isJoin = false;
	/** 计数的SQL语句 */
	public VSql countVSql = null;
	/** 调用者 */
	public Tool.Caller caller;
	/** 对应表字段的INDX */
	public Map<String, Integer> fields = new LinkedHashMap<>();
	/** 扩展键配置 */
	public Map<String, Object> ext = new HashMap<>();

	/**
	 * Empties the existing builder and collections in place instead of replacing them, so anything
	 * holding the same objects sees them empty; every other field, including fields, ext and
	 * cache, keeps its value.
	 */
	public void clear() {
		sql.setLength(0);
		params.clear();
		joinTables.clear();
		whereParams.clear();
	}

}
