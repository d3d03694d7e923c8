/*
 * Loads sqlmap XML definitions into a static registry keyed by sqlmap id and turns them into
 * parameterised SQL (VSql) for each request. initConfig hands an XML element to a QSqlmap, which
 * merges table metadata and a dictionary and builds QItems; each QItem parses its result blocks
 * into QResults, whose bodies become trees of QNode, QDynamic and QCase nodes with QSql leaves
 * holding the placeholders. The static lookup and build methods resolve sqlmap id, item id
 * (slashes turned into dots) and result key. QResult.toVSql then tests the on, case and if
 * conditions against the RequestParam and joins the surviving fragments, replacing #name# markers
 * with ? and collecting bound values. The registry maps are static and shared; only item
 * parameter-name caching is done under a lock, and sqlmaps loaded with cover=true are recorded so
 * that clear can drop them.
 */
package bee.cloud.engine.config.sqlmap;

import bee.cloud.config.BConfig;
import bee.cloud.config.tool.Dict;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.Sql;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.vsql.VConfig;
import bee.cloud.engine.config.sqlmap.vsql.VSqlWrap;
import bee.cloud.engine.db.pool.ConnectionPoolFactory;
import bee.cloud.engine.db.pool.DatabaseSqls;
import bee.tool.Tool;
import bee.tool.date.DateUtil;
import bee.tool.err.BeeException;
import bee.tool.log.Log;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dom4j.Attribute;
import org.dom4j.Comment;
import org.dom4j.Element;
import org.dom4j.Node;

public class QConfig {

	/**
	 * Registry of every loaded sqlmap by id; all static lookups and builds read from it.
	 */
	private static final Map<String, QSqlmap> qsource = new HashMap<>();
	/**
	 * Ids of sqlmaps that were loaded with cover=true; clear removes only these from the registry.
	 */
	private static final Set<String> qsourceRunKeys = new HashSet<>();
	/**
	 * Sole instance, needed because the parsing types are inner classes and must be created
	 * through an enclosing instance.
	 */
	private static final QConfig qconfig = new QConfig();

	/**
	 * Groups: 1 is an optional leading %, 2 the opening # or $, 3 the placeholder body, 4 the
	 * closing # or $, 5 an optional trailing %. For "%#name#%" group 1 is "%", group 3 is "name"
	 * and group 5 is "%"; the reluctant body stops at the first following # or $.
	 */
	public static final Pattern patternParam = Pattern.compile("(%?)([#\\$])(.*?)([#\\$])(%?)");
	/**
	 * Finds "=#...#" runs so checkSQL can test each for the array form.
	 */
	public static final Pattern patternParamEx = Pattern.compile("=#.*?#");
	/**
	 * Marks "@...@" segments whose body (group 1) is parsed by QSpilt.
	 */
	public static final Pattern patternSpilt = Pattern.compile("@(.*?)@");
	/**
	 * Matches "= #ids[]#" and captures "#ids[]#" in group 1, so the equals sign can be swapped for
	 * an in(...) list.
	 */
	public static final Pattern patternArrayParam = Pattern.compile("=\\s*(#.*\\[\\].*?#)");
	public static final Pattern patternCacheParam = Pattern.compile("%?\\{(.*?)}%?");

	/**
	 * $name$ markers whose request value is pasted into the SQL as text; group 1 is the parameter
	 * name.
	 */
	public static final Pattern FIELD_NAME = Pattern.compile("\\$(.*?)\\$");
	// 以文本写入SQL的值只接受字段名（可带排序方向）、数值及其逗号列表
	public static final Pattern FIELD_TEXT = Pattern.compile("[\\w.]+(\\s+(?i:asc|desc))?(,[\\w.]+(\\s+(?i:asc|desc))?)*");

	/**
	 * Private so that qconfig stays the only instance.
	 */
	private QConfig() {

	}

	/**
	 * Diagnostic only: dumps the element's XML when the bee.log.config.xml setting is true.
	 */
	private static void toXML(Element el) {
		if (BConfig.asBoolean("bee.log.config.xml")) {
			Tool.Log.info("//////////////////////////////////////////////////////");
			Tool.Log.info(el.getName());
			Tool.Log.info(el.asXML());
		}
	}

	public static QConfig getInstance() {
		return qconfig;
	}

	/**
	 * Drops every sqlmap loaded with cover=true and keeps the rest.
	 */
	public static void clear() {
		clear(null);
	}

	/**
	 * A null or empty key clears all covered sqlmaps. Any other key is removed only if it was
	 * loaded with cover, so a sqlmap loaded without cover survives clear(key).
	 */
	public static void clear(String key) {
		if (!Format.noEmpty(key)) {
			for (String rkey : qsourceRunKeys) {
				qsource.remove(rkey);
			}
			qsourceRunKeys.clear();
			return;
		}

		// remove returns false for ids never loaded with cover, which leaves the registry entry
		// untouched.
		boolean b = qsourceRunKeys.remove(key);
		if (b) {
			qsource.remove(key);
		}
	}

	/**
	 * Validates sqlmap, item and result key in that order and throws a BeeException naming the
	 * first level that is missing, so callers can index straight into the maps afterwards.
	 */
	private static void check(String sqlmapId, String itemId, String resultName) {
		if (!qconfig.checkResource(sqlmapId)) {
			throw new BeeException("sqlmapId[%s]不存在！", sqlmapId);
		}
		QSqlmap source = qconfig.getQSqlmap(sqlmapId);
		if (!source.checkItem(itemId)) {
			throw new BeeException("sqlmapId[%s]与itemId[%s]不存在！", sqlmapId, itemId);
		}
		QItem qitem = source.getQItem(itemId);
		if (!qitem.checkResult(resultName)) {
			throw new BeeException("sqlmapId[%s]、itemId[%s]与resultName[%s]不存在！", sqlmapId, itemId, resultName);
		}
	}

