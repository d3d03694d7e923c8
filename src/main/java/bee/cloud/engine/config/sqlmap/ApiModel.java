/*
 * Builds and publishes the generic table APIs. For each data source it makes a QTable from every
 * business table and registers it through QApi.putQTable. It then walks the original tables' child
 * lists to attach parent-child and many-to-many relations. Last, it makes each tree table its own
 * child. A failing table or relation is logged and skipped, so the rest still load.
 */
package bee.cloud.engine.config.sqlmap;

import bee.cloud.config.db.model.DataResource;
import bee.cloud.config.db.model.business.BTable;
import bee.cloud.config.db.model.original.OTable;
import bee.tool.Tool;

import java.util.ArrayList;
import java.util.List;

/**
 * 通用API：为各数据源中已初始化的每张表生成表定义（QTable）并发布其增删改查API，
 * 再按表结构中的父子表、中间表及parent_id组装表间关联（子表、父表、多对多、树形）。
 */
public final class ApiModel {

	private ApiModel() {
	}

	public static void init() {
		for (String ds : new ArrayList<>(DataResource.getNames())) {
			DataResource dr = DataResource.getDataResource(ds);
			if (dr == null) {
				continue;
			}
			List<QTable> qtables = new ArrayList<>();
			for (BTable btable : new ArrayList<>(dr.getBTables().values())) {
				try {
					QTable qtable = new QTable(btable);
					QApi.putQTable(qtable);
					qtables.add(qtable);
				} catch (RuntimeException e) {
					Tool.Log.error("表【{}.{}】生成API失败：{}", ds, btable.getName(), e.getMessage());
				}
			}
			// Relations run only after every table of this data source is registered, because find
			// resolves names through QApi.
			for (OTable otable : dr.getOTables().values()) {
				initRelation(ds, otable);
			}
			for (QTable qtable : qtables) {
				// parent_id与主键同类型的表为树形表
				if (qtable.isTree()) {
					qtable.addChildrenTable(qtable);
				}
			}
		}
	}

	private static QTable find(String ds, String name) {
		QTable qtable = QApi.getQTable(ds, name);
		// A dotted name such as "s.user" that is not registered as given is retried by its last
		// segment, "user"; a leading dot alone does not trigger this.
		if (qtable == null && name.indexOf(".") > 0) {
			qtable = QApi.getQTable(ds, name.substring(name.lastIndexOf(".") + 1));
		}
		return qtable;
	}

	/**
	 * 子表名为“子表”时为父子关联，为“关联表:中间表”时为经中间表的多对多关联
	 */
	private static void initRelation(String ds, OTable otable) {
		QTable parent = find(ds, otable.getName());
		if (parent == null || parent.pk == null || otable.getChildTables() == null) {
			return;
		}
		for (String cname : otable.getChildTables()) {
			try {
				int idx = cname.indexOf(":");
				if (idx < 0) {
					QTable child = find(ds, cname);
					if (child != null && !child.equals(parent)) {
						parent.addChildrenTable(child);
					}
					continue;
				}
				QTable child = find(ds, cname.substring(0, idx));
				QTable middle = find(ds, cname.substring(idx + 1));
				// For "role:user_role" the link is made only if both tables exist, role has a
				// primary key and user_role holds columns named after both primary keys.
				if (child == null || middle == null || child.pk == null || !middle.containsField(parent.pk.name)
						|| !middle.containsField(child.pk.name)) {
					continue;
				}
				parent.addRelation(new RLink(Relation.Link.builder().parentTable(parent).childrenTable(child)
						.middleTable(middle).build()));
			} catch (RuntimeException e) {
				Tool.Log.error("表【{}.{}】关联【{}】初始化失败：{}", ds, otable.getName(), cname, e.getMessage());
			}
		}
	}
}
