/*
 * Gives each instance its own java.util.Timer and schedules the abstract go from the constructor.
 * It runs once at a date or after a millisecond delay, or repeatedly with a millisecond period.
 * cancel stops the timer, and purge returns how many cancelled tasks it removed.
 */
package bee.tool.timer;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 间隔调度
 */
public abstract class Interval {
	/**
	 * A no-argument Timer runs on its own non-daemon thread until cancel is called.
	 */
	private Timer timer = new Timer();

	public Interval(Date time) {
		exce(time);
	}

	public Interval(Date time, long period) {
		exce(time,period);
	}

	public Interval(int time) {
		exce(time);
	}
	
	public Interval(int time, long period) {
		exce(time,period);
	}

	private void exce(Date time) {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				go();
			}
		}, time);
	}

	private void exce(Date time, long period) {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				go();
			}
		}, time, period);
	}

	private void exce(int delay) {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				go();
			}
		}, delay);
	}

	private void exce(int delay, long period) {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				go();
			}
		}, delay, period);
	}

	public void cancel() {
		timer.cancel();
	}

	public int purge() {
		return timer.purge();
	}

	protected abstract void go();
}
