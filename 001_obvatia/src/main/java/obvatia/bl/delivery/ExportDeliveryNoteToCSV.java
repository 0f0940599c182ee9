/*
 * Configured with the note ids, an optional progress proxy, and whether to collect the text
 * instead of writing a file. startExport chooses the separator, opens the file when needed, writes
 * the header row, and then passes itself to pdPackingNote.loadAndExportPackingNotesToCSV, which
 * calls exportLine back for each row. exportLine depends on the separator, writer and result
 * buffer that startExport prepares. The same instance can run again with new ids set through
 * setPackingNoteIDs.
 */
package obvatia.bl.delivery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * Exports delivery notes with their lines as CSV: one row per line, preceded by a row naming
 * the columns. The rows go to a file in the directory of system setting CSVEXPORTDIR, or, when
 * made to export to a string, to the text getStrExportResult returns.
 */
public class ExportDeliveryNoteToCSV extends MethodObject {

	private static final Logger logger = Logger.getLogger(ExportDeliveryNoteToCSV.class);

	public static final String CRLF = "\r\n";
	private static final String QUOTE = "\"";

	/** The columns, in the order of the values the delegate passes to exportLine. */
	public static final String[] COLUMNS = { "NOTENUMBER", "DELIVERYDATE", "CUSTOMERNUMBER", "CUSTOMERNAME", "DEPARTMENTNUMBER",
			"DISTRIBUTIONPOINTNUMBER", "REFERENCENUMBER", "PRODUCTCODE", "PRODUCTDESCRIPTION", "SIZECODE", "FINISHINGMETHODCODE",
			"STANDARDAMOUNT", "VARIATIONAMOUNT", "DELIVEREDAMOUNT", "PRICE" };

	private final Session session;
	private ArrayList packingNoteIDs;
	/**
	 * May be null; it is only used to show the file path once the export finishes.
	 */
	private final ProxyCallbackProgressListener proxyPL;
	private final boolean exportToString;

	/**
	 * Starts as a comma and is switched to a semicolon by startExport. It is never set back to a
	 * comma, so once switched it stays a semicolon for later exports by the same instance.
	 */
	private String separator = ",";
	private Writer writer;
	private StringBuilder strExportResult;

	/**
	 * Has to be non-null when startExport runs, because it is called without a check.
	 */
	private IPDPackingNote pdPackingNote;

	public ExportDeliveryNoteToCSV(Session session, ArrayList packingNoteIDs, ProxyCallbackProgressListener proxyPL) {
		this(session, packingNoteIDs, proxyPL, false);
	}

	public ExportDeliveryNoteToCSV(Session session, ArrayList packingNoteIDs, CallbackObject co) {
		this(session, packingNoteIDs, co != null ? new ProxyCallbackProgressListener(co) : null, false);
	}

	public ExportDeliveryNoteToCSV(Session session, ArrayList packingNoteIDs, ProxyCallbackProgressListener proxyPL, boolean exportToString) {
		super();
		this.session = session;
		this.packingNoteIDs = packingNoteIDs;
		this.proxyPL = proxyPL;
		this.exportToString = exportToString;
	}

	public void setPackingNoteIDs(ArrayList packingNoteIDs) {
		this.packingNoteIDs = packingNoteIDs;
	}

	/**
	 * Exports the notes of packingNoteIDs within the transaction.
	 */
	public void startExport(Transaction trans) throws ServerArchipelException {
		Plant plant = session.getCurrentBusinessUnit().getPlant();
		try {
			// If the setting lookup fails, the error is only logged and the separator stays as it
			// was, so the export still goes ahead.
			if (AppServer.getInstance().getIntSettingValue(plant, "CSVGRIDEXPORTSEPARATOR") == 2) {
				separator = ";";
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "CSVGRIDEXPORTSEPARATOR");
		}
		File file = null;
		// A new buffer on every run, so getStrExportResult reflects only the latest export.
		strExportResult = new StringBuilder();
		try {
			if (!exportToString) {
				// The charset name comes from the EXPORTCHARSET setting, translated by ABSUtil.
				String charsetName = ABSUtil.getCharsetForSystemSetting(AppServer.getInstance().getIntSettingValue(plant, "EXPORTCHARSET"));
				String exportDirectory = AppServer.getInstance().getStringSettingValue(plant, "CSVEXPORTDIR");
				// The millisecond timestamp in the name gives a different file to each export made
				// in a different millisecond.
				file = new File(exportDirectory, "DELNOTE_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new java.util.Date()) + ".CSV");
				writer = new OutputStreamWriter(new FileOutputStream(file), charsetName);
			}
			// The header goes through exportLine like any other row, so each column name is
			// written in quotes, for example "NOTENUMBER".
			exportLine(COLUMNS);
			pdPackingNote.loadAndExportPackingNotesToCSV(trans, packingNoteIDs, this);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
				// Cleared so that a later exportLine call outside an export writes nothing instead
				// of writing to the closed writer.
				writer = null;
			}
		}
		// file is only set in file mode, so a string export logs nothing and sends no message.
		if (file != null) {
			logger.info("Delivery notes exported to " + file.getPath());
			if (proxyPL != null) {
				proxyPL.setMessage(file.getPath());
			}
		}
	}

	/**
	 * Writes one CSV row; strings are quoted.
	 */
	public void exportLine(Object[] values) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// The separator goes before every value except the first. A null value therefore still
			// leaves an empty field, and the columns stay in place.
			if (i > 0) {
				sb.append(separator);
			}
			Object value = values[i];
			if (value instanceof String) {
				// Strings are quoted and inner quotes are doubled, so He said "hi" becomes "He
				// said ""hi""". Numbers and other objects are written through toString without
				// quotes.
				sb.append(QUOTE).append(((String) value).replace(QUOTE, QUOTE + QUOTE)).append(QUOTE);
			} else if (value != null) {
				sb.append(value);
			}
		}
		sb.append(CRLF);
		// File mode writes to the writer and string mode appends to the buffer; both receive the
		// same row text ending in CRLF.
		if (writer != null) {
			writer.write(sb.toString());
		}
		if (exportToString) {
			strExportResult.append(sb);
		}
	}

	/**
	 * The CSV text of the last export made to a string.
	 */
	public String getStrExportResult() {
		// Null until startExport first runs. After a file export it is an empty string, because
		// the buffer is created but nothing is appended to it.
		return strExportResult != null ? strExportResult.toString() : null;
	}
}
