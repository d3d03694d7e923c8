/*
 * Adapts a QConfig.QResult to the Relation interface as a virtual table. Key and name both come
 * from the result's key, and SQL is produced by the result's toVSql. Table, link and link-field
 * lookups return null. build hands out an RBuild wrapper that delegates back to the enclosing
 * instance.
 */
package bee.cloud.engine.config.sqlmap;

import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.tool.Tool;

/** 虚拟表 */
public class QRlation implements Relation{
	private QConfig.QResult result;
	private String parentKey;
	private String parentField;
	private String childrenField;
	private String title;
	
	public QRlation(QConfig.QResult result, String parentKey, String parentField, String childrenField) {
		this.result = result;
		this.parentKey = parentKey;
		this.parentField = parentField;
		this.childrenField = childrenField;
	}

	public void setRequestParam(RequestParam param) {
		return;
	}

	@Override
	public Relation.Link getLink() {
		return null;
	}
	
	@Override
	public String getTitle() {
		// Without an explicit title, the describe text of the result's parent is used.
		if(title == null) {
			return result.parent.describe;
		}else {
			return title;
		}
	}
	@Override
	public void setTitle(String title) {
		this.title = title;
	}
	public VSql toVsql(RequestParam datas) {
		return result.toVSql(datas);
	}
	@Override
	public String getName() {
		return result.key;
	}
	@Override
	public String getParentKey() {
		return parentKey;
	}
	@Override
	public String getKey() {
		return result.key;
	}
	public String getParentField() {
		return parentField;
	}
	public String getChildrenField() {
		return childrenField;
	}

	@Override
	public String getLinkField(QTable qtable) {
		return null;
	}

	@Override
	public boolean isTree() {
		// A relation whose parent key equals its own key is a tree; a null parentKey gives false.
		return getKey().equals(getParentKey());
	}

	@Override
	public Object getObject() {
		return result;
	}

	@Override
	public QTable getTable() {
		return null;
	}

	@Override
	public boolean isSingle() {
		return false;
	}

	@Override
	public Relation.Wrap build() {
		return new RBuild();
	}
	
	protected class RBuild implements Relation.Wrap{
		private String path;
		private String alias;
		@Override
		public VSql toVsql(RequestParam datas) {
			return QRlation.this.toVsql(datas);
		}
		@Override
		public String getAlias() {
			// An empty alias falls back to the relation's name, which is the result key.
			return Tool.noEmpty(alias)?alias:QRlation.this.getName();
		}
		@Override
		public void setAlias(String alias) {
			this.alias = alias;
		}
		@Override
		public void setFields(String fields) {
			return;
		}
		@Override
		public void setFields(QTable table, String fields) {
			return;
		}
		@Override
		public <T extends Relation> boolean typeof(Class<T> relation) {
			// Compares exact runtime classes, so passing a superclass or interface such as
			// Relation.class returns false.
			return QRlation.this.getClass().equals(relation);
		}
		@Override
		public Relation getRelation() {
			return QRlation.this;
		}
		@Override
		public Object getObject() {
			return QRlation.this.getObject();
		}
		@Override
		public QTable getTable() {
			return QRlation.this.getTable();
		}
		@Override
		public void setParentPath(String path) {
			this.path = path;
		}
		@Override
		public String getParentPath() {
			return path;
		}
		@Override
		public void addJoin(QTable.TJoin join) {
			// Joins are not supported here; the call only logs a warning and changes nothing.
			Tool.Log.warn("不支持join操作");
		}
		@Override
		public String getName() {
			return QRlation.this.getName();
		}
		@Override
		public String getKey() {
			return QRlation.this.getKey();
		}
		@Override
		public String getLinkField(QTable qtable) {
			return null;
		}
	}
}
