/*
 * Static, process-wide fault reporting. Every fault first goes through handleWithLogOnly, which
 * writes it to a MessageQueueThread log and to log4j. handleWithDialog then builds the text the
 * user reads and passes it to show, which uses the program's IABSDialogError or a JOptionPane on
 * the Swing event thread. The setters write shared static fields that every later call reads, so
 * they belong before the first report; otherwise the log opens under the default name in the
 * current folder.
 */
package obvatia.util;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WarningException;

/**
 * The exception handler of the client programs (client, stations, report server): writes
 * faults and messages to the error log of the program (set by setLogFileName) and shows faults
 * to the user, in the error dialog of the program when it has one (setDialogError), else in a
 * message box over the parent frame.
 */
public class ExceptionHandler extends ExceptionHandlerBase {

	private static final Logger log = Logger.getLogger(ExceptionHandler.class);

	/**
	 * getErrorLog creates it on first use and setLogFileName replaces it; both are synchronized,
	 * so only one queue is made at a time.
	 */
	private static MessageQueueThread errorLog;
	private static String logFolder = "";
	private static String logName = "ClientErrorLog";
	private static Component parentFrame;
	private static IABSDialogError dialogError;
	private static String userName;
	private static boolean debugPrint = false;

	private ExceptionHandler() {
	}

	/** Opens the error log folder + name + ".log" (a log opened before is closed). */
	public static synchronized void setLogFileName(String folder, String name) {
		// The previous queue gets done() before it is replaced; lines added afterwards go only to
		// the new one.
		if (errorLog != null)
			errorLog.done();
		logFolder = folder == null ? "" : folder;
		logName = name;
		// An empty folder stands for the current folder, and "." is passed because mkdirs on an
		// empty path makes nothing.
		new File(logFolder.length() == 0 ? "." : logFolder).mkdirs();
		errorLog = new MessageQueueThread(logFolder, logName);
	}

	/** The error log; opened in the current folder when setLogFileName was not called. */
	public static synchronized MessageQueueThread getErrorLog() {
		if (errorLog == null)
			errorLog = new MessageQueueThread(logFolder, logName);
		return errorLog;
	}

	/** Sends System.out and System.err to folder + name + ".log". */
	public static void redirectConsoleOutput(String folder, String name) {
		try {
			String file = getFileName(folder, name);
			// getAbsoluteFile is needed because a bare file name has no parent, and getParentFile
			// would return null.
			new File(file).getAbsoluteFile().getParentFile().mkdirs();
			// Appending keeps earlier output and autoflush writes each println at once; out and
			// err share this stream, so their lines mix in one file.
			PrintStream ps = new PrintStream(new FileOutputStream(file, true), true);
			System.setOut(ps);
			System.setErr(ps);
		}
		catch (IOException e) {
			// On failure the console streams stay as they were and the fault goes only to the log.
			handleWithLogOnly(e, "Console output could not be redirected");
		}
	}

	/** The frame the dialogs open over. */
	public static void setParentFrame(Component parent) {
		parentFrame = parent;
	}

	/** The error dialog of the program, used instead of a message box. */
	public static void setDialogError(IABSDialogError dlg) {
		dialogError = dlg;
	}

	/** The user written into each log line. */
	public static void setUserName(String name) {
		userName = name;
	}

	/** "Y", "YES", "TRUE" or "1" writes every log line to the console too. */
	public static void setDebugPrint(String printDebug) {
		// Case and outer blanks are ignored: " yes " turns it on, while "2" or null turns it off.
		debugPrint = printDebug != null && (printDebug.trim().equalsIgnoreCase("Y") || printDebug.trim().equalsIgnoreCase("YES") || printDebug.trim().equalsIgnoreCase("TRUE") || printDebug.trim().equals("1"));
	}

	// ------------------------------------------------------------------ messages

	public static void addToLog(String message) {
		String text = userName == null ? message : "[" + userName + "] " + message;
		getErrorLog().add(text);
		// The console echo comes from this flag or from the base class's debug working mode.
		if (debugPrint || isDebugWorkingMode())
			System.out.println(ABSUtil.getDateTime() + " " + text);
		log.info(text);
	}

	/** Writes the message to the log only, for messages no dialog is to show. */
	public static void addToLogNoDialogMessage(String message) {
		addToLog(message);
	}

