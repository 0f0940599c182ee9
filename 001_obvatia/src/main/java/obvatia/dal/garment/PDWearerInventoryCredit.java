/*
 * Maps WearerInventoryCredit objects to rows of WEARERINVENTORYCREDIT and back, and finds the
 * newest credit for a given wearer inventory, return day and loss charge invoice line. create,
 * store and loadInfo bind and read the statement they are given in the column order of the CREATE,
 * STORE and LOAD strings set in the constructor. A column added to one string must therefore be
 * added at the same position in the matching method. References to the invoice header, cost center
 * and loss charge invoice line are written as bare IDs, with SQL null standing for a missing
 * reference.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of wearer inventory credit (table WEARERINVENTORYCREDIT).
 */
@Repository
public final class PDWearerInventoryCredit extends PersistenceDelegate<WearerInventoryCredit> implements IPDWearerInventoryCredit {

	public PDWearerInventoryCredit() {
		CREATE = "insert into WEARERINVENTORYCREDIT (WEARERINVENTORYCREDIT_ID, AMOUNT, INVOICEHEADER_ID, QUANTITY, RETURNDATE, COSTCENTER_ID, LOSSCHARGEINVOICELINE_ID, WEARERINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WEARERINVENTORYCREDIT set AMOUNT = ?, INVOICEHEADER_ID = ?, QUANTITY = ?, RETURNDATE = ?, COSTCENTER_ID = ?, LOSSCHARGEINVOICELINE_ID = ?, WEARERINVENTORY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVENTORYCREDIT_ID = ?";
		LOAD = "select WEARERINVENTORYCREDIT_ID, AMOUNT, INVOICEHEADER_ID, QUANTITY, RETURNDATE, COSTCENTER_ID, LOSSCHARGEINVOICELINE_ID, WEARERINVENTORY_ID, SYSTEMUSER_ID, TIMESTAMP from WEARERINVENTORYCREDIT where WEARERINVENTORYCREDIT_ID = ?";
		REMOVE = "delete from WEARERINVENTORYCREDIT where WEARERINVENTORYCREDIT_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WearerInventoryCredit obj, long sysUserID) throws Exception {
		// The key comes from getTableNextID before any binding. It is bound as the first column
		// and is also what the caller gets back.
		long id = getTableNextID(conn, "WEARERINVENTORYCREDIT");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setDouble(col++, obj.getAmount());
		// A missing invoice header, cost center or loss charge invoice line is written as SQL null
		// of type NUMERIC. Otherwise only the referenced object's ID is stored.
		if (obj.getInvoiceHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getInvoiceHeader().getID());
		}
		stmt.setInt(col++, obj.getQuantity());
		stmt.setDate(col++, obj.getReturnDate());
		if (obj.getCostCenter() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCostCenter().getID());
		}
		if (obj.getLossChargeInvoiceLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getLossChargeInvoiceLine().getID());
		}
		// The wearer inventory ID is a plain long and is bound as it is, with no null case.
		stmt.setLong(col++, obj.getWearerInventoryID());
		// The user and the timestamp come from the sysUserID argument and from the clock at the
		// moment of the call, not from the object. Every write therefore stamps the current user
		// and time.
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WearerInventoryCredit obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setDouble(col++, obj.getAmount());
		if (obj.getInvoiceHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getInvoiceHeader().getID());
		}
		stmt.setInt(col++, obj.getQuantity());
		stmt.setDate(col++, obj.getReturnDate());
		if (obj.getCostCenter() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCostCenter().getID());
		}
		if (obj.getLossChargeInvoiceLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getLossChargeInvoiceLine().getID());
		}
		stmt.setLong(col++, obj.getWearerInventoryID());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The key goes last because it fills the where clause at the end of STORE, after the nine
		// set columns.
		stmt.setLong(col++, obj.getID());
		// Zero rows updated means no row has this key. That case is reported as an SQLException
		// carrying ExceptionHandlerServer.NO_DATA_FOUND as its vendor code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WearerInventoryCredit obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 is the key the object already holds.
			int col = 2;
			obj.setAmount(rs.getDouble(col++));
			long invoiceHeaderID = rs.getLong(col++);
			// For the invoice header, a stored 0 is read as no header, the same as SQL null.
			// wasNull must be asked right after the getLong it refers to.
			obj.setInvoiceHeader((rs.wasNull() || invoiceHeaderID == 0) ? null : new InvoiceHeader(invoiceHeaderID));
			obj.setQuantity(rs.getInt(col++));
			obj.setReturnDate(rs.getDate(col++));
			long costCenterID = rs.getLong(col++);
			// For the cost center, and likewise for the loss charge invoice line below, only SQL
			// null means no reference. A stored 0 gives an object with ID 0.
			obj.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
			long lossChargeInvoiceLineID = rs.getLong(col++);
			obj.setLossChargeInvoiceLine(rs.wasNull() ? null : new InvoiceLineProduct(lossChargeInvoiceLineID));
			obj.setWearerInventoryID(rs.getLong(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The credit of the wearer inventory returned on the day given for the loss charge invoice
	 * line; null when there is none.
	 */
	@Override
	public WearerInventoryCredit getWearerInventoryCredit(Transaction trans, long wearerInventoryID, Date returnDate, long lossChargeInvoiceLineID)
			throws ServerArchipelException {
		long id = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// max() is an aggregate, so the query returns one row even when nothing matches, and
			// that row's value is then SQL null. trunc drops the time of day from RETURNDATE, so a
			// return at any time on the day of returnDate matches.
			stmt = trans.getConnection().prepareStatement("select max(WEARERINVENTORYCREDIT_ID) from WEARERINVENTORYCREDIT where WEARERINVENTORY_ID = ? "
					+ "and trunc(RETURNDATE) = ? and LOSSCHARGEINVOICELINE_ID = ?");
			stmt.setLong(1, wearerInventoryID);
			stmt.setDate(2, returnDate);
			stmt.setLong(3, lossChargeInvoiceLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
				// When no credit matches, getLong gives 0 and wasNull reports the null, so id is
				// reset to -1 and the method returns null. Example: matching credits 14 and 20
				// give id 20, which is then loaded.
				if (rs.wasNull()) {
					id = -1;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		if (id < 0) {
			return null;
		}
		// The found credit is filled through the inherited loadInfo overload that takes a
		// transaction. This happens after this statement and result set are closed.
		WearerInventoryCredit credit = new WearerInventoryCredit(id);
		loadInfo(trans, credit);
		return credit;
	}
}
