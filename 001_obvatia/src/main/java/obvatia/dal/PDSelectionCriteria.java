package obvatia.dal;

import java.sql.PreparedStatement;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of the selection criteria the users keep: the rows of table SELECTIONCRITERIA.
 */
@Repository
public class PDSelectionCriteria implements IPDSelectionCriteria
{
	private static final String REMOVE_FOR_SYSTEMUSER = "delete from SELECTIONCRITERIA where SYSTEMUSER_LINK_ID = ?";

	@Override
	public void removeRecordsForSystemUser(Transaction trans, long systemUserID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(REMOVE_FOR_SYSTEMUSER);
			stmt.setLong(1, systemUserID);
			stmt.executeUpdate();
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
