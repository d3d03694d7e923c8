/*
 * Adapts a VConfig to the engine's VSql interface, mostly by handing back its fields. getSql
 * rewrites the shared SQL buffer in place: it drops the ",#aggfields#" marker, fills ${name}
 * placeholders from the request data with single quotes doubled, and on Oracle tables quotes the
 * word after each dot. getCrud, getFunc and toString each call getSql first, then read the
 * rewritten text. isRmi stores its answer in the ext map under "rmi".
 */
package bee.cloud.engine.config.sqlmap.vsql;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.Sql;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QBean;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.config.sqlmap.Relation;
import bee.cloud.engine.db.DBType;
import bee.cloud.engine.db.pool.Sharder;
import bee.cloud.engine.db.relation.TableItem;
import bee.cloud.engine.db.relation.Tables;
import bee.tool.Tool;
import bee.tool.string.Format;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 分布式
 * 
 * QTable/VSqlWrap/DS 关系： 1： 1个VSqlWrap对应多个QTable，其DS是所这些QTable组成的DS集合
 * 2：QTable/VSqlWrap 与 DS：1/1 即1个QTable对应1个或多个DS
 */
public class VSqlWrap implements bee.cloud.core.db.work.VSql{
	/** 检找参数${xxx} */
	private final static Pattern patternParam = Pattern.compile("\\$\\{(.*?)\\}");
	/**
	 * Shared, not copied: getSql and append write back into this config's buffer and parameter
	 * list.
	 */
	private VConfig config;

	/** 回溯翻译SQL | .xxx | */
	private final static Pattern patternTurnSQL = Pattern.compile("\\.(\\w+)");
	
	/**
	 * The calling frame from Tool.getCaller(-2) is recorded only when the config has none, so a
	 * caller set earlier is kept.
	 */
	public VSqlWrap(VConfig config) {
		super();
		this.config = config;
		
		if(config.caller == null) {
			Tool.Caller caller = Tool.getCaller(-2);
			this.config.caller = caller;
		}
	}

	public VConfig getConfig() {
		return config;
	}

	@Override
	public Set<QTable> getJoinTables(){
		return config.joinTables;
	}
	
	@Override
	public StringBuilder getSql() {
		// The marker is removed together with its leading comma, e.g. "select a,#aggfields# from
		// t" becomes "select a from t".
		String tSql = config.sql.toString().trim().replace(",#aggfields#", "");
		Matcher matcher = patternParam.matcher(tSql);

		// The matcher scans the text as it was before the loop; each hit replaces every occurrence
		// of that placeholder in the working copy at once.
		while (matcher.find()) {
			String tmp = matcher.group();
			String key = matcher.group(1);
			String value = config.data.asText(key);
			// An empty or missing value leaves the ${...} placeholder in the SQL as it is.
			if (Format.isEmpty(value)) {
				// 空值不替换
			} else {
				// Single quotes in the value are doubled, e.g. O'Neil is written as O''Neil.
				tSql = tSql.replace(tmp, value.replace("'", "''"));
			}
		}
		
		tSql = turnSql(tSql);
		// Overwrites config.sql with the rewritten text and returns that same builder, so a second
		// getSql works on text already substituted.
		return config.sql.delete(0, config.sql.length()).append(tSql);
	}
	
	/**
	 * .xx ==> ."xx"
	 * 支持oracle 数字命名字段，如：table.120
	 * @param tSql
	 * @return
	 */
	private String turnSql(String tSql) {
		if (Tool.isEmpty(tSql)) return tSql;
		
		// Only Oracle tables are rewritten: each .word that is not skipped becomes ."word", e.g.
		// t.120 becomes t."120".
		if(config.table!=null && DBType.ORACLE.name().equalsIgnoreCase(config.table.datatype)) {
			Matcher m = patternTurnSQL.matcher(tSql);
			StringBuffer sb =new StringBuffer();
			while(m.find()) {
				if (skipTurn(tSql, m.start())) {
					// Skipped matches are copied through unchanged.
					m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
					continue;
				}
				String group1 = m.group(1);
				m.appendReplacement(sb,
						new StringBuilder(".\"").append(group1).append("\"").toString());
			}
			m.appendTail(sb);
			return sb.toString();
		} else {
			return tSql;
		}
		
	}

