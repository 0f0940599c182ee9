/*
 * Maps pick list stock transactions, which link a pick list line to a stock transaction with a
 * quantity, to table PICKLISTSTOCKTRANSACTION. bindFields serves both create and store, so the
 * fields keep one order in both. create puts the new ID ahead of the fields and store puts the
 * row's ID after them, matching the CREATE and STORE strings.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.PickListStockTransaction;
import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.StockTransaction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of pick list stock transaction (table PICKLISTSTOCKTRANSACTION).
 */
@Repository
public final class PDPickListStockTransaction extends PersistenceDelegate<PickListStockTransaction> implements IPDPickListStockTransaction {

	public PDPickListStockTransaction() {
		CREATE = "insert into PICKLISTSTOCKTRANSACTION (PICKLISTSTOCKTRANSACTION_ID, PICKLISTLINE_ID, QUANTITY, STOCKTRANSACTION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update PICKLISTSTOCKTRANSACTION set PICKLISTLINE_ID = ?, QUANTITY = ?, STOCKTRANSACTION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTSTOCKTRANSACTION_ID = ?";
		LOAD = "select PICKLISTSTOCKTRANSACTION_ID, PICKLISTLINE_ID, QUANTITY, STOCKTRANSACTION_ID, SYSTEMUSER_ID, TIMESTAMP from PICKLISTSTOCKTRANSACTION where PICKLISTSTOCKTRANSACTION_ID = ?";
		REMOVE = "delete from PICKLISTSTOCKTRANSACTION where PICKLISTSTOCKTRANSACTION_ID = ?";
	}

	/**
	 * Binds line, quantity, transaction, user and the current time from column col on, writing
	 * absent references as SQL NULL, and returns the next column. Starting from 1 it returns 6,
	 * where store binds the ID.
	 */
	private int bindFields(PreparedStatement stmt, int col, PickListStockTransaction obj, long sysUserID) throws SQLException {
		if (obj.getPickListLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPickListLine().getID());
		}
		stmt.setInt(col++, obj.getQuantity());
		if (obj.getStockTransaction() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockTransaction().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PickListStockTransaction obj, long sysUserID) throws Exception {
		// The ID comes from getTableNextID and is returned to the caller; the fields start at
		// column 2 behind it.
		long id = getTableNextID(conn, "PICKLISTSTOCKTRANSACTION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PickListStockTransaction obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// No updated row means no row has this ID, and NO_DATA_FOUND is raised.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PickListStockTransaction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2, past the ID; NULL references come back as null, and
			// other IDs as objects holding only the ID.
			int col = 2;
			long pickListLineID = rs.getLong(col++);
			obj.setPickListLine(rs.wasNull() ? null : new PickListLine(pickListLineID));
			obj.setQuantity(rs.getInt(col++));
			long stockTransactionID = rs.getLong(col++);
			obj.setStockTransaction(rs.wasNull() ? null : new StockTransaction(stockTransactionID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
