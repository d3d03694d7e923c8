/*
 * Checks what application start-up loaded from the sample meta folder: the main PostgreSQL pool, a
 * numeric setting and the demo sqlmap. It then feeds YAML and properties text straight into Init;
 * the t1init source is removed in finally so the shared pool list is left as before.
 */
package bee.cloud.engine.db;

import static org.assertj.core.api.Assertions.assertThat;

import bee.cloud.config.BConfig;
import bee.cloud.config.Config;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QConfig;
import bee.cloud.engine.db.pool.ConnectionPoolFactory;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import java.sql.Connection;

/**
 * The application starts the engine from the sample meta folder (pools, bee.yml, sqlmaps),
 * and the text forms Init.initDS / initConfig work on their own.
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class InitTest {

	@Test
	void initLoadsPoolsSettingsAndSqlmaps() throws Exception {
		assertThat(ConnectionPoolFactory.getDatabaseType("main")).isEqualTo("postgresql");
		try (Connection c = ConnectionPoolFactory.getConnection("main")) {
			// isValid waits at most two seconds for the database to answer.
			assertThat(c.isValid(2)).isTrue();
		}
		assertThat(BConfig.asInt("sql.query.defnum")).isEqualTo(1000);
		VSql vsql = QConfig.build("demo", "search", null, RequestParam.from("{\"status\":\"1\"}"));
		// The status string "1" is bound as the integer 1.
		assertThat(vsql.getSql().toString()).contains("from t_demo a").contains("where").contains("a.status=?");
		assertThat(vsql.getParams()).containsExactly(1);
	}

	@Test
	void initTextForms() {
		// host is defined beside the source and referred to as ${host}; the stored url shows it
		// replaced by 127.0.0.1.
		Init.initDS("datasources:\n  host: 127.0.0.1\n  t1init:\n    url: jdbc:postgresql://${host}:5432/test\n"
				+ "    driverClassName: org.postgresql.Driver\n    username: postgres\n    password: \"\"\n");
		try {
			assertThat(ConnectionPoolFactory.getDatabaseType("t1init")).isEqualTo("postgresql");
			assertThat(ConnectionPoolFactory.getPools().stream().filter(p -> "t1init".equals(p.getKey())).findFirst().get().getProperty("url")).isEqualTo("jdbc:postgresql://127.0.0.1:5432/test");
		} finally {
			ConnectionPoolFactory.removeDataSource("t1init");
		}
		// Nested keys and the dotted key b.c are flattened under the group name and read back as
		// strings; the properties form below is flattened the same way.
		Init.initConfig("t1grp", "a:\n  b.c: x\n  d:\n    e: 5\n");
		assertThat(Config.get("t1grp.a.b.c")).isEqualTo("x");
		assertThat(Config.get("t1grp.a.d.e")).isEqualTo("5");
		Init.initConfig("t1prop", "k1=v1\nk2.z=v2\n");
		assertThat(Config.get("t1prop.k1")).isEqualTo("v1");
		assertThat(Config.get("t1prop.k2.z")).isEqualTo("v2");
	}
}
