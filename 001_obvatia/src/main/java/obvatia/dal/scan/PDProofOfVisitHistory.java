/*
 * Maps ProofOfVisitHistory objects to rows of PROOFOFVISITHISTORY by position over a six-column
 * list, and can unlink such rows from stops in bulk. loadInfo, create and store work on statements
 * already prepared from the constructor's SQL. create and store share createOrStore, which binds
 * the key first for an insert and last for an update. updateProofOfVisitForCancelStop prepares and
 * closes its own statement on the transaction's connection.
 */
package obvatia.dal.scan;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import obvatia.bl.billing.Stop;
import obvatia.bl.scan.ProofOfVisitHistory;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import org.springframework.stereotype.Repository;

/**
 * Persistence of ProofOfVisitHistory: the rows of PROOFOFVISITHISTORY, the proof that a stop was visited (the barcode at the consumption point, scanned or typed, and when). The stop and consumption point columns are read with the stops (PDStop) and left as they are here.
 */
@Repository
public class PDProofOfVisitHistory extends PersistenceDelegate<ProofOfVisitHistory> implements IPDProofOfVisitHistory
{
	/**
	 * STOP_ID is not in this list, so inserts do not set it and updates keep whatever it holds.
	 */
	private static final String FIELDS = "PROOFOFVISITHISTORY_ID, BARCODE, SCANNED, VISITDATETIME, SYSTEMUSER_ID, TIMESTAMP";

	public PDProofOfVisitHistory()
	{
		TABLENAME = "PROOFOFVISITHISTORY";
		TABLENAME_ID = "PROOFOFVISITHISTORY_ID";
		CREATE = "insert into PROOFOFVISITHISTORY (" + FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + FIELDS + " from PROOFOFVISITHISTORY where PROOFOFVISITHISTORY_ID = ?";
		STORE = "update PROOFOFVISITHISTORY set BARCODE = ?, SCANNED = ?, VISITDATETIME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PROOFOFVISITHISTORY_ID = ?";
		REMOVE = "delete from PROOFOFVISITHISTORY where PROOFOFVISITHISTORY_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ProofOfVisitHistory obj) throws Exception
	{
		ResultSet rs = null;
		try
		{
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int index = 2;
			obj.setBarcode(rs.getString(index++));
			// Only the exact string Y reads as scanned; createOrStore writes Y or N.
			obj.setScanned("Y".equals(rs.getString(index++)));
			obj.setVisitDateTime(rs.getTimestamp(index++));
			obj.setSystemUserID(rs.getLong(index++));
			obj.setTimestamp(rs.getTimestamp(index++));
		}
		finally
		{
			DbUtils.close(rs);
		}
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ProofOfVisitHistory obj, long sysUserID) throws Exception
	{
		return createOrStore(conn, stmt, obj, sysUserID, true);
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ProofOfVisitHistory obj, long sysUserID) throws Exception
	{
		createOrStore(conn, stmt, obj, sysUserID, false);
	}

	/**
	 * A create binds the key plus five values, six parameters in all. A store binds the five
	 * values and then the key as parameter 6, matching STORE.
	 */
	private long createOrStore(Connection conn, PreparedStatement stmt, ProofOfVisitHistory obj, long sysUserID, boolean createOperation) throws Exception
	{
		long id = 0;
		int index = 1;
		if (createOperation)
		{
			id = getTableNextID(conn, "PROOFOFVISITHISTORY");
			obj.setID(id);
			stmt.setLong(index++, id);
		}
		stmt.setString(index++, obj.getBarcode());
		stmt.setString(index++, obj.isScanned() ? "Y" : "N");
		stmt.setTimestamp(index++, obj.getVisitDateTime());
		stmt.setLong(index++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(index++, now);
		if (!createOperation)
			stmt.setLong(index++, obj.getID());
		// A store that changes no row throws NO_DATA_FOUND. The new timestamp is copied to the
		// object only after the statement succeeds.
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		obj.setTimestamp(now);
		return id;
	}

	/**
	 * Detaches the proofs of visit from the stops that are about to be deleted (a cancelled stop): the
	 * history itself is kept.
	 */
	@Override
	public void updateProofOfVisitForCancelStop(Transaction trans, ArrayList stopList) throws ServerArchipelException
	{
		// An empty list would produce in (), which is not valid SQL, so nothing is done.
		if (stopList == null || stopList.isEmpty())
			return;
		PreparedStatement stmt = null;
		try
		{
			stmt = trans.getConnection().prepareStatement("update PROOFOFVISITHISTORY set STOP_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOP_ID in ("
					+ getParams(stopList.size()) + ")");
			// Here the user comes from the session, whereas create and store are given it by the
			// caller.
			stmt.setLong(1, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			// Parameters 1 and 2 are taken, so stop IDs start at 3; two stops bind at 3 and 4.
			// Every element must be a Stop, or the cast throws.
			for (int i = 0; i < stopList.size(); i++)
				stmt.setLong(i + 3, ((Stop) stopList.get(i)).getID());
			stmt.executeUpdate();
		}
		catch (SQLException e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}
}
