package bee.cloud.engine.db;

import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QConfig;
import bee.cloud.engine.db.pool.ConnectionPoolFactory;
import bee.cloud.engine.util.Result;
import bee.tool.task.ThreadMonitor;

import org.dom4j.DocumentHelper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Test support of helper T2 (not a test): raw SQL on a data source, the MariaDB data source "t2maria"
 * (reached through the mysql code paths) and loading a sqlmap from XML text.
 */
public final class T2Db {

	/**
	 * The application's own PostgreSQL pool.
	 */
	public static final String PG = "main";
	public static final String MARIA = "t2maria";

	private T2Db() {
	}

	/** adds the MariaDB data source once: jdbc:mysql with the MariaDB driver gives type "mysql" */
	public static synchronized void maria() {
		// Synchronized, so tests that start together add the pool only once.
		if (ConnectionPoolFactory.has(MARIA)) {
			return;
		}
		Properties p = new Properties();
		// permitMysqlScheme lets the MariaDB driver take the jdbc:mysql prefix.
		p.setProperty("url", "jdbc:mysql://127.0.0.1:3306/test?permitMysqlScheme&allowMultiQueries=true");
		p.setProperty("driverClassName", "org.mariadb.jdbc.Driver");
		p.setProperty("username", "root");
		p.setProperty("password", "");
		// One connection at start, at most ten.
		p.setProperty("initialSize", "1");
		p.setProperty("maxActive", "10");
		ConnectionPoolFactory.addDataSource(MARIA, p);
	}

	/** as the dispatcher: DBE.execute(Param), then the thread is reported done (commit) or failed */
	public static Result run(String uri, String method, String json) {
		// Null json means a request with no parameters.
		RequestParam rp = json == null ? new RequestParam() : RequestParam.from(json);
		rp.setMethod(method);
		try {
			Result r = DBE.execute(new DBE.Param(uri, rp));
			// Commit only after success. A RuntimeException rolls back instead and is thrown on.
			ThreadMonitor.done(Thread.currentThread().getId());
			return r;
		} catch (RuntimeException e) {
			ThreadMonitor.error(Thread.currentThread().getId());
			throw e;
		}
	}

	/** runs each statement in its own auto-commit connection */
	public static void exec(String ds, String... sqls) {
		try (Connection c = ConnectionPoolFactory.getConnection(ds); Statement st = c.createStatement()) {
			// Auto-commit is set so that each statement is visible to other connections at once.
			c.setAutoCommit(true);
			for (String s : sqls) {
				st.execute(s);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** rows of a query as maps (lower-case column names) */
	public static List<Map<String, Object>> rows(String ds, String sql) {
		List<Map<String, Object>> list = new ArrayList<>();
		try (Connection c = ConnectionPoolFactory.getConnection(ds); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					// Labels are lower-cased so that both databases give the same keys. A label
					// keeps its alias.
					row.put(rs.getMetaData().getColumnLabel(i).toLowerCase(), rs.getObject(i));
				}
				list.add(row);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return list;
	}

	public static long count(String ds, String sql) {
		// First column of the first row. A query with no rows throws.
		return ((Number) rows(ds, sql).get(0).values().iterator().next()).longValue();
	}

	/** loads (or replaces the items of) a sqlmap given as XML text */
	public static void sqlmap(String id, String ds, String xml) {
		try {
			// The sqlmap id is also passed as its name.
			QConfig.getInstance().initConfig(id, ds, DocumentHelper.parseText(xml).getRootElement(), id, true);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
