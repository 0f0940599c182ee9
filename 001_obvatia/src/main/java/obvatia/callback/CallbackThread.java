/*
 * Runs on the client as a daemon thread bound to one CallbackObject and to either a
 * JGenerationProgress or a JABSProgressBar; the constructor chosen decides which one is non-null.
 * Each round first forwards a local cancel to the remote manager once, then fetches a snapshot,
 * hands it to the display and sleeps POLL_MILLIS. After the loop the server entry is removed. An
 * interrupt ends the thread with the interrupt flag set again. Any other failure, including a
 * RemoteException, is logged and skips the removal.
 */
package obvatia.callback;

import org.apache.log4j.Logger;

import obvatia.proxy.ProxyAppServer;
import obvatia.util.JABSProgressBar;
import obvatia.util.JGenerationProgress;

/**
 * Carries the state of a process that runs on the server into the dialog of the client: every
 * half second it asks the callback manager of the server for the state of the CallbackObject of
 * the dialog, shows it, and passes a cancel of the user on. It ends when the server process has
 * ended or the dialog has ended the process and the last state has been read.
 */
public class CallbackThread extends Thread {

	private static final Logger log = Logger.getLogger(CallbackThread.class);
	private static final long POLL_MILLIS = 500L;

	private final JGenerationProgress generationProgress;
	private final JABSProgressBar progressBar;
	private final CallbackObject callbackObject;

	public CallbackThread(JGenerationProgress generationProgress, CallbackObject callbackObject) {
		super("Callback-" + callbackObject.getIdentifier());
		this.generationProgress = generationProgress;
		this.progressBar = null;
		this.callbackObject = callbackObject;
		// Daemon, so the polling never keeps the client JVM alive; the thread name carries the
		// identifier.
		setDaemon(true);
	}

	public CallbackThread(JABSProgressBar progressBar, CallbackObject callbackObject) {
		super("Callback-" + callbackObject.getIdentifier());
		this.generationProgress = null;
		this.progressBar = progressBar;
		this.callbackObject = callbackObject;
		setDaemon(true);
	}

	@Override
	public void run() {
		String id = callbackObject.getIdentifier();
		// Makes sure cancelProcess reaches the server at most once per thread, even though the
		// local flag stays set on every later round.
		boolean cancelSent = false;
		try {
			ICallbackManager manager = ProxyAppServer.getInstance().getAppServerMgr().getCallbackManager();
			while (true) {
				// Read before polling, so that when the dialog has already ended, the poll below
				// still fetches the messages left over before the loop exits.
				boolean endedHere = generationProgress != null && isEnded(generationProgress);
				if (!cancelSent && callbackObject.isProcessCancelled()) {
					manager.cancelProcess(id);
					cancelSent = true;
				}
				CallbackObject state = manager.getCallbackObject(id);
				if (state != null) {
					if (generationProgress != null)
						generationProgress.showCallbackState(state);
					else
						progressBar.showCallbackState(state);
					if (state.isProcessEnded()) {
						if (generationProgress != null)
							generationProgress.endProcess();
						break;
					}
				}
				// For a progress bar, the loop ends early only when the bar is no longer
				// displayable and the server knows no state for the identifier; otherwise it waits
				// for isProcessEnded.
				if (endedHere || (progressBar != null && !progressBar.isDisplayable() && state == null))
					break;
				Thread.sleep(POLL_MILLIS);
			}
			// Reached on every normal loop exit, so the server forgets the process once the client
			// has seen its last state.
			manager.removeCallbackObject(id);
		}
		catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		catch (Exception e) {
			log.warn("Progress of process " + id + " cannot be read", e);
		}
	}

	/** The dialog ended the process itself (the server call has returned) or was closed: one more poll reads what is left. */
	private static boolean isEnded(JGenerationProgress progress) {
		return progress.isClosed() || progress.getCallbackObject() == null || progress.getCallbackObject().isProcessEnded();
	}
}
