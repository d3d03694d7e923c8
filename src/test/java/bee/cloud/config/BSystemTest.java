/*
 * Reads Spring environment values through BSystem in a context that starts no web server. It
 * checks values from the application configuration, and JVM system properties set during the test,
 * which are cleared again at the end.
 */
package bee.cloud.config;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Environment properties through the host's Bootstrap bean (application.yml plus test properties).
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class BSystemTest {

	@Test
	void environment() {
		assertThat(BSystem.getApplicationName()).isEqualTo("bee-cloud");
		assertThat(BSystem.getActive()).isEqualTo("dev");
		assertThat(BSystem.getPort()).isEqualTo(8080);
		// No context path is configured, so null comes back rather than an empty string.
		assertThat(BSystem.getContextPath()).isNull();
		assertThat(BSystem.get("t1.none", "dv")).isEqualTo("dv");
		assertThat(BSystem.get("spring.servlet.multipart.max-file-size")).isEqualTo("20MB");
		// System properties are visible to BSystem lookups, and comma-separated text is split in
		// order: "a,b,c" gives a, b, c.
		System.setProperty("t1.bsys.list", "a,b,c");
		assertThat(BSystem.getList("t1.bsys.list")).containsExactly("a", "b", "c");
		assertThat(BSystem.getSet("t1.bsys.list")).containsExactlyInAnyOrder("a", "b", "c");
		System.setProperty("t1.bsys.b", "true");
		assertThat(BSystem.getBoolean("t1.bsys.b")).isTrue();
		// Cleared so that the test properties do not leak into other tests running in the same
		// JVM.
		System.clearProperty("t1.bsys.list");
		System.clearProperty("t1.bsys.b");
	}
}
