/*
 * Maps status quo cost rows to and from the SQCOSTSPBA table. Each row holds circulating
 * inventory, processed and sold quantities, cost prices, residual value and a price factor for a
 * customer, finishing method, product and size under one status quo header. create and store bind
 * the same fields in the same order, each matching its own SQL string. A column added to one
 * string must therefore be added in the same position to both methods and to loadInfo. loadInfo
 * treats both NULL and 0 as no reference.
 */
package obvatia.dal.garment;

import obvatia.bl.garment.StatusQuoHeader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.SQCostsPBA;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of sqcosts pba (table SQCOSTSPBA).
 */
@Repository
public final class PDSQCostsPBA extends PersistenceDelegate<SQCostsPBA> implements IPDSQCostsPBA {

	public PDSQCostsPBA() {
		CREATE = "insert into SQCOSTSPBA (SQCOSTSPBA_ID, CIRCULATINGINVENTORY, CUSTOMER_LINK_ID, FINISHINGMETHOD_ID, MERCHANDISECOSTPRICE, PROCESSEDQTY, PROCESSINGCOSTPRICE, PRODUCT_LINK_ID, PURCHASECOSTPRICE, RESIDUALVALUE, SIZEDEFINITION_LINK_ID, SOLDQTY, STATUSQUOHEADER_ID, PRICEFACTOR, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update SQCOSTSPBA set CIRCULATINGINVENTORY = ?, CUSTOMER_LINK_ID = ?, FINISHINGMETHOD_ID = ?, MERCHANDISECOSTPRICE = ?, PROCESSEDQTY = ?, PROCESSINGCOSTPRICE = ?, PRODUCT_LINK_ID = ?, PURCHASECOSTPRICE = ?, RESIDUALVALUE = ?, SIZEDEFINITION_LINK_ID = ?, SOLDQTY = ?, STATUSQUOHEADER_ID = ?, PRICEFACTOR = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQCOSTSPBA_ID = ?";
		LOAD = "select SQCOSTSPBA_ID, CIRCULATINGINVENTORY, CUSTOMER_LINK_ID, FINISHINGMETHOD_ID, MERCHANDISECOSTPRICE, PROCESSEDQTY, PROCESSINGCOSTPRICE, PRODUCT_LINK_ID, PURCHASECOSTPRICE, RESIDUALVALUE, SIZEDEFINITION_LINK_ID, SOLDQTY, STATUSQUOHEADER_ID, PRICEFACTOR, SYSTEMUSER_ID, TIMESTAMP from SQCOSTSPBA where SQCOSTSPBA_ID = ?";
		REMOVE = "delete from SQCOSTSPBA where SQCOSTSPBA_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, SQCostsPBA obj, long sysUserID) throws Exception {
		// Sixteen placeholders: the key first, then thirteen data columns, the system user and the
		// current time.
		long id = getTableNextID(conn, "SQCOSTSPBA");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setLong(col++, obj.getCirculatingInventory());
		// Each reference binds its key, or a NUMERIC null when the reference is missing. A
		// reference whose key is 0 is written as 0, and loadInfo reads it back as no reference.
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		if (obj.getFinishingMethod() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getFinishingMethod().getID());
		}
		stmt.setDouble(col++, obj.getMerchandiseCostPrice());
		stmt.setLong(col++, obj.getProcessedQty());
		stmt.setDouble(col++, obj.getProcessingCostPrice());
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setDouble(col++, obj.getPurchaseCostPrice());
		stmt.setDouble(col++, obj.getResidualValue());
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		stmt.setLong(col++, obj.getSoldQty());
		if (obj.getStatusQuoHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatusQuoHeader().getID());
		}
		stmt.setInt(col++, obj.getPriceFactor());
		stmt.setLong(col++, sysUserID);
		// TIMESTAMP is always the moment of the write, not the object's timestamp, and the object
		// is not updated.
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, SQCostsPBA obj, long sysUserID) throws Exception {
		// Same order as create minus the leading key, which is bound last at index 16 for the
		// WHERE clause of STORE.
		int col = 1;
		stmt.setLong(col++, obj.getCirculatingInventory());
		if (obj.getCustomer() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getCustomer().getID());
		}
		if (obj.getFinishingMethod() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getFinishingMethod().getID());
		}
		stmt.setDouble(col++, obj.getMerchandiseCostPrice());
		stmt.setLong(col++, obj.getProcessedQty());
		stmt.setDouble(col++, obj.getProcessingCostPrice());
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setDouble(col++, obj.getPurchaseCostPrice());
		stmt.setDouble(col++, obj.getResidualValue());
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		stmt.setLong(col++, obj.getSoldQty());
		if (obj.getStatusQuoHeader() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getStatusQuoHeader().getID());
		}
		stmt.setInt(col++, obj.getPriceFactor());
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		// Zero updated rows means the key is unknown, reported as an SQLException with the
		// NO_DATA_FOUND code.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, SQCostsPBA obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			// Column 1 is the key the object already holds, so reading starts at 2 in the order of
			// the LOAD select list.
			int col = 2;
			obj.setCirculatingInventory(rs.getLong(col++));
			long customerID = rs.getLong(col++);
			// getLong gives 0 for SQL NULL. Together, the wasNull check and the 0 check mean that
			// a NULL or a 0 in the column both give a null customer; any other value gives a
			// customer object holding only that key. The same rule applies to every reference
			// below.
			obj.setCustomer((rs.wasNull() || customerID == 0) ? null : new Customer(customerID));
			long finishingMethodID = rs.getLong(col++);
			obj.setFinishingMethod((rs.wasNull() || finishingMethodID == 0) ? null : new FinishingMethod(finishingMethodID));
			// Cost prices and residual value are read as doubles and quantities as longs, matching
			// the setters used in create and store.
			obj.setMerchandiseCostPrice(rs.getDouble(col++));
			obj.setProcessedQty(rs.getLong(col++));
			obj.setProcessingCostPrice(rs.getDouble(col++));
			long productID = rs.getLong(col++);
			obj.setProduct((rs.wasNull() || productID == 0) ? null : new Product(productID));
			obj.setPurchaseCostPrice(rs.getDouble(col++));
			obj.setResidualValue(rs.getDouble(col++));
			long sizeDefinitionID = rs.getLong(col++);
			obj.setSizeDefinition((rs.wasNull() || sizeDefinitionID == 0) ? null : new SizeDefinition(sizeDefinitionID));
			obj.setSoldQty(rs.getLong(col++));
			long statusQuoHeaderID = rs.getLong(col++);
			obj.setStatusQuoHeader((rs.wasNull() || statusQuoHeaderID == 0) ? null : new StatusQuoHeader(statusQuoHeaderID));
			// The price factor is an int on both the write and the read side.
			obj.setPriceFactor(rs.getInt(col++));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
