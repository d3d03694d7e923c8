/*
 * Implements the Sql data-access interface as a thin front that turns each call into a VSql and
 * hands it to one Sqlexe, which holds the cache, auto-commit and transaction state. Statements
 * come from a DBE.Param, from a ready VSql, or from an entity class plus RequestParam, whose
 * QTable builds the statement for the chosen function. load and query on a VSql or DBE.Param
 * return null unless its crud is SELECT. Inserts copy generated keys back onto the entities.
 * Operator carries one call's path, table metadata and function into the processor lookup of
 * SqlmapFactory.
 */
package bee.cloud.engine.db;

import bee.cloud.core.Bee;
import bee.cloud.core.db.DBE;
import bee.cloud.core.db.Holder;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.Listener;
import bee.cloud.core.db.work.Sql;
import bee.cloud.core.db.work.VSql;
import bee.cloud.core.err.DBException;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.pool.Pools;
import bee.cloud.engine.db.relation.TableItem;
import bee.cloud.engine.db.relation.Tables;
import bee.cloud.engine.util.Result;
import bee.tool.Tool;
import bee.tool.err.BeeException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据库访问类
 * 
 */
public class SqlMap implements Sql {

	/**
	 * All cache, auto-commit and transaction state sits in this Sqlexe, so flush() drops the cache
	 * by swapping in a new instance that keeps the same settings.
	 */
	private Sqlexe sqlexe = new Sqlexe(this);

	/**
	 * Instances come only from initialize or initializeNoCache, so each one starts with its commit
	 * mode set explicitly.
	 */
	private SqlMap() {
	}

	/** 初始化为默认模式 */
	protected static Sql initialize() {
		SqlMap sql = new SqlMap();
		// Default mode keeps Sqlexe's own cache setting and turns auto-commit off, so committing
		// is left to commit or flush.
		sql.sqlexe.setAutoCommit(false);
		return sql;
	}

	/** 初始化为无缓存模式 */
	protected static Sql initializeNoCache() {
		SqlMap sql = new SqlMap();
		// No-cache mode also turns auto-commit on.
		sql.sqlexe.setCache(false);
		sql.sqlexe.setAutoCommit(true);
		return sql;
	}

	@Override
	public void setCache(boolean isCache) {
		this.sqlexe.setCache(isCache);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) {
		this.sqlexe.setAutoCommit(autoCommit);
	}

	@Override
	public void setTransaction(int transaction) {
		this.sqlexe.setTransaction(transaction);
	}

	@Override
	public boolean isCache() {
		return this.sqlexe.isCache;
	}

	@Override
	public boolean isAutoCommit() {
		return this.sqlexe.autoCommit;
	}

	@Override
	public int getTransaction() {
		return this.sqlexe.transaction;
	}

	/**
	 * 释放数据库查询结果, 关闭结果集及其Statement, 并通知连接池
	 * 
	 * @param rs
	 *            资源集
	 */
	public static void close(ResultSet rs) {
		// Any exception while closing is swallowed, so this never throws.
		try {
			// A null or already closed result set is skipped, so closing twice does nothing more.
			if (rs == null || rs.isClosed()) {
				return;
			}
			// The statement and connection are read before anything is closed, because JDBC no
			// longer hands them out from a closed result set. The pool is told by the connection's
			// hash code, and the connection itself stays open.
			Statement st = rs.getStatement();
			Connection conn = st.getConnection();
			Pools.used(conn.hashCode());
			rs.close();
			st.close();
			st = null;
		} catch (Exception e) {
		} finally {
			// Clears only the local parameter; the caller's reference is unchanged.
			rs = null;
		}
	}

	/** 清除所有缓存 */
	@Override
	public void flush() {
		// Pending work is committed and then released before the swap. The new Sqlexe takes over
		// the cache, auto-commit and transaction settings of the old one.
		Sqlexe old = this.sqlexe;
		boolean isCache = old.isCache;
		boolean autoCommit = old.autoCommit;
		int transaction = old.transaction;
		old.commit();
		old.recovery();
		this.sqlexe = new Sqlexe(this);
		this.sqlexe.setCache(isCache);
		this.sqlexe.setAutoCommit(autoCommit);
		this.sqlexe.setTransaction(transaction);
	}

	/** 提交 */
	@Override
	public void commit() {
		this.sqlexe.commit();
	}

