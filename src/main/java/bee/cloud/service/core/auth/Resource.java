/*
 * Read-only view of a resource: its id, numeric type, address and Long mode.
 */
package bee.cloud.service.core.auth;

public interface Resource {
	String getResourceId();

	Integer getType();

	String getAddress();

	Long getMode();
}
