/*
 * Keeps the static registry that turns uris into executable SQL. QTables sit in one concurrent map
 * under several keys, and each published HApi goes into HttpMethods. Lookups strip surrounding
 * slashes and the 's or $ suffix, which build reads separately to pick list or aggregate queries.
 * build resolves a uri to an HApi, directly or through findItemApi, and lets the table, item or
 * result produce the VSql. initConfig must run after tables and sqlmap items are registered,
 * because its table, sqlmap and update branches look up existing entries and fail otherwise.
 */
package bee.cloud.engine.config.sqlmap;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.HttpMethods;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 表、sqlmap项与API的注册表。<br>
 * 表以“数据源.表名”、“数据源.sqlmapId”、sqlmapId 及 uri 登记；每张表、每个sqlmap项（sqlmapId/itemId）及其结果
 * （sqlmapId/itemId/resultKey）各登记为一个API（{@link HApi}）。<br>
 * 表的uri后缀：“'s”为列表查询（QUERY），“$”为统计（AGGREGATE），否则按请求的method取功能（get/post/put/delete）。<br>
 * api.yml（{@link #initConfig(JsonNode)}）：根节点（或其下的apis节点）的每个键为一个uri，值为：
 * <ul>
 * <li>含columns：JSON表定义，生成表及其API；</li>
 * <li>table: 已登记的表（数据源.表名、sqlmapId或uri），以该uri发布为表API；</li>
 * <li>sqlmap: 已登记的sqlmap项（sqlmapId/itemId[/resultKey]），以该uri发布；</li>
 * <li>都没有时修改该uri已有的API；</li>
 * </ul>
 * 以及API的设置：method（如 get,gets,aggr,post,put,delete 或 all）、title、describe、cache、search、tuomin、content_type。
 */
public final class QApi {

	/**
	 * Keys pass through normalize, except the uri key, which is stored exactly as the table gives
	 * it.
	 */
	private static final Map<String, QTable> qtables = new ConcurrentHashMap<>();

	private QApi() {
	}

	/**
	 * API：对应一张表、一个sqlmap项或sqlmap项的一个结果
	 */
	public static class HApi extends HttpMethods.API {

		/** 表 */
		public static final int TABLE = 1;
		/** 视图 */
		public static final int VIEW = 2;
		/** sqlmap项或其结果 */
		public static final int SQLMAP = 4;

		/**
		 * One of QTable, QConfig.QItem or QConfig.QResult; type records which, with views told
		 * apart from tables.
		 */
		private final Object object;

		private final int type;

		HApi(String uri, QTable qtable) {
			this.uri = uri;
			this.object = qtable;
			this.type = qtable.isview ? VIEW : TABLE;
			this.method = qtable.isview ? "get,gets,aggr" : "get,gets,aggr,post,put,delete";
			this.title = Tool.Value.toSingle(qtable.describe, qtable.sqlmapId, qtable.name);
			this.describe = qtable.describe;
			this.cache = qtable.getCache();
			this.search = qtable.getSearch();
			for (QTable.QField field : qtable.getFields().values()) {
				addParam(new HttpMethods.Param(field));
			}
		}

		HApi(String uri, QConfig.QItem item) {
			this.uri = uri;
			this.object = item;
			this.type = SQLMAP;
			// The item's method is trimmed and lower-cased, so " GET " becomes "get"; an empty one
			// becomes "all".
			this.method = Format.noEmpty(item.httpMethod) ? item.httpMethod.trim().toLowerCase() : "all";
			this.title = Tool.Value.toSingle(item.describe, uri);
			this.describe = item.describe;
			initParams(item);
		}

		HApi(String uri, QConfig.QResult result) {
			this.uri = uri;
			this.object = result;
			this.type = SQLMAP;
			// A result has no settings of its own: method, title, description and parameters all
			// come from its parent item.
			this.method = Format.noEmpty(result.parent.httpMethod) ? result.parent.httpMethod.trim().toLowerCase() : "all";
			this.title = Tool.Value.toSingle(result.parent.describe, uri);
			this.describe = result.parent.describe;
			initParams(result.parent);
		}

		/** 以另一个uri发布同一对象 */
		HApi(String uri, HApi api) {
			this.uri = uri;
			// The target object is shared, so both uris build from the same table, item or result;
			// the parameters are copied into this API's own map.
			this.object = api.object;
			this.type = api.type;
			this.method = api.method;
			this.title = api.title;
			this.describe = api.describe;
			this.cache = api.cache;
			this.search = api.search;
			this.tuomin = api.tuomin;
			this.params.putAll(api.params);
		}

		private void initParams(QConfig.QItem item) {
			// The sqlmap may have no table, and then every parameter is built from the SQL
			// variables or from its bare name.
			QTable qtable = QConfig.getQTable(item.getSqlmapId());
			// a parameter typed in the SQL (name|type) keeps its type
			Map<String, String> variables = new HashMap<>();
			// A variable "age|int" is stored under "age", so parameter age is built from
			// "age|int".
			item.getVariables().forEach(v -> variables.put(v.split("\\|")[0], v));
			for (String name : item.getParamNames()) {
				if (Format.isEmpty(name)) {
					continue;
				}
				QTable.QField field = qtable != null ? qtable.getField(name) : null;
				// Lookup order: a table field of that name, then a typed SQL variable, then the
				// bare name.
				addParam(field != null ? new HttpMethods.Param(field) : new HttpMethods.Param(variables.getOrDefault(name, name)));
			}
		}

		@Override
		public Object getObject() {
			return object;
		}

		@Override
		public int getType() {
			return type;
		}

		@Override
		public Map<String, Object> getDicts() {
			// Sqlmap-backed APIs take dictionaries from their item or result; table APIs collect
			// every parameter's non-null dic, keyed by parameter name.
			if (object instanceof QConfig.QItem) {
				return ((QConfig.QItem) object).toDict();
			}
			if (object instanceof QConfig.QResult) {
				return ((QConfig.QResult) object).toDict();
			}
			Map<String, Object> dicts = new HashMap<>();
			this.params.values().forEach(param -> {
				Object dic = param.getDic();
				if (dic != null) {
					dicts.put(param.name, dic);
				}
			});
			return dicts;
		}

		@Override
		public Map<String, Object> getRelations() {
			if (!(object instanceof QTable) || ((QTable) object).getRelations() == null) {
				return null;
			}
			Map<String, Object> map = new LinkedHashMap<>();
			((QTable) object).getRelations().forEach((name, r) -> map.put(name, r.getTitle()));
			return map;
		}

		/**
		 * 修改API设置：method、title、describe、cache、search、tuomin、content_type
		 */
		@Override
		public void update(RequestParam param) {
			if (param == null) {
				return;
			}
			if (param.has("method")) {
				// All whitespace is removed, so "GET, Post" is stored as "get,post".
				this.method = param.asText("method").replaceAll("\\s+", "").toLowerCase();
			}
			if (param.has("title")) {
				this.title = param.asText("title");
			}
			if (param.has("describe")) {
				this.describe = param.asText("describe");
			}
			if (param.has("tuomin")) {
				this.tuomin = param.asBoolean("tuomin");
			}
			if (param.has("content_type")) {
				this.contentType = param.asText("content_type");
			}
			// Cache and search are kept on the QTable, so they apply only to table APIs and are
			// read back from it after being set.
			if (object instanceof QTable) {
				QTable qtable = (QTable) object;
				if (param.has("cache")) {
					qtable.setCache(param.asText("cache"));
					this.cache = qtable.getCache();
				}
				if (param.has("search")) {
					qtable.setSearch(param.asText("search"));
					this.search = qtable.getSearch();
				}
			}
			flushMap();
		}

		/**
		 * 生成执行指令：表按功能生成通用SQL，sqlmap项或结果按其配置生成
		 */
		public VSql build(QEnum.Func func, RequestParam params) {
			if (object instanceof QTable) {
				// With no function from the uri suffix, the table chooses by request method, so
				// params must then be non-null.
				return ((QTable) object).build(func != null ? func : QEnum.Func.methodOf(params.getMethod()), params);
			}
			if (object instanceof QConfig.QItem) {
				return ((QConfig.QItem) object).toVSql(params);
			}
			// The constructors only store a QTable, a QItem or a QResult, so what is left here is
			// a result.
			return ((QConfig.QResult) object).toVSql(params);
		}
	}

	private static String normalize(String key) {
		// Drops double quotes and backticks so quoted identifiers match: `user` and "user" both
		// become user.
		return key == null ? null : key.replace("\"", "").replace("`", "");
	}

	/**
	 * 去掉首尾的“/”与列表（'s）、统计（$）后缀
	 */
	private static String toBase(String uri) {
		// Slashes go first, so "/user's/" becomes "user's" and then "user"; "/user$" becomes
		// "user".
		String path = uri.trim().replaceAll("^/+|/+$", "");
		if (path.endsWith("'s")) {
			return path.substring(0, path.length() - 2);
		}
		if (path.endsWith("$")) {
			return path.substring(0, path.length() - 1);
		}
		return path;
	}

	private static QEnum.Func toFunc(String uri) {
		// Only trailing slashes are removed here: "user's/" gives QUERY, "user$" gives AGGREGATE,
		// and "user" gives null, so callers fall back to the request method.
		String path = uri.trim().replaceAll("/+$", "");
		return path.endsWith("'s") ? QEnum.Func.QUERY : path.endsWith("$") ? QEnum.Func.AGGREGATE : null;
	}

	/**
	 * @param ds 数据源
	 * @param table 表名
	 */
	public static QTable getQTable(String ds, String table) {
		if (table == null) {
			return null;
		}
		return qtables.get(normalize(new StringBuilder(String.valueOf(ds)).append(".").append(table).toString()));
	}

	/**
	 * @param key “数据源.表名”、“数据源.sqlmapId”、sqlmapId 或 uri
	 */
	public static QTable getQTable(String key) {
		if (key == null) {
			return null;
		}
		QTable qtable = qtables.get(normalize(key));
		if (qtable == null) {
			// The second try uses the base form, so "/user's" finds the table registered as
			// "user".
			qtable = qtables.get(normalize(toBase(key)));
		}
		return qtable;
	}

	/**
	 * 登记表并发布其通用API（uri为表的uri）
	 */
	public static void putQTable(QTable qtable) {
		if (qtable == null) {
			return;
		}
		String ds = String.valueOf(qtable.datasource);
		qtables.put(normalize(ds + "." + qtable.name), qtable);
		if (Format.noEmpty(qtable.sqlmapId)) {
			qtables.put(normalize(ds + "." + qtable.sqlmapId), qtable);
			qtables.put(normalize(qtable.sqlmapId), qtable);
		}
		if (Format.noEmpty(qtable.uri)) {
			// Only a table with a uri gets a published API; the others stay reachable through
			// getQTable and the three-argument build.
			qtables.put(qtable.uri, qtable);
			HttpMethods.addApi(new HApi(qtable.uri, qtable));
		}
	}

	/**
	 * 登记sqlmap项并发布API：sqlmapId/itemId，及各个有key的结果 sqlmapId/itemId/resultKey
	 */
	static void putQItem(QConfig.QItem qitem) {
		// For sqlmapId "sys.user", item "list" and result "page", this publishes "sys.user/list"
		// and "sys.user/list/page".
		String uri = new StringBuilder(qitem.getSqlmapId()).append("/").append(qitem.id).toString();
		HttpMethods.addApi(new HApi(uri, qitem));
		for (QConfig.QResult result : qitem.getResults().values()) {
			if (result.key != null) {
				HttpMethods.addApi(new HApi(new StringBuilder(uri).append("/").append(result.key).toString(), result));
			}
		}
	}

	/**
	 * 按uri查找API：表uri（可带's、$后缀）、sqlmapId/itemId[/resultKey]（sqlmapId中的“.”也可写作“/”）
	 */
	public static HApi getApi(String uri) {
		if (uri == null) {
			return null;
		}
		String path = toBase(uri);
		HttpMethods.API api = HttpMethods.getApi(path);
		if (api == null) {
			api = findItemApi(path);
		}
		return api instanceof HApi ? (HApi) api : null;
	}

	private static HttpMethods.API findItemApi(String path) {
		// Each slash after the first character is tried as the end of the sqlmapId, both as
		// written and with slashes turned into dots; candidates that QConfig.check rejects are
		// skipped.
		for (int i = path.indexOf("/"); i > 0; i = path.indexOf("/", i + 1)) {
			String head = path.substring(0, i), rest = path.substring(i + 1);
			for (String sqlmapId : new String[] { head, head.replace("/", ".") }) {
				if (!QConfig.check(sqlmapId, null)) {
					continue;
				}
				// For "sys/user/list/page", head "sys/user" yields sqlmapId "sys.user", and rest
				// "list/page" is first tried as item "list.page".
				HttpMethods.API api = HttpMethods.getApi(sqlmapId + "/" + rest.replace("/", "."));
				int last = rest.lastIndexOf("/");
				if (api == null && last > 0) {
					// Next the last segment is read as a result key, giving "sys.user/list/page"
					// for item "list" and result "page".
					api = HttpMethods.getApi(new StringBuilder(sqlmapId).append("/")
							.append(rest.substring(0, last).replace("/", ".")).append(rest.substring(last)).toString());
				}
				if (api != null) {
					return api;
				}
			}
		}
		return null;
	}

	private static BeeException notFound(String uri, RequestParam params) {
		// The 404 argument reads like "get:~/user", with "null" in place of the method when params
		// is null.
		return new BeeException(404, new Object[] { new StringBuilder(String.valueOf(params != null ? params.getMethod() : null))
				.append(":~/").append(uri).toString() });
	}

	/**
	 * 按uri生成执行指令：sqlmapId/itemId[/resultKey] 或表uri（'s为列表，$为统计，否则按请求method）
	 */
	public static VSql build(String uri, RequestParam params) {
		HApi api = getApi(uri);
		if (api == null) {
			throw notFound(uri, params);
		}
		// The function comes from the suffix of the original uri; items and results ignore it.
		return api.build(toFunc(uri), params);
	}

	/**
	 * 按表生成通用执行指令，sqlmapId可带's、$后缀（后缀优先于func）
	 */
	public static VSql build(String sqlmapId, QEnum.Func func, RequestParam params) {
		// A suffix on sqlmapId wins over the func argument, so "user's" always lists, whatever
		// func says.
		QEnum.Func sfunc = toFunc(sqlmapId);
		QEnum.Func rfunc = sfunc != null ? sfunc : func;
		HApi api = getApi(sqlmapId);
		if (api != null) {
			return api.build(rfunc, params);
		}
		// Reached when no API matches, for example for a table registered without a uri.
		QTable qtable = getQTable(sqlmapId);
		if (qtable == null) {
			throw notFound(sqlmapId, params);
		}
		return qtable.build(rfunc != null ? rfunc : QEnum.Func.methodOf(params.getMethod()), params);
	}

	/**
	 * 读取api.yml配置
	 */
	public static void initConfig(JsonNode jn) {
		if (jn == null || !jn.isObject()) {
			return;
		}
		// Entries may sit under an apis object or directly at the root.
		JsonNode apis = jn.has("apis") && jn.get("apis").isObject() ? jn.get("apis") : jn;
		for (Iterator<Map.Entry<String, JsonNode>> it = apis.fields(); it.hasNext();) {
			Map.Entry<String, JsonNode> entry = it.next();
			try {
				// Keys go through toBase, so "/user's" configures "user". Only BeeException is
				// caught, so any other exception ends the whole loop.
				initApi(toBase(entry.getKey()), entry.getValue());
			} catch (BeeException e) {
				Tool.Log.error("API【{}】配置错误：{}", entry.getKey(), e.getMessage());
			}
		}
	}

	private static void initApi(String uri, JsonNode node) {
		if (node == null || !node.isObject()) {
			return;
		}
		HApi api;
		if (node.has("columns")) {
			ObjectNode tnode = ((ObjectNode) node).deepCopy();
			if (!tnode.has("uri")) {
				tnode.put("uri", uri);
			}
			if (!tnode.has("alias") && !tnode.has("sqlmap_id")) {
				// Without alias or sqlmap_id, uri "sys/user" gets sqlmap_id "sys.user".
				tnode.put("sqlmap_id", uri.replace("/", "."));
			}
			QTable qtable = new QTable(tnode);
			putQTable(qtable);
			api = getApi(qtable.uri);
		} else if (node.has("table")) {
			String key = node.get("table").asText();
			QTable qtable = getQTable(key);
			if (qtable == null) {
				throw new BeeException("表【%s】不存在！", key);
			}
			// A new API under this uri, with settings taken fresh from the table rather than from
			// the table's own API.
			api = new HApi(uri, qtable);
			HttpMethods.addApi(api);
		} else if (node.has("sqlmap")) {
			String key = node.get("sqlmap").asText();
			// Any uri that getApi resolves works as the source, and its current settings are
			// copied.
			HApi target = getApi(key);
			if (target == null) {
				throw new BeeException("sqlmap【%s】不存在！", key);
			}
			api = new HApi(uri, target);
			HttpMethods.addApi(api);
		} else {
			api = getApi(uri);
			if (api == null) {
				throw new BeeException("API【%s】不存在！", uri);
			}
		}
		if (api != null) {
			// The whole entry is passed, but update reads only its setting keys.
			api.update(RequestParam.from(node));
		}
	}
}
