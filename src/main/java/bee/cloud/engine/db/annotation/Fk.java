/*
 * Declares a field annotation, kept at runtime, that gives a column name and the Cnd.Operator
 * linking it to the referenced table.
 */
package bee.cloud.engine.db.annotation;

import bee.cloud.engine.db.core.Cnd;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 外键注解(表关联)
 * value用于，当前字段取被关联表的字段，如果为空，当前字段等于被关联表的主键
 *
 */
@Target(value={ElementType.FIELD})  // 注解可以使用范围，ElementType.FIELD表示只能是变量注解
@Retention(value=RetentionPolicy.RUNTIME)
@Documented
public @interface Fk {
	String value() default "";   // 当前表字段

	// Because EQ is the default, a bare @Fk describes an equality link.
	Cnd.Operator op() default Cnd.Operator.EQ; // 和主键关联的条件
}
