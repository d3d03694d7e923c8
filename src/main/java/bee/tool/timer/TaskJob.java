/*
 * Quartz job that runs one fire of the Task registered under the job's name, and does nothing when
 * no task is found. A fire is skipped when the task is still running. For cluster tasks, a shared
 * cache counter is incremented, only the holder that gets 1 runs, and that holder deletes the key
 * afterwards. All task bodies in the process run one at a time under a class-wide lock, each after
 * an optional random delay.
 */
package bee.tool.timer;

import bee.cloud.cache.Cache;
import bee.cloud.core.Bee;
import bee.tool.Tool;
import bee.tool.err.BeeException;
import bee.tool.task.ThreadMonitor;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 定时任务调度
 */
public class TaskJob implements Job {
	public void execute(JobExecutionContext context) throws JobExecutionException {
		String name = context.getJobDetail().getKey().getName();
		Task btask = Control.getBTask(name);
		if (btask != null) {
			try {
				if(btask.isRunnig){
					Tool.Log.debug("前一个任务还未执行完，延后调用业务方法：{}",btask.getClass().getName());
					return;
				}
				Cache cache = (btask.cluster) ? Bee.getCache(btask.cacheGroup) : null;
				if (btask.cluster) {
					if (cache == null) throw new BeeException("缓存分组({})不存在！", btask.cacheGroup);
					long incr = cache.incr(btask.cacheKey);
					// A count above 1 means another holder has the key; for example, a second
					// server sees 2 and returns without deleting the key.
					if (incr > 1) {
						Tool.Log.info("当前任务({})已经在其他服务器中执行。", btask.name);
						cache.close();
						return;
					}
				}
				btask.isRunnig = true;
				// Locking on TaskJob.class means only one task body runs at a time, across every
				// task in this JVM.
				synchronized (TaskJob.class) {
					long tid = Thread.currentThread().getId();
					try {
						Thread.currentThread().setName(btask.name);
						if (btask.getConfig().delayRandom > 0) {
							// The random delay is drawn in whole seconds by Tool.round between 0
							// and delayRandom, and then slept in milliseconds.
							int round = Tool.round(0, btask.getConfig().delayRandom);
							if (round > 0) Tool.sleep(round * 1000);
						}
						btask.go();
						ThreadMonitor.done(tid);
					} catch (Exception e) {
						Tool.Log.error(e);
						ThreadMonitor.error(tid);
					} finally {
						if (cache != null) {
							// Deleting the key lets the next fire, on any server, get a count of 1
							// again.
							cache.del(btask.cacheKey);
							cache.close();
						}
					}
				}
			} finally {
				btask.isRunnig = false;
			}
		}
	}
}
