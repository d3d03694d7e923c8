/*
 * Schedules Task objects on Quartz. start stores a task under its taskId in a shared static map,
 * then schedules a TaskJob whose job and trigger keys are that taskId in the TaskJob group, so
 * TaskJob can find the task again by its job name. pause, resume and shutdown act on the same
 * keys, either from a Config or by looking the task up by id. A positive interval builds a
 * repeat-forever simple trigger; otherwise the cron expression is used.
 */
package bee.tool.timer;

import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.string.Format;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

/**
 * 时间任务调度
 */
public class Control {
	/**
	 * One factory shared by every scheduler request; initialising it with new properties changes
	 * what its no-argument getScheduler returns.
	 */
	private static StdSchedulerFactory schedulerFactory = new StdSchedulerFactory();
	/**
	 * Registry keyed by taskId that TaskJob reads on every fire. start adds entries, and no method
	 * in this class removes them.
	 */
	private static Map<String, Task> btasks = new HashMap<String, Task>();

	public static Map<String, Task> getTasks() {
		return btasks;
	}

	/**
	 * An empty name returns the factory's default scheduler. A name with no scheduler yet
	 * re-initialises the factory with that instance name and a 10-thread pool, then returns the
	 * scheduler built from it. SchedulerException is rethrown as BeeException.
	 */
	private static Scheduler getScheduler(String scheName) {
		Scheduler sched;
		try {
			if (Format.isEmpty(scheName)) {
				sched = schedulerFactory.getScheduler();
			} else {
				sched = schedulerFactory.getScheduler(scheName);
				if (sched == null) {
					Properties props = new Properties();
					props.put("org.quartz.scheduler.instanceName", scheName);
					props.put("org.quartz.threadPool.threadCount", "10");
					schedulerFactory.initialize(props);
					sched = schedulerFactory.getScheduler();
				}
			}
		} catch (SchedulerException e) {
			throw new BeeException(e);
		}

		return sched;
	}

