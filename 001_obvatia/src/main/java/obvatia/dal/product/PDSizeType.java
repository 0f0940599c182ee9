/*
 * Maps SizeType objects to rows of SIZETYPE, their translated descriptions to SIZETYPE_DESC
 * through a DescriptionObjectPDHelper, and their size definitions to link rows in
 * SIZETYPESIZEDEFINITION. The base delegate runs the constructor's SQL strings and hands the
 * statements to loadInfo, create and store. Both writes go through createOrStore, which writes the
 * row, then the descriptions, then the link changes, all on one connection. loadDetails fills the
 * links with code, user and time. loadAllSizeDefinitions loads the linked SizeDefinition objects
 * through pdSizeDefinition, and actionsBeforeRemovePO clears links and descriptions by the size
 * type's key.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeType;
import obvatia.bl.product.SizeTypeSizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of SizeType: the rows of table SIZETYPE (descriptions in SIZETYPE_DESC) and its
 * size definitions in SIZETYPESIZEDEFINITION (written by their flag: 'I' added, 'D' removed).
 */
@Repository
public class PDSizeType extends PersistenceDelegate<SizeType> implements IPDSizeType
{
	/**
	 * Helper bound to SIZETYPE_DESC, addressed by the size type's id.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;
	/**
	 * Loads each SizeDefinition in loadAllSizeDefinitions; it must be set before that method is
	 * called.
	 */
	private IPDSizeDefinition pdSizeDefinition;

