/*
 * Loads machine types by key from table MACHINETYPE. The constructor sets the table, the key
 * column and the LOAD query, and loadInfo binds the key into the statement built from that query
 * and copies the row into the entity. No create, store or remove statements are set, so this class
 * only reads.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import obvatia.bl.product.MachineType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of MachineType: the rows of table MACHINETYPE (read only: the types are seeded).
 */
@Repository
public class PDMachineType extends PersistenceDelegate<MachineType> implements IPDMachineType
{
	public PDMachineType()
	{
		TABLENAME = "MACHINETYPE";
		TABLENAME_ID = "MACHINETYPE_ID";
		LOAD = "select MACHINETYPE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from MACHINETYPE where MACHINETYPE_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, MachineType obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// The key is the only parameter and also column 1 of the result, so reading starts at
			// column 2 with CODE.
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// An unknown key is reported as an SQLException that carries NO_DATA_FOUND, rather
			// than as an entity left empty.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int index = 2;
			obj.setCode(rs.getString(index++));
			obj.setDescription(rs.getString(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
