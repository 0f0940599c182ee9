/*
 * Server-side front that forwards every progress call to an optional CallbackObject, registered
 * with the CallbackManager on construction, and copies messages to an optional Writer. Each method
 * checks for a null CallbackObject, so the no-argument form works as a reporter that only writes
 * the file, or reports nothing. Cancel is pulled, not pushed: the process learns of it only when
 * it next calls incrementBar or incrementSubUnitsBar, which check the flag before counting.
 * processStarted is a local flag that setProcessAlreadyStarted sets without telling the client
 * again.
 */
package obvatia.util;

import java.io.IOException;
import java.io.Writer;

import org.apache.log4j.Logger;

import obvatia.bl.session.Session;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;

/**
 * What a server process reports its progress through: messages, the number of steps and the
 * steps done, and its end. The reports go into the CallbackObject the client gave (kept in the
 * CallbackManager, where the client reads it) and, when set, into a log file. Without a
 * CallbackObject the reports only go to the log file.
 *
 * When the client has cancelled the process, the next step (incrementBar, incrementSubUnitsBar)
 * throws ProcessCancelledException.
 */
public class ProxyCallbackProgressListener {

	private static final Logger log = Logger.getLogger(ProxyCallbackProgressListener.class);

	private final CallbackObject callbackObject;
	private Writer fileWriter;
	private boolean processStarted = false;

	public ProxyCallbackProgressListener() {
		this(null);
	}

	public ProxyCallbackProgressListener(CallbackObject callbackObject) {
		this.callbackObject = callbackObject;
		if (callbackObject != null)
			CallbackManager.getInstance().addCallbackObject(callbackObject);
	}

	/** Also writes every message to the file (null stops it). */
	public void setFileWriter(Writer fileWriter) {
		this.fileWriter = fileWriter;
	}

	public void startProcess() {
		processStarted = true;
		if (callbackObject != null)
			callbackObject.startProcess();
	}

	/** For a process whose start the client already reported. */
	public void setProcessAlreadyStarted() {
		// Sets only the local flag; unlike startProcess, it does not tell the CallbackObject.
		processStarted = true;
	}

	public boolean isProcessStarted() {
		return processStarted;
	}

	/** Reports the end of the process (the session is the one the process ran for). */
	public void endProcess(Session session) {
		// Only the CallbackObject is told of the end; the file writer is neither written nor
		// closed here.
		if (callbackObject != null)
			callbackObject.endProcess();
	}

	public void setNoOfUnitsBar(int noOfUnits) {
		if (callbackObject != null)
			callbackObject.setNoOfUnitsBar(noOfUnits);
	}

	public void setNoOfSubunitsBar(int noOfSubunits) {
		if (callbackObject != null)
			callbackObject.setNoOfSubunitsBar(noOfSubunits);
	}

	/** One step done; throws ProcessCancelledException when the user has cancelled the process. */
	public void incrementBar() throws ProcessCancelledException {
		// Checked before counting, so a cancelled step is never shown as done, and the exception
		// stops the process's loop at its next step.
		checkCancelled();
		if (callbackObject != null)
			callbackObject.incrementBar();
	}

	/** One sub-step done; throws ProcessCancelledException when the user has cancelled the process. */
	public void incrementSubUnitsBar() throws ProcessCancelledException {
		checkCancelled();
		if (callbackObject != null)
			callbackObject.incrementSubUnitsBar();
	}

	private void checkCancelled() throws ProcessCancelledException {
		// Without a CallbackObject nothing can cancel, so the step methods never throw.
		if (callbackObject != null && callbackObject.isProcessCancelled())
			throw new ProcessCancelledException();
	}

	public void setMessage(String message) {
		if (callbackObject != null)
			callbackObject.setMessage(message);
		// Every kind of message is written to the file the same way, with no mark of its severity.
		write(message);
	}

	public void setErrorMessage(String message) {
		if (callbackObject != null)
			callbackObject.setErrorMessage(message);
		write(message);
	}

	public void setWarningMessage(String message) {
		if (callbackObject != null)
			callbackObject.setWarningMessage(message);
		write(message);
	}

	public void setCancelledMessage(String message) {
		if (callbackObject != null)
			callbackObject.setCancelledMessage(message);
		write(message);
	}

	/** Reports an object the process has made or handled; the client gets the list at the end. */
	public void addProcessedObject(Object o) {
		// Processed objects are not written to the file.
		if (callbackObject != null)
			callbackObject.addProcessedObject(o);
	}

	private void write(String message) {
		// Null messages and an unset writer are skipped here; a null message has still been handed
		// to the CallbackObject before.
		if (fileWriter == null || message == null)
			return;
		try {
			fileWriter.write(message);
			// Adds a line end only when one is missing, so "done" and "done\n" both give a single
			// line.
			if (!message.endsWith("\n"))
				fileWriter.write(System.lineSeparator());
			// Flushed after each message, so the file is current while the process runs.
			fileWriter.flush();
		}
		catch (IOException e) {
			// A write failure is logged and the process goes on.
			log.warn("Progress message could not be written to the log file", e);
		}
	}
}