	/** 字符串常量内或数字小数点处的.不翻译 */
	private static boolean skipTurn(String sql, int dot) {
		int quotes = 0;
		// An odd number of single quotes before the dot means it lies inside a string literal,
		// e.g. 'a.b'; a doubled quote counts twice and keeps the parity.
		for (int i = 0; i < dot; i++) {
			if (sql.charAt(i) == '\'') quotes++;
		}
		if (quotes % 2 == 1) return true;
		// Walks back over the letters, digits and underscores just before the dot to get its
		// prefix.
		int i = dot - 1;
		while (i >= 0 && (Character.isLetterOrDigit(sql.charAt(i)) || sql.charAt(i) == '_')) i--;
		String prev = sql.substring(i + 1, dot);
		// A prefix holding any non-digit is an identifier such as t in t.120, so the dot is
		// rewritten.
		if (!prev.matches("\\d*")) return false;
		// Here the prefix is all digits or empty: digits mean a decimal such as 1.5 and are
		// skipped; an empty prefix is rewritten only after a double quote, as in "T".col, and
		// skipped otherwise, as in .5.
		return !(i >= 0 && prev.isEmpty() && sql.charAt(i) == '"');
	}

	@Override
	public List<Object> getParams() {
		return config.params;
	}

	@Override
	public String getDS() {
		// Passes both the configured name and the request data to Sharder, which returns the data
		// source string.
		return Sharder.getDataSources(config.dsname, config.data);
	}

	@Override
	public QTable getQTable() {
		return config.table;
	}

	@Override
	public QEnum.QOut getResult() {
		return config.qout;
	}

	@Override
	public Sql.Crud getCrud() {
		// Classifies by the first six characters uppercased, e.g. "select * from t" gives SELECT;
		// empty SQL falls back to the configured crud and an unknown prefix gives OTHER.
		String sql = getSql().toString().trim();
		if(Format.isEmpty(sql)) return config.crud;
		
		Sql.Crud crud = Sql.Crud.nameOf(sql.toUpperCase().substring(0, 6));
		return crud != null ? crud : Sql.Crud.OTHER; 
	}

	@Override
	public String getKey() {
		return config.key;
	}
	

	@Override
	public String getPK() {
		return config.pk;
	}

	@Override
	public Set<Object> getIds() {
		return config.ids;
	}

	@Override
	public String getPath() {
		return config.path;
	}

	@Override
	public Sql.VType getVType() {
		return config.vtype;
	}

	@Override
	public QTable.QCache getCache() {
		return config.cache;
	}

	@Override
	public void clearCache() {
		config.cache = null;
	}
	
	@Override
	public <T> T getExt(String key) {
		// The cast is unchecked, so a wrong expected type fails with ClassCastException where the
		// caller uses the result, not here.
		Object obj = config.ext.get(key);
		if(obj == null)return null;
		
		return (T)obj;
	}
	
	@Override
	public boolean isRmi() {
		// A stored "rmi" entry wins; otherwise the answer is true when the bean's table item has
		// at least one RMI field, and it is stored for later calls.
		if(config.ext.containsKey("rmi"))
			return (boolean)config.ext.get("rmi");
		
		TableItem ti = config.qbean!=null? Tables.getTableItem(config.qbean.clazz) : null;
		
		boolean isRmi = ti!=null? ti.rmiFields.size() > 0 : false;
		
		config.ext.put("rmi", isRmi);
		return isRmi;
	}	

