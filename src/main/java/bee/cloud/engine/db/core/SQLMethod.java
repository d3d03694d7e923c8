/*
 * Supplies a method's content as a string to take values from.
 */
package bee.cloud.engine.db.core;

/**
 * 以方法定义取值
 */
public interface SQLMethod {
	public String getMethodContent();
}
