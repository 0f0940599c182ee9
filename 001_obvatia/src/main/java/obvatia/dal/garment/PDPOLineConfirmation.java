/*
 * Maps POLineConfirmation objects to POLINECONFIRMATION and answers questions about the
 * confirmations of a whole purchase order. create, store and loadInfo bind or read the columns in
 * the order of the constructor's SQL, with the purchase order line as a nullable ID. The queries
 * share the CONFIRMATIONS fragment, which joins each confirmation to its line and filters by the
 * line's order, so the order ID is always placeholder 1. selectTimestamp and selectUser serve the
 * first and last date and user methods. storeAll routes each confirmation in a list to create,
 * store or remove.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.List;
import java.sql.Date;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.DTOPOLineConfimation;
import obvatia.bl.garment.POLineConfirmation;
import obvatia.bl.garment.PurchaseOrderLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of poline confirmation (table POLINECONFIRMATION).
 */
@Repository
public final class PDPOLineConfirmation extends PersistenceDelegate<POLineConfirmation> implements IPDPOLineConfirmation {

	public PDPOLineConfirmation() {
		CREATE = "insert into POLINECONFIRMATION (POLINECONFIRMATION_ID, QUANTITYCONFIRMED, CONFIRMATIONTIMESTAMP, CONFIRMATIONUSER_ID, CONFIRMEDDELIVERYDATE, ORIGIN, PURCHASEORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update POLINECONFIRMATION set QUANTITYCONFIRMED = ?, CONFIRMATIONTIMESTAMP = ?, CONFIRMATIONUSER_ID = ?, CONFIRMEDDELIVERYDATE = ?, ORIGIN = ?, PURCHASEORDERLINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where POLINECONFIRMATION_ID = ?";
		LOAD = "select POLINECONFIRMATION_ID, QUANTITYCONFIRMED, CONFIRMATIONTIMESTAMP, CONFIRMATIONUSER_ID, CONFIRMEDDELIVERYDATE, ORIGIN, PURCHASEORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP from POLINECONFIRMATION where POLINECONFIRMATION_ID = ?";
		REMOVE = "delete from POLINECONFIRMATION where POLINECONFIRMATION_ID = ?";
	}

	/**
	 * Binds the new ID and the fields in the CREATE column order. A confirmation without a line
	 * writes a NULL PURCHASEORDERLINE_ID.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, POLineConfirmation obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "POLINECONFIRMATION");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setInt(col++, obj.getQuantityConfirmed());
		stmt.setDate(col++, obj.getConfirmationTimestamp());
		stmt.setLong(col++, obj.getConfirmationUserID());
		stmt.setDate(col++, obj.getConfirmedDeliveryDate());
		stmt.setInt(col++, obj.getOrigin());
		if (obj.getPurchaseOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPurchaseOrderLine().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, POLineConfirmation obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setInt(col++, obj.getQuantityConfirmed());
		stmt.setDate(col++, obj.getConfirmationTimestamp());
		stmt.setLong(col++, obj.getConfirmationUserID());
		stmt.setDate(col++, obj.getConfirmedDeliveryDate());
		stmt.setInt(col++, obj.getOrigin());
		if (obj.getPurchaseOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPurchaseOrderLine().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means no row has the object's ID, and this is reported as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, POLineConfirmation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID already on the object.
			int col = 2;
			obj.setQuantityConfirmed(rs.getInt(col++));
			obj.setConfirmationTimestamp(rs.getDate(col++));
			obj.setConfirmationUserID(rs.getLong(col++));
			obj.setConfirmedDeliveryDate(rs.getDate(col++));
			obj.setOrigin(rs.getInt(col++));
			long purchaseOrderLineID = rs.getLong(col++);
			obj.setPurchaseOrderLine(rs.wasNull() ? null : new PurchaseOrderLine(purchaseOrderLineID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The fragment ends with the order ID placeholder, so that ID is parameter 1 in every query
	 * built from it. Any condition appended after it starts at parameter 2.
	 */
	private static final String CONFIRMATIONS = "from POLINECONFIRMATION POLC, PURCHASEORDERLINE POL where POLC.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID "
			+ "and POL.PURCHASEORDERHEADER_ID = ?";

	/**
	 * Records the confirmation of the quantity confirmed of the line for its confirmed date.
	 */
	@Override
	public void createConfirmationForPOL(Transaction trans, PurchaseOrderLine pol) throws ServerArchipelException {
		// Copies the line's confirmed quantity and date as they are at this moment. The confirming
		// user is the transaction's system user.
		POLineConfirmation polc = new POLineConfirmation();
		polc.setPurchaseOrderLine(pol);
		polc.setQuantityConfirmed(pol.getQuantityConfirmed());
		polc.setConfirmedDeliveryDate(pol.getConfirmedDate());
		polc.setConfirmationTimestamp(new Date(System.currentTimeMillis()));
		polc.setConfirmationUserID(trans.getSysUserID());
		create(trans, polc);
	}

