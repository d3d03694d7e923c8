package bee.cloud.search;

import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QConfig;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.util.Result;
import bee.tool.Tool;
import bee.tool.task.ThreadMonitor;

import com.fasterxml.jackson.databind.JsonNode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Search read-through and write-through: a table with search="search" (the search stand-in's bean
 * name) on the sample PostgreSQL database; reads and writes through DBE / Sqlexe.
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class SearchTest {

	static final String URL = "jdbc:postgresql://127.0.0.1:5432/bee";

	static void sql(String sql) throws Exception {
		// Each call opens and closes its own connection, so these statements reach the table
		// without going through the engine or its index.
		try (Connection c = DriverManager.getConnection(URL, "postgres", ""); Statement st = c.createStatement()) {
			st.execute(sql);
		}
	}

	@BeforeAll
	static void table() throws Exception {
		// The table is dropped first so that one left by an aborted run does not make CREATE fail.
		sql("DROP TABLE IF EXISTS t4_search");
		sql("CREATE TABLE t4_search (id bigserial PRIMARY KEY, name varchar(50), score integer)");
		sql("INSERT INTO t4_search (name, score) VALUES ('alpha', 1), ('beta', 2), ('gamma', 3)");
	}

	@AfterAll
	static void drop() throws Exception {
		QConfig.clear("t4search");
		sql("DROP TABLE IF EXISTS t4_search");
	}

	@AfterEach
	void done() {
		ThreadMonitor.done(Thread.currentThread().getId());
	}

	static void load() throws Exception {
		String xml = "<sqlmap><table name=\"t4_search\" search=\"search\">"
				+ "<field name=\"id\" pk=\"true\" defval=\"serial\"/><field name=\"name\" type=\"C\" length=\"50\"/>"
				+ "<field name=\"score\" type=\"I\"/></table></sqlmap>";
		// "t4search" is the uri that run is called with and the name that drop clears; the table
		// itself is t4_search.
		QConfig.getInstance().initConfig("t4search", "main", DocumentHelper.parseText(xml).getRootElement(),
				"t4search.xml", true);
	}

	static JsonNode run(String uri, QEnum.Func func, String json) {
		Result result = DBE.execute(new DBE.Param(uri, func, RequestParam.from(json)));
		// The Result is turned into a JSON tree so the assertions can use findValue and path on
		// it.
		return Tool.Json.readTree(Tool.Json.objToJsonString(result));
	}

	@Test
	void readThroughAndWriteThrough() throws Exception {
		load();
		// insert: the new row is written to the index
		JsonNode created = run("t4search", QEnum.Func.INSERT, "{\"name\":\"delta\",\"score\":4}");
		long id = created.findValue("create_id").asLong();
		assertTrue(id > 0, created.toString());

		// load by id reads the index, where the insert wrote the row: a change made behind the engine's back is not seen
		sql("UPDATE t4_search SET name = 'db-only' WHERE id = " + id);
		JsonNode row = run("t4search", QEnum.Func.SELECT, "{\"id\":" + id + "}");
		assertEquals("delta", row.findValue("name").asText(), row.toString());

		// update through the engine: the index follows
		run("t4search", QEnum.Func.UPDATE, "{\"id\":" + id + ",\"name\":\"epsilon\"}");
		row = run("t4search", QEnum.Func.SELECT, "{\"id\":" + id + "}");
		assertEquals("epsilon", row.findValue("name").asText(), row.toString());

		// list with conditions from the index (filled from the table on first use)
		JsonNode list = run("t4search's", QEnum.Func.QUERY, "{\"score\":\"[2,4]\",\"orderby\":\"score-\"}");
		JsonNode data = list.get("data");
		// [2,4] keeps beta (2), gamma (3) and the inserted row (4), so 3 rows. score- sorts
		// descending, which puts the inserted row first.
		assertEquals(3, data.size(), list.toString());
		assertEquals("epsilon", data.get(0).get("name").asText());

		// delete through the engine: gone from the index too
		run("t4search", QEnum.Func.DELETE, "{\"id\":" + id + "}");
		row = run("t4search", QEnum.Func.SELECT, "{\"id\":" + id + "}");
		// A row that is gone may come back as an empty data node or a null one; either passes.
		assertTrue(row.path("data").isEmpty() || row.path("data").isNull(), row.toString());
	}
}