	/**
	 * Returns false for an unknown sqlmap; an empty itemId checks the sqlmap alone. itemId is used
	 * as given here, with no slash-to-dot conversion.
	 */
	public static boolean check(String sqlmapId, String itemId) {
		boolean isSqlmap = qconfig.checkResource(sqlmapId);
		if (!isSqlmap) {
			return false;
		}
		if (Format.noEmpty(itemId)) {
			QSqlmap source = qconfig.getQSqlmap(sqlmapId);
			boolean isItem = source.checkItem(itemId);
			if (!isItem) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True only when sqlmap and item both exist and the item's http_method attribute equals
	 * method, ignoring case; an item with no http_method gives false. method must not be null.
	 */
	public static boolean isItem(String sqlmapId, String itemId, String method) {
		if (!qconfig.checkResource(sqlmapId)) {
			return false;
		}
		QSqlmap source = qconfig.getQSqlmap(sqlmapId);
		if (!source.checkItem(itemId)) {
			return false;
		}
		QItem qitem = source.getQItem(itemId);
		return method.equalsIgnoreCase(qitem.httpMethod);
	}

	/**
	 * Goes through check first, so an unknown sqlmap, item or key throws instead of yielding null.
	 */
	private static QResult getResult(String sqlmapId, String itemId, String resultName) {
		check(sqlmapId, itemId, resultName);
		QResult qresult = qconfig.getQSqlmap(sqlmapId).getQItem(itemId).getQResult(resultName);
		return qresult;
	}

	/**
	 * Falls back to level 1 when the sqlmap or item is unknown; otherwise returns the item's
	 * transaction attribute, which itself defaults to 1.
	 */
	public static int getTransaction(String sqlmapId, String itemId) {
		if (!qconfig.checkResource(sqlmapId)) {
			return 1;
		}
		QSqlmap source = qconfig.getQSqlmap(sqlmapId);
		if (!source.checkItem(itemId)) {
			return 1;
		}
		QItem qitem = source.getQItem(itemId);
		return qitem.getTransaction();
	}

	/**
	 * An unknown sqlmap or item yields a Config that keeps its defaults (transaction 1, autoCommit
	 * true, null name sets) instead of throwing.
	 */
	public static Config getConfig(String sqlmapId, String itemId) {
		Config config = new Config();
		if (!qconfig.checkResource(sqlmapId)) {
			return config;
		}
		QSqlmap source = qconfig.getQSqlmap(sqlmapId);
		if (!source.checkItem(itemId)) {
			return config;
		}
		QItem qitem = source.getQItem(itemId);
		config.transaction = qitem.getTransaction();
		config.autoCommit = qitem.isAutoCommit();
		config.paramNames = getParamNames(sqlmapId, itemId);
		config.variables = getVariables(sqlmapId, itemId);
		return config;
	}

	/**
	 * Returns null when the sqlmap or item is unknown; otherwise returns the item's own list of
	 * result keys in document order, which holds a single null entry for an item with no result
	 * children.
	 */
	public static List<String> getResultKeys(String sqlmapId, String itemId) {
		itemId = itemId.replaceAll("/", ".");
		if (!qsource.containsKey(sqlmapId)) {
			return null;
		}
		if (!qsource.get(sqlmapId).getItems.containsKey(itemId)) {
			return null;
		}
		return qsource.get(sqlmapId).getQItem(itemId).resultNames;
	}

	/**
	 * Union of the placeholder names of every result of the item; an unknown item gives an empty
	 * set. A null key in the list still resolves, because such an item stores its only result
	 * under the null key.
	 */
	public static Set<String> getParamNames(String sqlmapId, String itemId) {
		itemId = itemId.replaceAll("/", ".");
		Set<String> paramNames = new HashSet<>();
		List<String> keys = getResultKeys(sqlmapId, itemId);
		if (keys == null || keys.size() == 0) {
			return paramNames;
		}

		for (String resultKey : keys) {
			QResult qresult = getResult(sqlmapId, itemId, resultKey);
			if (qresult == null) {
				continue;
			}
			paramNames.addAll(qresult.getParamNames());
		}
		return paramNames;
	}

	/**
	 * Names for one result only; an unknown key throws through getResult.
	 */
	public static Set<String> getParamNames(String sqlmapId, String itemId, String resultKey) {
		itemId = itemId.replaceAll("/", ".");
		QResult qresult = getResult(sqlmapId, itemId, resultKey);
		if (qresult == null) {
			return null;
		}
		return qresult.getParamNames();
	}

	/**
	 * Every "'s" is stripped from the id before lookup, so "user's" looks up "user". Returns null
	 * when the sqlmap is not loaded or declared no table element.
	 */
	public static QTable getQTable(String sqlmapId) {
		sqlmapId = sqlmapId.replaceAll("'s", "");
		QSqlmap sqlmap = qconfig.getQSqlmap(sqlmapId);
		if (sqlmap == null) {
			return null;
		}
		return sqlmap.qtable;
	}

	/**
	 * Union of the raw placeholder bodies of every result of the item, gathered per key through
	 * the three-argument overload.
	 */
	public static Set<String> getVariables(String sqlmapId, String itemId) {
		itemId = itemId.replaceAll("/", ".");
		Set<String> variables = new HashSet<>();
		List<String> keys = getResultKeys(sqlmapId, itemId);
		for (String resultKey : keys) {
			variables.addAll(getVariables(sqlmapId, itemId, resultKey));
		}
		return variables;
	}

	public static Set<String> getVariables(String sqlmapId, String itemId, String resultKey) {
		itemId = itemId.replaceAll("/", ".");
		QResult qresult = getResult(sqlmapId, itemId, resultKey);
		if (qresult == null) {
			return null;
		}
		return qresult.getVariables();
	}

	/**
	 * 构建表变量构建库变量
	 */
	public static VSql build(QEnum.Func func, String sqlmapId, RequestParam params) {
		return build(func, sqlmapId, params, null);
	}

	/**
	 * 构建表变量构建库变量
	 */
	public static <T> VSql build(QEnum.Func func, String sqlmapId, RequestParam params, Class<T> clazz) {
		// An unknown sqlmap throws error 100101 with its id; a sqlmap without a table element
		// yields null instead of SQL.
		if (!qconfig.checkResource(sqlmapId)) {
			throw new BeeException(100101, sqlmapId);
		}
		QTable table = qconfig.getQSqlmap(sqlmapId).qtable;
		if (table == null) {
			return null;
		}
		return table.build(func, params, clazz);
	}

	public static VSql build(String sqlmapId, String itemId, String resultKey, RequestParam params) {
		return build(sqlmapId, itemId, resultKey, params, null);
	}

	/**
	 * Normalises slashes in the item id, validates all three levels, then lets the result render
	 * itself. The result may return null when its on condition is false for these params.
	 */
	public static <T> VSql build(String sqlmapId, String itemId, String resultKey, RequestParam params, Class<T> clazz) {
		itemId = itemId.replaceAll("/", ".");
		check(sqlmapId, itemId, resultKey);
		QResult qresult = getResult(sqlmapId, itemId, resultKey);
		VSql vsql = qresult.toVSql(params, clazz);
		return vsql;
	}

	/**
	 * Parses dictionary JSON text; empty text gives null and no dictionary.
	 */
	private JsonNode initDict(String str) {
		if (Format.isEmpty(str)) {
			return null;
		}
		JsonNode jn = Tool.Json.readTree(str);

		return jn;
	}

	/**
	 * Object-valued entries are kept as JsonNode. Any other value is read as text and looked up as
	 * a Dict, storing its map or null. For {"a":"x","b":{}} the key a maps to
	 * Dict.get("x").toMap() and b to the node. Each call returns a fresh map, which the merging
	 * toDict methods rely on when they putAll into it.
	 */
	private Map<String, Object> toDict(JsonNode jn) {
		if (jn == null || jn.isEmpty()) {
			return null;
		}
		Map<String, Object> dicts = new HashMap<>();
		jn.fields().forEachRemaining(entry -> {
			if (entry.getValue().isObject()) {
				dicts.put(entry.getKey(), entry.getValue());
			} else {
				Dict dict = Dict.get(entry.getValue().asText(null));
				dicts.put(entry.getKey(), dict != null ? dict.toMap() : null);
			}
		});
		return dicts;
	}

	private QSqlmap getQSqlmap(String sqlmapId) {
		return qsource.get(sqlmapId);
	}

	private boolean checkResource(String sqlmapId) {
		return qsource.containsKey(sqlmapId);
	}

	public void initConfig(String sqlmapId, String datasource, Element el, String uri) {
		initConfig(sqlmapId, datasource, el, uri, false);
	}

	/**
	 * 加载sqlmap配置，cover为true时允许覆盖已有item
	 */
	public void initConfig(String sqlmapId, String datasource, Element el, String uri, boolean cover) {
		// A known id accumulates items from every element passed for it. A new id creates its
		// QSqlmap with this call's datasource and uri, and later calls for the same id do not
		// change them.
		if (qsource.containsKey(sqlmapId)) {
			qsource.get(sqlmapId).putItems(el, cover);
		} else {
			QSqlmap sqlmap = new QSqlmap(sqlmapId, datasource, uri);
			qsource.put(sqlmapId, sqlmap);
			sqlmap.putItems(el, cover);
		}
		// Only cover loads are recorded, which makes them removable by clear.
		if (cover) {
			qsourceRunKeys.add(sqlmapId);
		}
	}

	/**
	 * One sqlmap: its table metadata, dictionary JSON and items keyed by dotted item id.
	 */
	class QSqlmap {

		public final String id;
		public final String datasource;
		public final String path;

		private QTable qtable;
		/**
		 * Item id (slashes already turned into dots) to parsed item.
		 */
		private Map<String, QItem> getItems = new HashMap<>();
		private JsonNode dicts;

		private QSqlmap(String id, String datasource, String path) {
			this.id = id;
			this.datasource = datasource;
			this.path = path;
		}

		private boolean checkItem(String itemId) {
			return getItems.containsKey(itemId);
		}

		/**
		 * Handles the table element first, then the dictionary, then the items. The order matters
		 * because QParam reads sqlmap.qtable for field types, defaults and encryption while items
		 * are being parsed.
		 */
		private void putItems(Element el, boolean cover) {
			QConfig.toXML(el);

			Element tl = el.element("table");
			if (tl != null) {
				QTable.QField qfield;
				String ofield;
				String sname = tl.attributeValue("name");
				// Names with a '-' or listed in DatabaseSqls.KEYS are wrapped in double quotes, so
				// "order-item" is looked up as "\"order-item\"".
				String tname = sname.indexOf("-") < 0 && !DatabaseSqls.KEYS.contains(sname) ? sname
						: new StringBuilder("\"").append(sname).append("\"").toString();
				QTable qTable = QApi.getQTable(datasource, tname);

				// For a table already known to QApi, the sqlmap's field entries only override
				// defval, dic and describe on existing fields, and only when the new value is
				// non-empty. Each named field must already exist in that table.
				if (qTable != null) {
					Iterator<Node> i = tl.nodeIterator();
					while (i.hasNext()) {
						Node n = i.next();
						if (n.getNodeType() == Node.ELEMENT_NODE) {
							qfield = qTable.newQField((Element) n);
							QTable.QField ofield2 = qTable.getField(qfield.name);
							if (Tool.Format.noEmpty(qfield.defval)) {
								ofield2.defval = qfield.defval;
							}
							if (Tool.Format.noEmpty(qfield.dic)) {
								ofield2.dic = qfield.dic;
							}
							if (Tool.Format.noEmpty(qfield.describe)) {
								ofield2.describe = qfield.describe;
							}
							continue;
						}

						ofield = n.getText().trim();
						if (Format.isEmpty(ofield)) {
							continue;
						}
						// A bare "*" text ends processing of the table element; later nodes are
						// ignored.
						if ("*".equals(ofield)) {
							break;
						}
						// Text such as "name, age" is split on commas and each trimmed entry is
						// parsed as a field definition.
						String[] arr = ofield.split(",");
						for (String fd : arr) {
							qfield = qTable.newQField(fd.trim());
							QTable.QField ofield2 = qTable.getField(qfield.name);
							if (Tool.Format.noEmpty(qfield.defval)) {
								ofield2.defval = qfield.defval;
							}
							if (Tool.Format.noEmpty(qfield.dic)) {
								ofield2.dic = qfield.dic;
							}
							if (Tool.Format.noEmpty(qfield.describe)) {
								ofield2.describe = qfield.describe;
							}
						}
					}
					qtable = qTable;
				} else {
					// An unknown table is tagged with the sqlmap id, built from this element and
					// registered in QApi so later sqlmaps on the same datasource and table reuse
					// it.
					tl.addAttribute("sqlmap_id", id);
					qtable = new QTable(tl, datasource);

					QApi.putQTable(qtable);
				}
			}

			// Each call replaces the sqlmap dictionary rather than merging it.
			Element dict = el.element("dict");
			if (dict != null) {
				this.dicts = initDict(dict.getTextTrim());
			}

			Iterator<Element> i = el.elementIterator("item");
			while (i.hasNext()) {
				Element ne = i.next();
				if (ne instanceof Comment) {
					continue;
				}
				QItem qitem = new QItem(ne, datasource, this);
				// A duplicate item id throws error 100105 unless cover is set; with cover the new
				// item replaces the old one here and is registered in QApi again.
				if (getItems.containsKey(qitem.id) && !cover) {
					throw new BeeException(100105, qitem.id);
				}
				QApi.putQItem(qitem);
				getItems.put(qitem.id, qitem);
			}
		}

		private QItem getQItem(String id) {
			return getItems.get(id);
		}

		private Map<String, Object> toDict() {
			return QConfig.this.toDict(this.dicts);
		}
	}

	/**
	 * One item: its settings, its ordered results, and the keyed dynamic blocks those results
	 * share.
	 */
	class QItem {

		public final String id;
		public final String datasource;
		public final String httpMethod;
		public final String describe;

		private QEnum.QOut qout;
		private int transaction;
		private boolean autoCommit;
		/**
		 * Result keys in document order; holds a single null when the item has no result children.
		 */
		private List<String> resultNames = new ArrayList<>();
		/**
		 * Insertion-ordered so that the first result, nextResultKey and sibling order follow the
		 * XML.
		 */
		private Map<String, QResult> results = new LinkedHashMap<>();
		/**
		 * Dynamic blocks declared with a key; a later dynamic element with a matching relation
		 * attribute reuses the same instance.
		 */
		private Map<String, QDynamic> dynamics = new HashMap<>();
		private QSqlmap sqlmap;

		/**
		 * Built lazily by getParamNames under a lock on QConfig.class, together with
		 * compParamNames.
		 */
		private Set<String> paramNames;
		private Map<String, Set<String>> compParamNames;
		private Map<String, String> attrs = new HashMap<>();
		private JsonNode dicts;

		/**
		 * The datasource comes from Tool.Value.toSingle over the item's own attribute and the
		 * sqlmap's datasource. The id attribute is required and its slashes become dots.
		 * transaction defaults to 1 and autocommit to true. Results are parsed last because they
		 * read qout, datasource and dynamics from this item.
		 */
		private QItem(Element el, String datasource, QSqlmap sqlmap) {
			QConfig.toXML(el);

			this.sqlmap = sqlmap;
			this.datasource = Tool.Value
					.toSingle(new String[] { el.attributeValue("datasource"), datasource });
			this.id = el.attributeValue("id").replaceAll("/", ".");
			this.httpMethod = el.attributeValue("http_method");
			this.describe = el.attributeValue("describe");
			this.transaction = Format.strToInt(el.attributeValue("transaction"), 1);
			this.autoCommit = Format.strToBoolean(el.attributeValue("autocommit"), true);

			String out = el.attributeValue("out");
			this.qout = QEnum.QOut.nameOf(out);

			// Every attribute is kept with its value trimmed and lower-cased, and is later passed
			// to VConfig.attrs.
			List<?> els = el.attributes();
			for (Object o : els) {
				Attribute attr = (Attribute) o;
				String Name = attr.getName();
				this.attrs.put(Name, attr.getValue().trim().toLowerCase());
			}
			Element dict = el.element("dict");
			if (dict != null) {
				this.dicts = QConfig.this.initDict(dict.getTextTrim());
			}
			initQResult(el);
		}

		public String getSqlmapId() {
			return sqlmap.id;
		}

		public Map<String, QResult> getResults() {
			return results;
		}

		public int getTransaction() {
			return transaction;
		}

		public boolean isAutoCommit() {
			return autoCommit;
		}

		private boolean checkResult(String key) {
			return results.containsKey(key);
		}

		private QResult getQResult(String key) {
			return results.get(key);
		}

		/**
		 * Each result inherits out and datasource from the item when it lacks its own. A repeated
		 * key logs both elements and throws error 100106. nextKey links each result to the key
		 * declared just before it: for results a, b, c, a gets null, b gets "a" and c gets "b".
		 */
		private void initQResult(Element el) {
			QConfig.toXML(el);
			String key, out, dtsource, nextKey = null;
			boolean noElement = true;
			Iterator<Element> j = el.elementIterator("result");
			QResult qr;
			while (j.hasNext()) {
				noElement = false;
				Element e = j.next();
				if (e instanceof Comment) {
					continue;
				}
				QConfig.toXML(e);
				key = e.attributeValue("key");
				out = e.attributeValue("out");
				out = Format.isEmpty(out) ? this.qout.name() : out;
				dtsource = e.attributeValue("datasource");
				dtsource = Format.isEmpty(dtsource) ? this.datasource : dtsource;
				// Duplicate check per item, including between keyless results, whose key is null.
				if (results.containsKey(key)) {
					Log.info(el.asXML());
					Log.info(e.asXML());
					throw new BeeException(100106, id, key);
				}
				qr = new QResult(key, out, dtsource, e, this);
				qr.nextKey = nextKey;
				results.put(key, qr);
				resultNames.add(key);
				nextKey = key;
			}

			// 没有result子节点时，item本身作为唯一的result
			if (noElement) {
				// Stored under the null key, so a lookup with a null result key reaches it; the
				// whole item element becomes its body.
				results.put(null, new QResult(null, this.qout.name(), this.datasource, el, this));
				resultNames.add(null);
			}
		}

		/**
		 * Returns the key that follows curResultKey in document order, or null when it is last or
		 * absent. With keys a, b: "a" gives "b" and "b" gives null. curResultKey must not be null.
		 */
		public String nextResultKey(String curResultKey) {
			String tmpKey = null;
			for (String key : results.keySet()) {
				if (curResultKey.equals(tmpKey)) {
					return key;
				}
				tmpKey = key;
			}
			return null;
		}

		public QResult getFirstResult() {
			for (QResult qresult : results.values()) {
				return qresult;
			}
			return null;
		}

		public Set<String> getVariables() {
			Set<String> variables = new HashSet<>();
			for (QResult qresult : results.values()) {
				variables.addAll(qresult.getVariables());
			}
			return variables;
		}

		/**
		 * Computed once and cached. compParamNames groups dotted names by their first segment:
		 * {"organ.organid", "organ.name", "id"} gives {organ=[organid, name]}, and "id" is
		 * skipped. Only the first two segments are used, so "a.b.c" adds b under a.
		 */
		public Set<String> getParamNames() {
			synchronized (QConfig.class) {
				if (paramNames != null) {
					return paramNames;
				}
				paramNames = new HashSet<>();
				for (QResult qresult : results.values()) {
					paramNames.addAll(qresult.getParamNames());
				}
				compParamNames = new HashMap<>();
				// Names without a dot have one segment and add nothing to the grouped map.
				me: for (String name : paramNames) {
					String[] val = name.split("\\.");
					if (val.length == 1) {
						continue me;
					}
					String k = val[0];
					String v = val[1];
					if (compParamNames.containsKey(k)) {
						compParamNames.get(k).add(v);
					} else {
						Set<String> fields = new HashSet<>();
						fields.add(v);
						compParamNames.put(k, fields);
					}
				}
			}
			return paramNames;
		}

		/**
		 * Calls getParamNames first so the grouped map exists before it is returned.
		 */
		public Map<String, Set<String>> getCompParamNames() {
			getParamNames();
			return compParamNames;
		}

		/**
		 * The first result becomes the returned VSql; every other result is attached as a sibling
		 * that renders its own VSql with the same params when the caller asks. When the first
		 * result's on condition fails, null is returned and no siblings are built.
		 */
		public VSql toVSql(RequestParam param) {
			QResult first = getFirstResult();
			VSql vsql = first.toVSql(param);
			if (vsql != null && results.size() > 1) {
				VConfig config = ((VSqlWrap) vsql).getConfig();
				config.siblings = new ArrayList<>();
				for (QResult result : results.values()) {
					if (first.equals(result)) {
						continue;
					}
					// Each sibling captures its result; the no-argument toVSql reuses the params
					// captured here.
					VSql.Sibling sibling = new VSql.Sibling() {
						@Override
						public VSql toVSql() {
							return result.toVSql(param);
						}

						@Override
						public VSql toVSql(RequestParam param) {
							return result.toVSql(param);
						}

						@Override
						public QEnum.Func getFunc() {
							return null;
						}

						@Override
						public String getLinkField() {
							return null;
						}
					};
					config.siblings.add(sibling);
				}
				return vsql;
			}
			return vsql;
		}

		/**
		 * Merges the sqlmap dictionary with the item's own; item entries win on equal keys because
		 * they are put last into the fresh sqlmap map.
		 */
		public Map<String, Object> toDict() {
			Map<String, Object> dicts = sqlmap.toDict();
			Map<String, Object> cdicts = QConfig.this.toDict(this.dicts);
			if (dicts == null) {
				return cdicts;
			}
			if (cdicts == null) {
				return dicts;
			}
			dicts.putAll(cdicts);
			cdicts.clear();
			return dicts;
		}
	}

	/**
	 * One result block: its condition, its body nodes and alternative cases, an optional parent
	 * link, and the settings copied into VConfig when rendering.
	 */
	class QResult {

		public final String key;
		public final QItem parent;
		private final String datasource;
		public final QEnum.QOut qout;
		private final List<QNode> qnodes;
		private final List<QCase> qcases;

		public final Sql.VType type;
		private int transaction;
		private boolean autoCommit;
		/**
		 * nextKey names the result declared just before this one; memo holds the body text of a
		 * typed result.
		 */
		private String nextKey, memo;
		private QOn on;
		private FK fk;
		private Relation relation;
		private Map<String, String> attrs = new HashMap<>();
		private List<QParam> params;
		private QBean qbean;

		private JsonNode dicts;

		/**
		 * The on attribute falls back to test. parent is set before QOn is built because QParam
		 * reads the sqlmap table through it.
		 */
		private QResult(String key, String qout, String datasource, Element el, QItem item) {
			this.key = key;
			this.datasource = datasource;
			this.qout = QEnum.QOut.nameOf(qout);

			qnodes = new ArrayList<>();
			qcases = new ArrayList<>();

			String strOn = el.attributeValue("on");

			if (Format.isEmpty(strOn)) {
				strOn = el.attributeValue("test");
			}
			this.parent = item;
			this.on = Format.noEmpty(strOn) ? new QOn(strOn, this) : null;

			// A parent attribute links this result to an earlier result of the same item; only
			// results already parsed are in the map, so the parent must be declared first. The
			// second FK argument is true when out is LIST.
			String fkkey = el.attributeValue("parent");
			if (Format.noEmpty(fkkey)) {
				FK fk = new FK(fkkey, QEnum.QOut.LIST.equals(this.qout));
				if (item.results.containsKey(fk.parent)) {
					relation = new QRlation(this, fk.parent, fk.pfield, fk.cfield);
					this.fk = fk;
				} else {
					Tool.Log.error(fk.parent + ":不存在！");
					fk = null;
				}
			}
			// type decides whether the body is SQL or a message. The body is parsed before the
			// memo params are extracted, because initQNode is what fills memo.
			this.type = Sql.VType.nameOf(el.attributeValue("type"));
			this.transaction = Format.strToInt(el.attributeValue("transaction"), 1);
			this.autoCommit = Format.strToBoolean(el.attributeValue("autocommit"), true);
			initQNode(el);

			// Turns placeholders in memo into #name# markers for error messages; memo is empty
			// when no type is set.
			this.params = extractQParam();

			String bean = el.attributeValue("bean");
			// An explicit bean attribute wins; otherwise the sqlmap table's bean is used, or null
			// when there is no table.
			this.qbean = bean != null ? new QBean(bean) : (parent.sqlmap.qtable != null ? parent.sqlmap.qtable.qbean : null);

			List<?> els = el.attributes();
			for (Object o : els) {
				Attribute attr = (Attribute) o;
				String Name = attr.getName();
				this.attrs.put(Name, attr.getValue().trim().toLowerCase());
			}
			Element dict = el.element("dict");
			if (dict != null) {
				this.dicts = QConfig.this.initDict(dict.getTextTrim());
			}
		}

		/**
		 * Each placeholder in memo is rewritten to its plain name form, so "$name$" becomes
		 * "#name#", which toVSql later fills in when building the error message.
		 */
		private List<QParam> extractQParam() {
			List<QParam> list = new ArrayList<>();
			if (Format.isEmpty(this.memo)) {
				return list;
			}
			Matcher matcher = QConfig.patternParam.matcher(this.memo);
			while (matcher.find()) {
				String v = matcher.group(3);
				QParam qparam = new QParam(v, this);
				this.memo = memo.replace(matcher.group(), new StringBuilder("#").append(qparam.name).append("#").toString());
				list.add(qparam);
			}
			return list;
		}

		/**
		 * Walks the result body in order. Text and CDATA collect into sb; comments and dict are
		 * skipped; case, on, if, else and dynamic get their own handling; any other element
		 * becomes a conditioned QNode. Pending text is flushed into a plain node before if,
		 * dynamic and other elements so fragments keep their XML order.
		 */
		private void initQNode(Element el) {
			QConfig.toXML(el);
			StringBuffer sb = new StringBuffer();
			QNode ifNode = null;
			int txtLine = 0, txtSize = 0;

			Iterator<Node> j = el.nodeIterator();
			while (j.hasNext()) {
				Node n = j.next();
				if (n instanceof Comment) {
					continue;
				}
				if ("dict".equalsIgnoreCase(n.getName())) {
					continue;
				}
				if (Format.isEmpty(n.asXML())) {
					continue;
				}
				// Any node other than if or else, text included, clears ifNode, so an else binds
				// only to an if directly before it.
				if (!"if".equalsIgnoreCase(n.getName()) && !"else".equalsIgnoreCase(n.getName())) {
					ifNode = null;
				}
				// 连续的普通文本节点过多或过长时要求改用CDATA
				if (n.getNodeType() == Node.TEXT_NODE) {
					// txtLine and txtSize count consecutive plain text nodes and are checked at
					// the next non-text node: more than two such nodes, or over 128 characters in
					// total, throws. A single 130-character text followed by an <if> fails. CDATA
					// is not a text node here, so it resets both counters.
					txtLine++;
					txtSize += n.getText().length();
				} else {
					if (txtLine > 2 || txtSize > 128) {
						BeeException e = new BeeException("多行文本或超长文本请使用“<![CDATA[******]]>”" + "-" + parent.sqlmap.path + "\n" + el.asXML());
						throw e;
					}
					txtLine = 0;
					txtSize = 0;
				}

				if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
					sb.append(n.getText()).append(" ");
					continue;
				}

				if (n.getNodeType() == Node.ELEMENT_NODE && "case".equalsIgnoreCase(n.getName())) {
					qcases.add(new QCase((Element) n, this));
					continue;
				}

				// A nested on element replaces any on or test attribute; empty text removes the
				// condition.
				if (n.getNodeType() == Node.ELEMENT_NODE && "on".equalsIgnoreCase(n.getName())) {
					String tmpOn = n.getText().trim();
					this.on = Format.noEmpty(tmpOn) ? new QOn(tmpOn, this) : null;
					continue;
				}

				if ("if".equalsIgnoreCase(n.getName())) {
					// 先输出<if>前面的文本，保持SQL顺序
					if (sb.length() > 0) {
						qnodes.add(new QNode(sb.toString(), this));
						sb = new StringBuffer();
					}
					ifNode = new QNode(n, this);
					qnodes.add(ifNode);
					continue;
				}
				// An else with no preceding if is ignored; several else elements after one if are
				// kept in order as its fallbacks.
				if ("else".equalsIgnoreCase(n.getName())) {
					if (ifNode == null) {
						continue;
					}
					if (ifNode.qelse == null) {
						ifNode.qelse = new ArrayList<>();
					}
					ifNode.qelse.add(new QNode(n, this));
					continue;
				}

				if (sb.length() > 0) {
					qnodes.add(new QNode(sb.toString(), this));
					sb = new StringBuffer();
				}

				// A keyed dynamic is registered on the item so other results can reuse it by
				// relation. A relation that names a known key adds the same instance again, and
				// anything else becomes a fresh anonymous dynamic.
				if (n.getNodeType() == Node.ELEMENT_NODE && "dynamic".equalsIgnoreCase(n.getName())) {
					String key = ((Element) n).attributeValue("key");
					String relation = ((Element) n).attributeValue("relation");
					if (Format.noEmpty(key)) {
						QDynamic dyn = new QDynamic(n, this);
						this.parent.dynamics.put(key, dyn);
						qnodes.add(dyn);
					} else {
						if (Format.noEmpty(relation) && this.parent.dynamics.containsKey(relation)) {
							qnodes.add(this.parent.dynamics.get(relation));
						} else {
							qnodes.add(new QDynamic(n, this));
						}
					}
				} else {
					qnodes.add(new QNode(n, this));
				}
				if (type == null && sb.length() > 0) {
					qnodes.add(new QNode(sb.toString(), this));
					sb = new StringBuffer();
				}
			}

			// 带type的result，其文本作为提示信息保存
			if (Format.noEmpty(this.type)) {
				// For a typed result the remaining text becomes the message and is not turned into
				// an SQL node.
				this.memo = sb.toString();
				sb = new StringBuffer();
			}

			if (sb.length() > 0) {
				qnodes.add(new QNode(sb.toString(), this));
				sb = new StringBuffer();
			}

		}

		/**
		 * Collects names from body nodes (recursively), from every case's nodes, from the on
		 * expression and from the memo placeholders, so a parameter used only in a condition or a
		 * message is still reported.
		 */
		private Set<String> getParamNames() {
			Set<String> paramNames = new HashSet<>();
			for (QNode qnode : qnodes) {
				paramNames.addAll(qnode.getParamNames());
			}
			for (QCase qcase : qcases) {
				for (QNode qnode : qcase.qnodes) {
					paramNames.addAll(qnode.getParamNames());
				}
			}
			if (this.on != null) {
				for (QParam param : this.on.params) {
					paramNames.add(param.name);
				}
			}
			if (this.params != null && this.params.size() > 0) {
				this.params.forEach(p -> {
					paramNames.add(p.name);
				});
			}
			return paramNames;
		}

		/**
		 * Follows nextKey, so it returns the result declared immediately before this one, or null
		 * for the first.
		 */
		public QResult next() {
			if (nextKey != null) {
				return parent.results.get(nextKey);
			}
			return null;
		}

		/**
		 * Returns the result named in this result's parent attribute, or null when there is none.
		 */
		public QResult children() {
			if (fk != null) {
				return parent.results.get(fk.parent);
			}
			return null;
		}

		public FK getFK() {
			return fk;
		}

		public Set<String> getVariables() {
			Set<String> variables = new HashSet<>();
			for (QNode qnode : qnodes) {
				variables.addAll(qnode.getVariable());
			}
			return variables;
		}

		/**
		 * With no on condition the result always renders; otherwise the expression is filled with
		 * literal values and evaluated by Tool.Calc.
		 */
		private boolean extractOn(RequestParam maps) {
			if (Format.isEmpty(this.on)) {
				return true;
			}
			String on = this.on.toVOn(maps);
			Tool.Log.info("ON表达式：{}", on);
			return Tool.Calc.execute(on);
		}

		/**
		 * Returns the first case whose condition holds. A case without on always holds, so it acts
		 * as a default only when placed last.
		 */
		private QCase extractCase(RequestParam maps) {
			for (QCase cs : qcases) {
				if (cs.extractOn(maps)) {
					return cs;
				}
			}
			return null;
		}

		public VSql toVSql(RequestParam maps) {
			VSql vsql = toVSql(maps, null);
			return vsql;
		}

		/**
		 * Returns null when on fails. Otherwise it fills a VConfig with path, parameter names,
		 * data, attributes, table and merged dictionaries; handles typed results; then renders the
		 * chosen case and the body nodes, rejects leftover placeholders and picks a bean.
		 */
		public <T> VSql toVSql(RequestParam maps, Class<T> clazz) {
			if (!extractOn(maps)) {
				return null;
			}
			VConfig config = new VConfig();
			VSql vsql = new VSqlWrap(config);
			// The path is "sqlmapId.itemId.key"; a keyless result yields a path such as
			// "user.list.null", because a null String is appended as "null".
			config.path = new StringBuilder(String.valueOf(parent.getSqlmapId())).append(".").append(parent.id).append(".").append(key).toString();
			config.paramNames = parent.getParamNames();
			config.compParamNames = parent.getCompParamNames();
			config.data = maps;
			config.attrs = attrs;
			config.table = parent.sqlmap.qtable;
			config.dics = toDict();

			if (relation != null) {
				config.relations = new ArrayList<>();
				config.relations.add(relation);
			}

			config.vtype = this.type;
			// A typed result produces no SQL. error throws the memo with #name# markers replaced
			// by converted values (empty when null); stop logs a warning, sets the interrupt flag
			// on the current thread and returns the empty VSql; any other type returns the empty
			// VSql as well.
			if (this.type != null) {
				if (Sql.VType.error == this.type) {
					String erinfo = this.memo == null ? "未知错误！" : this.memo.trim();
					for (QParam qparam : params) {
						Object value = qparam.getValue(maps);
						erinfo = erinfo.replaceAll(new StringBuilder("#").append(qparam.name).append("#").toString(),
								value == null ? "" : new StringBuilder().append(qparam.toValue(value)).toString());
					}
					throw new BeeException(erinfo);
				}
				if (Sql.VType.stop == this.type) {
					Tool.Log.warn("当前任务异常，终止当前线程");
					// interrupt only sets the thread's flag; the caller has to notice it.
					Thread.currentThread().interrupt();
					return vsql;
				}
				return vsql;
			}

			config.dsname = this.datasource;
			config.key = this.key;
			config.qout = this.qout;

			// A transaction descriptor is attached only when the level is not 1 and autocommit is
			// false; every other combination leaves it unset.
			if (transaction != 1 && !autoCommit) {
				config.transaction = new VSql.Transaction() {

					@Override
					public int level() {
						return transaction;
					}

					@Override
					public boolean autoCommit() {
						return autoCommit;
					}
				};
			}

			// The matching case's nodes are appended before the ordinary body nodes, wherever the
			// case element appeared in the XML.
			if (!qcases.isEmpty()) {
				QCase qcase = extractCase(maps);
				if (qcase != null) {
					for (QNode qnode : qcase.qnodes) {
						VSql nvsql = qnode.toVSql(maps);
						if (nvsql == null) {
							continue;
						}
						vsql.append(nvsql);
					}
				}
			}

			for (QNode qnode : qnodes) {
				VSql nvsql = qnode.toVSql(maps);
				if (nvsql == null) {
					continue;
				}
				vsql.append(nvsql);
			}

			// 仍有未替换的参数占位符时报错
			Matcher matcher = QConfig.patternParam.matcher(vsql.getSql());
			// Any #...# or $...$ still present after rendering means a parameter was neither
			// supplied nor defaulted; the names are joined with commas, such as "a,b", and thrown
			// as error 100104 after the SQL, params and request data are logged.
			String s = "";
			while (matcher.find()) {
				String v = matcher.group(3);
				s = new StringBuilder(s).append(s.length() > 0 ? "," : "").append(v).toString();
			}
			if (s.length() > 0) {
				Log.info(vsql.getSql());
				Log.info(vsql.getParams());
				Log.info(maps);
				throw new BeeException(100104, s);
			}
			// Bean choice: an explicit class, then the result's bean, then for SELECT or QUERY the
			// bean of the first table after "from", else the sqlmap table's bean.
			if (clazz != null) {
				config.qbean = new QBean(clazz);
			} else if(qbean != null){
				config.qbean = qbean;
			} else {
				String sql = vsql.getSql().toString().trim();
				if (QEnum.Func.SELECT.equals(vsql.getFunc()) || QEnum.Func.QUERY.equals(vsql.getFunc())) {
					// 取第一个非子查询的from后的表名
					String tmp = sql.toLowerCase();
					String tbName, tableName = null;
					// Skips any "from" followed by "(" and takes the next word, cut at its first
					// comma. "select a,b from user u where x" gives "user"; "select * from t1,t2"
					// gives "t1".
					while (tableName == null) {
						int ifrom = tmp.indexOf("from");
						if (ifrom < 0) {
							break;
						}
						tmp = tmp.substring(ifrom + 4).trim();
						if (tmp.startsWith("(")) {
							continue;
						}
						int iblank = tmp.indexOf(" ");
						tbName = iblank > 0 ? tmp.substring(0, iblank).trim() : tmp;
						tableName = tbName.split(",")[0];
					}
					// Tables are looked up as "datasource.table"; when that table has no bean, the
					// sqlmap table's bean is used instead.
					QTable qTable = QApi.getQTable(new StringBuilder(String.valueOf(vsql.getDS())).append(".").append(tableName).toString());
					config.qbean = qTable != null && qTable.qbean != null ? qTable.qbean : (config.table != null ? config.table.qbean : null);
					return vsql;
				} else {
					config.qbean = config.table != null ? config.table.qbean : null;
				}
			}
			return vsql;
		}

		/**
		 * Merges sqlmap, item and result dictionaries, with later levels winning on equal keys.
		 */
		public Map<String, Object> toDict() {
			Map<String, Object> dicts = parent.toDict();
			Map<String, Object> cdicts = QConfig.this.toDict(this.dicts);
			if (dicts == null) {
				return cdicts;
			}
			if (cdicts == null) {
				return dicts;
			}
			dicts.putAll(cdicts);
			cdicts.clear();
			return dicts;
		}
	}

	/**
	 * An alternative body guarded by its own on condition; QResult renders at most one case per
	 * request.
	 */
	class QCase {
		/**
		 * 子节点
		 */
		protected List<QNode> qnodes = null;
		/**
		 * 父节点
		 */
		private QResult parent;

		private QOn on;

		private QCase(Element el, QResult parent) {
			this.parent = parent;
			this.qnodes = new ArrayList<>();

			String strOn = el.attributeValue("on");
			this.on = Format.noEmpty(strOn) ? new QOn(strOn, parent) : null;

			initQNode(el);

		}

		/**
		 * Same fragment splitting as the result body, but with no if/else chaining and no text
		 * size check; the dynamic tag name is matched case-sensitively here.
		 */
		private void initQNode(Element el) {
			QConfig.toXML(el);
			StringBuffer sb = new StringBuffer();
			Iterator<Node> j = el.nodeIterator();
			while (j.hasNext()) {
				Node n = j.next();
				if (Format.isEmpty(n.asXML())) {
					continue;
				}
				if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
					sb.append(n.getText()).append(" ");
				} else {
					if (sb.length() > 0) {
						qnodes.add(new QNode(sb.toString(), parent));
						sb = new StringBuffer();
					}
					if (n.getNodeType() == Node.ELEMENT_NODE && "dynamic".equals(n.getName())) {
						String key = ((Element) n).attributeValue("key");
						String relation = ((Element) n).attributeValue("relation");
						if (Format.noEmpty(key)) {
							QDynamic dyn = new QDynamic(n, parent);
							parent.parent.dynamics.put(key, dyn);
							qnodes.add(dyn);
						} else {
							if (Format.noEmpty(relation) && parent.parent.dynamics.containsKey(relation)) {
								qnodes.add(parent.parent.dynamics.get(relation));
							} else {
								qnodes.add(new QDynamic(n, parent));
							}
						}
					} else {
						qnodes.add(new QNode(n, parent));
					}
					if (sb.length() > 0) {
						qnodes.add(new QNode(sb.toString(), parent));
						sb = new StringBuffer();
					}
				}
			}

			if (sb.length() > 0) {
				qnodes.add(new QNode(sb.toString(), parent));
				sb = new StringBuffer();
			}

		}

		private boolean extractOn(RequestParam maps) {
			if (Format.isEmpty(this.on)) {
				return true;
			}
			return Tool.Calc.execute(this.on.toVOn(maps));
		}
	}

