/*
 * Persists shipment list lines in SHIPMENTLISTLINE. The constructor supplies the insert, update,
 * select and delete statements, and create, store and loadInfo bind or read their parameters by
 * position. bindFields writes the columns that insert and update share, so both statements use one
 * placeholder order. Only the system user ID and a fresh timestamp are written. The two query
 * methods return bare line IDs: one filters by shipment list and a non-null work order line, the
 * other by the work order's distribution point or department.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.ShipmentListLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.util.ArrayList;
import java.util.List;

/**
 * Persistence of shipment list line (table SHIPMENTLISTLINE).
 */
@Repository
public final class PDShipmentListLine extends PersistenceDelegate<ShipmentListLine> implements IPDShipmentListLine {

	public PDShipmentListLine() {
		CREATE = "insert into SHIPMENTLISTLINE (SHIPMENTLISTLINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?)";
		STORE = "update SHIPMENTLISTLINE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where SHIPMENTLISTLINE_ID = ?";
		LOAD = "select SHIPMENTLISTLINE_ID, SYSTEMUSER_ID, TIMESTAMP from SHIPMENTLISTLINE where SHIPMENTLISTLINE_ID = ?";
		REMOVE = "delete from SHIPMENTLISTLINE where SHIPMENTLISTLINE_ID = ?";
	}

	/**
	 * Binds the system user and the current time from position col and returns the next free
	 * position. From create (col 2) they go to 2 and 3; from store (col 1) they go to 1 and 2 and
	 * it returns 3, where the WHERE key is bound. The obj argument is not read here.
	 */
	private int bindFields(PreparedStatement stmt, int col, ShipmentListLine obj, long sysUserID) throws SQLException {
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ShipmentListLine obj, long sysUserID) throws Exception {
		// A new key is taken from the table's ID sequence before the insert, so it takes position
		// 1 and the shared fields follow from 2.
		long id = getTableNextID(conn, "SHIPMENTLISTLINE");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ShipmentListLine obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means no row has this ID; the SQLException carries NO_DATA_FOUND as
		// its vendor code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ShipmentListLine obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Reading starts at column 2 because column 1 of LOAD is the ID the object already
			// holds.
			int col = 2;
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The lines of the given shipment lists that were made for work order lines.
	 */
	@Override
	public List<Long> getShipmentListLineListFromShipmentListWorkOrderLine(Transaction trans, ArrayList shipmentListIDs) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> result = new ArrayList<Long>();
		try {
			// The IN-style condition is built for as many values as the list holds; the loop below
			// binds one Long per element, in list order, starting at position 1.
			stmt = trans.getConnection().prepareStatement("select SLL.SHIPMENTLISTLINE_ID from SHIPMENTLISTLINE SLL "
					+ "where SLL.WORKORDERLINE_ID is not null and " + ABSUtil.prepareConditionsForSqlInSplitted("SLL.SHIPMENTLIST_ID", shipmentListIDs.size()));
			int idx = 1;
			for (Object id : shipmentListIDs) {
				// Elements may be any Number subtype; anything else throws ClassCastException.
				stmt.setLong(idx++, ((Number) id).longValue());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Of the shipment list lines given, those made for work orders of the distribution point
	 * (when one is given, > 0) or else of the department.
	 */
	@Override
	public List getShipmentListLineForDepartment(Transaction trans, List shipmentListLineIDs, long departmentID, long distributionPointID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> result = new ArrayList<Long>();
		try {
			// The four-table join reaches the work order's distribution point. The next line picks
			// the filter: a distributionPointID above zero filters on that point, anything else
			// filters on the point's department.
			stmt = trans.getConnection().prepareStatement("select SLL.SHIPMENTLISTLINE_ID from SHIPMENTLISTLINE SLL, WORKORDERLINE WOL, WORKORDER WO, DISTRIBUTIONPOINT DIP "
					+ "where WOL.WORKORDERLINE_ID = SLL.WORKORDERLINE_ID and WO.WORKORDER_ID = WOL.WORKORDER_ID and DIP.DISTRIBUTIONPOINT_ID = WO.DISTRIBUTIONPOINT_LINK_ID "
					+ (distributionPointID > 0 ? "and DIP.DISTRIBUTIONPOINT_ID = ? " : "and DIP.DEPARTMENT_ID = ? ")
					+ "and " + ABSUtil.prepareConditionsForSqlInSplitted("SLL.SHIPMENTLISTLINE_ID", shipmentListLineIDs.size()));
			int idx = 1;
			// Position 1 always holds the single filter value. With distributionPointID 0 and
			// departmentID 7 it binds 7 against DEPARTMENT_ID; with distributionPointID 12 it
			// binds 12 and the department is ignored. The line IDs follow from position 2.
			stmt.setLong(idx++, distributionPointID > 0 ? distributionPointID : departmentID);
			for (Object id : shipmentListLineIDs) {
				stmt.setLong(idx++, ((Number) id).longValue());
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
