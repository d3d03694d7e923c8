package bee.cloud.cache;

import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.engine.db.T2Db;
import bee.cloud.engine.db.annotation.TableName;
import bee.cloud.engine.db.core.TBean;
import bee.tool.Tool;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * TableCache keeps a table bean as a Redis hash under its primary key (group "t5tc", Redis index
 * 11), optionally with an alias key holding the key, and gives back one field or the whole bean.
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class TableCacheTest {

	/**
	 * The fields map to the columns user_code, name and age of the table created in setUp.
	 */
	@TableName(name = "t5c_user", datasource = "main")
	public static class User extends TBean {
		private String userCode;
		private String name;
		private Integer age;
	}

	Cache cache;

	@BeforeAll
	void setUp() {
		// The table is dropped first so that every run starts from an empty table.
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t5c_user", "CREATE TABLE t5c_user (user_code varchar(20) PRIMARY KEY, name varchar(30), age int)");
		CacheManage.initCache((ObjectNode) Tool.Json.readTree("{\"t5tc\":{\"host\":\"127.0.0.1:6379\",\"index\":\"11\"}}"));
		cache = CacheManage.getCache("t5tc");
	}

	@AfterAll
	void tearDown() {
		// The pattern covers both the bean hashes and the alias keys.
		cache.del(cache.keys("t5c:*"));
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t5c_user");
	}

	@Test
	void beanToHashAndBack() {
		// A group that is not configured gives no TableCache.
		assertNull(TableCache.getTableCache("t5nogroup"));
		TableCache tc = TableCache.getTableCache("t5tc");
		User u = new User();
		// user_code is the primary key, and its value becomes the hash key.
		u.setValue("user_code", "t5c:u1");
		u.setValue("name", "ann");
		u.setValue("age", 30);
		// The alias key holds the hash key as a plain string.
		tc.set(u, "t5c:alias:ann");
		assertEquals("ann", tc.getValue("t5c:u1", "name"));
		// Hash fields come back as text: 30 is stored as "30". getValue(Class) converts the value
		// back to Integer.
		assertEquals("30", tc.getValue("t5c:u1", "age"));
		assertEquals("t5c:u1", cache.get("t5c:alias:ann"));
		User back = tc.getValue(User.class, "t5c:u1");
		assertEquals("t5c:u1", back.userCode);
		assertEquals("ann", back.name);
		assertEquals(30, back.age);
		// a bean without a key is not cached
		User nokey = new User();
		nokey.setValue("name", "nobody");
		// Without user_code neither the hash nor the alias is written.
		tc.set(nokey, "t5c:alias:nobody");
		assertFalse(cache.exists("t5c:alias:nobody"));
	}
}
