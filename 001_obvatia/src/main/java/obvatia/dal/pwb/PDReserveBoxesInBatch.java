/*
 * Reads and deletes the box reservations of a batch in RESERVEBOXESINBATCH. It counts them, checks
 * one client's reservation and finds client delivery notes with no reservation. Every method runs
 * its own statement on the transaction's connection, and SQL errors are passed to
 * ExceptionHandlerServer. No object mapping is set up here, since only the table and key names are
 * given to the base class.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import obvatia.bl.PersistentObject;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * The boxes reserved in a batch for clients (RESERVEBOXESINBATCH: batch, client, and whether the
 * box is for the outscan).
 */
@Repository
public class PDReserveBoxesInBatch extends PersistenceDelegate<PersistentObject> implements IPDReserveBoxesInBatch {

	public PDReserveBoxesInBatch() {
		TABLENAME = "RESERVEBOXESINBATCH";
		TABLENAME_ID = "BATCH_ID";
	}

	/** Removes the reservations of the batch. */
	public void removeBoxForBatch(Transaction trans, long batchID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// Deletes every reservation of the batch, for any client and either scan. When the
			// batch has none, nothing changes and no error is raised.
			stmt = trans.getConnection().prepareStatement("delete from RESERVEBOXESINBATCH where BATCH_ID = ? ");
			stmt.setLong(1, batchID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/** The number of client delivery notes of the batch whose client has no box reserved in it. */
	public int getNumberOfCDNsInBatchWithoutReservations(Transaction trans, long batchID) throws ServerArchipelException {
		// A note counts when no reservation row has the same batch and a CLIENT_ID equal to the
		// note's CLIENT_LINK_ID. For example, three notes in the batch with reservations for two
		// of their clients gives 1.
		return count(trans, "select count(*) from CLIENTDELIVERYNOTE CDN where CDN.BATCH_ID = ? "
				+ " and not exists (select 1 from RESERVEBOXESINBATCH RB where RB.BATCH_ID = CDN.BATCH_ID and RB.CLIENT_ID = CDN.CLIENT_LINK_ID)", batchID);
	}

	/** The number of boxes reserved in the batch. */
	public int getNumberOfReservedBoxesPerBatch(Transaction trans, long batchID) throws ServerArchipelException {
		return count(trans, "select count(*) from RESERVEBOXESINBATCH where BATCH_ID = ? ", batchID);
	}

	/** True when a box is reserved for the client in the batch, for the outscan or for the inscan. */
	public boolean existsReserveBoxeForClient(Transaction trans, long clientID, long batchID, boolean outscan) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A NULL OUTSCAN is treated as 'N', so such rows count as inscan reservations. The
			// flag is matched as 'Y' or 'N'.
			stmt = trans.getConnection().prepareStatement("select 1 from RESERVEBOXESINBATCH where CLIENT_ID = ? and BATCH_ID = ? and coalesce(OUTSCAN, 'N') = ? ");
			stmt.setLong(1, clientID);
			stmt.setLong(2, batchID);
			stmt.setString(3, outscan ? "Y" : "N");
			rs = stmt.executeQuery();
			// Any matching row is enough, and duplicates do not change the result.
			return rs.next();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * Binds the single long to the first placeholder and returns the first column of the first
	 * row. It gives 0 when no row comes back, or when ExceptionHandlerServer.handle returns after
	 * an error.
	 */
	private int count(Transaction trans, String sql, long param) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, param);
			rs = stmt.executeQuery();
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}
}
