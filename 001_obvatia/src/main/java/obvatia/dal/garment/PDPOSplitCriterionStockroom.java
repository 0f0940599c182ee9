/*
 * Maps rows of POSPLITCRITERIONSTOCKROOM, each linking a split criterion type and an item type to
 * a stock room, to and from POSplitCriterionStockroom objects. create, store and loadInfo each
 * receive a prepared statement and bind or read it in the column order of the CREATE, STORE and
 * LOAD texts set in the constructor. Every write stamps the user passed in and the current time,
 * never values held on the object. A separate delete removes links by stock room and type instead
 * of by key.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.POSplitCriterionType;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.POSplitCriterionStockroom;
import obvatia.bl.garment.StockRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of posplit criterion stockroom (table POSPLITCRITERIONSTOCKROOM).
 */
@Repository
public final class PDPOSplitCriterionStockroom extends PersistenceDelegate<POSplitCriterionStockroom> implements IPDPOSplitCriterionStockroom {

	public PDPOSplitCriterionStockroom() {
		CREATE = "insert into POSPLITCRITERIONSTOCKROOM (POSPLITCRITERIONSTOCKROOM_ID, POSPLITCRITERIONTYPE_ID, ITEMTYPE, STOCKROOM_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update POSPLITCRITERIONSTOCKROOM set POSPLITCRITERIONTYPE_ID = ?, ITEMTYPE = ?, STOCKROOM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where POSPLITCRITERIONSTOCKROOM_ID = ?";
		LOAD = "select POSPLITCRITERIONSTOCKROOM_ID, POSPLITCRITERIONTYPE_ID, ITEMTYPE, STOCKROOM_ID, SYSTEMUSER_ID, TIMESTAMP from POSPLITCRITERIONSTOCKROOM where POSPLITCRITERIONSTOCKROOM_ID = ?";
		REMOVE = "delete from POSPLITCRITERIONSTOCKROOM where POSPLITCRITERIONSTOCKROOM_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, POSplitCriterionStockroom obj, long sysUserID) throws Exception {
		// The key is fetched before any binding, bound to the first placeholder and returned, so
		// the caller learns the new row's key.
		long id = getTableNextID(conn, "POSPLITCRITERIONSTOCKROOM");
		int col = 1;
		stmt.setLong(col++, id);
		// A missing type is written as SQL NULL instead of being dereferenced; the stock room
		// below is handled the same way.
		if (obj.getPoSplitCriterionType() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPoSplitCriterionType().getID());
		}
		stmt.setInt(col++, obj.getItemType());
		if (obj.getStockroom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockroom().getID());
		}
		stmt.setLong(col++, sysUserID);
		// The timestamp is always the time of the write, never the object's own value.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, POSplitCriterionStockroom obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getPoSplitCriterionType() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPoSplitCriterionType().getID());
		}
		stmt.setInt(col++, obj.getItemType());
		if (obj.getStockroom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockroom().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The key binds last because it fills the where clause after the five set columns.
		stmt.setLong(col++, obj.getID());
		// No updated row means no row has this key; that is reported as an SQLException carrying
		// NO_DATA_FOUND instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, POSplitCriterionStockroom obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key the object already holds, so reading starts at column 2.
			int col = 2;
			long poSplitCriterionTypeID = rs.getLong(col++);
			// Here a key of 0 counts as no type as well as SQL NULL; the stock room below becomes
			// null only on SQL NULL, so a stored 0 yields a StockRoom with key 0.
			obj.setPoSplitCriterionType((rs.wasNull() || poSplitCriterionTypeID == 0) ? null : new POSplitCriterionType(poSplitCriterionTypeID));
			obj.setItemType(rs.getInt(col++));
			long stockroomID = rs.getLong(col++);
			obj.setStockroom(rs.wasNull() ? null : new StockRoom(stockroomID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Removes the split criterion of the type from the stock room.
	 */
	@Override
	public void removePoSplitCriterionStockroom(Transaction trans, long stockroomID, long poSplitCriterionTypeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("delete from POSPLITCRITERIONSTOCKROOM where STOCKROOM_ID = ? and POSPLITCRITERIONTYPE_ID = ?");
			stmt.setLong(1, stockroomID);
			stmt.setLong(2, poSplitCriterionTypeID);
			// Every row matching both keys is deleted; when none matches there is no error, unlike
			// store.
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
