/*
 * Maps StockTransaction objects to STOCKTRANSACTION rows. The constructor's CREATE, STORE and LOAD
 * list the columns in one order, and create, store and loadInfo bind or read by position in that
 * order. create draws a new key from getTableNextID, while store binds the same non-key values and
 * then the ID for its where clause. The remaining methods run their own statements on the
 * transaction's connection: partial updates of a movement's type, reservation row and document, a
 * general add-to-a-column update, and inquiry helpers that reuse the inherited load and
 * getCollection. Errors in those methods go to ExceptionHandlerServer.handle, and the statement is
 * closed in finally.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.util.SelectionCriteria;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.bl.garment.StockReservationPerGrade;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.ReasonCode;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of stock transaction (table STOCKTRANSACTION).
 */
@Repository
public final class PDStockTransaction extends PersistenceDelegate<StockTransaction> implements IPDStockTransaction {

	public PDStockTransaction() {
		// The column order is the same in CREATE, STORE and LOAD; create, store and loadInfo
		// depend on it by position, so all of them must change together.
		CREATE = "insert into STOCKTRANSACTION (STOCKTRANSACTION_ID, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONTYPE_ID, FROMSTOCKROOMLOCATION_ID, QUANTITY, REASONCODE_ID, TRANSACTIONDATE, TRANSACTIONTIMESTAMP, UNIQUESTOCK, TOSTOCKROOMLOCATION_ID, DOCUMENTTYPE, DOCUMENTNUMBER, DOCUMENTNUMBERPREFIX, STOCKVALUATIONMETHOD, CALCULATIONPRICE, DOCUMENTLINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKTRANSACTION set STOCKRESERVATIONPERGRADE_ID = ?, TRANSACTIONTYPE_ID = ?, FROMSTOCKROOMLOCATION_ID = ?, QUANTITY = ?, REASONCODE_ID = ?, TRANSACTIONDATE = ?, TRANSACTIONTIMESTAMP = ?, UNIQUESTOCK = ?, TOSTOCKROOMLOCATION_ID = ?, DOCUMENTTYPE = ?, DOCUMENTNUMBER = ?, DOCUMENTNUMBERPREFIX = ?, STOCKVALUATIONMETHOD = ?, CALCULATIONPRICE = ?, DOCUMENTLINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKTRANSACTION_ID = ?";
		LOAD = "select STOCKTRANSACTION_ID, STOCKRESERVATIONPERGRADE_ID, TRANSACTIONTYPE_ID, FROMSTOCKROOMLOCATION_ID, QUANTITY, REASONCODE_ID, TRANSACTIONDATE, TRANSACTIONTIMESTAMP, UNIQUESTOCK, TOSTOCKROOMLOCATION_ID, DOCUMENTTYPE, DOCUMENTNUMBER, DOCUMENTNUMBERPREFIX, STOCKVALUATIONMETHOD, CALCULATIONPRICE, DOCUMENTLINE_ID, SYSTEMUSER_ID, TIMESTAMP from STOCKTRANSACTION where STOCKTRANSACTION_ID = ?";
		REMOVE = "delete from STOCKTRANSACTION where STOCKTRANSACTION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StockTransaction obj, long sysUserID) throws Exception {
		// The key comes from getTableNextID, not from the object; it fills placeholder 1 and is
		// returned as the new ID.
		long id = getTableNextID(conn, "STOCKTRANSACTION");
		int col = 1;
		stmt.setLong(col++, id);
		// Optional references are bound as NULL when absent, otherwise as their ID.
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		if (obj.getTransactionType() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getTransactionType().getID());
		}
		if (obj.getFromStockRoomLocation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getFromStockRoomLocation().getID());
		}
		stmt.setInt(col++, obj.getQuantity());
		if (obj.getReasoncode() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getReasoncode().getID());
		}
		// The transaction date and its timestamp are written as the object holds them.
		stmt.setDate(col++, obj.getTransactionDate());
		stmt.setTimestamp(col++, obj.getTransactionTimestamp());
		// The boolean is stored as Y or N; loadInfo treats anything but Y as false.
		stmt.setString(col++, obj.isUniqueStock() ? "Y" : "N");
		if (obj.getToStockRoomLocation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getToStockRoomLocation().getID());
		}
		stmt.setInt(col++, obj.getDocumentType());
		stmt.setLong(col++, obj.getDocumentNumber());
		stmt.setString(col++, obj.getDocumentNumberPrefix());
		stmt.setInt(col++, obj.getStockValuationMethod());
		stmt.setDouble(col++, obj.getCalculationPrice());
		// The document line ID is a Long, so null is stored as NULL rather than 0.
		if (obj.getDocumentLineID() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDocumentLineID().longValue());
		}
		stmt.setLong(col++, sysUserID);
		// TIMESTAMP is the current time of this write, unlike TRANSACTIONTIMESTAMP, which comes
		// from the object.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StockTransaction obj, long sysUserID) throws Exception {
		// The same binding as create without the key: the 17 values fill placeholders 1 to 17, and
		// the ID fills 18 in the where clause; a change to one method's binding order must be
		// matched in the other.
		int col = 1;
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		if (obj.getTransactionType() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getTransactionType().getID());
		}
		if (obj.getFromStockRoomLocation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getFromStockRoomLocation().getID());
		}
		stmt.setInt(col++, obj.getQuantity());
		if (obj.getReasoncode() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getReasoncode().getID());
		}
		stmt.setDate(col++, obj.getTransactionDate());
		stmt.setTimestamp(col++, obj.getTransactionTimestamp());
		stmt.setString(col++, obj.isUniqueStock() ? "Y" : "N");
		if (obj.getToStockRoomLocation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getToStockRoomLocation().getID());
		}
		stmt.setInt(col++, obj.getDocumentType());
		stmt.setLong(col++, obj.getDocumentNumber());
		stmt.setString(col++, obj.getDocumentNumberPrefix());
		stmt.setInt(col++, obj.getStockValuationMethod());
		stmt.setDouble(col++, obj.getCalculationPrice());
		if (obj.getDocumentLineID() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDocumentLineID().longValue());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// An update that matches no row throws NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StockTransaction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 is the ID, which the object already
			// holds and which was bound above.
			int col = 2;
			long stockReservationPerGradeID = rs.getLong(col++);
			// For the reservation row and transaction type, NULL or 0 both mean none; for the
			// locations and reason code only NULL does, so a stored 0 becomes an object with ID 0.
			obj.setStockReservationPerGrade((rs.wasNull() || stockReservationPerGradeID == 0) ? null : new StockReservationPerGrade(stockReservationPerGradeID));
			long transactionTypeID = rs.getLong(col++);
			obj.setTransactionType((rs.wasNull() || transactionTypeID == 0) ? null : new TransactionType(transactionTypeID));
			long fromStockRoomLocationID = rs.getLong(col++);
			obj.setFromStockRoomLocation(rs.wasNull() ? null : new StockRoomLocation(fromStockRoomLocationID));
			obj.setQuantity(rs.getInt(col++));
			long reasoncodeID = rs.getLong(col++);
			obj.setReasoncode(rs.wasNull() ? null : new ReasonCode(reasoncodeID));
			obj.setTransactionDate(rs.getDate(col++));
			obj.setTransactionTimestamp(rs.getTimestamp(col++));
			obj.setUniqueStock("Y".equals(rs.getString(col++)));
			long toStockRoomLocationID = rs.getLong(col++);
			obj.setToStockRoomLocation(rs.wasNull() ? null : new StockRoomLocation(toStockRoomLocationID));
			obj.setDocumentType(rs.getInt(col++));
			obj.setDocumentNumber(rs.getLong(col++));
			obj.setDocumentNumberPrefix(rs.getString(col++));
			obj.setStockValuationMethod(rs.getInt(col++));
			obj.setCalculationPrice(rs.getDouble(col++));
			long documentLineID = rs.getLong(col++);
			// NULL keeps the document line ID null.
			obj.setDocumentLineID(rs.wasNull() ? null : Long.valueOf(documentLineID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Books an existing movement on another transaction type and reservation row.
	 */
	@Override
	public void updateStockTransaction(Transaction trans, long stockTransactionID, long transactionTypeID, long stockReservationPerGradeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Only these two columns change; SYSTEMUSER_ID and TIMESTAMP keep their old values,
			// and an update that matches no row is not reported.
			stmt = trans.getConnection().prepareStatement("update STOCKTRANSACTION set TRANSACTIONTYPE_ID = ?, STOCKRESERVATIONPERGRADE_ID = ? where STOCKTRANSACTION_ID = ?");
			stmt.setLong(1, transactionTypeID);
			stmt.setLong(2, stockReservationPerGradeID);
			stmt.setLong(3, stockTransactionID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The same, with the document (its number and type) the movement was booked for.
	 */
	@Override
	public void updateStockTransaction(Transaction trans, long stockTransactionID, long transactionTypeID, long stockReservationPerGradeID, long documentNumber,
			int documentType) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// As the overload above, with the document number and type also replaced.
			stmt = trans.getConnection().prepareStatement("update STOCKTRANSACTION set TRANSACTIONTYPE_ID = ?, STOCKRESERVATIONPERGRADE_ID = ?, DOCUMENTNUMBER = ?, DOCUMENTTYPE = ? "
					+ "where STOCKTRANSACTION_ID = ?");
			stmt.setLong(1, transactionTypeID);
			stmt.setLong(2, stockReservationPerGradeID);
			stmt.setLong(3, documentNumber);
			stmt.setInt(4, documentType);
			stmt.setLong(5, stockTransactionID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Adds an amount to a numeric column of a row (table and columns are names of the code).
	 */
	@Override
	public void updateByAddingToColumn(Transaction trans, String tableName, String idColumn, long id, String column, int amount) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// nvl counts a NULL column as 0, so adding 5 to NULL stores 5 and adding 5 to 3 stores
			// 8; a negative amount subtracts. Table and column names are placed in the text, while
			// only the amount and ID are bound.
			stmt = trans.getConnection().prepareStatement("update " + tableName + " set " + column + " = nvl(" + column + ", 0) + ? where " + idColumn + " = ?");
			stmt.setInt(1, amount);
			stmt.setLong(2, id);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * A movement with its details for the stock inquiry.
	 */
	@Override
	public StockTransaction getStockTransactionForInquiryStock(Transaction trans, long stocktransactionID) throws ServerArchipelException {
		// The inherited load runs LOAD and loadInfo; a missing ID leads loadInfo to throw
		// NO_DATA_FOUND.
		StockTransaction st = new StockTransaction(stocktransactionID);
		load(trans, st);
		return st;
	}

	/**
	 * The movements that the criteria of the stock inquiry select.
	 */
	@Override
	public ArrayList getCollectionForInquiryStock(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		// Hands the inquiry criteria unchanged to the inherited getCollection.
		return getCollection(trans, sc);
	}
}
