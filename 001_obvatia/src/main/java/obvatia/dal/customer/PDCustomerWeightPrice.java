/*
 * Maps weight price rows: a price, a start date, an optional general price list and a priority,
 * plus audit columns. The constructor fixes the SQL texts. create and store bind through
 * createOrStore in that column order, and loadInfo reads the LOAD columns back by position, so any
 * column change touches all three.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.CustomerWeightPrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerWeightPrice extends PersistenceDelegate<CustomerWeightPrice> implements IPDCustomerWeightPrice
{
	public PDCustomerWeightPrice()
	{
		TABLENAME = "CUSTOMERWEIGHTPRICE";
		TABLENAME_ID = "CUSTOMERWEIGHTPRICE_ID";
		// getParams(7) matches the seven insert columns; STORE sets six and binds the key seventh.
		CREATE = "insert into CUSTOMERWEIGHTPRICE (" +
				"CUSTOMERWEIGHTPRICE_ID, PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, SYSTEMUSER_ID, " +
				"TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update CUSTOMERWEIGHTPRICE set " +
				"PRICE = ?, STARTDATE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"where CUSTOMERWEIGHTPRICE_ID = ?";
		LOAD = "select " +
				"PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERWEIGHTPRICE where CUSTOMERWEIGHTPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERWEIGHTPRICE where CUSTOMERWEIGHTPRICE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERWEIGHTPRICE where CUSTOMERWEIGHTPRICE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerWeightPrice obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// On create the key comes from getTableNextID and is written back into obj; store
			// keeps obj's key.
			id = getTableNextID(conn, "CUSTOMERWEIGHTPRICE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		// A missing general price list is bound as SQL NULL, and loadInfo turns that NULL back
		// into null through wasNull, since getLong would give 0.
		if (obj.getGeneralPriceList() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getGeneralPriceList().getID());
		stmt.setInt(idx++, obj.getPriority());
		// idx is 6 on create and 5 on store here, which leaves SYSTEMUSER_ID, TIMESTAMP and, on
		// store, the key in place 7 to the helper.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerWeightPrice obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerWeightPrice obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerWeightPrice obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setPrice(rs.getDouble(idx++));
			obj.setStartDate(rs.getDate(idx++));
			// wasNull must be checked right after this read; a later getInt would reset it.
			long generalPriceListID = rs.getLong(idx++);
			obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
			obj.setPriority(rs.getInt(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