	/**
	 * A container whose child fragments are joined with their own perpend and postposition, with
	 * the joined block wrapped in this element's perpend and postposition.
	 */
	class QDynamic extends QNode {

		private QDynamic(Node node, QResult result) {
			super(node, result);
		}

		@Override
		protected VSql toVSql(RequestParam maps) {
			// Starts from this node's own fragment, which is empty when the element has child
			// elements. The first child that renders is taken as-is; later ones are prefixed with
			// their perpend (or a space) and suffixed with their postposition.
			VSql vsql = this.qsql != null ? this.qsql.toVSql(maps) : new VSqlWrap(new VConfig());
			VSql cvsql = null;
			if (Tool.Format.noEmpty(qnodes)) {
				for (QNode qnode : qnodes) {
					VSql nvsql = qnode.toVSql(maps);
					if (nvsql == null) {
						continue;
					}
					if (cvsql != null) {
						if (qnode.qcnd != null) {
							cvsql.getSql().append(" ").append(qnode.qcnd.perpend).append(" ");
							cvsql.append(nvsql);
							cvsql.getSql().append(qnode.qcnd.postposition);
						} else {
							cvsql.getSql().append(" ");
							cvsql.append(nvsql);
						}
					} else {
						cvsql = nvsql;
					}
				}
			}
			// With children A giving "a=?" and B (perpend "and") giving "b=?", and this element's
			// perpend "where", the result is " where a=? and b=?".
			if (this.qcnd != null && cvsql != null) {
				vsql.getSql().append(" ").append(qcnd.perpend).append(" ");
				vsql.append(cvsql);
				vsql.getSql().append(qcnd.postposition);
			} else {
				vsql.getSql().append(" ");
				vsql.append(cvsql);
			}
			return vsql;
		}

