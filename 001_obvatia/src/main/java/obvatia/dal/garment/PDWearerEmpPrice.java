/*
 * Maps WearerEmpPrice objects to rows of WEAREREMPPRICE. Each price belongs to a wearer employment
 * and is valid from its start date. The inherited PersistenceDelegate runs the four SQL strings
 * set in the constructor, and create, store and loadInfo bind or read columns in exactly those
 * strings' order. getActualPrice and loadAll first collect matching IDs with their own query,
 * close it, and then fill each object through the inherited loadInfo. storeAll applies the pending
 * changes of a price list in list order, tying every entry to the given employment first.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.bl.garment.WearerEmployment;
import java.sql.Date;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.WearerEmpPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of wearer emp price (table WEAREREMPPRICE).
 */
@Repository
public final class PDWearerEmpPrice extends PersistenceDelegate<WearerEmpPrice> implements IPDWearerEmpPrice {

	public PDWearerEmpPrice() {
		// CREATE puts the key first, STORE takes it as its last placeholder, and LOAD returns it
		// as column 1, which is why loadInfo starts reading at column 2.
		CREATE = "insert into WEAREREMPPRICE (WEAREREMPPRICE_ID, WEAREREMPLOYMENT_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update WEAREREMPPRICE set WEAREREMPLOYMENT_ID = ?, PRICE = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEAREREMPPRICE_ID = ?";
		LOAD = "select WEAREREMPPRICE_ID, WEAREREMPLOYMENT_ID, PRICE, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from WEAREREMPPRICE where WEAREREMPPRICE_ID = ?";
		REMOVE = "delete from WEAREREMPPRICE where WEAREREMPPRICE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WearerEmpPrice obj, long sysUserID) throws Exception {
		// The key comes from getTableNextID before the insert and is returned, so the caller
		// learns the ID without reading the row back.
		long id = getTableNextID(conn, "WEAREREMPPRICE");
		int col = 1;
		stmt.setLong(col++, id);
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		stmt.setDouble(col++, obj.getPrice());
		stmt.setDate(col++, obj.getStartDate());
		stmt.setLong(col++, sysUserID);
		// The timestamp is the server clock at write time, not a value held by obj; the same holds
		// in store.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WearerEmpPrice obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		stmt.setDouble(col++, obj.getPrice());
		stmt.setDate(col++, obj.getStartDate());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means no row has this ID, and this is reported as NO_DATA_FOUND rather
		// than passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WearerEmpPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long wearerEmploymentID = rs.getLong(col++);
			// getLong gives 0 for SQL NULL, so wasNull must be asked right after it; an ID of 0 is
			// also read as no employment.
			obj.setWearerEmployment((rs.wasNull() || wearerEmploymentID == 0) ? null : new WearerEmployment(wearerEmploymentID));
			obj.setPrice(rs.getDouble(col++));
			obj.setStartDate(rs.getDate(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The price in force today.
	 */
	@Override
	public WearerEmpPrice getActualPrice(Transaction trans, long parentID) throws ServerArchipelException {
		// Delegates to the dated overload with the current time as a java.sql.Date.
		return getActualPrice(trans, parentID, new Date(System.currentTimeMillis()));
	}

	/**
	 * The price in force at the date: the one with the latest start date not after it, or null.
	 */
	@Override
	public WearerEmpPrice getActualPrice(Transaction trans, long parentID, Date date) throws ServerArchipelException {
		WearerEmpPrice obj = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Descending start date puts the newest row not after the date first, and only that
			// first row is read. With starts on day 1 and day 10, asking for day 5 gives the day-1
			// price, and asking for day 0 gives null.
			stmt = trans.getConnection().prepareStatement("select WEAREREMPPRICE_ID from WEAREREMPPRICE where WEAREREMPLOYMENT_ID = ? and STARTDATE <= ? order by STARTDATE desc");
			stmt.setLong(1, parentID);
			stmt.setDate(2, date);
			rs = stmt.executeQuery();
			if (rs.next()) {
				obj = new WearerEmpPrice(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The full row is read only after the cursor is closed, through the inherited Transaction
		// overload of loadInfo.
		if (obj != null) {
			loadInfo(trans, obj);
		}
		return obj;
	}

	/**
	 * Every price, by start date.
	 */
	@Override
	public ArrayList loadAll(Transaction trans, long parentID) throws ServerArchipelException {
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select WEAREREMPPRICE_ID from WEAREREMPPRICE where WEAREREMPLOYMENT_ID = ? order by STARTDATE");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			// IDs are gathered first and each is loaded afterwards, one LOAD per price, keeping
			// the order by start date.
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList result = new ArrayList(ids.size());
		for (Long id : ids) {
			WearerEmpPrice obj = new WearerEmpPrice(id.longValue());
			loadInfo(trans, obj);
			result.add(obj);
		}
		return result;
	}

	/**
	 * Writes the prices by their database flag: I creates, U updates, D removes.
	 */
	@Override
	public void storeAll(Transaction trans, long parentID, ArrayList prices) throws ServerArchipelException {
		if (prices == null) {
			return;
		}
		for (Object o : prices) {
			WearerEmpPrice price = (WearerEmpPrice) o;
			// Every price is pointed at parentID before writing, whatever employment it held
			// before.
			price.setWearerEmployment(new WearerEmployment(parentID));
			if (price.getDbFlag() == 'I') {
				create(trans, price);
			} else if (price.getDbFlag() == 'U') {
				store(trans, price);
			} else if (price.getDbFlag() == 'D') {
				remove(trans, price.getID());
			}
		}
	}
}
