/*
 * Stores the emblems ordered on work order lines in WORKORDERLINEEMBLEM and answers queries about
 * them. These cover whether a line has emblems with ATTACHMENTBY 2, the quantity requested for a
 * line, the work order that owns an emblem, and the lists of emblems of a line or of a whole work
 * order. The list loads go through loadFor, which collects keys and then loads each emblem.
 * storeAll writes a line's edited list back, choosing remove, store or create from each emblem's
 * flag and key. create, store and loadInfo bind and read in the column order of the constructor's
 * strings.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of work order line emblem (table WORKORDERLINEEMBLEM).
 */
@Repository
public final class PDWorkOrderLineEmblem extends PersistenceDelegate<WorkOrderLineEmblem> implements IPDWorkOrderLineEmblem {

	public PDWorkOrderLineEmblem() {
		CREATE = "insert into WORKORDERLINEEMBLEM (WORKORDERLINEEMBLEM_ID, PRODUCT_ID, QTYISSUED, QTYREQUESTED, SALESPRICE, SIZEDEFINITION_ID, EMBLEMTEMPLATELINE_ID, WORKORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update WORKORDERLINEEMBLEM set PRODUCT_ID = ?, QTYISSUED = ?, QTYREQUESTED = ?, SALESPRICE = ?, SIZEDEFINITION_ID = ?, EMBLEMTEMPLATELINE_ID = ?, WORKORDERLINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERLINEEMBLEM_ID = ?";
		LOAD = "select WORKORDERLINEEMBLEM_ID, PRODUCT_ID, QTYISSUED, QTYREQUESTED, SALESPRICE, SIZEDEFINITION_ID, EMBLEMTEMPLATELINE_ID, WORKORDERLINE_ID, SYSTEMUSER_ID, TIMESTAMP from WORKORDERLINEEMBLEM where WORKORDERLINEEMBLEM_ID = ?";
		REMOVE = "delete from WORKORDERLINEEMBLEM where WORKORDERLINEEMBLEM_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, WorkOrderLineEmblem obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "WORKORDERLINEEMBLEM");
		int col = 1;
		stmt.setLong(col++, id);
		// Product, size definition, emblem template line and work order line are written as their
		// IDs, or as SQL null of type NUMERIC when missing.
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setInt(col++, obj.getQtyIssued());
		stmt.setInt(col++, obj.getQtyRequested());
		// The quantities are ints and the sales price is a double, all bound as given.
		stmt.setDouble(col++, obj.getSalesPrice());
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		if (obj.getEmblemTemplateLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getEmblemTemplateLine().getID());
		}
		if (obj.getWorkOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLine().getID());
		}
		// The user and the timestamp are taken from the argument and from the clock at the call,
		// not from the object.
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, WorkOrderLineEmblem obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setInt(col++, obj.getQtyIssued());
		stmt.setInt(col++, obj.getQtyRequested());
		stmt.setDouble(col++, obj.getSalesPrice());
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		if (obj.getEmblemTemplateLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getEmblemTemplateLine().getID());
		}
		if (obj.getWorkOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLine().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		// The key fills the final where placeholder. No row updated is reported with
		// NO_DATA_FOUND.
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, WorkOrderLineEmblem obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key already in the object, so reading starts at 2.
			int col = 2;
			long productID = rs.getLong(col++);
			// For product and size definition, a stored 0 counts as no reference, the same as SQL
			// null. For emblem template line and work order line, only SQL null does.
			obj.setProduct((rs.wasNull() || productID == 0) ? null : new Product(productID));
			obj.setQtyIssued(rs.getInt(col++));
			obj.setQtyRequested(rs.getInt(col++));
			obj.setSalesPrice(rs.getDouble(col++));
			long sizeDefinitionID = rs.getLong(col++);
			obj.setSizeDefinition((rs.wasNull() || sizeDefinitionID == 0) ? null : new SizeDefinition(sizeDefinitionID));
			long emblemTemplateLineID = rs.getLong(col++);
			obj.setEmblemTemplateLine(rs.wasNull() ? null : new EmblemTemplateLine(emblemTemplateLineID));
			long workOrderLineID = rs.getLong(col++);
			obj.setWorkOrderLine(rs.wasNull() ? null : new WorkOrderLine(workOrderLineID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Whether the line has emblems embroidered directly on the garment (attachment by 2).
	 */
	@Override
	public boolean existsEmblemsDirectEmbroidery(Transaction trans, long wolID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// count(*) always returns one row, holding 0 when the line has no such emblem, so the
			// result is then false.
			stmt = trans.getConnection().prepareStatement("select count(*) from WORKORDERLINEEMBLEM where WORKORDERLINE_ID = ? and ATTACHMENTBY = 2");
			stmt.setLong(1, wolID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(1) > 0;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The emblems requested for the line.
	 */
	@Override
	public int getOrderedQuantity(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int result = 0;
		try {
			// nvl turns the null sum of a line without emblems into 0. Example: emblems requesting
			// 3 and 2 give 5.
			stmt = trans.getConnection().prepareStatement("select nvl(sum(QTYREQUESTED), 0) from WORKORDERLINEEMBLEM where WORKORDERLINE_ID = ?");
			stmt.setLong(1, workOrderLineID);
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
	 * The work order of the emblem line with its origin and processing stock room.
	 */
	@Override
	public WorkOrder getWorkOrderOriginAndStockRoom(Transaction trans, long woleID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		WorkOrder result = null;
		try {
			// The emblem leads through its work order line to the work order. With no matching
			// emblem there is no row, and the method returns null.
			stmt = trans.getConnection().prepareStatement("select WO.WORKORDER_ID, WO.ORIGIN, WO.PROCESSINGSTOCKROOM_ID from WORKORDER WO, WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE "
					+ "where WOLE.WORKORDERLINEEMBLEM_ID = ? and WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID and WO.WORKORDER_ID = WOL.WORKORDER_ID");
			stmt.setLong(1, woleID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Only the key, the origin and the processing stock room are set on the returned
				// work order. A null stock room column leaves the stock room null.
				result = new WorkOrder(rs.getLong(1));
				result.setOrigin(rs.getInt(2));
				long stockRoomID = rs.getLong(3);
				result.setProcessingStockRoom(rs.wasNull() ? null : new StockRoom(stockRoomID));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Runs sql with one long bound and returns the emblems whose keys it selects, loaded in the
	 * query's order. Keys are gathered and the cursor closed first, so the per-emblem loads never
	 * run while this result set is open. N keys cost one query plus N loads.
	 */
	private ArrayList loadFor(Transaction trans, String sql, long id) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList result = new ArrayList();
		for (Object o : ids) {
			WorkOrderLineEmblem wole = new WorkOrderLineEmblem(((Long) o).longValue());
			loadInfo(trans, wole);
			result.add(wole);
		}
		return result;
	}

	/**
	 * The emblems of all lines of the work order.
	 */
	@Override
	public ArrayList loadAllWO(Transaction trans, long workOrderID) throws ServerArchipelException {
		// Joins through WORKORDERLINE so that emblems of every line of the order come back,
		// ordered by emblem key.
		return loadFor(trans, "select WOLE.WORKORDERLINEEMBLEM_ID from WORKORDERLINEEMBLEM WOLE, WORKORDERLINE WOL where WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID "
				+ "and WOL.WORKORDER_ID = ? order by WOLE.WORKORDERLINEEMBLEM_ID", workOrderID);
	}

	/**
	 * The emblems of the work order line.
	 */
	@Override
	public ArrayList loadAll(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		return loadFor(trans, "select WORKORDERLINEEMBLEM_ID from WORKORDERLINEEMBLEM where WORKORDERLINE_ID = ? order by WORKORDERLINEEMBLEM_ID", workOrderLineID);
	}

	/**
	 * The same in a transaction of the session.
	 */
	@Override
	public ArrayList loadAll(long workOrderLineID) throws ServerArchipelException {
		Transaction trans = null;
		try {
			// The transaction is taken for the current session and released in finally, even when
			// the load fails. The null check covers a failed getTransaction.
			trans = TransactionManager.getInstance().getTransaction(getSession());
			return loadAll(trans, workOrderLineID);
		} finally {
			if (trans != null) {
				TransactionManager.getInstance().releaseTransaction(trans);
			}
		}
	}

	/**
	 * Writes the emblems of a work order line: new ones are created, changed ones stored, the
	 * ones marked for deletion removed.
	 */
	@Override
	public void storeAll(Transaction trans, long workOrderLineID, ArrayList emblems) throws ServerArchipelException {
		// A null list writes nothing.
		if (emblems == null) {
			return;
		}
		for (Object o : emblems) {
			WorkOrderLineEmblem wole = (WorkOrderLineEmblem) o;
			// A 'D' flag removes an emblem that was saved. One without a positive key was never
			// written, so it is just skipped.
			if (wole.getDbFlag() == 'D') {
				if (wole.getID() > 0) {
					remove(trans, wole.getID());
				}
				continue;
			}
			// An emblem without a work order line is attached to the line being stored before it
			// is written.
			if (wole.getWorkOrderLine() == null) {
				wole.setWorkOrderLine(new WorkOrderLine(workOrderLineID));
			}
			// A positive key means the row exists and is updated; otherwise a new row is created.
			// Writes happen in list order, and each element must be a WorkOrderLineEmblem.
			if (wole.getID() > 0) {
				store(trans, wole);
			} else {
				create(trans, wole);
			}
		}
	}
}
