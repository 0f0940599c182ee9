package obvatia.dal.garment;

import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.StockQuantity;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of stock quantity (table STOCKQUANTITY).
 */
@Repository
public final class PDStockQuantity extends PersistenceDelegate<StockQuantity> implements IPDStockQuantity {

	public PDStockQuantity() {
		CREATE = "insert into STOCKQUANTITY (STOCKQUANTITY_ID, QTYNONUNIQUE, QTYSCANNED, QTYUNIQUE, QTYUNIQUEWITHMODIFICATIONS, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYCOUNTED, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKQUANTITY set QTYNONUNIQUE = ?, QTYSCANNED = ?, QTYUNIQUE = ?, QTYUNIQUEWITHMODIFICATIONS = ?, STOCKRESERVATIONPERGRADE_ID = ?, STOCKROOMLOCATION_ID = ?, QTYCOUNTED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKQUANTITY_ID = ?";
		LOAD = "select STOCKQUANTITY_ID, QTYNONUNIQUE, QTYSCANNED, QTYUNIQUE, QTYUNIQUEWITHMODIFICATIONS, STOCKRESERVATIONPERGRADE_ID, STOCKROOMLOCATION_ID, QTYCOUNTED, SYSTEMUSER_ID, TIMESTAMP from STOCKQUANTITY where STOCKQUANTITY_ID = ?";
		REMOVE = "delete from STOCKQUANTITY where STOCKQUANTITY_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StockQuantity obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "STOCKQUANTITY");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setLong(col++, obj.getQtyNonUnique());
		stmt.setLong(col++, obj.getQtyScanned());
		stmt.setLong(col++, obj.getQtyUnique());
		stmt.setLong(col++, obj.getQtyUniqueWithModifications());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		if (obj.getStockRoomLocation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoomLocation().getID());
		}
		stmt.setLong(col++, obj.getQtyCounted());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StockQuantity obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setLong(col++, obj.getQtyNonUnique());
		stmt.setLong(col++, obj.getQtyScanned());
		stmt.setLong(col++, obj.getQtyUnique());
		stmt.setLong(col++, obj.getQtyUniqueWithModifications());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		if (obj.getStockRoomLocation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoomLocation().getID());
		}
		stmt.setLong(col++, obj.getQtyCounted());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StockQuantity obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setQtyNonUnique(rs.getLong(col++));
			obj.setQtyScanned(rs.getLong(col++));
			obj.setQtyUnique(rs.getLong(col++));
			obj.setQtyUniqueWithModifications(rs.getLong(col++));
			long stockReservationPerGradeID = rs.getLong(col++);
			obj.setStockReservationPerGrade((rs.wasNull() || stockReservationPerGradeID == 0) ? null : new StockReservationPerGrade(stockReservationPerGradeID));
			long stockRoomLocationID = rs.getLong(col++);
			obj.setStockRoomLocation((rs.wasNull() || stockRoomLocationID == 0) ? null : new StockRoomLocation(stockRoomLocationID));
			obj.setQtyCounted(rs.getLong(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The quantity row of the reservation row at the location, or null.
	 */
	@Override
	public StockQuantity getStockQuantity(Transaction trans, long stockReservationPerGradeID, long stockRoomLocationID) throws ServerArchipelException {
		StockQuantity sq = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select STOCKQUANTITY_ID from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?");
			stmt.setLong(1, stockReservationPerGradeID);
			stmt.setLong(2, stockRoomLocationID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				sq = new StockQuantity(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		if (sq != null) {
			loadInfo(trans, sq);
		}
		return sq;
	}

	/**
	 * Removes the quantity row of the reservation row at the location.
	 */
	@Override
	public void remove(Transaction trans, long stockReservationPerGradeID, long stockRoomLocationID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("delete from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ? and STOCKROOMLOCATION_ID = ?");
			stmt.setLong(1, stockReservationPerGradeID);
			stmt.setLong(2, stockRoomLocationID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The items without an ID code of the reservation row, over all its locations.
	 */
	@Override
	public long getSumQtyNonUnique(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = 0;
		try {
			stmt = trans.getConnection().prepareStatement("select nvl(sum(QTYNONUNIQUE), 0) from STOCKQUANTITY where STOCKRESERVATIONPERGRADE_ID = ?");
			stmt.setLong(1, stockReservationPerGradeID);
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
}
