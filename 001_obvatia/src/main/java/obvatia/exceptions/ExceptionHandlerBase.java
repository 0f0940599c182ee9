/*
 * Static helpers shared by the exception handlers: a working-mode switch for the whole process,
 * plus formatting of log file names, stack traces and fault messages. The protected constructor
 * means only subclasses create it.
 */
package obvatia.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * What the exception handlers of the server (ExceptionHandlerServer) and of the client
 * programs (obvatia.util.ExceptionHandler) share: the working mode and the naming of log files.
 */
public class ExceptionHandlerBase {

	/** 1 = normal, 0 = debug. */
	private static volatile int workingMode = 1;

	protected ExceptionHandlerBase() {
	}

	/** Sets the working mode: 1 normal, 0 debug. */
	public static void setWorkingMode(int mode) {
		workingMode = mode;
	}

	public static boolean isDebugWorkingMode() {
		return workingMode == 0;
	}

	/** The log file of the given name in folder: folder + name + ".log". */
	public static String getFileName(String folder, String name) {
		// No separator is added: folder "logs/" and name "Server" give "logs/Server.log", and a
		// null folder gives "Server.log".
		return (folder == null ? "" : folder) + name + ".log";
	}

	/** The stack trace of the fault as text. */
	protected static String getStackTrace(Throwable thr) {
		if (thr == null)
			return "";
		StringWriter sw = new StringWriter();
		thr.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** The message of the fault, its class name when it has none. */
	protected static String getMessageOf(Throwable thr) {
		if (thr == null)
			return "";
		String msg = thr.getMessage();
		// A blank message counts as none, so a NullPointerException without text is reported as
		// "java.lang.NullPointerException".
		return msg == null || msg.trim().length() == 0 ? thr.getClass().getName() : msg;
	}
}
