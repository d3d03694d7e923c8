/*
 * Keeps every index in memory. `write` stores clones keyed by the string form of the primary key,
 * and `load` and `query` also hand out clones. On the first condition query, `fill` reads the
 * table in ordered pages of 500 rows, and a thread-local guard makes that read's own search lookup
 * return empty instead of re-entering the index. Request conditions become a `Search.Param` tree
 * that `match` and `test` evaluate on each document. When the request names primary keys without
 * "!", paging is overridden to a single page as long as the list of keys. Deleting a class that is
 * found in several indexes marks each affected index as incomplete.
 */
package bee.cloud.search;

import bee.cloud.core.db.DBE;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.VSql;
import bee.cloud.engine.config.sqlmap.QEnum;
import bee.cloud.engine.config.sqlmap.QTable;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.ri.mq.BeeMQ;
import bee.tool.Tool;

import com.fasterxml.jackson.databind.JsonNode;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * 替身：代替搜索引擎（Search 的实现），本机无搜索服务可用。
 * 内存索引：索引名与 VSql.getPath() 相同（表 uri 中的 / 和 _ 换成 .），文档为表对象的副本，以主键为键。
 * 只存了部分数据的索引，按主键读取时要全部命中才返回；按条件查询时先从数据库装入整张表，
 * 再按请求参数的条件（与 SQL 条件写法相同：! 取反，[a,b] (a,b) >= > <= < 范围，% * 模糊，逗号分隔多值）、
 * orderby、pageno、pagesize 取数据。
 * 只提供程序（Sqlexe）调用的成员：load(Set, String)、query(RequestParam, String)、write(List)、delete(Set, Class)；
 * 其余成员抛出 UnsupportedOperationException。
 * 表配置 search 的值为 Bean 名（SearchManage 按 Bean 名取），此处为 BeeMQ.SEARCH_GROUP，即 "search"。
 */
@Service(BeeMQ.SEARCH_GROUP)
public class MemorySearch implements Search {

	/** 程序不调用的成员，替身不提供 */
	private static final String NOT_OFFERED = "not offered by the search stand-in";

	/** 装入整张表时每页的行数 */
	private static final int PAGE = 500;

	private final Map<String, Index> indexes = new ConcurrentHashMap<>();

	/** 当前线程正在装入的索引：装入时走数据库的查询不再查本索引 */
	private final ThreadLocal<Set<String>> loading = ThreadLocal.withInitial(HashSet::new);

	/** 一个索引：主键 → 文档 */
	private static class Index {
		private final Map<String, CBase> docs = new LinkedHashMap<>();
		private QTable qtable;
		/** 是否已装入整张表 */
		private boolean complete = false;
	}

	@Override
	public boolean hasIndex(final String index) {
		throw new UnsupportedOperationException(NOT_OFFERED);
	}

	@Override
	public <T> boolean write(T t) {
		if (!(t instanceof CBase)) {
			return false;
		}
		final CBase bean = (CBase) t;
		final QTable qtable = bean.getQTable();
		final Object key = keyOf(bean, qtable);
		if (qtable == null || key == null) {
			Tool.Log.warn("对象【{}】无对应表或主键值，不能写入索引", t.getClass().getName());
			return false;
		}
		final Index index = indexes.computeIfAbsent(nameOf(qtable), name -> new Index());
		synchronized (index) {
			if (index.qtable == null) {
				index.qtable = qtable;
			}
			index.docs.put(String.valueOf(key), bean.cloneTable());
		}
		return true;
	}

	@Override
	public <T> boolean write(List<T> list) {
		if (list == null) {
			return false;
		}
		boolean ok = true;
		for (T t : list) {
			ok = write(t) && ok;
		}
		return ok;
	}

	@Override
	public <T> boolean write(Set<Object> keys, Class<T> clazz) {
		throw new UnsupportedOperationException(NOT_OFFERED);
	}

	@Override
	public <T> boolean delete(Object key, Class<T> clazz) {
		throw new UnsupportedOperationException(NOT_OFFERED);
	}

