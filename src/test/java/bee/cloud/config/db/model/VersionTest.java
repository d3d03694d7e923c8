package bee.cloud.config.db.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import bee.cloud.cache.Cache;
import bee.cloud.cache.CacheManage;

import org.junit.jupiter.api.Test;

/**
 * The shared config version "version:cfg" (its value is put back afterwards).
 */
class VersionTest {

	/**
	 * Sets the shared version to 41, then checks which callers move it on and which only learn it.
	 */
	@Test
	void bumpsOnlyForTheCurrentHolder() {
		Cache c = CacheManage.getCache();
		String old = c.get("version:cfg");
		try {
			c.set("version:cfg", "41");
			assertEquals(41, Version.version(7)); // a stale holder just learns the current version
			assertEquals("41", c.get("version:cfg"));
			assertEquals(42, Version.version(41)); // the current holder moves it on
			assertEquals("42", c.get("version:cfg"));
			// A second call with 41 no longer matches the stored 42, so it only returns 42 and the
			// value stays put.
			assertEquals(42, Version.version(41));
		} finally {
			// With no earlier value the key is removed, so later tests find it absent as before.
			if (old == null) {
				c.del("version:cfg");
			} else {
				c.set("version:cfg", old);
			}
		}
	}
}
