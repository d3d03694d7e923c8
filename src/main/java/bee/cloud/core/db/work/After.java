/*
 * A Work subtype that only adds the PATH string constant.
 */
package bee.cloud.core.db.work;

public interface After extends Work {
	/** 数据操作后环节，无需做导向处理 **/
	public final static String PATH = "_after_path";
}