	/**
	 * 从存有该类文档的索引中删除。多个索引存有该类文档时（如 CommTable），删除的文档可能属于别的表，
	 * 这些索引不再算作整张表，下次按条件查询时重新装入。
	 */
	@Override
	public <T> boolean delete(Set<Object> keys, Class<T> clazz) {
		if (keys == null) {
			return false;
		}
		final List<Index> owners = new ArrayList<>();
		for (Index index : indexes.values()) {
			synchronized (index) {
				for (CBase doc : index.docs.values()) {
					if (doc.getClass().equals(clazz)) {
						owners.add(index);
						break;
					}
				}
			}
		}
		for (Index index : owners) {
			synchronized (index) {
				boolean removed = false;
				for (Object key : keys) {
					CBase doc = index.docs.get(String.valueOf(key));
					if (doc != null && doc.getClass().equals(clazz)) {
						index.docs.remove(String.valueOf(key));
						removed = true;
					}
				}
				if (removed && owners.size() > 1) {
					index.complete = false;
				}
			}
		}
		return true;
	}

	@Override
	public boolean delete(Object key, final String name) {
		throw new UnsupportedOperationException(NOT_OFFERED);
	}

	@Override
	public boolean delete(Set<Object> keys, final String name) {
		throw new UnsupportedOperationException(NOT_OFFERED);
	}

	@Override
	public <T> T load(Object key, Class<T> clazz) {
		throw new UnsupportedOperationException(NOT_OFFERED);
	}

	@Override
	public <T> T load(Object key, final String name) {
		throw new UnsupportedOperationException(NOT_OFFERED);
	}

	@Override
	public <T> List<T> load(Set<Object> keys, Class<T> clazz) {
		throw new UnsupportedOperationException(NOT_OFFERED);
	}

	/**
	 * 索引未装入整张表时，有主键未命中就返回空列表（交由数据库读取），以免只返回部分数据
	 */
	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> load(Set<Object> keys, final String name) {
		final List<T> list = new ArrayList<>();
		final Index index = indexes.get(name);
		if (index == null || keys == null) {
			return list;
		}
		synchronized (index) {
			for (Object key : keys) {
				CBase doc = index.docs.get(String.valueOf(key));
				if (doc != null) {
					list.add((T) doc.cloneTable());
				} else if (!index.complete) {
					list.clear();
					return list;
				}
			}
		}
		return list;
	}

