package bee.cloud.config.tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;
import bee.cloud.cache.MsgData;
import bee.cloud.config.BConfig;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.tool.Tool;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Dictionary rows (group "t3:dg:<pk>", items "t3:di:<pk>") on the cache group "t3dict" (Redis
 * index 7); Dist publishes one JSON per code, Dict reads it, reloads from the rows and follows INSERT/DELETE
 * messages on the item channel.
 */
class DictTest {

	/** The cache group "t3dict" and, on the running settings, the dictionary entry under cache.cache_key. */
	static Cache dictSettings() throws Exception {
		// Registers the cache group "t3dict" on Redis index 7, where every key these tests write
		// lives.
		CacheManage.initCache((ObjectNode) Tool.Json.readTree("{\"t3dict\":{\"host\":\"127.0.0.1:6379\",\"index\":\"7\"}}"));
		// init is private, so it is called by reflection to apply the dictionary setting to the
		// running config.
		Method init = BConfig.class.getDeclaredMethod("init", ObjectNode.class);
		init.setAccessible(true);
		// The running root is copied so its other settings stay in force; only "cache" is
		// replaced.
		ObjectNode root = BConfig.getRequestParam().getRoot() instanceof ObjectNode
				? ((ObjectNode) BConfig.getRequestParam().getRoot()).deepCopy() : Tool.Json.newObjectNode();
		// prifex is "group;key pattern", so the JSON for code t3sex is stored as "t3:dict:t3sex"
		// on group t3dict.
		root.set("cache", Tool.Json.readTree("{\"cache_key\":{\"dict\":{\"sign\":\"$\","
				+ "\"prifex\":\"t3dict;t3:dict:{code}\",\"table\":{\"group\":\"t3:dg\",\"item\":\"t3:di\"}}}}"));
		init.invoke(null, root);
		return CacheManage.getCache("t3dict");
	}

	@Test
	void publishReadAndFollowChanges() throws Exception {
		Cache c = dictSettings();
		try {
			c.hset("t3:dg:1", Map.of("dict_id", "1", "code", "t3sex", "name", "Sex", "ename", "sex", "type", "0"));
			c.hset("t3:di:11", Map.of("dict_item_id", "11", "dict_id", "1", "code", "t3sex", "name", "Male", "value", "m"));
			c.hset("t3:di:12", Map.of("dict_item_id", "12", "dict_id", "1", "code", "t3sex", "name", "Female", "value", "f"));

			// Dist: one JSON per dict code
			Dist.init("t3/dg", "t3/di");
			// Polls up to 50 × 100 ms = 5 s for the published key before asserting.
			for (int i = 0; i < 50 && !c.exists("t3:dict:t3sex"); i++) {
				Thread.sleep(100);
			}
			assertTrue(c.exists("t3:dict:t3sex"));
			Dict d = Dict.getDict("t3sex");
			assertEquals("Sex", d.getName());
			assertEquals(2, d.getItems().size());
			assertEquals(Set.of("m", "f"), ((Map<?, ?>) d.toMap().get("items")).keySet());
			assertTrue(Dict.has("t3sex"));

			// reload from the row hashes, then follow the item channel
			Dict.reflesh();
			// "$" is the configured sign; "$t3sex" names the same dictionary that the calls below
			// get as "t3sex".
			Dict r = Dict.get("$t3sex");
			assertEquals(2, r.getItems().size());
			c.hset("t3:di:13", Map.of("dict_item_id", "13", "dict_id", "1", "code", "t3sex", "name", "Other", "value", "o"));
			MsgData m = new MsgData();
			m.setFunc(QEnum.Func.INSERT);
			m.setDsName("t3");
			m.setTableName("di");
			// Datasource t3, table di and key 13 together name the hash t3:di:13 written just
			// above.
			m.addPK("13");
			c.publish(m);
			for (int i = 0; i < 50 && Dict.get("t3sex").getItems().size() < 3; i++) {
				Thread.sleep(100);
			}
			assertEquals(3, Dict.get("t3sex").getItems().size());
			// The same message as DELETE drops item 13 again even though its hash still exists.
			m.setFunc(QEnum.Func.DELETE);
			c.publish(m);
			for (int i = 0; i < 50 && Dict.get("t3sex").getItems().size() > 2; i++) {
				Thread.sleep(100);
			}
			assertEquals(2, Dict.get("t3sex").getItems().size());
			assertTrue(Dict.toMaps().containsKey("t3sex"));
		} finally {
			// Removes every t3:* key, the published JSON included, so a rerun starts from empty.
			c.del(c.keys("t3:*"));
		}
	}
}
