/*
 * Holds SQL templates for dropping and creating tables, columns, unique constraints and indexes.
 * They are filled through the placeholders {schema}, {tablename}, {fields}, {fieldname},
 * {fieldtype} and {fieldnames|sep}, and the schema prefix is wrapped in brackets.
 */
package bee.cloud.sysdb;

/**
 * 表处理常量信息
 */
public class Const {
	public static final String DROP_TABLE = "DROP TABLE [{schema}.]{tablename};";
	/**
	 * Each table gets a bigserial primary key named {tablename}_id and a unique 32-character uuid
	 * column. {fields} is followed directly by the constraint clauses, so its text must end with a
	 * comma, or be empty.
	 */
	public static final String CREATE_TABLE = "CREATE TABLE [{schema}.]{tablename}(" + "{tablename}_id bigserial NOT NULL," + "uuid character varying(32)," + "{fields}" + "CONSTRAINT {tablename}_pkey PRIMARY KEY ({tablename}_id),"
			+ "CONSTRAINT {tablename}_uuid_key UNIQUE (uuid))";
	public static final String DROP_COLUMN = "ALTER TABLE [{schema}.]{tablename} DROP COLUMN {fieldname};";
	public static final String ADD_COLUMN = "ALTER TABLE [{schema}.]{tablename} ADD COLUMN {fieldname} {fieldtype};";
	/**
	 * {fieldnames|_} joins the field names with underscores. This builds the same constraint name
	 * that ADD_UNIQUE creates, so the drop targets that constraint; for example, table t with
	 * fields a,b gives t_a_b_key.
	 */
	public static final String DROP_UNIQUE = "ALTER TABLE [{schema}.]{tablename} DROP CONSTRAINT {tablename}_{fieldnames|_}_key;";
	public static final String ADD_UNIQUE = "ALTER TABLE [{schema}.]{tablename} ADD CONSTRAINT {tablename}_{fieldnames|_}_key UNIQUE({fieldnames|,});";
	public static final String DROP_INDEX = "DROP INDEX [{schema}.]{tablename}_{fieldnames|_}_idx;";
	public static final String ADD_INDEX = "CREATE INDEX {tablename}_{fieldnames|_}_idx ON [{schema}.]{tablename} ({fieldnames|,});";

}