	@Override
	public <T> List<T> query(final RequestParam param, Class<T> clazz) {
		throw new UnsupportedOperationException(NOT_OFFERED);
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> List<T> query(final RequestParam param, final String name) {
		final List<T> list = new ArrayList<>();
		final Index index = indexes.get(name);
		if (index == null || loading.get().contains(name)) {
			return list;
		}
		synchronized (index) {
			if (!index.complete && !fill(index, name)) {
				return list;
			}
			final Search.Param where = toParam(param, index.qtable);
			final List<CBase> found = new ArrayList<>();
			for (CBase doc : index.docs.values()) {
				if (match(where, doc)) {
					found.add(doc);
				}
			}
			final Comparator<CBase> order = toOrder(param.asText("orderby"), index.qtable);
			if (order != null) {
				found.sort(order);
			}
			int pagesize = param.asInt("pagesize", 20);
			int pageno = param.asInt("pageno", 1);
			final QTable qtable = index.qtable;
			if (qtable.pk != null && param.has(qtable.pk.name) && Tool.Format.noEmpty(param.asText(qtable.pk.name))
					&& !param.asText(qtable.pk.name).startsWith("!")) {
				pageno = 1;
				pagesize = param.asText(qtable.pk.name).split(",").length;
			}
			final int from = Math.max(0, pagesize * (pageno - 1));
			for (int i = from; i < found.size() && i < from + pagesize; i++) {
				list.add((T) found.get(i).cloneTable());
			}
		}
		return list;
	}

	/**
	 * 从数据库分页读出整张表，替换索引中的文档
	 */
	private boolean fill(Index index, String name) {
		final QTable qtable = index.qtable;
		if (qtable == null) {
			return false;
		}
		loading.get().add(name);
		try {
			final Map<String, CBase> docs = new LinkedHashMap<>();
			for (int pageno = 1;; pageno++) {
				final RequestParam rp = new RequestParam();
				rp.put("pageno", pageno).put("pagesize", PAGE).put("total", false);
				if (qtable.pk != null) {
					rp.put("orderby", qtable.pk.name);
				}
				final VSql vsql = qtable.build(QEnum.Func.QUERY, rp);
				vsql.clearCache();
				final List<Object> page = DBE.queryBeans(vsql, true);
				if (page == null) {
					break;
				}
				for (Object t : page) {
					if (t instanceof CBase) {
						CBase bean = (CBase) t;
						Object key = keyOf(bean, qtable);
						if (key != null) {
							docs.put(String.valueOf(key), bean.cloneTable());
						}
					}
				}
				if (page.size() < PAGE) {
					break;
				}
			}
			index.docs.clear();
			index.docs.putAll(docs);
			index.complete = true;
			Tool.Log.info("索引【{}】从数据库装入{}条数据", name, docs.size());
			return true;
		} finally {
			loading.get().remove(name);
		}
	}

	/**
	 * 把请求参数中表字段的值转为条件：所有条件都要满足
	 */
	private static Search.Param toParam(RequestParam param, QTable qtable) {
		final Search.Param where = Search.Param.build(null, null);
		final Set<String> fltcnd = Tool.Format.strToSet(param.asText("fltcnd", ""));
		for (Map.Entry<String, QTable.QField> entry : qtable.getFields().entrySet()) {
			final QTable.QField field = entry.getValue();
			if (!param.has(field.name) || fltcnd.contains(field.name)) {
				continue;
			}
			final JsonNode jn = param.get(field.name);
			if (jn != null && jn.isObject()) {
				continue;
			}
			final String value = jn != null && jn.isNull() ? null : param.asText(field.name, "");
			final Search.Param cnd = toParam(field, value);
			if (cnd != null) {
				where.andParam(cnd);
			}
		}
		return where;
	}

	/**
	 * 一个字段的条件，写法与 SQL 条件相同
	 */
	private static Search.Param toParam(QTable.QField field, String value) {
		final boolean noeq = value != null && value.startsWith("!");
		if (noeq) {
			value = value.substring(1);
		}
		final Search.Param cnd;
		if (value == null || "\"\"".equals(value)) {
			cnd = op(field, null, Search.OP.EQ);
		} else if ("".equals(value) || "''".equals(value)) {
			cnd = op(field, "", Search.OP.EQ);
		} else {
			String tmpVal = value;
			final Search.OP sop = tmpVal.startsWith("[") ? Search.OP.RTEQ
					: tmpVal.startsWith("(") ? Search.OP.RT
							: tmpVal.startsWith(">=") ? Search.OP.RTEQ
									: tmpVal.startsWith(">") ? Search.OP.RT
											: tmpVal.startsWith("<=") ? Search.OP.LTEQ
													: tmpVal.startsWith("<") ? Search.OP.LT : null;
			final Search.OP eop = tmpVal.endsWith("]") ? Search.OP.LTEQ : tmpVal.endsWith(")") ? Search.OP.LT : null;
			if (sop != null && eop != null) {
				tmpVal = tmpVal.substring(1, tmpVal.length() - 1);
			} else if (sop != null) {
				tmpVal = tmpVal.substring(tmpVal.startsWith(">=") || tmpVal.startsWith("<=") ? 2 : 1);
			}
			final List<String> values = new ArrayList<>();
			for (String v : tmpVal.split(",")) {
				if (!v.trim().isEmpty()) {
					values.add(v.trim());
				}
			}
			if (values.size() == 1) {
				final String v = values.get(0);
				if (QEnum.QType.CHARACTER.equals(field.qtype)
						&& (v.startsWith("%") || v.endsWith("%") || v.indexOf("*") >= 0)) {
					cnd = op(field, v.replace("*", "%"), Search.OP.CONTAIN);
				} else if (sop != null && eop != null) {
					cnd = op(field, v, tmpVal.endsWith(",") ? sop : eop);
				} else if (sop != null) {
					cnd = op(field, v, sop);
				} else {
					cnd = op(field, v, Search.OP.EQ);
				}
			} else if (values.size() > 1) {
				if (sop == Search.OP.RTEQ && eop == Search.OP.LTEQ) {
					cnd = op(field, new Object[] { values.get(0), values.get(1) }, Search.OP.BETWEEN);
				} else if (sop != null && eop != null) {
					cnd = Search.Param.build(field.name, null).andParam(op(field, values.get(0), sop))
							.andParam(op(field, values.get(1), eop));
				} else {
					cnd = Search.Param.build(field.name, null);
					values.forEach(v -> cnd.orParam(op(field, v, Search.OP.EQ)));
				}
			} else {
				return null;
			}
		}
		return noeq ? Search.Param.build(field.name, null).notParam(cnd) : cnd;
	}

	private static Search.Param op(QTable.QField field, Object value, Search.OP op) {
		final Search.Param param = Search.Param.build(field.name, value).setOp(op);
		param.setType(field.qtype);
		return param;
	}

	/**
	 * 本条件成立，且 and、filter 全部成立，not 全不成立，or 至少一个成立（有 or 时）
	 */
	private static boolean match(Search.Param param, CBase doc) {
		if (param.getOp() != null && !test(param, doc.getValue(param.getName()))) {
			return false;
		}
		if (param.getAndParams() != null) {
			for (Search.Param p : param.getAndParams()) {
				if (!match(p, doc))
					return false;
			}
		}
		if (param.getFilterParams() != null) {
			for (Search.Param p : param.getFilterParams()) {
				if (!match(p, doc))
					return false;
			}
		}
		if (param.getNotParams() != null) {
			for (Search.Param p : param.getNotParams()) {
				if (match(p, doc))
					return false;
			}
		}
		if (param.getOrParams() != null && !param.getOrParams().isEmpty()) {
			for (Search.Param p : param.getOrParams()) {
				if (match(p, doc))
					return true;
			}
			return false;
		}
		return true;
	}

	private static boolean test(Search.Param param, Object value) {
		final Object cnd = param.getValue();
		switch (param.getOp()) {
		case EQ:
			return cnd == null ? value == null : value != null && compare(value, cnd) == 0;
		case NOT_EQ:
			return cnd == null ? value != null : value == null || compare(value, cnd) != 0;
		case LT:
			return value != null && compare(value, cnd) < 0;
		case LTEQ:
			return value != null && compare(value, cnd) <= 0;
		case RT:
			return value != null && compare(value, cnd) > 0;
		case RTEQ:
			return value != null && compare(value, cnd) >= 0;
		case CONTAIN:
			return value != null && like(text(value), String.valueOf(cnd));
		case NOT_CONTAIN:
			return value == null || !like(text(value), String.valueOf(cnd));
		case BETWEEN:
			final Object[] range = (Object[]) cnd;
			return value != null && compare(value, range[0]) >= 0 && compare(value, range[1]) <= 0;
		default:
			return false;
		}
	}

	/**
	 * % 为任意字符；不带 % 时为包含
	 */
	private static boolean like(String value, String pattern) {
		if (pattern.indexOf("%") < 0) {
			return value.contains(pattern);
		}
		final StringBuilder regex = new StringBuilder();
		for (String part : pattern.split("%", -1)) {
			regex.append(regex.length() > 0 || pattern.startsWith("%") ? ".*" : "").append(Pattern.quote(part));
		}
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value).matches();
	}

