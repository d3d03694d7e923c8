/*
 * Runs the database work behind one request: it turns request parameters or prepared VSql
 * statements into inserts, updates, deletes, selects, counts or forwarded calls, and collects
 * their output in a Result. Connections are opened lazily, one per data source, into the shared
 * conns map, using this instance's isolation level and auto-commit flag; commit, rollback and
 * recovery walk that same map, so they must run after the statements they cover. Each statement is
 * run by an inner TBData subclass through an Execute commit object, which leaves its outcome in
 * the data field and, after writes, refreshes the table cache or search index. After a query,
 * ExeRelation and ExeAggregate attach related rows to the parent rows, and execute merges sibling
 * results into nested keys. Before and after hooks from SqlmapFactory wrap the parameter-driven
 * entry point.
 */
package bee.cloud.engine.db;

import bee.cloud.cache.TBCache;
import bee.cloud.config.LogicDelete;
import bee.cloud.config.LogicDelete.LDField;
import bee.cloud.core.Bee;
import bee.cloud.core.db.DBE;
import bee.cloud.core.db.Holder;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.After;
import bee.cloud.core.db.work.Before;
import bee.cloud.core.db.work.Listener;
import bee.cloud.core.db.work.Sql;
import bee.cloud.core.db.work.Sql.Crud;
import bee.cloud.core.db.work.Sql.VType;
import bee.cloud.core.db.work.VSql;
import bee.cloud.core.db.work.VSql.Sibling;
import bee.cloud.engine.config.sqlmap.FK;
import bee.cloud.engine.config.sqlmap.QBean;
import bee.cloud.engine.config.sqlmap.QConfig;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QEnum.Func;
import bee.cloud.engine.config.sqlmap.QEnum.QOut;
import bee.cloud.engine.config.sqlmap.QRlation;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.config.sqlmap.RChildren;
import bee.cloud.engine.config.sqlmap.RLink;
import bee.cloud.engine.config.sqlmap.RParent;
import bee.cloud.engine.config.sqlmap.RTree;
import bee.cloud.engine.config.sqlmap.Relation;
import bee.cloud.engine.db.SqlMap.Operator;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.core.Table;
import bee.cloud.engine.db.pool.ConnectionPoolFactory;
import bee.cloud.engine.util.Result;
import bee.cloud.engine.util.Utils;
import bee.cloud.ri.http.Http;
import bee.cloud.ri.http.HttpClient;
import bee.cloud.search.Search;
import bee.cloud.search.SearchManage;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 描述：CRUD 的动作在这里体现，SqlMap.Commit 是真正执行
 */
public class Sqlexe {

	/**
	 * Isolation level applied to each connection when getConnection first opens it; changing it
	 * later leaves connections already in conns untouched.
	 */
	protected int transaction = Connection.TRANSACTION_READ_UNCOMMITTED;

	/**
	 * Also applied to each new connection; while true, commit() returns at once, so each statement
	 * is committed by the driver itself.
	 */
	protected boolean autoCommit = true;

	/**
	 * When false, TBData.query goes straight to the database, skipping the table cache and search
	 * index, and tree children in queryChildrenData are read from the database rather than the
	 * cache.
	 */
	protected boolean isCache = true;
	
	/**
	 * commit() does nothing while this is false, so manual-mode work is committed only once it is
	 * set to true.
	 */
	protected boolean isWrite = false;

	protected void setCache(boolean isCache) {
		this.isCache = isCache;
	}

	/**
	 * Open connection per data source name; filled by getConnection and emptied by recovery, so
	 * all statements on one data source share a connection and its transaction.
	 */
	private Map<String, Connection> conns;

	private final Sql sql;

	/**
	 * The Sql object is kept only to be handed to the Operator built in execute(DBE.Param,
	 * Result).
	 */
	protected Sqlexe(final Sql sql) {
		conns = new HashMap<String, Connection>();
		this.sql = sql;
	}

	/**
	 * isCommit is set to the same value so that in manual mode (false) a later commit() can run,
	 * while in auto mode it already counts as committed; isRecovery is cleared so a following
	 * recovery() is not skipped.
	 */
	protected void setAutoCommit(boolean autoCommit) {
		this.autoCommit = autoCommit;
		this.isCommit = autoCommit;
		this.isRecovery = false;
	}

	protected boolean autoCommit() {
		return autoCommit;
	}

	/**
	 * Only connections opened after this call get the new level, because getConnection applies it
	 * only when it creates a connection.
	 */
	protected void setTransaction(int transaction) {
		this.transaction = transaction;
	}

	/**
	 * Set for the duration of recovery() so a nested call returns at once; reset at the end.
	 */
	private boolean isRecovery = false;

	/**
	 * Closes every cached connection that is still open, then asks the pool for that data source
	 * to recover, and finally empties conns so the next getConnection opens fresh ones. An
	 * SQLException on one entry skips the rest of that entry's steps and the loop continues with
	 * the next data source.
	 */
	protected void recovery() {
		if (isRecovery) {
			return;
		}
		isRecovery = true;
		Tool.Log.info("资源回收！");
		Connection conn;
		for (Map.Entry<String, Connection> entry : conns.entrySet()) {
			conn = entry.getValue();
			try {
				if (conn != null && !conn.isClosed()) {
					conn.close();
				}
				ConnectionPoolFactory.getPool(entry.getKey()).recovery();
			} catch (SQLException e) {

			}
		}
		conns.clear();
		isRecovery = false;
	}

	/**
	 * Set once commit() has run so further calls do nothing; update() and insert() clear it after
	 * committing early so the request's final commit can still run.
	 */
	private boolean isCommit = false;

	/**
	 * Commits the connections one by one. On the first SQLException it logs, rolls back every
	 * connection and rethrows the error wrapped in BeeException, so the caller sees the failure.
	 */
	protected void commit() {
		if (autoCommit || isCommit || isRollback || !isWrite) {
			return;
		}
		Tool.Log.info("提交事务！");
		isCommit = true;
		Connection conn = null;
		for (Map.Entry<String, Connection> entry : conns.entrySet()) {
			try {
				conn = entry.getValue();
				conn.commit();
			} catch (SQLException e) {
				Tool.Log.error(e);
				rollback();
				throw new BeeException(e);
			}
		}
	}

	/**
	 * Never cleared in this class, so after one rollback both rollback() and commit() do nothing
	 * for the rest of this instance's life.
	 */
	private boolean isRollback = false;

	/**
	 * Rolls back every cached connection; a failure on one is logged and the loop goes on with the
	 * rest, so rollback itself does not throw for SQL errors.
	 */
	public void rollback() {
		if (isRollback) {
			return;
		}
		isRollback = true;
		Tool.Log.info("执行任务回滚操作。");
		Connection conn = null;
		for (Map.Entry<String, Connection> entry : conns.entrySet()) {
			try {
				conn = entry.getValue();
				conn.rollback();
			} catch (SQLException e) {
				Tool.Log.error(e);
			}
		}
	}

	/**
	 * Runs the Before hooks registered for this operator whose func set holds ALL or the
	 * operator's func, after putting the operator into the result's "operator" field. Before each
	 * matching hook, operator.attr is set from the hook's view of the table attributes, or null
	 * without a table. Because of the short-circuit ||, once one hook returns true, later matching
	 * hooks are not called. A true return tells execute to stop; no hooks means false.
	 */
	private boolean before(Operator operator, Result result) {
		try {
			Set<Before> befores = SqlmapFactory.getBefore(operator);
			if (befores != null) {
				Tool.setField(result, "operator", operator);
				boolean isNext = false;
				for (Before before : befores) {
					Set<QEnum.Func> funcs = before.getFunc();
					if (funcs.contains(QEnum.Func.ALL) || funcs.contains(operator.getFunc())) {
						Tool.Log.info("toBefore:" + before.getClass().getSimpleName());
						operator.attr = null != operator.qtable ? before.getAttr(operator.qtable.attrs) : null;
						isNext = (isNext || before.go(result, operator.getRparam()));
					}
					funcs.clear();
					funcs = null;
				}
				return isNext;
			}
		} finally {
			operator = null;
		}
		return false;
	}

	/**
	 * Mirror of before() for After hooks: same matching on ALL or the operator's func, same attr
	 * setup, and the same short circuit, so after the first hook that returns true no later hook's
	 * go is called.
	 */
	private boolean after(Operator operator, Result result) {
		try {
			Set<After> afters = SqlmapFactory.getAfter(operator);
			if (afters != null) {
				Tool.setField(result, "operator", operator);
				boolean isNext = false;
				for (After after : afters) {
					Set<QEnum.Func> funcs = after.getFunc();
					if (funcs.contains(QEnum.Func.ALL) || funcs.contains(operator.getFunc())) {
						Tool.Log.info("toAfter:" + after.getClass().getSimpleName());
						operator.attr = null != operator.qtable ? after.getAttr(operator.qtable.attrs) : null;
						isNext = (isNext || after.go(result, operator.getRparam()));
					}
					funcs.clear();
					funcs = null;
				}
				return isNext;
			}
		} finally {
			operator = null;
		}
		return false;
	}

