package obvatia.diagnostics;

import org.apache.log4j.Logger;

/**
 * Ends a diagnostics session after its maximum duration (in seconds), unless the session was
 * stopped before (requestStop).
 */
public class Timer extends Thread {

	private static final Logger logger = Logger.getLogger(Timer.class);

	private final long durationSeconds;
	private final Stoppable stoppable;
	private volatile boolean stopRequested = false;

	public Timer(long durationSeconds, Stoppable stoppable) {
		super("DiagnosticsTimer");
		this.durationSeconds = durationSeconds;
		this.stoppable = stoppable;
		this.setDaemon(true);
	}

	public void run() {
		long end = System.currentTimeMillis() + this.durationSeconds * 1000L;
		while (!this.stopRequested && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(Math.min(1000L, Math.max(1L, end - System.currentTimeMillis())));
			} catch (InterruptedException e) {
				return;
			}
		}
		if (!this.stopRequested) {
			try {
				this.stoppable.stop();
			} catch (Exception e) {
				logger.error("Diagnostics not stopped", e);
			}
		}
	}

	public void requestStop() {
		this.stopRequested = true;
		this.interrupt();
	}
}
