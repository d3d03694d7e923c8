/*
 * Keeps a static copy-on-write list of listeners. done(tid) and error(tid) resolve the id to a
 * live thread and call each listener in turn. A RuntimeException from one listener is logged and
 * does not stop the rest.
 */
package bee.tool.task;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import bee.tool.log.Log;

/**
 * 线程监控：线程工作完成或出错时通知已注册的监听器
 */
public class ThreadMonitor {
	private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();

	public interface Listener {
		void done(Thread thread);

		void error(Thread thread);
	}

	public static void monitor(Listener listener) {
		if (listener != null) LISTENERS.add(listener);
	}

	/** 线程 tid 的工作完成 */
	public static void done(long tid) {
		Thread t = find(tid);
		for (Listener l : LISTENERS) {
			try {
				l.done(t);
			} catch (RuntimeException e) {
				Log.error(e);
			}
		}
	}

	/** 线程 tid 的工作出错 */
	public static void error(long tid) {
		Thread t = find(tid);
		for (Listener l : LISTENERS) {
			try {
				l.error(t);
			} catch (RuntimeException e) {
				Log.error(e);
			}
		}
	}

	/** 按id找存活线程；找不到时用当前线程 */
	private static Thread find(long tid) {
		Thread cur = Thread.currentThread();
		if (cur.getId() == tid) return cur;
		for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getId() == tid) return t;
		// An id that matches no live thread falls back to the calling thread, so listeners never
		// receive null.
		return cur;
	}
}
