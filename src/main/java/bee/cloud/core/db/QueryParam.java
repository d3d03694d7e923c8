/*
 * A SupParam subtype for a request's query part, built through its protected constructor.
 */
package bee.cloud.core.db;

/**
 * <p>Title: 请求参数部分(query信息)</p>
 */
public class QueryParam extends SupParam {

	protected QueryParam() {
		super();
	}

}
