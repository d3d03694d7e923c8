/*
 * Prepares the "t3dict" cache group and the cache_key.dict setting through DictTest.dictSettings.
 * It stores a JSON dictionary for the code t5sex, creates two PostgreSQL tables, and registers a
 * sqlmap for t5d_person. The tests then read the "dict" entry of a Result in three ways: built
 * from sqlmap list queries, built from the annotations of a Table subclass, and after a published
 * item change reaches a starter that has already run. PER_CLASS lifecycle lets the setup keep the
 * cache handle in a field.
 */
package bee.cloud.config.tool;

import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.boot.BeeStarter;
import bee.cloud.cache.Cache;
import bee.cloud.cache.MsgData;
import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.T2Db;
import bee.cloud.engine.db.annotation.Column;
import bee.cloud.engine.db.annotation.Dict;
import bee.cloud.engine.db.annotation.TableName;
import bee.cloud.engine.db.core.Table;
import bee.cloud.engine.util.Result;
import bee.tool.task.ThreadMonitor;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Fields with a dictionary setting get their {code: label} map into Result["dict"]: the sqlmap
 * field attribute dic ("$code" from the cache, or JSON text) through VSql.getDics(), and @Dict /
 * Column.dict on a Table class through TableItem.getDicts(). The dictionary "t5sex" is kept as JSON on the
 * cache group "t3dict" (Redis index 7) under the same cache_key.dict setting as DictTest.
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DictTranslationTest {

	/**
	 * sex takes its dictionary from the cache through a "$" code. kind names, through Column.dict
	 * and without "$", a code that has no cache entry.
	 */
	@TableName(name = "t5d_pet", datasource = "main")
	public static class Pet extends Table {
		private Long petId;
		private String name;
		@Dict("$t5sex")
		private String sex;
		@Column(dict = "t5nodict")
		private String kind;
	}

	/**
	 * The same cache handle is used by the setup, the live-change test and the teardown.
	 */
	Cache cache;

	@BeforeAll
	void setUp() throws Exception {
		cache = DictTest.dictSettings();
		// Stored under "t3:dict:t5sex" to match the key template "t3:dict:{code}" set by
		// dictSettings.
		cache.set("t3:dict:t5sex", "{\"code\":\"t5sex\",\"name\":\"Sex\",\"ename\":\"sex\",\"single\":true,\"items\":["
				+ "{\"name\":\"Male\",\"ename\":\"male\",\"value\":\"m\",\"remark\":null},"
				+ "{\"name\":\"Female\",\"ename\":\"female\",\"value\":\"f\",\"remark\":null}]}");

		// Both tables are dropped first so reruns start clean; one person row has sex 'f' and lvl
		// 2, and one pet row has sex 'm'.
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t5d_person", "DROP TABLE IF EXISTS t5d_pet",
				"CREATE TABLE t5d_person (person_id serial PRIMARY KEY, name varchar(20), sex varchar(2), lvl int, kind varchar(10))",
				"CREATE TABLE t5d_pet (pet_id bigserial PRIMARY KEY, name varchar(20), sex varchar(2), kind varchar(10))",
				"INSERT INTO t5d_person (name, sex, lvl, kind) VALUES ('ann', 'f', 2, 'x')",
				"INSERT INTO t5d_pet (name, sex, kind) VALUES ('rex', 'm', 'dog')");
		// sex refers to the cached code, lvl carries inline JSON written with &quot; entities
		// inside the XML attribute, and kind refers to a code that is not in the cache.
		T2Db.sqlmap("t5d", T2Db.PG, "<sqlmap><table name=\"t5d_person\"><field name=\"person_id\" pk=\"true\" defval=\"serial\"/>"
				+ "<field name=\"name\" type=\"C\"/><field name=\"sex\" type=\"C\" dic=\"$t5sex\"/>"
				+ "<field name=\"lvl\" type=\"I\" dic=\"{&quot;1&quot;:&quot;low&quot;,&quot;2&quot;:&quot;high&quot;}\"/>"
				+ "<field name=\"kind\" type=\"C\" dic=\"$t5nodict\"/></table></sqlmap>");
	}

	@AfterAll
	void tearDown() {
		// Also removes the group and item row hashes written by the live-change test.
		cache.del("t3:dict:t5sex", "t3:dg:5", "t3:di:51", "t3:di:52");
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t5d_person", "DROP TABLE IF EXISTS t5d_pet");
	}

	/**
	 * The "'s" suffix on the map name selects the list query run with method get.
	 * ThreadMonitor.done runs in finally so the thread's work is marked done even when execute
	 * throws.
	 */
	static Result list(String json) {
		RequestParam rp = RequestParam.from(json);
		rp.setMethod("get");
		try {
			return DBE.execute(new DBE.Param("t5d's", rp));
		} finally {
			ThreadMonitor.done(Thread.currentThread().getId());
		}
	}

	static Set<?> codes(Object dict) {
		return ((Map<?, ?>) ((Map<?, ?>) dict).get("items")).keySet();
	}

	@Test
	void sqlmapDicGoesIntoTheResult() {
		// all fields: every field with a dic setting
		Map<?, ?> dict = (Map<?, ?>) list("{}").get("dict");
		// A cached dictionary becomes a map whose items are keyed by value ("m", "f"). Inline JSON
		// stays a JsonNode. A "$" code with no cache entry comes back as its own text.
		assertEquals(Set.of("m", "f"), codes(dict.get("sex")));
		assertEquals("Female", ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) dict.get("sex")).get("items")).get("f")).get("name"));
		assertEquals("high", ((JsonNode) dict.get("lvl")).get("2").asText());
		assertEquals("$t5nodict", dict.get("kind"));
		// chosen fields: only theirs
		dict = (Map<?, ?>) list("{\"fields\":\"name,sex,lvl\"}").get("dict");
		// When fields are chosen, name has no dic setting and kind was not asked for, so only sex
		// and lvl remain.
		assertEquals(Set.of("sex", "lvl"), dict.keySet());
		assertEquals(Set.of("m", "f"), codes(dict.get("sex")));
		assertEquals("low", ((JsonNode) dict.get("lvl")).get("1").asText());
	}

	/**
	 * Runs a fresh list each time, so it sees the dictionary as currently held.
	 */
	static Object label(String value) {
		Map<?, ?> sex = (Map<?, ?>) ((Map<?, ?>) list("{}").get("dict")).get("sex");
		return ((Map<?, ?>) ((Map<?, ?>) sex.get("items")).get(value)).get("name");
	}

	/** the start loads the dictionaries and keeps them live: a label changed and published is answered */
	@Test
	void keptLiveFromTheStart(@Autowired BeeStarter start) throws Exception {
		// Group 5 and items 51 and 52 carry the code t5sex, so a reload from these rows rebuilds
		// the same dictionary.
		cache.hset("t3:dg:5", Map.of("dict_id", "5", "code", "t5sex", "name", "Sex", "ename", "sex", "type", "0"));
		cache.hset("t3:di:51", Map.of("dict_item_id", "51", "dict_id", "5", "name", "Male", "value", "m"));
		cache.hset("t3:di:52", Map.of("dict_item_id", "52", "dict_id", "5", "name", "Female", "value", "f"));
		// Runs the start-up step again, so the dictionaries are loaded from the rows just written.
		start.afterSingletonsInstantiated();
		// The label is changed in the row hash, then an INSERT for key 51 is published on data
		// source "t3", table "di", matching the item prefix "t3:di".
		cache.hset("t3:di:51", "name", "Man");
		MsgData m = new MsgData();
		m.setFunc(QEnum.Func.INSERT);
		m.setDsName("t3");
		m.setTableName("di");
		m.addPK("51");
		cache.publish(m);
		// Polls up to 50 times with 100 ms pauses, about 5 seconds, for the message to be handled.
		for (int i = 0; i < 50 && !"Man".equals(label("m")); i++) {
			Thread.sleep(100);
		}
		assertEquals("Man", label("m"));
	}

	@Test
	void tableClassDictGoesIntoTheResult() {
		List<Pet> pets = new Pet().query();
		// The query runs outside DBE.execute here, so the thread's work is marked done by hand.
		ThreadMonitor.done(Thread.currentThread().getId());
		assertEquals("rex", pets.get(0).name);
		Result r = new Result();
		// Putting the Pet list under "data" is what fills "dict" from the Pet class settings.
		r.put("data", pets);
		Map<?, ?> dict = (Map<?, ?>) r.get("dict");
		// Only the two fields with a dictionary setting appear; petId and name do not.
		assertEquals(Set.of("sex", "kind"), dict.keySet());
		assertEquals(Set.of("m", "f"), codes(dict.get("sex")));
		// a code with no dictionary in the cache is given back as it is
		assertEquals("t5nodict", dict.get("kind"));
	}
}
