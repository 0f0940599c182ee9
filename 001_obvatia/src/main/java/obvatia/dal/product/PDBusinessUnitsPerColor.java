/*
 * Rewrites the business units a colour is tied to. One call deletes all of the colour's
 * BUSINESSUNITSPERCOLOR rows, then inserts one row per listed business unit not flagged 'D',
 * stamped with the transaction's system user.
 */
package obvatia.dal.product;

import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.plant.BusinessUnitsPerColor;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * The business units that a colour is restricted to (rows of BUSINESSUNITSPERCOLOR); each entry
 * carries the business unit's ID.
 */
@Repository
public class PDBusinessUnitsPerColor extends PersistenceDelegate<BusinessUnitsPerColor> implements IPDBusinessUnitsPerColor
{
	public PDBusinessUnitsPerColor()
	{
		TABLENAME = "BUSINESSUNITSPERCOLOR";
		// An entry's ID is the business unit's key, the column that storeAll writes first.
		TABLENAME_ID = "BUSINESSUNIT_ID";
	}

	/**
	 * Replaces the business units of the colour by the given ones; entries flagged 'D' are left
	 * out.
	 */
	@Override
	public void storeAll(Transaction trans, long colorID, ArrayList allBusinessUnitsPerColor) throws ServerArchipelException
	{
		PreparedStatement stmtDel = null;
		PreparedStatement stmtIns = null;
		try
		{
			stmtDel = trans.getConnection().prepareStatement("delete from BUSINESSUNITSPERCOLOR where COLOR_ID = ?");
			stmtDel.setLong(1, colorID);
			stmtDel.executeUpdate();
			// A null list only clears the colour; the finally block still runs after this return.
			if (allBusinessUnitsPerColor == null)
				return;
			// One insert statement is prepared once and rebound for every entry.
			stmtIns = trans.getConnection().prepareStatement(
					"insert into BUSINESSUNITSPERCOLOR (BUSINESSUNIT_ID, COLOR_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)");
			for (Iterator it = allBusinessUnitsPerColor.iterator(); it.hasNext();)
			{
				BusinessUnitsPerColor bupc = (BusinessUnitsPerColor) it.next();
				// 'D' entries are skipped rather than deleted, since the delete above already
				// removed every row of the colour. Example: units 2, 5 flagged 'D' and 8 leave
				// rows for 2 and 8.
				if (bupc.getDbFlag() == 'D')
					continue;
				stmtIns.setLong(1, bupc.getID());
				stmtIns.setLong(2, colorID);
				stmtIns.setLong(3, trans.getSysUserID());
				// The timestamp is taken per row, so the rows written by one call can differ
				// slightly.
				stmtIns.setTimestamp(4, new java.sql.Timestamp(System.currentTimeMillis()));
				stmtIns.executeUpdate();
			}
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmtIns);
			DbUtils.close(stmtDel);
		}
	}
}
