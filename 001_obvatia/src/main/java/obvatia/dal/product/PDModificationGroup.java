/*
 * Reads modification groups from MODIFICATIONGROUP, with their descriptions from
 * MODIFICATIONGROUP_DESC, and on request their member modifications. loadInfo copies the group row
 * and its descriptions. loadDetails reads the member keys from MODIFICATIONSPERGROUP, closes that
 * query, and then loads each modification through pdModification in the same transaction. No
 * create, store or remove statements are set here.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import obvatia.bl.product.Modification;
import obvatia.bl.product.ModificationGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of ModificationGroup: the rows of table MODIFICATIONGROUP (descriptions in
 * MODIFICATIONGROUP_DESC), its modifications in MODIFICATIONSPERGROUP.
 */
@Repository
public class PDModificationGroup extends PersistenceDelegate<ModificationGroup> implements IPDModificationGroup
{
	private final DescriptionObjectPDHelper pdDescriptionObject;
	/**
	 * Loads each member modification for loadDetails.
	 */
	private IPDModification pdModification;

	public PDModificationGroup()
	{
		TABLENAME = "MODIFICATIONGROUP";
		TABLENAME_ID = "MODIFICATIONGROUP_ID";
		LOAD = "select MODIFICATIONGROUP_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from MODIFICATIONGROUP where MODIFICATIONGROUP_ID = ?";
		pdDescriptionObject = new DescriptionObjectPDHelper("MODIFICATIONGROUP_DESC");
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ModificationGroup obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// The key is the only parameter and also column 1, so reading starts at CODE in column
			// 2.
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
	 * The group's modifications, in the order of their code.
	 */
	@Override
	public void loadDetails(Transaction trans, ModificationGroup obj) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try
		{
			// The join with MODIFICATION orders the members by code and drops links whose key is
			// missing there. Inactive modifications are not filtered out.
			stmt = trans.getConnection().prepareStatement("select MPG.MODIFICATION_ID from MODIFICATIONSPERGROUP MPG, MODIFICATION M " +
					"where MPG.MODIFICATIONGROUP_ID = ? and M.MODIFICATION_ID = MPG.MODIFICATION_ID order by M.CODE");
			stmt.setLong(1, obj.getID());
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
		// Loading starts only once the key query is closed. If handle returned after a failure,
		// the keys read so far are still loaded.
		ArrayList modifications = new ArrayList();
		for (Long id : ids)
		{
			Modification modification = new Modification(id);
			pdModification.loadInfo(trans, modification);
			modifications.add(modification);
		}
		// The group's list is replaced as a whole, and it is empty when the group has no members.
		obj.setModifications(modifications);
	}
}
