/*
 * Keeps the rent adjustments of clients in CLIENTRENTADJUSTMENT under a generated key. Each
 * adjustment is a signed quantity change of one item (product, size, finishing method) from a
 * start date, with a price and an optional reason. PersistenceDelegate runs the constructor's
 * statements through loadInfo, create and store, which share COLUMNS and one bind order. Screen
 * queries build ClientRentAdjustmentView rows through selectViews, either summed per item up to
 * today or one adjustment by key. verifyNegativeRent replays an item's adjustments by start date
 * so the running rent never goes below zero, and storeAll applies a client's edited list by each
 * adjustment's flag.
 */
package obvatia.dal.pwb;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;

import obvatia.bl.garment.ReasonCode;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientRentAdjustment;
import obvatia.bl.pwb.ClientRentAdjustmentView;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import org.springframework.stereotype.Repository;

/**
 * Persistence of ClientRentAdjustment: the rows of table CLIENTRENTADJUSTMENT, the changes of the
 * quantity a client rents of a product (size, finishing method) from a start date, at a price and
 * for a reason. The client's rent of an item at a date is the sum of its adjustments started by
 * then.
 */
@Repository
public class PDClientRentAdjustment extends PersistenceDelegate<ClientRentAdjustment> implements IPDClientRentAdjustment {

	/**
	 * Key first; readData reads the rest from column 2 in this order, and the trailing space lets
	 * the from clause follow directly.
	 */
	private static final String COLUMNS = "CRA.CLIENTRENTADJUSTMENT_ID, CRA.CLIENT_ID, CRA.PRODUCT_ID, CRA.SIZEDEFINITION_ID, CRA.FINISHINGMETHOD_ID, CRA.STARTDATE, "
			+ "CRA.QUANTITY, CRA.PRICE, CRA.REASONCODE_ID, CRA.SYSTEMUSER_ID, CRA.TIMESTAMP ";

	/** The view columns: the item with its codes, quantity, price and start date. */
	private static final String VIEW_FROM = "from CLIENTRENTADJUSTMENT CRA, PRODUCT P, SIZEDEFINITION SD, FINISHINGMETHOD FM where P.PRODUCT_ID = CRA.PRODUCT_ID "
			+ "and SD.SIZEDEFINITION_ID = CRA.SIZEDEFINITION_ID and FM.FINISHINGMETHOD_ID = CRA.FINISHINGMETHOD_ID";

