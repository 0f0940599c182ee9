/*
 * Stores and queries the contracts of customers in CONTRACTSPERCUSTOMER. Unlike the sibling
 * delegates, createOrStore binds every parameter itself, key and audit columns included, and runs
 * the statement directly. readContract is the single reader for loadInfo and for every list query,
 * all of which select FIELDS. loadContracts and execute are the shared query and update helpers
 * that bind Object parameters in order. The public methods list a customer's contracts, find the
 * one active on a date, and update contracts in bulk for a lost customer or a replaced contact
 * person.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.customer.Competitor;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContractsPerCustomer;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;
import org.springframework.stereotype.Repository;

/**
 * The contracts of customers (CONTRACTSPERCUSTOMER): code, purchase order, the period it is
 * active, the next anniversary date (price adjustments), account manager, sales person, contact
 * person, and the reasons it was gained and lost. A contract is active on a date from its
 * DATEACTIVE to its DATEINACTIVE, both included.
 */
@Repository
public class PDContractsPerCustomer extends PersistenceDelegate<ContractsPerCustomer> implements IPDContractsPerCustomer
{
	/**
	 * readContract reads by position in this order, so it must change along with this list; the
	 * trailing space lets "from" follow directly.
	 */
	private static final String FIELDS = "CONTRACTSPERCUSTOMER_ID, CUSTOMER_ID, CODE, PURCHASEORDER, DATEACTIVE, DATEINACTIVE, NEXTANNIVERSARYDATE, "
			+ "ACCOUNTMANAGER_ID, SALESEMPLOYEE_ID, CONTACTPERSON_ID, GAINREASON_ID, LOSTREASON_ID, LOSTCOMPETITOR_ID, SYSTEMUSER_ID, TIMESTAMP ";

