/*
 * Persists stock definition rows, each of a product and size in a stock room, owned by a customer
 * or general stock, and runs the stock queries built on them. create, store and loadInfo bind and
 * read sixteen columns in the constructor's order, with flags stored as "Y"/"N" and absent
 * references as NULL. Key lookups share selectID, and the reservation queries share
 * loadReservations, which binds the stock definition key, then optional selection criteria, then
 * extra keys. The product, size and supplier delegates fill in the referenced objects for purchase
 * handling, after a stock definition has been found or created.
 */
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
import java.util.ArrayList;
import obvatia.bl.garment.PurchaseRequisition;
import obvatia.bl.garment.WorkOrderLineReservation;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.scan.UniqueItem;
import obvatia.util.SelectionCriteria;

/**
 * Persistence of stock definition per item (table STOCKDEFINITIONPERITEM).
 */
@Repository
public final class PDStockDefinitionPerItem extends PersistenceDelegate<StockDefinitionPerItem> implements IPDStockDefinitionPerItem {

	public PDStockDefinitionPerItem() {
		// CUSTOMEROWNED holds "Y" or "N". CUSTOMER_ID is NULL for general stock, which the lookups
		// below compare as -1 through nvl.
		CREATE = "insert into STOCKDEFINITIONPERITEM (STOCKDEFINITIONPERITEM_ID, CUSTOMER_ID, CUSTOMEROWNED, DEFAULTSUPPLIER_ID, MINQTYNEW, MINQTYUSED, PRODUCT_ID, SIZEDEFINITION_ID, STOCKROOM_ID, MAXQTYNEW, MAXQTYUSED, STOCKROOMPRODUCT_ID, SUPPLYCHAINDEFINITION, SUPPLYCHAINPERGRADECATEGORY, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update STOCKDEFINITIONPERITEM set CUSTOMER_ID = ?, CUSTOMEROWNED = ?, DEFAULTSUPPLIER_ID = ?, MINQTYNEW = ?, MINQTYUSED = ?, PRODUCT_ID = ?, SIZEDEFINITION_ID = ?, STOCKROOM_ID = ?, MAXQTYNEW = ?, MAXQTYUSED = ?, STOCKROOMPRODUCT_ID = ?, SUPPLYCHAINDEFINITION = ?, SUPPLYCHAINPERGRADECATEGORY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOCKDEFINITIONPERITEM_ID = ?";
		LOAD = "select STOCKDEFINITIONPERITEM_ID, CUSTOMER_ID, CUSTOMEROWNED, DEFAULTSUPPLIER_ID, MINQTYNEW, MINQTYUSED, PRODUCT_ID, SIZEDEFINITION_ID, STOCKROOM_ID, MAXQTYNEW, MAXQTYUSED, STOCKROOMPRODUCT_ID, SUPPLYCHAINDEFINITION, SUPPLYCHAINPERGRADECATEGORY, SYSTEMUSER_ID, TIMESTAMP from STOCKDEFINITIONPERITEM where STOCKDEFINITIONPERITEM_ID = ?";
		REMOVE = "delete from STOCKDEFINITIONPERITEM where STOCKDEFINITIONPERITEM_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, StockDefinitionPerItem obj, long sysUserID) throws Exception {
		// With the new key at position 1, every column binds one position higher than in store.
		long id = getTableNextID(conn, "STOCKDEFINITIONPERITEM");
		int col = 1;
		stmt.setLong(col++, id);
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		// Writes "Y" for customer-owned stock and "N" for general stock; the lookups compare
		// against these literal values.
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
		// Every reference column writes SQL NULL when the reference is absent and the referenced
		// key otherwise.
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
		// The timestamp is the server clock at binding time, not the value held by the object.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, StockDefinitionPerItem obj, long sysUserID) throws Exception {
		// Positions 1 to 15 are the SET columns in the order of STORE, and 16 is the key of the
		// WHERE clause.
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
		// Zero updated rows means the key is missing; it is raised as an SQLException with
		// NO_DATA_FOUND as vendor code.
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
			// Position 1 is the key already set on obj, so reading starts at 2.
			int col = 2;
			long customerID = rs.getLong(col++);
			// getLong yields 0 for SQL NULL, and both NULL and 0 leave the reference null.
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
			// This reference checks only wasNull, so a stored 0 becomes an object with key 0.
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
			// Rows without a price are skipped, and the highest order line key counts as the last
			// purchase. A price of 0 on that line is returned as 0 as well.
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

	/**
	 * Loads the product whose supplier becomes the default supplier in putDefaultSupplier and
	 * getAdditionalInformation.
	 */
	private IPDProduct pdProduct;

	private obvatia.dal.product.IPDSizeDefinition pdSizeDefinition;

	private obvatia.dal.product.IPDSupplier pdSupplier;

	/**
	 * Binds each parameter by its runtime type, String with setString and any other value as a
	 * Number with setLong, at positions 1, 2 and so on. Returns the first column of the first row,
	 * or -1 when there is no row. A NULL in that column gives 0, which callers also treat as none
	 * through their <= 0 or > 0 checks.
	 */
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
		// Loads only the stock definition's own row.
		return getStockDefinitionPerItem(trans, stockRoomID, productID, sizeID, customerOwned, customerID, false);
	}

