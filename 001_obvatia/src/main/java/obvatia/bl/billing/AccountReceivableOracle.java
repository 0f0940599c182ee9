/*
 * Three separate runs for one plant. The late-charge import hands each line of the import files to
 * a handler. The handler looks up the customer by number and creates a finance charge dated today,
 * while AxaptaInterface.importFiles does the file handling, commits and rollbacks. The customer
 * export builds and writes its own timestamped CSV file. The invoice export delegates to
 * ExportInvoicesToStralfors and then commits.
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

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.bl.customer.CustomerLink;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import static obvatia.bl.billing.ExportInvoicesToStralfors.field;

/**
 * The interface with the Oracle accounts receivable of a plant: the customers (number, name,
 * visit address) and the printed invoices go out into files in the plant's ORACLEAREXPORTDIR;
 * the late charges computed there ("customer number;amount" in the files of ORACLEARIMPORTDIR)
 * come in as finance charges of the customers.
 */
public class AccountReceivableOracle extends MethodObject {

	private static final Logger logger = Logger.getLogger(AccountReceivableOracle.class);

	private static final String SEPARATOR = ";";

	private final Session session;
	private final PlantProcess plantProcess;

	private transient IPDInvoiceHeader pdInvoiceHeader;
	private transient IPDFinanceCharge pdFinanceCharge;

	public AccountReceivableOracle(Session session, PlantProcess plantProcess) {
		super();
		this.session = session;
		this.plantProcess = plantProcess;
	}

	public void importOracleAccountReceivableLateCharge(Transaction trans) throws ServerArchipelException {
		// Taken once per run, so every charge of that run gets the same cut-off date and processed
		// date.
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		AxaptaInterface.importFiles(trans, plantProcess.getPlant(), "ORACLEARIMPORTDIR", fields -> {
			// Lines with fewer than two fields are skipped without a message.
			if (fields.length < 2)
				return;
			long customerID = 0;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = trans.getConnection().prepareStatement("select CUSTOMER_ID from CUSTOMER where CUSTOMERNUMBER = ?");
				// A customer number that is not a whole number throws, which rolls back every
				// charge of that file and leaves the file to be read again on the next run.
				stmt.setLong(1, Long.parseLong(fields[0].trim()));
				rs = stmt.executeQuery();
				if (rs.next())
					customerID = rs.getLong(1);
			} finally {
				DbUtils.close(rs, stmt);
			}
			// Zero means no customer row matched. The line is logged and skipped, and the rest of
			// the file still goes on.
			if (customerID <= 0) {
				logger.warn("Late charge of unknown customer " + fields[0]);
				return;
			}
			FinanceCharge fc = new FinanceCharge();
			fc.setCustomerLink(new CustomerLink(customerID));
			fc.setCutOffDate(today);
			fc.setDateProcessed(today);
			fc.setAmountDue(Double.parseDouble(fields[1].trim()));
			pdFinanceCharge.create(trans, fc);
		});
	}

	public void exportOracleAccountReceivableCustomerInfo(Transaction trans) throws ServerArchipelException {
		String exportDir = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "ORACLEAREXPORTDIR");
		// Without the setting no file is written at all.
		if (exportDir == null || exportDir.trim().length() == 0) {
			logger.warn("System setting ORACLEAREXPORTDIR is not set; no customers exported");
			return;
		}
		StringBuilder lines = new StringBuilder();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			// Selects only customers with at least one invoice from a business unit of this plant.
			// The left outer join keeps customers without a visit address, whose address columns
			// then come back null.
			stmt = trans.getConnection().prepareStatement("select C.CUSTOMERNUMBER, C.NAME, A.STREET, A.HOUSENUMBER, A.ZIPCODE, A.CITY"
					+ " from CUSTOMER C left outer join ADDRESS A on A.ADDRESS_ID = C.VISITADDRESS_ID"
					+ " where exists (select 1 from INVOICEHEADER IH, BUSINESSUNIT BU where IH.CUSTOMER_ID = C.CUSTOMER_ID"
					+ " and BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID and BU.PLANT_ID = ?) order by C.CUSTOMERNUMBER");
			stmt.setLong(1, plantProcess.getPlant().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Each line holds customer number, name, street, house number, zip code and city,
				// separated by semicolons and ended with CR LF; the text columns go through
				// ExportInvoicesToStralfors.field.
				lines.append(rs.getLong(1)).append(SEPARATOR).append(field(rs.getString(2))).append(SEPARATOR).append(field(rs.getString(3)))
						.append(SEPARATOR).append(field(rs.getString(4))).append(SEPARATOR).append(field(rs.getString(5))).append(SEPARATOR)
						.append(field(rs.getString(6))).append("\r\n");
				count++;
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Named OracleARCustomers_ followed by the current time as yyyyMMddHHmmss, in the trimmed
		// export directory.
		File file = new File(exportDir.trim(), "OracleARCustomers_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".csv");
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			writer.write(lines.toString());
		} catch (Exception e) {
			// A failed write goes to the exception handler and ends the run before the count is
			// logged.
			ExceptionHandlerServer.handle(e);
			return;
		}
		logger.info(count + " customers exported to " + file.getPath());
	}

	public void exportOracleAccountReceivableInvoiceInfo(Transaction trans) throws ServerArchipelException {
		// The same printed-invoice export the Axapta interface uses, but into ORACLEAREXPORTDIR
		// with its own file name prefix, and followed by a commit.
		ExportInvoicesToStralfors.exportPrintedInvoices(trans, plantProcess.getPlant(), pdInvoiceHeader, "ORACLEAREXPORTDIR", "OracleARInvoices_");
		trans.commit();
	}
}
