/*
 * Read-only view of a role: its id, name and code, plus a resource list typed by the caller.
 */
package bee.cloud.service.core.auth;

import java.util.List;

public interface Role {
	String getId();

	String getName();

	String getCode();

	<T extends Resource> List<T> getResource();
}