		@Override
		protected void toVSql(RequestParam maps, VSql vsql) {
			// Appends into an existing VSql. The first child whose condition holds and that has
			// SQL takes this dynamic's perpend instead of its own, so no joining keyword is left
			// dangling at the start; later children use their own.
			boolean isFirst = true;
			QCnd cnd = this.qcnd;
			if (Tool.Format.isEmpty(qnodes)) {
				return;
			}
			for (QNode qnode : qnodes) {
				if (qnode.qcnd != null && !qnode.qcnd.check(maps)) {
					continue;
				}
				// 第一个生效的子节点使用本节点的前缀
				if (isFirst && qnode.qsql != null) {
					isFirst = false;
					qnode.toVSqlPerpend(maps, vsql, cnd == null ? "" : cnd.perpend);
				} else {
					qnode.toVSql(maps, vsql);
				}
			}
		}
	}

	/**
	 * A body fragment: plain SQL when qcnd is null, otherwise an element guarded by qcnd, with
	 * child nodes in qnodes and fallbacks in qelse.
	 */
	private class QNode {

		protected QCnd qcnd;
		protected QSql qsql;
		protected List<QNode> qelse = null;
		protected List<QNode> qnodes = null;

		private QResult result;

		/**
		 * Built from collected text. Each "--" comment is stripped up to its newline, so "a=1 --
		 * note\nand b=2" becomes "a=1 and b=2"; text that is empty or still starts with "--" gets
		 * no QSql.
		 */
		private QNode(String sql, QResult result) {
			this.result = result;
			qcnd = null;
			sql = sql.replaceAll("--.*\\n", "");
			if (Format.noEmpty(sql) && !sql.startsWith("--")) {
				qsql = new QSql(sql, this.result);
			}
		}

