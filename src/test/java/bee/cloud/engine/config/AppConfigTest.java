/*
 * Points the shared Config.ROOT_PATH at a test resource folder and loads its application.xml once
 * through AppConfig.instance. Every test then reads static registries that this load filled: SQL
 * texts, condition maps, split structures, the data source root, system properties, sqlmap tables
 * and public URIs. The tests depend on the before-all load having run, and the old root is put
 * back afterwards for later test classes.
 */
package bee.cloud.engine.config;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QConfig;
import bee.cloud.engine.db.pool.DatabaseSqls;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.boot.test.context.SpringBootTest;

import java.io.File;

/**
 * AppConfig.instance loads a root XML with every config type (sqls, condition, split,
 * sqlmap files, groups and a res folder, databus, puburi, free types); Puburi answers from it.
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class AppConfigTest {

	/**
	 * Root path in force before this class changed it; the after-all step restores it.
	 */
	String oldRoot;

	@BeforeAll
	void load() throws Exception {
		oldRoot = Config.ROOT_PATH;
		// Set before instance is called, because the path handed to instance is built from this
		// root.
		Config.ROOT_PATH = new File(AppConfigTest.class.getResource("/AppConfigTest").toURI()).getPath();
		AppConfig.instance(Config.ROOT_PATH + File.separator + "application.xml");
	}

	@AfterAll
	void restore() {
		Config.ROOT_PATH = oldRoot;
	}

	@Test
	void everyConfigTypeIsLoaded() {
		assertThat(DatabaseSqls.getSql("t1db", "insert")).isEqualTo("insert into #table#(#fields#) values(#values#)");
		assertThat(DatabaseSqls.getSql("t1db", "t1copy")).isEqualTo("create table x");
		// The t1user condition map must hold name but no entry for skip.
		assertThat(CndConfig.tableFieldMap.get("t1user")).containsEntry("name", "a.name like ?").doesNotContainKey("skip");
		assertThat(SplitDataStructConfig.tableStructMap.get("t1_log")).containsEntry("super", "t1_log")
				.containsEntry("sequence", "seq_t1_log").containsEntry("pk", "log_id").containsEntry("datastruct", "log_id,content");
		assertThat(DbsConfig.dsRoot.getName()).isEqualTo("datasources");
		assertThat(System.getProperty("dftype")).isEqualTo("t1def");
		assertThat(System.getProperty("databus")).isEqualTo("http://127.0.0.1:8080");
		assertThat(System.getProperty("appkey")).isEqualTo("t1-appkey");
		assertThat(System.getProperty("bee.t1.flag")).isEqualTo("true");
		// Three tables, one with a dotted name, must be registered for "all"; t1_skip must not be.
		assertThat(QConfig.check("t1user", "all")).isTrue();
		assertThat(QConfig.check("t1dict", "all")).isTrue();
		assertThat(QConfig.check("t1sys.role", "all")).isTrue();
		assertThat(QConfig.check("t1_skip", "all")).isFalse();
	}

	@Test
	void loadedSqlmapBuilds() {
		// Both values arrive as strings, yet the params show age bound as the integer 7.
		VSql vsql = QConfig.build("t1login", "insert", null, RequestParam.from("{\"name\":\"ab\",\"age\":\"7\"}"));
		assertThat(vsql.getSql().toString()).isEqualTo("insert into t1_login(name,age) values(?,?)");
		assertThat(vsql.getParams()).containsExactly("ab", 7);
		// The loaded sqlmap rejects "abcdefg" where "ab" passed, so build must throw.
		assertThatThrownBy(() -> QConfig.build("t1login", "insert", null, RequestParam.from("{\"name\":\"abcdefg\",\"age\":1}")))
				.isInstanceOf(RuntimeException.class);
	}

	@Test
	void puburi() {
		// Public URIs are matched per method: t1login/insert only for POST, the t1pub prefix for
		// nested paths under GET, PUT and HEAD but not DELETE, and xt1pub not at all.
		assertThat(Puburi.isPub("POST", "t1login/insert")).isTrue();
		assertThat(Puburi.isPub("GET", "t1login/insert")).isFalse();
		assertThat(Puburi.isPub("GET", "t1pub/a/b")).isTrue();
		assertThat(Puburi.isPub("PUT", "t1pub/x")).isTrue();
		assertThat(Puburi.isPub("HEAD", "t1pub/x")).isTrue();
		assertThat(Puburi.isPub("DELETE", "t1pub/x")).isFalse();
		assertThat(Puburi.isPub("GET", "xt1pub/x")).isFalse();
	}
}
