/*
 * Declares the read-only account fields a user exposes: id, login name, password and mobile.
 */
package bee.cloud.service.auth.work;

public interface User {
	String getUserId();

	String getLoginName();

	String getPassword();

	String getMobile();
}
