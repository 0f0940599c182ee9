/*
 * Maps POHeaderConfirmation objects to POHEADERCONFIRMATION. create, store and loadInfo share the
 * column order of the constructor's SQL, and bindFields binds the fields common to the insert and
 * the update. The purchase order link, PURCHASEORDERHEADER_ID, is in none of those statements.
 * createConfirmationForPO inserts the confirmation and then sets the link in a second update, and
 * getConfirmationForPOH finds confirmations through that column and returns the latest.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.bl.garment.PurchaseOrderHeader;
import java.sql.Date;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.POHeaderConfirmation;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of poheader confirmation (table POHEADERCONFIRMATION).
 */
@Repository
public final class PDPOHeaderConfirmation extends PersistenceDelegate<POHeaderConfirmation> implements IPDPOHeaderConfirmation {

	public PDPOHeaderConfirmation() {
		CREATE = "insert into POHEADERCONFIRMATION (POHEADERCONFIRMATION_ID, CONFIRMATIONTIMESTAMP, CONFIRMATIONUSER_ID, CONFIRMEDDELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)";
		STORE = "update POHEADERCONFIRMATION set CONFIRMATIONTIMESTAMP = ?, CONFIRMATIONUSER_ID = ?, CONFIRMEDDELIVERYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where POHEADERCONFIRMATION_ID = ?";
		LOAD = "select POHEADERCONFIRMATION_ID, CONFIRMATIONTIMESTAMP, CONFIRMATIONUSER_ID, CONFIRMEDDELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP from POHEADERCONFIRMATION where POHEADERCONFIRMATION_ID = ?";
		REMOVE = "delete from POHEADERCONFIRMATION where POHEADERCONFIRMATION_ID = ?";
	}

	/**
	 * Binds the confirmation moment and delivery date as dates, then the confirming user, the
	 * system user and the current time, starting at col. It returns the next position: starting at
	 * 2 it gives 7 for create, and starting at 1 it gives 6, the ID's place, for store.
	 */
	private int bindFields(PreparedStatement stmt, int col, POHeaderConfirmation obj, long sysUserID) throws SQLException {
		stmt.setDate(col++, obj.getConfirmationTimestamp());
		stmt.setLong(col++, obj.getConfirmationUserID());
		stmt.setDate(col++, obj.getConfirmedDeliveryDate());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, POHeaderConfirmation obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "POHEADERCONFIRMATION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, POHeaderConfirmation obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means there is no row with this ID.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, POHeaderConfirmation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID the object already has.
			int col = 2;
			obj.setConfirmationTimestamp(rs.getDate(col++));
			obj.setConfirmationUserID(rs.getLong(col++));
			obj.setConfirmedDeliveryDate(rs.getDate(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The confirmation of the purchase order, or null.
	 */
	@Override
	public POHeaderConfirmation getConfirmationForPOH(Transaction trans, long purchaseOrderHeaderID) throws ServerArchipelException {
		POHeaderConfirmation obj = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Ordering by CONFIRMATIONTIMESTAMP descending makes the first row the most recent
			// confirmation; earlier ones are ignored.
			stmt = trans.getConnection().prepareStatement("select POHEADERCONFIRMATION_ID from POHEADERCONFIRMATION where PURCHASEORDERHEADER_ID = ? order by CONFIRMATIONTIMESTAMP desc");
			stmt.setLong(1, purchaseOrderHeaderID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				obj = new POHeaderConfirmation(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The full load runs only after the lookup's statement is closed. The result is null when
		// the order has no confirmation.
		if (obj != null) {
			loadInfo(trans, obj);
		}
		return obj;
	}

	/**
	 * Records the confirmation of the purchase order by the session's user, now, with the
	 * order's confirmed date.
	 */
	@Override
	public void createConfirmationForPO(Transaction trans, PurchaseOrderHeader po) throws ServerArchipelException {
		// The user comes from the session's system user profile, and the delivery date from the
		// order's confirm date.
		POHeaderConfirmation pohc = new POHeaderConfirmation();
		pohc.setConfirmationTimestamp(new Date(System.currentTimeMillis()));
		pohc.setConfirmationUserID(getSession().getSysUserProfile().getID());
		pohc.setConfirmedDeliveryDate(po.getConfirmDate());
		// create goes through CREATE, which has no PURCHASEORDERHEADER_ID column. The new row is
		// therefore linked to the order by the update that follows, using the ID that create
		// returns.
		long id = create(trans, pohc);
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement("update POHEADERCONFIRMATION set PURCHASEORDERHEADER_ID = ? where POHEADERCONFIRMATION_ID = ?");
			stmt.setLong(1, po.getID());
			stmt.setLong(2, id);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
