/*
 * Declares persistence for NonBusinessDay records. It covers close-status lookups, lists of closed
 * days and non-business dates over date spans, stockroom queries and a bulk store. Most calls take
 * the caller's Transaction, but storeAll does not.
 */
package obvatia.dal.customer;

import java.sql.Date;
import java.util.ArrayList;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.dal.IPersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

public interface IPDNonBusinessDay extends IPersistenceDelegate<NonBusinessDay>
{
	// generated members
	public int getCloseStatusForCustomer(Transaction trans, long customerID, Date date) throws ServerArchipelException;

	/**
	 * Returns the close status as an int for a department and a date, like the customer form above
	 * it.
	 */
	public int getCloseStatusForDepartment(Transaction trans, long departmentID, Date date) throws ServerArchipelException;

	/**
	 * Takes a start and an end date plus an int closeStatus, and returns an untyped ArrayList.
	 */
	public ArrayList getClosedDayForCustomerToInvoice(Transaction trans, long id, Date date, Date date2, int closeStatus) throws ServerArchipelException;

	public ArrayList getClosedDaysForCustomer(Transaction trans, long customerID, Date startDate, Date endDate) throws ServerArchipelException;

	/**
	 * Receives a Department object rather than an ID and returns a single NonBusinessDay for
	 * nextDate.
	 */
	public NonBusinessDay getDepartmentNonBusinessDay(Transaction trans, Department department, Date nextDate) throws ServerArchipelException;

	public Date getFirstBusinessDateForStockroom(Transaction trans, long id, Date date) throws ServerArchipelException;

	public ArrayList getNonBusinessDatesForCustomer(Transaction trans, long customerID, int year, Date today) throws ServerArchipelException;

	public ArrayList getNonBusinessDatesForCustomer(Transaction trans, long id, int year, Date today, long plantID) throws ServerArchipelException;

	public ArrayList getStockroomCollection(Transaction trans, long stockroomID, int year) throws ServerArchipelException;

	public boolean isDateAMovedDeliveryDate(Transaction trans, Department department, Date date) throws ServerArchipelException;

	/**
	 * Takes an int type alongside the id and the date to check, and answers with a boolean.
	 */
	public boolean isNonBusinessDay(Transaction trans, int type, long id, Date dateCheck) throws ServerArchipelException;

	/**
	 * Takes only an untyped list, with no Transaction and no owner ID.
	 */
	public void storeAll(ArrayList list) throws ServerArchipelException;
}