	/**
	 * The Operator carries the request data, path, Sql and, when the API object is a QTable, that
	 * table, for the hooks to read.
	 */
	public Result execute(DBE.Param param, Result results) {
		Operator operator = new Operator();

		operator.rparam = param.datas;
		operator.path = param.getPath();
		operator.sql = sql;
		if (param.getAPI().getObject() instanceof QTable) {
			operator.qtable = (QTable) param.getAPI().getObject();
		}
		// Picks the function: an explicit param.func wins; otherwise a path with "'s" after its
		// first character means QUERY, a path ending in "$" means AGGREGATE, and anything else
		// comes from the "method" header. For example "order's" gives QUERY, "order$" gives
		// AGGREGATE, and "order" with method header "post" gives methodOf("post").
		operator.func = param.func != null ? param.func
				: operator.path.indexOf("'s") > 0 ? QEnum.Func.QUERY
						: operator.path.endsWith("$") ? QEnum.Func.AGGREGATE
								: QEnum.Func.methodOf(param.datas.getHeader("method"));

		// A before hook returning true ends the request here; results go back as the hooks left
		// them, and no SQL or after hooks run.
		boolean isNext = before(operator, results);
		if (isNext) {
			return results;
		}
		// A SELECT on a table with a bean class loads one bean directly: the bean is created
		// through Holder, filled from the request, wired to this Sqlexe and loaded with the
		// "fields" value. It is stored under its table name only when load returns true, and after
		// hooks run either way.
		if (QEnum.Func.SELECT.equals(operator.func) && null != operator.qtable && null != operator.qtable.getQbean()) {
			Class<?> cls = operator.qtable.getQbean().clazz;
			Holder.self();
			Table tb = (Table) Holder.newBean(cls);
			tb.instance(param.datas);
			tb.setSqlexe(this);
			if (tb.load(param.datas.asText("fields"))) {
				results._put(tb.getTableName(), tb);
			}
			after(operator, results);
			return results;
		}
		// The normal path: the request becomes a VSql, is run into the same results, and any
		// dictionary values it gathered are stored under "dict".
		VSql vsql = param.toVSql();
		execute(vsql, results);
		Map<String, Object> dics = vsql.getDics();
		if (null != dics && dics.size() > 0) {
			results.put("dict", dics);
		}

		// "other" lists extra paths run with the same request data, after total counting is turned
		// off and ordering removed, so these changes also stay in param.datas. The list is split
		// on ASCII or full-width commas; a value wrapped in braces is not run. For example "a,b，c"
		// runs three extra statements into the same results.
		if (param.datas.has("other")) {
			param.datas.put("total", false);
			param.datas.remove("orderby");
			String oa = param.datas.asText("other");
			if (!(oa.startsWith("{") && oa.endsWith("}"))) {
				for (String uri : param.datas.asText("other").split(",|，")) {
					vsql = (new DBE.Param(uri, param.datas)).toVSql();
					execute(vsql, results);
					Map<String, Object> odics = vsql.getDics();
					if (null != odics && odics.size() > 0) {
						results.put("dict", odics);
					}
				}
			}
		}

		// attr is cleared so after hooks don't see the value left by the last before hook.
		operator.attr = null;
		boolean b = after(operator, results);
		if (b && Bee.getResreq() != null) {
			Bee.getResreq().getHttpServletResponse().isCommitted();
		}
		return results;
	}

	private void _create(VSql vsql, Result results) {
		Tool.Log.info("关联新增数据功能暂时未实现，敬请期待！");
		vsql.getData().has("_create");
	}

	/**
	 * Handles nested child rows sent under "_replace" or "_create" (when both are present,
	 * "_replace" is used). The parent key comes from create_id or update_id set by the caller. For
	 * each field, an object node gets the parent key and is inserted as one child; an array node
	 * has the key written into each element as text. For an UPDATE with "_replace", the existing
	 * children are first deleted using the child data plus any "_exist.<field>" values. Each child
	 * result is stored in results under the field name.
	 */
	private void executeChildrenOne(VSql vsql, Result results, RequestParam param) {
		if (param.has("_create") || param.has("_replace")) {
			boolean isReplace = param.has("_replace");
			RequestParam crq = param.getChildren(isReplace ? "_replace" : "_create");
			Object obj = Tool.Value.toSingle(results.get("create_id"), results.get("update_id"));
			crq.forEach((field, node) -> {
				RequestParam orq = crq.getChildren(field);
				if (node.isObject()) {
					orq.put(vsql.getPK(), obj);
					if (vsql.getFunc().equals(QEnum.Func.UPDATE) && isReplace) {
						if (param.has("_exist." + field)) {
							orq.putAll(param.findNode("_exist." + field));
						}
						VSql cvsql = vsql.buildChildren(field, QEnum.Func.DELETE, orq);
						Result result2 = new Result();
						execute(cvsql, result2);
						Map<String, Object> dics = cvsql.getDics();
						if (null != dics && dics.size() > 0) {
							result2.put("dict", dics);
						}
					}
					VSql cvsql = vsql.buildChildren(field, QEnum.Func.INSERT, orq);
					Result cresult = new Result();

					Map<String, Object> dics = cvsql.getDics();
					if (null != dics && dics.size() > 0) {
						cresult.put("dict", dics);
					}

					results.put(field, cresult, cvsql.getResult());

					execute(cvsql, cresult);
				} else if (node.isArray()) {
					ArrayNode an = (ArrayNode) node;
					an.forEach(anode -> {
						ObjectNode on = (ObjectNode) anode;
						on.put(vsql.getPK(), obj.toString());
					});
					if (vsql.getFunc().equals(QEnum.Func.UPDATE) && isReplace) {
						RequestParam drp = param.cloneNew();
						drp.put(vsql.getPK(), obj);
						if (param.has("_exist." + field)) {
							drp.putAll(param.findNode("_exist." + field));
						}
						VSql cvsql = vsql.buildChildren(field, QEnum.Func.DELETE, drp);
						executeUpdate(cvsql);
					}
					VSql cvsql = vsql.buildChildren(field, QEnum.Func.INSERT, orq);
					Result cresult = new Result();
					Map<String, Object> dics = cvsql.getDics();
					if (null != dics && dics.size() > 0) {
						cresult.put("dict", dics);
					}
					results.put(field, cresult, cvsql.getResult());
					execute(cvsql, cresult);
				}
			});
			// Writes the parent key back into the child parameters once all fields have been
			// processed.
			crq.put(vsql.getPK(), Tool.Value.toSingle(results.get("create_id"), results.get("update_id")));
		}
	}

	/**
	 * Runs executeChildrenOne once per entry of param, each time on a clone re-rooted at that
	 * entry's node; an entry whose clone is null is skipped.
	 */
	private void executeChildrenMore(VSql vsql, Result results, RequestParam param) {
		param.forEach((name, node) -> {
			RequestParam rp = param.clone();
			if (null != rp) {
				rp.setRoot(node);
				executeChildrenOne(vsql, results, rp);
			}
		});
	}

	/**
	 * Only a single object payload gets child handling; array payloads and other shapes are
	 * skipped.
	 */
	private void executeChildren(VSql vsql, Result results) {
		RequestParam rq = vsql.getData();
		if (!rq.isArray() && rq.isObject()) {
			executeChildrenOne(vsql, results, rq);
		}
	}

	/**
	 * 重载2个方法区别为Result是由内部创建。
	 * 
	 * @param vsql
	 * @return
	 */
	public Result execute(VSql vsql) {
		// Result is created here and handed to execute(VSql, Result), so the first output lands
		// under "data".
		Result result = new Result();
		execute(vsql, result);
		return result;
	}

