/*
 * Extends the callback reporter with a database log kept through AppServer. The constructor
 * creates the job and its single part and stores their IDs, each message override calls the parent
 * first and then writes a line with its priority, and endProcess stamps the job's end time. Errors
 * rank 3, warnings and cancel notices 2, and plain messages 1, written only with logAllMessages.
 * Failures while creating the log or writing a line are only logged, so the process never fails
 * because of them.
 */
package obvatia.util;

import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerServer;

/**
 * A ProxyCallbackProgressListener that also writes the process into the process log of the
 * database: a job for the dialog code (on the plant and workstation of the session), a part
 * named after the process, and a line for each error and warning (with logAllMessages for
 * each message too). endProcess closes the job with its end time.
 */
public class ProxyCallbackProgressListenerWithLogger extends ProxyCallbackProgressListener {

	private static final int PRIORITY_MESSAGE = 1;
	private static final int PRIORITY_WARNING = 2;
	private static final int PRIORITY_ERROR = 3;

	private final boolean logAllMessages;
	/**
	 * -1 until the constructor succeeds; the database calls below check the IDs first.
	 */
	private long systemUserID = -1;
	private long absLogProcessJobID = -1;
	private long absLogProcessJobPartID = -1;

	public ProxyCallbackProgressListenerWithLogger(CallbackObject callbackObject, String dialogCode, String processName, Session session) {
		this(callbackObject, dialogCode, processName, session, false);
	}

	public ProxyCallbackProgressListenerWithLogger(CallbackObject callbackObject, String dialogCode, String processName, Session session, boolean logAllMessages) {
		super(callbackObject);
		this.logAllMessages = logAllMessages;
		try {
			AppServer appServer = AppServer.getInstance();
			systemUserID = session.getSysUserProfile().getID();
			// A null session or a missing business unit ends in the catch below, leaving both IDs
			// at -1.
			AbsLogProcessJob job = appServer.createAbsLogProcessJobObject(dialogCode, session.getCurrentBusinessUnit().getPlant().getID(), session.getWorkstation().getID(), systemUserID);
			absLogProcessJobID = job.getID();
			AbsLogProcessJobPart part = new AbsLogProcessJobPart();
			part.setAbsLogProcessJob(job);
			part.setProcessName(processName);
			// If only the part fails, the job ID is set and the part ID stays -1: no lines are
			// written, but endProcess still stamps the job.
			absLogProcessJobPartID = appServer.createAbsLogProcessJobPart(part, systemUserID).getID();
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Process log of " + processName + " could not be created");
		}
	}

	@Override
	public void setMessage(String message) {
		super.setMessage(message);
		if (logAllMessages)
			writeToDB(message, PRIORITY_MESSAGE);
	}

	@Override
	public void setErrorMessage(String message) {
		super.setErrorMessage(message);
		writeToDB(message, PRIORITY_ERROR);
	}

	@Override
	public void setWarningMessage(String message) {
		super.setWarningMessage(message);
		writeToDB(message, PRIORITY_WARNING);
	}

	@Override
	public void setCancelledMessage(String message) {
		super.setCancelledMessage(message);
		writeToDB(message, PRIORITY_WARNING);
	}

	@Override
	public void endProcess(Session session) {
		super.endProcess(session);
		// This call has no catch of its own, so an exception from it reaches the caller.
		if (absLogProcessJobID > 0)
			AppServer.getInstance().updateAbsLogProcessJobForEndTimestamp(absLogProcessJobID);
	}

	private void writeToDB(String message, int priority) {
		// Blank messages are not written to the database, though the parent has still passed them
		// on.
		if (absLogProcessJobPartID <= 0 || message == null || message.trim().length() == 0)
			return;
		try {
			AppServer.getInstance().writeAbsProcessLogLineToDB(absLogProcessJobPartID, message, priority, systemUserID);
		}
		catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Process log line could not be written");
		}
	}
}
