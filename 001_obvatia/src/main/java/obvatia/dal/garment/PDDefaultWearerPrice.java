/*
 * Maps a default price per wearer function, valid from a start date, to and from a
 * DEFAULTWEARERPRICE row. The constructor sets the insert, update, select and delete texts.
 * create, store and loadInfo bind or read columns in exactly the order those texts list them, so a
 * column change must be made in both places. getActualPrice finds the ID of the price in force
 * with its own query, then fills the object through the inherited loadInfo.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WearerFunction;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.DefaultWearerPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

/**
 * Persistence of default wearer price (table DEFAULTWEARERPRICE).
 */
@Repository
public final class PDDefaultWearerPrice extends PersistenceDelegate<DefaultWearerPrice> implements IPDDefaultWearerPrice {

	public PDDefaultWearerPrice() {
		CREATE = "insert into DEFAULTWEARERPRICE (DEFAULTWEARERPRICE_ID, PRICE, STARTDATE, WEARERFUNCTION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update DEFAULTWEARERPRICE set PRICE = ?, STARTDATE = ?, WEARERFUNCTION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where DEFAULTWEARERPRICE_ID = ?";
		LOAD = "select DEFAULTWEARERPRICE_ID, PRICE, STARTDATE, WEARERFUNCTION_ID, SYSTEMUSER_ID, TIMESTAMP from DEFAULTWEARERPRICE where DEFAULTWEARERPRICE_ID = ?";
		REMOVE = "delete from DEFAULTWEARERPRICE where DEFAULTWEARERPRICE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, DefaultWearerPrice obj, long sysUserID) throws Exception {
		// The new ID is drawn before binding because it is both the first parameter and the value
		// this method returns.
		long id = getTableNextID(conn, "DEFAULTWEARERPRICE");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setDouble(col++, obj.getPrice());
		stmt.setDate(col++, obj.getStartDate());
		// A missing wearer function is written as SQL NULL instead of being dereferenced.
		if (obj.getWearerFunction() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerFunction().getID());
		}
		stmt.setLong(col++, sysUserID);
		// Every create and store stamps the row with the current clock time and the calling user,
		// whatever the object holds.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, DefaultWearerPrice obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setDouble(col++, obj.getPrice());
		stmt.setDate(col++, obj.getStartDate());
		if (obj.getWearerFunction() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerFunction().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The ID is bound last because it fills the where clause that follows the five set
		// columns.
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means no row has this ID, reported as an SQLException carrying
		// NO_DATA_FOUND as its vendor code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, DefaultWearerPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 is the ID the object already has.
			int col = 2;
			obj.setPrice(rs.getDouble(col++));
			obj.setStartDate(rs.getDate(col++));
			long wearerFunctionID = rs.getLong(col++);
			// Both SQL NULL and a stored 0 become no wearer function.
			obj.setWearerFunction((rs.wasNull() || wearerFunctionID == 0) ? null : new WearerFunction(wearerFunctionID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The price of the wearer function valid on the date: the one with the latest start date up
	 * to it; null when there is none.
	 */
	@Override
	public DefaultWearerPrice getActualPrice(Transaction trans, long wearerFunctionID, Date date) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long id = -1;
		try {
			// Example: with prices starting on day 1 and day 10 and a query date of day 5, only
			// the day 1 price qualifies; two prices with the same start date are decided by the
			// higher ID.
			stmt = trans.getConnection().prepareStatement("select DEFAULTWEARERPRICE_ID from DEFAULTWEARERPRICE where WEARERFUNCTION_ID = ? and STARTDATE <= ? "
					+ "order by STARTDATE desc, DEFAULTWEARERPRICE_ID desc");
			stmt.setLong(1, wearerFunctionID);
			stmt.setDate(2, date);
			rs = stmt.executeQuery();
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// id stays -1 when no price for the function starts on or before the date.
		if (id < 0) {
			return null;
		}
		DefaultWearerPrice price = new DefaultWearerPrice(id);
		loadInfo(trans, price);
		return price;
	}
}
