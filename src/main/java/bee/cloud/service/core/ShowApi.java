/*
 * Abstract yes/no switch; each subclass answers it through isShow.
 */
package bee.cloud.service.core;

public abstract class ShowApi {
	public abstract boolean isShow();
}
