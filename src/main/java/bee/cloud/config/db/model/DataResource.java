/*
 * Builds and caches a metadata model of database tables for each data source known to
 * ConnectionPoolFactory. init() clears and refills the static registry drs; for each data source
 * not excluded, initDR reads its configured table patterns and loads each matching table through a
 * DBCfg into OTable/OColumn models. It then merges split tables, infers parent, child and
 * link-table relations from shared primary-key column names, and wraps every remaining OTable in a
 * BTable bean model. RTable release models are produced separately by release(). Each DBCfg is
 * released in a finally block once its pass ends. The registry and the per-source maps are plain
 * HashMaps that init, addDataResource and the lazy initBTable/release calls mutate in place.
 */
package bee.cloud.config.db.model;

import bee.cloud.config.db.model.business.BTable;
import bee.cloud.config.db.model.original.OColumn;
import bee.cloud.config.db.model.original.OTable;
import bee.cloud.config.db.model.release.RTable;
import bee.cloud.config.db.model.sup.CFK;
import bee.cloud.config.db.model.sup.DType;
import bee.cloud.engine.config.sqlmap.QConfig;
import bee.cloud.engine.db.DBType;
import bee.cloud.engine.db.pool.ConnectionPool;
import bee.cloud.engine.db.pool.ConnectionPoolFactory;
import bee.tool.Tool;
import bee.tool.string.Format;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;

import javax.sql.RowSet;

/**
 * 数据资源，元配置组装
 */
public final class DataResource {

	/**
	 * 数据源名
	 */
	public final static String _DS_KEY = "ds:dsname";

	/**
	 * original table key
	 */
	public final static String _TBD_KEY = "tbd:dsname:alias";

	/**
	 * release table key
	 */
	public final static String _TBR_KEY = "tbr:dsname:alias";

	// 数据源名称
	protected final String dsName;

	// 数据库类型
	private final String dbtype;

	// 是否只读数据库
	private final boolean readonly;

	// 数据资源缓存
	private static Map<String, DataResource> drs = new HashMap<String, DataResource>();

	// 缺省表配置
	private Map<String, OTable> otables = new HashMap<String, OTable>();

	// 缺省bean配置
	private Map<String, BTable> btables = new HashMap<String, BTable>();

	// 缺省rest配置
	private Map<String, RTable> rtables = new HashMap<String, RTable>();

	// 表前缀与英文别名
	private Map<String, String> prefixAlias = new HashMap<String, String>();

	// 分表配置
	private Map<String, OTable.Split> splitTables = new HashMap<String, OTable.Split>();

	// 连接池
	private ConnectionPool pool;

	/**
	 * The data source name comes from the pool key, and readonly comes from the pool's "readonly"
	 * property as parsed by Tool.Format.strToBoolean; every OTable built here inherits that flag.
	 */
	private DataResource(ConnectionPool pool) {
		this.pool = pool;
		this.dsName = pool.getKey();
		this.dbtype = pool.getDatabaseType();
		this.readonly = Tool.Format.strToBoolean(pool.getProperty("readonly"));
	}

	/**
	 * Plain registry lookup: returns null for an unknown name without logging, unlike
	 * getDataResource.
	 */
	public final static DataResource from(String dsname) {
		return drs.get(dsname);
	}

	public String getDbtype() {
		return dbtype;
	}

	public String getPrefixAlias(String prefix) {
		return prefixAlias.get(prefix);
	}

	public Properties getProperties() {
		return pool.getProperties();
	}

	public Map<String, OTable> getOTables() {
		return otables;
	}

	public Map<String, BTable> getBTables() {
		return btables;
	}

	public Map<String, RTable> getRTables() {
		return rtables;
	}

	/**
	 * Copies the bean into a release model by serialising it to a JSON string and parsing that
	 * back into a tree for RTable, stored under the bean's alias. The bean's data source must
	 * already be registered, because drs.get is dereferenced directly.
	 */
	public final static void release(BTable bt) {
		drs.get(bt.getDsName()).rtables.put(bt.getAlias(), new RTable(Tool.Json.readTree(Tool.Json.objToJsonString(bt))));
	}

