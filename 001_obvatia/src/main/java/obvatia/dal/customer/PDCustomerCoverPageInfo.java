/*
 * Keeps one cover page row per customer, keyed by the customer's own ID rather than by a generated
 * one. Before the row is inserted or updated, its address is created or updated through the
 * address delegate, so that the row can carry the address's key. Create and store then bind the
 * same value list through one routine. Loading reads the row with only the address key, and
 * loadDetails fills in the address itself as a second step.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import obvatia.bl.customer.Address;
import obvatia.bl.customer.CustomerCoverPageInfo;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * The cover page of a customer's invoices (CUSTOMERCOVERPAGEINFO), keyed by the customer: the
 * addressee and the address (ADDRESS) printed on it.
 */
@Repository
public class PDCustomerCoverPageInfo extends PersistenceDelegate<CustomerCoverPageInfo> implements IPDCustomerCoverPageInfo
{
	/**
	 * Delegate for the address rows; it writes the cover page's address before the row and reads
	 * the address in loadDetails.
	 */
	private IPDAddress pdAddress;

	public PDCustomerCoverPageInfo()
	{
		TABLENAME = "CUSTOMERCOVERPAGEINFO";
		// The key is the customer's, so create draws no new ID and a customer has at most this one
		// row.
		TABLENAME_ID = "CUSTOMER_ID";
		CREATE = "insert into CUSTOMERCOVERPAGEINFO (NAME, ADDRESS_ID, SYSTEMUSER_ID, TIMESTAMP, CUSTOMER_ID) values (" + getParams(5) + ")";
		STORE = "update CUSTOMERCOVERPAGEINFO set NAME = ?, ADDRESS_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMER_ID = ?";
		LOAD = "select NAME, ADDRESS_ID, SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCOVERPAGEINFO where CUSTOMER_ID = ?";
		REMOVE = "delete from CUSTOMERCOVERPAGEINFO where CUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERCOVERPAGEINFO where CUSTOMER_ID = ? for update";
	}

	/**
	 * The address is stored first (a new one created, a known one updated), so that the row can
	 * refer to it.
	 */
	@Override
	protected void actionsBeforeCreatePO(Transaction trans, CustomerCoverPageInfo obj) throws ServerArchipelException
	{
		storeAddress(trans, obj);
	}

	@Override
	protected void actionsBeforeStorePO(Transaction trans, CustomerCoverPageInfo obj) throws ServerArchipelException
	{
		storeAddress(trans, obj);
	}

	private void storeAddress(Transaction trans, CustomerCoverPageInfo obj) throws ServerArchipelException
	{
		// With no address nothing is written here, and createOrStore binds ADDRESS_ID as NULL.
		Address address = obj.getAddress();
		if (address == null)
			return;
		// A positive ID marks an address that already has a row. Otherwise the new key is set on
		// the address, so createOrStore sees it as positive and binds it.
		if (address.getID() > 0)
			pdAddress.store(trans, address);
		else
			address.setID(pdAddress.create(trans, address));
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE, the
	 * customer last. The key is the customer's.
	 */
	private long createOrStore(PreparedStatement stmt, CustomerCoverPageInfo obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		stmt.setString(idx++, obj.getName());
		if (obj.getAddress() != null && obj.getAddress().getID() > 0)
			stmt.setLong(idx++, obj.getAddress().getID());
		else
			stmt.setNull(idx++, java.sql.Types.NUMERIC);
		stmt.setLong(idx++, sysUserID);
		// The same timestamp is written to the row and set on the object, so the object matches
		// what was just stored.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(idx++, now);
		stmt.setLong(idx++, obj.getID());
		// The row count is checked only for a store.
		int rows = stmt.executeUpdate();
		// an update that finds no row means the row was removed meanwhile
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		// The user and timestamp are set on the object only after the statement has run without an
		// exception.
		obj.setSystemUserID(sysUserID);
		obj.setTimestamp(now);
		return obj.getID();
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerCoverPageInfo obj, long sysUserID) throws Exception
	{
		return createOrStore(stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerCoverPageInfo obj, long sysUserID) throws Exception
	{
		createOrStore(stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerCoverPageInfo obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// A customer without a row gives NO_DATA_FOUND rather than an empty object.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setName(rs.getString(idx++));
			// getLong yields 0 for a NULL column, so wasNull tells a missing address from a key.
			// The address object carries only its key until loadDetails runs.
			long addressID = rs.getLong(idx++);
			obj.setAddress(rs.wasNull() ? null : new Address(addressID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The address of the cover page with its row.
	 */
	@Override
	public void loadDetails(Transaction trans, CustomerCoverPageInfo obj) throws ServerArchipelException
	{
		// Without an address nothing is loaded.
		if (obj.getAddress() != null)
			pdAddress.loadInfo(trans, obj.getAddress());
	}
}
