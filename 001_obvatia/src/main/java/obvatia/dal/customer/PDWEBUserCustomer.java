/*
 * Persists the links between a web user and a customer, each with eleven yes/no rights kept as
 * 'Y'/'N' columns, and reads a web user's customer lists. FIELDS fixes one column order, used by
 * CREATE, LOAD, TABLE_FIELDS and loadAll, so createOrStore binds in that order and readRow reads
 * in it. storeAll applies each link's 'I', 'U' or 'D' flag and deletes a link's department rows
 * before the link itself. The other queries join the links with customers, departments or
 * addresses for one web user and return a count or DTOs. Each query closes its statement in
 * finally and passes SQL errors to ExceptionHandlerServer.handle.
 */
package obvatia.dal.customer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.customer.WEBUserCustomer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.id.ItemDispenseCustomerDTO;
import obvatia.dto.la.LACustomerDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDWEBUserCustomer extends PersistenceDelegate<WEBUserCustomer> implements IPDWEBUserCustomer
{
	// the web user and customer of the link and what the linen assistant may do for the customer
	private static final String FIELDS = "WEBUSERCUSTOMER_ID, WEBUSER_ID, CUSTOMER_ID, ALLOWNEGSTOCKCOUNT, INVENTORY, ORDERBYDATE, ORDERGARMENTS, ORDERLINEN, "
			+ "ORDERSALES, REALLOCATION, RECEIVEFROMLAUNDRYSCAN, RECORDOCCUPANCY, SENDTOLAUNDRYSCAN, STOCKCOUNT, SYSTEMUSER_ID, TIMESTAMP ";

	/**
	 * CREATE reuses FIELDS, which starts with the key, so its 16 markers bind the key, two
	 * references, eleven flags, the user and the timestamp; FIELDS ends with a space so that LOAD
	 * can append "from".
	 */
	public PDWEBUserCustomer()
	{
		TABLENAME = "WEBUSERCUSTOMER";
		TABLENAME_ID = "WEBUSERCUSTOMER_ID";
		TABLE_FIELDS = FIELDS;
		CREATE = "insert into WEBUSERCUSTOMER (" + FIELDS + ") values (" + getParams(16) + ")";
		// STORE has the same columns without the key, which moves to the where clause as the 16th
		// marker.
		STORE = "update WEBUSERCUSTOMER set " +
				"WEBUSER_ID = ?, CUSTOMER_ID = ?, ALLOWNEGSTOCKCOUNT = ?, INVENTORY = ?, ORDERBYDATE = ?, ORDERGARMENTS = ?, ORDERLINEN = ?, " +
				"ORDERSALES = ?, REALLOCATION = ?, RECEIVEFROMLAUNDRYSCAN = ?, RECORDOCCUPANCY = ?, SENDTOLAUNDRYSCAN = ?, STOCKCOUNT = ?, " +
				"SYSTEMUSER_ID = ?, TIMESTAMP = ? " +
				"where WEBUSERCUSTOMER_ID = ?";
		LOAD = "select " + FIELDS + "from WEBUSERCUSTOMER where WEBUSERCUSTOMER_ID = ?";
		REMOVE = "delete from WEBUSERCUSTOMER where WEBUSERCUSTOMER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEBUSERCUSTOMER where WEBUSERCUSTOMER_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, WEBUserCustomer obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			id = getTableNextID(conn, "WEBUSERCUSTOMER");
			// On create the key takes marker 1, so the web user is at 2, the customer at 3 and the
			// flags at 4 to 14, and the helper gets idx 15. On store the flags are at 3 to 13, and
			// the helper gets idx 14 for the user, timestamp and key.
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// Null references are written as SQL NULL, and readRow reads them back as null.
		if (obj.getWebUser() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getWebUser().getID());
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		// The eleven flags are written as "Y" or "N" and must keep the FIELDS order.
		stmt.setString(idx++, obj.isAllowNegStockCount() ? "Y" : "N");
		stmt.setString(idx++, obj.isInventory() ? "Y" : "N");
		stmt.setString(idx++, obj.isOrderByDate() ? "Y" : "N");
		stmt.setString(idx++, obj.isOrderGarments() ? "Y" : "N");
		stmt.setString(idx++, obj.isOrderLinen() ? "Y" : "N");
		stmt.setString(idx++, obj.isOrderSales() ? "Y" : "N");
		stmt.setString(idx++, obj.isReallocation() ? "Y" : "N");
		stmt.setString(idx++, obj.isReceiveFromLaundryScan() ? "Y" : "N");
		stmt.setString(idx++, obj.isRecordOccupancy() ? "Y" : "N");
		stmt.setString(idx++, obj.isSendToLaundryScan() ? "Y" : "N");
		stmt.setString(idx++, obj.isStockCount() ? "Y" : "N");
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WEBUserCustomer obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WEBUserCustomer obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WEBUserCustomer obj) throws Exception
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

	private void readRow(ResultSet rs, WEBUserCustomer obj) throws SQLException
	{
		// Reads FIELDS from column 1, so it fits both LOAD and loadAll. Each wasNull check must
		// come right after its getLong, since getLong gives 0 for NULL.
		int idx = 1;
		obj.setID(rs.getLong(idx++));
		long id = rs.getLong(idx++);
		obj.setWebUser(rs.wasNull() ? null : new WEBUser(id));
		id = rs.getLong(idx++);
		obj.setCustomer(rs.wasNull() ? null : new Customer(id));
		// Only an exact "Y" reads as true; NULL or any other text gives false.
		obj.setAllowNegStockCount("Y".equals(rs.getString(idx++)));
		obj.setInventory("Y".equals(rs.getString(idx++)));
		obj.setOrderByDate("Y".equals(rs.getString(idx++)));
		obj.setOrderGarments("Y".equals(rs.getString(idx++)));
		obj.setOrderLinen("Y".equals(rs.getString(idx++)));
		obj.setOrderSales("Y".equals(rs.getString(idx++)));
		obj.setReallocation("Y".equals(rs.getString(idx++)));
		obj.setReceiveFromLaundryScan("Y".equals(rs.getString(idx++)));
		obj.setRecordOccupancy("Y".equals(rs.getString(idx++)));
		obj.setSendToLaundryScan("Y".equals(rs.getString(idx++)));
		obj.setStockCount("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	/**
	 * The customer links of the web user.
	 */
	public ArrayList loadAll(Transaction trans, long webuserID) throws ServerArchipelException
	{
		ArrayList<WEBUserCustomer> list = new ArrayList<WEBUserCustomer>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Full rows are read through readRow and ordered by link key; if handle returns after
			// an error, the links read so far are returned.
			stmt = trans.getConnection().prepareStatement("select " + FIELDS + "from WEBUSERCUSTOMER where WEBUSER_ID = ? "
					+ "order by WEBUSERCUSTOMER_ID");
			stmt.setLong(1, webuserID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				WEBUserCustomer wuc = new WEBUserCustomer();
				readRow(rs, wuc);
				list.add(wuc);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Inserts (for the web user), updates or removes each customer link as its flag says
	 * ('I', 'U', 'D'); the departments of a removed link go with it.
	 */
	public void storeAll(Transaction trans, long webUserID, ArrayList allCustomers) throws ServerArchipelException
	{
		// A null list changes nothing. Existing links that are not in the list stay, and links
		// with any flag other than 'I', 'U' or 'D' are left as they are.
		if (allCustomers == null)
			return;
		for (Object o : allCustomers)
		{
			WEBUserCustomer wuc = (WEBUserCustomer) o;
			// The web user is set on every link, including those that are updated or removed.
			wuc.setWebUser(new WEBUser(webUserID));
			if (wuc.getDbFlag() == 'I')
				create(trans, wuc);
			else if (wuc.getDbFlag() == 'U')
				store(trans, wuc);
			else if (wuc.getDbFlag() == 'D')
			{
				// The link's department rows are deleted before the link itself.
				execute(trans, "delete from WEBUSERDEPARTMENT where WEBUSERCUSTOMER_ID = ?", wuc.getID());
				remove(trans, wuc.getID());
			}
		}
	}

	/**
	 * Runs one update statement, binding the values as longs to markers 1, 2 and so on.
	 */
	private void execute(Transaction trans, String sql, long... values) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				stmt.setLong(i + 1, values[i]);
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
	 * Whether the web user is limited to departments of the customer.
	 */
	public boolean hasWEBUserDepartments(Transaction trans, long webUserID, long customerID) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// Counts the department rows under any link of this web user and customer; a count
			// above zero means the web user is limited to departments.
			stmt = trans.getConnection().prepareStatement("select count(*) from WEBUSERCUSTOMER WUC, WEBUSERDEPARTMENT WUD "
					+ "where WUC.WEBUSER_ID = ? and WUC.CUSTOMER_ID = ? and WUD.WEBUSERCUSTOMER_ID = WUC.WEBUSERCUSTOMER_ID");
			stmt.setLong(1, webUserID);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			// The return inside try still runs the close in finally. false comes back when no row
			// is read, or when handle returns after an error.
			return rs.next() && rs.getInt(1) > 0;
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * One row per customer of the web user for the item dispense.
	 */
	public List<ItemDispenseCustomerDTO> getWebUserCustomersForItemDispense(Transaction trans, long webUserID) throws ServerArchipelException
	{
		ArrayList<ItemDispenseCustomerDTO> list = new ArrayList<ItemDispenseCustomerDTO>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The inner join drops links whose customer row is missing, and the rows come ordered
			// by customer number.
			stmt = trans.getConnection().prepareStatement("select WUC.CUSTOMER_ID, C.CUSTOMERNUMBER, C.NAME from WEBUSERCUSTOMER WUC, CUSTOMER C "
					+ "where WUC.WEBUSER_ID = ? and C.CUSTOMER_ID = WUC.CUSTOMER_ID order by C.CUSTOMERNUMBER");
			stmt.setLong(1, webUserID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				// Columns are read by position: customer key, customer number, name.
				ItemDispenseCustomerDTO dto = new ItemDispenseCustomerDTO();
				dto.setId(rs.getLong(1));
				dto.setNumber(rs.getLong(2));
				dto.setName(rs.getString(3));
				list.add(dto);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The customers of the web user with what the linen assistant may do for each, by number.
	 */
	public ArrayList<LACustomerDTO> getWebUserCustomersForLA(Transaction trans, long webUserID) throws ServerArchipelException
	{
		ArrayList<LACustomerDTO> list = new ArrayList<LACustomerDTO>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			// The left outer join keeps customers that have no visit address; their address string
			// is then empty.
			stmt = trans.getConnection().prepareStatement("select C.CUSTOMER_ID, C.NAME, C.CUSTOMERNUMBER, A.STREET, A.HOUSENUMBER, A.ZIPCODE, A.CITY, "
					+ "WUC.ALLOWNEGSTOCKCOUNT, WUC.INVENTORY, WUC.ORDERBYDATE, WUC.ORDERGARMENTS, WUC.ORDERLINEN, WUC.ORDERSALES, WUC.REALLOCATION, "
					+ "WUC.RECEIVEFROMLAUNDRYSCAN, WUC.RECORDOCCUPANCY, WUC.SENDTOLAUNDRYSCAN, WUC.STOCKCOUNT "
					+ "from WEBUSERCUSTOMER WUC join CUSTOMER C on C.CUSTOMER_ID = WUC.CUSTOMER_ID left outer join ADDRESS A on A.ADDRESS_ID = C.VISITADDRESS_ID "
					+ "where WUC.WEBUSER_ID = ? order by C.CUSTOMERNUMBER");
			stmt.setLong(1, webUserID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				int idx = 1;
				LACustomerDTO dto = new LACustomerDTO();
				dto.setCustomerID(rs.getLong(idx++));
				dto.setCustomerName(rs.getString(idx++));
				dto.setCustomerNumber(rs.getLong(idx++));
				StringBuilder address = new StringBuilder();
				String street = rs.getString(idx++);
				// The house number is read as a long, and wasNull tells a missing number apart
				// from 0.
				long houseNumber = rs.getLong(idx++);
				boolean hasHouseNumber = !rs.wasNull();
				String zipCode = rs.getString(idx++);
				String city = rs.getString(idx++);
				// Each part is added only when present, with a separator only after earlier text.
				// For example, street "Main", number 5, zip "1000" and city "Town" give "Main 5,
				// 1000 Town"; with no street and no number the result is "1000 Town".
				if (street != null)
					address.append(street);
				if (hasHouseNumber)
					address.append(address.length() > 0 ? " " : "").append(houseNumber);
				if (zipCode != null)
					address.append(address.length() > 0 ? ", " : "").append(zipCode);
				if (city != null)
					address.append(address.length() > 0 ? " " : "").append(city);
				dto.setCustomerAddressString(address.toString());
				// The rights follow the select's column order; only an exact "Y" gives true.
				dto.setAllowNegStockCountYN("Y".equals(rs.getString(idx++)));
				dto.setInventoryYN("Y".equals(rs.getString(idx++)));
				dto.setOrderByDateYN("Y".equals(rs.getString(idx++)));
				dto.setOrderGarmentsYN("Y".equals(rs.getString(idx++)));
				dto.setOrderLinenYN("Y".equals(rs.getString(idx++)));
				dto.setOrderSalesYN("Y".equals(rs.getString(idx++)));
				dto.setReallocationYN("Y".equals(rs.getString(idx++)));
				dto.setReceiveFromLaundryScanYN("Y".equals(rs.getString(idx++)));
				dto.setRecordOccupancyYN("Y".equals(rs.getString(idx++)));
				dto.setSendToLaundryScanYN("Y".equals(rs.getString(idx++)));
				dto.setStockCountYN("Y".equals(rs.getString(idx++)));
				list.add(dto);
			}
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		return list;
	}
}
