package bee.cloud.engine.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 列注解：把类变量映射到数据库表的列（GlobalField、TableField、TableItem 读取）
 *
 */
@Target(value = { ElementType.FIELD }) // 注解可以使用范围，ElementType.FIELD表示只能是变量注解
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
public @interface Column {

	// Column name; name() wins over value() when both are set, and both empty mean the field name
	// in underline form.
	String value() default ""; // 列名

	String name() default ""; // 列名

	String alias() default ""; // 别名

	String memo() default ""; // 说明

	String tuomin() default ""; // 脱敏规则

	String dict() default ""; // 字典编码

	boolean pk() default false; // 是否主键

	boolean unique() default false; // 是否唯一

	boolean export() default true; // 是否对外显示
}