	@Override
	public QEnum.Func getFunc() {
		// A SELECT is split by result shape: MAP gives SELECT, NUMBER or LONG gives COUNT, LIST
		// and any other shape give QUERY; kinds not listed also give QUERY.
		Sql.Crud crud = getCrud();
		switch (crud) {
		case INSERT:
			return QEnum.Func.INSERT;
		case UPDATE:
			return QEnum.Func.UPDATE;
		case SELECT:
			if (QEnum.QOut.LIST.equals(config.qout))
				return QEnum.Func.QUERY;
			else if (QEnum.QOut.MAP.equals(config.qout))
				return QEnum.Func.SELECT;
			else if (QEnum.QOut.NUMBER.equals(config.qout) || QEnum.QOut.LONG.equals(config.qout))
				return QEnum.Func.COUNT;
			else
				return QEnum.Func.QUERY;
		case DELETE:
			return QEnum.Func.DELETE;
		default:
			return QEnum.Func.QUERY;
		}
	}

	@Override
	public RequestParam getData() {
		return config.data;
	}

	@Override
	public Set<String> getParamNames() {
		return config.paramNames;
	}

	@Override
	public Map<String, Set<String>> getCompParamNames() {
		return config.compParamNames;
	}

	@Override
	public bee.cloud.core.db.work.VSql.Transaction getTransaction() {
		return config.transaction;
	}

	@Override
	public List<Relation.Wrap> wraps() {
		return config.wraps;
	}

	public List<Relation> relations() {
		return config.relations;
	}

	@Override
	public List<bee.cloud.core.db.work.VSql.Sibling> siblings() {
		return config.siblings;
	}

	@Override
	public Map<String, String> getAttrs() {
		return config.attrs;
	}

	@Override
	public String getSearch() {
		return config.search;
	}

	@Override
	public QBean getQBean() {
		// Prefers the config's own bean, then the table's bean, and returns null when neither
		// exists.
		return config.qbean != null ? config.qbean 
				: config.table!=null && config.table.getQbean()!=null ? config.table.getQbean() : null;
	}

	@Override
	public VSql buildChildren(String name, QEnum.Func func, RequestParam rp) {
		// Requires config.table to be set; returns null when it has no child table of that name,
		// otherwise the child table builds the statement.
		QTable qt = config.table.getChildrenTable(name);
		if( qt == null) return null;
		
		return qt.build(func, rp);
	}

	@Override
	public Map<String, Object> getDics() {
		return config.dics;
	}

	@Override
	public String toString() {
		// Goes through getSql, so printing also rewrites the shared buffer.
		return getSql().toString().replace(",#aggfields#", "");
	}

	@Override
	public Set<Object> getParentIds() {
		return config.parentIds;
	}

	@Override
	public Set<String> getWhereParams() {
		return config.whereParams;
	}

	@Override
	public boolean isJoin() {
		return config.isJoin;
	}

	@Override
	public void append(VSql vsql) {
		if(vsql==null) return;
		
		// Adds one space only when text already exists and collapses whitespace runs in the
		// appended SQL; the other statement's getSql runs first, so its placeholders are filled
		// from its own data.
		config.sql.append(config.sql.length() > 0 ? " ":"")
		.append(vsql.getSql().toString().trim().replaceAll("\\s+", " "));
		// Its parameters follow ours, keeping positional order in step with the joined text.
		config.params.addAll(vsql.getParams());
	}

	@Override
	public VSql getCount() {
		return config.countVSql;
	}

	@Override
	public bee.tool.Tool.Caller getCaller() {
		return config.caller;
	}

	@Override
	public Map<String, Integer> getFields() {
		return config.fields;
	}

	@Override
	public Set<String> getReturnFields() {
		return config.returnFields;
	}

	@Override
	public void addOutField(String field) {
		// Fields are recorded only when a return field set was configured; otherwise the call does
		// nothing.
		if(config.returnFields!=null) {
			config.returnFields.add(field);
		}
	}

	
}
