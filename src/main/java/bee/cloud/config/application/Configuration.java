package bee.cloud.config.application;

/**
 * Marker type for application configuration parts.
 */
public interface Configuration {

}
