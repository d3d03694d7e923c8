/*
 * Provides the dynamic parameter values bound into a statement.
 */
package bee.cloud.engine.db.core;

import java.util.List;

public interface StatementParameters {
	String WHERE = " WHERE";

	/** 仅根据语句中的动态参数 */
	public List<Object> getParams();
}
