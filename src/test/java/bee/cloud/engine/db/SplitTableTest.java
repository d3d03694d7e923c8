package bee.cloud.engine.db;

import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.engine.db.pool.ConnectionPoolFactory;
import bee.cloud.engine.util.Result;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.test.context.SpringBootTest;

import java.util.List;
import java.util.Map;

/**
 * A sqlmap table split by the request value "region" (t5s_log + "_" + region). The first insert
 * into a missing split table makes Execute copy the main table (DatabaseSqls.Copy) and insert again; a
 * query of a split table not made yet answers no rows. PostgreSQL and MariaDB.
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SplitTableTest {

	/**
	 * The split table is the main name, "_", then the request's region: t5s_log_bj.
	 */
	static final String XML = "<sqlmap><table name=\"t5s_log\" split=\"region\" split_char=\"_\">"
			+ "<field name=\"log_id\" pk=\"true\" defval=\"serial\"/><field name=\"region\" type=\"C\"/>"
			+ "<field name=\"msg\" type=\"C\"/></table></sqlmap>";
	/**
	 * Drops the split tables the test makes as well as the main one.
	 */
	static final String DROPS = "DROP TABLE IF EXISTS t5s_log_bj, t5s_log_sh, t5s_log CASCADE";

	@BeforeAll
	void setUp() {
		T2Db.maria();
		T2Db.exec(T2Db.PG, DROPS, "CREATE TABLE t5s_log (log_id serial PRIMARY KEY, region varchar(10), msg varchar(50))");
		T2Db.exec(T2Db.MARIA, DROPS, "CREATE TABLE t5s_log (log_id int AUTO_INCREMENT PRIMARY KEY, region varchar(10), msg varchar(50))");
		T2Db.sqlmap("t5s", T2Db.PG, XML);
		T2Db.sqlmap("t5sm", T2Db.MARIA, XML);
	}

	@AfterAll
	void tearDown() {
		T2Db.exec(T2Db.PG, DROPS);
		T2Db.exec(T2Db.MARIA, DROPS);
	}

	@ParameterizedTest
	@ValueSource(strings = { "t5s", "t5sm" })
	void missingSplitTableIsCopiedFromTheMainTable(String map) {
		String ds = map.equals("t5s") ? T2Db.PG : T2Db.MARIA;
		// t5s_log_bj does not exist yet: the insert fails, the table is copied from t5s_log, and
		// the insert runs again.
		Result r = T2Db.run(map, "post", "{\"region\":\"bj\",\"msg\":\"hello\"}");
		assertNotNull(r.get("create_id"));
		assertEquals("hello", T2Db.rows(ds, "select msg from t5s_log_bj").get(0).get("msg"));
		// Nothing lands in the main table.
		assertEquals(0L, T2Db.count(ds, "select count(*) from t5s_log"));
		// The pool remembers the split table it made.
		assertTrue(ConnectionPoolFactory.getPool(ds).hasSplitTableName("t5s_log", "t5s_log_bj"));
		// a second insert goes straight into the existing split table
		T2Db.run(map, "post", "{\"region\":\"bj\",\"msg\":\"again\"}");
		assertEquals(2L, T2Db.count(ds, "select count(*) from t5s_log_bj"));
		// reads take the split table from the request value
		List<?> rows = (List<?>) T2Db.run(map + "'s", "get", "{\"region\":\"bj\",\"msg\":\"again\"}").get("data");
		assertEquals(1, rows.size());
		assertEquals("again", ((Map<?, ?>) rows.get(0)).get("msg"));
		// a query of a split table not made yet answers no rows
		List<?> none = (List<?>) T2Db.run(map + "'s", "get", "{\"region\":\"sh\"}").get("data");
		// No rows may come back either as null or as an empty list.
		assertTrue(none == null || none.isEmpty());
	}
}
