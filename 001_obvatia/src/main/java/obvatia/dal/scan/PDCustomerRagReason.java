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
		return false;
	}
}