	/**
	 * 调度启停
	 * 
	 * @param config
	 * @throws SchedulerException
	 */
	private static void schedulerJob(Config config) throws SchedulerException {
		JobKey jobKey = getJobKey(config);
		TriggerKey triggerKey = getTriggerKey(config);

		Scheduler scheduler = getScheduler(config.scheName);
		// An existing job under the same key is unscheduled and deleted first. A second start
		// therefore replaces the schedule instead of failing on a duplicate key.
		if (scheduler.checkExists(jobKey)) {
			scheduler.pauseTrigger(triggerKey);
			scheduler.unscheduleJob(triggerKey);
			scheduler.deleteJob(jobKey);
		}
		JobDetail jobDetail = JobBuilder.newJob(TaskJob.class).withIdentity(jobKey).build();
		Trigger trigger;
		// Example: interval 5 fires at once and then every 5 seconds. Interval 0 uses the
		// expression, which by default fires every 2 seconds.
		if (config.interval > 0) {
			trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey).startNow()
					.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInSeconds(config.interval)/*
																												 * 单位 s
																												 */.repeatForever()).build();
		} else {
			trigger = TriggerBuilder.newTrigger().withIdentity(triggerKey)
					.withSchedule(CronScheduleBuilder.cronSchedule(config.expression)).build();
		}
		scheduler.scheduleJob(jobDetail, trigger);
		// The scheduler is started after each schedule call, so the first start also launches the
		// scheduler.
		scheduler.start();
	}

	/**
	 * 根据任务ID获取Task
	 * 
	 * @param taskId
	 * @return
	 */
	public static <T extends Task> T getBTask(String taskId) {
		// The cast is unchecked, so a mismatched target type shows up as a ClassCastException
		// where the result is assigned; an unknown id returns null.
		return (T) btasks.get(taskId);
	}

	/**
	 * 启动时间任务调度
	 * 
	 * @param config
	 * @param btask
	 */
	public static <T extends Task> void start(Config config, T btask) {
		try {
			// The task is registered before scheduling because a startNow trigger can fire, and
			// TaskJob look it up, right away.
			btasks.put(config.taskId, btask);
			schedulerJob(config);
		} catch (SchedulerException e) {
			throw new BeeException(e);
		}
	}

	/**
	 * 暂停任务
	 * 
	 * @param config
	 */
	public static void pause(Config config) {
		try {
			JobKey jobKey = getJobKey(config);
			Scheduler scheduler = getScheduler(config.scheName);
			// An unknown job throws here, naming the TaskJob group and the taskId.
			if (!scheduler.checkExists(jobKey)) {
				throw new BeeException("任务【%s.%s】不存在！", TaskJob.class.getName(), config.taskId);
			}
			scheduler.pauseJob(jobKey);
		} catch (SchedulerException e) {
			throw new BeeException(e);
		}
	}

	/**
	 * 暂停控制实例
	 * 
	 * @param taskId
	 */
	public static void pause(String taskId) {
		Task task = btasks.get(taskId);
		if (task == null) {
			// An unknown id only logs a warning and returns, unlike the Config overload, which
			// throws.
			Tool.Log.warn("任务[{}]不存在！", taskId);
			return;
		}
		pause(task.getConfig());
	}

	/**
	 * 恢复任务
	 * 
	 * @param config
	 */
	public static void resume(Config config) {
		try {
			JobKey jobKey = getJobKey(config);
			Scheduler scheduler = getScheduler(config.scheName);
			if (!scheduler.checkExists(jobKey)) {
				throw new BeeException("任务【%s.%s】不存在！", TaskJob.class.getName(), config.taskId);
			}
			scheduler.resumeJob(jobKey);
		} catch (SchedulerException e) {
			e.printStackTrace();
			throw new BeeException(e);
		}
	}

	/**
	 * 恢复任务
	 * 
	 * @param taskId
	 */
	public static void resume(String taskId) {
		Task task = btasks.get(taskId);
		if (task == null) {
			Tool.Log.warn("任务[{}]不存在！", taskId);
			return;
		}
		resume(task.getConfig());
	}

	/**
	 * 停止任务
	 * 
	 * @param config
	 */
	public static void shutdown(Config config) {
		// The trigger is paused and removed before the job is deleted. Scheduler errors are
		// printed and swallowed, so this never throws SchedulerException, and the task stays in
		// btasks.
		JobKey jobKey = getJobKey(config);
		TriggerKey triggerKey = getTriggerKey(config);
		Scheduler scheduler = getScheduler(config.scheName);
		try {
			scheduler.pauseTrigger(triggerKey);
			scheduler.unscheduleJob(triggerKey);
			scheduler.deleteJob(jobKey);
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 停止任务
	 * 
	 * @param taskId
	 */
	public static void shutdown(String taskId) {
		Task task = btasks.get(taskId);
		if (task == null) {
			Tool.Log.warn("任务[{}]不存在！", taskId);
			return;
		}
		shutdown(task.getConfig());
	}

	private static JobKey getJobKey(Config config) {
		// The taskId is the job name that TaskJob.execute uses for its lookup, and the group is
		// always TaskJob's class name.
		return new JobKey(config.taskId, TaskJob.class.getName());
	}

	private static TriggerKey getTriggerKey(Config config) {
		return new TriggerKey(config.taskId, TaskJob.class.getName());
	}

	/**
	 * 回调
	 */
	public static interface Call {
		void go();
	}

	/**
	 * 任务配置
	 */
	public static class Config {
		/**
		 * Unless set, each Config gets its own generated id.
		 */
		protected String taskId = Tool.getUUID();
		protected String scheName = null;
		/**
		 * Cron default of every 2 seconds, used only while interval is 0 or less.
		 */
		protected String expression = "0/2 * * * * ?";
		/**
		 * Seconds between runs; any positive value takes precedence over expression.
		 */
		protected int interval = 0;
		/**
		 * Upper bound, in seconds, of the random wait TaskJob takes before each run; 0 turns it
		 * off.
		 */
		protected int delayRandom = 0;

		public Config taskId(String taskId) {
			this.taskId = taskId;
			return this;
		}

		public Config scheName(String scheName) {
			this.scheName = scheName;
			return this;
		}

		public Config expression(String expression) {
			this.expression = expression;
			return this;
		}

		public Config interval(int interval) {
			this.interval = interval;
			return this;
		}

		public Config delayRandom(int delayRandom) {
			// Stored as an absolute value, so -3 becomes 3.
			this.delayRandom = Math.abs(delayRandom);
			return this;
		}

		/**
		 * Fluent entry point; each setter returns this for chaining.
		 */
		public static Config builder() {
			return new Config();
		}

	}
}
