/*
 * Counts the UNIQUEITEMIMAGE rows of one unique item, and gives the base persistence delegate the
 * table name, key column and delete statement for that table. The count query runs on the
 * transaction's connection, and the statement and result set are closed on every path.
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
 * The images kept for unique items.
 */
@Repository
public class PDUniqueItemImage extends PersistenceDelegate<PersistentObject> implements IPDUniqueItemImage
{
	public PDUniqueItemImage()
	{
		TABLENAME = "UNIQUEITEMIMAGE";
		TABLENAME_ID = "UNIQUEITEMIMAGE_ID";
		REMOVE = "delete from UNIQUEITEMIMAGE where UNIQUEITEMIMAGE_ID = ?";
	}

	@Override
	public long getNumberOfImages(Transaction trans, long uniqueItemID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select count(*) from UNIQUEITEMIMAGE where UNIQUEITEM_ID = ?");
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			// count(*) yields one row even for an item without images, so the query itself gives 0
			// in that case.
			if (rs.next())
				return rs.getLong(1);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
}
