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
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDFinanceCharge;
import obvatia.bl.customer.CustomerLink;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;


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
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		importFiles(trans, plantProcess.getPlant(), "ORACLEARIMPORTDIR", fields -> {
			if (fields.length < 2)
				return;
			long customerID = 0;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				stmt = trans.getConnection().prepareStatement("select CUSTOMER_ID from CUSTOMER where CUSTOMERNUMBER = ?");
				stmt.setLong(1, Long.parseLong(fields[0].trim()));
				rs = stmt.executeQuery();
				if (rs.next())
					customerID = rs.getLong(1);
			} finally {
				DbUtils.close(rs, stmt);
			}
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
		if (exportDir == null || exportDir.trim().length() == 0) {
			logger.warn("System setting ORACLEAREXPORTDIR is not set; no customers exported");
			return;
		}
		StringBuilder lines = new StringBuilder();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try {
			stmt = trans.getConnection().prepareStatement("select C.CUSTOMERNUMBER, C.NAME, A.STREET, A.HOUSENUMBER, A.ZIPCODE, A.CITY"
					+ " from CUSTOMER C left outer join ADDRESS A on A.ADDRESS_ID = C.VISITADDRESS_ID"
					+ " where exists (select 1 from INVOICEHEADER IH, BUSINESSUNIT BU where IH.CUSTOMER_ID = C.CUSTOMER_ID"
					+ " and BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID and BU.PLANT_ID = ?) order by C.CUSTOMERNUMBER");
			stmt.setLong(1, plantProcess.getPlant().getID());
			rs = stmt.executeQuery();
			while (rs.next()) {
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
		File file = new File(exportDir.trim(), "OracleARCustomers_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".csv");
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			writer.write(lines.toString());
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return;
		}
		logger.info(count + " customers exported to " + file.getPath());
	}

	public void exportOracleAccountReceivableInvoiceInfo(Transaction trans) throws ServerArchipelException {
		exportPrintedInvoices(trans, plantProcess.getPlant());
		trans.commit();
	}
	/**
	 * Writes the printed invoices of the plant that were not exported yet into a file
	 * OracleARInvoices_<timestamp>.csv in the plant's ORACLEAREXPORTDIR, one line each (invoice number, invoice
	 * date, customer number and name, amount excluding VAT, amount to pay), and marks them exported.
	 * Returns the number of invoices exported.
	 */
	private int exportPrintedInvoices(Transaction trans, Plant plant) throws ServerArchipelException {
		String exportDir = AppServer.getInstance().getStringSettingValue(plant, "ORACLEAREXPORTDIR");
		if (exportDir == null || exportDir.trim().length() == 0) {
			logger.warn("System setting ORACLEAREXPORTDIR is not set; no invoices exported");
			return 0;
		}
		ArrayList<Long> exportedIDs = new ArrayList<Long>();
		StringBuilder lines = new StringBuilder();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select IH.INVOICEHEADER_ID, IH.INVOICENUMBER, IH.INVOICEDATE, C.CUSTOMERNUMBER, C.NAME, IH.TOTALAMOUNTEXCLVAT, IH.PAYTHISAMOUNT"
					+ " from INVOICEHEADER IH join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID"
					+ " left outer join CUSTOMER C on C.CUSTOMER_ID = IH.CUSTOMER_ID"
					+ " where BU.PLANT_ID = ? and IH.PRINTDATE is not null and (IH.EXPORTEDYN is null or IH.EXPORTEDYN <> 'Y')"
					+ " order by IH.INVOICENUMBER");
			stmt.setLong(1, plant.getID());
			rs = stmt.executeQuery();
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
			while (rs.next()) {
				exportedIDs.add(Long.valueOf(rs.getLong(1)));
				java.sql.Date invoiceDate = rs.getDate(3);
				lines.append(rs.getLong(2)).append(SEPARATOR).append(invoiceDate == null ? "" : dateFormat.format(invoiceDate)).append(SEPARATOR)
						.append(rs.getLong(4)).append(SEPARATOR).append(field(rs.getString(5))).append(SEPARATOR).append(rs.getDouble(6)).append(SEPARATOR)
						.append(rs.getDouble(7)).append("\r\n");
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		if (exportedIDs.isEmpty())
			return 0;
		File file = new File(exportDir.trim(), "OracleARInvoices_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + ".csv");
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
			writer.write(lines.toString());
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		}
		for (Long id : exportedIDs)
			pdInvoiceHeader.updateColumn(trans, "INVOICEHEADER", "EXPORTEDYN", id.longValue(), "Y");
		logger.info(exportedIDs.size() + " invoices exported to " + file.getPath());
		return exportedIDs.size();
	}

	/** A text field of the line: no separators or line ends inside. */
	private static String field(String value) {
		return value == null ? "" : value.replace(SEPARATOR, ",").replace('\r', ' ').replace('\n', ' ');
	}

	/**
	 * The lines (split at the separator) of the files in the plant's directory of the setting,
	 * file by file; every file read is renamed to <name>.done.
	 */
	private interface LineHandler {
		void handle(String[] fields) throws Exception;
	}

	private int importFiles(Transaction trans, Plant plant, String setting, LineHandler handler) throws ServerArchipelException {
		String importDir = AppServer.getInstance().getStringSettingValue(plant, setting);
		File[] files = (importDir == null || importDir.trim().length() == 0) ? null
				: new File(importDir.trim()).listFiles((dir, n) -> !n.toLowerCase().endsWith(".done"));
		if (files == null)
			return 0;
		java.util.Arrays.sort(files);
		int count = 0;
		for (File file : files) {
			try (java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(new java.io.FileInputStream(file), StandardCharsets.UTF_8))) {
				String line;
				while ((line = reader.readLine()) != null) {
					if (line.trim().length() == 0)
						continue;
					handler.handle(line.split(SEPARATOR, -1));
					count++;
				}
				trans.commit();
			} catch (Exception e) {
				trans.rollback();
				ExceptionHandlerServer.handleWithLogOnly(e, file.getPath());
				continue;
			}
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
