/*
 * Runs one create, read, update and delete scenario twice, once against PostgreSQL "main" and once
 * against the MariaDB source "t2maria" that setUp adds. Both databases get the same freshly
 * created table, and Pet and MPet differ only in their datasource. After each run,
 * ThreadMonitor.done is called for the test thread, and the tables are dropped after the class.
 */
package bee.cloud.engine.db.suid;

import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.engine.db.T2Db;
import bee.cloud.engine.db.annotation.TableName;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.core.Cnd;
import bee.cloud.engine.db.core.FieldValue;
import bee.cloud.engine.db.core.Table;
import bee.cloud.engine.db.siud.Delete;
import bee.cloud.engine.db.siud.Insert;
import bee.cloud.engine.db.siud.Select;
import bee.cloud.engine.db.siud.Update;
import bee.tool.task.ThreadMonitor;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.test.context.SpringBootTest;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The fluent Select/Insert/Update/Delete builders with Cnd conditions, ordering, paging, count,
 * on PostgreSQL and on MariaDB (mysql paging).
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FluentBuilderTest {

	@TableName(name = "t2f_pet", datasource = "main")
	public static class Pet extends Table {
		private Long petId;
		private String name;
		private Integer age;
	}

	@TableName(name = "t2f_pet", datasource = "t2maria")
	public static class MPet extends Table {
		private Long petId;
		private String name;
		private Integer age;
	}

	@BeforeAll
	void setUp() {
		T2Db.maria();
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t2f_pet", "CREATE TABLE t2f_pet (pet_id bigserial PRIMARY KEY, name varchar(20), age int)");
		T2Db.exec(T2Db.MARIA, "DROP TABLE IF EXISTS t2f_pet", "CREATE TABLE t2f_pet (pet_id bigint AUTO_INCREMENT PRIMARY KEY, name varchar(20), age int)");
		// the MariaDB source is added at run time, so its table is declared in a sqlmap
		T2Db.sqlmap("t2fm", T2Db.MARIA, "<sqlmap><table name=\"t2f_pet\"><field name=\"pet_id\" pk=\"true\" defval=\"serial\"/>"
				+ "<field name=\"name\" type=\"C\"/><field name=\"age\" type=\"I\"/></table></sqlmap>");
	}

	@AfterAll
	void tearDown() {
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t2f_pet");
		T2Db.exec(T2Db.MARIA, "DROP TABLE IF EXISTS t2f_pet");
	}

	@AfterEach
	void done() {
		ThreadMonitor.done(Thread.currentThread().getId());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@ParameterizedTest
	@ValueSource(strings = { "main", "t2maria" })
	void selectInsertUpdateDelete(String ds) throws Exception {
		// The raw Class lets the same builder calls serve both entity classes.
		Class cls = ds.equals(T2Db.PG) ? Pet.class : MPet.class;
		String[] names = { "ann", "bob", "cat", "dan" };
		for (int i = 0; i < names.length; i++) {
			CBase p = (CBase) cls.getDeclaredConstructor().newInstance();
			p.setValue("name", names[i]);
			p.setValue("age", i + 1);
			assertNotNull(Insert.from(cls).insert(p).go());
		}
		// Called before the count is read through T2Db.
		ThreadMonitor.done(Thread.currentThread().getId());
		assertEquals(4L, T2Db.count(ds, "select count(*) from t2f_pet"));

		Select<CBase> sel = Select.from(cls).where("age", Cnd.Operator.IN, new Object[] { 1, 2, 3, 4 }).end();
		// Ages 1 to 4 sorted descending are 4, 3, 2, 1; two per page and page 2 gives ages 2 and
		// 1, which are bob and ann.
		List<CBase> page = sel.desc("age").limit(2).offset(2).go();
		// offset is a page number: page 2 of 2 rows
		assertEquals("[bob, ann]", page.stream().map(p -> p.getValueByString("name")).collect(Collectors.toList()).toString());
		// a count ignores the page's limit
		Select<CBase> all = Select.from(cls).where("age", Cnd.Operator.GT, 0).end();
		assertEquals(4, all.limit(2).count());
		Select<CBase> cnt = Select.from(cls).where("name", Cnd.Operator.LIKE, "a").or("age", Cnd.Operator.EQ, 99).end();
		// "a" matches ann, cat and dan but not bob; no row has age 99, so the count is 3.
		assertEquals(3, cnt.count());
		// a column compared with another column
		Select<CBase> same = Select.from(cls).where("age", Cnd.Operator.EQ, new FieldValue("pet_id")).end();
		assertEquals(4, same.count());

		Update<CBase> upd = Update.from(cls).set("age", 40).where("name", Cnd.Operator.EQ, "dan").end();
		int n = upd.go();
		assertEquals(1, n);
		// The count helper returns the single selected value, here dan's age.
		assertEquals(40L, T2Db.count(ds, "select age from t2f_pet where name='dan'"));

		Delete<CBase> del = Delete.from(cls).where("name", Cnd.Operator.EQ, "ann").end();
		assertEquals(1, del.go());
		ThreadMonitor.done(Thread.currentThread().getId());
		assertEquals(3L, T2Db.count(ds, "select count(*) from t2f_pet"));
	}
}
