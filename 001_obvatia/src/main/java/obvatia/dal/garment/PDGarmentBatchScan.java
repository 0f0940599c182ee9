/*
 * Maps garment batch scans, each tying a batch, a box and a unique item to a scan type and
 * delivery date, to rows of GARMENTBATCHSCAN, and answers where an item has been scanned. create
 * and store share bindFields, which binds the seven data columns in the order both SQL strings use
 * and returns the next free parameter index, so the key goes first on insert and last on update.
 * The lookups that yield a number run through selectInt, while getLastOpenBatchForItem builds a
 * partly filled GarmentBatch itself.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.GarmentBatchScan;
import obvatia.bl.garment.GarmentBatchSort;
import obvatia.bl.scan.UniqueItem;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of garment batch scan (table GARMENTBATCHSCAN): one scan of a unique item into
 * (scan type 0) or out of (scan type 1) a box of a garment batch.
 */
@Repository
public final class PDGarmentBatchScan extends PersistenceDelegate<GarmentBatchScan> implements IPDGarmentBatchScan {

	public PDGarmentBatchScan() {
		CREATE = "insert into GARMENTBATCHSCAN (GARMENTBATCHSCAN_ID, GARMENTBATCH_ID, GARMENTBATCHSORT_ID, UNIQUEITEM_ID, SCANTYPE, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update GARMENTBATCHSCAN set GARMENTBATCH_ID = ?, GARMENTBATCHSORT_ID = ?, UNIQUEITEM_ID = ?, SCANTYPE = ?, DELIVERYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTBATCHSCAN_ID = ?";
		LOAD = "select GARMENTBATCHSCAN_ID, GARMENTBATCH_ID, GARMENTBATCHSORT_ID, UNIQUEITEM_ID, SCANTYPE, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP from GARMENTBATCHSCAN where GARMENTBATCHSCAN_ID = ?";
		REMOVE = "delete from GARMENTBATCHSCAN where GARMENTBATCHSCAN_ID = ?";
	}

	/**
	 * Binds batch, box and item keys (SQL NULL for a missing reference), scan type, delivery date,
	 * sysUserID and the current time from col onward, and returns the index after the last one:
	 * starting at 1 it returns 8, the position of the key in STORE's where clause.
	 */
	private int bindFields(PreparedStatement stmt, int col, GarmentBatchScan obj, long sysUserID) throws SQLException {
		if (obj.getGarmentBatch() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getGarmentBatch().getID());
		}
		if (obj.getGarmentBatchSort() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getGarmentBatchSort().getID());
		}
		if (obj.getUniqueItem() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getUniqueItem().getID());
		}
		stmt.setInt(col++, obj.getScanType());
		stmt.setDate(col++, obj.getDeliveryDate());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GarmentBatchScan obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "GARMENTBATCHSCAN");
		stmt.setLong(1, id);
		// The key takes parameter 1, so the fields start at 2; the returned index is not needed
		// for the insert.
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, GarmentBatchScan obj, long sysUserID) throws Exception {
		// Fields start at 1 here, and the returned index places the key into the where clause.
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// No updated row means no scan has this key, reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, GarmentBatchScan obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key; each reference is checked with wasNull right after its getLong,
			// so only SQL NULL gives a missing reference, while a stored 0 gives an object with
			// key 0.
			int col = 2;
			long refID = rs.getLong(col++);
			obj.setGarmentBatch(rs.wasNull() ? null : new GarmentBatch(refID));
			refID = rs.getLong(col++);
			obj.setGarmentBatchSort(rs.wasNull() ? null : new GarmentBatchSort(refID));
			refID = rs.getLong(col++);
			obj.setUniqueItem(rs.wasNull() ? null : new UniqueItem(refID));
			obj.setScanType(rs.getInt(col++));
			obj.setDeliveryDate(rs.getDate(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Binds each long in order to parameters 1, 2 and so on, and returns the first column of the
	 * first row; 0 when there is no row or when ExceptionHandlerServer.handle returns instead of
	 * throwing.
	 */
	private int selectInt(Transaction trans, String sql, long... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setLong(i + 1, params[i]);
			}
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
	 * The box number under which the item was scanned into the batch with the scan type, 0 when
	 * it was not.
	 */
	@Override
	public int isUniqueItemScannedIn(Transaction trans, long garmentBatchID, long uniqueItemID, int scanType) throws ServerArchipelException {
		// Only scans whose box row exists match the join, and an item scanned into boxes 2 and 3
		// gives the higher, 3; scanType is widened to long for binding.
		return selectInt(trans, "select nvl(max(GBSO.BOXNUMBER), 0) from GARMENTBATCHSCAN GBS, GARMENTBATCHSORT GBSO "
				+ "where GBS.GARMENTBATCHSORT_ID = GBSO.GARMENTBATCHSORT_ID and GBS.GARMENTBATCH_ID = ? and GBS.UNIQUEITEM_ID = ? and GBS.SCANTYPE = ?",
				garmentBatchID, uniqueItemID, scanType);
	}

	/**
	 * The number of another batch, not yet completed (status below 4), that holds the item, 0
	 * when there is none.
	 */
	@Override
	public int isUniqueItemScannedInAnotherBatch(Transaction trans, long garmentBatchID, long uniqueItemID) throws ServerArchipelException {
		// Scans in garmentBatchID itself are left out by the <> condition; if other open batches
		// numbered 12 and 15 hold the item, the result is 15, the highest number rather than the
		// latest scan.
		return selectInt(trans, "select nvl(max(GB.GARMENTBATCHNUMBER), 0) from GARMENTBATCHSCAN GBS, GARMENTBATCH GB "
				+ "where GBS.GARMENTBATCH_ID = GB.GARMENTBATCH_ID and GBS.GARMENTBATCH_ID <> ? and GBS.UNIQUEITEM_ID = ? and GB.BATCHSTATUS < 4",
				garmentBatchID, uniqueItemID);
	}

	/**
	 * How many scans of the scan type the batch has.
	 */
	@Override
	public int getNumberOfScans(Transaction trans, long garmentBatchID, int scanType) throws ServerArchipelException {
		// Every scan row counts, so an item scanned twice with the same type adds 2.
		return selectInt(trans, "select count(*) from GARMENTBATCHSCAN where GARMENTBATCH_ID = ? and SCANTYPE = ?",
				garmentBatchID, scanType);
	}

	/**
	 * The most recent batch, not yet completed (status below 4), into which the item was scanned;
	 * null when there is none.
	 */
	@Override
	public GarmentBatch getLastOpenBatchForItem(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		GarmentBatch result = null;
		try {
			// Newest scan first, with the scan key breaking ties between equal timestamps; only
			// the first row is read.
			stmt = trans.getConnection().prepareStatement("select GB.GARMENTBATCH_ID, GB.GARMENTBATCHNUMBER, GB.BATCHSTATUS, GB.DELIVERYDATE "
					+ "from GARMENTBATCHSCAN GBS, GARMENTBATCH GB where GBS.GARMENTBATCH_ID = GB.GARMENTBATCH_ID "
					+ "and GBS.UNIQUEITEM_ID = ? and GB.BATCHSTATUS < 4 order by GBS.TIMESTAMP desc, GBS.GARMENTBATCHSCAN_ID desc");
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Only key, number, status and delivery date are read; the current box, user and
				// timestamp of the batch are not filled in.
				result = new GarmentBatch(rs.getLong(1));
				result.setGarmentBatchNumber(rs.getLong(2));
				result.setBatchStatus(rs.getInt(3));
				result.setDeliveryDate(rs.getDate(4));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
