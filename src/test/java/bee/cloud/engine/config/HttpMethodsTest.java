/*
 * Registers throwaway APIs in the static HttpMethods registry, checks lookup and the three listing
 * forms, and removes them in finally so the shared registry is left as it was. Only entries whose
 * uri starts with t1api are compared, because the registry also holds the application's own APIs.
 */
package bee.cloud.engine.config;

import static org.assertj.core.api.Assertions.assertThat;

import bee.cloud.core.db.RequestParam;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The API registry and its listings (split per verb, merged, filtered by cache/search).
 */
class HttpMethodsTest {

	/**
	 * Only uri, method list and search flag matter to the listings; the overridden members return
	 * nothing.
	 */
	static HttpMethods.API api(String uri, String method, String search) {
		HttpMethods.API api = new HttpMethods.API() {
			public Object getObject() {
				return null;
			}

			public Map<String, Object> getDicts() {
				return null;
			}

			public void update(RequestParam param) {
			}

			public int getType() {
				return 1;
			}
		};
		api.setUri(uri);
		api.setMethod(method);
		api.setSearch(search);
		return api;
	}

	/**
	 * Reduces each listing entry, a map, to "method uri func" for this test's entries.
	 */
	static List<String> mine(List<Object> list) {
		return list.stream().map(o -> (Map<?, ?>) o).filter(m -> m.get("uri").toString().startsWith("t1api"))
				.map(m -> m.get("method") + " " + m.get("uri") + " " + m.get("func")).collect(Collectors.toList());
	}

	@Test
	void registryAndListings() {
		HttpMethods.API a = api("t1api/a", "get,gets,aggr,post", null), b = api("t1api/b", "put,delete,import,export", "es");
		HttpMethods.addApi(a);
		HttpMethods.addApi(b);
		HttpMethods.addApi("t1api/none", api("t1api/none", null, null));
		try {
			assertThat(HttpMethods.getApi("t1api/a")).isSameAs(a);
			assertThat(HttpMethods.exists("t1api/b")).isTrue();
			// Split per verb, a gives select, query on the 's uri, aggregate on the $ uri and
			// insert; b's import and export become POST routes under /@import and /@export. The
			// entry with no method list appears in neither listing.
			assertThat(mine(HttpMethods.getApis(false, true))).containsExactlyInAnyOrder("get t1api/a select", "get t1api/a's query",
					"post t1api/a insert", "get t1api/a$ aggregate", "put t1api/b update", "delete t1api/b delete",
					"post t1api/b/@export export", "post t1api/b/@import import");
			assertThat(mine(HttpMethods.getApis(false, false))).containsExactly("get,gets,aggr,post t1api/a null",
					"put,delete,import,export t1api/b null");
			// The SEARCH filter keeps only b, the API built with search set to es.
			assertThat(mine(HttpMethods.getApis(false, false, HttpMethods.AType.SEARCH))).containsExactly("put,delete,import,export t1api/b null");
			assertThat(mine(HttpMethods.getApis(false, false))).hasSize(2);
			HttpMethods.removeApi(a);
			assertThat(HttpMethods.exists("t1api/a")).isFalse();
			// With a removed, only b's four split routes remain.
			assertThat(mine(HttpMethods.getApis(false, true))).hasSize(4);
		} finally {
			HttpMethods.removeApi("t1api/a");
			HttpMethods.removeApi("t1api/b");
			HttpMethods.removeApi("t1api/none");
		}
	}
}
