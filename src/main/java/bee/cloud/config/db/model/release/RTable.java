/*
 * Wraps one table's JSON node and reads its name, alias, source, remarks and columns once, at
 * construction. toJson returns the same node it was given, not a copy.
 */
package bee.cloud.config.db.model.release;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * 发布（rest）表模型：由 BTable 的 JSON 生成，按别名保存在 DataResource 中
 */
public class RTable {

	private final String name;
	private final String alias;
	private final String dsName;
	private final String remarks;
	private final JsonNode columns;
	private final JsonNode data;

	public RTable(JsonNode jn) {
		this.data = jn;
		// A missing key or a JSON null gives null.
		this.name = jn.has("name") ? jn.get("name").asText(null) : null;
		// Without an alias, the table name is used as the alias.
		this.alias = jn.has("alias") ? jn.get("alias").asText(null) : this.name;
		this.dsName = jn.has("dsName") ? jn.get("dsName").asText(null) : null;
		this.remarks = jn.has("remarks") ? jn.get("remarks").asText(null) : null;
		// Null when the node has no columns key.
		this.columns = jn.get("columns");
	}

	public String getName() {
		return name;
	}

	public String getAlias() {
		return alias;
	}

	public String getDsName() {
		return dsName;
	}

	public String getRemarks() {
		return remarks;
	}

	public JsonNode getColumns() {
		return columns;
	}

	public JsonNode toJson() {
		return data;
	}
}
