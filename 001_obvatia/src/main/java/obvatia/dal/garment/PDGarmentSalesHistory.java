package obvatia.dal.garment;

import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.garment.WorkOrderLineEmblem;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ExceptionHandlerServer;
import org.springframework.stereotype.Repository;

/**
 * Persistence of garment sales history (table GARMENTSALESHISTORY).
 */
@Repository
public final class PDGarmentSalesHistory extends PersistenceDelegate<GarmentSalesHistory> implements IPDGarmentSalesHistory {

	public PDGarmentSalesHistory() {
		CREATE = "insert into GARMENTSALESHISTORY (GARMENTSALESHISTORY_ID, AMOUNT, DISCOUNTPERCENTAGE, DISTRIBUTIONPOINT_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, PRODUCT_ID, QUANTITY, SALESPRICE, SALESDATE, SIZEDEFINITION_ID, STATUS, WEAREREMPLOYMENT_ID, WORKORDERLINE_ID, WORKORDERLINEEMBLEM_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update GARMENTSALESHISTORY set AMOUNT = ?, DISCOUNTPERCENTAGE = ?, DISTRIBUTIONPOINT_ID = ?, INVOICEBUSINESSUNIT_ID = ?, PROCESSBUSINESSUNIT_ID = ?, PRODUCT_ID = ?, QUANTITY = ?, SALESPRICE = ?, SALESDATE = ?, SIZEDEFINITION_ID = ?, STATUS = ?, WEAREREMPLOYMENT_ID = ?, WORKORDERLINE_ID = ?, WORKORDERLINEEMBLEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTSALESHISTORY_ID = ?";
		LOAD = "select GARMENTSALESHISTORY_ID, AMOUNT, DISCOUNTPERCENTAGE, DISTRIBUTIONPOINT_ID, INVOICEBUSINESSUNIT_ID, PROCESSBUSINESSUNIT_ID, PRODUCT_ID, QUANTITY, SALESPRICE, SALESDATE, SIZEDEFINITION_ID, STATUS, WEAREREMPLOYMENT_ID, WORKORDERLINE_ID, WORKORDERLINEEMBLEM_ID, SYSTEMUSER_ID, TIMESTAMP from GARMENTSALESHISTORY where GARMENTSALESHISTORY_ID = ?";
		REMOVE = "delete from GARMENTSALESHISTORY where GARMENTSALESHISTORY_ID = ?";
	}

	@Override
	public long create(Connection conn, PreparedStatement stmt, GarmentSalesHistory obj, long sysUserID) throws Exception {
		long id = getTableNextID(conn, "GARMENTSALESHISTORY");
		int col = 1;
		stmt.setLong(col++, id);
		stmt.setInt(col++, obj.getAmount());
		stmt.setDouble(col++, obj.getDiscountPercentage());
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		if (obj.getInvoiceBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getInvoiceBusinessUnit().getID());
		}
		if (obj.getProcessBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProcessBusinessUnit().getID());
		}
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setInt(col++, obj.getQuantity());
		stmt.setDouble(col++, obj.getSalesPrice());
		stmt.setTimestamp(col++, obj.getSalesdate());
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		stmt.setInt(col++, obj.getStatus());
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		if (obj.getWorkOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLine().getID());
		}
		if (obj.getWorkOrderLineEmblem() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLineEmblem().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(Connection conn, PreparedStatement stmt, GarmentSalesHistory obj, long sysUserID) throws Exception {
		int col = 1;
		stmt.setInt(col++, obj.getAmount());
		stmt.setDouble(col++, obj.getDiscountPercentage());
		if (obj.getDistributionPoint() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getDistributionPoint().getID());
		}
		if (obj.getInvoiceBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getInvoiceBusinessUnit().getID());
		}
		if (obj.getProcessBusinessUnit() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProcessBusinessUnit().getID());
		}
		if (obj.getProduct() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getProduct().getID());
		}
		stmt.setInt(col++, obj.getQuantity());
		stmt.setDouble(col++, obj.getSalesPrice());
		stmt.setTimestamp(col++, obj.getSalesdate());
		if (obj.getSizeDefinition() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getSizeDefinition().getID());
		}
		stmt.setInt(col++, obj.getStatus());
		if (obj.getWearerEmployment() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWearerEmployment().getID());
		}
		if (obj.getWorkOrderLine() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLine().getID());
		}
		if (obj.getWorkOrderLineEmblem() == null) {
			stmt.setNull(col++, Types.NUMERIC);
		} else {
			stmt.setLong(col++, obj.getWorkOrderLineEmblem().getID());
		}
		stmt.setLong(col++, sysUserID);
		stmt.setTimestamp(col++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(col++, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
		}
	}

	@Override
	public void loadInfo(Connection conn, PreparedStatement stmt, GarmentSalesHistory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
			}
			int col = 2;
			obj.setAmount(rs.getInt(col++));
			obj.setDiscountPercentage(rs.getDouble(col++));
			long distributionPointID = rs.getLong(col++);
			obj.setDistributionPoint((rs.wasNull() || distributionPointID == 0) ? null : new DistributionPoint(distributionPointID));
			long invoiceBusinessUnitID = rs.getLong(col++);
			obj.setInvoiceBusinessUnit((rs.wasNull() || invoiceBusinessUnitID == 0) ? null : new BusinessUnit(invoiceBusinessUnitID));
			long processBusinessUnitID = rs.getLong(col++);
			obj.setProcessBusinessUnit((rs.wasNull() || processBusinessUnitID == 0) ? null : new BusinessUnit(processBusinessUnitID));
			long productID = rs.getLong(col++);
			obj.setProduct((rs.wasNull() || productID == 0) ? null : new Product(productID));
			obj.setQuantity(rs.getInt(col++));
			obj.setSalesPrice(rs.getDouble(col++));
			obj.setSalesdate(rs.getTimestamp(col++));
			long sizeDefinitionID = rs.getLong(col++);
			obj.setSizeDefinition((rs.wasNull() || sizeDefinitionID == 0) ? null : new SizeDefinition(sizeDefinitionID));
			obj.setStatus(rs.getInt(col++));
			long wearerEmploymentID = rs.getLong(col++);
			obj.setWearerEmployment((rs.wasNull() || wearerEmploymentID == 0) ? null : new WearerEmployment(wearerEmploymentID));
			long workOrderLineID = rs.getLong(col++);
			obj.setWorkOrderLine((rs.wasNull() || workOrderLineID == 0) ? null : new WorkOrderLine(workOrderLineID));
			long workOrderLineEmblemID = rs.getLong(col++);
			obj.setWorkOrderLineEmblem((rs.wasNull() || workOrderLineEmblemID == 0) ? null : new WorkOrderLineEmblem(workOrderLineEmblemID));
			obj.setSystemUserID(rs.getLong(col++));
			obj.setTimestamp(rs.getTimestamp(col++));
		} finally {
			DbUtils.close(rs);
		}
	}
}
