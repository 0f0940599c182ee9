/*
 * Keeps, per unique residential item, the client delivery note line it was scanned in on and the
 * line it was scanned out on, with both times and a delayed flag, in CLIENTDELNOTELINESCAN. create
 * and store share setValues, so both statements bind the columns in one order; loadInfo reads them
 * back in that order. The Transaction overload of loadInfo also fills in the residential item. The
 * query methods look up scans by inscan line or by item, then load the items or the batch through
 * the two delegate fields.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.ClientDeliveryNoteLineScan;
import obvatia.bl.pwb.UniqueResidentialItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The passage of a unique residential item through the client delivery note lines: the line (and
 * time) it was scanned in on, the line (and time) it went out on, and whether it was delayed.
 */
@Repository
public class PDClientDeliveryNoteLineScan extends PersistenceDelegate<ClientDeliveryNoteLineScan> implements IPDClientDeliveryNoteLineScan {

	/**
	 * Loads the batch that getInscanBatch finds.
	 */
	private IPDBatch pdBatch;
	/**
	 * Loads the residential items in the Transaction loadInfo and in
	 * getClientDeliveryNoteLineDelItems.
	 */
	private IPDUniqueResidentialItem pdUniqueResidentialItem;

	public PDClientDeliveryNoteLineScan() {
		// The nine placeholders are the key, the item, the inscan line and time, the outscan line
		// and time, the flag, the user and the timestamp.
		CREATE = "insert into CLIENTDELNOTELINESCAN (CLIENTDELNOTELINESCAN_ID, UNIQUERESIDENTIALITEM_LINK_ID, INSCANCLIENTDELNOTELINE_ID, INSCANTIMESTAMP, OUTSCANCLIENTDELNOTELINE_ID, OUTSCANTIMESTAMP, DELAYED, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(9) + ")";
		LOAD = "select UNIQUERESIDENTIALITEM_LINK_ID, INSCANCLIENTDELNOTELINE_ID, INSCANTIMESTAMP, OUTSCANCLIENTDELNOTELINE_ID, OUTSCANTIMESTAMP, DELAYED, SYSTEMUSER_ID, TIMESTAMP from CLIENTDELNOTELINESCAN where CLIENTDELNOTELINESCAN_ID = ? ";
		STORE = "update CLIENTDELNOTELINESCAN set UNIQUERESIDENTIALITEM_LINK_ID = ?, INSCANCLIENTDELNOTELINE_ID = ?, INSCANTIMESTAMP = ?, OUTSCANCLIENTDELNOTELINE_ID = ?, OUTSCANTIMESTAMP = ?, DELAYED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTDELNOTELINESCAN_ID = ? ";
		REMOVE = "delete from CLIENTDELNOTELINESCAN where CLIENTDELNOTELINESCAN_ID = ? ";
		TABLENAME = "CLIENTDELNOTELINESCAN";
		TABLENAME_ID = "CLIENTDELNOTELINESCAN_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, ClientDeliveryNoteLineScan obj, long sysUserID) throws Exception {
		int idx = 1;
		long id = getTableNextID(con, "CLIENTDELNOTELINESCAN");
		stmt.setLong(idx++, id);
		// setValues fills placeholders 2 to 9 after the key.
		idx = setValues(stmt, idx, obj, sysUserID);
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, ClientDeliveryNoteLineScan obj, long sysUserID) throws Exception {
		// Here setValues starts at 1 and returns 9, the key's placeholder in STORE.
		int idx = setValues(stmt, 1, obj, sysUserID);
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	private int setValues(PreparedStatement stmt, int idx, ClientDeliveryNoteLineScan obj, long sysUserID) throws SQLException {
		// Each missing reference is written as NULL. The two timestamps are passed as they are.
		if (obj.getUniqueResidentialItem() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getUniqueResidentialItem().getID());
		if (obj.getInscanClientDeliveryNoteLine() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getInscanClientDeliveryNoteLine().getID());
		stmt.setTimestamp(idx++, obj.getInscanTimestamp());
		if (obj.getOutscanClientDeliveryNoteLine() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getOutscanClientDeliveryNoteLine().getID());
		stmt.setTimestamp(idx++, obj.getOutscanTimestamp());
		// Stored as "Y" or "N". The lookup below reads a NULL flag as "N".
		stmt.setString(idx++, obj.isDelayed() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, ClientDeliveryNoteLineScan obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// LOAD does not select the key, so reading starts at column 1. wasNull turns each NULL
			// reference into null instead of an object with ID 0.
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setUniqueResidentialItem(rs.wasNull() ? null : new UniqueResidentialItem(id)); }
			{ long id = rs.getLong(idx++); obj.setInscanClientDeliveryNoteLine(rs.wasNull() ? null : new ClientDeliveryNoteLine(id)); }
			obj.setInscanTimestamp(rs.getTimestamp(idx++));
			{ long id = rs.getLong(idx++); obj.setOutscanClientDeliveryNoteLine(rs.wasNull() ? null : new ClientDeliveryNoteLine(id)); }
			obj.setOutscanTimestamp(rs.getTimestamp(idx++));
			obj.setDelayed("Y".equals(rs.getString(idx++)));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The scan with its residential item loaded (its stay is read when a note is closed). */
	@Override
	public void loadInfo(Transaction trans, ClientDeliveryNoteLineScan obj) throws ServerArchipelException {
		// The base load leaves the item holding only its ID, so it is loaded in full afterwards.
		super.loadInfo(trans, obj);
		if (obj.getUniqueResidentialItem() != null)
			pdUniqueResidentialItem.loadInfo(trans, obj.getUniqueResidentialItem());
	}

	/**
	 * FILTER_FOR_CLIENT_DELIVERY_NOTE selects the scans of the lines of one client delivery note
	 * (the note of their inscan line); other fields are columns of the table.
	 */
	@Override
	public String getDBColumnByProperty(String property) {
		// Returns a subquery that yields the note of the scan's inscan line. A filter on this
		// property therefore compares against that note's ID.
		if ("FILTER_FOR_CLIENT_DELIVERY_NOTE".equals(property))
			return "(select CDNL.CLIENTDELIVERINOTE_ID from CLIENTDELIVERYNOTELINE CDNL where CDNL.CLIENTDELIVERYNOTELINE_ID = INSCANCLIENTDELNOTELINE_ID)";
		return super.getDBColumnByProperty(property);
	}

	/**
	 * The residential items scanned in on the client delivery note line, the delayed ones or the
	 * others.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getClientDeliveryNoteLineDelItems(Transaction trans, long clientDelNoteLineID, boolean delayed) throws ServerArchipelException {
		ArrayList items = new ArrayList();
		ArrayList<Long> ids = new ArrayList<Long>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// nvl makes a NULL flag count as "N", so scans never flagged are returned when delayed
			// is false. Rows are ordered by scan key.
			stmt = trans.getConnection().prepareStatement("select UNIQUERESIDENTIALITEM_LINK_ID from CLIENTDELNOTELINESCAN where INSCANCLIENTDELNOTELINE_ID = ? "
					+ "and nvl(DELAYED, 'N') = ? order by CLIENTDELNOTELINESCAN_ID");
			stmt.setLong(1, clientDelNoteLineID);
			stmt.setString(2, delayed ? "Y" : "N");
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The items are loaded only after the result set and statement are closed, each with its
		// own queries on the same transaction.
		for (Long id : ids) {
			UniqueResidentialItem item = new UniqueResidentialItem(id.longValue());
			pdUniqueResidentialItem.loadInfo(trans, item);
			items.add(item);
		}
		return items;
	}

	/**
	 * The batch of the client delivery note the item was last scanned in on; null when it was
	 * never scanned in.
	 */
	public Batch getInscanBatch(Transaction trans, long uniqueResidentialItemID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// -1 marks that no row was found.
		long batchID = -1;
		try {
			// Only scans whose note has a batch take part. Sorting by inscan time descending, then
			// scan key descending, puts the latest qualifying inscan first.
			stmt = trans.getConnection().prepareStatement("select CDN.BATCH_ID from CLIENTDELNOTELINESCAN S, CLIENTDELIVERYNOTELINE CDNL, CLIENTDELIVERYNOTE CDN "
					+ "where S.UNIQUERESIDENTIALITEM_LINK_ID = ? and CDNL.CLIENTDELIVERYNOTELINE_ID = S.INSCANCLIENTDELNOTELINE_ID "
					+ "and CDN.CLIENTDELIVERYNOTE_ID = CDNL.CLIENTDELIVERINOTE_ID and CDN.BATCH_ID is not null "
					+ "order by S.INSCANTIMESTAMP desc, S.CLIENTDELNOTELINESCAN_ID desc");
			stmt.setLong(1, uniqueResidentialItemID);
			rs = stmt.executeQuery();
			// Only the first row is used.
			if (rs.next())
				batchID = rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// -1 also remains when an SQLException was handled without being rethrown, so that case
		// returns null too.
		if (batchID == -1)
			return null;
		Batch batch = new Batch(batchID);
		pdBatch.loadInfo(trans, batch);
		return batch;
	}
}
