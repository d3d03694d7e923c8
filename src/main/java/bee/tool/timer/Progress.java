/*
 * Task that prints one > per second to standard output, wrapping the line every 120 marks and
 * ending it on stop.
 */
package bee.tool.timer;

/**
 * 进度显示
 */
public class Progress extends Task {
	private int num = 1;

	@Override
	public void go() {
		// The counter is tested before it increments, so calls 1 to 119 stay on the first line and
		// every 120th call starts a new one.
		if ((num++) % 120 == 0) System.out.println();
		System.out.print(">");

	}

	@Override
	public void start() {
		super.start(1);
	}

	@Override
	public void stop() {
		System.out.println();
		super.stop();
	}

}
