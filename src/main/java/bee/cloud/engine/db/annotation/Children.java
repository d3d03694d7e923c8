package bee.cloud.engine.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 子表注解：类变量（List&lt;子表类&gt; 或子表类）保存子表数据（TableItem、TableChildren 读取）
 *
 */
@Target(value = { ElementType.FIELD }) // 注解可以使用范围，ElementType.FIELD表示只能是变量注解
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
public @interface Children {

	// Empty means the field name in underline form.
	String name() default ""; // 子表属性名

	// Copied as is into TableChildren.alias, with no default taken from the field name.
	String alias() default ""; // 别名

	String memo() default ""; // 说明
}
