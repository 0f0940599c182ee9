/*
 * Reads and writes OR packs in UNIQUEORPACK, where a pack's key is the same value as the key of
 * its own row in UNIQUEITEM, and runs the pack workflow queries around it: assembly start and end,
 * loading onto and off carts, cancelling, completeness checks and the status control lists. create
 * and store bind through bind, setKey and setTimestamp in the column order of CREATE and STORE,
 * and loadInfo reads in the column order of LOAD. The workflow methods go through selectLong,
 * selectIDs and update, each of which opens and closes its own statement on the transaction's
 * connection and passes SQL errors to ExceptionHandlerServer.handle. Several methods take an ID
 * named for the unique item and use it as UNIQUEORPACK_ID, which works because the two keys are
 * equal.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.garment.Stay;
import obvatia.bl.ors.UniqueORPackContents;
import obvatia.bl.plant.Employee;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.TreatmentType;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.bl.scan.UniqueORPack;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ors.DTOORPackStatusControlPacks;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * Persistence of UniqueORPack: the rows of table UNIQUEORPACK, an assembled OR pack (a unique
 * item: UNIQUEORPACK_ID and UNIQUEITEM_ID are the key of its unique item) with who assembled,
 * loaded, delivered, cancelled and recalled it and when. Its contents are in UNIQUEORPACKCONTENTS
 * (the uniquely coded items in UNIQUEORPACKUNIQUECONTENTS), the cart it is on in
 * UNIQUEORPACKCART, its sterilization in UNIQUEORPACKSTERILE.
 */
@Repository
public final class PDUniqueORPack extends PersistenceDelegate<UniqueORPack> implements IPDUniqueORPack {

	/**
	 * loadInfo reads these 23 columns by position after the six UNIQUEITEM columns of LOAD, so
	 * reordering or inserting one shifts every later read.
	 */
	private static final String PACK_COLUMNS = "UOP.ASSEMBLYPACKINGNOTELINE_ID, UOP.CREATIONEMPLOYEE_ID, UOP.CREATIONTIMESTAMP, UOP.CUSTOMER_ID, UOP.LABELLAYOUT_ID, "
			+ "UOP.STOCKEXPIRATIONDATE, UOP.TREATMENTTYPE_ID, UOP.ASSEMBLEEMPLOYEE_ID, UOP.ASSEMBLETIMESTAMP, UOP.ASSEMBLEENDTIMESTAMP, UOP.ASSEMBLESECONDS, "
			+ "UOP.LOADEMPLOYEE_ID, UOP.LOADTIMESTAMP, UOP.CANCELEMPLOYEE_ID, UOP.CANCELTIMESTAMP, UOP.DELIVERYEMPLOYEE_ID, UOP.DELIVERYTIMESTAMP, "
			+ "UOP.DELIVERYPOINT_ID, UOP.RECALLEMPLOYEE_ID, UOP.RECALLTIMESTAMP, UOP.REASONCODE, UOP.SYSTEMUSER_ID, UOP.TIMESTAMP";

	/**
	 * The same 23 columns in the same order as PACK_COLUMNS and as the first 23 columns of CREATE,
	 * which lets one bind method serve both create and store.
	 */
	private static final String PACK_SET = "ASSEMBLYPACKINGNOTELINE_ID = ?, CREATIONEMPLOYEE_ID = ?, CREATIONTIMESTAMP = ?, CUSTOMER_ID = ?, LABELLAYOUT_ID = ?, "
			+ "STOCKEXPIRATIONDATE = ?, TREATMENTTYPE_ID = ?, ASSEMBLEEMPLOYEE_ID = ?, ASSEMBLETIMESTAMP = ?, ASSEMBLEENDTIMESTAMP = ?, ASSEMBLESECONDS = ?, "
			+ "LOADEMPLOYEE_ID = ?, LOADTIMESTAMP = ?, CANCELEMPLOYEE_ID = ?, CANCELTIMESTAMP = ?, DELIVERYEMPLOYEE_ID = ?, DELIVERYTIMESTAMP = ?, "
			+ "DELIVERYPOINT_ID = ?, RECALLEMPLOYEE_ID = ?, RECALLTIMESTAMP = ?, REASONCODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?";

	/**
	 * Delegate that getORPackContents uses to load every content line it finds.
	 */
	private IPDUniqueORPackContents pdUniqueORPackContents;

