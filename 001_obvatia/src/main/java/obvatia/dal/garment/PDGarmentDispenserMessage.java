/*
 * Maps GarmentDispenserMessage objects to rows of GARMENTDISPENSERMESSAGE through the SQL strings
 * that the constructor puts in the inherited CREATE, STORE, LOAD and REMOVE fields. create, store
 * and loadInfo each receive a statement already prepared from one of those strings and only bind
 * and run it. create and store share bindFields, so the column order in the insert and update text
 * must stay in step with it. getGDMForCode runs its own query on the transaction's connection.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.GarmentDispenserMessage;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of garment dispenser message (table GARMENTDISPENSERMESSAGE).
 */
@Repository
public final class PDGarmentDispenserMessage extends PersistenceDelegate<GarmentDispenserMessage> implements IPDGarmentDispenserMessage {

	public PDGarmentDispenserMessage() {
		CREATE = "insert into GARMENTDISPENSERMESSAGE (GARMENTDISPENSERMESSAGE_ID, INTERFACETYPE, CODE, MESSAGE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update GARMENTDISPENSERMESSAGE set INTERFACETYPE = ?, CODE = ?, MESSAGE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTDISPENSERMESSAGE_ID = ?";
		LOAD = "select GARMENTDISPENSERMESSAGE_ID, INTERFACETYPE, CODE, MESSAGE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from GARMENTDISPENSERMESSAGE where GARMENTDISPENSERMESSAGE_ID = ?";
		REMOVE = "delete from GARMENTDISPENSERMESSAGE where GARMENTDISPENSERMESSAGE_ID = ?";
	}

	/**
	 * Binds the six data columns in SQL order, starting at col, and returns the next free index.
	 * From 2 (create) it fills 2–7; from 1 (store) it fills 1–6 and returns 7, where store puts
	 * the key. The timestamp is always the current time, never the object's value.
	 */
	private int bindFields(PreparedStatement stmt, int col, GarmentDispenserMessage obj, long sysUserID) throws SQLException {
		stmt.setInt(col++, obj.getInterfaceType());
		stmt.setString(col++, obj.getCode());
		stmt.setString(col++, obj.getMessage());
		stmt.setString(col++, obj.getDescription());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GarmentDispenserMessage obj, long sysUserID) throws Exception {
		// The key is taken before the insert and bound at position 1, so bindFields starts at 2.
		long id = getTableNextID(conn, "GARMENTDISPENSERMESSAGE");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, GarmentDispenserMessage obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// Zero rows updated means no row has this key; this is reported as an SQLException
		// carrying the NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, GarmentDispenserMessage obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key, which the object already holds, so reading starts at 2.
			int col = 2;
			obj.setInterfaceType(rs.getInt(col++));
			obj.setCode(rs.getString(col++));
			obj.setMessage(rs.getString(col++));
			obj.setDescription(rs.getString(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The key of the message with the code; -1 when there is none.
	 */
	@Override
	public long getGDMForCode(Transaction trans, String uniqueNotificationID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		try {
			// No order by: if several messages share the code, whichever row comes first is used.
			// If the query fails and ExceptionHandlerServer.handle returns without throwing, -1 is
			// returned.
			stmt = trans.getConnection().prepareStatement("select GARMENTDISPENSERMESSAGE_ID from GARMENTDISPENSERMESSAGE where CODE = ?");
			stmt.setString(1, uniqueNotificationID);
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