	/**
	 * 获取所有数据源名称
	 * 
	 * @return 数据源名称集合
	 */
	public final static Set<String> getNames() {
		// The key set is a live view of the registry, so it reflects later init or addDataResource
		// calls.
		return drs.keySet();
	}

	/**
	 * 获取数据源，不存在时返回null
	 * 
	 * @param name 数据源名称
	 * @return 数据源
	 */
	public final static DataResource getDataResource(String name) {
		if (!drs.containsKey(name)) {
			Tool.Log.error(new StringBuilder("数据源【").append(name).append("】不存在！").toString());
			return null;
		}
		return drs.get(name);
	}

	/**
	 * 测试每个数据库源的元模型是否装配成功
	 */
	public final static void test() {
		DataResource resource;
		for (String key : drs.keySet()) {
			resource = drs.get(key);
		}
	}

	/**
	 * 元配置初始化
	 */
	public final static void init() {
		// Old resources are emptied before the registry is dropped. Every pool is then registered,
		// including excluded ones, so an excluded source is still reachable through from() but
		// keeps empty models.
		drs.forEach((k, v) -> {
			v.clear();
		});
		drs.clear();
		DataResource dr;
		for (ConnectionPool pool : ConnectionPoolFactory.getPools()) {
			dr = new DataResource(pool);
			drs.put(dr.dsName, dr);
			if (dr.excludeDs()) {
				// * 排除数据源
				continue;
			}
			dr.initDR();
		}
	}

	private void clear() {
		btables.clear();
		otables.clear();
		rtables.clear();
		prefixAlias.clear();
		if (excludeDss != null) {
			excludeDss.clear();
		}
	}

	/**
	 * 在数据源配置可以配置需要缺省初始化的表及视图，支持通配符
	 */
	private void initDR() {
		// init_table holds comma-separated table name patterns; "!" skips everything, including
		// prefix aliases, while an empty value loads only the prefix aliases.
		String tableNamePatterns = pool.getProperties().getProperty("init_table");
		// "!" 表示不初始化任何表
		if ("!".equals(tableNamePatterns)) {
			return;
		}
		initPrefixAlias();
		if (Tool.Format.noEmpty(tableNamePatterns)) {
			DBCfg cfg = new DBCfg(dsName, dbtype);
			try {
				for (String ptn : tableNamePatterns.split(",")) {
					if (Tool.Format.noEmpty(ptn)) {
						Tool.Log.info(new StringBuilder("开始初始化表:").append(dsName).append(":").append(ptn).toString());
						initOTable(ptn, cfg);
					}
				}
				// Order matters: all patterns are loaded first so split merging can drop child
				// tables from otables, relations are built on the merged set, and beans are built
				// last from the final otables.
				initSplitTable(cfg);
				initModel();
				for (OTable otable : otables.values()) {
					initBTable(otable);
				}
			} finally {
				cfg.recovery();
			}
		}
	}

	/**
	 * prefix_alias has the form "prefix:alias,prefix2:alias2", split at the first colon with both
	 * sides trimmed. For example, "sys_:system" maps "sys_" to "system". Entries without a colon,
	 * or starting with one, are ignored, and a repeated prefix keeps the last alias.
	 */
	private void initPrefixAlias() {
		try {
			String prefixAlias = pool.getProperties().getProperty("prefix_alias");
			if (Tool.Format.noEmpty(prefixAlias)) {
				int ind;
				for (String pa : prefixAlias.split(",")) {
					if (Tool.Format.noEmpty(pa)) {
						ind = pa.indexOf(":");
						if (ind > 0) {
							this.prefixAlias.put(pa.substring(0, ind).trim(), pa.substring(ind + 1).trim());
						}
					}
				}
			}
		} catch (Exception e) {
			Tool.Log.error(e);
		}
	}

