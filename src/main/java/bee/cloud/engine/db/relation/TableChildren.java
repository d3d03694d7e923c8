/*
 * Turns a Children-annotated field into child-table metadata. The name comes from the annotation
 * or the field name, and the class from a collection's type argument or from the field type. A
 * missing annotation or an unparameterized collection raises a checked Exception.
 */
package bee.cloud.engine.db.relation;

import bee.cloud.engine.db.annotation.Children;
import bee.tool.Tool;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Collection;

/**
 * 子表信息：由带 Children 注解的类变量生成（名称、子表类、是否多条）
 *
 */
public final class TableChildren {

	// 子表属性名
	public final String name;

	public final String alias;

	public final String memo;

	// 子表类
	public final Class<?> table;

	// 是否集合（一对多）
	public final boolean isMore;

	public final Field field;

	// 所属表
	public final TableItem owner;

	public TableChildren(Field field, TableItem owner) throws Exception {
		Children children = field.getAnnotation(Children.class);
		if (children == null) {
			throw new Exception("变量[" + field.getName() + "]没有Children注解！");
		}
		field.setAccessible(true);
		this.field = field;
		this.owner = owner;
		this.name = Tool.Format.isEmpty(children.name()) ? Tool.toUnderlineName(field.getName()) : children.name();
		this.alias = children.alias();
		this.memo = children.memo();
		Class<?> type = field.getType();
		// List<Order> gives table Order with isMore true; a field of type Order gives Order with
		// isMore false.
		if (Collection.class.isAssignableFrom(type)) {
			// 集合取泛型参数
			Type gtype = field.getGenericType();
			if (!(gtype instanceof ParameterizedType)) {
				throw new Exception("子表属性[" + this.name + "]须指定泛型类型！");
			}
			Type mtype = ((ParameterizedType) gtype).getActualTypeArguments()[0];
			if (mtype instanceof WildcardType) {
				// List<? extends Order> resolves to Order, and List<?> resolves to Object.
				mtype = ((WildcardType) mtype).getUpperBounds()[0];
			}
			// The argument must be a plain class; a type variable or a nested generic such as
			// List<List<Order>> makes this cast throw ClassCastException.
			this.table = (Class<?>) mtype;
			this.isMore = true;
		} else {
			this.table = type;
			this.isMore = false;
		}
	}
}
