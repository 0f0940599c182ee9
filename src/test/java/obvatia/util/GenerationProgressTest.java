/*
 * Shows the progress window, adds a listener whose processFinished blocks until the event thread
 * runs an empty task, and calls endProcess on a separate thread. The test fails if the listener
 * has not finished within ten seconds, for example because the window's closing and the listener
 * wait on each other.
 */
package obvatia.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** The progress window of a process that runs on the server (JGenerationProgress, its end read by CallbackThread). */
class GenerationProgressTest {

	/**
	 * A process that reported nothing ends: its window closes while a listener's processFinished waits for the event
	 * thread (as the checkpoint scan's replace scans the garment again).
	 */
	@Test
	void aListenerThatWaitsForTheEventThreadFinishesWhileTheWindowCloses() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the window needs a display");
		JGenerationProgress progressDlg = new JGenerationProgress("Replace");
		// invokeAndWait makes the window visible on the event thread before the listener and the
		// poll are set up.
		SwingUtilities.invokeAndWait(() -> progressDlg.setVisible(true));
		CountDownLatch finished = new CountDownLatch(1);
		progressDlg.addABSProcessListener(new ABSProcessListener() {
			public void processStarted() {
			}

			public void processFinished() {
				try {
					// Returns only after the event thread has run this empty task; while the event
					// thread is blocked, the latch is never counted down.
					SwingUtilities.invokeAndWait(() -> {
					});
					finished.countDown();
				}
				catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		// the poll reads the process's end (CallbackThread)
		Thread poll = new Thread(progressDlg::endProcess);
		// A daemon thread, so an endProcess that hangs does not keep the JVM alive after the test
		// fails.
		poll.setDaemon(true);
		poll.start();
		assertTrue(finished.await(10, TimeUnit.SECONDS));
	}
}
