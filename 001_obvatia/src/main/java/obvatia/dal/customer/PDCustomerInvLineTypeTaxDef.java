/*
 * Persists CUSTOMERINVLINETYPETAXDEF rows, each with its own key drawn from the table's sequence
 * through getTableNextID. Through create, store and loadInfo only the key, SYSTEMUSER_ID and
 * TIMESTAMP pass. The customer and invoice line type columns are named to criteria by
 * getDBColumnByProperty and matched by remove, which deletes by that pair through its own
 * statement.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.CustomerInvLineTypeTaxDef;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerInvLineTypeTaxDef extends PersistenceDelegate<CustomerInvLineTypeTaxDef> implements IPDCustomerInvLineTypeTaxDef
{
	public PDCustomerInvLineTypeTaxDef()
	{
		TABLENAME = "CUSTOMERINVLINETYPETAXDEF";
		TABLENAME_ID = "CUSTOMERINVLINETYPETAXDEF_ID";
		// Only three columns: create binds the new key at 1, and the helper binds the user and
		// timestamp from index 2.
		CREATE = "insert into CUSTOMERINVLINETYPETAXDEF (" +
				"CUSTOMERINVLINETYPETAXDEF_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(3) + ")";
		STORE = "update CUSTOMERINVLINETYPETAXDEF set " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERINVLINETYPETAXDEF_ID = ?";
		LOAD = "select " +
				"SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERINVLINETYPETAXDEF where CUSTOMERINVLINETYPETAXDEF_ID = ?";
		REMOVE = "delete from CUSTOMERINVLINETYPETAXDEF where CUSTOMERINVLINETYPETAXDEF_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINVLINETYPETAXDEF where CUSTOMERINVLINETYPETAXDEF_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerInvLineTypeTaxDef obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// A new key is drawn for each insert and written back to the object, so the caller
			// gets it both as the return value and from obj.getID().
			id = getTableNextID(conn, "CUSTOMERINVLINETYPETAXDEF");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerInvLineTypeTaxDef obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerInvLineTypeTaxDef obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerInvLineTypeTaxDef obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// Only the user and the timestamp come back, and no other field of the object is set
			// here.
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The criteria of the invoice line type's tax lookup name the customer and the invoice line type.
	 */
	@Override
	public String getDBColumnByProperty(String property)
	{
		// A null property raises NullPointerException at equals; names other than the two here
		// fall to the base mapping.
		if (property.equals("customer"))
			return "CUSTOMER_ID";
		if (property.equals("invoiceLineType"))
			return "INVOICELINETYPE_ID";
		return super.getDBColumnByProperty(property);
	}

	/**
	 * Removes the tax definition of the customer for the invoice line type.
	 */
	public void remove(Transaction trans, long customerID, long invoiceLineTypeID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// Every row of the pair is deleted, and when none matches nothing happens. An
			// SQLException goes to ExceptionHandlerServer.handle, while finally still closes the
			// statement.
			stmt = trans.getConnection().prepareStatement("delete from CUSTOMERINVLINETYPETAXDEF where CUSTOMER_ID = ? and INVOICELINETYPE_ID = ?");
			stmt.setLong(1, customerID);
			stmt.setLong(2, invoiceLineTypeID);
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
}
