/*
 * Loads one FABRIC row by its key into a Fabric, reading its descriptions from FABRIC_DESC through
 * a DescriptionObjectPDHelper on the same connection.
 */
package obvatia.dal.product;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import obvatia.bl.product.Fabric;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;

import org.springframework.stereotype.Repository;

/**
 * Persistence of Fabric: the rows of table FABRIC (descriptions in FABRIC_DESC).
 */
@Repository
public class PDFabric extends PersistenceDelegate<Fabric> implements IPDFabric
{
	private final DescriptionObjectPDHelper pdDescriptionObject;

	public PDFabric()
	{
		TABLENAME = "FABRIC";
		TABLENAME_ID = "FABRIC_ID";
		LOAD = "select FABRIC_ID, CODE, SYSTEMUSER_ID, TIMESTAMP from FABRIC where FABRIC_ID = ?";
		// The helper is bound to FABRIC_DESC, and its rows are keyed by the fabric's ID.
		pdDescriptionObject = new DescriptionObjectPDHelper("FABRIC_DESC");
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Fabric obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Reading starts at column 2 because column 1 is the key the object already has.
			int index = 2;
			obj.setCode(rs.getString(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
			// Descriptions are read only after the main row was found; a missing fabric throws
			// before the helper runs.
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
