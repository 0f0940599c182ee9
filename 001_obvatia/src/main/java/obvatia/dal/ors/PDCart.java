/*
 * Reads and writes CART rows and runs the cart steps of the OR sterilization flow with direct SQL
 * on the caller's transaction. A cart gets a number and an ID code, pack scans load it, the
 * sterilizer checks and confirms it, it goes into a run, and afterwards it is emptied and freed.
 * Cleanroom batches connect and free carts in the same way. Every status change goes through
 * statusID, which turns a status code into a status key. The private update and queryLong helpers
 * bind every ad hoc statement and return 0 or -1 when nothing comes back, and callers read those
 * values as no result.
 */
package obvatia.dal.ors;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Status;
import obvatia.bl.ors.Cart;
import obvatia.bl.ors.CartInfo;
import obvatia.bl.ors.CartType;
import obvatia.bl.ors.CartUniqueID;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.SterilizationRun;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.delivery.IPDStatus;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import org.springframework.stereotype.Repository;

/**
 * The carts of the OR sterilization (CART, their ID codes in CARTUNIQUEID): the packs loaded on
 * them, the sterilization run or cleanroom batch they are connected to, and their status (CA 10
 * available, 20 loaded, 30 in a sterilization run).
 */
@Repository
public class PDCart extends PersistenceDelegate<Cart> implements IPDCart {

	/**
	 * These are status codes, not keys: statusID turns them into the STATUS_ID keys that the
	 * statements write and compare.
	 */
	private static final String STATUS_AVAILABLE = "10";
	private static final String STATUS_LOADED = "20";
	private static final String STATUS_IN_RUN = "30";

	/**
	 * Used by loadInfo(Transaction, Cart) to load the type and status, which the CART row holds
	 * only as keys.
	 */
	private IPDCartType pdCartType;
	private IPDStatus pdStatus;

	/**
	 * CREATE, LOAD, STORE, bind and loadInfo all share this column order, so a column added here
	 * must be bound in bind and read in loadInfo at the same position.
	 */
	private static final String FIELDS = "CARTNUMBER, CARTTYPE_ID, STATUS_ID, LASTUSEDTIMESTAMP, LASTWORKSTATION_ID, STERILIZATIONRUN_ID, CLEANROOMBATCH_ID, PLANT_ID";

