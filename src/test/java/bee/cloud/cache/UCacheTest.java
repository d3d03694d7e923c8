/*
 * Checks UCache on the default cache group. Tokens are stored under an account key, and a read
 * renews their expiry. Plain values carry their own TTL. Per-token field maps are written through
 * one handle, read through another and cleared by remove.
 */
package bee.cloud.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The token store UCache on the default group (no "user" group configured), keys "t3:uc:*".
 */
class UCacheTest {

	@Test
	void tokensAndPerTokenValues() {
		Cache c = CacheManage.getCache();
		try {
			assertTrue(UCache.isInit());
			UCache.setToken("t3:uc:acc", "tok1");
			assertEquals("tok1", UCache.getToken("t3:uc:acc"));
			c.expire("t3:uc:acc", 10);
			UCache.getToken("t3:uc:acc"); // sliding expiry: a read moves it forward to 45 minutes
			// The key was cut to 10 seconds just before, so a TTL above 2000 shows that the read
			// renewed it.
			assertTrue(c.ttl("t3:uc:acc") > 2000);
			UCache.setV("t3:uc:v", "x", 100);
			assertEquals("x", UCache.getV("t3:uc:v"));
			assertTrue(c.ttl("t3:uc:v") <= 100);

			UCache u = UCache.instence("t3:uc:tok1");
			u.set("name", "n1").set(Map.of("role", "r1"));
			assertEquals("n1", UCache.instence("t3:uc:tok1").get("name"));
			assertEquals(Map.of("name", "n1", "role", "r1"), u.get());
			assertEquals("t3:uc:tok1", u.getToken());
			assertTrue(UCache.exists("t3:uc:tok1"));
			UCache.remove("t3:uc:tok1");
			assertFalse(UCache.exists("t3:uc:tok1"));
			assertNull(u.get("name"));
		} finally {
			// Runs even when an assertion fails, so these keys don't carry over into the next run.
			c.del("t3:uc:acc", "t3:uc:v", "t3:uc:tok1");
		}
	}
}
