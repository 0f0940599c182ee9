/*
 * Turns text files of delivered quantities into packing notes. importDW picks the files and
 * commits or rolls back each one, importFile parses and groups its lines, getLine resolves one
 * line's keys with a single query, and createDeliveryNote builds and persists one note per group.
 * The Transaction passed in is shared by all files, so each file's work is settled before the next
 * starts. Plant settings come through the Session, and notes are written through pdPackingNote.
 */
package obvatia.dal.garment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.delivery.DeliveryNoteProcessing;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;

/**
 * The scheduled import of delivery notes (process 69): the files in the folder of the plant
 * setting DWIMPORTDIR written since the process's last run (every file on the first run) hold a
 * delivered quantity a line,
 * <pre>customer number;department number;distribution point number;delivery date (yyyyMMdd);product code;size code;finishing method code;quantity</pre>
 * The lines of a file for one distribution point and delivery date make one delivery note (status
 * PN/20), made as the delivery note processing makes them, with a line per product, size and
 * finishing method. The session's workstation lets every product onto the notes. A line that
 * cannot be matched is logged and skipped; each file is committed on its own.
 */
public class ImportDWProcess extends MethodObject {

	/**
	 * Fields are split with a limit of -1, so trailing empty fields are kept, and a line ending in
	 * a separator gets an empty last field that then fails to parse rather than going missing.
	 */
	private static final String SEPARATOR = ";";

	/**
	 * Placeholders 1 to 3 are the product, size and finishing method codes, bound first because
	 * their subselects sit in the select list; 4 to 6 are the customer, department and
	 * distribution point numbers. No row comes back when those three do not match together. A code
	 * with no match leaves its subselect null, which getLine reads as 0, and size and finishing
	 * method take the lowest id when a code is shared.
	 */
	private static final String SQL_KEYS = "select DP.DISTRIBUTIONPOINT_ID, DP.DISTRIBUTIONPOINTNUMBER, DP.DESCRIPTION, DP.DELIVERYPOINT_ID, "
			+ "C.CUSTOMER_ID, C.PLANTDEPARTMENT_ID, "
			+ "(select P.PRODUCT_ID from PRODUCT P where P.CODE = ?), "
			+ "(select min(SD.SIZEDEFINITION_ID) from SIZEDEFINITION SD where SD.CODE = ?), "
			+ "(select min(FM.FINISHINGMETHOD_ID) from FINISHINGMETHOD FM where FM.CODE = ?) "
			+ "from CUSTOMER C join DEPARTMENT D on D.CUSTOMER_ID = C.CUSTOMER_ID "
			+ "join DISTRIBUTIONPOINT DP on DP.DEPARTMENT_ID = D.DEPARTMENT_ID "
			+ "where C.CUSTOMERNUMBER = ? and D.DEPARTMENTNUMBER = ? and DP.DISTRIBUTIONPOINTNUMBER = ?";

	private final Session session;

	/**
	 * Used by createDeliveryNote to insert or update each finished note within the file's
	 * transaction.
	 */
	private transient IPDPackingNote pdPackingNote;

	/** A line of the file matched to its keys. */
	private static class DWLine {
		long customerNumber;
		long departmentNumber;
		long distributionPointID;
		long distributionPointNumber;
		String distributionPointDescription;
		long deliveryPointID;
		long customerID;
		long plantDepartmentID;
		Date deliveryDate;
		long productID;
		long sizeID;
		long finishingMethodID;
		int quantity;
	}

	/**
	 * The session supplies the plant for the charset setting and the locale for the status lookup,
	 * and it is handed to the delivery note processing.
	 */
	public ImportDWProcess(Session session) {
		super();
		this.session = session;
	}

