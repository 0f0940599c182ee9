package obvatia.dal.garment;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Data-access delegate for work orders.
 */
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder
{
	/**
	 * Used to fill stockroom details for work orders read in getAllWorkOrdersForMoveUniqueItems.
	 */
	private IPDStockRoom pdStockRoom;

	@Override
	public void updateRouteForMovedRouteStop(Transaction trans, long fromRouteID, long toRouteID, long customerID, Date startDate) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try
		{
			String sqlStatement = " update workorder   " +
					" set route_id = ?, systemuser_id = ?, timestamp = ? " +
					" where status_id not in (?, ?)   " +
					" and route_id = ?   " +
					" and customer_link_id = ?   " +
					" and neededdate >= ? ";
			stmt = con.prepareStatement(sqlStatement);
			// Parameters are bound in text order: new route, user, timestamp, the two excluded
			// statuses, old route, customer, start date.
			int i=1;
			stmt.setLong(i++, toRouteID);
			stmt.setLong(i++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
			// Status ids are looked up per call through the session locale; work orders with
			// either of these two statuses keep their route.
			stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
			stmt.setLong(i++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
			stmt.setLong(i++, fromRouteID);
			stmt.setLong(i++, customerID);
			// Only work orders needed on or after the start date move; earlier ones stay on the
			// old route.
			stmt.setDate(i++, startDate);
			
			stmt.executeUpdate();
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			// A failure while closing is handled separately so it cannot replace an exception
			// already handled above.
			try
			{			
				DbUtils.close(stmt);
			}
			catch (Exception ex1)
			{
				ExceptionHandlerServer.handle(ex1);
			}
		}	
	}

	/**
	 * Check if there are any open work orders tied to the wearer employment
	 * @param wearerEmploymentID Identifies the wearer/employment
	 * @return boolean True when there are open work orders
	 */
	@Override
	public boolean existsOpenWorkOrdersForEmployment(Transaction trans, long wearerEmploymentID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = 
					"select sum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) \n " +
					"from workorder wo, status s, workorderline wol, reasoncode rc \n " +
					"where wo.workorder_id = wol.workorder_id \n " +
					"      and wo.status_id = s.status_id \n " +
					"      and s.code <> ? and s.code <> ? \n " +
					"      and wo.weareremployment_link_id = ? \n " +
					"      and wol.reasoncode_id = rc.reasoncode_id \n " ;

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			// The two status codes are compared as strings against status.code; binding order must
			// match the two placeholders.
			stmt.setString(idx++, "40");
			stmt.setString(idx++, "30");
			stmt.setLong(idx++, wearerEmploymentID);
			rs = stmt.executeQuery();
			// An aggregate without group by always returns one row; when nothing matches, the sum
			// is SQL null, which getDouble reads as 0, so the result is false.
			if (rs.next())
			{
				// Only the open quantity counts: ordered minus filled minus cancelled must be
				// above 0 over all matching lines.
				return rs.getDouble(1) > 0; //This is not 100% correct as reason code tied to triggers is not taken into account.
			}
			return false;

		} 
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		
		// Reached only after the exception was handled; an error reads as "no open work orders".
		return false;
	}
	
	/**
	 * Check if there are any open work orders for the specified product
	 * @param wearerEmploymentID Identifies the wearer/employment
	 * @param productID Identifies the product
	 * @param sizeID Identifies the size
	 * @param finMethID Identifies the finishing method
	 * @return boolean True when there are open work orders
	 */
	@Override
	public boolean existsOpenWorkOrders(Transaction trans, long wearerEmploymentID, long productID, long sizeID, long finMethID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{
			String sqlStatement = 
					"select sum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) \n " +
					"from workorder wo, status s, workorderline wol, reasoncode rc \n " +
					"where wo.workorder_id = wol.workorder_id \n " +
					"      and wo.status_id = s.status_id \n " +
					"      and s.code <> ? and s.code <> ? \n " +
					"      and wo.weareremployment_link_id = ? \n " +
					"      and wol.product_link_id = ? \n " +
					"      and wol.sizedefinition_link_id = ? \n " +
					"      and wol.finishingmethod_id = ? \n " +
					"      and wol.reasoncode_id = rc.reasoncode_id \n " +
					"      and rc.inventorytrigger != ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, "40");
			stmt.setString(idx++, "30");
			stmt.setLong(idx++, wearerEmploymentID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, finMethID);
			// Lines whose reason code has this inventory trigger value are left out of the open
			// quantity.
			stmt.setInt(idx++, 5);
			rs = stmt.executeQuery();
			// As above, a sum over no rows is null and reads as 0, giving false.
			if (rs.next())
			{
				return rs.getDouble(1) > 0;
			}
			return false;

		} 
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		
		// Reached only after the exception was handled; an error reads as "no open work orders".
		return false;
	}
	
	/**
	 * Get the unique items/non unique items that have been ordered already. These lines can still be moved;
	 * @param destEmploymentID
	 * @param productID
	 * @param sizeID
	 * @param destFinMethodID
	 * @return ArrayList The work order line that contains the ordered qty
	 */
	@Override
	public ArrayList getAllWorkOrdersForMoveUniqueItems(Transaction trans, long destEmploymentID, long productID, long sizeID, long destFinMethodID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		
		try
		{
			String sqlStatement =
					"select wo.workorder_id, wol.workorderline_id, wol.quantityordered - wol.quantityfilled - wol.quantitycancelled, wo.processingstockroom_id  \n " +
					"from workorder wo, status s, workorderline wol \n " +
					"where wo.workorder_id = wol.workorder_id \n " +
					"      and wo.status_id = s.status_id \n " +
					"      and s.code <> ? and s.code <> ? \n " +
					"      and wo.weareremployment_link_id = ? \n " +
					"      and wol.product_link_id = ? \n " +
					"      and wol.sizedefinition_link_id = ? \n " +
					"      and wol.finishingmethod_id = ? \n " +
					"      and wol.quantityordered - wol.quantityfilled - wol.quantitycancelled > 0 \n " +
					"      and not exists( \n " +
					"          select ui.uniqueitem_id from uniqueitemnonpool ui where ui.replacementworkorderline_id = wol.workorderline_id \n " +
					"      ) \n " +
					"      and not exists( \n " +
					"          select nui.nonuniqueitem_id from nonuniqueitem nui where nui.replacementworkorderline_id = wol.workorderline_id \n " +
					"      ) \n " +
					"order by wo.workorder_id, wol.workorderline_id ";

			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setString(idx++, "40");
			stmt.setString(idx++, "30");
			stmt.setLong(idx++, destEmploymentID);
			stmt.setLong(idx++, productID);
			stmt.setLong(idx++, sizeID);
			stmt.setLong(idx++, destFinMethodID);
			rs = stmt.executeQuery();
			WorkOrder wo = null;
			WorkOrderLine wol = null;
			// The query is ordered by work order id, so rows of one work order arrive together; a
			// new WorkOrder is created only when the id changes, and every line of that order
			// shares the same instance. -1 never matches a real id, so the first row always
			// creates one.
			long prevWOID = -1;
			long id = -1;
			while (rs.next())
			{
				idx = 1;
				id = rs.getLong(idx++);
				if (id != prevWOID)
				{
					prevWOID = id;
					wo = new WorkOrder(id);
				}
				wol = new WorkOrderLine(rs.getLong(idx++));
				// The open quantity is always positive here because of the where clause.
				wol.setQuantityPendingOrder(rs.getInt(idx++));
				long srID = rs.getLong(idx++);
				// A null processing stockroom reads as 0 from getLong, so wasNull decides between
				// loading the stockroom and clearing it. Each row of a shared work order sets this
				// again, which is harmless because the value comes from the same workorder row.
				if (!rs.wasNull())
				{
					wo.setProcessingStockRoom(new StockRoom(srID));
					pdStockRoom.loadInfo(trans, wo.getProcessingStockRoom());
				}
				else
				{
					wo.setProcessingStockRoom(null);
				}
				wol.setWorkOrder(wo);
				result.add(wol);
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		// Returns an empty list when nothing matches, and the lines read so far after an
		// exception.
		return result;
		
	}
	
	/**
	 * Check if there are any orders that are being processed for the indicated wearer
	 * @param wearerID Identifies the wearer
	 * @return boolean True when there are in progress work orders
	 */
	@Override
	public boolean existsInProgressWorkOrdersForWearer(Transaction trans, long wearerID) throws ServerArchipelException
	{
		ArrayList workOrders = getInProgressWorkOrdersForWearer(trans, wearerID);
		// The null check covers the exception path of the called method, so an error reads as "no
		// in-progress orders".
		return workOrders != null && workOrders.size() >= 1;
	}
	
	/**
	 * Get the orders that are being processed for the indicated wearer
	 * @param wearerID Identifies the wearer
	 * @return ArrayList containing the work orders (partially filled with data). 
	 * Null on exception
	 */
	@Override
	public ArrayList getInProgressWorkOrdersForWearer(Transaction trans, long wearerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList workOrders = new ArrayList();
		
		try
		{
			// distinct is needed because joining work order lines yields one row per line; the
			// join also means work orders without any lines are never returned.
			String sqlStatement = 
					"select distinct W.WORKORDER_ID, W.WORKORDERNUMBER " +
					"from WORKORDERLINE WL, WORKORDER W, STATUS, WEAREREMPLOYMENT WE, WEAREREMPLOYMENT_LINK WE_L, wearer x " +
					"where WE_L.WEAREREMPLOYMENT_LINK_ID = W.WEAREREMPLOYMENT_LINK_ID and WE_L.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " +
					"and WE.WEARER_ID = x.wearer_id and x.wearer_id = ? " +
					"and WL.WORKORDER_ID = W.WORKORDER_ID and W.STATUS_ID = STATUS.STATUS_ID and STATUS.STATUSTYPE = 'WO' and STATUS.CODE in ('15','20','25') ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			while (rs.next())
			{
				WorkOrder wo = new WorkOrder(rs.getLong(1));
				wo.setWorkOrderNumber(rs.getLong(2));
				workOrders.add(wo);
			}
			return workOrders;
			
		} 
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		// Reached only after an exception; callers get null here, never an empty list.
		return null;		
	}
	
	/**
	 * Get the new orders for the indicated wearer
	 * @param wearerID Identifies the wearer
	 * @return ArrayList containing the work orders (partially filled with data). 
	 * On exception, the work orders read so far
	 */
	@Override
	public ArrayList getNewWorkOrdersForWearer(Transaction trans, long wearerID) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList result = new ArrayList();
		
		try
		{
			// distinct collapses the per-line rows to one per work order; orders without lines are
			// not returned.
			String sqlStatement = 
					"select distinct W.WORKORDER_ID, W.DELIVERFROM, W.WORKORDERNUMBER, W.PICKLISTPRINTED, W.WORKORDERPICKED " +
					"from WORKORDERLINE WL, WORKORDER W, STATUS, WEAREREMPLOYMENT WE, WEAREREMPLOYMENT_LINK WE_L, wearer x " +
					"where WE_L.WEAREREMPLOYMENT_LINK_ID = W.WEAREREMPLOYMENT_LINK_ID and WE_L.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID " +
					"and WE.WEARER_ID = x.wearer_id and x.wearer_id = ? " +
					"and WL.WORKORDER_ID = W.WORKORDER_ID and W.STATUS_ID = STATUS.STATUS_ID and STATUS.STATUSTYPE = 'WO' and STATUS.CODE in ('05','10') ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			WorkOrder wo = null;
			while (rs.next())
			{
				wo = new WorkOrder();
				wo.setID(rs.getLong(1));
				wo.setDeliverFrom(rs.getLong(2));
				wo.setWorkOrderNumber(rs.getLong(3));
				// A null flag column makes equalsIgnoreCase throw; the exception is handled below
				// and the orders read before that row are returned.
				wo.setPickListPrinted(rs.getString(4).equalsIgnoreCase("Y"));
				wo.setWorkOrderPicked(rs.getString(5).equalsIgnoreCase("Y"));
				result.add(wo);
			}
			return result;
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs,stmt);
		}
		// Reached only after an exception, returning the partly filled list as the javadoc states.
		return result;		
	
	}


    /**
     * Load the wearer employments of a customer (or of one wearer when wearerID is not -1)
        together with their work orders, leaving out work orders with status code '30' or '40'.
        Only employments that have at least one such work order are returned.
    **/
    @Override
    public ArrayList getWorkOrdersForLindstromPoC(Transaction trans, long custID, long wearerID) throws ServerArchipelException
    {
        Connection con = trans.getConnection();
        PreparedStatement stmtWearer = null;
        PreparedStatement stmtWO = null;
        PreparedStatement stmtWOL = null;
        ResultSet rsWearer = null;
        ResultSet rsWO = null;
        ResultSet rsWOL = null;
        ArrayList listWearerEmp=null;
        try
        {
            String sqlStatementWearer =   "select  \n" +
                                          "   w.wearer_id, wel.weareremployment_link_id, \n" +
                                          "   w.wearernumber, w.fullname, w.firstname, d.departmentnumber ,\n" +
                                          "   dp.distributionpointnumber, wf.wearerfunction_id, wf.code, lo.locker_id, lo.locker,   lo.bank, ga.garmentdispenser_id, ga.code  \n"+
                                            "from   wearer w, weareremployment we      \n"+
                                            "      left outer join locker lo on we.locker_id=lo.locker_id \n"+
                                            "      left outer join garmentdispenser ga on ga.garmentdispenser_id = we.garmentdispenser_id       \n"+
                                            "      left outer join wearerfunction wf on we.wearerfunction_id = wf.wearerfunction_id\n"+
                                             "    , weareremployment_link wel,  distributionpoint dp, department d \n"+
                                            "where\n"+
                                            "     we.wearer_id = w.wearer_id and wel.weareremployment_id = we.weareremployment_id      \n"+
                                            "     and we.distributionpoint_id = dp.distributionpoint_id and d.department_id = dp.department_id \n"+
                                            "     and d.customer_id = w.customer_id \n"+
                                            "     and  w.customer_id =? ";

            // The wearer filter takes the second parameter slot only when wearerID is not -1, and
            // binding below must follow the same condition. Ordering by wearer number is added
            // only when all wearers of the customer are read.
            if(wearerID!=-1)
            {   sqlStatementWearer+=" and w.wearer_id = ? ";}
            else
            {   sqlStatementWearer += " order by w.wearernumber"; }

            // The customer is matched through the customer link, and orders are returned by work
            // order number.
            String sqlStatementWO=     " select wok.workorder_id, wok.workordernumber, wok.requestdate OrderDate,          wok.referencenumber, wok.remark OrderRemark, \n" +
                                       "          wok.neededdate DeliveryDate,wok.expectedcompletedate ScheduledDelivery , \n"+
                                       "            st.status_id, st.code           \n"+
                                       "        from workorder wok, status st , customer_link cl, customer c \n"+
                                       "        where  \n"+
                                       "          wok.status_id = st.status_id and st.statustype = 'WO' and st.code <> '30' and st.code <> '40' and\n"+
                                       "          cl.customer_link_id = wok.customer_link_id and\n"+
                                       "          c.customer_id = cl.customer_id and \n"+
                                       "          c.customer_id = ? and  wok.weareremployment_link_id = ? \n"+
                                       "         order by wok.workordernumber  ";

            stmtWO = con.prepareStatement(sqlStatementWO);
            stmtWO.setLong(1,custID);
            stmtWOL= con.prepareStatement(
                                  "  select wokli.workorderline_id,\n"+
                                  "   prdlk.code ProdNr,     \n"+
                                  "  finishingmethod.code FinMethCode, szlk.code SizeCode, \n"+
                                  " ( wokli.quantityordered-wokli.quantitycancelled ) qOrder, wokli.quantityfilled qDone,\n"+
                                  " ( wokli.quantityordered-wokli.quantityfilled-wokli.quantitycancelled) qOpen  \n"+

                                  " from\n  workorderline wokli   \n"+
                                  "    left outer join finishingmethod on wokli.finishingmethod_id = finishingmethod.finishingmethod_id\n" +
                                  "    left outer join sizedefinition_link szlk on wokli.sizedefinition_link_id = szlk.sizedefinition_link_id\n" +
                                  "    left outer join product_link prdlk on wokli.product_link_id = prdlk.product_link_id where wokli.workorder_id = ? \n");



            stmtWearer = con.prepareStatement(sqlStatementWearer);
            // Parameter 1 is always the customer id; parameter 2 exists only when a single wearer
            // was requested.
            stmtWearer.setLong(1,custID);
            if(wearerID!=-1)
            { stmtWearer.setLong(2,wearerID);}

            rsWearer =stmtWearer.executeQuery();

            // getFetchSize is only a capacity hint; the list grows as needed, and a value of 0 is
            // also valid.
            listWearerEmp = new ArrayList(rsWearer.getFetchSize());
            ArrayList woList=null;
            while(rsWearer.next())
            {
                WearerEmployment we = new WearerEmployment(rsWearer.getLong(2));
                Wearer wearer = new Wearer(rsWearer.getLong(1));
                wearer.setWearerNumber(rsWearer.getLong(3));
                wearer.setFullName(rsWearer.getString(4));
                wearer.setFirstName(rsWearer.getString(5));
                we.setDistributionPoint(new DistributionPoint());
                we.getDistributionPoint().setDistributionPointNumber(rsWearer.getLong(7));
                we.getDistributionPoint().setDepartment(new Department());
                we.getDistributionPoint().getDepartment().setNumber(rsWearer.getLong(6));
                
                // Function, locker and dispenser come from outer joins, so their ids may be null;
                // wasNull keeps those objects unset instead of creating them with id 0.
                long id8 = rsWearer.getLong(8);
                if (!rsWearer.wasNull()) 
                {
                	we.setWearerFunction(new WearerFunction(id8));
                	we.getWearerFunction().setCode(rsWearer.getString(9));
                }
                
                long id10 = rsWearer.getLong(10);
                if (!rsWearer.wasNull()) 
                {
                    we.setLocker(new Locker(id10));
                    we.getLocker().setLocker(rsWearer.getString(11));
                    we.getLocker().setBank(rsWearer.getString(12));
                	
                }
                
                long id13 = rsWearer.getLong(13);
                if (!rsWearer.wasNull()) 
                {
                	we.setGarmentDispenser(new GarmentDispenser(id13));
                	we.getGarmentDispenser().setCode(rsWearer.getString(14));
                }
               
                we.setWearer(wearer); //One wearer has N employments.

                // Only the second parameter changes per employment; the customer id was bound once
                // before the loop and stays bound on the reused statement.
                stmtWO.setLong(2,we.getID());
                // The previous result set of the reused statement is closed before running it
                // again, so only one stays open at a time.
                if (rsWO != null) rsWO.close();
                rsWO = stmtWO.executeQuery();
                woList = new ArrayList();
                while(rsWO.next())
                {
                    WorkOrder wo = new WorkOrder(rsWO.getLong(1));
                    wo.setWorkOrderNumber(rsWO.getLong(2));
                    wo.setRequestDate(rsWO.getDate(3));
                    wo.setReferenceNumber(rsWO.getString(4));
                    wo.setRemark(rsWO.getString(5));
                    wo.setNeededDate(rsWO.getDate(6)); //Delivery date
                    wo.setExpectedCompleteDate(rsWO.getDate(7)); //Scheduled delivery date

                    Status s = new Status(rsWO.getLong(8));
                    s.setCode(rsWO.getString(9));
                    wo.setStatus(s);

                    // The line statement is reused for every work order; its earlier result set is
                    // closed first for the same reason.
                    stmtWOL.setLong(1,wo.getID());
                    if(rsWOL!=null) rsWOL.close();
                    rsWOL = stmtWOL.executeQuery();
                    // The lines list is cleared before loading so a failure while reading lines
                    // does not leave stale lines on the order.
                    wo.setAllWorkOrderLines(null);
                    ArrayList woLinesList = new ArrayList();
                    while(rsWOL.next())
                    {
                        WorkOrderLine wol = new WorkOrderLine(rsWOL.getLong(1));
                        wol.setProduct(new Product());
                        wol.getProduct().setCode(rsWOL.getString(2));
                        wol.setFinishingMethod(new FinishingMethod());
                        wol.getFinishingMethod().setCode(rsWOL.getString(3));
                        wol.setSizeDefinition(new SizeDefinition());
                        wol.getSizeDefinition().setCode(rsWOL.getString(4));
                        // The ordered quantity here already has the cancelled quantity subtracted,
                        // e.g. ordered 5, cancelled 1 gives 4.
                        wol.setQuantityOrdered(rsWOL.getInt(5));
                        wol.setQuantityFilled(rsWOL.getInt(6));
                        // Column 7 is the open quantity: ordered minus filled minus cancelled,
                        // e.g. 5 - 2 - 1 = 2.
                        wol.setQuantityReturned(rsWOL.getInt(7));
                        woLinesList.add(wol);
                    }
                    wo.setAllWorkOrderLines(woLinesList);
                    woList.add(wo);
                }
                // An employment is kept only when at least one work order passed the status
                // filter, so wearers with no such orders are absent from the result rather than
                // present with an empty list.
                if(woList!=null && woList.size()>0) we.setWorkOrderList(woList);
                if(we.getWorkOrderList()!=null && we.getWorkOrderList().size()>0)
                {
                    listWearerEmp.add(we);
                }
            }
        }
        catch (Exception ex)
        {
            // On an exception the list holds the employments collected so far, or null if the
            // failure came before it was created.
            ExceptionHandlerServer.handle(ex);
        }
        finally
        {
            // All six resources are closed in one try; if one close throws, the ones after it are
            // skipped.
            try
            {
                if (rsWO != null) rsWO.close();
                if (stmtWO != null) stmtWO.close();
                if (rsWearer != null) rsWearer.close();
                if (stmtWearer != null) stmtWearer.close();
                if(rsWOL != null) rsWOL.close();
                if (stmtWOL != null) stmtWOL.close();
            }
            catch (Exception ex1)
            {
                ExceptionHandlerServer.handle(ex1);
            }

        }
        return listWearerEmp;
    }
}
