/*
 * Declares the contract for login, organisation and role switching, password changes,
 * verification-code requests, logout and openid lookup. The methods that return records are
 * generic over CBase, so the caller's assignment picks the concrete type.
 */
package bee.cloud.service.auth.work;

import bee.cloud.core.Bee;
import bee.cloud.engine.db.core.CBase;

public interface UserLogin {

	<T extends CBase> T login();

	<T extends CBase> T orgLogin(long orgId, String roleId);

	<T extends CBase> T changeOrg(Bee.Resreq reqBean);

	<T extends CBase> T changeRole(Bee.Resreq reqBean);

	boolean changePassword(Bee.Resreq reqBean);

	boolean changePasswordByCode(Bee.Resreq reqBean);

	boolean getVCode(String mobile, int optional);

	void logout();

	<T extends CBase> T getUserByOpenid(String openid);
}
