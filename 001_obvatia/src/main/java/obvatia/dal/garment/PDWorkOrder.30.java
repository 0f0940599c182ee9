package obvatia.dal.garment;

import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.garment.VCreatePickList;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.stereotype.Repository;

/**
 * Work order persistence methods. Database errors are passed to ExceptionHandlerServer rather than
 * thrown directly, so the fallback return values below are what callers see when it does not
 * throw.
 */
@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder>   implements IPDWorkOrder {

	@Override
	public long getOrderedQtyByReservation(Transaction transaction,long product_id, long sizedefinition_id,long stockroom_id, 
			int qualitygradepriority, long uniqueitem_id) throws ServerArchipelException {
		Connection con = transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		long ret = 0;
		try {
			String sqlStatement = "select sum(srg.qtyuniquereserved + srg.qtyuniquewiithmodifreserved)" + "\n";
            sqlStatement += "  from stockreservationpergrade srg," + "\n";
            sqlStatement += "       stockdefinitionperitem   sdi," + "\n";
            sqlStatement += (uniqueitem_id > 0 ? "       uniqueitem               ui,\n" : "");
            sqlStatement += "       qualitygrade             qg" + "\n";
            // When a unique item is given, product and size come from the uniqueitem row instead
            // of parameters, so the placeholders shrink from four to two plus the priority.
            sqlStatement += " where " + (uniqueitem_id > 0 ? "ui.uniqueitem_id = ? and\n" : "");
            sqlStatement += "   sdi.stockroom_id = ?" + "\n";            
            sqlStatement += "   and sdi.product_id = " + (uniqueitem_id > 0 ? "ui.product_id" : "?") + "\n";
            sqlStatement += "   and sdi.sizedefinition_id = " + (uniqueitem_id > 0 ? "ui.sizedefinition_id" : "?") + "\n";
            sqlStatement += "   and srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id" + "\n";
            // Only reservations in grades whose priority number is at or below the given one are
            // summed.
            sqlStatement += "   and qg.priority <= ?" + "\n";
            sqlStatement += "   and srg.qualitygrade_id = qg.qualitygrade_id";
		
			stmt = con.prepareStatement(sqlStatement);
			// Bind order must follow the text built above: unique item id first, then stockroom,
			// then product and size only when no unique item is given, then the grade priority.
			int idx = 1;
			if (uniqueitem_id > 0) 
				stmt.setLong(idx++, uniqueitem_id);
			stmt.setLong(idx++, stockroom_id);
			if (uniqueitem_id <= 0) {
				stmt.setLong(idx++, product_id);
				stmt.setLong(idx++, sizedefinition_id);
			}
			stmt.setInt(idx++, qualitygradepriority);
			
			rs = stmt.executeQuery();
			// The query is an aggregate, so one row always comes back; with no matching
			// reservations the sum is SQL null, which getLong reads as 0.
			if (rs.next()) {
			    ret = rs.getLong(1);
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
                if (rs != null) rs.close();
                if (stmt != null) stmt.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
		}
		return ret;
	}
	
	@Override
	public void exportToSaperionPDFArchiving(Transaction trans, long plant_id, ProcessSaperionPDFArchiving process)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = 
			"select wo.workorder_id," + "\n" +
			"       wo.workordernumber," + "\n" +
			"       coalesce((select b3.code" + "\n" +
			"                  from stockroom s2, businessunit b3" + "\n" +
			"                 where wo.processingstockroom_id = s2.stockroom_id" + "\n" +
			"                   and s2.managedbybu_id = b3.businessunit_id)," + "\n" +
			"                (select b4.code" + "\n" +
			"                   from businessunit b4" + "\n" +
			"                  where wo.businessunit_id = b4.businessunit_id))," + "\n" +
			"       ibu.code," + "\n" +
			"       distp.distributionpointnumber," + "\n" +
			"       dep.departmentnumber," + "\n" +
			"       c.customernumber," + "\n" +
			"       wo.entrydate," + "\n" +
			"       wo.completiondate" + "\n" +
			"  from workorder         wo," + "\n" +
			"       businessunit      ibu," + "\n" +
			"       distributionpoint distp," + "\n" +
			"       department        dep," + "\n" +
			"       customer        c" + "\n" +
			" where wo.invoicebusinessunit_id = ibu.businessunit_id" + "\n" +
			"   and wo.distributionpoint_link_id = distp.distributionpoint_id" + "\n" +
			"   and distp.department_id = dep.department_id" + "\n" +
			"   and dep.customer_id = c.customer_id" + "\n" +
			"   and ((wo.processingstockroom_id is not null and exists" + "\n" +
			"        (select 1" + "\n" +
			"            from stockroom s, businessunit b" + "\n" +
			"           where s.managedbybu_id = b.businessunit_id" + "\n" +
			"             and b.plant_id = ?" + "\n" +
			"             and s.stockroom_id = wo.processingstockroom_id)) or" + "\n" +
			"       (wo.processingstockroom_id is null and exists" + "\n" +
			"        (select 1" + "\n" +
			"            from businessunit b2" + "\n" +
			"           where wo.businessunit_id = b2.businessunit_id" + "\n" +
			"             and b2.plant_id = ?)))" + "\n" +
			"   and wo.status_id = (select s.status_id" + "\n" +
			"                         from status s" + "\n" +
			"                        where s.statustype = ?" + "\n" +
			"                          and s.code = ?)" + "\n" +
			"   and (wo.origin = ? or wo.origin = ?)" + "\n" +
			"   and wo.pdfarchived = ?" + "\n";
			
		try {
			stmt = con.prepareStatement(sqlStatement);
			// The plant id is bound twice, once for orders that have a processing stockroom and
			// once for orders that fall back to their own business unit.
			int index = 1;
			stmt.setLong(index++, plant_id);
			stmt.setLong(index++, plant_id);
			stmt.setString(index++, "WO");
			stmt.setString(index++, "30");
			stmt.setLong(index++, 6L);
			stmt.setLong(index++, 7L);
			stmt.setString(index++, "N");
			rs = stmt.executeQuery();
			WorkOrder order = null;
			while (rs.next()) {
				// Column order here must match the select list; the third column is the processing
				// stockroom's business unit code, or the order's own business unit code when there
				// is none.
				index = 1;
				order = new WorkOrder(rs.getLong(index++));
				order.setWorkOrderNumber(rs.getLong(index++));
				obvatia.bl.plant.BusinessUnit businessUnit = new obvatia.bl.plant.BusinessUnit();
				businessUnit.setCode(rs.getString(index++));
				order.setBusinessUnit(businessUnit);
				obvatia.bl.plant.BusinessUnit invoiceBusinessUnit = new obvatia.bl.plant.BusinessUnit();
				invoiceBusinessUnit.setCode(rs.getString(index++));
				order.setInvoiceBusinessUnit(invoiceBusinessUnit);
				DistributionPoint distributionPoint = new DistributionPoint();
				distributionPoint.setDistributionPointNumber(rs.getLong(index++));
				Department department = new Department();
				department.setNumber(rs.getLong(index++));
				Customer customer = new Customer();
				customer.setNumber(rs.getLong(index++));
				department.setCustomer(customer);

				distributionPoint.setDepartment(department);

				order.setDistributionPoint(distributionPoint);
				order.setRequestDate(rs.getDate(index++));
				order.setConfirmationDate(rs.getDate(index++));
				// Each order is exported, flagged as archived and committed one at a time, so a
				// failure partway leaves the earlier orders marked and they are not picked up
				// again.
				process.exportSalesNote(order);
				// Setting pdfarchived to Y takes the order out of this query's 'N' filter on the
				// next run.
				this.updateColumn(trans, "workorder", "pdfarchived", order.getID(), "Y");
				trans.commit();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
	
  @Override
	public void updateWorkOrderStatus(Transaction trans,WorkOrder wo)
    throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      String sqlStatement =   " UPDATE WORKORDER SET status_id  = ? , TIMESTAMP = ?, SYSTEMUSER_ID = ?  WHERE WORKORDER_ID = ?  ";
      DbUtils.close(stmt);
      stmt = con.prepareStatement(sqlStatement);
      // The status is read from the passed order, so it must carry a status with an ID before this
      // is called.
      stmt.setLong(1,wo.getStatus().getID());
      stmt.setTimestamp(2,new java.sql.Timestamp(System.currentTimeMillis()));
      stmt.setLong(3,this.getSession().getSysUserProfile().getID());
      stmt.setLong(4,wo.getID());
      stmt.execute();

    }catch(Exception e){
        ExceptionHandlerServer.handle(e);
    }
    finally{
      DbUtils.close(rs,stmt);
    }


  }

    /**
     * Marks the given work orders as ordered and sets their delivery source to 1.
     * @param trans applicationtransaction
     * @param woACIDs list of work orders
     * @throws ServerArchipelException
     */
	@Override
	public void updateWorkOrderForAC(Transaction trans,ArrayList woACIDs)
    throws ServerArchipelException {

		// An empty list returns early because the IN list built below would otherwise be "()" or a
		// lone ")", which is not valid SQL.
		if (woACIDs == null || woACIDs.isEmpty())
			return;
	    Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;

	    try {

	    	String woACIDsList = "(";
			StringBuffer sbuf = new StringBuffer(woACIDsList);

	    	Iterator it = woACIDs.iterator();
			while (it.hasNext()) {

				WorkOrder wo = (WorkOrder) it.next();
				// Every ID is followed by a comma; the last one is cut off below. For IDs 5 and 9
				// the buffer reads "(5,9," and becomes "(5,9)".
				sbuf.append(String.valueOf(wo.getID())).append(",");
			}
			woACIDsList = (String) sbuf.substring(0, sbuf.toString().length() - 1) + ")";

			// The IDs are placed in the SQL text rather than bound, so only the timestamp and user
			// are parameters.
			String sqlStatement =   " UPDATE WORKORDER WO \n" +
                             		" SET WO.ORDERED = 'Y', WO.DELIVERFROM = 1,  TIMESTAMP = ?, SYSTEMUSER_ID = ? \n" +
                             		" WHERE WO.WORKORDER_ID IN "+woACIDsList;


		      stmt = con.prepareStatement(sqlStatement);
		      stmt.setTimestamp(1,new java.sql.Timestamp(System.currentTimeMillis()));
		      stmt.setLong(2,this.getSession().getSysUserProfile().getID());
		      stmt.executeUpdate();

	    }catch(Exception e){
	        ExceptionHandlerServer.handle(e);
	    }
	    finally{
	      DbUtils.close(rs,stmt);
	    }
	}
	
	/**
	 * True when the application server reports a database version of at least 11.2.
	 */
	protected boolean isOracle112Compatible() {
		return AppServer.getInstance().isOracleVersionGreaterOrEqualWith(11, 2);
	}

    /**
     * Sets the opportunity of the given work orders.
     * @param trans
     * @param result work orders to update
     * @param opportunity
     * @throws ServerArchipelException
     */
     @Override
     public void upadateOpportunity(Transaction trans,ArrayList result,String opportunity) throws ServerArchipelException {

         Connection con = trans.getConnection();
         PreparedStatement stmt = null;
         String sqlStatement = "UPDATE WORKORDER WO SET WO.OPPORTUNITY = ?, WO.TIMESTAMP = ?, WO.SYSTEMUSER_ID = ? WHERE WO.WORKORDER_ID IN ";
         String coditionStr = null;

         try {
        	 // With a null or empty list nothing is prepared or run.
        	 if (result != null && result.size() > 0) {

        		// One placeholder is generated per work order, and the IDs are bound after the
        		// three SET values in list order.
        		coditionStr =  ABSUtil.addMarksInSQLStatement(result.size());

                 sqlStatement	=	sqlStatement + coditionStr;
                 stmt = con.prepareStatement(sqlStatement);
                 int idx = 1;
                 stmt.setString(idx++,opportunity);
                 stmt.setTimestamp(idx++,new java.sql.Timestamp(System.currentTimeMillis()));
                 stmt.setLong(idx++,this.getSession().getSysUserProfile().getID());

                 for (int i = 0; i < result.size(); i++) {
                     stmt.setLong(idx++, ((WorkOrder)result.get(i)).getID());
                 }

         		stmt.executeUpdate();
      }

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
	public Date getWorkOrderNeededDate(Transaction trans,long workOrderLineID)
    throws ServerArchipelException {

    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    Date woNeededDate = null;

    try {
      String sqlStatement =
        "select wo.neededdate " +"\n" +
        "  from workorder wo, workorderline wol " +"\n" +
        " where wo.workorder_id = wol.workorder_id" +"\n" +
        "    and wol.workorderline_id = ?";
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,workOrderLineID);
      rs = stmt.executeQuery();
      // If no work order line has this ID, null is returned.
      if (rs.next()){
        woNeededDate = rs.getDate(1);
      }
    }catch(Exception e){
        ExceptionHandlerServer.handle(e);
    }
    finally{
      DbUtils.close(rs,stmt);
    }
    return woNeededDate;
  }

    @Override
	public Date getFirstNeededDateForSlowMovers(Transaction trans, long stockReservationPerGradeID)
      throws ServerArchipelException {

      Connection con = trans.getConnection();
      PreparedStatement stmt = null;
      ResultSet rs = null;

      // status IDs of the purchase order and work order states used in the query
      long   statusIDPOCompleted = AppServer.getInstance().getStatusID("PO", "40", this.getSession().getLocale());
      long   statusIDPOCancelled = AppServer.getInstance().getStatusID("PO", "50", this.getSession().getLocale());
      long statusIDWONew = AppServer.getInstance().getStatusID("WO", "10", this.getSession().getLocale());
      long statusIDWOInProgress = AppServer.getInstance().getStatusID("WO", "20", this.getSession().getLocale());
      long statusIDWOInProgressPrio = AppServer.getInstance().getStatusID("WO", "25", this.getSession().getLocale());

      try {

        String sqlStatement =
          "select min(wo.neededdate) " +
          "  from workorder wo, workorderline wol " +
          "  left outer join purchaseorderline pol " +
          "  left outer join purchaseorderheader po on po.purchaseorderheader_id = pol.purchaseorderheader_id " +
          "       on (pol.purchaseorderline_id = wol.purchaseorderline_id or pol.purchaseorderline_id in " +
          "          (select wolpol.purchaseorderline_id from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id)), " +
          " workorderlinereservation wolr " +
          " where wo.workorder_id = wol.workorder_id " +
          "   and wol.workorderline_id = wolr.workorderline_id " +
          "   and wolr.stockreservationpergrade_id = ? " +
          "   and wol.quantityordered > wol.quantitycancelled + wol.quantityfilled " +
          "   and wo.deliverfrom = 2 " +
          "   and wo.status_id in (?, ?, ?) " +
          "   and ((nvl(wol.PURCHASEORDERLINE_ID, 0) = 0 and (select count(1) from workorderlinepurchordline wolpol where wolpol.workorderline_id = wol.workorderline_id) = 0) " +
          "       or po.status_id in (?, ?) " +
          "       or (pol.quantityordered - pol.quantitycancelled <= pol.quantityreceived) " +
          "       or (pol.quantityreceived - pol.quantitycancelled > 0 and pol.quantityreceived = 0 and pol.quantitycancelled > 0)) ";
        stmt = con.prepareStatement(sqlStatement);
        int idx = 1;
        stmt.setLong(idx++,stockReservationPerGradeID);
        stmt.setLong(idx++,statusIDWONew);
        stmt.setLong(idx++,statusIDWOInProgress);
        stmt.setLong(idx++,statusIDWOInProgressPrio);
        stmt.setLong(idx++,statusIDPOCompleted);
        stmt.setLong(idx++,statusIDPOCancelled);


        rs = stmt.executeQuery();
        // min() always yields one row, so null comes back when no line qualifies, the same as on
        // error.
        if (rs.next()){
          return rs.getDate(1);
        } else {
          return null;
        }
      }catch(Exception e){
          ExceptionHandlerServer.handle(e);
          return null;
      }
      finally{
        DbUtils.close(rs,stmt);
      }
    }

    @Override
	public boolean isWorkOrderCompletelyPicked(Transaction trans,long workOrderID) throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Starts as true, so a missing row or a failed query reports the order as completely
        // picked.
        boolean ret = true;
        try {
            String sqlStatement = 
                "select sum(nvl((select wol.quantityordered - wol.quantityfilled - " +
                " wol.quantitycancelled" +
                "           from workorderline wol where wol.workorderline_id = t.workorderline_id) - " + 
                "       (select nvl(sum(plo.qtytopick - plo.qtyissued - plo.qtycancelled - plo.qtycancelledpl), 0)" +
                "           from picklist pl, picklistline pll, picklistlineorigin plo" +
                "          where pll.picklist_id = pl.picklist_id" +
                "            and plo.picklistline_id = pll.picklistline_id" +
                "            and plo.baselinetype = t.origin" +
                "            and plo.baselinetable = ?" +
                "            and plo.baselinetable_link_id = t.workorderline_id" +
                "            and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code not in (?, ?))), 0)) " + 
                "  from v_createpicklist t " +
                " where t.workorder_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setString(index++, "WORKORDERLINE");
            stmt.setString(index++, "PL");
            stmt.setString(index++, "40");
            stmt.setString(index++, "60");
            stmt.setLong(index++, workOrderID);
            rs = stmt.executeQuery();
            if(rs.next()) {
                // The sum is the open line quantity minus quantity already on picklists whose
                // status code is not 40 or 60; zero means nothing is left to pick. A null sum,
                // when the view has no rows for the order, also reads as 0.
                ret = (rs.getInt(1) == 0);
            }
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
          DbUtils.close(rs,stmt);
        }
        return ret;
    }

    @Override
	public boolean canPartiallyPickWO(Transaction trans, VCreatePickList vcpl) throws ServerArchipelException {
        
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // Starts as false, so a failed query means partial picking is not allowed.
        boolean ret = false;
        try {
            String sqlStatement = 
                "select count(1) " +
                "  from v_createpicklist t " +
                " where t.STOCKTYPE = ? " +
                " and t.STOCKRESERVATIONPERGRADE_ID = ? " +
                " and t.ORIGIN in (1, 2, 3, 4, 5, 6, 8, 9) " +
                " and t.ALLOWPHASEDELIVERY = 'N' " +
                " and nvl((select wol.quantityordered - wol.quantityfilled - " +
                " wol.quantitycancelled" +
                "           from workorderline wol where wol.workorderline_id = t.workorderline_id) - " + 
                "       (select nvl(sum(plo.qtytopick - plo.qtyissued - plo.qtycancelled - plo.qtycancelledpl), 0)" +
                "           from picklist pl, picklistline pll, picklistlineorigin plo" +
                "          where pll.picklist_id = pl.picklist_id" +
                "            and plo.picklistline_id = pll.picklistline_id" +
                "            and plo.baselinetype = t.origin" +
                "            and plo.baselinetable = ?" +
                "            and plo.baselinetable_link_id = t.workorderline_id" +
                "            and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code not in (?, ?))), 0) > 0 ";
            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setInt(index++, vcpl.getStockType());
            stmt.setLong(index++, vcpl.getStockReservationPerGrade().getID());
            stmt.setString(index++, "WORKORDERLINE");
            stmt.setString(index++, "PL");
            stmt.setString(index++, "40");
            stmt.setString(index++, "60");
            rs = stmt.executeQuery();
            if(rs.next()) {
                // True only when no line for this reservation and stock type, with phased delivery
                // off, still has quantity not yet on a picklist.
                ret = (rs.getInt(1) == 0);
            }
            
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
          DbUtils.close(rs,stmt);
        }
        return ret;
    }

    @Override
	public void updateWOPicked(Transaction trans, long woId) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = "";
        
        try {
            // The status is only reset when the order is on a picklist and still has quantity left
            // to pick.
            if(isWorkOrderOnPicklist(trans, woId)) {
                if (!isWorkOrderCompletelyPicked(trans, woId)) {
                    // only work orders in progress that have no picklist in the given states
                    sqlStatement = 
                        "update workorder wo " +
                        "   set wo.workorderpicked = 'N', wo.timestamp = ?, wo.systemuser_id = ? " +
                        " where wo.workorder_id = ? " +
                        "   and wo.status_id in (select s.status_id from status s where s.statustype = ? and s.code in (?, ?)) " + 
                        "   and (select count(1) " +
                        "          from workorderline      wol, " +
                        "               picklistlineorigin plo, " +
                        "               picklistline       pll, " +
                        "               picklist           pl " +
                        "         where wo.workorder_id = wol.workorder_id " +
                        "           and wol.workorderline_id = plo.baselinetable_link_id " +                        
                        "           and plo.baselinetype = wo.origin " + 
                        "           and plo.baselinetable = ? " +
                        "           and plo.picklistline_id = pll.picklistline_id " + 
                        "           and pll.picklist_id = pl.picklist_id " +
                        "           and pl.status_id in (select s.status_id from status s where s.statustype = ? and s.code in (?, ?))) = 0";
                    stmt = con.prepareStatement(sqlStatement);
                    int idx = 1;
                    stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
                    stmt.setLong(idx++, this.getSession().getSysUserProfile().getID());
                    stmt.setLong(idx++, woId);
                    stmt.setString(idx++, "WO");
                    stmt.setString(idx++, "20");
                    stmt.setString(idx++, "25");
                    stmt.setString(idx++, "WORKORDERLINE");
                    stmt.setString(idx++, "PL");
                    stmt.setString(idx++, "30");
                    stmt.setString(idx++, "50");
                    
                    
                    stmt.executeUpdate();
                }
            }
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
	public int getStockMoveItemsIntoTransit(Transaction trans, long workorder_id)
			throws ServerArchipelException {
		 // Returns -1 when no value is found or it cannot be read as an int.
		 int ret = -1;
		 String sqlString = " select s.moveitemsintotransit from workorder wo, stockroom s where wo.processingstockroom_id=s.stockroom_id ";
		 SelectionCriteria sc = new SelectionCriteria();
		 sc.addCondition("wo.workorder_id", 1, workorder_id, 9);
		 ret = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
		 return ret;
	}
	 
}