	/**
	 * Runs an aggregate query whose only parameter is the order ID. min and max return one row
	 * even without matches, holding NULL, so the result is null when the order has no
	 * confirmation.
	 */
	private Timestamp selectTimestamp(Transaction trans, String sql, long purchaseOrderID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Timestamp result = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, purchaseOrderID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getTimestamp(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Without a timestamp there is nothing to match, and -1 comes back at once. -1 also means that
	 * no confirmation of the order has exactly that timestamp. When several lines were confirmed
	 * at the same moment, the first row's user is taken.
	 */
	private long selectUser(Transaction trans, long purchaseOrderID, Timestamp transactionTimestamp) throws ServerArchipelException {
		if (transactionTimestamp == null) {
			return -1;
		}
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		try {
			stmt = trans.getConnection().prepareStatement("select POLC.CONFIRMATIONUSER_ID " + CONFIRMATIONS + " and POLC.CONFIRMATIONTIMESTAMP = ?");
			stmt.setLong(1, purchaseOrderID);
			stmt.setTimestamp(2, transactionTimestamp);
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
	 * When a line of the order was first confirmed.
	 */
	@Override
	public Timestamp getFirstConfirmationDate(Transaction trans, long purchaseOrderID) throws ServerArchipelException {
		return selectTimestamp(trans, "select min(POLC.CONFIRMATIONTIMESTAMP) " + CONFIRMATIONS, purchaseOrderID);
	}

	/**
	 * When a line of the order was last confirmed.
	 */
	@Override
	public Timestamp getLastConfirmationDate(Transaction trans, long purchaseOrderID) throws ServerArchipelException {
		return selectTimestamp(trans, "select max(POLC.CONFIRMATIONTIMESTAMP) " + CONFIRMATIONS, purchaseOrderID);
	}

	/**
	 * The system user who confirmed at the moment given (the first confirmation).
	 */
	@Override
	public long getFirstConfirmationSystemUser(Transaction trans, long purchaseOrderID, Timestamp transactionTimestamp) throws ServerArchipelException {
		// This is the same lookup as getLastConfirmationSystemUser. Which confirmation is meant
		// depends only on the timestamp passed, such as the result of getFirstConfirmationDate.
		return selectUser(trans, purchaseOrderID, transactionTimestamp);
	}

	/**
	 * The system user who confirmed at the moment given (the last confirmation).
	 */
	@Override
	public long getLastConfirmationSystemUser(Transaction trans, long purchaseOrderID, Timestamp transactionTimestamp) throws ServerArchipelException {
		// Gives the last confirmation's user when passed the result of getLastConfirmationDate.
		return selectUser(trans, purchaseOrderID, transactionTimestamp);
	}

	/**
	 * The confirmations that the criteria select.
	 */
	@Override
	public List getPOLineConfimationsCollectionForPO(Transaction trans, SelectionCriteria conditions) throws ServerArchipelException {
		// conditions PURCHASEORDERHEADER (the order) and, for one line, PURCHASEORDERLINE
		SelectionCriteria.ConditionObject header = conditions.getConditionForField("PURCHASEORDERHEADER");
		SelectionCriteria.ConditionObject line = conditions.getConditionForField("PURCHASEORDERLINE");
		ArrayList<DTOPOLineConfimation> result = new ArrayList<DTOPOLineConfimation>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The line condition adds a second placeholder only when it is present. Ordering by
			// timestamp and then by ID keeps confirmations made at the same moment in a fixed
			// order.
			stmt = trans.getConnection().prepareStatement("select POLC.POLINECONFIRMATION_ID, POLC.CONFIRMATIONTIMESTAMP, POLC.CONFIRMEDDELIVERYDATE, POLC.QUANTITYCONFIRMED "
					+ CONFIRMATIONS + (line != null ? " and POLC.PURCHASEORDERLINE_ID = ?" : "") + " order by POLC.CONFIRMATIONTIMESTAMP, POLC.POLINECONFIRMATION_ID");
			// Both condition values are read as Number; without a header condition, -1 is bound as
			// the order ID.
			stmt.setLong(1, header != null ? ((Number) header.value).longValue() : -1);
			if (line != null) {
				stmt.setLong(2, ((Number) line.value).longValue());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				DTOPOLineConfimation dto = new DTOPOLineConfimation();
				dto.setPoLineConfirmationID(rs.getLong(1));
				Timestamp confirmed = rs.getTimestamp(2);
				// The confirmation moment is handed on as a java.sql.Date built from the
				// timestamp's milliseconds; a NULL stays null.
				dto.setConfirmationDate(confirmed == null ? null : new Date(confirmed.getTime()));
				dto.setConfirmedDeliveryDate(rs.getDate(3));
				dto.setQuantityConfirmed(rs.getInt(4));
				result.add(dto);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs);
			DbUtils.close(stmt);
		}
		return result;
	}

	/**
	 * The latest delivery date confirmed for a line of the order; null when none is confirmed.
	 */
	@Override
	public Date getPurchaseOrderLineConfirmationMaxDateForPO(Transaction trans, long poID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Date result = null;
		try {
			// max over the join returns a single row, which is NULL when no line of the order has
			// a confirmation.
			stmt = trans.getConnection().prepareStatement("select max(POLC.CONFIRMEDDELIVERYDATE) " + CONFIRMATIONS);
			stmt.setLong(1, poID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getDate(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Writes the confirmations of the order: new ones are created, changed ones stored, the
	 * ones marked for deletion removed.
	 */
	@Override
	public void storeAll(Transaction trans, long purchaseOrderID, ArrayList<POLineConfirmation> confirmations) throws ServerArchipelException {
		// A null list writes nothing.
		if (confirmations == null) {
			return;
		}
		for (POLineConfirmation polc : confirmations) {
			// Rows flagged D are removed only if they were saved, that is, if their ID is above 0;
			// an unsaved row flagged D is simply skipped. For all other rows, a positive ID means
			// update and anything else means insert.
			if (polc.getDbFlag() == 'D') {
				if (polc.getID() > 0) {
					remove(trans, polc.getID());
				}
			} else if (polc.getID() > 0) {
				store(trans, polc);
			} else {
				create(trans, polc);
			}
		}
	}
}