	/**
	 * 新增加数据源参数配置加载表元配置
	 * 
	 * @param dsName  数据源名称
	 * @param content 数据源属性
	 */
	public static final void addDataResource(String dsName, Map<String, String> content) {
		// A null or empty map changes nothing. Otherwise the pool is created or updated and the
		// registry entry replaced. Unlike init, exclude_ds is not checked and the previous
		// instance's maps are not cleared.
		if (content == null || content.size() == 0) {
			return;
		}
		Properties property = new Properties();
		for (String k : content.keySet()) {
			property.setProperty(k, content.get(k));
		}
		// 更新/新增数据源及其连接池
		ConnectionPoolFactory.updataDataSource(dsName, property);
		// 加载新数据源的元模型
		DataResource dr = new DataResource(ConnectionPoolFactory.getPool(dsName));
		drs.put(dsName, dr);
		dr.initDR();
	}

	/**
	 * Phase one: for every table with a primary key, any other table having a column of the same
	 * name whose type maps to the same Java type becomes its child, and the parent is recorded as
	 * that table's link. For example, a child column user_id int8 matches a parent primary key
	 * user_id bigserial.
	 */
	private void initModel() {
		// 组装表间关系
		OTable otc, otp;
		OColumn oc;
		String cname;
		for (String pname : otables.keySet()) {
			otp = otables.get(pname);
			OColumn pk = otp.getPKField();
			if (pk == null) {
				continue;
			}
			for (String fname : otables.keySet()) {
				if (fname.equals(pname)) {
					continue;
				}
				otc = otables.get(fname);
				oc = otc.getColumn(pk.getName());
				// 按Java类型比较：PostgreSQL的自增主键类型为bigserial/serial，引用字段为int8/int4
				if (oc != null && DType.toJType(oc.getType()).equals(DType.toJType(pk.getType()))) {
					otp.addChildTable(fname);
					otc.addLinkTable(pname);
				}
			}
		}
		// 如果是多个外键，则找出同时是外键的父表，相互之间添加级联表
		Set<String> linkNames;
		OTable tlp, tcp;
		// Phase two: a table linked to two or more parents is a join table, so each pair of its
		// parents gets a child entry "otherParent:joinTable". For example, user_role linking user
		// and role gives user "role:user_role" and role "user:user_role". A link set of size one
		// is cleared, so it yields nothing.
		for (OTable ot : otables.values()) {
			linkNames = ot.getLinkTables();
			if (linkNames == null) {
				continue;
			}
			if (linkNames.size() == 1) {
				linkNames.clear();
			}
			for (String linkPName : linkNames) {
				// 父表
				tlp = otables.get(linkPName);
				for (String linkCName : linkNames) {
					tcp = otables.get(linkCName);
					if (tcp.equals(tlp) || tcp.getChildTables().contains(tlp.getSchemName())) {
						continue;
					}
					// 包含连接表
					tlp.addChildTable(new StringBuilder(String.valueOf(tcp.getSchemName())).append(":")
							.append(ot.getSchemName()).toString());
					tcp.addChildTable(new StringBuilder(String.valueOf(tlp.getSchemName())).append(":")
							.append(ot.getSchemName()).toString());
				}
			}
		}
	}

	/**
	 * 在原型模型上配置bean模型
	 */
	private void initBTable() {
		BTable bt;
		for (OTable ot : otables.values()) {
			bt = new BTable(ot);
			btables.put(bt.getAlias(), bt);
		}
	}

