/*
 * Checks Variable's built-in system variables and its lookups in the Redis-backed caches. The
 * cache test writes t1var: keys to the public and default caches and deletes them in finally, so a
 * failed assertion leaves none behind.
 */
package bee.cloud.engine.config;

import static org.assertj.core.api.Assertions.assertThat;

import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * System variables, and the cache / user-cache forms on the local Redis (keys t1var:*).
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class VariableTest {

	@Test
	void systemVariables() {
		// uuid is produced anew on each read, so two reads differ.
		assertThat(Variable.getValue("uuid")).isNotEqualTo(Variable.getValue("uuid"));
		assertThat(Variable.getValue("luid")).isInstanceOf(Long.class);
		long now = System.currentTimeMillis();
		// now is epoch milliseconds; the window allows one second back and five ahead.
		assertThat((Long) Variable.getValue("now")).isBetween(now - 1000, now + 5000);
		assertThat(Variable.getValue("time:yyyy-MM-dd")).isEqualTo(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
		// Surrounding spaces and upper case are accepted: " NOWY " yields the current year.
		assertThat(Variable.getValue(" NOWY ")).isEqualTo(Calendar.getInstance().get(Calendar.YEAR));
		// serial and the empty name give null, while an unknown name gives an empty string.
		assertThat(Variable.getValue("serial")).isNull();
		assertThat(Variable.getValue("abc")).isEqualTo("");
		assertThat(Variable.getValue("")).isNull();
	}

	@Test
	void cacheAndUserValues() {
		Cache pub = CacheManage.getCache("public");
		Cache def = CacheManage.getCache();
		try {
			pub.set("t1var:s", "v1");
			pub.hset("t1var:h", "info", "{\"a\":{\"b\":7}}");
			def.hset("t1var:tok", "name", "u1");
			assertThat(Variable.getCacheValue("public", "t1var:s")).isEqualTo("v1");
			// The dotted key reads hash t1var:h, field info, then walks the JSON in it to a.b; a
			// missing path gives null, as does an unknown cache name.
			assertThat(Variable.getCacheValue("public", "t1var:h.info.a.b")).isEqualTo("7");
			assertThat(Variable.getCacheValue("public", "t1var:h.info.x")).isNull();
			assertThat(Variable.getCacheValue("t1none", "x")).isNull();
			assertThat(Variable.getUserValue("t1var:tok", "name")).isEqualTo("u1");
			assertThat(Variable.getUserCacheValue("t1var:tok", "name")).isEqualTo("u1");
		} finally {
			pub.del("t1var:s", "t1var:h");
			def.del("t1var:tok");
		}
	}
}
