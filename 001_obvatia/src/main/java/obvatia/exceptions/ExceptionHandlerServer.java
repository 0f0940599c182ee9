/*
 * Handles logging and fault translation on the server. Messages go through addToLog or
 * addToLogOnly, which add a level prefix and write to the shared error log queue and log4j, and
 * addToLog also prints to the console. Every handle overload turns the fault into a
 * ServerArchipelException with translate and writes it to the log with the user, title and
 * message. Most overloads then throw it, while handle(Exception, boolean, Session) only logs when
 * asked, and logOnly or throwException can stop the throw. One error log, created lazily, serves
 * all callers.
 */
package obvatia.exceptions;

import java.awt.Component;
import java.sql.SQLException;
import java.util.Locale;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.AbsLogProcessJobPart;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.util.ABSFolders;
import obvatia.util.ABSUtil;
import obvatia.util.MessageQueueThread;

/**
 * The exception handler of the application server: writes faults and messages to the server
 * error log (ServerErrorLog.log in the log folder, and log4j), and turns any fault into the
 * ServerArchipelException that the remote callers get; database faults become the exception
 * class of their Oracle error code.
 */
public class ExceptionHandlerServer extends ExceptionHandlerBase {

	private static final Logger log = Logger.getLogger(ExceptionHandlerServer.class);

	// Oracle error codes (SQLException.getErrorCode())
	public static final int DUP_VAL_ON_INDEX = 1;
	/**
	 * The private codes are matched only in translate within this class.
	 */
	private static final int RESOURCE_BUSY = 54;
	public static final int DEADLOCK_DETECTED = 60;
	public static final int INVALID_USERNAME_OR_PASSWORD = 1017;
	public static final int INSUFFICIENT_PRIVILEGES = 1031;
	public static final int NO_DATA_FOUND = 1403;
	public static final int TOO_MANY_ROWS = 1422;
	public static final int INVALID_NUMBER = 1722;
	public static final int SEQ_NOT_FOUND = 2289;
	private static final int PARENT_KEY_NOT_FOUND = 2291;
	private static final int CHILD_RECORD_FOUND = 2292;
	public static final int CONNECTION_AS_SYS_SHOULD_BE_AS_SYSDBA = 28009;
	public static final int EXHAUSTED_RESULTSET = 17011;
	/** A duplicate primary key as the database stand-in (H2) reports it; Oracle reports it as DUP_VAL_ON_INDEX. */
	public static final int PRIMARY_KEY_VIOLATED = 23505;

	/**
	 * Base name of the log file; MessageQueueThread receives it together with the log folder.
	 */
	private static final String ERROR_LOG_NAME = "ServerErrorLog";

	/**
	 * Shared by all callers; it is created once, under the class lock, in getErrorLog and is then
	 * only read.
	 */
	private static MessageQueueThread errorLog;

	private ExceptionHandlerServer() {
	}

	/** The server error log, opened in the log folder on first use. */
	public static synchronized MessageQueueThread getErrorLog() {
		// Because the method is synchronized, the null check and the creation happen together, so
		// concurrent first calls create a single queue.
		if (errorLog == null)
			errorLog = new MessageQueueThread(ABSFolders.getInstance().getLogFolder(), ERROR_LOG_NAME);
		return errorLog;
	}

	// ------------------------------------------------------------------ messages

	/** Writes the message to the error log and to the console. */
	public static void addToLog(String message) {
		addToLog(message, 1);
	}

	/** Writes the message with the current time (or, with withTime false, as it is) to the error log and to the console. */
	public static void addToLog(String message, boolean withTime) {
		// Unlike the level overload, the text goes to the error log and log4j without a prefix,
		// and the time is added only to the console line.
		getErrorLog().add(message);
		System.out.println(withTime ? ABSUtil.getDateTime() + " " + message : message);
		log.info(message);
	}

	/** Writes the message of the given level (1 info, 2 warning, 3 error) to the error log and to the console. */
	public static void addToLog(String message, int level) {
		// Levels other than 2 and 3, including 0 and negatives, get no prefix. For example, level
		// 2 with "disk low" gives "WARNING: disk low".
		String text = levelPrefix(level) + message;
		getErrorLog().add(text);
		System.out.println(ABSUtil.getDateTime() + " " + text);
		writeToLog4j(text, level);
	}

	/** Writes the message to the error log only. */
	public static void addToLogOnly(String message) {
		addToLogOnly(message, 1);
	}

	/** Writes the message of the given level (1 info, 2 warning, 3 error) to the error log only. */
	public static void addToLogOnly(String message, int level) {
		String text = levelPrefix(level) + message;
		getErrorLog().add(text);
		writeToLog4j(text, level);
	}

