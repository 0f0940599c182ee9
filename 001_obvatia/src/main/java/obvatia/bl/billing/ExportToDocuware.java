/*
 * Copies, for one plant, the PDF of every invoice that has a PDF export date but no external print
 * date from the PDFEXPORTPATH directory into the DOCUWAREEXPORTDIR directory. It also writes one
 * semicolon-separated index file listing the copied invoices, then stamps each of them with
 * today's EXTERNALPRINTDATE. All of this happens in createIndexAndPDFFilesForProcess: a query
 * picks the candidates, the loop copies files, builds index lines and collects IDs, and only after
 * the index is written are those IDs updated. pdInvoiceHeader is not assigned in this class, so it
 * has to be provided before the method runs.
 */
package obvatia.bl.billing;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;


/**
 * Hands the invoices of a plant whose PDF was made over to the document archive Docuware: the PDF
 * (<invoice number>.pdf in the plant's PDFEXPORTPATH) is copied into the plant's DOCUWAREEXPORTDIR
 * and an index file there names, per invoice, its number, date, customer number and name and PDF
 * file. An invoice handed over gets its external print date.
 */
public class ExportToDocuware extends MethodObject {

	private static final Logger logger = Logger.getLogger(ExportToDocuware.class);

	/**
	 * Field separator of the index lines; field() replaces it inside customer names so a name
	 * cannot shift the columns.
	 */
	private static final String SEPARATOR = ";";

	private final Session session;
	private final Plant plant;
	/**
	 * When true the method commits the transaction itself; otherwise committing is left to the
	 * caller.
	 */
	private final boolean scheduledProcess;

	/**
	 * Data-layer access used only to write EXTERNALPRINTDATE on each exported invoice.
	 */
	private transient IPDInvoiceHeader pdInvoiceHeader;

	public ExportToDocuware(Session session, Plant plant, boolean scheduledProcess) {
		super();
		this.session = session;
		this.plant = plant;
		this.scheduledProcess = scheduledProcess;
	}

	/**
	 * Because exported invoices get EXTERNALPRINTDATE and the query selects only rows where it is
	 * null, a later run skips them. Invoices whose PDF was missing stay candidates for the next
	 * run.
	 */
	public void createIndexAndPDFFilesForProcess(Transaction trans) throws ServerArchipelException {
		String pdfDir = AppServer.getInstance().getStringSettingValue(plant, "PDFEXPORTPATH");
		String exportDir = AppServer.getInstance().getStringSettingValue(plant, "DOCUWAREEXPORTDIR");
		// Blank or whitespace-only settings count as unset, the same as null, and nothing is read
		// or written.
		if (pdfDir == null || exportDir == null || pdfDir.trim().length() == 0 || exportDir.trim().length() == 0) {
			logger.warn("System setting PDFEXPORTPATH or DOCUWAREEXPORTDIR is not set; nothing exported to Docuware");
			return;
		}
		ArrayList<Long> exportedIDs = new ArrayList<Long>();
		StringBuilder index = new StringBuilder();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The left outer join keeps invoices without a customer; their customer number comes
			// back as 0 from getLong and field() turns the null name into an empty field.
			stmt = trans.getConnection().prepareStatement("select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE, C.CUSTOMERNUMBER, C.NAME"
					+ " from INVOICEHEADER IH join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID"
					+ " left outer join CUSTOMER C on C.CUSTOMER_ID = IH.CUSTOMER_ID"
					+ " where BU.PLANT_ID = ? and IH.PDFEXPORTDATE is not null and IH.EXTERNALPRINTDATE is null order by IH.INVOICENUMBER");
			stmt.setLong(1, plant.getID());
			rs = stmt.executeQuery();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			while (rs.next()) {
				// The PDF file name is the invoice number plus ".pdf"; invoice number 1234 gives
				// "1234.pdf", the same name in both directories.
				String pdfName = rs.getLong(2) + ".pdf";
				File pdf = new File(pdfDir.trim(), pdfName);
				// An invoice without its PDF is neither copied, indexed nor stamped.
				if (!pdf.exists())
					continue;
				// REPLACE_EXISTING overwrites a same-named file left in the export directory
				// instead of failing on it.
				Files.copy(pdf.toPath(), new File(exportDir.trim(), pdfName).toPath(), StandardCopyOption.REPLACE_EXISTING);
				// The ID is recorded only after the copy succeeded, so only copied invoices are
				// stamped.
				exportedIDs.add(Long.valueOf(rs.getLong(1)));
				java.sql.Date invoiceDate = rs.getDate(3);
				// Each line reads number;yyyyMMdd date;customer number;name;PDF name, e.g.
				// "1234;<8 digits>;567;Smith;1234.pdf"; a null invoice date leaves its field
				// empty.
				index.append(rs.getLong(2)).append(SEPARATOR).append(invoiceDate == null ? "" : dateFormat.format(invoiceDate)).append(SEPARATOR)
						.append(rs.getLong(4)).append(SEPARATOR).append(field(rs.getString(5))).append(SEPARATOR).append(pdfName).append("\r\n");
			}
		} catch (Exception e) {
			// A failing query or copy ends the loop. If the handler returns, the invoices
			// collected before the failure are still indexed and stamped below.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// With nothing copied, no index file is written and no invoice is updated.
		if (exportedIDs.isEmpty())
			return;
		// The index name carries the run time to the second, "Index_" plus 14 digits plus ".csv".
		File indexFile = new File(exportDir.trim(), "Index_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".csv");
		// UTF-8 is written regardless of the platform default, and the writer is closed on every
		// path.
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(indexFile), StandardCharsets.UTF_8)) {
			writer.write(index.toString());
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		// One column update per copied invoice, all inside the caller's transaction.
		for (Long id : exportedIDs)
			pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "EXTERNALPRINTDATE", id.longValue(), today);
		if (scheduledProcess)
			trans.commit();
		logger.info(exportedIDs.size() + " invoices exported to Docuware, index " + indexFile.getPath());
	}

	/** A text field of the line: no separators or line ends inside. */
	private static String field(String value) {
		// For example, "A;B\nC" becomes "A,B C".
		return value == null ? "" : value.replace(SEPARATOR, ",").replace('\r', ' ').replace('\n', ' ');
	}
}