	/**
	 * A statement marked VType.stop produces no output. Output goes under "data" when results is
	 * still empty and under the statement's own key otherwise, so a top-level call fills "data"
	 * and later siblings sit beside it. For example an empty result plus a select gives {"data":
	 * rows}; a following sibling with key "dept" adds {"dept": rows}.
	 */
	public void execute(VSql vsql, Result results) {
		if (VType.stop.equals(vsql.getVType())) {
			return;
		}
		String key = results.size() == 0 ? "data" : vsql.getKey();
		// An INSERT with no bound parameters stores a message under the key and stops. Otherwise
		// total is the number of generated ids; create_id holds the single id, or the whole set
		// when there are several, and then children are inserted.
		if (Crud.INSERT.equals(vsql.getCrud())) {
			if (vsql.getParams().size() == 0) {
				results.put(key, "无可更新的数据");
				return;
			}
			Set<Object> ids = executeInsert(vsql);
			results.put("total", ids.size());
			if (ids.size() > 0) {
				results.put("create_id", ids.size() == 0 ? null : ids.size() == 1 ? ids.iterator().next() : ids);
				executeChildren(vsql, results);
			}

		} else if (Crud.UPDATE.equals(vsql.getCrud())) {
			// The UPDATE statement itself runs only when it has more than one bound parameter, so
			// total may be absent; child handling still runs whenever the statement has ids.
			if (vsql.getParams().size() > 1) {
				results.put("total", executeUpdate(vsql));
			}
			if (vsql.getIds() != null && vsql.getIds().size() > 0) {
				Set<Object> ids = vsql.getIds();
				results.put("update_id", ids.size() == 0 ? null : ids.size() == 1 ? ids.iterator().next() : ids);
				executeChildren(vsql, results);
			}

		} else if (Crud.DELETE.equals(vsql.getCrud())) {
			QTable qtable = vsql.getQTable();
			// For tree tables, counts rows whose parent_id is among the ids being deleted and
			// refuses the delete while any child rows exist.
			if (qtable.isTree()) {
				RequestParam crp = vsql.getData().cloneNew();
				crp.put("parent_id", vsql.getIds());
				VSql cvsql = qtable.build(QEnum.Func.COUNT, crp);
				Count count = new Count(cvsql);
				count.execute();
				if (count.getCount() > 0) {
					throw new BeeException("请先删除子节点后再执行本删除操作");
				}
			}
			// 逻辑删除字段支持
			if (LogicDelete.isLogicDelete(vsql.getDS(), vsql.getQTable().name)) {
				Result cresult = new Result();
				LDField ldfield = LogicDelete.getLDField(vsql.getDS(), vsql.getQTable().name);
				boolean forceDelete = vsql.getData().asBoolean("force_delete");
				if(forceDelete) {
					vsql.getData().put(ldfield.fname, ldfield.fvalue);
					VSql cvsql = vsql.getQTable().build(QEnum.Func.DELETE, vsql.getData());
					Delete delete = new Delete(cvsql);
					delete.execute();
					results.put("total", delete.deleteNum());
					results.put("delete_id", cvsql.getIds());
				}else {
					RequestParam crp = vsql.getData().cloneNew();
					crp.put(vsql.getQTable().pk.name, vsql.getData().asObject(vsql.getQTable().pk.name));
					crp.put(ldfield.fname, ldfield.fvalue);
					VSql cvsql = vsql.getQTable().build(QEnum.Func.UPDATE, crp);
					execute(cvsql, cresult);
					results.put("total", cresult.get("total"));
					results.put("delete_id", cvsql.getIds());
				}
			} else {
				// Plain delete: total is the affected row count, and delete_id is a single id or
				// the set.
				results.put("total", executeUpdate(vsql));

				if (vsql.getIds() != null && vsql.getIds().size() > 0) {
					Set<Object> ids = vsql.getIds();
					results.put("delete_id", ids.size() == 0 ? null : ids.size() == 1 ? ids.iterator().next() : ids);
					executeChildren(vsql, results);
				}
			}

		} else if (Crud.SELECT.equals(vsql.getCrud())) {
			// SELECT output follows the declared result shape: MAP stores one row from load, LIST
			// a row list from query, LONG a count; any other shape stores the list under the
			// statement's own key together with the shape.
			QOut qout = vsql.getResult();
			if (QOut.MAP.equals(qout)) {
				CBase tb = load(vsql);
				results._put(key, tb);
			} else if (QOut.LIST.equals(qout)) {
				List<?> tbs = query(vsql);
				results._put(key, tbs);
			} else if (QOut.LONG.equals(qout)) {
				Count count = new Count(vsql);
				count.execute();
				results._put(key, count.getCount());
			} else {
				List<?> tbs = query(vsql);
				results._put(vsql.getKey(), tbs, vsql.getResult());
			}
		} else {

			// Any other kind runs its SQL text as "method:path". A colon at position 0 or no colon
			// means method "get" and the whole text as path. For example "post:/orders?a=1" gives
			// method "post", uri "/orders" and parameter a=1 merged into a clone of the request
			// data.
			if (vsql.getCrud() == null) {
				return;
			}
			StringBuilder sql = vsql.getSql();
			int index = sql.indexOf(":");
			String method = index > 0 ? sql.substring(0, index) : "get";
			QEnum.Func func = QEnum.Func.methodOf(method);

			String path = index > 0 ? sql.substring(index + 1) : sql.toString();
			String uri = (path.indexOf("?") > 0 ? path.substring(0, path.indexOf("?")) : path);
			// A uri starting with "http" becomes a remote call whose method is the upper-cased
			// method name; its JSON reply is stored under the key.
			if (uri.startsWith("http")) {
				Http http = HttpClient.createClient().createHttp(uri, Http.Method.valueOf(method.trim().toUpperCase()));
				if (path.indexOf("?") > 0) {
					Map<String, String> map = Tool.queryStrToMap(path.substring(path.indexOf("?") + 1));
					http.setParam(map);
				}
				Http.Response response = http.execute();
				JsonNode json = response.toJson();
				results.put(key, json);
			} else {
				// A local uri is run as a nested request with total counting turned off, on a
				// cloned copy so the caller's data is unchanged by the query-string values.
				RequestParam oparam = vsql.getData().clone();
				if (path.indexOf("?") > 0) {
					Map<String, String> map = Tool.queryStrToMap(path.substring(path.indexOf("?") + 1));
					oparam.putAll(map);
				}
				oparam.put("total", false);
				DBE.Param param1 = new DBE.Param(uri, func, oparam);
				Result oresult = new Result();
				execute(param1, oresult);
				// The nested output goes under "data" when that key is still free, otherwise under
				// this statement's key.
				boolean isPbkey = results.containsKey("data");
				results.put(isPbkey ? key : "data", oresult.get(null));
			}
		}

		// Siblings run after the main statement. AGGREGATE siblings merge aggregate columns into
		// the rows already stored under the key, with a single row wrapped in a list. Other
		// siblings become VSql statements; a null or VType.skip statement is ignored, and a
		// sibling whose first relation is a QRlation is queued for merging below.
		if (null == vsql.siblings()) {
			return;
		}
		List<Relation> res = new ArrayList<>();
		for (Sibling sibling : vsql.siblings()) {
			Func func = sibling.getFunc();
			if (Func.AGGREGATE.equals(func)) {
				List list = null;
				Object obj = results.get(key);
				if (obj instanceof List) {
					list = (List) obj;
				} else if (obj instanceof CBase) {
					list = new ArrayList<>();
					list.add(obj);
				}
				sibling.getLinkField();
				ExeAggregate ea = new ExeAggregate(list, vsql.getData());
				ea.aggregate(sibling);
				continue;
			}

			VSql sbvsql = sibling.toVSql();
			if (null == sbvsql || VType.skip.equals(sbvsql.getVType())) {
				continue;
			}
			if (null != sbvsql.relations() && sbvsql.relations().size() > 0) {
				Relation r = sbvsql.relations().get(0);
				if (r instanceof QRlation) {
					res.add(r);
				}
			}

			execute(sbvsql, results);

			Map<String, Object> dics = sbvsql.getDics();
			if (null != dics && dics.size() > 0) {
				results.put("dict", dics);
			}

		}
		Set<String> rkeys = new HashSet<>();
		// Queued relations are taken from the end, so later siblings are merged into their parents
		// first. Parent and child rows are read from results either as lists or as one row wrapped
		// in a list. Child keys are removed only after the loop, so a child that is itself a
		// parent of another entry is still available when that entry is merged.
		while (res.size() > 0) {
			Relation re = res.remove(res.size() - 1);

			String pkey = re.getParentKey();
			List<CBase> plist = null;
			if (results.isMore(pkey)) {
				plist = results.getTables(pkey);
			} else {
				plist = new ArrayList<>();
				plist.add((CBase) results.getTable(pkey));
			}
			String ckey = re.getKey();
			List<CBase> clist = null;
			if (results.isMore(ckey)) {
				clist = results.getTables(ckey);
			} else {
				clist = new ArrayList<>();
				clist.add((CBase) results.getTable(ckey));
			}

			boolean isMore = true;
			if (re instanceof QRlation) {
				Object object = re.getObject();
				FK fk = (FK) Tool.getDeclaredField(object, "fk");
				// When the relation object's fk has relationship "1", each parent gets a single
				// child row; with no fk or any other value, children are gathered into lists.
				isMore = fk == null ? true : !"1".equals(fk.relationship);
			}
			if (isMore) {
				marge1ToN(plist, clist, re.getParentField(), re.getChildrenField(), ckey);
			} else {
				marge1To1(plist, clist, re.getParentField(), re.getChildrenField(), ckey);
			}
			rkeys.add(ckey);
		}
		for (String ckey : rkeys) {
			results.remove(ckey);
		}
		rkeys.clear();
		return;
	}

