/*
 * Opens a transaction from TransactionManager, reads the period's notes through pdPackingNote, and
 * writes one row per note line to a file named after the period. When a callback is given it
 * reports progress once per note. Any failure goes to ExceptionHandlerServer.handle, and the
 * finally block always closes the writer, releases the transaction and ends the progress, in that
 * order.
 */
package obvatia.bl.delivery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Exports the delivery notes of a period to the Passe-Partout accounting package: a file in the
 * directory of system setting PASSEPARTOUTEXPORTDIR with one row per note line: note number,
 * delivery date (ddMMyyyy), customer number, department number, product code, size code and
 * delivered quantity, separated by ';'.
 */
public class ExportDeliveryInfoToPassePartout extends MethodObject {

	private static final Logger logger = Logger.getLogger(ExportDeliveryInfoToPassePartout.class);

	private static final String SEPARATOR = ";";
	private static final String CRLF = "\r\n";

	private final Session session;

	/**
	 * Has to be non-null before the export runs, because the method calls it without a check.
	 */
	private IPDPackingNote pdPackingNote;

	public ExportDeliveryInfoToPassePartout(Session session) {
		super();
		this.session = session;
	}

	public void exportDeliveryInfoToPassePartout(CallbackObject pl, Date minDate, Date maxDate) throws ServerArchipelException {
		// A null callback means no progress reporting; every progress call below checks this proxy
		// first.
		ProxyCallbackProgressListener proxyPL = pl != null ? new ProxyCallbackProgressListener(pl) : null;
		Transaction trans = null;
		Writer writer = null;
		// One formatter serves both the file name and the delivery date column: day, month and
		// four-digit year with no separators.
		SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
		try {
			trans = TransactionManager.getInstance().getTransaction(session);
			ArrayList notes = pdPackingNote.getAllForExportToPassePartout(trans, minDate, maxDate);
			if (proxyPL != null) {
				proxyPL.startProcess();
				// The bar counts notes, not lines, and advances once per note after all of that
				// note's lines are written.
				proxyPL.setNoOfUnitsBar(notes.size());
			}
			String dir = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PASSEPARTOUTEXPORTDIR");
			// The name depends only on the period bounds, so exporting the same period again
			// reuses the name, and FileOutputStream truncates the existing file.
			File file = new File(dir, "DELIVERIES_" + dateFormat.format(minDate) + "_" + dateFormat.format(maxDate) + ".TXT");
			// Written in ISO-8859-1; characters outside that set are written as the encoder's
			// replacement character.
			writer = new OutputStreamWriter(new FileOutputStream(file), "ISO-8859-1");
			int rows = 0;
			for (Iterator it = notes.iterator(); it.hasNext();) {
				PackingNote pn = (PackingNote) it.next();
				for (Iterator itLine = pn.getAllPackingNoteLines().iterator(); itLine.hasNext();) {
					PackingNoteLine pnl = (PackingNoteLine) itLine.next();
					StringBuilder sb = new StringBuilder();
					sb.append(pn.getNoteNumber()).append(SEPARATOR);
					sb.append(dateFormat.format(pn.getDeliveryDate())).append(SEPARATOR);
					// Every note must have a customer and a department. Without one, a
					// NullPointerException ends the export in the catch block, leaving the rows
					// written so far in the file.
					sb.append(pn.getCustomer().getNumber()).append(SEPARATOR);
					sb.append(pn.getDepartment().getNumber()).append(SEPARATOR);
					sb.append(pnl.getProduct().getCode()).append(SEPARATOR);
					// A line with no size definition writes an empty field, so every row keeps
					// seven fields.
					sb.append(pnl.getSizeDefinition() != null ? pnl.getSizeDefinition().getCode() : "").append(SEPARATOR);
					sb.append(pnl.getDeliveredAmount()).append(CRLF);
					writer.write(sb.toString());
					rows++;
				}
				if (proxyPL != null) {
					proxyPL.incrementBar();
				}
			}
			// rows counts lines across all notes, not notes.
			logger.info(rows + " delivery lines exported to " + file.getPath());
			if (proxyPL != null) {
				proxyPL.setMessage(file.getPath());
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closing the writer flushes the rows before the transaction is released below.
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
			// Reached even when getTransaction failed, in which case trans is still null when it
			// is passed here.
			TransactionManager.getInstance().releaseTransaction(trans);
			if (proxyPL != null) {
				proxyPL.endProcess(session);
			}
		}
	}
}
