/*
 * Maps StockRoomServicingBU objects to STOCKROOMSSERVICINGBU rows, each keyed by the pair of stock
 * room ID (the object's ID) and business unit ID. The constructor sets the SQL strings whose
 * placeholders create, store and loadInfo bind in order; bindValues and readRow hold the shared
 * column order for those strings. The list queries all go through select, which joins STOCKROOM so
 * conditions and sort keys can use stock room columns, and the IPDStockRoom and IPDBusinessUnit
 * delegates then fill in details of the stock room or business unit. storeAll writes a business
 * unit's list by each row's database flag.
 */
package obvatia.dal.garment;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of the business units a stock room serves (table STOCKROOMSSERVICINGBU, one row
 * per stock room and business unit). The object's ID is the ID of the stock room.
 */
@Repository
public final class PDStockRoomServicingBU extends PersistenceDelegate<StockRoomServicingBU> implements IPDStockRoomServicingBU {

	/**
	 * Column order shared by CREATE, LOAD and select; readRow reads by position in this order, so
	 * a column added here must also be added to readRow, bindValues and the STORE string.
	 */
	private static final String COLUMNS = "STOCKROOM_ID, BUSINESSUNIT_ID, PRIORITY, SERVICEDAYS, PODELIVERYTERM, PURCHASESTOCKROOM, CUSTOMSDECLARATION, "
			+ "CUSTOMSEMPLOYEE_ID, LOGICALDAYSDAY1, LOGICALDAYSDAY2, LOGICALDAYSDAY3, LOGICALDAYSDAY4, LOGICALDAYSDAY5, LOGICALDAYSDAY6, LOGICALDAYSDAY7, "
			+ "SYSTEMUSER_ID, TIMESTAMP";

	/**
	 * Fills stock room fields into the rows in select (when asked) and supplies code and name in
	 * loadAll.
	 */
	private IPDStockRoom pdStockRoom;

	/**
	 * Loads the business unit of each row in loadAllBU.
	 */
	private IPDBusinessUnit pdBusinessUnit;

