/*
 * Describes a single-row relation from a child table to its parent, built on the database's
 * "select" template. The convenience constructors build a Relation.Link from the child's field,
 * the parent table and an optional alias, and the SQL is filled by the inherited builders.
 */
package bee.cloud.engine.config.sqlmap;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.db.pool.DatabaseSqls;
import bee.tool.Tool;

/**
 * 通过子表查询父表
 */
public class RParent extends Tblation {

	public RParent(final Relation.Link link) {
		super(link);

		this.sql = DatabaseSqls.getSql(this.dbtype, "select");
	}

	/**
	 * @param field 当前（子）表中指向父表主键的字段
	 * @param table 父表
	 */
	public RParent(final String field, final QTable table) {
		this(field, table, null);
	}

	/**
	 * @param field 当前（子）表中指向父表主键的字段
	 * @param table 父表
	 * @param alias 关联名称，为空时取父表的sqlmapId
	 */
	public RParent(final String field, final QTable table, final String alias) {
		this(Relation.Link.builder().parentTable(table).childrenField(field).alias(alias).build());
	}

	@Override
	protected Tblation.Build build(final RequestParam datas) {
		return new CBuild(datas);
	}

	public String getParentField() {
		return link.getParentField();
	}

	@Override
	public String getChildrenField() {
		return link.getChildrenField();
	}

	@Override
	public String getParentKey() {
		return null;
	}

	@Override
	public boolean isSingle() {
		return true;
	}

	@Override
	public String getName() {
		// When HANZI_PATTERN finds a match in the table name, that name is returned as is;
		// otherwise the name comes from Tool.Value.toSingle over the alias and the sqlmapId.
		if (Tool.Pinyin.HANZI_PATTERN.matcher(table.name).find()) {
			return table.name;
		}
		return Tool.Value.toSingle(alias, table.sqlmapId);
	}

	/**
	 * Adds nothing; all query building comes from the inherited Build.
	 */
	class CBuild extends Build {

		CBuild(final RequestParam data) {
			super(data);
		}

	}

	@Override
	public Relation.Wrap build() {
		return new UBuild();
	}

	class UBuild extends RBuild {
	}

}
