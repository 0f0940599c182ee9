/*
 * Persists the special charges of a client delivery note in CLIENTDELIVERYNOTESPECCHARGE, as
 * children keyed to the note through getParentID. The constructor builds the CRUD statements from
 * FIELDS. bind writes and read reads the columns in that order, read starting at column 1 for LOAD
 * and at 2 when the key comes first. The extra methods find a charge by note and special charge,
 * load or delete a note's charges, and write the invoice line and price back after invoicing.
 * setID gives every optional reference one rule: an ID above 0 is stored, anything else is NULL.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteSpecCharge;
import obvatia.bl.pwb.ClientInvoiceCategoryCharge;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The special charges on a client delivery note (CLIENTDELIVERYNOTESPECCHARGE), one per charge of
 * the client invoice category: quantity, price, cost center and the invoice line that invoiced it.
 */
@Repository
public class PDClientDeliveryNoteSpecCharge extends PDPOChild<ClientDeliveryNoteSpecCharge> implements IPDClientDeliveryNoteSpecCharge {

	/**
	 * Shared column order for bind, read and the generated SQL. A change here must be matched in
	 * both, and in the placeholder count.
	 */
	private static final String FIELDS = "CLIENTDELIVERINOTE_ID, CLIENTINVOICECATEGORYCHARGE_ID, QUANTITY, PRICE, PRICEONDELNOTE, COSTCENTER_ID, INVOICELINE_ID";

