/*
 * Drives `Task` subclasses that count their `go()` calls through the Quartz scheduler, using fixed
 * 1-second intervals and a per-second cron expression. The first test checks that counts stop
 * growing while a task is paused or stopped, and grow again after resume. The cluster test presets
 * the task's lock key in the default cache so every firing is skipped, then releases the key and
 * expects runs. The last test covers one-shot and repeating `Interval` timers and captures console
 * output from `Progress`. Every timing check polls through `waitFor` instead of relying on a
 * single fixed sleep.
 */
package bee.tool.timer;

import static org.junit.jupiter.api.Assertions.*;

import bee.cloud.cache.Cache;
import bee.cloud.core.Bee;
import bee.cloud.core.Quartz;
import bee.tool.err.BeeException;
import bee.tool.task.ThreadMonitor;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Scheduled tasks: Task on Quartz by interval and cron, pause/resume/stop through Control,
 * cluster mode locked through the Redis cache group, Interval, and the console Progress.
 */
@SpringBootTest(classes = bee.cloud.boot.BeeApplication.class, webEnvironment = SpringBootTest.WebEnvironment.NONE)
class TaskTest {

	static class Counting extends Task {
		/**
		 * An atomic counter is used because `go()` runs on scheduler threads while the test thread
		 * reads the count.
		 */
		final AtomicInteger runs = new AtomicInteger();

		Counting(Control.Config config) {
			super(config);
		}

		@Override
		protected void go() {
			runs.incrementAndGet();
		}
	}

	@Quartz(cluster = true)
	static class ClusterTask extends Counting {
		ClusterTask() {
			super(Control.Config.builder().taskId("t4-cluster").interval(1));
		}
	}

	@Quartz(cluster = true, cache = "t4nogroup")
	static class NoGroupTask extends Counting {
		NoGroupTask() {
			super(Control.Config.builder().taskId("t4-nogroup").interval(1));
		}
	}

	/**
	 * Polls every 50 ms until the deadline, then checks once more, so a condition that becomes
	 * true during the last sleep still passes; it returns false only on timeout.
	 */
	static boolean waitFor(BooleanSupplier cond, long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (cond.getAsBoolean())
				return true;
			Thread.sleep(50);
		}
		return cond.getAsBoolean();
	}

	@Test
	void intervalAndCronPauseResumeStop() throws Exception {
		Counting every = new Counting(Control.Config.builder().taskId("t4-every").interval(1));
		Counting cron = new Counting(Control.Config.builder().taskId("t4-cron"));
		try {
			every.start();
			cron.start("0/1 * * * * ?");
			assertSame(every, Control.getBTask("t4-every"));
			assertTrue(waitFor(() -> every.runs.get() >= 1 && cron.runs.get() >= 1, 3000));

			Control.pause("t4-every");
			// The 300 ms wait lets a firing already in progress finish before the snapshot; the
			// 2200 ms that follows spans at least two 1-second intervals.
			Thread.sleep(300);
			int paused = every.runs.get();
			Thread.sleep(2200);
			assertEquals(paused, every.runs.get());
			every.resume();
			assertTrue(waitFor(() -> every.runs.get() > paused, 3000));

			every.stop();
			Thread.sleep(300);
			int stopped = every.runs.get();
			Thread.sleep(1500);
			assertEquals(stopped, every.runs.get());
			// Once a task is stopped, pausing it throws `BeeException`.
			assertThrows(BeeException.class, every::pause);
		} finally {
			// Stopping here even after a failed assertion keeps scheduled jobs from running on
			// into later tests.
			every.stop();
			cron.stop();
		}
	}

	@Test
	void clusterTaskLockedThroughCacheGroup() throws Exception {
		ClusterTask task = new ClusterTask();
		NoGroupTask nogroup = new NoGroupTask();
		// The cluster lock key is derived when the task is constructed, and this assertion pins
		// its exact form.
		assertEquals("task:bttTT$CT", task.cacheKey);
		Cache cache = Bee.getCache("");
		try {
			// another server holds the lock: this one skips every firing
			cache.del(task.cacheKey);
			// Deleting and then incrementing gives a fresh, existing key, regardless of anything
			// left over from an earlier run.
			cache.incr(task.cacheKey);
			task.start();
			nogroup.start();
			Thread.sleep(2500);
			assertEquals(0, task.runs.get());
			// lock released: the task runs and frees the lock after each run
			cache.del(task.cacheKey);
			assertTrue(waitFor(() -> task.runs.get() >= 1, 3000));
			task.stop();
			Thread.sleep(300);
			// The key is absent after stop, which shows that each run deleted the lock it had
			// taken.
			assertFalse(cache.exists(task.cacheKey));
			// an unknown cache group never runs a cluster task
			assertEquals(0, nogroup.runs.get());
		} finally {
			task.stop();
			nogroup.stop();
			cache.del(task.cacheKey);
			cache.close();
			ThreadMonitor.done(Thread.currentThread().getId());
		}
	}

	@Test
	void intervalTimerAndProgress() throws Exception {
		AtomicInteger once = new AtomicInteger();
		AtomicInteger repeat = new AtomicInteger();
		Interval at = new Interval(new Date(System.currentTimeMillis() + 100)) {
			protected void go() {
				once.incrementAndGet();
			}
		};
		Interval every = new Interval(50, 100L) {
			protected void go() {
				repeat.incrementAndGet();
			}
		};
		assertTrue(waitFor(() -> once.get() == 1 && repeat.get() >= 3, 2000));
		every.cancel();
		at.cancel();
		int stopped = repeat.get();
		Thread.sleep(300);
		assertEquals(stopped, repeat.get());
		assertEquals(1, once.get());

		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		Progress progress = new Progress();
		try {
			// Autoflush is on, so `Progress` output reaches `buf` without an explicit flush while
			// `waitFor` reads it.
			System.setOut(new PrintStream(buf, true));
			progress.start();
			assertTrue(waitFor(() -> buf.toString().contains(">"), 3000));
		} finally {
			progress.stop();
			System.setOut(out);
		}
	}
}
