/*
 * Stores pick list line locations in table PICKLISTLINELOCATION, each giving the quantity to pick
 * and the quantity picked for one pick list line at one stock room location. create, store and
 * loadInfo bind and read parameters in the order of the SQL strings set in the constructor, and
 * the other methods run their own queries on the transaction's connection.
 * getCollectionForConfirmPickedItems builds one ConfirmPickedItems per location, getUnique finds a
 * location by its line and stock room location, and isPickListNonUnique checks the stock types of
 * a pick list's lines. Query errors go to ExceptionHandlerServer.handle, and result sets and
 * statements are closed in finally.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.PickListLine;
import obvatia.bl.garment.StockRoomLocation;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.PickListLineLocation;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Product;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ConfirmPickedItems;
import java.util.ArrayList;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of pick list line location (table PICKLISTLINELOCATION).
 */
@Repository
public final class PDPickListLineLocation extends PersistenceDelegate<PickListLineLocation> implements IPDPickListLineLocation {

	public PDPickListLineLocation() {
		CREATE = "insert into PICKLISTLINELOCATION (PICKLISTLINELOCATION_ID, PICKLISTLINE_ID, QTYPICKED, QTYTOPICK, STOCKROOMLOCATION_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?)";
		STORE = "update PICKLISTLINELOCATION set PICKLISTLINE_ID = ?, QTYPICKED = ?, QTYTOPICK = ?, STOCKROOMLOCATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PICKLISTLINELOCATION_ID = ?";
		LOAD = "select PICKLISTLINELOCATION_ID, PICKLISTLINE_ID, QTYPICKED, QTYTOPICK, STOCKROOMLOCATION_ID, SYSTEMUSER_ID, TIMESTAMP from PICKLISTLINELOCATION where PICKLISTLINELOCATION_ID = ?";
		REMOVE = "delete from PICKLISTLINELOCATION where PICKLISTLINELOCATION_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, PickListLineLocation obj, long sysUserID) throws Exception {
		// The new ID comes from getTableNextID before any binding and is what create returns; both
		// references are written as SQL NULL when absent.
		long id = getTableNextID(conn, "PICKLISTLINELOCATION");
		int col = 1;
		stmt.setLong(col++, id);
		if (obj.getPickListLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPickListLine().getID());
		}
		stmt.setInt(col++, obj.getQtyPicked());
		stmt.setInt(col++, obj.getQtyToPick());
		if (obj.getStockRoomLocation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoomLocation().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, PickListLineLocation obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getPickListLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getPickListLine().getID());
		}
		stmt.setInt(col++, obj.getQtyPicked());
		stmt.setInt(col++, obj.getQtyToPick());
		if (obj.getStockRoomLocation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoomLocation().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The ID binds last, in column 7 after the six set columns, to match the where clause of
		// STORE; zero updated rows means no row has this ID and raises NO_DATA_FOUND.
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, PickListLineLocation obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID that obj already holds, so reading starts at column 2.
			int col = 2;
			long pickListLineID = rs.getLong(col++);
			// Both NULL and 0 mean no pick list line, so a reference is built only for a nonzero
			// ID.
			obj.setPickListLine((rs.wasNull() || pickListLineID == 0) ? null : new PickListLine(pickListLineID));
			obj.setQtyPicked(rs.getInt(col++));
			obj.setQtyToPick(rs.getInt(col++));
			long stockRoomLocationID = rs.getLong(col++);
			obj.setStockRoomLocation((rs.wasNull() || stockRoomLocationID == 0) ? null : new StockRoomLocation(stockRoomLocationID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The locations of the lines of the pick list with their quantities, and the product, size
	 * and grade of each line, ordered by product, size and grade, then line and location. With
	 * allLines every line, otherwise only the lines not yet confirmed completely.
	 */
	@Override
	public ArrayList getCollectionForConfirmPickedItems(Transaction trans, long pickListId, boolean allLines) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// nvl makes a line whose CONFIRMEDCOMPLETELY is NULL count as not confirmed, so
			// without allLines it is still returned. The order by keeps rows of the same product,
			// size and grade together, with each line's locations in ID order.
			stmt = trans.getConnection().prepareStatement("select PLLL.PICKLISTLINELOCATION_ID, PLLL.QTYPICKED, PLLL.QTYTOPICK, PLLL.STOCKROOMLOCATION_ID, PLL.PICKLISTLINE_ID, "
					+ "SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, SRG.QUALITYGRADE_ID "
					+ "from PICKLISTLINELOCATION PLLL, PICKLISTLINE PLL, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI "
					+ "where PLLL.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID and PLL.PICKLIST_ID = ? and PLL.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID "
					+ "and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID" + (allLines ? "" : " and nvl(PLL.CONFIRMEDCOMPLETELY, 'N') <> 'Y'")
					+ " order by SDI.PRODUCT_ID, SDI.SIZEDEFINITION_ID, SRG.QUALITYGRADE_ID, PLL.PICKLISTLINE_ID, PLLL.PICKLISTLINELOCATION_ID");
			stmt.setLong(1, pickListId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				int idx = 1;
				ConfirmPickedItems cpi = new ConfirmPickedItems();
				PickListLineLocation location = new PickListLineLocation(rs.getLong(idx++));
				location.setQtyPicked(rs.getInt(idx++));
				location.setQtyToPick(rs.getInt(idx++));
				long locationID = rs.getLong(idx++);
				location.setStockRoomLocation(rs.wasNull() ? null : new StockRoomLocation(locationID));
				// One PickListLine object is shared by the location and the ConfirmPickedItems, so
				// both refer to the same instance, which holds only its ID.
				PickListLine line = new PickListLine(rs.getLong(idx++));
				location.setPickListLine(line);
				cpi.setPickListLineLocation(location);
				cpi.setPickListLine(line);
				cpi.setProduct(new Product(rs.getLong(idx++)));
				cpi.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				cpi.setQualityGrade(new QualityGrade(rs.getLong(idx++)));
				result.add(cpi);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The location of the pick list line at the stock room location; null when there is none.
	 * With lock the row is locked for the update that follows.
	 */
	@Override
	public PickListLineLocation getUnique(Transaction trans, long pickListLineID, long stockRoomLocationID, boolean lock) throws ServerArchipelException {
		// -1 stays when no row matched and leads to a null result.
		long id = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// With lock, for update holds the matched row until the transaction ends. The select
			// fetches only the ID; load then fills the object on the same transaction after this
			// statement is closed.
			stmt = trans.getConnection().prepareStatement("select PICKLISTLINELOCATION_ID from PICKLISTLINELOCATION where PICKLISTLINE_ID = ? and STOCKROOMLOCATION_ID = ?"
					+ (lock ? " for update" : ""));
			stmt.setLong(1, pickListLineID);
			stmt.setLong(2, stockRoomLocationID);
			rs = stmt.executeQuery();
			// If several rows match, only the first one's ID is used.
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
		PickListLineLocation location = new PickListLineLocation(id);
		load(trans, location);
		return location;
	}

	/**
	 * Whether every line of the pick list is of items without an ID code (stock type 1).
	 */
	@Override
	public boolean isPickListNonUnique(Transaction trans, long pickListID) throws ServerArchipelException {
		// Starts as true, so a pick list with no lines counts as non-unique; count(*) yields one
		// row, and the result is true only when that count is 0.
		boolean result = true;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select count(*) from PICKLISTLINE where PICKLIST_ID = ? and STOCKTYPE <> 1");
			stmt.setLong(1, pickListID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1) == 0;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