		/**
		 * Elements named if or else get a QIf; any other element gets a QCnd keyed by its tag
		 * name, and its content is parsed by initNode.
		 */
		private QNode(Node node, QResult result) {
			this.result = result;
			if (node.getNodeType() == Node.TEXT_NODE) {
				qcnd = null;
				String sql = node.getText().trim();
				sql = sql.replaceAll("--.*\\n", "");
				if (Format.noEmpty(sql) && !sql.startsWith("--")) {
					qsql = new QSql(sql, result);
				}
			} else if (node.getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element) node;
				QConfig.toXML(el);
				if ("if".equalsIgnoreCase(el.getName()) || "else".equalsIgnoreCase(el.getName())) {
					qcnd = new QIf(el, this.result);
				} else {
					qcnd = new QCnd(el, this.result);
				}
				initNode(el);
			} else {
				qcnd = null;
				qsql = null;
			}
		}

		/**
		 * Gathers names from the fragment, its children, its own condition and its else branches.
		 */
		private Set<String> getParamNames() {
			Set<String> paramNames = new HashSet<>();
			if (qsql != null && qsql.params != null) {
				for (QParam param : qsql.params) {
					paramNames.add(param.name);
				}
			}
			if (Tool.Format.noEmpty(qnodes)) {
				for (QNode qnode : qnodes) {
					paramNames.addAll(qnode.getParamNames());
				}
			}
			if (qcnd != null && qcnd.params != null) {
				for (QParam param : qcnd.params) {
					paramNames.add(param.name);
				}
			}
			if (qelse != null) {
				for (QNode qnode : qelse) {
					paramNames.addAll(qnode.getParamNames());
				}
			}
			return paramNames;
		}

		/**
		 * Collects the full trimmed placeholder bodies, type and default included, from the
		 * fragment and its children; condition and else-branch params are not part of it.
		 */
		private Set<String> getVariable() {
			Set<String> variables = new HashSet<>();
			if (qsql != null && qsql.params != null) {
				for (QParam param : qsql.params) {
					variables.add(param.variable);
				}
			}
			if (Tool.Format.noEmpty(qnodes)) {
				for (QNode qnode : qnodes) {
					variables.addAll(qnode.getVariable());
				}
			}
			return variables;
		}

