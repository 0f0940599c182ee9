/*
 * Maps a pack's sterilization record in UNIQUEORPACKSTERILE, keyed by the unique item ID rather
 * than by a generated ID, and moves the packs of a sterilization run to a new status. create and
 * store share bind for run, cart, sterilization time and employee, writing unset references as
 * null. loadInfo reads these back, together with the stay taken from a left join on UNIQUEITEM.
 * updateStatusPacks finds its packs through the STERILIZATIONRUN_ID that these writes store.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Stay;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.ors.UniqueORPackSterile;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The sterilization of an OR pack (UNIQUEORPACKSTERILE, under the ID of the pack's unique item):
 * its run, cart, time and employee; the stay is the one of the unique item.
 */
@Repository
public class PDUniqueORPackSterile extends PersistenceDelegate<UniqueORPackSterile> implements IPDUniqueORPackSterile {

	public PDUniqueORPackSterile() {
		CREATE = "insert into UNIQUEORPACKSTERILE (UNIQUEITEM_ID, STERILIZATIONRUN_ID, CART_ID, STERILIZATIONTIMESTAMP, STERILIZATIONEMPLOYEE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		LOAD = "select UOPS.STERILIZATIONRUN_ID, UOPS.CART_ID, UOPS.STERILIZATIONTIMESTAMP, UOPS.STERILIZATIONEMPLOYEE_ID, UI.STAY_ID, UOPS.SYSTEMUSER_ID, UOPS.TIMESTAMP "
				+ " from UNIQUEORPACKSTERILE UOPS left outer join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UOPS.UNIQUEITEM_ID where UOPS.UNIQUEITEM_ID = ? ";
		STORE = "update UNIQUEORPACKSTERILE set STERILIZATIONRUN_ID = ?, CART_ID = ?, STERILIZATIONTIMESTAMP = ?, STERILIZATIONEMPLOYEE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ? ";
		REMOVE = "delete from UNIQUEORPACKSTERILE where UNIQUEITEM_ID = ? ";
		TABLENAME = "UNIQUEORPACKSTERILE";
		// LOAD, STORE and REMOVE all select by UNIQUEITEM_ID, so a record's ID is the ID of its
		// unique item.
		TABLENAME_ID = "UNIQUEITEM_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, UniqueORPackSterile obj, long sysUserID) throws Exception {
		int idx = 1;
		// No ID is generated: the unique item's ID is the key, falling back to obj's own ID when
		// no unique item is set. That value becomes obj's ID after the insert.
		long id = obj.getUniqueItem() != null ? obj.getUniqueItem().getID() : obj.getID();
		stmt.setLong(idx++, id);
		// bind fills placeholders 2 to 5, which leaves 6 for the user and 7 for the time.
		idx = bind(stmt, idx, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, UniqueORPackSterile obj, long sysUserID) throws Exception {
		// In STORE bind fills placeholders 1 to 4, then the user goes to 5, the time to 6 and the
		// WHERE key to 7.
		int idx = bind(stmt, 1, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private int bind(PreparedStatement stmt, int idx, UniqueORPackSterile obj) throws SQLException {
		setID(stmt, idx++, obj.getSterilizationRun());
		setID(stmt, idx++, obj.getCart());
		stmt.setTimestamp(idx++, obj.getSterilizationTimestamp());
		// The employee is bound only when getSterilizationEmployee returns a PersistentObject; any
		// other value, or null, is stored as a null employee.
		setID(stmt, idx++, obj.getSterilizationEmployee() instanceof PersistentObject ? (PersistentObject) obj.getSterilizationEmployee() : null);
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, UniqueORPackSterile obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			// Each nullable ID is read and then checked with wasNull, so a null column gives a
			// null reference rather than ID 0. STAY_ID is also null when no UNIQUEITEM row
			// matches, because of the left outer join.
			long id = rs.getLong(idx++);
			obj.setSterilizationRun(rs.wasNull() ? null : new SterilizationRun(id));
			id = rs.getLong(idx++);
			obj.setCart(rs.wasNull() ? null : new Cart(id));
			obj.setSterilizationTimestamp(rs.getTimestamp(idx++));
			id = rs.getLong(idx++);
			obj.setSterilizationEmployee(rs.wasNull() ? null : new Employee(id));
			id = rs.getLong(idx++);
			obj.setStay(rs.wasNull() ? null : new Stay(id));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			obj.setUniqueItem(new UniqueORPackSterile(obj.getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The packs of the sterilization run get the status of sterilized packs (OR 40). */
	public void updateStatusPacks(Transaction trans, long sterilizationRunID) throws ServerArchipelException {
		// The status ID is looked up through AppServer on every call, using the locale of the
		// current session.
		long statusID = AppServer.getInstance().getStatusID("OR", "40", getSession().getLocale());
		PreparedStatement stmt = null;
		try {
			// PREVSTATUS_ID takes the old STATUS_ID in the same statement, because SQL evaluates
			// every right-hand side on the row as it was before the update. Every unique item with
			// a record for the run is changed, including one already at this status, which then
			// gets that status as its previous status too.
			stmt = trans.getConnection().prepareStatement("update UNIQUEITEM set PREVSTATUS_ID = STATUS_ID, STATUS_ID = ?, STATUSCHANGEDATE = ? "
					+ " where UNIQUEITEM_ID in (select UNIQUEITEM_ID from UNIQUEORPACKSTERILE where STERILIZATIONRUN_ID = ?)");
			stmt.setLong(1, statusID);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, sterilizationRunID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** True when the unique item has a sterilization record. */
	public boolean existUniqueORPackSterileForUniqueItem(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select 1 from UNIQUEORPACKSTERILE where UNIQUEITEM_ID = ? ");
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			// Only the first row matters: any record at all gives true.
			return rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only if the handler returns after an SQLException.
		return false;
	}
}
