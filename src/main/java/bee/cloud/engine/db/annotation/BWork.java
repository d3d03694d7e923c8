/*
 * Declares a class-level annotation, kept at runtime, that describes a menu entry: paths, a table
 * given by name or by class, allowed functions and a sort order.
 */
package bee.cloud.engine.db.annotation;

import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.db.core.Table;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 工作流中功能菜单使用 ，是工作流页面的功能，程序中自动将该注解的class解析
 *
 *
 */
@Target(value = { ElementType.TYPE }) // 注解可以使用范围，ElementType.TYPE表示类、接口（包括注解类型)、enum 声明(枚举)
@Retention(value = RetentionPolicy.RUNTIME) // 注解保留
@Documented
public @interface BWork {
	String[] path() default {};
	
	String tableName() default "";
	
	Class<? extends Table> table() default Table.class; //当tableName为""，且该参数不为Table.class时，取该class的tablename
	
	// The default is a one-element array holding QEnum.Func.ALL, so leaving func unset never
	// yields an empty array.
	QEnum.Func[] func() default {QEnum.Func.ALL};

	int order() default 0; // 按菜单排序
}
