/*
 * Maps Employee objects to rows of EMPLOYEE and answers the employee lookups of the rest of the
 * program. Writes go through bind, which create and store share so that CREATE and STORE keep one
 * column order. Reads go through readDataIntoObject. Every lookup passes a where clause to select,
 * and first takes a single result from the list. ACTIVE adds the rule for being active today, and
 * getOneWhereClause adds the screen filter that also matches employees of no plant.
 */
package obvatia.dal.plant;

import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.EmployeeFunction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.plant.Plant;
import java.util.List;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Persistence of Employee (table EMPLOYEE).
 */
@Repository
public class PDEmployee extends PersistenceDelegate<Employee> implements IPDEmployee
{
	static final String FIELDS = "EMPLOYEE_ID, PLANT_ID, EMPLOYEENUMBER, NAME, EMAIL, DATEACTIVE, DATEINACTIVE, EMPLOYEEFUNCTION, MOBILEDEVICE_ID, PDANUMBER, POAPPROVALPINCODE, SYSTEMUSER_ID, TIMESTAMP";

	public PDEmployee()
	{
		TABLE_FIELDS = FIELDS;
		// The 13 counts the columns of FIELDS, and bind fills 12 of them after the ID.
		CREATE = "insert into EMPLOYEE (" + FIELDS + ") values (" + getParams(13) + ")";
		LOAD = "select " + FIELDS + " from EMPLOYEE where EMPLOYEE_ID = ?";
		STORE = "update EMPLOYEE set PLANT_ID = ?, EMPLOYEENUMBER = ?, NAME = ?, EMAIL = ?, DATEACTIVE = ?, DATEINACTIVE = ?, EMPLOYEEFUNCTION = ?, MOBILEDEVICE_ID = ?, PDANUMBER = ?, POAPPROVALPINCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where EMPLOYEE_ID = ?";
		REMOVE = "delete from EMPLOYEE where EMPLOYEE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from EMPLOYEE where EMPLOYEE_ID = ? for update";
	}

