/*
 * Creates an item table on PostgreSQL and on MariaDB, plus a node table on PostgreSQL. It
 * registers the same item definition as the sqlmaps "t2c" and "t2cm", and a node definition "t2cn"
 * with logical delete. Create, list with paging, load, update, aggregate, count and delete are
 * then driven through T2Db.run for each database. A second test covers logical delete and the
 * refusal to delete a node that still has live children. All tables are dropped after the last
 * test.
 */
package bee.cloud.core.db;

import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QConfig;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.T2Db;
import bee.cloud.engine.util.Result;
import bee.tool.err.BeeException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.test.context.SpringBootTest;

import java.util.List;
import java.util.Map;

/**
 * Generic CRUD of a table definition run through DBE.execute(DBE.Param) as the
 * dispatcher does it, on PostgreSQL ("main") and MariaDB ("t2maria", the mysql code paths); logical
 * delete and the tree guard.
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DbeCrudTest {

	/**
	 * item_id is the serial key; status defaults to 1, which the list filter on status relies on.
	 */
	static final String TABLE = "<sqlmap><table name=\"t2c_item\">"
			+ "<field name=\"item_id\" pk=\"true\" defval=\"serial\"/>"
			+ "<field name=\"name\" type=\"C\" length=\"50\"/><field name=\"qty\" type=\"I\"/>"
			+ "<field name=\"status\" type=\"I\" defval=\"1\"/></table></sqlmap>";

	@BeforeAll
	void setUp() {
		// Called before any statement is sent to T2Db.MARIA.
		T2Db.maria();
		// the key is not the first column: the generated id must still be the key
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t2c_item", "CREATE TABLE t2c_item (name varchar(50), item_id serial PRIMARY KEY, qty int, status int DEFAULT 1)",
				"DROP TABLE IF EXISTS t2c_node", "CREATE TABLE t2c_node (node_id serial PRIMARY KEY, parent_id int, name varchar(20), is_del int DEFAULT 0)");
		// MariaDB also gets the key as the second column, so the generated-id check covers both
		// databases.
		T2Db.exec(T2Db.MARIA, "DROP TABLE IF EXISTS t2c_item", "CREATE TABLE t2c_item (name varchar(50), item_id int AUTO_INCREMENT PRIMARY KEY, qty int, status int DEFAULT 1)");
		T2Db.sqlmap("t2c", T2Db.PG, TABLE);
		T2Db.sqlmap("t2cm", T2Db.MARIA, TABLE);
		// logic_delete "is_del=1" makes a delete set this flag instead of removing the row.
		T2Db.sqlmap("t2cn", T2Db.PG, "<sqlmap><table name=\"t2c_node\" logic_delete=\"is_del=1\">"
				+ "<field name=\"node_id\" pk=\"true\" defval=\"serial\"/><field name=\"parent_id\" type=\"L\"/>"
				+ "<field name=\"name\" type=\"C\"/><field name=\"is_del\" type=\"I\"/></table></sqlmap>");
	}

	@AfterAll
	void tearDown() {
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t2c_item", "DROP TABLE IF EXISTS t2c_node");
		T2Db.exec(T2Db.MARIA, "DROP TABLE IF EXISTS t2c_item");
	}

	/**
	 * Accepts a Number or text alike, so results from either driver compare as long.
	 */
	static long id(Object v) {
		return Long.parseLong(String.valueOf(v));
	}

	@ParameterizedTest
	@ValueSource(strings = { "t2c", "t2cm" })
	void crudThroughApi(String map) {
		String ds = map.equals("t2c") ? T2Db.PG : T2Db.MARIA;
		long id = id(T2Db.run(map, "post", "{\"name\":\"a1\",\"qty\":5}").get("create_id"));
		assertEquals("a1", T2Db.rows(ds, "select name from t2c_item where item_id=" + id).get(0).get("name"));
		for (int i = 2; i <= 5; i++) {
			T2Db.run(map, "post", "{\"name\":\"a" + i + "\",\"qty\":" + i + "}");
		}
		// list: fields, order, paging; page 1 carries the total
		Result page2 = T2Db.run(map + "'s", "get", "{\"pagesize\":2,\"pageno\":2,\"orderby\":\"qty-\",\"fields\":\"item_id,name\"}");
		List<?> rows = (List<?>) page2.get("data");
		assertEquals(2, rows.size());
		assertEquals("[a4, a3]", rows.stream().map(r -> String.valueOf(((Map<?, ?>) r).get("name"))).toList().toString());
		assertFalse(((Map<?, ?>) rows.get(0)).containsKey("qty"));
		// Every row got the default status 1, so the filter keeps all five, and the first page
		// reports total 5.
		Result page1 = T2Db.run(map + "'s", "get", "{\"pagesize\":2,\"status\":1}");
		assertEquals(2, ((List<?>) page1.get("data")).size());
		assertEquals(5L, id(page1.get("total")));
		// load one row
		Map<?, ?> row = (Map<?, ?>) T2Db.run(map, "get", "{\"item_id\":" + id + "}").get("data");
		assertEquals(5, ((Number) row.get("qty")).intValue());
		// update
		Result u = T2Db.run(map, "put", "{\"item_id\":" + id + ",\"qty\":50}");
		assertEquals(1L, id(u.get("total")));
		assertEquals(id, id(u.get("update_id")));
		// aggregate and count (a built VSql run through DBE.execute(VSql))
		Map<?, ?> ag = (Map<?, ?>) ((List<?>) T2Db.run(map + "$", "get", "{\"n\":\"count(item_id)\",\"s\":\"sum(qty)\"}").get("data")).get(0);
		assertEquals(5L, ((Number) ag.get("n")).longValue());
		assertEquals(64L, ((Number) ag.get("s")).longValue());
		// A COUNT built directly by QConfig; only the updated row has qty 50, so the count is 1.
		VSql count = QConfig.build(QEnum.Func.COUNT, map, RequestParam.from("{\"qty\":50}"));
		assertEquals(1L, id(DBE.execute(count).get("data")));
		// delete
		Result d = T2Db.run(map, "delete", "{\"item_id\":" + id + "}");
		// t2c_item has no logic_delete, so the row is really removed and 4 remain.
		assertEquals(id, id(d.get("delete_id")));
		assertEquals(4L, T2Db.count(ds, "select count(*) from t2c_item"));
	}

	@Test
	void logicDeleteAndTreeGuard() {
		long root = id(T2Db.run("t2cn", "post", "{\"name\":\"root\"}").get("create_id"));
		long leaf = id(T2Db.run("t2cn", "post", "{\"name\":\"leaf\",\"parent_id\":" + root + "}").get("create_id"));
		// Deleting root while leaf is live under it throws; the message must contain the
		// child-node text.
		BeeException e = assertThrows(BeeException.class, () -> T2Db.run("t2cn", "delete", "{\"node_id\":" + root + "}"));
		assertTrue(e.getMessage().contains("子节点"), e.getMessage());
		// logical delete: the flag is set, the row stays and the list no longer shows it
		T2Db.run("t2cn", "delete", "{\"node_id\":" + leaf + "}");
		assertEquals(1, ((Number) T2Db.rows(T2Db.PG, "select is_del from t2c_node where node_id=" + leaf).get(0).get("is_del")).intValue());
		// root is the only row left in the list, because the flagged leaf is filtered out.
		List<?> list = (List<?>) T2Db.run("t2cn's", "get", null).get("data");
		assertEquals(1, list.size());
		// a logically deleted child no longer blocks its parent; force_delete removes a flagged row
		T2Db.run("t2cn", "delete", "{\"node_id\":" + root + "}");
		// force_delete removes the already-flagged leaf row outright.
		T2Db.run("t2cn", "delete", "{\"node_id\":" + leaf + ",\"force_delete\":true}");
		assertEquals(0L, T2Db.count(T2Db.PG, "select count(*) from t2c_node where node_id=" + leaf));
		// Only root remains, still flagged, so one row has is_del=1.
		assertEquals(1L, T2Db.count(T2Db.PG, "select count(*) from t2c_node where is_del=1"));
	}
}