	/**
	 * 描述：pt.mgname=ct
	 * @param ptable
	 * @param ctable
	 * @param pfield
	 * @param cfield
	 * @param mgname  为空时取 children
	 */
	public static <T extends CBase> void marge1To1(List<T> ptable, List<T> ctable, String pfield, String cfield,
			String mgname) {
		// Attaches one child per parent: every parent whose pfield equals a child's cfield value
		// gets that child under mgname, and a later matching child overwrites an earlier one. A
		// null child or a null child value never matches, and an empty list on either side returns
		// with no change. The caller's child list is copied first, so removing from the iterator
		// leaves it intact. For example, child cfield 7 matched against two parents with pfield 7
		// is set on both.
		if (null == ptable || null == ctable || ptable.size() == 0 || ctable.size() == 0) {
			return;
		}
		if (Format.isEmpty(mgname)) {
			mgname = "children";
		}
		Object pval, cval;
		List<T> tmps = new ArrayList<>(ctable);
		for (Iterator<T> it = tmps.iterator(); it.hasNext();) {
			T ct = it.next();
			if (null == ct) {
				continue;
			}
			cval = ct.getValue(cfield);

			for (T pt : ptable) {
				pval = pt.getValue(pfield);
				if (null != cval && cval.equals(pval)) {
					pt.put(mgname, ct);
				}
			}
			it.remove();
		}
	}

	/**
	 * 描述：pt.name=List<ct>
	 * @param ptable
	 * @param ctable
	 * @param pfield
	 * @param cfield
	 * @param mgname  为空时取 children
	 */
	public static <T extends CBase> void marge1ToN(List<T> ptable, List<T> ctable, String pfield, String cfield,
			String mgname) {
		// Groups children by parent: a match is appended to the list already under mgname or
		// starts a new one, so an existing value under that name must be a List. For example
		// children A and B with cfield 1 and C with cfield 2 give parent 1 the list [A, B] and
		// parent 2 the list [C]. Empty lists or a null list on either side return with no change;
		// the caller's child list is copied before iteration.
		if (null == ptable || null == ctable || ptable.size() == 0 || ctable.size() == 0) {
			return;
		}
		if (Format.isEmpty(mgname)) {
			mgname = "children";
		}
		Object pval, cval;
		List<T> tmps = new ArrayList<>(ctable);
		for (Iterator<T> it = tmps.iterator(); it.hasNext();) {
			T ct = it.next();
			if (null == ct) {
				continue;
			}
			cval = ct.getValue(cfield);
			for (CBase pt : ptable) {
				pval = pt.getValue(pfield);
				if (null != cval && cval.equals(pval)) {
					if (pt.isValue(mgname)) {
						List list = (List) pt.getValue(mgname);
						list.add(ct);
					} else {
						List list = new ArrayList();
						list.add(ct);
						pt.put(mgname, list);
					}
				}
			}
			it.remove();
		}
	}

	/**
	 * @param sqlmapId
	 * @param itemId
	 * @param resultKey
	 * @param params
	 * @return
	 */
	protected Result execute(String sqlmapId, String itemId, String resultKey, RequestParam params)
			throws SQLException {
		// Runs a configured sqlmap item: the built statement's dictionary values go under "dict"
		// first. A SELECT function yields one table, QUERY a list, and any other select-kind
		// function a count; INSERT stores the generated id set, and every other kind runs as an
		// update and stores its change count, each under resultKey.
		Result result = new Result();
		VSql vsql = QConfig.build(sqlmapId, itemId, resultKey, params);
		Map<String, Object> dics = vsql.getDics();
		if (null != dics && dics.size() > 0) {
			result.put("dict", dics);
		}
		if (Crud.SELECT.equals(vsql.getCrud())) {
			if (Func.SELECT.equals(vsql.getFunc())) {
				Select select = new Select(vsql);
				select.execute();
				result._put(resultKey, select.getTable(), vsql.getResult());

			} else if (Func.QUERY.equals(vsql.getFunc())) {
				Query query = new Query(vsql);
				query.execute();
				result._put(resultKey, query.getList(null), vsql.getResult());
			} else {
				Count count = new Count(vsql);
				count.execute();
				result._put(resultKey, count.getCount(), vsql.getResult());
			}
		} else if (Crud.INSERT.equals(vsql.getCrud())) {
			result.put(resultKey, executeInsert(vsql), vsql.getResult());
		} else {
			result.put(resultKey, executeUpdate(vsql), vsql.getResult());
		}
		return result;
	}

	/**
	 * Returns the id set the insert produced, or the statement's own ids when the driver returned
	 * none.
	 */
	protected Set<Object> executeInsert(VSql vsql) {
		Insert insert = new Insert(vsql);
		insert.execute();
		return insert.getIds();
	}

	/**
	 * Covers UPDATE and DELETE alike, because TBData.execute sends both to update(); the value is
	 * the affected row count.
	 */
	protected int executeUpdate(VSql vsql) {
		Update update = new Update(vsql);
		update.execute();
		return update.changeNum();
	}

	/**
	 * 描述：初始化connection，并设置事务级别
	 * @param ds
	 * @return
	 */
	protected Connection getConnection(String ds) {
		// The first request for a data source opens a pooled connection and applies the isolation
		// level and auto-commit flag; later requests get that same connection back, so every
		// statement on one data source shares a transaction. SQLException is rethrown wrapped in
		// BeeException.
		try {
			if (!conns.containsKey(ds)) {
				Connection conn = ConnectionPoolFactory.getConnection(ds);
				conn.setTransactionIsolation(transaction);
				conn.setAutoCommit(autoCommit);
				conns.put(ds, conn);
				return conn;
			}
			return conns.get(ds);
		} catch (SQLException e) {
			throw new BeeException(e);
		}
	}

	private static void printSql(VSql vsql) {
		// Logs the data source, the SQL text and the bound parameters on one line.
		Tool.Log.info("{}:{};[{}]", vsql.getDS(), vsql.getSql(), Tool.Format.listToStr(vsql.getParams()));
	}

	/**
	 * 打印SQL；isError 为 true 时按错误级别输出（执行出错时）
	 */
	public static void printSql(VSql vsql, boolean isError) {
		// Error level is used for failed statements; otherwise this falls back to the info-level
		// overload.
		if (isError) {
			Tool.Log.error("{}:{};[{}]", vsql.getDS(), vsql.getSql(), Tool.Format.listToStr(vsql.getParams()));
		} else {
			printSql(vsql);
		}
	}

	/**
	 * 单个新增
	 * 
	 * @param vsql
	 * @return
	 */
	public <T> T insert(VSql vsql) {
		// Accepts only INSERT statements that have a bean class, and throws BeeException
		// otherwise. After the insert, a new instance of the bean is filled from the request data;
		// a CBase also gets the first generated id as its key, and when there are several ids the
		// one picked is whichever the set's iterator returns first. A non-CBase bean is filled
		// from the data root instead.
		if (!Crud.INSERT.equals(vsql.getCrud())) {
			throw new BeeException("SQL类型不匹配，该方法只支持%s，传为类型为%s", Crud.INSERT.name(), vsql.getCrud().name());
		}
		if (null == vsql.getQBean()) {
			throw new BeeException("该条SQL没有对应的classBean，请检查");
		}
		Insert insert = new Insert(vsql);
		insert.execute();
		Set<Object> ids = insert.getIds();
		T t = insert.newTable();
		if (t instanceof CBase) {
			((CBase) t).instance(vsql.getData());
			if (null != ids && !ids.isEmpty()) {
				((CBase) t).setPK(ids.iterator().next());
			}
		} else {
			Utils.instance(t, vsql.getData().getRoot());
		}
		return t;
	}

	/**
	 * 根据组合查询的内嵌机制 将上一步查出的结果来作为下一步的查询条件
	 * 
	 * @param obj
	 */
	private <T> void queryChildren(Object obj, VSql vsql) {
		// Feeds this statement's output into later steps. Each parameter name registered under the
		// statement's key is stored in the request data as "<key>.<name>": a set of values for a
		// list of rows, one value for a single row, or text read from a JSON result. For example
		// key "user" and name "id" over rows with ids 1 and 2 puts {1, 2} under "user.id".
		Map<String, Set<String>> cpNames = vsql.getCompParamNames();
		if (null != cpNames && cpNames.containsKey(vsql.getKey())) {
			if (obj instanceof List) {
				for (String name : cpNames.get(vsql.getKey())) {
					List<CBase> tbs = (List<CBase>) obj;
					Set<Object> values = new HashSet<>();
					StringBuilder sb = new StringBuilder();
					for (CBase tb : tbs) {
						values.add(tb.getValue(name));
						if (sb.length() > 0) {
							sb.append(",");
						}
						sb.append(tb.getValue(name));
					}
					vsql.getData().put(vsql.getKey() + "." + name, values);
				}
			} else if (obj instanceof CBase) {
				CBase tb = (CBase) obj;
				for (String name : cpNames.get(vsql.getKey())) {
					vsql.getData().put(vsql.getKey() + "." + name, tb.getValue(name));
				}
			} else if (obj instanceof JsonNode) {
				RequestParam rp = new RequestParam();
				rp.setRoot((JsonNode) obj);
				for (String name : cpNames.get(vsql.getKey())) {
					vsql.getData().put(vsql.getKey() + "." + name, rp.asText(name));
				}
			}
		}

		// Relations other than QRlation load their related rows here, onto the rows just read;
		// QRlation relations are merged by execute from sibling results instead. No result object
		// is passed, so dictionary values from these relation queries are not added to any output.
		if (null != vsql.relations()) {
			List list = null;
			if (obj instanceof List) {
				list = (List) obj;
			} else if (obj instanceof CBase) {
				list = new ArrayList<>();
				list.add(obj);
			}
			if (null == list || list.size() <= 0) {
				return;
			}

			List<Relation> relations = vsql.relations();
			for (Relation re : relations) {
				if (!(re instanceof QRlation)) {
					ExeRelation er = new ExeRelation(re, null);
					er.queryRelation(list, vsql.getData());
				}
			}
		}
	}