	private int bind(PreparedStatement stmt, int i, Employee o, long sysUserID) throws SQLException
	{
		// A missing plant, or one with an ID of zero or less, is written as SQL NULL rather than
		// as a 0 key.
		if (o.getPlant() == null || o.getPlant().getID() <= 0) stmt.setNull(i++, Types.NUMERIC); else stmt.setLong(i++, o.getPlant().getID());
		stmt.setLong(i++, o.getEmployeeNumber());
		stmt.setString(i++, o.getName());
		stmt.setString(i++, o.getEmail());
		stmt.setDate(i++, o.getDateActive());
		stmt.setDate(i++, o.getDateInactive());
		// Unlike the plant and mobile device, the function is checked only for null, so a function
		// with ID 0 is written as 0.
		if (o.getEmployeeFunction() == null) stmt.setNull(i++, Types.NUMERIC); else stmt.setLong(i++, o.getEmployeeFunction().getID());
		if (o.getMobileDevice() == null || o.getMobileDevice().getID() <= 0) stmt.setNull(i++, Types.NUMERIC); else stmt.setLong(i++, o.getMobileDevice().getID());
		stmt.setInt(i++, o.getPDANumber());
		stmt.setString(i++, o.getPoApprovalPincode());
		stmt.setLong(i++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(i++, now);
		o.setSystemUserID(sysUserID);
		o.setTimestamp(now);
		return i;
	}

	/**
	 * Reads the columns of FIELDS from index on into the object; returns the index after them.
	 */
	public int readDataIntoObject(ResultSet rs, Employee o, int index) throws SQLException
	{
		int i = index;
		o.setID(rs.getLong(i++));
		{ long id = rs.getLong(i++); o.setPlant(rs.wasNull() ? null : new Plant(id)); }
		o.setEmployeeNumber(rs.getLong(i++));
		o.setName(rs.getString(i++));
		o.setEmail(rs.getString(i++));
		o.setDateActive(rs.getDate(i++));
		o.setDateInactive(rs.getDate(i++));
		{ long id = rs.getLong(i++); o.setEmployeeFunction(rs.wasNull() ? null : new EmployeeFunction(id)); }
		{ long id = rs.getLong(i++); o.setMobileDevice(rs.wasNull() ? null : new MobileDevice(id)); }
		o.setPDANumber(rs.getInt(i++));
		o.setPoApprovalPincode(rs.getString(i++));
		o.setSystemUserID(rs.getLong(i++));
		o.setTimestamp(rs.getTimestamp(i++));
		return i;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Employee obj, long sysUserID) throws Exception
	{
		long id = getTableNextID(conn, "EMPLOYEE");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Employee obj, long sysUserID) throws Exception
	{
		int i = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(i, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Employee obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readDataIntoObject(rs, obj, 1);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the query (columns FIELDS first), with its parameters.
	 */
	ArrayList<Employee> select(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Employee> result = new ArrayList<Employee>();
		try
		{
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + " from EMPLOYEE " + where);
			for (int p = 0; p < params.length; p++)
				stmt.setObject(p + 1, params[p]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				Employee o = new Employee();
				readDataIntoObject(rs, o, 1);
				result.add(o);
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
		return result;
	}

	/**
	 * Appended after a where clause. Active means started on or before today and not yet ended, so
	 * a DATEINACTIVE of today already counts as inactive while a DATEACTIVE of today counts as
	 * active. A null date leaves that side open.
	 */
	private static final String ACTIVE = " and (DATEACTIVE is null or DATEACTIVE <= CURRENT_DATE) and (DATEINACTIVE is null or DATEINACTIVE > CURRENT_DATE)";

	/**
	 * Returns the first row of a lookup, or null when it found none. Any other rows are dropped,
	 * and a query without order by has no fixed first row.
	 */
	private static Employee first(ArrayList<Employee> l)
	{
		return l.isEmpty() ? null : l.get(0);
	}

	public boolean existsEmployeeForNumberAndPlant(Transaction trans, long employeeNumber, long plantID, boolean checkActive) throws ServerArchipelException
	{
		// Whole rows are read only to test that at least one exists. With checkActive set, the
		// employee must also be active today.
		return !select(trans, "where EMPLOYEENUMBER = ? and PLANT_ID = ?" + (checkActive ? ACTIVE : ""), employeeNumber, plantID).isEmpty();
	}

	/**
	 * The employees of the plant active in the period (for the sales commission report).
	 */
	public ArrayList<Employee> getAllEmployeeForCommissionReport(Transaction trans, long plantID, String languageCode, java.sql.Date minDate, java.sql.Date maxDate) throws ServerArchipelException
	{
		// An overlap test: the employee started by the period's last day and ended on or after its
		// first. For a period from day 1 to day 31, someone inactive from day 15 is included.
		// Parameters go as plantID, maxDate, minDate to match the placeholders.
		return select(trans, "where PLANT_ID = ? and (DATEACTIVE is null or DATEACTIVE <= ?) and (DATEINACTIVE is null or DATEINACTIVE >= ?) order by EMPLOYEENUMBER",
				plantID, maxDate, minDate);
	}

	/**
	 * The active drivers of the plant that drive no route of their own.
	 */
	public List<Employee> getAllReliefDriversForExportToPDA(Transaction trans, Plant plant) throws ServerArchipelException
	{
		// An employee counts as relief when no ROUTE row names it as DRIVER_ID. The subquery
		// refers to the outer table by the name EMPLOYEE that select uses.
		return select(trans, "where PLANT_ID = ?" + ACTIVE + " and not exists (select 1 from ROUTE where ROUTE.DRIVER_ID = EMPLOYEE.EMPLOYEE_ID) order by EMPLOYEENUMBER",
				plant.getID());
	}

	public Employee getDriverForRoute(Transaction trans, long routeID) throws ServerArchipelException
	{
		// The result is null both when the route does not exist and when its DRIVER_ID is null.
		return first(select(trans, "where EMPLOYEE_ID = (select DRIVER_ID from ROUTE where ROUTE_ID = ?)", routeID));
	}

	public Employee getEmployeeForNumberAndPlantOfBU(Transaction trans, long employeeNumber, long businessUnitID, boolean checkActive) throws ServerArchipelException
	{
		return first(select(trans, "where EMPLOYEENUMBER = ? and PLANT_ID = (select PLANT_ID from BUSINESSUNIT where BUSINESSUNIT_ID = ?)" + (checkActive ? ACTIVE : ""),
				employeeNumber, businessUnitID));
	}

	public Employee getEmployeeForSystemUser(Transaction trans, long sysUserID) throws ServerArchipelException
	{
		// Unlike the other lookups, this one always applies ACTIVE, so a user linked to an
		// employee who has left gets null.
		return first(select(trans, "where EMPLOYEE_ID = (select EMPLOYEE_ID from SYSTEMUSER where SYSTEMUSER_ID = ?)" + ACTIVE, sysUserID));
	}

	public Employee getEmployeeNameNumberDate(Transaction trans, long employeeID) throws ServerArchipelException
	{
		return first(select(trans, "where EMPLOYEE_ID = ?", employeeID));
	}

	/**
	 * The e-mail address of the employee with the number in the plant, or null.
	 */
	public String getEmployeeEmailAddressForEmpNumberAndPlant(Transaction trans, long employeeNumber, long plantID) throws ServerArchipelException
	{
		Employee e = first(select(trans, "where EMPLOYEENUMBER = ? and PLANT_ID = ?", employeeNumber, plantID));
		return (e == null) ? null : e.getEmail();
	}

	/**
	 * The driver of the route control, by its driver number and plant.
	 */
	public Employee getRCDriver(Connection conn, long routeControlID) throws ServerArchipelException
	{
		try
		{
			// The SQLException caught below can only come from building the Transaction, since
			// select reports its errors as ServerArchipelException. If the handler returns, the
			// result is null.
			return getDriverOfRouteControl(new Transaction(conn, true), routeControlID);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	private Employee getDriverOfRouteControl(Transaction trans, long routeControlID) throws ServerArchipelException
	{
		// Both subqueries use the route control's ID, which is why it is passed twice. The
		// employee number must equal its DRIVERNUMBER, and the plant must be its plant.
		return first(select(trans, "where EMPLOYEENUMBER = (select DRIVERNUMBER from ROUTECONTROL where ROUTECONTROL_ID = ?) "
				+ "and PLANT_ID = (select PLANT_ID from ROUTECONTROL where ROUTECONTROL_ID = ?)", routeControlID, routeControlID));
	}

	/**
	 * The employee screen's "include all plants" (field plantOrAllWorkspots): the employees of the
	 * plant and those of no plant, who work at every workspot. Other fields are columns.
	 */
	@Override
	public String getOneWhereClause(String fieldName, String propertyName, int relOperator)
	{
		// This clause has one placeholder, for the plant ID, and ignores propertyName and
		// relOperator.
		if (fieldName.equals("plantOrAllWorkspots"))
			return "(PLANT_ID = ? or PLANT_ID is null)";
		return super.getOneWhereClause(fieldName, propertyName, relOperator);
	}
}
