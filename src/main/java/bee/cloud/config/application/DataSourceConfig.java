/*
 * Declares a Configuration implementation with no fields or methods of its own.
 */
package bee.cloud.config.application;

public class DataSourceConfig implements Configuration {


}