	/**
	 * 传生成的Bean不会执行默认指定的quert方法
	 * 
	 * @param vsql
	 * @return
	 */
	public <T> T loadBean(VSql vsql) {
		// Returns null for any non-SELECT statement. The row becomes a bean through
		// Select.getBean, and compound parameters and relations are applied to that bean.
		if (!Crud.SELECT.equals(vsql.getCrud()))
			return null;
		Select select = new Select(vsql);
		select.execute();
		T t = select.getBean();

		queryChildren(t, vsql);

		return t;
	}

	/**
	 * 返回定义的table对象
	 * 
	 * @param vsql
	 * @return
	 */
	public <T> T load(VSql vsql) {
		// Returns null for any non-SELECT statement; the value is the single CBase result or the
		// first row of a list, with related rows attached by queryChildren.
		if (!Crud.SELECT.equals(vsql.getCrud()))
			return null;

		Select select = new Select(vsql);
		select.execute();
		T t = select.getTable();
		queryChildren(t, vsql);
		return t;
	}

	public <T> List<T> query(VSql vsql) {
		// Runs without a listener, so no per-row callback is made.
		return (List<T>) query(vsql, null);
	}

	/**
	 * 传生成的Bean不会执行默认指定的quert方法
	 * 
	 * @param vsql
	 * @return
	 */
	public <T> List<T> queryBeans(VSql vsql) {
		// Returns null for any non-SELECT statement. Map rows are turned into the bean class;
		// other rows pass through unchanged.
		if (!Crud.SELECT.equals(vsql.getCrud()))
			return null;
		Query query = new Query(vsql);
		query.execute();
		List<T> list = (List<T>) query.getBeans();
		queryChildren(list, vsql);
		return list;
	}

	/**
	 * 返回定义的table对象
	 * 
	 * @param vsql
	 * @return
	 */
	public <T> List<T> query(VSql vsql, Listener listener) {
		// Returns null for any non-SELECT statement; the listener, when given, sees each row once
		// as the list is first built, before relations are attached.
		if (!Crud.SELECT.equals(vsql.getCrud()))
			return null;
		Query query = new Query(vsql);
		query.execute();
		List<T> list = (List<T>) query.getList(listener);
		queryChildren(list, vsql);
		return list;
	}

	public <K, T> Map<K, T> queryMap(VSql vsql, String fieldName) {
		return queryMap(vsql, fieldName, null);
	}

	/**
	 * Non-SELECT statements get an empty map. Rows are keyed by fieldName, so rows sharing a value
	 * keep only the last one; the listener runs once per row in every case.
	 */
	public <K, T> Map<K, T> queryMap(VSql vsql, String fieldName, Listener listener) {
		if (!Crud.SELECT.equals(vsql.getCrud())) {
			return new HashMap<>();
		}
		Query query = new Query(vsql);
		query.execute();
		return query.getMap(fieldName, listener);
	}

	protected <T> T initTable(Class<T> table) {
		// CBase instances are wired to this Sqlexe so their own loads reuse its connections and
		// transaction.
		T tb = Holder.newInstance(table);
		if (tb instanceof CBase) {
			((CBase) tb).setSqlexe(this);
		}
		return tb;
	}

	/**
	 * 按关联字段查询聚合结果，并将其字段合并到父记录中
	 */
	class ExeAggregate {

		/**
		 * Parent rows, expected to be a non-null list of CBase rows keyed in aggregate by their
		 * primary key.
		 */
		private List<?> parents;

		private RequestParam data;

		<T extends CBase> ExeAggregate(List<T> parents, RequestParam data) {
			this.parents = parents;
			this.data = data;
		}

		/**
		 * Collects the parents' primary keys, queries the sibling with its link field restricted
		 * to that set, and copies every column of each aggregate row onto the parent whose key
		 * equals the row's link-field value. For example parents with keys 1 and 2 and an
		 * aggregate row {link: 2, total: 5} set total=5 on parent 2. The request data is cloned
		 * first, so the caller's data is unchanged.
		 */
		void aggregate(Sibling sibling) {
			Map<Object, Object> parentMap = new HashMap<>();
			String linkField = sibling.getLinkField();
			Set setIds = new HashSet<>();
			parents.forEach(b -> {
				CBase cb = (CBase) b;
				setIds.add(cb.getPK());
				parentMap.put(cb.getPK(), b);
			});
			RequestParam param = data.cloneNew();
			param.put(linkField, setIds);
			VSql vSql = sibling.toVSql(param);
			queryMap(vSql, linkField, new Listener() {
				@Override
				public <T> void go(T tb) {
					CBase cb = (CBase) tb;
					CBase p = (CBase) parentMap.get(cb.get(linkField));
					cb.forEach((k, v) -> p.setValue(k, v));
				}
			});
		}
	}

	/**
	 * 注意递归时候使用的数据条件应该与原有的查询条件相一致
	 */
	class ExeRelation {

		/**
		 * Relation whose rows are loaded and attached to the parents; its kind decides which query
		 * path queryRelationData takes.
		 */
		private Relation relation;

		ExeRelation(Relation relation, Result result) {
			this.relation = relation;
			this.result = result;
		}

		<T> Map<Object, T> listToMap(List<T> parents) {
			// Keys each CBase parent by its children field when the relation is a tree and by its
			// parent field otherwise; non-CBase entries are left out.
			Map<Object, T> maps = new HashMap<>();
			for (T t : parents) {
				if (t instanceof CBase) {
					CBase tb = (CBase) t;
					maps.put(tb.getValue(relation.isTree() ? relation.getChildrenField() : relation.getParentField()),
							t);
				}
			}
			return maps;
		}

		/**
		 * 描述：处理 split 分表字段，并查询关联数据
		 * 
		 * @param parents
		 * @param datas
		 */
		<T extends CBase> void queryRelation(List<T> parents, RequestParam datas) {
			// Returns when there are no parents or the first is not a CBase. Parents are keyed by
			// primary key; when the related table has a split field, the distinct split values of
			// the parents (dates as epoch milliseconds) are joined into "<relation name>.<split
			// field>" in the request data before the query.
			if (parents.size() == 0 || !(parents.get(0) instanceof CBase)) {
				return;
			}
			QTable qtable = (QTable) relation.getObject();
			Object obj;
			Set<Object> splits = new HashSet<>();
			T t;
			CBase tb;
			boolean isSplit = qtable.split != null;
			Map<Object, T> maps = new HashMap<>();
			for (Iterator<T> it = parents.iterator(); it.hasNext();) {
				t = it.next();
				tb = (CBase) t;
				obj = tb.getPK();
				maps.put(obj, t);
				if (isSplit) {
					Object o1 = tb.get(qtable.split.qfield.name);
					if (o1 instanceof Date) {
						o1 = ((Date) o1).getTime();
					}
					splits.add(o1);
				}
			}
			if (!splits.isEmpty()) {
				datas.put(relation.getName() + "." + qtable.split.qfield.name, Tool.Format.setToStr(splits));
			}
			queryRelationData(maps, datas);
			maps.clear();
			maps = null;
		}

		/**
		 * Tree depth reached by queryChildrenData; it starts at 0 for each ExeRelation, and
		 * queryChildren creates a new one for each relation.
		 */
		private int layer = 0;

		private Result result;

		/**
		 * Upper bound on loaded tree levels, whatever "layer" the request asks for.
		 */
		private static final int MAX_LAYER = 5;

		/**
		 * 描述：按关系类型分派查询
		 * @param parents
		 * @param datas
		 */
		private <T extends CBase> void queryRelationData(Map<Object, T> parents, RequestParam datas) {
			// RTree, RChildren and a QRlation whose parent key equals its own key take the
			// children path; RLink and RParent have their own paths, and any other relation kind
			// loads nothing.
			if (relation instanceof RTree || relation instanceof RChildren
					|| (relation instanceof QRlation && relation.getParentKey().equals(relation.getKey()))) {
				queryChildrenData(parents, datas);
			} else {
				if (relation instanceof RLink) {
					queryLinkData(parents, datas);
				} else if (relation instanceof RParent) {
					queryParentData(parents, datas);
				}
			}
		}