	/**
	 * The same, with its reservation rows when loadDetails is set.
	 */
	@Override
	public PersistentObject getStockDefinitionPerItem(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID,
			boolean loadDetails) throws ServerArchipelException {
		// Any customerID <= 0 becomes -1, which matches rows without a customer through
		// nvl(CUSTOMER_ID, -1). So 0 and -1 both select general stock, and 42 selects customer 42.
		// The boolean is bound as the same "Y"/"N" text that create writes.
		long id = selectID(trans, "select STOCKDEFINITIONPERITEM_ID from STOCKDEFINITIONPERITEM where STOCKROOM_ID = ? and PRODUCT_ID = ? and SIZEDEFINITION_ID = ? "
				+ "and CUSTOMEROWNED = ? and nvl(CUSTOMER_ID, -1) = ?", stockRoomID, productID, sizeID, customerOwned ? "Y" : "N", customerID > 0 ? customerID : -1L);
		if (id <= 0) {
			return null;
		}
		StockDefinitionPerItem sdi = new StockDefinitionPerItem(id);
		// With loadDetails the inherited load is used, without it only this class's loadInfo.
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
		// A reservation row whose link is NULL gives 0 here, and getStockDefintionPerItemPerSRG
		// treats that as none.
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
		// A fresh Product with the same key is loaded, so the object held by sdi is left
		// unchanged. The default supplier is replaced even if one was already set.
		Product product = new Product(sdi.getProduct().getID());
		pdProduct.loadInfo(trans, product);
		sdi.setDefaultSupplier(product.getSupplier());
	}

	/**
	 * What a purchase request needs besides the stock definition itself, loaded: its product (with its
	 * supplier), its size and its default supplier (the product's when it has none).
	 */
	@Override
	public void getAdditionalInformation(Transaction trans, StockDefinitionPerItem sdpi) throws ServerArchipelException {
		// The product is loaded first so that its supplier can be the fallback. The supplier check
		// comes afterwards, so whichever supplier ends up set, the product's or the stored one, is
		// the one loaded.
		if (sdpi.getProduct() != null) {
			pdProduct.loadInfo(trans, sdpi.getProduct());
			if (sdpi.getDefaultSupplier() == null) {
				sdpi.setDefaultSupplier(sdpi.getProduct().getSupplier());
			}
		}
		if (sdpi.getSizeDefinition() != null) {
			pdSizeDefinition.loadInfo(trans, sdpi.getSizeDefinition());
		}
		if (sdpi.getDefaultSupplier() != null) {
			pdSupplier.loadInfo(trans, sdpi.getDefaultSupplier());
		}
	}