	@Override
	public void recovery() {
		this.sqlexe.recovery();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> E load(DBE.Param param) {
		// Goes through load(VSql), so a non-SELECT param gives null.
		VSql vsql = param.toVSql();
		return (E) this.load(vsql);
	}

	@Override
	public VSql build(DBE.Param param) {
		VSql vsql = param.toVSql();
		return vsql;
	}

	@Override
	public <E extends CBase> VSql build(Class<E> clazz, QEnum.Func func, RequestParam rparam) {
		VSql vsql = Tables.getTableItem(clazz).qtable.build(func, rparam);
		return vsql;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> E load(VSql vsql) {
		// Any crud other than SELECT returns null and Sqlexe is not called.
		if (!Crud.SELECT.equals(vsql.getCrud())) {
			return null;
		}
		return this.sqlexe.load(vsql);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> E load(Class<E> clazz, RequestParam rparam) {
		// Builds a SELECT from the class's QTable and skips the crud check, since the function is
		// fixed here.
		VSql vsql = Tables.getTableItem(clazz).qtable.build(QEnum.Func.SELECT, rparam);
		return this.sqlexe.load(vsql);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> List<E> query(DBE.Param param) {
		VSql vsql = param.toVSql();
		List<E> list = (List<E>) this.query(vsql);
		return list;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> List<E> query(VSql vsql) {
		if (!Crud.SELECT.equals(vsql.getCrud())) {
			return null;
		}
		return (List<E>) this.sqlexe.query(vsql);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <E> List<E> query(Class<E> clazz, RequestParam rparam) {
		// Uses QEnum.Func.QUERY, where the class-based load uses SELECT.
		VSql vsql = Tables.getTableItem(clazz).qtable.build(QEnum.Func.QUERY, rparam);
		return this.sqlexe.query(vsql);
	}

	@Override
	public <K, E> Map<K, E> query(VSql vsql, String fieldName) {
		return this.query(vsql, fieldName, null);
	}

	@Override
	public <K, E> Map<K, E> query(VSql vsql, String fieldName, Listener listener) {
		if (!Crud.SELECT.equals(vsql.getCrud())) {
			return null;
		}
		return this.sqlexe.queryMap(vsql, fieldName, listener);
	}

	@Override
	public <E> E newTable(Class<E> clazz) {
		try {
			// Any failure while instantiating is wrapped in DBException.
			E tb = Holder.newInstance(clazz);
			return tb;
		} catch (Exception e) {
			throw new DBException(e);
		}
	}

	@Override
	public <E extends CBase> List<E> rsToList(ResultSet rs, Class<E> clazz) {
		return this.rsToList(rs, clazz, null);
	}

	@Override
	public <E extends CBase> List<E> rsToList(ResultSet rs, Class<E> clazz, Listener listener) {
		try {
			// beforeFirst rewinds so every row is read whatever the cursor position. JDBC throws
			// SQLException for a forward-only result set, which is rethrown as DBException.
			rs.beforeFirst();
			List<E> list = new ArrayList<E>();
			while (rs.next()) {
				E tb = this.rsToTable(rs, clazz);
				list.add(tb);
				// The listener sees each entity after it is in the list, so changes it makes show
				// in the returned list.
				if (listener != null) {
					listener.go(tb);
				}
			}
			return list;
		} catch (SQLException e) {
			throw new DBException(e);
		}
	}

	@Override
	public <E extends CBase> E rsToTable(ResultSet rs, Class<E> clazz) {
		E tb = this.newTable(clazz);
		// The entity fills itself from the row the cursor is on now; the cursor is not moved here.
		tb.instance(rs);
		return tb;
	}

	@Override
	public Result execute(VSql vsql) {
		Result result = new Result();
		this.sqlexe.execute(vsql, result);
		return result;
	}

	@Override
	public <E extends CBase> int delete(Class<E> tableClass, Object... pks) {
		TableItem ti = Tables.getTableItem(tableClass);
		if (ti == null || ti.qtable == null) {
			throw new BeeException("实体Bean（{}）无对应数据库表", tableClass.getName());
		}
		RequestParam rp = new RequestParam();
		// All keys are joined into one string under the primary-key column name, so a single
		// DELETE statement is built for all of them.
		rp.put(ti.qtable.pk().name, Tool.Format.arrToStr(pks));
		VSql vsql = ti.qtable.build(QEnum.Func.DELETE, rp);
		Result result = this.execute(vsql);
		return (int) result.get("total");
	}

	@Override
	public <E extends CBase> int delete(Class<E> tableClass, Set<?> pks) {
		TableItem ti = Tables.getTableItem(tableClass);
		if (ti == null || ti.qtable == null) {
			throw new BeeException("实体Bean（{}）无对应数据库表", tableClass.getName());
		}
		RequestParam rp = new RequestParam();
		// Same as the varargs delete, but keys come from a set, so duplicates are already gone.
		rp.put(ti.qtable.pk().name, Tool.Format.setToStr(pks));
		VSql vsql = ti.qtable.build(QEnum.Func.DELETE, rp);
		Result result = this.execute(vsql);
		return (int) result.get("total");
	}

	@Override
	public <E extends CBase> void insert(E t, String... fields) {
		RequestParam rp = t.toRequestParam(fields);
		VSql vsql = t.getQTable().build(QEnum.Func.INSERT, rp);
		Result result = this.sqlexe.execute(vsql);
		Object id = result.get("create_id");
		// The key is set only when the result holds a "create_id", so without one the entity keeps
		// whatever key it had.
		if (id != null) {
			t.setPK(id);
		}
	}

	@Override
	public <E extends CBase> void insert(List<E> list, String... fields) {
		// Doing nothing on null or empty also keeps list.get(0) below from failing.
		if (list == null || list.isEmpty()) {
			return;
		}

		// A fresh copy of the current request parameters carries the list under "__tmp". The child
		// view of that entry then builds a single batch INSERT from the first element's table.
		// outside a request there are no request parameters to copy
		RequestParam rp = Bee.getRequestParam() != null ? Bee.getRequestParam().cloneNew() : new RequestParam();
		rp.put("__tmp", list);
		RequestParam crp = rp.getChildren("__tmp");

		// The whole batch uses the first element's table, so every element has to map to that
		// table.
		VSql vsql = list.get(0).getQTable().build(QEnum.Func.INSERT, crp);
		// the generated keys of the batch, in the order of the rows
		Set<Object> ids = this.sqlexe.executeInsert(vsql);
		Iterator<Object> iterator = ids.iterator();
		// Keys are handed out one per element in list order. The set must hold at least as many
		// keys as the list has elements, or iterator.next() throws NoSuchElementException.
		list.forEach((t) -> t.setPK(iterator.next()));
	}

	@Override
	public <E extends CBase> void update(E t, String... fields) {
		if (t == null) {
			return;
		}
		// Each entity writes itself through its own update; a null entity is ignored.
		t.update(fields);
	}

	@Override
	public <E extends CBase> void update(List<E> list, String... fields) {
		if (list == null) {
			return;
		}
		// Entities are updated one by one, each through its own update, not as one batch.
		list.forEach((t) -> {
			t.update(fields);
		});
	}

	@Override
	public Result execute(DBE.Param param) {
		Result result = new Result();
		this.sqlexe.execute(param, result);
		return result;
	}

	@Override
	public int importData(VSql vsql) {
		// A new Execute wraps the current Sqlexe for each import.
		Commit commit = new Execute(this.sqlexe);
		int count = commit.importData(vsql);
		return count;
	}

	@Override
	public <E> E loadBean(DBE.Param param) {
		return this.sqlexe.loadBean(param.toVSql());
	}

	@Override
	public <E> E loadBean(VSql vsql) {
		return this.sqlexe.loadBean(vsql);
	}

	@Override
	public <E> List<E> queryBeans(DBE.Param param) {
		return this.sqlexe.queryBeans(param.toVSql());
	}

	@Override
	public <E> List<E> queryBeans(VSql vsql) {
		return this.sqlexe.queryBeans(vsql);
	}

	@Override
	public void rollback() {
		this.sqlexe.rollback();
	}

	// ********************************接口************************************************//

	interface Commit {
		/**
		 * Low-level statement runner over Sqlexe state; Execute is the implementation importData
		 * uses.
		 */
		ResultSet query(VSql vsql);

		int update(VSql vsql);

		Set<Object> insert(VSql vsql);

		int update(List<VSql> list);

		int importData(VSql vsql);
	}

	/** 执行函数橱窗 **/
	public static class Operator {
		/** 全路径 */
		protected String attr;
		/** Sql指针 */
		protected Sql sql;
		/** RequestParam */
		protected RequestParam rparam;
		/** 当前环境请求路径 */
		protected String path;
		/** 表查询元数据 */
		protected QTable qtable;
		/** 执行函数 */
		protected QEnum.Func func;

		/** Table */
		public QTable getQTable() {
			return this.qtable;
		}

		/** 执行函数 */
		public QEnum.Func getFunc() {
			return this.func;
		}

		/** 请求路径 */
		public String getPath() {
			// An explicit path wins; otherwise the table's uri is used, and null when neither is
			// set.
			return this.path != null ? this.path : (this.qtable != null ? this.qtable.uri : null);
		}

		/** SQL句柄 **/
		public Sql getSql() {
			return this.sql;
		}

		/** 全路径 */
		public String getAttr() {
			return this.attr;
		}

		/** 动态属性 */
		public String getAttrName() {
			if (this.attr == null) {
				return null;
			}
			// For attr "type=img" this gives "type"; without "=" the whole attr is returned.
			return this.attr.split("=")[0];
		}

		/** 动态属性值 */
		public String getAttrValue() {
			if (this.attr == null) {
				return null;
			}
			// Only an "=" after the first character counts: "type=img" gives "img", while "=img"
			// and "type" give null.
			return this.attr.indexOf("=") > 0 ? this.attr.substring(this.attr.indexOf("=") + 1) : null;
		}

		/** 请求参数 */
		public RequestParam getRparam() {
			return this.rparam;
		}
	}
}
