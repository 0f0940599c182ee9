/*
 * Declares the persistence contract for Department records. It covers per-customer lookups, bulk
 * reads over a customer list, and updates to contact persons and occupancy. It also has two
 * members, which take no Transaction, for SQL field lists and for reading a ResultSet.
 */
package obvatia.dal.customer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDDepartment extends IPersistenceDelegate<Department>
{
	// generated members
	public String findNotDeliveredDepartmentsOnDay(Transaction trans, long dayNo, long customerID, long deliveryPointID) throws ServerArchipelException;

	/**
	 * Takes a List<Customer> and returns a raw ArrayList, so the caller casts each element.
	 */
	public ArrayList getAllDepartmentsForRA(Transaction trans, List<Customer> custFromAllRoutesToDownload) throws ServerArchipelException;

	public long getBulkDepartmentOfCustomer(Transaction trans, long customerID) throws ServerArchipelException;

	/**
	 * Looks a department up by cuID and a String depNo rather than by a numeric id.
	 */
	public Department getDepartmentByNumberForGD(Transaction trans, long cuID, String depNo) throws ServerArchipelException;

	public Department getDepartmentForCustomerDistributionPoint(Transaction trans, long customerID, long id, boolean onlyActive) throws ServerArchipelException;

	public long getDepartmentIDForWearerEmployment(Transaction trans, long id) throws ServerArchipelException;

	/**
	 * Overloaded by arity; the three-argument form adds onlyActive.
	 */
	public long getFirstDepartmentOfCustomer(Transaction trans, long customerID) throws ServerArchipelException;
	public long getFirstDepartmentOfCustomer(Transaction trans, long customerID, boolean onlyActive) throws ServerArchipelException;

	public ArrayList<Department> getInfoCollection(Transaction trans, long customerID, boolean onlyActiveDep) throws ServerArchipelException;

	/**
	 * Takes no Transaction, only a String prefix, and returns a String.
	 */
	public String getTableFields(String prefix) throws ServerArchipelException;

	/**
	 * Reads from the current row of a ResultSet the caller supplies, starting at column position
	 * idx, where JDBC columns count from 1. Unlike the other members it throws SQLException, not
	 * ServerArchipelException.
	 */
	public int readDataIntoObject(ResultSet rs, Department dep, int idx) throws SQLException;

	public boolean isDeliveryNoteEmail(Transaction trans, long id) throws ServerArchipelException;

	public ArrayList loadDeliveryDays(Transaction trans, long depID) throws ServerArchipelException;

	public void updateDepartmentsForReplacedPerson(Transaction trans, long contactPersonID, long newContactPersonID) throws ServerArchipelException;

	/**
	 * occupancy is a short, so an int must be cast, and casting wraps values past 32767. For
	 * example, 40000 becomes -25536.
	 */
	public void updateOccupancy(Transaction trans, long departmentID, short occupancy) throws ServerArchipelException;
}
