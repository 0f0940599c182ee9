package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.util.ArrayList;
import obvatia.bl.garment.StockReservationPerGrade;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.StockValueFifo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of stock value fifo (table STOCKVALUEFIFO).
 */
@Repository
public final class PDStockValueFifo extends PersistenceDelegate<StockValueFifo> implements IPDStockValueFifo {

	public PDStockValueFifo() {
		CREATE = "insert into STOCKVALUEFIFO (STOCKVALUEFIFO_ID, PURCHASEORDERNUMBER, QTYACTUALSTOCK, QUANTITY, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, ORIGIN, PIECEVALUE, REMARK, TRANSACTIONTYPE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKVALUEFIFO set PURCHASEORDERNUMBER = ?, QTYACTUALSTOCK = ?, QUANTITY = ?, STOCKRESERVATIONPERGRADE_ID = ?, TRANSACTIONDATE = ?, ORIGIN = ?, PIECEVALUE = ?, REMARK = ?, TRANSACTIONTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKVALUEFIFO_ID = ?";
		LOAD = "select STOCKVALUEFIFO_ID, PURCHASEORDERNUMBER, QTYACTUALSTOCK, QUANTITY, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, ORIGIN, PIECEVALUE, REMARK, TRANSACTIONTYPE, SYSTEMUSER_ID, TIMESTAMP from STOCKVALUEFIFO where STOCKVALUEFIFO_ID = ?";
		REMOVE = "delete from STOCKVALUEFIFO where STOCKVALUEFIFO_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StockValueFifo obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "STOCKVALUEFIFO");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setString(col++, obj.getPurchaseOrderNumber());
		stmt.setLong(col++, obj.getQtyActualStock());
		stmt.setLong(col++, obj.getQuantity());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		stmt.setDate(col++, obj.getTransactionDate());
		stmt.setInt(col++, obj.getOrigin());
		stmt.setDouble(col++, obj.getPieceValue());
		stmt.setString(col++, obj.getRemark());
		stmt.setInt(col++, obj.getTransactionType());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StockValueFifo obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setString(col++, obj.getPurchaseOrderNumber());
		stmt.setLong(col++, obj.getQtyActualStock());
		stmt.setLong(col++, obj.getQuantity());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		stmt.setDate(col++, obj.getTransactionDate());
		stmt.setInt(col++, obj.getOrigin());
		stmt.setDouble(col++, obj.getPieceValue());
		stmt.setString(col++, obj.getRemark());
		stmt.setInt(col++, obj.getTransactionType());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StockValueFifo obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setPurchaseOrderNumber(rs.getString(col++));
			obj.setQtyActualStock(rs.getLong(col++));
			obj.setQuantity(rs.getLong(col++));
			long stockReservationPerGradeID = rs.getLong(col++);
			obj.setStockReservationPerGrade((rs.wasNull() || stockReservationPerGradeID == 0) ? null : new StockReservationPerGrade(stockReservationPerGradeID));
			obj.setTransactionDate(rs.getDate(col++));
			obj.setOrigin(rs.getInt(col++));
			obj.setPieceValue(rs.getDouble(col++));
			obj.setRemark(rs.getString(col++));
			obj.setTransactionType(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The receptions of the reservation row that still have stock, oldest first.
	 */
	@Override
	public ArrayList getOpenFifoLayers(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			stmt = trans.getConnection().prepareStatement("select STOCKVALUEFIFO_ID from STOCKVALUEFIFO where STOCKRESERVATIONPERGRADE_ID = ? and QTYACTUALSTOCK > 0 "
					+ "order by TRANSACTIONDATE, STOCKVALUEFIFO_ID");
			stmt.setLong(1, stockReservationPerGradeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList result = new ArrayList();
		for (Object id : ids) {
			StockValueFifo svf = new StockValueFifo(((Long) id).longValue());
			loadInfo(trans, svf);
			result.add(svf);
		}
		return result;
	}
}
