/*
 * Runtime-retained description of one parameter, used as the element type of API.param. Only name
 * has no default and must always be given. Type defaults to CHARACTER and length to 0, while the
 * share, required and encrypt flags default to false.
 */
package bee.cloud.service.core.annotation;

import bee.cloud.engine.config.sqlmap.QEnum;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.PARAMETER, ElementType.ANNOTATION_TYPE, ElementType.TYPE_PARAMETER })
public @interface ApiParam {
	// 对应json数据中的field
	String name();
	// Title for the parameter; it is an empty string when omitted.
	String title() default "";

	//参数类型
	QEnum.QType type() default QEnum.QType.CHARACTER;

	//最大长度
	int length() default 0;

	// 备注
	String memo() default "";

	//数据字典引用
	String dict() default "";

	//分享数据
	boolean share() default false;

	// 必输项
	boolean required() default false;

	//加密数据
	boolean encrypt() default false;
}
