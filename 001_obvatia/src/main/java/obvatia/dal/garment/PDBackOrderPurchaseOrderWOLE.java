/*
 * Maps each link between a back order execution of a work order line emblem and a purchase order
 * line detail to one row of BACKORDERPURCHASEORDERWOLE. The constructor fills the inherited
 * CREATE, STORE, LOAD and REMOVE statements. The statements handed to create, store and loadInfo
 * must be prepared from CREATE, STORE and LOAD respectively, because their parameter positions
 * follow those strings. The private exists query joins a link up through its execution, back
 * order, line detail, line and header, so the two public checks can ask whether an emblem line
 * reaches a purchase order in, or not in, the waiting-for-approval status.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.bl.session.AppServer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.BackOrderPurchaseOrderWOLE;
import obvatia.bl.garment.BackOrderExecutionWOLE;
import obvatia.bl.garment.PurchaseOrderLineDetail;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of back order purchase order wole (table BACKORDERPURCHASEORDERWOLE).
 */
@Repository
public final class PDBackOrderPurchaseOrderWOLE extends PersistenceDelegate<BackOrderPurchaseOrderWOLE> implements IPDBackOrderPurchaseOrderWOLE {

	/**
	 * The column lists of these four strings fix the parameter positions that bindFields, create,
	 * store and loadInfo rely on, so a column added here must be bound there in the same order.
	 */
	public PDBackOrderPurchaseOrderWOLE() {
		CREATE = "insert into BACKORDERPURCHASEORDERWOLE (BACKORDERPURCHASEORDERWOLE_ID, BACKORDEREXECUTIONWOLE_ID, PURCHASEORDERLINEDETAIL_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)";
		STORE = "update BACKORDERPURCHASEORDERWOLE set BACKORDEREXECUTIONWOLE_ID = ?, PURCHASEORDERLINEDETAIL_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BACKORDERPURCHASEORDERWOLE_ID = ?";
		LOAD = "select BACKORDERPURCHASEORDERWOLE_ID, BACKORDEREXECUTIONWOLE_ID, PURCHASEORDERLINEDETAIL_ID, SYSTEMUSER_ID, TIMESTAMP from BACKORDERPURCHASEORDERWOLE where BACKORDERPURCHASEORDERWOLE_ID = ?";
		REMOVE = "delete from BACKORDERPURCHASEORDERWOLE where BACKORDERPURCHASEORDERWOLE_ID = ?";
	}

	/**
	 * Binds the four non-key columns in one order shared by INSERT (positions 2 to 5) and UPDATE
	 * (positions 1 to 4), and returns the next free position; starting at 1 it returns 5, which
	 * store uses for the WHERE key. A null reference is written as a NUMERIC NULL. The timestamp
	 * is always the current server time, never the one held by obj.
	 */
	private int bindFields(PreparedStatement stmt, int col, BackOrderPurchaseOrderWOLE obj, long sysUserID) throws SQLException {
		if (obj.getBackOrderExecutionWOLE() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getBackOrderExecutionWOLE().getID());
		}
		if (obj.getPurchaseOrderLineDetail() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPurchaseOrderLineDetail().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, BackOrderPurchaseOrderWOLE obj, long sysUserID) throws Exception {
		// The key is only returned to the caller; this method does not set it on obj.
		long id = getTableNextID(conn, "BACKORDERPURCHASEORDERWOLE");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, BackOrderPurchaseOrderWOLE obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means no row has obj's ID, which is reported as a NO_DATA_FOUND
		// SQLException rather than passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, BackOrderPurchaseOrderWOLE obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 is the key, which obj already holds.
			int col = 2;
			long backOrderExecutionWOLEID = rs.getLong(col++);
			// wasNull is checked after getLong because a NULL column reads as 0; a referenced
			// object is built holding only its ID.
			obj.setBackOrderExecutionWOLE(rs.wasNull() ? null : new BackOrderExecutionWOLE(backOrderExecutionWOLEID));
			long purchaseOrderLineDetailID = rs.getLong(col++);
			obj.setPurchaseOrderLineDetail(rs.wasNull() ? null : new PurchaseOrderLineDetail(purchaseOrderLineDetailID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	private boolean exists(Transaction trans, long workorderLineEmblemID, boolean notApproved) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// notApproved picks "=" or "<>" against the status bound below, so passing false
			// counts a header in any status other than that one.
			stmt = trans.getConnection().prepareStatement("SELECT BOP.BACKORDERPURCHASEORDERWOLE_ID FROM BACKORDERPURCHASEORDERWOLE BOP, BACKORDEREXECUTIONWOLE BOE, BACKORDERWOLE BOL, "
					+ "PURCHASEORDERLINEDETAIL POLD, PURCHASEORDERLINE POL, PURCHASEORDERHEADER POH WHERE BOP.BACKORDEREXECUTIONWOLE_ID = BOE.BACKORDEREXECUTIONWOLE_ID "
					+ "AND BOE.BACKORDERWOLE_ID = BOL.BACKORDERWOLE_ID AND BOP.PURCHASEORDERLINEDETAIL_ID = POLD.PURCHASEORDERLINEDETAIL_ID "
					+ "AND POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID AND POL.PURCHASEORDERHEADER_ID = POH.PURCHASEORDERHEADER_ID "
					+ "AND POH.STATUS_ID " + (notApproved ? "=" : "<>") + " ? AND BOL.WORKORDERLINEEMBLEM_ID = ?");
			// status 05: waiting for approval
			stmt.setLong(1, AppServer.getInstance().getStatusID("PO", "05", getSession().getLocale()));
			stmt.setLong(2, workorderLineEmblemID);
			rs = stmt.executeQuery();
			// Only whether at least one row exists matters, so just the first row is fetched.
			result = rs.next();
		} catch (Exception ex) {
			// Any failure goes to the shared handler; if it returns, result keeps its false
			// default.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Whether a back order of the emblem line is on an approved purchase order.
	 */
	@Override
	public boolean existsBackOrderPurchaseOrderWOLEForWOLE(Transaction trans, long workorderLineEmblemID) throws ServerArchipelException {
		return exists(trans, workorderLineEmblemID, false);
	}

	/**
	 * Whether a back order of the emblem line is on a purchase order waiting for approval.
	 */
	@Override
	public boolean existsBackOrderPurchaseOrderWOLEForWOLEForNotApprovedPO(Transaction trans, long workorderLineEmblemID) throws ServerArchipelException {
		return exists(trans, workorderLineEmblemID, true);
	}
}
