/*
 * The constructor performs the whole import. It fixes the separator from the format and hands the
 * lines to importLines, which takes one transaction from TransactionManager and passes each
 * non-blank line to importLine, counting successes and failures for the progress listener.
 * importLine parses every field before touching the database. It then looks up the supplier
 * product, inserts or updates it, and deletes and reinserts its price for the start date, all on
 * the shared transaction. The finally block of importLines always releases the transaction and
 * ends the process on the listener.
 */
package obvatia.bl.product;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.log4j.Logger;

import obvatia.bl.MethodObject;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;

/**
 * The import of a supplier's catalog, run when it is made: the lines of the catalog file (read by
 * the client) are, in import format 1 tab separated, else semicolon separated,
 * <pre>supplier product code;supplier size code;description;purchase price;box quantity;minimum order quantity</pre>
 * (the last two may be left out). The supplier product of the code and size code is made or
 * updated (and made active), and gets the purchase price from the start date on, in place of a
 * price it had from that date. Each line is committed on its own; a line that cannot be imported
 * is reported and skipped.
 */
public class ImportSupplierCatalog extends MethodObject {

	private static final Logger logger = Logger.getLogger(ImportSupplierCatalog.class);

	/**
	 * Any other format value, not only 2, selects the semicolon.
	 */
	public static final int FORMAT_TAB_SEPARATED = 1;

	/**
	 * nvl maps a null size code to a blank on both sides, so a line without a size code finds the
	 * product stored without one; a plain = would never match null.
	 */
	private static final String SQL_FIND = "select SUPPLIERPRODUCT_ID from SUPPLIERPRODUCT where SUPPLIER_ID = ? and SUPPLIERPRODUCTCODE = ? "
			+ "and nvl(SUPPLIERSIZECODE, ' ') = nvl(?, ' ')";
	private static final String SQL_CREATE = "insert into SUPPLIERPRODUCT (SUPPLIERPRODUCT_ID, SUPPLIER_ID, SUPPLIERPRODUCTCODE, SUPPLIERSIZECODE, "
			+ "SUPPLIERPRODUCTDESCRIPTION, BOXQUANTITY, MINORDERQTY, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, 'Y', ?, ?)";
	/**
	 * Box and minimum quantities bound as null keep the stored values; the description is always
	 * overwritten and the product is set active again.
	 */
	private static final String SQL_STORE = "update SUPPLIERPRODUCT set SUPPLIERPRODUCTDESCRIPTION = ?, BOXQUANTITY = nvl(?, BOXQUANTITY), "
			+ "MINORDERQTY = nvl(?, MINORDERQTY), ACTIVE = 'Y', SYSTEMUSER_ID = ?, TIMESTAMP = ? where SUPPLIERPRODUCT_ID = ?";
	/**
	 * Only a price starting exactly on the import's start date is removed; prices from other dates
	 * stay.
	 */
	private static final String SQL_REMOVE_PRICE = "delete from SUPPLIERPRODUCTPRICE where SUPPLIERPRODUCT_ID = ? and STARTDATE = ?";
	private static final String SQL_CREATE_PRICE = "insert into SUPPLIERPRODUCTPRICE (SUPPLIERPRODUCTPRICE_ID, SUPPLIERPRODUCT_ID, STARTDATE, PURCHASEPRICE, "
			+ "SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";

	private final Session session;
	private final long supplierID;
	private final Date startDate;
	private final String separator;

	/**
	 * All the work happens here, so making the object is running the import; fileName only appears
	 * in messages, and the elements of linesFile are read through toString.
	 */
	public ImportSupplierCatalog(CallbackObject pl, long supplierID, int importFormat, String fileName, Date startDate, ArrayList linesFile,
			Session session) throws ServerArchipelException {
		super();
		this.session = session;
		this.supplierID = supplierID;
		this.startDate = startDate;
		this.separator = importFormat == FORMAT_TAB_SEPARATED ? "\t" : ";";
		importLines(new ProxyCallbackProgressListener(pl), fileName, linesFile);
	}

	public Session getSession() {
		return session;
	}

	private void importLines(ProxyCallbackProgressListener proxyPL, String fileName, ArrayList linesFile) throws ServerArchipelException {
		Transaction trans = null;
		int imported = 0;
		int failed = 0;
		// Started first so that the endProcess in the finally block always has a matching start,
		// even for an empty list.
		proxyPL.startProcess();
		try {
			// Returns before any transaction is taken; the finally block still ends the process.
			if (linesFile == null || linesFile.isEmpty()) {
				proxyPL.setMessage("No lines to import in " + fileName);
				return;
			}
			// One bar unit per list element, blank ones included, because incrementBar runs for
			// every element.
			proxyPL.setNoOfUnitsBar(linesFile.size());
			// One transaction serves all lines; each line ends in its own commit or rollback.
			trans = TransactionManager.getInstance().getTransaction(session);
			int lineNumber = 0;
			for (Object o : linesFile) {
				lineNumber++;
				// A null element is treated as a blank line and skipped.
				String line = o == null ? "" : o.toString();
				// Blank lines count in neither total but still advance lineNumber, so the numbers
				// in error messages match positions in the file.
				if (line.trim().length() > 0) {
					try {
						importLine(trans, line);
						// The commit makes this line permanent before the next line starts, so a
						// later rollback cannot undo it.
						trans.commit();
						imported++;
					} catch (Exception e) {
						// one line that cannot be imported does not stop the catalog
						trans.rollback();
						failed++;
						proxyPL.setErrorMessage("Line " + lineNumber + " not imported: " + line + ": " + e.getMessage());
					}
				}
				proxyPL.incrementBar();
			}
			// For example, 100 lines with 2 blank and 3 rejected give 95 imported, 3 lines failed.
			String message = fileName + ": " + imported + " supplier products imported, " + failed + " lines failed";
			logger.info(message);
			proxyPL.setMessage(message);
		} catch (ProcessCancelledException e) {
			proxyPL.setCancelledMessage("Import of " + fileName + " cancelled after " + imported + " supplier products");
		} finally {
			// trans is still null when the list was empty, so only a transaction actually taken is
			// released.
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(session);
		}
	}

