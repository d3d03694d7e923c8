/*
 * Reads DatabaseSqls' column-type catalogue and its statement templates for postgresql and mysql,
 * and compares them with expected names, Java types and placeholders. No database connection is
 * used.
 */
package bee.cloud.engine.db.pool;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The column-type catalogue (typeinfo.yml) per database type, and the view-source and table-copy
 * statements (sql.yml) for PostgreSQL and the mysql paths.
 */
class DatabaseSqlsTest {

	@Test
	void fieldTypes() {
		List<DatabaseSqls.FieldItem> pg = DatabaseSqls.FieldType.getFields("postgresql");
		// Both database types must offer the same set of type keys, so a sqlmap column type
		// resolves on either.
		assertThat(pg.stream().map(DatabaseSqls.FieldItem::getKey).collect(Collectors.toSet()))
				.isEqualTo(DatabaseSqls.FieldType.getFields("mysql").stream().map(DatabaseSqls.FieldItem::getKey).collect(Collectors.toSet()));
		DatabaseSqls.FieldItem pint = pg.stream().filter(f -> "INT".equals(f.getKey())).findFirst().get();
		assertThat(pint.getName()).isEqualTo("int4");
		assertThat(pint.getJtype()).isEqualTo("Int");
		// A lookup by lower-case "int" is expected to find the item keyed "INT".
		assertThat(DatabaseSqls.FieldType.getFieldItem("postgresql", "int").getName()).isEqualTo("int4");
		assertThat(DatabaseSqls.FieldType.getFieldItem("mysql", "timestamp").getName()).isEqualTo("datetime");
		assertThat(DatabaseSqls.FieldType.getFieldItem("mysql", "timestamp").getJtype()).isEqualTo("Timestamp");
		assertThat(DatabaseSqls.FieldType.getFieldItem("postgresql", "decimal").getJtype()).isEqualTo("Decimal");
		// An unknown database type gives null rather than an exception.
		assertThat(DatabaseSqls.FieldType.getFieldItem("nodb", "int")).isNull();
		assertThat(DatabaseSqls.FieldType.getFields().keySet()).contains("comm", "postgresql", "mysql");
	}

	@Test
	void viewAndCopyStatements() {
		// The PostgreSQL view template needs both #schemaname# and #viewname# filled; the mysql
		// one only #viewname#.
		assertThat(DatabaseSqls.View.getSQL("postgresql")).contains("#schemaname#").contains("#viewname#");
		assertThat(DatabaseSqls.View.getSQL("mysql")).contains("#viewname#");
		// The copy templates take String.format arguments (%s).
		assertThat(DatabaseSqls.Copy.getSQL("postgresql")).contains("%s");
		assertThat(DatabaseSqls.Copy.getSQL("mysql")).contains("%s");
		assertThat(DatabaseSqls.getSql("postgresql", "insert")).contains("#table#").contains("#fields#").contains("#values#");
	}
}
