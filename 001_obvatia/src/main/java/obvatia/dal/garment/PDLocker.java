/*
 * Maps lockers to and from the LOCKER table and answers questions about how lockers, delivery
 * points and wearer employments are linked. create, store and loadInfo bind the twelve columns by
 * position, turning missing wearer employment, delivery point and customer references into NULL
 * and back. The other methods each run one query on the transaction's connection and close the
 * statement and result set in finally. They report no match with -1, 0 or false.
 * getAllLockersForRA reads the IDs for each customer first, then loads each locker through the
 * inherited loadInfo(trans, obj).
 */
package obvatia.dal.garment;

import obvatia.bl.garment.WearerEmployment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.bl.customer.Customer;
import java.util.List;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.garment.Locker;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of locker (table LOCKER).
 */
@Repository
public final class PDLocker extends PersistenceDelegate<Locker> implements IPDLocker {

	public PDLocker() {
		CREATE = "insert into LOCKER (LOCKER_ID, BANK, CONNECTEDWEAREREMP_ID, DELIVERYPOINT_ID, DUMMYEXTERNALLOCKER_ID, KEYCOMBINATION, LOCKER, REMARK, CUSTOMER_ID, LOCKERSTATUS, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update LOCKER set BANK = ?, CONNECTEDWEAREREMP_ID = ?, DELIVERYPOINT_ID = ?, DUMMYEXTERNALLOCKER_ID = ?, KEYCOMBINATION = ?, LOCKER = ?, REMARK = ?, CUSTOMER_ID = ?, LOCKERSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LOCKER_ID = ?";
		LOAD = "select LOCKER_ID, BANK, CONNECTEDWEAREREMP_ID, DELIVERYPOINT_ID, DUMMYEXTERNALLOCKER_ID, KEYCOMBINATION, LOCKER, REMARK, CUSTOMER_ID, LOCKERSTATUS, SYSTEMUSER_ID, TIMESTAMP from LOCKER where LOCKER_ID = ?";
		REMOVE = "delete from LOCKER where LOCKER_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, Locker obj, long sysUserID) throws Exception {
		// The key comes from getTableNextID and is both bound as column 1 and returned.
		long id = getTableNextID(conn, "LOCKER");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setString(col++, obj.getBank());
		// Each optional reference is written as NULL when absent and as its ID otherwise, so the
		// placeholder count stays at twelve whichever references are set.
		if (obj.getConnectedWearerEmp() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getConnectedWearerEmp().getID());
		}
		if (obj.getDeliveryPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDeliveryPoint().getID());
		}
		// The dummy external locker ID has no NULL case and is always written as a number.
		stmt.setLong(col++, obj.getDummyExternalLockerID());
		stmt.setString(col++, obj.getKeyCombination());
		stmt.setString(col++, obj.getLocker());
		stmt.setString(col++, obj.getRemark());
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		stmt.setShort(col++, obj.getLockerStatus());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, Locker obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setString(col++, obj.getBank());
		if (obj.getConnectedWearerEmp() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getConnectedWearerEmp().getID());
		}
		if (obj.getDeliveryPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDeliveryPoint().getID());
		}
		stmt.setLong(col++, obj.getDummyExternalLockerID());
		stmt.setString(col++, obj.getKeyCombination());
		stmt.setString(col++, obj.getLocker());
		stmt.setString(col++, obj.getRemark());
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		stmt.setShort(col++, obj.getLockerStatus());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The ID is bound last because it fills the where clause after the eleven set columns.
		stmt.setLong(col++, obj.getID());
		// No updated row means the ID is unknown, which is reported as an SQLException with
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, Locker obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setBank(rs.getString(col++));
			long connectedWearerEmpID = rs.getLong(col++);
			// For the employment and the delivery point, both NULL and 0 mean no reference. For
			// the customer only NULL does, so a stored customer 0 yields new Customer(0).
			obj.setConnectedWearerEmp((rs.wasNull() || connectedWearerEmpID == 0) ? null : new WearerEmployment(connectedWearerEmpID));
			long deliveryPointID = rs.getLong(col++);
			obj.setDeliveryPoint((rs.wasNull() || deliveryPointID == 0) ? null : new DeliveryPoint(deliveryPointID));
			obj.setDummyExternalLockerID(rs.getLong(col++));
			obj.setKeyCombination(rs.getString(col++));
			obj.setLocker(rs.getString(col++));
			obj.setRemark(rs.getString(col++));
			long customerID = rs.getLong(col++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setLockerStatus(rs.getShort(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The delivery point of the customer where the lockers of the bank are, or -1.
	 */
	@Override
	public long getBankDeliveryPoint(Transaction trans, String bank, long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		try {
			// min picks one delivery point when the bank's lockers for this customer span several.
			// An aggregate without group by always returns a single row, holding NULL when nothing
			// matched.
			stmt = trans.getConnection().prepareStatement("select min(l.DELIVERYPOINT_ID) from LOCKER l, DELIVERYPOINT dp where l.DELIVERYPOINT_ID = dp.DELIVERYPOINT_ID and l.BANK = ? and dp.CUSTOMER_ID = ?");
			stmt.setString(1, bank);
			stmt.setLong(2, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
				// NULL from min means no locker matched, and it becomes -1 so callers can test for
				// it.
				if (rs.wasNull()) {
					result = -1;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The locker used by an employment of the wearer, or -1.
	 */
	@Override
	public long getLockerToReleaseForWearer(Transaction trans, long wearerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		try {
			// Only employments that hold a locker count, and the lowest locker ID is chosen when
			// the wearer's employments hold several.
			stmt = trans.getConnection().prepareStatement("select min(LOCKER_ID) from WEAREREMPLOYMENT where WEARER_ID = ? and LOCKER_ID is not null");
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
				if (rs.wasNull()) {
					result = -1;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * How many employments use the locker.
	 */
	@Override
	public int getNoOfConnectedEmployments(Transaction trans, long lockerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			// Every employment row with this locker is counted, so two employments of one wearer
			// count as two.
			stmt = trans.getConnection().prepareStatement("select count(*) from WEAREREMPLOYMENT where LOCKER_ID = ?");
			stmt.setLong(1, lockerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Takes the locker away from the wearer's employments at the delivery point.
	 */
	@Override
	public void releaseLockerOnWearerEmployment(Transaction trans, long wearerID, long deliveryPointID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// All of the wearer's employments at the delivery point are cleared, whether or not
			// they held a locker. The LOCKER row itself is not touched.
			stmt = trans.getConnection().prepareStatement("update WEAREREMPLOYMENT set LOCKER_ID = null where WEARER_ID = ? and DELIVERYPOINT_ID = ?");
			stmt.setLong(1, wearerID);
			stmt.setLong(2, deliveryPointID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * The lockers at the delivery points of the customers.
	 */
	@Override
	public ArrayList getAllLockersForRA(Transaction trans, List<Customer> customers) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		// A null list throws at the loop, and an empty list gives an empty result. Lockers come
		// out grouped by customer in the list's order, then by bank and locker within each
		// customer.
		for (Customer customer : customers) {
			ArrayList ids = new ArrayList();
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try {
				// Lockers without a delivery point cannot join and are left out.
				stmt = trans.getConnection().prepareStatement("select l.LOCKER_ID from LOCKER l, DELIVERYPOINT dp where l.DELIVERYPOINT_ID = dp.DELIVERYPOINT_ID and dp.CUSTOMER_ID = ? order by l.BANK, l.LOCKER");
				stmt.setLong(1, customer.getID());
				rs = stmt.executeQuery();
				while (rs.next()) {
					ids.add(Long.valueOf(rs.getLong(1)));
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex);
			} finally {
				DbUtils.close(rs, stmt);
			}
			// Loading happens after the ID query is closed, so the per-locker loads never run
			// while that result set is open.
			for (Object id : ids) {
				Locker locker = new Locker(((Long) id).longValue());
				loadInfo(trans, locker);
				result.add(locker);
			}
		}
		return result;
	}

	/**
	 * The ID of the locker with the bank and number at the delivery point, or -1.
	 */
	@Override
	public long getLockerID(Transaction trans, String bank, String locker, long deliveryPointID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		try {
			// Bank and locker are matched as exact text. If several rows match, the first one
			// returned is used.
			stmt = trans.getConnection().prepareStatement("select LOCKER_ID from LOCKER where BANK = ? and LOCKER = ? and DELIVERYPOINT_ID = ?");
			stmt.setString(1, bank);
			stmt.setString(2, locker);
			stmt.setLong(3, deliveryPointID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The employment that uses the locker, or -1.
	 */
	@Override
	public long getConnectedWearerEmploymentID(Transaction trans, long lockerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		try {
			// min picks the lowest employment ID when several employments share the locker. NULL,
			// meaning none, becomes -1.
			stmt = trans.getConnection().prepareStatement("select min(WEAREREMPLOYMENT_ID) from WEAREREMPLOYMENT where LOCKER_ID = ?");
			stmt.setLong(1, lockerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
				if (rs.wasNull()) {
					result = -1;
				}
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Whether a locker of the customer is used by more than one wearer.
	 */
	@Override
	public boolean areMultipleWearersOnSameBankLocker(Transaction trans, long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// The inner query keeps the customer's lockers that are used by more than one distinct
			// wearer, and the count of those lockers decides the answer. Locker 3 used by wearers
			// 10 and 11 counts once and gives true. One wearer with two employments on locker 3
			// does not count.
			stmt = trans.getConnection().prepareStatement("select count(*) from (select we.LOCKER_ID from WEAREREMPLOYMENT we, WEARER w where we.WEARER_ID = w.WEARER_ID and w.CUSTOMER_ID = ? "
					+ "and we.LOCKER_ID is not null group by we.LOCKER_ID having count(distinct we.WEARER_ID) > 1)");
			stmt.setLong(1, customerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1) > 0;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
