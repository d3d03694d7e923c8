/*
 * Declares a name and value pair annotation that may sit on parameters, type parameters and other
 * annotations, which lets Rmid hold an array of them.
 */
package bee.cloud.engine.db.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(value=RetentionPolicy.RUNTIME)
@Target(value={ElementType.PARAMETER, ElementType.ANNOTATION_TYPE, ElementType.TYPE_PARAMETER})
public @interface RmiParam {
	
	// Every @RmiParam must set name; value may be left as an empty string.
	String name(); // 键

	String value() default ""; // 值
}