	public PDCart() {
		// The eleven values are CART_ID, the eight FIELDS, SYSTEMUSER_ID and TIMESTAMP, in the
		// order create binds them.
		CREATE = "insert into CART (CART_ID, " + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11) + ")";
		LOAD = "select " + FIELDS + ", SYSTEMUSER_ID, TIMESTAMP from CART where CART_ID = ? ";
		// Turning each comma into " = ?," gives "CARTNUMBER = ?, CARTTYPE_ID = ?, ... PLANT_ID",
		// and the appended " = ?" closes the last column, which makes CART_ID the eleventh
		// parameter.
		STORE = "update CART set " + FIELDS.replace(",", " = ?,") + " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CART_ID = ? ";
		REMOVE = "delete from CART where CART_ID = ? ";
		TABLENAME = "CART";
		TABLENAME_ID = "CART_ID";
	}

	@Override
	public long create(Connection con, PreparedStatement stmt, Cart obj, long sysUserID) throws Exception {
		// The key is taken before the insert and bound first, because CART_ID leads the CREATE
		// column list.
		long id = getTableNextID(con, "CART");
		stmt.setLong(1, id);
		// bind fills positions 2 to 9 and returns 10, so the system user goes to 10 and the
		// timestamp to 11.
		int idx = bind(stmt, 2, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.execute();
		// The object gets its key only after the insert ran without an exception.
		obj.setID(id);
		return id;
	}

	@Override
	public void store(Connection con, PreparedStatement stmt, Cart obj, long sysUserID) throws Exception {
		// Here the fields start at 1, so bind returns 9: user at 9, timestamp at 10, and the key
		// for the where clause at 11.
		int idx = bind(stmt, 1, obj);
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(idx++, obj.getID());
		// If no row changed, the cart key is not in CART, and this is reported as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	}

	/**
	 * Binds the eight FIELDS in order, starting at idx, and returns the next free position.
	 */
	private int bind(PreparedStatement stmt, int idx, Cart obj) throws SQLException {
		stmt.setInt(idx++, obj.getCartNumber());
		setID(stmt, idx++, obj.getCartType());
		setID(stmt, idx++, obj.getStatus());
		stmt.setTimestamp(idx++, obj.getLastUsedTimeStamp());
		// A workstation or run that is not a PersistentObject is stored as NULL, just like a
		// missing one.
		setID(stmt, idx++, obj.getLastWorkstation() instanceof PersistentObject ? (PersistentObject) obj.getLastWorkstation() : null);
		setID(stmt, idx++, obj.getSterilizationRun() instanceof PersistentObject ? (PersistentObject) obj.getSterilizationRun() : null);
		setID(stmt, idx++, obj.getCleanroomBatch());
		setID(stmt, idx++, obj.getPlant());
		return idx;
	}

	private static void setID(PreparedStatement stmt, int idx, PersistentObject po) throws SQLException {
		// A reference with no key yet (0 or less) counts as absent, so the column becomes SQL
		// NULL.
		if (po != null && po.getID() > 0)
			stmt.setLong(idx, po.getID());
		else
			stmt.setNull(idx, Types.NUMERIC);
	}

	@Override
	public void loadInfo(Connection con, PreparedStatement stmt, Cart obj) throws Exception {
		// Expects the LOAD statement, whose result has FIELDS followed by SYSTEMUSER_ID and
		// TIMESTAMP, read back in that order.
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			int idx = 1;
			obj.setCartNumber(rs.getInt(idx++));
			long id = rs.getLong(idx++);
			// wasNull must follow each getLong, because getLong returns 0 for NULL; a NULL key
			// therefore gives a null reference, not an object with key 0.
			obj.setCartType(rs.wasNull() ? null : new CartType(id));
			id = rs.getLong(idx++);
			obj.setStatus(rs.wasNull() ? null : new Status(id));
			obj.setLastUsedTimeStamp(rs.getTimestamp(idx++));
			id = rs.getLong(idx++);
			obj.setLastWorkstation(rs.wasNull() ? null : new Workstation(id));
			id = rs.getLong(idx++);
			obj.setSterilizationRun(rs.wasNull() ? null : new SterilizationRun(id));
			id = rs.getLong(idx++);
			obj.setCleanroomBatch(rs.wasNull() ? null : new CleanroomBatch(id));
			id = rs.getLong(idx++);
			obj.setPlant(rs.wasNull() ? null : new Plant(id));
			obj.setSystemUserID(rs.getLong(idx++));
			obj.setTimestamp(rs.getTimestamp(idx++));
			// Read on the same connection while rs is still open; only the ID code with the lowest
			// key is kept.
			obj.setCartUniqueID(loadCartUniqueID(con, obj));
		} finally {
			DbUtils.close(rs);
		}
	}

	/** The cart with its type (category, volume) and its status (code, descriptions), as the screens show them. */
	@Override
	public void loadInfo(Transaction trans, Cart obj) throws ServerArchipelException {
		// After the row itself is read, the type and the status, which the row holds only as keys,
		// are loaded in the same transaction when present.
		super.loadInfo(trans, obj);
		if (obj.getCartType() != null)
			pdCartType.loadInfo(trans, obj.getCartType());
		if (obj.getStatus() != null)
			pdStatus.loadInfo(trans, obj.getStatus());
	}

	/**
	 * Returns the ID code with the lowest CARTUNIQUEID_ID, with its cart and plant taken from the
	 * cart, or null when the cart has no ID code.
	 */
	private static CartUniqueID loadCartUniqueID(Connection con, Cart cart) throws SQLException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select CARTUNIQUEID_ID, PRIMARYID from CARTUNIQUEID where CART_ID = ? order by CARTUNIQUEID_ID");
			stmt.setLong(1, cart.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				return null;
			CartUniqueID cui = new CartUniqueID(rs.getLong(1));
			cui.setPrimaryID(rs.getString(2));
			cui.setCart(cart);
			cui.setPlant(cart.getPlant());
			return cui;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Looks up, through AppServer, the status key for the code in group CA and the session's
	 * locale.
	 */
	private long statusID(String code) throws ServerArchipelException {
		return AppServer.getInstance().getStatusID("CA", code, getSession().getLocale());
	}

	/**
	 * Frees the cart (or every cart, with -1) of the cleanroom batch (or of any batch, with -1);
	 * true when a cart was freed.
	 */
	public boolean disconnectCartFromCleanroombatch(Transaction trans, long cartID, long cleanroomBatchID) throws ServerArchipelException {
		// -1 works as a wildcard for either argument: cart -1 with batch 5 frees every cart of
		// batch 5, and cart 7 with batch -1 frees cart 7 if it has any batch. A freed cart also
		// gets the available status. Each key is bound twice, once for each side of its or.
		return update(trans, "update CART set CLEANROOMBATCH_ID = null, STATUS_ID = ?, TIMESTAMP = ? "
				+ " where (CART_ID = ? or ? = -1) and (CLEANROOMBATCH_ID = ? or (? = -1 and CLEANROOMBATCH_ID is not null))",
				statusID(STATUS_AVAILABLE), now(), cartID, cartID, cleanroomBatchID, cleanroomBatchID) > 0;
	}

	/** The packs loaded on the cart. */
	public ArrayList getCurrentContents(Transaction trans, SelectionCriteria sc, long cartID) throws ServerArchipelException {
		// The criteria object passed in is changed, because the cart condition is added to it, so
		// a caller that reuses it keeps that condition.
		if (sc == null)
			sc = new SelectionCriteria();
		sc.addCondition("CART_ID", 1, Long.valueOf(cartID), 9);
		// The query runs in the delegate for UNIQUEORPACKCART, not on CART.
		return pdUniqueORPackCart.getCollection(trans, sc);
	}

	/** One more than the highest cart number of the plant. */
	public int getNextValueForCartNumber(Transaction trans, long plantID) throws ServerArchipelException {
		// When the plant has no carts, max is NULL and queryLong gives -1, so the first cart gets
		// 0 + 1 = 1; with a highest number of 12 the result is 13.
		return (int) Math.max(0, queryLong(trans, "select max(CARTNUMBER) from CART where PLANT_ID = ? ", plantID)) + 1;
	}

	/** The cart is loaded with a pack now, at the workstation of the session. */
	public void updateCartForPackScan(Transaction trans, Cart cart) throws ServerArchipelException {
		// With no workstation in the session the value is -1, which is written as NULL, as is any
		// key of 0 or less.
		long workstationID = getSession().getWorkstation() != null ? getSession().getWorkstation().getID() : -1;
		update(trans, "update CART set STATUS_ID = ?, LASTUSEDTIMESTAMP = ?, LASTWORKSTATION_ID = ? where CART_ID = ? ",
				statusID(STATUS_LOADED), now(), workstationID > 0 ? Long.valueOf(workstationID) : null, cart.getID());
	}

	/** The cart of the ID code or cart number in the plant of the session; null when none. */
	public CartInfo getCartByIDCodeOrNumberCheck(Transaction trans, String text) throws ServerArchipelException {
		return findCart(trans, text);
	}

	/**
	 * As above; with checkForSterilizationProcess the cart must be connected to a sterilization
	 * run (of the sterilizer, when one is given).
	 */
	public CartInfo getCartByIDCodeOrNumberCheck(Transaction trans, String text, int sterilizerID, Object unused, boolean checkForSterilizationProcess) throws ServerArchipelException {
		CartInfo cart = findCart(trans, text);
		// Without the check, any cart found is returned as it is.
		if (cart == null || !checkForSterilizationProcess)
			return cart;
		if (cart.getSterilizationRun() == null)
			return null;
		// A sterilizer key of 0 or less accepts a run of any sterilizer; a run row that cannot be
		// found gives -1 and so never matches.
		if (sterilizerID > 0 && queryLong(trans, "select STERILIZER_ID from STERILIZATIONRUN where STERILIZATIONRUN_ID = ? ", cart.getSterilizationRun().getID()) != sterilizerID)
			return null;
		return cart;
	}

	/**
	 * The cart to confirm at the sterilizer: it must be loaded and not in a run yet; its packs must
	 * have the treatment type of the packs of the first cart scanned.
	 */
	public CartInfo getCartByIDCodeOrNumberCheck(Transaction trans, String text, long sterilizerID, CartInfo firstCart) throws ServerArchipelException {
		CartInfo cart = findCart(trans, text);
		// A cart that is already in a run cannot be confirmed again.
		if (cart == null || cart.getSterilizationRun() != null)
			return null;
		// Only the loaded status passes, so an available cart is refused here.
		if (cart.getStatus() == null || cart.getStatus().getID() != statusID(STATUS_LOADED))
			return null;
		// Skipped when no first cart was scanned or when the same cart is scanned again.
		if (firstCart != null && firstCart.getID() != cart.getID()) {
			long typeOfFirst = treatmentTypeOnCart(trans, firstCart.getID());
			long type = treatmentTypeOnCart(trans, cart.getID());
			// A cart with no packs gives -1 and passes: first cart type 3 and this cart type 4 is
			// refused, while first cart type 3 and an empty cart is accepted.
			if (typeOfFirst > 0 && type > 0 && typeOfFirst != type)
				return null;
		}
		return cart;
	}

	private long treatmentTypeOnCart(Transaction trans, long cartID) throws ServerArchipelException {
		// Returns the largest treatment type among the cart's packs, or -1 when the cart has none;
		// a cart with mixed types reports only the largest.
		return queryLong(trans, "select max(UOP.TREATMENTTYPE_ID) from UNIQUEORPACKCART UOPC, UNIQUEORPACK UOP "
				+ " where UOPC.CART_ID = ? and UOPC.UNIQUEITEM_ID = UOP.UNIQUEORPACK_ID ", cartID);
	}

	private CartInfo findCart(Transaction trans, String text) throws ServerArchipelException {
		// The search is limited to the plant of the session's current business unit.
		long plantID = getSession().getCurrentBusinessUnit().getPlant().getID();
		long cartID = -1;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Matches either an ID code or the cart number as text, so "7" finds cart number 7 or
			// an ID code of 7; when several carts match, the first row returned wins.
			stmt = trans.getConnection().prepareStatement("select C.CART_ID from CART C where C.PLANT_ID = ? and (exists (select 1 from CARTUNIQUEID CU "
					+ " where CU.CART_ID = C.CART_ID and CU.PRIMARYID = ?) or to_char(C.CARTNUMBER) = ?)");
			stmt.setLong(1, plantID);
			stmt.setString(2, text);
			stmt.setString(3, text);
			rs = stmt.executeQuery();
			if (rs.next())
				cartID = rs.getLong(1);
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// When nothing is found, or the SQL error is handled without throwing, cartID stays -1.
		if (cartID <= 0)
			return null;
		Cart cart = new Cart(cartID);
		loadInfo(trans, cart);
		// Only type, status and run are copied into the CartInfo; the other loaded fields are
		// dropped.
		CartInfo info = new CartInfo(cartID);
		info.setCartType(cart.getCartType());
		info.setStatus(cart.getStatus());
		info.setSterilizationRun(cart.getSterilizationRun());
		return info;
	}

	/** True when a cart not in a run holds packs of the treatment type. */
	public boolean isCartLoaded(Transaction trans, long treatmentTypeID) throws ServerArchipelException {
		// The query has no plant condition, so it counts carts of every plant.
		return queryLong(trans, "select count(*) from CART C, UNIQUEORPACKCART UOPC, UNIQUEORPACK UOP where C.STERILIZATIONRUN_ID is null "
				+ " and UOPC.CART_ID = C.CART_ID and UOPC.UNIQUEITEM_ID = UOP.UNIQUEORPACK_ID and UOP.TREATMENTTYPE_ID = ? ", treatmentTypeID) > 0;
	}

	/** The carts of the run are emptied, free again and no longer in the run. */
	public void updateCartToAvailable(Transaction trans, long sterilizationRunID) throws ServerArchipelException {
		// The packs are removed first because the subquery finds the carts by STERILIZATIONRUN_ID,
		// which the next statement clears; in the other order nothing would be deleted.
		update(trans, "delete from UNIQUEORPACKCART where CART_ID in (select CART_ID from CART where STERILIZATIONRUN_ID = ?)", sterilizationRunID);
		// CLEANROOMBATCH_ID is left unchanged.
		update(trans, "update CART set STATUS_ID = ?, STERILIZATIONRUN_ID = null, TIMESTAMP = ? where STERILIZATIONRUN_ID = ? ",
				statusID(STATUS_AVAILABLE), now(), sterilizationRunID);
	}

	/** The cart is emptied, free again and in no run. */
	public void disconnectCart(Transaction trans, long cartID) throws ServerArchipelException {
		// Unlike disconnectCartFromCleanroombatch, this leaves CLEANROOMBATCH_ID unchanged.
		update(trans, "delete from UNIQUEORPACKCART where CART_ID = ? ", cartID);
		update(trans, "update CART set STATUS_ID = ?, STERILIZATIONRUN_ID = null, TIMESTAMP = ? where CART_ID = ? ", statusID(STATUS_AVAILABLE), now(), cartID);
	}

	/** The first cart (lowest key) of the run; null when none. */
	public Cart getFirstCartForSterilizationRun(Transaction trans, long sterilizationRunID) throws ServerArchipelException {
		// min is NULL for a run without carts, and queryLong turns that into -1.
		long cartID = queryLong(trans, "select min(CART_ID) from CART where STERILIZATIONRUN_ID = ? ", sterilizationRunID);
		if (cartID <= 0)
			return null;
		Cart cart = new Cart(cartID);
		loadInfo(trans, cart);
		return cart;
	}

	/** The carts go into the run. */
	public void connectCartToSterilizationRun(Transaction trans, long sterilizationRunID, ArrayList cartIDs) throws ServerArchipelException {
		// Looked up once for all carts.
		long status = statusID(STATUS_IN_RUN);
		for (Object cartID : cartIDs) {
			// An element may be a PersistentObject or a Number holding the key; anything else
			// fails with ClassCastException.
			long id = cartID instanceof PersistentObject ? ((PersistentObject) cartID).getID() : ((Number) cartID).longValue();
			// Runs one statement per cart; a key with no row changes nothing and is not reported.
			update(trans, "update CART set STERILIZATIONRUN_ID = ?, STATUS_ID = ?, TIMESTAMP = ? where CART_ID = ? ", sterilizationRunID, status, now(), id);
		}
	}

	/** True when the cart is free. */
	public boolean isCartStillAvailable(Transaction trans, long cartID) throws ServerArchipelException {
		// A missing cart or a NULL status gives -1 from queryLong, and that -1 is what gets
		// compared with the available status key.
		return queryLong(trans, "select STATUS_ID from CART where CART_ID = ? ", cartID) == statusID(STATUS_AVAILABLE);
	}

	public List<Cart> getCollectionForComboBox(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		// super is needed because this class's getCollection returns rows of column values, while
		// the base one returns the Cart objects this method promises.
		return super.getCollection(trans, sc);
	}

	/**
	 * The rows of the list of the carts, each a list of its column values: cart ID, cart number,
	 * primary ID, category and maximum volume of its type, status, last use.
	 */
	@Override
	public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList rows = new ArrayList();
		try {
			// Columns: 1 key, 2 number, 3 smallest PRIMARYID (string order, not key order as in
			// loadCartUniqueID), 4 type category, 5 status description in the language bound
			// first, 6 last use, 7 type maximum volume.
			String sql = "select CART_ID, CARTNUMBER, "
					+ " (select min(U.PRIMARYID) from CARTUNIQUEID U where U.CART_ID = CART.CART_ID), "
					+ " (select T.CATEGORY from CARTTYPE T where T.CARTTYPE_ID = CART.CARTTYPE_ID), "
					+ " (select D.DESCRIPTION from STATUS_DESC D where D.STATUS_ID = CART.STATUS_ID and D.LANGUAGE_ID = ?), "
					+ " LASTUSEDTIMESTAMP, "
					+ " (select T.MAXVOLUME from CARTTYPE T where T.CARTTYPE_ID = CART.CARTTYPE_ID) "
					+ " from CART ";
			// A null where clause means the criteria add no condition; the order by is appended
			// either way.
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sql += " where " + sqlWhere;
			sql += " order by CARTNUMBER";
			stmt = trans.getConnection().prepareStatement(sql);
			// The language fills the only placeholder in the select list, so the criteria values
			// start at position 2.
			stmt.setLong(1, getSession().getCurrentLanguage().getID());
			if (sqlWhere != null)
				doBindVariables(2, stmt, sc);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ArrayList row = new ArrayList();
				row.add(Long.valueOf(rs.getLong(1)));
				row.add(Integer.valueOf(rs.getInt(2)));
				row.add(rs.getString(3));
				int category = rs.getInt(4);
				// wasNull keeps a NULL category or volume as null instead of 0.
				row.add(rs.wasNull() ? null : Integer.valueOf(category));
				row.add(rs.getString(5));
				row.add(rs.getTimestamp(6));
				double maxVolume = rs.getDouble(7);
				row.add(rs.wasNull() ? null : Double.valueOf(maxVolume));
				rows.add(row);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return rows;
	}

	/** The free carts and the cart of the cleanroom batch. */
	public List<Cart> getCollectionForComboBoxModifyBatch(Transaction trans, SelectionCriteria sc, long cleanroomBatchID) throws ServerArchipelException {
		List<Cart> carts = new ArrayList<Cart>();
		long available = statusID(STATUS_AVAILABLE);
		for (Object o : super.getCollection(trans, sc)) {
			Cart cart = (Cart) o;
			// Free means available status and no batch; a cart of the given batch is kept whatever
			// its status, so the batch's own cart can still be selected while the batch is edited.
			boolean free = cart.getStatus() != null && cart.getStatus().getID() == available && cart.getCleanroomBatch() == null;
			boolean ofBatch = cart.getCleanroomBatch() != null && cart.getCleanroomBatch().getID() == cleanroomBatchID;
			if (free || ofBatch)
				carts.add(cart);
		}
		return carts;
	}

	/** True when a cart is connected to the cleanroom batch. */
	public boolean checkCartLinkedToCleanroomBatch(Transaction trans, long cleanroomBatchId) throws ServerArchipelException {
		return queryLong(trans, "select count(*) from CART where CLEANROOMBATCH_ID = ? ", cleanroomBatchId) > 0;
	}

	/** The cart goes to the cleanroom batch. */
	public void connectCartToCleanroombatch(Transaction trans, long cleanroomBatchID, long cartID) throws ServerArchipelException {
		// Only the batch is set and the status is left as it is, whereas disconnecting resets it.
		update(trans, "update CART set CLEANROOMBATCH_ID = ?, TIMESTAMP = ? where CART_ID = ? ", cleanroomBatchID, now(), cartID);
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Maps criteria property names to CART columns; every other property goes to the base
		// mapping.
		if (property.equals("plant"))
			return "PLANT_ID";
		if (property.equals("sterilizationRun"))
			return "STERILIZATIONRUN_ID";
		return super.getDBColumnByProperty(property);
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Binds parameters from position 1 in order, with a null bound as NUMERIC NULL. Returns the
	 * row count, or 0 when the exception handler returns instead of throwing.
	 */
	private int update(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				if (params[i] == null)
					stmt.setNull(i + 1, Types.NUMERIC);
				else
					stmt.setObject(i + 1, params[i]);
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
	 * Takes one long parameter and returns the first column of the first row; no row and SQL NULL
	 * both give -1, so callers treat 0 or less as none, while a successful count(*) gives 0 or
	 * more.
	 */
	private long queryLong(Transaction trans, String sql, long param) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			stmt.setLong(1, param);
			rs = stmt.executeQuery();
			if (rs.next()) {
				long value = rs.getLong(1);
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
	 * Delegate for UNIQUEORPACKCART, used by getCurrentContents.
	 */
	private IPDUniqueORPackCart pdUniqueORPackCart;
}
