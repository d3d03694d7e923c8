package bee.cloud.core.db;

import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.engine.config.sqlmap.QEnum;
import bee.tool.file.FileItem;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The request model: a RequestParam filled the way BeeDispatcher fills it, typed reads, dotted paths,
 * the sharder key, uploads, cloneNew, toFunc and the RmiData round trip.
 */
class RequestParamTest {

	/** header, cookie, query and JSON body sections as the dispatcher puts them */
	static RequestParam request(String method, String uri, String body) {
		RequestParam rp = new RequestParam();
		rp.header.put("User-Agent", "junit");
		rp.header.put("ip", "10.0.0.9");
		rp.setMethod(method);
		rp.setUri(uri);
		rp.cookie.put("Token", "tk-1");
		rp.query.put("pagesize", "5");
		if (body != null) {
			// Only a body fills the body section; header, cookie and query stay as set above.
			rp.init(body);
		}
		return rp;
	}

	@Test
	void sectionsAndTypedReads() {
		RequestParam rp = request("GET", "/t4/demo's",
				"{\"name\":\"中文 x\",\"age\":\"41\",\"tags\":[1,2],\"city\":{\"school\":{\"bad\":\"no\"}},\"ok\":true}");
		assertEquals("中文 x", rp.asText("name"));
		assertEquals(41, rp.asInt("age"));
		// A JSON array reads as comma-joined text and as an int array.
		assertEquals("1,2", rp.asText("tags"));
		assertArrayEquals(new int[] { 1, 2 }, rp.asArrayInt("tags"));
		// Dotted names walk down nested objects.
		assertEquals("no", rp.asText("city.school.bad"));
		assertTrue(rp.asBoolean("ok"));
		// not in the body: query, then cookie, then header
		assertEquals(5, rp.asInt("pagesize"));
		assertEquals("5", rp.asText("pagesize"));
		assertTrue(rp.has("pagesize"));
		assertEquals("tk-1", rp.getToken());
		assertEquals("junit", rp.header.getAgent());
		assertEquals("dflt", rp.asText("missing", "dflt"));
		// The "'s" suffix on a GET makes it a list query.
		assertEquals(QEnum.Func.QUERY, rp.toFunc());
		assertEquals("/t4/demo's", rp.getUri());
	}

	@Test
	void toFuncByMethodAndUri() {
		Object[][] cases = { { "GET", "/t4/demo", QEnum.Func.SELECT }, { "GET", "/t4/demo's", QEnum.Func.QUERY },
				{ "GET", "/t4/demo$", QEnum.Func.AGGREGATE }, { "POST", "/t4/demo", QEnum.Func.INSERT },
				{ "PUT", "/t4/demo", QEnum.Func.UPDATE }, { "DELETE", "/t4/demo", QEnum.Func.DELETE } };
		for (Object[] c : cases) {
			assertEquals(c[2], request((String) c[0], (String) c[1], null).toFunc(), c[0] + " " + c[1]);
		}
		// _method in the body overrides the HTTP method
		assertEquals(QEnum.Func.DELETE, request("POST", "/t4/demo", "{\"_method\":\"delete\"}").toFunc());
	}

	@Test
	void putDottedPathsAndSharderKey() {
		RequestParam rp = new RequestParam();
		// The "!" prefix marks the sharder key; the stored key name drops the "!".
		rp.put("a.b.c", 1).put("v", 1).put("v.x", "y").put("!uid", 9);
		assertEquals(1, rp.get("a").get("b").get("c").asInt());
		// a plain value keeps its place; the children go under "v$"
		assertEquals(1, rp.asInt("v"));
		assertEquals("y", rp.asText("v.x"));
		assertEquals("uid", rp.getSharderKey());
		assertEquals("9", rp.getSharderValue());

		Date now = new Date();
		rp.put("d", now).put("list", Arrays.asList(1, "a")).put("m", (Object) Map.of("k", "v"));
		// A Date is read back as epoch milliseconds.
		assertEquals(now.getTime(), rp.asLong("d"));
		assertEquals("1,a", rp.asText("list"));
		assertEquals("v", rp.asText("m.k"));
		// put replaces rather than merges
		rp.put("m", "plain");
		assertEquals("plain", rp.asText("m"));
		// remove returns the old value as text, and null for a path that does not exist.
		assertEquals("1", rp.remove("a.b.c"));
		assertFalse(rp.has("a.b.c"));
		assertNull(rp.remove("none.here"));
	}

	@Test
	void uploadsAndCloneNew() {
		RequestParam rp = request("POST", "/t4/demo", "{\"name\":\"n\",\"age\":3,\"items\":[{\"x\":1},{\"x\":2}]}");
		rp.addFileItem("file", new FileItem("file", "a.txt", "text/plain", "A".getBytes()));
		rp.addFileItem("file", new FileItem("file", "b.txt", "text/plain", "B".getBytes()));
		assertEquals(2, rp.getFileItems("file").size());
		assertEquals("b.txt", rp.getFileItems("file").get(1).getName());

		// Only the named keys that exist are copied ("nothing" is absent); the uploaded files are
		// carried over.
		RequestParam copy = rp.cloneNew("name", "nothing");
		assertEquals(Arrays.asList("name"), Arrays.asList(copy.getKeys().toArray()));
		assertEquals(2, copy.getFileItems("file").size());
		copy.put("name", "changed");
		// The copy's body is separate, so changing it leaves the source as it was.
		assertEquals("n", rp.asText("name"));
		// the copy drops the query section, the source keeps it
		assertFalse(copy.has("pagesize"));
		assertEquals(5, rp.asInt("pagesize"));

		// array items, read through get(index), keep the request's query section
		RequestParam items = rp.getChildren("items");
		assertEquals(2, items.get(1).asInt("x"));
		assertEquals(5, items.asInt("pagesize"));
		assertEquals(5, rp.asInt("pagesize"));
	}

	@Test
	void rmiDataRoundTrip() {
		RequestParam rp = request("PUT", "/t4/demo", "{\"name\":\"名字\",\"n\":{\"k\":2}}");
		rp.put("!org", 7);
		// The rebuilt param below gets back body, sharder key, method, uri, cookie token and query
		// section.
		RmiData rd = rp.toRmiData();

		RequestParam back = new RequestParam(rd);
		assertEquals("名字", back.asText("name"));
		assertEquals(2, back.asInt("n.k"));
		assertEquals("org", back.getSharderKey());
		assertEquals("PUT", back.getMethod());
		assertEquals("/t4/demo", back.getUri());
		assertEquals("tk-1", back.getToken());
		assertEquals(5, back.asInt("pagesize"));
		assertEquals(QEnum.Func.UPDATE, back.toFunc());

		// init on an existing param replaces its body
		RequestParam other = RequestParam.from("{\"old\":1}");
		other.init(rd);
		assertFalse(other.has("old"));
		assertEquals("名字", other.asText("name"));
	}
}
