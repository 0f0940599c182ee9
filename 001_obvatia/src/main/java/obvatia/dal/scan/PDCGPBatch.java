/*
 * Maps CGPBatch objects to CGPBATCH rows. The constructor sets the insert, load, update and delete
 * SQL, whose prepared statements are passed to loadInfo, create and store. These read or bind the
 * ten columns in the order the SQL lists them. create and store share createOrStore, which gives
 * an insert its key and stamps the row and the object with the acting user and the current time.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.CGPBatch;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of CGPBatch: the rows of table CGPBATCH.
 */
@Repository
public class PDCGPBatch extends PersistenceDelegate<CGPBatch> implements IPDCGPBatch
{
	public PDCGPBatch()
	{
		TABLENAME = "CGPBATCH";
		TABLENAME_ID = "CGPBATCH_ID";
		// Ten placeholders in the column order listed; createOrStore binds them in the same order.
		CREATE = "insert into CGPBATCH (CGPBATCH_ID, BATCHNUMBER, CARTNUMBER, SOILSYSTEMUSER_ID, SOILTIMESTAMP, SOILWORKSTATION_ID, STATUS, WEIGHT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
		LOAD = "select CGPBATCH_ID, BATCHNUMBER, CARTNUMBER, SOILSYSTEMUSER_ID, SOILTIMESTAMP, SOILWORKSTATION_ID, STATUS, WEIGHT, SYSTEMUSER_ID, TIMESTAMP from CGPBATCH where CGPBATCH_ID = ?";
		STORE = "update CGPBATCH set BATCHNUMBER = ?, CARTNUMBER = ?, SOILSYSTEMUSER_ID = ?, SOILTIMESTAMP = ?, SOILWORKSTATION_ID = ?, STATUS = ?, WEIGHT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CGPBATCH_ID = ?";
		REMOVE = "delete from CGPBATCH where CGPBATCH_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CGPBatch obj) throws Exception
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
			// getInt and getDouble give 0 for NULL, so a missing batch number, cart number, status
			// or weight reads as 0.
			obj.setBatchNumber(rs.getInt(index++));
			obj.setCartNumber(rs.getInt(index++));
			long soilSystemUserID = rs.getLong(index++);
			// wasNull tells a NULL soil user apart from id 0, so a missing one becomes null; the
			// soil workstation is read the same way below.
			obj.setSoilSystemUser(rs.wasNull() ? null : new SysUserProfile(soilSystemUserID));
			obj.setSoilTimestamp(rs.getTimestamp(index++));
			long soilWorkstationID = rs.getLong(index++);
			obj.setSoilWorkstation(rs.wasNull() ? null : new Workstation(soilWorkstationID));
			obj.setStatus(rs.getInt(index++));
			obj.setWeight(rs.getDouble(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CGPBatch obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CGPBatch obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CGPBatch obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// Example: an insert binds the key at 1, BATCHNUMBER at 2 and so on to TIMESTAMP at
			// 10; an update binds those nine values at 1 to 9 and the key at 10.
			id = getTableNextID(conn, "CGPBATCH");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setInt(index++, obj.getBatchNumber());
		stmt.setInt(index++, obj.getCartNumber());
		// A missing soil user or workstation is written as NULL, which loadInfo reads back as
		// null.
		if (obj.getSoilSystemUser() != null)
			stmt.setLong(index++, obj.getSoilSystemUser().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setTimestamp(index++, obj.getSoilTimestamp());
		if (obj.getSoilWorkstation() != null)
			stmt.setLong(index++, obj.getSoilWorkstation().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getStatus());
		stmt.setDouble(index++, obj.getWeight());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that finds no row is reported as NO_DATA_FOUND; inserts are not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Set only after a successful write, so a failed one leaves the object's timestamp
		// unchanged.
		obj.setTimestamp(now);
		return id;
	}
}
