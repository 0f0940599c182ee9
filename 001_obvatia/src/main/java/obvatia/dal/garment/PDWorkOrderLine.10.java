package obvatia.dal.garment;

import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Supplier;
import obvatia.dal.DbUtils;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.dal.product.IPDSupplier;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data access for work order lines.
 */
@Repository
public final class PDWorkOrderLine extends PDPOChild<WorkOrderLine>
		implements IPDWorkOrderLine {

	private IPDSupplier pdSupplier;

	/**
	 * @see IPDWorkOrderLine#getCollectionWithWOInfo(Transaction, SelectionCriteria)
	 */
	@Override
	public ArrayList<WorkOrderLine> getCollectionWithWOInfo(final Transaction trans,
			final SelectionCriteria sc) throws ServerArchipelException 
	{
		final Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<WorkOrderLine> al = null;
		try 
		{
			boolean includeEmblems = false;
			long requestID = -1l;
			
			if (sc != null)
			{
    			// includeEmblems is not a database field: its value is the purchase request id,
    		    // and the condition is removed from sc before the where clause is built
        		SelectionCriteria.ConditionObject co = sc.getConditionForField("includeEmblems");
        		if (co != null)
        		{
        			// The condition value must be a Long; any other type fails the cast here,
        			// before anything is queried.
        			requestID = (Long) co.value;
        			// Removing the condition keeps getSQLWhere from turning it into a column
        			// filter and keeps it out of the conditions bound later.
        			sc.removeCondition(co);
        			
        			includeEmblems = true;
        		}
			}
			
    		// getSQLWhere can return null, and each place that appends or binds the where clause
    		// checks for that.
    		String sqlWhere = getSQLWhere(sc);

    		String sqlStatement = 
		        "SELECT WORKORDERLINE.WORKORDERLINE_ID, WORKORDERLINE.QUANTITYORDERED qty, " + 
    		    "        WO.WORKORDER_ID, WO.NEEDEDDATE, WO.WORKORDERNUMBER, WO.DELIVERFROM, " + 
    		    "        WO.WEAREREMPLOYMENT_LINK_ID, WO.CUSTOMER_LINK_ID, STATUS.STATUS_ID, " + 
    		    "        C.CUSTOMERNUMBER, C.NAME, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME, " + 
    		    "        STATUS.CODE, STATUS_DESC.DESCRIPTION, WO.ORIGIN, WORKORDERLINE.QUANTITYCANCELLED, " +
    			"        ORDERPRIORITY.ORDERPRIORITY_ID,\n" + 
    			"       ORDERPRIORITY.SEQUENCENUMBER,\n" + 
    			"       ORDERPRIORITY.PRIORITYCODE,\n" +
    			"       ORDERPRIORITY_DESC.DESCRIPTION,\n" + 
    			"       ORDERPRIORITY.PRIORITYCOLOR,\n" + 
    			"       WO.EXECUTEDBY,\n" + 
				"       WO.ALLOWPHASEDELIVERY,\n" +
				"       WORKORDERLINE.DEFAULTSUPPLIER_ID,\n" +
				"       WO.BUSINESSUNIT_ID,\n" + 
				"       (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID)" +
				" FROM WORKORDERLINE   " +
				 (includeEmblems ? " left outer join workorderlinepurchreq wolpr on wolpr.workorderline_id = WORKORDERLINE.WORKORDERLINE_ID " : "") +
    			"     , WORKORDER WO left outer join CUSTOMER C on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +   
    			"                  left outer join (WEAREREMPLOYMENT WE left outer join WEARER W  " +   
    			"                                   on WE.WEARER_ID = W.WEARER_ID)  " +   
    			"                       on WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID, " +   
    			"     STATUS " + getCFsDescription("STATUS.STATUS_ID", "STATUS", 
    			        getSession().getCurrentLanguage().getID()) +
    			"   , ORDERPRIORITY " + getCFsDescription(
    			        "ORDERPRIORITY.ORDERPRIORITY_ID", "ORDERPRIORITY", 
    			        getSession().getCurrentLanguage().getID())+
    			(includeEmblems ? "   , PURCHASEREQUEST PR " : "") +
    		    "WHERE WO.STATUS_ID = STATUS.STATUS_ID AND  " +
    		    "      WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND " +
				"      WO.ORDERPRIORITY_ID = ORDERPRIORITY.ORDERPRIORITY_ID AND " +
				"      ORDERPRIORITY.ORDERTYPE = ? AND " +
				"      (W.CUSTOMER_ID = C.CUSTOMER_ID OR W.CUSTOMER_ID IS NULL) ";

    		// The request filter is added to the first SELECT before the caller's where clause, so
    		// its placeholders come first, in this order: order type, request id, then the sc
    		// conditions.
    		if(includeEmblems) {
				sqlStatement = sqlStatement +
					"      AND WO.PROCESSINGSTOCKROOM_ID = PR.STOCKROOM_ID " +
					"      AND WORKORDERLINE.PRODUCT_LINK_ID = PR.PRODUCT_ID " +
					"      AND WORKORDERLINE.SIZEDEFINITION_LINK_ID = PR.SIZEDEFINITION_ID " +
					"      AND NVL(WORKORDERLINE.PURCHASEREQUEST_ID, WOLPR.PURCHASEREQUEST_ID) = PR.PURCHASEREQUEST_ID " +
					"      AND PR.PURCHASEREQUEST_ID = ? ";
    		}

    		if (sqlWhere != null)
    			sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
    		
    		// With emblems, a second SELECT over WORKORDERLINEEMBLEM is appended with UNION ALL;
    		// its columns must match the first SELECT in count, order and type, since rows from
    		// both halves are read by the same loop below.
    		if (includeEmblems) {
				sqlStatement = sqlStatement +  "UNION ALL " +
					"SELECT WORKORDERLINE.WORKORDERLINE_ID, WOLE.QTYREQUESTED qty,  " +
					"       WO.WORKORDER_ID, WO.NEEDEDDATE, WO.WORKORDERNUMBER, WO.DELIVERFROM,  " +
					"       WO.WEAREREMPLOYMENT_LINK_ID, WO.CUSTOMER_LINK_ID, STATUS.STATUS_ID,  " +
					"       C.CUSTOMERNUMBER, C.NAME, W.WEARER_ID, W.WEARERNUMBER, W.FULLNAME,  " +
					"       STATUS.CODE, STATUS_DESC.DESCRIPTION, WO.ORIGIN, WORKORDERLINE.QUANTITYCANCELLED,\n" +
					"       ORDERPRIORITY.ORDERPRIORITY_ID,\n" +
					"       ORDERPRIORITY.SEQUENCENUMBER,\n" +
					"       ORDERPRIORITY.PRIORITYCODE,\n" +
					"       ORDERPRIORITY_DESC.DESCRIPTION,\n" +
					"       ORDERPRIORITY.PRIORITYCOLOR,\n" +
					"       WO.EXECUTEDBY,\n" +
					"       WO.ALLOWPHASEDELIVERY,\n" +
					"       WORKORDERLINE.DEFAULTSUPPLIER_ID,\n" +
					"       WO.BUSINESSUNIT_ID,\n" + 
					"       (SELECT BU.CODE FROM BUSINESSUNIT BU WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID)  " +
					"FROM WORKORDERLINE  " +
					"   LEFT OUTER JOIN EMBLEMTEMPLATE ET ON WORKORDERLINE.EMBLEMTEMPLATE_ID = ET.EMBLEMTEMPLATE_ID " +
					"   JOIN EMBLEMTEMPLATELINE ETL ON ET.EMBLEMTEMPLATE_ID = ETL.EMBLEMTEMPLATE_ID " +
					"    , WORKORDERLINEEMBLEM WOLE left outer join workorderlineembpurchreq wolepr on wolepr.workorderlineemblem_id = WOLE.WORKORDERLINEEMBLEM_ID " +
					"    , WORKORDER WO left outer join CUSTOMER C on WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID " +
					"                  left outer join (WEAREREMPLOYMENT WE left outer join WEARER W  " +
					"                                   on WE.WEARER_ID = W.WEARER_ID)  " +
					"                       on WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID,  " +
					"     STATUS " + getCFsDescription("STATUS.STATUS_ID", "STATUS", 
							getSession().getCurrentLanguage().getID()) +
					"   , ORDERPRIORITY " + getCFsDescription(
							"ORDERPRIORITY.ORDERPRIORITY_ID", "ORDERPRIORITY", 
							getSession().getCurrentLanguage().getID())+
					"   , PURCHASEREQUEST PR " +
					"WHERE WO.STATUS_ID = STATUS.STATUS_ID AND  " +
					"      WO.WORKORDER_ID = WORKORDERLINE.WORKORDER_ID AND " +
					"      WORKORDERLINE.WORKORDERLINE_ID = WOLE.WORKORDERLINE_ID AND " +
					"      NVL(WOLE.PURCHASEREQUEST_ID, WOLEPR.PURCHASEREQUEST_ID) = PR.PURCHASEREQUEST_ID AND " +
					"\t\t\t WO.ORDERPRIORITY_ID = ORDERPRIORITY.ORDERPRIORITY_ID AND " +
					"      ORDERPRIORITY.ORDERTYPE = ? " +
					"   AND WO.PROCESSINGSTOCKROOM_ID = PR.STOCKROOM_ID " +
					"   AND (W.CUSTOMER_ID = C.CUSTOMER_ID OR W.CUSTOMER_ID IS NULL) " +
					"   AND NVL(ETL.PRODUCT_ID, WOLE.PRODUCT_ID) = PR.PRODUCT_ID " +
					"   AND NVL(ETL.SIZEDEFINITION_ID, WOLE.SIZEDEFINITION_ID) = PR.SIZEDEFINITION_ID " +
					"   AND (WOLE.EMBLEMTEMPLATELINE_ID IS NULL OR WOLE.EMBLEMTEMPLATELINE_ID = ETL.EMBLEMTEMPLATELINE_ID) " +
					"   AND (ET.CUSTOMER_ID = C.CUSTOMER_ID OR WORKORDERLINE.EMBLEMTEMPLATE_ID IS NULL) " +
					"   AND PR.PURCHASEREQUEST_ID = ? ";


				if (sqlWhere != null)
					sqlStatement = sqlStatement.concat(" AND " + sqlWhere);

			}
			
    	    stmt = con.prepareStatement(sqlStatement);
    	 
    		int idx = 1;
    		
    		if (includeEmblems) {
				stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
	    		stmt.setLong(idx++, requestID);

				if (sqlWhere != null)
	        		doBindVariables(idx, stmt, sc);
	    		
				// skip the parameters bound for the first part of the union
				idx += sc.getNoOfConditionsUsedToBindVariables();

				stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
				stmt.setLong(idx++, requestID);

				if (sqlWhere != null)
					doBindVariables(idx, stmt, sc);

    		}
    		
    		
    		else{
				stmt.setInt(idx++, OrderPriority.OrderType.WORKORDER.getValue());
    		
    		if (sqlWhere != null)
        		doBindVariables(idx, stmt, sc);
    		}
    		
    		rs = stmt.executeQuery();
    		// The fetch size is only an initial capacity hint; the list grows as rows are added.
    		al = new ArrayList<WorkOrderLine>(rs.getFetchSize());
    		WorkOrderLine wol;
    		while (rs.next()) 
    		{
    			idx = 1;
    			// Columns are read strictly by position, so this sequence must follow the SELECT
    			// column order exactly; any column added to the query must be read here in the
    			// same place in both halves.
    			wol = new WorkOrderLine(rs.getLong(idx++));
    			wol.setQuantityOrdered(rs.getInt(idx++));
    			wol.setWorkOrder(new WorkOrder(rs.getLong(idx++)));
    			wol.getWorkOrder().setNeededDate(rs.getDate(idx++));
    			wol.getWorkOrder().setWorkOrderNumber(rs.getLong(idx++));
    			wol.getWorkOrder().setDeliverFrom(rs.getLong(idx++));
    			wol.getWorkOrder().setWearerEmployment(
    					new WearerEmployment(rs.getLong(idx++)));
    			// wasNull applies to the last column read, so it must come straight after the
    			// getLong it checks; a NULL link id would otherwise leave a WearerEmployment with
    			// id 0.
    			if (rs.wasNull())
    				wol.getWorkOrder().setWearerEmployment(null);
    			wol.getWorkOrder().setCustomer(new Customer(rs.getLong(idx++)));
    			if (rs.wasNull())
    				wol.getWorkOrder().setCustomer(null);
    			wol.getWorkOrder().setStatus(new Status(rs.getLong(idx++)));
    			
    			// Customer number and name are read only when the customer link was not NULL, but
    			// their positions are always consumed so later columns stay aligned.
    			if (wol.getWorkOrder().getCustomer() != null)
    			{
	    			wol.getWorkOrder().getCustomer().setNumber(rs.getLong(idx++));
	    			wol.getWorkOrder().getCustomer().setName(rs.getString(idx++));
    			}
    			else 
    			{
    				// Two columns are skipped to keep the position in step with the SELECT list.
    				idx++; // Customer.number
    				idx++; // Customer.name
    			}
    			
    			// The wearer comes from an outer join through the employment, so its three columns
    			// are skipped together when there is no employment.
    			if (wol.getWorkOrder().getWearerEmployment() != null) 
    			{
	    			wol.getWorkOrder().getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
	    			wol.getWorkOrder().getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
	    			wol.getWorkOrder().getWearerEmployment().getWearer().setFullName(rs.getString(idx++));	
    			}
    			else
    			{
    				idx++; // Wearer.ID
    				idx++; // Wearer.number
    				idx++; // Wearer.name
    			}
    			wol.getWorkOrder().getStatus().setCode(rs.getString(idx++));
    			wol.getWorkOrder().getStatus().addDescription(
    					new DescriptionObject(' ', getSession().getCurrentLanguage(), 
    							rs.getString(idx++)));
    			wol.getWorkOrder().setOrigin(rs.getInt(idx++));
				wol.setQuantityCancelled(rs.getInt(idx++));
				wol.getWorkOrder().setOrderPriority(new OrderPriority(rs.getLong(idx++)));
				wol.getWorkOrder().getOrderPriority().setSequenceNumber(rs.getShort(idx++));
				wol.getWorkOrder().getOrderPriority().setPriorityCode(rs.getString(idx++));
				wol.getWorkOrder().getOrderPriority().addDescription(
	                    new DescriptionObject('X', getSession().getCurrentLanguage(),
	                            rs.getString(idx++)));
				wol.getWorkOrder().getOrderPriority().setPriorityColor(rs.getString(idx++));
				wol.getWorkOrder().setExecutedBy(rs.getInt(idx++));
				// A NULL ALLOWPHASEDELIVERY value makes equals throw here; only "Y" counts as
				// allowed.
				wol.getWorkOrder().setAllowPhasedDelivery(rs.getString(idx++).equals("Y"));
                // getInt returns 0 for NULL, so wasNull is what decides whether a default supplier
                // exists.
                int supplier_id = rs.getInt(idx++);
                if (!rs.wasNull())
                {
                    Supplier supplier = new Supplier(supplier_id);
                    try
                    {
                        // Loading the supplier runs another query on the same transaction for each
                        // row that has a default supplier.
                        pdSupplier.loadInfo(trans, supplier);
                        wol.setDefaultSupplier(supplier);
                    }
                    catch(NoDataFoundException e)
                    {
                        // the default supplier is left unset when it cannot be loaded
                    }
                }
				// Java evaluates the arguments left to right, so the business unit id is read
				// before the code returned by the subquery.
				wol.getWorkOrder().setBusinessUnit(new BusinessUnit(rs.getLong(idx++), rs.getString(idx++)));
    			al.add(wol);
    		}
    	} 
    	catch (SQLException e)
    	{
    		// SQL errors are passed to the handler; if it returns without throwing, the method
    		// returns null or a partly filled list.
    		ExceptionHandlerServer.handle(e);
    	} 
    	finally
    	{
    		// The result set and statement are closed here whether or not the query failed; the
    		// connection belongs to the transaction and stays open.
    		DbUtils.close(rs, stmt);
    	}
    	return al;
	}

}
