/*
 * Persists products' standard stock room locations in STANDARDLOCATIONPERPRODUCT, with optional
 * per-size rows handled by pdStandardLocationPerSize. The row carries product, location, owning
 * customer, Y/N flags for customer owned, active and define per size, and a priority. The create
 * and remove hooks keep the per-size rows in step with their parent: sizes are written after the
 * parent is created and removed before it is. Query methods either collect IDs through loadForSQL
 * and fully load each, or count matches directly.
 */
package obvatia.dal.garment;

import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StandardLocationPerSize;
import java.util.ArrayList;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.garment.StandardLocationPerProduct;
import obvatia.bl.product.Product;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.customer.Customer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of standard location (table STANDARDLOCATIONPERPRODUCT).
 */
@Repository
public final class PDStandardLocationPerProduct extends PersistenceDelegate<StandardLocationPerProduct> implements IPDStandardLocationPerProduct {

	public PDStandardLocationPerProduct() {
		CREATE = "insert into STANDARDLOCATIONPERPRODUCT (STANDARDLOCATIONPERPRODUCT_ID, PRODUCT_ID, STOCKROOMLOCATION_ID, CUSTOMEROWNED, CUSTOMER_ID, ACTIVE, DEFINEPERSIZE, PRIORITY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STANDARDLOCATIONPERPRODUCT set PRODUCT_ID = ?, STOCKROOMLOCATION_ID = ?, CUSTOMEROWNED = ?, CUSTOMER_ID = ?, ACTIVE = ?, DEFINEPERSIZE = ?, PRIORITY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STANDARDLOCATIONPERPRODUCT_ID = ?";
		LOAD = "select STANDARDLOCATIONPERPRODUCT_ID, PRODUCT_ID, STOCKROOMLOCATION_ID, CUSTOMEROWNED, CUSTOMER_ID, ACTIVE, DEFINEPERSIZE, PRIORITY, SYSTEMUSER_ID, TIMESTAMP from STANDARDLOCATIONPERPRODUCT where STANDARDLOCATIONPERPRODUCT_ID = ?";
		REMOVE = "delete from STANDARDLOCATIONPERPRODUCT where STANDARDLOCATIONPERPRODUCT_ID = ?";
	}

