package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.TreatmentScan;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of TreatmentScan: the rows of table TREATMENTSCAN.
 */
@Repository
public class PDTreatmentScan extends PersistenceDelegate<TreatmentScan> implements IPDTreatmentScan
{
	public PDTreatmentScan()
	{
		TABLENAME = "TREATMENTSCAN";
		TABLENAME_ID = "TREATMENTSCAN_ID";
		CREATE = "insert into TREATMENTSCAN (TREATMENTSCAN_ID, NOTES, SCAN_ID, TREATMENTDATE, TREATMENTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = "select TREATMENTSCAN_ID, NOTES, SCAN_ID, TREATMENTDATE, TREATMENTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP from TREATMENTSCAN where TREATMENTSCAN_ID = ?";
		STORE = "update TREATMENTSCAN set NOTES = ?, SCAN_ID = ?, TREATMENTDATE = ?, TREATMENTTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TREATMENTSCAN_ID = ?";
		REMOVE = "delete from TREATMENTSCAN where TREATMENTSCAN_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, TreatmentScan obj) throws Exception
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
			obj.setNotes(rs.getString(index++));
			long scanID = rs.getLong(index++);
			obj.setScan(rs.wasNull() ? null : new Scan(scanID));
			obj.setTreatmentDate(rs.getDate(index++));
			long treatmentTypeID = rs.getLong(index++);
			obj.setTreatmentType(rs.wasNull() ? null : new TreatmentType(treatmentTypeID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, TreatmentScan obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, TreatmentScan obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * Insert and update bind the same values; the key comes first for an insert and last, in the
	 * where clause, for an update.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, TreatmentScan obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "TREATMENTSCAN");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getNotes());
		if (obj.getScan() != null)
			stmt.setLong(index++, obj.getScan().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setDate(index++, obj.getTreatmentDate());
		if (obj.getTreatmentType() != null)
			stmt.setLong(index++, obj.getTreatmentType().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}
}
