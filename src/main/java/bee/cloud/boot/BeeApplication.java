package bee.cloud.boot;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Program start: the Spring Boot service. Beans of every bee.cloud package are scanned, the engine starts
 * in BeeStarter and every request goes through BeeDispatcher.
 */
@SpringBootApplication(scanBasePackages = "bee.cloud")
public class BeeApplication {

	/**
	 * Starts the Spring context; the bee.cloud scan on the class picks up BeeStarter,
	 * BeeDispatcher and SpringHolder.
	 */
	public static void main(String[] args) {
		SpringApplication.run(BeeApplication.class, args);
	}
}
