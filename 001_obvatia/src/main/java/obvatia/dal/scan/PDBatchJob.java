/*
 * Maps BatchJob objects to BATCHJOB rows. The constructor sets the SQL strings; their prepared
 * statements are passed to loadInfo, create and store, which read or bind the eight columns in the
 * order of FIELDS. create and store share createOrStore, which stamps the row and the object with
 * the acting user and the current time. getFirstFreeBatchJob finds one open job by query and then
 * loads it through the same LOAD path. Called without a department, it uses the plant kept by
 * setPlantID, so that call must come first.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.BatchJob;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of BatchJob: the rows of table BATCHJOB (status 3: closed).
 */
@Repository
public class PDBatchJob extends PersistenceDelegate<BatchJob> implements IPDBatchJob
{
	private static final String FIELDS = "BATCHJOB_ID, BATCHNUMBER, PLANTDEPARTMENT_ID, STATUS, USEATWORKSTATION, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP";

	/** The plant of the scheduled process the batch jobs are looked for in, when no department is given. */
	private long plantID = -1;

	public PDBatchJob()
	{
		TABLENAME = "BATCHJOB";
		TABLENAME_ID = "BATCHJOB_ID";
		// Eight placeholders, one per column of FIELDS in the same order; STORE binds the same
		// values with the key moved into the where clause.
		CREATE = "insert into BATCHJOB (" + FIELDS + ") values (" + getParams(8) + ")";
		LOAD = "select " + FIELDS + " from BATCHJOB where BATCHJOB_ID = ?";
		STORE = "update BATCHJOB set BATCHNUMBER = ?, PLANTDEPARTMENT_ID = ?, STATUS = ?, USEATWORKSTATION = ?, WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where BATCHJOB_ID = ?";
		REMOVE = "delete from BATCHJOB where BATCHJOB_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, BatchJob obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// Column 1 is the key, which the object already holds, so reading starts at column 2.
			int index = 2;
			obj.setBatchnumber(rs.getLong(index++));
			long plantDepartmentID = rs.getLong(index++);
			// getLong gives 0 for a NULL column; wasNull tells the two apart, so a missing
			// department becomes null rather than a department with id 0.
			obj.setPlantDepartment(rs.wasNull() ? null : new PlantDepartment(plantDepartmentID));
			obj.setStatus(rs.getInt(index++));
			obj.setUseAtWorkstation(rs.getString(index++));
			long workstationID = rs.getLong(index++);
			obj.setWorkstation(rs.wasNull() ? null : new Workstation(workstationID));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, BatchJob obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, BatchJob obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private long createOrStore(Connection conn, PreparedStatement stmt, BatchJob obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			// The key is taken before binding so the object carries it as well; store leaves id at
			// 0 and returns that.
			id = getTableNextID(conn, "BATCHJOB");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setLong(index++, obj.getBatchnumber());
		if (obj.getPlantDepartment() != null)
			stmt.setLong(index++, obj.getPlantDepartment().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setInt(index++, obj.getStatus());
		stmt.setString(index++, obj.getUseAtWorkstation());
		if (obj.getWorkstation() != null)
			stmt.setLong(index++, obj.getWorkstation().getID());
		else
			stmt.setNull(index++, Types.NUMERIC);
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		// Update only: the key fills the eighth placeholder, after BATCHNUMBER at 1 through
		// TIMESTAMP at 7.
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		int rows = stmt.executeUpdate();
		// An update that touches no row means the job is gone and is reported as NO_DATA_FOUND; an
		// insert is not checked.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// Set only after executeUpdate returns, so a failed write leaves the object's timestamp
		// unchanged.
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * The first batch job (by number) of the plant department that is not closed: one that no
	 * workstation holds (workstationID -1), or the one the workstation holds.
	 */
	@Override
	public BatchJob getFirstFreeBatchJob(Transaction trans, long plantDepartmentID, long workstationID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Department and workstation ids count as given only above 0. Example:
			// plantDepartmentID 0 and workstationID 7 select the non-closed jobs of any department
			// of the kept plant that workstation 7 holds, binding plantID at 1 and 7 at 2. The
			// lowest BATCHNUMBER wins, and BATCHJOB_ID breaks ties.
			String sql = "select bj.BATCHJOB_ID from BATCHJOB bj where bj.STATUS <> 3 "
					+ (plantDepartmentID > 0 ? "and bj.PLANTDEPARTMENT_ID = ? "
							: "and bj.PLANTDEPARTMENT_ID in (select pd.PLANTDEPARTMENT_ID from PLANTDEPARTMENT pd where pd.PLANT_ID = ?) ")
					+ (workstationID > 0 ? "and bj.WORKSTATION_ID = ? " : "and bj.WORKSTATION_ID is null ")
					+ "order by bj.BATCHNUMBER, bj.BATCHJOB_ID";
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, plantDepartmentID > 0 ? plantDepartmentID : plantID);
			if (workstationID > 0)
				stmt.setLong(2, workstationID);
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			BatchJob batchJob = new BatchJob(rs.getLong(1));
			// Only the key comes from this query; the loadInfo overload that takes a Transaction
			// runs LOAD for the other columns.
			loadInfo(trans, batchJob);
			return batchJob;
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Reached only when the handler returns after an exception.
		return null;
	}

	@Override
	public void setPlantID(long plantID) throws ServerArchipelException
	{
		this.plantID = plantID;
	}

	/**
	 * Sets the number column (a status) of the row; gives the value set.
	 */
	@Override
	public Object updateColumn(Transaction trans, String tableName, String columnName, long id, int value, int sqlType) throws ServerArchipelException
	{
		// Passes the value boxed to the updateColumn overload that takes an object value; for
		// example, value 3 is written and Integer 3 is returned.
		updateColumn(trans, tableName, columnName, id, Integer.valueOf(value), sqlType);
		return Integer.valueOf(value);
	}
}
