/*
 * Maintains CUSTOMERINTERFACE, whose rows have their own key but are also found by record number
 * (RECNUM) or by delivery customer number (ABSDELTOCUSTOMERNR), always bound as a string. Create,
 * store and loadInfo go through createOrStore, StatementPDHelper and readRow. loadInfoOnRecNum and
 * storeOnUniqueIndex do the same work by record number. The private execute runs the bulk updates
 * and the update-or-insert of exportCustomerInterface. INSERTSTATUS is set to 0 by the export and
 * to 1 by storeOnUniqueIndex.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerInterface;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerInterface extends PersistenceDelegate<CustomerInterface> implements IPDCustomerInterface
{
	/**
	 * readRow reads by position in this order. EXPORTTYPE is not listed, so no load ever fills it.
	 */
	private static final String FIELDS = "CUSTOMERINTERFACE_ID, ABSDELTOCUSTOMERNR, RECNUM, CUSTOMERNAME, ADDRESS, ZIPCODE, CITY, COUNTRYCODE, PHONENUMBER, "
			+ "CHAINCODE, NATIONALACCOUNTCODE, INSERTSTATUS, ABSBILLTOCUSTOMERNR, PLANTNUMBER, SYSTEMUSER_ID, TIMESTAMP ";

	public PDCustomerInterface()
	{
		TABLENAME = "CUSTOMERINTERFACE";
		TABLENAME_ID = "CUSTOMERINTERFACE_ID";
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into CUSTOMERINTERFACE (" +
				"CUSTOMERINTERFACE_ID, ABSDELTOCUSTOMERNR, RECNUM, CUSTOMERNAME, ADDRESS, ZIPCODE, CITY, COUNTRYCODE, PHONENUMBER, CHAINCODE, " +
				"NATIONALACCOUNTCODE, INSERTSTATUS, ABSBILLTOCUSTOMERNR, PLANTNUMBER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(16) + ")";
		STORE = "update CUSTOMERINTERFACE set " +
				"ABSDELTOCUSTOMERNR = ?, RECNUM = ?, CUSTOMERNAME = ?, ADDRESS = ?, ZIPCODE = ?, CITY = ?, COUNTRYCODE = ?, PHONENUMBER = ?, " +
				"CHAINCODE = ?, NATIONALACCOUNTCODE = ?, INSERTSTATUS = ?, ABSBILLTOCUSTOMERNR = ?, PLANTNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERINTERFACE_ID = ?";
		LOAD = "select " + FIELDS + "from CUSTOMERINTERFACE where CUSTOMERINTERFACE_ID = ?";
		REMOVE = "delete from CUSTOMERINTERFACE where CUSTOMERINTERFACE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERINTERFACE where CUSTOMERINTERFACE_ID = ? for update";
	}

	/**
	 * Binds the values of the row in the order of CREATE after its key (and of STORE).
	 */
	private int bindValues(PreparedStatement stmt, int idx, CustomerInterface obj) throws SQLException
	{
		// storeOnUniqueIndex also uses this order, which is what lets it share this method. The
		// returned index is the next free position.
		stmt.setString(idx++, obj.getAbsDelToCustNr());
		stmt.setString(idx++, obj.getRecNum());
		stmt.setString(idx++, obj.getCustomerName());
		stmt.setString(idx++, obj.getAddress());
		stmt.setString(idx++, obj.getZipcode());
		stmt.setString(idx++, obj.getCity());
		stmt.setString(idx++, obj.getCountrycode());
		stmt.setString(idx++, obj.getPhonenumber());
		stmt.setString(idx++, obj.getChainCode());
		stmt.setString(idx++, obj.getNationalAccountCode());
		return idx;
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerInterface obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		// On create the key takes 1, bindValues fills 2 to 11 and returns 12, insert status,
		// bill-to number and plant take 12 to 14, and the helper binds 15 and 16. On store
		// bindValues fills 1 to 10, the next three take 11 to 13, and the helper binds user,
		// timestamp and key at 14 to 16.
		if (createOperation)
		{
			id = getTableNextID(conn, "CUSTOMERINTERFACE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		idx = bindValues(stmt, idx, obj);
		stmt.setInt(idx++, obj.getInsertStatus());
		stmt.setLong(idx++, obj.getAbsBillToCustNr());
		stmt.setString(idx++, obj.getPlantNumber());
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerInterface obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerInterface obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	private void readRow(ResultSet rs, CustomerInterface obj) throws SQLException
	{
		int idx = 1;
		// Each getter follows FIELDS order. NULL numbers read as 0 through getInt and getLong.
		obj.setID(rs.getLong(idx++));
		obj.setAbsDelToCustNr(rs.getString(idx++));
		obj.setRecNum(rs.getString(idx++));
		obj.setCustomerName(rs.getString(idx++));
		obj.setAddress(rs.getString(idx++));
		obj.setZipcode(rs.getString(idx++));
		obj.setCity(rs.getString(idx++));
		obj.setCountrycode(rs.getString(idx++));
		obj.setPhonenumber(rs.getString(idx++));
		obj.setChainCode(rs.getString(idx++));
		obj.setNationalAccountCode(rs.getString(idx++));
		obj.setInsertStatus(rs.getInt(idx++));
		obj.setAbsBillToCustNr(rs.getLong(idx++));
		obj.setPlantNumber(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerInterface obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			readRow(rs, obj);
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	/**
	 * The interface row with the record number of the object (its unique index).
	 */
	public void loadInfoOnRecNum(Transaction trans, CustomerInterface ciNew) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + "from CUSTOMERINTERFACE where RECNUM = ?");
			stmt.setString(1, ciNew.getRecNum());
			rs = stmt.executeQuery();
			// A missing record number becomes an SQLException carrying NO_DATA_FOUND, so it takes
			// the same handling route as a database error. When several rows share the number,
			// only the first is read.
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			readRow(rs, ciNew);
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Stores the interface row found by its record number (the unique index), marked as taken
	 * over (insert status 1).
	 */
	public void storeOnUniqueIndex(Transaction trans, CustomerInterface ciNew) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			// RECNUM is both set and matched, so it stays unchanged. INSERTSTATUS is forced to 1,
			// and ABSBILLTOCUSTOMERNR and PLANTNUMBER keep their stored values. bindValues fills 1
			// to 10 and returns 11; then user takes 11, time 12 and record number 13.
			stmt = trans.getConnection().prepareStatement("update CUSTOMERINTERFACE set ABSDELTOCUSTOMERNR = ?, RECNUM = ?, CUSTOMERNAME = ?, ADDRESS = ?, "
					+ "ZIPCODE = ?, CITY = ?, COUNTRYCODE = ?, PHONENUMBER = ?, CHAINCODE = ?, NATIONALACCOUNTCODE = ?, INSERTSTATUS = 1, "
					+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where RECNUM = ?");
			int idx = bindValues(stmt, 1, ciNew);
			stmt.setLong(idx++, trans.getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setString(idx++, ciNew.getRecNum());
			// An update count of 0 raises NO_DATA_FOUND, so the row must already exist. Nothing is
			// inserted here.
			if (stmt.executeUpdate() == 0)
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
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

	private int execute(Transaction trans, String sql, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
			{
				// A null parameter is bound as a typed NULL, because setObject with null carries
				// no SQL type.
				if (params[i] == null)
					stmt.setNull(i + 1, java.sql.Types.VARCHAR);
				else
					stmt.setObject(i + 1, params[i]);
			}
			return stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
		// This is reached only when the handler returns after an SQLException, and it then reports
		// no rows.
		return 0;
	}

	/**
	 * The interface rows of the customer (delivery number) get the bill-to customer number;
	 * returns the number of rows.
	 */
	public int updateBillCust(Transaction trans, long number, long id) throws ServerArchipelException
	{
		// id is written as the bill-to number and number is matched as the delivery number. The
		// delivery number goes in as a string, so 4711 matches ABSDELTOCUSTOMERNR '4711'.
		return execute(trans, "update CUSTOMERINTERFACE set ABSBILLTOCUSTOMERNR = ? where ABSDELTOCUSTOMERNR = ?", Long.valueOf(id), String.valueOf(number));
	}

	/**
	 * The interface rows of the customer (delivery number) get the plant number.
	 */
	public void updatePlantForCustomer(Transaction trans, String str, long id) throws ServerArchipelException
	{
		// str is the plant number and id the delivery customer number, matched in its string form.
		execute(trans, "update CUSTOMERINTERFACE set PLANTNUMBER = ? where ABSDELTOCUSTOMERNR = ?", str, String.valueOf(id));
	}

	/**
	 * The customer's data go to the interface for the CRM to take over: the row of the
	 * customer's number is updated (made when it has none) with the name, plant, bill-to
	 * customer and the kind of export (N new, C changed), and marked for export (status 0).
	 */
	public void exportCustomerInterface(Transaction trans, Plant plant, Customer customer, Object object, String str) throws ServerArchipelException
	{
		// The delivery number is the string form of the customer number, as in the other updates.
		// A customer without a debtor or without a plant gets a NULL bill-to or plant number. One
		// timestamp serves both the update and a possible insert.
		String delToNumber = String.valueOf(customer.getNumber());
		Long billToNumber = (customer.getDebtor() == null) ? null : Long.valueOf(customer.getDebtor().getNumber());
		String plantNumber = (plant == null) ? null : plant.getCode();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Long sysUserID = Long.valueOf(trans.getSysUserID());
		int rows = execute(trans, "update CUSTOMERINTERFACE set CUSTOMERNAME = ?, PLANTNUMBER = ?, ABSBILLTOCUSTOMERNR = ?, EXPORTTYPE = ?, INSERTSTATUS = 0, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where ABSDELTOCUSTOMERNR = ?", customer.getName(), plantNumber, billToNumber, str, sysUserID, now, delToNumber);
		// When several rows share the delivery number, the update changes them all. The insert
		// writes only the listed columns, so RECNUM and the other columns are left out of it.
		if (rows == 0)
		{
			try
			{
				execute(trans, "insert into CUSTOMERINTERFACE (CUSTOMERINTERFACE_ID, ABSDELTOCUSTOMERNR, CUSTOMERNAME, PLANTNUMBER, ABSBILLTOCUSTOMERNR, "
						+ "EXPORTTYPE, INSERTSTATUS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, 0, ?, ?)",
						Long.valueOf(getTableNextID(trans, "CUSTOMERINTERFACE")), delToNumber, customer.getName(), plantNumber, billToNumber, str, sysUserID, now);
			}
			catch (SQLException e)
			{
				ExceptionHandlerServer.handle(e);
			}
		}
	}
}
