/*
 * Defines a search engine contract: index checks, writing, deleting and loading documents by key,
 * and querying with a RequestParam, each addressed either by entity class or by a name. Param
 * builds a condition tree in which each node carries a field name, value, operator and type. Each
 * node also holds optional child lists joined as and, not, or and filter.
 */
package bee.cloud.search;

import bee.cloud.core.db.RequestParam;
import bee.cloud.engine.config.sqlmap.QEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public interface Search {

	public boolean hasIndex(final String index);

	public <T> boolean write(T t);

	public <T> boolean write(List<T> list);

	public <T> boolean write(Set<Object> keys, Class<T> clazz);

	public <T> boolean delete(Object key, Class<T> clazz);

	public <T> boolean delete(Set<Object> keys, Class<T> clazz);

	public boolean delete(Object key, final String name);

	public boolean delete(Set<Object> keys, final String name);

	public <T> T load(Object key, Class<T> clazz);

	public <T> T load(Object key, final String name);

	public <T> List<T> load(Set<Object> keys, Class<T> clazz);

	public <T> List<T> load(Set<Object> keys, final String name);

	public <T> List<T> query(final RequestParam param, Class<T> clazz);

	public <T> List<T> query(final RequestParam param, final String name);

	public static enum OP {
		EQ, NOT_EQ, LT, LTEQ, RT, RTEQ, CONTAIN, NOT_CONTAIN, BETWEEN;
	}

	public static class Param { //-- and -not -or -filter
		/**
		 * Name and value are fixed at construction; operator, type and child lists can change
		 * afterwards.
		 */
		private final String name;
		private final Object value;
		private QEnum.QType type;
		private OP op; //等于 不等于 小于 小于等于 大于 大于等于 包含 不包含 between
		private List<Param> andParams;
		private List<Param> notParams;
		private List<Param> orParams;
		private List<Param> filterParams;

		public Param(String name, Object value) {
			this.name = name;
			this.value = value;
		}

		/**
		 * Same as the constructor; type and op start null.
		 */
		public static Param build(String name, Object value) {
			return new Param(name, value);
		}

		public String getName() {
			return name;
		}

		public Object getValue() {
			return value;
		}

		public QEnum.QType getType() {
			return type;
		}

		/**
		 * Returns nothing, so unlike the other setters it cannot be chained.
		 */
		public void setType(QEnum.QType type) {
			this.type = type;
		}

		public OP getOp() {
			return op;
		}

		public Param setOp(OP op) {
			this.op = op;
			return this;
		}

		public List<Param> getAndParams() {
			return andParams;
		}

		/**
		 * Replaces the whole list, discarding children added earlier through andParam; the list
		 * passed in is kept, not copied.
		 */
		public Param setAndParams(List<Param> andParams) {
			this.andParams = andParams;
			return this;
		}

		public List<Param> getNotParams() {
			return notParams;
		}

		public Param setNotParams(List<Param> notParams) {
			this.notParams = notParams;
			return this;
		}

		public List<Param> getOrParams() {
			return orParams;
		}

		public Param setOrParams(List<Param> orParams) {
			this.orParams = orParams;
			return this;
		}

		public List<Param> getFilterParams() {
			return filterParams;
		}

		public Param setFilterParams(List<Param> filterParams) {
			this.filterParams = filterParams;
			return this;
		}

		/**
		 * Creates the list on first use, so getAndParams stays null until a child is added;
		 * returns this for chaining, as in Param.build("a", 1).andParam(x).orParam(y).
		 */
		public Param andParam(Param param) {
			if (this.andParams == null)
				this.andParams = new ArrayList<>();
			this.andParams.add(param);
			return this;
		}

		public Param notParam(Param param) {
			if (this.notParams == null)
				this.notParams = new ArrayList<>();
			this.notParams.add(param);
			return this;
		}

		public Param orParam(Param param) {
			if (this.orParams == null)
				this.orParams = new ArrayList<>();
			this.orParams.add(param);
			return this;
		}

		public Param filterParam(Param param) {
			if (this.filterParams == null)
				this.filterParams = new ArrayList<>();
			this.filterParams.add(param);
			return this;
		}
	}
}
