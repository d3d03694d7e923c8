/*
 * Runs against the booted application with a live database and a Redis cache group registered in
 * setUp, then turns on row caching for main.t_demo through its API setting. Rows are written
 * through DBE and read back both from the database and straight from the cache hashes. Every
 * inserted id goes into the shared ids set so tearDown can delete them, after it clears the API
 * setting and removes the table's keys. The tests share the cache handle and table, but each works
 * only on rows it inserted itself.
 */
package bee.cloud.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QApi;
import bee.cloud.engine.config.sqlmap.QEnum.Func;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.db.T2Db;
import bee.cloud.engine.db.annotation.TableName;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.core.Table;
import bee.cloud.engine.util.Result;
import bee.tool.Tool;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * The sample table t_demo with a cache setting (group "t3tb" on Redis index 5, set
 * through the API settings) - the TBCache row cache, its read-through and refresh after writes through
 * Sqlexe, the entity <-> hash mapping of the rows, and the change messages published on "main:t_demo".
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class TBCacheTest {

	static QTable qt;
	static Cache cache;
	/**
	 * Filled by insert and only read in tearDown.
	 */
	static final Set<Object> ids = new HashSet<>();

	@BeforeAll
	void setUp() {
		// The group is registered before the API setting below refers to it by name.
		CacheManage.initCache((ObjectNode) Tool.Json.readTree("{\"t3tb\":{\"host\":\"127.0.0.1:6379\",\"index\":\"5\"}}"));
		qt = QApi.getQTable("main.t_demo");
		QApi.getApi(qt.uri).update(new RequestParam().put("cache", "t3tb;false;demo_id"));
		cache = CacheManage.getCache("t3tb");
	}

	@AfterAll
	void tearDown() {
		// Caching is switched off for the API before the cleanup deletes run.
		QApi.getApi(qt.uri).update(new RequestParam().put("cache", ""));
		for (Object id : ids) {
			DBE.execute(qt.build(Func.DELETE, new RequestParam().put("demo_id", id)), true);
		}
		// Pattern delete removes every row hash; the next key is the full update's timestamp.
		cache.dels("main:t_demo:*");
		cache.del("main:_lastupdate:t_demo");
	}

	static long insert(String name) {
		Result r = DBE.execute(qt.build(Func.INSERT, new RequestParam().put("name", name).put("status", 2)));
		// String.valueOf lets create_id arrive as a number or as text.
		long id = Long.parseLong(String.valueOf(r.get("create_id")));
		ids.add(id);
		return id;
	}

	static CBase select(long id) {
		return DBE.load(qt.build(Func.SELECT, new RequestParam().put("demo_id", id)));
	}

	@Test
	void sqlexeWritesRefreshTheCacheAndReadsGoThroughIt() {
		long id = insert("t3-row");
		String key = "main:t_demo:" + id;
		// The insert through DBE has already written the row hash by the time it returns.
		assertEquals("t3-row", cache.hget(key, "name"));
		DBE.execute(qt.build(Func.UPDATE, new RequestParam().put("demo_id", id).put("name", "t3-row2")));
		assertEquals("t3-row2", cache.hget(key, "name"));
		// a read by id is answered from the cache
		cache.hset(key, "name", "from-cache");
		assertEquals("from-cache", select(id).getValue("name"));
		// a miss reads the database and fills the cache
		cache.del(key);
		// After the key is removed, the select falls through to the database and fills the hash
		// again.
		assertEquals("t3-row2", select(id).getValue("name"));
		assertEquals("t3-row2", cache.hget(key, "name"));
		DBE.execute(qt.build(Func.DELETE, new RequestParam().put("demo_id", id)));
		assertFalse(cache.exists(key));
	}

	@Test
	void rowCacheApi() throws Exception {
		long a = insert("t3-a"), b = insert("t3-b");
		TBCache tc = TBCache.ins(qt);
		assertNotNull(tc);
		BlockingQueue<MsgData> msgs = new ArrayBlockingQueue<>(10);
		// Filtering on this test's ids keeps other rows' messages out of the ten-slot queue, where
		// add would throw once full.
		cache.subscriber(m -> {
			if (m.getPks().contains(a + "") || m.getPks().contains(b + "")) {
				msgs.add(m);
			}
		}, "main:t_demo");
		// Gives the subscription time to take effect before the first write publishes.
		Thread.sleep(500);
		tc.delete(Set.of(a, b));
		tc.getCache().close();
		assertNull(tc.get(a));
		tc.create(a);
		tc.getCache().close();
		tc.create(Set.<Object>of(b));
		tc.getCache().close();
		CBase ra = tc.get(a);
		assertEquals("t3-a", ra.getValue("name"));
		// -1 has no row, so only two are returned.
		assertEquals(2, tc.gets(Set.of(a, b, -1L)).size());
		// children sets "<ds>:<table>:<parent>:children"
		cache.getRSet("main:t_demo:t3p1:children").add(a + "");
		cache.getRSet("main:t_demo:t3p2:children").add(b + "");
		List<CBase> kids = tc.getChildren(Set.of("t3p1", "t3p2"));
		assertEquals(2, kids.size());
		assertEquals(2, tc.getTotal(Set.of("t3p1", "t3p2")));
		tc.delete(a);
		tc.getCache().close();
		assertNull(tc.get(a));
		// messages: DELETE a,b; INSERT a; INSERT b; DELETE a
		MsgData m1 = msgs.poll(5, TimeUnit.SECONDS);
		assertEquals(Func.DELETE, m1.getFunc());
		assertEquals(Set.of(a + "", b + ""), m1.getPks());
		assertEquals("main:t_demo", m1.toChannel());
		assertEquals(Func.INSERT, msgs.poll(5, TimeUnit.SECONDS).getFunc());
		assertEquals(Set.of(b + ""), msgs.poll(5, TimeUnit.SECONDS).getPks());
		assertEquals(Func.DELETE, msgs.poll(5, TimeUnit.SECONDS).getFunc());
	}

	@Test
	void fullUpdateLoadsEveryRow() {
		insert("t3-full");
		cache.dels("main:t_demo:*");
		TBCache tc = TBCache.ins(qt);
		tc.update(new RequestParam().put("full_update", true), true);
		// The refresh is expected to be finished once update with true returns.
		assertFalse(tc.isRun());
		// A page size of 10000 reads every row in one page, so the key count must match the row
		// count.
		int rows = DBE.queryBeans(qt.build(Func.QUERY, new RequestParam().put("pagesize", 10000)), true).size();
		assertEquals(rows, cache.count("main:t_demo:*"));
		assertNotNull(cache.get("main:_lastupdate:t_demo"));
	}

	@Test
	void entityMapping() {
		long id = insert("t3-map");
		CBase row = DBE.load(qt.build(Func.SELECT, new RequestParam().put("demo_id", id)), true);
		Cache c = CacheManage.getCache("t3tb");
		// Row keys have the form datasource:table:pk, and the prefix is the same with '*'.
		assertEquals("main:t_demo:" + id, c.getCacheKey(row));
		assertEquals("main:t_demo:*", c.getCacheKeyPrefix("main", "t_demo"));
		c.hset("main:t_demo:t3copy", row);
		// No class is given, so the table name stored in the hash decides what class comes back.
		CBase back = c.hgetTable("main:t_demo:t3copy");
		assertEquals(row.getClass(), back.getClass());
		assertEquals(id, ((Number) back.getPK()).longValue());
		assertEquals("t3-map", back.getValue("name"));
		assertEquals(row.getValue("status"), back.getValue("status"));
		assertEquals(row.getValue("create_time"), back.getValue("create_time"));
		assertEquals("t_demo", c.hget("main:t_demo:t3copy", Cache.KEY_TABLENAME));
		// raw bytes of a table class come back as they were
		T2Db.exec(T2Db.PG, "DROP TABLE IF EXISTS t3_bin", "CREATE TABLE t3_bin (bin_id bigint PRIMARY KEY)");
		Bin b = new Bin();
		b.setValue("bin_id", 1L);
		b.setValue("blob", new byte[] { (byte) 0xff, 0, (byte) 0x80 });
		c.hset("main:t_demo:t3bin", b);
		assertArrayEquals(new byte[] { (byte) 0xff, 0, (byte) 0x80 }, (byte[]) c.hgetTable("main:t_demo:t3bin", Bin.class).getValue("blob"));
		T2Db.exec(T2Db.PG, "DROP TABLE t3_bin");
		// a plain bean keeps its field types through the hash
		Pojo p = new Pojo();
		p.name = "n";
		p.count = 3;
		c.hset("main:t_demo:t3pojo", p);
		Pojo q = c.hgetTable("main:t_demo:t3pojo", Pojo.class);
		assertEquals("n", q.name);
		assertEquals(3, q.count);
	}

	/**
	 * Table class whose only declared field is the key; other values go through setValue.
	 */
	@TableName(name = "t3_bin", datasource = "main")
	public static class Bin extends Table {
		private Long binId;
	}

	/**
	 * Not a Table, so hgetTable maps hash fields to these public fields by name and type.
	 */
	public static class Pojo {
		public String name;
		public Integer count;
	}
}
