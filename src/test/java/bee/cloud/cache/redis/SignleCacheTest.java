/*
 * Walks each kind of call on the default cache group against a live Redis: strings and expiry,
 * counters, key scans, hashes, lists and stacks, sets, sorted sets and missing keys. Each test
 * uses its own keys under t3:sc:*. clean deletes all of them after every test so tests don't see
 * each other's data, and it skips the del when none are left.
 */
package bee.cloud.cache.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The default cache group (SignleCache, one pooled connection per call), keys "t3:sc:*".
 */
class SignleCacheTest {

	final Cache c = CacheManage.getCache();

	@AfterEach
	void clean() {
		Set<String> keys = c.keys("t3:sc:*");
		if (!keys.isEmpty()) {
			c.del(keys);
		}
	}

	@Test
	void stringsWithTtl() {
		c.set("t3:sc:a", "1");
		c.set("t3:sc:b", "2", 100);
		assertEquals("1", c.get("t3:sc:a"));
		assertEquals("string", c.type("t3:sc:a"));
		// ttl is in seconds: a key set for 100 reports a value from 1 to 100, and a key without an
		// expiry reports -1.
		assertTrue(c.ttl("t3:sc:b") > 0 && c.ttl("t3:sc:b") <= 100);
		assertEquals(-1, c.ttl("t3:sc:a"));
		Map<String, String> both = c.gets(new HashSet<>(Arrays.asList("t3:sc:a", "t3:sc:b")));
		assertEquals("2", both.get("t3:sc:b"));
		c.expire("t3:sc:a", 50);
		assertTrue(c.ttl("t3:sc:a") > 0 && c.ttl("t3:sc:a") <= 50);
		// An absolute deadline 200000 ms ahead gives a TTL of about 200 seconds; the lower bound
		// of 150 leaves room for a slow run.
		c.expire("t3:sc:a", new Date(System.currentTimeMillis() + 200_000));
		assertTrue(c.ttl("t3:sc:a") > 150 && c.ttl("t3:sc:a") <= 200);
		c.persist("t3:sc:a");
		assertEquals(-1, c.ttl("t3:sc:a"));
		c.del("t3:sc:a");
		assertFalse(c.exists("t3:sc:a"));
		assertTrue(c.exists("t3:sc:b"));
		c.set("t3:sc:d:1", "x");
		c.set("t3:sc:d:2", "x");
		// dels removes by pattern, so only the two t3:sc:d keys go and t3:sc:b stays.
		c.dels("t3:sc:d:*");
		assertEquals(0, c.keys("t3:sc:d:*").size());
		assertTrue(c.exists("t3:sc:b"));
	}

	@Test
	void counters() {
		assertEquals(1, c.incr("t3:sc:n"));
		// A missing key starts at 0, so the first incr gives 1 and a step of 10 then gives 11;
		// hincrBy counts a hash field the same way, 1 then 6.
		assertEquals(11, c.incr("t3:sc:n", 10));
		assertEquals(1, c.hincrBy("t3:sc:hn", "f"));
		assertEquals(6, c.hincrBy("t3:sc:hn", "f", 5));
		assertEquals("6", c.hget("t3:sc:hn", "f"));
	}

	@Test
	void keyDiscoveryWithScanPaging() {
		for (int i = 0; i < 25; i++) {
			c.set("t3:sc:k:" + i, "v");
		}
		// 25 keys are more than one page of 10, so the paged walk below needs several SCAN rounds.
		assertEquals(25, c.keys("t3:sc:k:*").size());
		assertEquals(25, c.count("t3:sc:k:*"));
		Set<String> seen = new HashSet<>();
		long cursor = 0;
		int pages = 0;
		do {
			Cache.Scan<Set<String>> page = c.keys("t3:sc:k:*", cursor, 10);
			seen.addAll(page.getValue());
			cursor = page.getCursor();
			pages++;
		} while (cursor != 0 && pages < 100000);
		assertEquals(25, seen.size());
	}