	/**
	 * Writes the booleans as "Y" or "N" and null references as SQL NULL. From create the positions
	 * are 2 to 10; from store they are 1 to 9, and the returned 10 is where the key goes.
	 */
	private int bindFields(PreparedStatement stmt, int col, StandardLocationPerProduct obj, long sysUserID) throws SQLException {
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		if (obj.getStockRoomLocation() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoomLocation().getID());
		}
		stmt.setString(col++, obj.isCustomerOwned() ? "Y" : "N");
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		stmt.setString(col++, obj.isActive() ? "Y" : "N");
		stmt.setString(col++, obj.isDefinePerSize() ? "Y" : "N");
		stmt.setInt(col++, obj.getPriority());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		return col;
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StandardLocationPerProduct obj, long sysUserID) throws Exception {
		// The new key is taken from the table's ID sequence and bound first, ahead of the nine
		// shared columns.
		long id = getTableNextID(conn, "STANDARDLOCATIONPERPRODUCT");
		stmt.setLong(1, id);
		bindFields(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StandardLocationPerProduct obj, long sysUserID) throws Exception {
		int col = bindFields(stmt, 1, obj, sysUserID);
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means the ID has no row; this becomes an SQLException with
		// NO_DATA_FOUND as its vendor code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StandardLocationPerProduct obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long productID = rs.getLong(col++);
			obj.setProduct(rs.wasNull() ? null : new Product(productID));
			long stockRoomLocationID = rs.getLong(col++);
			obj.setStockRoomLocation(rs.wasNull() ? null : new StockRoomLocation(stockRoomLocationID));
			// Only exactly "Y" reads as true; "N", NULL or any other value reads as false. The
			// same applies to active and define per size.
			obj.setCustomerOwned("Y".equals(rs.getString(col++)));
			// wasNull after getLong separates a NULL customer from ID 0, and likewise for product
			// and stock room location above.
			long customerID = rs.getLong(col++);
			obj.setCustomer(rs.wasNull() ? null : new Customer(customerID));
			obj.setActive("Y".equals(rs.getString(col++)));
			obj.setDefinePerSize("Y".equals(rs.getString(col++)));
			obj.setPriority(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The per-size delegate used by loadDetails, the create hook and the remove hook.
	 */
	private IPDStandardLocationPerSize pdStandardLocationPerSize;

	/**
	 * The sizes of the location, when it is defined per size.
	 */
	@Override
	public void loadDetails(Transaction trans, StandardLocationPerProduct obj) throws ServerArchipelException {
		// The sizes are looked up by this location's own ID and replace whatever list the object
		// held.
		obj.setAllSizes(pdStandardLocationPerSize.loadAll(trans, obj.getID()));
	}

	@Override
	protected void actionsAfterCreatePO(Transaction trans, StandardLocationPerProduct obj) throws ServerArchipelException {
		// After the parent row is created, each size is given the parent and then created. A null
		// size list creates nothing.
		if (obj.getAllSizes() != null) {
			for (Object o : obj.getAllSizes()) {
				StandardLocationPerSize size = (StandardLocationPerSize) o;
				size.setStandardLocationPerProduct(obj);
				pdStandardLocationPerSize.create(trans, size);
			}
		}
	}

	@Override
	protected void actionsBeforeRemovePO(Transaction trans, long id) throws ServerArchipelException {
		// The per-size rows for this id are removed before the parent row itself.
		pdStandardLocationPerSize.removeAll(trans, id);
	}

	/**
	 * Every parameter must be a Long; any other type throws ClassCastException. The IDs are read
	 * and the cursor closed before each location is fully loaded through load, in query order.
	 */
	private ArrayList loadForSQL(Transaction trans, String sql, Object[] params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList ids = new ArrayList();
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				stmt.setLong(i + 1, ((Long) params[i]).longValue());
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
		ArrayList result = new ArrayList();
		for (Object id : ids) {
			StandardLocationPerProduct loc = new StandardLocationPerProduct(((Long) id).longValue());
			load(trans, loc);
			result.add(loc);
		}
		return result;
	}

	/**
	 * The standard locations, in the stock rooms of the plant, of the products.
	 */
	@Override
	public ArrayList getAllForPlantAndProduct(Transaction trans, long plantId, long[] productIds) throws ServerArchipelException {
		// A null or empty product array returns an empty list without a query, since the IN list
		// would have no values.
		if (productIds == null || productIds.length == 0) {
			return new ArrayList();
		}
		StringBuilder in = new StringBuilder();
		// The plant takes position 1 and the products follow. For plant 3 and products {5, 9}, the
		// IN list is "?, ?" and the params are [3, 5, 9].
		Object[] params = new Object[productIds.length + 1];
		params[0] = Long.valueOf(plantId);
		for (int i = 0; i < productIds.length; i++) {
			in.append(i == 0 ? "?" : ", ?");
			params[i + 1] = Long.valueOf(productIds[i]);
		}
		// Reaches the plant through location, then stock room, then the stock room's managing
		// business unit. Results are ordered by product, then priority.
		return loadForSQL(trans, "select SLPP.STANDARDLOCATIONPERPRODUCT_ID from STANDARDLOCATIONPERPRODUCT SLPP, STOCKROOMLOCATION SRL, STOCKROOM S, BUSINESSUNIT BU "
				+ "where SLPP.STOCKROOMLOCATION_ID = SRL.STOCKROOMLOCATION_ID and SRL.STOCKROOM_ID = S.STOCKROOM_ID and S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID "
				+ "and BU.PLANT_ID = ? and SLPP.PRODUCT_ID in (" + in + ") order by SLPP.PRODUCT_ID, SLPP.PRIORITY", params);
	}

	/**
	 * Whether the location of the stock quantity is an active standard location of its product.
	 */
	@Override
	public boolean isLocationDefinedAsStandard(Transaction tr, StockQuantity stockQuantity) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean result = false;
		try {
			// Links the stock quantity's reservation per grade to its item definition's product,
			// then counts active standard locations of that product at the quantity's location.
			stmt = tr.getConnection().prepareStatement("select count(*) from STANDARDLOCATIONPERPRODUCT SLPP, STOCKRESERVATIONPERGRADE SRG, STOCKDEFINITIONPERITEM SDI "
					+ "where SRG.STOCKRESERVATIONPERGRADE_ID = ? and SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID "
					+ "and SLPP.PRODUCT_ID = SDI.PRODUCT_ID and SLPP.STOCKROOMLOCATION_ID = ? and SLPP.ACTIVE = 'Y'");
			// The stock quantity must have both a reservation per grade and a stock room location;
			// a null for either throws NullPointerException.
			stmt.setLong(1, stockQuantity.getStockReservationPerGrade().getID());
			stmt.setLong(2, stockQuantity.getStockRoomLocation().getID());
			rs = stmt.executeQuery();
			if (rs.next()) {
				// count(*) always returns one row, so the result is true when at least one active
				// match exists.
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
	 * The standard locations defined on a stock room location, by priority.
	 */
	@Override
	public ArrayList loadAll(Transaction trans, long stockRoomLocationID) throws ServerArchipelException {
		// Lists every location definition on the stock room location, of any product and whether
		// active or not, lowest priority value first.
		return loadForSQL(trans, "select STANDARDLOCATIONPERPRODUCT_ID from STANDARDLOCATIONPERPRODUCT where STOCKROOMLOCATION_ID = ? order by PRIORITY",
				new Object[] { Long.valueOf(stockRoomLocationID) });
	}
}
