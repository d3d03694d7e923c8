/*
 * Delegates array joining to Format.arrToStr and adds no logic of its own.
 */
package bee.tool;

/**
 * 数组工具
 */
public class Arr {
	/** 逗号连接数组元素 */
	public static String toString(Object[] arr) {
		return bee.tool.string.Format.arrToStr(arr);
	}
}
