/*
 * Exercises the running service end to end over HTTP on a random port. call sends one request,
 * stores its status code in the shared status field and parses the body as JSON, so a status check
 * must come right after the call it checks. The tests cover sqlmap searches with paging, a table's
 * create, read, update and delete, primary keys handed out encrypted, the @api parameter
 * description, an after-work hook, and the error body for an unknown path.
 */
package bee.cloud.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bee.cloud.engine.db.Init;
import bee.cloud.engine.db.T2Db;
import bee.tool.Tool;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Each job through HTTP against the started service, on the local PostgreSQL (database "bee") and Redis.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class BeeServiceTest {

	@LocalServerPort
	int port;

	final HttpClient http = HttpClient.newHttpClient();
	final ObjectMapper json = new ObjectMapper();
	/**
	 * Holds only the status of the most recent call; read it before the next call.
	 */
	int status;

	JsonNode call(String method, String path, String body) throws Exception {
		HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path));
		// A request without a body sends none and no Content-Type header; a body is always sent as
		// JSON.
		rb.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (body != null) {
			rb.header("Content-Type", "application/json");
		}
		HttpResponse<String> res = http.send(rb.build(), HttpResponse.BodyHandlers.ofString());
		status = res.statusCode();
		return json.readTree(res.body());
	}

	@Test
	void sqlmapItemWithConditionsAndPaging() throws Exception {
		JsonNode all = call("GET", "/demo/search?pagesize=2", null);
		assertEquals(200, status);
		assertEquals(2, all.get("data").size());
		JsonNode some = call("GET", "/demo/search?name=an&status=1", null);
		some.get("data").forEach(row -> assertTrue(row.get("name").asText().contains("an")));
		assertTrue(some.get("data").size() >= 1);
	}

	@Test
	void tableInsertListLoadUpdateDelete() throws Exception {
		JsonNode created = call("POST", "/demo", "{\"name\":\"crud-test\"}");
		assertEquals(200, status);
		// create_id in the insert response is the new row's key, and every later request uses it.
		long id = created.get("create_id").asLong();
		JsonNode list = call("GET", "/demo's?name=crud-test", null);
		assertTrue(list.get("data").size() >= 1);
		JsonNode row = call("GET", "/demo?demo_id=" + id, null);
		assertEquals("crud-test", row.get("data").get("name").asText());
		call("PUT", "/demo", "{\"demo_id\":" + id + ",\"name\":\"crud-renamed\"}");
		assertEquals(200, status);
		assertEquals("crud-renamed", call("GET", "/demo?demo_id=" + id, null).get("data").get("name").asText());
		call("DELETE", "/demo?demo_id=" + id, null);
		assertEquals(200, status);
		// path rather than get: after the delete, data may be absent, and path then yields a
		// missing node whose isEmpty is true instead of null.
		assertTrue(call("GET", "/demo?demo_id=" + id, null).path("data").isEmpty());
	}

	@Test
	void encryptedIdsGoOutAndComeBack() throws Exception {
		String yml = Files.readString(new File(Tool.Path.getMetaPath(), "bee.yml").toPath());
		// Turns on encrypt_pk by reloading the public config from bee.yml with that flag flipped.
		// The finally reloads the unchanged text, so later tests see plain keys again.
		Init.initPubConfig(yml.replace("encrypt_pk: false", "encrypt_pk: true"));
		try {
			String id = call("POST", "/demo", "{\"name\":\"enc-test\"}").get("create_id").asText();
			// The key must come back as uppercase hex of at least 16 digits, that is at least 8
			// bytes.
			assertTrue(id.matches("[0-9A-F]{16,}"), id);
			assertEquals("enc-test", call("GET", "/demo?demo_id=" + id, null).get("data").get("name").asText());
			call("PUT", "/demo", "{\"demo_id\":\"" + id + "\",\"name\":\"enc-renamed\"}");
			assertEquals("enc-renamed", call("GET", "/demo?demo_id=" + id, null).get("data").get("name").asText());
			// Delete answers with the same encrypted key, not the plain number.
			assertEquals(id, call("DELETE", "/demo?demo_id=" + id, null).get("delete_id").asText());
			assertTrue(call("GET", "/demo?demo_id=" + id, null).path("data").isEmpty());
		} finally {
			Init.initPubConfig(yml);
		}
	}

	@Test
	void apiDescription() throws Exception {
		JsonNode res = call("GET", "/demo/search?@api=1", null);
		assertTrue(res.has("api"));
		// a parameter is described by the sqlmap's table field, or by the type written in the SQL, also inside a condition
		T2Db.sqlmap("t6api", T2Db.PG, "<sqlmap><table name=\"t_demo\"/><item id=\"s\" out=\"list\">"
				+ "<![CDATA[select a.name from t_demo a where a.name like %#name#% and a.status >= #min|I#]]>"
				+ "<dynamic perpend=\"and\"><noempty property=\"max\" perpend=\"and\">a.status&lt;=#max|I#</noempty></dynamic></item></sqlmap>");
		Map<String, JsonNode> params = new HashMap<>();
		// Indexes the described params by name so each can be checked on its own.
		call("GET", "/t6api/s?@api=1&name=a&min=0&max=9", null).get("api").get("params").forEach(p -> params.put(p.get("name").asText(), p));
		assertEquals("Name", params.get("name").get("title").asText());
		assertEquals("integer", params.get("min").get("type").asText());
		assertEquals("integer", params.get("max").get("type").asText());
	}

	@Test
	void bworkHook() throws Exception {
		// The value comes from SearchHook, which runs after demo/search and copies the name
		// parameter into the result.
		assertEquals("ban", call("GET", "/demo/search?name=ban", null).get("hooked").asText());
	}

	@Test
	void badRequestAnswersItsError() throws Exception {
		JsonNode res = call("GET", "/no/such/api", null);
		// The HTTP status and the code in the body must agree.
		assertEquals(404, status);
		assertEquals(404, res.get("code").asInt());
		assertTrue(res.get("message").asText().length() > 0);
	}
}