	@Test
	void hashes() {
		c.hset("t3:sc:h", "a", "1");
		Map<String, String> m = new HashMap<>();
		m.put("b", "2");
		m.put("c", "3");
		c.hset("t3:sc:h", m);
		c.hset("t3:sc:h", "d", "4", "e", "5");
		assertEquals("1", c.hget("t3:sc:h", "a"));
		// a from the single set, b and c from the map, d and e from the pairs: five fields.
		assertEquals(5, c.hlen("t3:sc:h"));
		assertEquals(Set.of("a", "b", "c", "d", "e"), c.hkeys("t3:sc:h"));
		assertTrue(c.hexists("t3:sc:h", "d"));
		// A field that doesn't exist, zz, is left out of the map rather than mapped to null.
		assertEquals(Map.of("a", "1", "e", "5"), c.hgets("t3:sc:h", "a", "e", "zz"));
		assertEquals(Map.of("b", "2"), c.hgets("t3:sc:h", Set.of("b")));
		c.hset("t3:sc:h2", "a", "9");
		Map<String, Map<String, String>> multi = c.hgets(Set.of("t3:sc:h", "t3:sc:h2"), "a");
		assertEquals("9", multi.get("t3:sc:h2").get("a"));
		assertEquals("1", c.hgets(Set.of("t3:sc:h", "t3:sc:h2"), Set.of("a")).get("t3:sc:h").get("a"));
		c.hdel("t3:sc:h", "a");
		c.hdel("t3:sc:h", Set.of("b"));
		// After deleting a and b, three fields remain.
		assertEquals(Map.of("c", "3", "d", "4", "e", "5"), c.hgetAll("t3:sc:h"));
		assertEquals("hash", c.type("t3:sc:h"));
		// paged HSCAN, plain and filtered by a keyword in the field or the value
		for (int i = 0; i < 300; i++) {
			// Every 50th field (0, 50, ..., 250) gets a value starting with hit, so six entries
			// match the keyword below.
			c.hset("t3:sc:big", "f" + i, (i % 50 == 0) ? "hit" + i : "v" + i);
		}
		Map<String, String> all = new HashMap<>();
		long cursor = 0;
		do {
			Cache.Scan<Map<String, String>> page = c.hgets("t3:sc:big", cursor, 40);
			all.putAll(page.getValue());
			cursor = page.getCursor();
		} while (cursor != 0);
		// The pages are collected into a map keyed by field, so 300 distinct fields show that none
		// went missing.
		assertEquals(300, all.size());
		Map<String, String> hits = new HashMap<>();
		cursor = 0;
		int rounds = 0;
		do {
			Cache.Scan<Map<String, String>> page = c.hgets("t3:sc:big", "hit", cursor, 40);
			hits.putAll(page.getValue());
			cursor = page.getCursor();
		} while (cursor != 0 && ++rounds < 1000);
		assertEquals(6, hits.size());
		// a small hash comes back whole in one HSCAN step: the keyword search must stop there
		Cache.Scan<Map<String, String>> small = c.hgets("t3:sc:h", "4", 0, 2);
		assertEquals(Map.of("d", "4"), small.getValue());
		assertEquals(0, small.getCursor());
	}

