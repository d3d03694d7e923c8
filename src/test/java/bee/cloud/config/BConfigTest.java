/*
 * Loads a hand-written YAML text as the shared config before any test and reloads the real bee.yml
 * after the last one, so every check here runs against the values in that text. The tests cover
 * typed getters with defaults, list and set reading, decoding of "$"-prefixed secrets, the out
 * section's date format and primary-key encryption exclusions, and the cache_key templates. The
 * template checks also write hash and string keys on the "public" cache group and remove them in a
 * finally block. PER_CLASS lifecycle is what lets the @BeforeAll and @AfterAll methods be instance
 * methods.
 */
package bee.cloud.config;

import static org.assertj.core.api.Assertions.assertThat;

import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;
import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QTool;
import bee.cloud.engine.db.Init;
import bee.cloud.engine.db.pool.DatabaseSqls;
import bee.tool.Tool;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.boot.test.context.SpringBootTest;

import java.io.File;
import java.nio.file.Files;

/**
 * BConfig getters over a bee.yml given as text (decryption of "$…=" values), OutConst output
 * options, and the cache-sign templates read through QTool.getCacheValue on Redis (keys t1bc:*).
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class BConfigTest {

	@BeforeAll
	void load() {
		// A "$" prefix on an encoded value marks the entry as encrypted; the getters test expects
		// asText to hand back the decoded "s3cret".
		String secret = "$" + Tool.Encrypt.encode("s3cret");
		// The value t1.l exceeds int range so that asLong is exercised. The list repeats "a" so
		// the list and set readers differ (3 against 2 entries). The no_encrypt_pk entry mixes an
		// exact name, a "*_code" suffix pattern and an "org*" prefix pattern.
		Init.initPubConfig("t1:\n  s: abc\n  n: 42\n  l: 9999999999\n  d: 1.5\n  b: true\n  list: [a, b, a]\n"
				+ "  enc: \"" + secret + "\"\n  plain: \"$abc=\"\n"
				+ "db:\n  keys: t1kw1,t1kw2\n"
				+ "out:\n  dateformat: yyyy-MM-dd\n  no_encrypt_pk: user_id,*_code,org*\n"
				+ "cache:\n  cache_key:\n    user:\n      sign: \"@\"\n      prifex: \"public;t1bc:{token}\"\n"
				+ "    dict:\n      sign: \"%\"\n      prifex: \"x;t1bc:{code}\"\n      group: public\n");
	}

	@AfterAll
	void restore() throws Exception {
		// Reads bee.yml from the meta path as UTF-8 text, so tests that run later in the same
		// context see the file's settings rather than the test text.
		Init.initPubConfig(new String(Files.readAllBytes(new File(Tool.Path.getMetaPath(), "bee.yml").toPath()), "UTF-8"));
	}

	@Test
	void getters() {
		assertThat(BConfig.asText("t1.s")).isEqualTo("abc");
		// A key that is absent falls back to the given default.
		assertThat(BConfig.asText("t1.none", "dv")).isEqualTo("dv");
		assertThat(BConfig.asInt("t1.n")).isEqualTo(42);
		assertThat(BConfig.asLong("t1.l")).isEqualTo(9999999999L);
		assertThat(BConfig.asDouble("t1.d")).isEqualTo(1.5);
		assertThat(BConfig.asBoolean("t1.b")).isTrue();
		// "t1.nb" is absent, so the default true is returned.
		assertThat(BConfig.asBoolean("t1.nb", true)).isTrue();
		assertThat(BConfig.asList("t1.list")).containsExactly("a", "b", "a");
		// The set keeps one "a", so only two values remain.
		assertThat(BConfig.asSet("t1.list")).containsExactlyInAnyOrder("a", "b");
		assertThat(BConfig.asText("t1.enc")).isEqualTo("s3cret");
		// A "$…=" value that is not an encoded secret is returned unchanged.
		assertThat(BConfig.asText("t1.plain")).isEqualTo("$abc=");
		assertThat(BConfig.getNode("t1.list").size()).isEqualTo(3);
		// The comma-separated db.keys text is split and the parts end up in DatabaseSqls.KEYS.
		assertThat(DatabaseSqls.KEYS).contains("t1kw1", "t1kw2");
	}

	@Test
	void outConst() {
		assertThat(BConfig.OutConst.getDateformat()).isEqualTo("yyyy-MM-dd");
		// The out section sets no encryption flag, yet PK encryption is on; this is the default.
		assertThat(BConfig.OutConst.isEncryptPK()).isTrue();
		assertThat(BConfig.OutConst.isNullProperty()).isFalse();
		// "user_id" is an exact match, "dept_code" matches "*_code" and "org_id" matches "org*",
		// so none of these three is encrypted.
		assertThat(BConfig.OutConst.isEncryptPK("user_id")).isFalse();
		assertThat(BConfig.OutConst.isEncryptPK("dept_code")).isFalse();
		assertThat(BConfig.OutConst.isEncryptPK("org_id")).isFalse();
		// "role_id" matches no pattern, so it is encrypted.
		assertThat(BConfig.OutConst.isEncryptPK("role_id")).isTrue();
		// Asked a second time, the same name gives the same answer.
		assertThat(BConfig.OutConst.isEncryptPK("role_id")).isTrue();
	}

	@Test
	void cachePrefix() {
		assertThat(BConfig.CachePrefix.hasSign("@")).isTrue();
		assertThat(BConfig.CachePrefix.getPrefix("@")).isEqualTo("public;t1bc:{token}");
		// The prifex "public;t1bc:{token}" splits at ';' into a group and a key template.
		assertThat(BConfig.getBCache("@").getGroup()).isEqualTo("public");
		assertThat(BConfig.getBCache("@").getCacheKey()).isEqualTo("t1bc:{token}");
		// The dict prifex starts with "x;", but its explicit group entry "public" is what getGroup
		// returns.
		assertThat(BConfig.getBCache("%").getGroup()).isEqualTo("public");
		Cache cache = CacheManage.getCache("public");
		try {
			cache.hset("t1bc:tk9", "name", "u9");
			cache.hset("t1bc:tk9", "info", "{\"age\":3}");
			cache.set("t1bc:plain", "p1");
			RequestParam rp = new RequestParam();
			// The {token} placeholder in the "@" template is filled from this request header,
			// giving the key t1bc:tk9.
			rp.header.put("token", "tk9");
			assertThat(QTool.getCacheValue(rp, "@name")).isEqualTo("u9");
			// "info.age" reads the hash field info, takes age from its JSON, and returns it as the
			// text "3".
			assertThat(QTool.getCacheValue(rp, "@info.age")).isEqualTo("3");
			// A full "group;key" template can be passed instead of a sign; here {k} comes from the
			// request body, giving t1bc:plain.
			assertThat(QTool.getCacheValue(RequestParam.from("{\"k\":\"plain\"}"), "public;t1bc:{k}")).isEqualTo("p1");
		} finally {
			cache.del("t1bc:tk9", "t1bc:plain");
		}
	}
}
