/*
 * Builds department and employee tables on PostgreSQL, maps both through sqlmaps, and links
 * employees and departments themselves as children of departments. The tests write a department
 * with nested employees and read them back nested, attach item results to sibling results by key,
 * use the join form of fields, and read a two-level tree. Last come the in-memory merge and
 * grouping helpers, which need no database. Tables are dropped at the end.
 */
package bee.cloud.engine.db;

import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.core.db.DBE;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.util.Result;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.boot.test.context.SpringBootTest;

import java.util.List;
import java.util.Map;

/**
 * Nested children written with the parent id through _create; children
 * relation nested in query results; Sqlexe.marge1To1/marge1ToN; DBE.classify/listToMap.
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RelationTest {

	@BeforeAll
	void setUp() {
		// head_id is in the table but not in the sqlmap; only the item SQL below reads it.
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t2r_emp", "DROP TABLE IF EXISTS t2r_dept",
				"CREATE TABLE t2r_dept (dept_id serial PRIMARY KEY, parent_id int, name varchar(20), head_id int)",
				"CREATE TABLE t2r_emp (emp_id serial PRIMARY KEY, dept_id int, name varchar(20))");
		T2Db.sqlmap("t2rd", T2Db.PG, "<sqlmap><table name=\"t2r_dept\"><field name=\"dept_id\" pk=\"true\" defval=\"serial\"/>"
				+ "<field name=\"parent_id\" type=\"L\"/><field name=\"name\" type=\"C\"/></table></sqlmap>");
		T2Db.sqlmap("t2re", T2Db.PG, "<sqlmap><table name=\"t2r_emp\"><field name=\"emp_id\" pk=\"true\" defval=\"serial\"/>"
				+ "<field name=\"dept_id\" type=\"L\"/><field name=\"name\" type=\"C\"/></table></sqlmap>");
		// as ApiModel.init joins tables from the DB structure: parent -> children
		QTable dept = QApi.getQTable(T2Db.PG, "t2r_dept");
		dept.addChildrenTable(QApi.getQTable(T2Db.PG, "t2r_emp"));
		// The department table is its own child as well, which the tree reads below rely on.
		dept.addChildrenTable(dept);
	}

	@AfterAll
	void tearDown() {
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t2r_emp", "DROP TABLE IF EXISTS t2r_dept");
	}

	@Test
	void nestedChildrenWrittenAndRead() {
		// _create holds child rows keyed by the t2re sqlmap; they carry no dept_id, yet both must
		// be stored with the new department's id.
		Result c = T2Db.run("t2rd", "post", "{\"name\":\"d1\",\"_create\":{\"t2re\":[{\"name\":\"e1\"},{\"name\":\"e2\"}]}}");
		long id = Long.parseLong(String.valueOf(c.get("create_id")));
		assertEquals(2L, T2Db.count(T2Db.PG, "select count(*) from t2r_emp where dept_id=" + id));

		// t2re[name] asks for the children as a nested list; each nested row still holds dept_id,
		// the linking column.
		Result q = T2Db.run("t2rd's", "get", "{\"dept_id\":" + id + ",\"fields\":\"dept_id,name,t2re[name]\"}");
		Map<?, ?> row = (Map<?, ?>) ((List<?>) q.get("data")).get(0);
		assertEquals(2, ((List<?>) row.get("t2re")).size());
		assertEquals(id, ((Number) ((Map<?, ?>) ((List<?>) row.get("t2re")).get(0)).get("dept_id")).longValue());
	}

	/** other forms: sibling results of an item, the join form and tree children */
	@Test
	void siblingResultsJoinFormAndTree() {
		// hq 91 is the top, sales 92 under it and eu 93 under sales; hq has anna and bob, sales
		// has carl 93, who is also its head.
		T2Db.exec(T2Db.PG, "INSERT INTO t2r_dept VALUES (91, null, 'hq', 91), (92, 91, 'sales', 93), (93, 92, 'eu', null)",
				"INSERT INTO t2r_emp VALUES (91, 91, 'anna'), (92, 91, 'bob'), (93, 92, 'carl')");
		// parent="dept:dept_id" nests staff rows into the dept row with the same dept_id;
		// "dept:head_id=emp_id" matches head_id to emp_id and, with out=map, attaches one map; a
		// parent naming no result leaves lost as its own top-level list.
		T2Db.sqlmap("t2rorg", T2Db.PG, "<sqlmap><item id=\"info\" http_method=\"get\">"
				+ "<result key=\"dept\" out=\"list\">select a.dept_id,a.name,a.head_id from t2r_dept a where a.dept_id in (91,92) order by a.dept_id</result>"
				+ "<result key=\"staff\" out=\"list\" parent=\"dept:dept_id\">select a.emp_id,a.dept_id,a.name from t2r_emp a where a.emp_id &gt; 90 order by a.emp_id</result>"
				+ "<result key=\"head\" out=\"map\" parent=\"dept:head_id=emp_id\">select a.emp_id,a.name from t2r_emp a where a.emp_id = 93</result>"
				+ "<result key=\"lost\" out=\"list\" parent=\"nosuch:dept_id\">select a.emp_id from t2r_emp a where a.emp_id = 93</result>"
				+ "</item></sqlmap>");
		Result info = T2Db.run("t2rorg/info", "get", null);
		// The first result, dept, is returned as data, with its siblings nested into it.
		List<?> depts = (List<?>) info.get("data");
		Map<?, ?> hq = (Map<?, ?>) depts.get(0), sales = (Map<?, ?>) depts.get(1);
		assertEquals(2, ((List<?>) hq.get("staff")).size());
		// Only sales has head 93, the one employee the head query returns, so only it gets a head
		// map.
		assertEquals("carl", ((Map<?, ?>) sales.get("head")).get("name"));
		assertEquals(1, ((List<?>) info.get("lost")).size());

		// Round brackets join employee columns into the department row, so sales, with carl alone,
		// carries emp_id 93.
		Result join = T2Db.run("t2rd's", "get", "{\"dept_id\":92,\"fields\":\"dept_id,name,t2re(emp_id,name)\"}");
		assertEquals(93, ((Number) ((Map<?, ?>) ((List<?>) join.get("data")).get(0)).get("emp_id")).intValue());

		for (String fields : new String[] { "dept_id,name", "dept_id,name,t2rd[name]" }) {
			// layer 2 reads two levels of child departments below hq, sales then eu; the tree must
			// be the same whether or not fields names the t2rd children.
			Result tree = T2Db.run("t2rd", "get", "{\"dept_id\":91,\"layer\":2,\"fields\":\"" + fields + "\"}");
			Map<?, ?> child = (Map<?, ?>) ((List<?>) ((Map<?, ?>) tree.get("data")).get("children")).get(0);
			assertEquals("sales", child.get("name"));
			assertEquals("eu", ((Map<?, ?>) ((List<?>) child.get("children")).get(0)).get("name"));
		}
	}

	@Test
	void mergeAndGroupHelpers() {
		CommTable p1 = new CommTable(), p2 = new CommTable(), c1 = new CommTable(), c2 = new CommTable(), c3 = new CommTable();
		p1.put("id", 1L);
		p2.put("id", 2L);
		c1.put("pid", 1L);
		c2.put("pid", 1L);
		c3.put("pid", 2L);
		List<CommTable> ps = List.of(p1, p2);
		// Children are grouped by pid under the parent with the same id, into the list kids: p1
		// gets c1 and c2, p2 gets c3.
		Sqlexe.marge1ToN(ps, List.of(c1, c2, c3), "id", "pid", "kids");
		assertEquals(2, ((List<?>) p1.getValue("kids")).size());
		assertEquals(1, ((List<?>) p2.getValue("kids")).size());
		// A single match is attached as one object; with a null key it goes under children, and
		// p1, with no match, gets nothing.
		Sqlexe.marge1To1(ps, List.of(c3), "id", "pid", null);
		assertSame(c3, p2.getValue("children"));
		assertNull(p1.getValue("children"));

		List<Map<String, Object>> rows = List.of(Map.of("k", 1, "v", "a"), Map.of("k", 1, "v", "b"), Map.of("k", 2, "v", "c"));
		// classify groups rows by the string form of k, so "1" holds two rows; listToMap keeps one
		// row per raw k, and for the duplicate 1 the later row b wins.
		assertEquals(2, DBE.classify(rows, "k").get("1").size());
		assertEquals("b", DBE.listToMap(rows, "k").get(1).get("v"));
	}
}
