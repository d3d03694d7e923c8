/*
 * Reads the @Column annotation on each declared field by reflection and prints its value, name and
 * tuomin attributes.
 */
package bee.cloud.ann;

import bee.cloud.engine.db.annotation.Column;
import bee.cloud.engine.db.annotation.Tuomin;

import java.lang.reflect.Field;

public class AnnTest1 {
	@Tuomin("1*1")
	private String name;
	
	@Column(name="lon_id")
	private String lonId;
	
	public static void main(String[] args) {
		Field[] fields = AnnTest1.class.getDeclaredFields();
		for (Field field : fields) {
			Column column = field.getAnnotation(Column.class);
			// fields without @Column are skipped
			if (column == null) {
				continue;
			}
			// Only lonId reaches here, because name carries @Tuomin but no @Column; name() prints
			// lon_id.
			System.out.println(column.value());
			System.out.println(column.name());
			System.out.println(column.tuomin());
		}
	}
}