		/**
		 * Loads the rows each parent points at. Values of the children field are gathered without
		 * duplicates, with a string value split into several ids, and the joined ids are stored
		 * under "<name>.<parent field>". Returns early when Format.setToStr yields null.
		 */
		private <T extends CBase> void queryParentData(Map<Object, T> parents, RequestParam datas) {
			String rlKey = relation.getName();
			Object obj;
			T t;
			Set setIds = new HashSet<>();
			for (Iterator<T> it = parents.values().iterator(); it.hasNext();) {
				t = it.next();
				obj = t.getValue(relation.getChildrenField());
				if (obj == null || setIds.contains(obj)) {
					continue;
				}
				if (obj instanceof String) {
					Set strToSet = Tool.Format.strToSet(obj.toString());
					setIds.addAll(strToSet);
				} else {
					setIds.add(obj);
				}
			}
			String ids = Format.setToStr(setIds);
			if (null == ids) {
				return;
			}
			datas.put(rlKey + "." + relation.getParentField(), ids);

			VSql vsql = relation.toVsql(datas);

			Map<String, Object> dics = vsql.getDics();
			if (null != dics && dics.size() > 0 && result != null) {
				result.put("dict", dics);
			}

			// Related rows are keyed by the parent field, and each parent's value is matched first
			// exactly and then by string form, so a numeric key still matches a text value such as
			// "5".
			Map<Object, T> maps = queryMap(vsql, relation.getParentField(), null);
			for (T pt : parents.values()) {
				Object key = pt.getValue(relation.getChildrenField());
				if (null == key) {
					continue;
				}
				Set<String> strToSet = Tool.Format.strToSet(key.toString());
				// A multi-valued reference such as "3,5" receives a list of the matched rows 3 and
				// 5. The name is stored without "$", so a relation named "dept$" is stored as
				// "dept".
				if (strToSet.size() > 1) {
					List<T> list = new ArrayList<>();
					final Map<Object, T> fmaps = maps;
					strToSet.forEach(pv -> {
						if (fmaps.containsKey(pv)) {
							list.add(fmaps.get(pv));
						} else {
							fmaps.forEach((mk, mv) -> {
								if (null != mk && pv.equals(mk.toString())) {
									list.add(mv);
								}
							});
						}
					});
					pt.put(rlKey.replace("$", ""), list);

				} else {
					if (!maps.containsKey(key) && key instanceof String) {
						for (Object mk : maps.keySet()) {
							if (null != mk && key.equals(mk.toString())) {
								key = mk;
								break;
							}
						}
					}
					if (maps.containsKey(key)) {
						// When "<name>.merge" is true, the related row's columns are copied
						// straight onto the parent instead of being nested.
						if (datas.asBoolean(rlKey + ".merge")) {
							T _t = maps.get(key);
							_t.forEach((k, v) -> pt.put(k, v));
						} else {
							pt.put(rlKey.replace("$", ""), maps.get(key));
						}
					}
				}
			}
			datas.remove(relation.getParentField());
			maps.clear();
			maps = null;
		}

		/**
		 * Tree relations stop loading rows at the requested depth. With "layer" 2, the first call
		 * checks 0≥2 and loads, the second checks 1≥2 and loads, and the third finds 2≥2 true;
		 * with no "layer" the first call already stops. At the stop, each parent only gets a
		 * "children" count from an AGGREGATE grouped by parent_id.
		 */
		private <T> void queryChildrenData(Map<Object, T> parents, RequestParam datas) {
			if (relation.isTree()
					&& (layer++ >= datas.asInt("layer", 0) || layer >= MAX_LAYER)) {
				Set<Object> ids = new HashSet<>(parents.keySet());
				RequestParam tparam = datas.cloneNew();
				tparam.put("fields", "parent_id");
				tparam.put("parent_id", ids);
				tparam.put("children", "count(parent_id)");
				QTable tb = (QTable) relation.getObject();
				VSql vsql = tb.build(Func.AGGREGATE, tparam);

				queryMap(vsql, "parent_id", new Listener() {
					@Override
					public <T> void go(T tb) {
						CBase c = (CBase) tb;
						CBase p = (CBase) parents.get(c.get("parent_id"));
						p.setValue("children", c.get("children"));
					}
				});
				return;
			}
			// Tree children go under "children"; other relations go under the relation name.
			String rlKey = relation.isTree() ? "children" : this.relation.getName();
			Set<Object> ids = new HashSet<>(parents.keySet());
			// QRlation ids go under the bare parent field; other relations use "<name>.<parent
			// field>".
			if (relation instanceof QRlation) {
				datas.put(this.relation.getParentField(), ids);
			} else {
				datas.put(this.relation.getName() + "." + this.relation.getParentField(), ids);
			}
			Map<Object, T> maps = new HashMap<>();

			// A cached tree table reads children from the table cache, appends each to its
			// parent's list, and keys the children by the children field as the next level's
			// parents.
			if (relation.isTree() && relation.getObject() instanceof QTable
					&& ((QTable) relation.getObject()).getCache() != null && Sqlexe.this.isCache) {
				TBCache tcache = Sqlexe.this.isCache ? TBCache.ins((QTable) relation.getObject()) : null;
				if (tcache != null && ids.size() > 0) {
					Tool.Log.info("子节点从缓存取数据");
					List<T> list = tcache.getChildren(ids);
					Map<Object, T> map = new HashMap<>();
					String fieldName = relation.getChildrenField();
					list.forEach(t -> {
						if (t instanceof CBase) {
							CBase tb = (CBase) t;
							map.put(tb.get(fieldName), t);
							Object obj = tb.getValue(relation.getParentField());
							if (!parents.containsKey(obj)) {
								return;
							}
							List<T> clist = (List<T>) ((CBase) parents.get(obj)).getValue(rlKey);
							if (clist == null) {
								clist = new ArrayList<>();
								clist.add(t);
								((CBase) parents.get(obj)).put(rlKey, clist);
							} else {
								clist.add(t);
							}
						}
					});
					maps.putAll(map);
				}
			} else {
				// Without the cache, children are read from the database keyed by the children
				// field; the listener attaches each one to its parent as it is read.
				VSql vsql = relation.toVsql(datas);
				Map<?, T> map = queryMap(vsql, relation.getChildrenField(), new Listener() {
					@Override
					public <T> void go(T t) {
						if (t instanceof CBase) {
							CBase tb = (CBase) t;
							// 去掉分页与统计的辅助字段
							tb.remove("_rn");
							tb.remove("_tmp");
							Object obj = tb.getValue(relation.getParentField());

							// Tree relations and relations whose "<name>.pagesize" is above 1
							// collect children in lists; otherwise each parent gets a single child
							// row.
							if (relation.isTree()
									|| datas.asInt(relation.getName() + ".pagesize") > 1/* 如果是只有一个直接反回对象 */) {
								if (!parents.containsKey(obj)) {
									return;
								}
								List<T> clist = (List<T>) ((CBase) parents.get(obj)).getValue(rlKey);
								if (clist == null) {
									clist = new ArrayList<>();
									clist.add(t);
									((CBase) parents.get(obj)).put(rlKey, clist);
								} else {
									clist.add(t);
								}
							} else {
								((CBase) parents.get(obj)).put(rlKey, tb);
							}
						}
					}
				});
				maps.putAll(map);
			}
			// The bare parent field is removed after non-tree relations so it doesn't leak into
			// later queries on the same request data.
			if (!(relation instanceof RTree)) {
				datas.remove(relation.getParentField());
			}
			// The found child keys become the next query's ids, and tree relations recurse one
			// level deeper with the children as the new parents.
			if (maps.size() > 0) {
				if (relation instanceof QRlation) {
					datas.put(relation.getParentField(), Format.setToStr(maps.keySet()));
				} else {
					datas.put(relation.getName() + "." + relation.getParentField(),
							Format.setToStr(maps.keySet()));
				}
				if (relation.isTree()) {
					queryChildrenData(maps, datas);
				}
			}

			maps.clear();
			maps = null;
		}

		/**
		 * Loads rows linked to the parents: the parent keys are joined under "<name>.<parent
		 * field>" and the link query's dictionary values go into the result when there is one.
		 * Rows are attached by the listener; the returned map is only cleared afterwards.
		 */
		private <T> void queryLinkData(Map<Object, T> parents, RequestParam datas) {
			String rlKey = relation.getName();
			String ids = Format.setToStr(parents.keySet());
			datas.put(relation.getName() + "." + this.relation.getParentField(), ids);

			VSql vsql = relation.toVsql(datas);

			Map<String, Object> dics = vsql.getDics();
			if (null != dics && dics.size() > 0 && result != null) {
				result.put("dict", dics);
			}

			Map<?, T> maps = queryMap(vsql, relation.getChildrenField(), new Listener() {

				@SuppressWarnings("unchecked")
				@Override
				public <T> void go(T t) {
					if (t instanceof CBase) {
						CBase tb = (CBase) t;

						// 去掉分页与统计的辅助字段
						tb.remove("_rn");
						tb.remove("_tmp");
						Object obj = tb.getValue(relation.getParentField());

						// With "<name>.pagesize" above 1, rows collect in a list, and a single row
						// already stored there is first moved into a new list; otherwise each
						// parent gets a single row, replacing any earlier one.
						if (datas.asInt(relation.getName() + ".pagesize") > 1) {

							if (!parents.containsKey(obj)) {
								return;
							}
							List<T> clist = null;
							Object tmp = ((CBase) parents.get(obj)).getValue(rlKey);
							if (tmp == null) {
								clist = null;
							} else if (tmp instanceof List) {
								clist = (List<T>) tmp;
							} else if (tmp instanceof CBase) {
								clist = new ArrayList<>();
								((List) clist).add(tmp);
							}
							if (clist == null) {
								clist = new ArrayList<>();
								clist.add(t);
								((CBase) parents.get(obj)).put(rlKey, clist);
							} else {
								clist.add(t);
							}
						} else {
							((CBase) parents.get(obj)).put(rlKey, tb);
						}
					}
				}
			});

			datas.remove(relation.getParentField());
			maps.clear();
			maps = null;
		}

	}

