/*
 * Maps STOCKVALUEAVGPP rows, each recording for one stock reservation per grade a transaction
 * date, quantity, purchase price, actual stock quantity and piece value, and reads them back by
 * stock room, product, size, grade and customer. The queries are assembled from the shared FROM
 * join, the optional LATEST filter and per-method conditions, with the bind values collected in an
 * ArrayList in the same order as their placeholders. load appends any SelectionCriteria, binds
 * everything, gathers the keys, closes the statement and then loads each row fully with loadInfo.
 * Results come back as untyped ArrayLists of StockValueAvgpp.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.StockValueAvgpp;
import obvatia.bl.customer.Currency;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of stock value at average purchase price (table STOCKVALUEAVGPP).
 */
@Repository
public final class PDStockValueAvgpp extends PersistenceDelegate<StockValueAvgpp> implements IPDStockValueAvgpp {

	public PDStockValueAvgpp() {
		CREATE = "insert into STOCKVALUEAVGPP (STOCKVALUEAVGPP_ID, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, STOCKTRANSACTION_ID, REASONCODE_ID, CURRENCY_ID, PURCHASEORDERNUMBER, QUANTITY, PURCHASEPRICE, QTYACTUALSTOCK, PIECEVALUE, REMARK, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKVALUEAVGPP set STOCKRESERVATIONPERGRADE_ID = ?, TRANSACTIONDATE = ?, STOCKTRANSACTION_ID = ?, REASONCODE_ID = ?, CURRENCY_ID = ?, PURCHASEORDERNUMBER = ?, QUANTITY = ?, PURCHASEPRICE = ?, QTYACTUALSTOCK = ?, PIECEVALUE = ?, REMARK = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKVALUEAVGPP_ID = ?";
		LOAD = "select STOCKVALUEAVGPP_ID, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONDATE, STOCKTRANSACTION_ID, REASONCODE_ID, CURRENCY_ID, PURCHASEORDERNUMBER, QUANTITY, PURCHASEPRICE, QTYACTUALSTOCK, PIECEVALUE, REMARK, SYSTEMUSER_ID, TIMESTAMP from STOCKVALUEAVGPP where STOCKVALUEAVGPP_ID = ?";
		REMOVE = "delete from STOCKVALUEAVGPP where STOCKVALUEAVGPP_ID = ?";
	}

