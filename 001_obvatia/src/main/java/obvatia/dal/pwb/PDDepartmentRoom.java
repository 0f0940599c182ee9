/*
 * Persists the rooms of a customer's departments, each under a key drawn from getTableNextID. The
 * constructor fills the inherited SQL. create and store bind their parameters in that SQL's column
 * order, and loadInfo reads the columns back by position. loadAll opens its own transaction,
 * collects the department's room IDs in sort order, then loads each room in full through the
 * inherited loadInfo and returns them.
 */
package obvatia.dal.pwb;

import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.pwb.DepartmentRoom;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The rooms of the departments of residential customers.
 */
@Repository
public class PDDepartmentRoom extends PersistenceDelegate<DepartmentRoom> implements IPDDepartmentRoom {

	public PDDepartmentRoom() {
		// The eight parameters are the key, five room columns, the system user and the timestamp.
		CREATE = "insert into DEPARTMENTROOM (DEPARTMENTROOM_ID, ACTIVE, DEPARTMENT_ID, ROOMNUMBER, DISTRIBUTIONPOINT_ID, SORTORDER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		LOAD = "select ACTIVE, DEPARTMENT_ID, ROOMNUMBER, DISTRIBUTIONPOINT_ID, SORTORDER, SYSTEMUSER_ID, TIMESTAMP from DEPARTMENTROOM where DEPARTMENTROOM_ID = ? ";
		STORE = "update DEPARTMENTROOM set ACTIVE = ?, DEPARTMENT_ID = ?, ROOMNUMBER = ?, DISTRIBUTIONPOINT_ID = ?, SORTORDER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DEPARTMENTROOM_ID = ? ";
		REMOVE = "delete from DEPARTMENTROOM where DEPARTMENTROOM_ID = ? ";
		TABLENAME = "DEPARTMENTROOM";
		TABLENAME_ID = "DEPARTMENTROOM_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, DepartmentRoom obj, long sysUserID) throws Exception {
		int idx = 1;
		// The new key is written to the object only after the insert succeeds.
		long id = getTableNextID(con, "DEPARTMENTROOM");
		stmt.setLong(idx++, id);
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		// A null department is written as NULL. Otherwise its ID is written as it stands, whatever
		// its value.
		if (obj.getDepartment() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getDepartment().getID());
		stmt.setString(idx++, obj.getRoomNumber());
		if (obj.getDistributionPoint() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getDistributionPoint().getID());
		stmt.setString(idx++, obj.getSortOrder());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, DepartmentRoom obj, long sysUserID) throws Exception {
		int idx = 1;
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		if (obj.getDepartment() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getDepartment().getID());
		stmt.setString(idx++, obj.getRoomNumber());
		if (obj.getDistributionPoint() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getDistributionPoint().getID());
		stmt.setString(idx++, obj.getSortOrder());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		// The key comes last because the WHERE parameter follows the seven SET parameters.
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// Zero updated rows means the key does not exist, and this is reported with the
		// NO_DATA_FOUND code.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, DepartmentRoom obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			// Only 'Y' means active, so NULL or any other value reads as inactive.
			obj.setActive("Y".equals(rs.getString(idx++)));
			{ long id = rs.getLong(idx++); obj.setDepartment(rs.wasNull() ? null : new Department(id)); }
			obj.setRoomNumber(rs.getString(idx++));
			{ long id = rs.getLong(idx++); obj.setDistributionPoint(rs.wasNull() ? null : new DistributionPoint(id)); }
			obj.setSortOrder(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The rooms of the department, by sort order and room number.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList loadAll(long departmentID) throws ServerArchipelException {
		// A raw list that holds DepartmentRoom objects.
		ArrayList rooms = new ArrayList();
		Transaction trans = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The transaction is taken for the session here and released in finally, even when a
			// step fails.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			// All IDs are read first, so the ID query's cursor is finished before loadInfo runs
			// further statements on the same connection.
			ArrayList<Long> ids = new ArrayList<Long>();
			stmt = trans.getConnection().prepareStatement("select DEPARTMENTROOM_ID from DEPARTMENTROOM where DEPARTMENT_ID = ? order by SORTORDER, ROOMNUMBER");
			stmt.setLong(1, departmentID);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
			// Each room costs one more query, so n rooms take n+1 queries in all.
			for (Long id : ids) {
				DepartmentRoom room = new DepartmentRoom(id.longValue());
				loadInfo(trans, room);
				rooms.add(room);
			}
		} catch (SQLException e) {
			// If ExceptionHandlerServer.handle returns, the rooms loaded so far are still
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
			// trans stays null if getTransaction failed, and in that case there is nothing to
			// release.
			if (trans != null)
				TransactionManager.getInstance().releaseTransaction(trans);
		}
		return rooms;
	}

}
