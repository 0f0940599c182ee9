package obvatia.dal.applicationaccess;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * The user instructions that a customer has for a screen (dialog code): the rows of table
 * USERINSTRUCTIONPERSCREEN, each instruction text zipped (ABSUtil.zipString).
 */
@Repository
public class PDUserInstructionPerScreen extends PersistenceDelegate<PersistentObject> implements IPDUserInstructionPerScreen
{
	private static final String GET_INSTRUCTIONS = "select CUSTOMER_ID, INSTRUCTION from USERINSTRUCTIONPERSCREEN where CUSTOMER_ID = ? and DIALOGCODE = ?";
	private static final String ONLY_ACTIVE = " and ACTIVE = 'Y'";
	private static final String ORDER = " order by SEQUENCENUMBER, USERINSTRUCTIONPERSCREEN_ID";

	public PDUserInstructionPerScreen()
	{
		TABLENAME = "USERINSTRUCTIONPERSCREEN";
		TABLENAME_ID = "USERINSTRUCTIONPERSCREEN_ID";
	}

	/**
	 * The zipped instructions of the customer for the screen, as a map from the customer ID
	 * (Long) to the list of the instructions (byte[]) in their order; the inactive instructions
	 * are only included when asked.
	 */
	@Override
	public HashMap getInstructionsPerScreen(Transaction trans, long customerID, String dialogCode, boolean includeInactive) throws ServerArchipelException
	{
		HashMap result = new HashMap();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(GET_INSTRUCTIONS + (includeInactive ? "" : ONLY_ACTIVE) + ORDER);
			stmt.setLong(1, customerID);
			stmt.setString(2, dialogCode);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Long key = Long.valueOf(rs.getLong(1));
				ArrayList instructions = (ArrayList) result.get(key);
				if (instructions == null)
				{
					instructions = new ArrayList();
					result.put(key, instructions);
				}
				instructions.add(rs.getBytes(2));
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
