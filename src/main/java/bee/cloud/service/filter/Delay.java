/*
 * Runtime method annotation that carries a delay time in seconds, 1 by default.
 */
package bee.cloud.service.filter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Delay {
	/**
	 * 延时时间 单位秒
	 */
	int time() default 1;
}
