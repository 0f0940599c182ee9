/*
 * Writes the log of a scheduled process to a text file, to database log lines, or to both, as
 * chosen by the log destination value. The constructor builds a file name, opens an appending
 * writer when the destination includes the file, and creates a job part record when it includes
 * the database and a job ID above zero is given. Each added message is kept in memory, written and
 * flushed to the file, sent to the database part and logged at debug level. Callers construct the
 * log, add lines, then call end to close the file.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;

import org.apache.log4j.Logger;

/**
 * The log of a scheduled process. Following the plant's LOGDESTINATION setting the lines go to the
 * database (0, as lines of a part of the process's job log), to an ASCII file (1) or to both (2).
 * The file is named from the process, the time stamp and the suffix, in the given folder or in the
 * server's "log" folder (and there in the sub folder, when one is given).
 */
public class ScheduledProcessLogFile implements IScheduledProcessLogFile, Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(ScheduledProcessLogFile.class);

	/**
	 * Any destination value other than these three makes both writesToFile and writesToDatabase
	 * false, so messages reach only the in-memory text and the debug log.
	 */
	public static final int LOG_DESTINATION_DATABASE = 0;
	public static final int LOG_DESTINATION_FILE = 1;
	public static final int LOG_DESTINATION_DATABASE_AND_FILE = 2;

	/**
	 * Used when no folder is given; as a relative path it resolves against the process's working
	 * directory.
	 */
	private static final String LOG_FOLDER = "log";

	private final String logFileName;
	private final int type;
	private final long absLogProcessJobID;
	private final int settingLogDestination;
	/**
	 * Stays -1 unless the constructor created a database part, and addMessageLine writes database
	 * lines only when it is above zero.
	 */
	private long absLogProcessJobPartID = -1;
	/**
	 * Transient, so a deserialized copy has no writer and its messages skip the file.
	 */
	private transient BufferedWriter writer;
	/**
	 * Gets every non-null message, including those kept out of the database.
	 */
	private final StringBuilder text = new StringBuilder();

	public ScheduledProcessLogFile(String name, String timestamp, String suffix, int type) throws ServerArchipelException {
		this(name, timestamp, suffix, type, -1L, LOG_DESTINATION_FILE, null);
	}

	public ScheduledProcessLogFile(String name, String timestamp, String suffix, int type, int settingLogDestination) throws ServerArchipelException {
		this(name, timestamp, suffix, type, -1L, settingLogDestination, null);
	}

	public ScheduledProcessLogFile(String name, String timestamp, long absLogProcessJobID, int settingLogDestination) throws ServerArchipelException {
		this(name, timestamp, null, 0, absLogProcessJobID, settingLogDestination, null);
	}

	public ScheduledProcessLogFile(String name, String timestamp, long absLogProcessJobID, int settingLogDestination, String folder) throws ServerArchipelException {
		this(name, timestamp, null, 0, absLogProcessJobID, settingLogDestination, folder);
	}

	public ScheduledProcessLogFile(String name, String timestamp, String suffix, int type, long absLogProcessJobID, int settingLogDestination) throws ServerArchipelException {
		this(name, timestamp, suffix, type, absLogProcessJobID, settingLogDestination, null);
	}

	public ScheduledProcessLogFile(String name, String timestamp, String suffix, int type, long absLogProcessJobID,
			int settingLogDestination, String folder, String subFolder) throws ServerArchipelException {
		// With a sub folder, it is placed under the folder, or under log when the folder is null;
		// for example a null folder and sub folder imp give log/imp with the platform separator.
		// Without a sub folder the folder is used as given.
		this(name, timestamp, suffix, type, absLogProcessJobID, settingLogDestination,
				subFolder == null ? folder : new File(folder == null ? LOG_FOLDER : folder, subFolder).getPath(), ".log", true);
	}

	public ScheduledProcessLogFile(String name, String timestamp, String suffix, int type, long absLogProcessJobID,
			int settingLogDestination, String folder) throws ServerArchipelException {
		this(name, timestamp, suffix, type, absLogProcessJobID, settingLogDestination, folder, ".log", true);
	}

	private ScheduledProcessLogFile(String name, String timestamp, String suffix, int type, long absLogProcessJobID,
			int settingLogDestination, String folder, String extension, boolean open) throws ServerArchipelException {
		this.type = type;
		this.absLogProcessJobID = absLogProcessJobID;
		this.settingLogDestination = settingLogDestination;
		// Null name, time stamp or suffix count as empty; for example name Price run, time stamp
		// 12:30 and suffix _a give Price_run12_30_a before the extension.
		String fileName = (name == null ? "" : name) + (timestamp == null ? "" : timestamp) + (suffix == null ? "" : suffix);
		// Backslash, slash, colon, star, question mark, double quote, angle brackets, bar and
		// space become underscores; the extension is appended after the replacement, so it is
		// never altered.
		fileName = fileName.replaceAll("[\\\\/:*?\"<>| ]", "_") + (extension == null ? "" : extension);
		// A null or blank folder falls back to the log folder.
		File dir = new File(folder == null || folder.trim().length() == 0 ? LOG_FOLDER : folder);
		this.logFileName = new File(dir, fileName).getPath();
		// Failing to open the file is only logged; the writer then stays null and later messages
		// skip the file.
		if (writesToFile()) {
			try {
				// The result of mkdirs is not checked; a folder that cannot be made surfaces as
				// the IOException from FileWriter.
				dir.mkdirs();
				// Opens in append mode, so a second log with the same name adds to the existing
				// file.
				writer = new BufferedWriter(new FileWriter(logFileName, true));
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Cannot open the log file " + logFileName);
			}
		}
		// A job ID of zero or below, such as the -1 the shorter constructors pass, skips the
		// database part even when the destination includes the database.
		if (writesToDatabase() && absLogProcessJobID > 0) {
			try {
				AbsLogProcessJobPart part = new AbsLogProcessJobPart();
				part.setAbsLogProcessJob(new AbsLogProcessJob(absLogProcessJobID));
				part.setProcessName(name);
				absLogProcessJobPartID = AppServer.getInstance().createAbsLogProcessJobPart(part).getID();
			} catch (ServerArchipelException e) {
				// ServerArchipelException passes through unchanged; any other failure is wrapped
				// with the process name and the cause's message only.
				throw e;
			} catch (Exception e) {
				throw new ServerArchipelException("Cannot create the log part of " + name, e.getMessage());
			}
		}
	}

	/**
	 * The plant's LOGDESTINATION setting (0 database, 1 file, 2 both).
	 */
	public static int getSettingLogDestination(Plant plant) throws ServerArchipelException {
		return AppServer.getInstance().getIntSettingValue(plant, "LOGDESTINATION");
	}

	private boolean writesToFile() {
		return settingLogDestination == LOG_DESTINATION_FILE || settingLogDestination == LOG_DESTINATION_DATABASE_AND_FILE;
	}

	private boolean writesToDatabase() {
		return settingLogDestination == LOG_DESTINATION_DATABASE || settingLogDestination == LOG_DESTINATION_DATABASE_AND_FILE;
	}

	public String getLogFileName() {
		return logFileName;
	}

	public int getType() {
		return type;
	}

	public long getAbsLogProcessJobID() {
		return absLogProcessJobID;
	}

	public long getAbsLogProcessJobPartID() {
		return absLogProcessJobPartID;
	}

	/**
	 * Everything written so far.
	 */
	public String getText() {
		return text.toString();
	}

	public void addMessageLine(String message) throws ServerArchipelException {
		addMessageLine(message, -1, true);
	}

	public void addMessageLine(String message, int priority) throws ServerArchipelException {
		addMessageLine(message, priority, true);
	}

	/**
	 * Writes the message; toDatabase false keeps it out of the database log.
	 */
	public void addMessageLine(String message, int priority, boolean toDatabase) throws ServerArchipelException {
		// A null message is dropped before anything is recorded, so it reaches neither the text,
		// the file nor the database.
		if (message == null) {
			return;
		}
		text.append(message);
		if (writer != null) {
			try {
				writer.write(message);
				// Flushing after each message keeps the file current even if end is never called.
				writer.flush();
			} catch (IOException e) {
				// A write failure is only logged, and the database write below still runs.
				ExceptionHandlerServer.handleWithLogOnly(e, "Cannot write the log file " + logFileName);
			}
		}
		// A failing database write throws after the message is already in the text and the file.
		if (toDatabase && absLogProcessJobPartID > 0) {
			AppServer.getInstance().writeAbsProcessLogLineToDB(absLogProcessJobPartID, message, priority, -1);
		}
		if (logger.isDebugEnabled()) {
			logger.debug(message);
		}
	}

	public void addMessageLinePlusNewLine(String message) throws ServerArchipelException {
		addMessageLinePlusNewLine(message, -1);
	}

	public void addMessageLinePlusNewLine(String message, int priority) throws ServerArchipelException {
		// Appends the platform line separator, since addMessageLine adds none, then writes to all
		// destinations with the given priority.
		addMessageLine(message == null ? null : message + System.getProperty("line.separator"), priority, true);
	}

	/**
	 * Writes the message to the file alone.
	 */
	public void addMessageLineOnlyInASCIIfile(String message) throws ServerArchipelException {
		// Besides the file, the message still goes to the in-memory text and the debug log; only
		// the database is skipped.
		addMessageLine(message == null ? null : message + System.getProperty("line.separator"), -1, false);
	}

	public void addLine(String column1, String column2, String column3) throws ServerArchipelException {
		addColumns(new Object[] { column1, column2, column3 });
	}

	/**
	 * A line of the status quo log.
	 */
	public void addLineSQ(String column1, String column2, String column3) throws ServerArchipelException {
		addColumns(new Object[] { column1, column2, column3 });
	}

	public void addLine4(String column1, String column2, String column3, String column4, String column5, String column6,
			String column7, String column8, String column9) throws ServerArchipelException {
		addColumns(new Object[] { column1, column2, column3, column4, column5, column6, column7, column8, column9 });
	}

	/**
	 * A line of the price log.
	 */
	public void addLinePrice(String customer, String product, String size, String finishingMethod) throws ServerArchipelException {
		addColumns(new Object[] { customer, product, size, finishingMethod });
	}

	public void addLinePrice(String customer, String product, String size, String finishingMethod, double price, String remark)
			throws ServerArchipelException {
		addColumns(new Object[] { customer, product, size, finishingMethod, Double.valueOf(price), remark });
	}

	public void addLinePrice(String customer, String product, String size, String finishingMethod, double oldPrice, double newPrice)
			throws ServerArchipelException {
		addColumns(new Object[] { customer, product, size, finishingMethod, Double.valueOf(oldPrice), Double.valueOf(newPrice) });
	}

	public void addLinePrice(String customer, String product, String size, String finishingMethod, String column5, String column6,
			String column7, double price, String remark) throws ServerArchipelException {
		addColumns(new Object[] { customer, product, size, finishingMethod, column5, column6, column7, Double.valueOf(price), remark });
	}

	public void addLinePrice(String customer, String product, String size, String finishingMethod, String column5, String column6,
			String column7, double oldPrice, double newPrice) throws ServerArchipelException {
		addColumns(new Object[] { customer, product, size, finishingMethod, column5, column6, column7, Double.valueOf(oldPrice),
				Double.valueOf(newPrice) });
	}

	/**
	 * Joins the columns with tabs, turns nulls into empty columns and numbers into their
	 * String.valueOf text, then writes the line with a line separator to every destination at
	 * priority -1. For example customer A, a null product and price 3.0 give A, an empty column
	 * and 3.0, separated by tabs.
	 */
	private void addColumns(Object[] columns) throws ServerArchipelException {
		StringBuilder line = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			if (i > 0) {
				line.append('\t');
			}
			line.append(columns[i] == null ? "" : String.valueOf(columns[i]));
		}
		addMessageLinePlusNewLine(line.toString());
	}

	public void end() throws ServerArchipelException {
		end(true);
	}

	/**
	 * Closes the file; keepFile false deletes it (a log that got nothing worth keeping).
	 */
	public void end(boolean keepFile) throws ServerArchipelException {
		// Does nothing when no file was opened or end already ran, so keepFile false then deletes
		// nothing; the database part stays either way.
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "Cannot close the log file " + logFileName);
			}
			// Clearing the writer makes later messages skip the file and a second end do nothing.
			writer = null;
			if (!keepFile) {
				new File(logFileName).delete();
			}
		}
	}

}