	// ------------------------------------------------------------------ faults

	/** Logs the fault and shows it to the user. */
	public static void handle(Throwable thr) {
		handleWithDialog(thr, "");
	}

	/** Logs the fault with the title and shows it to the user. */
	public static void handle(Throwable thr, String title) {
		handleWithDialog(thr, title);
	}

	/** Logs the fault with the title; with showDialog it is shown to the user too. */
	public static void handle(Throwable thr, String title, boolean showDialog) {
		if (showDialog)
			handleWithDialog(thr, title);
		else
			handleWithLogOnly(thr, title);
	}

	/** Logs the fault and shows it over the given component. */
	public static void handleException(Throwable thr, Component parent) {
		handleWithDialog(thr, "", parent);
	}

	/** Writes the fault to the error log without showing it. */
	public static void handleWithLogOnly(Throwable thr, String title) {
		StringBuilder sb = new StringBuilder();
		if (userName != null)
			sb.append('[').append(userName).append("] ");
		// Example: user u1 and title " Save " give the prefix "[u1] Save: ", which comes before
		// the fault's message.
		if (title != null && title.trim().length() > 0)
			sb.append(title.trim()).append(": ");
		// Only a ServerArchipelException brings details, its original message, into the log entry.
		String details = thr instanceof ServerArchipelException ? ((ServerArchipelException) thr).getOriginalMessage() : null;
		getErrorLog().add(sb.toString(), getMessageOf(thr), details, thr);
		if (debugPrint || isDebugWorkingMode())
			thr.printStackTrace();
		log.error(sb.toString() + getMessageOf(thr), thr);
	}

	/** Shows a message to the user and writes it to the log. */
	public static void handleWithDialog(String message) {
		addToLog(message);
		show(parentFrame, message, null, "Error", JOptionPane.ERROR_MESSAGE);
	}

	/** Logs the fault and shows it over the parent frame of the program. */
	public static void handleWithDialog(Throwable thr, String title) {
		handleWithDialog(thr, title, parentFrame);
	}

	/** Logs the fault and shows it over parent; a WarningException shows as a warning with its title. */
	public static void handleWithDialog(Throwable thr, String title, Component parent) {
		// Logging happens first, so the fault is recorded even when show returns early without a
		// display.
		handleWithLogOnly(thr, title);
		// the caller's text is the message the user reads, the fault's own message (if any, and other) below it
		String own = thr == null ? null : thr.getMessage();
		// Example: title "Save failed" with message "Disk full" gives both on two lines; an empty
		// message or one equal to the title gives just the title; no title gives
		// getMessageOf(thr).
		String msg = title == null || title.trim().length() == 0 ? getMessageOf(thr)
				: own == null || own.trim().length() == 0 || own.trim().equals(title.trim()) ? title : title + "\n" + own;
		String details = null;
		String caption = title == null || title.trim().length() == 0 ? "Error" : title;
		int type = JOptionPane.ERROR_MESSAGE;
		// A warning carries no details, and its original message, when not empty, replaces the
		// caption.
		if (thr instanceof WarningException) {
			type = JOptionPane.WARNING_MESSAGE;
			String t = ((WarningException) thr).getOriginalMessage();
			if (t != null && t.length() > 0)
				caption = t;
		}
		else if (thr instanceof ServerArchipelException) {
			details = ((ServerArchipelException) thr).getOriginalMessage();
		}
		show(parent, msg, details, caption, type);
	}

	private static void show(final Component parent, final String message, final String details, final String caption, final int type) {
		if (GraphicsEnvironment.isHeadless())
			return;
		Runnable r = new Runnable() {
			public void run() {
				// Once a program dialog is set, it takes every message and the caption and type
				// are not used.
				if (dialogError != null) {
					dialogError.showError(parent, message, details);
					return;
				}
				// The message box shows details only in debug working mode; otherwise the user
				// sees just the message.
				String text = details == null || details.trim().length() == 0 || !isDebugWorkingMode() ? message : message + "\n\n" + details;
				JOptionPane.showMessageDialog(parent, text, caption, type);
			}
		};
		// Swing components are to be touched on the event thread; from any other thread the dialog
		// is queued and the caller returns without waiting.
		if (SwingUtilities.isEventDispatchThread())
			r.run();
		else
			SwingUtilities.invokeLater(r);
	}
}
