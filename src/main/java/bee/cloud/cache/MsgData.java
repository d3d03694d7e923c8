/*
 * Holds one table-change notice: the operation, source, table and changed keys. toChannel joins
 * source and table with Cache.KEY_SPLIT. Keys are kept in a HashSet, so duplicates collapse and
 * their order is not kept.
 */
package bee.cloud.cache;

import bee.cloud.engine.config.sqlmap.QEnum;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.HashSet;
import java.util.Set;

/**
 * 表数据变更消息：TBCache写入或删除表记录缓存后通过Cache.publish发布（JSON），
 * 订阅者（如Dict）按通道"数据源:表名"接收。
 */
public class MsgData {
	/** 操作：INSERT、DELETE... */
	private QEnum.Func func;
	/** 数据源 */
	private String dsName;
	/** 表名 */
	private String tableName;
	/** 变更记录的主键 */
	private Set<String> pks = new HashSet<>();

	public QEnum.Func getFunc() {
		return func;
	}

	public void setFunc(QEnum.Func func) {
		this.func = func;
	}

	public String getDsName() {
		return dsName;
	}

	public void setDsName(String dsName) {
		this.dsName = dsName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public Set<String> getPks() {
		return pks;
	}

	public void setPks(Set<String> pks) {
		this.pks = pks;
	}

	/**
	 * Recreates the set, since setPks may have set it to null.
	 */
	public void addPK(String pk) {
		if (this.pks == null) {
			this.pks = new HashSet<>();
		}
		this.pks.add(pk);
	}

	/**
	 * 消息通道：数据源:表名，与表记录缓存键的前缀一致
	 */
	public String toChannel() {
		// A null dsName or tableName shows up as the text "null" in the channel.
		return dsName + Cache.KEY_SPLIT + tableName;
	}

	/**
	 * Kept out of the JSON; a receiver rebuilds the channel from dsName and tableName.
	 */
	@JsonIgnore
	public String getChannel() {
		return toChannel();
	}
}
