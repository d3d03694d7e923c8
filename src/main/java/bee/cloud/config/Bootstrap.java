package bee.cloud.config;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Service settings as Spring resolves them (application.yml, profiles, environment); read through BSystem.
 */
@Component
public class Bootstrap {

	@Autowired
	private Environment env;

	/**
	 * Returns null when no property source has the key.
	 */
	public String get(String key) {
		return env.getProperty(key);
	}
}
