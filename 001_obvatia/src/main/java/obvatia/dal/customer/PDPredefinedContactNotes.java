/*
 * Persists predefined contact notes in PREDEFINEDCONTACTNOTES, whose only own column is a sequence
 * number kept as text. createOrStore binds it for the CREATE or STORE set in the constructor, and
 * loadInfo reads it back along with who last wrote the row and when.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.PredefinedContactNotes;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDPredefinedContactNotes extends PersistenceDelegate<PredefinedContactNotes> implements IPDPredefinedContactNotes
{
	public PDPredefinedContactNotes()
	{
		TABLENAME = "PREDEFINEDCONTACTNOTES";
		TABLENAME_ID = "PREDEFINEDCONTACTNOTES_ID";
		// CREATE puts the key first, while STORE puts it last in its where clause.
		CREATE = "insert into PREDEFINEDCONTACTNOTES (" +
				"PREDEFINEDCONTACTNOTES_ID, SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update PREDEFINEDCONTACTNOTES set " +
				"SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where PREDEFINEDCONTACTNOTES_ID = ?";
		LOAD = "select " +
				"SEQUENCENUMBER, SYSTEMUSER_ID, TIMESTAMP " +
				"from PREDEFINEDCONTACTNOTES where PREDEFINEDCONTACTNOTES_ID = ?";
		REMOVE = "delete from PREDEFINEDCONTACTNOTES where PREDEFINEDCONTACTNOTES_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PREDEFINEDCONTACTNOTES where PREDEFINEDCONTACTNOTES_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, PredefinedContactNotes obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// On create, the new key from getTableNextID fills the first placeholder and is set on
			// the object; on store the object's own key is used.
			id = getTableNextID(conn, "PREDEFINEDCONTACTNOTES");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getSequenceNumber());
		// The system user, timestamp and, on store, the key follow the sequence number and are
		// left to StatementPDHelper from idx on.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PredefinedContactNotes obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PredefinedContactNotes obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PredefinedContactNotes obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// Columns are read in LOAD's order: sequence number, system user, timestamp.
			obj.setSequenceNumber(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