	public PDUniqueORPack() {
		TABLENAME = "UNIQUEORPACK";
		TABLENAME_ID = "UNIQUEORPACK_ID";
		// bind fills placeholders 1 to 23. The last two, UNIQUEORPACK_ID and UNIQUEITEM_ID, both
		// receive the object's ID.
		CREATE = "insert into UNIQUEORPACK (ASSEMBLYPACKINGNOTELINE_ID, CREATIONEMPLOYEE_ID, CREATIONTIMESTAMP, CUSTOMER_ID, LABELLAYOUT_ID, STOCKEXPIRATIONDATE, "
				+ "TREATMENTTYPE_ID, ASSEMBLEEMPLOYEE_ID, ASSEMBLETIMESTAMP, ASSEMBLEENDTIMESTAMP, ASSEMBLESECONDS, LOADEMPLOYEE_ID, LOADTIMESTAMP, CANCELEMPLOYEE_ID, "
				+ "CANCELTIMESTAMP, DELIVERYEMPLOYEE_ID, DELIVERYTIMESTAMP, DELIVERYPOINT_ID, RECALLEMPLOYEE_ID, RECALLTIMESTAMP, REASONCODE, SYSTEMUSER_ID, TIMESTAMP, "
				+ "UNIQUEORPACK_ID, UNIQUEITEM_ID) values (" + getParams(25) + ")";
		// The inner join with UNIQUEITEM means a pack whose unique item row is missing raises
		// NO_DATA_FOUND, just like a missing pack. Columns 1 to 6 come from the unique item.
		LOAD = "select UI.PRIMARYID, UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, UI.FINISHINGMETHOD_ID, UI.STATUS_ID, UI.STAY_ID, " + PACK_COLUMNS
				+ " from UNIQUEORPACK UOP, UNIQUEITEM UI where UOP.UNIQUEORPACK_ID = ? and UI.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID";
		STORE = "update UNIQUEORPACK set " + PACK_SET + " where UNIQUEORPACK_ID = ?";
		REMOVE = "delete from UNIQUEORPACK where UNIQUEORPACK_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, UniqueORPack obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Columns 1 to 6 are the UNIQUEITEM values, and column 7 is the first of PACK_COLUMNS.
			int col = 1;
			obj.setPrimaryID(rs.getString(col++));
			// Each reference column is read with getLong and then wasNull, so a NULL becomes a
			// null reference rather than a shell object with ID 0.
			long id = rs.getLong(col++);
			obj.setProduct(rs.wasNull() ? null : new Product(id));
			id = rs.getLong(col++);
			obj.setSizeDefinition(rs.wasNull() ? null : new SizeDefinition(id));
			id = rs.getLong(col++);
			obj.setFinishingMethod(rs.wasNull() ? null : new FinishingMethod(id));
			id = rs.getLong(col++);
			obj.setStatus(rs.wasNull() ? null : new Status(id));
			id = rs.getLong(col++);
			obj.setStay(rs.wasNull() ? null : new Stay(id));
			id = rs.getLong(col++);
			obj.setAssemblePackingNoteLine(rs.wasNull() ? null : new PackingNoteLine(id));
			id = rs.getLong(col++);
			obj.setCreationEmployee(rs.wasNull() ? null : new Employee(id));
			obj.setCreationTimestamp(rs.getTimestamp(col++));
			id = rs.getLong(col++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(id));
			id = rs.getLong(col++);
			obj.setLabelLayout(rs.wasNull() ? null : new LabelLayout(id));
			// getDate returns null for a NULL column, so a pack without a stock expiration date
			// keeps a null date.
			obj.setStockExpirationDate(rs.getDate(col++));
			id = rs.getLong(col++);
			obj.setTreatmentType(rs.wasNull() ? null : new TreatmentType(id));
			obj.setAssembleEmployee(employee(rs, col++));
			obj.setAssembleTimestamp(rs.getTimestamp(col++));
			obj.setAssembleEndTimestamp(rs.getTimestamp(col++));
			// getInt returns 0 for NULL, so a pack that was never timed reads as 0 seconds.
			obj.setAssembleSeconds(rs.getInt(col++));
			obj.setLoadEmployee(employee(rs, col++));
			obj.setLoadTimestamp(rs.getTimestamp(col++));
			obj.setCancelEmployee(employee(rs, col++));
			obj.setCancelTimestamp(rs.getTimestamp(col++));
			obj.setDeliveryEmployee(employee(rs, col++));
			obj.setDeliveryTimestamp(rs.getTimestamp(col++));
			id = rs.getLong(col++);
			obj.setDeliveryPoint(rs.wasNull() ? null : new DeliveryPoint(id));
			obj.setRecallEmployee(employee(rs, col++));
			obj.setRecallTimestamp(rs.getTimestamp(col++));
			obj.setReasoneCode(rs.getString(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Shared read for the five employee columns, using the same wasNull rule as the other
	 * references.
	 */
	private static Employee employee(ResultSet rs, int col) throws SQLException {
		long id = rs.getLong(col);
		return rs.wasNull() ? null : new Employee(id);
	}

	/**
	 * Binds the ID only for a PersistentObject with a positive ID. null, any other type, and an ID
	 * of 0 or below are all bound as NULL; for example, a Customer with ID 0 is stored as no
	 * customer at all.
	 */
	private static void setKey(PreparedStatement stmt, int col, Object po) throws SQLException {
		if (po instanceof PersistentObject && ((PersistentObject) po).getID() > 0) {
			stmt.setLong(col, ((PersistentObject) po).getID());
		} else {
			stmt.setNull(col, Types.NUMERIC);
		}
	}

	/**
	 * Converts any java.util.Date to a Timestamp with the same milliseconds. null is bound as a
	 * typed TIMESTAMP NULL.
	 */
	private static void setTimestamp(PreparedStatement stmt, int col, java.util.Date value) throws SQLException {
		if (value != null) {
			stmt.setTimestamp(col, new Timestamp(value.getTime()));
		} else {
			stmt.setNull(col, Types.TIMESTAMP);
		}
	}

	/**
	 * Creates the pack row of the unique item (the object's key); returns that key.
	 */
	@Override
	public long create(Connection conn, PreparedStatement stmt, UniqueORPack obj, long sysUserID) throws Exception {
		// bind returns 24. No new key is drawn here, so the caller must already have set the
		// object's ID to the key of the pack's existing unique item.
		int col = bind(stmt, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		stmt.setLong(col++, obj.getID());
		stmt.executeUpdate();
		return obj.getID();
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, UniqueORPack obj, long sysUserID) throws Exception {
		int col = bind(stmt, obj, sysUserID);
		// The key is placeholder 24, the WHERE clause after the 23 SET values.
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means no pack has this ID, and this is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	/**
	 * Binds the 23 shared columns in PACK_SET order and returns the next free index. The object
	 * also receives the timestamp that was written, so the object and the row agree after a
	 * successful statement.
	 */
	private int bind(PreparedStatement stmt, UniqueORPack obj, long sysUserID) throws SQLException {
		int col = 1;
		setKey(stmt, col++, obj.getAssemblePackingNoteLine());
		setKey(stmt, col++, obj.getCreationEmployee());
		setTimestamp(stmt, col++, obj.getCreationTimestamp());
		setKey(stmt, col++, obj.getCustomer());
		setKey(stmt, col++, obj.getLabelLayout());
		// The stock expiration date is bound as a SQL DATE, which keeps the day and not the time.
		if (obj.getStockExpirationDate() != null) {
			stmt.setDate(col++, new Date(obj.getStockExpirationDate().getTime()));
		} else {
			stmt.setNull(col++, Types.DATE);
		}
		setKey(stmt, col++, obj.getTreatmentType());
		setKey(stmt, col++, obj.getAssembleEmployee());
		setTimestamp(stmt, col++, obj.getAssembleTimestamp());
		setTimestamp(stmt, col++, obj.getAssembleEndTimestamp());
		// Assembly seconds is a primitive, so it is always bound as a number and never as NULL.
		stmt.setInt(col++, obj.getAssembleSeconds());
		setKey(stmt, col++, obj.getLoadEmployee());
		setTimestamp(stmt, col++, obj.getLoadTimestamp());
		setKey(stmt, col++, obj.getCancelEmployee());
		setTimestamp(stmt, col++, obj.getCancelTimestamp());
		setKey(stmt, col++, obj.getDeliveryEmployee());
		setTimestamp(stmt, col++, obj.getDeliveryTimestamp());
		setKey(stmt, col++, obj.getDeliveryPoint());
		setKey(stmt, col++, obj.getRecallEmployee());
		setTimestamp(stmt, col++, obj.getRecallTimestamp());
		stmt.setString(col++, obj.getReasoneCode());
		stmt.setLong(col++, sysUserID);
		// One instant serves both the row and the object, so the two timestamps are identical.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(col++, now);
		obj.setTimestamp(now);
		return col;
	}

	/**
	 * Returns the first column of the first row. It returns -1 when there is no row or that value
	 * is NULL, and ignores any further rows. Parameters are bound with setObject, so their SQL
	 * types follow their Java types.
	 */
	private long selectLong(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				long value = rs.getLong(1);
				// An aggregate such as min over no matching rows still returns one row holding
				// NULL, which comes out as -1. The find methods below rely on this.
				return rs.wasNull() ? -1 : value;
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * Collects the first column of every row in query order. A query with no rows gives an empty
	 * list.
	 */
	private ArrayList<Long> selectIDs(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> result = new ArrayList<Long>();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Returns the number of affected rows. A null parameter is bound as a NUMERIC NULL, which is
	 * how key() passes "not given" to nvl in the SQL.
	 */
	private int update(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				if (params[i] == null) {
					stmt.setNull(i + 1, Types.NUMERIC);
				} else {
					stmt.setObject(i + 1, params[i]);
				}
			}
			return stmt.executeUpdate();
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return 0;
	}

	/**
	 * Maps an ID of 0 or below to null. For example, loadEmployeeID -1 becomes null, and nvl(?,
	 * LOADEMPLOYEE_ID) then keeps the stored employee.
	 */
	private static Long key(long id) {
		return id > 0 ? Long.valueOf(id) : null;
	}

	/**
	 * Whether the item may be handled: true when it is in no pack, or its pack was delivered or
	 * cancelled.
	 */
	@Override
	public boolean validateUIStatusIfUIIsPackContent(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		// Counts the packs that are still open (neither delivered nor cancelled) and list this
		// item among their unique contents. Any such pack makes the result false.
		return selectLong(trans, "select count(*) from UNIQUEORPACKUNIQUECONTENTS UC, UNIQUEORPACKCONTENTS C, UNIQUEORPACK UOP where UC.UNIQUEITEM_ID = ? "
				+ "and C.UNIQUEORPACKCONTENTS_ID = UC.UNIQUEORPACKCONTENTS_ID and UOP.UNIQUEITEM_ID = C.UNIQUEITEM_ID and UOP.DELIVERYTIMESTAMP is null "
				+ "and UOP.CANCELTIMESTAMP is null", Long.valueOf(uniqueItemID)) <= 0;
	}

	/**
	 * The uniquely coded items of the pack (keys only).
	 */
	@Override
	public ArrayList getUniqueItemsFromUPUC(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		// Returns a raw list of UniqueItemPool shells carrying only their IDs, ordered by the key
		// of the unique content row.
		ArrayList result = new ArrayList();
		for (Long id : selectIDs(trans, "select UC.UNIQUEITEM_ID from UNIQUEORPACKCONTENTS C, UNIQUEORPACKUNIQUECONTENTS UC where C.UNIQUEITEM_ID = ? "
				+ "and UC.UNIQUEORPACKCONTENTS_ID = C.UNIQUEORPACKCONTENTS_ID order by UC.UNIQUEORPACKUNIQUECONTENTS_ID", Long.valueOf(uniqueItemID))) {
			result.add(new UniqueItemPool(id.longValue()));
		}
		return result;
	}

	/**
	 * loadOnCart for the pack with the ID code.
	 */
	@Override
	public void loadOnCart(Transaction trans, long cartID, String idCode, long loadEmployeeID, long assembleEmployeeID, Timestamp loadStartTimestamp, Stay currentCartStay,
			int loadStatus, long treatmentTypeID, long customerID) throws ServerArchipelException {
		// Resolves the ID code, the PRIMARYID of the pack's unique item, to the pack key. The
		// result is -1 when no pack has that code.
		long packID = selectLong(trans, "select UOP.UNIQUEORPACK_ID from UNIQUEORPACK UOP, UNIQUEITEM UI where UI.PRIMARYID = ? and UOP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID", idCode);
		// An unknown ID code goes to the handler as NO_DATA_FOUND, and nothing is updated.
		if (packID <= 0) {
			ExceptionHandlerServer.handle(new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND));
			return;
		}
		loadOnCart(trans, new UniqueORPack(packID), cartID, loadEmployeeID, assembleEmployeeID, loadStartTimestamp, currentCartStay, loadStatus, treatmentTypeID, customerID);
	}

	/**
	 * Records the loading of the pack (employees, time, load status and the treatment type and
	 * customer when given), moves its unique item to the stay and, with a cart, puts it on the
	 * cart.
	 */
	@Override
	public void loadOnCart(Transaction trans, UniqueORPack uniqueORPack, long cartID, long loadEmployeeID, long assembleEmployeeID, Timestamp loadStartTimestamp,
			Stay currentCartStay, int loadStatus, long treatmentTypeID, long customerID) throws ServerArchipelException {
		// One instant is shared by the pack row, the unique item row and the cart row, so all
		// three carry the same TIMESTAMP.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// nvl keeps the stored employees, treatment type and customer wherever the argument is 0
		// or below. LOADTIMESTAMP and LOADSTATUS are always overwritten, and the load time is the
		// caller's start time, not now.
		update(trans, "update UNIQUEORPACK set LOADEMPLOYEE_ID = nvl(?, LOADEMPLOYEE_ID), ASSEMBLEEMPLOYEE_ID = nvl(?, ASSEMBLEEMPLOYEE_ID), LOADTIMESTAMP = ?, "
				+ "LOADSTATUS = ?, TREATMENTTYPE_ID = nvl(?, TREATMENTTYPE_ID), CUSTOMER_ID = nvl(?, CUSTOMER_ID), SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEORPACK_ID = ?",
				key(loadEmployeeID), key(assembleEmployeeID), loadStartTimestamp, Integer.valueOf(loadStatus), key(treatmentTypeID), key(customerID),
				Long.valueOf(trans.getSysUserID()), now, Long.valueOf(uniqueORPack.getID()));
		// The unique item moves to the stay only when the stay has a positive ID. The in-memory
		// pack is updated to match.
		if (currentCartStay != null && currentCartStay.getID() > 0) {
			// The pack's ID is used as UNIQUEITEM_ID because the two keys are equal.
			update(trans, "update UNIQUEITEM set STAY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?", Long.valueOf(currentCartStay.getID()),
					Long.valueOf(trans.getSysUserID()), now, Long.valueOf(uniqueORPack.getID()));
			uniqueORPack.setStay(currentCartStay);
		}
		// A cart row is written only for a positive cart ID, and each call inserts a new row with
		// a freshly drawn key.
		if (cartID > 0) {
			try {
				// getTableNextID can throw SQLException outside update, so it is caught here to
				// reach the same handler as the other errors.
				update(trans, "insert into UNIQUEORPACKCART (UNIQUEORPACKCART_ID, CART_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
						Long.valueOf(getTableNextID(trans, "UNIQUEORPACKCART")), Long.valueOf(cartID), Long.valueOf(uniqueORPack.getID()), Long.valueOf(trans.getSysUserID()), now);
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Takes the pack off its cart.
	 */
	@Override
	public void unloadFromCart(Transaction trans, long uniqueORPackID, long employeeID) throws ServerArchipelException {
		// Every cart row of the pack is removed first. No nvl is used here, so an employee ID of 0
		// or below overwrites any stored unload employee with NULL.
		update(trans, "delete from UNIQUEORPACKCART where UNIQUEITEM_ID = ?", Long.valueOf(uniqueORPackID));
		update(trans, "update UNIQUEORPACK set UNLOADEMPLOYEE_ID = ?, UNLOADTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEORPACK_ID = ?", key(employeeID),
				new Timestamp(System.currentTimeMillis()), Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()), Long.valueOf(uniqueORPackID));
	}

	@Override
	public ArrayList getPacksForRecallSterilizationRun(Transaction trans, long sterilizationRunID) throws ServerArchipelException {
		// Recalled and cancelled packs are left out, so a pack that was already recalled is not
		// offered again. The join compares UNIQUEORPACK_ID with UNIQUEITEM_ID, which relies on the
		// two keys being equal.
		return new ArrayList(selectIDs(trans, "select UOPS.UNIQUEITEM_ID from UNIQUEORPACKSTERILE UOPS, UNIQUEORPACK UOP where UOPS.STERILIZATIONRUN_ID = ? "
				+ "and UOP.UNIQUEORPACK_ID = UOPS.UNIQUEITEM_ID and UOP.RECALLTIMESTAMP is null and UOP.CANCELTIMESTAMP is null order by UOPS.UNIQUEITEM_ID",
				Long.valueOf(sterilizationRunID)));
	}

	@Override
	public ArrayList getAllPacksForSterilizationRun(Transaction trans, long sterilizationRunID) throws ServerArchipelException {
		// Unlike the recall list, this returns every pack of the run, including recalled and
		// cancelled ones, as Long keys.
		return new ArrayList(selectIDs(trans, "select UOPS.UNIQUEITEM_ID from UNIQUEORPACKSTERILE UOPS where UOPS.STERILIZATIONRUN_ID = ? order by UOPS.UNIQUEITEM_ID",
				Long.valueOf(sterilizationRunID)));
	}

	/** The columns of the status control rows (pack in UOP, its unique item in UI). */
	private static final String STATUS_CONTROL_COLUMNS = "select UOP.UNIQUEORPACK_ID, UI.PRIMARYID, P.PRODUCT_ID, P.CODE, P.SHORTDESCRIPTION, "
			+ "(select S.CODE from STATUS S where S.STATUS_ID = UI.STATUS_ID), (select C.NAME from CUSTOMER C where C.CUSTOMER_ID = UOP.CUSTOMER_ID), "
			+ "(select DP.CODE from DELIVERYPOINT DP where DP.DELIVERYPOINT_ID = UOP.DELIVERYPOINT_ID), "
			+ "(select max(SR.CHARGENUMBER) from UNIQUEORPACKSTERILE UOPS, STERILIZATIONRUN SR where UOPS.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID "
			+ "and SR.STERILIZATIONRUN_ID = UOPS.STERILIZATIONRUN_ID), "
			+ "(select max(UOPS.STERILIZATIONTIMESTAMP) from UNIQUEORPACKSTERILE UOPS where UOPS.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID), "
			+ "UOP.STOCKEXPIRATIONDATE, nvl(UOP.ASSEMBLEENDTIMESTAMP, UOP.CREATIONTIMESTAMP) "
			+ "from UNIQUEORPACK UOP, UNIQUEITEM UI, PRODUCT P where UI.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID and P.PRODUCT_ID = UI.PRODUCT_ID";

	/**
	 * Binds the fixed parameters from index 1 and then the criteria's variables from the next
	 * index. The 12 columns are read by position in the order of STATUS_CONTROL_COLUMNS.
	 */
	private ArrayList<DTOORPackStatusControlPacks> selectStatusControl(Transaction trans, String sql, ArrayList<Object> params, SelectionCriteria sc)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOORPackStatusControlPacks> result = new ArrayList<DTOORPackStatusControlPacks>();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			int index = 1;
			for (Object param : params) {
				stmt.setObject(index++, param);
			}
			if (sc != null) {
				// Starting at index, not at 1, keeps the criteria's variables after the fixed
				// ones. For example, with both business-unit parameters bound, the criteria start
				// at 3.
				doBindVariables(index, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int col = 1;
				DTOORPackStatusControlPacks dto = new DTOORPackStatusControlPacks();
				dto.setUniqueORPackID(rs.getLong(col++));
				dto.setPrimaryID(rs.getString(col++));
				dto.setProductID(rs.getLong(col++));
				dto.setProductCode(rs.getString(col++));
				dto.setProductDescription(rs.getString(col++));
				dto.setStatus(rs.getString(col++));
				dto.setCustomerName(rs.getString(col++));
				dto.setDeliveryPoint(rs.getString(col++));
				// The charge number and the sterilization time are each the maximum over all
				// sterilizations of the pack.
				dto.setChargeNumber(rs.getString(col++));
				dto.setSterilizationDate(rs.getTimestamp(col++));
				dto.setExpirationDate(rs.getDate(col++));
				dto.setPackingDate(rs.getTimestamp(col++));
				result.add(dto);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The packs that the criteria (on the columns of UNIQUEORPACK, UOP, and UNIQUEITEM, UI)
	 * select, whose assembly packing note goes to (invoice business unit) and is processed by the
	 * business units when given, assembled (date
	 * selection 1), sterilized (2) or delivered (3) between the dates when given.
	 */
	@Override
	public ArrayList getORPacks(Transaction trans, SelectionCriteria sc, long deliverToBU, long procBU, int dateSelection, Date fromDate, Date toDate)
			throws ServerArchipelException {
		// STATUS_CONTROL_COLUMNS already ends in a WHERE clause, so every condition below is
		// appended with " and ".
		StringBuilder sql = new StringBuilder(STATUS_CONTROL_COLUMNS);
		ArrayList<Object> params = new ArrayList<Object>();
		if (deliverToBU > 0) {
			sql.append(" and exists (select 1 from PACKINGNOTELINE PNL, PACKINGNOTE PN where PNL.PACKINGNOTELINE_ID = UOP.ASSEMBLYPACKINGNOTELINE_ID ")
					.append("and PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and PN.INVOICEBUSINESSUNIT_ID = ?)");
			params.add(Long.valueOf(deliverToBU));
		}
		if (procBU > 0) {
			sql.append(" and exists (select 1 from PACKINGNOTELINE PNL, PACKINGNOTE PN where PNL.PACKINGNOTELINE_ID = UOP.ASSEMBLYPACKINGNOTELINE_ID ")
					.append("and PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID and PN.PROCESSBUSINESSUNIT_ID = ?)");
			params.add(Long.valueOf(procBU));
		}
		// dateSelection 2 filters on the latest sterilization time and 3 on the delivery time. Any
		// other value, including 1, filters on the end of assembly, falling back to the creation
		// time.
		String dateColumn = dateSelection == 2 ? "(select max(UOPS.STERILIZATIONTIMESTAMP) from UNIQUEORPACKSTERILE UOPS where UOPS.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID)"
				: dateSelection == 3 ? "UOP.DELIVERYTIMESTAMP" : "nvl(UOP.ASSEMBLEENDTIMESTAMP, UOP.CREATIONTIMESTAMP)";
		if (fromDate != null) {
			sql.append(" and ").append(dateColumn).append(" >= ?");
			params.add(new Timestamp(fromDate.getTime()));
		}
		if (toDate != null) {
			sql.append(" and ").append(dateColumn).append(" < ?");
			// The upper bound is the day after toDate and exclusive. A toDate at midnight
			// therefore includes everything on that whole day.
			params.add(new Timestamp(toDate.getTime() + 24L * 60 * 60 * 1000));
		}
		// The criteria come after the fixed conditions, so their bind variables follow params. sc
		// is passed on only when it produced a WHERE part.
		String sqlWhere = getSQLWhere(sc);
		if (sqlWhere != null) {
			sql.append(" and ").append(sqlWhere);
		}
		sql.append(" order by UI.PRIMARYID");
		return selectStatusControl(trans, sql.toString(), params, sqlWhere != null ? sc : null);
	}

	/**
	 * The content lines (loaded) that the criteria (on the columns of UNIQUEORPACKCONTENTS) select.
	 */
	@Override
	public ArrayList getORPackContents(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		// The criteria are applied to the unaliased UNIQUEORPACKCONTENTS columns.
		String sqlWhere = getSQLWhere(sc);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> ids = new ArrayList<Long>();
		try {
			// Lines are ordered by PACKSEQUENCE and then by key. All IDs are gathered, and the
			// statement closed, before any line is loaded.
			stmt = trans.getConnection().prepareStatement("select UNIQUEORPACKCONTENTS_ID from UNIQUEORPACKCONTENTS" + (sqlWhere != null ? " where " + sqlWhere : "")
					+ " order by PACKSEQUENCE, UNIQUEORPACKCONTENTS_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				ids.add(Long.valueOf(rs.getLong(1)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		ArrayList result = new ArrayList();
		// Each line costs one more loadInfo through the contents delegate.
		for (Long id : ids) {
			UniqueORPackContents contents = new UniqueORPackContents(id.longValue());
			pdUniqueORPackContents.loadInfo(trans, contents);
			result.add(contents);
		}
		return result;
	}

	/**
	 * Whether the pack holds all that its product pack's contents (active today) ask for.
	 */
	@Override
	public boolean isPackCompleted(Transaction trans, long productPackID, long uniqueORPackID) throws ServerArchipelException {
		// required is the sum of AMOUNT over the product pack's content lines that are active at
		// database time: DATEACTIVE null or already past, and DATEINACTIVE null or still ahead.
		long required = selectLong(trans, "select nvl(sum(PC.AMOUNT), 0) from PACKCONTENTS PC where PC.PACK_ID = ? and (PC.DATEACTIVE is null or PC.DATEACTIVE <= sysdate) "
				+ "and (PC.DATEINACTIVE is null or PC.DATEINACTIVE > sysdate)", Long.valueOf(productPackID));
		// present is the sum of QTYNONUNIQUE over the pack's content lines plus the number of
		// uniquely coded items in them. For example, quantities 2 and 1 with 2 unique items give
		// 5.
		long present = selectLong(trans, "select nvl(sum(C.QTYNONUNIQUE), 0) + (select count(*) from UNIQUEORPACKUNIQUECONTENTS UC, UNIQUEORPACKCONTENTS C2 "
				+ "where C2.UNIQUEITEM_ID = ? and UC.UNIQUEORPACKCONTENTS_ID = C2.UNIQUEORPACKCONTENTS_ID) from UNIQUEORPACKCONTENTS C where C.UNIQUEITEM_ID = ?",
				Long.valueOf(uniqueORPackID), Long.valueOf(uniqueORPackID));
		// Surplus items still count as complete. A product pack with no active contents needs 0,
		// so any pack of it counts as complete.
		return present >= required;
	}

	/**
	 * The pack of the packing note line that is still being assembled; -1 when there is none.
	 */
	@Override
	public long findUniqueORPackIdForAssemblePackingNoteLine(Transaction trans, long packingNoteLineID) throws ServerArchipelException {
		// min picks the lowest key when several open packs share the line. When there are none,
		// the NULL result becomes -1.
		return selectLong(trans, "select min(UNIQUEORPACK_ID) from UNIQUEORPACK where ASSEMBLYPACKINGNOTELINE_ID = ? and ASSEMBLEENDTIMESTAMP is null and CANCELTIMESTAMP is null",
				Long.valueOf(packingNoteLineID));
	}

	/**
	 * The pack of the packing note line that is not delivered yet; -1 when there is none.
	 */
	@Override
	public long findNotDeliveredUniqueORPackIdForPackingNoteLine(Transaction trans, long packingNoteLineID) throws ServerArchipelException {
		// Uses the same min and -1 rule, but looks for packs that are neither delivered nor
		// cancelled.
		return selectLong(trans, "select min(UNIQUEORPACK_ID) from UNIQUEORPACK where ASSEMBLYPACKINGNOTELINE_ID = ? and DELIVERYTIMESTAMP is null and CANCELTIMESTAMP is null",
				Long.valueOf(packingNoteLineID));
	}

	@Override
	public DTOORPackStatusControlPacks loadPackForSterilizationRunStatusControl(Transaction trans, long uniqueORPackID) throws ServerArchipelException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(Long.valueOf(uniqueORPackID));
		// Returns the single row, or null when no pack has this key.
		ArrayList<DTOORPackStatusControlPacks> list = selectStatusControl(trans, STATUS_CONTROL_COLUMNS + " and UOP.UNIQUEORPACK_ID = ?", params, null);
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public ArrayList loadPacksPrintRecallReportForSterilizatioRun(Transaction trans, long sterilizationRunID) throws ServerArchipelException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(Long.valueOf(sterilizationRunID));
		// Lists every pack ever sterilized in the run, including recalled and cancelled ones,
		// ordered by ID code.
		return selectStatusControl(trans, STATUS_CONTROL_COLUMNS + " and exists (select 1 from UNIQUEORPACKSTERILE UOPS where UOPS.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID "
				+ "and UOPS.STERILIZATIONRUN_ID = ?) order by UI.PRIMARYID", params, null);
	}

	/**
	 * Marks the start (or with endAssemble the end, with the seconds it took) of the assembly of
	 * the pack; returns the time marked.
	 */
	@Override
	public Timestamp updateAssembleTimestamp(Transaction trans, long uniqueORPackID, boolean endAssemble) throws ServerArchipelException {
		// now is returned even when no row matched the key.
		Timestamp now = new Timestamp(System.currentTimeMillis());
		if (endAssemble) {
			PreparedStatement stmt = null;
			ResultSet rs = null;
			int seconds = 0;
			try {
				stmt = trans.getConnection().prepareStatement("select ASSEMBLETIMESTAMP from UNIQUEORPACK where UNIQUEORPACK_ID = ?");
				stmt.setLong(1, uniqueORPackID);
				rs = stmt.executeQuery();
				// Whole seconds from the stored start to now, truncated. For example, 200.9
				// seconds becomes 200. A pack with no start time gets 0.
				if (rs.next() && rs.getTimestamp(1) != null) {
					seconds = (int) ((now.getTime() - rs.getTimestamp(1).getTime()) / 1000);
				}
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			} finally {
				DbUtils.close(rs, stmt);
			}
			// Sets the end time and the duration and leaves ASSEMBLETIMESTAMP untouched.
			update(trans, "update UNIQUEORPACK set ASSEMBLEENDTIMESTAMP = ?, ASSEMBLESECONDS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEORPACK_ID = ?", now,
					Integer.valueOf(seconds), Long.valueOf(trans.getSysUserID()), now, Long.valueOf(uniqueORPackID));
		} else {
			// Calling this again overwrites the start, which restarts the timing.
			update(trans, "update UNIQUEORPACK set ASSEMBLETIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEORPACK_ID = ?", now, Long.valueOf(trans.getSysUserID()),
					now, Long.valueOf(uniqueORPackID));
		}
		return now;
	}

	/**
	 * Loads the packs whose ID codes lie from the first to the last onto the cart; returns the ID
	 * codes in that range that are no pack (comma separated), null when all were loaded.
	 */
	@Override
	public String quickLoadORSAssembler(Transaction trans, String firstUniqueItemID, String lastUniqueItemID, long cartID, double cartVolume, long loadEmployeeID,
			long assembleEmployeeID, Timestamp timestamp, Stay stay, int loadStatus, long treatmentTypeID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> packs = new ArrayList<Long>();
		StringBuilder notLoaded = new StringBuilder();
		try {
			// The left outer join keeps ID codes without a pack, with a NULL pack key. The range
			// compares strings, so it follows text order; for example, "A10" sorts before "A9".
			stmt = trans.getConnection().prepareStatement("select UI.UNIQUEITEM_ID, UI.PRIMARYID, UOP.UNIQUEORPACK_ID from UNIQUEITEM UI left outer join UNIQUEORPACK UOP "
					+ "on UOP.UNIQUEITEM_ID = UI.UNIQUEITEM_ID where UI.PRIMARYID >= ? and UI.PRIMARYID <= ? order by UI.PRIMARYID");
			stmt.setString(1, firstUniqueItemID);
			stmt.setString(2, lastUniqueItemID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The value is read only so that wasNull can tell whether the item has a pack.
				rs.getLong(3);
				if (rs.wasNull()) {
					notLoaded.append(notLoaded.length() > 0 ? ", " : "").append(rs.getString(2));
				} else {
					// The unique item key is collected and then used as the pack key.
					packs.add(Long.valueOf(rs.getLong(1)));
				}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// customerID -1 maps to null through key, so each pack keeps its stored customer.
		for (Long id : packs) {
			loadOnCart(trans, new UniqueORPack(id.longValue()), cartID, loadEmployeeID, assembleEmployeeID, timestamp, stay, loadStatus, treatmentTypeID, -1);
		}
		// Returns null both when every code in the range was a pack and when the range matched
		// nothing.
		return notLoaded.length() > 0 ? notLoaded.toString() : null;
	}

	/**
	 * Cancels the pack: who, when, why and with which charge, with the cancel status; the pack
	 * leaves its cart.
	 */
	@Override
	public void cancelPack(Transaction trans, long uniqueItemID, long reasonCodeID, long employeeID, String chargeNumber, int cancelStatus) throws ServerArchipelException {
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// An employee or reason ID of 0 or below is stored as NULL. The cancel status and charge
		// number are written as given.
		update(trans, "update UNIQUEORPACK set CANCELEMPLOYEE_ID = ?, CANCELTIMESTAMP = ?, CANCELREASONCODE_ID = ?, CHARGENUMBER = ?, CANCELSTATUS = ?, SYSTEMUSER_ID = ?, "
				+ "TIMESTAMP = ? where UNIQUEORPACK_ID = ?", key(employeeID), now, key(reasonCodeID), chargeNumber, Integer.valueOf(cancelStatus),
				Long.valueOf(trans.getSysUserID()), now, Long.valueOf(uniqueItemID));
		// The cart rows are removed after the pack row is marked cancelled.
		update(trans, "delete from UNIQUEORPACKCART where UNIQUEITEM_ID = ?", Long.valueOf(uniqueItemID));
	}

	/**
	 * The customer, department and distribution point of the pack's unique item (in that order;
	 * empty when it has no distribution point).
	 */
	@Override
	public ArrayList getCustDepDistribPointForUniqueORPack(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PersistentObject> result = new ArrayList<PersistentObject>();
		try {
			// Inner joins are used, so an item with no distribution point, or a distribution point
			// with no department, gives no row and an empty list.
			stmt = trans.getConnection().prepareStatement("select D.CUSTOMER_ID, D.DEPARTMENT_ID, DP.DISTRIBUTIONPOINT_ID from UNIQUEITEM UI, DISTRIBUTIONPOINT DP, DEPARTMENT D "
					+ "where UI.UNIQUEITEM_ID = ? and DP.DISTRIBUTIONPOINT_ID = UI.DISTRIBUTIONPOINT_ID and D.DEPARTMENT_ID = DP.DEPARTMENT_ID");
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result.add(new Customer(rs.getLong(1)));
				result.add(new Department(rs.getLong(2)));
				result.add(new DistributionPoint(rs.getLong(3)));
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public int updateTreatmentType(Transaction trans, long treatmentTypeID, long uniqueORPackID) throws ServerArchipelException {
		// A treatment type ID of 0 or below clears the column to NULL, since no nvl is used. The
		// return value is the row count, which is 0 for an unknown pack.
		return update(trans, "update UNIQUEORPACK set TREATMENTTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEORPACK_ID = ?", key(treatmentTypeID),
				Long.valueOf(trans.getSysUserID()), new Timestamp(System.currentTimeMillis()), Long.valueOf(uniqueORPackID));
	}

	/**
	 * The day the pack was assembled (the end of its assembly, else its creation); null when
	 * unknown.
	 */
	@Override
	public Date getORAssemblyDate(Transaction trans, long uniqueItemID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The end of assembly falls back to the creation time. The timestamp is cut to a
			// java.sql.Date.
			stmt = trans.getConnection().prepareStatement("select nvl(ASSEMBLEENDTIMESTAMP, CREATIONTIMESTAMP) from UNIQUEORPACK where UNIQUEORPACK_ID = ?");
			stmt.setLong(1, uniqueItemID);
			rs = stmt.executeQuery();
			if (rs.next() && rs.getTimestamp(1) != null) {
				return new Date(rs.getTimestamp(1).getTime());
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/** sterilizationRun: the run the pack was sterilized in (last), as the status control rows show its charge. */
	@Override
	public String getDBColumnByProperty(String property) {
		// Names are matched case-sensitively. The expressions use the UOP and UI aliases, so they
		// fit only queries that define them, such as STATUS_CONTROL_COLUMNS.
		if (property.equals("sterilizationRun"))
			return "(select max(UOPS.STERILIZATIONRUN_ID) from UNIQUEORPACKSTERILE UOPS where UOPS.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID)";
		// the fields of the packs tab of the OR pack status control (JORPackStatusControl.getConditions); charge number and
		// sterilizer are those of the pack's last sterilization, as the rows show them
		if (property.equals("orPackProduct"))
			return "UI.PRODUCT_ID";
		if (property.equals("orPackStatus"))
			return "UI.STATUS_ID";
		if (property.equals("orPackCustomer"))
			return "UOP.CUSTOMER_ID";
		if (property.equals("orPackExpirationDate"))
			return "UOP.STOCKEXPIRATIONDATE";
		if (property.equals("orPackChargeNumber"))
			return "(select max(SR.CHARGENUMBER) from UNIQUEORPACKSTERILE UOPS, STERILIZATIONRUN SR where UOPS.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID "
					+ "and SR.STERILIZATIONRUN_ID = UOPS.STERILIZATIONRUN_ID)";
		if (property.equals("orPackSterilizer"))
			return "(select max(SR.STERILIZER_ID) from UNIQUEORPACKSTERILE UOPS, STERILIZATIONRUN SR where UOPS.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID "
					+ "and SR.STERILIZATIONRUN_ID = UOPS.STERILIZATIONRUN_ID)";
		if (property.equals("orPackLotNumber"))
			return "(select max(UOPC.LOTNUMBER) from UNIQUEORPACKCONTENTS UOPC where UOPC.UNIQUEITEM_ID = UOP.UNIQUEITEM_ID)";
		if (property.equals("orPackNoteNumber"))
			return "(select PN.NOTENUMBER from PACKINGNOTELINE PNL, PACKINGNOTE PN where PNL.PACKINGNOTELINE_ID = UOP.ASSEMBLYPACKINGNOTELINE_ID "
					+ "and PN.PACKINGNOTE_ID = PNL.PACKINGNOTE_ID)";
		// Any other property uses the base mapping.
		return super.getDBColumnByProperty(property);
	}
}
