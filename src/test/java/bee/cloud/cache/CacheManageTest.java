package bee.cloud.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bee.tool.Tool;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Cache groups from meta/cache.properties and from CacheManage.initCache(ObjectNode), and the
 * handles CacheManage gives out (incl. the LocalCache fallback for a group whose server can't be reached).
 */
class CacheManageTest {

	/**
	 * The default group is at index 0 and "public" at index 1, so the same key is kept apart
	 * between the two groups.
	 */
	@Test
	void groupsFromPropertiesAndJson() {
		// meta/cache.properties: default group on index 0, "public" on index 1
		assertTrue(CacheManage.hasCache(null));
		assertTrue(CacheManage.hasCache(Cache.PUBLICCACHE));
		Cache def = CacheManage.getCache();
		Cache pub = CacheManage.getPubCache();
		assertEquals(0, def.getIndex());
		assertEquals(1, pub.getIndex());
		try {
			pub.set("t3:cm:k", "pub");
			assertEquals("pub", pub.get("t3:cm:k"));
			// Each group has its own Redis index, so a key written through "public" is not seen
			// through the default group.
			assertNull(def.get("t3:cm:k"));
		} finally {
			// Deleted in finally so that a failed assertion does not leave the key on the shared
			// server.
			pub.del("t3:cm:k");
		}

		// Index is given as a JSON string and getIndex() returns it as an int.
		ObjectNode root = (ObjectNode) Tool.Json.readTree("{\"t3cm_a\":{\"host\":\"127.0.0.1:6379\",\"index\":\"2\"},"
				+ "\"t3cm_link\":{\"link\":\"t3cm_a\",\"index\":\"3\"}}");
		CacheManage.initCache(root);
		assertTrue(CacheManage.hasCache("t3cm_a"));
		assertEquals(2, CacheManage.getCache("t3cm_a").getIndex());
		// a linked group takes the linked group's settings and overrides the index only
		assertEquals(3, CacheManage.getCache("t3cm_link").getIndex());
		assertFalse(CacheManage.hasCache("t3cm_none"));
		// An unknown group gives null, not a fallback handle, for both getCache and getPipCache.
		assertNull(CacheManage.getCache("t3cm_none"));
		assertNull(CacheManage.getPipCache("t3cm_none"));
	}

	@Test
	void handlesAndLocalFallback() {
		assertTrue(CacheManage.getCache() instanceof bee.cloud.cache.redis.SignleCache);
		Cache pip = CacheManage.getPipCache(null);
		assertTrue(pip instanceof bee.cloud.cache.redis.RedisCache);
		// The pipelined handle holds a pooled connection until close().
		pip.close();

		// a group on a port nothing listens on: the handle falls back to the in-process cache
		CacheManage.initCache((ObjectNode) Tool.Json.readTree("{\"t3cm_down\":{\"host\":\"127.0.0.1:6397\"}}"));
		Cache down = CacheManage.getCache("t3cm_down");
		assertTrue(down instanceof LocalCache);
		assertTrue(CacheManage.getPipCache("t3cm_down") instanceof LocalCache);
		down.set("t3:cm:local", "v");
		down.hset("t3:cm:h", "f", "1");
		// another handle of the same group shares the in-process data
		Cache again = CacheManage.getCache("t3cm_down");
		assertEquals("v", again.get("t3:cm:local"));
		assertEquals("1", again.hget("t3:cm:h", "f"));
		assertTrue(again.exists("t3:cm:h"));
		// incr on a missing key starts from 0, so a step of 2 gives 2.
		assertEquals(2, again.incr("t3:cm:n", 2));
		assertNull(CacheManage.getCache().get("t3:cm:local"));

		// its lists answer as those of a Redis group
		Cache redis = CacheManage.getCache();
		try {
			assertEquals(lists(redis), lists(down));
		} finally {
			// Only the Redis key needs deleting here.
			redis.del("t3:cm:l");
		}
	}

	/** the same list calls on a cache, and what each answers */
	static List<Object> lists(Cache c) {
		// Redis list rules applied to both caches: lpush a,b gives [b,a]; rpush a,a then lset 0 c
		// gives [c,a,a,a]; lrem(-2,a) removes 2 from the tail, leaving [c,a].
		List<Object> out = new ArrayList<>();
		out.add(c.lpush("t3:cm:l", "a", "b"));
		Cache.Stack st = c.getStack("t3:cm:l");
		st.rpush("a", "a");
		st.lset(0, "c");
		out.add(st.lrem(-2, "a"));
		out.add(st.lrem(1, "x"));
		out.add(new ArrayList<>(st.lrange(0, 0)));
		// An end index past the last element is cut to the list's end, so this is [c,a].
		out.add(new ArrayList<>(st.lrange(0, 5)));
		st.rpush("d", "e", "f");
		// After rpush the list is [c,a,d,e,f]; ltrim(1,2) keeps [a,d], and lindex(5) is then null.
		st.ltrim(1, 2);
		out.add(new ArrayList<>(st.lrange(0, 5)));
		out.add(st.lindex(5));
		return out;
	}
}