	public PDContractsPerCustomer()
	{
		TABLENAME = "CONTRACTSPERCUSTOMER";
		TABLENAME_ID = "CONTRACTSPERCUSTOMER_ID";
		TABLE_FIELDS = FIELDS;
		// Here the key is the last column of the insert, so CREATE and STORE take their fifteen
		// parameters in the same order and createOrStore can bind both alike.
		CREATE = "insert into CONTRACTSPERCUSTOMER (CUSTOMER_ID, CODE, PURCHASEORDER, DATEACTIVE, DATEINACTIVE, NEXTANNIVERSARYDATE, "
				+ "ACCOUNTMANAGER_ID, SALESEMPLOYEE_ID, CONTACTPERSON_ID, GAINREASON_ID, LOSTREASON_ID, LOSTCOMPETITOR_ID, SYSTEMUSER_ID, TIMESTAMP, "
				+ "CONTRACTSPERCUSTOMER_ID) values (" + getParams(15) + ")";
		STORE = "update CONTRACTSPERCUSTOMER set CUSTOMER_ID = ?, CODE = ?, PURCHASEORDER = ?, DATEACTIVE = ?, DATEINACTIVE = ?, "
				+ "NEXTANNIVERSARYDATE = ?, ACCOUNTMANAGER_ID = ?, SALESEMPLOYEE_ID = ?, CONTACTPERSON_ID = ?, GAINREASON_ID = ?, LOSTREASON_ID = ?, "
				+ "LOSTCOMPETITOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTSPERCUSTOMER_ID = ?";
		LOAD = "select " + FIELDS + "from CONTRACTSPERCUSTOMER where CONTRACTSPERCUSTOMER_ID = ?";
		REMOVE = "delete from CONTRACTSPERCUSTOMER where CONTRACTSPERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTSPERCUSTOMER where CONTRACTSPERCUSTOMER_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE, the key last.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ContractsPerCustomer obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "CONTRACTSPERCUSTOMER");
			// On create, nothing is bound for the key yet; it is bound last, at 15, for both
			// statements.
			obj.setID(id);
		}
		// Each reference goes through setID, so a missing object, or one with no key yet, is
		// stored as null.
		setID(stmt, idx++, obj.getCustomer() == null ? 0 : obj.getCustomer().getID());
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getPurchaseOrder());
		stmt.setDate(idx++, obj.getDateActive());
		stmt.setDate(idx++, obj.getDateInactive());
		stmt.setDate(idx++, obj.getNextAnniversaryDate());
		setID(stmt, idx++, obj.getAccountManager() == null ? 0 : obj.getAccountManager().getID());
		setID(stmt, idx++, obj.getSalesPerson() == null ? 0 : obj.getSalesPerson().getID());
		setID(stmt, idx++, obj.getContactPerson() == null ? 0 : obj.getContactPerson().getID());
		setID(stmt, idx++, obj.getGainReason() == null ? 0 : obj.getGainReason().getID());
		setID(stmt, idx++, obj.getLostReason() == null ? 0 : obj.getLostReason().getID());
		setID(stmt, idx++, obj.getLostCompetitor() == null ? 0 : obj.getLostCompetitor().getID());
		stmt.setLong(idx++, sysUserID);
		// The same timestamp is bound here and then put into obj, so obj matches the row; obj's
		// audit fields change only after executeUpdate succeeds.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		stmt.setLong(idx++, id);
		int rows = stmt.executeUpdate();
		// an update that finds no row means the row was removed meanwhile
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return id;
	}

	// an id of 0 or less is stored as null
	private static void setID(PreparedStatement stmt, int idx, long id) throws SQLException
	{
		if (id > 0)
			stmt.setLong(idx, id);
		else
			stmt.setNull(idx, java.sql.Types.NUMERIC);
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ContractsPerCustomer obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ContractsPerCustomer obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ContractsPerCustomer obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			// LOAD selects the key first, so readContract also sets obj's ID from the row.
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readContract(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	private void readContract(ResultSet rs, ContractsPerCustomer obj) throws SQLException
	{
		int idx = 1;
		obj.setID(rs.getLong(idx++));
		// Calling wasNull after each getLong tells a null column, which reads as 0, from a real
		// key, so the nulls written by setID come back as null references.
		long id = rs.getLong(idx++);
		obj.setCustomer(rs.wasNull() ? null : new Customer(id));
		obj.setCode(rs.getString(idx++));
		obj.setPurchaseOrder(rs.getString(idx++));
		obj.setDateActive(rs.getDate(idx++));
		obj.setDateInactive(rs.getDate(idx++));
		obj.setNextAnniversaryDate(rs.getDate(idx++));
		id = rs.getLong(idx++);
		obj.setAccountManager(rs.wasNull() ? null : new Employee(id));
		id = rs.getLong(idx++);
		obj.setSalesPerson(rs.wasNull() ? null : new Employee(id));
		id = rs.getLong(idx++);
		obj.setContactPerson(rs.wasNull() ? null : new ContactPerson(id));
		id = rs.getLong(idx++);
		obj.setGainReason(rs.wasNull() ? null : new GainLostReason(id));
		id = rs.getLong(idx++);
		obj.setLostReason(rs.wasNull() ? null : new GainLostReason(id));
		id = rs.getLong(idx++);
		obj.setLostCompetitor(rs.wasNull() ? null : new Competitor(id));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	private ArrayList loadContracts(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		ArrayList list = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			// setObject lets one helper take both Long keys and Date values, with the driver
			// choosing the SQL type from the Java type.
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				ContractsPerCustomer cpc = new ContractsPerCustomer();
				readContract(rs, cpc);
				list.add(cpc);
			}
		}
		catch (SQLException e)
		{
			// When handle returns without throwing, the contracts read so far are returned.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	private void execute(Transaction trans, String sql, Object[] params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * The contracts of the customer, the latest first.
	 */
	public ArrayList loadAll(Transaction trans, long customerID) throws ServerArchipelException
	{
		// Contracts with the same DATEACTIVE come back in no set order.
		return loadContracts(trans, "select " + FIELDS + "from CONTRACTSPERCUSTOMER where CUSTOMER_ID = ? order by DATEACTIVE desc",
				new Object[] {Long.valueOf(customerID)});
	}

	/**
	 * The contract of the customer active on the date (the one that started last); null when none is.
	 */
	public ContractsPerCustomer getActiveContract(Transaction trans, long customerID, Date dDate) throws ServerArchipelException
	{
		// dDate is bound twice, once for the start check and once for the end check; of several
		// contracts active on the date, the one with the latest DATEACTIVE is returned.
		ArrayList list = loadContracts(trans, "select " + FIELDS + "from CONTRACTSPERCUSTOMER where CUSTOMER_ID = ? " +
				"and DATEACTIVE <= ? and (DATEINACTIVE is null or DATEINACTIVE >= ?) order by DATEACTIVE desc",
				new Object[] {Long.valueOf(customerID), dDate, dDate});
		return list.isEmpty() ? null : (ContractsPerCustomer) list.get(0);
	}

	/**
	 * The youngest contract of the master account that is active today; null when none is.
	 */
	public ContractsPerCustomer getYoungestAndActiveContract(Transaction trans, long masterAccountID) throws ServerArchipelException
	{
		// The master account's key is passed as the customer key, and today's date is taken from
		// the clock.
		return getActiveContract(trans, masterAccountID, new Date(System.currentTimeMillis()));
	}

	/**
	 * Ends the contracts of the customer that are still active after the date on that date, with
	 * the reason and the competitor the customer was lost to.
	 */
	public void setContractsPerCustomerInactive(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, Date inactiveDate,
			GainLostReason lostReason, Competitor competitor) throws ServerArchipelException
	{
		// Contracts with no end, or ending after inactiveDate, get inactiveDate as their end,
		// while those already ended on or before it are left alone, so an end is only ever brought
		// forward. A reason or competitor that is null or has no key is stored as null, but
		// customer must not be null. The audit columns take the transaction's user and the current
		// time.
		execute(trans, "update CONTRACTSPERCUSTOMER set DATEINACTIVE = ?, LOSTREASON_ID = ?, LOSTCOMPETITOR_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMER_ID = ? and (DATEINACTIVE is null or DATEINACTIVE > ?)",
				new Object[] {inactiveDate, lostReason == null || lostReason.getID() <= 0 ? null : Long.valueOf(lostReason.getID()),
						competitor == null || competitor.getID() <= 0 ? null : Long.valueOf(competitor.getID()),
						Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()), Long.valueOf(customer.getID()), inactiveDate});
	}

	/**
	 * The contracts of a contact person who is replaced go to the person replacing him.
	 */
	public void updateContractsPerCustForReplacedPerson(Transaction trans, long contactPersonID, long newContactPersonID) throws ServerArchipelException
	{
		// Only the contact person changes; SYSTEMUSER_ID and TIMESTAMP stay as they were, and if
		// no contract has the old person, nothing is updated.
		execute(trans, "update CONTRACTSPERCUSTOMER set CONTACTPERSON_ID = ? where CONTACTPERSON_ID = ?",
				new Object[] {Long.valueOf(newContactPersonID), Long.valueOf(contactPersonID)});
	}
}