	public PDClientDeliveryNoteSpecCharge() {
		// The 10 placeholders are the key, the seven FIELDS, the user and the timestamp.
		CREATE = "insert into CLIENTDELIVERYNOTESPECCHARGE (CLIENTDELIVERYNOTESPECCHARGE_ID, " + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(10) + ")";
		LOAD = "select " + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTESPECCHARGE where CLIENTDELIVERYNOTESPECCHARGE_ID = ? ";
		// Yields placeholders 1–7 for the fields, 8 for the user, 9 for the timestamp and 10 for
		// the key, as store binds them.
		STORE = "update CLIENTDELIVERYNOTESPECCHARGE set " + FIELDS.replace(",", " = ?,") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTESPECCHARGE_ID = ? ";
		REMOVE = "delete from CLIENTDELIVERYNOTESPECCHARGE where CLIENTDELIVERYNOTESPECCHARGE_ID = ? ";
		// Deletes all charges of one note.
		REMOVE_ALL = "delete from CLIENTDELIVERYNOTESPECCHARGE where CLIENTDELIVERINOTE_ID = ? ";
		TABLENAME = "CLIENTDELIVERYNOTESPECCHARGE";
		TABLENAME_ID = "CLIENTDELIVERYNOTESPECCHARGE_ID";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		ClientDeliveryNote cdn = ((ClientDeliveryNoteSpecCharge) po).getClientDeliveryNote();
		// A charge without a note gives -1, and that is bound as CLIENTDELIVERINOTE_ID.
		return cdn != null ? cdn.getID() : -1;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "Special charge " + po.getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, ClientDeliveryNoteSpecCharge po, long sysUserID) throws Exception {
		// The key is drawn before the insert and set on the object only after execute succeeds.
		long id = getTableNextID(stmt.getConnection(), "CLIENTDELIVERYNOTESPECCHARGE");
		stmt.setLong(1, id);
		// Fields start at placeholder 2. bind returns 9 for the user and 10 for the timestamp.
		int idx = bind(stmt, 2, parentID, po);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		po.setID(id);
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, ClientDeliveryNoteSpecCharge po, long sysUserID) throws Exception {
		int idx = bind(stmt, 1, parentID, po);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, po.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private int bind(PreparedStatement stmt, int idx, long parentID, ClientDeliveryNoteSpecCharge po) throws SQLException {
		stmt.setLong(idx++, parentID);
		// A special charge, cost center or invoice line that is null or has no positive ID is
		// written as NULL.
		setID(stmt, idx++, po.getSpecialCharge());
		stmt.setInt(idx++, po.getQuantity());
		stmt.setDouble(idx++, po.getPrice());
		// The price on the note is optional. A null Double is stored as NULL, while PRICE itself
		// is always written.
		if (po.getPriceOnDelNote() != null)
			stmt.setDouble(idx++, po.getPriceOnDelNote().doubleValue());
		else
			stmt.setNull(idx++, Types.NUMERIC);
		setID(stmt, idx++, po.getCostCenter());
		setID(stmt, idx++, po.getInvoiceLine());
		return idx;
	}

	/**
	 * An ID of 0 or below is treated as not stored and written as NULL.
	 */
	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, ClientDeliveryNoteSpecCharge obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// LOAD does not select the key, so the columns start at 1.
			read(rs, 1, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	private static void read(ResultSet rs, int idx, ClientDeliveryNoteSpecCharge obj) throws SQLException {
		// The note is always set from the column, without the NULL check the references below get.
		obj.setClientDeliveryNote(new ClientDeliveryNote(rs.getLong(idx++)));
		long id = rs.getLong(idx++);
		obj.setSpecialCharge(rs.wasNull() ? null : new ClientInvoiceCategoryCharge(id));
		obj.setQuantity(rs.getInt(idx++));
		obj.setPrice(rs.getDouble(idx++));
		double priceOnDelNote = rs.getDouble(idx++);
		// wasNull keeps a NULL price on the note as null instead of 0.0.
		obj.setPriceOnDelNote(rs.wasNull() ? null : Double.valueOf(priceOnDelNote));
		id = rs.getLong(idx++);
		obj.setCostCenter(rs.wasNull() ? null : new CostCenter(id));
		id = rs.getLong(idx++);
		obj.setInvoiceLine(rs.wasNull() ? null : new InvoiceLine(id));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
	}

	/** The key of the charge with the same note and special charge; -1 when there is none. */
	public long getUnique(Transaction trans, ClientDeliveryNoteSpecCharge cdnsc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select CLIENTDELIVERYNOTESPECCHARGE_ID from CLIENTDELIVERYNOTESPECCHARGE where CLIENTDELIVERINOTE_ID = ? and CLIENTINVOICECATEGORYCHARGE_ID = ? ");
			// The charge must have a note, since its ID is read without a check.
			stmt.setLong(1, cdnsc.getClientDeliveryNote().getID());
			// Without a special charge, -1 is bound in place of a key.
			stmt.setLong(2, cdnsc.getSpecialCharge() != null ? cdnsc.getSpecialCharge().getID() : -1);
			rs = stmt.executeQuery();
			// Only the first match is returned.
			if (rs.next())
				return rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Returned when no row matched, or when the handler returned after an SQLException.
		return -1;
	}

	/** Removes the special charges of the note. */
	public void deleteAll(Transaction trans, long clientDeliveryNoteID) throws ServerArchipelException {
		// Delegates to the inherited removeAll with the note's ID.
		removeAll(trans, clientDeliveryNoteID);
	}

	/** The special charges of the note. */
	public ArrayList<ClientDeliveryNoteSpecCharge> loadAll(Transaction trans, long clientDeliveryNoteID) throws ServerArchipelException {
		ArrayList<ClientDeliveryNoteSpecCharge> al = new ArrayList<ClientDeliveryNoteSpecCharge>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The key is column 1, so read starts at 2. Rows come in key order.
			stmt = trans.getConnection().prepareStatement("select CLIENTDELIVERYNOTESPECCHARGE_ID, " + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP from CLIENTDELIVERYNOTESPECCHARGE "
					+ " where CLIENTDELIVERINOTE_ID = ? order by CLIENTDELIVERYNOTESPECCHARGE_ID");
			stmt.setLong(1, clientDeliveryNoteID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientDeliveryNoteSpecCharge cdnsc = new ClientDeliveryNoteSpecCharge(rs.getLong(1));
				read(rs, 2, cdnsc);
				al.add(cdnsc);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	/** The charges get the invoice line (and the price) they were invoiced on. */
	public void setLinesToInvoiced(Transaction trans, ArrayList clientDelNoteSpCharges) throws ServerArchipelException {
		// A null or empty list returns before any statement is prepared.
		if (clientDelNoteSpCharges == null || clientDelNoteSpCharges.isEmpty())
			return;
		PreparedStatement stmt = null;
		try {
			// One statement is reused for every charge. Only the invoice line, price and audit
			// columns change; the quantity, cost center and the rest stay as stored.
			stmt = trans.getConnection().prepareStatement("update CLIENTDELIVERYNOTESPECCHARGE set INVOICELINE_ID = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELIVERYNOTESPECCHARGE_ID = ? ");
			// One timestamp is shared by all charges of the call.
			Timestamp now = new Timestamp(System.currentTimeMillis());
			for (Object o : clientDelNoteSpCharges) {
				ClientDeliveryNoteSpecCharge cdnsc = (ClientDeliveryNoteSpecCharge) o;
				// An invoice line without a positive ID sets INVOICELINE_ID to NULL.
				setID(stmt, 1, cdnsc.getInvoiceLine());
				stmt.setDouble(2, cdnsc.getPrice());
				stmt.setLong(3, trans.getSysUserID());
				stmt.setTimestamp(4, now);
				stmt.setLong(5, cdnsc.getID());
				// The row count is not checked, so a charge whose row does not exist is passed
				// over without an error.
				stmt.executeUpdate();
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