	@Test
	void listsAndStacks() {
		assertEquals(2, c.rpush("t3:sc:l", "a", "b"));
		assertEquals(3, c.lpush("t3:sc:l", "z"));
		assertEquals(5, c.rpush("t3:sc:l", List.of("c", "d")));
		assertEquals(6, c.lpush("t3:sc:l", List.of("y")));
		assertEquals(6, c.llen("t3:sc:l"));
		assertEquals("y", c.lpop("t3:sc:l"));
		// rpush a,b gives [a,b]; lpush z gives [z,a,b]; rpush c,d gives [z,a,b,c,d]; lpush y gives
		// [y,z,a,b,c,d]. So lpop returns y and rpop returns d.
		assertEquals("d", c.rpop("t3:sc:l"));

		Cache.Stack s = c.getStack("t3:sc:s");
		s.rpush("a1", "b1", "a2", "b2", "a3", "b3", "a4");
		s.lpush("a0");
		// a0 pushed in front of the seven items makes eight: a0 a1 b1 a2 b2 a3 b3 a4.
		assertEquals(8, s.llen());
		assertEquals(List.of("a0", "a1"), s.lrange(0, 1));
		assertEquals("a4", s.lindex(-1));
		s.lset(0, "x0");
		assertEquals("x0", s.lpop());
		assertEquals(List.of("a4", "b3"), s.rpop(2));
		// After lset and lpop remove x0 and rpop(2) takes a4 then b3 from the right, lpop(2) takes
		// a1 and b1, leaving a2 b2 a3.
		assertEquals(List.of("a1", "b1"), s.lpop(2));
		// keyword filter over pages of the list goes on past the first page
		Cache.Stack kw = c.getStack("t3:sc:kw");
		kw.rpush("a1", "b1", "b2", "a2", "b3", "a3");
		// Finding both a1 and a2 shows the filter reads past the first elements instead of
		// stopping at them.
		List<String> found = kw.lrange("a", 0, 2);
		assertTrue(found.containsAll(List.of("a1", "a2")), found.toString());
		assertTrue(found.stream().allMatch(e -> e.startsWith("a")));
		// Count 0 removes every match; here the one b2, leaving a2 a3.
		assertEquals(1, s.lrem(0, "b2"));
		assertEquals(List.of("a2", "a3"), s.lrange());
		// Moves the rightmost element, a3, onto the head of t3:sc:s2 and returns it.
		assertEquals("a3", s.rpoplpush("t3:sc:s2"));
		assertEquals(List.of("a3"), c.getStack("t3:sc:s2").lrange());
		s.rpush("a5", "a6");
		// s is now a2 a5 a6, so keeping indexes 1 to 2 leaves a5 a6.
		s.ltrim(1, 2);
		assertEquals(List.of("a5", "a6"), s.lrange(0));
		// the key-less stack is one per entry class
		assertSame(c.getStack(), c.getStack());
	}

	@Test
	void sets() {
		Cache.RSet s = c.getRSet("t3:sc:r");
		s.add("k1", "x2", "x3");
		s.add(Set.of("x4", "x5"));
		s.rem("x5");
		s.rem(Set.of("x4"));
		assertEquals(Set.of("k1", "x2", "x3"), s.get());
		assertTrue(s.has("k1"));
		assertEquals(3, s.size());
		c.getRSet("t3:sc:r2").add("x2", "q");
		// s holds k1 x2 x3 and r2 holds x2 q, so the diff is k1 x3, the intersection is x2 and the
		// union has all four.
		assertEquals(Set.of("k1", "x3"), s.diff("t3:sc:r2"));
		assertEquals(Set.of("x2"), s.inter("t3:sc:r2"));
		assertEquals(Set.of("k1", "x2", "x3", "q"), s.union("t3:sc:r2"));
		assertEquals(Set.of("k1", "x2", "x3", "q"), s.union(new HashSet<>(Set.of("t3:sc:r2"))));
		// Three members fit in one SSCAN page of 10.
		assertEquals(Set.of("k1", "x2", "x3"), s.get(0, 10).getValue());
		// a small set comes back whole in one SSCAN step: the keyword search must stop there
		Cache.Scan<Set<String>> found = s.get("k", 0, 2);
		assertEquals(Set.of("k1"), found.getValue());
		assertEquals(0, found.getCursor());
		// pop takes a random member, so the test checks only that it is gone and that the size
		// drops to 2.
		String popped = s.pop();
		assertFalse(s.has(popped));
		assertEquals(2, s.size());
	}

