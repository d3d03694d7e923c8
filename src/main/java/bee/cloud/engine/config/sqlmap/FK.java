/*
 * Parses a parent link spec into the parent key, the parent field, the child field and a
 * one-to-one or one-to-many flag, all fixed at construction. toString writes the spec back in
 * colon-and-equals form, with cfield always filled in.
 */
package bee.cloud.engine.config.sqlmap;

import bee.tool.err.BeeException;
import bee.tool.string.Format;

/**
 * sqlmap中&lt;result parent="..."&gt;的关联定义：本结果关联到同一item中前面的某个结果。<br>
 * 格式：parentKey:pfield[=cfield]（也可写作 parentKey.pfield[=cfield]）<br>
 * parentKey 为父结果的key，pfield 为父结果中的关联字段，cfield 为本结果中的关联字段（缺省与pfield相同）。<br>
 * 本结果输出为list时为一对多，否则为一对一（relationship为"1"）。
 */
public class FK {

	/** 父结果的key */
	public final String parent;

	/** 父结果中的关联字段 */
	public final String pfield;

	/** 本结果中的关联字段 */
	public final String cfield;

	/** 关联关系："1"一对一，"n"一对多 */
	public final String relationship;

	public FK(String spec, boolean isList) {
		if (Format.isEmpty(spec)) {
			throw new BeeException("parent属性不能为空！");
		}
		String text = spec.trim();
		// A colon takes priority, so dots after it stay inside the field names; a dot splits only
		// when there is no colon, e.g. "order.id=orderId" gives parent "order", pfield "id",
		// cfield "orderId".
		int idx = text.indexOf(":");
		if (idx < 0) {
			idx = text.indexOf(".");
		}
		// Rejects a separator at either end, such as ":id" or "order:".
		if (idx <= 0 || idx == text.length() - 1) {
			throw new BeeException("parent属性【%s】格式错误，应为 parentKey:pfield[=cfield]", spec);
		}
		this.parent = text.substring(0, idx).trim();
		String[] fields = text.substring(idx + 1).split("=");
		this.pfield = fields[0].trim();
		// A missing or blank part after "=" falls back to pfield; parts after a second "=" are
		// ignored.
		this.cfield = fields.length > 1 && Format.noEmpty(fields[1].trim()) ? fields[1].trim() : this.pfield;
		this.relationship = isList ? "n" : "1";
	}

	@Override
	public String toString() {
		return new StringBuilder(parent).append(":").append(pfield).append("=").append(cfield).toString();
	}
}
