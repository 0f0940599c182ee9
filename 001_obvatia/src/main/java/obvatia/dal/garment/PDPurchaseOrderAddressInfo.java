/*
 * Maps the address info of a purchase order to table PURCHASEORDERADDRESSINFO; the object is keyed
 * by its order's ID. The row's own key, PURCHASEORDERADDRESSINFO_ID, is written only on create,
 * while store, load and remove all find the row by PURCHASEORDERHEADER_ID. bindFields is shared by
 * create and store, so the address fields keep one order in both statements.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.PurchaseOrderAddressInfo;
import obvatia.bl.customer.Country;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of PurchaseOrderAddressInfo (table PURCHASEORDERADDRESSINFO).
 */
@Repository
public final class PDPurchaseOrderAddressInfo extends PersistenceDelegate<PurchaseOrderAddressInfo> implements IPDPurchaseOrderAddressInfo {

	public PDPurchaseOrderAddressInfo() {
		// The address belongs to one order: the object's ID is its order's ID (JPurchaseOrder makes it with
		// po.getID(), PDPurchaseOrderHeader loads it by A.PURCHASEORDERHEADER_ID).
		CREATE = "insert into PURCHASEORDERADDRESSINFO (PURCHASEORDERADDRESSINFO_ID, PURCHASEORDERHEADER_ID, CITY, COUNTRY_ID, COUNTY, EXTRANAME1, EXTRANAME2, NAME, STATE, STREET1, STREET2, ZIPCODE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update PURCHASEORDERADDRESSINFO set CITY = ?, COUNTRY_ID = ?, COUNTY = ?, EXTRANAME1 = ?, EXTRANAME2 = ?, NAME = ?, STATE = ?, STREET1 = ?, STREET2 = ?, ZIPCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PURCHASEORDERHEADER_ID = ?";
		LOAD = "select PURCHASEORDERHEADER_ID, CITY, COUNTRY_ID, COUNTY, EXTRANAME1, EXTRANAME2, NAME, STATE, STREET1, STREET2, ZIPCODE, SYSTEMUSER_ID, TIMESTAMP from PURCHASEORDERADDRESSINFO where PURCHASEORDERHEADER_ID = ?";
		REMOVE = "delete from PURCHASEORDERADDRESSINFO where PURCHASEORDERHEADER_ID = ?";
	}

	/**
	 * Binds the ten address fields, the user and the current time from column col on, and returns
	 * the next column; a missing country is written as SQL NULL, and strings are bound as given.
	 */
	private int bindFields(PreparedStatement stmt, int col, PurchaseOrderAddressInfo obj, long sysUserID) throws SQLException {
		stmt.setString(col++, obj.getCity());
		if (obj.getCountry() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCountry().getID());
		}
		stmt.setString(col++, obj.getCounty());
		stmt.setString(col++, obj.getExtraName1());
		stmt.setString(col++, obj.getExtraName2());
		stmt.setString(col++, obj.getName());
		stmt.setString(col++, obj.getState());
		stmt.setString(col++, obj.getStreet1());
		stmt.setString(col++, obj.getStreet2());
		stmt.setString(col++, obj.getZipCode());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PurchaseOrderAddressInfo obj, long sysUserID) throws Exception {
		// Column 1 gets a fresh row key from getTableNextID, column 2 the order's ID, and the
		// address starts at column 3. The value returned is the order's ID, not the fresh key, so
		// later store and load calls find the row by its order.
		stmt.setLong(1, getTableNextID(conn, "PURCHASEORDERADDRESSINFO"));
		stmt.setLong(2, obj.getID());
		bindFields(stmt, 3, obj, sysUserID);
		stmt.executeUpdate();
		return obj.getID();
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PurchaseOrderAddressInfo obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		// bindFields stops at column 13, where the order's ID goes for the where clause; no
		// updated row, as for an order without address info, raises NO_DATA_FOUND.
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PurchaseOrderAddressInfo obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 holds the order's ID, already in obj, so reading starts at column 2; only a
			// NULL country gives null.
			int col = 2;
			obj.setCity(rs.getString(col++));
			long countryID = rs.getLong(col++);
			obj.setCountry(rs.wasNull() ? null : new Country(countryID));
			obj.setCounty(rs.getString(col++));
			obj.setExtraName1(rs.getString(col++));
			obj.setExtraName2(rs.getString(col++));
			obj.setName(rs.getString(col++));
			obj.setState(rs.getString(col++));
			obj.setStreet1(rs.getString(col++));
			obj.setStreet2(rs.getString(col++));
			obj.setZipCode(rs.getString(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
