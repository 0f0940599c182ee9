/*
 * Saves, updates and reads pick list lines in table PICKLISTLINE, and finds lines and pickable
 * locations for them. The constructor sets the SQL texts, and create, store and loadInfo bind or
 * read the columns in exactly that order on a statement the caller passes in. The query methods
 * run their own SQL on the transaction's connection and close it. For each line ID found they then
 * fill a full PickListLine through load. Errors go to ExceptionHandlerServer.handle; if it
 * returns, the method goes on with what it has collected so far.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PickList;
import obvatia.bl.garment.StockReservationPerGrade;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.PickListLine;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.PickListLineLocation;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of pick list line (table PICKLISTLINE).
 */
@Repository
public final class PDPickListLine extends PersistenceDelegate<PickListLine> implements IPDPickListLine {

	/**
	 * The column order in each SQL text is the order in which create, store and loadInfo set or
	 * read values, so a column changed here must be changed there too.
	 */
	public PDPickListLine() {
		CREATE = "insert into PICKLISTLINE (PICKLISTLINE_ID, PICKLIST_ID, QTYPICKED, QTYTOPICK, STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, CONFIRMEDCOMPLETELY, LINENUMBER, PICKWITHDIFF, QTYTRUCKDIFFERENCE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update PICKLISTLINE set PICKLIST_ID = ?, QTYPICKED = ?, QTYTOPICK = ?, STOCKRESERVATIONPERGRADE_ID = ?, STOCKTYPE = ?, CONFIRMEDCOMPLETELY = ?, LINENUMBER = ?, PICKWITHDIFF = ?, QTYTRUCKDIFFERENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINE_ID = ?";
		LOAD = "select PICKLISTLINE_ID, PICKLIST_ID, QTYPICKED, QTYTOPICK, STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, CONFIRMEDCOMPLETELY, LINENUMBER, PICKWITHDIFF, QTYTRUCKDIFFERENCE, SYSTEMUSER_ID, TIMESTAMP from PICKLISTLINE where PICKLISTLINE_ID = ?";
		REMOVE = "delete from PICKLISTLINE where PICKLISTLINE_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PickListLine obj, long sysUserID) throws Exception {
		// The new key is taken before the insert and returned, so the caller learns the ID of the
		// row just written.
		long id = getTableNextID(conn, "PICKLISTLINE");
		int col = 1;
		stmt.setLong(col++, id);
		// A missing pick list is written as SQL NULL; loadInfo reads NULL or 0 back as no pick
		// list.
		if (obj.getPickList() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPickList().getID());
		}
		stmt.setInt(col++, obj.getQtyPicked());
		stmt.setInt(col++, obj.getQtyToPick());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		stmt.setInt(col++, obj.getStockType());
		// Flags are stored as "Y" or "N"; loadInfo treats any other value, NULL included, as
		// false.
		stmt.setString(col++, obj.isConfirmedCompletely() ? "Y" : "N");
		stmt.setInt(col++, obj.getLineNumber());
		stmt.setString(col++, obj.isPickWithDiff() ? "Y" : "N");
		stmt.setInt(col++, obj.getQtyTruckDifference());
		// The user and time come from the arguments and the clock, never from obj, so every insert
		// and update stamps them anew.
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PickListLine obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getPickList() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPickList().getID());
		}
		stmt.setInt(col++, obj.getQtyPicked());
		stmt.setInt(col++, obj.getQtyToPick());
		if (obj.getStockReservationPerGrade() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockReservationPerGrade().getID());
		}
		stmt.setInt(col++, obj.getStockType());
		stmt.setString(col++, obj.isConfirmedCompletely() ? "Y" : "N");
		stmt.setInt(col++, obj.getLineNumber());
		stmt.setString(col++, obj.isPickWithDiff() ? "Y" : "N");
		stmt.setInt(col++, obj.getQtyTruckDifference());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The ID is set last because the WHERE placeholder follows the eleven SET placeholders.
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means no row has this ID; this is raised as an SQLException with
		// NO_DATA_FOUND as its vendor code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PickListLine obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID that obj already holds, so reading starts at column 2.
			int col = 2;
			long pickListID = rs.getLong(col++);
			// getLong gives 0 for NULL, so wasNull is checked right after it; an ID of 0 also
			// counts as no pick list.
			obj.setPickList((rs.wasNull() || pickListID == 0) ? null : new PickList(pickListID));
			obj.setQtyPicked(rs.getInt(col++));
			obj.setQtyToPick(rs.getInt(col++));
			long stockReservationPerGradeID = rs.getLong(col++);
			obj.setStockReservationPerGrade((rs.wasNull() || stockReservationPerGradeID == 0) ? null : new StockReservationPerGrade(stockReservationPerGradeID));
			obj.setStockType(rs.getInt(col++));
			obj.setConfirmedCompletely("Y".equals(rs.getString(col++)));
			obj.setLineNumber(rs.getInt(col++));
			obj.setPickWithDiff("Y".equals(rs.getString(col++)));
			obj.setQtyTruckDifference(rs.getInt(col++));
			// The user and timestamp are read back as create or store wrote them.
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			// Only the result set is closed here, because the statement belongs to the caller.
			DbUtils.close(rs);
		}
	}

	/**
	 * The locations the line of the reservation row and stock type may be picked from: the
	 * picking locations that hold garments of the stock type (items without an ID code, unique
	 * items without or with modifications), each with that quantity as quantity to pick, by
	 * priority of the location type.
	 */
	@Override
	public ArrayList getCollectionForAllowedLocations(Transaction trans, long stockReservationPerGradeID, int stockType) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		// Stock type 1 takes the non-unique quantity, 2 the unique items without modifications,
		// and any other value those with modifications. For example, with QTYUNIQUE 5 and
		// QTYUNIQUEWITHMODIFICATIONS 2, type 2 gives 3 and type 3 gives 2.
		String quantity = (stockType == 1) ? "nvl(SQ.QTYNONUNIQUE, 0)"
				: (stockType == 2) ? "nvl(SQ.QTYUNIQUE, 0) - nvl(SQ.QTYUNIQUEWITHMODIFICATIONS, 0)" : "nvl(SQ.QTYUNIQUEWITHMODIFICATIONS, 0)";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The same expression is both selected and filtered on > 0, so every returned quantity
			// is positive. Ordering by location ID after priority fixes the order among locations
			// of equal priority.
			stmt = trans.getConnection().prepareStatement("select SQ.STOCKROOMLOCATION_ID, " + quantity + " from STOCKQUANTITY SQ, STOCKROOMLOCATION SRL, LOCATIONTYPE LT "
					+ "where SQ.STOCKRESERVATIONPERGRADE_ID = ? and SQ.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID and SRL.LOCATIONTYPE_ID = LT.LOCATIONTYPE_ID "
					+ "and LT.PICKINGLOCATION = 'Y' and " + quantity + " > 0 order by LT.PRIORITY, SRL.STOCKROOMLOCATION_ID");
			stmt.setLong(1, stockReservationPerGradeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				PickListLineLocation location = new PickListLineLocation();
				location.setStockRoomLocation(new StockRoomLocation(rs.getLong(1)));
				location.setQtyToPick(rs.getInt(2));
				result.add(location);
			}
		} catch (Exception ex) {
			// If the handler returns, the locations read before the error are returned.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The line of the pick list for the reservation row and stock type; null when there is none.
	 * With lock the row is locked for the update that follows.
	 */
	@Override
	public PickListLine getUnique(Transaction trans, long pickListID, long stockReservationPerGradeID, int stockType, boolean lock) throws ServerArchipelException {
		// -1 stays when no row matched or the query failed, and that leads to a null result.
		long id = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select PICKLISTLINE_ID from PICKLISTLINE where PICKLIST_ID = ? and STOCKRESERVATIONPERGRADE_ID = ? and STOCKTYPE = ?"
					+ (lock ? " for update" : ""));
			stmt.setLong(1, pickListID);
			stmt.setLong(2, stockReservationPerGradeID);
			stmt.setInt(3, stockType);
			rs = stmt.executeQuery();
			// Only the first row is read; without an ORDER BY, the database decides which row that
			// is when several match.
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		if (id < 0) {
			return null;
		}
		PickListLine line = new PickListLine(id);
		// The full line is filled through the LOAD query after this statement is closed.
		load(trans, line);
		return line;
	}

	/**
	 * What was picked of the work order line in the grade on pick lists that are not cancelled
	 * (status 40), and what of that was issued: two Integers.
	 */
	@Override
	public ArrayList getPickedQuantitiesForStockDelivery(Transaction trans, long workOrderLineID, long qualityGradeID) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// nvl turns the sums of an empty match into 0. For example, two origins with picked 3
			// and 4 and issued 2 and 0 give [7, 2].
			stmt = trans.getConnection().prepareStatement("select nvl(sum(PLO.QTYPICKED), 0), nvl(sum(PLO.QTYISSUED), 0) "
					+ "from PICKLISTLINEORIGIN PLO, PICKLISTLINE PLL, PICKLIST PL, STOCKRESERVATIONPERGRADE SRG, STATUS S "
					+ "where PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID and PLL.PICKLIST_ID = PL.PICKLIST_ID and PLL.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
					+ "and PL.STATUS_ID = S.STATUS_ID and S.STATUSTYPE = 'PL' and S.CODE <> '40' "
					+ "and PLO.BASELINETABLE = ? and PLO.BASELINETABLE_LINK_ID = ? and SRG.QUALITYGRADE_ID = ?");
			// Only origins linked to work order lines count, through the BASELINETABLE value.
			stmt.setString(1, "WORKORDERLINE");
			stmt.setLong(2, workOrderLineID);
			stmt.setLong(3, qualityGradeID);
			rs = stmt.executeQuery();
			// An aggregate without GROUP BY yields one row, so the list holds two Integers
			// whenever the query succeeds and is empty only after a handled error.
			if (rs.next()) {
				result.add(Integer.valueOf(rs.getInt(1)));
				result.add(Integer.valueOf(rs.getInt(2)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The lines of the pick list of a mounting order, by line number.
	 */
	@Override
	public ArrayList getQuantitiesForMountingOrder(Transaction trans, long pickListID) throws ServerArchipelException {
		// IDs are collected first, so each load runs after this result set and statement are
		// closed.
		ArrayList ids = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Lines with the same line number come back in ID order.
			stmt = trans.getConnection().prepareStatement("select PICKLISTLINE_ID from PICKLISTLINE where PICKLIST_ID = ? order by LINENUMBER, PICKLISTLINE_ID");
			stmt.setLong(1, pickListID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The lines come back in the order of the query, so callers see them by line number.
		ArrayList result = new ArrayList();
		for (Object id : ids) {
			PickListLine line = new PickListLine(((Long) id).longValue());
			load(trans, line);
			result.add(line);
		}
		return result;
	}

	/**
	 * The line of the pick list that asks for the unique item: the reservation row of its
	 * product, size and grade, of the stock type given, not picked completely; null when there
	 * is none. With lock the row is locked for the update that follows.
	 */
	@Override
	public PickListLine getRequestedPickListLineForUniqueItem(Transaction trans, long pickListID, long uniqueItemID, int stockType, boolean lock) throws ServerArchipelException {
		long id = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A line qualifies while picked < to pick with NULLs as 0: picked 2 of 5 qualifies, 5
			// of 5 does not. The item is matched on product and size through its stock definition
			// and on grade through its fixed info.
			stmt = trans.getConnection().prepareStatement("select PLL.PICKLISTLINE_ID from PICKLISTLINE PLL, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI, "
					+ "UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI where PLL.PICKLIST_ID = ? and PLL.STOCKTYPE = ? and nvl(PLL.QTYPICKED, 0) < nvl(PLL.QTYTOPICK, 0) "
					+ "and SRG.STOCKRESERVATIONPERGRADE_ID = PLL.STOCKRESERVATIONPERGRADE_ID and SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID "
					+ "and UI.UNIQUEITEM_ID = ? and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID and SDI.PRODUCT_ID = UI.PRODUCT_ID "
					+ "and SDI.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID and SRG.QUALITYGRADE_ID = UIFI.QUALITYGRADE_ID order by PLL.LINENUMBER"
					+ (lock ? " for update" : ""));
			stmt.setLong(1, pickListID);
			stmt.setInt(2, stockType);
			stmt.setLong(3, uniqueItemID);
			rs = stmt.executeQuery();
			// Because of the ORDER BY, the open line with the lowest line number is chosen.
			if (rs.next()) {
				id = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// A null result means no open line asks for this item, or a handled error occurred.
		if (id < 0) {
			return null;
		}
		PickListLine line = new PickListLine(id);
		load(trans, line);
		return line;
	}
}
