/*
 * Maps WearerInvPrice objects to rows of WEARERINVPRICE, which are prices attached to a wearer
 * inventory and effective from a start date. The inherited PersistenceDelegate runs the
 * constructor's SQL, and create, store and loadInfo bind or read columns in those strings' exact
 * order. getActualPrice picks the price in force on a date, and loadAll returns the whole history.
 * Both query IDs first and then load each price through the inherited loadInfo. storeAll writes a
 * list of pending changes in list order after pointing each price at the given inventory.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.bl.garment.WearerInventory;
import java.sql.Date;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.WearerInvPrice;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of wearer inv price (table WEARERINVPRICE).
 */
@Repository
public final class PDWearerInvPrice extends PersistenceDelegate<WearerInvPrice> implements IPDWearerInvPrice {

	public PDWearerInvPrice() {
		// PRICE precedes WEARERINVENTORY_ID in this table, so binding and reading order in create,
		// store and loadInfo follows this layout; the key is last in STORE.
		CREATE = "insert into WEARERINVPRICE (WEARERINVPRICE_ID, PRICE, WEARERINVENTORY_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update WEARERINVPRICE set PRICE = ?, WEARERINVENTORY_ID = ?, STARTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEARERINVPRICE_ID = ?";
		LOAD = "select WEARERINVPRICE_ID, PRICE, WEARERINVENTORY_ID, STARTDATE, SYSTEMUSER_ID, TIMESTAMP from WEARERINVPRICE where WEARERINVPRICE_ID = ?";
		REMOVE = "delete from WEARERINVPRICE where WEARERINVPRICE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WearerInvPrice obj, long sysUserID) throws Exception {
		// The next key is drawn before the insert and returned to the caller.
		long id = getTableNextID(conn, "WEARERINVPRICE");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setDouble(col++, obj.getPrice());
		if (obj.getWearerInventory() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerInventory().getID());
		}
		stmt.setDate(col++, obj.getStartDate());
		stmt.setLong(col++, sysUserID);
		// The write time comes from the server clock, and SYSTEMUSER_ID is the caller's sysUserID
		// rather than the value on obj.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WearerInvPrice obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setDouble(col++, obj.getPrice());
		if (obj.getWearerInventory() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerInventory().getID());
		}
		stmt.setDate(col++, obj.getStartDate());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// Zero affected rows means no price has this ID, and this is raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WearerInvPrice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID that obj already carries.
			int col = 2;
			obj.setPrice(rs.getDouble(col++));
			long wearerInventoryID = rs.getLong(col++);
			// A NULL or 0 inventory ID both give no inventory; wasNull is read right after
			// getLong, which returns 0 for NULL.
			obj.setWearerInventory((rs.wasNull() || wearerInventoryID == 0) ? null : new WearerInventory(wearerInventoryID));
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
	public WearerInvPrice getActualPrice(Transaction trans, long parentID) throws ServerArchipelException {
		// Today's date, taken from the current time, is passed to the dated overload.
		return getActualPrice(trans, parentID, new Date(System.currentTimeMillis()));
	}

	/**
	 * The price in force at the date: the one with the latest start date not after it, or null.
	 */
	@Override
	public WearerInvPrice getActualPrice(Transaction trans, long parentID, Date date) throws ServerArchipelException {
		WearerInvPrice obj = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows not after the date come newest first, and only the first is used. With starts
			// on day 3 and day 8, asking for day 8 gives the day-8 price and asking for day 2
			// gives null.
			stmt = trans.getConnection().prepareStatement("select WEARERINVPRICE_ID from WEARERINVPRICE where WEARERINVENTORY_ID = ? and STARTDATE <= ? order by STARTDATE desc");
			stmt.setLong(1, parentID);
			stmt.setDate(2, date);
			rs = stmt.executeQuery();
			if (rs.next()) {
				obj = new WearerInvPrice(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Loading waits until the statement and cursor are closed.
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
			stmt = trans.getConnection().prepareStatement("select WEARERINVPRICE_ID from WEARERINVPRICE where WEARERINVENTORY_ID = ? order by STARTDATE");
			stmt.setLong(1, parentID);
			rs = stmt.executeQuery();
			// IDs are collected in start-date order, and then each price is loaded by its own
			// query.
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
			WearerInvPrice obj = new WearerInvPrice(id.longValue());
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
		// A null list writes nothing.
		if (prices == null) {
			return;
		}
		for (Object o : prices) {
			WearerInvPrice price = (WearerInvPrice) o;
			// Each price is attached to parentID before writing, overriding its previous
			// inventory.
			price.setWearerInventory(new WearerInventory(parentID));
			if (price.getDbFlag() == 'I') {
				create(trans, price);
			} else if (price.getDbFlag() == 'U') {
				store(trans, price);
			} else if (price.getDbFlag() == 'D') {
				// Removal goes by ID alone, and flags other than I, U and D are ignored.
				remove(trans, price.getID());
			}
		}
	}
}
