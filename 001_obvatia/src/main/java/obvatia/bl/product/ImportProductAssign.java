/*
 * The import runs in layers. importProduct finds the folder, opens one Transaction, reads the star
 * finishing method id once and hands each file to importFile. importFile reads the file in the
 * plant's export charset, passes every non-blank line to importLine and counts the outcomes.
 * importLine resolves the three codes to ids through getID, asks the product list data object
 * whether the entry already exists and creates it if not. The transaction is shared by all files
 * but committed or rolled back per line, and one ProxyCallbackProgressListener, whose bar counts
 * files, carries all messages.
 */
package obvatia.bl.product;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * The import of product assignments to customers: every file in the folder of the plant setting
 * PRODUCTASSIGNIMPORTDIR is read line by line, each line being
 * <pre>customer number;product code;size code;start date (yyyyMMdd)</pre>
 * A product and size that the customer's product list does not hold from the start date on is
 * added to it (with the finishing method star) from that date. A test run only checks the lines
 * and reports what would be added; otherwise each line is committed on its own and a read file is
 * moved to the folder's subfolder Processed. A line that cannot be imported is reported and skipped.
 */
public class ImportProductAssign extends MethodObject {

	private static final Logger logger = Logger.getLogger(ImportProductAssign.class);

	private static final String SEPARATOR = ";";

	private final Session session;

	/**
	 * Data access objects used by importProduct and importLine; being transient, they are left out
	 * when the object is serialized.
	 */
	private transient IPDProductListPerCustomer pdProductListPerCustomer;
	private transient IPDFinishingMethod pdFinishingMethod;

	public ImportProductAssign(Session session) {
		super();
		this.session = session;
	}

	public Session getSession() {
		return session;
	}

