/*
 * Stores and reads the links between a size and its alternative sizes, and lists sizes related to
 * a size. Single links go through the CREATE and LOAD statements set in the constructor and
 * through loadInfo, create and remove. The list queries collect keys first, close their cursor,
 * and only then load each SizeDefinition through pdSizeDefinition. storeAll rewrites a size's
 * links: it deletes them all, then inserts the list's entries that are not flagged 'D'. A link is
 * keyed by the pair of size ID and alternative ID, and the object's own ID holds the
 * alternative's.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.product.AlternativeSizeDefinition;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of AlternativeSizeDefinition: the rows of table ALTERNATIVESIZEDEFINITION, the
 * sizes (ALTERNATIVESIZEDEFINITION_ID) that may be reserved or issued for a size
 * (SIZEDEFINITION_ID). The object's ID is that of the alternative size.
 */
@Repository
public class PDAlternativeSizeDefinition extends PersistenceDelegate<AlternativeSizeDefinition> implements IPDAlternativeSizeDefinition
{
	/**
	 * Loads the full SizeDefinition rows for the list methods; it must be set before loadSizes or
	 * loadAll runs, as both call it for every key.
	 */
	private IPDSizeDefinition pdSizeDefinition;

	public PDAlternativeSizeDefinition()
	{
		// No TABLENAME_ID is set: a row is keyed by the pair SIZEDEFINITION_ID and
		// ALTERNATIVESIZEDEFINITION_ID, which LOAD and remove bind together.
		TABLENAME = "ALTERNATIVESIZEDEFINITION";
		CREATE = "insert into ALTERNATIVESIZEDEFINITION (SIZEDEFINITION_ID, ALTERNATIVESIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		LOAD = "select SIZEDEFINITION_ID, ALTERNATIVESIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from ALTERNATIVESIZEDEFINITION where SIZEDEFINITION_ID = ? "
				+ "and ALTERNATIVESIZEDEFINITION_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, AlternativeSizeDefinition obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The object must carry its size definition; its own ID stands for the alternative
			// size and binds LOAD's second placeholder.
			stmt.setLong(1, obj.getSizeDefinition().getID());
			stmt.setLong(2, obj.getID());
			rs = stmt.executeQuery();
			// No row for the pair raises an SQLException that carries NO_DATA_FOUND as its vendor
			// code.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readData(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private void readData(ResultSet rs, AlternativeSizeDefinition obj) throws SQLException
	{
		// Both sizes are set to new SizeDefinition objects that hold only their keys; loadAll
		// loads the alternative afterwards, while the main size stays key only.
		obj.setSizeDefinition(new SizeDefinition(rs.getLong(1)));
		obj.setAlternativeSizeDefinition(new SizeDefinition(rs.getLong(2)));
		obj.setSystemUserID(rs.getLong(3));
		obj.setTimestamp(rs.getTimestamp(4));
	}

	/**
	 * Inserts the link of the size to its alternative (the object's alternative size, else its
	 * ID); returns the alternative's ID.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, AlternativeSizeDefinition obj, long sysUserID) throws Exception
	{
		// Example: an object with ID 7 and no alternative object inserts alternative 7. With
		// alternative object 9 set, it inserts 9 whatever its own ID is, and 9 is returned.
		long alternativeID = obj.getAlternativeSizeDefinition() != null ? obj.getAlternativeSizeDefinition().getID() : obj.getID();
		stmt.setLong(1, obj.getSizeDefinition().getID());
		stmt.setLong(2, alternativeID);
		stmt.setLong(3, sysUserID);
		// One timestamp is written to the row and also set on the object, and the object only gets
		// it after executeUpdate has returned.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(4, now);
		stmt.executeUpdate();
		obj.setTimestamp(now);
		return alternativeID;
	}

	@Override
	public void remove(Transaction trans, AlternativeSizeDefinition obj) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Deletes by the same pair as LOAD, taking the alternative from the object's ID, not
			// from its alternative size object.
			stmt = trans.getConnection().prepareStatement("delete from ALTERNATIVESIZEDEFINITION where SIZEDEFINITION_ID = ? and ALTERNATIVESIZEDEFINITION_ID = ?");
			stmt.setLong(1, obj.getSizeDefinition().getID());
			stmt.setLong(2, obj.getID());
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

	/**
	 * The size definitions that the query (size keys in column 1, one key parameter) selects,
	 * loaded.
	 */
	private ArrayList<SizeDefinition> loadSizes(Transaction trans, String sql, long... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Keys are gathered before any size is loaded, so the query's result set and statement are
		// closed before pdSizeDefinition runs its own queries on the same transaction.
		ArrayList<Long> ids = new ArrayList<Long>();
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			// Values are bound in the order given, to placeholders 1, 2 and so on; the callers
			// pass them in the order their SQL needs.
			for (int i = 0; i < params.length; i++)
				stmt.setLong(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// If handle returns after a failed query, ids is empty or partial, and the list holds only
		// the sizes read so far.
		ArrayList<SizeDefinition> result = new ArrayList<SizeDefinition>();
		for (Long id : ids)
		{
			SizeDefinition sd = new SizeDefinition(id);
			pdSizeDefinition.loadInfo(trans, sd);
			result.add(sd);
		}
		return result;
	}

	/**
	 * The alternative sizes of the size that the product has, loaded, in the order of the code.
	 */
	@Override
	public ArrayList getAllAlternativeSizesForProductSize(Transaction trans, long sizeDefID, long productID) throws ServerArchipelException
	{
		// sizeDefID binds the link's size and productID the PRODUCTSIZE check; SIZEDEFINITION is
		// joined only to order by the alternative's CODE.
		return loadSizes(trans, "select ASD.ALTERNATIVESIZEDEFINITION_ID from ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD where ASD.SIZEDEFINITION_ID = ? "
				+ "and SD.SIZEDEFINITION_ID = ASD.ALTERNATIVESIZEDEFINITION_ID and exists (select 1 from PRODUCTSIZE PS where PS.PRODUCT_ID = ? "
				+ "and PS.SIZEDEFINITION_ID = ASD.ALTERNATIVESIZEDEFINITION_ID) order by SD.CODE", sizeDefID, productID);
	}

	@Override
	public ArrayList getAllFinishedSizeDefinitions(Transaction trans, long sizeDefID) throws ServerArchipelException
	{
		// Unfiltered: every size whose UNFINISHEDSIZEDEFINITION_ID is sizeDefID.
		return getAllFinishedSizeDefinitions(trans, sizeDefID, false);
	}

	/**
	 * The finished sizes of the unfinished size, loaded; with filterOnAlternativeSize only those
	 * that are also alternatives of it.
	 */
	@Override
	public ArrayList getAllFinishedSizeDefinitions(Transaction trans, long sizeDefID, boolean filterOnAlternativeSize) throws ServerArchipelException
	{
		// sizeDefID is bound twice: once as the unfinished size, and once as the size whose
		// alternative rows must include the finished size. Example: unfinished size 5 with
		// finished sizes 11 and 12, of which only 12 is linked as an alternative of 5, gives just
		// 12.
		if (filterOnAlternativeSize)
			return loadSizes(trans, "select SD.SIZEDEFINITION_ID from SIZEDEFINITION SD where SD.UNFINISHEDSIZEDEFINITION_ID = ? and exists (select 1 "
					+ "from ALTERNATIVESIZEDEFINITION ASD where ASD.SIZEDEFINITION_ID = ? and ASD.ALTERNATIVESIZEDEFINITION_ID = SD.SIZEDEFINITION_ID) "
					+ "order by SD.CODE", sizeDefID, sizeDefID);
		return loadSizes(trans, "select SD.SIZEDEFINITION_ID from SIZEDEFINITION SD where SD.UNFINISHEDSIZEDEFINITION_ID = ? order by SD.CODE", sizeDefID);
	}

	@Override
	public boolean isAlternativeForSize(Transaction trans, long sizeDefID, long alternativeSizeToCheck) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select count(*) from ALTERNATIVESIZEDEFINITION where SIZEDEFINITION_ID = ? and ALTERNATIVESIZEDEFINITION_ID = ?");
			stmt.setLong(1, sizeDefID);
			stmt.setLong(2, alternativeSizeToCheck);
			rs = stmt.executeQuery();
			// count(*) returns one row even when nothing matches, so the test is on the count: 0
			// gives false, 1 or more gives true.
			return rs.next() && rs.getLong(1) > 0;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when the try did not return, that is after an exception that handle did not
		// rethrow.
		return false;
	}

	/**
	 * The alternatives of the size, each with its alternative size loaded, in the order of the
	 * code.
	 */
	@Override
	public ArrayList loadAll(Transaction trans, long sizeDefinitionID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<AlternativeSizeDefinition> result = new ArrayList<AlternativeSizeDefinition>();
		try
		{
			stmt = trans.getConnection().prepareStatement("select ASD.SIZEDEFINITION_ID, ASD.ALTERNATIVESIZEDEFINITION_ID, ASD.SYSTEMUSER_ID, ASD.TIMESTAMP "
					+ "from ALTERNATIVESIZEDEFINITION ASD, SIZEDEFINITION SD where ASD.SIZEDEFINITION_ID = ? and SD.SIZEDEFINITION_ID = ASD.ALTERNATIVESIZEDEFINITION_ID "
					+ "order by SD.CODE");
			stmt.setLong(1, sizeDefinitionID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// The object's ID is the alternative's key from column 2, matching what create and
				// remove use.
				AlternativeSizeDefinition asd = new AlternativeSizeDefinition(rs.getLong(2));
				readData(rs, asd);
				result.add(asd);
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
		// Alternatives are loaded after the cursor is closed; the main size definition of each
		// entry keeps only its key.
		for (AlternativeSizeDefinition asd : result)
			pdSizeDefinition.loadInfo(trans, asd.getAlternativeSizeDefinition());
		return result;
	}

	@Override
	public void removeAllPerSize(Transaction trans, long sizeID) throws ServerArchipelException
	{
		// Deletes every row whose SIZEDEFINITION_ID is sizeID, passing table, column and value to
		// removeRecords.
		removeRecords(trans, "ALTERNATIVESIZEDEFINITION", "SIZEDEFINITION_ID", sizeID);
	}

	/**
	 * Replaces the alternatives of the size by those of the list that are not flagged 'D'.
	 */
	@Override
	public void storeAll(Transaction trans, long sizeID, ArrayList allAlternativeSizeDef) throws ServerArchipelException
	{
		// All links of the size are deleted first, so a null or empty list leaves the size with no
		// alternatives.
		removeAllPerSize(trans, sizeID);
		if (allAlternativeSizeDef == null)
			return;
		for (Object o : allAlternativeSizeDef)
		{
			AlternativeSizeDefinition asd = (AlternativeSizeDefinition) o;
			// Each entry is tied to sizeID before the flag check, so whatever size the objects
			// carried never decides where they are written. Example: entries for alternatives 3, 4
			// flagged 'D' and 6 leave the rows (sizeID, 3) and (sizeID, 6).
			asd.setSizeDefinition(new SizeDefinition(sizeID));
			if (asd.getDbFlag() != 'D')
				create(trans, asd);
		}
	}
}
