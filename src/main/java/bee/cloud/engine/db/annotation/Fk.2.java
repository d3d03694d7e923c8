package bee.cloud.engine.db.annotation;

import bee.cloud.engine.db.core.Cnd;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/*
 * 表关联
 */
@Target(value = { ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
public @interface Fk {
	// Name of the related field; empty by default.
	String value() default "";

	// Comparison used for the relation, equality by default.
	Cnd.Operator op() default Cnd.Operator.EQ;

}