	/**
	 * 初始化数据表的bean模型
	 * 
	 * @param otbName 表名
	 * @return bean模型，表不存在时返回null
	 */
	public BTable initBTable(String otbName) {
		// Loads tables matching the argument into otables, but then requires an exact key equal to
		// the argument. A wildcard pattern can therefore load tables and still return null. Only
		// this one bean is added to btables.
		DBCfg cfg = new DBCfg(dsName, dbtype);
		try {
			// 支持通配符（%）
			initOTable(otbName, cfg);
			if (!otables.containsKey(otbName)) {
				Tool.Log.error("数据库【{}】中不存在此表【{}】", dsName, otbName);
				return null;
			}
			BTable bt = new BTable(otables.get(otbName));
			btables.put(bt.getAlias(), bt);
			return bt;
		} finally {
			cfg.recovery();
		}
	}

	/**
	 * 获取数据表原型模型
	 * 
	 * @param tbName 表名
	 * @return 表结构
	 */
	public BTable getBTable(String tbName) {
		// Returns a new bean each call and does not store it in btables.
		DBCfg cfg = new DBCfg(dsName, dbtype);
		try {
			OTable ot = getOTable(tbName);
			if (ot == null) {
				return null;
			}
			BTable tb = new BTable(ot);
			return tb;
		} finally {
			cfg.recovery();
		}
	}

	/**
	 * 获取数据表原型模型
	 * 
	 * @param tbName 表名
	 * @return 表结构
	 */
	public OTable getOTable(String tbName) {
		// Reads one table straight from metadata without adding it to otables. If the metadata has
		// no row, it falls back to getStructure and returns the first structure found, marked as a
		// view. A SQLException is logged and null is returned.
		DBCfg cfg = new DBCfg(dsName, dbtype);
		try {
			RowSet rs = cfg.getTable(tbName);
			if (rs != null && rs.next()) {
				String tbname = rs.getString("table_name"), schem = rs.getString("table_schem");
				OTable otable = new OTable();
				otable.setReadonly(readonly);
				otable.setDsName(dsName);
				otable.setSchem(schem);
				otable.setName(tbname);
				// For SQL Server, table remarks come from cfg.getTableRemarks instead of the
				// metadata remarks column.
				if (DBType.SQLSERVER.name().equalsIgnoreCase(dbtype)) {
					otable.setRemarks(cfg.getTableRemarks(schem, tbname));
				} else {
					otable.setRemarks(rs.getString("remarks"));
				}
				initOColumn(otable, cfg);
				final String tbtype = rs.getString("table_type");
				if ("view".equalsIgnoreCase(tbtype)) {
					otable.setView(true);
					// Each view column is replaced by the already-loaded OColumn of the same name
					// in an underlying table, so keys, types and remarks are shared with that
					// table. Underlying tables not yet in otables are skipped.
					Set<String> vTableName = cfg.getViewTable(schem, tbname);
					Map<String, OColumn> columns = otable.getColumns();
					OTable ot;
					for (Map.Entry<String, OColumn> entry : columns.entrySet()) {
						String _cname = entry.getKey();
						for (String tname : vTableName) {
							if ((ot = otables.get(tname)) != null) {
								if (ot.hasColumn(_cname)) {
									entry.setValue(ot.getColumn(_cname));
								}
							}
						}
					}
				}
				return otable;
			}
			Map<String, OTable> otables = cfg.getStructure(tbName);
			for (Map.Entry<String, OTable> entry : otables.entrySet()) {
				OTable otable = entry.getValue();
				otable.setReadonly(readonly);
				otable.setDsName(dsName);
				otable.setView(true);
				return otable;
			}
		} catch (SQLException e) {
			Tool.Log.error(e);
		} finally {
			cfg.recovery();
		}
		return null;
	}

	private BTable initBTable(OTable otb) {
		BTable bt = new BTable(otb);
		btables.put(bt.getAlias(), bt);
		return bt;
	}

	private Set<String> excludeDss = null;

