/*
 * Base for statement wrappers bound to one entity class. The constructor resolves the table item,
 * table name and database type once. Subclasses build the text in sql and the bound values in
 * params, and toVSql packages text, values and table metadata into a VSql. reset puts the mutable
 * state back so one wrapper can build another statement.
 */
package bee.cloud.engine.db.suid;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QBean;
import bee.cloud.engine.config.sqlmap.vsql.VConfig;
import bee.cloud.engine.config.sqlmap.vsql.VSqlWrap;
import bee.cloud.engine.db.DBType;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.pool.ConnectionPoolFactory;
import bee.cloud.engine.db.relation.TableItem;
import bee.cloud.engine.db.relation.Tables;
import bee.cloud.engine.db.siud.BSql;
import bee.cloud.engine.db.siud.Select;
import bee.tool.err.BeeException;

import java.util.ArrayList;
import java.util.List;

/**
 * Select/Insert/Update/Delete 语句包装的基类：表信息、数据库类型、SQL文本与参数，组装为 VSql
 *
 * @param <T> 数据库表对象
 */
public abstract class SqlWrap<T extends CBase> implements BSql {
	// 表对象类
	protected final Class<T> clazz;
	// 表信息
	protected final TableItem tbItem;
	// 表名
	protected String tableName;
	// 数据库类型
	protected final DBType datatype;
	// 分表值
	protected String splitValue;
	// 当前SQL
	protected StringBuilder sql;
	// 预处理参数
	protected List<Object> params = new ArrayList<>();
	// 请求参数
	protected RequestParam rparam;

	/**
	 * Fails at construction when the entity has no table or no qtable, which lets toVSql read
	 * tbItem.qtable without a check; the database type is looked up from the pool of the table's
	 * datasource.
	 */
	protected SqlWrap(Class<T> table) {
		this.clazz = table;
		this.tbItem = Tables.getTableItem(table);
		if (tbItem == null || tbItem.qtable == null) {
			throw new BeeException("实体Bean（{}）无对应数据库表", table.getName());
		}
		this.tableName = tbItem.name;
		this.datatype = DBType.typeOf(ConnectionPoolFactory.getDatabaseType(tbItem.datasource));
	}

	/**
	 * 清空语句状态；表名恢复为实体表名
	 */
	protected void reset() {
		// params is cleared in place rather than replaced, so the list object stays the same for
		// the wrapper's lifetime.
		this.tableName = tbItem.name;
		this.sql = null;
		this.params.clear();
	}

	/**
	 * 组装VSql：toString() 生成SQL文本及对应参数
	 */
	@Override
	public VSql toVSql() {
		VConfig config = new VConfig();
		// The text is built before params is read, so values a subclass gathers while building are
		// already present.
		config.sql.append(toString());
		// A Select gathers the where and having values into params while toString() runs; its
		// getParams() holds the where values only.
		List<Object> ps = this instanceof Select ? params : getParams();
		// A copy is handed over, so a later reset() cannot change the VSql's values; a null list
		// becomes an empty one.
		config.params = ps != null ? new ArrayList<>(ps) : new ArrayList<>();
		config.dsname = tbItem.datasource;
		config.tablename = tableName;
		config.table = tbItem.qtable;
		config.pk = tbItem.qtable.pk != null ? tbItem.qtable.pk.name : null;
		config.qbean = new QBean(clazz);
		// Without request parameters an empty RequestParam is supplied, so config.data is not
		// null.
		config.data = rparam != null ? rparam : new RequestParam();
		return new VSqlWrap(config);
	}
}
