/*
 * Maps CustomerSpecialChargePrice objects to rows of CUSTOMERSPECIALCHARGEPRICE. Each row links a
 * customer to a special charge with a price, a percentage and minimum and maximum amounts, valid
 * from a start date. Only the generic operations are here: the constructor's SQL drives the
 * inherited PersistenceDelegate methods. createOrStore binds the values for both insert and update
 * in one order, and loadInfo reads them back in that same order.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerSpecialChargePrice;
import obvatia.bl.customer.GeneralPriceList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerSpecialChargePrice extends PersistenceDelegate<CustomerSpecialChargePrice> implements IPDCustomerSpecialChargePrice
{
	public PDCustomerSpecialChargePrice()
	{
		TABLENAME = "CUSTOMERSPECIALCHARGEPRICE";
		TABLENAME_ID = "CUSTOMERSPECIALCHARGEPRICE_ID";
		// Twelve columns match twelve placeholders. STORE sets eleven columns and takes the key as
		// its twelfth parameter.
		CREATE = "insert into CUSTOMERSPECIALCHARGEPRICE (" +
				"CUSTOMERSPECIALCHARGEPRICE_ID, PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, PERCENTAGE, " +
				"MINIMUMAMOUNT, MAXIMUMAMOUNT, CUSTOMER_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(12) + ")";
		STORE = "update CUSTOMERSPECIALCHARGEPRICE set " +
				"PRICE = ?, STARTDATE = ?, GENERALPRICELIST_ID = ?, PRIORITY = ?, PERCENTAGE = ?, MINIMUMAMOUNT = ?, " +
				"MAXIMUMAMOUNT = ?, CUSTOMER_ID = ?, SPECIALCHARGE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where CUSTOMERSPECIALCHARGEPRICE_ID = ?";
		LOAD = "select " +
				"PRICE, STARTDATE, GENERALPRICELIST_ID, PRIORITY, PERCENTAGE, MINIMUMAMOUNT, MAXIMUMAMOUNT, " +
				"CUSTOMER_ID, SPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP " +
				"from CUSTOMERSPECIALCHARGEPRICE where CUSTOMERSPECIALCHARGEPRICE_ID = ?";
		REMOVE = "delete from CUSTOMERSPECIALCHARGEPRICE where CUSTOMERSPECIALCHARGEPRICE_ID = ?";
		// The for update clause locks the selected row until the transaction ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERSPECIALCHARGEPRICE where CUSTOMERSPECIALCHARGEPRICE_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, CustomerSpecialChargePrice obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The new id from getTableNextID is written back to the object so the caller can use
			// it after the insert.
			id = getTableNextID(conn, "CUSTOMERSPECIALCHARGEPRICE");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setDate(idx++, obj.getStartDate());
		if (obj.getGeneralPriceList() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getGeneralPriceList().getID());
		stmt.setInt(idx++, obj.getPriority());
		// The percentage and the two amounts are plain doubles, always written as numbers and
		// never as NULL.
		stmt.setDouble(idx++, obj.getPercentage());
		stmt.setDouble(idx++, obj.getMinimumAmount());
		stmt.setDouble(idx++, obj.getMaximumAmount());
		// Customer and special charge may be null, in which case they become SQL NULL; loadInfo
		// maps NULL back to null.
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		if (obj.getSpecialCharge() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getSpecialCharge().getID());
		// On create idx is 11 here, leaving the system user and timestamp. On store it is 10,
		// leaving those two and the key of the where clause.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, CustomerSpecialChargePrice obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, CustomerSpecialChargePrice obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, CustomerSpecialChargePrice obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			obj.setPrice(rs.getDouble(idx++));
			obj.setStartDate(rs.getDate(idx++));
			// Each nullable reference is read with getLong followed directly by wasNull, so a NULL
			// gives a null reference rather than an object with id 0.
			long generalPriceListID = rs.getLong(idx++);
			obj.setGeneralPriceList(rs.wasNull() ? null : new GeneralPriceList(generalPriceListID));
			obj.setPriority(rs.getInt(idx++));
			obj.setPercentage(rs.getDouble(idx++));
			obj.setMinimumAmount(rs.getDouble(idx++));
			obj.setMaximumAmount(rs.getDouble(idx++));
			long customerID = rs.getLong(idx++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			long specialChargeID = rs.getLong(idx++);
			obj.setSpecialCharge(rs.wasNull() ? null : new SpecialCharge(specialChargeID));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}
}
