/*
 * Persists PresortBatch rows, one per batch and presort number, through the SQL texts set in the
 * constructor, and adds queries that act on a batch and presort number pair. countRows and
 * executeUpdate run an ad hoc statement with positional parameters bound by setObject, so each
 * caller passes its values in the order of the placeholders. CLOSED is stored as 'Y' or 'N', and
 * the checks count a null CLOSED as not closed.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.PresortBatch;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The presort batches: one row per batch and presort number, telling whether that presort is
 * closed and whether its residential delivery notes were made (RDNCREATED 0 no, 1 in progress,
 * 2 finalized).
 */
@Repository
public class PDPresortBatch extends PersistenceDelegate<PresortBatch> implements IPDPresortBatch {

	public PDPresortBatch() {
		CREATE = "insert into PRESORTBATCH (PRESORTBATCH_ID, BATCH_ID, PRESORTNUMBER, CLOSED, RDNCREATED, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(8) + ")";
		LOAD = "select BATCH_ID, PRESORTNUMBER, CLOSED, RDNCREATED, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP from PRESORTBATCH where PRESORTBATCH_ID = ? ";
		STORE = "update PRESORTBATCH set BATCH_ID = ?, PRESORTNUMBER = ?, CLOSED = ?, RDNCREATED = ?, DELIVERYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRESORTBATCH_ID = ? ";
		REMOVE = "delete from PRESORTBATCH where PRESORTBATCH_ID = ? ";
		TABLENAME = "PRESORTBATCH";
		TABLENAME_ID = "PRESORTBATCH_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, PresortBatch obj, long sysUserID) throws Exception {
		// Parameters follow CREATE: the new key, the batch (a NUMERIC null when absent), the
		// presort number, CLOSED as 'Y' or 'N', RDNCREATED, the delivery date, the user and the
		// current time. The key is also put on obj.
		int idx = 1;
		long id = getTableNextID(con, "PRESORTBATCH");
		stmt.setLong(idx++, id);
		if (obj.getBatch() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getBatch().getID());
		stmt.setInt(idx++, obj.getPresortNumber());
		stmt.setString(idx++, obj.isClosed() ? "Y" : "N");
		stmt.setInt(idx++, obj.getRdnCreated());
		stmt.setDate(idx++, obj.getDeliveryDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, PresortBatch obj, long sysUserID) throws Exception {
		int idx = 1;
		// Binds the same columns as create without the key, which is bound last for the WHERE
		// clause.
		if (obj.getBatch() == null) stmt.setNull(idx++, Types.NUMERIC); else stmt.setLong(idx++, obj.getBatch().getID());
		stmt.setInt(idx++, obj.getPresortNumber());
		stmt.setString(idx++, obj.isClosed() ? "Y" : "N");
		stmt.setInt(idx++, obj.getRdnCreated());
		stmt.setDate(idx++, obj.getDeliveryDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		int rows = stmt.executeUpdate();
		// When no row is updated, the ID is unknown, and NO_DATA_FOUND is raised.
		if (rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, PresortBatch obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			// The batch ID is checked with wasNull, so a null column leaves no Batch. CLOSED is
			// true only for exactly 'Y', so both null and 'N' read as open.
			int idx = 1;
			{ long id = rs.getLong(idx++); obj.setBatch(rs.wasNull() ? null : new Batch(id)); }
			obj.setPresortNumber(rs.getInt(idx++));
			obj.setClosed("Y".equals(rs.getString(idx++)));
			obj.setRdnCreated(rs.getInt(idx++));
			obj.setDeliveryDate(rs.getDate(idx++));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Property names are matched exactly, case included; all others go to the base class
		// mapping.
		if ("batch".equals(property))
			return "BATCH_ID";
		if ("presortNumber".equals(property))
			return "PRESORTNUMBER";
		if ("closed".equals(property))
			return "CLOSED";
		if ("rdnCreated".equals(property))
			return "RDNCREATED";
		return super.getDBColumnByProperty(property);
	}

	/**
	 * Closes the presort of the batch.
	 */
	public void closePresortBatch(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException {
		closePresortBatch(trans, batchID, presortNumber, false);
	}

	/**
	 * Closes the presort of the batch, or opens it again (reopen).
	 */
	public void closePresortBatch(Transaction trans, long batchID, int presortNumber, boolean reopen) throws ServerArchipelException {
		// Every row of the batch with that presort number is updated, not a single row by ID.
		// reopen writes 'N'; otherwise 'Y' is written.
		executeUpdate(trans, "update PRESORTBATCH set CLOSED = ? where BATCH_ID = ? and PRESORTNUMBER = ? ", reopen ? "N" : "Y",
				Long.valueOf(batchID), Integer.valueOf(presortNumber));
	}

	/**
	 * Whether the batch has a presort other than the given one that is not closed yet.
	 */
	public boolean existPresortBatchesNotClosed(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException {
		// Rows with CLOSED null or anything other than 'Y' count as open. For example, with
		// presort 1 closed, 2 open and 3 null, asking for 2 counts presort 3 and returns true.
		return countRows(trans, "select count(*) from PRESORTBATCH where BATCH_ID = ? and PRESORTNUMBER <> ? and (CLOSED is null or CLOSED <> 'Y') ",
				Long.valueOf(batchID), Integer.valueOf(presortNumber)) > 0;
	}

	/**
	 * Sets the state of the residential delivery notes (RDNCREATED) of the presort of the batch.
	 */
	public void updatePresortBatches(Transaction trans, long batchID, int rdnCreated, int presortNumber) throws ServerArchipelException {
		// Values are passed in placeholder order, so rdnCreated comes first although it is the
		// method's second argument.
		executeUpdate(trans, "update PRESORTBATCH set RDNCREATED = ? where BATCH_ID = ? and PRESORTNUMBER = ? ",
				Integer.valueOf(rdnCreated), Long.valueOf(batchID), Integer.valueOf(presortNumber));
	}

	/**
	 * The ID of the presort batch of the batch and presort number; -1 when there is none.
	 */
	public long getUniquePresortBatch(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// When several rows share the batch and presort number, the lowest ID is returned.
			stmt = trans.getConnection().prepareStatement("select PRESORTBATCH_ID from PRESORTBATCH where BATCH_ID = ? and PRESORTNUMBER = ? order by PRESORTBATCH_ID");
			stmt.setLong(1, batchID);
			stmt.setInt(2, presortNumber);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Whether the presort of the batch is closed.
	 */
	public boolean isPresortBatchClosed(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException {
		// Only an explicit 'Y' counts as closed here.
		return countRows(trans, "select count(*) from PRESORTBATCH where BATCH_ID = ? and PRESORTNUMBER = ? and CLOSED = 'Y' ",
				Long.valueOf(batchID), Integer.valueOf(presortNumber)) > 0;
	}

	/**
	 * Whether a client of the customer has the presort number.
	 */
	public boolean isPresortDefinedForCustomer(Transaction trans, long customerId, int presortNumber) throws ServerArchipelException {
		// Counts rows in the CLIENT table, not PRESORTBATCH, and gives true when at least one
		// client of the customer has this presort number.
		return countRows(trans, "select count(*) from CLIENT where CUSTOMER_ID = ? and PRESORTNUMBER = ? ",
				Long.valueOf(customerId), Integer.valueOf(presortNumber)) > 0;
	}

	/**
	 * The delivery date of the closed presorts of the batch (the latest one); null when no presort
	 * of the batch is closed.
	 */
	public Date getDeliveryDateForClosedPresortBatch(Transaction trans, long batchID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// max returns one row even when nothing matches, with a null date in that case, so the
			// method returns null both then and when no row is found.
			stmt = trans.getConnection().prepareStatement("select max(DELIVERYDATE) from PRESORTBATCH where BATCH_ID = ? and CLOSED = 'Y' ");
			stmt.setLong(1, batchID);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getDate(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The number of presorts of the batch, other than the given one, that are not closed while
	 * their residential delivery notes were made already (RDNCREATED 1 or 2).
	 */
	public int existsPresortNotClosedWithRDNGenerated(Transaction trans, long batchID, int presortNumber) throws ServerArchipelException {
		// Returns the count itself, not a boolean; presorts with RDNCREATED 0 are not counted.
		return countRows(trans, "select count(*) from PRESORTBATCH where BATCH_ID = ? and PRESORTNUMBER <> ? and (CLOSED is null or CLOSED <> 'Y') "
				+ "and RDNCREATED in ('1', '2') ", Long.valueOf(batchID), Integer.valueOf(presortNumber));
	}

	/**
	 * The presort batches of the batch, by presort number.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public ArrayList getPresortBatchDetails(Transaction trans, long batchID) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			// IDs are gathered first, and each presort batch is loaded with loadInfo after the
			// result set and statement are closed.
			stmt = trans.getConnection().prepareStatement("select PRESORTBATCH_ID from PRESORTBATCH where BATCH_ID = ? order by PRESORTNUMBER");
			stmt.setLong(1, batchID);
			rs = stmt.executeQuery();
			while (rs.next())
				ids.add(Long.valueOf(rs.getLong(1)));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		for (Long id : ids) {
			PresortBatch pb = new PresortBatch(id.longValue());
			loadInfo(trans, pb);
			result.add(pb);
		}
		return result;
	}

	/**
	 * Returns the first column of the first row, or 0 when there is no row.
	 */
	private int countRows(Transaction trans, String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			rs = stmt.executeQuery();
			if (rs.next())
				return rs.getInt(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Runs one update with positional values. The number of changed rows is ignored, so zero
	 * matching rows is not treated as an error here.
	 */
	private void executeUpdate(Transaction trans, String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
