/*
 * Maps OOSAction objects to rows of OOSACTION, which hold only a description besides the audit
 * columns. create and store share bindFields for the description, system user and time, and differ
 * only in where the ID goes: first for the insert, last for the where clause of the update.
 * getAllOOSActions lists the action IDs, leaving out two of them when advanced purchasing is off,
 * and then loads each action in full.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.OOSAction;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of oosaction (table OOSACTION).
 */
@Repository
public final class PDOOSAction extends PersistenceDelegate<OOSAction> implements IPDOOSAction {

	public PDOOSAction() {
		CREATE = "insert into OOSACTION (OOSACTION_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update OOSACTION set DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where OOSACTION_ID = ?";
		LOAD = "select OOSACTION_ID, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP from OOSACTION where OOSACTION_ID = ?";
		REMOVE = "delete from OOSACTION where OOSACTION_ID = ?";
	}

	/**
	 * Binds the description, system user and current time starting at position col and returns the
	 * next free position. From create it starts at 2 and returns 5; from store it starts at 1 and
	 * returns 4, the position where the ID is bound.
	 */
	private int bindFields(PreparedStatement stmt, int col, OOSAction obj, long sysUserID) throws SQLException {
		stmt.setString(col++, obj.getDescription());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, OOSAction obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "OOSACTION");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, OOSAction obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means there is no row with this ID, and this is reported as
		// NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, OOSAction obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID the object already holds.
			int col = 2;
			obj.setDescription(rs.getString(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * All out-of-stock actions; those for back orders and stock replenishment (2 and 3) only with
	 * advanced purchasing.
	 */
	@Override
	public ArrayList getAllOOSActions(Transaction trans, boolean hasADVANCEDPURCHASING) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			// The two excluded IDs are bound as parameters, so the where clause and its two
			// placeholders appear only when advanced purchasing is off.
			stmt = trans.getConnection().prepareStatement("select OOSACTION_ID from OOSACTION" + (hasADVANCEDPURCHASING ? "" : " where OOSACTION_ID not in (?, ?)")
					+ " order by OOSACTION_ID");
			if (!hasADVANCEDPURCHASING) {
				stmt.setLong(1, OOSAction.ACTION_ALLOCATE_ITEMS_FOR_BACKORDERS);
				stmt.setLong(2, OOSAction.ORDER_ITEMS_FOR_STOCK_REPLENISHMENT);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The IDs are gathered and the statement is closed before any action is loaded, so no
		// result set stays open during the loads. The list keeps ascending ID order.
		ArrayList result = new ArrayList();
		for (Object id : ids) {
			OOSAction action = new OOSAction(((Long) id).longValue());
			loadInfo(trans, action);
			result.add(action);
		}
		return result;
	}
}
