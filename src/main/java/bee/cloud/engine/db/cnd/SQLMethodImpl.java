/*
 * Holds a raw SQL text fragment; SuperCnd's quota inlines it as is, without the single quotes it
 * puts around plain values.
 */
package bee.cloud.engine.db.cnd;

import bee.cloud.engine.db.core.SQLMethod;

public class SQLMethodImpl implements SQLMethod {
	
	private String methodContent;

	public SQLMethodImpl(String methodContent){
		this.methodContent = methodContent;
	}
	
	@Override
	public String getMethodContent() {
		return this.methodContent;
	}
}