	public PDStockRoomServicingBU() {
		CREATE = "insert into STOCKROOMSSERVICINGBU (" + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKROOMSSERVICINGBU set PRIORITY = ?, SERVICEDAYS = ?, PODELIVERYTERM = ?, PURCHASESTOCKROOM = ?, CUSTOMSDECLARATION = ?, "
				+ "CUSTOMSEMPLOYEE_ID = ?, LOGICALDAYSDAY1 = ?, LOGICALDAYSDAY2 = ?, LOGICALDAYSDAY3 = ?, LOGICALDAYSDAY4 = ?, LOGICALDAYSDAY5 = ?, "
				+ "LOGICALDAYSDAY6 = ?, LOGICALDAYSDAY7 = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKROOM_ID = ? and BUSINESSUNIT_ID = ?";
		LOAD = "select " + COLUMNS + " from STOCKROOMSSERVICINGBU where STOCKROOM_ID = ? and BUSINESSUNIT_ID = ?";
		// Keyed on STOCKROOM_ID alone, so this statement deletes every business unit row of the
		// stock room; single pairs are deleted in storeAll and remove.
		REMOVE = "delete from STOCKROOMSSERVICINGBU where STOCKROOM_ID = ?";
		TABLENAME = "STOCKROOMSSERVICINGBU";
		TABLENAME_ID = "STOCKROOM_ID";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StockRoomServicingBU obj, long sysUserID) throws Exception {
		// The two key columns take placeholders 1 and 2, then bindValues fills 3 to 17 and returns
		// 18; the stock room ID is returned as the object's ID, so no new key is drawn.
		int col = 1;
		stmt.setLong(col++, obj.getID());
		stmt.setLong(col++, obj.getBusinessUnit().getID());
		col = bindValues(stmt, col, obj, sysUserID);
		stmt.executeUpdate();
		return obj.getID();
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StockRoomServicingBU obj, long sysUserID) throws Exception {
		// bindValues fills placeholders 1 to 15 and returns 16, so the key pair lands in 16 and
		// 17, the two placeholders of STORE's where clause; an update that touches no row throws
		// NO_DATA_FOUND.
		int col = bindValues(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		stmt.setLong(col++, obj.getBusinessUnit().getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Binds the 15 non-key columns in the order that both STORE and CREATE (after its two keys)
	 * list them, and returns the next free index so the caller can continue binding.
	 */
	private int bindValues(PreparedStatement stmt, int col, StockRoomServicingBU obj, long sysUserID) throws SQLException {
		stmt.setInt(col++, obj.getPriority());
		stmt.setInt(col++, obj.getServiceDays());
		stmt.setInt(col++, obj.getPoDeliveryTerm());
		stmt.setString(col++, obj.isPurchaseStockroom() ? "Y" : "N");
		stmt.setString(col++, obj.isCustomsDeclaration() ? "Y" : "N");
		// A missing customs employee is written as NULL; readRow turns NULL or 0 back into null.
		if (obj.getCustomsEmployee() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomsEmployee().getID());
		}
		// The seven logical-day values are nullable Integers; a null is stored as NULL rather than
		// 0 so it still reads back as null.
		Integer[] days = { obj.getLogicalDaysDay1(), obj.getLogicalDaysDay2(), obj.getLogicalDaysDay3(), obj.getLogicalDaysDay4(),
				obj.getLogicalDaysDay5(), obj.getLogicalDaysDay6(), obj.getLogicalDaysDay7() };
		for (Integer day : days) {
			if (day == null) {
				stmt.setNull(col++, Types.NUMERIC);
			} else {
				stmt.setInt(col++, day.intValue());
			}
		}
		stmt.setLong(col++, sysUserID);
		// TIMESTAMP is set to the current time on every write, not taken from the object.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StockRoomServicingBU obj) throws Exception {
		// Both parts of the key are bound; when no row matches, NO_DATA_FOUND is thrown before
		// readRow runs.
		stmt.setLong(1, obj.getID());
		stmt.setLong(2, obj.getBusinessUnit().getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readRow(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS into the object. */
	private void readRow(ResultSet rs, StockRoomServicingBU obj) throws SQLException {
		int col = 1;
		obj.setID(rs.getLong(col++));
		// The business unit is built from its ID only; its other fields are loaded elsewhere (see
		// loadAllBU).
		obj.setBusinessUnit(new BusinessUnit(rs.getLong(col++)));
		obj.setPriority(rs.getInt(col++));
		obj.setServiceDays(rs.getInt(col++));
		obj.setPoDeliveryTerm(rs.getInt(col++));
		obj.setPurchaseStockroom("Y".equals(rs.getString(col++)));
		obj.setCustomsDeclaration("Y".equals(rs.getString(col++)));
		long employeeID = rs.getLong(col++);
		// Both NULL and 0 in CUSTOMSEMPLOYEE_ID mean no customs employee.
		obj.setCustomsEmployee((rs.wasNull() || employeeID == 0) ? null : new Employee(employeeID));
		obj.setLogicalDaysDay1(intOrNull(rs, col++));
		obj.setLogicalDaysDay2(intOrNull(rs, col++));
		obj.setLogicalDaysDay3(intOrNull(rs, col++));
		obj.setLogicalDaysDay4(intOrNull(rs, col++));
		obj.setLogicalDaysDay5(intOrNull(rs, col++));
		obj.setLogicalDaysDay6(intOrNull(rs, col++));
		obj.setLogicalDaysDay7(intOrNull(rs, col++));
		obj.setSystemUserID(rs.getLong(col++));
		obj.setTimestamp(rs.getTimestamp(col++));
	}

	private static Integer intOrNull(ResultSet rs, int col) throws SQLException {
		// getInt yields 0 for NULL, so wasNull is what tells a stored 0 from no value.
		int value = rs.getInt(col);
		return rs.wasNull() ? null : Integer.valueOf(value);
	}

	/**
	 * The rows that the WHERE clause selects, with their stock rooms loaded when loadStockRoom is
	 * set. The parameters are bound as longs in the given order.
	 */
	private ArrayList<StockRoomServicingBU> select(Transaction trans, String where, long[] params, boolean loadStockRoom) throws ServerArchipelException {
		ArrayList<StockRoomServicingBU> result = new ArrayList<StockRoomServicingBU>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The replace prefixes every column after the first with SRBU., and the literal
			// prefixes the first, e.g. "STOCKROOM_ID, BUSINESSUNIT_ID" becomes "SRBU.STOCKROOM_ID,
			// SRBU.BUSINESSUNIT_ID"; this keeps STOCKROOM_ID, present in both joined tables,
			// unambiguous. The where text follows "and", so it must begin with a condition and may
			// end with an order by.
			stmt = trans.getConnection().prepareStatement("select SRBU." + COLUMNS.replace(", ", ", SRBU.")
					+ " from STOCKROOMSSERVICINGBU SRBU, STOCKROOM SR where SRBU.STOCKROOM_ID = SR.STOCKROOM_ID and " + where);
			// Parameters are bound in the order their placeholders appear in the whole text,
			// including any in the order by clause.
			for (int i = 0; i < params.length; i++) {
				stmt.setLong(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				StockRoomServicingBU srbu = new StockRoomServicingBU();
				readRow(rs, srbu);
				result.add(srbu);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Stock rooms are loaded only after the finally block has closed this query's statement
		// and result set.
		if (loadStockRoom) {
			for (StockRoomServicingBU srbu : result) {
				// pdStockRoom.loadInfo fills the stock room into this same object, so the business
				// unit and priority read from the row are saved first and restored afterwards to
				// keep the row's values.
				BusinessUnit bu = srbu.getBusinessUnit();
				int priority = srbu.getPriority();
				pdStockRoom.loadInfo(trans, srbu);
				srbu.setBusinessUnit(bu);
				srbu.setPriority(priority);
			}
		}
		return result;
	}

	/**
	 * Whether the stock room serves the business unit.
	 */
	@Override
	public boolean existsStockRoomServicingBU(Transaction trans, long stockRoomID, long businessUnitID) throws ServerArchipelException {
		// Existence is tested by loading the row through the same query.
		return loadSRBU(trans, stockRoomID, businessUnitID) != null;
	}

	/**
	 * The business units that the stock room serves, each with its code and description (the rows
	 * are matched by business unit code when the stock room is stored).
	 */
	@Override
	public ArrayList loadAllBU(Transaction trans, long stockRoomID) throws ServerArchipelException {
		ArrayList<StockRoomServicingBU> rows = select(trans, "SRBU.STOCKROOM_ID = ? order by SRBU.PRIORITY", new long[] { stockRoomID }, false);
		for (StockRoomServicingBU srbu : rows) {
			// Each row's business unit, which readRow built from its ID alone, is filled in place.
			pdBusinessUnit.loadInfo(trans, srbu.getBusinessUnit());
		}
		return rows;
	}

	/**
	 * The stock rooms serving the business unit (the business unit's own list), by priority, with
	 * the code and name of each stock room.
	 */
	@Override
	public ArrayList loadAll(Transaction trans, long businessUnitID) throws ServerArchipelException {
		ArrayList<StockRoomServicingBU> rows = select(trans, "SRBU.BUSINESSUNIT_ID = ? order by SRBU.PRIORITY", new long[] { businessUnitID }, false);
		for (StockRoomServicingBU srbu : rows) {
			// A separate StockRoom is loaded so that only its code and name are copied, leaving
			// the row's own fields as read.
			StockRoom sr = new StockRoom(srbu.getID());
			pdStockRoom.loadInfo(trans, sr);
			srbu.setCode(sr.getCode());
			srbu.setName(sr.getName());
		}
		return rows;
	}

	/**
	 * The stock room's row for the business unit, or null.
	 */
	@Override
	public StockRoomServicingBU loadSRBU(Transaction trans, long stockRoomID, long businessUnitID) throws ServerArchipelException {
		ArrayList<StockRoomServicingBU> list = select(trans, "SRBU.STOCKROOM_ID = ? and SRBU.BUSINESSUNIT_ID = ?",
				new long[] { stockRoomID, businessUnitID }, false);
		// Returns the first matching row, or null when none matches.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Writes the stock rooms serving the business unit (its own list; each row's key is its stock
	 * room) by their database flag: I creates, U updates, D removes.
	 */
	@Override
	public void storeAll(Transaction trans, long businessUnitID, ArrayList servicingBUs) throws ServerArchipelException {
		// A null list writes nothing.
		if (servicingBUs == null) {
			return;
		}
		for (Object o : servicingBUs) {
			StockRoomServicingBU srbu = (StockRoomServicingBU) o;
			// Every row is tied to the business unit passed in, whatever it held before, so the
			// create, store and delete below all key on businessUnitID.
			srbu.setBusinessUnit(new BusinessUnit(businessUnitID));
			// Rows whose flag is not I, U or D are left unwritten.
			if (srbu.getDbFlag() == 'I') {
				create(trans, srbu);
			} else if (srbu.getDbFlag() == 'U') {
				store(trans, srbu);
			} else if (srbu.getDbFlag() == 'D') {
				PreparedStatement stmt = null;
				try {
					// Deletes only this stock room and business unit pair, unlike REMOVE, which
					// drops all of the stock room's rows.
					stmt = trans.getConnection().prepareStatement("delete from STOCKROOMSSERVICINGBU where STOCKROOM_ID = ? and BUSINESSUNIT_ID = ?");
					stmt.setLong(1, srbu.getID());
					stmt.setLong(2, businessUnitID);
					stmt.executeUpdate();
				} catch (Exception ex) {
					ExceptionHandlerServer.handle(ex);
				} finally {
					DbUtils.close(stmt);
				}
			}
		}
	}

	/**
	 * The stock rooms serving the business unit that take emblems, by priority.
	 */
	@Override
	public ArrayList loadAllForEmblems(Transaction trans, long businessUnitID) throws ServerArchipelException {
		// Passes -1 as the preferred stock room, so no row sorts first unless a stock room has
		// that ID, and keeps the priority order.
		return loadAllForEmblems(trans, businessUnitID, -1, true);
	}

	/**
	 * As above; the preferred stock room comes first, and the others follow by priority (or by
	 * code when the priority is not used).
	 */
	@Override
	public ArrayList loadAllForEmblems(Transaction trans, long businessUnitID, long preferredStockRoomID, boolean useStockRoomPriority)
			throws ServerArchipelException {
		// Emblem stock rooms across all purchase settings.
		return loadAllForReservation(trans, businessUnitID, false, true, preferredStockRoomID, useStockRoomPriority);
	}

	/**
	 * The stock rooms serving the business unit from which garments (or, with emblem, emblems)
	 * are reserved: the preferred stock room first, then the others by priority (or by code when
	 * the priority is not used). With onlyPurchaseStockrooms only the purchasing stock rooms.
	 */
	@Override
	public ArrayList<StockRoom> loadAllForReservation(Transaction trans, long businessUnitID, boolean onlyPurchaseStockrooms, boolean emblem,
			long preferredStockRoomID, boolean useStockRoomPriority) throws ServerArchipelException {
		// For example, emblem false, onlyPurchaseStockrooms true and useStockRoomPriority true
		// give "... SR.SERVICEGARMENT = 'Y' and SRBU.PURCHASESTOCKROOM = 'Y' order by case when
		// SRBU.STOCKROOM_ID = ? then 0 else 1 end, SRBU.PRIORITY, SR.CODE"; the case ranks the
		// preferred stock room 0 and all others 1.
		String where = "SRBU.BUSINESSUNIT_ID = ? and " + (emblem ? "SR.SERVICEEMBLEM" : "SR.SERVICEGARMENT") + " = 'Y'"
				+ (onlyPurchaseStockrooms ? " and SRBU.PURCHASESTOCKROOM = 'Y'" : "")
				+ " order by case when SRBU.STOCKROOM_ID = ? then 0 else 1 end, " + (useStockRoomPriority ? "SRBU.PRIORITY, " : "") + "SR.CODE";
		// The business unit fills the where placeholder and the preferred stock room the one in
		// the case; the rows come back with their stock room fields loaded.
		ArrayList<StockRoomServicingBU> rows = select(trans, where, new long[] { businessUnitID, preferredStockRoomID }, true);
		// The rows are copied into a list typed as StockRoom.
		return new ArrayList<StockRoom>(rows);
	}

	/**
	 * The stock room no longer services the business unit.
	 */
	@Override
	public void remove(Transaction trans, long businessUnitID, long stockRoomID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			// The business unit is bound first to match the placeholder order; deleting no row
			// raises no error here.
			stmt = trans.getConnection().prepareStatement("delete from STOCKROOMSSERVICINGBU where BUSINESSUNIT_ID = ? and STOCKROOM_ID = ?");
			stmt.setLong(1, businessUnitID);
			stmt.setLong(2, stockRoomID);
			stmt.executeUpdate();
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
