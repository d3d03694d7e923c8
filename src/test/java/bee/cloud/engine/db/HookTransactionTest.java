/*
 * Runs requests through DBE.execute as the dispatcher does, against one PostgreSQL and one MariaDB
 * source, with a Before and an After hook bound to path t2h. Tables and sqlmaps are created once
 * for the class and dropped at the end. Each request leaves its work open on the calling thread,
 * so every step calls ThreadMonitor.done to commit or ThreadMonitor.error to roll back before rows
 * are counted.
 */
package bee.cloud.engine.db;

import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.core.Bee;
import bee.cloud.core.db.BusinessManage;
import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.After;
import bee.cloud.core.db.work.Before;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.annotation.BWork;
import bee.cloud.engine.util.Result;
import bee.tool.task.ThreadMonitor;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Before/After hooks registered through SqlmapFactory.redister, matched by path and func; a
 * Before returning true stops the request; the thread's work committed by
 * ThreadMonitor.done, rolled back on both data sources by ThreadMonitor.error.
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class HookTransactionTest {

	/**
	 * Bound to inserts on t2h only; returning true ends the request before the insert, so the
	 * stopped flag is all the caller gets.
	 */
	@BWork(path = "t2h", func = QEnum.Func.INSERT)
	public static class Stop implements Before {
		@Override
		public boolean go(Result result, RequestParam data) {
			if (!data.has("blocked")) {
				return false;
			}
			result.put("stopped", true);
			return true;
		}
	}

	/**
	 * With no func, Mark runs after every handled request on t2h and records its method in the
	 * result.
	 */
	@BWork(path = "t2h")
	public static class Mark implements After {
		@Override
		public boolean go(Result result, RequestParam data) {
			result.put("after", data.getMethod());
			return false;
		}
	}

	/**
	 * One table definition serves both databases; log_id is the serial key whose create_id the
	 * tests read back.
	 */
	static final String XML = "<sqlmap><table name=\"t2h_log\"><field name=\"log_id\" pk=\"true\" defval=\"serial\"/>"
			+ "<field name=\"msg\" type=\"C\"/></table></sqlmap>";

	@BeforeAll
	void setUp() {
		T2Db.maria();
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t2h_log", "CREATE TABLE t2h_log (log_id serial PRIMARY KEY, msg varchar(20))");
		T2Db.exec(T2Db.MARIA, "DROP TABLE IF EXISTS t2h_log", "CREATE TABLE t2h_log (log_id int AUTO_INCREMENT PRIMARY KEY, msg varchar(20))");
		// t2h maps the table on PostgreSQL and t2hm the same table on MariaDB, so one thread
		// writes to both sources before a single done or error.
		T2Db.sqlmap("t2h", T2Db.PG, XML);
		T2Db.sqlmap("t2hm", T2Db.MARIA, XML);
		T2Db.exec(T2Db.MARIA, "DROP TABLE IF EXISTS t2h_chk", "CREATE TABLE t2h_chk (qty int, CONSTRAINT qty_pos CHECK (qty > 0))");
		// t2hx has no table, only an item whose two results write to different sources: the log on
		// PostgreSQL and a qty on MariaDB, whose check constraint rejects values not above zero.
		T2Db.sqlmap("t2hx", T2Db.PG, "<sqlmap><item id=\"rec\"><result key=\"log\">insert into t2h_log(msg) values(#msg#)</result>"
				+ "<result key=\"chk\" datasource=\"" + T2Db.MARIA + "\">insert into t2h_chk(qty) values(#qty|I#)</result></item></sqlmap>");
		// Registered after the sqlmaps exist; hooks are matched by the path and func in their
		// BWork annotation.
		SqlmapFactory.redister(Stop.class);
		SqlmapFactory.redister(Mark.class);
	}

	@AfterAll
	void tearDown() {
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t2h_log");
		T2Db.exec(T2Db.MARIA, "DROP TABLE IF EXISTS t2h_log", "DROP TABLE IF EXISTS t2h_chk");
	}

	/** as the dispatcher: the request is bound to the thread's BusinessManage, then run */
	static Result exec(String uri, String method, String json) {
		// The method is set lower-case as given; Mark reports it back unchanged.
		RequestParam rp = RequestParam.from(json);
		rp.setMethod(method);
		BusinessManage bm = BusinessManage.inst();
		bm.setResponse(new Bee.Resreq(rp, null, null));
		bm.setRequest(true);
		return DBE.execute(new DBE.Param(uri, rp));
	}

	static long rows(String ds, String msg) {
		// The message is pasted into the SQL text, so it must hold no quote; callers pass fixed
		// short words.
		return T2Db.count(ds, "select count(*) from t2h_log where msg='" + msg + "'");
	}

	@Test
	void hooksByPathAndFunc() {
		// blocked triggers Stop: the result carries stopped and no create_id, and the commit finds
		// no h1 row.
		Result stopped = exec("t2h", "post", "{\"msg\":\"h1\",\"blocked\":1}");
		ThreadMonitor.done(Thread.currentThread().getId());
		assertEquals(true, stopped.get("stopped"));
		assertNull(stopped.get("create_id"));
		assertEquals(0, rows(T2Db.PG, "h1"));

		Result ok = exec("t2h", "post", "{\"msg\":\"h2\"}");
		ThreadMonitor.done(Thread.currentThread().getId());
		assertEquals("post", ok.get("after"));
		assertEquals(1, rows(T2Db.PG, "h2"));
		// the Before hook is for inserts only: an update is not stopped
		Result upd = exec("t2h", "put", "{\"log_id\":" + ok.get("create_id") + ",\"msg\":\"h3\",\"blocked\":1}");
		ThreadMonitor.done(Thread.currentThread().getId());
		assertNull(upd.get("stopped"));
		assertEquals(1, rows(T2Db.PG, "h3"));
	}

	@Test
	void commitOnDoneRollbackOnError() {
		// Two inserts on two sources in one thread are undone together by error, and the next pair
		// is kept together by done.
		exec("t2h", "post", "{\"msg\":\"tx1\"}");
		exec("t2hm", "post", "{\"msg\":\"tx1\"}");
		ThreadMonitor.error(Thread.currentThread().getId());
		assertEquals(0, rows(T2Db.PG, "tx1"));
		assertEquals(0, rows(T2Db.MARIA, "tx1"));

		exec("t2h", "post", "{\"msg\":\"tx2\"}");
		exec("t2hm", "post", "{\"msg\":\"tx2\"}");
		ThreadMonitor.done(Thread.currentThread().getId());
		assertEquals(1, rows(T2Db.PG, "tx2"));
		assertEquals(1, rows(T2Db.MARIA, "tx2"));

		// an item without a table: the database's own error, and the rollback
		RuntimeException e = assertThrows(RuntimeException.class, () -> exec("t2hx/rec", "post", "{\"msg\":\"tx3\",\"qty\":-1}"));
		ThreadMonitor.error(Thread.currentThread().getId());
		assertTrue(e.getMessage().contains("qty_pos"), e.getMessage());
		assertEquals(0, rows(T2Db.PG, "tx3"));

		// a read inside the request leaves what it wrote before uncommitted
		exec("t2h", "post", "{\"msg\":\"tx4\"}");
		// The 's uri runs a query on t2h; the earlier insert must still be pending after it, so
		// error removes it.
		exec("t2h's", "get", "{\"msg\":\"tx4\"}");
		ThreadMonitor.error(Thread.currentThread().getId());
		assertEquals(0, rows(T2Db.PG, "tx4"));
	}

	@Test
	void aliasedColumnKeepsItsLabel() {
		// Inserted directly, outside any request, so it needs no done.
		T2Db.exec(T2Db.MARIA, "INSERT INTO t2h_log(msg) VALUES ('al1')");
		T2Db.sqlmap("t2ha", T2Db.MARIA, "<sqlmap><item id=\"al\" http_method=\"get\"><result key=\"rows\" out=\"list\">"
				+ "select a.msg as note from t2h_log a where a.msg='al1'</result></item></sqlmap>");
		// The list result comes back under data, keyed by the alias note rather than the column
		// msg.
		List<?> rows = (List<?>) T2Db.run("t2ha/al", "get", null).get("data");
		assertEquals("al1", ((Map<?, ?>) rows.get(0)).get("note"));
	}
}
