/*
 * run checks the configured folder, hands each plain file in name order to importFile and then
 * moves it, and always ends the scheduled process log. importFile reads a file in the plant's
 * export charset and commits or rolls back the shared transaction once per non-blank line.
 * importLine turns one line into wearer and employment records through the data layer and
 * getProductID. Because every line ends in its own commit or rollback on that one transaction,
 * each line's changes stand or fall alone.
 */
package obvatia.bl.garment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.garment.IPDWearer;
import obvatia.dal.garment.IPDWearerEmployment;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;

/**
 * The scheduled import of LCT transactions (process 96): every file in the folder of the plant
 * setting LCTIMPORTDIR is read line by line, each line being
 * <pre>customer search name;wearer number;wearer name;product code;delivery date (yyyyMMdd);transaction code</pre>
 * The customer is found by its search name, the wearer by its number at the customer (a wearer
 * that does not exist yet is created); the wearer's first employment then gets the product in its
 * inventory. Each line is committed on its own; a line that cannot be imported is logged and
 * skipped. A read file is moved to the folder's subfolder Processed.
 */
public class ProcessImportLctTransactions extends MethodObject {

	private static final String SEPARATOR = ";";
	private static final String SQL_PRODUCT_ID = "select PRODUCT_ID from PRODUCT where CODE = ?";

	private final Session session;
	/**
	 * Committed after every good line and rolled back after every failed one, so it should carry
	 * no uncommitted work of the caller when run starts.
	 */
	private final transient Transaction trans;
	private final PlantProcess plantProcess;
	private final ABSResourceBundle res;

	private transient IPDCustomer pdCustomer;
	private transient IPDWearer pdWearer;
	private transient IPDWearerEmployment pdWearerEmployment;

	public ProcessImportLctTransactions(Session session, Transaction trans, PlantProcess plantProcess) {
		super();
		this.session = session;
		this.trans = trans;
		this.plantProcess = plantProcess;
		this.res = ABSResourceBundle.getBundle("ProcessImportLctTransactions_Res");
	}

	public void run() throws ServerArchipelException {
		// -1 stands for no log job when the plant process has none.
		long absLogProcessJobID = plantProcess.getAbsLogProcessJob() != null ? plantProcess.getAbsLogProcessJob().getID() : -1;
		ScheduledProcessLogFile log = new ScheduledProcessLogFile(plantProcess.getProcess().getLogFileName(),
				ABSUtil.getTimestampToString(plantProcess.getLastRun()), "", 0, absLogProcessJobID,
				ScheduledProcessLogFile.getSettingLogDestination(plantProcess.getPlant()));
		try {
			String folderName = AppServer.getInstance().getStringSettingValue(plantProcess.getPlant(), "LCTIMPORTDIR");
			File folder = folderName == null ? null : new File(folderName.trim());
			// A missing setting or a path that is not a directory ends the run after one level 3
			// log line; the finally block still ends the log.
			if (folder == null || !folder.isDirectory()) {
				log.addMessageLinePlusNewLine(res.getString("msgNoImportFolder") + " " + folderName, 3);
				return;
			}
			File[] files = folder.listFiles();
			if (files == null)
				return;
			// Sorting by path name fixes the import order, so 01.txt is read before 02.txt.
			Arrays.sort(files);
			File processed = new File(folder, "Processed");
			for (File file : files) {
				// The Processed subfolder is itself a directory and is skipped here; it is created
				// only when the first file is moved.
				if (file.isFile()) {
					importFile(file, log);
					if (!processed.isDirectory())
						processed.mkdirs();
					// A file that cannot be moved stays in the folder and is listed again by a
					// later run; the failure is logged at level 2.
					if (!file.renameTo(new File(processed, file.getName())))
						log.addMessageLinePlusNewLine(res.getString("msgNotMoved") + " " + file.getName(), 2);
				}
			}
		} finally {
			log.end();
		}
	}

