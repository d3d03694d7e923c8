/*
 * Defines the contract for a relation between a parent and a child query table. It covers its name
 * and keys, the fields joining them, the tree and single flags, and building a VSql from request
 * data. Wrap is the per-build object through which fields, joins, parent path and alias are set.
 * Link holds the tables and resolves the join fields with fallbacks.
 */
package bee.cloud.engine.config.sqlmap;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QTable.TJoin;
import lombok.Builder;
import lombok.Getter;

/**
 * 关联关系
 */
public interface Relation {
	
	/**
	 * 获取当前对象的别名
	 * @return 获取当前对象的别名
	 */
	String getName();
	
	String getParentKey();
	
	String getKey();
	
	/**
	 * 父表（父结果）中用于关联的字段
	 */
	String getParentField();
	
	/**
	 * 子表（子结果）中用于关联的字段
	 */
	String getChildrenField();
	
	/**
	 * 按请求数据生成关联数据的查询指令
	 */
	VSql toVsql(RequestParam datas);
	
	/**
	 * 是否树表
	 * @return 是否树表
	 */
	boolean isTree();
	
	Object getObject();
	
	QTable getTable();
	
	String getTitle();
	
	void setTitle(String title);
	
	/**
	 * 谁依赖本表，本表就要把此字段作为必需查询字段
	 */
	String getLinkField(QTable qtable);
	
	boolean isSingle();
	
	Wrap build();
	
	Link getLink();

	/**
	 * RTree.build creates a new UBuild on every call.
	 */
	interface Wrap {

		VSql toVsql(RequestParam datas);
		
		void setFields(String fields);
		
		void setFields(QTable table, String fields);
		
		<T extends Relation> boolean typeof(Class<T> relation);
		
		Object getObject();
		
		QTable getTable();

		void setParentPath(String path);
		
		String getParentPath();
		
		void addJoin(TJoin join);
		
		Relation getRelation();
		
		String getName();
	
		String getKey();
		
		String getLinkField(QTable qtable);
		
		String getAlias();
		
		void setAlias(String alias);
		
	}
	
	@Getter
	class Link {
		/**
		 * The parent and child tables are fixed at construction and may be the same table.
		 */
		private final QTable parentTable;
		private final QTable childrenTable;
		private QTable middleTable;
		protected String parentField;
		protected String childrenField;
		private String alias;
		
		public String getParentField() {
			// An explicit parentField wins, then the parent table's primary key name; null if
			// neither is set.
			return this.parentField != null ? this.parentField : this.parentTable != null ? this.parentTable.pk().name : null;
		}
		
		public String getChildrenField() {
			// A self-referencing link or a link through a middle table uses the child's primary
			// key. Otherwise the explicit childrenField is used, then the parent field. Example:
			// parent A with pk "id", child B, no middle table and no fields set gives "id".
			return childrenTable != null && childrenTable.equals(parentTable) 
					? childrenTable.pk().name 
							: middleTable != null 
							? childrenTable.pk().name 
									: this.childrenField != null
									? this.childrenField 
											: this.getParentField();
		}
		
		/**
		 * Lombok generates Link.builder() from this constructor; every argument is optional.
		 */
		@Builder
		Link(QTable parentTable, QTable childrenTable, QTable middleTable, String parentField
				, String childrenField, String alias) {
			this.parentTable = parentTable;
			this.childrenTable = childrenTable;
			this.middleTable = middleTable;
			this.parentField = parentField;
			this.childrenField = childrenField;
			this.alias = alias;
		}
		
	}
	
}
