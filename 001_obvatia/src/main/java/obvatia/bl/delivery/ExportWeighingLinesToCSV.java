/*
 * Each addLine call builds one complete row in memory, then opens the file in append mode, writes
 * the row and closes the file again, so rows pile up across calls and across runs. When a
 * transaction is given, the line's values are read through the data layer with it. That means the
 * row shows the line as stored in that transaction. The helpers id and nvl turn missing references
 * and texts into empty fields.
 */
package obvatia.bl.delivery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Appends the changes of weighing ticket lines to WEIGHINGLINES.CSV in an export directory, one
 * row per change: the action ("+" added, "*" changed, "-" deleted), the line's key, and for
 * added and changed lines the line as stored: sequence number, weighing time, weighing category,
 * container, container type, department, distribution point, gross, tare and net weight and the
 * soil portion.
 */
public class ExportWeighingLinesToCSV extends MethodObject {

	/**
	 * Fixed per export path: every call with the same path appends to the same file.
	 */
	public static final String FILE_NAME = "WEIGHINGLINES.CSV";
	private static final String SEPARATOR = ";";
	private static final String CRLF = "\r\n";

	/**
	 * Directory of the file, fixed for the life of the instance.
	 */
	private final String exportPath;

	/**
	 * Loads the current values of a line whenever addLine is given a transaction.
	 */
	private IPDWeighingTicketLine pdWeighingTicketLine;

	public ExportWeighingLinesToCSV(Session session, String exportPath) {
		super();
		this.exportPath = exportPath;
	}

	/**
	 * Appends the row of the line; without a transaction only the action and the key are written.
	 */
	public void addLine(Transaction trans, String action, long weighingTicketLineID) throws ServerArchipelException {
		// The row starts with action and key, e.g. "*;1234"; without a transaction this is the
		// whole row.
		StringBuilder sb = new StringBuilder(action).append(SEPARATOR).append(weighingTicketLineID);
		if (trans != null) {
			WeighingTicketLine line = new WeighingTicketLine(weighingTicketLineID);
			pdWeighingTicketLine.loadInfo(trans, line);
			Timestamp ts = line.getWeighingTimestamp();
			sb.append(SEPARATOR).append(nvl(line.getWeighingSequenceNr()));
			// A new formatter per call; a null timestamp leaves the field empty.
			sb.append(SEPARATOR).append(ts == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(ts));
			// id() writes the key of each referenced object, or an empty field when the reference
			// is missing.
			sb.append(SEPARATOR).append(id(line.getWeighingCategory()));
			sb.append(SEPARATOR).append(id(line.getContainer()));
			sb.append(SEPARATOR).append(id(line.getContainerType()));
			sb.append(SEPARATOR).append(id(line.getDepartment()));
			sb.append(SEPARATOR).append(id(line.getDistributionPoint()));
			sb.append(SEPARATOR).append(line.getGrossWeight());
			sb.append(SEPARATOR).append(line.getTareWeight());
			// Net weight is computed here, not read, e.g. gross 120 and tare 20 give 100.
			sb.append(SEPARATOR).append(line.getGrossWeight() - line.getTareWeight());
			sb.append(SEPARATOR).append(line.getSoilPortion());
		}
		// The row is complete before the file is opened, so the file stays open for a single write
		// only.
		sb.append(CRLF);
		Writer writer = null;
		try {
			// The second argument true opens the file for appending; the encoding is fixed to
			// UTF-8.
			writer = new OutputStreamWriter(new FileOutputStream(new File(exportPath, FILE_NAME), true), "UTF-8");
			writer.write(sb.toString());
		} catch (Exception e) {
			// Errors while opening or writing the file go to ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					// A close failure is only logged, with the file name.
					ExceptionHandlerServer.handleWithLogOnly(e, FILE_NAME);
				}
			}
		}
	}

	/**
	 * Returns the key as text, or an empty string for null, so a missing reference leaves its
	 * field empty.
	 */
	private static String id(PersistentObject po) {
		return po == null ? "" : String.valueOf(po.getID());
	}

	/**
	 * StringBuilder.append would write the word null for a null String, so null is turned into an
	 * empty field first.
	 */
	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
