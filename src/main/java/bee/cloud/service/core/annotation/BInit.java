/*
 * Runtime annotation on types that carries an integer initialisation priority, where 0 comes first
 * and larger values come later.
 */
package bee.cloud.service.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * md核心初始化 优先级 <br>
 * 0优先 数值越大优先级越低
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface BInit {
	/**
	 * An omitted value means 0, the highest priority.
	 */
	int value() default 0;
}