		/**
		 * A leaf element's text is its SQL. An element with children gets an empty own fragment,
		 * and its content is split into child nodes with if/else chaining; here text is trimmed
		 * before joining and, like dynamic and other elements, ends the chain.
		 */
		private void initNode(Element e) {
			if (e.elements().size() == 0) {
				this.qsql = new QSql(e.getText(), this.result);
				return;
			}

			// The empty fragment keeps qsql non-null, which toVSql and toVSqlPerpend require.
			qsql = new QSql("", this.result);
			if (qnodes == null) {
				qnodes = new ArrayList<>();
			}

			QNode childNode, ifNode = null;
			StringBuffer sb = new StringBuffer();
			Iterator<Node> j = e.nodeIterator();
			while (j.hasNext()) {
				Node n = j.next();
				if (n instanceof Comment) {
					continue;
				}
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					if (sb.length() > 0) {
						qnodes.add(new QNode(sb.toString(), this.result));
						sb = new StringBuffer();
					}
					if ("dynamic".equalsIgnoreCase(n.getName())) {
						String key = ((Element) n).attributeValue("key");
						String relation = ((Element) n).attributeValue("relation");
						if (Format.noEmpty(key)) {
							QDynamic dyn = new QDynamic(n, this.result);
							this.result.parent.dynamics.put(key, dyn);
							qnodes.add(dyn);
						} else {
							if (Format.noEmpty(relation) && this.result.parent.dynamics.containsKey(relation)) {
								qnodes.add(this.result.parent.dynamics.get(relation));
							} else {
								qnodes.add(new QDynamic(n, this.result));
							}
						}

						ifNode = null;
					} else if ("if".equalsIgnoreCase(n.getName())) {
						ifNode = new QNode(n, this.result);
						qnodes.add(ifNode);
					} else if ("else".equalsIgnoreCase(n.getName())) {
						if (ifNode == null) {
							continue;
						}
						if (ifNode.qelse == null) {
							ifNode.qelse = new ArrayList<>();
						}
						ifNode.qelse.add(new QNode(n, this.result));
					} else {
						childNode = new QNode(n, this.result);
						qnodes.add(childNode);
						ifNode = null;
					}
				} else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
					String line = n.getText().trim();
					if (Format.isEmpty(line)) {
						continue;
					}
					sb.append(line).append(" ");
					ifNode = null;
				}
			}

			if (sb.length() > 0) {
				qnodes.add(new QNode(sb.toString(), this.result));
				sb = new StringBuffer();
			}

		}

		/**
		 * Renders this fragment under the given prefix, copies its bound values, then appends the
		 * children; this node's own condition is not tested here.
		 */
		protected void toVSqlPerpend(RequestParam maps, VSql vsql, String perpend) {
			VSql mVsql = this.qsql.toVSql(maps);
			vsql.getSql().append(" ").append(perpend).append(" ").append(mVsql.getSql());
			vsql.getParams().addAll(mVsql.getParams());
			if (Tool.Format.noEmpty(qnodes)) {
				for (QNode qnode : qnodes) {
					qnode.toVSql(maps, vsql);
				}
			}
		}

		/**
		 * No condition renders the fragment. An if that fails falls back to its else branches, and
		 * another failing condition yields null. Children are then appended: conditioned ones as "
		 * perpend " + SQL + postposition, plain ones after a space. Example: an isnotempty child
		 * with perpend "and" and body name=#name# adds " and name=?" when name has a value.
		 */
		protected VSql toVSql(RequestParam maps) {
			VSql vsql = null;
			if (qcnd == null) {
				vsql = this.qsql.toVSql(maps);
			} else if ("if".equalsIgnoreCase(qcnd.cType)) {
				if (qcnd.check(maps)) {
					vsql = this.qsql.toVSql(maps);
				} else {
					// A failed if without else contributes nothing.
					if (qelse == null) {
						return null;
					}
					// 取第一个生效的else分支
					for (QNode qnode : qelse) {
						// Each else node is tested through its own condition; the first that
						// renders wins and the rest are skipped.
						vsql = qnode.toVSql(maps);
						if (vsql != null) {
							break;
						}
					}
					return vsql;
				}
			} else {
				if (qcnd.check(maps)) {
					vsql = this.qsql.toVSql(maps);
				} else {
					return null;
				}
			}

			if (vsql == null) {
				return null;
			}

			// A child that renders null, because its condition failed, is simply left out.
			if (Tool.Format.noEmpty(qnodes)) {
				for (QNode qnode : qnodes) {
					VSql nvsql = qnode.toVSql(maps);
					if (nvsql == null) {
						continue;
					}
					if (qnode.qcnd != null) {
						vsql.getSql().append(" ").append(qnode.qcnd.perpend).append(" ");
						vsql.append(nvsql);
						vsql.getSql().append(qnode.qcnd.postposition);
					} else {
						vsql.getSql().append(" ");
						vsql.append(nvsql);
					}
				}
			}

			return vsql;
		}

		/**
		 * Appending form: stops when the condition fails, otherwise adds the fragment after "
		 * perpend " for conditioned nodes or after a space for plain ones, then recurses into
		 * children with the same VSql.
		 */
		protected void toVSql(RequestParam maps, VSql vsql) {
			if (qcnd != null && !qcnd.check(maps)) {
				return;
			}
			if (vsql == null) {
				vsql = this.qsql.toVSql(maps);
			} else {
				if (qcnd != null && qsql != null) {
					VSql mVsql = this.qsql.toVSql(maps);
					vsql.getSql().append(" ").append(qcnd.perpend).append(" ").append(mVsql.getSql());
					vsql.getParams().addAll(mVsql.getParams());
				} else if (qsql != null) {
					VSql mVsql = this.qsql.toVSql(maps);
					vsql.getSql().append(" ").append(mVsql.getSql());
					vsql.getParams().addAll(mVsql.getParams());
				}
			}
			if (Tool.Format.noEmpty(qnodes)) {
				for (QNode qnode : qnodes) {
					qnode.toVSql(maps, vsql);
				}
			}
		}

	}

	/**
	 * Condition for if and else elements, built from attribute groups that check presence,
	 * emptiness or value equality, an expression, or underscore attributes.
	 */
	class QIf extends QCnd {

		private Set<String> noemptys;
		private Set<String> isemptys;
		private Set<String> equals;
		private Set<String> noequals;
		private String on;
		private Set<String> values;
		private Map<String, String> attributes;

		protected QIf(Element el, QResult result) {
			super(el, result);

			if ("if".equalsIgnoreCase(this.cType) || "else".equalsIgnoreCase(this.cType)) {
				noemptys = Tool.Format.strToSet(el.attributeValue("noempty"));
				isemptys = Tool.Format.strToSet(el.attributeValue("isempty"));
				equals = Format.strToSet(el.attributeValue("equal"));
				noequals = Format.strToSet(el.attributeValue("noequal"));
				// The expression comes from Tool.Value.toSingle over the test and on attributes.
				on = Tool.Value.toSingle(new String[] { el.attributeValue("test"), el.attributeValue("on") });
				if (Format.noEmpty(on)) {
					this.value = on;
					// The expression is stored as value so the inherited extractQParam rewrites
					// its placeholders to #name#; a value list is read only when there is no
					// expression.
					this.params = extractQParam();
				} else {
					values = Format.strToSet(el.attributeValue("value"));
				}
				// 以下划线开头的属性作为"参数名=值"的判断条件
				el.attributes().forEach(a -> {
					String name = a.getName();
					if (name.startsWith("_")) {
						if (attributes == null) {
							attributes = new HashMap<>();
						}
						// The leading underscore is dropped, so _status="1" requires the status
						// parameter to equal "1".
						attributes.put(name.substring(1), a.getValue());
					}
				});
			}
		}

		@Override
		protected boolean check(RequestParam params) {

			// Only the first non-empty group decides, in the order noempty, isempty, equal,
			// noequal, expression, underscore attributes; none at all gives true. Without isor
			// every name must pass, with isor one is enough. noempty="a,b" holds only when both
			// have text, or either with isor.
			if (noemptys.size() > 0) {
				for (String noempty : noemptys) {
					if (isOr) {
						if (Format.noEmpty(params.asText(noempty))) {
							return true;
						}
					} else {
						if (Format.isEmpty(params.asText(noempty))) {
							return false;
						}
					}
				}
				return !this.isOr;
			}

			if (isemptys.size() > 0) {
				for (String isempty : isemptys) {
					if (isOr) {
						if (Format.isEmpty(params.asText(isempty))) {
							return true;
						}
					} else {
						if (Format.noEmpty(params.asText(isempty))) {
							return false;
						}
					}
				}
				return !this.isOr;
			}

			if (equals.size() > 0) {
				for (String name : equals) {
					if (isOr) {
						if (values.contains(params.asText(name))) {
							return true;
						}
					} else {
						if (!values.contains(params.asText(name))) {
							return false;
						}
					}
				}
				return !this.isOr;
			}

			if (noequals.size() > 0) {
				for (String name : noequals) {
					if (isOr) {
						if (!values.contains(params.asText(name))) {
							return true;
						}
					} else {
						if (values.contains(params.asText(name))) {
							return false;
						}
					}
				}
				return !this.isOr;
			}

			// Each #name# is replaced by Tool.Calc.literal of the value, or by nothing when null,
			// and the string is evaluated by Tool.Calc.
			if (Format.noEmpty(on)) {
				String cnd = this.value;
				for (QParam qparam : this.params) {
					Object value = qparam.getValue(params);
					if (value == null) {
						Tool.Log.info("参数【{}】为空！", qparam.name);
					}
					cnd = cnd.replace(new StringBuilder("#").append(qparam.name).append("#").toString(),
							value == null ? "" : Tool.Calc.literal(value));
				}
				Tool.Log.info("{}表达式：{} ==> {}", this.cType, on, cnd);
				return Tool.Calc.execute(cnd);
			}

			if (Format.noEmpty(attributes)) {
				for (Map.Entry<String, String> entry : attributes.entrySet()) {
					String name = entry.getKey();
					String value = entry.getValue();
					if (isOr) {
						if (value.equals(params.asText(name))) {
							return true;
						}
					} else {
						if (!value.equals(params.asText(name))) {
							return false;
						}
					}
				}
				return !this.isOr;
			}
			return true;
		}

	}

	/**
	 * Generic condition whose tag name picks the test (noempty, isempty, equal or noequal);
	 * property lists the parameter names and value the accepted values.
	 */
	class QCnd {

		protected Set<String> propertys;
		protected String cType, perpend, postposition, value;
		protected List<QParam> params;
		protected QResult result;

		protected static final String NOEMPTY = "noempty";
		protected static final String ISEMPTY = "isempty";
		protected static final String EQUAL = "equal";
		protected static final String NOEQUAL = "noequal";
		protected static final String IF = "if";
		protected static final String ELSE = "else";
		protected static final String ISOR = "isor";

		protected boolean isOr = false;

		protected QCnd(Element el, QResult result) {
			this.result = result;
			this.cType = el.getName();
			this.perpend = el.attributeValue("perpend");
			this.perpend = Format.isEmpty(this.perpend) ? "" : this.perpend;
			this.postposition = el.attributeValue("postposition");
			this.postposition = Format.isEmpty(this.postposition) ? "" : this.postposition;
			this.value = el.attributeValue("value");
			// isor, or its alias or, switches from all-must-match to any-may-match; it defaults to
			// false.
			this.isOr = Format.strToBoolean(Tool.Value.toSingle(new String[] { el.attributeValue("isor"), el.attributeValue("or") }), false);
			String property = el.attributeValue("property");
			this.propertys = Format.strToSet(property);
		}

		/**
		 * Rewrites each placeholder in value to #name# and returns its params; a null value gives
		 * an empty list.
		 */
		protected List<QParam> extractQParam() {
			List<QParam> list = new ArrayList<>();
			if (this.value == null) {
				return list;
			}
			Matcher matcher = QConfig.patternParam.matcher(this.value);
			while (matcher.find()) {
				String v = matcher.group(3);
				QParam qparam = new QParam(v, result);
				this.value = this.value
						.replace(matcher.group(),
								new StringBuilder("#").append(qparam.name).append("#").toString());
				list.add(qparam);
			}
			return list;
		}

		protected boolean check(RequestParam params) {
			// With no property and no value the condition always holds, as it does for tag names
			// other than the four checks, dynamic included.
			if (this.propertys.size() == 0 && Format.isEmpty(this.value)) {

				return true;
			}

			if (NOEMPTY.equalsIgnoreCase(this.cType)) {
				for (String name : this.propertys) {
					if (isOr) {
						if (Format.noEmpty(params.asText(name))) {
							return true;
						}
					} else {
						if (Format.isEmpty(params.asText(name))) {
							return false;
						}
					}
				}
				return !this.isOr;
			}

			if (ISEMPTY.equalsIgnoreCase(this.cType)) {
				for (String name : this.propertys) {
					if (isOr) {
						if (Format.isEmpty(params.asText(name))) {
							return true;
						}
					} else {
						if (Format.noEmpty(params.asText(name))) {
							return false;
						}
					}
				}
				return !this.isOr;
			}

			if (EQUAL.equalsIgnoreCase(this.cType)) {
				// value is a comma list of accepted values: property="type" value="1,2" holds when
				// type is 1 or 2.
				Set<String> values = Format.strToSet(this.value);
				for (String name : this.propertys) {
					if (isOr) {
						if (values.contains(params.asText(name))) {
							return true;
						}
					} else {
						if (!values.contains(params.asText(name))) {
							return false;
						}
					}
				}
				return !this.isOr;
			}

			if (NOEQUAL.equalsIgnoreCase(this.cType)) {
				Set<String> values = Format.strToSet(this.value);
				for (String name : this.propertys) {
					if (isOr) {
						if (!values.contains(params.asText(name))) {
							return true;
						}
					} else {
						if (values.contains(params.asText(name))) {
							return false;
						}
					}
				}
				return !this.isOr;
			}
			return true;
		}
	}

	/**
	 * One SQL fragment whose placeholders are normalised once at parse time and filled per request
	 * by toVSql.
	 */
	class QSql {
		private String sql;
		private final List<QParam> params;
		private final List<QSpilt> spilts;
		private QResult qresult;

		private QSql(String sql, QResult qresult) {
			this.qresult = qresult;
			this.sql = sql.trim();
			// checkSQL must run before extractQParam so an array parameter is already inside
			// in(...) when names are normalised.
			checkSQL();
			this.params = extractQParam();
			this.spilts = extractQSpilt();
		}

		// 把"=#name[]#"形式的数组参数改写为"in(...)"
		private void checkSQL() {
			// "id=#ids[]#" becomes "id in(#ids[]#)".
			Matcher matcher = QConfig.patternParamEx.matcher(this.sql);
			while (matcher.find()) {
				String p = matcher.group();
				if (Format.isEmpty(p)) {
					continue;
				}
				Matcher m = QConfig.patternArrayParam.matcher(p);
				if (m.find()) {
					this.sql = this.sql.replace(m.group(), new StringBuilder(" in(").append(m.group(1)).append(")").toString());
				}
			}
		}

		private List<QSpilt> extractQSpilt() {
			List<QSpilt> list = new ArrayList<>();
			Matcher matcher = QConfig.patternSpilt.matcher(this.sql);
			while (matcher.find()) {
				QSpilt qspilt = new QSpilt(matcher.group(1));
				this.sql = this.sql
						.replace(matcher.group(),
								new StringBuilder("@").append(qspilt.name).append("@").toString());
				list.add(qspilt);
			}
			if (list.size() > 0) {
				return list;
			}
			list = null;
			return null;
		}

		/**
		 * Each placeholder is rewritten to sign + name + sign, dropping type, default and %: "name
		 * like %#name|s#%" becomes "name like #name#", and "#ids[]#" becomes "#ids#".
		 */
		private List<QParam> extractQParam() {
			List<QParam> list = new ArrayList<>();
			Matcher matcher = QConfig.patternParam.matcher(this.sql);
			while (matcher.find()) {
				String p1 = matcher.group(1);
				String sign = matcher.group(2);
				String v = matcher.group(3);
				String p2 = matcher.group(5);
				// Any % on either side makes a QLikeParam that puts the same % back around the
				// converted value.
				QParam qparam = ((!Format.noEmpty(p1) && !Format.noEmpty(p2)) ? new QParam(v, qresult) : new QLikeParam(p1, v, p2, qresult));
				this.sql = this.sql.replace(matcher.group(),
						new StringBuilder(sign).append(qparam.name).append(sign).toString());
				list.add(qparam);
			}
			return list;
		}

		private Set<String> getFields(String fieldsStr) {
			Set<String> fields = Format.strToSet(fieldsStr);
			Iterator<String> it = fields.iterator();
			while (it.hasNext()) {
				String field = it.next();
				if (field.trim().matches("\\s+")) {
					it.remove();
				}
			}
			return fields;
		}

		private VSql toVSql(RequestParam maps) {
			VConfig config = new VConfig();
			config.data = maps;

			VSql vsql = new VSqlWrap(config);
			String nsql = this.sql;
			Matcher m = FIELD_NAME.matcher(nsql);

			// $name$ 直接以文本替换进SQL
			while (m.find()) {
				String tmp = m.group(1);
				String value = maps.asText(tmp);
				// A non-empty value must match FIELD_TEXT, or the request fails before anything is
				// written into the SQL.
				if (Format.noEmpty(value) && !FIELD_TEXT.matcher(value).matches()) {
					throw new BeeException("参数[{}]的值不能写入SQL", tmp);
				}
				if (Format.isEmpty(value)) {
					// An empty value removes the marker only when the text before the first colon
					// is recognised by QEnum.HttpMethod.nameOf; otherwise it throws error 100104.
					if (this.sql.indexOf(":") > 0 && QEnum.HttpMethod.nameOf(this.sql.substring(0, this.sql.indexOf(":"))) != null) {
						nsql = nsql.replaceAll(new StringBuilder("\\$").append(tmp).append("\\$").toString(), "");
					} else {
						throw new BeeException(100104, tmp);
					}
				} else {
					// An array value turns "= $ids$" into " in(1,2)" using the value's text.
					if (maps.isArray(tmp)) {
						nsql = nsql.replaceAll(new StringBuilder("=(\\s+)?\\$").append(tmp).append("\\$").toString(),
								new StringBuilder(" in(").append(value).append(")").toString());
					} else {
						nsql = nsql.replaceAll(new StringBuilder("\\$").append(tmp).append("\\$").toString(), value);
					}
				}
			}

			// A fields parameter replaces each "*", so fields "id,name" turns "select * from t"
			// into "select id,name from t".
			String fields = Format.setToStr(getFields(maps.asText("fields")));
			if (Format.noEmpty(fields)) {
				nsql = nsql.replace("*", fields);
			}

			// #name# 替换为?并收集参数值
			for (QParam qparam : params) {
				Object value;
				String databaseType = ConnectionPoolFactory.getDatabaseType(qresult.datasource);
				// mysql下pageno换算为偏移量
				if ("mysql".equalsIgnoreCase(databaseType) && qparam.name.equalsIgnoreCase("pageno")) {
					// On MySQL pageno becomes a row offset: pageno 3 with pagesize 20 gives
					// (3-1)*20 = 40; missing values count as 1 and 20.
					value = (maps.asInt("pageno", 1) - 1) * maps.asInt("pagesize", 20);
				} else {
					value = qparam.getValue(maps);
				}
				// Each array element gets its own "?" and bound value. "= #ids#" first becomes "
				// in(#ids#)", then the marker becomes "?,?,?" for three elements, or '' for an
				// empty array. A null array leaves the marker, which QResult.toVSql then reports
				// as missing.
				if (qparam.isArray || value instanceof Object[]) {
					String tmp = "";

					Object[] objs = (Object[]) value;
					if (objs == null) {
						continue;
					}
					for (Object obj : objs) {
						tmp = new StringBuilder(tmp).append(",?").toString();
						vsql.getParams().add(obj);
					}
					if (objs.length > 0) {
						nsql = nsql.replaceFirst(new StringBuilder("=(\\s+)?#").append(qparam.name).append("#").toString(),
								new StringBuilder(" in(#").append(qparam.name).append("#)").toString());
					}
					nsql = nsql.replaceFirst(new StringBuilder("#").append(qparam.name).append("#").toString(), objs.length == 0 ? "''" : tmp.substring(1));
				} else {
					// A scalar is bound only when the request has the name or a default exists;
					// otherwise the marker stays and is reported as missing later.
					if (maps.has(qparam.name) || Format.noEmpty(qparam.defaultValue)) {
						if (value == null) {
							nsql = nsql.replaceFirst(new StringBuilder("#").append(qparam.name).append("#").toString(), "?");
							vsql.getParams().add(value);
						} else {
							// A value beginning or ending with % changes "= #x#" into " LIKE #x#";
							// a * anywhere does the same and becomes %, so "ab*" is bound as
							// "ab%".
							if (value.toString().startsWith("%") || value.toString().endsWith("%")) {
								nsql = nsql.replaceFirst(new StringBuilder("=(\\s+)?#").append(qparam.name).append("#").toString(),
										new StringBuilder(" LIKE #").append(qparam.name).append("#").toString());
							} else if (value.toString().indexOf("*") >= 0) {
								nsql = nsql.replaceFirst(new StringBuilder("=(\\s+)?#").append(qparam.name).append("#").toString(),
										new StringBuilder(" LIKE #").append(qparam.name).append("#").toString());
								value = (value.toString().replace("*", "%"));
							}

							if (nsql.indexOf(new StringBuilder("#").append(qparam.name).append("#").toString()) >= 0) {
								// Numeric pageno and pagesize are written in as text, not bound,
								// so "limit #pageno#,#pagesize#" becomes "limit 40,20" for page 3
								// on MySQL. Every other value replaces only the first marker with
								// "?".
								if (("pageno".equals(qparam.name) || "pagesize".equals(qparam.name))
										&& qparam.type.isNumber()) {
									nsql = nsql.replaceFirst(new StringBuilder("#").append(qparam.name).append("#").toString(),
											value.toString());
								} else {
									nsql = nsql.replaceFirst(new StringBuilder("#").append(qparam.name).append("#").toString(), "?");
									vsql.getParams().add(value);
								}
							}
						}
					}
				}
			}

			// Each "@name@" segment is replaced by the suffix QSpilt computes from the request.
			if (spilts != null) {
				for (QSpilt qspilt : spilts) {
					nsql = nsql.replaceAll(new StringBuilder("@").append(qspilt.name).append("@").toString(),
							qspilt.toValue(maps));
				}
			}

			vsql.getSql().append(nsql);
			return vsql;
		}
	}

	/**
	 * A condition expression whose placeholders are filled with literal values before Tool.Calc
	 * evaluates it.
	 */
	class QOn {
		private String on;
		private List<QParam> params;
		private QResult result;

		private QOn(String on, QResult result) {
			if (Format.isEmpty(on))
			{
				return;
			}
			this.result = result;
			// After HTML entity conversion the words lt, rt and eq become <, > and =, so "#age# rt
			// 18" reads "#age# > 18".
			this.on = Tool.Html.convSpecialCharacter(on).replaceAll("\\blt\\b", "<").replaceAll("\\brt\\b", ">").replaceAll("\\beq\\b", "=");
			this.params = extractQParam();
		}

		private List<QParam> extractQParam() {
			List<QParam> list = new ArrayList<>();
			Matcher matcher = QConfig.patternParam.matcher(this.on);
			while (matcher.find()) {
				String v = matcher.group(3);
				QParam qparam = new QParam(v, this.result);
				this.on = this.on.replace(matcher.group(),
						new StringBuilder("#").append(qparam.name).append("#").toString());
				list.add(qparam);
			}
			return list;
		}

		private String toVOn(RequestParam maps) {
			String on = this.on;
			for (QParam qparam : params) {
				Object value = qparam.getValue(maps);
				// quoteReplacement keeps $ and \ in a value from being read as group references; a
				// null value leaves an empty operand.
				on = on.replaceAll(new StringBuilder("#").append(qparam.name).append("#").toString(),
						value == null ? "" : Matcher.quoteReplacement(Tool.Calc.literal(qparam.toValue(value))));
			}
			return on;
		}
	}

	/**
	 * A segment placeholder with the format name|type|rule; type defaults to CHARACTER and rule to
	 * "10".
	 */
	class QSpilt {
		private String variable;
		private final String rule;
		private final String name;
		private final QEnum.QType type;

		// 格式：name|type|rule
		private QSpilt(String variable) {
			// The body is trimmed, then split on '|'; only the first three parts are used.
			this.variable = variable.trim();
			String[] arr = this.variable.split("\\|");
			this.name = arr[0];
			this.type = (arr.length > 1 ? QEnum.QType.nameOf(arr[1]) : QEnum.QType.CHARACTER);
			this.rule = (arr.length > 2 ? arr[2] : "10");
		}

		// 日期按rule格式化，其他类型按rule取模后补零到rule的长度
		private String toValue(RequestParam maps) {
			// An empty value gives an empty suffix. FLOAT "37" with rule "10": 37 % 10 + 1 = 8,
			// padded to "0000008", and the last two characters (the length of "10") give "08".
			// Other non-date types use the absolute hashCode of the text the same way; DATE
			// formats the value with the rule as pattern.
			String value = maps.asText(this.name);
			if (Format.isEmpty(value)) {
				return "";
			}
			String val = "";
			if (this.type.equals(QEnum.QType.FLOAT)) {
				double v = Format.strToDouble(value);
				int r = Format.strToInt(this.rule, 10);
				val = new StringBuilder("000000").append((int) v % r + 1).toString();
			} else if (this.type.equals(QEnum.QType.DATE)) {
				Timestamp t = Format.strToDate(value);
				String v = DateUtil.formatDate(t, this.rule);
				val = v;
			} else {
				int r = Format.strToInt(this.rule, 10);
				val = new StringBuilder("000000").append(Math.abs(value.hashCode()) % r + 1).toString();
			}
			// Only dates keep the full formatted text; other types keep as many trailing digits as
			// the rule string has characters.
			return type.equals(QEnum.QType.DATE) ? val : val.substring(val.length() - this.rule.length());
		}
	}

	/**
	 * A parameter written with % around it, such as "%#name#"; the converted value is wrapped with
	 * the same %, so "ab" is bound as "%ab". A null value stays null.
	 */
	class QLikeParam extends QParam {
		private final String p1;
		private final String p2;

		private QLikeParam(String p1, String variable, String p2, QResult result) {
			super(variable, result);
			this.p1 = p1;
			this.p2 = p2;
		}

		@Override
		protected Object toValue(Object value) {
			Object sv = super.toValue(value);
			if (sv == null) {
				return null;
			}
			return new StringBuilder(this.p1).append(sv).append(this.p2).toString();
		}

	}

	/**
	 * One placeholder: its name, type, length, default, source and flags, used to fetch and
	 * convert the request value.
	 */
	public class QParam {

		private String variable;
		public final String name;
		public final boolean isArray;

		public final String defaultValue;
		public final QEnum.QType type;
		public final QEnum.QPSrc psrc;
		public final int length;
		public final String tuomin;
		/** 对应表字段是否加密 */
		public final boolean encrypt;

		private QResult result;

		// 格式：name[|type(length)][|defaultValue]
		private QParam(String variable, QResult result) {
			// An empty body, as in "##", throws error 100107.
			if (Format.isEmpty(variable)) {
				throw new BeeException(100107);
			}

			this.result = result;
			this.variable = variable.trim();
			String[] arr = this.variable.split("\\|");
			// A first segment containing [...], such as "ids[]", marks an array parameter, and the
			// brackets are removed from the name.
			this.isArray = arr[0].matches("(.*)\\[.*\\](.*)");
			// A first segment beginning with @ gets a random UUID as name and becomes its own
			// default value.
			this.name = arr[0].startsWith("@") ? Tool.getUUID() : arr[0].replaceAll("\\[.*\\]", "").trim();
			// A length is taken from "(n)" in the second segment, so "s(20)" gives 20.
			String tmpLength = arr.length > 1 ? arr[1].replaceAll(".*\\((\\d+)\\).*", "$1") : null;
			this.length = arr.length > 1 && tmpLength != null ? Format.strToInt(tmpLength, -1) : -1;
			// The type is the second segment without "(n)"; when absent, pageno and pagesize use
			// "I", then the table's field type, then onType.
			String tpName = (arr.length > 1 ? arr[1].replaceAll("\\((\\d+)\\)", "") : null);
			if (tpName == null) {
				tpName = ("pageno".equals(this.name) || "pagesize".equals(this.name)) ? "I" : null;
			}
			if (Format.isEmpty(tpName) && result.parent.sqlmap.qtable != null
					&& result.parent.sqlmap.qtable.fields.containsKey(this.name)) {

				tpName = result.parent.sqlmap.qtable.fields.get(this.name).qtype.name().toLowerCase();
			}

			QEnum.QType mtype = (Format.noEmpty(tpName) ? QEnum.QType.nameOf(tpName) : onType());
			// A type named now is stored as TIME.
			if ("now".equalsIgnoreCase(mtype.name())) {
				this.type = QEnum.QType.TIME;
			} else {
				this.type = mtype;
			}
			// Default value, in order: the @ segment itself, the third segment, the second segment
			// when it is not a type name (so "name|abc" defaults to "abc"), then the table default
			// or "uuid".
			String tmpDefaultValue = arr[0].startsWith("@") ? arr[0] : (arr.length > 2 ? arr[2] : (arr.length == 2 && !QEnum.QType.isType(tpName) ? tpName : onDefaultValue()));
			if (tmpDefaultValue == null) {
				// pageno falls back to 1 and pagesize to 20 when nothing else supplied a default.
				tmpDefaultValue = "pageno".equals(this.name) ? "1" : "pagesize".equals(this.name) ? "20" : null;
			}
			this.defaultValue = tmpDefaultValue;
			this.psrc = QEnum.QPSrc.nameOf(this.defaultValue);
			// The default doubles as the masking rule when it matches Tool.TUOMIN.
			this.tuomin = (this.defaultValue == null ? null : (this.defaultValue.matches(Tool.TUOMIN.pattern())) ? this.defaultValue : null);
			QTable qtable = result.parent.sqlmap.qtable;
			// True only when the table defines this field with a non-null encrypt setting.
			this.encrypt = qtable != null && qtable.fields.containsKey(this.name) && qtable.fields.get(this.name).encrypt != null;
		}

		private QEnum.QType onType() {
			if (this.result.parent.sqlmap.qtable == null) {
				return QEnum.QType.CHARACTER;
			}
			return this.result.parent.sqlmap.qtable.getType(this.name);
		}

		private String onDefaultValue() {
			if (this.result.parent.sqlmap.qtable == null) {
				if ("uuid".equalsIgnoreCase(this.name)) {
					return "uuid";
				}
				return null;
			}
			return this.result.parent.sqlmap.qtable.getDefaultValue(this.name);
		}

		/**
		 * Splits the value text with Format.strToStrArr and converts each part like a scalar; null
		 * stays null.
		 */
		private Object[] toArrayValue(Object value) {
			if (value == null) {
				return null;
			}
			String[] arr = Format.strToStrArr(value.toString());
			Object[] vs = new Object[arr.length];
			for (int i = 0; i < arr.length; ++i) {
				vs[i] = toValue(arr[i]);
			}
			return vs;
		}

		/**
		 * An empty value takes the default. A CHARACTER value longer than a positive length
		 * throws, naming the field and both lengths; the value is then converted through
		 * QTool.toValue.
		 */
		protected Object toValue(Object value) {
			if (Format.isEmpty(value)) {
				value = this.defaultValue;
			}

			if (QEnum.QType.CHARACTER.equals(type) && length > 0 && value != null) {
				if (value.toString().length() > length) {
					throw new BeeException("输入字符超限，属性【" + name + "】最大长度为：" + length + "|" + value.toString().length());
				}
			}
			value = QTool.toValue(value, type);
			// A java.util.Date result is re-wrapped as java.sql.Date from its millisecond time.
			if (value instanceof Date) {
				return new java.sql.Date(((Date) value).getTime());
			}
			return value;
		}

		/**
		 * QTool.getDefval fetches the request value with the type and default. An Object[] is
		 * returned unconverted; otherwise array parameters are split and converted element by
		 * element.
		 */
		protected Object getValue(RequestParam maps) {
			Object value = QTool.getDefval(maps, this.name, this.type, this.defaultValue);
			if (value instanceof Object[]) {
				return value;
			}
			return this.isArray ? toArrayValue(value) : toValue(value);
		}
	}

	/**
	 * Defaults that getConfig leaves in place when the sqlmap or item is unknown.
	 */
	public static class Config {
		public int transaction = 1;
		public boolean autoCommit = true;
		public Set<String> paramNames;
		public Set<String> variables;
	}

	public static void main(String[] args) {
		String ss = "Waasf[ a]$Rccc";
		String b = ss.replaceAll("\\[.*\\]", "");
		System.out.println(b);
		b = ss.replaceAll("[^A-Z$]", "");
		System.out.println(b);
		ss = "table_${bbb}";
		ss = "select t.BATCH_ID,count(t.ID) as total FROM bv_elecode_child_info t\n";
		ss += "        where t.STATUS = 1 and t.ORGAN_ID =#organ.organid#\n";
		ss += "        AND t.USE_TIME BETWEEN #time1# AND #time2#\n";
		ss += "        and t.BATCH_ID in (select VACCINE_BATCH_ID from BV_VACCINE_BATCH_INFO where VACCINE_ID = '5430f58bef9a4ae5bc67985135f64a9c')\n";
		ss += "        GROUP BY t.BATCH_ID HAVING COUNT(t.ID) > 1;\n";
		String name = "organ.organid";

		boolean bl = ss.matches("(.*)=[\\s+]?#organ.organid#(.*)");
		ss = ss.replaceFirst(new StringBuilder("=(\\s+)?#").append(name).append("#").toString(), " in(asd)");
		if (bl) {
			ss = ss.replaceFirst(new StringBuilder("=(\\s+)?#").append(name).append("#").toString(), "=in(asd)");
			System.out.println(ss);
		}
	}
}
