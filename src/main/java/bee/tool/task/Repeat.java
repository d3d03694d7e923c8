/*
 * Runs go() over and over on a daemon thread. The volatile run flag makes start a no-op while a
 * loop is live and is checked before each go(). The finally clears it after go() returns true or
 * throws, so a later start launches a new thread.
 */
package bee.tool.task;

import java.util.concurrent.atomic.AtomicInteger;

import bee.tool.log.Log;

/**
 * 重复任务：start() 后在新线程中反复调用 go()，直到 go() 返回 true 或抛出异常
 */
public abstract class Repeat {
	private volatile boolean run = false;

	/** 执行一次；返回 true 表示完成，false 表示再执行一次 */
	public abstract boolean go();

	public synchronized void start() {
		if (run) return;
		run = true;
		Thread t = new Thread(() -> {
			try {
				while (run && !go()) {
					// 继续下一次
				}
			} catch (Throwable e) {
				Log.error(e);
			} finally {
				run = false;
			}
		}, "repeat-" + getClass().getName());
		t.setDaemon(true);
		t.start();
	}

	public boolean isRun() {
		return run;
	}

	/** 序号计数器：serial() 依次返回 1, 2, 3 ... */
	public static class Counter {
		private final AtomicInteger n = new AtomicInteger();

		public int serial() {
			return n.incrementAndGet();
		}
	}
}
