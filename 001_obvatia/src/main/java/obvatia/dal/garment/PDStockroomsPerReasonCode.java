/*
 * Reads and writes the rows that link a reason code to a default stock room per business unit, and
 * can replace all of a reason code's rows at once. The SQL set in the constructor drives the
 * inherited create, store, load and remove calls, and those calls come back into create, store and
 * loadInfo here to bind and read columns. None of those statements touch REASONCODE_ID, so
 * storeAll first inserts each row and then sets its reason code with a separate update in the same
 * transaction. loadAllWithBU reads the other way round: it starts from every business unit and
 * joins in the reason code's row where there is one.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StockRoom;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.StockroomsPerReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of stockrooms per reason code (table STOCKROOMSPERREASONCODE).
 */
@Repository
public final class PDStockroomsPerReasonCode extends PersistenceDelegate<StockroomsPerReasonCode> implements IPDStockroomsPerReasonCode {

	/**
	 * The CREATE, STORE and LOAD texts fix the column order that create, store and loadInfo bind
	 * and read by position, so a column added here must be added there at the same index.
	 */
	public PDStockroomsPerReasonCode() {
		CREATE = "insert into STOCKROOMSPERREASONCODE (STOCKROOMSPERREASONCODE_ID, BUSINESSUNIT_ID, DEFAULTSTOCKROOM_ID, FIXEDSTOCKROOM, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKROOMSPERREASONCODE set BUSINESSUNIT_ID = ?, DEFAULTSTOCKROOM_ID = ?, FIXEDSTOCKROOM = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKROOMSPERREASONCODE_ID = ?";
		LOAD = "select STOCKROOMSPERREASONCODE_ID, BUSINESSUNIT_ID, DEFAULTSTOCKROOM_ID, FIXEDSTOCKROOM, SYSTEMUSER_ID, TIMESTAMP from STOCKROOMSPERREASONCODE where STOCKROOMSPERREASONCODE_ID = ?";
		REMOVE = "delete from STOCKROOMSPERREASONCODE where STOCKROOMSPERREASONCODE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StockroomsPerReasonCode obj, long sysUserID) throws Exception {
		// The new key comes from getTableNextID for this table and is bound first, then returned
		// so the caller can refer to the row it just inserted.
		long id = getTableNextID(conn, "STOCKROOMSPERREASONCODE");
		int col = 1;
		stmt.setLong(col++, id);
		// A missing business unit or default stock room is written as SQL NULL, not as ID 0.
		if (obj.getBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getBusinessUnit().getID());
		}
		if (obj.getDefaultStockRoom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDefaultStockRoom().getID());
		}
		// The flag is stored as the text Y or N; loadInfo reads only Y as true, so any other value
		// or NULL comes back as false.
		stmt.setString(col++, obj.isFixedStockRoom() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StockroomsPerReasonCode obj, long sysUserID) throws Exception {
		// Binding starts at column 1 because STORE sets BUSINESSUNIT_ID first and puts the key
		// last in the where clause, bound here as parameter 6.
		int col = 1;
		if (obj.getBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getBusinessUnit().getID());
		}
		if (obj.getDefaultStockRoom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDefaultStockRoom().getID());
		}
		stmt.setString(col++, obj.isFixedStockRoom() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means the ID no longer exists; the SQLException carrying NO_DATA_FOUND
		// hands that case to the exception handler.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StockroomsPerReasonCode obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key, which the object already holds, so reading starts at 2.
			int col = 2;
			long businessUnitID = rs.getLong(col++);
			// Both SQL NULL and ID 0 give no business unit; the same rule holds for the default
			// stock room on the next lines.
			obj.setBusinessUnit((rs.wasNull() || businessUnitID == 0) ? null : new BusinessUnit(businessUnitID));
			long defaultStockRoomID = rs.getLong(col++);
			obj.setDefaultStockRoom((rs.wasNull() || defaultStockRoomID == 0) ? null : new StockRoom(defaultStockRoomID));
			obj.setFixedStockRoom("Y".equals(rs.getString(col++)));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Replaces the stock rooms of the reason code by the given ones.
	 */
	@Override
	public void storeAll(Transaction trans, long reasonCodeID, ArrayList stockroomsPerReasonCode) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Every existing row of the reason code is deleted before the new list is inserted, so
			// the list fully replaces what was stored and entries left out of it are gone.
			stmt = trans.getConnection().prepareStatement("delete from STOCKROOMSPERREASONCODE where REASONCODE_ID = ?");
			stmt.setLong(1, reasonCodeID);
			stmt.executeUpdate();
			// The statement is closed and set to null at once, so the finally block only closes a
			// statement that is still open.
			DbUtils.close(stmt);
			stmt = null;
			// A null list leaves the reason code with no rows at all, because the delete has
			// already run.
			if (stockroomsPerReasonCode == null) {
				return;
			}
			for (Object o : stockroomsPerReasonCode) {
				StockroomsPerReasonCode spr = (StockroomsPerReasonCode) o;
				// The inherited create inserts through CREATE, which has no REASONCODE_ID column,
				// so the row is linked to the reason code by the update that follows, using the ID
				// that create returns.
				long id = create(trans, spr);
				stmt = trans.getConnection().prepareStatement("update STOCKROOMSPERREASONCODE set REASONCODE_ID = ? where STOCKROOMSPERREASONCODE_ID = ?");
				stmt.setLong(1, reasonCodeID);
				stmt.setLong(2, id);
				stmt.executeUpdate();
				DbUtils.close(stmt);
				stmt = null;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * One row for each business unit: the default stock room that the reason code has there,
	 * or a new row without stock room when it has none.
	 */
	@Override
	public ArrayList loadAllWithBU(Transaction trans, long reasonCodeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try {
			// The reason code test sits in the join condition rather than in a where clause, so a
			// business unit without a row for this reason code still appears, with NULL in all SPR
			// and S columns; the rows are ordered by business unit code.
			stmt = trans.getConnection().prepareStatement("select BU.BUSINESSUNIT_ID, BU.CODE, SPR.STOCKROOMSPERREASONCODE_ID, SPR.DEFAULTSTOCKROOM_ID, S.CODE, S.NAME, SPR.FIXEDSTOCKROOM "
					+ "from BUSINESSUNIT BU left outer join STOCKROOMSPERREASONCODE SPR on SPR.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID and SPR.REASONCODE_ID = ? "
					+ "left outer join STOCKROOM S on S.STOCKROOM_ID = SPR.DEFAULTSTOCKROOM_ID order by BU.CODE");
			stmt.setLong(1, reasonCodeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int col = 1;
				BusinessUnit bu = new BusinessUnit(rs.getLong(col++));
				bu.setCode(rs.getString(col++));
				long sprID = rs.getLong(col++);
				// With no row for this business unit the object gets ID -1, which marks it as not
				// yet stored.
				StockroomsPerReasonCode spr = new StockroomsPerReasonCode(rs.wasNull() ? -1 : sprID);
				spr.setBusinessUnit(bu);
				long stockRoomID = rs.getLong(col++);
				if (!rs.wasNull()) {
					// The two arguments after the ID are read in select order, code then name, and
					// the col++ steps run left to right.
					spr.setDefaultStockRoom(new StockRoom(stockRoomID, rs.getString(col++), rs.getString(col++)));
				} else {
					// Without a stock room the code and name columns are skipped so that col still
					// points at FIXEDSTOCKROOM; a NULL there gives false.
					col += 2;
				}
				spr.setFixedStockRoom("Y".equals(rs.getString(col++)));
				result.add(spr);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