	private void importFile(File file, ScheduledProcessLogFile log) throws ServerArchipelException {
		log.addMessageLinePlusNewLine(res.getString("msgImportFile") + " " + file.getName());
		int imported = 0;
		int failed = 0;
		BufferedReader reader = null;
		try {
			String charsetName = ABSUtil.getCharsetForSystemSetting(AppServer.getInstance().getIntSettingValue(plantProcess.getPlant(), "EXPORTCHARSET"));
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName));
			String line;
			// Blank lines are counted too, so the number in the log is the physical line in the
			// file.
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				if (line.trim().length() == 0)
					continue;
				try {
					importLine(line);
					trans.commit();
					imported++;
				} catch (Exception e) {
					// one line that cannot be imported does not stop the file
					trans.rollback();
					failed++;
					log.addMessageLinePlusNewLine(res.getString("msgLineNotImported") + " " + lineNumber + ": " + line + ": " + e.getMessage(), 3);
				}
			}
		} catch (Exception e) {
			// Reached when the file cannot be opened or read, for example with an unknown charset
			// name; lines committed before the failure stay committed.
			ExceptionHandlerServer.handleWithLogOnly(e, "LCT import of " + file.getName());
			log.addMessageLinePlusNewLine(res.getString("msgFileNotRead") + " " + file.getName() + ": " + e.getMessage(), 3);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
		}
		log.addMessageLinePlusNewLine(imported + " " + res.getString("msgLinesImported") + ", " + failed + " " + res.getString("msgLinesFailed"));
	}

	private void importLine(String line) throws Exception {
		// The limit -1 keeps trailing empty fields, so "A;7;B;P;d;" gives six fields with an empty
		// transaction code; any fields after the sixth are ignored.
		String[] fields = line.split(SEPARATOR, -1);
		if (fields.length < 6)
			throw new ServerArchipelException(res.getString("msgWrongLine"));
		Customer customer = pdCustomer.getCustomerForLCTTransaction(trans, fields[0].trim(), res, false);
		if (customer == null)
			throw new ServerArchipelException(res.getString("msgCustomerNotFound") + " " + fields[0].trim());
		// A wearer number that is not a whole number throws NumberFormatException, which
		// importFile counts as a failed line.
		long wearerNumber = Long.parseLong(fields[1].trim());
		long productID = getProductID(fields[3].trim());
		if (productID <= 0)
			throw new ServerArchipelException(res.getString("msgProductNotFound") + " " + fields[3].trim());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects a month 13 or a day 32 instead of rolling it over into the
		// next month.
		dateFormat.setLenient(false);
		Date deliveryDate = new Date(dateFormat.parse(fields[4].trim()).getTime());
		String transactionCode = fields[5].trim();

		// A result above zero means the wearer already exists at this customer; otherwise the
		// wearer is created first, because the employment call is given the new wearer object.
		long wearerID = pdWearer.getWearerByNumber(trans, customer.getID(), Long.valueOf(wearerNumber));
		if (wearerID > 0) {
			pdWearerEmployment.updateWearerEmploymentForLctTransaction(trans, customer.getID(), wearerID, productID, deliveryDate, transactionCode);
		} else {
			Wearer wearer = new Wearer(-1);
			wearer.setCustomer(customer);
			wearer.setWearerNumber(wearerNumber);
			wearer.setFullName(fields[2].trim());
			wearer.setSearchName(fields[2].trim().toUpperCase());
			wearer.setDateActive(deliveryDate);
			wearer.setDateInactive(ABSUtil.getABSMaxDate());
			pdWearer.create(trans, wearer);
			pdWearerEmployment.createWearerEmploymentForLctTransaction(trans, customer.getID(), wearer, productID, deliveryDate, transactionCode);
		}
	}

	private long getProductID(String productCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 is returned when no product has the code; when several rows match, the first one read
		// wins.
		long productID = -1;
		try {
			stmt = trans.getConnection().prepareStatement(SQL_PRODUCT_ID);
			stmt.setString(1, productCode);
			rs = stmt.executeQuery();
			if (rs.next())
				productID = rs.getLong(1);
		} catch (Exception e) {
			// Any SQL error goes to ExceptionHandlerServer.handle; if that returns, -1 comes back
			// and importLine reports the product as not found.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return productID;
	}
}
