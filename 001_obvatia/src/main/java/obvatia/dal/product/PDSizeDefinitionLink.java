/*
 * Maps SizeDefinitionLink objects to rows of SIZEDEFINITION_LINK and keeps their descriptions in
 * SIZEDEFINITION_LINK_DESC. The optional SIZEDEFINITION_ID column becomes a SizeDefinition holding
 * just that key. The base delegate runs the constructor's SQL strings and hands the statements to
 * loadInfo, create and store. Both writes go through createOrStore, which writes the descriptions
 * after the row.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of SizeDefinitionLink: the rows of table SIZEDEFINITION_LINK.
 */
@Repository
public class PDSizeDefinitionLink extends PersistenceDelegate<SizeDefinitionLink> implements IPDSizeDefinitionLink
{
	/**
	 * Helper bound to SIZEDEFINITION_LINK_DESC, addressed by the link's id.
	 */
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDSizeDefinitionLink()
	{
		TABLENAME = "SIZEDEFINITION_LINK";
		TABLENAME_ID = "SIZEDEFINITION_LINK_ID";
		// The insert puts the key first and the update takes it last, so createOrStore binds it at
		// a different place in each.
		CREATE = "insert into SIZEDEFINITION_LINK (SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select SIZEDEFINITION_LINK_ID, CODE, SIZEDEFINITION_ID, SYSTEMUSER_ID, TIMESTAMP from SIZEDEFINITION_LINK where SIZEDEFINITION_LINK_ID = ?";
		STORE = "update SIZEDEFINITION_LINK set CODE = ?, SIZEDEFINITION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SIZEDEFINITION_LINK_ID = ?";
		REMOVE = "delete from SIZEDEFINITION_LINK where SIZEDEFINITION_LINK_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("SIZEDEFINITION_LINK_DESC");
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SizeDefinitionLink obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A missing key raises NO_DATA_FOUND instead of leaving the object unfilled.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			obj.setCode(rs.getString(index++));
			// getLong gives 0 for a NULL column, so wasNull must be checked right after it to tell
			// "no size definition" from a key of 0.
			long sizeDefinitionID = rs.getLong(index++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(sizeDefinitionID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
			// Descriptions are read on the same connection, keyed by the link's id.
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SizeDefinitionLink obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SizeDefinitionLink obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, SizeDefinitionLink obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "SIZEDEFINITION_LINK");
			// Set before binding, so the description write below uses the new key through
			// obj.getID().
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getCode());
		// Without a size definition the column is written as NULL, which loadInfo reads back as a
		// null SizeDefinition. For example, an insert binds the key at 1, CODE at 2, this column
		// at 3, user at 4 and time at 5.
		if (obj.getSizeDefinition() != null)
			stmt.setLong(index++, obj.getSizeDefinition().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// Zero updated rows on an update means no row has the key.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
		obj.setTimestamp(now);
		// The new key on insert; 0 on update.
		return id;
	}
}
