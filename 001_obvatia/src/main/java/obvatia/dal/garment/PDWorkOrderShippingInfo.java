/*
 * Persists the shipping address of a work order, and can build one from a purchase order's
 * address. create and store share bindFields, which binds the work order link, the address lines,
 * the country, the user and the time in the column order common to the insert and update
 * statements. The two therefore differ only in where the ID goes: first for the insert, last for
 * the update. loadInfo reads the same columns back, and createWOShippingInfoFromPOAddressInfo
 * copies an address onto a new object before creating its row.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.bl.garment.PurchaseOrderAddressInfo;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.WorkOrderShippingInfo;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.customer.Country;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of WorkOrderShippingInfo (table WORKORDERSHIPPINGINFO).
 */
@Repository
public final class PDWorkOrderShippingInfo extends PersistenceDelegate<WorkOrderShippingInfo> implements IPDWorkOrderShippingInfo {

	public PDWorkOrderShippingInfo() {
		CREATE = "insert into WORKORDERSHIPPINGINFO (WORKORDERSHIPPINGINFO_ID, WORKORDER_ID, NAME, EXTRANAME1, EXTRANAME2, STREET1, STREET2, ZIPCODE, CITY, COUNTY, STATE, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WORKORDERSHIPPINGINFO set WORKORDER_ID = ?, NAME = ?, EXTRANAME1 = ?, EXTRANAME2 = ?, STREET1 = ?, STREET2 = ?, ZIPCODE = ?, CITY = ?, COUNTY = ?, STATE = ?, COUNTRY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERSHIPPINGINFO_ID = ?";
		LOAD = "select WORKORDERSHIPPINGINFO_ID, WORKORDER_ID, NAME, EXTRANAME1, EXTRANAME2, STREET1, STREET2, ZIPCODE, CITY, COUNTY, STATE, COUNTRY_ID, SYSTEMUSER_ID, TIMESTAMP from WORKORDERSHIPPINGINFO where WORKORDERSHIPPINGINFO_ID = ?";
		REMOVE = "delete from WORKORDERSHIPPINGINFO where WORKORDERSHIPPINGINFO_ID = ?";
	}

	/**
	 * Binds thirteen values starting at col and returns the next free index. With col 1 it fills 1
	 * to 13 and returns 14; with col 2 it fills 2 to 14.
	 */
	private int bindFields(PreparedStatement stmt, int col, WorkOrderShippingInfo obj, long sysUserID) throws SQLException {
		// A missing work order or country is written as SQL NULL.
		if (obj.getWorkOrder() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrder().getID());
		}
		stmt.setString(col++, obj.getName());
		stmt.setString(col++, obj.getExtraName1());
		stmt.setString(col++, obj.getExtraName2());
		stmt.setString(col++, obj.getStreet1());
		stmt.setString(col++, obj.getStreet2());
		stmt.setString(col++, obj.getZipCode());
		stmt.setString(col++, obj.getCity());
		stmt.setString(col++, obj.getCounty());
		stmt.setString(col++, obj.getState());
		if (obj.getCountry() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCountry().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WorkOrderShippingInfo obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "WORKORDERSHIPPINGINFO");
		stmt.setLong(1, id);
		// The ID takes placeholder 1, so the shared fields start at 2.
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WorkOrderShippingInfo obj, long sysUserID) throws Exception {
		// The fields fill 1 to 13, and the returned 14 is where the where clause's ID goes. Zero
		// updated rows means NO_DATA_FOUND.
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WorkOrderShippingInfo obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long workOrderID = rs.getLong(col++);
			// Only SQL NULL becomes null here. A stored 0 still yields an object with ID 0.
			obj.setWorkOrder(rs.wasNull() ? null : new WorkOrder(workOrderID));
			obj.setName(rs.getString(col++));
			obj.setExtraName1(rs.getString(col++));
			obj.setExtraName2(rs.getString(col++));
			obj.setStreet1(rs.getString(col++));
			obj.setStreet2(rs.getString(col++));
			obj.setZipCode(rs.getString(col++));
			obj.setCity(rs.getString(col++));
			obj.setCounty(rs.getString(col++));
			obj.setState(rs.getString(col++));
			long countryID = rs.getLong(col++);
			obj.setCountry(rs.wasNull() ? null : new Country(countryID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The work order is shipped to the address of the purchase order.
	 */
	@Override
	public WorkOrderShippingInfo createWOShippingInfoFromPOAddressInfo(Transaction trans, long workOrderID, PurchaseOrderAddressInfo poai) throws ServerArchipelException {
		WorkOrderShippingInfo info = new WorkOrderShippingInfo();
		// Every address field comes from the purchase order info, and the country object is passed
		// across as poai returns it. The inherited Transaction overload of create then writes the
		// row.
		info.setWorkOrder(new WorkOrder(workOrderID));
		info.setName(poai.getName());
		info.setExtraName1(poai.getExtraName1());
		info.setExtraName2(poai.getExtraName2());
		info.setStreet1(poai.getStreet1());
		info.setStreet2(poai.getStreet2());
		info.setZipCode(poai.getZipCode());
		info.setCity(poai.getCity());
		info.setCounty(poai.getCounty());
		info.setState(poai.getState());
		info.setCountry(poai.getCountry());
		create(trans, info);
		return info;
	}
}
