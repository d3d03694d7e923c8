/*
 * Declares a field annotation, kept at runtime, with two boolean flags, dynamic and value, both
 * false unless set.
 */
package bee.cloud.engine.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 字段加密注解
 * 使用方法: 放在需要加密的字段上面
 * 
 * 
 */
@Documented
@Retention(value = RetentionPolicy.RUNTIME) // 必须设置成RUNTIME
@Target(value = ElementType.FIELD) // 只支持字段变量注解
public @interface Encrypt {
	boolean dynamic() default false; // 是否动态变化，如该类型为true，则通过配置参数，可以进行加密

	boolean value() default false;
}