	/**
	 * 数字按数值比较，其它按文本比较（日期转为 yyyy-MM-dd HH:mm:ss）
	 */
	private static int compare(Object value, Object cnd) {
		final String a = text(value);
		final String b = text(cnd);
		if (value instanceof Number || value instanceof Boolean && !(cnd instanceof Boolean)) {
			try {
				final BigDecimal da = value instanceof Boolean ? ((Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO)
						: new BigDecimal(a);
				final BigDecimal db = "true".equalsIgnoreCase(b) ? BigDecimal.ONE
						: "false".equalsIgnoreCase(b) ? BigDecimal.ZERO : new BigDecimal(b);
				return da.compareTo(db);
			} catch (NumberFormatException e) {
				// 不是数字时按文本比较
			}
		}
		return a.compareTo(b);
	}

	private static String text(Object value) {
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value);
		}
		if (value instanceof TemporalAccessor) {
			return value.toString().replace('T', ' ');
		}
		return String.valueOf(value);
	}

	/**
	 * orderby 写法与 SQL 相同：字段名后 + 为升序，- 为降序，逗号分隔；关联表字段（带 .）不排序
	 */
	private static Comparator<CBase> toOrder(String orderby, QTable qtable) {
		if (orderby == null || orderby.trim().isEmpty()) {
			return null;
		}
		Comparator<CBase> order = null;
		for (String item : orderby.trim().replaceAll("\\s+", "").split(",")) {
			if (item.isEmpty() || item.indexOf(".") >= 0) {
				continue;
			}
			final boolean desc = item.endsWith("-");
			final String field = item.replaceAll("[\\+\\-]", "");
			if (!qtable.containsField(field)) {
				continue;
			}
			Comparator<CBase> one = (x, y) -> {
				Object a = x.getValue(field);
				Object b = y.getValue(field);
				if (a == null || b == null) {
					return a == null ? (b == null ? 0 : -1) : 1;
				}
				return compare(a, b);
			};
			if (desc) {
				one = one.reversed();
			}
			order = order == null ? one : order.thenComparing(one);
		}
		return order;
	}

	private static String nameOf(QTable qtable) {
		return qtable.uri.replaceAll("/|_", ".");
	}

	private static Object keyOf(CBase bean, QTable qtable) {
		Object key = bean.getPK();
		if (key == null && qtable != null && qtable.pk != null) {
			key = bean.getValue(qtable.pk.name);
		}
		return key;
	}
}
