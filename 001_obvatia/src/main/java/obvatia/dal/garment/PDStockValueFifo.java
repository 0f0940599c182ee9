/*
 * Maps STOCKVALUEFIFO rows, receptions of a stock reservation per grade each with purchase order
 * number, quantity, remaining actual stock and piece value, and serves the first-in, first-out
 * view of stock value. getOpenFifoLayers returns the receptions with stock left oldest first; the
 * other queries join through FROM, filter with stockCondition or customerCondition, collect bind
 * values in placeholder order and run through bind and load. getStockReservationsPerGradeQty sums
 * the remaining stock per reservation row, and updateActualStockValue sets it to zero for a
 * product's stock, after which none of these queries return those receptions as open.
 */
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
import obvatia.util.SelectionCriteria;
import java.util.Iterator;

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
		// The key is drawn first because CREATE takes it at position 1.
		long id = getTableNextID(conn, "STOCKVALUEFIFO");
		int col = 1;
		stmt.setLong(col++, id);
		// The purchase order number is bound as text in this table.
		stmt.setString(col++, obj.getPurchaseOrderNumber());
		stmt.setLong(col++, obj.getQtyActualStock());
		stmt.setLong(col++, obj.getQuantity());
		// An absent reservation row is written as SQL NULL.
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
		// Always the current clock time, never the object's timestamp.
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
		// The key goes last, at position 12, for the where clause.
		stmt.setLong(col++, obj.getID());
		// No updated row means no reception with that key, reported with NO_DATA_FOUND as vendor
		// code.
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
			// A NULL or 0 key both give no reservation row.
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
			// Only receptions with stock above zero are listed; on equal dates the lower key comes
			// first, giving a fixed order of consumption.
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
		// Rows are loaded one by one only after the query's statement is closed.
		ArrayList result = new ArrayList();
		for (Object id : ids) {
			StockValueFifo svf = new StockValueFifo(((Long) id).longValue());
			loadInfo(trans, svf);
			result.add(svf);
		}
		return result;
	}

	/**
	 * Joins each reception to its reservation row, stock definition per item, product, size and
	 * grade; it ends inside the where clause, so added conditions begin with "and".
	 */
	private static final String FROM = " from STOCKVALUEFIFO SVF, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, PRODUCT PR, SIZEDEFINITION SZ, QUALITYGRADE QG "
			+ "where SVF.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
			+ "and PR.PRODUCT_ID = SDI.PRODUCT_ID and SZ.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID and QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID ";

	/**
	 * The product's stock in the stock room of the kind given (0 general, 1 related to the
	 * customer, 2 owned by the customer), sizes limited to the code range when given.
	 */
	private static String stockCondition(long stockRoomID, long productID, String minSize, String maxSize, int stockType, long customerID, ArrayList params) {
		// Bind values are added in placeholder order. Example: stockType 2, customer 8, minSize
		// "S", maxSize "" gives stock room, product, 8, "Y", "S", with the empty maximum left out.
		String sql = "and SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? ";
		params.add(Long.valueOf(stockRoomID));
		params.add(Long.valueOf(productID));
		// Type 0 ignores customerID; any other type filters on the customer, with 'Y' only for
		// type 2.
		if (stockType == 0) {
			sql += "and SDI.CUSTOMER_ID is null ";
		} else {
			sql += "and SDI.CUSTOMER_ID = ? and SDI.CUSTOMEROWNED = ? ";
			params.add(Long.valueOf(customerID));
			params.add(stockType == 2 ? "Y" : "N");
		}
		// A null or empty bound leaves that side of the size range open.
		if (minSize != null && minSize.length() > 0) {
			sql += "and SZ.CODE >= ? ";
			params.add(minSize);
		}
		if (maxSize != null && maxSize.length() > 0) {
			sql += "and SZ.CODE <= ? ";
			params.add(maxSize);
		}
		return sql;
	}

	private static String customerCondition(long customerID, ArrayList params) {
		// A customer of 0 or less selects general stock, where the customer is NULL.
		if (customerID > 0) {
			params.add(Long.valueOf(customerID));
			return " and SDI.CUSTOMER_ID = ? ";
		}
		return " and SDI.CUSTOMER_ID is null ";
	}

	/**
	 * Binds each Long as a long and casts anything else to String, from position 1; it returns the
	 * next free position, where criteria values start.
	 */
	private static int bind(PreparedStatement stmt, ArrayList params) throws SQLException {
		int idx = 1;
		for (Object param : params) {
			if (param instanceof Long) {
				stmt.setLong(idx++, ((Long) param).longValue());
			} else {
				stmt.setString(idx++, (String) param);
			}
		}
		return idx;
	}

	/**
	 * The rows that the statement selects (their IDs first), each loaded.
	 */
	private ArrayList load(Transaction trans, String sql, ArrayList params, SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			String sqlWhere = sc != null ? getSQLWhere(sc) : null;
			if (sqlWhere != null) {
				sql += " and " + sqlWhere;
			}
			// Within product, size and grade codes the oldest date comes first, the lower key
			// first on equal dates.
			stmt = trans.getConnection().prepareStatement(sql + " order by PR.CODE, SZ.CODE, QG.CODE, SVF.TRANSACTIONDATE, SVF.STOCKVALUEFIFO_ID");
			int idx = bind(stmt, params);
			if (sqlWhere != null) {
				// Criteria placeholders follow the fixed ones, starting at the position bind
				// returned.
				doBindVariables(idx, stmt, sc);
			}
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

	/**
	 * The receptions of the product's stock that still have stock (the actual stock value).
	 */
	@Override
	public ArrayList getActualStockValue(Transaction tr, long stockRoomID, long productID, String minSize, String maxSize, int stockType, long customerID)
			throws ServerArchipelException {
		ArrayList params = new ArrayList();
		String sql = "select SVF.STOCKVALUEFIFO_ID" + FROM + stockCondition(stockRoomID, productID, minSize, maxSize, stockType, customerID, params)
				+ "and SVF.QTYACTUALSTOCK > 0";
		return load(tr, sql, params, null);
	}

	/**
	 * The receptions of the product and size in the stock room (of the customer, or general
	 * stock): all of them, or only those that still have stock.
	 */
	@Override
	public ArrayList getAllStockValueFifoDetails(Transaction tr, long stockRoomID, long productID, long sizeID, long customerID, boolean showEntireHistory,
			SelectionCriteria sc) throws ServerArchipelException {
		ArrayList params = new ArrayList();
		params.add(Long.valueOf(stockRoomID));
		params.add(Long.valueOf(productID));
		params.add(Long.valueOf(sizeID));
		String sql = "select SVF.STOCKVALUEFIFO_ID" + FROM + "and SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? ";
		sql += customerCondition(customerID, params);
		if (!showEntireHistory) {
			sql += " and SVF.QTYACTUALSTOCK > 0 ";
		}
		return load(tr, sql, params, sc);
	}

	/**
	 * The receptions with stock in the stock room (of the customer, or general stock), of one
	 * purchase order number when given.
	 */
	@Override
	public ArrayList getAllStockValueFifoGeneral(Transaction tr, long stockroomID, long customerID, long purchaseNr, SelectionCriteria sc)
			throws ServerArchipelException {
		ArrayList params = new ArrayList();
		params.add(Long.valueOf(stockroomID));
		String sql = "select SVF.STOCKVALUEFIFO_ID" + FROM + "and SDI.STOCKROOM_ID = ? and SVF.QTYACTUALSTOCK > 0 ";
		sql += customerCondition(customerID, params);
		if (purchaseNr > 0) {
			// Bound as text because the column holds text: 4711 is bound as "4711".
			sql += " and SVF.PURCHASEORDERNUMBER = ? ";
			params.add(String.valueOf(purchaseNr));
		}
		return load(tr, sql, params, sc);
	}

	/**
	 * The actual stock of each reservation row of the product's stock: one row per reservation
	 * row, with the quantity still in stock of its receptions.
	 */
	@Override
	public ArrayList getStockReservationsPerGradeQty(Transaction tr, long stockRoomID, long productID, String minSize, String maxSize, int stockType,
			long customerID) throws ServerArchipelException {
		ArrayList params = new ArrayList();
		// One row per reservation row with the sum of stock left in its receptions: receptions
		// with 3 and 5 give 8. Reservation rows with no stock left do not appear.
		String sql = "select SVF.STOCKRESERVATIONPERGRADE_ID, sum(SVF.QTYACTUALSTOCK)" + FROM
				+ stockCondition(stockRoomID, productID, minSize, maxSize, stockType, customerID, params)
				+ "and SVF.QTYACTUALSTOCK > 0 group by SVF.STOCKRESERVATIONPERGRADE_ID order by SVF.STOCKRESERVATIONPERGRADE_ID";
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = tr.getConnection().prepareStatement(sql);
			bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Built in memory, not loaded: each carries no key, only a reservation row holding
				// its key and the summed quantity.
				StockValueFifo svf = new StockValueFifo();
				svf.setStockReservationPerGrade(new StockReservationPerGrade(rs.getLong(1)));
				svf.setQtyActualStock(rs.getLong(2));
				result.add(svf);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The receptions of the product's stock no longer hold stock (before the stock is written
	 * off at a new value).
	 */
	@Override
	public void updateActualStockValue(Transaction tr, long stockRoomID, long productID, String minSize, String maxSize, int stockType, long customerID)
			throws ServerArchipelException {
		ArrayList params = new ArrayList();
		// The subquery reuses FROM and stockCondition, so exactly the receptions that
		// getActualStockValue returns for the same arguments are set to zero. Only QTYACTUALSTOCK
		// changes; SYSTEMUSER_ID and TIMESTAMP keep their values.
		String sql = "update STOCKVALUEFIFO set QTYACTUALSTOCK = 0 where QTYACTUALSTOCK > 0 and STOCKVALUEFIFO_ID in (select SVF.STOCKVALUEFIFO_ID" + FROM
				+ stockCondition(stockRoomID, productID, minSize, maxSize, stockType, customerID, params) + ")";
		PreparedStatement stmt = null;
		try {
			stmt = tr.getConnection().prepareStatement(sql);
			bind(stmt, params);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
