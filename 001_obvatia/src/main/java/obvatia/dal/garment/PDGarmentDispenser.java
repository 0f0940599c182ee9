/*
 * Maps garment dispensers to rows of GARMENTDISPENSER and finds them by wearer, customer, code,
 * pool flag and delivery point. Most finders go through selectFirst, which runs a query with Long
 * or String parameters and returns its first value, and loadFirst, which treats that value as a
 * dispenser key and loads the whole dispenser. Queries that can return several dispensers first
 * collect their keys and close the statement, then load each dispenser, so no query is left open
 * while loading. The two yes/no settings are stored as the strings Y and N.
 */
package obvatia.dal.garment;

import java.util.ArrayList;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.customer.IPDCustomer;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of garment dispenser (table GARMENTDISPENSER).
 */
@Repository
public final class PDGarmentDispenser extends PersistenceDelegate<GarmentDispenser> implements IPDGarmentDispenser {

	/**
	 * Customer delegate used only by loadDetails to fetch the customer's minimal information.
	 */
	private IPDCustomer pdCustomer;

	/**
	 * Thirteen columns; the key is first in CREATE and last in STORE's where clause, so create and
	 * store bind the same fields one position apart.
	 */
	public PDGarmentDispenser() {
		CREATE = "insert into GARMENTDISPENSER (GARMENTDISPENSER_ID, CODE, DESCRIPTION, CUSTOMER_ID, DELIVERYPOINT_ID, DISPENSERNUMBER, INTERFACETYPE, SORTADDRESS1, SORTADDRESS2, USESECONDARY_ID, USEDFORPOOL, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update GARMENTDISPENSER set CODE = ?, DESCRIPTION = ?, CUSTOMER_ID = ?, DELIVERYPOINT_ID = ?, DISPENSERNUMBER = ?, INTERFACETYPE = ?, SORTADDRESS1 = ?, SORTADDRESS2 = ?, USESECONDARY_ID = ?, USEDFORPOOL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTDISPENSER_ID = ?";
		LOAD = "select GARMENTDISPENSER_ID, CODE, DESCRIPTION, CUSTOMER_ID, DELIVERYPOINT_ID, DISPENSERNUMBER, INTERFACETYPE, SORTADDRESS1, SORTADDRESS2, USESECONDARY_ID, USEDFORPOOL, SYSTEMUSER_ID, TIMESTAMP from GARMENTDISPENSER where GARMENTDISPENSER_ID = ?";
		REMOVE = "delete from GARMENTDISPENSER where GARMENTDISPENSER_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GarmentDispenser obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "GARMENTDISPENSER");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setString(col++, obj.getCode());
		stmt.setString(col++, obj.getDescription());
		// Customer and delivery point are optional, and a missing one is stored as SQL NULL.
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		if (obj.getDeliveryPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDeliveryPoint().getID());
		}
		stmt.setInt(col++, obj.getDispenserNumber());
		stmt.setLong(col++, obj.getInterfaceType());
		stmt.setString(col++, obj.getSortAddress1());
		stmt.setString(col++, obj.getSortAddress2());
		// True becomes Y and false becomes N; loadInfo reads only an exact Y back as true.
		stmt.setString(col++, obj.isUseSecondaryID() ? "Y" : "N");
		stmt.setString(col++, obj.isUsedForPool() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, GarmentDispenser obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setString(col++, obj.getCode());
		stmt.setString(col++, obj.getDescription());
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		if (obj.getDeliveryPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDeliveryPoint().getID());
		}
		stmt.setInt(col++, obj.getDispenserNumber());
		stmt.setLong(col++, obj.getInterfaceType());
		stmt.setString(col++, obj.getSortAddress1());
		stmt.setString(col++, obj.getSortAddress2());
		stmt.setString(col++, obj.isUseSecondaryID() ? "Y" : "N");
		stmt.setString(col++, obj.isUsedForPool() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// No updated row means no dispenser has this key, reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, GarmentDispenser obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key obj already holds, so reading starts at 2.
			int col = 2;
			obj.setCode(rs.getString(col++));
			obj.setDescription(rs.getString(col++));
			long customerID = rs.getLong(col++);
			// Both SQL NULL and 0 leave the reference empty; otherwise an object holding only the
			// key is set.
			obj.setCustomer((rs.wasNull() || customerID == 0) ? null : new Customer(customerID));
			long deliveryPointID = rs.getLong(col++);
			obj.setDeliveryPoint((rs.wasNull() || deliveryPointID == 0) ? null : new DeliveryPoint(deliveryPointID));
			obj.setDispenserNumber(rs.getInt(col++));
			obj.setInterfaceType(rs.getLong(col++));
			obj.setSortAddress1(rs.getString(col++));
			obj.setSortAddress2(rs.getString(col++));
			// Anything but Y, including NULL and a lowercase y, reads as false.
			obj.setUseSecondaryID("Y".equals(rs.getString(col++)));
			obj.setUsedForPool("Y".equals(rs.getString(col++)));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The customer of the dispenser with its number and name, as the dispenser screen shows them.
	 */
	@Override
	public void loadDetails(Transaction trans, GarmentDispenser obj) throws ServerArchipelException {
		// A dispenser without a customer is left unchanged; otherwise the key-only customer is
		// replaced by the object getCustomerMinimalInfo returns.
		if (obj.getCustomer() != null) {
			obj.setCustomer(pdCustomer.getCustomerMinimalInfo(trans, obj.getCustomer().getID()));
		}
	}

	/**
	 * The garment dispensers that the employments of the wearer are connected to.
	 */
	@Override
	public ArrayList getGarmentDispensersConnectedToWearer(Transaction trans, long wearerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		try {
			// distinct keeps a dispenser once when several employments of the wearer point to it,
			// and employments without a dispenser are left out.
			stmt = trans.getConnection().prepareStatement("select distinct GARMENTDISPENSER_ID from WEAREREMPLOYMENT where WEARER_ID = ? and GARMENTDISPENSER_ID is not null");
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(new GarmentDispenser(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Loading starts only after the query's statement and result set are closed; if the query
		// failed and handle returned, the list holds the keys read before the failure.
		for (Object gd : result) {
			loadInfo(trans, (GarmentDispenser) gd);
		}
		return result;
	}

	/**
	 * The first value of the query (parameters: Long or String), as an Object; null when it has
	 * no row.
	 */
	private Object selectFirst(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Object result = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			// Each parameter is bound by its class: a String with setString, anything else cast to
			// Number and bound with setLong, so (Long 7, "A1") binds 7 to parameter 1 and A1 to
			// parameter 2; any other class raises ClassCastException inside the try.
			for (int i = 0; i < params.length; i++) {
				if (params[i] instanceof String) {
					stmt.setString(i + 1, (String) params[i]);
				} else {
					stmt.setLong(i + 1, ((Number) params[i]).longValue());
				}
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				// getObject leaves the Java class of the value to the driver, so callers convert
				// numeric results through Number instead of casting to one class.
				result = rs.getObject(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The garment dispenser whose key the query selects, loaded; null when there is none.
	 */
	private GarmentDispenser loadFirst(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		Object id = selectFirst(trans, sql, params);
		// A query with no row, or whose first row holds NULL, gives no dispenser.
		if (id == null) {
			return null;
		}
		// Only the first row's key is used, so the order by in each caller's query decides which
		// dispenser is returned.
		GarmentDispenser gd = new GarmentDispenser(((Number) id).longValue());
		loadInfo(trans, gd);
		return gd;
	}

	/**
	 * The lowest code of the garment dispensers of the customer (only those used for the pool
	 * with forPool); null when it has none.
	 */
	@Override
	public String getFirstGarmentDispenserCode(Transaction trans, long customerID, boolean forPool) throws ServerArchipelException {
		// min on the code column compares strings, so 10 comes before 9; the pool condition is
		// appended as literal text, leaving customerID the only parameter, and a customer with no
		// dispensers gets one NULL row and hence null.
		Object code = selectFirst(trans, "select min(CODE) from GARMENTDISPENSER where CUSTOMER_ID = ?" + (forPool ? " and USEDFORPOOL = 'Y'" : ""),
				Long.valueOf(customerID));
		return (code == null) ? null : code.toString();
	}

	/**
	 * The code of the garment dispenser of the first employment (by sequence number) of the
	 * wearer that has one; null when none has.
	 */
	@Override
	public String getFirstGarmentDispenserCodeFromWearer(Transaction trans, long wearerID) throws ServerArchipelException {
		// The join drops employments without a dispenser, and ordering by sequence number lets the
		// lowest-numbered employment that has one decide.
		Object code = selectFirst(trans, "select GD.CODE from WEAREREMPLOYMENT WE, GARMENTDISPENSER GD where WE.GARMENTDISPENSER_ID = GD.GARMENTDISPENSER_ID "
				+ "and WE.WEARER_ID = ? order by WE.SEQUENCENUMBER", Long.valueOf(wearerID));
		return (code == null) ? null : code.toString();
	}

	/**
	 * The garment dispenser of the customer with the code given; null when there is none.
	 */
	@Override
	public GarmentDispenser getGarmentDispenserForCode(Transaction trans, long customerID, String dispenserCode) throws ServerArchipelException {
		// If several dispensers of the customer share the code, the one with the lowest key is
		// returned.
		return loadFirst(trans, "select GARMENTDISPENSER_ID from GARMENTDISPENSER where CUSTOMER_ID = ? and CODE = ? order by GARMENTDISPENSER_ID",
				Long.valueOf(customerID), dispenserCode);
	}

	/**
	 * The garment dispenser of the customer used for the pool; null when there is none.
	 */
	@Override
	public GarmentDispenser getGarmentDispenserForCustomerPool(Transaction trans, long customerID) throws ServerArchipelException {
		// With more than one pool dispenser, the one with the lowest key is returned.
		return loadFirst(trans, "select GARMENTDISPENSER_ID from GARMENTDISPENSER where CUSTOMER_ID = ? and USEDFORPOOL = 'Y' order by GARMENTDISPENSER_ID",
				Long.valueOf(customerID));
	}

	/**
	 * The garment dispenser of the customer at the delivery point; null when there is none.
	 */
	@Override
	public GarmentDispenser getGarmentDispenserForDeliveryPoint(Transaction trans, long customerID, long deliveryPointID) throws ServerArchipelException {
		return loadFirst(trans, "select GARMENTDISPENSER_ID from GARMENTDISPENSER where CUSTOMER_ID = ? and DELIVERYPOINT_ID = ? order by GARMENTDISPENSER_ID",
				Long.valueOf(customerID), Long.valueOf(deliveryPointID));
	}

	/**
	 * The interface type of the (first) garment dispenser of the customer; -1 when it has none.
	 */
	@Override
	public int getInterfaceTypeGarmentDispenser(Transaction trans, long customerID) throws ServerArchipelException {
		// The dispenser with the lowest key decides; no dispenser gives -1, and so does a NULL
		// interface type, since getObject returns null for SQL NULL.
		Object type = selectFirst(trans, "select INTERFACETYPE from GARMENTDISPENSER where CUSTOMER_ID = ? order by GARMENTDISPENSER_ID", Long.valueOf(customerID));
		return (type == null) ? -1 : ((Number) type).intValue();
	}

	/**
	 * Whether a garment dispenser of the customer uses the secondary ID.
	 */
	@Override
	public boolean hasGarmentDispenserForSecondaryID(Transaction trans, long customerID) throws ServerArchipelException {
		// count always yields a row, so the null check only matters when the query failed and
		// handle returned.
		Object count = selectFirst(trans, "select count(*) from GARMENTDISPENSER where CUSTOMER_ID = ? and USESECONDARY_ID = 'Y'", Long.valueOf(customerID));
		return count != null && ((Number) count).longValue() > 0;
	}

	/**
	 * The garment dispensers of the customer with a code from minCode up to maxCode (either
	 * bound left out when null or empty), by code, for the initial upload.
	 */
	@Override
	public ArrayList getGarmentDispensersForInitialUpload(Transaction trans, long customerID, String minCode, String maxCode) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		ArrayList<Long> ids = new ArrayList<Long>();
		// Null and empty bounds are both treated as absent, and each present bound adds one
		// condition and one parameter.
		boolean withMin = minCode != null && minCode.length() > 0;
		boolean withMax = maxCode != null && maxCode.length() > 0;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select GARMENTDISPENSER_ID from GARMENTDISPENSER where CUSTOMER_ID = ?" + (withMin ? " and CODE >= ?" : "")
					+ (withMax ? " and CODE <= ?" : "") + " order by CODE");
			// index follows the placeholders in the order they were appended: minCode A with no
			// maxCode binds customerID at 1 and A at 2; both bounds are inclusive.
			int index = 1;
			stmt.setLong(index++, customerID);
			if (withMin) {
				stmt.setString(index++, minCode);
			}
			if (withMax) {
				stmt.setString(index++, maxCode);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Dispensers are loaded only after the statement is closed, and they keep the code order
		// of the query.
		for (Long id : ids) {
			GarmentDispenser gd = new GarmentDispenser(id.longValue());
			loadInfo(trans, gd);
			result.add(gd);
		}
		return result;
	}
}