	/**
	 * exclude_ds is parsed once into a set. A data source is excluded when its name contains an
	 * entry or fully matches it as a regex; for example, the entry "test" excludes both "test_db"
	 * and "mytest".
	 */
	private boolean excludeDs() {
		if (excludeDss == null) {
			String excludeDs = pool.getProperties().getProperty("exclude_ds");
			excludeDss = Tool.Format.strToSet(excludeDs);
			if (excludeDss == null || excludeDss.size() == 0) {
				return false;
			}
		}
		for (String eds : excludeDss) {
			if (dsName.indexOf(eds) >= 0) {
				return true;
			}
			if (dsName.matches(eds)) {
				return true;
			}
		}
		return false;
	}

	private Set<String> excludeTables = null;

	/**
	 * exclude_table is parsed once. An entry equal to the schema excludes the whole schema;
	 * otherwise the table is excluded when its name contains the entry or fully matches it as a
	 * regex, so "log" excludes "sys_log".
	 */
	private boolean excludeTable(String schem, String tableName) {
		if (excludeTables == null) {
			String excludeTable = pool.getProperties().getProperty("exclude_table");
			excludeTables = Tool.Format.strToSet(excludeTable);
			if (excludeTables == null || excludeTables.size() == 0) {
				return false;
			}
		}
		for (String etb : excludeTables) {
			if (etb.equals(schem)) {
				return true;
			}
			if (tableName.indexOf(etb) >= 0) {
				return true;
			}
			if (tableName.matches(etb)) {
				return true;
			}
		}
		return false;
	}

	private void initOTable(String tableNamePattern, DBCfg cfg) {
		try {
			String split = null, names = tableNamePattern;
			final Matcher matcher = QConfig.patternSpilt.matcher(tableNamePattern);
			while (matcher.find()) {
				split = matcher.group(1);
				names = tableNamePattern.replace(new StringBuilder("@").append(split).append("@").toString(), "");
			}
			// 如果没有表则找视图
			RowSet rs = cfg.getTables(names);
			boolean isFinded = false;
			while (rs != null && rs.next()) {
				isFinded = true;
				String tbname = rs.getString("table_name").replaceAll("\n", ""), schem = rs.getString("table_schem");
				// Since && binds tighter than ||, a row is skipped when: it is excluded (checked
				// only without a split marker); a pattern ending in % or * has a prefix the name
				// does not start with; the name ends in "$"; it ends in 备份, 历史 or copy with
				// optional digits (user_copy1); or it ends in "_digits" (order_2).
				if (
				// 是否排除表
				(split == null && excludeTable(schem, tbname))
						// 表名不是以表匹配以通配符结尾则后面字符均需匹配表名
						|| (tableNamePattern.endsWith("%") || tableNamePattern.endsWith("*"))
								&& !tbname.startsWith(tableNamePattern.substring(0, tableNamePattern.length() - 1))
						// 排除备份表
						|| tbname.endsWith("$") || tbname.matches("(.*)(备份|历史|copy)(\\d+)?$")
						// 排除分表
						|| tbname.matches("(.*)_(\\d+)$")) {
					continue;
				}
				OTable otable = new OTable();
				otable.setReadonly(readonly);
				otable.setSplit(split);
				otable.setDsName(dsName);
				otable.setSchem(schem);
				otable.setName(tbname);
				if (DBType.SQLSERVER.name().equalsIgnoreCase(dbtype)) {
					otable.setRemarks(cfg.getTableRemarks(schem, tbname));
				} else {
					otable.setRemarks(rs.getString("remarks"));
				}
				initOColumn(otable, cfg);
				String tbtype = rs.getString("table_type");
				if ("view".equalsIgnoreCase(tbtype)) {
					otable.setView(true);
					Set<String> vTableName = cfg.getViewTable(schem, tbname);
					Map<String, OColumn> columns = otable.getColumns();
					OTable ot;
					for (Map.Entry<String, OColumn> entry : columns.entrySet()) {
						String _cname = entry.getKey();
						for (String tname : vTableName) {
							if ((ot = otables.get(tname)) != null) {
								if (ot.hasColumn(_cname)) {
									entry.setValue(ot.getColumn(_cname));
								}
							}
						}
					}
				}
				// With a split marker, the model takes the logical name (the pattern without the
				// marker) and only the first qualifying row is kept, because of the break below.
				if (split != null) {
					otable.setName(
							tableNamePattern.replace(new StringBuilder("@").append(split).append("@").toString(), ""));
				}
				// Keyed by schema-qualified name, so loading the same table from another pattern
				// overwrites the earlier model.
				otables.put(otable.getSchemName(), otable);
				// 设置分表
				OTable.Split osplit = otable.split();
				if (osplit != null) {
					splitTables.put(otable.getName(), osplit);
				}
				if (split != null) {
					break;
				}
			}
			// The structure fallback runs only when the query returned no rows at all; rows that
			// were all skipped still count as found.
			if (!isFinded) {
				// 未找到表时按结构查询，作为视图处理
				Map<String, OTable> otables = cfg.getStructure(names);
				for (Map.Entry<String, OTable> entry : otables.entrySet()) {
					OTable otable = entry.getValue();
					otable.setReadonly(readonly);
					otable.setDsName(dsName);
					otable.setView(true);
					this.otables.put(otable.getSchemName(), otable);
				}
			}
		} catch (SQLException e) {
			Tool.Log.error(e);
		}
	}

