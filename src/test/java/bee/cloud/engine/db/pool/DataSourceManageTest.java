/*
 * Adds a MariaDB data source "t2ds" at run time and checks that adding the same name again is
 * refused and keeps the first settings. It also checks that the jdbc:mysql URL gives type "mysql",
 * runs a query, and replaces the settings with updataDataSource. Removal sits in finally so the
 * source is gone even after a failed assertion, and getConnection must then throw BeeException.
 */
package bee.cloud.engine.db.pool;

import static org.junit.jupiter.api.Assertions.*;

import bee.tool.err.BeeException;

import org.junit.jupiter.api.Test;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

/**
 * A MariaDB data source added at run time (jdbc:mysql URL, so the mysql code paths), kept when
 * added again, replaced by updataDataSource, and gone after removeDataSource.
 */
class DataSourceManageTest {

	/**
	 * Only maxActive varies between calls, so the pool's maxActive shows which set of properties
	 * it holds.
	 */
	static Properties maria(int maxActive) {
		Properties p = new Properties();
		p.setProperty("url", "jdbc:mysql://127.0.0.1:3306/test?permitMysqlScheme");
		p.setProperty("driverClassName", "org.mariadb.jdbc.Driver");
		p.setProperty("username", "root");
		p.setProperty("password", "");
		p.setProperty("maxActive", String.valueOf(maxActive));
		return p;
	}

	@Test
	void addUpdateRemove() throws Exception {
		String ds = "t2ds";
		try {
			assertTrue(ConnectionPoolFactory.addDataSource(ds, maria(3)));
			// A second add of the same name returns false, and maxActive stays at 3 from the first
			// add.
			assertFalse(ConnectionPoolFactory.addDataSource(ds, maria(4)));
			assertEquals("3", ConnectionPoolFactory.getPool(ds).getProperty("maxActive"));
			assertEquals("mysql", ConnectionPoolFactory.getDatabaseType(ds));
			assertEquals("mysql", Pools.getDSType(ds));
			try (Connection c = ConnectionPoolFactory.getConnection(ds); ResultSet rs = c.createStatement().executeQuery("select 1+1")) {
				assertTrue(rs.next());
				assertEquals(2, rs.getInt(1));
			}
			// Unlike addDataSource, this call replaces the existing settings, so maxActive becomes
			// 5.
			ConnectionPoolFactory.updataDataSource(ds, maria(5));
			assertEquals("5", ConnectionPoolFactory.getPool(ds).getProperty("maxActive"));
		} finally {
			assertTrue(ConnectionPoolFactory.removeDataSource(ds));
		}
		assertFalse(ConnectionPoolFactory.has(ds));
		assertThrows(BeeException.class, () -> ConnectionPoolFactory.getConnection(ds));
	}
}
