package obvatia.dal.garment;

import obvatia.dal.product.IPDProduct;
import obvatia.bl.PersistentObject;
import obvatia.exceptions.ServerArchipelException;
import obvatia.dal.Transaction;
import obvatia.bl.garment.StockRoom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.Supplier;
import obvatia.bl.garment.StockRoomProduct;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of stock definition per item (table STOCKDEFINITIONPERITEM).
 */
@Repository
public final class PDStockDefinitionPerItem extends PersistenceDelegate<StockDefinitionPerItem> implements IPDStockDefinitionPerItem {

	public PDStockDefinitionPerItem() {
		CREATE = "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, CUSTOMER_ID, CUSTOMEROWNED, DEFAULTSUPPLIER_ID, MINQTYNEW, MINQTYUSED, PRODUCT_ID, SIZEDEFINITION_ID, STOCKROOM_ID, MAXQTYNEW, MAXQTYUSED, STOCKROOMPRODUCT_ID, SUPPLYCHAINDEFINITION, SUPPLYCHAINPERGRADECATEGORY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKDEFINITIONPERITEM set CUSTOMER_ID = ?, CUSTOMEROWNED = ?, DEFAULTSUPPLIER_ID = ?, MINQTYNEW = ?, MINQTYUSED = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, STOCKROOM_ID = ?, MAXQTYNEW = ?, MAXQTYUSED = ?, STOCKROOMPRODUCT_ID = ?, SUPPLYCHAINDEFINITION = ?, SUPPLYCHAINPERGRADECATEGORY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKDEFINITIONPERITEM_ID = ?";
		LOAD = "select STOCKDEFINITIONPERITEM_ID, CUSTOMER_ID, CUSTOMEROWNED, DEFAULTSUPPLIER_ID, MINQTYNEW, MINQTYUSED, PRODUCT_ID, SIZEDEFINITION_ID, STOCKROOM_ID, MAXQTYNEW, MAXQTYUSED, STOCKROOMPRODUCT_ID, SUPPLYCHAINDEFINITION, SUPPLYCHAINPERGRADECATEGORY, SYSTEMUSER_ID, TIMESTAMP from STOCKDEFINITIONPERITEM where STOCKDEFINITIONPERITEM_ID = ?";
		REMOVE = "delete from STOCKDEFINITIONPERITEM where STOCKDEFINITIONPERITEM_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StockDefinitionPerItem obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "STOCKDEFINITIONPERITEM");
		int col = 1;
		stmt.setLong(col++, id);
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		stmt.setString(col++, obj.isCustomerOwned() ? "Y" : "N");
		if (obj.getDefaultSupplier() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDefaultSupplier().getID());
		}
		stmt.setLong(col++, obj.getMinQtyNew());
		stmt.setLong(col++, obj.getMinQtyUsed());
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		if (obj.getStockRoom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoom().getID());
		}
		stmt.setLong(col++, obj.getMaxQtyNew());
		stmt.setLong(col++, obj.getMaxQtyUsed());
		if (obj.getStockroomProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockroomProduct().getID());
		}
		stmt.setInt(col++, obj.getSupplyChainDefinition());
		stmt.setInt(col++, obj.getSupplyChainPerGradeCategory());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StockDefinitionPerItem obj, long sysUserID) throws Exception {
		int col = 1;
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		stmt.setString(col++, obj.isCustomerOwned() ? "Y" : "N");
		if (obj.getDefaultSupplier() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDefaultSupplier().getID());
		}
		stmt.setLong(col++, obj.getMinQtyNew());
		stmt.setLong(col++, obj.getMinQtyUsed());
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		if (obj.getStockRoom() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockRoom().getID());
		}
		stmt.setLong(col++, obj.getMaxQtyNew());
		stmt.setLong(col++, obj.getMaxQtyUsed());
		if (obj.getStockroomProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStockroomProduct().getID());
		}
		stmt.setInt(col++, obj.getSupplyChainDefinition());
		stmt.setInt(col++, obj.getSupplyChainPerGradeCategory());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, StockDefinitionPerItem obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			long customerID = rs.getLong(col++);
			obj.setCustomer((rs.wasNull() || customerID == 0) ? null : new Customer(customerID));
			obj.setCustomerOwned("Y".equals(rs.getString(col++)));
			long defaultSupplierID = rs.getLong(col++);
			obj.setDefaultSupplier((rs.wasNull() || defaultSupplierID == 0) ? null : new Supplier(defaultSupplierID));
			obj.setMinQtyNew(rs.getLong(col++));
			obj.setMinQtyUsed(rs.getLong(col++));
			long productID = rs.getLong(col++);
			obj.setProduct((rs.wasNull() || productID == 0) ? null : new Product(productID));
			long sizeDefinitionID = rs.getLong(col++);
			obj.setSizeDefinition((rs.wasNull() || sizeDefinitionID == 0) ? null : new SizeDefinition(sizeDefinitionID));
			long stockRoomID = rs.getLong(col++);
			obj.setStockRoom((rs.wasNull() || stockRoomID == 0) ? null : new StockRoom(stockRoomID));
			obj.setMaxQtyNew(rs.getLong(col++));
			obj.setMaxQtyUsed(rs.getLong(col++));
			long stockroomProductID = rs.getLong(col++);
			obj.setStockroomProduct(rs.wasNull() ? null : new StockRoomProduct(stockroomProductID));
			obj.setSupplyChainDefinition(rs.getInt(col++));
			obj.setSupplyChainPerGradeCategory(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * The purchase price of the last purchase order line of the product and size; 0 when it was
	 * never ordered.
	 */
	@Override
	public double getLastPurchasePrice(Transaction trans, long productID, long sizeDefinitionID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		double result = 0;
		try {
			stmt = trans.getConnection().prepareStatement("select POL.PURCHASEPRICE from PURCHASEORDERLINE POL where POL.PRODUCT_LINK_ID = ? and POL.SIZEDEFINITION_LINK_ID = ? "
					+ "and POL.PURCHASEPRICE is not null order by POL.PURCHASEORDERLINE_ID desc");
			stmt.setLong(1, productID);
			stmt.setLong(2, sizeDefinitionID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getDouble(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	private IPDProduct pdProduct;

	private long selectID(Transaction trans, String sql, Object... params) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long result = -1;
		try {
			stmt = trans.getConnection().prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				if (params[i] instanceof String) {
					stmt.setString(i + 1, (String) params[i]);
				} else {
					stmt.setLong(i + 1, ((Number) params[i]).longValue());
				}
			}
			rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getLong(1);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The stock definition of the product and size in the stock room (owned by the customer or
	 * not, for the customer or general stock with -1); null when there is none.
	 */
	@Override
	public PersistentObject getStockDefinitionPerItem(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID)
			throws ServerArchipelException {
		return getStockDefinitionPerItem(trans, stockRoomID, productID, sizeID, customerOwned, customerID, false);
	}

	/**
	 * The same, with its reservation rows when loadDetails is set.
	 */
	@Override
	public PersistentObject getStockDefinitionPerItem(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID,
			boolean loadDetails) throws ServerArchipelException {
		long id = selectID(trans, "select STOCKDEFINITIONPERITEM_ID from STOCKDEFINITIONPERITEM where STOCKROOM_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
				+ "and CUSTOMEROWNED = ? and nvl(CUSTOMER_ID, -1) = ?", stockRoomID, productID, sizeID, customerOwned ? "Y" : "N", customerID > 0 ? customerID : -1L);
		if (id <= 0) {
			return null;
		}
		StockDefinitionPerItem sdi = new StockDefinitionPerItem(id);
		if (loadDetails) {
			load(trans, sdi);
		} else {
			loadInfo(trans, sdi);
		}
		return sdi;
	}

	/**
	 * The key of the stock definition of the reservation row; -1 when there is none.
	 */
	@Override
	public long getStockDefintionPerItemID(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException {
		return selectID(trans, "select STOCKDEFINITIONPERITEM_ID from STOCKRESERVATIONPERGRADE where STOCKRESERVATIONPERGRADE_ID = ?", stockReservationPerGradeID);
	}

	/**
	 * The stock definition of the reservation row; null when there is none.
	 */
	@Override
	public StockDefinitionPerItem getStockDefintionPerItemPerSRG(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException {
		long id = getStockDefintionPerItemID(trans, stockReservationPerGradeID);
		if (id <= 0) {
			return null;
		}
		StockDefinitionPerItem sdi = new StockDefinitionPerItem(id);
		loadInfo(trans, sdi);
		return sdi;
	}

	/**
	 * A new stock definition gets the supplier of its product as default supplier.
	 */
	@Override
	public void putDefaultSupplier(Transaction trans, StockDefinitionPerItem sdi) throws ServerArchipelException {
		if (sdi.getProduct() == null) {
			return;
		}
		Product product = new Product(sdi.getProduct().getID());
		pdProduct.loadInfo(trans, product);
		sdi.setDefaultSupplier(product.getSupplier());
	}

	/**
	 * What a purchase request needs besides the stock definition itself: its product (with its
	 * supplier) and its default supplier when it has none.
	 */
	@Override
	public void getAdditionalInformation(Transaction trans, StockDefinitionPerItem sdpi) throws ServerArchipelException {
		if (sdpi.getProduct() != null) {
			pdProduct.loadInfo(trans, sdpi.getProduct());
			if (sdpi.getDefaultSupplier() == null) {
				sdpi.setDefaultSupplier(sdpi.getProduct().getSupplier());
			}
		}
	}
}
