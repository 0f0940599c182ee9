/*
 * Records which finishing methods belong to a client as rows of CLIENTFINISHINGMETHOD, keyed by
 * client and finishing method. PDPOChild drives create, store and remove with a prepared statement
 * and the parent (client) key. The child objects carry only the finishing method key, so no key is
 * generated and create returns that key. loadAll reads the keys joined to FINISHINGMETHOD for
 * their code order, closes the query, then fills each FinishingMethod through pdFinishingMethod.
 * remove(Transaction, ...) deletes one pairing by both keys outside the child cycle.
 */
package obvatia.dal.pwb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDFinishingMethod;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the finishing methods of a client (table CLIENTFINISHINGMETHOD); the children are
 * the FinishingMethod objects themselves.
 */
@Repository
public class PDClientFinishingMethod extends PDPOChild<PersistentObject> implements IPDClientFinishingMethod {

	/**
	 * Fills the finishing methods that loadAll returns, one call per key, after the key query is
	 * closed.
	 */
	private IPDFinishingMethod pdFinishingMethod;

	public PDClientFinishingMethod() {
		super("insert into CLIENTFINISHINGMETHOD (CLIENT_ID, FINISHINGMETHOD_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
				"update CLIENTFINISHINGMETHOD set SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENT_ID = ? and FINISHINGMETHOD_ID = ?",
				"delete from CLIENTFINISHINGMETHOD where CLIENT_ID = ? and FINISHINGMETHOD_ID = ?");
		REMOVE_ALL = "delete from CLIENTFINISHINGMETHOD where CLIENT_ID = ?";
		TABLENAME = "CLIENTFINISHINGMETHOD";
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return 0;
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "CLIENTFINISHINGMETHOD " + po.getID();
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID) throws Exception {
		// Placeholders follow the insert column order: client key, finishing method key, user,
		// timestamp. The returned key is the finishing method's own, since the row has no key of
		// its own.
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return po.getID();
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, PersistentObject po, long sysUserID) throws Exception {
		// Only the user and timestamp change; the two keys sit in the where clause, so they are
		// bound last.
		stmt.setLong(1, sysUserID);
		stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(3, parentID);
		stmt.setLong(4, po.getID());
		stmt.executeUpdate();
	}

	@Override
	protected void remove(PreparedStatement stmt, long parentID, PersistentObject po) throws SQLException {
		stmt.setLong(1, parentID);
		stmt.setLong(2, po.getID());
		stmt.executeUpdate();
	}

	/**
	 * The finishing methods of the client, loaded, in the order of their code.
	 */
	@Override
	public ArrayList<PersistentObject> loadAll(Transaction trans, long clientID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			stmt = trans.getConnection().prepareStatement("select CFM.FINISHINGMETHOD_ID from CLIENTFINISHINGMETHOD CFM, FINISHINGMETHOD FM "
					+ "where CFM.CLIENT_ID = ? and FM.FINISHINGMETHOD_ID = CFM.FINISHINGMETHOD_ID order by FM.CODE");
			stmt.setLong(1, clientID);
			rs = stmt.executeQuery();
			// Only keys are collected here, so the result set and statement are closed before any
			// FinishingMethod is loaded.
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList<PersistentObject> result = new ArrayList<PersistentObject>();
		// Each load runs its own query; the list keeps the code order of the join.
		for (Long id : ids) {
			FinishingMethod fm = new FinishingMethod(id.longValue());
			pdFinishingMethod.loadInfo(trans, fm);
			result.add(fm);
		}
		return result;
	}

	@Override
	public void remove(Transaction trans, long clientID, long finishingMethodID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(REMOVE);
			// Client key first, then finishing method key, matching the two placeholders of the
			// delete by both keys.
			stmt.setLong(1, clientID);
			stmt.setLong(2, finishingMethodID);
			stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
