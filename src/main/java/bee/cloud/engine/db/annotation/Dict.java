package bee.cloud.engine.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Excel数据字典 Target元注解中只有FIELD选项生效
 * 
 * 
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = ElementType.FIELD)
public @interface Dict {

	/** 字典ID，系统字典为空，其他为表名 */
	String value() default "";
}