	private static String levelPrefix(int level) {
		switch (level) {
		case 2:
			return "WARNING: ";
		case 3:
			return "ERROR: ";
		default:
			return "";
		}
	}

	private static void writeToLog4j(String text, int level) {
		// Any level of 3 or more logs as an error, so 4 logs like 3, while 1, 0 and negatives log
		// as info.
		if (level >= 3)
			log.error(text);
		else if (level == 2)
			log.warn(text);
		else
			log.info(text);
	}

	/** Logs the text with the time and the memory in use; with runGC the garbage collector runs first. */
	public static void displayTimeAndMemory(boolean runGC, String text) {
		if (runGC)
			ABSUtil._runGC();
		Runtime rt = Runtime.getRuntime();
		// Integer division by 1024*1024 truncates: a maxMemory of 1610612736 bytes shows as 1536
		// MB, and 1.9 MB shows as 1.
		addToLog(text + ABSUtil.getCurrentDateTimeToString() + " used memory " + ABSUtil.usedMemory() / (1024L * 1024L) + " MB of " + rt.maxMemory() / (1024L * 1024L) + " MB");
	}

	/**
	 * Writes a message of the given priority to the process log of the database (a job, a part
	 * and the message line), for the user of the session. Without a part a new job of the session's
	 * plant and workstation is made for the message, named after processName. Faults are only logged.
	 */
	public static void writeMessageToDatabase(int priority, Session session, String userName, String message, String processName, AbsLogProcessJob absLogProcessJob, AbsLogProcessJobPart absLogProcessJobPart) {
		// The message is written locally first, so it is kept even if the database write below
		// fails.
		addToLogOnly((userName == null ? "" : userName + ": ") + message, priority);
		try {
			AppServer appServer = AppServer.getInstance();
			// The user ID comes from the session, so session must be non-null and logged on; a
			// failure here is caught below and only logged.
			long userID = session.getSysUserProfile().getID();
			AbsLogProcessJobPart part = absLogProcessJobPart;
			// A given part is reused as it is. Only without one are a part and, if needed, a job
			// created, so passing the same part groups many messages together.
			if (part == null) {
				AbsLogProcessJob job = absLogProcessJob;
				if (job == null)
					job = appServer.createAbsLogProcessJobObject(processName == null ? "ServerMessage" : processName, session.getCurrentBusinessUnit().getPlant().getID(), session.getWorkstation().getID(), userID);
				part = new AbsLogProcessJobPart();
				part.setAbsLogProcessJob(job);
				part.setProcessName(processName == null ? "Server message" : processName);
				// Uses the part returned by createAbsLogProcessJobPart, whose ID the line write
				// below takes.
				part = appServer.createAbsLogProcessJobPart(part, userID);
			}
			appServer.writeAbsProcessLogLineToDB(part.getID(), (userName == null ? "" : userName + ": ") + message, priority, userID);
		}
		catch (Exception ex) {
			// Uses handleWithLogOnly rather than handle, so a failed database write reaches the
			// caller as no ServerArchipelException.
			handleWithLogOnly(ex, "Message could not be written to the database: " + message);
		}
	}

	// ------------------------------------------------------------------ faults

	/** Logs the fault and throws it as a ServerArchipelException (see translate). */
	public static void handle(Exception ex) throws ServerArchipelException {
		// With null title, session and locale this reaches the seven-argument handle with logOnly
		// false and throwException true, so it ends by throwing.
		handle(ex, null, null, null);
	}

	/** Throws the fault as a ServerArchipelException (see translate); with log it is written to the error log first. */
	public static void handle(Exception ex, boolean log, Session session) throws ServerArchipelException {
		// Unlike the seven-argument handle, this logs NoDataFoundException and
		// ExhaustedResultSetException too when log is true, and it always throws.
		if (log)
			log(ex, null, null, session);
		throw translate(ex);
	}

	/** As handle(ex), with a title written before the message; the session names the user in the log. */
	public static void handle(Throwable ex, String title, Session session) throws ServerArchipelException {
		handle(ex, title, session, null);
	}

	/** As handle(ex), with a title written before the message; the session names the user in the log. */
	public static void handle(Throwable ex, String title, Session session, Locale locale) throws ServerArchipelException {
		handle(ex, title, null, false, true, session, locale);
	}

