/*
 * A SupParam subtype for a request's raw information, built through its protected constructor.
 */
package bee.cloud.core.db;

/**
 * <p>Title: 请求参数部分(请求原始信息)</p>
 */
public class OriginalParam extends SupParam {

	protected OriginalParam() {
		super();
	}

}
