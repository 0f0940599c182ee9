/*
 * Maps ranking objects to rows of CUSTOMERRANKING. The constructor sets the table's SQL texts,
 * create and store both bind values by position through createOrStore, and loadInfo reads one row
 * back in the column order of LOAD. Bound values and read columns follow these texts one to one,
 * so a column added to one text must also be added to the other texts and to both methods.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.CustomerRanking;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerRanking extends PersistenceDelegate<CustomerRanking> implements IPDCustomerRanking
{
	public PDCustomerRanking()
	{
		TABLENAME = "CUSTOMERRANKING";
		TABLENAME_ID = "CUSTOMERRANKING_ID";
		CREATE = "insert into CUSTOMERRANKING (" +
				"CUSTOMERRANKING_ID, RANKING, PRIORITY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update CUSTOMERRANKING set " +
				"RANKING = ?, PRIORITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERRANKING_ID = ?";
		LOAD = "select " +
				"RANKING, PRIORITY, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERRANKING where CUSTOMERRANKING_ID = ?";
		REMOVE = "delete from CUSTOMERRANKING where CUSTOMERRANKING_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERRANKING where CUSTOMERRANKING_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerRanking obj, long sysUserID, boolean createOperation) throws Exception
	{
		// On create the key takes placeholder 1, RANKING 2 and PRIORITY 3, and the helper gets idx
		// 4 for SYSTEMUSER_ID and TIMESTAMP, five in all as getParams(5) asks. On store RANKING is
		// 1 and PRIORITY 2, the helper starts at 3, and the key ends up at placeholder 5.
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "CUSTOMERRANKING");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setString(idx++, obj.getRanking());
		stmt.setInt(idx++, obj.getPriority());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerRanking obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerRanking obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerRanking obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// Columns are read by position in the order of LOAD. Only the result set opened here
			// is closed in finally; the statement stays with the caller.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setRanking(rs.getString(idx++));
			obj.setPriority(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