	/**
	 * Files are taken in the order Arrays.sort gives File objects, by path name, and each is
	 * committed before the next begins, so a failed file leaves earlier ones in place. Only files
	 * modified strictly after lastRun are read, so one written in the same millisecond is skipped.
	 * A null lastRun takes every file.
	 */
	public void importDW(Transaction trans, PlantProcess plantProcess, Timestamp lastRun) throws ServerArchipelException {
		// The log is opened with the plant process's previous run time and its job id, or -1
		// without a job. It is closed in the finally block even on the early returns.
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
				ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0,
				plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
		try {
			String folderName = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "DWIMPORTDIR");
			// A missing setting or a path that is not a directory is logged at level 3 and ends
			// the run without touching the transaction.
			File folder = folderName == null ? null : new File(folderName.trim());
			if (folder == null || !folder.isDirectory()) {
				log.addMessageLinePlusNewLine("Import folder (system setting DWIMPORTDIR) not found: " + folderName, 3);
				return;
			}
			File[] files = folder.listFiles();
			// listFiles gives null when the folder cannot be read, and the run then ends without a
			// log line.
			if (files == null) {
				return;
			}
			Arrays.sort(files);
			for (File file : files) {
				// Subfolders are passed over; only plain files are imported.
				if (file.isFile() && (lastRun == null || file.lastModified() > lastRun.getTime())) {
					try {
						importFile(trans, file, log);
						// Committing per file keeps one bad file from undoing the notes of the
						// others.
						trans.commit();
					} catch (Exception e) {
						// Any failure in this file undoes only its uncommitted work; the error is
						// logged twice, to the handler and the process log, and the loop moves on.
						trans.rollback();
						ExceptionHandlerServer.handleWithLogOnly(e, "Import of " + file.getName());
						log.addMessageLinePlusNewLine("File " + file.getName() + " not imported: " + e.getMessage(), 3);
					}
				}
			}
		} finally {
			log.end();
		}
	}

	/**
	 * The whole file is read and grouped before any note is built. An I/O error while reading
	 * therefore propagates before anything is written, while unreadable or unmatched lines are
	 * only logged and skipped.
	 */
	private void importFile(Transaction trans, File file, ScheduledProcessLogFile log) throws Exception {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects impossible values such as month 13 or day 32 instead of
		// rolling them over.
		dateFormat.setLenient(false);
		// the lines per distribution point and delivery date, in the order of the file
		Map<String, ArrayList<DWLine>> notes = new LinkedHashMap<String, ArrayList<DWLine>>();
		// The charset comes from the integer EXPORTCHARSET setting of the session's plant, not of
		// the process's plant.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file),
				ABSUtil.getCharsetForSystemSetting(AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET"))));
		try {
			String text;
			int lineNumber = 0;
			while ((text = reader.readLine()) != null) {
				// The counter rises before the blank-line check, so logged numbers match the
				// physical lines of the file.
				lineNumber++;
				if (text.trim().length() == 0) {
					continue;
				}
				DWLine line = null;
				try {
					String[] f = text.split(SEPARATOR, -1);
					// The lookup runs before the date and quantity are parsed. A line whose keys
					// do not match is therefore reported as unmatched even when its date or
					// quantity is also bad, and every non-blank line with numeric keys costs one
					// query.
					line = getLine(trans, Long.parseLong(f[0].trim()), Long.parseLong(f[1].trim()), Long.parseLong(f[2].trim()), f[4].trim(), f[5].trim(), f[6].trim());
					if (line != null) {
						line.deliveryDate = new Date(dateFormat.parse(f[3].trim()).getTime());
						// The quantity is taken as it stands; zero and negative values are not
						// rejected and are later added into the note line.
						line.quantity = Integer.parseInt(f[7].trim());
					}
				} catch (java.text.ParseException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
					// Fewer than eight fields, non-numeric keys or quantity, or a bad date end up
					// here; fields after the eighth are ignored.
					log.addMessageLinePlusNewLine(file.getName() + " line " + lineNumber + " cannot be read: " + text, 3);
					continue;
				}
				if (line == null) {
					log.addMessageLinePlusNewLine(file.getName() + " line " + lineNumber + ": no such distribution point, product, size or finishing method: " + text, 3);
					continue;
				}
				// The key joins the distribution point id and the Date's text form, so lines of
				// one point on one day share a group whatever their product. The LinkedHashMap
				// keeps groups in the order their first line appears.
				String key = line.distributionPointID + "/" + line.deliveryDate;
				ArrayList<DWLine> noteLines = notes.get(key);
				if (noteLines == null) {
					noteLines = new ArrayList<DWLine>();
					notes.put(key, noteLines);
				}
				noteLines.add(line);
			}
		} finally {
			reader.close();
		}
		// One processing object and one status lookup serve every note of the file.
		DeliveryNoteProcessing deliveryNoteProcessing = new DeliveryNoteProcessing(session, trans);
		long statusID = AppServer.getInstance().getStatusID("PN", "20", session.getLocale());
		int created = 0;
		for (ArrayList<DWLine> noteLines : notes.values()) {
			// Groups for which no note is made return false and are not counted, so the closing
			// log line counts only notes actually made.
			if (createDeliveryNote(trans, deliveryNoteProcessing, statusID, noteLines, log)) {
				created++;
			}
		}
		log.addMessageLinePlusNewLine(file.getName() + ": " + created + " delivery notes imported");
	}

	/**
	 * Makes the delivery note of the lines (one distribution point and delivery date); false when
	 * the customer's stop is moved out on that date and no note can be made.
	 */
	private boolean createDeliveryNote(Transaction trans, DeliveryNoteProcessing deliveryNoteProcessing, long statusID, ArrayList<DWLine> noteLines,
			ScheduledProcessLogFile log) throws Exception {
		// The first line supplies every header value. The other lines share its distribution point
		// and date, and with them its customer and department, so only their product, size,
		// finishing method and quantity are used. The first line's product id is also passed to
		// createPackingNote.
		DWLine first = noteLines.get(0);
		PackingNote pn = deliveryNoteProcessing.createPackingNote(null, trans, -1L, first.deliveryDate, first.distributionPointDescription,
				first.distributionPointID, first.distributionPointNumber, first.departmentNumber, first.customerNumber, first.deliveryPointID,
				new PlantDepartment(first.plantDepartmentID), null, first.customerID, new Status(statusID), new Date(System.currentTimeMillis()),
				first.productID);
		// A null note means no note is made for this stop and date. The group's lines are dropped
		// and logged at level 2, and the file still commits.
		if (pn == null) {
			log.addMessageLinePlusNewLine("No delivery note for customer " + first.customerNumber + ", distribution point "
					+ first.distributionPointNumber + " on " + first.deliveryDate + ": the stop is moved out", 2);
			return false;
		}
		// one line per product, size and finishing method
		Map<String, PackingNoteLine> lines = new LinkedHashMap<String, PackingNoteLine>();
		for (DWLine line : noteLines) {
			// Lines with the same product, size and finishing method collapse into one note line.
			// For example, quantities 3 and 4 for one such key raise that line's delivered amount
			// by 7.
			String key = line.productID + "/" + line.sizeID + "/" + line.finishingMethodID;
			PackingNoteLine pnl = lines.get(key);
			if (pnl == null) {
				pnl = new PackingNoteLine();
				pnl.setDbFlag('I');
				pnl.setPackingNote(pn);
				pnl.setProduct(new Product(line.productID));
				pnl.setSizeDefinition(new SizeDefinition(line.sizeID));
				pnl.setFinishingMethod(new FinishingMethod(line.finishingMethodID));
				lines.put(key, pnl);
				// The line is attached to the note only when first met; later matching lines just
				// add to its amount.
				pn.addPackingNoteLine(pnl);
			}
			pnl.setDeliveredAmount(pnl.getDeliveredAmount() + line.quantity);
		}
		// A positive id means createPackingNote handed back a note already stored, which is then
		// updated with the new lines; otherwise the note is inserted.
		if (pn.getID() > 0) {
			pdPackingNote.store(trans, pn);
		} else {
			pdPackingNote.create(trans, pn);
		}
		log.addMessageLinePlusNewLine("Delivery note " + pn.getNoteNumber() + ": customer " + first.customerNumber + ", department "
				+ first.departmentNumber + ", distribution point " + first.distributionPointNumber + ", " + lines.size() + " lines");
		return true;
	}

	/**
	 * The keys of a line, or null when its distribution point, product, size or finishing method
	 * is not found.
	 */
	private DWLine getLine(Transaction trans, long customerNumber, long departmentNumber, long distributionPointNumber, String productCode,
			String sizeCode, String finishingMethodCode) throws ServerArchipelException {
		// A statement is prepared and closed for every file line, in the finally block.
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(SQL_KEYS);
			stmt.setString(1, productCode);
			stmt.setString(2, sizeCode);
			stmt.setString(3, finishingMethodCode);
			stmt.setLong(4, customerNumber);
			stmt.setLong(5, departmentNumber);
			stmt.setLong(6, distributionPointNumber);
			rs = stmt.executeQuery();
			// No row means the customer, department and distribution point numbers do not match
			// together. When several rows match, only the first is used.
			if (!rs.next()) {
				return null;
			}
			DWLine line = new DWLine();
			line.customerNumber = customerNumber;
			line.departmentNumber = departmentNumber;
			line.distributionPointID = rs.getLong(1);
			line.distributionPointNumber = rs.getLong(2);
			line.distributionPointDescription = rs.getString(3);
			line.deliveryPointID = rs.getLong(4);
			line.customerID = rs.getLong(5);
			line.plantDepartmentID = rs.getLong(6);
			// A subselect without a match gives SQL null, which getLong turns into 0, so the check
			// below catches an unknown product, size or finishing method.
			line.productID = rs.getLong(7);
			line.sizeID = rs.getLong(8);
			line.finishingMethodID = rs.getLong(9);
			if (line.productID <= 0 || line.sizeID <= 0 || line.finishingMethodID <= 0) {
				return null;
			}
			return line;
		} catch (Exception e) {
			// Should the handler return instead of throwing, the method falls through to null and
			// the caller logs the line as unmatched.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
