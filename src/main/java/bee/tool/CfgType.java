/*
 * Result type of Tool.asType, which returns YMAL, Properties or null.
 */
package bee.tool;

/**
 * 配置文本类型
 */
public enum CfgType {
	YMAL, Properties
}
