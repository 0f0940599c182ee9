/*
 * Collects every printed, not yet exported invoice of a plant with one SQL query and buffers them
 * as semicolon-separated lines. The lines go into a timestamped UTF-8 .csv file in the directory
 * named by a plant setting, and EXPORTEDYN is then set to 'Y' on exactly the invoices written. The
 * static method takes the transaction, the DAO, the setting name and the file prefix as
 * parameters. The instance method binds the constructor's transaction and commits. Because lines
 * are buffered first, no file appears when the query finds nothing.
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
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * Hands the printed invoices of a plant over to the print and mail service Stralfors: they are
 * written into a file in the plant's STRALFORSEXPORTDIR and marked exported.
 */
public class ExportInvoicesToStralfors extends MethodObject {

	private static final Logger logger = Logger.getLogger(ExportInvoicesToStralfors.class);

	private static final String SEPARATOR = ";";

	private final Session session;
	private final transient Transaction trans;

	private transient IPDInvoiceHeader pdInvoiceHeader;

	public ExportInvoicesToStralfors(Session session, Transaction trans) {
		super();
		this.session = session;
		this.trans = trans;
	}

	public void exportInvoices(Plant plant) throws ServerArchipelException {
		// The work runs in the transaction passed to the constructor; the commit makes the
		// EXPORTEDYN updates permanent.
		exportPrintedInvoices(trans, plant, pdInvoiceHeader, "STRALFORSEXPORTDIR", "Stralfors_");
		trans.commit();
	}

	/**
	 * Writes the printed invoices of the plant that were not exported yet into a file
	 * <filePrefix><timestamp>.csv in the plant's directory of the setting exportDirSetting, one line
	 * each (invoice number, invoice date, customer number and name, amount excluding VAT, amount to
	 * pay), and marks them exported. Returns the number of invoices exported. The other invoice
	 * exports (Axapta, Oracle accounts receivable, SMG) write their files with it too.
	 */
	static int exportPrintedInvoices(Transaction trans, Plant plant, IPDInvoiceHeader pdInvoiceHeader, String exportDirSetting, String filePrefix)
			throws ServerArchipelException {
		// A missing or blank setting ends the export with 0 after a warning, not with an
		// exception.
		String exportDir = AppServer.getInstance().getStringSettingValue(plant, exportDirSetting);
		if (exportDir == null || exportDir.trim().length() == 0) {
			logger.warn("System setting " + exportDirSetting + " is not set; no invoices exported");
			return 0;
		}
		// IDs and text are gathered side by side, so only invoices that are actually in the file
		// get flagged afterwards.
		ArrayList<Long> exportedIDs = new ArrayList<Long>();
		StringBuilder lines = new StringBuilder();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// An invoice is selected when its business unit belongs to the plant, a print date
			// exists, and the flag is null or anything but 'Y'. The left join keeps invoices
			// without a customer; for those, the customer number reads as 0 and the name as an
			// empty field.
			stmt = trans.getConnection().prepareStatement("select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE, C.CUSTOMERNUMBER, C.NAME, IH.TOTALAMOUNTEXCLVAT, IH.PAYTHISAMOUNT"
					+ " from INVOICEHEADER IH join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID"
					+ " left outer join CUSTOMER C on C.CUSTOMER_ID = IH.CUSTOMER_ID"
					+ " where BU.PLANT_ID = ? and IH.PRINTDATE is not null and (IH.EXPORTEDYN is null or IH.EXPORTEDYN <> 'Y')"
					+ " order by IH.INVOICENUMBER");
			stmt.setLong(1, plant.getID());
			rs = stmt.executeQuery();
			// Invoice dates are written as yyyyMMdd without separators; a null date gives an empty
			// field.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			while (rs.next()) {
				exportedIDs.add(Long.valueOf(rs.getLong(1)));
				java.sql.Date invoiceDate = rs.getDate(3);
				// Amounts are appended as doubles, so an amount of 100 appears as 100.0.
				lines.append(rs.getLong(2)).append(SEPARATOR).append(invoiceDate == null ? "" : dateFormat.format(invoiceDate)).append(SEPARATOR)
						.append(rs.getLong(4)).append(SEPARATOR).append(field(rs.getString(5))).append(SEPARATOR).append(rs.getDouble(6)).append(SEPARATOR)
						.append(rs.getDouble(7)).append("\r\n");
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// When nothing was selected, no file is created and no invoice is updated.
		if (exportedIDs.isEmpty())
			return 0;
		// The trimmed directory is used, so a setting with stray spaces still resolves.
		File file = new File(exportDir.trim(), filePrefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".csv");
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			writer.write(lines.toString());
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			// A failed write returns 0 before any invoice is flagged, so those invoices stay
			// selectable on the next run.
			return 0;
		}
		// Each invoice is flagged through updateColumn in the same transaction, which takes effect
		// only when the caller commits.
		for (Long id : exportedIDs)
			pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "EXPORTEDYN", id.longValue(), "Y");
		logger.info(exportedIDs.size() + " invoices exported to " + file.getPath());
		return exportedIDs.size();
	}

	/** A text field of the line: no separators or line ends inside. */
	static String field(String value) {
		// Semicolons become commas and line breaks become spaces, e.g. "A;B\nC" is written as "A,B
		// C", so a name can never change the field or line count; null gives an empty field.
		return value == null ? "" : value.replace(SEPARATOR, ",").replace('\r', ' ').replace('\n', ' ');
	}
}
