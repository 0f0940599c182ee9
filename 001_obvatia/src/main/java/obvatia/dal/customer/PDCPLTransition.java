/*
 * Persists CPLTRANSITION rows, which link an old and a new standard delivery line, either of which
 * may be absent. createOrStore binds the optional line references as NULL or as their id and hands
 * the audit columns to StatementPDHelper. loadInfo rebuilds the two lines as objects that carry
 * only an id, keeping NULL as null.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.CPLTransition;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDCPLTransition extends PersistenceDelegate<CPLTransition> implements IPDCPLTransition
{
	public PDCPLTransition()
	{
		TABLENAME = "CPLTRANSITION";
		TABLENAME_ID = "CPLTRANSITION_ID";
		CREATE = "insert into CPLTRANSITION (" +
				"CPLTRANSITION_ID, OLDSTANDARDDELIVERYLINE_ID, NEWSTANDARDDELIVERYLINE_ID, SYSTEMUSER_ID, " +
				"TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update CPLTRANSITION set " +
				"OLDSTANDARDDELIVERYLINE_ID = ?, NEWSTANDARDDELIVERYLINE_ID = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"where CPLTRANSITION_ID = ?";
		LOAD = "select " +
				"OLDSTANDARDDELIVERYLINE_ID, NEWSTANDARDDELIVERYLINE_ID, SYSTEMUSER_ID, TIMESTAMP " +
				"from CPLTRANSITION where CPLTRANSITION_ID = ?";
		REMOVE = "delete from CPLTRANSITION where CPLTRANSITION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CPLTRANSITION where CPLTRANSITION_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CPLTransition obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "CPLTRANSITION");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A missing line is bound as a NUMERIC NULL rather than skipped, so idx still moves
		// forward and later placeholders stay aligned.
		if (obj.getOldStandardDeliveryLine() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getOldStandardDeliveryLine().getID());
		if (obj.getNewStandardDeliveryLine() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getNewStandardDeliveryLine().getID());
		// idx is 4 on create (key, old line, new line) and 3 on store.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CPLTransition obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CPLTransition obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CPLTransition obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// wasNull must be called right after the getLong of the same column. It separates a
			// NULL reference, which loads as null, from an id that happens to be 0.
			long oldStandardDeliveryLineID = rs.getLong(idx++);
			obj.setOldStandardDeliveryLine(rs.wasNull() ? null : new StandardDeliveryLine(oldStandardDeliveryLineID));
			long newStandardDeliveryLineID = rs.getLong(idx++);
			obj.setNewStandardDeliveryLine(rs.wasNull() ? null : new StandardDeliveryLine(newStandardDeliveryLineID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
