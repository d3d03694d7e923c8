/*
 * Runs against a PostgreSQL table created in setUp and declared in the sqlmap "t2s", using the Sql
 * handle from DBE. Table objects are written and read through the handle, and then checked with
 * direct SQL from T2Db. After each test, done calls ThreadMonitor.done for the test thread and
 * empties the table, so counts always start from zero. One test declares a second table with a
 * unique key and drops it afterwards.
 */
package bee.cloud.engine.db;

import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.Listener;
import bee.cloud.core.db.work.Sql;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QConfig;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.annotation.TableName;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.core.Table;
import bee.tool.task.ThreadMonitor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.boot.test.context.SpringBootTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The Sql engine handle (SqlMap): batch insert of table objects, update/delete by class and keys,
 * query as a map with a row listener, bulk import in 500-row batches, and date-time parameters
 * written with their time of day.
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SqlApiTest {

	@TableName(name = "t2s_row", datasource = "main")
	public static class Row extends Table {
		/**
		 * Maps to row_id; ts has no field here and is set only through request parameters.
		 */
		private Long rowId;
		private String code;
		private Integer num;
	}

	@BeforeAll
	void setUp() {
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t2s_row", "CREATE TABLE t2s_row (row_id bigserial PRIMARY KEY, code varchar(20), num int, ts timestamp)");
		// Declares the serial key and field types so QConfig.build can make statements for "t2s".
		T2Db.sqlmap("t2s", T2Db.PG, "<sqlmap><table name=\"t2s_row\"><field name=\"row_id\" pk=\"true\" defval=\"serial\"/>"
				+ "<field name=\"code\" type=\"C\"/><field name=\"num\" type=\"I\"/><field name=\"ts\" type=\"timestamp\"/></table></sqlmap>");
	}

	@AfterAll
	void tearDown() {
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t2s_row");
	}

	@AfterEach
	void done() {
		ThreadMonitor.done(Thread.currentThread().getId());
		T2Db.exec(T2Db.PG, "DELETE FROM t2s_row");
	}

	static Row row(String code, int num) {
		Row r = new Row();
		r.code = code;
		r.num = num;
		return r;
	}

	@Test
	void batchInsertUpdateDeleteAndMap() {
		Sql sql = DBE.getSql();
		List<Row> rows = Arrays.asList(row("a", 1), row("b", 2), row("c", 3));
		sql.insert(rows);
		// The insert writes each generated key back into its object.
		rows.forEach(r -> assertNotNull(r.rowId));
		assertEquals(3L, T2Db.count(T2Db.PG, "select count(*) from t2s_row"));
		assertEquals("b", T2Db.rows(T2Db.PG, "select code from t2s_row where row_id=" + rows.get(1).rowId).get(0).get("code"));

		rows.forEach(r -> r.num = r.num * 10);
		// Only num is written: 10 + 20 + 30 = 60.
		sql.update(rows, "num");
		assertEquals(60L, T2Db.count(T2Db.PG, "select sum(num) from t2s_row"));

		AtomicInteger seen = new AtomicInteger();
		VSql vsql = QConfig.build(QEnum.Func.QUERY, "t2s", new RequestParam());
		// Rows are keyed by their code value, and the listener runs once per row.
		Map<Object, Object> map = sql.query(vsql, "code", new Listener() {
			@Override
			public <T> void go(T t) {
				seen.incrementAndGet();
			}
		});
		assertEquals(3, map.size());
		assertEquals(3, seen.get());
		assertEquals(20, ((bee.cloud.engine.db.core.CBase) map.get("b")).getValueByInt("num"));

		// Deletes by class and keys and returns the row count; one of three rows remains.
		assertEquals(2, sql.delete(Row.class, rows.get(0).rowId, rows.get(1).rowId));
		assertEquals(1L, T2Db.count(T2Db.PG, "select count(*) from t2s_row"));
	}

	@Test
	void loadByOneOfItsUniqueKeys() {
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t2s_uni", "CREATE TABLE t2s_uni (uni_id bigserial PRIMARY KEY, code varchar(20), num int)",
				"INSERT INTO t2s_uni (code, num) VALUES ('a', 1)");
		// Declares code,num as a unique key; the select below gives only code and still finds the
		// row.
		T2Db.sqlmap("t2su", T2Db.PG, "<sqlmap><table name=\"t2s_uni\" unique=\"code,num\"><field name=\"uni_id\" pk=\"true\" defval=\"serial\"/>"
				+ "<field name=\"code\" type=\"C\"/><field name=\"num\" type=\"I\"/></table></sqlmap>");
		try {
			CBase one = DBE.load(QConfig.build(QEnum.Func.SELECT, "t2su", RequestParam.from("{\"code\":\"a\"}")), true);
			assertEquals(1, one.getValueByInt("num"));
		} finally {
			T2Db.exec(T2Db.PG, "DROP TABLE t2s_uni");
		}
	}

	@Test
	void importInBatchesAndKeepTimeOfDay() {
		Sql sql = DBE.getSql();
		VSql one = QConfig.build(QEnum.Func.INSERT, "t2s", RequestParam.from("{\"code\":\"x\",\"num\":1,\"ts\":\"2024-03-05 13:07:09\"}"));
		assertEquals(1, sql.importData(one));
		VSql many = QConfig.build(QEnum.Func.INSERT, "t2s", RequestParam.from("{\"code\":\"y\",\"num\":2,\"ts\":\"2024-03-05 13:07:09\"}"));
		// Each element of the parameter list becomes one row's values: 1001 copies, sent in
		// batches of 500, 500 and 1.
		List<Object> first = new ArrayList<>(many.getParams());
		many.getParams().clear();
		for (int i = 0; i < 1001; i++) {
			many.getParams().add(new ArrayList<>(first));
		}
		assertEquals(1001, sql.importData(many));
		// Committed before counting through T2Db: 1 + 1001 = 1002 rows.
		sql.commit();
		assertEquals(1002L, T2Db.count(T2Db.PG, "select count(*) from t2s_row"));
		// Every row keeps the full time of day given in the parameter.
		assertEquals(1002L, T2Db.count(T2Db.PG, "select count(*) from t2s_row where ts = '2024-03-05 13:07:09'"));
	}
}
