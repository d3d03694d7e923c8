/*
 * Runtime-retained descriptor for a parameter, annotation type or type parameter: display id,
 * title, field type, length, memo, required flag and dictionary reference. Every element has a
 * default (type CHARACTER, length 0, required false, the rest empty), so it can be applied with no
 * arguments.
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
public @interface ApiDesc {
	//API接口列表显示参数id
	String value() default "";

	//字段中文名称
	String title() default "";

	//类型
	QEnum.QType type() default QEnum.QType.CHARACTER;

	//长度
	int length() default 0;

	// 备注
	String memo() default "";

	// 必输项
	boolean required() default false;
	
	//数据字典
	String dict() default "";
}
