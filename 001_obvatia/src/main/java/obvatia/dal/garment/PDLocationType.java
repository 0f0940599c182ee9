/*
 * Maps location types to and from LOCATIONTYPE and checks whether any stockroom location still
 * refers to a type. The constructor fills the inherited statements, and create, store and loadInfo
 * walk the same ten columns by position. A column change must therefore be made in the SQL strings
 * and all three methods together. Boolean properties are stored as Y or N text, while the purchase
 * requisition setting is kept as an integer.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.LocationType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of location type (table LOCATIONTYPE).
 */
@Repository
public final class PDLocationType extends PersistenceDelegate<LocationType> implements IPDLocationType {

	public PDLocationType() {
		CREATE = "insert into LOCATIONTYPE (LOCATIONTYPE_ID, CODE, PICKINGLOCATION, FACTORYDESCRIPTION, PRIORITY, USEFORPURCHREQCALCULATION, VALUECONTRIBUTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update LOCATIONTYPE set CODE = ?, PICKINGLOCATION = ?, FACTORYDESCRIPTION = ?, PRIORITY = ?, USEFORPURCHREQCALCULATION = ?, VALUECONTRIBUTION = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LOCATIONTYPE_ID = ?";
		LOAD = "select LOCATIONTYPE_ID, CODE, PICKINGLOCATION, FACTORYDESCRIPTION, PRIORITY, USEFORPURCHREQCALCULATION, VALUECONTRIBUTION, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from LOCATIONTYPE where LOCATIONTYPE_ID = ?";
		REMOVE = "delete from LOCATIONTYPE where LOCATIONTYPE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, LocationType obj, long sysUserID) throws Exception {
		// The new key comes from getTableNextID and is returned to the caller. The timestamp is
		// the server clock at insert time, not a value taken from obj.
		long id = getTableNextID(conn, "LOCATIONTYPE");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setString(col++, obj.getCode());
		// Picking location, value contribution and active all use Y or N. On reading, any other
		// value, including NULL, becomes false.
		stmt.setString(col++, obj.isPickingLocation() ? "Y" : "N");
		stmt.setString(col++, obj.getFactoryDescription());
		stmt.setInt(col++, obj.getPriority());
		stmt.setInt(col++, obj.getUseForPurchReqCalculation());
		stmt.setString(col++, obj.isValueContribution() ? "Y" : "N");
		stmt.setString(col++, obj.isActive() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, LocationType obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setString(col++, obj.getCode());
		stmt.setString(col++, obj.isPickingLocation() ? "Y" : "N");
		stmt.setString(col++, obj.getFactoryDescription());
		stmt.setInt(col++, obj.getPriority());
		stmt.setInt(col++, obj.getUseForPurchReqCalculation());
		stmt.setString(col++, obj.isValueContribution() ? "Y" : "N");
		stmt.setString(col++, obj.isActive() ? "Y" : "N");
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The ID binds the tenth placeholder, the where clause, after the nine set columns.
		stmt.setLong(col++, obj.getID());
		// No updated row means the ID is unknown, which is reported as an SQLException with
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, LocationType obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID that obj already holds, so reading starts at 2.
			int col = 2;
			obj.setCode(rs.getString(col++));
			obj.setPickingLocation("Y".equals(rs.getString(col++)));
			obj.setFactoryDescription(rs.getString(col++));
			obj.setPriority(rs.getInt(col++));
			obj.setUseForPurchReqCalculation(rs.getInt(col++));
			obj.setValueContribution("Y".equals(rs.getString(col++)));
			obj.setActive("Y".equals(rs.getString(col++)));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Whether a stock room location of the location type exists.
	 */
	@Override
	public Boolean existStockroomLocation(Transaction trans, long locationTypeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// The result starts as FALSE, so it is also FALSE when handle returns after a failed
		// query.
		Boolean result = Boolean.FALSE;
		try {
			// count(*) always returns one row, so the answer rests only on whether that count is
			// above zero.
			stmt = trans.getConnection().prepareStatement("select count(*) from STOCKROOMLOCATION where LOCATIONTYPE_ID = ?");
			stmt.setLong(1, locationTypeID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = Boolean.valueOf(rs.getLong(1) > 0);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
