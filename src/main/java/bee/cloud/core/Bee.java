/*
 * Gives static access to the current thread's work. getResreq and getRequestParam use
 * getBusinessManage and return null when the thread has none, while getSql and getCache go through
 * BusinessManage.inst(), the same call the dispatcher uses to bind a request. getSelect,
 * getInsert, getUpdate and getDelete return a new wrapper on each call, so builders are not
 * shared.
 */
package bee.cloud.core;

import bee.cloud.cache.Cache;
import bee.cloud.core.db.BusinessManage;
import bee.cloud.core.db.Holder;
import bee.cloud.core.db.RequestParam;
import bee.cloud.core.db.work.Sql;
import bee.cloud.engine.db.core.CBase;
import bee.cloud.engine.db.siud.Delete;
import bee.cloud.engine.db.siud.Insert;
import bee.cloud.engine.db.siud.Select;
import bee.cloud.engine.db.siud.Update;
import bee.cloud.engine.db.suid.DeleteWrap;
import bee.cloud.engine.db.suid.InsertWrap;
import bee.cloud.engine.db.suid.SelectWrap;
import bee.cloud.engine.db.suid.UpdateWrap;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * <p>Title: 运行时入口</p>
 * Static front over the current thread's BusinessManage (SQL, cache, request) and the Holder (beans).
 */
public final class Bee {

	private Bee() {
	}

	/**
	 * 一次HTTP请求与响应，以及它的请求参数
	 */
	public static class Resreq {
		/**
		 * Set once by the dispatcher for each request and read back through getResreq.
		 */
		private final RequestParam param;
		private final HttpServletRequest request;
		private final HttpServletResponse response;

		public Resreq(RequestParam param, HttpServletRequest request, HttpServletResponse response) {
			this.param = param;
			this.request = request;
			this.response = response;
		}

		public RequestParam getRequestParam() {
			return param;
		}

		public HttpServletRequest getHttpServletRequest() {
			return request;
		}

		public HttpServletResponse getHttpServletResponse() {
			return response;
		}
	}

	/** 当前线程绑定的请求与响应，没有时为null **/
	public static Resreq getResreq() {
		BusinessManage bm = BusinessManage.getBusinessManage();
		return bm != null ? bm.getResponse() : null;
	}

	/** 当前线程的请求参数，没有时为null **/
	public static RequestParam getRequestParam() {
		BusinessManage bm = BusinessManage.getBusinessManage();
		return bm != null ? bm.getRequestParam() : null;
	}

	/** 当前线程的SQL引擎 **/
	public static Sql getSql() {
		return BusinessManage.inst().getSql();
	}

	/**
	 * 当前请求的标识，用作输出时加密id的密钥；请求之外为null(不加密)
	 */
	public static String getID() {
		RequestParam param = getRequestParam();
		// With no request parameters bound to the thread, the result is null.
		return param != null ? param.getRequestSign() : null;
	}

	/** 当前线程的缓存对象 **/
	public static Cache getCache(String group) {
		return BusinessManage.inst().getCache(group);
	}

	public static <T> T getBean(Class<T> clazz) {
		// The bean lookup is delegated to whichever Holder Holder.self returns.
		return Holder.self().getBean(clazz);
	}

	public static <T> T getBean(String name, Class<T> clazz) {
		return Holder.self().getBean(name, clazz);
	}

	public static <E extends CBase> Select<E> getSelect(Class<E> table) {
		// A new builder per call; it is never reused across calls.
		return new SelectWrap<>(table);
	}

	public static <E extends CBase> Insert<E> getInsert(Class<E> table) {
		return new InsertWrap<>(table);
	}

	public static <E extends CBase> Update<E> getUpdate(Class<E> table) {
		return new UpdateWrap<>(table);
	}

	public static <E extends CBase> Delete<E> getDelete(Class<E> table) {
		return new DeleteWrap<>(table);
	}
}
