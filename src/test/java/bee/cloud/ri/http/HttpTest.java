/*
 * Starts a JDK HttpServer on loopback whose one handler echoes each request as JSON (method, path,
 * decoded query, content type, agent and body) and adds fixed response headers and a cookie. The
 * tests build requests with HttpClient and read the echo to see how @#…# placeholders were
 * expanded and how parameters were placed in the query or body. The last test runs a sqlmap item
 * whose text is a get: URL on the same server through DBE. The server is shared through static
 * fields, started once before all tests and stopped after them.
 */
package bee.cloud.ri.http;

import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QConfig;
import bee.cloud.engine.util.Result;
import bee.tool.Tool;
import bee.tool.task.ThreadMonitor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.dom4j.DocumentHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Outbound HTTP calls through HttpClient.createClient().createHttp(url, method) against a local
 * JDK HttpServer that echoes each request as JSON; and the sqlmap SQL text "get:http…" run by Sqlexe.
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class HttpTest {

	static HttpServer server;
	static String base;

	@BeforeAll
	static void startPeer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back once the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			ObjectNode echo = new ObjectMapper().createObjectNode();
			echo.put("method", ex.getRequestMethod());
			echo.put("path", ex.getRequestURI().getPath());
			String q = ex.getRequestURI().getRawQuery();
			// The raw query is decoded so tests compare plain text such as "a=x y"; a request
			// without a query gives "".
			echo.put("query", q == null ? "" : URLDecoder.decode(q, StandardCharsets.UTF_8));
			// String.valueOf makes a missing header the text "null".
			echo.put("type", String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
			echo.put("agent", String.valueOf(ex.getRequestHeaders().getFirst("User-Agent")));
			echo.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] out = echo.toString().getBytes(StandardCharsets.UTF_8);
			// The cookie value contains '=', so the test checks that the client keeps "a=b" whole.
			ex.getResponseHeaders().add("Set-Cookie", "sid=a=b; Path=/");
			ex.getResponseHeaders().add("X-T4", "peer");
			ex.getResponseHeaders().add("Content-Type", "application/json");
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stopPeer() {
		server.stop(0);
	}

	static Http http(String path, Http.Method method) {
		return HttpClient.createClient().createHttp(base + path, method);
	}

	@Test
	void getWithParamsPlaceholdersAndArithmetic() {
		// Traced: serial is 1 for this request, so "@#serial+1#" in the path gives 2, "n" gives 1,
		// and "@#k2*3-(serial+1)#" with k2 = 7 gives 21 - 2 = 19. cost is set after price and
		// still applies, "$5\" passes through literally, and the null "none" parameter is left
		// out.
		Http.Response res = http("/p/@#serial+1#/@#k#", Http.Method.GET).setVarible("k", "seven").setVarible("k2", "7")
				.setParam("a", "x y").setParam("n", "@#serial#").setParam("calc", "@#k2*3-(serial+1)#")
				.setParam("price", "@#cost#").setVarible("cost", "$5\\").setParam("none", null)
				.setHeader("User-Agent", Agent.getAgent()).execute();
		JsonNode echo = res.toJson();
		assertEquals("GET", echo.get("method").asText());
		assertEquals("/p/2/seven", echo.get("path").asText());
		String query = echo.get("query").asText();
		for (String part : new String[] { "a=x y", "n=1", "calc=19", "price=$5\\" }) {
			assertTrue(query.contains(part), part + " in " + query);
		}
		assertFalse(query.contains("none"));
		// Agent.getAgent() is expected to give a browser-style agent that starts with
		// "Mozilla/5.0".
		assertTrue(echo.get("agent").asText().startsWith("Mozilla/5.0"));
		assertEquals("peer", res.getHeader("X-T4"));
		assertNull(res.getHeader("X-None"));
		assertEquals("a=b", res.getCookie().get("sid"));
		assertTrue(res.getHeaderNames().stream().anyMatch("X-T4"::equalsIgnoreCase));
		// the body is read once and kept
		assertEquals(res.toString(), res.toString());
		// toRequestParam parses the JSON body into a RequestParam.
		assertEquals("/p/2/seven", res.toRequestParam().asText("path"));
	}

	@Test
	void postJsonFormAndMultipartBodies() throws Exception {
		// JSON text
		JsonNode echo = http("/j", Http.Method.POST).setJsonStrParams("{\"a\":\"中文\"}").execute().toJson();
		// setJsonStrParams sends a JSON content type, and the UTF-8 body keeps the Chinese text
		// intact.
		assertTrue(echo.get("type").asText().startsWith("application/json"));
		assertEquals("中文", Tool.Json.readTree(echo.get("body").asText()).get("a").asText());

		// JSON node with placeholders and arithmetic
		Http h = http("/j", Http.Method.POST).setParam("id", "5");
		// On this new Http, id comes from setParam("id", "5"), so "@#id*2#" gives 10 and serial
		// starts again at 1.
		h.setJsonParams(Tool.Json.readTree("{\"id\":\"@#id#\",\"twice\":\"@#id*2#\",\"s\":\"@#serial#\"}"));
		JsonNode sent = Tool.Json.readTree(h.execute().toJson().get("body").asText());
		assertEquals("5", sent.get("id").asText());
		assertEquals("10", sent.get("twice").asText());
		assertEquals("1", sent.get("s").asText());

		// form fields
		echo = http("/f", Http.Method.POST).setParam("a", "1").setParam("b", "x&y").execute().toJson();
		assertTrue(echo.get("type").asText().startsWith("application/x-www-form-urlencoded"));
		// The '&' inside a value is sent as %26, so it does not split the form field.
		assertTrue(echo.get("body").asText().contains("b=x%26y"));

		// multipart file
		File file = File.createTempFile("t4-http", ".txt");
		try {
			Files.writeString(file.toPath(), "file-content-t4");
			Http.Multipart mp = new Http.Multipart();
			mp.setFile(file);
			echo = http("/m", Http.Method.POST).setMultipart(mp).execute().toJson();
			assertTrue(echo.get("type").asText().startsWith("multipart/form-data"));
			// A file set through setFile is expected in a part named "media".
			assertTrue(echo.get("body").asText().contains("name=\"media\""));
			assertTrue(echo.get("body").asText().contains("file-content-t4"));
		} finally {
			file.delete();
		}
	}

	@Test
	void putDeleteBase64AndFailures() {
		// For PUT the parameters go in the form body ("a=2"), not the query, and serial gives 1 in
		// the path.
		JsonNode echo = http("/u/@#serial#", Http.Method.PUT).setParam("a", "2").execute().toJson();
		assertEquals("PUT", echo.get("method").asText());
		assertEquals("/u/1", echo.get("path").asText());
		assertEquals("a=2", echo.get("body").asText());

		Http.Response res = http("/d", Http.Method.DELETE).setParam("id", "3").setParam("pair", "ann bob")
				.setParam("who", "@#who#").setVarible("who", "w1").execute();
		// toBase64 encodes the response body, so decoding it gives back the echo JSON.
		String b64 = res.toBase64();
		JsonNode del = Tool.Json.readTree(new String(Base64.getDecoder().decode(b64), StandardCharsets.UTF_8));
		assertEquals("DELETE", del.get("method").asText());
		for (String part : new String[] { "id=3", "pair=ann bob", "who=w1" }) {
			assertTrue(del.get("query").asText().contains(part), part);
		}

		// setUrl starts a new request on the same Http
		Http h = http("/a", Http.Method.GET).setParam("x", "1");
		h.setUrl(base + "/b");
		// The expected empty query shows that x, set before setUrl, was dropped.
		assertEquals("", h.execute().toJson().get("query").asText());

		// nothing listens there: GET gives an empty response, POST throws
		String closed = "http://127.0.0.1:1/none";
		Http.Response none = HttpClient.createClient().createHttp(closed, Http.Method.GET).execute();
		assertNull(none.toString());
		assertNull(none.toJson());
		assertThrows(RuntimeException.class,
				() -> HttpClient.createClient().createHttp(closed, Http.Method.POST).execute());
		// HEAD is rejected when the request is created, before any connection.
		assertThrows(IllegalArgumentException.class, () -> HttpClient.createClient().createHttp(closed, Http.Method.HEAD));
	}

	@Test
	void sqlmapHttpStatement() throws Exception {
		String xml = "<sqlmap><item id=\"peer\" http_method=\"get\"><![CDATA[get:" + base
				+ "/sql/peer?a=1&b=two]]></item></sqlmap>";
		// The CDATA section lets the '&' in the URL stand unescaped in the XML.
		QConfig.getInstance().initConfig("t4http", "main", DocumentHelper.parseText(xml).getRootElement(), "t4http.xml",
				true);
		try {
			Result result = DBE.execute(new DBE.Param("t4http/peer", new RequestParam().setMethod("get")));
			JsonNode echo = Tool.Json.readTree(Tool.Json.objToJsonString(result));
			// The shape of the result is not fixed here, so the echo is found as the object that
			// holds a text "path".
			JsonNode peer = echo.findValue("path").isTextual() ? echo.findParent("path") : null;
			assertNotNull(peer, echo.toString());
			assertEquals("GET", peer.get("method").asText());
			assertEquals("/sql/peer", peer.get("path").asText());
			assertTrue(peer.get("query").asText().contains("a=1"));
			assertTrue(peer.get("query").asText().contains("b=two"));
		} finally {
			// Removes the sqlmap so other tests do not see it, and closes the thread's work.
			QConfig.clear("t4http");
			ThreadMonitor.done(Thread.currentThread().getId());
		}
	}
}