	/**
	 * A new general stock definition (not owned by a customer) of the product and size of the
	 * purchase requisition in its stock room, with the product's supplier as default supplier.
	 */
	@Override
	public StockDefinitionPerItem createSDIForPurchaseRequisition(Transaction trans, PurchaseRequisition pr) throws ServerArchipelException {
		StockDefinitionPerItem sdi = new StockDefinitionPerItem();
		sdi.setStockRoom(pr.getStockRoom());
		sdi.setProduct(pr.getProduct());
		sdi.setSizeDefinition(pr.getSizeDefinition());
		// General stock: not customer-owned and no customer, matching lookups with customerID -1.
		sdi.setCustomerOwned(false);
		sdi.setCustomer(null);
		// The default supplier must be set before create, because create writes DEFAULTSUPPLIER_ID
		// from the object.
		putDefaultSupplier(trans, sdi);
		// create returns the new key, and putting it on the object lets the caller use it at once.
		sdi.setID(create(trans, sdi));
		return sdi;
	}

	/**
	 * The preferred internal (supplier type 1) or external supplier of the supply chain rules of
	 * the stock room, the most specific rule first; null when there is none.
	 */
	@Override
	public Supplier getAlternativeSupplier(Transaction trans, long stockRoomID, long productID, long sizeID, boolean customerOwned, long customerID, int supplierType,
			long sdpiID) throws ServerArchipelException {
		// Supplier type 1 reads the internal supplier column, and any other value reads the
		// external one. The column name is appended to the SQL text, not bound, because
		// placeholders cannot name columns.
		String column = (supplierType == 1) ? "PREFERREDINTERNALSUPPLIER_ID" : "PREFERREDEXTERNALSUPPLIER_ID";
		// Rules with a higher SPECIFICRULELEVEL come first, with NULL counted as 0, then a higher
		// DEFINITIONLEVEL. selectID keeps only the first row.
		long supplierID = selectID(trans, "select " + column + " from SUPPLYCHAINRULES where STOCKROOM_ID = ? and " + column + " is not null "
				+ "order by nvl(SPECIFICRULELEVEL, 0) desc, nvl(DEFINITIONLEVEL, 0) desc", stockRoomID);
		return supplierID > 0 ? new Supplier(supplierID) : null;
	}

