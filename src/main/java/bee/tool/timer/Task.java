/*
 * Base for scheduled jobs: subclasses implement go, while start, stop, pause and resume forward
 * this task's Config to Control. The constructor derives a short name from the class name and
 * reads the Quartz annotation. When that annotation is present, cluster, cacheGroup and cacheKey
 * let TaskJob run the task on one holder of a shared cache counter at a time. isRunnig is the flag
 * TaskJob uses to skip a fire while a run is in progress.
 */
package bee.tool.timer;

import bee.cloud.core.Quartz;
import bee.tool.Tool;

/**
 * 服务管控抽像类
 */
public abstract class Task {
	private final Control.Config config;
	/**
	 * Id of the thread that constructed the task, not the thread that runs go.
	 */
	protected final long threadId = Thread.currentThread().getId();
	protected final String name;
	protected final boolean cluster;
	protected final String cacheGroup;
	protected final String cacheKey;

	public Task() {
		this.name = getName();
		this.config = new Control.Config();
		Quartz quartz = this.getClass().getAnnotation(Quartz.class);
		this.cluster = (quartz != null ? quartz.cluster() : false);
		this.cacheGroup = (quartz != null ? quartz.cache() : null);
		// The key is task: plus the short name, for example task:abMT; it stays null without the
		// annotation.
		this.cacheKey = (quartz != null ? new StringBuilder().append("task:").append(this.name.replace(".", ":")).toString() : null);
	}

	public Task(Control.Config config) {
		this.name = getName();
		this.config = config;
		Quartz quartz = this.getClass().getAnnotation(Quartz.class);
		this.cluster = (quartz != null ? quartz.cluster() : false);
		this.cacheGroup = (quartz != null ? quartz.cache() : null);
		this.cacheKey = (quartz != null ? new StringBuilder().append("task:").append(this.name.replace(".", ":")).toString() : null);
	}

	private String getName() {
		// Package segments shrink to their first letter and the simple class name loses its
		// lowercase letters, so a.b.MyTask becomes the segments a, b, MT. Commas and whitespace
		// are then stripped from the joined text.
		String[] arr = this.getClass().getName().split("\\.");
		for (int i = 0; i < arr.length - 1; i++) {
			arr[i] = arr[i].substring(0, 1);
		}
		arr[arr.length - 1] = arr[arr.length - 1].replaceAll("[a-z]", "");
		return Tool.Format.arrToStr(arr).replace(",", "").replaceAll("\\s", "");
	}

	/**
	 * 返回配置,子类请勿覆写
	 * 
	 * @return
	 */
	protected Control.Config getConfig() {
		return this.config;
	}

	protected String getId() {
		return config.taskId;
	}

	protected abstract void go();

	/**
	 * Set and cleared by TaskJob around each run, so overlapping fires of this task are skipped.
	 */
	protected boolean isRunnig = false;

	public void start() {
		Control.start(config, this);
	}

	public void start(String expression) {
		// Changes the Config held by this task, which still takes effect only while interval is 0
		// or less.
		config.expression = expression;
		Control.start(config, this);
	}

	public void start(int interval) {
		// Stored on the same Config, so any later start keeps using this interval.
		config.interval = interval;
		Control.start(config, this);
	}

	public void stop() {
		Control.shutdown(config);
	}

	public void pause() {
		Control.pause(config);
	}

	public void resume() {
		Control.resume(config);
	}
}
