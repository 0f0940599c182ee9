/*
 * Writes and reads the single EDI settings row of a customer, whose key is the customer ID, so
 * create never draws a new key. createOrStore binds all four parameters itself, without the shared
 * helper, and records the user and time it wrote on the object. loadInfo reads the contact person
 * and those update fields back.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CustomerEDIInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * The EDI settings of a customer (CUSTOMEREDIINFO), keyed by the customer: the contact person
 * for EDI invoices.
 */
@Repository
public class PDCustomerEDIInfo extends PersistenceDelegate<CustomerEDIInfo> implements IPDCustomerEDIInfo
{
	public PDCustomerEDIInfo()
	{
		TABLENAME = "CUSTOMEREDIINFO";
		TABLENAME_ID = "CUSTOMER_ID";
		CREATE = "insert into CUSTOMEREDIINFO (EDICONTACTPERSON_ID, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID) values (" + getParams(4) + ")";
		STORE = "update CUSTOMEREDIINFO set EDICONTACTPERSON_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		LOAD = "select EDICONTACTPERSON_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMEREDIINFO where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMEREDIINFO where CUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMEREDIINFO where CUSTOMER_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE, the
	 * customer last. The key is the customer's.
	 */
	private long createOrStore(PreparedStatement stmt, CustomerEDIInfo obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		// A contact person with an ID of 0 or less counts as absent and is written as NULL. The
		// values bind as contact 1, user 2, timestamp 3 and customer 4, which fits both CREATE and
		// STORE because both put CUSTOMER_ID last.
		if (obj.getContactPerson() != null && obj.getContactPerson().getID() > 0)
			stmt.setLong(idx++, obj.getContactPerson().getID());
		else
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// One timestamp is taken so the object gets exactly the value written to the row.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// an update that finds no row means the row was removed meanwhile
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerEDIInfo obj, long sysUserID) throws Exception
	{
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerEDIInfo obj, long sysUserID) throws Exception
	{
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerEDIInfo obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// LOAD selects no key, so the object keeps its ID. wasNull after getLong tells a NULL
			// contact person apart from ID 0.
			long contactPersonID = rs.getLong(idx++);
			obj.setContactPerson(rs.wasNull() ? null : new ContactPerson(contactPersonID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
