/*
 * Compares the pipelined cache handle with the plain default handle on the same Redis. Writes
 * through the pipelined one stay invisible until flush or close, and its reads must hand their
 * pooled connections back. After each test, every key under t3:rc:* is deleted.
 */
package bee.cloud.cache.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.JedisPool;

/**
 * Batched writes through CacheManage.getPipCache (RedisCache): queued until flush()/close(), and the
 * pooled connections handed back, keys "t3:rc:*".
 */
class RedisCacheTest {

	final Cache plain = CacheManage.getCache();

	@AfterEach
	void clean() {
		Set<String> keys = plain.keys("t3:rc:*");
		if (!keys.isEmpty()) {
			plain.del(keys);
		}
	}

	@Test
	void writesReachRedisOnFlushAndClose() {
		Cache pip = CacheManage.getPipCache(null);
		pip.set("t3:rc:a", "1");
		pip.set("t3:rc:t", "2", 100);
		pip.hset("t3:rc:h", "f", "v");
		pip.hset("t3:rc:h", "g", "w", "k", "x");
		pip.getRSet("t3:rc:s").add("m1", "m2");
		pip.getStack("t3:rc:l").rpush("e1", "e2");
		// Nothing is flushed yet, so the plain handle still sees no value.
		assertNull(plain.get("t3:rc:a"));
		pip.flush();
		assertEquals("1", plain.get("t3:rc:a"));
		assertTrue(plain.ttl("t3:rc:t") > 0);
		// Two hset calls, one with one pair and one with two, give three fields.
		assertEquals(3, plain.hlen("t3:rc:h"));
		assertEquals(Set.of("m1", "m2"), plain.getRSet("t3:rc:s").get());
		assertEquals(2, plain.llen("t3:rc:l"));
		// reads after a flush go through the same connection
		assertEquals("v", pip.hget("t3:rc:h", "f"));
		pip.set("t3:rc:b", "2");
		pip.close();
		assertEquals("2", plain.get("t3:rc:b"));
		// a closed handle takes a new connection when used again
		pip.set("t3:rc:c", "3");
		pip.close();
		assertEquals("3", plain.get("t3:rc:c"));
	}

	@Test
	void readsGiveTheirConnectionsBack() {
		JedisPool pool = Pools.getJedisPool(Pools.getConfig(null));
		Cache pip = CacheManage.getPipCache(null);
		pip.set("t3:rc:k", "1");
		pip.flush();
		// The active count is taken after the flush. Five rounds of reads must leave it unchanged,
		// so no read may keep a connection borrowed.
		int before = pool.getNumActive();
		for (int i = 0; i < 5; i++) {
			assertEquals("string", pip.type("t3:rc:k"));
			// -1 means the key exists but has no expiry.
			assertEquals(-1, pip.ttl("t3:rc:k"));
			assertEquals(1, pip.count("t3:rc:*"));
			pip.keys("t3:rc:*", 0, 100);
		}
		assertEquals(before, pool.getNumActive());
		pip.close();
	}
}
