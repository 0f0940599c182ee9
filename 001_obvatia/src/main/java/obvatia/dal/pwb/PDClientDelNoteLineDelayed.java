/*
 * Stores a client delivery note line that was delayed, the line it was later delivered on, and its
 * credit and delivered dates, in CLIENTDELNOTELINEDELAYED. The constructor sets the inherited
 * statements, and create, store and loadInfo bind and read the columns in the same order as those
 * statements. Both lines are kept as references holding only their ID.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.ClientDelNoteLineDelayed;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

/**
 * Client delivery note lines whose delivery is delayed.
 */
@Repository
public class PDClientDelNoteLineDelayed extends PersistenceDelegate<ClientDelNoteLineDelayed> implements IPDClientDelNoteLineDelayed {

	public PDClientDelNoteLineDelayed() {
		// The seven placeholders are the key, the two line references, the two dates, the user and
		// the timestamp.
		CREATE = "insert into CLIENTDELNOTELINEDELAYED (CLIENTDELNOTELINEDELAYED_ID, DELIVERYLINE_ID, DELIVEREDLINE_ID, CREDITDATE, DELIVEREDDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = "select DELIVERYLINE_ID, DELIVEREDLINE_ID, CREDITDATE, DELIVEREDDATE, SYSTEMUSER_ID, TIMESTAMP from CLIENTDELNOTELINEDELAYED where CLIENTDELNOTELINEDELAYED_ID = ? ";
		STORE = "update CLIENTDELNOTELINEDELAYED set DELIVERYLINE_ID = ?, DELIVEREDLINE_ID = ?, CREDITDATE = ?, DELIVEREDDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELNOTELINEDELAYED_ID = ? ";
		REMOVE = "delete from CLIENTDELNOTELINEDELAYED where CLIENTDELNOTELINEDELAYED_ID = ? ";
		TABLENAME = "CLIENTDELNOTELINEDELAYED";
		TABLENAME_ID = "CLIENTDELNOTELINEDELAYED_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, ClientDelNoteLineDelayed obj, long sysUserID) throws Exception {
		int idx = 1;
		// A new key is drawn per insert and set on the object only after execute succeeds.
		long id = getTableNextID(con, "CLIENTDELNOTELINEDELAYED");
		stmt.setLong(idx++, id);
		// A missing line is written as NULL. loadInfo turns a NULL back into a null reference.
		if (obj.getDeliveryLine() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getDeliveryLine().getID());
		if (obj.getDeliveredLine() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getDeliveredLine().getID());
		stmt.setDate(idx++, obj.getCreditDate());
		stmt.setDate(idx++, obj.getDeliveredDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, ClientDelNoteLineDelayed obj, long sysUserID) throws Exception {
		int idx = 1;
		if (obj.getDeliveryLine() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getDeliveryLine().getID());
		if (obj.getDeliveredLine() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getDeliveredLine().getID());
		stmt.setDate(idx++, obj.getCreditDate());
		stmt.setDate(idx++, obj.getDeliveredDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key is the last placeholder in STORE, after the six set values.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// Zero rows means the key no longer exists. This is reported with the NO_DATA_FOUND vendor
		// code.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, ClientDelNoteLineDelayed obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// LOAD does not select the key, so reading starts at column 1. wasNull after each
			// getLong tells a NULL line apart from ID 0, and a present line becomes a
			// ClientDeliveryNoteLine holding only its ID.
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setDeliveryLine(rs.wasNull() ? null : new ClientDeliveryNoteLine(id)); }
			{ long id = rs.getLong(idx++); obj.setDeliveredLine(rs.wasNull() ? null : new ClientDeliveryNoteLine(id)); }
			obj.setCreditDate(rs.getDate(idx++));
			obj.setDeliveredDate(rs.getDate(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

}