	/**
	 * Logs the fault with title and message; unless logOnly, and when throwException, throws it
	 * as a ServerArchipelException (a ServerArchipelException as it is, a database fault as the
	 * exception of its error code, any other fault with its message).
	 */
	public static void handle(Throwable ex, String title, String message, boolean logOnly, boolean throwException, Session session, Locale locale) throws ServerArchipelException {
		// The fault is translated before logging, so the class of the result decides whether it is
		// logged. A SQLException with code 1403 becomes NoDataFoundException and is skipped
		// outside debug mode.
		ServerArchipelException sae = translate(ex);
		// a missing row (of a load, or of a look-up such as getIDByCode) is a normal answer, not a fault worth a stack trace
		if (!(sae instanceof NoDataFoundException || sae instanceof ExhaustedResultSetException) || isDebugWorkingMode())
			log(ex, title, message, session);
		// Either logOnly true or throwException false stops the throw, and the fault is then only
		// logged.
		if (!logOnly && throwException)
			throw sae;
	}

	/** Writes the fault to the error log and never throws. */
	public static void handleWithLogOnly(Throwable thr, String title) {
		log(thr, title, null, null);
	}

	/** Writes the fault to the error log and shows its message in a dialog over parent. */
	public static void handleWithDialog(Component parent, Exception ex, String title) {
		log(ex, title, null, null);
		String msg = getMessageOf(ex);
		// The original message, such as the driver's text, appears on a second line under the main
		// message.
		if (ex instanceof ServerArchipelException && ((ServerArchipelException) ex).getOriginalMessage() != null)
			msg += "\n" + ((ServerArchipelException) ex).getOriginalMessage();
		// Without a display the dialog is skipped, but the fault has already been logged above.
		if (!java.awt.GraphicsEnvironment.isHeadless())
			JOptionPane.showMessageDialog(parent, msg, title == null || title.trim().length() == 0 ? "Error" : title, JOptionPane.ERROR_MESSAGE);
	}

	private static void log(Throwable thr, String title, String message, Session session) {
		StringBuilder sb = new StringBuilder();
		// The user name is added when the session can supply it. A RuntimeException from the
		// profile is swallowed, so logging carries on without the name.
		if (session != null) {
			try {
				sb.append('[').append(session.getSysUserProfile().getName()).append("] ");
			}
			catch (RuntimeException e) {
				// the session may not be logged on yet
			}
		}
		// A blank title or message is left out. Title " Save " and message "order 5" give the
		// prefix "Save: order 5 ".
		if (title != null && title.trim().length() > 0)
			sb.append(title.trim()).append(": ");
		if (message != null && message.trim().length() > 0)
			sb.append(message.trim()).append(' ');
		// Only a ServerArchipelException carries an original message; other faults pass null
		// details.
		String details = thr instanceof ServerArchipelException ? ((ServerArchipelException) thr).getOriginalMessage() : null;
		getErrorLog().add(sb.toString(), getMessageOf(thr), details, thr);
		log.error(sb.toString() + getMessageOf(thr), thr);
	}

	/** The fault as the ServerArchipelException the callers of the server get. */
	private static ServerArchipelException translate(Throwable thr) {
		// A fault that is already translated passes through unchanged, so translating twice
		// returns the same object.
		if (thr instanceof ServerArchipelException)
			return (ServerArchipelException) thr;
		if (thr instanceof SQLException) {
			SQLException sqle = (SQLException) thr;
			String original = sqle.getMessage();
			// A blank driver message is replaced, so code 2289 with empty text gives "Database
			// error 2289", while original keeps the raw text.
			String msg = original == null || original.trim().length() == 0 ? "Database error " + sqle.getErrorCode() : original;
			switch (sqle.getErrorCode()) {
			case NO_DATA_FOUND:
				return new NoDataFoundException(msg, original);
			// Both duplicate-key codes reach callers as the same UniqueConstrainedException.
			case DUP_VAL_ON_INDEX:
			case PRIMARY_KEY_VIOLATED:
				return new UniqueConstrainedException(msg, original);
			case PARENT_KEY_NOT_FOUND:
			case CHILD_RECORD_FOUND:
				return new IntegrityConstraintException(msg, original);
			case DEADLOCK_DETECTED:
				return new DeadlockException(msg, original);
			case RESOURCE_BUSY:
				return new ResourceBusyException(msg, original);
			case SEQ_NOT_FOUND:
				return new SequenceNotFound(msg, original);
			case EXHAUSTED_RESULTSET:
				return new ExhaustedResultSetException(msg, original);
			// Codes not listed here, INVALID_NUMBER and TOO_MANY_ROWS among them, become a plain
			// ServerArchipelException.
			default:
				return new ServerArchipelException(msg, original);
			}
		}
		// A fault from outside the database keeps its stack trace as the original message, so the
		// trace travels with the exception as text.
		return new ServerArchipelException(getMessageOf(thr), getStackTrace(thr));
	}
}
