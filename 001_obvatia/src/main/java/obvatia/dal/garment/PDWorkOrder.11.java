package obvatia.dal.garment;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.DTONumber;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
final public class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder
{
 
  @Override  
  public long createOrStore(Connection conn, PreparedStatement stmt, PersistentObject po, long sysUserID, boolean createOperation) throws Exception {
    long id = 0;
    // The module lookup must not stop the save; if it throws, the error is only logged and the
    // approval column below is computed as if the module were absent.
    boolean hasWearerWeb = false;
    try
    {
      hasWearerWeb = AppServer.getInstance().hasModule("WEARERWEB");
    }
    catch (Exception ex)
    {
      hasWearerWeb = false;
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
    WorkOrder workorder = (WorkOrder) po;

    // Parameters are bound strictly in statement order, and the insert and update statements
    // differ: on create the ID comes first and two extra values follow the in-process start time,
    // while on update the ID is bound last for the WHERE clause. Any column added here must sit at
    // the same position in both SQL texts.
    int index = 1;

    // The ID is taken from the table counter before binding and written back to the object even if
    // the insert later fails.
    if (createOperation)
    {
      id = getTableNextID(conn, "WORKORDER");
      stmt.setLong(index++, id);
      po.setID(id);
    }

    stmt.setLong(index++,workorder.getWorkOrderNumber());      

    if (workorder.getWearerEmployment() != null)
    {
      stmt.setLong(index++, workorder.getWearerEmployment().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getStatus() != null)
    {
      stmt.setLong(index++, workorder.getStatus().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getBusinessUnit() != null)
    {
      stmt.setLong(index++, workorder.getBusinessUnit().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getRoute() != null)
    {
      stmt.setLong(index++, workorder.getRoute().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    stmt.setDate(index++,workorder.getRequestDate());         
    stmt.setDate(index++,workorder.getEntryDate());         
    stmt.setDate(index++,workorder.getNeededDate());     
    
    if (workorder.getExpectedCompleteDate() != null)
    {
      stmt.setDate(index++,workorder.getExpectedCompleteDate());      
    }
    else
    {
      // A missing expected completion date is stored as the application's maximum date rather than
      // NULL.
      stmt.setDate(index++,ABSUtil.getABSMaxDate());      
    }
    stmt.setDate(index++,workorder.getCompletionDate());  
    stmt.setString(index++,workorder.getReferenceNumber());
    stmt.setString(index++,workorder.getRemark());        
    stmt.setString(index++,(workorder.isCustomerOwned()?"Y":"N"));
    stmt.setString(index++,(workorder.isBillToCustomerRelated()?"Y":"N"));        
    stmt.setLong(index++,  workorder.getDeliverFrom());           
    stmt.setString(index++,(workorder.isAllowPhasedDelivery()?"Y":"N"));
    stmt.setString(index++,(workorder.isLabelsPrinted()?"Y":"N"));
    stmt.setString(index++,(workorder.isEmblemPickListPrinted()?"Y":"N"));
    stmt.setString(index++,(workorder.isPickListPrinted()?"Y":"N"));
    
    if (workorder.getCustomer() != null)
    {
      stmt.setLong(index++,  workorder.getCustomer().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);  
    }
    
    stmt.setLong(index++, sysUserID);    
    // Last-change timestamp taken from the application server clock, not the database.
    stmt.setTimestamp(index++,new java.sql.Timestamp(System.currentTimeMillis()));         
    stmt.setString(index++,(workorder.isOrdered()?"Y":"N"));
    stmt.setInt(index++,  workorder.getOrigin());        
    stmt.setDate(index++,workorder.getPickDate()); 
    stmt.setLong(index++, workorder.getPickUserID());           
    stmt.setInt(index++,  workorder.getAvailability());     

    if (workorder.getCreditWorkOrder() != null)
    {
      stmt.setLong(index++, workorder.getCreditWorkOrder().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getInvoiceHeader() != null)
    {
      stmt.setLong(index++, workorder.getInvoiceHeader().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    stmt.setString(index++,(workorder.isDirectInvoice()?"Y":"N"));
    
    if (workorder.getInvoiceBusinessUnit() != null)
    {
      stmt.setLong(index++, workorder.getInvoiceBusinessUnit().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getDistributionPoint() != null)
    {
      stmt.setLong(index++, workorder.getDistributionPoint().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    stmt.setString(index++,workorder.getAxaptaVKONr());
    stmt.setString(index++,(workorder.isExported()?"Y":"N"));
    stmt.setDate(index++,workorder.getExportDate()); 
    stmt.setDate(index++,workorder.getSLADeliveryDate()); 

    if (workorder.getReasonCode() != null)
    {
      stmt.setLong(index++, workorder.getReasonCode().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    stmt.setInt(index++,  workorder.getStartRentFrom());
    stmt.setDate(index++,workorder.getStartRentDate());

    if (workorder.getPlantDepartment() != null)
    {
      stmt.setLong(index++, workorder.getPlantDepartment().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    // On create the creating user is the current user; on update the stored creator is written
    // back unchanged.
    if (createOperation)
    {
      stmt.setLong(index++, sysUserID);
    }
    else
    {
      stmt.setLong(index++, workorder.getCreationUserID());
    }

    stmt.setString(index++, workorder.getWebUserName());
    stmt.setString(index++,(workorder.isReplacement()?"Y":"N"));
    stmt.setString(index++,(workorder.isWorkOrderPrinted()?"Y":"N"));
    stmt.setInt(index++,  workorder.getActivateReplacementFlag());
    stmt.setString(index++,(workorder.isSalesPriceDefined()?"Y":"N"));

    if (workorder.getInProcessAtWorkStation() != null)
    {
      stmt.setLong(index++, workorder.getInProcessAtWorkStation().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getInProcessStarted() != null)
    {
      stmt.setTimestamp(index++, workorder.getInProcessStarted());
    }
    else
    {
      stmt.setNull(index++, Types.TIMESTAMP);
    }

    // Only the insert statement has these two columns: the creation timestamp and the dialog ID,
    // where 0 is written as NULL.
    if (createOperation)
    {  
      stmt.setTimestamp(index++,new java.sql.Timestamp(System.currentTimeMillis()));                
      if (workorder.getDialogID() == 0)
      {
        stmt.setNull(index++, Types.NUMERIC);
      }
      else
      {
        stmt.setLong(index++, workorder.getDialogID());
      }
    }

    if (workorder.getProcessingStockRoom() != null)
    {
      stmt.setLong(index++,   workorder.getProcessingStockRoom().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);  
    }

    stmt.setString(index++,(workorder.isWorkOrderPicked()?"Y":"N"));      
    stmt.setString(index++,(workorder.isDriverSales()?"Y":"N"));

    if (workorder.getTruck() != null)
    {
      stmt.setLong(index++, workorder.getTruck().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getDriverEmployee() != null)
    {
      stmt.setLong(index++, workorder.getDriverEmployee().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getRouteControl() != null)
    {
      stmt.setLong(index++, workorder.getRouteControl().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getStop() != null)
    {
      stmt.setLong(index++, workorder.getStop().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getRouteStop() != null)
    {
      stmt.setLong(index++, workorder.getRouteStop().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    stmt.setDate(index++,workorder.getExpectedMountingDate());
    stmt.setDate(index++,workorder.getMountingDate());        
    stmt.setDate(index++, workorder.getConfirmationDate()); 

    if (workorder.getMountingOrder() != null)
    {
      stmt.setLong(index++, workorder.getMountingOrder().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    stmt.setString(index++,workorder.isMountingOrderSales()?"Y":"N");

    // The stop number is nullable, so NULL is bound explicitly instead of unboxing.
    if (workorder.getStopNumber() == null)    
    {
      stmt.setNull(index++, Types.NUMERIC);  // empty stop number
    }
    else
    {
      stmt.setInt(index++,workorder.getStopNumber());    // stop number   
    }        

    if (workorder.getReservationTimestamp() == null)    // empty timestamp
    {
      stmt.setNull(index++, java.sql.Types.TIMESTAMP);  
    }
    else
    {
      stmt.setTimestamp(index++,workorder.getReservationTimestamp());     // reservation timestamp    
    }

    if (workorder.getSalesEmployee1() != null)
    {
      stmt.setLong(index++, workorder.getSalesEmployee1().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getSalesEmployee2() != null)
    {
      stmt.setLong(index++, workorder.getSalesEmployee2().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    stmt.setDate(index++,workorder.getLastPrintedDate());        
    stmt.setLong(index++,workorder.getLastPrintedSystemUserID());        
    stmt.setString(index++,(workorder.isFixedStockRoom() ? "Y" : "N"));   
    stmt.setString(index++, (workorder.isExpressOrder() ? "Y" : "N"));

    if (workorder.getAvailabilityTimestamp() == null)
    {
      stmt.setNull(index++, Types.TIMESTAMP);           
    }
    else
    {
      stmt.setTimestamp(index++, workorder.getAvailabilityTimestamp());                      
    }

    stmt.setInt(index++,workorder.getWebSalesNote());

    if (workorder.getMovedWearerEmploymentLink() != null)
    {
      stmt.setLong(index++, workorder.getMovedWearerEmploymentLink().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getOrderPriority() != null)
    {
      stmt.setLong(index++, workorder.getOrderPriority().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getWorkOrderReferenceNumber() != null)
    {
      stmt.setLong(index++, workorder.getWorkOrderReferenceNumber().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    stmt.setInt(index++,workorder.getSalesNoteReadyForInvoicing());        
    stmt.setTimestamp(index++,workorder.getExternalPrintTimestamp());              

    if (workorder.getInternalProcessingBU() != null)
    {
      stmt.setLong(index++, workorder.getInternalProcessingBU().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    stmt.setInt(index++,workorder.getSubType());

    if (workorder.getDebtor() != null)
    {
      stmt.setLong(index++, workorder.getDebtor().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getContactPerson() != null)
    {
      stmt.setLong(index++, workorder.getContactPerson().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getCommunicationMethod() != null)
    {
      stmt.setLong(index++, workorder.getCommunicationMethod().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    stmt.setString(index++,(workorder.isOffer()?"Y":"N"));
    stmt.setString(index++,(workorder.isBlocked()?"Y":"N"));
    stmt.setString(index++,(workorder.isBlockedForInvoicing()?"Y":"N"));
    stmt.setString(index++,(workorder.isAllowPartialInvoicing()?"Y":"N"));
    stmt.setString(index++,workorder.getExternalRemark());
    stmt.setDouble(index++,workorder.getDiscountPercentage());

    if (workorder.getRespLaundryEmployee() != null)
    {
      stmt.setLong(index++, workorder.getRespLaundryEmployee().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getShipmentType() != null)
    {
      stmt.setLong(index++, workorder.getShipmentType().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getDeliveryTerms() != null)
    {
      stmt.setLong(index++, workorder.getDeliveryTerms().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getApprovalUser() != null)
    {
      stmt.setLong(index++, workorder.getApprovalUser().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    stmt.setTimestamp(index++,workorder.getApprovalTimestamp());
    stmt.setString(index++,workorder.getOpportunity());
    
    // On create the theoretical weight and transport costs start as NULL; on update the object's
    // values are written.
    if (createOperation)
    {
      stmt.setNull(index++, Types.NUMERIC);
      stmt.setNull(index++, Types.NUMERIC);        
    }
    else
    {
      stmt.setDouble(index++, workorder.getTheoreticalWeight());
      stmt.setDouble(index++, workorder.getTransportCosts());
    }
    stmt.setInt(index++, workorder.getAddedToItemPickingPool());
    stmt.setLong(index++, workorder.getAddToPickingPoolUserID());
    stmt.setTimestamp(index++, workorder.getAddToPickingPoolTimeStamp());
    stmt.setLong(index++, workorder.getDelFromPickingPoolUserID());
    stmt.setTimestamp(index++, workorder.getDelFromPickingPoolTimestamp());         
    // Stored as 2 when approved by the customer; otherwise 0 only when the WEARERWEB module is
    // absent and the raw flag is not 1, else 1. For example, without the module and a raw flag of
    // 0 the column gets 0, but with the module it gets 1.
    stmt.setInt(index++,(workorder.isApprovedByCustomer() ?2 :((!hasWearerWeb && workorder.getiApprovedByCustomer() != 1) ?0 :1)));        
    stmt.setInt(index++,workorder.getExecutedBy());
    stmt.setTimestamp(index++, workorder.getStockroomTransferTimeStamp());        
    stmt.setDate(index++,workorder.getInternalShippingDate());        
    stmt.setInt(index++,workorder.getShipTo());

    if (workorder.getShipToStockroom() != null)
    {
      stmt.setLong(index++, workorder.getShipToStockroom().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    if (workorder.getDeliveryPointLink() != null)
    {
      stmt.setLong(index++, workorder.getDeliveryPointLink().getID());
    }
    else
    {
      stmt.setNull(index++, Types.NUMERIC);
    }

    // Binds the WHERE key of the update; the insert statement has no parameter here.
    if (!createOperation)
    {
      stmt.setLong(index++, po.getID());
    }
    
    int rows = 0;   
    
    try 
    {
      rows = stmt.executeUpdate();  
    } 
    catch (SQLException e) 
    { 
      // duplicate work order number on insert: fetch a new number and retry once
      if ((createOperation)&&(workorder.getWorkOrderNumber() == -999)
          && (e.getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX))
      {
        // The business unit must be set here, since its code selects the sequence name on the next
        // line.
        updateWorkOrderNumberForInsert(conn, workorder);                  
                  
        // Parameter 2 is the work order number, because on create parameter 1 is the new ID; the
        // number is replaced from the business unit's sequence before the single retry, and a
        // second failure propagates from executeUpdate.
        stmt.setLong(2, getSequenceNextVal(conn, "SEQ_WORKORDER_" + workorder.getBusinessUnit().getCode()));
                  
        rows = stmt.executeUpdate();
      }
      else
      {
        ExceptionHandlerServer.handle(e);
      }
                
      // Runs on every SQLException that was not rethrown above, so a successful retry is still
      // logged with the first error's message.
      ExceptionHandlerServer.handleWithLogOnly(e,
              "...retry update after error: " 
              + e.getMessage());        
    } 
    
    // An update that matched no row is reported as a NO_DATA_FOUND SQLException so callers can
    // tell a missing record from a success.
    if ((!createOperation)&&(rows == 0))
    {
      throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);    
    }    
    // Returns the new ID on create and 0 on update.
    return id;
  }    

  @Override
  public long create(Connection conn, PreparedStatement stmt, WorkOrder po, long sysUserID) throws Exception {
    return createOrStore(conn, stmt, po, sysUserID, true);
  }

  @Override
  public void store(Connection conn, PreparedStatement stmt, WorkOrder po, long sysUserID) throws Exception {

    createOrStore(conn, stmt, po, sysUserID, false);
  }

  /**
   * Runs a caller-prepared lookup whose single parameter is the wearer employment link ID and
   * whose first three columns are two longs and a string. It returns the first row only, or null
   * when no row matches or the error handler does not throw. The result set is closed here, but
   * the statement is left open for reuse by the caller.
   */
  public DTONumber getDepartmentPrepared(PreparedStatement stmt, long wearerEmploymentLinkID)
      throws ServerArchipelException
  {
    ResultSet rs=null;
    try
    {
      stmt.setLong(1, wearerEmploymentLinkID);
      rs = stmt.executeQuery();
      if (rs.next())
      {
        long id = rs.getLong(1);
        DTONumber cust = new DTONumber(id, rs.getLong(2), rs.getString(3));
        return cust;
      }
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      try {
        DbUtils.close(rs);
      } catch (Exception e1) {
        ExceptionHandlerServer.handle(e1);
      }
    }
    return null;
  }

  /**
   * Resolves the department and its customer for a wearer employment through distribution point,
   * department and customer links. Only the first row is used; null means no match. The statement
   * and result set are closed, while the transaction's connection stays open.
   */
  public Department getDepartment(Transaction trans, long wearerEmploymentLinkID)
      throws ServerArchipelException
  {

    Connection con = trans.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs = null;
    try
    {
      String sqlStatement = "select C.CUSTOMER_LINK_ID,C.CUSTOMERNUMBER,C.NAME, " +
              "D.DEPARTMENT_LINK_ID,D.DEPARTMENTNUMBER,D.DESCRIPTION from CUSTOMER_LINK C," +
              "DEPARTMENT_LINK D, DISTRIBUTIONPOINT_LINK DP," +
              "WEAREREMPLOYMENT_LINK W where C.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID AND  " +
              "D.DEPARTMENT_LINK_ID = DP.DEPARTMENT_LINK_ID AND " +
              "DP.DISTRIBUTIONPOINT_LINK_ID = W.DISTRIBUTIONPOINT_LINK_ID AND " +
              "W.WEAREREMPLOYMENT_LINK_ID = ? ";


      stmt = con.prepareStatement(sqlStatement);

      stmt.setLong(1,wearerEmploymentLinkID);
      rs = stmt.executeQuery();
      if (rs.next())
      {
        long id = rs.getLong(1);
        Customer cust = new Customer(id);
        cust.setNumber(rs.getLong(2));
        cust.setName(rs.getString(3));
        Department dep = new Department(rs.getLong(4));
        dep.setNumber(rs.getLong(5));
        dep.setDescription(rs.getString(6));
        dep.setCustomer(cust);
        return dep;
      }
    } catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
    } finally
    {
      DbUtils.close(rs, stmt);
    }
    return null;
  }

}
