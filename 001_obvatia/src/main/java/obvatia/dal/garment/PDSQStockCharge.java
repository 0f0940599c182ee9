/*
 * Maps SQStockCharge objects to rows of SQSTOCKCHARGE and supports invoicing those rows. create,
 * store and loadInfo work by position on a statement that the caller has prepared and owns.
 * getQuantityToInvoiceForCustomer sums a customer's uninvoiced quantities per process business
 * unit and keeps the grand total in a field. getQuantityToInvoice returns that total afterwards,
 * so the two must be called in that order. setLinesToInvoiced then stamps the same set of lines
 * with an invoice header, which drops them from later sums.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StatusQuoHeader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.SQStockCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Product;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import java.util.Hashtable;

/**
 * Persistence of sqstock charge (table SQSTOCKCHARGE).
 */
@Repository
public final class PDSQStockCharge extends PersistenceDelegate<SQStockCharge> implements IPDSQStockCharge {

	/**
	 * The column order here must match the binding in create and store and the reading in
	 * loadInfo.
	 */
	public PDSQStockCharge() {
		CREATE = "insert into SQSTOCKCHARGE (SQSTOCKCHARGE_ID, QUANTITY, STATUSQUOHEADER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update SQSTOCKCHARGE set QUANTITY = ?, STATUSQUOHEADER_ID = ?, CUSTOMER_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQSTOCKCHARGE_ID = ?";
		LOAD = "select SQSTOCKCHARGE_ID, QUANTITY, STATUSQUOHEADER_ID, CUSTOMER_ID, PRODUCT_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from SQSTOCKCHARGE where SQSTOCKCHARGE_ID = ?";
		REMOVE = "delete from SQSTOCKCHARGE where SQSTOCKCHARGE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SQStockCharge obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "SQSTOCKCHARGE");
		// Fills parameters 1 to 8: the key, the quantity, four optional references, the user and
		// the time.
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setLong(col++, obj.getQuantity());
		if (obj.getStatusQuoHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatusQuoHeader().getID());
		}
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		// The user comes from the call and the time from the clock; obj's own timestamp is never
		// written.
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SQStockCharge obj, long sysUserID) throws Exception {
		// These are the same seven fields as in create, starting at index 1, with the key at 8 for
		// the where clause.
		int col = 1;
		stmt.setLong(col++, obj.getQuantity());
		if (obj.getStatusQuoHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatusQuoHeader().getID());
		}
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// An update that touches no row throws an SQLException with the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SQStockCharge obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 is the key.
			int col = 2;
			obj.setQuantity(rs.getLong(col++));
			long statusQuoHeaderID = rs.getLong(col++);
			// A header ID of 0 is read as no header, just like NULL. The customer, product and
			// size references below keep an ID of 0.
			obj.setStatusQuoHeader((rs.wasNull() || statusQuoHeaderID == 0) ? null : new StatusQuoHeader(statusQuoHeaderID));
			// wasNull refers to the most recent getLong, so each check must follow its own read.
			long customerID = rs.getLong(col++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			long productID = rs.getLong(col++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			long sizeDefinitionID = rs.getLong(col++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The total quantity found by the last getQuantityToInvoiceForCustomer. */
	private double quantityToInvoice;

	/**
	 * The total quantity of the last getQuantityToInvoiceForCustomer.
	 */
	@Override
	public double getQuantityToInvoice() throws ServerArchipelException {
		// Returns 0 until a sum has been made, and afterwards the total of the latest
		// getQuantityToInvoiceForCustomer. Every call of that method replaces the total.
		return quantityToInvoice;
	}

	/**
	 * The stock charge quantity of the customer not invoiced yet, of the status quos with the
	 * invoice business unit: per process business unit (Long key, Double quantity).
	 */
	@Override
	public Hashtable getQuantityToInvoiceForCustomer(Transaction trans, long customerID, long invoiceBusinessUnitID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// A raw Hashtable keyed by Long process business unit ID, with Double sums. It stays empty
		// when nothing is left to invoice.
		Hashtable result = new Hashtable();
		// The total is reset before querying so it never carries over from a previous customer.
		quantityToInvoice = 0;
		try {
			// Joins each charge line to its status quo header. It keeps only headers of type 6
			// with the given invoice business unit and lines with no invoice yet, then groups the
			// sums by process business unit.
			stmt = trans.getConnection().prepareStatement("select H.PROCESSBUSINESSUNIT_ID, sum(L.QUANTITY) from SQSTOCKCHARGE L, STATUSQUOHEADER H "
					+ "where L.STATUSQUOHEADER_ID = H.STATUSQUOHEADER_ID and H.STATUSQUOTYPE = 6 and L.CUSTOMER_ID = ? "
					+ "and H.INVOICEBUSINESSUNIT_ID = ? and L.INVOICEHEADER_ID is null group by H.PROCESSBUSINESSUNIT_ID");
			stmt.setLong(1, customerID);
			stmt.setLong(2, invoiceBusinessUnitID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Example: the groups (unit 10, 5) and (unit 12, 3) give the map {10=5.0, 12=3.0}
				// and a total of 8.0.
				double quantity = rs.getDouble(2);
				result.put(Long.valueOf(rs.getLong(1)), Double.valueOf(quantity));
				quantityToInvoice += quantity;
			}
		} catch (Exception ex) {
			// Failures are handed to ExceptionHandlerServer. Either way, the finally block closes
			// the result set and statement.
			ExceptionHandlerServer.handle(ex);
		} finally {
			// This method prepared the statement itself, so it closes both the result set and the
			// statement.
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Records the invoice on the stock charge lines of the customer not invoiced yet, of the
	 * status quos with the invoice business unit.
	 */
	@Override
	public void setLinesToInvoiced(Transaction trans, long customerID, long invoiceBusinessUnitID, long invoiceHeaderID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// The filter mirrors the sum query: same customer, a type 6 header with the invoice
			// business unit, and no invoice yet. So the lines that were summed are the ones that
			// get the invoice, if nothing changed in between. Lines that are already invoiced are
			// never overwritten.
			stmt = trans.getConnection().prepareStatement("update SQSTOCKCHARGE set INVOICEHEADER_ID = ? where CUSTOMER_ID = ? and INVOICEHEADER_ID is null "
					+ "and STATUSQUOHEADER_ID in (select STATUSQUOHEADER_ID from STATUSQUOHEADER where STATUSQUOTYPE = 6 and INVOICEBUSINESSUNIT_ID = ?)");
			stmt.setLong(1, invoiceHeaderID);
			stmt.setLong(2, customerID);
			stmt.setLong(3, invoiceBusinessUnitID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