	@Test
	void sortedSets() {
		Cache.ZSet z = c.getZSet("t3:sc:z");
		assertEquals(1, z.add("x0", 0));
		Map<String, Double> m = new LinkedHashMap<>();
		for (int i = 1; i < 8; i++) {
			// i from 1 to 7 gives y1 x2 y3 x4 y5 x6 y7 with score i. With x0 at 0, rank follows
			// score, so y3 is rank 3 from the bottom and 4 from the top of the eight.
			m.put((i % 2 == 0 ? "x" : "y") + i, (double) i);
		}
		assertEquals(7, z.add(m));
		assertEquals(8, z.size());
		assertEquals(3, z.rank("y3"));
		assertEquals(4, z.revrank("y3"));
		assertEquals(Set.of("x0", "y1"), z.range(0, 1));
		assertEquals(Set.of("x6", "y7"), z.revrange(0, 1));
		assertEquals(Double.valueOf(7), z.revrangeWithScores(0, 0).get("y7"));
		assertEquals(Double.valueOf(1), z.rangeWithScores(0, 1).get("y1"));
		assertEquals(Set.of("x2", "y3"), z.rangeByScore(2, 3));
		// Within scores 2 to 7 the order is x2 y3 x4 and so on; offset 1, count 1 skips x2 and
		// returns y3.
		assertEquals(Set.of("y3"), z.rangeByScore(2, 7, 1, 1));
		assertEquals(Double.valueOf(4), z.rangeByScoreWithScores(4, 4).get("x4"));
		// Offset 5 within scores 0 to 9 skips x0 y1 x2 y3 x4 and lands on y5.
		assertEquals(Double.valueOf(5), z.rangeByScoreWithScores(0, 9, 5, 1).get("y5"));
		assertEquals(10.5, z.incrby("x0", 10.5));
		// x0 rises from 0 to 10.5, above y7's 7, so it moves to the last rank, 7.
		assertEquals(7, z.rank("x0"));
		// keyword filters walk on to the next pages until enough matches are found, skipping none
		Cache.ZSet k = c.getZSet("t3:sc:zk");
		k.add(Map.of("b0", 0d, "a1", 1d, "a2", 2d, "b3", 3d, "a4", 4d));
		assertTrue(k.rangeByScore("a", 0, 10, 0, 2).containsAll(Set.of("a1", "a2")));
		assertTrue(k.rangeByScoreWithScores("a", 0, 10, 0, 2).keySet().containsAll(Set.of("a1", "a2")));
		// Only a4 contains the keyword a4, and it comes last in score order, so finding it shows
		// the filter keeps walking through the later pages.
		assertEquals(Set.of("a4"), k.rangeByScore("a4", 0, 10, 0, 2));
		assertEquals(Set.of("a4"), k.rangeByScoreWithScores("a4", 0, 10, 0, 2).keySet());
		assertEquals(Set.of("a4"), k.rangeWithScores("a4", 0, 1).keySet());
		assertEquals(1, z.rem("y1"));
		assertEquals(1, z.rem(Set.of("y3")));
		// After removing y1 and y3 the order is x2 x4 y5 x6 y7 x0. Ranks 0 to 1 drop x2 and x4,
		// then score 5 drops y5, leaving x6 y7 x0.
		assertEquals(2, z.remRangeByRank(0, 1));
		assertEquals(1, z.remRangeByScore(5, 5));
		assertEquals(Set.of("x6", "y7", "x0"), z.range(0, -1));
	}

	@Test
	void unknownKeysGiveEmptyResults() {
		assertNull(c.get("t3:sc:none"));
		assertEquals("none", c.type("t3:sc:none"));
		// Redis reports -2 for a key that doesn't exist, unlike -1 for a key without an expiry.
		assertEquals(-2, c.ttl("t3:sc:none"));
		assertTrue(c.hgetAll("t3:sc:none").isEmpty());
		assertEquals(0, c.llen("t3:sc:none"));
		assertTrue(c.getRSet("t3:sc:none").get().isEmpty());
	}
}