	/**
	 * Binds the thirteen fields after the key and returns the next free position. From col 2
	 * (create) it fills 2 to 14 and returns 15; from col 1 (store) it fills 1 to 13 and returns
	 * 14, the key's position in STORE. Each absent reference is written as SQL NULL.
	 */
	private int bindFields(PreparedStatement stmt, int col, StockValueAvgpp obj, long sysUserID) throws SQLException {
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		stmt.setDate(col++, obj.getTransactionDate());
		if (obj.getStockTransaction() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockTransaction().getID());
		}
		if (obj.getReasonCode() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getReasonCode().getID());
		}
		if (obj.getCurrency() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCurrency().getID());
		}
		// The purchase order number is bound as a number in this table.
		stmt.setLong(col++, obj.getPurchaseOrderNumber());
		stmt.setLong(col++, obj.getQuantity());
		stmt.setDouble(col++, obj.getPurchasePrice());
		stmt.setLong(col++, obj.getQtyActualStock());
		stmt.setDouble(col++, obj.getPieceValue());
		stmt.setString(col++, obj.getRemark());
		stmt.setLong(col++, sysUserID);
		// Always the current clock time, never the object's timestamp.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StockValueAvgpp obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "STOCKVALUEAVGPP");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StockValueAvgpp obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// No updated row means no row with that key, reported with NO_DATA_FOUND as vendor code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StockValueAvgpp obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			// getLong gives 0 for SQL NULL, so wasNull must be checked right after each reference
			// column is read, before the next getter moves on.
			long stockReservationPerGradeID = rs.getLong(col++);
			obj.setStockReservationPerGrade(rs.wasNull() ? null : new StockReservationPerGrade(stockReservationPerGradeID));
			obj.setTransactionDate(rs.getDate(col++));
			long stockTransactionID = rs.getLong(col++);
			obj.setStockTransaction(rs.wasNull() ? null : new StockTransaction(stockTransactionID));
			long reasonCodeID = rs.getLong(col++);
			obj.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
			long currencyID = rs.getLong(col++);
			obj.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
			// Numeric columns that are NULL come back as 0 or 0.0.
			obj.setPurchaseOrderNumber(rs.getLong(col++));
			obj.setQuantity(rs.getLong(col++));
			obj.setPurchasePrice(rs.getDouble(col++));
			obj.setQtyActualStock(rs.getLong(col++));
			obj.setPieceValue(rs.getDouble(col++));
			obj.setRemark(rs.getString(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Joins each row to its reservation row, stock definition per item, product, size and grade so
	 * callers can filter on SDI and sort by codes. It ends inside the where clause, so every added
	 * condition begins with "and". Rows lacking any of these joins are left out.
	 */
	private static final String FROM = " from STOCKVALUEAVGPP SVA, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, PRODUCT PR, SIZEDEFINITION SZ, QUALITYGRADE QG "
			+ "where SVA.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID "
			+ "and PR.PRODUCT_ID = SDI.PRODUCT_ID and SZ.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID and QG.QUALITYGRADE_ID = SRG.QUALITYGRADE_ID ";

	/**
	 * Keeps only the row with the highest key among the rows of the same reservation row: keys 12,
	 * 17 and 23 for one reservation row leave only 23.
	 */
	private static final String LATEST = " and SVA.STOCKVALUEAVGPP_ID = (select max(X.STOCKVALUEAVGPP_ID) from STOCKVALUEAVGPP X "
			+ "where X.STOCKRESERVATIONPERGRADE_ID = SVA.STOCKRESERVATIONPERGRADE_ID) ";

	/**
	 * The rows that the statement selects (their IDs first), each loaded.
	 */
	private ArrayList load(Transaction trans, String sql, ArrayList params, SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			// The criteria text is appended after the fixed conditions, so its placeholders follow
			// the fixed ones.
			String sqlWhere = sc != null ? getSQLWhere(sc) : null;
			if (sqlWhere != null) {
				sql += " and " + sqlWhere;
			}
			// Within product, size and grade codes the newest date comes first, and the higher key
			// first on equal dates, so the first row per reservation row is the latest one.
			stmt = trans.getConnection().prepareStatement(sql + " order by PR.CODE, SZ.CODE, QG.CODE, SVA.TRANSACTIONDATE desc, SVA.STOCKVALUEAVGPP_ID desc");
			int idx = 1;
			// Long, Date and any other value as String are the only types bound; the list must
			// hold nothing else, in placeholder order.
			for (Object param : params) {
				if (param instanceof Long) {
					stmt.setLong(idx++, ((Long) param).longValue());
				} else if (param instanceof Date) {
					stmt.setDate(idx++, (Date) param);
				} else {
					stmt.setString(idx++, (String) param);
				}
			}
			if (sqlWhere != null) {
				// Criteria binding continues at idx: with five fixed values it starts at 6.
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
		// Each key is loaded only after the query's statement is closed, one LOAD per row.
		ArrayList result = new ArrayList();
		for (Object id : ids) {
			StockValueAvgpp svap = new StockValueAvgpp(((Long) id).longValue());
			loadInfo(trans, svap);
			result.add(svap);
		}
		return result;
	}

	/**
	 * A customer of 0 or less selects general stock, where the customer is NULL; only a positive
	 * one adds a bind value.
	 */
	private static String customerCondition(long customerID, ArrayList params) {
		if (customerID > 0) {
			params.add(Long.valueOf(customerID));
			return " and SDI.CUSTOMER_ID = ? ";
		}
		return " and SDI.CUSTOMER_ID is null ";
	}

	/**
	 * The rows of the reservation row of the product, size and grade in the stock room (of the
	 * customer, or general stock), the latest first: the first holds the actual average.
	 */
	@Override
	public ArrayList getActualStockValueAvgpp(Transaction trans, long stockRoomID, long productID, long sizeID, long qualityGradeID, long customerID)
			throws ServerArchipelException {
		ArrayList params = new ArrayList();
		params.add(Long.valueOf(stockRoomID));
		params.add(Long.valueOf(productID));
		params.add(Long.valueOf(sizeID));
		params.add(Long.valueOf(qualityGradeID));
		String sql = "select SVA.STOCKVALUEAVGPP_ID" + FROM + "and SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? and SRG.QUALITYGRADE_ID = ? ";
		// The customer value, when any, is appended last, matching its placeholder after the
		// grade.
		sql += customerCondition(customerID, params);
		return load(trans, sql, params, null);
	}

	/**
	 * The history of the average of a product and size (and grade when given) in the stock
	 * room; without the entire history only between the dates given.
	 */
	@Override
	public ArrayList getAllStockValueAvgppDetails(Transaction trans, long stockRoomID, long productID, long sizeID, long customerID, long qualityGradeID,
			boolean showEntireHistory, Date df, Date dt, SelectionCriteria sc) throws ServerArchipelException {
		ArrayList params = new ArrayList();
		params.add(Long.valueOf(stockRoomID));
		params.add(Long.valueOf(productID));
		params.add(Long.valueOf(sizeID));
		String sql = "select SVA.STOCKVALUEAVGPP_ID" + FROM + "and SDI.STOCKROOM_ID = ? and SDI.PRODUCT_ID = ? and SDI.SIZEDEFINITION_ID = ? ";
		sql += customerCondition(customerID, params);
		// A grade of 0 or less returns rows of every grade.
		if (qualityGradeID > 0) {
			sql += " and SRG.QUALITYGRADE_ID = ? ";
			params.add(Long.valueOf(qualityGradeID));
		}
		// With the entire history the dates are ignored; a null date leaves that side open, so
		// only df gives every row from df on.
		if (!showEntireHistory) {
			if (df != null) {
				sql += " and SVA.TRANSACTIONDATE >= ? ";
				params.add(df);
			}
			if (dt != null) {
				sql += " and SVA.TRANSACTIONDATE <= ? ";
				params.add(dt);
			}
		}
		return load(trans, sql, params, sc);
	}

	/**
	 * The actual average of each reservation row in the stock room (of the customer, or general
	 * stock), for one purchase order number when given.
	 */
	@Override
	public ArrayList getAllStockValueAvgppGeneral(Transaction trans, long stockroomID, long customerID, long purchaseNr, SelectionCriteria sc)
			throws ServerArchipelException {
		ArrayList params = new ArrayList();
		params.add(Long.valueOf(stockroomID));
		// Bind values follow the placeholders: stock room, then customer if positive, then
		// purchase number if positive.
		String sql = "select SVA.STOCKVALUEAVGPP_ID" + FROM + "and SDI.STOCKROOM_ID = ? " + LATEST;
		sql += customerCondition(customerID, params);
		if (purchaseNr > 0) {
			// The check looks at the whole history of the reservation row, while the row returned
			// is the latest. Rows with purchase number 100 then 200: asking for 100 returns the
			// latest row, carrying 200.
			sql += " and exists (select 1 from STOCKVALUEAVGPP P where P.STOCKRESERVATIONPERGRADE_ID = SVA.STOCKRESERVATIONPERGRADE_ID and P.PURCHASEORDERNUMBER = ?) ";
			params.add(Long.valueOf(purchaseNr));
		}
		return load(trans, sql, params, sc);
	}

	/**
	 * The actual average of the product in every stock room: general stock (type 0), stock
	 * related to the customer (1) or owned by the customer (2); sizes and grades limited to the
	 * code ranges unless all are asked for.
	 */
	@Override
	public ArrayList getAllStockroomsStockValueAvgpp(Transaction trans, long productID, long customerID, int stockType, boolean allSizes, boolean allGrades,
			String sizeCodeFrom, String sizeCodeTo, String gradeCodeFrom, String gradeCodeTo) throws ServerArchipelException {
		ArrayList params = new ArrayList();
		params.add(Long.valueOf(productID));
		String sql = "select SVA.STOCKVALUEAVGPP_ID" + FROM + "and SDI.PRODUCT_ID = ? " + LATEST;
		// Type 0 ignores customerID; any other type filters on the customer, with CUSTOMEROWNED
		// 'Y' only for type 2 and 'N' for every other value.
		if (stockType == 0) {
			sql += " and SDI.CUSTOMER_ID is null ";
		} else {
			sql += " and SDI.CUSTOMER_ID = ? and SDI.CUSTOMEROWNED = ? ";
			params.add(Long.valueOf(customerID));
			params.add(stockType == 2 ? "Y" : "N");
		}
		if (!allSizes) {
			// between includes both ends; the code bounds are bound as given.
			sql += " and SZ.CODE between ? and ? ";
			params.add(sizeCodeFrom);
			params.add(sizeCodeTo);
		}
		if (!allGrades) {
			sql += " and QG.CODE between ? and ? ";
			params.add(gradeCodeFrom);
			params.add(gradeCodeTo);
		}
		return load(trans, sql, params, null);
	}
}
