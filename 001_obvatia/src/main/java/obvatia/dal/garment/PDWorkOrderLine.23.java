package obvatia.dal.garment;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine> implements IPDWorkOrderLine {
	@Override
	public List<WorkOrderLine> getWOLInfoForPOConfirmationForAdvancedPurchasing(Transaction trans, long purchaseOrderLineID, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
		Connection con                  = trans.getConnection();
		PreparedStatement stmt          = null;
		ResultSet         rs            = null;
		List<WorkOrderLine> woLines     = new ArrayList<WorkOrderLine>();
		// Settings 2 and 3 add an extra DELIVERFROM placeholder, so every later bind index shifts
		// by one. Bindings must follow the placeholder order in the SQL text.
		boolean checkWoDeliverFrom      = (ssUpdateEddOnConfirmPO == 2 || ssUpdateEddOnConfirmPO == 3);
		try {
			// Only lines with quantity still open are returned. For example, ordered 10, filled 6
			// and cancelled 2 gives 10 > 4, so the line is kept. Customer and wearer employment
			// are left joins, so either ID may come back NULL.
			String sqlStatement = "SELECT WOL.WORKORDERLINE_ID,\n" +
					"       WOL.PREWASH,\n" +
					"       P.PRODUCT_ID,\n" +
					"       P.TYPEOFMERCHANDISE,\n" +
					"       WO.WORKORDER_ID,\n" +
					"       C.CUSTOMER_ID,\n" +
					"       WE.WEAREREMPLOYMENT_ID,\n" +
					"       WE.WEARER_ID,\n" +
					"       WE.DISTRIBUTIONPOINT_ID,\n" +
					"       (SELECT DEP.DEPARTMENT_ID\n" +
					"          FROM DISTRIBUTIONPOINT DP, DEPARTMENT DEP\n" +
					"         WHERE DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
					"           AND DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID) DEPARTMENT_ID,\n" +
					"       S.STOCKROOM_ID,\n" +
					"       WO.BUSINESSUNIT_ID\n" +
					"  FROM PURCHASEORDERLINEDETAIL   POLD,\n" +
					"       BACKORDERPURCHASEORDERWOL BOPO,\n" +
					"       BACKORDEREXECUTIONWOL     BOE,\n" +
					"       BACKORDERWOL              BO,\n" +
					"       WORKORDERLINE             WOL,\n" +
					"       PRODUCT                   P,\n" +
					"       WORKORDER                 WO\n" +
					"  LEFT JOIN CUSTOMER C\n" +
					"    ON WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
					"  LEFT JOIN WEAREREMPLOYMENT WE\n" +
					"    ON WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID,\n" +
					"       STOCKROOM S, STOCKROOMSSERVICINGBU SRBU\n" +
					" WHERE POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID\n" +
					"   AND BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\n" +
					"   AND BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID\n" +
					"   AND BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +
					"   AND WOL.PRODUCT_LINK_ID = P.PRODUCT_ID\n" +
					"   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\n" +
					"   AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID\n" +
					"   AND WO.BUSINESSUNIT_ID = SRBU.BUSINESSUNIT_ID\n" +
					"   AND WO.PROCESSINGSTOCKROOM_ID = SRBU.STOCKROOM_ID\n" +
					"   AND WOL.QUANTITYORDERED > (WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED)\n" +
					"   AND WO.STATUS_ID <> ? " +
					"   AND WO.STATUS_ID <> ? " +
					"   AND WO.CUSTOMER_LINK_ID IS NOT NULL " +
					"   AND WO.ORIGIN <> ? " +
					"   AND WO.ORIGIN <> ? " +
					"   AND WO.ORIGIN <> ? " + 
					(checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "" ) +
					"   AND POLD.PURCHASEORDERLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The two status IDs are looked up by code in the session locale. They fill the two
			// STATUS_ID placeholders in this order.
			stmt.setLong(idx++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
			stmt.setLong(idx++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
			// work order origins left out of the confirmation
			stmt.setInt(idx++, 8);
			stmt.setInt(idx++, 9);
			stmt.setInt(idx++, 12);
			if (checkWoDeliverFrom) {
				if (ssUpdateEddOnConfirmPO == 2) {
					stmt.setLong(idx++, 2L);
				}
				else if (ssUpdateEddOnConfirmPO == 3) {
					// The mapping is crossed on purpose: setting 2 binds 2 and setting 3 binds 1.
					// Keep this pairing if the branches are reordered.
					stmt.setLong(idx++, 1L);
				}
			}
			stmt.setLong(idx++, purchaseOrderLineID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column reading restarts at 1 for every row.
				idx=1;
				WorkOrderLine wol   = new WorkOrderLine(rs.getLong(idx++));
				wol.setPrewash(rs.getInt(idx++));
				wol.setProduct(new Product(rs.getLong(idx++)));
				wol.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
				wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
				long customerID = rs.getLong(idx++);
				// getLong returns 0 for SQL NULL, so wasNull must be checked right after the read
				// to tell a missing customer from ID 0.
				if (!rs.wasNull()) {
					wol.getWorkOrder().setCustomer(new Customer(customerID));
				}
				long wemID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setWearerEmployment(new WearerEmployment(wemID));
					wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
					wol.getWorkOrder().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					wol.getWorkOrder().getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
				} else {
					// skip the wearer, distribution point and department columns
					idx+=3;
				}
				long stockRoomID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
				}
				long businessUnitID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setBusinessUnit(new BusinessUnit(businessUnitID));
				}
				woLines.add(wol);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return woLines;
	}

	@Override
	public List<WorkOrderLine> getWOLInfoForExpectedDateForCustomerService(Transaction trans, long purchaseOrderLineID, long workorderID) throws ServerArchipelException {
		Connection con                  = trans.getConnection();
		PreparedStatement stmt          = null;
		ResultSet         rs            = null;
		List<WorkOrderLine> woLines     = new ArrayList<WorkOrderLine>();
		try {
			String sqlStatement = " SELECT WOL.WORKORDERLINE_ID,\n" +
					"       WO.WORKORDER_ID,\n" +
					"       C.CUSTOMER_ID,\n" +
					"       WE.WEAREREMPLOYMENT_ID,\n" +
					"       WE.WEARER_ID,\n" +
					"       WE.DISTRIBUTIONPOINT_ID,\n" +
					"       (SELECT DEP.DEPARTMENT_ID\n" +
					"          FROM DISTRIBUTIONPOINT DP, DEPARTMENT DEP\n" +
					"         WHERE DP.DEPARTMENT_ID = DEP.DEPARTMENT_ID\n" +
					"           AND DP.DISTRIBUTIONPOINT_ID = WE.DISTRIBUTIONPOINT_ID) DEPARTMENT_ID,\n" +
					"       S.STOCKROOM_ID,\n" +
					"       WO.BUSINESSUNIT_ID\n" +
					"  FROM PURCHASEORDERLINE     POL,\n" +
					"       WORKORDERLINE         WOL,\n" +
					"       WORKORDER             WO,\n" +
					"       CUSTOMER              C,\n" +
					"       STOCKROOM             S,\n" +
					"       STOCKROOMSSERVICINGBU SRBU,\n" +
					"       WEAREREMPLOYMENT      WE\n" +
					" WHERE POL.PURCHASEORDERLINE_ID = WOL.PURCHASEORDERLINE_ID\n" +
					"   AND POL.PURCHASEORDERLINE_ID = ?\n" +
					"   AND WO.WORKORDER_ID = ?\n" +
					"   AND WO.WORKORDER_ID = WOL.WORKORDER_ID\n" +
					"   AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID\n" +
					"   AND WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\n" +
					"   AND SRBU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID\n" +
					"   AND SRBU.STOCKROOM_ID = WO.PROCESSINGSTOCKROOM_ID\n" +
					"   AND WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\n" +
					"   AND WOL.EXPECTEDDATE <> GETABSMAXDATE\n" +
					"   AND WO.STATUS_ID <> ?\n" +
					"   AND WO.STATUS_ID <> ?\n";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, purchaseOrderLineID);
			stmt.setLong(idx++, workorderID);
			stmt.setLong(idx++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
			stmt.setLong(idx++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
			rs = stmt.executeQuery();
			while (rs.next()) {
				idx=1;
				WorkOrderLine wol   = new WorkOrderLine(rs.getLong(idx++));
				wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
				long customerID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setCustomer(new Customer(customerID));
				}
				// The wasNull branch keeps the same column layout as the first query, even though
				// the inner join already excludes missing wearer employments.
				long wemID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setWearerEmployment(new WearerEmployment(wemID));
					wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
					wol.getWorkOrder().getWearerEmployment().setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
					wol.getWorkOrder().getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(idx++)));
				} else {
					// skip the wearer, distribution point and department columns
					idx+=3;
				}
				long stockRoomID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setProcessingStockRoom(new StockRoom(stockRoomID));
				}
				long businessUnitID = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.getWorkOrder().setBusinessUnit(new BusinessUnit(businessUnitID));
				}
				woLines.add(wol);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return woLines;
	}

	@Override
	public void updateInternalShippingDateAndExpectedDeliveryDate(Transaction trans, long workOrderLineID, Date isd, Date edd) throws ServerArchipelException {
		Connection con          = trans.getConnection();
		PreparedStatement stmt  = null;
		try {
			String sqlStatement = " UPDATE WORKORDERLINE " +
					"    SET INTERNALSHIPPINGDATE = ?, " +
					"\t\t\t\t EXPECTEDDATE = ?, " +
					"        TIMESTAMP = ?, " +
					"        SYSTEMUSER_ID = ? " +
					" WHERE WORKORDERLINE_ID = ? " ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setDate(1, isd);
			stmt.setDate(2, edd);
			// The timestamp comes from the application server clock, not the database.
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, getSession().getSysUserProfile().getID());
			stmt.setLong(5, workOrderLineID);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				// Closing runs in its own try so that a failure while closing also goes through
				// the handler.
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public void updateCancelledQuantity(Transaction trans, long workOrderLineID, int quantity) throws ServerArchipelException {
		Connection con          = trans.getConnection();
		PreparedStatement stmt  = null;
		int index               = 1;
		try {
			String sqlStatement = "UPDATE WORKORDERLINE \n" +
					"   SET WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYCANCELLED + ?, \n" +
					"       WORKORDERLINE.TIMESTAMP      = ?, \n" +
					"       WORKORDERLINE.SYSTEMUSER_ID  = ? \n" +
					" WHERE WORKORDERLINE.WORKORDERLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setInt(index++, quantity);
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
			stmt.setLong(index++, workOrderLineID);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public int getOrderedQuantity(Transaction trans, long workOrderLineID) throws ServerArchipelException {
		Connection con          = trans.getConnection();
		PreparedStatement stmt  = null;
		ResultSet rs            = null;
		int orderedQty          = 0;
		try {
			String sqlStatement = " select WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED \n" +
					"  from WORKORDERLINE WOL \n" +
					" where WOL.WORKORDERLINE_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderLineID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				orderedQty = rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return orderedQty;
	}
	
	@Override
	public List<WorkOrderLine> getReplenishmentForPOHOrderingStockroom(Transaction trans, long pohID) throws ServerArchipelException {
		Connection con              = trans.getConnection();
		PreparedStatement stmt      = null;
		ResultSet         rs        = null;
		List<WorkOrderLine> woLines = new ArrayList<WorkOrderLine>();
		try {
			String sqlStatement = "select WOL.WORKORDERLINE_ID \n" +
					"  from PURCHASEORDERHEADER       POH, \n" +
					"       PURCHASEORDERLINE         POL, \n" +
					"       PURCHASEORDERLINEDETAIL   POLD, \n" +
					"       BACKORDERPURCHASEORDERWOL BOPO, \n" +
					"       BACKORDEREXECUTIONWOL     BOE, \n" +
					"       BACKORDERWOL              BO, \n" +
					"       WORKORDERLINE             WOL, \n" +
					"       WORKORDER                 WO \n" +
					" where POH.PURCHASEORDERHEADER_ID = POL.PURCHASEORDERHEADER_ID \n" +
					"   and POL.PURCHASEORDERLINE_ID = POLD.PURCHASEORDERLINE_ID \n" +
					"   and POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID \n" +
					"   and BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID \n" +
					"   and BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID \n" +
					"   and BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID \n" +
					"   and WOL.WORKORDER_ID = WO.WORKORDER_ID \n" +
					"   and WO.PROCESSINGSTOCKROOM_ID = POH.STOCKROOM_ID \n" +
					"   and WO.ORIGIN = ? \n" +
					"   and POH.PURCHASEORDERHEADER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Here origin 12 is the only one selected, while the confirmation query excludes it.
			stmt.setInt(index++, 12);
			stmt.setLong(index++, pohID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index=1;
				WorkOrderLine wol   = new WorkOrderLine(rs.getLong(index++));
				// loadInfo runs once per row on the same transaction, so large orders mean one
				// extra load per line.
				loadInfo(trans, wol);
				woLines.add(wol);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return woLines;
	}
}
