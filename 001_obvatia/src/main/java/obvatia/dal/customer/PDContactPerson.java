/*
 * Maps ContactPerson objects to CONTACTPERSON and answers the lookups of a customer's contact
 * persons. The constructor sets the statements of the persistence base class. create and store
 * bind every column through one binder, and loadInfo reads them back by position. loadWhere
 * collects the keys of a selection before loading each person through loadInfo. The single-person
 * lookups take the first element of such a list, and getContactPersonForPHSFibuExport chains two
 * of them as a fallback.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.ContactPersonFunction;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDContactPerson extends PersistenceDelegate<ContactPerson> implements IPDContactPerson
{
	/**
	 * CREATE has 13 placeholders: the key, ten data columns, SYSTEMUSER_ID and TIMESTAMP. STORE
	 * sets the same twelve non-key columns and takes the key last.
	 */
	public PDContactPerson()
	{
		TABLENAME = "CONTACTPERSON";
		TABLENAME_ID = "CONTACTPERSON_ID";
		CREATE = "insert into CONTACTPERSON (" +
				"CONTACTPERSON_ID, CUSTOMER_ID, CONTACTPERSONNUMBER, CONTACTPERSONFUNCTION_ID, INVOICECONTACTPERSON, " +
				"ACTIVE, NAME, PHONE, EMAIL, MOBILEPHONE, FAX, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(13) + ")";
		STORE = "update CONTACTPERSON set " +
				"CUSTOMER_ID = ?, CONTACTPERSONNUMBER = ?, CONTACTPERSONFUNCTION_ID = ?, INVOICECONTACTPERSON = ?, " +
				"ACTIVE = ?, NAME = ?, PHONE = ?, EMAIL = ?, MOBILEPHONE = ?, FAX = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"where CONTACTPERSON_ID = ?";
		LOAD = "select " +
				"CUSTOMER_ID, CONTACTPERSONNUMBER, CONTACTPERSONFUNCTION_ID, INVOICECONTACTPERSON, ACTIVE, " +
				"NAME, PHONE, EMAIL, MOBILEPHONE, FAX, SYSTEMUSER_ID, TIMESTAMP " +
				"from CONTACTPERSON where CONTACTPERSON_ID = ?";
		REMOVE = "delete from CONTACTPERSON where CONTACTPERSON_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTACTPERSON where CONTACTPERSON_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ContactPerson obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "CONTACTPERSON");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// A missing customer or function is bound as a NULL number rather than a key; loadInfo
		// maps it back to null.
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		stmt.setInt(idx++, obj.getContactPersonNumber());
		if (obj.getContactPersonFunction() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getContactPersonFunction().getID());
		// Flags are stored as the letters Y and N, and the lookups below filter on 'Y' in their
		// SQL.
		stmt.setString(idx++, obj.isInvoiceContactPerson() ? "Y" : "N");
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setString(idx++, obj.getName());
		stmt.setString(idx++, obj.getPhone());
		stmt.setString(idx++, obj.getEMail());
		stmt.setString(idx++, obj.getMobilePhone());
		stmt.setString(idx++, obj.getFax());
		// After the ten data values idx is 12 on create and 11 on store, the SYSTEMUSER_ID slot of
		// each statement.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ContactPerson obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ContactPerson obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ContactPerson obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// getLong returns 0 for SQL NULL, so wasNull right after it decides between null and a
			// reference that carries only the key.
			long customerID = rs.getLong(idx++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setContactPersonNumber(rs.getInt(idx++));
			long contactPersonFunctionID = rs.getLong(idx++);
			obj.setContactPersonFunction(rs.wasNull() ? null : new ContactPersonFunction(contactPersonFunctionID));
			// Any value but Y, NULL included, reads as false.
			obj.setInvoiceContactPerson("Y".equals(rs.getString(idx++)));
			obj.setActive("Y".equals(rs.getString(idx++)));
			obj.setName(rs.getString(idx++));
			obj.setPhone(rs.getString(idx++));
			obj.setEMail(rs.getString(idx++));
			obj.setMobilePhone(rs.getString(idx++));
			obj.setFax(rs.getString(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The rows of the table that the where clause selects (its parameters in order), each
	 * loaded through loadInfo; with an order by clause after the where clause when given.
	 */
	private ArrayList<ContactPerson> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<ContactPerson> result = new ArrayList<ContactPerson>();
		try
		{
			// The where text is joined into the SQL unbound; only params are bound, by position,
			// with setObject.
			stmt = trans.getConnection().prepareStatement("select CONTACTPERSON.CONTACTPERSON_ID from CONTACTPERSON where " + where);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(rs.getLong(1));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		// Each person is loaded after the key query is closed, with one further lookup per key. No
		// match gives an empty list.
		for (Long id : ids)
		{
			ContactPerson obj = new ContactPerson(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * The contact persons of the customer, by number.
	 */
	public ArrayList<ContactPerson> getContactPersons(Transaction trans, long customerID) throws ServerArchipelException
	{
		// Persons with the same number fall back to key order, so the list order is fixed.
		return loadWhere(trans, "CONTACTPERSON.CUSTOMER_ID = ? order by CONTACTPERSON.CONTACTPERSONNUMBER, CONTACTPERSON.CONTACTPERSON_ID",
				Long.valueOf(customerID));
	}

	/**
	 * The active contact person of the customer who receives the invoices.
	 */
	public ContactPerson getInvoiceContactPerson(Transaction trans, long customerID) throws ServerArchipelException
	{
		// When several active persons are marked for invoices, the one with the lowest contact
		// person number is returned; when there are none, null is returned.
		ArrayList<ContactPerson> al = loadWhere(trans, "CONTACTPERSON.CUSTOMER_ID = ? and CONTACTPERSON.INVOICECONTACTPERSON = 'Y'"
				+ " and CONTACTPERSON.ACTIVE = 'Y' order by CONTACTPERSON.CONTACTPERSONNUMBER", Long.valueOf(customerID));
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * The contact person of the customer entered last.
	 */
	public ContactPerson getLastContactPersonForCustomer(Transaction trans, long customerID) throws ServerArchipelException
	{
		// The highest CONTACTPERSON_ID comes first. A customer without contact persons gives null.
		ArrayList<ContactPerson> al = loadWhere(trans, "CONTACTPERSON.CUSTOMER_ID = ? order by CONTACTPERSON.CONTACTPERSON_ID desc",
				Long.valueOf(customerID));
		return al.isEmpty() ? null : al.get(0);
	}

	/**
	 * The contact person named in the financial export of the ship-to customer: its invoice
	 * contact person, else its first active one.
	 */
	public ContactPerson getContactPersonForPHSFibuExport(Transaction trans, long shipToCustomerID) throws ServerArchipelException
	{
		// The invoice lookup runs first. Only when it finds no one is the customer's first active
		// person by number taken, and null is returned when there is none.
		ContactPerson cp = getInvoiceContactPerson(trans, shipToCustomerID);
		if (cp != null)
			return cp;
		ArrayList<ContactPerson> al = loadWhere(trans, "CONTACTPERSON.CUSTOMER_ID = ? and CONTACTPERSON.ACTIVE = 'Y'"
				+ " order by CONTACTPERSON.CONTACTPERSONNUMBER", Long.valueOf(shipToCustomerID));
		return al.isEmpty() ? null : al.get(0);
	}
}
