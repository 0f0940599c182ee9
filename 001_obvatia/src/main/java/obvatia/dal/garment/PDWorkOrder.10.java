package obvatia.dal.garment;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.session.AppServer;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCommunicationMethod;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDShipmentType;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.plant.IPDServiceTeam;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.springframework.stereotype.Repository;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

  private IPDWorkOrderLine pdWorkOrderLine;
  private IPDWearerEmploymentLink pdWearerEmploymentLink;
  private IPDWearerEmployment pdWearerEmployment;
  private IPDWearer pdWearer;
  private IPDStatus pdStatus;
  private IPDRoute pdRoute;
  private IPDCustomer pdCustomer;
  private IPDDistributionPoint pdDistributionPoint;
  private IPDDepartment pdDepartment;
  private IPDWorkstation pdWorkstation;
  private IPDDay pdDay;
  private IPDTruck pdTruck;
  private IPDEmployee pdEmployee;
  private IPDRouteControl pdRouteControl;
  private IPDStop pdStop;
  private IPDServiceTeam pdServiceTeam;
  private IPDRouteStop pdRouteStop;
  private IPDStockRoom pdStockRoom;
  private IPDBusinessUnit pdBusinessUnit;
  private IPDOrderPriority pdOrderPriority;
  private IPDPlantDepartment pdPlantDepartment;
  private IPDWorkOrderReferenceNumber pdWorkOrderReferenceNumber;
  private IPDContactPerson pdContactPerson;
  private IPDCommunicationMethod pdCommunicationMethod;
  private IPDShipmentType pdShipmentType;
  private IPDDeliveryTerm pdDeliveryTerm;
  private IPDSysUserProfile pdSysUserProfile;
  private IPDWEBUser pdWebUser;
  private IPDReasonCode pdReasonCode;

  private final String selectForLineNumber = getSelectForLineNumberStatement();

  @Override
  public void loadInfo(Transaction trans, WorkOrder obj, boolean logNoDataFoundException)
      throws ServerArchipelException {

    // Defaults to false so that a failure while asking the application server for its modules
    // falls back to the plain select list instead of aborting the load.
    boolean hasAxapta = false;
    try {
      hasAxapta = AppServer.getInstance().hasModule("AXAPTAWORKORDER");
    } catch (Exception ex) {
      hasAxapta = false;
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }

    // The select list is built per call: the line-number sub-select and its trailing comma are
    // spliced in only when the AXAPTAWORKORDER module is present, so the column positions after
    // DELIVERYPOINT_LINK_ID shift by one between the two shapes and the row reader must be told
    // which shape it gets.
    String sql = "SELECT A.WORKORDER_ID,\r\n"
        + "       A.WORKORDERNUMBER,\r\n"
        + "       A.WEAREREMPLOYMENT_LINK_ID,\r\n"
        + "       A.STATUS_ID,\r\n"
        + "       A.BUSINESSUNIT_ID,\r\n"
        + "       A.ROUTE_ID,\r\n"
        + "       A.REQUESTDATE,\r\n"
        + "       A.ENTRYDATE,\r\n"
        + "       A.NEEDEDDATE,\r\n"
        + "       A.EXPECTEDCOMPLETEDATE,\r\n"
        + "       A.COMPLETIONDATE,\r\n"
        + "       A.REFERENCENUMBER,\r\n"
        + "       A.REMARK,\r\n"
        + "       A.CUSTOMEROWNED,\r\n"
        + "       A.BILLTOCUSTOMERRELATED,\r\n"
        + "       A.DELIVERFROM,\r\n"
        + "       A.ALLOWPHASEDELIVERY,\r\n"
        + "       A.LABELSPRINTED,\r\n"
        + "       A.EMBLEMPICKLISTPRINTED,\r\n"
        + "       A.PICKLISTPRINTED,\r\n"
        + "       A.CUSTOMER_LINK_ID,\r\n"
        + "       A.SYSTEMUSER_ID,\r\n"
        + "       A.TIMESTAMP,\r\n"
        + "       A.ORDERED,\r\n"
        + "       A.ORIGIN,\r\n"
        + "       A.PICKDATE,\r\n"
        + "       A.PICKUSER_ID,\r\n"
        + "       A.AVAILABILITY,\r\n"
        + "       A.CREDITWORKORDER_ID,\r\n"
        + "       A.INVOICEHEADER_ID,\r\n"
        + "       A.DIRECTINVOICE,\r\n"
        + "       A.INVOICEBUSINESSUNIT_ID,\r\n"
        + "       A.DISTRIBUTIONPOINT_LINK_ID,\r\n"
        + "       A.AXAPTAVKONR,\r\n"
        + "       A.EXPORTED,\r\n"
        + "       A.EXPORTDATE,\r\n"
        + "       A.SLADELIVERYDATE,\r\n"
        + "       A.REASONCODE_ID,\r\n"
        + "       A.STARTRENTFROM,\r\n"
        + "       A.STARTRENTDATE,\r\n"
        + "       A.PLANTDEPARTMENT_ID,\r\n"
        + "       A.CREATIONUSER_ID,\r\n"
        + "       A.WEBUSER,\r\n"
        + "       A.REPLACEMENT,\r\n"
        + "       A.WORKORDERPRINTED,\r\n"
        + "       A.ACTIVATEREPLACEMENTFLAG,\r\n"
        + "       A.SALESPRICEDEFINED,\r\n"
        + "       A.INPROCESSATWORKSTATION_ID,\r\n"
        + "       A.INPROCESSSTARTED,\r\n"
        + "       A.PROCESSINGSTOCKROOM_ID,\r\n"
        + "       A.WORKORDERPICKED,\r\n"
        + "       A.DRIVERSALES,\r\n"
        + "       A.TRUCK_ID,\r\n"
        + "       A.DRIVEREMPLOYEE_ID,\r\n"
        + "       A.ROUTECONTROL_ID,\r\n"
        + "       A.STOP_ID,\r\n"
        + "       A.ROUTESTOP_ID,\r\n"
        + "       A.EXPECTEDMOUNTINGDATE,\r\n"
        + "       A.MOUNTINGDATE,\r\n"
        + "       A.CONFIRMATIONDATE,\r\n"
        + "       A.MOUNTINGORDER_ID,\r\n"
        + "       A.MOUNTINGORDERSALES,\r\n"
        + "       A.STOPNUMBER,\r\n"
        + "       A.RESERVATIONTIMESTAMP,\r\n"
        + "       A.SALESEMPLOYEE1_ID,\r\n"
        + "       A.SALESEMPLOYEE2_ID,\r\n"
        + "       A.LASTPRINTED_DATE,\r\n"
        + "       A.LASTPRINTEDSYSTEMUSER_ID,\r\n"
        + "       A.FIXEDSTOCKROOM,\r\n"
        + "       A.EXPRESSORDER,\r\n"
        + "       A.AVAILABILITYTIMESTAMP,\r\n"
        + "       A.WEBSALESNOTE,\r\n"
        + "       A.MOVEDWEAREREMPLOYMENTLINK_ID,\r\n"
        + "       A.ORDERPRIORITY_ID,\r\n"
        + "       STM.SERVICETEAM_ID,\r\n"
        + "       A.WOREFERENCENUMBER_ID,\r\n"
        + "       A.SALESNOTEREADYFORINVOICING,\r\n"
        + "       A.EXTERNALPRINTTIMESTAMP,\r\n"
        + "       A.INTERNALPROCESSINGBU_ID,\r\n"
        + "       A.SUBTYPE,\r\n"
        + "       A.DEBTOR_ID,\r\n"
        + "       A.CONTACTPERSON_ID,\r\n"
        + "       A.COMMUNICATIONMETHOD_ID,\r\n"
        + "       A.OFFER,\r\n"
        + "       A.BLOCKED,\r\n"
        + "       A.BLOCKEDFORINVOICING,\r\n"
        + "       A.ALLOWPARTIALINVOICING,\r\n"
        + "       A.EXTERNALREMARK,\r\n"
        + "       A.DISCOUNTPERCENTAGE,\r\n"
        + "       A.RESPLAUNDRYEMPLOYEE_ID,\r\n"
        + "       A.SHIPMENTTYPE_ID,\r\n"
        + "       A.DELIVERYTERM_ID,\r\n"
        + "       A.APPROVALUSER_ID,\r\n"
        + "       A.APPROVALTIMESTAMP,\r\n"
        + "       A.OPPORTUNITY,\r\n"
        + "       A.CREATIONTIMESTAMP,\r\n"
        + "       A.THEORETICALWEIGHT,\r\n"
        + "       A.TRANSPORTCOSTS,\r\n"
        + "       A.ADDEDTOITEMPICKINGPOOL,\r\n"
        + "       A.ADDTOPICKINGPOOLUSER_ID,\r\n"
        + "       A.ADDTOPICKINGPOOLTIMESTAMP,\r\n"
        + "       A.DELFROMPICKINGPOOLUSER_ID,\r\n"
        + "       A.DELFROMPICKINGPOOLTIMESTAMP,\r\n"
        + "       A.APPROVEDBYCUSTOMER,\r\n"
        + "       A.EXECUTEDBY,\r\n"
        + "       A.STOCKROOMTRANSFERTIMESTAMP,\r\n"
        + "       A.INTERNALSHIPPINGDATE,\r\n"
        + "       A.SHIPTO,\r\n"
        + "       A.SHIPTOSTOCKROOM_ID,\r\n"
        + "       A.DELIVERYPOINT_LINK_ID,\n"
        + (hasAxapta ? selectForLineNumber + "," : "") + " \t\t  POH.PURCHASEORDERHEADER_ID,\r\n"
        + "       POHOP.SEQUENCENUMBER,\r\n"
        + "       POHOP.PRIORITYCODE,\n"
        + getCFsDescriptionSubSelect("poh.orderpriority_id", "orderpriority", "" +
            getSession().getCurrentLanguage().getID()) + "," + " \t\t\tPOHOP.PRIORITYCOLOR,\r\n"
        + "       POHOP.PURCHASECATEGORY,"
        + "       A.WEBORDERAPPROVALUSER, A.WEBORDERAPPROVALDATE "

        + " FROM WORKORDER A\r\n"
        + "  LEFT OUTER JOIN CUSTOMER\r\n"
        + "  LEFT OUTER JOIN SERVICETEAM STM\r\n"
        + "    ON CUSTOMER.SERVICETEAM_ID = STM.SERVICETEAM_ID ON\r\n"
        + " A.CUSTOMER_LINK_ID = CUSTOMER.CUSTOMER_ID\r\n"
        + "  LEFT JOIN PURCHASEORDERHEADER POH\r\n"
        + "    ON A.REFERENCENUMBER = TO_CHAR(POH.PURCHASEORDERNUMBER)\r\n"
        + "  LEFT JOIN ORDERPRIORITY POHOP\r\n"
        + "    ON POH.ORDERPRIORITY_ID = POHOP.ORDERPRIORITY_ID\r\n"
        + " WHERE WORKORDER_ID = ?\n";

    Connection conn = null;
    PreparedStatement stmt = null;
    try {
      conn = trans.getConnection();
      stmt = conn.prepareStatement(sql);
      // hasAxapta is passed on so the row mapping reads the same column layout the SQL above was
      // built with; if the two disagree, every column after the optional sub-select is read from
      // the wrong position.
      loadInfo(conn, stmt, obj, hasAxapta);
    } catch (SQLException ndfex) {
      // A no-data-found SQL error is either routed to the general handler or rethrown as
      // NoDataFoundException, depending on the caller's flag; every other SQL error always goes to
      // the general handler.
      if (ndfex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
        if (logNoDataFoundException) {
          ExceptionHandlerServer.handle(ndfex);
        } else {
          // Callers that pass false get a NoDataFoundException they can catch, as loadDetails does
          // for the wearer lookup, instead of a handled error.
          throw new NoDataFoundException("\n" + getResourceBundle().getString("msgDatabaseError") +
              " " + ndfex.getErrorCode() + ".", ndfex.getMessage());
        }
      } else {
        ExceptionHandlerServer.handle(ndfex);
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex);
    } finally {
      // Only the statement is closed here; the connection belongs to the transaction and stays
      // open for the caller's later work.
      DbUtils.close(stmt);
    }

  }

  /**
   * Full load for normal use: not for issue, no purchase order line filter (-1), not for sales.
   */
  @Override
  public void loadDetails(Transaction trans, WorkOrder po) throws ServerArchipelException {
    loadDetails(trans, po, false, -1);
  }

  @Override
  public void loadDetailsForIssue(Transaction trans, WorkOrder po) throws ServerArchipelException {
    loadDetails(trans, po, true, -1);
  }

  /**
   * Issue load restricted to one purchase order line; the purchase order id is passed as -1 and
   * linking as false.
   */
  @Override
  public void loadDetailsForIssue(Transaction trans, WorkOrder po, long purchaseOrderLineID)
      throws ServerArchipelException {
    loadDetails(trans, po, true, purchaseOrderLineID, false, -1, false, 0);
  }

  @Override
  public void loadDetailsForIssue(Transaction trans, WorkOrder po, boolean linked,
      long purchaseOrderLineID, long purchaseOrderID, int poReceiveOption)
      throws ServerArchipelException {
    // After the common detail load, the reference number is loaded again when present; loadDetails
    // has already loaded it once, so this call repeats that work.
    loadDetails(trans, po, true, purchaseOrderLineID, false, purchaseOrderID, linked,
        poReceiveOption);
    if (po.getWorkOrderReferenceNumber() != null) {
      pdWorkOrderReferenceNumber.loadInfo(trans, po.getWorkOrderReferenceNumber());
    }
  }

  @Override
  public void loadDetailsForSales(Transaction trans, WorkOrder po) throws ServerArchipelException {
    loadDetails(trans, po, false, -1, true, -1, false, 0);
  }

  private void loadDetails(Transaction trans, WorkOrder po, boolean forIssue,
      long purchaseOrderLineID) throws ServerArchipelException {
    loadDetails(trans, po, forIssue, purchaseOrderLineID, false, -1, false, 0);
  }

  /**
   * Shared loader. forIssue chooses between the issue and normal line queries and decides whether
   * the header is reloaded, the workstation is loaded, and the truck, driver and route data are
   * skipped. A value of -1 in the id parameters means no filter.
   */
  private void loadDetails(Transaction trans, WorkOrder po, boolean forIssue,
      long purchaseOrderLineID, boolean forSales, long purcahseOrderID, boolean linked,
      int poReceiveOption) throws ServerArchipelException {

    WorkOrder workorder = po;
    if (!forIssue) {
      workorder.setAllWorkOrderLines(pdWorkOrderLine.loadAll(trans, workorder.getID(), false, false,
          forSales));
    } else {
      // The issue path reloads the header through loadInfo before reading lines; the normal path
      // uses whatever the object already holds.
      loadInfo(trans, po);
      workorder.setAllWorkOrderLines(pdWorkOrderLine.loadAllForIssue(trans, workorder.getID(),
          purchaseOrderLineID, purcahseOrderID, linked, poReceiveOption));
    }
    // The department lookup further down also depends on this wearer employment, so both steps are
    // skipped together when it is null.
    if (workorder.getWearerEmployment() != null) {
      try {
        pdWearerEmployment.loadWithoutWearerInventories(trans, workorder.getWearerEmployment());
        pdWearer.load(trans, workorder.getWearerEmployment().getWearer());
      }
      // The wearer is not found using the wearer employment, so it is built from the wearer
      // employment link
      catch (NoDataFoundException e) {
        // Fallback when the wearer cannot be loaded through the employment: a minimal Wearer
        // holding only number, search name and full name is built from the employment link that
        // has the same id.
        WearerEmploymentLink wel = new WearerEmploymentLink(workorder.getWearerEmployment().getID());
        pdWearerEmploymentLink.load(trans, wel);
        Wearer w = new Wearer();
        w.setWearerNumber(wel.getWearerNumber());
        w.setSearchName(wel.getWearerSearchName());
        w.setFullName(wel.getWearerName());
        workorder.getWearerEmployment().setWearer(w);
      }
    }
    pdStatus.load(trans, workorder.getStatus());
    if (workorder.getRoute() != null) {
      pdRoute.loadInfo(trans, workorder.getRoute());
      pdDay.loadInfo(trans, workorder.getRoute().getDrivingDay());
    }

    if (workorder.getWearerEmployment() != null) {
      // The department comes from the wearer employment, and the customer branch below falls back
      // to it when the work order has no customer of its own.
      workorder.setDepartment(getDepartment(trans, workorder.getWearerEmployment().getID()));
    }
    if (workorder.getCustomer() != null) {
      // The customer reference is replaced by a freshly loaded minimal customer, so the null check
      // is repeated before its service team is used.
      workorder.setCustomer(pdCustomer.getCustomerMinimalInfoForWO(trans,
          workorder.getCustomer().getID()));
      if ((workorder.getCustomer() != null) && (workorder.getCustomer().getServiceTeam() != null)) {
        pdServiceTeam.loadInfo(trans, workorder.getCustomer().getServiceTeam());
      }
      // A service team given directly on the work order is loaded in addition to the customer's
      // own team, but only for a positive id.
      if ((workorder.getDTOServiceTeam() != null) && (workorder.getDTOServiceTeam().getID() > 0)) {
        pdServiceTeam.loadInfo(trans, new ServiceTeam(workorder.getDTOServiceTeam().getID()));
      }
    }
    else {
      // With no customer on the work order, the customer is taken from the wearer's department,
      // when one is known.
      if ((workorder.getDepartment() != null) && (workorder.getDepartment().getCustomer() != null)) {
        workorder.setCustomer(pdCustomer.getCustomerMinimalInfoForWO(trans, workorder
            .getDepartment().getCustomer().getID()));
      }
      if ((workorder.getCustomer() != null) && (workorder.getCustomer().getServiceTeam() != null)) {
        pdServiceTeam.loadInfo(trans, workorder.getCustomer().getServiceTeam());
      }
    }
    if (workorder.getDistributionPoint() != null) {
      pdDistributionPoint.load(trans, workorder.getDistributionPoint());
      pdDepartment.loadInfo(trans, workorder.getDistributionPoint().getDepartment());
    }

    // This credit work order load appears twice with the same guard, so it runs twice whenever a
    // credit work order exists.
    if (workorder.getCreditWorkOrder() != null) {
      load(trans, workorder.getCreditWorkOrder());
    }
    if (workorder.getCreditWorkOrder() != null) {
      load(trans, workorder.getCreditWorkOrder());
    }

    if (forIssue && workorder.getInProcessAtWorkStation() != null) {
      pdWorkstation.loadInfo(trans, workorder.getInProcessAtWorkStation());
    }

    // Truck, driver, route control, stop and route stop are loaded only outside the issue path.
    if (!forIssue) {
      if (workorder.getTruck() != null) {
        pdTruck.loadInfo(trans, workorder.getTruck());
      }
      if (workorder.getDriverEmployee() != null) {
        pdEmployee.loadInfo(trans, workorder.getDriverEmployee());
      }
      if (workorder.getRouteControl() != null) {
        pdRouteControl.loadInfo(trans, workorder.getRouteControl());
      }
      if (workorder.getStop() != null) {
        pdStop.loadInfo(trans, workorder.getStop());
      }
      if (workorder.getRouteStop() != null) {
        pdRouteStop.loadInfo(trans, workorder.getRouteStop());
      }
    }

    if (workorder.getProcessingStockRoom() != null) {
      pdStockRoom.load(trans, workorder.getProcessingStockRoom());
    }

    if (workorder.getSalesEmployee1() != null) {
      pdEmployee.loadInfo(trans, workorder.getSalesEmployee1());
    }
    if (workorder.getSalesEmployee2() != null) {
      pdEmployee.loadInfo(trans, workorder.getSalesEmployee2());
    }

    // A creation user id of zero or below means none is set, and no employee lookup is made.
    if (workorder.getCreationUserID() > 0) {
      workorder.setEmployee(getEmployeeNameNumber(trans, workorder.getCreationUserID(),
          workorder.getID()));
    }

    if ((workorder.getCustomer() != null) && (workorder.getCustomer().getCustomerRanking() != null)) {
      workorder.setRanking(workorder.getCustomer().getCustomerRanking().getRanking());
    }
    if (workorder.getOrderPriority() != null) {
      pdOrderPriority.load(trans, workorder.getOrderPriority());
    }
    // The business unit object takes precedence; its DTO form is used only when the object itself
    // is absent. The invoice business unit below follows the same rule.
    if (workorder.getBusinessUnit() != null) {
      pdBusinessUnit.loadInfo(trans, workorder.getBusinessUnit());
    } else if (workorder.getDTOBusinessUnit() != null) {
      pdBusinessUnit.loadInfo(trans, workorder.getDTOBusinessUnit().getBusinessUnit());
    }
    if (workorder.getInvoiceBusinessUnit() != null) {
      pdBusinessUnit.loadInfo(trans, workorder.getInvoiceBusinessUnit());
    } else if (workorder.getDTOInvoiceBusinessUnit() != null) {
      pdBusinessUnit.loadInfo(trans, workorder.getDTOInvoiceBusinessUnit().getBusinessUnit());
    }

    if (workorder.getPlantDepartment() != null) {
      pdPlantDepartment.loadInfo(trans, workorder.getPlantDepartment());
    }

    if (workorder.getWorkOrderReferenceNumber() != null) {
      pdWorkOrderReferenceNumber.loadInfo(trans, workorder.getWorkOrderReferenceNumber());
    }
    if (workorder.getInternalProcessingBU() != null) {
      pdBusinessUnit.loadInfo(trans, workorder.getInternalProcessingBU());
    }
    if (workorder.getDebtor() != null) {
      // As with the customer, the debtor is replaced by a freshly loaded minimal customer record.
      workorder.setDebtor(pdCustomer.getCustomerMinimalInfoForWO(trans,
          workorder.getDebtor().getID()));
    }
    if (workorder.getContactPerson() != null) {
      pdContactPerson.loadInfo(trans, workorder.getContactPerson());
    }
    if (workorder.getCommunicationMethod() != null) {
      pdCommunicationMethod.loadInfo(trans, workorder.getCommunicationMethod());
    }
    if (workorder.getRespLaundryEmployee() != null) {
      pdEmployee.loadInfo(trans, workorder.getRespLaundryEmployee());
    }
    if (workorder.getShipmentType() != null) {
      pdShipmentType.loadInfo(trans, workorder.getShipmentType());
    }
    if (workorder.getDeliveryTerms() != null) {
      pdDeliveryTerm.loadInfo(trans, workorder.getDeliveryTerms());
    }

    // Returns an id of zero or below when the system user has no employee; in that case the system
    // user employee stays unset. The approval and web user steps below follow the same rule.
    long empID = pdSysUserProfile.getEmployeeByID(trans, workorder.getSystemUserID());
    if (empID > 0) {
      workorder.setSystemUserEmployee(pdEmployee.getEmployeeNameNumberDate(trans, empID));
    }

    // approval user
    if (workorder.getApprovalUser() != null) {
      // Both the short name and the full name come from the same user id; the last argument picks
      // which one is returned.
      workorder.getApprovalUser().setName(
          pdSysUserProfile.getUserNameByID(trans, workorder.getApprovalUser().getID(), false));
      workorder.getApprovalUser().setFullName(
          pdSysUserProfile.getUserNameByID(trans, workorder.getApprovalUser().getID(), true));
      empID = pdSysUserProfile.getEmployeeByID(trans, workorder.getApprovalUser().getID());
      if (empID > 0) {
        workorder.setApprovalUserEmployee(pdEmployee.getEmployeeNameNumberDate(trans, empID));
      }
    }

    // web user
    if (workorder.getWebUserName() != null) {
      // A web user is first mapped to a system user and then to an employee; a missing link at
      // either step leaves the web user employee unset.
      long sysUserID = pdWebUser.getSystemUserByWebUser(trans, workorder.getWebUserName());
      if (sysUserID > 0) {
        empID = pdSysUserProfile.getEmployeeByID(trans, sysUserID);
        if (empID > 0) {
          workorder.setWebUserEmployee(pdEmployee.getEmployeeNameNumberDate(trans, empID));
        }
      }
    }

    if ((workorder.getCustomer() != null) && (workorder.getCustomer().getOrderingStockRoom() != null)) {
      pdStockRoom.loadInfo(trans, workorder.getCustomer().getOrderingStockRoom(), false);
    }
    if (workorder.getReasonCode() != null) {
      pdReasonCode.loadInfo(trans, workorder.getReasonCode(), false);
    }
  }

}