	public PDSizeType()
	{
		TABLENAME = "SIZETYPE";
		TABLENAME_ID = "SIZETYPE_ID";
		// The key is last in both CREATE and STORE, so one binding order of four parameters serves
		// both.
		CREATE = "insert into SIZETYPE (CODE, SYSTEMUSER_ID, TIMESTAMP, SIZETYPE_ID) values (" + getParams(4) + ")";
		LOAD = "select SIZETYPE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from SIZETYPE where SIZETYPE_ID = ?";
		STORE = "update SIZETYPE set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIZETYPE_ID = ?";
		REMOVE = "delete from SIZETYPE where SIZETYPE_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("SIZETYPE_DESC");
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SizeType obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing key raises NO_DATA_FOUND instead of leaving the object unfilled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the key, already held by the object.
			int index = 2;
			obj.setCode(rs.getString(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The size definitions of the type (key and code), in the order of the code.
	 */
	@Override
	public void loadDetails(Transaction trans, SizeType obj) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList sizes = new ArrayList();
		try
		{
			// Each entry takes the definition's key and code from SIZEDEFINITION but the user and
			// time of the link row.
			stmt = trans.getConnection().prepareStatement("select SD.SIZEDEFINITION_ID, SD.CODE, STSD.SYSTEMUSER_ID, STSD.TIMESTAMP "
					+ "from SIZETYPESIZEDEFINITION STSD, SIZEDEFINITION SD where STSD.SIZETYPE_ID = ? and SD.SIZEDEFINITION_ID = STSD.SIZEDEFINITION_ID order by SD.CODE");
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			while (rs.next())
			{
				SizeTypeSizeDefinition sd = new SizeTypeSizeDefinition(rs.getLong(1));
				sd.setCode(rs.getString(2));
				sd.setSystemUserID(rs.getLong(3));
				sd.setTimestamp(rs.getTimestamp(4));
				sizes.add(sd);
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
		// The list is set even when it is empty, for example for a type with no links, and also
		// after a failed query whose handler returns.
		obj.setSizeDefinitions(sizes);
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SizeType obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SizeType obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, SizeType obj, long sysUserID, boolean createOperation) throws Exception
	{
		// A new row draws its key from getTableNextID on SIZETYPE; an update reuses the object's
		// key.
		long id = createOperation ? getTableNextID(conn, "SIZETYPE") : obj.getID();
		int index = 1;
		stmt.setString(index++, obj.getCode());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		stmt.setLong(index++, id);
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The key must be in the object before storeSizeDefinitions, which reads it through
		// obj.getID() for every link row.
		obj.setID(id);
		obj.setTimestamp(now);
		// Descriptions and links are written after the row itself; the links get the same user and
		// the same timestamp as the row.
		pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		storeSizeDefinitions(conn, obj, sysUserID, now, createOperation);
		return createOperation ? id : 0;
	}

	/**
	 * Writes the size definitions by their flag; on a new size type every one that is not
	 * removed is added.
	 */
	private void storeSizeDefinitions(Connection conn, SizeType obj, long sysUserID, Timestamp now, boolean createOperation) throws SQLException
	{
		// A null list means nothing in SIZETYPESIZEDEFINITION is written, and an empty list writes
		// nothing either.
		ArrayList sizes = obj.getSizeDefinitions(false);
		if (sizes == null)
			return;
		PreparedStatement add = null;
		PreparedStatement remove = null;
		try
		{
			// Both statements are prepared once and rebound for each entry.
			add = conn.prepareStatement("insert into SIZETYPESIZEDEFINITION (SIZETYPE_ID, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)");
			remove = conn.prepareStatement("delete from SIZETYPESIZEDEFINITION where SIZETYPE_ID = ? and SIZEDEFINITION_ID = ?");
			for (Object o : sizes)
			{
				SizeTypeSizeDefinition sd = (SizeTypeSizeDefinition) o;
				// On a new size type, an entry flagged D has no row to delete and is skipped.
				if (sd.getDbFlag() == 'D')
				{
					if (createOperation)
						continue;
					remove.setLong(1, obj.getID());
					remove.setLong(2, sd.getID());
					remove.executeUpdate();
				}
				else if (sd.getDbFlag() == 'I' || createOperation)
				{
					add.setLong(1, obj.getID());
					add.setLong(2, sd.getID());
					add.setLong(3, sysUserID);
					add.setTimestamp(4, now);
					add.executeUpdate();
				}
			}
		}
		finally
		{
			// Both statements are closed whatever happened in the loop.
			DbUtils.close(add);
			DbUtils.close(remove);
		}
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// Removes the link rows and description rows that refer to this size type by SIZETYPE_ID.
		removeRecords(trans, "SIZETYPESIZEDEFINITION", "SIZETYPE_ID", id);
		removeRecords(trans, "SIZETYPE_DESC", "SIZETYPE_ID", id);
	}

	@Override
	public String getSizeTypeCodeForProduct(Transaction trans, long productID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The inner join gives no row, and so null, when the product does not exist or its
			// SIZETYPE_ID matches no size type.
			stmt = trans.getConnection().prepareStatement("select ST.CODE from PRODUCT P, SIZETYPE ST where P.PRODUCT_ID = ? and ST.SIZETYPE_ID = P.SIZETYPE_ID");
			stmt.setLong(1, productID);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getString(1) : null;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only if handle returns instead of throwing.
		return null;
	}

	/**
	 * The size definitions of the size type, loaded (only those used for emblems when asked).
	 */
	@Override
	public ArrayList loadAllSizeDefinitions(Transaction trans, long sizeTypeID, boolean onlyForEmblems) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try
		{
			// With onlyForEmblems the USEDFOREMBLEM = 'Y' filter is inserted before the ordering;
			// with false the text runs straight from the join condition to " order by SD.CODE".
			stmt = trans.getConnection().prepareStatement("select SD.SIZEDEFINITION_ID from SIZETYPESIZEDEFINITION STSD, SIZEDEFINITION SD "
					+ "where STSD.SIZETYPE_ID = ? and SD.SIZEDEFINITION_ID = STSD.SIZEDEFINITION_ID" + (onlyForEmblems ? " and SD.USEDFOREMBLEM = 'Y'" : "")
					+ " order by SD.CODE");
			stmt.setLong(1, sizeTypeID);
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
		ArrayList<SizeDefinition> result = new ArrayList<SizeDefinition>();
		// Keys are gathered and the statement closed before any definition is loaded, so no
		// statement of this method stays open while each loadInfo runs. The order by code is kept.
		for (Long id : ids)
		{
			SizeDefinition sd = new SizeDefinition(id);
			pdSizeDefinition.loadInfo(trans, sd);
			result.add(sd);
		}
		return result;
	}
}
