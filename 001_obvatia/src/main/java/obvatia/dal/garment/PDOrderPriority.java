/*
 * Maps OrderPriority objects to ORDERPRIORITY and keeps their per-language descriptions in
 * ORDERPRIORITY_DESC through a DescriptionObjectPDHelper. create and store write the priority row
 * first and then the descriptions under its ID. loadInfo reads the row, all descriptions and the
 * description in the session's language, and removal deletes the description rows before the
 * priority. The finder methods select the active priority of an order type that is the default for
 * the standard, replacement or purchase category case. When several match they take the lowest
 * sequence number and load it in full. getMaxSequenceNumber gives the highest sequence number of
 * an order type.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.OrderPriority;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of order priority (table ORDERPRIORITY).
 */
@Repository
public final class PDOrderPriority extends PersistenceDelegate<OrderPriority> implements IPDOrderPriority {

	/** The descriptions per language (ORDERPRIORITY_DESC), kept with the priority as the screen's grid shows them. */
	private final DescriptionObjectPDHelper pdDescriptionObject = new DescriptionObjectPDHelper("ORDERPRIORITY_DESC");

	/**
	 * The column lists fix the positions counted in create, store and loadInfo; the Y/N columns
	 * carry the booleans.
	 */
	public PDOrderPriority() {
		CREATE = "insert into ORDERPRIORITY (ORDERPRIORITY_ID, ACTIVE, DEFAULTFORCATEGORY, DEFAULTFORREPLACEMENT, PRIORITYCOLOR, PURCHASECATEGORY, SEQUENCENUMBER, STANDARDPRIORITY, CODE, FACTORYDESCRIPTION, PRIORITYCODE, ORDERTYPE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update ORDERPRIORITY set ACTIVE = ?, DEFAULTFORCATEGORY = ?, DEFAULTFORREPLACEMENT = ?, PRIORITYCOLOR = ?, PURCHASECATEGORY = ?, SEQUENCENUMBER = ?, STANDARDPRIORITY = ?, CODE = ?, FACTORYDESCRIPTION = ?, PRIORITYCODE = ?, ORDERTYPE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ORDERPRIORITY_ID = ?";
		LOAD = "select ORDERPRIORITY_ID, ACTIVE, DEFAULTFORCATEGORY, DEFAULTFORREPLACEMENT, PRIORITYCOLOR, PURCHASECATEGORY, SEQUENCENUMBER, STANDARDPRIORITY, CODE, FACTORYDESCRIPTION, PRIORITYCODE, ORDERTYPE, SYSTEMUSER_ID, TIMESTAMP from ORDERPRIORITY where ORDERPRIORITY_ID = ?";
		REMOVE = "delete from ORDERPRIORITY where ORDERPRIORITY_ID = ?";
	}

