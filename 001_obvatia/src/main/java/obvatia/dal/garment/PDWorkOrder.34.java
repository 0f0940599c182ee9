package obvatia.dal.garment;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ra.WearerDTO;
import obvatia.dto.ra.WorkOrderDTO;
import obvatia.dto.ra.WorkOrderLineDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

	@Override
	public void updateExpectedDateAfterPOConfirmationForAdvancedPurchasing(Transaction trans, long purchaseOrderLineID, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		int index = 0;
		Date maxWOLExpectedDate = null;
		Date woExpectedDate = null;
		Plant woPlant = null;
		long workorderID = 0;
		long plantID = 0;
		int defaultServiceDays = 0;
		int prewashDays = 0;
		int woCustomerPrewash = 0;
		// Setting values 2 and 3 add a DELIVERFROM filter to the inner query; any other value
		// leaves the filter out. The bind order below must stay in step with this optional
		// placeholder.
		boolean checkWoDeliverFrom = (ssUpdateEddOnConfirmPO == 2) || 
		                             (ssUpdateEddOnConfirmPO == 3);
		boolean hasEXTENDEDCUSTOMERSERVICE = false;
		try
		{

    		sqlStatement = 
    		"SELECT WORKORDER.WORKORDER_ID,\n" + 
    		"       MAX(WORKORDERLINE.EXPECTEDDATE),\n" + 
    		"       (SELECT BU.PLANT_ID\n" + 
    		"          FROM BUSINESSUNIT BU\n" + 
    		"         WHERE BU.BUSINESSUNIT_ID =\n" + 
    		"               (SELECT NVL(S.MANAGEDBYBU_ID, 0)\n" + 
    		"                  FROM STOCKROOM S\n" + 
    		"                 WHERE S.STOCKROOM_ID = WORKORDER.PROCESSINGSTOCKROOM_ID)) PLANTID,\n" + 
    		"       (SELECT C.PREWASHFORGARMENTS\n" + 
    		"          FROM CUSTOMER C\n" + 
    		"         WHERE C.CUSTOMER_ID = WORKORDER.CUSTOMER_LINK_ID) CUSTOMERPREWASH\n" + 
    		"  FROM WORKORDER, WORKORDERLINE " + 
    		" WHERE WORKORDERLINE.WORKORDER_ID = WORKORDER.WORKORDER_ID " + 
    		"   AND WORKORDERLINE.EXPECTEDDATE <> ? " + 
    		"   AND WORKORDER.WORKORDER_ID IN (SELECT WO.WORKORDER_ID " + 
    		"  FROM PURCHASEORDERLINEDETAIL " + 
    		"  POLD,\n" + 
    		"       BACKORDERPURCHASEORDERWOL BOPO,\n" + 
    		"       BACKORDEREXECUTIONWOL     BOE,\n" + 
    		"       BACKORDERWOL              BO,\n" + 
    		"       WORKORDERLINE             WOL,\n" + 
    		"       WORKORDER                 WO\n" + 
    		" WHERE POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID\n" + 
    		"   AND BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\n" +  
    		"   AND BOE.BACKORDERWOL_ID = BO.BACKORDERWOL_ID\n" +  
    		"   AND BO.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\n" +  
    		"   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\n" +  
    		"   AND WO.STATUS_ID <> ?\n" +  
    		"   AND WO.STATUS_ID <> ?\n" +
    		"   AND WO.CUSTOMER_LINK_ID IS NOT NULL " + 
    		"   AND WO.ORIGIN <> ? " + 
    		"   AND WO.ORIGIN <> ? " + 
    		"   AND WO.ORIGIN <> ? " + (checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "") +  
    		"   AND POLD.PURCHASEORDERLINE_ID = ?) \n" +

    		" GROUP BY WORKORDER.WORKORDER_ID, WORKORDER.PROCESSINGSTOCKROOM_ID,  WORKORDER.CUSTOMER_LINK_ID\n";
    		
    		stmt = con.prepareStatement(sqlStatement);
    		
    		// Bind order follows the placeholders: the max-date exclusion on line expected dates,
    		// two excluded status ids, three excluded origins, the optional DELIVERFROM, then the
    		// purchase order line id last.
    		index = 1;
    		// Lines still carrying the ABS max date are left out of the MAX, so only real expected
    		// dates drive the work order date.
    		stmt.setDate(index++, ABSUtil.getABSMaxDate());
    		stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
    		stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
    		stmt.setInt(index++, 8);
    		stmt.setInt(index++, 9);
    		stmt.setInt(index++, 12);
    		if (checkWoDeliverFrom)
    		{
    			// Value 2 binds DELIVERFROM = 2 and value 3 binds DELIVERFROM = 1; the mapping is
    			// crossed, so keep the two branches paired exactly as written.
    			if (ssUpdateEddOnConfirmPO == 2)
    					stmt.setLong(index++, 2L);
    			else if (ssUpdateEddOnConfirmPO == 3)
		    			stmt.setLong(index++, 1L);
    		}
    		stmt.setLong(index++, purchaseOrderLineID);

    		rs = stmt.executeQuery();		
    		
    		while (rs.next()) 
    		{
    			// Columns are work order id, max line expected date, plant id and customer prewash
    			// flag, in that order.
    			index = 1;   		
    			workorderID = rs.getLong(index++);
        		maxWOLExpectedDate = rs.getDate(index++);
        		plantID = rs.getLong(index++);
        		woCustomerPrewash = rs.getInt(index++);

    			// hasEXTENDEDCUSTOMERSERVICE is not reset per row, so once one work order's plant
    			// has the module, later rows with no plant or a failed lookup keep the true value.
    			woPlant = this.getPlantForWOProcessingStockroom(trans, workorderID);
    			if (woPlant != null)
    			{
    				try
    				{
    					hasEXTENDEDCUSTOMERSERVICE = AppServer.getInstance().hasModule(woPlant.getCode(), "EXTENDEDCUSTOMERSERVICE");
    				}
    				catch(Exception ex)
    				{
    					// A failure checking the module is only logged, and processing continues
    					// with the current flag value.
    					ExceptionHandlerServer.handleWithLogOnly(ex, "");
    				}
    			}

    			if (hasEXTENDEDCUSTOMERSERVICE)
    			{
    				// With the module, the work order date equals the latest line date with no
    				// service days added, and the internal shipping date is also recalculated.
    				woExpectedDate = maxWOLExpectedDate;
    				this.updateWOInternalShippingDate(trans, workorderID, false); 
    			}
    			else
    			{
        			// Without the module the date is the latest line date plus the plant's default
        			// service days, plus prewash days only when the customer flag is 1. For
        			// example, 5 service days and 2 prewash days move a line date of the 10th to
        			// the 17th.
        			defaultServiceDays = AppServer.getInstance().getIntSettingValue(new Plant(plantID), "DEFAULTSERVICEDAYS");
        			// Reset on every row so a previous work order's prewash days are not carried
        			// over.
        			prewashDays = 0;
        			if (woCustomerPrewash == 1)
        				prewashDays = AppServer.getInstance().getIntSettingValue(new Plant(plantID), "PREWASHFORGARMENTS");
        			woExpectedDate = ABSUtil.getDatePlusDays(maxWOLExpectedDate, defaultServiceDays + prewashDays);   				
    			}
        		
       			this.updateExpectedDate(trans, workorderID, woExpectedDate);
    		}
		}
		catch(Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
	}
	
    @Override
    public void updateExpectedDate(Transaction trans, long workOrderID, Date expectedDeliveryDate) throws ServerArchipelException
    {
    	Connection con = trans.getConnection();
		PreparedStatement stmt = null;
    	
    	try
    	{
			// Every update also stamps the current time and the session user on the work order
			// row.
			String sqlStatement = " UPDATE WORKORDER SET EXPECTEDCOMPLETEDATE = ?, WORKORDER.TIMESTAMP = ?, WORKORDER.SYSTEMUSER_ID = ? " + 
								  " WHERE WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			
			int index = 1;
			
			stmt.setDate(index++, expectedDeliveryDate); 
			stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(index++, getSession().getSysUserProfile().getID());
				
			stmt.setLong(index++, workOrderID);
			stmt.execute();
    	}
    	catch(Exception e)
    	{
    		ExceptionHandlerServer.handle(e);
    	}
    	finally
    	{
    		try
    		{
    			// Closing is wrapped separately so a failure on close goes through the same
    			// handler instead of escaping from finally.
    			DbUtils.close(stmt);
    		}
    		catch(Exception e)
    		{
    			ExceptionHandlerServer.handle(e);
    		}
    	}
    }
    
	
	@Override
	public List<WorkOrderDTO> getAllWorkOrdersAndWOLinesForRA(Transaction trans, WearerDTO wearer, int showWoForLastDays) throws ServerArchipelException 
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement;
		int index = 0;
		// The sentinel id -1 ensures the first row always starts a new work order.
		WorkOrderDTO prevWO = new WorkOrderDTO();
		prevWO.setId(-1);
		WorkOrderDTO workOrder = null;
		WorkOrderLineDTO workOrderLine = null;
		List<WorkOrderDTO> workOrderList = new ArrayList<WorkOrderDTO>();

		try 
		{				
			sqlStatement = "SELECT WO.WORKORDER_ID,\r\n" + 
					"       WO.WORKORDERNUMBER,\r\n" + 
					"\t\t\t\tWO.CUSTOMER_LINK_ID,\r\n" +
					"       WO.STATUS_ID,\r\n" + 
					"       WO.REASONCODE_ID           WO_REASONCODE_ID,\r\n" +
					"\t\t\t\tWOL.WORKORDERLINE_ID,\r\n" + 
					"       WOL.PRODUCT_LINK_ID,\r\n" + 
					"       WOL.SIZEDEFINITION_LINK_ID,\r\n" + 
					"       WOL.FINISHINGMETHOD_ID,\r\n" + 
					"       WOL.REASONCODE_ID          WOL_REASONCODE_ID,\r\n" + 
					"       WOL.QUANTITYORDERED,\r\n" + 
					"       WOL.QUANTITYCANCELLED,\r\n" + 
					"       WOL.QUANTITYFILLED\r\n" + 
					"  FROM WORKORDER WO, WORKORDERLINE WOL, STATUS ST\r\n" + 
					" WHERE WO.WEAREREMPLOYMENT_LINK_ID = ?\r\n" + 
					"   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n" + 
					"   AND ST.STATUS_ID = WO.STATUS_ID\r\n" + 
					"   AND ST.STATUSTYPE = ?\r\n" + 
					"   AND ((ST.CODE IN (?, ?, ?, ?, ?)) OR\r\n" + 
					"       ((ST.CODE IN (?)) AND (WO.COMPLETIONDATE >= SYSDATE - ?)))\r\n";
			
			stmt = con.prepareStatement(sqlStatement);
			
			index = 1;
			stmt.setLong(index++, wearer.getWearerEmploymentID());
			stmt.setString(index++, "WO");
			stmt.setString(index++, "05");
			stmt.setString(index++, "10");
			stmt.setString(index++, "15");
			stmt.setString(index++, "20");
			stmt.setString(index++, "25");
			stmt.setString(index++, "30");
			stmt.setInt(index++, showWoForLastDays);
			
			rs = stmt.executeQuery();

			while (rs.next()) 
			{	
				int idx = 1;
				long workOrderID = rs.getLong(idx++);
				// Rows arrive one per work order line, and a new work order is started whenever
				// the id differs from the previous row's. The SQL has no ORDER BY, so lines of one
				// work order are grouped only if the database returns them adjacent; otherwise the
				// same work order appears more than once in the list.
				if (workOrderID != prevWO.getId())
				{
					workOrder = new WorkOrderDTO();
					workOrder.setId(workOrderID);
					workOrder.setWorkOrderNumber(rs.getLong(idx++));
					workOrder.setCustomerID(rs.getLong(idx++));
					workOrder.setStatusID(rs.getLong(idx++));
					workOrder.setReasonCodeID(rs.getLong(idx++));
					workOrder.setWearerID(wearer.getWearerID());
					workOrderList.add(workOrder);
					prevWO = workOrder;
				}
				else
					idx += 4;
				
				long workOrderLineID = rs.getLong(idx++);
				// WORKORDERLINE_ID is read before this check because wasNull reports on the last
				// column read; a null id leaves the work order with no line added for this row.
				if (! rs.wasNull())
				{
					workOrderLine = new WorkOrderLineDTO();
					workOrderLine.setId(workOrderLineID);
					workOrderLine.setWorkOrderID(prevWO.getId());
					workOrderLine.setProductID(rs.getLong(idx++));
					workOrderLine.setSizeID(rs.getLong(idx++));
					workOrderLine.setFinishingMethodID(rs.getLong(idx++));
					workOrderLine.setReasonCodeID(rs.getLong(idx++));
					workOrderLine.setQtyOrdered(rs.getInt(idx++));
					workOrderLine.setQtyCancelled(rs.getInt(idx++));
					workOrderLine.setQtyFilled(rs.getInt(idx++));
					prevWO.getWorkOrderLineList().add(workOrderLine);
				}
			}
		} 
		catch (Exception e) 
		{
			ExceptionHandlerServer.handle(e);
		} 
		finally 
		{
			DbUtils.close(rs, stmt);
		}
		return workOrderList;
	}
 	
	@Override
	public WorkOrder getWorkOrderShipToInfoForBOWOL(Transaction trans, long backOrderWOL) throws ServerArchipelException
	{
		 WorkOrder wo = null;
		 StockRoom sr = null;
		 DeliveryPointLink dpl = null;

		 Connection con = trans.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;

		 int index = 0;

		 String sqlStatement = "select WO.WORKORDER_ID, WO.ORIGIN, WO.SHIPTO, WO.SHIPTOSTOCKROOM_ID, WO.DELIVERYPOINT_LINK_ID \n" +
				               "  from WORKORDER WO, WORKORDERLINE WOL, BACKORDERWOL BO \n" +
				               " where WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
				               "   and WOL.WORKORDERLINE_ID = BO.WORKORDERLINE_ID \n" +
				               "   and BO.BACKORDERWOL_ID = ? ";

		 try
		 {
			 stmt = con.prepareStatement(sqlStatement);

			 stmt.setLong(1, backOrderWOL);

			 rs = stmt.executeQuery(); 

			 // Only the first row is used; if the back order line matches nothing, null is
			 // returned.
			 if (rs.next())
			 {
				 index = 1;

				 wo = new WorkOrder(rs.getLong(index++)); 
				 wo.setOrigin(rs.getInt(index++));
				 wo.setShipTo(rs.getInt(index++));

				 long shipToStockroomID = rs.getLong(index++);
				 // getLong returns 0 for SQL NULL, so wasNull decides between no stockroom and a
				 // real id.
				 sr = null;
				 if (rs.wasNull()) 
					 sr = null;
				 else 
					 sr = new StockRoom(shipToStockroomID);  
				 wo.setShipToStockroom(sr);

				 long deliveryPointID = rs.getLong(index++);
				 // A null delivery point column leaves the link null rather than pointing at id 0.
				 if (rs.wasNull()) 
					 dpl = null;
				 else 
					 dpl = new DeliveryPointLink(deliveryPointID);  
				 wo.setDeliveryPointLink(dpl);
			 }
		 }
		 catch (Exception e)
		 {
			 ExceptionHandlerServer.handle(e);
		 }
		 finally
		 {
			 DbUtils.close(rs, stmt);
		 }
		 return wo;
	}	

	
	@Override
	public WorkOrder getWorkOrderShipToInfoForBOWOLE(Transaction trans, long backOrderWOLE) throws ServerArchipelException
	{
		 WorkOrder wo = null;
		 StockRoom sr = null;
		 DeliveryPointLink dpl = null;

		 Connection con = trans.getConnection();
		 PreparedStatement stmt = null;
		 ResultSet rs = null;

		 int index = 0;

		 String sqlStatement = "select WO.WORKORDER_ID, WO.ORIGIN, WO.SHIPTO, WO.SHIPTOSTOCKROOM_ID, WO.DELIVERYPOINT_LINK_ID \n" +
				               "  from WORKORDER           WO, \n" +
				               "       WORKORDERLINE       WOL, \n" +
				               "       WORKORDERLINEEMBLEM WOLE, \n" +
				               "       BACKORDERWOLE       BO \n" +
				               " where WO.WORKORDER_ID = WOL.WORKORDER_ID \n" +
				               "   and WOL.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID \n" +
				               "   and WOLE.WORKORDERLINEEMBLEM_ID = BO.WORKORDERLINEEMBLEM_ID \n" +
				               "   and BO.BACKORDERWOLE_ID = ? ";

		 try
		 {
			 stmt = con.prepareStatement(sqlStatement);

			 stmt.setLong(1, backOrderWOLE);

			 rs = stmt.executeQuery(); 

			 // Same mapping as the back order line lookup, but reached through the emblem line;
			 // only the first row is used and null means no match.
			 if (rs.next())
			 {
				 index = 1;

				 wo = new WorkOrder(rs.getLong(index++)); 
				 wo.setOrigin(rs.getInt(index++));
				 wo.setShipTo(rs.getInt(index++));

				 long shipToStockroomID = rs.getLong(index++);
				 sr = null;
				 if (rs.wasNull()) 
					 sr = null;
				 else 
					 sr = new StockRoom(shipToStockroomID);  
				 wo.setShipToStockroom(sr);

				 long deliveryPointID = rs.getLong(index++);
				 if (rs.wasNull()) 
					 dpl = null;
				 else 
					 dpl = new DeliveryPointLink(deliveryPointID);  
				 wo.setDeliveryPointLink(dpl);
			 }
		 }
		 catch (Exception e)
		 {
			 ExceptionHandlerServer.handle(e);
		 }
		 finally
		 {
			 DbUtils.close(rs, stmt);
		 }
		 return wo;
	}	

		
	// Returns a correlated subquery that selects the delivery address of work order A for the given tab, or an empty string.
	private String getAddressSubquery(int tabNr)
	{
		String ret = "";
		
		// Tabs 2 and 3 take the address from the distribution point's delivery point for origin 6,
		// or from the wearer employment, locker or garment dispenser for origins 1, 3, 4 and 5;
		// any other origin matches delivery point 0.
		if ((tabNr == 2) || (tabNr == 3))
			ret = "  (select a1.address_id\n" +
    		      "  from address a1, \n" +
    		      "       deliverypoint dp1, \n" +
    		      "       workorder wo1\n" +
    		      "       left outer join  weareremployment we1 on we1.weareremployment_id = wo1.weareremployment_link_id\n" +
                  "  where dp1.deliveryaddress_id = a1.address_id\n" +
                  "        and wo1.workorder_id = A.workorder_id\n" +
                  "        and dp1.deliverypoint_id = \n" +
                  "            (case\n" +
                  "                 when wo1.origin = 6 then\n" + 
                  "                  (select dip1.deliverypoint_id from distributionpoint dip1, distributionpoint_link dipl1\n" +
                  "                          where dip1.distributionpoint_id = dipl1.distributionpoint_id and dipl1.distributionpoint_link_id = wo1.distributionpoint_link_id)\n" + 
                  "                 when wo1.origin in (1, 3, 4, 5) then\n" + 
                  "                  coalesce(we1.deliverypoint_id,\n" +
                  "                           (select l1.deliverypoint_id from locker l1 where l1.locker_id = we1.locker_id),\n" +
                  "                           (select gd1.deliverypoint_id from garmentdispenser gd1 where gd1.garmentdispenser_id = we1.garmentdispenser_id))\n" +
                  "                 else 0\n" +
                  "             end)\n" +
                  " )";
		
		// Tab 4 covers only origin 2 work orders that have a distribution point and a customer.
		if (tabNr == 4)
			ret = "  (select a1.address_id\n" +
                  "  from address                a1,\n" +
                  "       distributionpoint      dip1,\n" +
                  "       distributionpoint_link dipl1,\n" +
                  "       deliverypoint          dp1,\n" +
                  "       workorder              wo1\n" +
                  " where wo1.distributionpoint_link_id = dipl1.distributionpoint_link_id\n" +
                  "   and dipl1.distributionpoint_id = dip1.distributionpoint_id\n" +
                  "   and dip1.deliverypoint_id = dp1.deliverypoint_id\n" +
                  "   and dp1.deliveryaddress_id = a1.address_id\n" +
                  "   and wo1.origin = 2\n" +
                  "   and wo1.workorder_id = A.workorder_id\n" +
                  "   and (select cl1.customer_id from customer_link cl1 where cl1.customer_link_id = wo1.customer_link_id) is not null\n" +
                  " )";
    	
		// Tab 5 uses the customer's ordering stockroom address for origins 8 and 9.
		if (tabNr == 5)
			ret = "  (select a1.address_id\n" +
                    "  from address       a1,\n" +
                    "       stockroom     s1,\n" +
                    "       customer      c1,\n" +
                    "       customer_link cl1,\n" +
                    "       workorder     wo1\n" +
                    " where wo1.customer_link_id = cl1.customer_link_id\n" +
                    "   and cl1.customer_id = c1.customer_id\n" +
                    "   and c1.orderingstockroom_id = s1.stockroom_id\n" +
                    "   and s1.deliveryaddress_id = a1.address_id\n" +
                    "   and wo1.workorder_id = A.workorder_id\n" +
                    "   and wo1.origin in (8, 9)\n" +
                    " )";
		
		// Tab 6 uses the processing stockroom address for origin 12.
		if (tabNr == 6)
			ret = "  (select a1.address_id\n" +
                    "  from address       a1,\n" +
                    "       stockroom     s1,\n" +
                    "       workorder     wo1\n" +
                    " where wo1.processingstockroom_id = s1.stockroom_id\n" +
                    "   and s1.deliveryaddress_id = a1.address_id\n" +
                    "   and wo1.workorder_id = A.workorder_id\n" +
                    "   and wo1.origin = 12\n" +
                    " )";
		// Tabs other than 2 to 6 return an empty string, so callers must handle having no
		// subquery.
		return ret;
	}
}