	/**
	 * 分表的表名从父表到子表排序，如tb<br>
	 * tb<br>
	 * tb_1<br>
	 * tb_2<br>
	 * tb2_1<br>
	 * 需将分表的子表进行合并
	 * 
	 * @param cfg 数据源配置
	 */
	private void initSplitTable(DBCfg cfg) {
		// The TreeMap sorts names naturally, so a parent such as "tb" is handled before "tb_1".
		// With join char '_', the prefix "tb_" removes "tb_1" from both splitTables and otables,
		// merging it into its parent. Iterating the copy keeps those removals from disturbing the
		// outer loop.
		if (splitTables.size() == 0) {
			return;
		}
		// 校正split，删除子表也在splitTables中，子表的split以父表优先
		Map<String, OTable.Split> tmap = new TreeMap<String, OTable.Split>(new Comparator<String>() {
			@Override
			public int compare(String arg0, String arg1) {
				return arg0.compareTo(arg1);
			}
		});
		tmap.putAll(splitTables);
		for (Map.Entry<String, OTable.Split> e : tmap.entrySet()) {
			String key = e.getKey();
			OTable.Split split = e.getValue();
			String prefix = key + "" + split.getSplitJoinChar();
			Iterator<Map.Entry<String, OTable.Split>> it = splitTables.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, OTable.Split> et = it.next();
				String k = et.getKey();
				if (k.startsWith(prefix) && (k.substring(prefix.length()).matches("\\d+"))) {
					it.remove();
					otables.remove(k);
				}
			}
			// A key removed earlier as another table's child is skipped. Otherwise every database
			// table named prefix plus digits is registered on the pool; for example, tb_1 and tb_2
			// are registered but tb_x is not.
			if (splitTables.containsKey(key)) {
				try {
					String dbName = prefix + "%";
					RowSet rs = cfg.getTables(dbName);
					while (rs != null && rs.next()) {
						String tbname = rs.getString("table_name");
						if (tbname.substring(prefix.length()).matches("\\d+")) {
							pool.addSplitTableName(key, tbname);
						}
					}
				} catch (SQLException ex) {
					Tool.Log.error(ex);
				}
			}
		}
	}

	/**
	 * 初始化表的字段、主键、唯一索引、索引及外键
	 * 
	 * @param otable 表原型模型
	 * @param cfg    数据源配置
	 */
	private void initOColumn(OTable otable, DBCfg cfg) throws SQLException {
		// 当前表主键
		String pkName = null;
		// Only the first primary-key row is read, so for a composite key only that column is
		// marked pk.
		RowSet rs = cfg.getPrimaryKeys(otable.getSchemName());
		if (rs != null && rs.next()) {
			pkName = rs.getString("column_name");
			// 全部转小写，兼容不同的数据库(oracle转大写)，中文无所谓大小写所以不转
			if (!Tool.Pinyin.HANZI_PATTERN.matcher(pkName).find() && pkName.indexOf("-") < 0) {
				pkName = pkName.toLowerCase();
			}
		}

		// 索引及字段
		Map<String, Set<String>> groupUniques = new HashMap<String, Set<String>>();
		Set<String> uniques = new HashSet<String>();
		// 唯一索引
		rs = cfg.getUniques(otable.getSchemName());

		String cname;
		while (rs != null && rs.next()) {
			cname = rs.getString("column_name").replaceAll("\n", "");
			// The primary-key column is left out of the unique and index sets.
			if (Tool.isEmpty(cname) || cname.equalsIgnoreCase(pkName)) {
				continue;
			}
			if (!Tool.Pinyin.HANZI_PATTERN.matcher(cname).find() && cname.indexOf("-") < 0) {
				cname = cname.toLowerCase();
			}
			String indexName = rs.getString("index_name").replaceAll("\n", "");
			if (groupUniques.containsKey(indexName)) {
				groupUniques.get(indexName).add(cname);
			} else {
				Set<String> uqs = new HashSet<String>();
				uqs.add(cname);
				groupUniques.put(indexName, uqs);
			}
			uniques.add(cname);
		}
		otable.setUniques(groupUniques);
		// 索引
		Map<String, Set<String>> groupIndexs = new HashMap<String, Set<String>>();
		Set<String> indexs = new HashSet<String>();
		rs = cfg.getIndexs(otable.getSchemName());
		while (rs != null && rs.next()) {
			cname = rs.getString("column_name").replaceAll("\n", "");
			if (Tool.isEmpty(cname) || cname.equalsIgnoreCase(pkName)) {
				continue;
			}
			if (!Tool.Pinyin.HANZI_PATTERN.matcher(cname).find() && cname.indexOf("-") < 0) {
				cname = cname.toLowerCase();
			}
			String indexName = rs.getString("index_name").replaceAll("\n", "");
			// Indexes already recorded as unique are skipped, so a unique index does not appear in
			// groupIndexs too.
			if (groupUniques.containsKey(indexName)) {
				continue;
			}
			if (groupIndexs.containsKey(indexName)) {
				groupIndexs.get(indexName).add(cname);
			} else {
				Set<String> idxs = new HashSet<String>();
				idxs.add(cname);
				groupIndexs.put(indexName, idxs);
			}
			indexs.add(cname);
		}
		otable.setIndexs(groupIndexs);
		// 外键
		Map<String, CFK> fks = new HashMap<String, CFK>();
		rs = cfg.getFK(otable.getSchemName());
		while (rs != null && rs.next()) {
			CFK cfk = new CFK();
			cfk.setDsName(dsName);
			String schem = rs.getString("pktable_schem");
			// The "public" schema is not stored on the foreign key.
			if (!"public".equals(schem)) {
				cfk.setSchem(schem);
			}
			cfk.setTableName(rs.getString("pktable_name"));
			cfk.setColumnName(rs.getString("pkcolumn_name"));
			cname = rs.getString("fkcolumn_name");
			// 全部转小写，兼容不同的数据库(oracle转大写)，中文无所谓大小写所以不转
			if (!Tool.Pinyin.HANZI_PATTERN.matcher(cname).find() && cname.indexOf("-") < 0) {
				cname = cname.toLowerCase();
			}
			// The key drops a trailing "_id": dept_id gives "dept", while owner stays "owner". A
			// later row for the same column overwrites the earlier one.
			cfk.setKey(cname.endsWith("_id") ? cname.substring(0, cname.length() - 3) : cname);
			fks.put(cname, cfk);
		}

		// 字段
		rs = cfg.getColumns(otable.getSchemName());
		while (rs != null && rs.next()) {
			// Fields are matched by lower-cased metadata label rather than position, so drivers
			// with different column orders work the same way.
			ResultSetMetaData md = rs.getMetaData();
			OColumn oc = new OColumn();
			for (int j = 1; j <= md.getColumnCount(); j++) {
				String key = md.getColumnName(j);
				switch (key.toLowerCase()) {
				case "table_cat" :
					break;
				case "table_schem" :
					break;
				case "table_name" :
					break;
				case "column_name" :
					cname = rs.getString(j);
					oc.setColumnName(cname);
					// 全部转小写，兼容不同的数据库(oracle转大写)，中文无所谓大小写所以不转
					cname = cname.replaceAll("\n", "");
					if (!Tool.Pinyin.HANZI_PATTERN.matcher(cname).find() && cname.indexOf("-") < 0) {
						cname = cname.toLowerCase();
					}
					oc.setName(cname);
					// The foreign key is attached and removed from fks here, as soon as its column
					// is seen.
					if (fks.containsKey(cname)) {
						// 应用外键与字段结合
						oc.setCfk(fks.remove(cname));
					}
					break;
				case "data_type" :
					break;
				case "type_name" :
					oc.setType(rs.getString(j));
					break;
				case "column_size" :
					if (oc.getSize() > 0) {
						continue;
					}
					String size = rs.getString(j);
					if (Format.noEmpty(size)) {
						oc.setSize(Integer.parseInt(size));
					}
					break;
				case "decimal_digits" :
					oc.setDigits(rs.getInt(j));
					break;
				case "num_prec_radix" :
					break;
				case "nullable" :
					break;
				case "column_def" :
					String dev = rs.getString(j);
					// Matching single or double quotes around a default are stripped, so "'0'"
					// becomes "0". Values of length one or less, or without matching quotes, are
					// kept unchanged.
					if (dev != null && (dev.length() > 1)) {
						if ((dev.startsWith("'") && dev.endsWith("'"))
								|| (dev.startsWith("\"") && dev.endsWith("\""))) {
							dev = dev.substring(1, dev.length() - 1);
						}
					}
					oc.setDefval(dev);
					break;
				case "sql_data_type" :
					break;
				case "sql_datetime_sub" :
					break;
				case "char_octet_length" :
					break;
				case "ordinal_position" :
					break;
				case "is_nullable" :
					// yes, on, true and t, in any case, mean nullable; any other value means not
					// null.
					String t = rs.getString(j).toLowerCase();
					oc.setNul(t.equals("yes") || t.equals("on") || t.equals("true") || t.equals("t"));
					break;
				case "is_autoincrement" :
					String a = rs.getString(j).toLowerCase();
					oc.setAutoincrement(a.equals("yes") || a.equals("on") || a.equals("true") || a.equals("t"));
					break;
				case "remarks" :
					oc.setRemarks(rs.getString(j));
					break;
				}
			}
			// 设置约束
			if (oc.getName().equalsIgnoreCase(pkName)) {
				oc.setPk(true);
			}
			if (uniques.contains(oc.getName())) {
				oc.setUnique(true);
			}
			if (indexs.contains(oc.getName())) {
				oc.setIndex(true);
			}
			if (fks.containsKey(oc.getName())) {
				oc.setCfk(fks.get(oc.getName()));
			}
			otable.addColumn(oc);
		}
		// For SQL Server, column remarks are fetched separately and overwrite those set from
		// metadata, looked up by column name on the table just built.
		if (DBType.SQLSERVER.name().equalsIgnoreCase(dbtype)) {
			Map<String, String> map = cfg.getColumnsRemarks(otable.getSchem(), otable.getName());
			if (Tool.noEmpty(map)) {
				for (Map.Entry<String, String> entry : map.entrySet()) {
					String columnName = entry.getKey();
					String remarks = entry.getValue();
					OColumn column = otable.getColumn(columnName);
					column.setRemarks(remarks);
				}
			}
		}
		Tool.Log.info("数据表[{}]初始化完成", otable.getSchemName());
	}
}
