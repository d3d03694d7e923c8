/*
 * Exposes a user's current role, all of its roles, and its resources.
 */
package bee.cloud.service.auth.work;

import bee.cloud.service.core.auth.Resource;
import bee.cloud.service.core.auth.Role;

import java.util.List;

public interface UserRole {
	Role getRole();

	List<Role> getRoles();

	List<Resource> getResources();
}