	/**
	 * Returns early, before any transaction is taken, when the folder is missing or holds no
	 * files; the finally block still ends the progress process in those cases.
	 */
	public void importProduct(CallbackObject progress, boolean testRun) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		Transaction trans = null;
		proxyPL.startProcess();
		try {
			String folderName = AppServer.getInstance().getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), "PRODUCTASSIGNIMPORTDIR");
			// A null setting leaves folder null, which the next check reports together with the
			// raw value.
			File folder = folderName == null ? null : new File(folderName.trim());
			if (folder == null || !folder.isDirectory()) {
				proxyPL.setErrorMessage("Import folder (system setting PRODUCTASSIGNIMPORTDIR) not found: " + folderName);
				return;
			}
			ArrayList<File> files = new ArrayList<File>();
			File[] list = folder.listFiles();
			if (list != null) {
				// Sorting the File array orders files by path name, so files are imported in name
				// order.
				Arrays.sort(list);
				for (File file : list) {
					// Subfolders, including Processed from earlier runs, are skipped because only
					// plain files are kept.
					if (file.isFile())
						files.add(file);
				}
			}
			if (files.isEmpty()) {
				proxyPL.setMessage("No files to import in " + folder.getPath());
				return;
			}
			proxyPL.setNoOfUnitsBar(files.size());
			// One transaction serves every file; importFile commits or rolls it back line by line.
			trans = TransactionManager.getInstance().getTransaction(session);
			long finishingMethodStarID = pdFinishingMethod.getFinishingMethodStarID(trans);
			File processed = new File(folder, "Processed");
			for (File file : files) {
				importFile(trans, file, finishingMethodStarID, testRun, proxyPL);
				if (!testRun) {
					// The Processed folder is created on the first real import; in a test run
					// files stay where they are.
					if (!processed.isDirectory())
						processed.mkdirs();
					// When renameTo fails the file stays in the import folder and is read again on
					// the next run.
					if (!file.renameTo(new File(processed, file.getName())))
						proxyPL.setWarningMessage("File not moved to " + processed.getPath() + ": " + file.getName());
				}
				proxyPL.incrementBar();
			}
		} catch (ProcessCancelledException e) {
			if (trans != null)
				trans.rollback();
			proxyPL.setCancelledMessage("Import of product assignments cancelled");
		} finally {
			// Releasing in finally returns the transaction on success, cancel and exceptions
			// alike.
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(session);
		}
	}

	/**
	 * Counts each line as assigned, already present or failed, and reports the totals once the
	 * file is done. Errors while opening or reading the file are caught here, so importProduct
	 * still moves the file afterwards.
	 */
	private void importFile(Transaction trans, File file, long finishingMethodStarID, boolean testRun, ProxyCallbackProgressListener proxyPL)
			throws ServerArchipelException {
		proxyPL.setMessage((testRun ? "Test run of file " : "Import of file ") + file.getName());
		int assigned = 0;
		int present = 0;
		int failed = 0;
		BufferedReader reader = null;
		try {
			// The charset comes from the plant's EXPORTCHARSET setting.
			String charsetName = ABSUtil.getCharsetForSystemSetting(AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "EXPORTCHARSET"));
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), charsetName));
			String line;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				// Blank lines are counted too, so reported line numbers match the file.
				lineNumber++;
				if (line.trim().length() == 0)
					continue;
				try {
					if (importLine(trans, line, finishingMethodStarID, testRun)) {
						assigned++;
					} else {
						present++;
					}
					// Committing per line means a later failing line cannot undo this one.
					if (!testRun)
						trans.commit();
				} catch (Exception e) {
					// one line that cannot be imported does not stop the file
					if (!testRun)
						trans.rollback();
					failed++;
					proxyPL.setErrorMessage("Line " + lineNumber + " not imported: " + line + ": " + e.getMessage());
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "Product assignment import of " + file.getName());
			proxyPL.setErrorMessage("File not read: " + file.getName() + ": " + e.getMessage());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "");
				}
			}
		}
		// With three new entries, one existing and none failing, the message reads "name: 3
		// products assigned, 1 already assigned, 0 lines failed".
		String message = file.getName() + ": " + assigned + (testRun ? " products to assign, " : " products assigned, ") + present
				+ " already assigned, " + failed + " lines failed";
		logger.info(message);
		proxyPL.setMessage(message);
	}

	/**
	 * Whether the line's product is (in a test run: would be) added to the customer's product list.
	 */
	private boolean importLine(Transaction trans, String line, long finishingMethodStarID, boolean testRun) throws Exception {
		// The limit of -1 keeps trailing empty fields, so a line ending in a separator still
		// yields four fields and fails later on the empty date. Fields beyond the fourth are
		// ignored.
		String[] fields = line.split(SEPARATOR, -1);
		if (fields.length < 4)
			throw new ServerArchipelException("The line has not the fields customer number;product code;size code;start date");
		// A customer number that is not numeric throws NumberFormatException, which importFile
		// counts as a failed line.
		long customerID = getID(trans, "select CUSTOMER_ID from CUSTOMER where CUSTOMERNUMBER = ?", Long.valueOf(Long.parseLong(fields[0].trim())));
		// getID returns -1 when no row matches, so any id of 0 or below is treated as not found.
		if (customerID <= 0)
			throw new ServerArchipelException("Customer not found: " + fields[0].trim());
		long productID = getID(trans, "select PRODUCT_ID from PRODUCT where CODE = ?", fields[1].trim());
		if (productID <= 0)
			throw new ServerArchipelException("Product not found: " + fields[1].trim());
		long sizeDefinitionID = getID(trans, "select SIZEDEFINITION_ID from SIZEDEFINITION where CODE = ?", fields[2].trim());
		if (sizeDefinitionID <= 0)
			throw new ServerArchipelException("Size not found: " + fields[2].trim());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing rejects a day or month out of range instead of rolling it into the
		// next month.
		dateFormat.setLenient(false);
		// Converted to java.sql.Date for the data access calls.
		Date startDate = new Date(dateFormat.parse(fields[3].trim()).getTime());

		// A result of 1 means the entry is already there: nothing is written and importFile counts
		// the line as present.
		if (pdProductListPerCustomer.checkImpProductAssignPLPC(trans, customerID, productID, sizeDefinitionID, startDate) == 1)
			return false;
		// A test run still returns true without creating anything, so the line counts as to
		// assign.
		if (!testRun) {
			ProductListPerCustomer plpc = new ProductListPerCustomer();
			plpc.setCustomer(new Customer(customerID));
			plpc.setProduct(new Product(productID));
			plpc.setSizeDefinition(new SizeDefinition(sizeDefinitionID));
			// Every imported entry gets the star finishing method looked up once in importProduct.
			plpc.setFinishingMethod(new FinishingMethod(finishingMethodStarID));
			plpc.setDateActive(startDate);
			// The inactive date is set to ABSUtil.getABSMaxDate, leaving the entry open-ended.
			plpc.setDateInactive(ABSUtil.getABSMaxDate());
			pdProductListPerCustomer.create(trans, plpc);
		}
		return true;
	}

	/**
	 * Binds the key as a long when it is a Long and as a String otherwise, then returns the first
	 * column of the first row, or -1 if there is none. SQL errors go to
	 * ExceptionHandlerServer.handle, and if that returns, -1 comes back.
	 */
	private static long getID(Transaction trans, String sql, Object key) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			if (key instanceof Long) {
				stmt.setLong(1, ((Long) key).longValue());
			} else {
				stmt.setString(1, (String) key);
			}
			rs = stmt.executeQuery();
			if (rs.next())
				id = rs.getLong(1);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes the result set and statement; the connection belongs to the transaction and
			// stays open.
			DbUtils.close(rs, stmt);
		}
		return id;
	}
}
