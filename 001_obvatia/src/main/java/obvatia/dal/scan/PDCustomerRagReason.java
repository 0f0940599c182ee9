/*
 * Reads and replaces the rag reasons allowed per customer in CUSTOMERRAGREASON, working with plain
 * IDs rather than loaded objects. The constructor sets only the table, the key and REMOVE; no
 * create, load or store statement is set here. Both methods run on the caller's Transaction and
 * pass errors to ExceptionHandlerServer.handle.
 */
package obvatia.dal.scan;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * The rag reasons that a customer allows (rows of CUSTOMERRAGREASON).
 */
@Repository
public class PDCustomerRagReason extends PersistenceDelegate<PersistentObject> implements IPDCustomerRagReason
{
	public PDCustomerRagReason()
	{
		TABLENAME = "CUSTOMERRAGREASON";
		TABLENAME_ID = "CUSTOMERRAGREASON_ID";
		REMOVE = "delete from CUSTOMERRAGREASON where CUSTOMERRAGREASON_ID = ?";
	}

	@Override
	public boolean isCustomerRagReasonForCustomer(Transaction trans, long customerID, long ragReasonID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// A rag reason of -1 asks whether the customer has any reason at all. Example: for a
			// customer with reasons 4 and 7, ID 7 gives true, ID 5 gives false and -1 gives true.
			String sql = "select count(*) from CUSTOMERRAGREASON where CUSTOMER_ID = ?";
			if (ragReasonID != -1)
				sql += " and RAGREASON_ID = ?";
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, customerID);
			if (ragReasonID != -1)
				stmt.setLong(2, ragReasonID);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getInt(1) > 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Also false when handle returns after an error.
		return false;
	}

	@Override
	public void storeRagReasonsForCustomer(Transaction trans, long customerID, java.util.List<Long> ragReasonIDs) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Replaces the whole set: all of the customer's rows are deleted, then one row is
			// inserted per ID. An empty list leaves the customer with none, and duplicate IDs give
			// duplicate rows.
			stmt = trans.getConnection().prepareStatement("delete from CUSTOMERRAGREASON where CUSTOMER_ID = ?");
			stmt.setLong(1, customerID);
			stmt.executeUpdate();
			DbUtils.close(stmt);
			stmt = trans.getConnection().prepareStatement("insert into CUSTOMERRAGREASON (CUSTOMERRAGREASON_ID, CUSTOMER_ID, RAGREASON_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)");
			java.sql.Timestamp now = new java.sql.Timestamp(System.currentTimeMillis());
			for (Long ragReasonID : ragReasonIDs)
			{
				// Each row gets a new key; all rows share the one timestamp taken before the loop.
				stmt.setLong(1, getTableNextID(trans, "CUSTOMERRAGREASON"));
				stmt.setLong(2, customerID);
				stmt.setLong(3, ragReasonID.longValue());
				stmt.setLong(4, trans.getSysUserID());
				stmt.setTimestamp(5, now);
				stmt.executeUpdate();
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
