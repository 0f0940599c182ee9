/*
 * Reads and writes PLANTPRODUCTGROUPSETTINGS rows, each linking a plant and a product group under
 * a generated key, along with the user and time of the last write. The constructor sets the SQL
 * texts of the base class, which prepares each statement and hands it to loadInfo, create or store
 * to bind and run. create and store share createOrStore, which binds the same values in the order
 * each statement lists its columns.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.PlantProductGroupSettings;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of PlantProductGroupSettings: the rows of table PLANTPRODUCTGROUPSETTINGS.
 */
@Repository
public class PDPlantProductGroupSettings extends PersistenceDelegate<PlantProductGroupSettings> implements IPDPlantProductGroupSettings
{
	public PDPlantProductGroupSettings()
	{
		TABLENAME = "PLANTPRODUCTGROUPSETTINGS";
		TABLENAME_ID = "PLANTPRODUCTGROUPSETTINGS_ID";
		// The five placeholders from getParams(5) must follow the order in which createOrStore
		// binds its values.
		CREATE = "insert into PLANTPRODUCTGROUPSETTINGS (PLANTPRODUCTGROUPSETTINGS_ID, PLANT_ID, PRODUCTGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		LOAD = "select PLANTPRODUCTGROUPSETTINGS_ID, PLANT_ID, PRODUCTGROUP_ID, SYSTEMUSER_ID, TIMESTAMP from PLANTPRODUCTGROUPSETTINGS where PLANTPRODUCTGROUPSETTINGS_ID = ?";
		STORE = "update PLANTPRODUCTGROUPSETTINGS set PLANT_ID = ?, PRODUCTGROUP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPRODUCTGROUPSETTINGS_ID = ?";
		REMOVE = "delete from PLANTPRODUCTGROUPSETTINGS where PLANTPRODUCTGROUPSETTINGS_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PlantProductGroupSettings obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// column 1 is the key, which the object holds already
			int index = 2;
			long plantID = rs.getLong(index++);
			// getLong returns 0 for SQL NULL, so only wasNull can tell a missing plant from ID 0;
			// a missing plant becomes null.
			obj.setPlant(rs.wasNull() ? null : new Plant(plantID));
			long productGroupID = rs.getLong(index++);
			obj.setProductGroup(rs.wasNull() ? null : new ProductGroup(productGroupID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PlantProductGroupSettings obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PlantProductGroupSettings obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, PlantProductGroupSettings obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The key is taken from getTableNextID before the insert and put on the object at
			// once.
			id = getTableNextID(conn, "PLANTPRODUCTGROUPSETTINGS");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		// A missing plant or product group is written as SQL NULL, which loadInfo reads back as
		// null.
		if (obj.getPlant() != null)
			stmt.setLong(index++, obj.getPlant().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		if (obj.getProductGroup() != null)
			stmt.setLong(index++, obj.getProductGroup().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		// Worked order: an insert binds key 1, plant 2, group 3, user 4, timestamp 5; an update
		// binds plant 1, group 2, user 3, timestamp 4, key 5.
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that matches no row means the key no longer exists; the row count of an insert
		// is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The object takes the written time only after executeUpdate succeeds; if it throws, the
		// object keeps its old timestamp.
		obj.setTimestamp(now);
		// id is still 0 for an update.
		return id;
	}
}