	public PDClientRentAdjustment() {
		TABLENAME = "CLIENTRENTADJUSTMENT";
		TABLENAME_ID = "CLIENTRENTADJUSTMENT_ID";
		// The key is the last insert column and the where column of the update, so bind serves
		// both with the key bound last.
		CREATE = "insert into CLIENTRENTADJUSTMENT (CLIENT_ID, PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, STARTDATE, QUANTITY, PRICE, REASONCODE_ID, SYSTEMUSER_ID, "
				+ "TIMESTAMP, CLIENTRENTADJUSTMENT_ID) values (" + getParams(11) + ")";
		LOAD = "select " + COLUMNS + "from CLIENTRENTADJUSTMENT CRA where CRA.CLIENTRENTADJUSTMENT_ID = ?";
		STORE = "update CLIENTRENTADJUSTMENT set CLIENT_ID = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, FINISHINGMETHOD_ID = ?, STARTDATE = ?, QUANTITY = ?, PRICE = ?, "
				+ "REASONCODE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLIENTRENTADJUSTMENT_ID = ?";
		REMOVE = "delete from CLIENTRENTADJUSTMENT where CLIENTRENTADJUSTMENT_ID = ?";
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, ClientRentAdjustment obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A key with no row is reported as NO_DATA_FOUND.
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			readData(rs, obj);
		} finally {
			DbUtils.close(rs);
		}
	}

	private void readData(ResultSet rs, ClientRentAdjustment obj) throws SQLException {
		int col = 2;
		// The client and item references hold only their keys; codes are not loaded here.
		obj.setClient(new Client(rs.getLong(col++)));
		obj.setProduct(new Product(rs.getLong(col++)));
		obj.setSizeDefinition(new SizeDefinition(rs.getLong(col++)));
		obj.setFinishingMethod(new FinishingMethod(rs.getLong(col++)));
		obj.setStartDate(rs.getDate(col++));
		obj.setQuantity(rs.getInt(col++));
		obj.setPrice(rs.getDouble(col++));
		// getLong gives 0 for NULL, so wasNull is what tells a missing reason apart from key 0.
		long reasonCodeID = rs.getLong(col++);
		obj.setReasonCode(rs.wasNull() ? null : new ReasonCode(reasonCodeID));
		obj.setSystemUserID(rs.getLong(col++));
		obj.setTimestamp(rs.getTimestamp(col++));
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, ClientRentAdjustment obj, long sysUserID) throws Exception {
		// A new key is taken before binding and returned to the caller.
		long id = getTableNextID(conn, "CLIENTRENTADJUSTMENT");
		bind(stmt, obj, sysUserID, id);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, ClientRentAdjustment obj, long sysUserID) throws Exception {
		bind(stmt, obj, sysUserID, obj.getID());
		// Zero rows updated means the adjustment is gone, and this is raised as NO_DATA_FOUND.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	private void bind(PreparedStatement stmt, ClientRentAdjustment obj, long sysUserID, long id) throws SQLException {
		int col = 1;
		// Client, product, size and finishing method must all be set. Only the reason has a null
		// branch, bound as a NUMERIC null.
		stmt.setLong(col++, obj.getClient().getID());
		stmt.setLong(col++, obj.getProduct().getID());
		stmt.setLong(col++, obj.getSizeDefinition().getID());
		stmt.setLong(col++, obj.getFinishingMethod().getID());
		stmt.setDate(col++, obj.getStartDate());
		stmt.setInt(col++, obj.getQuantity());
		stmt.setDouble(col++, obj.getPrice());
		if (obj.getReasonCode() != null) {
			stmt.setLong(col++, obj.getReasonCode().getID());
		} else {
			stmt.setNull(col++, Types.NUMERIC);
		}
		stmt.setLong(col++, sysUserID);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		stmt.setTimestamp(col++, now);
		stmt.setLong(col++, id);
		// bind leaves the object's key untouched; create returns the new key instead.
		obj.setTimestamp(now);
	}

	/**
	 * Reads the view columns: key, product, size, finishing method (keys and codes), start date,
	 * quantity and price.
	 */
	private ArrayList<ClientRentAdjustmentView> selectViews(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ClientRentAdjustmentView> result = new ArrayList<ClientRentAdjustmentView>();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			// Parameters are bound with setObject, so callers pass boxed values such as
			// Long.valueOf(clientID).
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int col = 1;
				// Column 1 is the view's key: the adjustment's own key, or the highest key of the
				// item's group.
				ClientRentAdjustmentView view = new ClientRentAdjustmentView(rs.getLong(col++));
				Product product = new Product(rs.getLong(col++));
				product.setCode(rs.getString(col++));
				view.setProduct(product);
				SizeDefinition size = new SizeDefinition(rs.getLong(col++));
				size.setCode(rs.getString(col++));
				view.setSizeDefinition(size);
				FinishingMethod fm = new FinishingMethod(rs.getLong(col++));
				fm.setCode(rs.getString(col++));
				view.setFinishingMethod(fm);
				view.setStartDate(rs.getDate(col++));
				view.setQuantity(rs.getInt(col++));
				view.setPrice(rs.getDouble(col++));
				result.add(view);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The client's rent per item today: the sum of the adjustments started (key: the latest one),
	 * only the items still rented.
	 */
	@Override
	public ArrayList<ClientRentAdjustmentView> loadAllForClientScreen(Transaction trans, long clientID) throws ServerArchipelException {
		// Example: one item's adjustments started by today, +10 and -4, give one line with
		// quantity 6, the highest key, the latest start date and the highest price. Adjustments of
		// +3 and -3 sum to 0 and are dropped by the having clause. Adjustments starting later are
		// left out, and lines sort by product, size and finishing method code.
		return selectViews(trans, "select max(CRA.CLIENTRENTADJUSTMENT_ID), P.PRODUCT_ID, P.CODE, SD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE, "
				+ "max(CRA.STARTDATE), sum(CRA.QUANTITY), max(CRA.PRICE) " + VIEW_FROM + " and CRA.CLIENT_ID = ? and CRA.STARTDATE <= sysdate "
				+ "group by P.PRODUCT_ID, P.CODE, SD.SIZEDEFINITION_ID, SD.CODE, FM.FINISHINGMETHOD_ID, FM.CODE having sum(CRA.QUANTITY) <> 0 order by 3, 5, 7",
				Long.valueOf(clientID));
	}

	/**
	 * The adjustments of the client for the item, the latest start first.
	 */
	@Override
	public ArrayList<ClientRentAdjustment> loadAllForClientRentAdjustmentsScreen(Transaction trans, long clientID, long productID, long sizeID, long finishingMethodID)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<ClientRentAdjustment> result = new ArrayList<ClientRentAdjustment>();
		try {
			stmt = trans.getConnection().prepareStatement("select " + COLUMNS + "from CLIENTRENTADJUSTMENT CRA where CRA.CLIENT_ID = ? and CRA.PRODUCT_ID = ? "
					+ "and CRA.SIZEDEFINITION_ID = ? and CRA.FINISHINGMETHOD_ID = ? order by CRA.STARTDATE desc, CRA.CLIENTRENTADJUSTMENT_ID desc");
			stmt.setLong(1, clientID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finishingMethodID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ClientRentAdjustment cra = new ClientRentAdjustment(rs.getLong(1));
				readData(rs, cra);
				result.add(cra);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private long count(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			rs = stmt.executeQuery();
			// No row gives 0.
			return rs.next() ? rs.getLong(1) : 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Whether clients of the customer have rent adjustments for the item.
	 */
	@Override
	public boolean existsClientRentAdjustment(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID) throws ServerArchipelException {
		// Joins CLIENT so the check covers every client of the customer, not a single client.
		return count(trans, "select count(*) from CLIENTRENTADJUSTMENT CRA, CLIENT C where C.CLIENT_ID = CRA.CLIENT_ID and C.CUSTOMER_ID = ? and CRA.PRODUCT_ID = ? "
				+ "and CRA.SIZEDEFINITION_ID = ? and CRA.FINISHINGMETHOD_ID = ?", Long.valueOf(customerID), Long.valueOf(productID), Long.valueOf(sizeID),
				Long.valueOf(finishingMethodID)) > 0;
	}

	@Override
	public ClientRentAdjustmentView loadClientRentAdjustmentView(Transaction trans, long id) throws ServerArchipelException {
		ArrayList<ClientRentAdjustmentView> list = selectViews(trans, "select CRA.CLIENTRENTADJUSTMENT_ID, P.PRODUCT_ID, P.CODE, SD.SIZEDEFINITION_ID, SD.CODE, "
				+ "FM.FINISHINGMETHOD_ID, FM.CODE, CRA.STARTDATE, CRA.QUANTITY, CRA.PRICE " + VIEW_FROM + " and CRA.CLIENTRENTADJUSTMENT_ID = ?", Long.valueOf(id));
		// null when the key matches no adjustment or its item references do not join.
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Whether the client's rent of the item stays at zero or more at the date and at every later
	 * adjustment when the adjustment clientRentAdjID (0: a new one) gets the quantity.
	 */
	@Override
	public boolean verifyNegativeRent(Transaction trans, long clientID, long productID, long sizeID, long finishingMethodID, Date date, long clientRentAdjID, int quantity)
			throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The checked adjustment is excluded by key, so its stored quantity does not count
			// beside the new one. A new adjustment, passed as 0, is checked against the stored
			// rows.
			stmt = trans.getConnection().prepareStatement("select STARTDATE, QUANTITY from CLIENTRENTADJUSTMENT where CLIENT_ID = ? and PRODUCT_ID = ? "
					+ "and SIZEDEFINITION_ID = ? and FINISHINGMETHOD_ID = ? and CLIENTRENTADJUSTMENT_ID <> ? order by STARTDATE");
			stmt.setLong(1, clientID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finishingMethodID);
			stmt.setLong(5, clientRentAdjID);
			rs = stmt.executeQuery();
			// the adjustments by start date, the one checked at its date among them
			java.util.TreeMap<Date, Integer> perDate = new java.util.TreeMap<Date, Integer>();
			while (rs.next()) {
				// Adjustments sharing a start date are summed into one entry, so their order
				// within a day does not affect the result.
				perDate.merge(rs.getDate(1), Integer.valueOf(rs.getInt(2)), Integer::sum);
			}
			// The checked quantity joins at its date, or today when date is null, and the running
			// sum in date order must never drop below zero. Example: +5 earlier, -3 later and a
			// new -3 between them give running sums 5, 2, -1, so the answer is false.
			perDate.merge(date != null ? date : new Date(System.currentTimeMillis()), Integer.valueOf(quantity), Integer::sum);
			int total = 0;
			for (Integer q : perDate.values()) {
				total += q.intValue();
				if (total < 0) {
					return false;
				}
			}
			return true;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached only when ExceptionHandlerServer.handle returns, and the check then fails.
		return false;
	}

	@Override
	public ClientRentAdjustment loadClientRentAdjustment(Transaction trans, long id) throws ServerArchipelException {
		ClientRentAdjustment cra = new ClientRentAdjustment(id);
		// The adjustment is filled in place under the key that was asked for.
		load(trans, cra);
		return cra;
	}

	/**
	 * The residential rent price of the item for the customer valid today (its own before the
	 * general ones of the price list); 0 when there is none.
	 */
	@Override
	public double findPriceForClientRentAdjustment(Transaction trans, long productID, long sizeID, long finishingMethodID, long customerID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Rows for the exact size sort before rows with no size (nulls last), the same holds
			// for the finishing method, and then the latest start comes first; the first row wins.
			// Example: a row for the exact size and any finishing method beats one for any size
			// and the exact finishing method, because size is ordered first.
			stmt = trans.getConnection().prepareStatement("select PRICE from CUSTOMERRESIDENTIALRENTPRICE where CUSTOMER_ID = ? and PRODUCT_ID = ? "
					+ "and (SIZEDEFINITION_ID = ? or SIZEDEFINITION_ID is null) and (FINISHINGMETHOD_ID = ? or FINISHINGMETHOD_ID is null) and STARTDATE <= sysdate "
					+ "order by SIZEDEFINITION_ID nulls last, FINISHINGMETHOD_ID nulls last, STARTDATE desc");
			stmt.setLong(1, customerID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeID);
			stmt.setLong(4, finishingMethodID);
			rs = stmt.executeQuery();
			// No price valid today gives 0, which cannot be told apart from a stored price of 0.
			return rs.next() ? rs.getDouble(1) : 0;
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Writes the adjustments of the client by their flag: 'I' added, 'U' changed, 'D' removed.
	 */
	@Override
	public void storeAll(Transaction trans, long clientID, Object allClientRentAdjustments) throws ServerArchipelException {
		// Anything other than an ArrayList, null included, writes nothing.
		if (!(allClientRentAdjustments instanceof ArrayList)) {
			return;
		}
		for (Object o : (ArrayList) allClientRentAdjustments) {
			ClientRentAdjustment cra = (ClientRentAdjustment) o;
			// Each adjustment is tied to the client first, so bind writes clientID whatever client
			// the object held before.
			cra.setClient(new Client(clientID));
			if (cra.getDbFlag() == 'I') {
				create(trans, cra);
			} else if (cra.getDbFlag() == 'U') {
				store(trans, cra);
			} else if (cra.getDbFlag() == 'D' && cra.getID() > 0) {
				remove(trans, cra.getID());
			}
		}
	}
}