	/**
	 * Parse errors are thrown before any SQL runs, so such a line leaves nothing to roll back and
	 * is counted as failed by importLines.
	 */
	private void importLine(Transaction trans, String line) throws Exception {
		// The -1 limit keeps trailing empty fields: P1;S;Shirt;9.95;; gives six fields, the last
		// two empty and therefore null quantities.
		String[] fields = line.split(separator, -1);
		if (fields.length < 4)
			throw new ServerArchipelException("The line has not the fields supplier product code, supplier size code, description and purchase price");
		String productCode = fields[0].trim();
		if (productCode.length() == 0)
			throw new ServerArchipelException("No supplier product code");
		// An empty size code becomes null, which SQL_FIND and the insert both treat as no size
		// code.
		String sizeCode = fields[1].trim().length() == 0 ? null : fields[1].trim();
		String description = fields[2].trim();
		// A comma decimal mark is accepted, so 12,50 parses as 12.5; only one decimal mark may
		// appear.
		double price = Double.parseDouble(fields[3].trim().replace(',', '.'));
		// Quantities must be whole numbers; 12.0 throws NumberFormatException and fails the line.
		Long boxQuantity = fields.length > 4 && fields[4].trim().length() > 0 ? Long.valueOf(fields[4].trim()) : null;
		Long minOrderQty = fields.length > 5 && fields[5].trim().length() > 0 ? Long.valueOf(fields[5].trim()) : null;

		// One timestamp is shared by the product row and the price row of this line.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// -1 means that no product has been found yet; the ID of the first matching row
			// replaces it.
			long supplierProductID = -1;
			stmt = trans.getConnection().prepareStatement(SQL_FIND);
			stmt.setLong(1, supplierID);
			stmt.setString(2, productCode);
			stmt.setString(3, sizeCode);
			rs = stmt.executeQuery();
			if (rs.next())
				supplierProductID = rs.getLong(1);
			// Closed before stmt is reused for the write; rs is cleared so the finally block does
			// not close it a second time.
			DbUtils.close(rs, stmt);
			rs = null;

			// idx follows the order of the ? marks: nine for SQL_CREATE, where ACTIVE is the
			// literal 'Y', and six for SQL_STORE, ending with the ID.
			int idx = 1;
			if (supplierProductID < 0) {
				// A new product takes its ID from PersistenceDelegate for the table
				// SUPPLIERPRODUCT.
				supplierProductID = PersistenceDelegate.getTableNextID(trans, "SUPPLIERPRODUCT");
				stmt = trans.getConnection().prepareStatement(SQL_CREATE);
				stmt.setLong(idx++, supplierProductID);
				stmt.setLong(idx++, supplierID);
				stmt.setString(idx++, productCode);
				stmt.setString(idx++, sizeCode);
				stmt.setString(idx++, description);
				setLong(stmt, idx++, boxQuantity);
				setLong(stmt, idx++, minOrderQty);
				stmt.setLong(idx++, trans.getSysUserID());
				stmt.setTimestamp(idx++, now);
			} else {
				stmt = trans.getConnection().prepareStatement(SQL_STORE);
				stmt.setString(idx++, description);
				setLong(stmt, idx++, boxQuantity);
				setLong(stmt, idx++, minOrderQty);
				stmt.setLong(idx++, trans.getSysUserID());
				stmt.setTimestamp(idx++, now);
				stmt.setLong(idx++, supplierProductID);
			}
			stmt.executeUpdate();
			DbUtils.close(stmt);

			// Deleting before inserting means that importing the same line twice still leaves a
			// single price for this product and start date.
			stmt = trans.getConnection().prepareStatement(SQL_REMOVE_PRICE);
			stmt.setLong(1, supplierProductID);
			stmt.setDate(2, startDate);
			stmt.executeUpdate();
			DbUtils.close(stmt);

			idx = 1;
			stmt = trans.getConnection().prepareStatement(SQL_CREATE_PRICE);
			stmt.setLong(idx++, PersistenceDelegate.getTableNextID(trans, "SUPPLIERPRODUCTPRICE"));
			stmt.setLong(idx++, supplierProductID);
			stmt.setDate(idx++, startDate);
			stmt.setDouble(idx++, price);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, now);
			stmt.executeUpdate();
		} catch (Exception e) {
			// Database errors are handed to ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Binds a missing quantity as SQL NULL of type NUMERIC, which the nvl in SQL_STORE turns into
	 * keeping the stored value.
	 */
	private static void setLong(PreparedStatement stmt, int idx, Long value) throws Exception {
		if (value == null) {
			stmt.setNull(idx, Types.NUMERIC);
		} else {
			stmt.setLong(idx, value.longValue());
		}
	}
}
