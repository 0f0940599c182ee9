/*
 * The three imports share importFiles, which reads every file in AXAPTAIMPORTDIR not yet marked
 * .done, line by line, and hands the split fields to a lambda. Each lambda acts only on its own
 * record letter (P, W or A) and ignores the other lines. Because importFiles renames each file it
 * finishes, a file read by one import is not offered to the next. A file that mixes record kinds
 * is therefore acted on only by the import that runs first. The invoice export delegates to
 * ExportInvoicesToStralfors and commits, and all database writes go through executeUpdate.
 */
package obvatia.bl.billing;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

/**
 * The interface with the Axapta ERP of a plant. The printed invoices go out into a file in the
 * plant's AXAPTAEXPORTDIR. From the files in the plant's AXAPTAIMPORTDIR come: payment
 * conditions ("P;code;net payment days;discount days;discount percentage", stored by code), the
 * Axapta sales order numbers of work orders ("W;work order code;sales order number") and product
 * descriptions ("A;product code;short description").
 */
public class AxaptaInterface extends MethodObject {

	private static final Logger logger = Logger.getLogger(AxaptaInterface.class);

	private static final String SEPARATOR = ";";

	private final Session session;

	private transient IPDInvoiceHeader pdInvoiceHeader;

	public AxaptaInterface(Session session) {
		super();
		this.session = session;
	}

	public void exportInvoicesToAxapta(Transaction trans, PlantProcess plantProcess) throws ServerArchipelException {
		ExportInvoicesToStralfors.exportPrintedInvoices(trans, plantProcess.getPlant(), pdInvoiceHeader, "AXAPTAEXPORTDIR", "Axapta_");
		trans.commit();
	}

	public void importPaymentConditionsFromFromAxapta(Transaction trans, PlantProcess plantProcess) throws ServerArchipelException {
		importFiles(trans, plantProcess.getPlant(), "AXAPTAIMPORTDIR", fields -> {
			// A line that is too short or has another record letter is ignored. A field that does
			// not parse as a number throws and rolls back the whole file.
			if (fields.length < 5 || !"P".equals(fields[0].trim()))
				return;
			String code = fields[1].trim();
			Integer netDays = Integer.valueOf(fields[2].trim());
			Integer discountDays = Integer.valueOf(fields[3].trim());
			Double discount = Double.valueOf(fields[4].trim());
			// Tries an update first, and only when no PAYMENTTERMS row has the code does it insert
			// a new one, with an id from SEQ_PAYMENTTERMS, the transaction's user and the current
			// time. Example: P;30D;30;8;2 updates or creates code 30D with 30 net days, 8 discount
			// days and 2.0 percent.
			if (executeUpdate(trans, "update PAYMENTTERMS set NETPAYMENTDAYS = ?, DISCOUNTDAYS = ?, PAYMENTDISCOUNT = ? where CODE = ?",
					netDays, discountDays, discount, code) == 0) {
				executeUpdate(trans, "insert into PAYMENTTERMS (PAYMENTTERMS_ID, CODE, NETPAYMENTDAYS, DISCOUNTDAYS, PAYMENTDISCOUNT, SYSTEMUSER_ID, TIMESTAMP)"
						+ " values (?, ?, ?, ?, ?, ?, ?)", Long.valueOf(pdInvoiceHeader.getSequenceNextVal(trans, "SEQ_PAYMENTTERMS")), code, netDays,
						discountDays, discount, Long.valueOf(trans.getSysUserID()), new java.sql.Timestamp(System.currentTimeMillis()));
			}
		});
	}

	public void importWorkOrdersFromAxapta(Transaction trans, PlantProcess plantProcess) throws ServerArchipelException {
		importFiles(trans, plantProcess.getPlant(), "AXAPTAIMPORTDIR", fields -> {
			if (fields.length < 3 || !"W".equals(fields[0].trim()))
				return;
			// A work order code that matches no row changes nothing and gives no message.
			executeUpdate(trans, "update WORKORDER set AXAPTAVKONR = ? where CODE = ?", fields[2].trim(), fields[1].trim());
		});
	}

	public void importProductsFromAxapta(Transaction trans, PlantProcess plantProcess) throws ServerArchipelException {
		importFiles(trans, plantProcess.getPlant(), "AXAPTAIMPORTDIR", fields -> {
			if (fields.length < 3 || !"A".equals(fields[0].trim()))
				return;
			// As with work orders, a product code without a row is passed over silently.
			executeUpdate(trans, "update PRODUCT set SHORTDESCRIPTION = ? where CODE = ?", fields[2].trim(), fields[1].trim());
		});
	}

	/**
	 * The lines (split at the separator) of the files in the plant's directory of the setting,
	 * file by file; every file read is renamed to <name>.done. The Oracle accounts receivable
	 * import reads its files with it too.
	 */
	interface LineHandler {
		/**
		 * Declared to throw Exception so that any failure of a handler reaches importFiles, which
		 * then rolls back that file.
		 */
		void handle(String[] fields) throws Exception;
	}

	static int importFiles(Transaction trans, Plant plant, String setting, LineHandler handler) throws ServerArchipelException {
		String importDir = AppServer.getInstance().getStringSettingValue(plant, setting);
		// A missing setting, or a directory that cannot be listed, gives null and so a count of 0.
		// The filter ignores case, so a name ending in .DONE is skipped too.
		File[] files = (importDir == null || importDir.trim().length() == 0) ? null
				: new File(importDir.trim()).listFiles((dir, n) -> !n.toLowerCase().endsWith(".done"));
		if (files == null)
			return 0;
		// Sorted so that files are processed in the order of their paths.
		java.util.Arrays.sort(files);
		int count = 0;
		for (File file : files) {
			try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(file), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.trim().length() == 0)
						continue;
					// The limit -1 keeps trailing empty fields, so "W;X;" gives three fields, the
					// last one empty.
					handler.handle(line.split(SEPARATOR, -1));
					// Counts every non-blank line handed over, whether the handler used it or not.
					count++;
				}
				// One commit per file, so the lines of a file stand or fall together.
				trans.commit();
			} catch (Exception e) {
				// The failed file is logged and not renamed, so it comes back on the next run;
				// later files are still read.
				trans.rollback();
				ExceptionHandlerServer.handleWithLogOnly(e, file.getPath());
				continue;
			}
			// Reached only after the file's commit.
			file.renameTo(new File(file.getPath() + ".done"));
			logger.info("Imported " + file.getPath());
		}
		return count;
	}

	/** Runs the update with its parameters; returns the number of rows changed. */
	private static int executeUpdate(Transaction trans, String sql, Object... params) throws Exception {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			return stmt.executeUpdate();
		} finally {
			DbUtils.close(stmt);
		}
	}
}
