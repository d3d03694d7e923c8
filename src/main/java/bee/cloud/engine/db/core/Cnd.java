/*
 * Contract for building SQL conditions fluently. append and its and, andNot, or and orNot forms
 * join either a nested condition or a single key, operator and value test, collecting the values
 * that getParams returns. setBSql ties the condition to a statement, and end returns that
 * statement.
 */
package bee.cloud.engine.db.core;

import bee.cloud.engine.db.siud.BSql;

import java.util.List;

/**
 * sql条件接口：SuperCnd 及各数据库的 Cnd 实现它。<br>
 * Operator 与 Func 的 toString() 为写入 SQL 的文本（前后带空格），PostgreSQL 与 MariaDB/MySQL 通用。
 */
public interface Cnd {

	/**
	 * 比较运算符；值由 SuperCnd 以 ? 占位符追加在其后
	 */
	enum Operator {
		EQ(" = "),
		NE(" <> "),
		GT(" > "),
		GTEQ(" >= "),
		LT(" < "),
		LTEQ(" <= "),
		IN(" IN "),
		NOT_IN(" NOT IN "),
		LIKE(" LIKE "), // %value%
		LLIKE(" LIKE "), // %value
		RLIKE(" LIKE "); // value%

		private final String sql;

		private Operator(String sql) {
			this.sql = sql;
		}

		@Override
		public String toString() {
			return sql;
		}
	}

	/**
	 * 条件连接符
	 */
	enum Func {
		AND(" AND "),
		OR(" OR "),
		AND_NOT(" AND NOT "),
		OR_NOT(" OR NOT ");

		private final String sql;

		private Func(String sql) {
			this.sql = sql;
		}

		@Override
		public String toString() {
			return sql;
		}
	}

	/**
	 * Every join returns a Cnd, so calls can be chained; func chooses the connective written
	 * before the new part.
	 */
	Cnd append(Func func, Cnd cnd);

	Cnd append(Func func, String key, Operator operation, Object value);

	Cnd and(Cnd cnd);

	Cnd and(String key, Operator operation, Object value);

	Cnd andNot(Cnd cnd);

	Cnd andNot(String key, Operator operation, Object value);

	Cnd or(Cnd cnd);

	Cnd or(String key, Operator operation, Object value);

	Cnd orNot(Cnd cnd);

	Cnd orNot(String key, Operator operation, Object value);

	/** 条件中 ? 占位符对应的参数 */
	List<Object> getParams();

	/** 条件表达式（去掉开头的连接符） */
	StringBuilder getExpression();

	/** 返回绑定的语句对象 */
	<E extends BSql> E end();

	/** 绑定语句对象，此后参数与语句共享 */
	<E extends BSql> void setBSql(E bsql);
}
