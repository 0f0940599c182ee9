/*
 * Maps rows of PACKINGNOTESTOCKTRANSACTION, which tie a stock transaction to a packing note line
 * with a quantity, to and from PackingNoteStockTransaction objects. create and store share
 * bindFields for the five non-key columns and differ only in where the key goes: first in the
 * insert, last in the update's where clause. loadInfo reads the same columns back in the same
 * order and turns SQL NULL references into null.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.PackingNoteStockTransaction;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of packing note stock transaction (table PACKINGNOTESTOCKTRANSACTION).
 */
@Repository
public final class PDPackingNoteStockTransaction extends PersistenceDelegate<PackingNoteStockTransaction> implements IPDPackingNoteStockTransaction {

	public PDPackingNoteStockTransaction() {
		CREATE = "insert into PACKINGNOTESTOCKTRANSACTION (PACKINGNOTESTOCKTRANSACTION_ID, STOCKTRANSACTION_ID, PACKINGNOTELINE_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update PACKINGNOTESTOCKTRANSACTION set STOCKTRANSACTION_ID = ?, PACKINGNOTELINE_ID = ?, QUANTITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PACKINGNOTESTOCKTRANSACTION_ID = ?";
		LOAD = "select PACKINGNOTESTOCKTRANSACTION_ID, STOCKTRANSACTION_ID, PACKINGNOTELINE_ID, QUANTITY, SYSTEMUSER_ID, TIMESTAMP from PACKINGNOTESTOCKTRANSACTION where PACKINGNOTESTOCKTRANSACTION_ID = ?";
		REMOVE = "delete from PACKINGNOTESTOCKTRANSACTION where PACKINGNOTESTOCKTRANSACTION_ID = ?";
	}

	/**
	 * Binds stock transaction, packing note line, quantity, user and current time from col onward
	 * and returns the next free index: started at 2 it fills 2 to 6 and returns 7, started at 1 it
	 * fills 1 to 5 and returns 6.
	 */
	private int bindFields(PreparedStatement stmt, int col, PackingNoteStockTransaction obj, long sysUserID) throws SQLException {
		if (obj.getStockTransaction() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockTransaction().getID());
		}
		if (obj.getPackingNoteLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPackingNoteLine().getID());
		}
		stmt.setInt(col++, obj.getQuantity());
		stmt.setLong(col++, sysUserID);
		// Every write stamps the current time, whatever the object holds.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PackingNoteStockTransaction obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "PACKINGNOTESTOCKTRANSACTION");
		// The new key takes placeholder 1 so the shared fields start at 2; the index they return
		// is not needed because nothing follows.
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PackingNoteStockTransaction obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		// With bindFields started at 1 this is placeholder 6, the key of the where clause.
		stmt.setLong(col++, obj.getID());
		// Zero rows updated means no row has this key; it becomes an SQLException carrying
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PackingNoteStockTransaction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key already on the object, so reading starts at 2.
			int col = 2;
			long stockTransactionID = rs.getLong(col++);
			// Only SQL NULL gives a null reference here and for the packing note line; a stored 0
			// yields an object with key 0.
			obj.setStockTransaction(rs.wasNull() ? null : new StockTransaction(stockTransactionID));
			long packingNoteLineID = rs.getLong(col++);
			obj.setPackingNoteLine(rs.wasNull() ? null : new PackingNoteLine(packingNoteLineID));
			obj.setQuantity(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
