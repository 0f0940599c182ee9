/*
 * Moves garment data between a plant and an Indaut system through plain text files whose folders
 * come from the plant settings INDAUTEXPORTDIR and INDAUTIMPORTDIR. exportIndaut streams the
 * plant's items into one new timestamped file through the pdUniqueItem data access. importIndaut
 * walks every unprocessed file, looks up each line's ID code through the same data access and out
 * scans the item with ScanProcesses. Both runs report to a ScheduledProcessLogFile built by
 * openLog from the plant process and end it on every exit path. The session, transaction and plant
 * process given at construction are shared by all calls, and importIndaut commits or rolls back
 * that transaction once per file.
 */
package obvatia.bl.garment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.ScanProcesses;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemFixedInfo;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The interface with the Indaut garment system of a plant. The export writes the plant's unique
 * items, one line each (getLineFromUniqueItem), into a file Indaut_<timestamp>.txt in the
 * plant's INDAUTEXPORTDIR. The import reads the files in the plant's INDAUTIMPORTDIR: every line
 * names (first field) an item that Indaut handed out, which is out scanned; a file read is
 * renamed to <name>.done.
 */
public class InterfaceIndaut extends MethodObject {

	/**
	 * Field separator of both export and import lines; text() replaces it inside values, so a
	 * value never splits into two fields.
	 */
	private static final String SEPARATOR = ";";
	/**
	 * Shared static formatters: SimpleDateFormat is not thread-safe, which is why date() and
	 * timestamp() below are static synchronized and so take one lock on the class.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
	private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss");

	private final Session session;
	private final transient Transaction trans;
	private final PlantProcess plantProcess;

	private transient IPDUniqueItem pdUniqueItem;

	public InterfaceIndaut(Session session, Transaction trans, PlantProcess plantProcess) {
		super();
		this.session = session;
		this.trans = trans;
		this.plantProcess = plantProcess;
	}

	/**
	 * The item lines come from getUniqueItemsForExportToIndaut writing straight to the stream, and
	 * the count it returns goes into the log.
	 */
	public void exportIndaut() throws ServerArchipelException {
		ScheduledProcessLogFile log = openLog();
		String exportDir = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "INDAUTEXPORTDIR");
		// A missing or blank setting is logged at level 3 and the run ends without creating a
		// file.
		if (exportDir == null || exportDir.trim().length() == 0) {
			log.addMessageLinePlusNewLine("System setting INDAUTEXPORTDIR is not set; nothing exported to Indaut", 3);
			log.end();
			return;
		}
		// The name carries the current time to the second in yyyyMMddHHmmss form, i.e. Indaut_
		// followed by 14 digits and .txt.
		File file = new File(exportDir.trim(), "Indaut_" + TIMESTAMP_FORMAT.format(new java.util.Date()) + ".txt");
		long count = 0;
		// try-with-resources closes the writer, flushing its buffer, before the success message is
		// logged; the file is written as UTF-8.
		try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			count = pdUniqueItem.getUniqueItemsForExportToIndaut(trans, plantProcess.getPlant().getID(), -1L, osw);
		} catch (Exception e) {
			log.addMessageLinePlusNewLine("File " + file.getPath() + " cannot be written: " + e.getMessage(), 3);
			log.end();
			ExceptionHandlerServer.handle(e);
			return;
		}
		log.addMessageLinePlusNewLine(count + " items exported to " + file.getPath());
		log.end();
	}

	/**
	 * Imports every file not yet marked done, in name order, each in its own unit of work on the
	 * shared transaction.
	 */
	public void importIndaut() throws ServerArchipelException {
		ScheduledProcessLogFile log = openLog();
		String importDir = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "INDAUTIMPORTDIR");
		// A missing or blank setting gives null, and listFiles also returns null when the folder
		// cannot be listed, so both end the run with the same message. The filter skips names
		// ending in .done in any letter case, e.g. A.DONE.
		File[] files = (importDir == null || importDir.trim().length() == 0) ? null
				: new File(importDir.trim()).listFiles((dir, name) -> !name.toLowerCase().endsWith(".done"));
		if (files == null || files.length == 0) {
			log.addMessageLinePlusNewLine("No Indaut files to import");
			log.end();
			return;
		}
		// Files are compared by path name, so files named by timestamp are handled oldest first.
		Arrays.sort(files);
		// One ScanProcesses instance serves all files and works on the constructor's transaction.
		ScanProcesses scanProcesses = new ScanProcesses(session, plantProcess, trans);
		for (File file : files) {
			int scanned = 0;
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					// Only the first field matters. Split with limit -1 always yields at least one
					// element, so ABC123;x;y gives ABC123, and an empty line gives the empty
					// string, which is then skipped.
					String idCode = line.split(SEPARATOR, -1)[0].trim();
					if (idCode.length() == 0)
						continue;
					UniqueItem uniqueItem = pdUniqueItem.getUniqueItemByIDCode(trans, plantProcess.getPlant().getID(), idCode);
					// An unknown code is logged at level 2 and the rest of the file goes on; it
					// does not count as scanned.
					if (uniqueItem == null) {
						log.addMessageLinePlusNewLine("Item " + idCode + " not found", 2);
						continue;
					}
					// Each item gets the current time as its scan time and the session's current
					// business unit.
					scanProcesses.processOutScan(trans, uniqueItem, null, true, true, session.getCurrentBusinessUnit(),
							new Timestamp(System.currentTimeMillis()), -1L, false, -1L, null, true, 0);
					scanned++;
				}
				// One commit per file after all its lines, so a file's out scans are stored
				// together.
				trans.commit();
			} catch (Exception e) {
				// Any exception rolls back every scan of this file, and continue skips the rename,
				// so the file stays in the next run's listing.
				trans.rollback();
				log.addMessageLinePlusNewLine("File " + file.getPath() + " not imported: " + e.getMessage(), 3);
				ExceptionHandlerServer.handleWithLogOnly(e, file.getPath());
				continue;
			}
			// Renaming to <name>.done is what keeps the file out of the next listing; it happens
			// only after the commit.
			file.renameTo(new File(file.getPath() + ".done"));
			log.addMessageLinePlusNewLine(scanned + " items out scanned from " + file.getPath());
		}
		log.end();
	}

	/**
	 * The export line of an item as getUniqueItemsForExportToIndaut loads it: ID code, customer
	 * number, wearer number, purchase, first and last issue dates, product and size codes, batch,
	 * customer owned (Y/N), last on stock date, washes this issue, washing process, repairs this
	 * issue and in total, washes and rewashes in total, quality grade, stay, status, last in scan
	 * and last scan, end of full rent, locker bank and locker, deposit stock location.
	 */
	public static String getLineFromUniqueItem(UniqueItemNonPool ui) {
		// Builds 26 fields joined by the separator with none after the last; a missing fixed info,
		// wearer employment or linked object leaves its field empty instead of failing.
		UniqueItemFixedInfo uif = ui.getUniqueItemFixedInfo();
		WearerEmployment we = ui.getWearerEmployment();
		StringBuilder sb = new StringBuilder();
		sb.append(text(ui.getPrimaryID())).append(SEPARATOR);
		// The residual value goes out as a whole number, truncated toward zero by the cast, e.g.
		// 12.9 becomes 12.
		sb.append((long) ui.getResidualValue()).append(SEPARATOR);
		// The wearer number is written only when both the wearer employment and its wearer exist.
		sb.append(we != null && we.getWearer() != null ? String.valueOf(we.getWearer().getWearerNumber()) : "").append(SEPARATOR);
		sb.append(date(uif == null ? null : uif.getPurchaseDate())).append(SEPARATOR);
		sb.append(date(uif == null ? null : uif.getFirstIssueDate())).append(SEPARATOR);
		sb.append(date(uif == null ? null : uif.getLastIssueDate())).append(SEPARATOR);
		sb.append(text(ui.getProduct() == null ? null : ui.getProduct().getCode())).append(SEPARATOR);
		sb.append(text(ui.getSizeDefinition() == null ? null : ui.getSizeDefinition().getCode())).append(SEPARATOR);
		sb.append(text(ui.getBatchNumber())).append(SEPARATOR);
		// Customer owned is written as Y or N.
		sb.append(ui.isCustomerOwned() ? "Y" : "N").append(SEPARATOR);
		sb.append(date(uif == null ? null : uif.getLastOnStockDate())).append(SEPARATOR);
		sb.append(ui.getWashesThisIssue()).append(SEPARATOR);
		// This field holds the secondary ID, passed through text() like the other strings.
		sb.append(text(ui.getSecondaryID())).append(SEPARATOR);
		sb.append(ui.getRepairsThisIssue()).append(SEPARATOR);
		sb.append(ui.getRepairsTotal()).append(SEPARATOR);
		sb.append(ui.getWashesTotal()).append(SEPARATOR);
		sb.append(ui.getRewashTotal()).append(SEPARATOR);
		sb.append(text(uif == null || uif.getQualityGrade() == null ? null : uif.getQualityGrade().getCode())).append(SEPARATOR);
		sb.append(ui.getStay() == null ? "" : String.valueOf(ui.getStay().getStayNr())).append(SEPARATOR);
		sb.append(text(ui.getStatus() == null ? null : ui.getStatus().getCode())).append(SEPARATOR);
		// Scan times use yyyyMMddHHmmss, while the other dates use yyyyMMdd.
		sb.append(timestamp(ui.getLastInScanDate())).append(SEPARATOR);
		sb.append(timestamp(ui.getLastScanDate())).append(SEPARATOR);
		sb.append(date(uif == null ? null : uif.getEndDateFullRent())).append(SEPARATOR);
		// Locker bank and locker number come from the wearer employment's locker and stay empty
		// when either is missing.
		sb.append(text(we == null || we.getLocker() == null ? null : we.getLocker().getBank())).append(SEPARATOR);
		sb.append(text(we == null || we.getLocker() == null ? null : we.getLocker().getLocker())).append(SEPARATOR);
		sb.append(text(ui.getDepositStockLocation()));
		return sb.toString();
	}

	/**
	 * Builds the run's log from the process's log file name, the last run time as text, the log
	 * process job ID (-1 when there is none) and the plant's log destination setting; each public
	 * method opens its own.
	 */
	private ScheduledProcessLogFile openLog() throws ServerArchipelException {
		return new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(), ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0,
				plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
	}

	/**
	 * Fits a value into one field of one line: null becomes empty, a semicolon becomes a comma,
	 * and CR or LF become spaces, e.g. A;B, a line break and C becomes A,B C.
	 */
	private static String text(String value) {
		return value == null ? "" : value.replace(SEPARATOR, ",").replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * Null gives an empty field; synchronized because the formatter is shared.
	 */
	private static synchronized String date(java.util.Date date) {
		return date == null ? "" : DATE_FORMAT.format(date);
	}

	private static synchronized String timestamp(java.util.Date timestamp) {
		return timestamp == null ? "" : TIMESTAMP_FORMAT.format(timestamp);
	}
}