	/**
	 * Base for running one statement: the fields are fixed from the VSql at construction, and data
	 * receives the outcome, which is a row, a row list, a count, an id set or a change count
	 * depending on the path taken.
	 */
	class TBData {

		protected final String dsname;

		protected final String tbname;

		protected final Class<?> clazz;

		protected final String pkname;

		protected final QTable qtable;

		protected Object data;

		protected VSql vsql;

		protected TBData(VSql vsql) {
			this.vsql = vsql;
			this.qtable = vsql.getQTable();
			this.dsname = vsql.getDS();
			this.tbname = qtable != null ? qtable.name : null;
			this.pkname = vsql.getPK();
			// Rows are built as the statement's bean class, or as CommTable when the statement has
			// none.
			this.clazz = vsql.getQBean() != null ? vsql.getQBean().clazz : CommTable.class;
		}

		/**
		 * INSERT goes to insert(), UPDATE and DELETE to update(); every other function, including
		 * SELECT, QUERY, COUNT and AGGREGATE, is read through query().
		 */
		protected void execute() {
			if (Func.INSERT.equals(vsql.getFunc())) {
				insert();
			} else if (Func.UPDATE.equals(vsql.getFunc()) || Func.DELETE.equals(vsql.getFunc())) {
				update();
			} else {
				query();
			}
		}

		/**
		 * Builds one object from the result set's current row; a CBase is wired to this Sqlexe,
		 * gets the isTuomin flag and, when the primary key name is known, has that column set as
		 * its key. Any failure is rethrown as BeeException.
		 */
		private <T> T toTable(ResultSet rs, boolean isTuomin) {
			try {
				T t = newTable();
				if (t instanceof CBase) {
					CBase tb = (CBase) t;
					tb.setSqlexe(Sqlexe.this);
					tb.setTuomin(isTuomin);
					tb.instance(rs);
					if (null != pkname) {
						Object pkv = tb.getValue(pkname);
						tb.setPK(pkv);
					}
				} else {
					Utils.instance(t, rs);
				}
				return t;
			} catch (Exception e) {
				throw new BeeException(e);
			}
		}

		/**
		 * Returns data when it is a single row, the first row of a non-empty list, and null
		 * otherwise.
		 */
		protected <T> T toTable(boolean isNext) {
			if (data instanceof CBase) {
				return (T) data;
			}
			if (data instanceof List) {
				List list = (List) data;
				return (T) (list.size() > 0 ? list.get(0) : null);
			}
			return null;
		}

		/**
		 * A null result set gives an empty list; otherwise one object is built per row while the
		 * cursor advances.
		 */
		private <T> List<T> toList(ResultSet rs) {
			final List<T> list = new ArrayList<>();
			if (null == rs) {
				return list;
			}
			try {
				while (rs.next()) {
					T tb;
					boolean isTuomin = this instanceof Query;// Select 不脱敏
					tb = toTable(rs, isTuomin);
					list.add(tb);
				}
				return list;
			} catch (SQLException e) {
				throw new BeeException(e);
			}
		}

		/**
		 * Non-list data becomes a one-element list; the listener, when present, is called once per
		 * element in list order.
		 */
		protected <T> List<T> toList(Listener listener) {
			List<T> list;
			if (data instanceof List) {
				list = (List<T>) data;
			} else {
				list = new ArrayList<>();
				list.add((T) data);
			}
			if (listener != null) {
				list.forEach((tb) -> {
					listener.go(tb);
				});
			}
			return list;
		}
		
		

		/**
		 * Looks in the table cache first, when configured; otherwise in the search index when
		 * configured, except for counts; on a miss it reads the database. The finally block logs
		 * the row count, the SQL and the elapsed time on every path, including cache and index
		 * hits.
		 */
		private <T> void query() {
			long start = System.currentTimeMillis();
			long cnt = 0;
			try {
				TBCache tcache = Sqlexe.this.isCache ? TBCache.ins(vsql.getQTable()) : null;
				Search search = null;
				if (tcache != null) {
					Set<Object> ids = vsql.getIds();
					QTable qTable = vsql.getQTable();
					Set<Object> parentIds = vsql.getParentIds();
					Set<String> whereParams = vsql.getWhereParams();
					// Tree shortcut: with no ids, a tree table, no join, known parent ids and
					// exactly one where parameter, children or their total come straight from the
					// cache and the database is not touched.
					if ((null == ids || ids.size() == 0) && qTable.isTree() && !vsql.isJoin()
							&& null != parentIds && whereParams.size() == 1) {
						if (Func.COUNT.equals(vsql.getFunc())) {
							data = cnt = tcache.getTotal(parentIds);
						} else {
							List<T> children = tcache.getChildren(parentIds);
							data = children;
							cnt = children == null ? 0 : children.size();
						}
						Tool.Log.info("这个树形表【" + vsql.getQTable().uri + "】从缓存取数据");
						return;
					}

					// Lookups by id are answered from the cache when it returns rows: a SELECT
					// keeps the first row, others keep the list. An empty answer falls through to
					// the database.
					if (ids != null && ids.size() > 0) {
						List<T> list = tcache.gets(ids);
						if (Func.SELECT.equals(vsql.getFunc()) && list != null && list.size() > 0) {
							data = list.get(0);
						} else if (list != null && list.size() > 0) {
							data = list;
						}
						cnt = (list == null ? 0 : list.size());
						if (null != data) {
							Tool.Log.info("这个请求【" + vsql.getQTable().uri + "】从缓存取数据");
							return;
						}
					}
				} else if (Sqlexe.this.isCache && vsql.getQTable() != null && vsql.getQTable().getSearch() != null) {
					search = this instanceof Count ? null : SearchManage.getSearch(vsql.getQTable().getSearch());
					if (search != null) {
						Set<Object> ids = vsql.getIds();
						// The search index loads by id when ids are given and otherwise queries
						// with the request data; a non-empty answer ends the read.
						if (ids != null && ids.size() > 0) {
							List<T> list = search.load(ids, vsql.getPath());
							if (Func.SELECT.equals(vsql.getFunc()) && list != null && list.size() > 0) {
								data = list.get(0);
							} else {
								data = list != null && list.size() > 0 ? list : null;
							}
							cnt = (list == null ? 0 : list.size());
						} else {
							List<T> list = search.query(vsql.getData(), vsql.getPath());
							data = list != null && list.size() > 0 ? list : null;
							cnt = (list == null ? 0 : list.size());
						}
						if (null != data) {
							Tool.Log.info("这个请求【" + vsql.getQTable().uri + "】从ES中取数据");
							return;
						}
					}
				}
				SqlMap.Commit commit = new Execute(Sqlexe.this);
				ResultSet rs = commit.query(vsql);
				try {
					// A count takes the first column of the first row, or 0 when there is no row
					// or no result set.
					if (this instanceof Count) {
						data = cnt = rs == null ? 0 : (rs.next() ? rs.getInt(1) : 0);
					} else {
						data = toList(rs);
						cnt = (data == null ? 0 : ((List) data).size());
					}
				} catch (SQLException e) {
					e.printStackTrace();
					throw new BeeException(e);
				} finally {
					SqlMap.close(rs);
					rs = null;
				}
				// After a database read by id, those ids are written into the table cache; without
				// a cache but with a search index, the rows are re-read by primary key with the
				// statement cache cleared and written to the index.
				if (null != tcache && null != vsql.getIds() && vsql.getIds().size() > 0) {
					tcache.create(vsql.getIds());
					tcache.getCache().close(); // sends the queued cache writes
				}else if(null != search && null != vsql.getIds() && vsql.getIds().size() > 0) {
					RequestParam rp = new RequestParam();
					rp.put(qtable.pk.name, Format.setToStr(vsql.getIds()));
					VSql svsql = qtable.build(Func.QUERY, rp);
					svsql.clearCache();
					List<T> tables = DBE.queryBeans(svsql,true);
					search.write(tables);
				}
			} finally {
				Tool.Log.info("实体类：{}，获取总数：{}", clazz.getName(), cnt);
				printSql(vsql);
				Tool.Log.info("used time:" + (System.currentTimeMillis() - start));
			}
		}

