/*
 * Maps garment batch objects to rows of GARMENTBATCH and back, and answers two box questions from
 * GARMENTBATCHSORT. The constructor sets the four SQL strings, and create, store and loadInfo bind
 * and read parameters in exactly their column order. A batch's current box is kept as a
 * GarmentBatchSort holding only its key. The two box queries prepare their own statement on the
 * transaction's connection and close it before returning.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.GarmentBatchSort;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.GarmentBatch;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of garment batch (table GARMENTBATCH).
 */
@Repository
public final class PDGarmentBatch extends PersistenceDelegate<GarmentBatch> implements IPDGarmentBatch {

	/**
	 * CREATE lists the key first while STORE binds it last in its where clause, so create and
	 * store bind the same fields one position apart.
	 */
	public PDGarmentBatch() {
		CREATE = "insert into GARMENTBATCH (GARMENTBATCH_ID, GARMENTBATCHNUMBER, BATCHSTATUS, CURRENTGARMENTBATCHSORT_ID, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update GARMENTBATCH set GARMENTBATCHNUMBER = ?, BATCHSTATUS = ?, CURRENTGARMENTBATCHSORT_ID = ?, DELIVERYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTBATCH_ID = ?";
		LOAD = "select GARMENTBATCH_ID, GARMENTBATCHNUMBER, BATCHSTATUS, CURRENTGARMENTBATCHSORT_ID, DELIVERYDATE, SYSTEMUSER_ID, TIMESTAMP from GARMENTBATCH where GARMENTBATCH_ID = ?";
		REMOVE = "delete from GARMENTBATCH where GARMENTBATCH_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GarmentBatch obj, long sysUserID) throws Exception {
		// getTableNextID supplies the new key before the insert; it is bound as parameter 1 and
		// also returned to the caller.
		long id = getTableNextID(conn, "GARMENTBATCH");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setLong(col++, obj.getGarmentBatchNumber());
		stmt.setInt(col++, obj.getBatchStatus());
		// A batch with no current box stores SQL NULL instead of a key.
		if (obj.getCurrentGarmentBatchSort() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCurrentGarmentBatchSort().getID());
		}
		stmt.setDate(col++, obj.getDeliveryDate());
		stmt.setLong(col++, sysUserID);
		// The stored user is always sysUserID and the stored timestamp is the moment of binding,
		// not values held by obj.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, GarmentBatch obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setLong(col++, obj.getGarmentBatchNumber());
		stmt.setInt(col++, obj.getBatchStatus());
		if (obj.getCurrentGarmentBatchSort() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCurrentGarmentBatchSort().getID());
		}
		stmt.setDate(col++, obj.getDeliveryDate());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// No updated row means no GARMENTBATCH row has this key, which is reported as an
		// SQLException carrying NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, GarmentBatch obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 is the key, which obj already holds.
			int col = 2;
			obj.setGarmentBatchNumber(rs.getLong(col++));
			obj.setBatchStatus(rs.getInt(col++));
			long currentGarmentBatchSortID = rs.getLong(col++);
			// wasNull refers to the last column read, so it must follow this getLong directly;
			// both SQL NULL and a key of 0 leave the batch without a current box.
			obj.setCurrentGarmentBatchSort((rs.wasNull() || currentGarmentBatchSortID == 0) ? null : new GarmentBatchSort(currentGarmentBatchSortID));
			obj.setDeliveryDate(rs.getDate(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The number for the next box of the batch.
	 */
	@Override
	public int getNextBoxNumberForBatch(Transaction trans, long garmentBatchID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		// Starts at 1, which is what comes back when no row is returned or when
		// ExceptionHandlerServer.handle returns instead of throwing.
		int result = 1;
		try {
			// The next number is one above the highest box number, not one above the box count:
			// boxes 1, 2 and 5 give 6, and a batch without boxes gives nvl(null, 0) + 1 = 1.
			stmt = trans.getConnection().prepareStatement("select nvl(max(BOXNUMBER), 0) + 1 from GARMENTBATCHSORT where GARMENTBATCH_ID = ?");
			stmt.setLong(1, garmentBatchID);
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
	 * How many boxes the batch has.
	 */
	@Override
	public int getNumberOfBoxesInBatch(Transaction trans, long garmentBatchID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			// Several sort rows can share a box number, so only distinct numbers count: rows with
			// boxes 1, 1 and 3 give 2, while getNextBoxNumberForBatch gives 4 for the same rows.
			stmt = trans.getConnection().prepareStatement("select count(distinct BOXNUMBER) from GARMENTBATCHSORT where GARMENTBATCH_ID = ?");
			stmt.setLong(1, garmentBatchID);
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
}
