/*
 * Maps stock transfer lines to STOCKTRANSFERLINE rows holding shipped, accepted and rejected
 * quantities and an optional quality grade. create, store and loadInfo bind or read the columns in
 * the order of the constructor's statements, while updateQuantityReceivedForSDOPush adjusts the
 * accepted quantity in place with a single update.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.QualityGrade;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.StockTransferLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of stock transfer line (table STOCKTRANSFERLINE).
 */
@Repository
public final class PDStockTransferLine extends PersistenceDelegate<StockTransferLine> implements IPDStockTransferLine {

	public PDStockTransferLine() {
		CREATE = "insert into STOCKTRANSFERLINE (STOCKTRANSFERLINE_ID, QTYACCEPTED, QTYREJECTED, QTYSHIPPED, QUALITYGRADE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKTRANSFERLINE set QTYACCEPTED = ?, QTYREJECTED = ?, QTYSHIPPED = ?, QUALITYGRADE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKTRANSFERLINE_ID = ?";
		LOAD = "select STOCKTRANSFERLINE_ID, QTYACCEPTED, QTYREJECTED, QTYSHIPPED, QUALITYGRADE_ID, SYSTEMUSER_ID, TIMESTAMP from STOCKTRANSFERLINE where STOCKTRANSFERLINE_ID = ?";
		REMOVE = "delete from STOCKTRANSFERLINE where STOCKTRANSFERLINE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StockTransferLine obj, long sysUserID) throws Exception {
		// The key is drawn first because CREATE takes it at position 1; it is returned to the
		// caller.
		long id = getTableNextID(conn, "STOCKTRANSFERLINE");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setLong(col++, obj.getQtyAccepted());
		stmt.setLong(col++, obj.getQtyRejected());
		stmt.setLong(col++, obj.getQtyShipped());
		// A missing grade is stored as SQL NULL instead of a key.
		if (obj.getQualityGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getQualityGrade().getID());
		}
		stmt.setLong(col++, sysUserID);
		// Always the current clock time; the object's own timestamp is not written.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StockTransferLine obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setLong(col++, obj.getQtyAccepted());
		stmt.setLong(col++, obj.getQtyRejected());
		stmt.setLong(col++, obj.getQtyShipped());
		if (obj.getQualityGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getQualityGrade().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The key goes last, at position 7, for the where clause of STORE.
		stmt.setLong(col++, obj.getID());
		// No updated row means no line with that key, reported with NO_DATA_FOUND as vendor code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StockTransferLine obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setQtyAccepted(rs.getLong(col++));
			obj.setQtyRejected(rs.getLong(col++));
			obj.setQtyShipped(rs.getLong(col++));
			// getLong gives 0 for SQL NULL, so both wasNull and a stored 0 yield no grade; NULL
			// quantities likewise read as 0.
			long qualityGradeID = rs.getLong(col++);
			obj.setQualityGrade((rs.wasNull() || qualityGradeID == 0) ? null : new QualityGrade(qualityGradeID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Adds the quantity (negative to take it back) to the quantity received (accepted) on the transfer line.
	 */
	@Override
	public void updateQuantityReceivedForSDOPush(Transaction trans, long stockTransferLineID, int quantity) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// nvl lets a line without an accepted quantity start from zero: NULL plus 5 gives 5,
			// then -2 gives 3. Only QTYACCEPTED changes, SYSTEMUSER_ID and TIMESTAMP keep their
			// values, and an unknown line key updates nothing without an error.
			stmt = trans.getConnection().prepareStatement("update STOCKTRANSFERLINE set QTYACCEPTED = nvl(QTYACCEPTED, 0) + ? where STOCKTRANSFERLINE_ID = ?");
			stmt.setInt(1, quantity);
			stmt.setLong(2, stockTransferLineID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
