/*
 * Keeps a request's cookies as name-value pairs; the protected constructor leaves creation to the
 * package and subclasses.
 */
package bee.cloud.core.db;

/**
 * <p>Title: 请求参数部分(cookie信息)</p>
 */
public class CookieParam extends SupParam {

	protected CookieParam() {
		super();
	}

}
