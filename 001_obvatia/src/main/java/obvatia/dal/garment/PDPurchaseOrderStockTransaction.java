/*
 * Maps purchase order stock transactions (a stock transaction tied to a purchase order line, with
 * a quantity and a supplier delivery note number) to and from the PURCHASEORDERSTOCKTRANSACTION
 * table. It also answers reception questions for one purchase order header. create and store share
 * bindFields, so both write the same six columns in the same order. The reception queries share
 * the RECEPTIONS join. A caller first reads a first or last reception timestamp, then passes it
 * back to learn which system user booked that reception.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.PurchaseOrderStockTransaction;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of purchase order stock transaction (table PURCHASEORDERSTOCKTRANSACTION).
 */
@Repository
public final class PDPurchaseOrderStockTransaction extends PersistenceDelegate<PurchaseOrderStockTransaction> implements IPDPurchaseOrderStockTransaction {

	public PDPurchaseOrderStockTransaction() {
		CREATE = "insert into PURCHASEORDERSTOCKTRANSACTION (PURCHASEORDERSTOCKTRANSACTION_ID, STOCKTRANSACTION_ID, PURCHASEORDERLINE_ID, QUANTITY, SUPPLIERDELNOTENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update PURCHASEORDERSTOCKTRANSACTION set STOCKTRANSACTION_ID = ?, PURCHASEORDERLINE_ID = ?, QUANTITY = ?, SUPPLIERDELNOTENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERSTOCKTRANSACTION_ID = ?";
		LOAD = "select PURCHASEORDERSTOCKTRANSACTION_ID, STOCKTRANSACTION_ID, PURCHASEORDERLINE_ID, QUANTITY, SUPPLIERDELNOTENUMBER, SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERSTOCKTRANSACTION where PURCHASEORDERSTOCKTRANSACTION_ID = ?";
		REMOVE = "delete from PURCHASEORDERSTOCKTRANSACTION where PURCHASEORDERSTOCKTRANSACTION_ID = ?";
	}

	/**
	 * Binds the six non-key columns starting at col and returns the next free index. create
	 * therefore starts at 2 after the key, while store starts at 1 and binds the key at the
	 * returned 7. A missing reference becomes a NUMERIC null. TIMESTAMP always gets the current
	 * time rather than the object's own timestamp, and the object is not updated with it.
	 */
	private int bindFields(PreparedStatement stmt, int col, PurchaseOrderStockTransaction obj, long sysUserID) throws SQLException {
		if (obj.getStockTransaction() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockTransaction().getID());
		}
		if (obj.getPurchaseOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPurchaseOrderLine().getID());
		}
		stmt.setInt(col++, obj.getQuantity());
		stmt.setString(col++, obj.getSupplierDelNoteNumber());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PurchaseOrderStockTransaction obj, long sysUserID) throws Exception {
		// The key comes from getTableNextID before anything is bound and is returned to the
		// caller; the object itself is not given the key here.
		long id = getTableNextID(conn, "PURCHASEORDERSTOCKTRANSACTION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PurchaseOrderStockTransaction obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means no row has this key; this is reported as an SQLException with
		// the NO_DATA_FOUND code instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PurchaseOrderStockTransaction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key the object already holds, so reading starts at 2 and follows the
			// LOAD select list.
			int col = 2;
			long stockTransactionID = rs.getLong(col++);
			// getLong returns 0 for SQL NULL, so wasNull is checked right after it to tell a
			// missing reference from a stored key; the reference object holds only its key.
			obj.setStockTransaction(rs.wasNull() ? null : new StockTransaction(stockTransactionID));
			long purchaseOrderLineID = rs.getLong(col++);
			obj.setPurchaseOrderLine(rs.wasNull() ? null : new PurchaseOrderLine(purchaseOrderLineID));
			obj.setQuantity(rs.getInt(col++));
			obj.setSupplierDelNoteNumber(rs.getString(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Joins each row to its stock transaction and order line, limited to one purchase order
	 * header. Only positive quantities count as receptions, so a row with quantity 0 or less never
	 * affects the timestamps or users found. The moment used is the stock transaction's
	 * TRANSACTIONTIMESTAMP, not this table's TIMESTAMP.
	 */
	private static final String RECEPTIONS = "from PURCHASEORDERSTOCKTRANSACTION POST, STOCKTRANSACTION ST, PURCHASEORDERLINE POL "
			+ "where POST.STOCKTRANSACTION_ID = ST.STOCKTRANSACTION_ID and POST.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID "
			+ "and POL.PURCHASEORDERHEADER_ID = ? and POST.QUANTITY > 0";

	private Timestamp selectTimestamp(Transaction trans, String sql, long purchaseOrderID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp result = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, purchaseOrderID);
			rs = stmt.executeQuery();
			// With min or max the query returns one row, and getTimestamp yields null when the
			// order has no receptions.
			if (rs.next()) {
				result = rs.getTimestamp(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private long selectSystemUser(Transaction trans, long purchaseOrderID, Timestamp transactionTimestamp) throws ServerArchipelException {
		// A null timestamp, as returned for an order without receptions, gives -1 without
		// querying.
		if (transactionTimestamp == null) {
			return -1;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		try {
			// Matches the stock transaction moment exactly. With no ORDER BY, when several
			// receptions of the order share that moment, the user of whichever row comes first is
			// returned; -1 when none match.
			stmt = trans.getConnection().prepareStatement("select ST.SYSTEMUSER_ID " + RECEPTIONS + " and ST.TRANSACTIONTIMESTAMP = ?");
			stmt.setLong(1, purchaseOrderID);
			stmt.setTimestamp(2, transactionTimestamp);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * When goods of the order were first received.
	 */
	@Override
	public Timestamp getFirstReceptionTimestampForPO(Transaction trans, long purchaseOrderID) throws ServerArchipelException {
		// Example: receptions at 10:00 and 14:00 give 10:00 here and 14:00 from the last-reception
		// query.
		return selectTimestamp(trans, "select min(ST.TRANSACTIONTIMESTAMP) " + RECEPTIONS, purchaseOrderID);
	}

	/**
	 * When goods of the order were last received.
	 */
	@Override
	public Timestamp getLastReceptionTimestampForPO(Transaction trans, long purchaseOrderID) throws ServerArchipelException {
		return selectTimestamp(trans, "select max(ST.TRANSACTIONTIMESTAMP) " + RECEPTIONS, purchaseOrderID);
	}

	/**
	 * The system user who received goods of the order at the moment given (the first reception).
	 */
	@Override
	public long getFirstReceptionSystemUserForPO(Transaction trans, long purchaseOrderID, Timestamp transactionTimestamp) throws ServerArchipelException {
		// Runs the same query as getLastReceptionSystemUserForPO; which reception is meant depends
		// only on the timestamp passed in.
		return selectSystemUser(trans, purchaseOrderID, transactionTimestamp);
	}

	/**
	 * The system user who received goods of the order at the moment given (the last reception).
	 */
	@Override
	public long getLastReceptionSystemUserForPO(Transaction trans, long purchaseOrderID, Timestamp transactionTimestamp) throws ServerArchipelException {
		return selectSystemUser(trans, purchaseOrderID, transactionTimestamp);
	}
}