	/**
	 * Binds the new ID and the fields in the CREATE column order and runs the insert. The
	 * descriptions are written afterwards, using the new ID.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, OrderPriority obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "ORDERPRIORITY");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setString(col++, obj.isActive() ? "Y" : "N");
		stmt.setString(col++, obj.isDefaultForCategory() ? "Y" : "N");
		stmt.setString(col++, obj.isDefaultForReplacement() ? "Y" : "N");
		stmt.setString(col++, obj.getPriorityColor());
		stmt.setInt(col++, obj.getPurchaseCategory());
		stmt.setShort(col++, obj.getSequenceNumber());
		stmt.setString(col++, obj.isStandardPriority() ? "Y" : "N");
		stmt.setString(col++, obj.getCode());
		stmt.setString(col++, obj.getFactoryDescription());
		stmt.setString(col++, obj.getPriorityCode());
		// A missing order type is written as 0 rather than NULL.
		stmt.setInt(col++, (obj.getOrderType() == null) ? 0 : obj.getOrderType().getValue());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		pdDescriptionObject.storeDescriptions(conn, id, sysUserID, obj.getAllDescriptions());
		return id;
	}

	/**
	 * Binds the same fields as create, with the ID moved to the end for the where clause. The
	 * descriptions are written only after the update has found the row.
	 */
	@Override
	public void store(Connection conn, PreparedStatement stmt, OrderPriority obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setString(col++, obj.isActive() ? "Y" : "N");
		stmt.setString(col++, obj.isDefaultForCategory() ? "Y" : "N");
		stmt.setString(col++, obj.isDefaultForReplacement() ? "Y" : "N");
		stmt.setString(col++, obj.getPriorityColor());
		stmt.setInt(col++, obj.getPurchaseCategory());
		stmt.setShort(col++, obj.getSequenceNumber());
		stmt.setString(col++, obj.isStandardPriority() ? "Y" : "N");
		stmt.setString(col++, obj.getCode());
		stmt.setString(col++, obj.getFactoryDescription());
		stmt.setString(col++, obj.getPriorityCode());
		stmt.setInt(col++, (obj.getOrderType() == null) ? 0 : obj.getOrderType().getValue());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// No updated row throws NO_DATA_FOUND before any description is written.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
		pdDescriptionObject.storeDescriptions(conn, obj.getID(), sysUserID, obj.getAllDescriptions());
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, OrderPriority obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the ID already on the object.
			int col = 2;
			// Anything other than Y, including NULL, reads as false.
			obj.setActive("Y".equals(rs.getString(col++)));
			obj.setDefaultForCategory("Y".equals(rs.getString(col++)));
			obj.setDefaultForReplacement("Y".equals(rs.getString(col++)));
			obj.setPriorityColor(rs.getString(col++));
			obj.setPurchaseCategory(rs.getInt(col++));
			obj.setSequenceNumber(rs.getShort(col++));
			obj.setStandardPriority("Y".equals(rs.getString(col++)));
			obj.setCode(rs.getString(col++));
			obj.setFactoryDescription(rs.getString(col++));
			obj.setPriorityCode(rs.getString(col++));
			// The stored number, which is 0 when create or store had no order type, is turned back
			// into an OrderType by OrderType.valueOf.
			obj.setOrderType(OrderPriority.OrderType.valueOf(rs.getInt(col++)));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
			// Loads the descriptions of every language. The line below then takes the one for the
			// session's current language, so loading depends on a session with a current language.
			obj.setAllDescriptions(pdDescriptionObject.loadDescriptions(conn, obj.getID()));
			// the grid and the combo boxes show the description in the session's language
			obj.setDescription(pdDescriptionObject.getDescription(conn, obj.getID(), getSession().getCurrentLanguage().getID()));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Deletes the description rows of the priority so that none are left keyed to an ID that no
	 * longer exists.
	 */
	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
		removeRecords(trans, "ORDERPRIORITY_DESC", "ORDERPRIORITY_ID", id);
	}

	/**
	 * The active default priority of the order type: the standard one, or the one for replacements.
	 */
	@Override
	public OrderPriority getDefaultPriority(Transaction trans, OrderPriority.OrderType orderType, boolean forReplacement) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		OrderPriority result = null;
		try {
			// Column names cannot be bound as parameters, so forReplacement picks
			// DEFAULTFORREPLACEMENT or STANDARDPRIORITY by concatenation. Ordering by
			// SEQUENCENUMBER makes the first row the lowest one: sequence 2 wins over 5 when both
			// are marked.
			stmt = trans.getConnection().prepareStatement("select ORDERPRIORITY_ID from ORDERPRIORITY where ORDERTYPE = ? and ACTIVE = 'Y' and " + (forReplacement ? "DEFAULTFORREPLACEMENT" : "STANDARDPRIORITY") + " = 'Y' order by SEQUENCENUMBER");
			stmt.setInt(1, orderType.getValue());
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = new OrderPriority(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The result is null when no active default exists. The full load runs after the query's
		// result set and statement are closed.
		if (result != null) {
			loadInfo(trans, result);
		}
		return result;
	}

	/**
	 * The active purchase order priority that is the default of the purchase category.
	 */
	@Override
	public OrderPriority getDefaultPriorityForPurchaseOrderCategory(Transaction trans, int orderCategory) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		OrderPriority result = null;
		try {
			// The order type is always PURCHASEORDER here; only the purchase category comes from
			// the caller.
			stmt = trans.getConnection().prepareStatement("select ORDERPRIORITY_ID from ORDERPRIORITY where ORDERTYPE = ? and ACTIVE = 'Y' and PURCHASECATEGORY = ? and DEFAULTFORCATEGORY = 'Y' order by SEQUENCENUMBER");
			stmt.setInt(1, OrderPriority.OrderType.PURCHASEORDER.getValue());
			stmt.setInt(2, orderCategory);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = new OrderPriority(rs.getLong(1));
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		if (result != null) {
			loadInfo(trans, result);
		}
		return result;
	}

	/**
	 * The highest sequence number among the priorities of the order type.
	 */
	@Override
	public short getMaxSequenceNumber(Transaction trans, OrderPriority.OrderType orderType) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		short result = 0;
		try {
			// nvl turns the NULL max of an order type without priorities into 0. Priorities with
			// sequence numbers 1, 3 and 7 give 7, and no priorities give 0.
			stmt = trans.getConnection().prepareStatement("select nvl(max(SEQUENCENUMBER), 0) from ORDERPRIORITY where ORDERTYPE = ?");
			stmt.setInt(1, orderType.getValue());
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getShort(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