	/**
	 * The internal suppliers whose supplying stock room has the product and size of the stock
	 * definition (same ownership and customer) in the grade available: per supplier the available
	 * quantity, the grade, the supplier, its delivery days and the reservation row; most available
	 * first.
	 */
	@Override
	public ArrayList getSuppliersQtyPerSDI(Transaction trans, long sdpiID, long qualityGradeID, long requestedStock) throws ServerArchipelException {
		// Each element is a list of [Long quantity, Long grade key, Long supplier key, Integer
		// delivery days, Long reservation row key], in that order.
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// For every reservation row in the grade, in other stock rooms holding the same
			// product, size, ownership and customer, the available quantity is the unique plus
			// non-unique stock minus both reserved quantities. For example, 10 + 5 on stock minus
			// 4 + 3 reserved gives 8. Only rows with a type 1 supplier delivering from that stock
			// room and a quantity above 0 are kept, the largest quantity first and then the fewest
			// delivery days.
			stmt = trans.getConnection().prepareStatement("select AV.QTY, AV.QUALITYGRADE_ID, AV.SUPPLIER_ID, AV.DAYS, AV.STOCKRESERVATIONPERGRADE_ID from ("
					+ "select (select nvl(sum(nvl(SQ.QTYUNIQUE, 0) + nvl(SQ.QTYNONUNIQUE, 0)), 0) from STOCKQUANTITY SQ where SQ.STOCKRESERVATIONPERGRADE_ID = SRG.STOCKRESERVATIONPERGRADE_ID) "
					+ "- nvl(SRG.QTYUNIQUERESERVED, 0) - nvl(SRG.QTYNONUNIQUERESERVED, 0) QTY, SRG.QUALITYGRADE_ID, S.SUPPLIER_ID, nvl(S.DEFAULTDELIVERYDAYS, 0) DAYS, "
					+ "SRG.STOCKRESERVATIONPERGRADE_ID from STOCKDEFINITIONPERITEM OWN, STOCKDEFINITIONPERITEM SDI, STOCKRESERVATIONPERGRADE SRG, SUPPLIER S "
					+ "where OWN.STOCKDEFINITIONPERITEM_ID = ? and SDI.PRODUCT_ID = OWN.PRODUCT_ID and SDI.SIZEDEFINITION_ID = OWN.SIZEDEFINITION_ID "
					+ "and SDI.CUSTOMEROWNED = OWN.CUSTOMEROWNED and nvl(SDI.CUSTOMER_ID, -1) = nvl(OWN.CUSTOMER_ID, -1) and SDI.STOCKROOM_ID <> OWN.STOCKROOM_ID "
					+ "and SRG.STOCKDEFINITIONPERITEM_ID = SDI.STOCKDEFINITIONPERITEM_ID and SRG.QUALITYGRADE_ID = ? "
					+ "and S.SUPPLYINGSTOCKROOM_ID = SDI.STOCKROOM_ID and S.SUPPLIERTYPE = 1) AV where AV.QTY > 0 order by AV.QTY desc, AV.DAYS");
			stmt.setLong(1, sdpiID);
			stmt.setLong(2, qualityGradeID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				ArrayList elem = new ArrayList();
				elem.add(Long.valueOf(rs.getLong(1)));
				elem.add(Long.valueOf(rs.getLong(2)));
				elem.add(Long.valueOf(rs.getLong(3)));
				elem.add(Integer.valueOf(rs.getInt(4)));
				elem.add(Long.valueOf(rs.getLong(5)));
				result.add(elem);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The garments with an ID code on stock of the stock definition: of its product, size and
	 * ownership at a location of its stock room.
	 */
	@Override
	public ArrayList getUniqueItemsPerStock(Transaction trans, long stockDefinitionPerItemID) throws ServerArchipelException {
		// Each returned UniqueItem carries only its key and the keys of its product and size.
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// An item counts when its fixed-info location belongs to the stock definition's stock
			// room and its product, size, ownership and customer match. A NULL ownership flag on
			// the item counts as "N", and a missing customer on either side counts as -1.
			stmt = trans.getConnection().prepareStatement("select UI.UNIQUEITEM_ID, UI.PRODUCT_ID, UI.SIZEDEFINITION_ID from UNIQUEITEM UI, UNIQUEITEMFIXEDINFO UIFI, STOCKROOMLOCATION SRL, "
					+ "STOCKDEFINITIONPERITEM SDI where SDI.STOCKDEFINITIONPERITEM_ID = ? and UIFI.UNIQUEITEM_ID = UI.UNIQUEITEM_ID "
					+ "and SRL.STOCKROOMLOCATION_ID = UIFI.STOCKROOMLOCATION_ID and SRL.STOCKROOM_ID = SDI.STOCKROOM_ID and UI.PRODUCT_ID = SDI.PRODUCT_ID "
					+ "and UI.SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID and nvl(UI.CUSTOMEROWNED, 'N') = SDI.CUSTOMEROWNED "
					+ "and nvl(UI.RELATEDCUSTOMER_ID, -1) = nvl(SDI.CUSTOMER_ID, -1) order by UI.UNIQUEITEM_ID");
			stmt.setLong(1, stockDefinitionPerItemID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItem ui = new UniqueItem(rs.getLong(1));
				ui.setProduct(new Product(rs.getLong(2)));
				ui.setSizeDefinition(new SizeDefinition(rs.getLong(3)));
				result.add(ui);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The reservations of work order lines on the reservation rows of the stock definition that
	 * the criteria (on WORKORDERLINERESERVATION columns) select.
	 */
	@Override
	public ArrayList getWorkOrderReservationsPerStock(Transaction trans, long stockDefinitionPerItemID, SelectionCriteria sc) throws ServerArchipelException {
		// The criteria text is appended after the fixed filter, so its placeholders come after the
		// stock definition key. loadReservations binds them in that same order.
		String sqlWhere = (sc == null) ? null : getSQLWhere(sc);
		return loadReservations(trans, "WOLR.STOCKRESERVATIONPERGRADE_ID in (select SRG.STOCKRESERVATIONPERGRADE_ID from STOCKRESERVATIONPERGRADE SRG "
				+ "where SRG.STOCKDEFINITIONPERITEM_ID = ?)" + (sqlWhere != null ? " and " + sqlWhere : ""), stockDefinitionPerItemID, sc);
	}

	/**
	 * The reservations on the reservation rows of the stock definition of the work order lines whose
	 * garments are in transit: on their way into the stock room (transitIN) or out of it, that is
	 * at the transit location of another stock room or of this one.
	 */
	@Override
	public ArrayList getWorkOrderReservationsPerStockTransitItems(Transaction trans, StockDefinitionPerItem stockDefinitionPerItem, boolean transitIN)
			throws ServerArchipelException {
		// Both placeholders take the stock definition key: the first through sdiID and the second
		// through moreIDs, after the absent criteria. The text relies on the WOLR alias of the
		// query in loadReservations.
		return loadReservations(trans, "WOLR.STOCKRESERVATIONPERGRADE_ID in (select SRG.STOCKRESERVATIONPERGRADE_ID from STOCKRESERVATIONPERGRADE SRG "
				+ "where SRG.STOCKDEFINITIONPERITEM_ID = ?) and exists (select 1 from UNIQUEITEMFIXEDINFO UIFI, STOCKROOM SR where UIFI.ISSUEDBYWORKORDER_ID = "
				+ "(select WOL.WORKORDER_ID from WORKORDERLINE WOL where WOL.WORKORDERLINE_ID = WOLR.WORKORDERLINE_ID) "
				+ "and UIFI.STOCKROOMLOCATION_ID = SR.TRANSITLOCATION_ID and SR.STOCKROOM_ID " + (transitIN ? "<>" : "=")
				+ " (select SDI.STOCKROOM_ID from STOCKDEFINITIONPERITEM SDI where SDI.STOCKDEFINITIONPERITEM_ID = ?))",
				stockDefinitionPerItem.getID(), null, stockDefinitionPerItem.getID());
	}

	/**
	 * Builds the reservation query around the where text given and binds its parameters in text
	 * order: sdiID at 1, then the criteria, then moreIDs. Rows are ordered by work order line and
	 * then by sequence number.
	 */
	private ArrayList loadReservations(Transaction trans, String where, long sdiID, SelectionCriteria sc, long... moreIDs) throws ServerArchipelException {
		ArrayList result = new ArrayList();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = trans.getConnection().prepareStatement("select WOLR.WORKORDERLINERESERVATION_ID, WOLR.QUANTITY, WOLR.SEQUENCENUMBER, WOLR.STOCKRESERVATIONPERGRADE_ID, "
					+ "WOLR.STOCKTYPE, WOLR.WORKORDERLINE_ID, WOLR.SYSTEMUSER_ID, WOLR.TIMESTAMP from WORKORDERLINERESERVATION WOLR where " + where
					+ " order by WOLR.WORKORDERLINE_ID, WOLR.SEQUENCENUMBER");
			int index = 1;
			stmt.setLong(index++, sdiID);
			// getSQLWhere is called again here, and it must give the same text as in the caller
			// for the placeholder count to match.
			if (sc != null && getSQLWhere(sc) != null) {
				doBindVariables(index, stmt, sc);
				// doBindVariables does not move index, so positions are counted here. Every
				// condition advances one position except those with operator 13 or 14. With two
				// conditions, one of them 13, index goes from 2 to 3, so the first extra key binds
				// at 3.
				for (int i = 0; i < sc.getNoConditions(); i++) {
					if (sc.getRelOperator(i) != 13 && sc.getRelOperator(i) != 14) {
						index++;
					}
				}
			}
			for (long id : moreIDs) {
				stmt.setLong(index++, id);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				int col = 1;
				WorkOrderLineReservation wolr = new WorkOrderLineReservation(rs.getLong(col++));
				wolr.setQuantity(rs.getLong(col++));
				wolr.setSequenceNumber(rs.getLong(col++));
				long srgID = rs.getLong(col++);
				// getLong gives 0 for SQL NULL, so wasNull decides whether the reservation row is
				// absent.
				wolr.setStockReservationPerGrade(rs.wasNull() ? null : new StockReservationPerGrade(srgID));
				wolr.setStocktype(rs.getInt(col++));
				wolr.setWorkOrderLineID(rs.getLong(col++));
				wolr.setSystemUserID(rs.getLong(col++));
				wolr.setTimestamp(rs.getTimestamp(col++));
				result.add(wolr);
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
