/*
 * Declares Employee persistence beyond the generic operations. It covers existence checks and
 * lookups by employee number within a plant or a business unit's plant, and lookups by system
 * user, route and route control. It also provides employee lists for commission reports and PDA
 * export.
 */
package obvatia.dal.plant;

import obvatia.bl.plant.Employee;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.bl.plant.Plant;
import java.util.List;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Persistence of Employee (table EMPLOYEE).
 */
public interface IPDEmployee extends IPersistenceDelegate<Employee>
{
	/**
	 * checkActive is a flag passed along with the number and the plant; only a boolean comes back.
	 */
	public boolean existsEmployeeForNumberAndPlant(Transaction trans, long employeeNumber, long plantID, boolean checkActive) throws ServerArchipelException;

	/**
	 * Takes a language code and a date range given as java.sql.Date bounds.
	 */
	public ArrayList<Employee> getAllEmployeeForCommissionReport(Transaction trans, long plantID, String languageCode, java.sql.Date minDate, java.sql.Date maxDate) throws ServerArchipelException;

	/**
	 * Takes the whole Plant object and returns a List rather than an ArrayList.
	 */
	public List<Employee> getAllReliefDriversForExportToPDA(Transaction trans, Plant plant) throws ServerArchipelException;

	public Employee getDriverForRoute(Transaction trans, long routeID) throws ServerArchipelException;

	public Employee getEmployeeForNumberAndPlantOfBU(Transaction trans, long employeeNumber, long businessUnitID, boolean checkActive) throws ServerArchipelException;

	public Employee getEmployeeForSystemUser(Transaction trans, long sysUserID) throws ServerArchipelException;

	public Employee getEmployeeNameNumberDate(Transaction trans, long employeeID) throws ServerArchipelException;

	public String getEmployeeEmailAddressForEmpNumberAndPlant(Transaction trans, long employeeNumber, long plantID) throws ServerArchipelException;

	/**
	 * Works on a bare Connection instead of a Transaction.
	 */
	public Employee getRCDriver(Connection conn, long routeControlID) throws ServerArchipelException;
}
