/*
 * Builds the same small schema on a local PostgreSQL and a local MariaDB and registers it as a new
 * data source. Its init_table pattern selects which tables load. The test then checks the raw
 * table models, the business models built from table and column remarks, and the JDBC metadata
 * reader DBCfg. A separate table-driven test checks how database type names map to Java type
 * names. Each run drops leftovers first, and in finally it removes the data source and drops the
 * tables and view.
 */
package bee.cloud.config.db.model;

import static org.assertj.core.api.Assertions.assertThat;

import bee.cloud.config.db.model.business.BColumn;
import bee.cloud.config.db.model.business.BTable;
import bee.cloud.config.db.model.original.OTable;
import bee.cloud.config.db.model.sup.DType;
import bee.cloud.engine.db.pool.ConnectionPoolFactory;
import bee.tool.Tool;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.test.context.SpringBootTest;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.RowSet;

/**
 * DataResource loads the tables of a new data source (init_table pattern) on PostgreSQL and
 * MariaDB; DBCfg reads JDBC metadata; BTable/BColumn take alias, cache, title and dictionary from the
 * remarks; DType maps database type names. Tables t1dr_*.
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class DataResourceTest {

	/**
	 * A table remark is text followed by JSON carrying the alias and cache settings; the loader
	 * test expects the cache to come out as "public;true;org_id".
	 */
	static final String ORG_REMARK = "组织{\"alias\":\"t1org\",\"cache\":{\"group\":\"public\",\"init\":true,\"column\":\"org_id\"}}";
	/**
	 * The text before the comma becomes the column title; the JSON part supplies the dictionary
	 * and the formatter.
	 */
	static final String NAME_REMARK = "名称,组织名称{\"dic\":{\"1\":\"a\"},\"formatter\":\"upper\"}";

	/**
	 * The PostgreSQL branch sets remarks with separate COMMENT ON statements, while the MariaDB
	 * branch puts them inline in the CREATE TABLE. The view joins user and org so that its source
	 * tables and its unique column can be checked.
	 */
	static String[] ddl(boolean pg) {
		// The single quote that wraps remark text inside the SQL.
		String q = "'";
		return pg ? new String[] {
				"create table t1dr_org(org_id bigserial primary key, name varchar(30) not null unique, remark text)",
				"comment on table t1dr_org is " + q + ORG_REMARK + q,
				"comment on column t1dr_org.name is " + q + NAME_REMARK + q,
				"create table t1dr_user(user_id bigserial primary key, org_id bigint, age int4, created timestamp)",
				"create table t1dr_rel(a_id int8, b_id int8, primary key(a_id, b_id))",
				"create table t1dr_user_2(x int)", "create view t1dr_v as select u.user_id, o.name from t1dr_user u join t1dr_org o on o.org_id = u.org_id" }
				: new String[] {
						"create table t1dr_org(org_id bigint auto_increment primary key, name varchar(30) not null unique comment " + q
								+ NAME_REMARK + q + ", remark text) comment=" + q + ORG_REMARK + q,
						"create table t1dr_user(user_id bigint auto_increment primary key, org_id bigint, age int, created datetime)",
						"create table t1dr_rel(a_id bigint, b_id bigint, primary key(a_id, b_id))",
						"create table t1dr_user_2(x int)", "create view t1dr_v as select u.user_id, o.name from t1dr_user u join t1dr_org o on o.org_id = u.org_id" };
	}

	static Map<String, String> props(boolean pg) {
		Map<String, String> p = new HashMap<>();
		// permitMysqlScheme lets the MariaDB driver accept a jdbc:mysql URL, and the test expects
		// the database type "mysql".
		p.put("url", pg ? "jdbc:postgresql://127.0.0.1:5432/test" : "jdbc:mysql://127.0.0.1:3306/test?permitMysqlScheme");
		p.put("driverClassName", pg ? "org.postgresql.Driver" : "org.mariadb.jdbc.Driver");
		p.put("username", pg ? "postgres" : "root");
		p.put("password", "");
		// Limits which tables the new data source loads as models.
		p.put("init_table", "t1dr_%");
		return p;
	}

	/**
	 * Opens a plain JDBC connection outside the pool, closed by try-with-resources; the first
	 * failing statement throws and stops the rest.
	 */
	static void exec(boolean pg, String... sqls) throws Exception {
		Map<String, String> p = props(pg);
		try (Connection c = DriverManager.getConnection(p.get("url"), p.get("username"), ""); Statement st = c.createStatement()) {
			for (String sql : sqls) {
				st.execute(sql);
			}
		}
	}

	@Test
	void dbTypesToJavaTypes() {
		// Each pair is a database type name and the expected Java type. The mixed case (SERIAL,
		// DECIMAL, DATETIME) shows the lookup ignores case.
		String[][] cases = { { "int4", "int" }, { "SERIAL", "int" }, { "bigserial", "long" }, { "int8", "long" }, { "float4", "float" },
				{ "float8", "double" }, { "DECIMAL", "bigdecimal" }, { "bool", "boolean" }, { "varchar", "string" }, { "bpchar", "string" },
				{ "timestamptz", "timestamp" }, { "DATETIME", "timestamp" }, { "date", "date" }, { "bytea", "byte[]" },
				{ "longblob", "lbyte[]" }, { "tinyint", "byte" }, { "bit", "bit" } };
		for (String[] c : cases) {
			assertThat(DType.toJType(c[0])).as(c[0]).isEqualTo(c[1]);
		}
		// An empty type name maps to null.
		assertThat(DType.toJType("")).isNull();
		// For "number", the length decides the type: 5 gives int, 12 gives long, and 0 (no length)
		// gives double.
		assertThat(DType.toJType("number", 5)).isEqualTo("int");
		assertThat(DType.toJType("number", 12)).isEqualTo("long");
		assertThat(DType.toJType("number", 0)).isEqualTo("double");
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void loadsTableModels(boolean pg) throws Exception {
		// Each dialect gets its own data-source name, so the two parameterized runs do not
		// collide.
		String ds = pg ? "t1drpg" : "t1drmy";
		// Clears what a failed earlier run may have left; the view is dropped first because it
		// depends on the tables.
		exec(pg, "drop view if exists t1dr_v", "drop table if exists t1dr_org, t1dr_user, t1dr_rel, t1dr_user_2");
		exec(pg, ddl(pg));
		try {
			DataResource.addDataResource(ds, props(pg));
			DataResource dr = DataResource.getDataResource(ds);
			assertThat(DataResource.getNames()).contains(ds);
			assertThat(dr.getDbtype()).isEqualTo(pg ? "postgresql" : "mysql");
			Map<String, OTable> ots = dr.getOTables();
			assertThat(ots.get("t1dr_v").isView()).isTrue();
			// The view's name column is reported unique, matching the unique constraint on
			// t1dr_org.name.
			assertThat(ots.get("t1dr_v").getColumn("name").isUnique()).isTrue();
			assertThat(ots).containsKeys("t1dr_org", "t1dr_user", "t1dr_rel").doesNotContainKey("t1dr_user_2");
			// No foreign key is declared; t1dr_user and t1dr_org only share the org_id column.
			assertThat(ots.get("t1dr_org").getChildTables()).contains("t1dr_user");
			assertThat(ots.get("t1dr_rel").getColumn("a_id").isPk()).isTrue();

			// Business tables are keyed by the alias from the remark ("t1org"), not by the table
			// name.
			BTable org = dr.getBTables().get("t1org");
			assertThat(org.getName()).isEqualTo("t1dr_org");
			assertThat(org.getCache()).isEqualTo("public;true;org_id");
			BColumn id = org.getColumns().get("org_id");
			assertThat(id.isPk()).isTrue();
			assertThat(id.isAutoincrement()).isTrue();
			// Business column types come out upper-case, for example "LONG", "INTEGER" and
			// "TIMESTAMP".
			assertThat(id.getType()).isEqualTo("LONG");
			BColumn name = org.getColumns().get("name");
			assertThat(name.getTitle()).isEqualTo("名称");
			assertThat(name.getDic()).contains("\"1\"");
			assertThat(name.getFormatter()).isEqualTo("upper");
			assertThat(name.isUnique()).isTrue();
			assertThat(name.isNul()).isFalse();
			assertThat(name.getSize()).isEqualTo(30);
			// Round-trips the model through JSON text and rebuilds it; alias, titles and PK flags
			// must survive.
			BTable copy = new BTable(Tool.Json.readTree(Tool.Json.objToJsonString(org)));
			assertThat(copy.getAlias()).isEqualTo("t1org");
			assertThat(copy.getColumns().get("name").getTitle()).isEqualTo("名称");
			assertThat(copy.getColumns().get("org_id").isPk()).isTrue();
			// A table without an alias is looked up by its table name.
			BTable user = dr.getBTable("t1dr_user");
			assertThat(user.getColumns().get("age").getType()).isEqualTo("INTEGER");
			assertThat(user.getColumns().get("created").getType()).isEqualTo("TIMESTAMP");
			assertThat(user.getColumns().get("age").isNul()).isTrue();
			// A table outside the loaded set gives null.
			assertThat(dr.initBTable("t1dr_nothing")).isNull();

			// The config reader is handed back with recovery() in finally, even if an assertion
			// fails.
			DBCfg cfg = new DBCfg(ds);
			try {
				RowSet rs = cfg.getPrimaryKeys("t1dr_rel");
				int n = 0;
				while (rs.next()) {
					n++;
				}
				// The composite key (a_id, b_id) yields two primary-key rows.
				assertThat(n).isEqualTo(2);
				rs = cfg.getColumns("t1dr_user");
				n = 0;
				while (rs.next()) {
					n++;
				}
				assertThat(n).isEqualTo(4);
				// The schema argument differs by dialect: "public" on PostgreSQL, and the database
				// name "test" on MariaDB.
				assertThat(cfg.getViewTable(pg ? "public" : "test", "t1dr_v")).containsExactlyInAnyOrder("t1dr_user", "t1dr_org");
				// Table names may be separated by commas and semicolons in one string.
				assertThat(cfg.getStructure("t1dr_org,t1dr_user;t1dr_rel").keySet()).containsExactlyInAnyOrder("t1dr_org", "t1dr_user", "t1dr_rel");
			} finally {
				cfg.recovery();
			}
		} finally {
			// The data source is removed before the tables are dropped.
			ConnectionPoolFactory.removeDataSource(ds);
			exec(pg, "drop view if exists t1dr_v", "drop table if exists t1dr_org, t1dr_user, t1dr_rel, t1dr_user_2");
		}
	}
}
