package obvatia.dal.garment;
import obvatia.bl.billing.Stop;
import obvatia.bl.garment.VCreatePickListRscWops;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Employee;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder
    extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {


 private IPDWorkOrderLine pdWorkOrderLine;

   @Override
   public void updateStockReservationsPerGradeForCancel(Transaction trans, long workOrderID) throws ServerArchipelException {
     Connection con = trans.getConnection();
     PreparedStatement stmt = null, stmt2 = null, stmt3 = null,  stmt4 = null,
         stmt5 = null, stmt6 = null;
     ResultSet rs = null;
     ResultSet rs1 = null ;
     try {
       String sqlStatement = "select a.workorderline_id,a.stockreservationpergrade_id, " +
           "a.stocktype, a.quantity, p.code, s.code, "+
           "(select q.code from stockreservationpergrade srg, qualitygrade q "+
           "where  srg.stockreservationpergrade_id = q.qualitygrade_id and " +
           "srg.stockreservationpergrade_id = a.stockreservationpergrade_id), "
           +" w.origin, w.workorderpicked, r.registerpickingforsalesnote " +
           "from workorderlinereservation a, workorderline b, product_link p, sizedefinition_link s, " +
           " workorder w, stockroom r " +
           "where a.workorderline_id = b.workorderline_id " +
           "and b.product_link_id = p.product_link_id " +
           "and s.sizedefinition_id = "+
           "(select sdi.sizedefinition_id from stockreservationpergrade srg,"+
           " stockdefinitionperitem sdi" +
           " where srg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id and " +
           "srg.stockreservationpergrade_id = a.stockreservationpergrade_id)" +
           " and b.workorder_id = w.workorder_id and w.processingstockroom_id=r.stockroom_id "
       + " and b.workorder_id = ? " ;
       String sqlStatement3 = "delete from workorderlinereservation " +
           "where workorderline_id = ? and stockreservationpergrade_id = ? " +
           "and stocktype = ? ";
       stmt3 = con.prepareStatement(sqlStatement3);
       // Checked once for the whole work order; when it is on a picklist, the picked quantities of
       // each line are reset below.
       boolean notDecrease = isWorkOrderOnPicklist(trans, workOrderID);
       String sqlStatement4 = "select pll.picklistline_id, plo.picklistlineorigin_id \n"
           + "from picklistline pll, \n" +
           "picklistlineorigin plo, picklist pl,\n" +
           "workorderline wol \n"+
           "where pll.picklistline_id = plo.picklistline_id \n" +
           "and lower(plo.baselinetable) = ? \n" +
           "and pll.qtypicked > 0 \n" +
           "and plo.baselinetable_link_id = wol.workorderline_id \n" +
           "and wol.workorderline_id = ? and pll.picklist_id = pl.picklist_id and pl.status_id != ?";
       stmt4 = con.prepareStatement(sqlStatement4);
       stmt5 = con.prepareStatement("update picklistline pl " +
                                    "set pl.qtypicked = 0 where pl.picklistline_id = ?");
       stmt6 = con.prepareStatement("update picklistlineorigin plo " +
                                    "set plo.qtypicked = 0, plo.qtycancelled = 0 where plo.picklistlineorigin_id = ?");

       stmt = con.prepareStatement(sqlStatement);
       stmt.setLong(1, workOrderID);
       rs = stmt.executeQuery();
       while (rs.next()) {
         long workorderlineID = rs.getLong(1);
         long stockReservID = rs.getLong(2);
         int type = rs.getInt(3);
         int quantity = rs.getInt(4);
         int origin = rs.getInt(8);
         Long qtyToReduceSRG = null;
         boolean workOrderPicked = "Y".equals(rs.getString(9));
         boolean registerPickingForSalesNote = "Y".equals(rs.getString(10));
         String field = "";
         switch(type) {
           case 1:
             field = "qtynonuniquereserved";
             break;
           case 2:
             field = "qtyuniquereserved";
             break;
           case 3:
             field = "qtyuniquewiithmodifreserved";
             break;
         }
         // The column name comes from the stock type; a type other than 1, 2 or 3 leaves it empty
         // and the update is built without a column.
         sqlStatement = "update stockreservationpergrade "
             + "set " + field + " = greatest (0, " + field + " - ? ) "
             + "where stockreservationpergrade_id = ? ";
         
         // for picked or picklisted lines only the outstanding quantity is released
         if ((origin == 6 && !registerPickingForSalesNote 
        		 && isWorkOrderOnPicklistForOrigin(trans, workorderlineID, 2)) ||
        		 (origin == 6 && workOrderPicked) ||
        		 (origin == 8 && workOrderPicked) ||
        		 (origin == 9 && workOrderPicked)) {
        	 // Picked or picklisted lines release only what is still outstanding, not the full
        	 // reserved quantity, so stock already taken off the shelf stays accounted for; a
        	 // negative outstanding value is clamped to 0.
        	 qtyToReduceSRG = pdWorkOrderLine.getOutstandingQuantitiesForCancelWOL(trans, workorderlineID);
        	 if (qtyToReduceSRG < 0) {
        		 qtyToReduceSRG = Long.valueOf(0);
        	 }
         }

         // The statement is prepared per row because the column in the SET clause changes with the
         // stock type; it is closed right after use.
         stmt2 = con.prepareStatement(sqlStatement);
         // With no outstanding quantity computed, the whole reservation quantity of the row is
         // released, for example 12 reserved and none picked releases 12.
         stmt2.setLong(1, ((qtyToReduceSRG != null) ? qtyToReduceSRG : quantity));
         stmt2.setLong(2, stockReservID);
         stmt2.execute();
         stmt2.close();


         // The reservation row is removed only after its quantity has been subtracted from the
         // per-grade totals, so the totals and the detail rows stay in step.
         stmt3.setLong(1, workorderlineID);
         stmt3.setLong(2, stockReservID);
         stmt3.setInt(3, type);
         stmt3.execute();

         // reset the picked quantities on picklists that are not completed
         if (notDecrease) {
           stmt4.setString(1, "workorderline");
           stmt4.setLong(2, workorderlineID);
           // Picklists in status PL 60 are excluded, so lines on those picklists keep their picked
           // quantities.
           stmt4.setLong(3, AppServer.getInstance().getStatusID("PL", "60",
               getSession().
               getLocale()));
           try {
             rs1 = stmt4.executeQuery();
             while (rs1.next()) {
               // Both the picklist line and its origin row are reset, so the picked quantity and
               // the origin counters stay consistent.
               stmt5.setLong(1, rs1.getLong(1));
               stmt5.execute();
               stmt6.setLong(1, rs1.getLong(2));
               stmt6.execute();
             }
           }
           finally {
             try {
               if (rs1 != null)
                 rs1.close();
             }
             catch (Exception ex) {
               ExceptionHandlerServer.handleWithLogOnly(ex, "");
             }
           }
         }

       }

     } catch (SQLException e) {
       ExceptionHandlerServer.handle(e);
     } finally {
       try {
     	DbUtils.close(stmt);
         if (stmt2 != null)
             stmt2.close();
         if (stmt3 != null)
             stmt3.close();
         if (stmt4 != null)
             stmt4.close();
         if (stmt5 != null)
             stmt5.close();
         if (stmt6 != null)
             stmt6.close();
         DbUtils.close(rs);
       } catch (Exception e) {
         ExceptionHandlerServer.handle(e);
       }
     }
   }

   @Override
   public ArrayList getLinesBeforeCancelWorkOrder(Transaction trans, String IDs) throws ServerArchipelException {
    Connection con = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs = null;
    int index;
    int stockType;
    ArrayList ret = new ArrayList();

    long statusIssuedCompleted = AppServer.getInstance().getStatusID("PL", "60", getSession().getLocale());
    String[] idList = IDs.split(",");
    StringBuilder placeholders = new StringBuilder();
    // One placeholder per id, for example "5, 7" gives "?,?", so the ids are bound rather than
    // concatenated into the SQL.
    for (int i = 0; i < idList.length; i++) {
      if (i > 0) {
        placeholders.append(",");
      }
      placeholders.append("?");
    }
    String sqlStatement = "select t.picklist_id, p.code, sz.code, q.code, t.stocktype, "+
    "t.ss, t.workorder_id from stockreservationpergrade srpg, stockdefinitionperitem sdi, "+
    "product p, sizedefinition sz, qualitygrade q,"+
    "(select wo.workorder_id, pl.picklist_id, pll.stockreservationpergrade_id, "+
    "pll.stocktype, sum(pllo.qtytopick - pllo.qtyissued) ss "+
    "from workorder wo, workorderline wol, picklistlineorigin pllo, "+
    "picklistline pll, picklist pl "+
    "where wo.workorder_id=wol.workorder_id and wol.workorderline_id=pllo.baselinetable_link_id and "+
    "pllo.baselinetable = 'WORKORDERLINE' and "+
    "pllo.picklistline_id = pll.picklistline_id and "+
    "pll.picklist_id = pl.picklist_id and "+
    "wo.workorder_id in ("+placeholders+") " +
    "and pl.status_id != ? "+
    "group by wo.workorder_id, pl.picklist_id,pll.stockreservationpergrade_id, pll.stocktype) t "+
    "where srpg.stockreservationpergrade_id = t.stockreservationpergrade_id "+
    "and srpg.stockdefinitionperitem_id = sdi.stockdefinitionperitem_id "+
    "and sdi.product_id = p.product_id "+
    "and sdi.sizedefinition_id = sz.sizedefinition_id "+
    "and srpg.qualitygrade_id = q.qualitygrade_id "+
    "order by t.picklist_id ";

  try {
      stmt = con.prepareStatement(sqlStatement);
      int param = 1;
      for (String id : idList) {
        stmt.setLong(param++, Long.parseLong(id.trim()));
      }
      // The status parameter follows the last id, so its index is the id count plus one.
      stmt.setLong(param,statusIssuedCompleted);
      rs = stmt.executeQuery();
      while (rs.next()) {
        ArrayList line = new ArrayList();
        index = 1;
        line.add(Long.valueOf(rs.getInt(index++)));
        line.add(rs.getString(index++));
        line.add(rs.getString(index++));
        line.add(rs.getString(index++));
        stockType = rs.getInt(index++);
        // A stock type other than 1, 2 or 3 adds no label, which shifts the later columns of that
        // row by one position.
        if (stockType == 1) {
          line.add("Non Unique");
        } else if (stockType == 2) {
          line.add("Unique");
        } else if (stockType == 3) {
          line.add("Unique with modifications");
        }
        // The open quantity is the summed quantity to pick minus quantity issued across the
        // picklist line origins.
        line.add(Integer.valueOf(rs.getInt(index++)));
        line.add(Long.valueOf(rs.getLong(index++)));
        ret.add(line);
      }
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    } finally {
      DbUtils.close(rs, stmt);
    }
    return ret;
  }
   
   @Override
   public ArrayList getWorkOrdersFromVCreatePickListRscWops(Transaction trans, long stokReservationPerGradeID,
           int stocktypeID) throws ServerArchipelException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       ResultSet rs = null;
       ArrayList al = null;
       try {
           String sqlString= " SELECT WORKORDER_ID, WORKORDERNUMBER, ORIGIN, STOCKROOM_ID "
           			+ " FROM V_CREATEPICKLIST_RSC_WOPS  "
           			+ " WHERE STOCKRESERVATIONPERGRADE_ID = ? "
           					+ " AND STOCKTYPE = ?";
           stmt = con.prepareStatement(sqlString);
           stmt.setLong(1, stokReservationPerGradeID);
           stmt.setInt(2, stocktypeID);
           rs = stmt.executeQuery();

           al = new ArrayList();
           VCreatePickListRscWops vcplRscWops = null;
           while (rs.next()) {
               vcplRscWops = new VCreatePickListRscWops();
               vcplRscWops.setWorkOrder(new WorkOrder(rs.getLong(1)));
               vcplRscWops.getWorkOrder().setWorkOrderNumber(rs.getLong(2));
               vcplRscWops.getWorkOrder().setOrigin(rs.getInt(3));
               vcplRscWops.setStockroom_id(rs.getLong(4));
               al.add(vcplRscWops);
           }

       } catch (Exception e) {
           ExceptionHandlerServer.handle(e);
       } finally {
           DbUtils.close(rs, stmt);
       }

       return al;

   }

   @Override
   public ArrayList getWorkOrdersAndPackNotesForCancelStop(Transaction trans, long stop_id) throws ServerArchipelException {
	    Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList al = null;
	    try {
	    	long statusPNCancelled = AppServer.getInstance().getStatusID("PN", "40", getSession().getLocale());
	    	long statusMOCancelled = AppServer.getInstance().getStatusID("MO", "40", getSession().getLocale());
	    	long statusSNCancelled = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
	        String sqlString=" select 1, pn.notenumber from Packingnote pn\n" +
	        "       where pn.status_id <> ? \n" +
	        "       and pn.picklistprinted = 'Y'\n" +
	        "       and pn.stop_id = ? \n" +
	        "       \n" +
	        "union\n" +
	        "\n" +
	        "select 2,wo.workordernumber from workorder wo\n" +
	        "       where wo.origin = ?\n"+ 
	        "       and wo.picklistprinted = 'Y' \n" +
	        "       and wo.stop_id = ? \n" +
	        "       and wo.status_id <> ? \n" +
	        "       \n" +
	        "union\n" +
	        "\n" +
	        "select 3,wo.workordernumber from workorder wo\n" +
	        "       where wo.origin = ? \n" +
	        "       and wo.picklistprinted = 'Y' \n" +
	        "       and wo.stop_id = ? \n" +
	        "       and wo.status_id <> ?";
	        stmt = con.prepareStatement(sqlString);
	        int idx = 1;
	        stmt.setLong(idx++, statusPNCancelled);
	        stmt.setLong(idx++, stop_id);
	        // Parameters follow the placeholder order of the three union branches; changing the
	        // SQL order requires changing this binding order.
	        stmt.setInt(idx++, 10);
	        stmt.setLong(idx++, stop_id);
	        stmt.setLong(idx++, statusMOCancelled);
	        stmt.setInt(idx++, 6);
	        stmt.setLong(idx++, stop_id);
	        stmt.setLong(idx++, statusSNCancelled);

	        rs = stmt.executeQuery();
	        al= new ArrayList();
	        String packNotes = null;
	        String mountingOrders = null;
	        String salesNotes = null;
	        while (rs.next()) {
	        	int type = rs.getInt(1);
	        	String number = rs.getString(2);
	        	switch (type) {
	        	case 1:
	        		if (packNotes == null) {
	        			packNotes = " " + number;
	        		}
	        		else {
	        			packNotes += ", " + number;
	        		}
	        		break;
	        	case 2:
	        		if (mountingOrders == null) {
	        			mountingOrders = " " + number;
	        		}
	        		else {
	        			mountingOrders += ", " + number;
	        		}
	        		break;
	        	case 3:
	        		if (salesNotes == null) {
	        			salesNotes = " " + number;
	        		}
	        		else {
	        			salesNotes += ", " + number;
	        		}
	        		break;
	        	}
	        }
            al.add(packNotes);
            al.add(mountingOrders);
            al.add(salesNotes);
	
	    } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	    } finally {
	        DbUtils.close(rs, stmt);
	    }
	
	    return al;
	
	}
   
   @Override
   public boolean existWorkOrdersAndPackNotesForCancelStop(Transaction trans, Stop stop) throws ServerArchipelException {
	    Connection con = trans.getConnection();
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    boolean found = false;
	    
	    try {
	    	long statusPNCancelled = AppServer.getInstance().getStatusID("PN", "40", getSession().getLocale());
	    	long statusWOCancelled = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
	    	long statusSRCancelled = AppServer.getInstance().getStatusID("SR", "10", getSession().getLocale());
	        String sqlString="select 1\n" +
	        	"	from Packingnote pn\n" +
	        	" where pn.status_id <> ? \n" +
	        	"	 and pn.stop_id = ? \n" +
	        	"	 and pn.routecontrol_id = ?\n" +
	        	"union\n" +
	        	"\n" +
	        	"select 2\n" +
	        	"	from workorder wo\n" +
	        	" where wo.stop_id = ?\n" +
	        	"	 and wo.status_id <> ?\n" +
	        	"   and wo.routecontrol_id = ?  union\n" +
	        	"\n" +
	        	"select 3\n" +
	        	"	from straightevenreturn ser \n" +
	        	"	left outer join stop s on ser.stop_id = s.stop_id\n" +
	        	" where (ser.stop_id = ?  or\n" +
	        	"			 (ser.stop_id = null and ser.pickupdate < = ? and ser.status_id = ? and\n" +
	        	"			 ser.distributionpoint_id in\n" +
	        	"			 (select dp.distributionpoint_id\n" +
	        	"				from distributionpoint dp, department dd , routestop r\n" +
	        	"				where dp.department_id = dd.department_id\n" +
	        	"				and dd.customer_id = r.customer_id\n" +
	        	"				and r.routestop_id = ?)))\n" +
	        	"			and s.routecontrol_id = ? ";
	        	
	        	
	        stmt = con.prepareStatement(sqlString);
	        int idx = 1;
	        stmt.setLong(idx++, statusPNCancelled);
	        stmt.setLong(idx++, stop.getID());
	        stmt.setLong(idx++, stop.getRouteControl().getID());
	        stmt.setLong(idx++, stop.getID());
	        stmt.setLong(idx++, statusWOCancelled);
	        stmt.setLong(idx++, stop.getRouteControl().getID());
	        stmt.setLong(idx++, stop.getID());
	        // The driving date of the route control bounds the pickup date of unassigned returns.
	        stmt.setDate(idx++, stop.getRouteControl().getDrivingDate());
	        stmt.setLong(idx++, statusSRCancelled);
	        stmt.setLong(idx++, stop.getID());
	        stmt.setLong(idx++, stop.getRouteControl().getID());

	        rs = stmt.executeQuery();
	        found = rs.next();
	            
	    } catch (Exception e) {
	        ExceptionHandlerServer.handle(e);
	    } finally {
	        DbUtils.close(rs, stmt);
	    }
	
	    return found;
	
	}
   
   @Override
   public void updateRouteStopForMovedRouteStop(Transaction trans, long fromRouteStopID) throws ServerArchipelException {
       Connection con = trans.getConnection();
       PreparedStatement stmt = null;
       try {
           String sqlStatement = " update workorder   "
           + " set routestop_id = null, systemuser_id = ?, timestamp = ? "
           + " where routestop_id = ? ";
           stmt = con.prepareStatement(sqlStatement);
           int i = 1;
           stmt.setLong(i++, getSession().getSysUserProfile().getID());
           stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
           stmt.setLong(i++, fromRouteStopID);
           stmt.executeUpdate();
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
   public void updateWorkOrderForStopNumber(Transaction trans, long stopID, int stopnr) throws ServerArchipelException {
 	 Connection con = trans.getConnection();
 	  PreparedStatement stmt=null;
 	  String sqlStatement=null;


 	  try {
         sqlStatement="update workorder set stopnumber = ?,"
         +"systemuser_id = ?,"
         +"timestamp = ? "
         +"where stop_id = ? ";
         stmt=con.prepareStatement(sqlStatement);
         stmt.setInt(1,stopnr);
         stmt.setLong(2,getSession().getSysUserProfile().getID());
         stmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
         stmt.setLong(4,stopID);
         stmt.executeUpdate();

 	     } catch (SQLException e) {
 	       ExceptionHandlerServer.handle(e);
 	     } finally {
 	       DbUtils.close(stmt);
 	     }

   }

   /**
    * Returns null when the creation user has no linked employee, and also when no work order
    * matches both ids.
    */
   public Employee getEmployeeNameNumber(Transaction trans, long creationUserID, long workorderID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;

        Employee emp = null;

        String sqlStatement = null;
        try {

        	sqlStatement = "select em.employee_id,em.employeenumber, em.name\n" +
        			"from workorder w, systemuser su\n" +
        			"     left outer join employee em on em.employee_id = su.employee_id\n" +
        			"where su.systemuser_id = w.creationuser_id\n" +
        			"and w.workorder_id = ?\n" +
        			"and w.creationuser_id = ? ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workorderID);
            stmt.setLong(2, creationUserID);
            rs = stmt.executeQuery();
            if (rs.next()) {
            	long empID = rs.getLong(1);
                // The outer join yields a null employee id for a user without an employee; wasNull
                // distinguishes that from an id of 0.
                if (rs.wasNull()) {
                	return null;
                }
                emp = new Employee(empID);
                emp.setEmployeeNumber(rs.getLong(2));
                emp.setName(rs.getString(3));
            }

        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        return emp;
    }

}
