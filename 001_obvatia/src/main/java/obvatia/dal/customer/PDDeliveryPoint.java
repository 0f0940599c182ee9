/*
 * Persists DeliveryPoint rows in DELIVERYPOINT, along with what hangs off them. An own delivery
 * address is kept through IPDAddress, opening hours through IPDDeliveryPointOpeningHour, and a
 * DELIVERYPOINT_LINK row is kept in step. The before and after hooks of the PersistenceDelegate
 * base handle these: the address before the row is written; the opening hours, the link and the
 * removal of an old address after it. loadWhere first collects the matching ids and closes its
 * statement, then loads each object through loadInfo. The remaining methods are targeted queries
 * and bulk updates used by customer maintenance, the route assistant and GPS capture.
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
import obvatia.bl.billing.RouteTransaction;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryPointOpeningHour;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

@Repository
public class PDDeliveryPoint extends PersistenceDelegate<DeliveryPoint> implements IPDDeliveryPoint
{
	public PDDeliveryPoint()
	{
		TABLENAME = "DELIVERYPOINT";
		TABLENAME_ID = "DELIVERYPOINT_ID";
		// Nineteen columns with the key first. STORE sets eighteen and puts the key in its where
		// clause, so createOrStore binds the key only when creating.
		CREATE = "insert into DELIVERYPOINT (" +
				"DELIVERYPOINT_ID, CUSTOMER_ID, DELIVERYADDRESS_ID, OWNADDRESS, CONTACTPERSON_ID, CODE, " +
				"DESCRIPTION, ACTIVE, SORTADDRESS, CONSIGNMENTNOTETOEMAIL, SIGNATUREBARCODE, CNTUSAGEREPORTTOEMAIL, " +
				"GPSTIMESTAMP, GPSLONGITUDE, GPSLATITUDE, BREAKSTARTTIME, BREAKENDTIME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(19) + ")";
		STORE = "update DELIVERYPOINT set " +
				"CUSTOMER_ID = ?, DELIVERYADDRESS_ID = ?, OWNADDRESS = ?, CONTACTPERSON_ID = ?, CODE = ?, " +
				"DESCRIPTION = ?, ACTIVE = ?, SORTADDRESS = ?, CONSIGNMENTNOTETOEMAIL = ?, SIGNATUREBARCODE = ?, " +
				"CNTUSAGEREPORTTOEMAIL = ?, GPSTIMESTAMP = ?, GPSLONGITUDE = ?, GPSLATITUDE = ?, BREAKSTARTTIME = ?, BREAKENDTIME = ?, SYSTEMUSER_ID = ?, " +
				"TIMESTAMP = ? " +
				"where DELIVERYPOINT_ID = ?";
		LOAD = "select " +
				"CUSTOMER_ID, DELIVERYADDRESS_ID, OWNADDRESS, CONTACTPERSON_ID, CODE, DESCRIPTION, ACTIVE, " +
				"SORTADDRESS, CONSIGNMENTNOTETOEMAIL, SIGNATUREBARCODE, CNTUSAGEREPORTTOEMAIL, GPSTIMESTAMP, " +
				"GPSLONGITUDE, GPSLATITUDE, BREAKSTARTTIME, BREAKENDTIME, SYSTEMUSER_ID, TIMESTAMP " +
				"from DELIVERYPOINT where DELIVERYPOINT_ID = ?";
		REMOVE = "delete from DELIVERYPOINT where DELIVERYPOINT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from DELIVERYPOINT where DELIVERYPOINT_ID = ? for update";
	}

	/**
	 * Shared by create and store: the values come in the same order in CREATE and STORE; STORE
	 * has the key last, in its where clause.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, DeliveryPoint obj, long sysUserID, boolean createOperation) throws Exception
	{
		int idx = 1;
		long id = obj.getID();
		if (createOperation)
		{
			// The new id is taken before binding and put on obj, so the after-create hooks use it
			// for the opening hours and the link row.
			id = getTableNextID(conn, "DELIVERYPOINT");
			stmt.setLong(idx++, id);
			obj.setID(id);
		}
		// Missing references are written as SQL NULL of type NUMERIC; loadInfo turns them back
		// into null through wasNull.
		if (obj.getCustomer() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getCustomer().getID());
		if (obj.getDeliveryAddress() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getDeliveryAddress().getID());
		stmt.setString(idx++, obj.isOwnAddress() ? "Y" : "N");
		if (obj.getContactPerson() == null)
			stmt.setNull(idx++, Types.NUMERIC);
		else
			stmt.setLong(idx++, obj.getContactPerson().getID());
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.isActive() ? "Y" : "N");
		stmt.setString(idx++, obj.getSortAddress());
		stmt.setString(idx++, obj.isConsignmentnoteToEmail() ? "Y" : "N");
		stmt.setString(idx++, obj.getSignatureBarcode());
		stmt.setString(idx++, obj.iscNTUsageReportToEmail() ? "Y" : "N");
		stmt.setDate(idx++, obj.getGpsTimestamp());
		stmt.setString(idx++, obj.getGpsLongitude());
		stmt.setString(idx++, obj.getGpsLatitude());
		stmt.setTime(idx++, obj.getBreakStartTime());
		stmt.setTime(idx++, obj.getBreakEndTime());
		// Worked indexes for create: key 1, CUSTOMER_ID 2, and so on through BREAKENDTIME 17, so
		// idx is 18 here, for SYSTEMUSER_ID, with TIMESTAMP at 19. For store, BREAKENDTIME is 16,
		// so the user is 17, the time 18 and the key 19.
		StatementPDHelper.executeCreateOrStore(stmt, idx, obj, id, sysUserID, createOperation);
		return id;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, DeliveryPoint obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, DeliveryPoint obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, DeliveryPoint obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			rs = StatementPDHelper.queryRow(stmt, obj.getID());
			int idx = 1;
			// getLong returns 0 for SQL NULL, so wasNull, checked right after each read, is what
			// tells a missing customer from id 0.
			long customerID = rs.getLong(idx++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			long deliveryAddressID = rs.getLong(idx++);
			obj.setDeliveryAddress(rs.wasNull() ? null : new Address(deliveryAddressID));
			obj.setOwnAddress("Y".equals(rs.getString(idx++)));
			long contactPersonID = rs.getLong(idx++);
			obj.setContactPerson(rs.wasNull() ? null : new ContactPerson(contactPersonID));
			obj.setCode(rs.getString(idx++));
			obj.setDescription(rs.getString(idx++));
			obj.setActive("Y".equals(rs.getString(idx++)));
			obj.setSortAddress(rs.getString(idx++));
			obj.setConsignmentnoteToEmail("Y".equals(rs.getString(idx++)));
			obj.setSignatureBarcode(rs.getString(idx++));
			obj.setcNTUsageReportToEmail("Y".equals(rs.getString(idx++)));
			obj.setGpsTimestamp(rs.getDate(idx++));
			obj.setGpsLongitude(rs.getString(idx++));
			obj.setGpsLatitude(rs.getString(idx++));
			obj.setBreakStartTime(rs.getTime(idx++));
			obj.setBreakEndTime(rs.getTime(idx++));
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
	private ArrayList<DeliveryPoint> loadWhere(Transaction trans, String where, Object... params) throws ServerArchipelException
	{
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		ArrayList<DeliveryPoint> result = new ArrayList<DeliveryPoint>();
		try
		{
			// The where text is appended as is, so callers can end it with an order by clause. The
			// parameters are bound from index 1 with setObject.
			stmt = trans.getConnection().prepareStatement("select DELIVERYPOINT.DELIVERYPOINT_ID from DELIVERYPOINT where " + where);
			for (int i = 0; i < params.length; i++)
				stmt.setObject(i + 1, params[i]);
			rs = stmt.executeQuery();
			// Only ids are gathered here. If a SQLException is handled and handle returns, the ids
			// read so far are still loaded below.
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
		// Each object is loaded after the id query is closed, one loadInfo call per id.
		for (Long id : ids)
		{
			DeliveryPoint obj = new DeliveryPoint(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * Delegates used by the hooks, loadDetails and loadAddress. Neither is assigned in this class,
	 * and a null one fails with NullPointerException at its first use.
	 */
	private IPDAddress pdAddress;
	private IPDDeliveryPointOpeningHour pdDeliveryPointOpeningHour;

	/**
	 * The delivery address and the opening hours of the delivery point, as its screen shows them.
	 */
	@Override
	public void loadDetails(Transaction trans, DeliveryPoint obj) throws ServerArchipelException
	{
		loadAddress(trans, obj);
		ArrayList<DeliveryPointOpeningHour> hours = new ArrayList<DeliveryPointOpeningHour>();
		// The hours are loaded in DAY_ID order, one delegate load per row.
		for (Long id : StatementPDHelper.selectLongs(trans, "select DELIVERYPOINTOPENINGHOUR_ID from DELIVERYPOINTOPENINGHOUR where DELIVERYPOINT_ID = ? order by DAY_ID",
				Long.valueOf(obj.getID())))
		{
			DeliveryPointOpeningHour h = new DeliveryPointOpeningHour(id.longValue());
			pdDeliveryPointOpeningHour.load(trans, h);
			hours.add(h);
		}
		obj.setOpeningHours(hours);
	}

	/**
	 * An own delivery address (JDeliveryPoint: "own address") is kept with the delivery point: a new
	 * one (no id yet) is created, a loaded one stored; back at the customer's address, the own address
	 * it had before is removed.
	 */
	@Override
	protected void actionsBeforeCreatePO(Transaction trans, DeliveryPoint obj) throws ServerArchipelException
	{
		// Runs before the row is inserted, so createOrStore binds whatever id the address holds
		// after pdAddress.create.
		if (obj.isOwnAddress() && obj.getDeliveryAddress() != null)
			pdAddress.create(trans, obj.getDeliveryAddress());
	}

	@Override
	protected void actionsBeforeStorePO(Transaction trans, DeliveryPoint obj) throws ServerArchipelException
	{
		if (obj.isOwnAddress() && obj.getDeliveryAddress() != null)
		{
			// An id above 0 marks an address already saved. For example, an own address newly
			// typed in (id 0) is created, while an edited one (id 12) is stored.
			if (obj.getDeliveryAddress().getID() > 0)
				pdAddress.store(trans, obj.getDeliveryAddress());
			else
				pdAddress.create(trans, obj.getDeliveryAddress());
		}
	}

	/**
	 * The opening hours go with the row.
	 */
	@Override
	protected void actionsAfterCreatePO(Transaction trans, DeliveryPoint obj) throws ServerArchipelException
	{
		// Runs after the insert, so obj.getID() is the new id. storeAll removes any existing hours
		// before writing these.
		if (obj.getOpeningHours() != null)
			pdDeliveryPointOpeningHour.storeAll(trans, obj.getID(), obj.getOpeningHours());
		// its link row (the customer's link is the customer's ID), which the history and scan queries join
		StatementPDHelper.update(trans, "insert into DELIVERYPOINT_LINK (DELIVERYPOINT_LINK_ID, DELIVERYPOINT_ID, CUSTOMER_LINK_ID, CODE, SYSTEMUSER_ID, TIMESTAMP) "
				+ "values (?, ?, ?, ?, ?, ?)", Long.valueOf(obj.getID()), Long.valueOf(obj.getID()), obj.getCustomer() == null ? null : Long.valueOf(obj.getCustomer().getID()),
				obj.getCode(), Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()));
	}

	@Override
	protected void actionsAfterStorePO(Transaction trans, DeliveryPoint obj) throws ServerArchipelException
	{
		// Opening hours are stored only when the object carries a list; a null list leaves the
		// rows in the table as they are.
		if (obj.getOpeningHours() != null)
			pdDeliveryPointOpeningHour.storeAll(trans, obj.getID(), obj.getOpeningHours());
		// Keeps the link row's CODE in step with the delivery point's.
		StatementPDHelper.update(trans, "update DELIVERYPOINT_LINK set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DELIVERYPOINT_ID = ?", obj.getCode(),
				Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()), Long.valueOf(obj.getID()));
		Address prev = obj.getPrevAddress();
		// Worked example: the previous address is 12, the point is no longer on its own address,
		// and the delivery address is now 40, so 12 is removed. If the address were still 12, or
		// no previous address existed, nothing is removed.
		if (!obj.isOwnAddress() && prev != null && prev.getID() > 0 && (obj.getDeliveryAddress() == null || prev.getID() != obj.getDeliveryAddress().getID()))
			pdAddress.remove(trans, prev.getID());
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException
	{
		// A null list makes storeAll delete every opening hour of the point and create none.
		pdDeliveryPointOpeningHour.storeAll(trans, id, null);
	}

	/**
	 * The delivery point of the customer with the code; 0 when there is none.
	 */
	public long ExistsDeliveryPoint(Transaction trans, long customerID, String code) throws ServerArchipelException
	{
		ArrayList<Long> ids = StatementPDHelper.selectLongs(trans, "select DELIVERYPOINT_ID from DELIVERYPOINT where CUSTOMER_ID = ? and CODE = ?",
				Long.valueOf(customerID), code);
		// Takes the first id when several rows match; 0 means none, since new ids come from
		// getTableNextID.
		return ids.isEmpty() ? 0 : ids.get(0).longValue();
	}

	/**
	 * The active delivery points of the customers whose routes go to the route assistant, each
	 * with its delivery address.
	 */
	public ArrayList getAllDeliveryPointsForRA(Transaction trans, List<Customer> customers) throws ServerArchipelException
	{
		ArrayList<DeliveryPoint> result = new ArrayList<DeliveryPoint>();
		for (Customer customer : customers)
		{
			// One query, plus one load per delivery point, for each customer. The result is
			// grouped by customer in the given list order, with each group sorted by CODE.
			for (DeliveryPoint dp : loadWhere(trans, "DELIVERYPOINT.CUSTOMER_ID = ? and DELIVERYPOINT.ACTIVE = 'Y' order by DELIVERYPOINT.CODE",
					Long.valueOf(customer.getID())))
			{
				loadAddress(trans, dp);
				result.add(dp);
			}
		}
		return result;
	}

	/**
	 * The delivery point with its delivery address loaded.
	 */
	public DeliveryPoint getDeliveryPointWithDeliveryAddressDetails(Transaction trans, long deliveryPointID) throws ServerArchipelException
	{
		DeliveryPoint dp = new DeliveryPoint(deliveryPointID);
		loadInfo(trans, dp);
		loadAddress(trans, dp);
		return dp;
	}

	private void loadAddress(Transaction trans, DeliveryPoint dp) throws ServerArchipelException
	{
		// Skips a missing address and one with no saved id, so an unsaved address object is left
		// untouched.
		if (dp.getDeliveryAddress() != null && dp.getDeliveryAddress().getID() > 0)
			pdAddress.loadInfo(trans, dp.getDeliveryAddress());
	}

	/**
	 * No delivery point of the customer mails its container usage report any more.
	 */
	public void inactivateAllContainerUsageReportsByEmail(Transaction trans, long customerID) throws ServerArchipelException
	{
		StatementPDHelper.update(trans, "update DELIVERYPOINT set CNTUSAGEREPORTTOEMAIL = 'N' where CUSTOMER_ID = ?", Long.valueOf(customerID));
	}

	/**
	 * The delivery points that had the replaced contact person get the new one.
	 */
	public void updateDeliveryPointForReplacedPerson(Transaction trans, long contactPersonID, long newContactPersonID) throws ServerArchipelException
	{
		StatementPDHelper.update(trans, "update DELIVERYPOINT set CONTACTPERSON_ID = ? where CONTACTPERSON_ID = ?", Long.valueOf(newContactPersonID),
				Long.valueOf(contactPersonID));
	}

	/**
	 * Stores the GPS position of the route transaction (latitude in its first string value,
	 * longitude in its second, time in its first date) at the delivery point, or at the
	 * customer when no delivery point is given (-1).
	 */
	public void updateGPSCoordinates(Transaction trans, long deliveryPointID, long customerID, RouteTransaction routeTransaction) throws ServerArchipelException
	{
		// Falls back to the current time when the route transaction carries no date.
		Timestamp time = routeTransaction.getDateValue1() == null ? new Timestamp(System.currentTimeMillis())
				: new Timestamp(routeTransaction.getDateValue1().getTime());
		// Any id of 0 or below, not only -1, sends the position to the CUSTOMER row of customerID.
		if (deliveryPointID > 0)
			StatementPDHelper.update(trans, "update DELIVERYPOINT set GPSLATITUDE = ?, GPSLONGITUDE = ?, GPSTIMESTAMP = ? where DELIVERYPOINT_ID = ?",
					routeTransaction.getStringValue1(), routeTransaction.getStringValue2(), time, Long.valueOf(deliveryPointID));
		else
			StatementPDHelper.update(trans, "update CUSTOMER set GPSLATITUDE = ?, GPSLONGITUDE = ?, GPSTIMESTAMP = ? where CUSTOMER_ID = ?",
					routeTransaction.getStringValue1(), routeTransaction.getStringValue2(), time, Long.valueOf(customerID));
	}

	/**
	 * The delivery point of the main customer that the (sub customer's) delivery point is
	 * connected to (MAINCUSTOMERDELIVERYPOINT_ID); empty when it has none.
	 */
	public ArrayList getMainCustomerDeliveryPoints(Transaction trans, long deliveryPointID) throws ServerArchipelException
	{
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("select MAINCUSTOMERDELIVERYPOINT_ID from DELIVERYPOINT where DELIVERYPOINT_ID = ? and MAINCUSTOMERDELIVERYPOINT_ID is not null");
			stmt.setLong(1, deliveryPointID);
			rs = stmt.executeQuery();
			// The list holds id-only DeliveryPoint objects until the loop after the statement is
			// closed fills each through loadInfo.
			while (rs.next())
				result.add(new DeliveryPoint(rs.getLong(1)));
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
		for (int i = 0; i < result.size(); i++)
			loadInfo(trans, (DeliveryPoint) result.get(i));
		return result;
	}
}
