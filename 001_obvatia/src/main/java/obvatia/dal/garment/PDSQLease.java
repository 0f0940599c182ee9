/*
 * Maps status quo lease lines to and from the SQLEASE table and supports invoicing them. A line is
 * a quantity and price of a product and size for a customer, optionally for a distribution point
 * and wearer employment, under one status quo header. create, store and loadInfo never touch
 * INVOICEHEADER_ID; only setLinesToInvoiced writes it, so a line counts as open until then.
 * getUnique finds an open line with the same attributes. getLinesToInvoiceForCustomer collects and
 * loads a customer's open lines, which setLinesToInvoiced then marks with the invoice header.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.garment.WearerEmployment;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.SQLease;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.billing.InvoiceHeader;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Persistence of sqlease (table SQLEASE).
 */
@Repository
public final class PDSQLease extends PersistenceDelegate<SQLease> implements IPDSQLease {

	public PDSQLease() {
		CREATE = "insert into SQLEASE (SQLEASE_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRICE, PRODUCT_ID, QUANTITY, SIZEDEFINITION_ID, STATUSQUOHEADER_ID, WEAREREMPLOYMENT_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update SQLEASE set CUSTOMER_ID = ?, DISTRIBUTIONPOINT_ID = ?, PRICE = ?, PRODUCT_ID = ?, QUANTITY = ?, SIZEDEFINITION_ID = ?, STATUSQUOHEADER_ID = ?, WEAREREMPLOYMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQLEASE_ID = ?";
		LOAD = "select SQLEASE_ID, CUSTOMER_ID, DISTRIBUTIONPOINT_ID, PRICE, PRODUCT_ID, QUANTITY, SIZEDEFINITION_ID, STATUSQUOHEADER_ID, WEAREREMPLOYMENT_ID, SYSTEMUSER_ID, TIMESTAMP from SQLEASE where SQLEASE_ID = ?";
		REMOVE = "delete from SQLEASE where SQLEASE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SQLease obj, long sysUserID) throws Exception {
		// Eleven placeholders: the key, eight data columns, the system user and the current time;
		// the bind order must follow the CREATE column list.
		long id = getTableNextID(conn, "SQLEASE");
		int col = 1;
		stmt.setLong(col++, id);
		// Missing references are bound as NUMERIC nulls; for distribution point and wearer
		// employment, getUnique later matches such a NULL as -1 through nvl.
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		stmt.setDouble(col++, obj.getPrice());
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setInt(col++, obj.getQuantity());
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		if (obj.getStatusQuoHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatusQuoHeader().getID());
		}
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		stmt.setLong(col++, sysUserID);
		// TIMESTAMP is always the current time; the object's own timestamp is not written or
		// updated.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SQLease obj, long sysUserID) throws Exception {
		// Same fields as create without the key, which goes last at index 11 for the WHERE clause
		// of STORE.
		int col = 1;
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		stmt.setDouble(col++, obj.getPrice());
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setInt(col++, obj.getQuantity());
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		if (obj.getStatusQuoHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatusQuoHeader().getID());
		}
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means no line has this key, reported as an SQLException with the
		// NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SQLease obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key the object already holds. Each reference is null when the column
			// is NULL (found with wasNull after getLong, which returns 0) or when it holds 0.
			int col = 2;
			long customerID = rs.getLong(col++);
			obj.setCustomer((rs.wasNull() || customerID == 0) ? null : new Customer(customerID));
			long distributionPointID = rs.getLong(col++);
			obj.setDistributionPoint((rs.wasNull() || distributionPointID == 0) ? null : new DistributionPoint(distributionPointID));
			obj.setPrice(rs.getDouble(col++));
			long productID = rs.getLong(col++);
			obj.setProduct((rs.wasNull() || productID == 0) ? null : new Product(productID));
			obj.setQuantity(rs.getInt(col++));
			long sizeDefinitionID = rs.getLong(col++);
			obj.setSizeDefinition((rs.wasNull() || sizeDefinitionID == 0) ? null : new SizeDefinition(sizeDefinitionID));
			long statusQuoHeaderID = rs.getLong(col++);
			obj.setStatusQuoHeader((rs.wasNull() || statusQuoHeaderID == 0) ? null : new StatusQuoHeader(statusQuoHeaderID));
			long wearerEmploymentID = rs.getLong(col++);
			obj.setWearerEmployment((rs.wasNull() || wearerEmploymentID == 0) ? null : new WearerEmployment(wearerEmploymentID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The key of the lease line not invoiced yet of the same status quo, customer, product,
	 * size, distribution point, wearer employment and price; -1 when there is none.
	 */
	@Override
	public long getUnique(Transaction trans, SQLease sq) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			stmt = trans.getConnection().prepareStatement("select SQLEASE_ID from SQLEASE where STATUSQUOHEADER_ID = ? and CUSTOMER_ID = ? "
					+ "and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? and nvl(DISTRIBUTIONPOINT_ID, -1) = ? and nvl(WEAREREMPLOYMENT_ID, -1) = ? "
					+ "and PRICE = ? and INVOICEHEADER_ID is null");
			// Status quo header, customer, product and size must be set. A null one fails on getID
			// inside the try and goes to ExceptionHandlerServer.handle, leaving -1 if the handler
			// returns.
			stmt.setLong(1, sq.getStatusQuoHeader().getID());
			stmt.setLong(2, sq.getCustomer().getID());
			stmt.setLong(3, sq.getProduct().getID());
			stmt.setLong(4, sq.getSizeDefinition().getID());
			// A missing distribution point or wearer employment binds -1, which matches rows whose
			// column is NULL because the query maps NULL to -1 with nvl. For example, a line
			// without a distribution point finds only other lines without one.
			stmt.setLong(5, sq.getDistributionPoint() == null ? -1L : sq.getDistributionPoint().getID());
			stmt.setLong(6, sq.getWearerEmployment() == null ? -1L : sq.getWearerEmployment().getID());
			// Price is compared as an exact double value. Only lines without an invoice header are
			// found; with no ORDER BY, if several match, the first row returned is used.
			stmt.setDouble(7, sq.getPrice());
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return id;
	}

	/**
	 * The lease lines of the customer not invoiced yet, of the status quos with the invoice
	 * business unit, each loaded, by product and size.
	 */
	@Override
	public ArrayList getLinesToInvoiceForCustomer(Transaction trans, long customerID, long invoiceBusinessUnitID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			// Only status quo headers of type 5 and of the given invoice business unit are
			// included, and only lines not invoiced yet. Ordering by product, size and then key
			// keeps lines of the same product and size together.
			stmt = trans.getConnection().prepareStatement("select L.SQLEASE_ID from SQLEASE L, STATUSQUOHEADER H "
					+ "where L.STATUSQUOHEADER_ID = H.STATUSQUOHEADER_ID and H.STATUSQUOTYPE = 5 and L.CUSTOMER_ID = ? "
					+ "and H.INVOICEBUSINESSUNIT_ID = ? and L.INVOICEHEADER_ID is null "
					+ "order by L.PRODUCT_ID, L.SIZEDEFINITION_ID, L.SQLEASE_ID");
			stmt.setLong(1, customerID);
			stmt.setLong(2, invoiceBusinessUnitID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Each key is loaded through load after the query is closed, so the returned list keeps
		// the query order and holds fully read SQLease objects; no matches give an empty list.
		ArrayList result = new ArrayList(ids.size());
		for (Iterator it = ids.iterator(); it.hasNext();) {
			SQLease sq = new SQLease(((Long) it.next()).longValue());
			load(trans, sq);
			result.add(sq);
		}
		return result;
	}

	/**
	 * Records the invoice on every given lease line (none when null: the invoice run loads them only
	 * when the plant invoices lease lines).
	 */
	@Override
	public void setLinesToInvoiced(Transaction trans, ArrayList lines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A null list does nothing; an empty list prepares and closes the statement without
		// updating anything.
		if (lines == null)
			return;
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("update SQLEASE set INVOICEHEADER_ID = ? where SQLEASE_ID = ?");
			// One statement is reused, and both parameters are rebound for every line. Each
			// element must be an SQLease, and invoiceHeader must not be null when the list has
			// lines. Updates that match no row pass without error here.
			for (Iterator it = lines.iterator(); it.hasNext();) {
				stmt.setLong(1, invoiceHeader.getID());
				stmt.setLong(2, ((SQLease) it.next()).getID());
				stmt.executeUpdate();
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
