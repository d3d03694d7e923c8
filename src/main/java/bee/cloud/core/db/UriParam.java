/*
 * A SupParam subtype for a request's uri part, built through its protected constructor.
 */
package bee.cloud.core.db;

/**
 * <p>Title: 请求参数部分(uri信息)</p>
 */
public class UriParam extends SupParam {

	protected UriParam() {
		super();
	}

}