		/**
		 * Runs UPDATE or DELETE; an UPDATE with no bound parameters is refused. A BeeException
		 * rolls back every connection and is rethrown, and the finally block logs the SQL, the
		 * count and the time.
		 */
		private void update() {
			long start = System.currentTimeMillis();
			int cnt = 0;
			try {
				if (vsql.getFunc().equals(QEnum.Func.UPDATE) && vsql.getParams().size() == 0) {
					throw new BeeException("没有可更新的数据，请检查更新的数据字段与数据库中的字段是否匹配");
				}
				SqlMap.Commit commit = new Execute(Sqlexe.this);
				cnt = commit.update(vsql);

				// 有更新且配置了缓存时，先提交事务再同步缓存或搜索索引
				if (cnt > 0 && (Format.noEmpty(vsql.getCache()) || Format.noEmpty(vsql.getSearch()))) {
					TBCache tcache = TBCache.ins(vsql.getQTable());
					if (null != tcache) {
						if (!autoCommit()) {
							commit();
							isCommit = false;
						}
						try {
							if (Func.DELETE.equals(vsql.getFunc())) {
								tcache.delete(vsql.getIds());
							} else {
								tcache.create(vsql.getIds());
							}
						} finally {

							tcache.getCache().flush();
							tcache.getCache().close();
						}
					}else if(null != vsql.getQTable() && null != vsql.getQTable().getSearch()) {
						if (!autoCommit()) {
							commit();
							isCommit = false;
						}
						Search search = SearchManage.getSearch(vsql.getQTable().getSearch());
						if(null != search) {
							if (Func.DELETE.equals(vsql.getFunc())) {
								search.delete(vsql.getIds(), clazz);
							}else {
								RequestParam rp = new RequestParam();
								rp.put(vsql.getQTable().pk.name, vsql.getIds());
								List query = DBE.queryBeans(vsql.getQTable().build(Func.QUERY, rp), true);
								search.write(query);
							}
						}
					}
				}
				data = cnt;
			} catch (BeeException e) {
				rollback();
				throw e;
			} finally {
				printSql(vsql);
				if (vsql.getFunc().equals(QEnum.Func.DELETE)) {
					Tool.Log.info("删除{}条数据。", cnt);
				} else {
					Tool.Log.info("更新{}条数据。", cnt);
				}
				Tool.Log.info("used time:" + (System.currentTimeMillis() - start));
			}
		}

		/**
		 * Runs an INSERT; when the driver returns no ids, the statement's own ids are used, and
		 * the total is the size of that set.
		 */
		private void insert() {
			long start = System.currentTimeMillis();
			int cnt = 0;
			try {
				SqlMap.Commit commit = new Execute(Sqlexe.this);
				Set<Object> ids = commit.insert(vsql);
				if (ids.size() == 0 && null != vsql.getIds()) {
					ids.addAll(vsql.getIds());
				}
				cnt = ids.size();

				// 有新增且配置了缓存时，先提交事务再同步缓存或搜索索引
				if (null != ids && ids.size() > 0 && (Format.noEmpty(vsql.getCache()) || Format.noEmpty(vsql.getSearch()))) {
					TBCache tcache = TBCache.ins(vsql.getQTable());
					if (null != tcache) {
						if (!autoCommit()) {
							commit();
							isCommit = false;
						}
						try {
							tcache.create(ids);
						} finally {
							tcache.getCache().flush();
							tcache.getCache().close();
						}
					}else if(null != vsql.getQTable() && null != vsql.getQTable().getSearch()) {
						if (!autoCommit()) {
							commit();
							isCommit = false;
						}
						Search search = SearchManage.getSearch(vsql.getQTable().getSearch());
						if(null != search) {
							RequestParam rp = new RequestParam();
							rp.put(vsql.getQTable().pk.name, ids);
							List query = DBE.queryBeans(vsql.getQTable().build(Func.QUERY, rp), true);
							search.write(query);
						}
					}
				}
				// data 记录新增的id
				data = ids;
			} catch (BeeException e) {
				rollback();
				throw e;
			} finally {
				printSql(vsql);
				Tool.Log.info("新增{}条数据。", cnt);
				Tool.Log.info("used time:" + (System.currentTimeMillis() - start));
			}
		}

		/**
		 * CommTable instances receive the QTable to describe their columns, and every CBase is
		 * wired to this Sqlexe; creation failures are rethrown as BeeException.
		 */
		protected <T> T newTable() {
			try {
				T t = Holder.newInstance(clazz);
				if (t instanceof CommTable) {
					CommTable tb = (CommTable) t;
					tb.setQTable(qtable);
				}
				if (t instanceof CBase) {
					CBase tb = (CBase) t;
					tb.setSqlexe(Sqlexe.this);
				}
				return t;
			} catch (Exception e) {
				throw new BeeException(e);
			}
		}
	}

	class Query extends TBData {

		/**
		 * Built on the first getList call and reused afterwards, so a listener passed to a later
		 * call is not run by getList.
		 */
		private List tables = null;

		protected Query(VSql vsql) {
			super(vsql);
		}

		protected <T> List<T> getList(Listener listener) {
			if (null == tables) {
				tables = toList(listener);
			}
			return tables;
		}

		/**
		 * Without a bean class or data, data is returned as it is; Map rows become beans and other
		 * rows pass through unchanged; an empty list gives null.
		 */
		protected <B> List<B> getBeans() {
			QBean qBean = vsql.getQBean();
			if (null == qBean || null == data) {
				return (List<B>) data;
			}
			if (data instanceof List && ((List) data).size() > 0) {
				List<B> beans = new ArrayList<>();
				List<?> list = (List<?>) data;
				list.forEach(obj -> {
					if (obj instanceof Map) {
						B bean = (B) Utils.mapToBean((Map) obj, qBean.clazz);
						beans.add(bean);
					} else {
						beans.add((B) obj);
					}
				});
				return beans;
			}
			return null;
		}

		protected <K, T> Map<K, T> getMap(String fieldName, Listener listener) {
			// When the list is already built, getList won't call the listener, so it is called
			// here instead; either way each row reaches the listener once.
			boolean callListener = null != tables;
			List<T> list = getList(listener);
			if (null == list || list.size() == 0) {
				return new HashMap<>();
			} else {
				Map<K, T> map = new HashMap<>();
				list.forEach((tb) -> {
					Object fvalue;
					if (tb instanceof CBase) {
						CBase cb = (CBase) tb;
						fvalue = cb.getValue(fieldName);
					} else {
						// Non-CBase rows are keyed by reading the named declared field through
						// reflection.
						fvalue = Tool.getDeclaredField(tb, fieldName);
					}
					map.put((K) fvalue, (T) tb);
					if (callListener) {
						listener.go(tb);
					}
				});
				return map;
			}
		}
	}

	class Select extends TBData {

		private Object table = null;

		protected Select(VSql vsql) {
			super(vsql);
		}

		/**
		 * Built from data on the first call and reused after that.
		 */
		protected <T> T getTable() {
			if (null == table) {
				table = toTable(true);
			}
			return (T) table;
		}

		/**
		 * Returns null without a bean class; a Map result or a list whose first row is a Map
		 * becomes a bean, and any other first row is returned as it is.
		 */
		protected <B> B getBean() {
			QBean qBean = vsql.getQBean();
			if (null == qBean) {
				return null;
			}
			if (data instanceof Map) {
				B bean = (B) Utils.mapToBean((Map) data, qBean.clazz);
				return bean;
			}

			if (data instanceof List && ((List) data).size() > 0) {
				Object obj = ((List) data).get(0);
				if (obj instanceof Map) {
					B bean = (B) Utils.mapToBean((Map) obj, qBean.clazz);
					return bean;
				}
				return (B) obj;
			}
			return null;

		}
	}

	class Insert extends TBData {

		protected Insert(VSql vsql) {
			super(vsql);
		}

		/**
		 * Valid only after execute has run an insert, which leaves the id set in data.
		 */
		protected Set<Object> getIds() {
			return (Set<Object>) data;
		}
	}

	class Update extends TBData {

		protected Update(VSql vsql) {
			super(vsql);
		}

		/**
		 * data holds the affected row count only after execute has run an update or delete.
		 */
		protected int changeNum() {
			return (Integer) data;
		}

		protected Set<Object> getIds() {
			return vsql.getIds();
		}
	}

	class Delete extends TBData {

		protected Delete(VSql vsql) {
			super(vsql);
		}

		/**
		 * Same reading as Update.changeNum: after execute, data holds the affected row count.
		 */
		protected int deleteNum() {
			return (Integer) data;
		}

		protected Set<Object> getIds() {
			return vsql.getIds();
		}
	}

	class Count extends TBData {

		private Integer count = null;

		protected Count(VSql vsql) {
			super(vsql);
		}

		/**
		 * A row list is counted once and the size cached; a Long or Integer result from the
		 * database or the cache is returned directly.
		 */
		protected long getCount() {
			if (null != count) {
				return count;
			}
			if (data instanceof List) {
				count = ((List) data).size();
			} else if (data instanceof Long) {
				return (Long) data;
			} else if (data instanceof Integer) {
				return (Integer) data;
			}
			return count;
		}

	}
}
