package obvatia.dal.garment;
import obvatia.bl.customer.ContractService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDSysUserProfile;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCommunicationMethod;
import obvatia.dal.customer.IPDContactPerson;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDDay;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDWEBUser;
import obvatia.dal.delivery.IPDDeliveryTerm;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDShipmentType;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDTruck;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.plant.IPDServiceTeam;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Department;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.DbUtils;
import obvatia.exceptions.ExceptionHandlerServer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.CustomerRanking;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.PickList;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.session.AppServer;
import java.sql.SQLException;
import obvatia.bl.garment.DTOWorkOrderSalesNotesTable;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.DTOCodeDesc2;
import obvatia.util.ABSUtil;
import java.sql.Date;
import obvatia.bl.delivery.Truck;
import obvatia.bl.garment.OrderPriority;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.Employee;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.CommunicationMethod;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Currency;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.delivery.ShipmentType;
import obvatia.bl.garment.WorkOrderReferenceNumber;
import java.sql.Types;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.delivery.RouteStop;
import obvatia.dto.garment.DTOPurchaseOrderPriorityInfo;
import obvatia.exceptions.NoDataFoundException;
import obvatia.dto.DTONumber;
import java.sql.Timestamp;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.WarningException;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.math.BigDecimal;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.exceptions.ExhaustedResultSetException;
import java.util.List;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.bl.ServerMgr;
import obvatia.bl.garment.GarmentDispenser;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.WearerFunction;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.product.ProductGroup;
import java.sql.CallableStatement;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.garment.QuantityDTO;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.VCreatePickListRscWoas;
import obvatia.bl.garment.VCreatePickListRscWops;
import obvatia.bl.garment.WorkOrderSplit;
import obvatia.bl.garment.OOSAction;
import obvatia.util.SelectionCriteria.ConditionObject;
import obvatia.bl.garment.PurchaseOrderHeader;
import obvatia.dto.delivery.DTOReasonCode;
import obvatia.dto.delivery.DTORoute;
import obvatia.dto.garment.DTOWearer;
import obvatia.dto.garment.DTOWearerEmployment;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.applicationaccess.ProcessSaperionPDFArchiving;
import obvatia.bl.garment.VCreatePickList;
import obvatia.bl.HelperService;
import obvatia.bl.garment.StockRoomServicingBU;
import obvatia.dto.garment.DTOWorkOrderDelivery;
import obvatia.util.ExceptionHandler;
import obvatia.util.ABSResourceBundle;
import obvatia.dto.ra.WearerDTO;
import obvatia.dto.ra.WorkOrderDTO;
import obvatia.dto.ra.WorkOrderLineDTO;

@Repository
public final class PDWorkOrder extends PersistenceDelegate<WorkOrder> implements IPDWorkOrder {

    private ContractService contractService;

    private DeliveryService deliveryService;

    private IPDWorkOrderLine pdWorkOrderLine;

    private IPDWearerEmploymentLink pdWearerEmploymentLink;

    private IPDWearerEmployment pdWearerEmployment;

    private IPDWearer pdWearer;

    private IPDStatus pdStatus;

    private IPDRoute pdRoute;

    private IPDCustomer pdCustomer;

    private IPDNonUniqueItem pdNonUniqueItem;

    private IPDUniqueItemFlag pdUniqueItemFlag;

    private IPDDistributionPoint pdDistributionPoint;

    private IPDNonBusinessDay pdNonBusinessDay;

    private IPDDepartment pdDepartment;

    private IPDWorkstation pdWorkstation;

    private IPDDay pdDay;

    private IPDTruck pdTruck;

    private IPDEmployee pdEmployee;

    private IPDRouteControl pdRouteControl;

    private IPDStop pdStop;

    private IPDServiceTeam pdServiceTeam;

    private IPDRouteStop pdRouteStop;

    private IPDStockQuantity pdStockQuantity;

    private IPDStockRoom pdStockRoom;

    private IPDStockRoomServicingBU pdStockRoomServicingBU;

    private IPDInvoiceHeader pdInvoiceHeader;

    private IPDBusinessUnit pdBusinessUnit;

    private IPDPlant pdPlant;

    private IPDOrderPriority pdOrderPriority;

    private IPDPlantDepartment pdPlantDepartment;

    private IPDWorkOrderReferenceNumber pdWorkOrderReferenceNumber;

    private IPDContactPerson pdContactPerson;

    private IPDCommunicationMethod pdCommunicationMethod;

    private IPDShipmentType pdShipmentType;

    private IPDDeliveryTerm pdDeliveryTerm;

    private IPDSysUserProfile pdSysUserProfile;

    private IPDWEBUser pdWebUser;

    private IPDSizeDefinition pdSizeDefinition;

    private IPDReasonCode pdReasonCode;

    private IPDWEBUser pdWEBUser;

    private IPDAddress pdAddress;

    private final String selectForLineNumber;

    /**
     * The split row has five columns, which matches getParams(5).
     */
    private static final String INSERT_WORKORDERSPLIT = "insert into WORKORDERSPLIT( WORKORDERSPLIT_ID,PARENTWORKORDER_ID,  CHILDWORKORDER_ID, SYSTEMUSER_ID,TIMESTAMP ) values ("
            + getParams(5) + ") ";
    private static final String UPDATE_WORKORDERSPLIT = "update WORKORDERSPLIT set  PARENTWORKORDER_ID=?, CHILDWORKORDER_ID=?,  SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDERSPLIT_ID = ? ";
    private static final String REMOVE_WORKORDERSPLIT = "delete from WORKORDERSPLIT where WORKORDERSPLIT_ID=?";

    /**
     * Sets up the SQL statements and the additional column mapping for work orders.
     * 
     * @throws obvatia.exceptions.ServerArchipelException
     */
    public PDWorkOrder() throws ServerArchipelException, Exception {
        // This is computed before the other statements because it comes from a helper and is
        // stored in a final field that only the constructor can set.
        selectForLineNumber = getSelectForLineNumberStatement();
        // The column list has 110 entries and getParams(110) produces exactly that many
        // placeholders. A column added here needs a matching increase of the count, and the values
        // must be bound in this same order.
        CREATE = "insert into WORKORDER (WORKORDER_ID, WORKORDERNUMBER, WEAREREMPLOYMENT_LINK_ID, STATUS_ID,BUSINESSUNIT_ID,ROUTE_ID,REQUESTDATE,ENTRYDATE,NEEDEDDATE,EXPECTEDCOMPLETEDATE, COMPLETIONDATE,REFERENCENUMBER,REMARK,CUSTOMEROWNED,BILLTOCUSTOMERRELATED, DELIVERFROM,ALLOWPHASEDELIVERY,LABELSPRINTED,EMBLEMPICKLISTPRINTED,PICKLISTPRINTED, CUSTOMER_LINK_ID,SYSTEMUSER_ID,TIMESTAMP,ORDERED,ORIGIN,PICKDATE,PICKUSER_ID,AVAILABILITY,CREDITWORKORDER_ID,INVOICEHEADER_ID,DIRECTINVOICE, INVOICEBUSINESSUNIT_ID, DISTRIBUTIONPOINT_LINK_ID,AXAPTAVKONR, EXPORTED, EXPORTDATE, SLADELIVERYDATE, REASONCODE_ID, STARTRENTFROM, STARTRENTDATE, PLANTDEPARTMENT_ID, CREATIONUSER_ID, WEBUSER, REPLACEMENT, WORKORDERPRINTED, ACTIVATEREPLACEMENTFLAG, SALESPRICEDEFINED, INPROCESSATWORKSTATION_ID, INPROCESSSTARTED, CREATIONTIMESTAMP, DIALOG_ID, PROCESSINGSTOCKROOM_ID, WORKORDERPICKED, DRIVERSALES, TRUCK_ID, DRIVEREMPLOYEE_ID, ROUTECONTROL_ID, STOP_ID, ROUTESTOP_ID, EXPECTEDMOUNTINGDATE, MOUNTINGDATE, CONFIRMATIONDATE, MOUNTINGORDER_ID, MOUNTINGORDERSALES, STOPNUMBER, RESERVATIONTIMESTAMP, SALESEMPLOYEE1_ID, SALESEMPLOYEE2_ID, LASTPRINTED_DATE, LASTPRINTEDSYSTEMUSER_ID, FIXEDSTOCKROOM, EXPRESSORDER, AVAILABILITYTIMESTAMP , WEBSALESNOTE, MOVEDWEAREREMPLOYMENTLINK_ID, ORDERPRIORITY_ID, WOREFERENCENUMBER_ID, SALESNOTEREADYFORINVOICING, EXTERNALPRINTTIMESTAMP, INTERNALPROCESSINGBU_ID, SUBTYPE ,DEBTOR_ID, CONTACTPERSON_ID, COMMUNICATIONMETHOD_ID, OFFER, BLOCKED, BLOCKEDFORINVOICING, ALLOWPARTIALINVOICING, EXTERNALREMARK, DISCOUNTPERCENTAGE, RESPLAUNDRYEMPLOYEE_ID, SHIPMENTTYPE_ID, DELIVERYTERM_ID,  APPROVALUSER_ID, APPROVALTIMESTAMP, OPPORTUNITY, THEORETICALWEIGHT, TRANSPORTCOSTS, ADDEDTOITEMPICKINGPOOL, ADDTOPICKINGPOOLUSER_ID, ADDTOPICKINGPOOLTIMESTAMP, DELFROMPICKINGPOOLUSER_ID, DELFROMPICKINGPOOLTIMESTAMP, APPROVEDBYCUSTOMER, EXECUTEDBY, STOCKROOMTRANSFERTIMESTAMP, INTERNALSHIPPINGDATE, SHIPTO, SHIPTOSTOCKROOM_ID, DELIVERYPOINT_LINK_ID ) values ("
                + getParams(110) + ")";
        // The parameter order of STORE follows CREATE without WORKORDER_ID, which moves to the
        // last placeholder in the where clause. CREATIONTIMESTAMP and DIALOG_ID are written only
        // on insert and do not appear here.
        STORE = "update WORKORDER set WORKORDERNUMBER=?, WEAREREMPLOYMENT_LINK_ID=?, STATUS_ID=?,BUSINESSUNIT_ID=?,ROUTE_ID=?,REQUESTDATE=?,ENTRYDATE=?,NEEDEDDATE=?,EXPECTEDCOMPLETEDATE=?, COMPLETIONDATE=?,REFERENCENUMBER=?,REMARK=?,CUSTOMEROWNED=?,BILLTOCUSTOMERRELATED=?, DELIVERFROM=?,ALLOWPHASEDELIVERY=?,LABELSPRINTED=?,EMBLEMPICKLISTPRINTED=?, PICKLISTPRINTED=?,CUSTOMER_LINK_ID=?,SYSTEMUSER_ID=?,TIMESTAMP=?,ORDERED=?, ORIGIN=?,PICKDATE=?,PICKUSER_ID=?,AVAILABILITY= ?,CREDITWORKORDER_ID=?,INVOICEHEADER_ID=?,DIRECTINVOICE=?,INVOICEBUSINESSUNIT_ID = ?,DISTRIBUTIONPOINT_LINK_ID = ?, AXAPTAVKONR = ?, EXPORTED = ?, EXPORTDATE = ?, SLADELIVERYDATE = ?, REASONCODE_ID = ?, STARTRENTFROM = ?, STARTRENTDATE = ?, PLANTDEPARTMENT_ID = ?, CREATIONUSER_ID = ?, WEBUSER = ?, REPLACEMENT = ?, WORKORDERPRINTED = ?, ACTIVATEREPLACEMENTFLAG = ?, SALESPRICEDEFINED = ?, INPROCESSATWORKSTATION_ID = ?, INPROCESSSTARTED = ?, PROCESSINGSTOCKROOM_ID = ?, WORKORDERPICKED = ?, DRIVERSALES = ?, TRUCK_ID = ?, DRIVEREMPLOYEE_ID = ?, ROUTECONTROL_ID = ?, STOP_ID = ?, ROUTESTOP_ID = ?, EXPECTEDMOUNTINGDATE = ?, MOUNTINGDATE = ?, CONFIRMATIONDATE = ?, MOUNTINGORDER_ID = ?, MOUNTINGORDERSALES = ?, STOPNUMBER = ?, RESERVATIONTIMESTAMP = ?, SALESEMPLOYEE1_ID = ?, SALESEMPLOYEE2_ID = ?, LASTPRINTED_DATE = ?, LASTPRINTEDSYSTEMUSER_ID = ?, FIXEDSTOCKROOM = ?, EXPRESSORDER = ?, AVAILABILITYTIMESTAMP = ?, WEBSALESNOTE = ? , MOVEDWEAREREMPLOYMENTLINK_ID = ? , ORDERPRIORITY_ID = ?, WOREFERENCENUMBER_ID = ?, SALESNOTEREADYFORINVOICING = ? , EXTERNALPRINTTIMESTAMP = ?, INTERNALPROCESSINGBU_ID = ?, SUBTYPE = ? , DEBTOR_ID = ?, CONTACTPERSON_ID = ?, COMMUNICATIONMETHOD_ID = ?, OFFER = ?, BLOCKED = ?, BLOCKEDFORINVOICING = ?, ALLOWPARTIALINVOICING = ?, EXTERNALREMARK = ?, DISCOUNTPERCENTAGE = ?,  RESPLAUNDRYEMPLOYEE_ID = ?, SHIPMENTTYPE_ID = ?, DELIVERYTERM_ID = ? , APPROVALUSER_ID = ?, APPROVALTIMESTAMP = ?, OPPORTUNITY = ? , THEORETICALWEIGHT = ?, TRANSPORTCOSTS = ?, ADDEDTOITEMPICKINGPOOL = ?,  ADDTOPICKINGPOOLUSER_ID = ?, ADDTOPICKINGPOOLTIMESTAMP = ?, DELFROMPICKINGPOOLUSER_ID = ?, DELFROMPICKINGPOOLTIMESTAMP = ?, APPROVEDBYCUSTOMER = ?,  EXECUTEDBY = ?, STOCKROOMTRANSFERTIMESTAMP = ?,  INTERNALSHIPPINGDATE = ?, SHIPTO = ?, SHIPTOSTOCKROOM_ID = ?, DELIVERYPOINT_LINK_ID = ? where WORKORDER_ID = ? ";
        REMOVE = "delete from WORKORDER where WORKORDER_ID = ? ";
        // The for update clause holds a row lock on the work order until the transaction ends, so
        // the returned user and timestamp stay current while the store runs.
        LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WORKORDER where WORKORDER_ID = ? for update ";
        TABLENAME = "WORKORDER";
        TABLENAME_ID = "WORKORDER_ID";

        // Each row maps one extra value read by the select statement to the columns that depend on
        // it. The first number is the index of that value in the select, the following numbers are
        // the indexes of the columns it changes, and the last string names the source column. A
        // row such as { 9, 10, 64, 65, 115, 66, "wel.weareremployment_link_id" } therefore affects
        // five columns at once, so adding or reordering select columns shifts every index here.
        additionalColumnsByRowNum = new Object[][] {
                /*
                 * first parameter: index of the additional value in the SELECT statement second parameter and
                 * following: indexes of modified columns
                 */
                { 1, "A.status_id" }, { 4, 6, 5, "r.route_id" }, { 6, "r.drivingday_id" },
                { 15, 7, 8, 33, "customer.customer_id" },
                { 33, "stm.serviceteam_id" }, { 32, 9, 10, "dpoint.distributionpoint_id" },
                { 9, 10, "dept2.department_id" },
                { 9, 10, 64, 65, 115, 66, "wel.weareremployment_link_id" },
                { 9, 10, "dp1.distributionpoint_id" }, { 9, 10, "dept1.department_id" },
                { 26, "a.businessunit_id" }, { 31, "bu2.businessunit_id" }, { 35, 36, "a.reasoncode_id" },
                { 39, 40, "a.plantdepartment_id" }, { 50, 51, "bu3.businessunit_id" }, { 51, "pl.plant_id" },
                { 55, 56, 57, "A.MOVEDWEAREREMPLOYMENTLINK_ID" },
                { 58, 59, 60, 61, 62, "A.ORDERPRIORITY_ID" },
                { 64, 65, 115, 66, "C.wearer_id" }, { 64, 65, "C.DATEINACTIVE" }, { 71, 72, "A.DRIVEREMPLOYEE_ID" },
                { 73, 74, "A.TRUCK_ID" }, { 78, 79, "A.woreferencenumber_id" },
                { 80, "a.internalprocessingbu_id" }, { 82, 83, "A.DEBTOR_ID" },
                { 84, 85, "A.DELIVERYTERM_ID" }, { 86, 87, "A.SHIPMENTTYPE_ID" },
                { 88, 89, "A.CONTACTPERSON_ID" }, { 92, 93, "A.COMMUNICATIONMETHOD_ID" },
                { 109, 110, 111, 112, 113, "poh.purchaseorderheader_id" } };

    }

    /**
     * Called after the work order row is inserted, so the generated ID is available here for the
     * lines and the executed-by update.
     */
    @Override
    protected void actionsAfterCreatePO(Transaction trans, WorkOrder obj) throws ServerArchipelException {
        WorkOrder wo = obj;

        // -999 marks a work order number that still has to be assigned
        if (wo.getWorkOrderNumber() == -999L) {
            // The number must be assigned before the lines are stored, so that anything derived
            // from the order sees the real number rather than the marker.
            updateWorkOrderNumber(trans, wo);
        }

        // Only the first line gets its back reference set or its ID refreshed. The remaining lines
        // are left as they are before storeAll, which also receives the order ID directly.
        if (wo.getAllWorkOrderLines() != null && wo.getAllWorkOrderLines().size() > 0) {
            if (wo.getAllWorkOrderLines().get(0).getWorkOrder() == null) {
                wo.getAllWorkOrderLines().get(0).setWorkOrder(wo);
            } else {
                wo.getAllWorkOrderLines().get(0).getWorkOrder().setID(wo.getID());
            }
        }
        // This runs even when the list of lines is null or empty, so what storeAll does with those
        // cases decides the outcome.
        pdWorkOrderLine.storeAll(trans, wo.getID(), wo.getAllWorkOrderLines());

        // This runs after the lines are stored, so the executed-by value can draw on the lines of
        // this transaction.
        updateWorkOrderExecutedBy(trans, wo.getID());
    }

    /**
     * Same follow-up as after create, minus the number assignment and the line back reference.
     */
    @Override
    protected void actionsAfterStorePO(Transaction trans, WorkOrder obj) throws ServerArchipelException {
        WorkOrder wo = obj;
        pdWorkOrderLine.storeAll(trans, wo.getID(), wo.getAllWorkOrderLines());
        updateWorkOrderExecutedBy(trans, wo.getID());
    }

    /**
     * Builds SQL fragments for a boolean condition on the status code. The result is null when sc
     * is null or when no condition exists for condStatus. Otherwise it is a two-element list:
     * index 0 holds the OR fragment and index 1 holds the AND fragment, and exactly one of them is
     * non-empty. A true value gives " (s.code = 'X')", and false gives "( s.code <> 'X')".
     */
    private ArrayList getStatusStrFromCondition(SelectionCriteria sc, String condStatus, String statusCode,
            boolean bremoveCond) {
        if (sc == null) {
            return null;
        }
        SelectionCriteria.ConditionObject co = sc.getConditionForField(condStatus);
        ArrayList a = null;
        if (co != null) {
            a = new ArrayList();
            String strAND = "";
            String strOR = "";
            // The condition value must be a Boolean, because any other type fails this cast.
            if (((Boolean) co.value).booleanValue()) {
                // statusCode is placed into the SQL text directly, not bound as a parameter.
                strOR = " (s.code = '" + statusCode + "')";
            } else {
                strAND = "( s.code <> '" + statusCode + "')";
            }
            a.add(strOR);
            a.add(strAND);
            // The condition is removed so that the generic criteria handling does not apply it a
            // second time as a plain column filter.
            if (bremoveCond) {
                sc.removeCondition(co);
            }
        }
        return a;
    }
    

    @Override
    public ArrayList getCollectionForLeanliftExport(Transaction trans, long[] poWO) {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        WearerEmployment we = null;
        Wearer w = null;
        String sqlStatement = "";
        StringBuffer ids = new StringBuffer("");
        for (int i = 0; i < poWO.length; i++)
            ids.append(String.valueOf(poWO[i]) + ", ");
        // The trailing -1 absorbs the last ", " and keeps the IN list valid when poWO is empty, in
        // which case the query matches no work order unless one has id -1. For poWO = {5, 7} the
        // list reads "5, 7, -1".
        ids.append("-1"); //Last dummy id
        try {
            // The first branch covers work orders linked to a wearer employment. The second covers
            // those with no link (null or 0), reached through their own distribution point, and
            // reports wearer number 0 and an empty remark. Both branches must keep the same 11
            // columns in the same order.
            sqlStatement =
                "select coalesce(c.legacycustomernumber, to_char(c.customernumber)), \n          " +
                "      coalesce(dep.legacydepartmentcode, to_char(dep.departmentnumber)),\n          " +
                "      w.wearernumber, wo.workordernumber,\n          " +
                "      coalesce(p.legacyproductcode, p.code), \n           " +
                "     pd.description, \n           " +
                "     coalesce(s.legacysizecode, s.code),\n          " +
                "      (case when q.newgarment = 'Y' then 'N' else 'G' end), sum(wolr.quantity), \n                  " +
                "coalesce((select min(rpad(srl.rowcode, 12, ' ') || rpad(srl.locationcode, 12, ' '))\n            " +
                "              from workorderline wolx, workorderlinereservation wolrx, stockquantity sq, stockroomlocation srl\n            " +
                "              where wolx.workorderline_id = wolrx.workorderline_id and\n            " +
                "                    wolrx.stockreservationpergrade_id = sq.stockreservationpergrade_id and\n            " +
                "                    sq.stockroomlocation_id = srl.stockroomlocation_id and\n            " +
                "                    wolx.workorder_id = wo.workorder_id\n            " +
                "              group by wolx.workorder_id), rpad(' ', 24)),w.remark " +
                "  from workorder wo, weareremployment we, wearer w, customer c, distributionpoint dip, department dep,\n         " +
                " workorderline wol, workorderlinereservation wolr, stockreservationpergrade srpg, \n                 " +
                " qualitygrade q, product p left outer join product_desc pd on p.product_id = pd.product_id and pd.language_id = ?, sizedefinition s\n          " +
                "where wo.weareremployment_link_id = we.weareremployment_id and\n        " +
                "      we.wearer_id = w.wearer_id and\n     " +
                "       w.customer_id = c.customer_id and\n  " +
                "      we.distributionpoint_id = dip.distributionpoint_id and\n     " +
                "   dip.department_id = dep.department_id and\n      " +
                "  wo.workorder_id = wol.workorder_id and\n      " +
                "  wol.workorderline_id = wolr.workorderline_id and\n            " +
                "wolr.stockreservationpergrade_id = srpg.stockreservationpergrade_id and\n            " +
                "srpg.qualitygrade_id = q.qualitygrade_id and\n            " +
                "wol.product_link_id = p.product_id and\n            " +
                "wol.sizedefinition_link_id = s.sizedefinition_id and\n            " +
                "p.recordpassivestock = 'Y' and\n            " +
                "p.active = 'Y' and\n            " +
                "p.volumeunits > 0 and\n            " +
                "wol.quantityordered - wol.quantitycancelled - wol.quantityfilled > 0 " +
                "AND wo.WorkOrder_ID IN (" + ids.toString() + ")\n " +
                "group by wo.workorder_id, \n" +
                "        c.legacycustomernumber, c.customernumber,\n" +
                "        dep.legacydepartmentcode, dep.departmentnumber, \n" +
                "        w.wearernumber, wo.workordernumber,\n" +
                "        p.legacyproductcode, p.code, s.legacysizecode, s.code, p.product_id, pd.description, q.newgarment, w.remark\n" +

                "union all\n" +

                "select coalesce(c.legacycustomernumber, to_char(c.customernumber)), \n" +
                "       coalesce(dep.legacydepartmentcode, to_char(dep.departmentnumber)), \n" +
                "       0, wo.workordernumber, \n" +
                "       coalesce(p.legacyproductcode, p.code), \n" +
                "       pd.description, \n" +
                "       coalesce(s.legacysizecode, s.code),\n" +
                "       (case when q.newgarment = 'Y' then 'N' else 'G' end), sum(wolr.quantity), \n" +
                "       coalesce((select min(rpad(srl.rowcode, 12, ' ') || rpad(srl.locationcode, 12, ' '))\n" +
                "         from workorderline wolx, workorderlinereservation wolrx, stockquantity sq, stockroomlocation srl\n" +
                "         where wolx.workorderline_id = wolrx.workorderline_id and\n" +
                "               wolrx.stockreservationpergrade_id = sq.stockreservationpergrade_id and\n" +
                "               sq.stockroomlocation_id = srl.stockroomlocation_id and\n" +
                "               wolx.workorder_id = wo.workorder_id\n" +
                "         group by wolx.workorder_id), rpad(' ', 24)),'' \n" +
                " from workorder wo, distributionpoint dip, department dep, customer c,\n" +
                "       workorderline wol, workorderlinereservation wolr, stockreservationpergrade srpg, \n" +
                "       qualitygrade q,  product p left outer join product_desc pd on p.product_id = pd.product_id and pd.language_id = ?, sizedefinition s\n" +
                "where nvl(wo.weareremployment_link_id, 0) = 0 and\n" +
                "      wo.distributionpoint_link_id = dip.distributionpoint_id and\n" +
                "      dip.department_id = dep.department_id and\n" +
                "      dep.customer_id = c.customer_id and\n" +
                "      wo.workorder_id = wol.workorder_id and\n" +
                "      wol.workorderline_id = wolr.workorderline_id and\n" +
                "      wolr.stockreservationpergrade_id = srpg.stockreservationpergrade_id and\n" +
                "      srpg.qualitygrade_id = q.qualitygrade_id and\n" +
                "      wol.product_link_id = p.product_id and\n" +
                "      wol.sizedefinition_link_id = s.sizedefinition_id and\n" +
                "      p.recordpassivestock = 'Y' and\n" +
                "      p.active = 'Y' and\n" +
                "      p.volumeunits > 0 and\n" +
                "      wol.quantityordered - wol.quantitycancelled - wol.quantityfilled > 0  " +
                "AND wo.WorkOrder_ID IN (" + ids.toString() + ")\n " +
                "group by wo.workorder_id, \n" +
                "        c.legacycustomernumber, c.customernumber,\n" +
                "        dep.legacydepartmentcode, dep.departmentnumber, \n" +
                "        wo.workordernumber,\n" +
                "        p.legacyproductcode, p.code, s.legacysizecode, s.code, p.product_id, pd.description, q.newgarment\n" +

                "order by 1, 2, 3, 4, 5, 7\n" +
                "        \n" +
                "        ";
            // The ids are concatenated into the SQL text rather than bound, so each distinct id
            // set yields a different statement text.
            stmt = con.prepareStatement(sqlStatement);

            // The language id is bound twice because each union branch has its own product_desc
            // join with a placeholder. Adding a placeholder before these shifts both indexes.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            stmt.setLong(2, getSession().getCurrentLanguage().getID());
            // Rows come sorted by customer, department, wearer number, work order number, product
            // and size code.
            rs = stmt.executeQuery();
            while (rs.next()) {
                // Column meanings are carried over into WorkOrder fields as they are. Product code
                // goes to line number, description to remark, size to web user name, summed
                // quantity to deliverFrom, and location to the customer legal name. Any consumer
                // of this list depends on that mapping.
                WorkOrder wo = new WorkOrder();
                wo.setCustomer(new Customer());
                wo.getCustomer().setLegacyCustomerNumber(rs.getString(1));
                wo.setDepartment(new Department());
                wo.getDepartment().setLegacyDepartmentCode(rs.getString(2));
                // Wearer number 0 here marks a row from the unlinked branch.
                we = new WearerEmployment(rs.getLong(3));
                wo.setWorkOrderNumber(rs.getLong(4));
                wo.setLineNumber(rs.getString(5));
                wo.setRemark(rs.getString(6));
                wo.setWebUserName(rs.getString(7));
                // Column 8 is always 'N' or 'G' from the CASE expression, so it is never null. 'N'
                // comes from a new-garment quality grade, which makes replacement true.
                wo.setReplacement(rs.getString(8).equals("N"));
                wo.setDeliverFrom(rs.getLong(9));
                wo.getCustomer().setLegalName(rs.getString(10));
                w = new Wearer();
                w.setRemark(rs.getString(11));
                we.setWearer(w);
                wo.setWearerEmployment(we);
                al.add(wo);
            }
        } catch (Exception e) {
            // Failures are only logged. The caller gets whatever rows were read before the error,
            // or an empty list, and cannot tell this from a genuine short result.
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        } finally {
            try {
                // Closes the result set and statement, while the connection stays owned by the
                // transaction. A close failure is only logged.
                DbUtils.close(rs, stmt);
            } catch (Exception exx) {
                ExceptionHandlerServer.handleWithLogOnly(exx, "");
            }
        }
        return al;
    }

    private String getStatusSelectSQL(ArrayList statusArrays, int relOperator) {
        // joins the non-empty condition of each status array: operator 10 takes index 0 joined by OR,
        // any other operator takes index 1 joined by AND
        String sqlConditionStatuses = "";
        ArrayList statusArray = null;
        int idx = relOperator == 10 ? 0 : 1;
        String relOpStr = (relOperator == 10) ? " OR " : " AND ";

        // Null entries in the list are skipped. When every selected condition is empty, the result
        // is "", so a caller must not append it after a bare WHERE or AND.
        Iterator it = statusArrays.iterator();

        while (it.hasNext()) {

            statusArray = (ArrayList) it.next();

            if ((statusArray != null) && !statusArray.get(idx).equals("")) {
                if (!sqlConditionStatuses.equals("")) {
                    // The operator goes only between two non-empty conditions, never at the start
                    // or end. The conditions are not wrapped in parentheses here.
                    sqlConditionStatuses = sqlConditionStatuses.concat(relOpStr);
                }
                sqlConditionStatuses = sqlConditionStatuses.concat((String) statusArray.get(idx));
            }
        }
        return sqlConditionStatuses;
    }

	// Loads the mounting work orders for the status control, with their customer, delivery point,
	// stock room and pick list details.
	@Override
	public ArrayList getMountingOrdersForStatusControl (Transaction trans, SelectionCriteria sc) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		ArrayList al = null;

		try
		{
			byte retrieveDataOption = 0;

			// check first out the sc AND return the value of this new field, if found
			if (sc != null)
			{
				// The option is read and removed before getSQLWhere runs, since it is not a column
				// and must not reach the generated where clause.
				SelectionCriteria.ConditionObject co = sc.getConditionForField ("retrieveDataOption");

				if (co != null)
				{
					// The condition value must be a Byte, otherwise the cast throws.
					retrieveDataOption = (Byte) co.value;
					sc.removeCondition (co); // remove this condition from the sc so it does not end up in the where clause
				}
			}

			Language lang = getSession().getCurrentLanguage();
			BusinessUnit bu = getSession().getCurrentBusinessUnit();

            if (logger.isDebugEnabled())
            {
                logger.debug ("getMountingOrdersForStatusControl: buID=" + bu.getID() + ", sc=" + sc);
            }

			// get fields specific for this query
			String sqlStatement  = "SELECT ";
				   sqlStatement += "a.workorder_id, a.workordernumber, a.neededdate, a.expectedcompletedate, a.referencenumber, a.availability, a.origin \n";
				   sqlStatement += "       , a.workorderprinted, a.deliverfrom \n";
				   sqlStatement += "       , a.expectedmountingdate, a.mountingdate, a.confirmationdate, a.completiondate, a.creationuser_id, a.systemuser_id, a.timestamp \n";
				   sqlStatement += "       , a.reasoncode_id, rc.code \n";
				   sqlStatement += "       , (SELECT rcdesc.description FROM reasoncode_desc rcdesc WHERE rcdesc.reasoncode_id = rc.reasoncode_id AND rcdesc.language_id = ?) \n";
				   sqlStatement += "       , a.customer_link_id, customer.customernumber, customer.name \n";
				   sqlStatement += "       , customer.serviceteam_id, stm.code, stm.description \n";
				   sqlStatement += "       , a.distributionpoint_link_id, p.distributionpointnumber, p.description \n";
				   sqlStatement += "       , p.department_id, dept2.departmentnumber, dept2.description \n";
				   sqlStatement += "       , a.status_id, s.statustype, s.code \n";
				   sqlStatement += "       , (SELECT stdesc.description FROM status_desc stdesc WHERE stdesc.status_id = s.status_id AND stdesc.language_id = ?) \n";
				   sqlStatement += "       , a.route_id, r.routenumber, r.description \n";
				   sqlStatement += "       , r.drivingday_id, (SELECT ddesc.description FROM day_desc ddesc WHERE ddesc.day_id = r.drivingday_id AND ddesc.language_id = ?) \n";
				   sqlStatement += "       , a.plantdepartment_id, pld.code, pld.description \n";
				   sqlStatement += "       , (SELECT MIN(wol.workorderline_id) FROM workorderline wol WHERE wol.workorder_id = a.workorder_id AND wol.purchaseorderline_id IS NOT NULL) \n";
				   sqlStatement += "       , a.billtocustomerrelated, a.customerowned, a.allowphasedelivery ";
                   sqlStatement += "       , A.STOPNUMBER, A.PROCESSINGSTOCKROOM_ID, sr.code, sr.name, bu2.businessunit_id, bu2.code, pl.plant_id, pl.code, cr.ranking";
                   sqlStatement += "       , A.WORKORDERPICKED, A.OPPORTUNITY ";
                   sqlStatement += "       , address1.address_id, address1.street, address1.street2, address1.zipcode, address1.city ";

			// from statement and join of the tables
			sqlStatement += "FROM WORKORDER a \n";
			sqlStatement += "     LEFT OUTER JOIN route r ON a.route_id = r.route_id \n";
			// The customer ranking join is nested inside the customer join so a missing ranking
			// does not drop the customer, and a missing customer does not drop the work order.
			sqlStatement += "     LEFT OUTER JOIN ( customer " +
                            "    \t\t\t\t\t\t\t\t\t\t LEFT OUTER JOIN customerranking cr on customer.customerranking_id = cr.customerranking_id   "+
                            "\t\t\t\t\t\t\t\t\t\t) ON A.customer_link_id = customer.customer_id \n";
			sqlStatement += "     LEFT OUTER JOIN serviceteam stm ON customer.serviceteam_id = stm.serviceteam_id \n";
			sqlStatement += "     LEFT OUTER JOIN distributionpoint p ON a.distributionpoint_link_id = p.distributionpoint_id \n";
			sqlStatement += "     LEFT OUTER JOIN department dept2 ON dept2.department_id = p.department_id \n";
			sqlStatement += "     LEFT OUTER JOIN plantdepartment pld ON a.plantdepartment_id = pld.plantdepartment_id \n";
            // Inner joins inside the outer join: a stock room appears only if its managing
            // business unit and plant both exist, otherwise all six stock room columns are null.
            sqlStatement += "     LEFT OUTER JOIN (stockroom sr join (businessunit bu2 join plant pl on bu2.plant_id = pl.plant_id ) on sr.managedbybu_id = bu2.businessunit_id) ON a.processingstockroom_id = sr.stockroom_id \n";

            // delivery address of work orders with origin 10 or 11
            sqlStatement += "  left outer join (select wo1.workorder_id,\n" +
                            "                          a1.address_id,\n" +
                            "                          a1.street,\n" +
                            "                          a1.street2,\n" +
                            "                          a1.zipcode,\n" +
                            "                          a1.city\n" +
                            "                     from address                a1,\n" +
                            "                          distributionpoint      dip1,\n" +
                            "                          distributionpoint_link dipl1,\n" +
                            "                          deliverypoint          dp1,\n" +
                            "                          workorder              wo1\n" +
                            "                    where wo1.distributionpoint_link_id =\n" +
                            "                          dipl1.distributionpoint_link_id\n" +
                            "                      and dipl1.distributionpoint_id =\n" +
                            "                          dip1.distributionpoint_id\n" +
                            "                      and dip1.deliverypoint_id = dp1.deliverypoint_id\n" +
                            "                      and dp1.deliveryaddress_id = a1.address_id\n" +
                            "                      and wo1.origin in (10, 11)\n" +
                            "                      ) address1 on address1.workorder_id = A.workorder_id\n" ;

			// put also the status, reason code and business unit tables
			sqlStatement += "     , STATUS s, REASONCODE rc, businessunit bu \n";
			sqlStatement += "WHERE a.status_id = s.status_id \n";
			sqlStatement += "      AND a.reasoncode_id = rc.reasoncode_id \n";
			// The statement ends with AND, so one of the business unit conditions below must
			// always be appended.
			sqlStatement += "      AND a.businessunit_id = bu.businessunit_id AND \n";

			String condition1 = " a.businessunit_id = ? \n";
			String condition2 = " EXISTS (SELECT 1 FROM stockroomsservicingbu srb, stockroom stk \n" +
								"                   WHERE srb.stockroom_id = stk.stockroom_id \n" +
								"                         AND stk.managedbybu_id = ? \n" +
								"                         AND srb.businessunit_id = a.businessunit_id) AND ((EXISTS (SELECT 1 FROM stockroom " +
                                      "WHERE a.processingstockroom_id = stockroom.stockroom_id " +
                                      "AND stockroom.managedbybu_id = ? )) or a.processingstockroom_id is null)\n";

			// retrieveDataOption picks which orders are shown: 1 only those of business units
			// serviced by stock rooms of the current unit, 2 only those of the current unit
			// itself, any other value either of the two.
			switch (retrieveDataOption)
			{
			case 1:		sqlStatement += condition2;
						break;
			case 2:		sqlStatement += condition1;
						break;
			// Parentheses are needed because condition2 itself contains AND, which binds tighter
			// than OR.
			default:	sqlStatement += "(" + condition1 + " OR " + condition2 + ")";
						break;
			}

			ArrayList statusArrays = new ArrayList(8);
			String sqlConditionStatusesAND = "";
			String sqlConditionStatusesOR = "";

			// we have to remove the condition from the sc, otherwise it will come at the end and cannot be added to the select statement
			// codes hard-coded!
			statusArrays.add(getStatusStrFromCondition(sc, "statusnew", "10", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statusinprogress", "20", false));
			statusArrays.add(getStatusStrFromCondition(sc, "statusinprogress", "15", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statuswithpriority", "25", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statuscomplete", "30", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statuscancelled", "40", true));	
			statusArrays.add(getStatusStrFromCondition(sc, "statusWaitingForApproval", "05", true));
			statusArrays.add(getStatusStrFromCondition(sc, "statusNotAvailable", "12", true));

			// The second argument selects which kind of status entry is joined; the OR group and
			// the AND group are each added only when non-empty.
			sqlConditionStatusesOR = getStatusSelectSQL(statusArrays, 10);
			sqlConditionStatusesAND = getStatusSelectSQL(statusArrays, 9);

			if (!sqlConditionStatusesOR.equals(""))
				sqlStatement += " AND ( " + sqlConditionStatusesOR + ")";

			if (!sqlConditionStatusesAND.equals(""))
				sqlStatement += " AND ( " + sqlConditionStatusesAND + ")";
			
			SelectionCriteria.ConditionObject co = null;
			
			// the stockroomsel condition is added to the statement directly instead of through the sc
			
			if (sc != null)
			{
			    // remove stockroomsel from sc
			    co = sc.getConditionForField ("stockroomsel");
			    if (co != null)
			    {
			        // The value must be a Long. It is concatenated into the SQL rather than bound,
			        // so it adds no ? marker to the bind order. Orders without a processing stock
			        // room match when one of their lines holds a reservation in this stock room.
			        long stockRoomID = ((Long) co.value).longValue();
			        sqlStatement += " AND ( (A.PROCESSINGSTOCKROOM_ID = " + stockRoomID + ") "+
        			                "       OR " +
        			                "       (nvl(A.PROCESSINGSTOCKROOM_ID, 0) = 0 AND "+
        			                "            exists (select 1 from workorderline wl , workorderlinereservation wolr, "+
        			                "                           stockreservationpergrade srg , stockdefinitionperitem sdi "+
        			                "             where wl.workorder_id = a.workorder_id "+
        			                "                   and wolr.workorderline_id  = wl.workorderline_id  "+
        			                "                   and wolr.stockreservationpergrade_id  = srg.stockreservationpergrade_id "+
        			                "                   and sdi.stockdefinitionperitem_id = srg.stockdefinitionperitem_id "+
			                        "                   and  sdi.stockroom_id = " + stockRoomID + ") "+
			                        "        ) "+
        			                "     ) ";
			        // Removed so getSQLWhere does not also emit it as a plain column condition.
			        sc.removeCondition(co);

			    }

				// use in the raportlist field name like: wo_deptnumber, wo_deptname
				// department number has to be the number in the distribution point
				co = sc.getConditionForField ("wo_deptnumber");
				String stmp="";
				if (co != null)
				{
					// replace the condition with the column in Department table
					// quotes in the value are doubled so it stays one SQL string literal
					stmp = " AND " + getOneWhereClause("wo_deptnumber", "dept2.departmentnumber", co.relOperator, "'"+co.value.toString().replace("'", "''")+"'");
					sc.removeCondition (co);
					sqlStatement += stmp;

				}
				co = sc.getConditionForField ("wo_deptname");
				stmp="";
				if (co != null)
				{
					// quotes in the value are doubled so it stays one SQL string literal
					stmp = " AND " + getOneWhereClause("wo_deptname", "dept2.description", co.relOperator, "'"+co.value.toString().replace("'", "''")+"'");
					sc.removeCondition (co);
					sqlStatement += stmp;
				}
			}
			// Called after all special fields were removed from sc; a null result means no further
			// conditions and no binds.
			String sqlWhere = getSQLWhere (sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat (" AND " + sqlWhere);

            if (logger.isDebugEnabled())
            {
                logger.debug ("getMountingOrdersForStatusControl: sqlStatement=" + sqlStatement);
            }

			// The order of setLong calls must match the order of ? markers in the text: three
			// language IDs from the subquery columns, then the business unit IDs for the chosen
			// condition, then the selection criteria binds.
			stmt = con.prepareStatement(sqlStatement);

			int idx = 1;
			stmt.setLong (idx++, lang.getID());

			stmt.setLong (idx++, lang.getID()); // status
			stmt.setLong (idx++, lang.getID()); // route day

			// The count of business unit binds follows the condition text: option 1 uses
			// condition2 with two markers, option 2 uses condition1 with one, the default combines
			// both for three.
			switch (retrieveDataOption)
			{
			case 1:		stmt.setLong (idx++, bu.getID());
						stmt.setLong (idx++, bu.getID());
			            break;
			case 2:		stmt.setLong (idx++, bu.getID());
				        break;
			default:	stmt.setLong (idx++, bu.getID());
						stmt.setLong (idx++, bu.getID());
                        stmt.setLong (idx++, bu.getID());
				        break;
			}

			if (sqlWhere != null)
			    doBindVariables (idx, stmt, sc);

			rs = stmt.executeQuery();
			// The fetch size is only a starting capacity for the list, not the row count.
			al = new ArrayList (rs.getFetchSize());

			WorkOrder workorder = null;
			long id = -1L;
			// Columns are read by position, so idx must advance by exactly the number of columns
			// in each block even when a block is skipped; a wrong skip count shifts every later
			// field.
			while (rs.next())
			{
				idx = 1;

				workorder = new WorkOrder (rs.getLong(idx++));
				workorder.setWorkOrderNumber (rs.getLong(idx++));
				workorder.setNeededDate (rs.getDate(idx++));
				workorder.setExpectedCompleteDate (rs.getDate(idx++));
				workorder.setReferenceNumber (rs.getString(idx++));
				workorder.setAvailability (rs.getInt(idx++));
				workorder.setOrigin (rs.getInt(idx++));
				workorder.setWorkOrderPrinted ("Y".equals (rs.getString(idx++)));
				workorder.setDeliverFrom (rs.getLong(idx++));
				workorder.setExpectedMountingDate (rs.getDate(idx++));
				workorder.setMountingDate (rs.getDate(idx++));
				workorder.setConfirmationDate (rs.getDate(idx++));
				workorder.setCompletionDate (rs.getDate(idx++));
				workorder.setCreationUserID (rs.getLong(idx++));
				workorder.setSystemUserID (rs.getLong(idx++));
				workorder.setTimestamp (rs.getTimestamp (idx++));

				workorder.setReasonCode (new ReasonCode (rs.getLong(idx++)));
				workorder.getReasonCode().setCode (rs.getString(idx++));
				workorder.getReasonCode().addDescription (new DescriptionObject ('X', lang, rs.getString(idx++)));

				id = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					workorder.setCustomer (new Customer (id));
					workorder.getCustomer().setNumber ( rs.getLong(idx++));
					workorder.getCustomer().setName (rs.getString (idx++));
				}
				else
				{
					// Skip customer number and name when there is no customer link.
					idx++;idx++;
				}

				if (workorder.getCustomer() != null)
				{
					id = rs.getLong(idx++);
					if (!rs.wasNull())
					{
						workorder.getCustomer().setServiceTeam (new ServiceTeam (id));
						workorder.getCustomer().getServiceTeam().setCode (rs.getString(idx++));
						workorder.getCustomer().getServiceTeam().setDescription (rs.getString(idx++));
					}
					else
					{
						idx++;idx++;
					}
				}
				else
				{
					// Three columns are skipped here, the service team ID plus code and
					// description, since the ID itself was not read.
					idx++;idx++;idx++; // skip the service team columns, there is no customer
				}

				id = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					workorder.setDistributionPoint (new DistributionPoint (id));
					workorder.getDistributionPoint().setDistributionPointNumber (rs.getLong(idx++));
					workorder.getDistributionPoint().setDescription (rs.getString(idx++));
				}
				else
				{
					workorder.setDistributionPoint (null);
					idx++;idx++;
				}
				id = rs.getLong(idx++);
				if (!rs.wasNull())
				{
					workorder.setDepartment (new Department (id));
					workorder.getDepartment().setNumber (rs.getLong(idx++));
					workorder.getDepartment().setDescription (rs.getString(idx++));
				}
				else
				{
					workorder.setDepartment (null);
					idx++;idx++;
				}

				workorder.setStatus (new Status (rs.getLong(idx++)));
				workorder.getStatus().setStatusType (rs.getString(idx++));
				workorder.getStatus().setCode (rs.getString(idx++));
				// TODO check that the status contains something!
				workorder.getStatus().addDescription (new DescriptionObject ('X', lang, rs.getString(idx++)));

				id = rs.getLong (idx++);
				if (!rs.wasNull())
				{
					workorder.setRoute (new Route (id));
					workorder.getRoute().setRouteNumber (rs.getInt (idx++));
					workorder.getRoute().setDescription (rs.getString(idx++));
					workorder.getRoute().setDrivingDay (new Day (rs.getLong(idx++)));
					workorder.getRoute().getDrivingDay().addDescription (new DescriptionObject ('X', lang, rs.getString(idx++)));
				}
				else
				{
					// Skip route number, description, driving day ID and driving day description.
					idx++;idx++;idx++;idx++;
				}

				id = rs.getLong (idx++);
				if (!rs.wasNull())
				{
					workorder.setPlantDepartment (new PlantDepartment (id));
					workorder.getPlantDepartment().setCode (rs.getString(idx++));
					workorder.getPlantDepartment().setDescription (rs.getString(idx++));
				}
				else
				{
					workorder.setPlantDepartment (null);
					idx++;
					idx++;
				}

				// Only the presence of a work order line tied to a purchase order matters; the MIN
				// value itself is discarded.
				id = rs.getLong(idx++);
				if (! rs.wasNull())
				{
					workorder.setExistPurchaseOrder (true);
				}
				else
				{
					workorder.setExistPurchaseOrder (false);
				}
				workorder.setBillToCustomerRelated ("Y".equals (rs.getString(idx++)));
				workorder.setCustomerOwned ("Y".equals (rs.getString(idx++)));
				workorder.setAllowPhasedDelivery ("Y".equals(rs.getString(idx++)));

                int stopNr = rs.getInt( idx++);
                if (! rs.wasNull())
                {
                    workorder.setStopNumber( stopNr);
                }
                else
                {
                    workorder.setStopNumber( null);
                }

                long ID = rs.getLong( idx++);
                if (! rs.wasNull())
                {
                    StockRoom sr = new StockRoom( ID);
                    sr.setCode( rs.getString( idx++));
                    sr.setName( rs.getString( idx++));
                    ID = rs.getLong( idx++);
                    BusinessUnit bu2 = new BusinessUnit( ID);
                    bu2.setCode( rs.getString( idx++));
                    ID = rs.getLong( idx++);
                    Plant plant = new Plant(ID);
                    plant.setCode( rs.getString( idx++));
                    bu2.setPlant( plant);
                    sr.setManagedByBU( bu2);
                    workorder.setProcessingStockRoom( sr);
                }
                else
                {
                	// Skip stock room code and name, business unit ID and code, plant ID and code.
                	idx++;idx++;idx++;idx++;idx++;idx++;
                }

                // The ranking column is always read to keep idx aligned, even when there is no
                // customer to hold it; the ranking object gets ID -1 because only the ranking
                // value is selected.
                String ranking = rs.getString( idx++);
                if (! rs.wasNull())
                {
                	if (workorder.getCustomer() != null)
                	{
                		workorder.getCustomer().setCustomerRanking( new CustomerRanking(-1L));
                		workorder.getCustomer().getCustomerRanking().setRanking( ranking);
                	}
                }
                
                workorder.setWorkOrderPicked ("Y".equals(rs.getString( idx++)));
                workorder.setOpportunity( rs.getString( idx++));

                id = rs.getLong( idx++);
                if (! rs.wasNull())
                {
                    workorder.setDeliveryAddress( new Address( id));
                    workorder.getDeliveryAddress().setStreet( rs.getString( idx++));
                    workorder.getDeliveryAddress().setStreet2( rs.getString( idx++));
                    workorder.getDeliveryAddress().setZipCode( rs.getString( idx++));
                    workorder.getDeliveryAddress().setCity( rs.getString( idx++));
                }
                else
                {
                	idx += 4;
                }
                
                // Pick lists are loaded per row with a separate query only for origin 10, so the
                // cost grows with the number of such orders.
                if (workorder.getOrigin() == 10)
                {
                    ArrayList woPickList = getPickListsForWorkOrder( trans, workorder.getID(), null);

                    // pick lists with status "60" go to the history list, all others to the active list
                    for (int i=0; i<woPickList.size(); i++)
                    {
                        PickList pl = (PickList) woPickList.get( i);
                        if (pl.getStatus().getID() == AppServer.getInstance().getStatusID( "PL", "60", getSession().getLocale()))
                        {
                        	workorder.setHistoryPickListNumbers(
                        											( workorder.getHistoryPickListNumbers() == null ? "" : workorder.getHistoryPickListNumbers())+
                                                                    pl.getPicklistNumber()+", "
                        													);
                        }
                        else
                        {
                        	workorder.setActivePickListNumbers(
                        											( workorder.getActivePickListNumbers() == null ? "" : workorder.getActivePickListNumbers())+
                                                                    pl.getPicklistNumber()+", "
                        													);
                        }
                    }
                    if (workorder.getHistoryPickListNumbers() != null)
                    {
                    	// Drops the trailing ", " added after the last number; e.g. "101, 102, "
                    	// becomes "101, 102". The value is non-null only if at least one pick list
                    	// was appended.
                    	workorder.setHistoryPickListNumbers( workorder.getHistoryPickListNumbers().substring( 0, workorder.getHistoryPickListNumbers().length()-2));
                    }
                    if (workorder.getActivePickListNumbers() != null)
                    {
                    	workorder.setActivePickListNumbers( workorder.getActivePickListNumbers().substring( 0, workorder.getActivePickListNumbers().length()-2));
                    }
                }
                
				al.add (workorder);
			}
		}
		catch (SQLException e)
		{
			// On SQLException al may still be null or partly filled, and that is what is returned
			// if handle does not throw.
			ExceptionHandlerServer.handle(e);
		}
		finally
		{
			DbUtils.close (rs, stmt);
		}
		return al;
	}

	/*****************************************************************
	 * Retrieves the work orders shown in the sales notes overview
	 *****************************************************************/
	@Override
	public ArrayList<DTOWorkOrderSalesNotesTable> getAllWorkordersForMaintainSalesNotes(
			Transaction trans,
			SelectionCriteria sc)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		Language language = getSession().getCurrentLanguage();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<DTOWorkOrderSalesNotesTable> al = null;
		PreparedStatement stmtCentral = null;
		ResultSet rsCentral = null;
		ArrayList<DTOWorkOrderSalesNotesTable> alCentral = null;
		boolean fromsalesnote = false;
		boolean justSalesOrCreditNotes = false;
		boolean BUOrInvoiceBU = false;
		int settingEmblemsOnSalesNote = 0;
		boolean hasSalesForce = false;
		boolean forPickListNumber = false;

		String cols = "";
		// general settings; failures are only logged
		try {
			settingEmblemsOnSalesNote = AppServer.getIntSettingValue("EMBLEMSONSALESNOTE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		try {
			hasSalesForce = AppServer.getInstance().hasModule("SALESFORCE");
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}

		if (sc != null && sc.getConditionForField("justSalesOrCreditNotes") != null) {
			justSalesOrCreditNotes = true;
			sc.removeCondition(sc.getConditionForField("justSalesOrCreditNotes"));
		}

		if (sc != null && sc.getConditionForField("pl.picklistnumber") != null) {
			forPickListNumber = true;
		}

		long wearerID = -1;
		if (sc != null && sc.getConditionForField("wearer") != null) {
			wearerID = (Long) sc.getConditionForField("wearer").value;
		}

		boolean filterOnPriorityCode = (sc != null && sc.getConditionForField("ORDERPRIORITY_CODE") != null);

		fromsalesnote = sc != null && sc.getConditionForField("fromsalesnote") != null;

		int pos1, pos2, pos3;

		try {
            String sqlStatement = "SELECT A.WORKORDER_ID," +
                    "A.WORKORDERNUMBER," +
                    "A.WEAREREMPLOYMENT_LINK_ID," +
                    "A.STATUS_ID," +
                    "A.BUSINESSUNIT_ID," +
                    "A.ROUTE_ID," +
                    "A.REQUESTDATE," +
                    "A.ENTRYDATE," +
                    "A.NEEDEDDATE," +
                    "A.EXPECTEDCOMPLETEDATE," +
                    "A.COMPLETIONDATE," +
                    "A.REFERENCENUMBER, " +
                    "A.REMARK," +
                    "A.CUSTOMEROWNED," +
                    "A.BILLTOCUSTOMERRELATED," +
                    "A.DELIVERFROM," +
                    "A.ALLOWPHASEDELIVERY," +
                    "A.LABELSPRINTED," +
                    "A.EMBLEMPICKLISTPRINTED," +
                    "A.PICKLISTPRINTED," +
                    "A.CUSTOMER_LINK_ID," +
                    "A.SYSTEMUSER_ID," +
                    "A.TIMESTAMP, " +
                    "S.CODE," +
                    PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") +
                    " AS STATUSDESC , " +
                    "" + (fromsalesnote ? "0, " : "B.SEQUENCENUMBER, ") +
                    "R.ROUTENUMBER," +
                    "R.DESCRIPTION, " +
                    "A.ORDERED, " +
                    "A.ORIGIN, " +
                    "A.PICKDATE, " +
                    "A.PICKUSER_ID, ";
                    cols = "C.WEARER_ID, C.WEARERNUMBER, C.FULLNAME, ";
                    if(fromsalesnote)
                    {
                        cols = " null, null, null, ";
                    }
                    sqlStatement+=cols;

                    sqlStatement += " R.drivingday_id, " +
                    PersistenceDelegate.getCFsDescriptionSubSelect("r.drivingday_id", "day") +
                    ", " +
                    "customer.name," +
                    "A.INVOICEHEADER_ID ," +
                    "invoiceheader.invoicenumber, " +
                    "A.distributionpoint_link_id, dpoint.description, dpoint.distributionpointnumber,  " +
                    " p.department_id, dept.departmentnumber, dept.description, " +
                    " A.DIRECTINVOICE, A.CREDITWORKORDER_ID, " +
                    (justSalesOrCreditNotes
                                            ? "( select creditWO.WORKORDERNUMBER from WORKORDER creditWO where creditWO.WORKORDER_ID = A.CREDITWORKORDER_ID) as creditnn, "
                                            : "0 as creditnn, ") +
                    " A.INVOICEBUSINESSUNIT_ID, customer.Customernumber, " +
                    " A.REASONCODE_ID, RC.CODE, " +
                    getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", language.getID() + "") +

                    ",A.STARTRENTFROM, A.STARTRENTDATE, A.WORKORDERPICKED, " +
                    " A.MOUNTINGORDER_ID, A.MOUNTINGORDERSALES , " +
                    "(SELECT W.WORKORDERNUMBER FROM WORKORDER"
                    + " W WHERE A.MOUNTINGORDER_ID = W.WORKORDER_ID)" +
                    ", A.STOPNUMBER " +
                    ", A.SALESEMPLOYEE1_ID " +
                    ", (SELECT TO_CHAR(E.EMPLOYEENUMBER) || \'*\' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE1_ID) EMP1 " +
                    ", A.SALESEMPLOYEE2_ID " +
                    ", (SELECT TO_CHAR(E.EMPLOYEENUMBER) || \'*\' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE2_ID) EMP2 " +
                    ", A.LASTPRINTED_DATE" +
                    ", A.LASTPRINTEDSYSTEMUSER_ID " +
                    ", A.AVAILABILITY" +
                    ", A.DRIVERSALES ";

                     cols = ", C.SEARCHNAME, C.CUSTOMEREMPLOYEENUMBER ";
                    if(fromsalesnote)
                    {
                        cols = ", null, null ";
                    }
                    sqlStatement+=cols;
                    sqlStatement+= ", A.FIXEDSTOCKROOM, A.EXPRESSORDER "
                    + ", S.STATUSTYPE, S.FACTORYDESCRIPTION "
       				+ ", A.AVAILABILITYTIMESTAMP, RC.INVENTORYTRIGGER, A.PROCESSINGSTOCKROOM_ID"
    				+ ", " +
    				" (SELECT S.CODE || ';' || S.NAME || ';' || S.MANAGEDBYBU_ID || ';' || BU.CODE " +
    				" || ';' || P.CODE\n" +
    				"          FROM STOCKROOM S, BUSINESSUNIT BU, PLANT P\n" +
    				"         WHERE S.STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID \n" +
    				"           AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID and BU.PLANT_ID = P.Plant_Id) "

    				+ ", A.REPLACEMENT, A.ORDERPRIORITY_ID" +
    						", A.WOREFERENCENUMBER_ID, WORN.REFERENCENUMBER, WORN.DESCRIPTION ";

			if (sc != null && sc.getConditionForField("fromsalesnote") != null) {
				sqlStatement += ", (SELECT SUM(ROUND(WOL.SALESPRICE * (100 - WOL.DISCOUNTPERCENTAGE) / 100, CR.DECIMALS ) " +
						" * (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED))  " +
						"  FROM WORKORDERLINE WOL " +
						" WHERE WOL.WORKORDER_ID = A.WORKORDER_ID) ";
				if(settingEmblemsOnSalesNote == 1)
				{
					// if setting EMBLEMSONSALESNOTE is number 1 then add in sub select the amount of
					//  emblems which use products
					sqlStatement += ", (SELECT SUM(ROUND(WOLE.SALESPRICE * (100 - WOL.DISCOUNTPERCENTAGE) / 100,\n" +
				                    "                         CR.DECIMALS) * WOLE.QTYREQUESTED)\n" +
				                    "          FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE\n" +
				                    "          WHERE WOL.WORKORDER_ID=A.WORKORDER_ID\n" +
				                    "          AND WOLE.WORKORDERLINE_ID= WOL.WORKORDERLINE_ID\n" +
				                    "          AND WOLE.PRODUCT_ID IS NOT NULL\n" +
				                    "          AND WOLE.SIZEDEFINITION_ID IS NOT NULL) ";

				}

				sqlStatement+= ", CR.CODE, CR.DECIMALS " +
				  ", opr.prioritycode, opr.sequencenumber, opr.active, opr.prioritycolor " +
				  ", " +
				  getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", "" + language.getID()) +
				  " " ;
				if(hasSalesForce)
				{
					sqlStatement += ", A.OPPORTUNITY ";
				}

				fromsalesnote = true;
				sc.removeCondition(sc.getConditionForField("fromsalesnote"));
			}

			sqlStatement += ",  A.OFFER, A.BLOCKED, A.DEBTOR_ID "
                    + (hasTrade() ? ",( select DEBTOR.NAME ||'*'|| DEBTOR.CUSTOMERNUMBER from customer debtor "
                    + "where debtor.customer_id=a.debtor_id),\n"
                    + "   A.CONTACTPERSON_ID,\n"
                    + "  (select  CP.NAME||'*'|| CP.CONTACTPERSONNUMBER from contactperson cp where a.contactperson_id = cp.contactperson_id),"
                    + "A.COMMUNICATIONMETHOD_ID, "
                    + "(SELECT CM.CODE FROM COMMUNICATIONMETHOD CM WHERE CM.COMMUNICATIONMETHOD_ID  = A.COMMUNICATIONMETHOD_ID), "
                    + getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID",
                            "COMMUNICATIONMETHOD",
                            language.getID() + "") + " "
                    + ",A.SHIPMENTTYPE_ID, " +
                    		"(SELECT ST.CODE FROM SHIPMENTTYPE ST WHERE ST.SHIPMENTTYPE_ID  = A.SHIPMENTTYPE_ID), "
                    + getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID",
                            "SHIPMENTTYPE",
                            language.getID() + "")  + " "
                    + ", A.DELIVERYTERM_ID, " +
                    		"(SELECT DT.CODE FROM DELIVERYTERM DT WHERE DT.DELIVERYTERM_ID  = A.DELIVERYTERM_ID), "
                    + getCFsDescriptionSubSelect("A.DELIVERYTERM_ID",
                            "DELIVERYTERM",
                            language.getID() + "") + " "
                    + ", A.THEORETICALWEIGHT, A.TRANSPORTCOSTS" : "");

			sqlStatement += ", A.BLOCKEDFORINVOICING, A.ALLOWPARTIALINVOICING, A.EXTERNALREMARK, A.DISCOUNTPERCENTAGE, A.RESPLAUNDRYEMPLOYEE_ID ";

			if (hasTrade() && fromsalesnote) {
				sqlStatement += ", (SELECT COUNT(1) FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL " +
						"WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND WOL.WORKORDER_ID = A.WORKORDER_ID AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 ), "
						+ "(SELECT COUNT(1) FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL " +
						"WHERE GSH.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID AND WOL.WORKORDER_ID = A.WORKORDER_ID AND NVL(GSH.INVOICEHEADER_ID, 0) > 0) ";
			}

			if(fromsalesnote && sc.getVisibleColumns() != null  && sc.getVisibleColumns().contains(58) ){
			  sqlStatement += " , (SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)") +
			  " picklistnumber " +
					  	  "  FROM " +
					  	  "  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id "
					  	  + "  FROM PICKLIST           PL, "
					  	  + "       PICKLISTLINE       PLL, "
					  	  + "       PICKLISTLINEORIGIN PLO, "
					  	  + "       WORKORDERLINE      WOL, "
					  	  + "       WORKORDER          B, "
					  	  + "       STATUS S "
					  	  + " WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID "
					  	  + "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
					  	  + "   AND UPPER(PLO.BASELINETABLE) = \'WORKORDERLINE\'"
					  	  + "   AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = \'PL\' AND S.CODE <> \'40\' AND S.CODE <> \'60\'"
					  	  + "   AND PLO.BASELINETYPE = B.ORIGIN "
					  	  + "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
					  	  + "   AND WOL.WORKORDER_ID = B.WORKORDER_ID "
					  	  + (isOracle112Compatible() ? "" : "order by picklistnumber desc")
					  	  + ") x "
					  	  + "   where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id"
					  	  + " group by A.WORKORDER_ID) ";


			}else{
			  sqlStatement+= " ,null ";
			}

			if(fromsalesnote && sc.getVisibleColumns() != null && sc.getVisibleColumns().contains(61)){
			  sqlStatement += " , (SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" : "stragg(x.picklistnumber)") +
			  " picklistnumber " +
					  	  "  FROM " +
					  	  "  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id "
					  	  + "  FROM PICKLIST           PL, "
					  	  + "       PICKLISTLINE       PLL, "
					  	  + "       PICKLISTLINEORIGIN PLO, "
					  	  + "       WORKORDERLINE      WOL, "
					  	  + "       WORKORDER          B, "
					  	  + "       STATUS S "
					  	  + " WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID "
					  	  + "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
					  	  + "   AND UPPER(PLO.BASELINETABLE) = \'WORKORDERLINE\'"
					  	  + "   AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = \'PL\' AND S.CODE = \'60\'"
					  	  + "   AND PLO.BASELINETYPE = B.ORIGIN "
					  	  + "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
					  	  + "   AND WOL.WORKORDER_ID = B.WORKORDER_ID "
					  	  + (isOracle112Compatible() ? "" : "order by picklistnumber desc")
					  	  + ") x "
					  	  + "   where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id"
					  	  + " group by A.WORKORDER_ID) ";
			}else{
			  sqlStatement+= " ,null ";
			}

                      sqlStatement += ", A.CREATIONUSER_ID, A.CREATIONTIMESTAMP ";
                    // from
                    sqlStatement += " FROM WORKORDER A "
                                    // route
                                    + "    left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID ";

                	// work order reference number
                	sqlStatement += "    left outer join WOREFERENCENUMBER WORN "
							+ "on A.WOREFERENCENUMBER_ID = WORN.WOREFERENCENUMBER_ID ";

					// customer
					if (fromsalesnote) {
						sqlStatement += "    left outer join (customer"
								+ " join CURRENCY CR on CR.CURRENCY_ID"
								+ " = customer.CURRENCY_ID )on A."
								+ "customer_link_id = customer."
								+ "customer_id ";
					} else {
						sqlStatement += "    left outer join customer"
								+ " on A.customer_link_id"
								+ " = customer.customer_id ";
					}

					// orderpriority
					if (fromsalesnote || filterOnPriorityCode) {
						sqlStatement += "    LEFT OUTER JOIN orderpriority opr ON "
								+ "a.orderpriority_id = opr.orderpriority_id ";
					}

					// invoiceheader
					sqlStatement += "    left outer join invoiceheader"
											+ " on A.invoiceheader_id"
											+ " = invoiceheader.invoiceheader_id ";

					// wearer
					if (!fromsalesnote) {
						sqlStatement += "    left outer join weareremployment_link " +
										"B on A.weareremployment_link_id = B."
							+ "WEAREREMPLOYMENT_LINK_ID " +
										"    left outer join  "
										+ "          ( weareremployment BB left outer join wearer C  "
										+ "                           on BB.wearer_id = C.wearer_id ) "
										+ "          on A.weareremployment_link_id = BB." +
												"WEAREREMPLOYMENT_ID ";
					}

				// distribution point
				sqlStatement += "    left outer join (  distributionpoint_link"
						+ " dpoint left outer join " + "              ( distributionpoint"
						+ " p left outer join department dept  "
						+ "                   on dept.department_id"
						+ " = p.department_id ) "
						+ "                  on dpoint.distributionpoint_id"
						+ " = p.distributionpoint_id ) "
						+ "    on A.distributionpoint_link_id"
						+ " = dpoint.distributionpoint_link_id"
						+ " ";

            if (forPickListNumber) {
				sqlStatement+= ", PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL";
			}

			// status, reason code
			sqlStatement += ", STATUS S, REASONCODE RC "
							+ "WHERE S.STATUS_ID = A.STATUS_ID AND A.REASONCODE_ID = RC.REASONCODE_ID ";

			if (sc != null && sc.getConditionForField("BUOrInvoiceBU") != null) {
				BUOrInvoiceBU = true;
				sqlStatement += " and (A.BUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ?) ";
				sc.removeCondition(sc.getConditionForField("BUOrInvoiceBU"));
			}

			if (sc != null && sc.getConditionForField("all_notes") != null) {
				sqlStatement += " and (A.ORIGIN = " + String.valueOf(6)
						+ " OR A.ORIGIN = " + String.valueOf(7)
						+ " ) ";
				sc.removeCondition(sc.getConditionForField("all_notes"));
			}

			boolean existStatusCond = false;
			String statusCode = "";

			if (sc != null && sc.getConditionForField("status_new") != null) {
							SelectionCriteria.ConditionObject co = sc.getConditionForField("status_new");
				sc.removeCondition(sc.getConditionForField("status_new"));
				if (co != null && ((String) co.value).equals("Y")) {
					statusCode += "  S.CODE = \'"
							+ "10" + "\' ";
					existStatusCond = true;
				}
			}

			if (sc != null && sc.getConditionForField("status_inprogress") != null) {
							SelectionCriteria.ConditionObject co = sc.getConditionForField("status_inprogress");
				sc.removeCondition(sc.getConditionForField("status_inprogress"));
				if (co != null && ((String) co.value).equals("Y")) {
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += " S.CODE = \'"
							+ "15" + "\' "
							+ "OR S.CODE = \'"
							+ "20" + "\' " + "OR S."
							+ "CODE = \'"
							+ "25" + "\'";
				}
			}

			Date completedDate = null;
			if (sc != null && sc.getConditionForField("status_completed") != null) {
							SelectionCriteria.ConditionObject co = sc.getConditionForField("status_completed");
				sc.removeCondition(sc.getConditionForField("status_completed"));
				if (co != null && ((String) co.value).equals("Y")) {
					co = sc.getConditionForField("completeddate");
					if (co != null) {
						completedDate = (Date) co.value;
						sc.removeCondition(co);
					}
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += " (S.CODE = \'"
							+ "30" + "\'"
							+ (completedDate != null ? " AND (A.COMPLETIONDATE >= ?)" : "") + ")";
				}
			}

			if (sc != null && sc.getConditionForField("status_cancelled") != null) {
							SelectionCriteria.ConditionObject co = sc.getConditionForField("status_cancelled");
				sc.removeCondition(sc.getConditionForField("status_cancelled"));
				if (co != null && ((String) co.value).equals("Y")) {
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += " S.CODE = \'"
							+ "40" + "\'";
				}
			}

			if (sc != null && sc.getConditionForField("status_waitingforapproval") != null) {
							SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitingforapproval");
				sc.removeCondition(sc.getConditionForField("status_waitingforapproval"));
				if (co != null && ((String) co.value).equals("Y")) {
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += " S.CODE = \'"
							+ "05" + "\'";
				}
			}

			if (sc != null && sc.getConditionForField("status_waitForApprove") != null) {
							SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitForApprove");
				sc.removeCondition(sc.getConditionForField("status_waitForApprove"));
				if (co != null && ((String) co.value).equals("Y")) {
					if (existStatusCond) {
						statusCode += " OR";
					} else {
						existStatusCond = true;
					}
					statusCode += "  S.CODE = \'"
							+ "05" + "\' ";
				}
			}

			if (existStatusCond) {
				sqlStatement += " and (  " + statusCode + "  ) ";

			}

			SelectionCriteria.ConditionObject co = null;

			if (sc != null && sc.getConditionForField("salEmp1.number") != null) {
				co = sc.getConditionForField("salEmp1.number");
				if (co != null) {
					sqlStatement += " AND A.SALESEMPLOYEE1_ID = (" +
																"SELECT E.EMPLOYEE_ID " +
																"FROM EMPLOYEE E " +
																"WHERE E.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " " +
                        														"AND " +
																getOneWhereClause("salEmp1.number", "E.EMPLOYEENUMBER", co.relOperator, co.value.toString())
																+ " ) ";
					sc.removeCondition(sc.getConditionForField("salEmp1.number"));
				}
			}

			if (sc != null && sc.getConditionForField("salEmp1.name") != null) {
				co = sc.getConditionForField("salEmp1.name");
				if (co != null) {
					sqlStatement += " AND A.SALESEMPLOYEE1_ID = (" +
																"SELECT E.EMPLOYEE_ID " +
																"FROM EMPLOYEE E " +
																"WHERE E.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " " +
                        														"AND " +
																getOneWhereClause("salEmp1.name", "UPPER(E.NAME)", co.relOperator, "\'" + co.value.toString().toUpperCase().replace("'", "''") + "\' )");
					sc.removeCondition(sc.getConditionForField("salEmp1.name"));
				}
			}

			if (sc != null && sc.getConditionForField("salEmp2.number") != null) {
				co = sc.getConditionForField("salEmp2.number");
				if (co != null) {
					sqlStatement += " AND A.SALESEMPLOYEE2_ID = (" +
																"SELECT E.EMPLOYEE_ID " +
																"FROM EMPLOYEE E " +
																"WHERE E.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " " +
                        														"AND " +
																getOneWhereClause("salEmp2.number", "E.EMPLOYEENUMBER", co.relOperator, co.value.toString())
																+ " ) ";
					sc.removeCondition(sc.getConditionForField("salEmp2.number"));
				}
			}

			if (sc != null && sc.getConditionForField("salEmp2.name") != null) {
				co = sc.getConditionForField("salEmp2.name");
				if (co != null) {
					sqlStatement += " AND A.SALESEMPLOYEE2_ID = (" +
																"SELECT E.EMPLOYEE_ID " +
																"FROM EMPLOYEE E " +
																"WHERE  E.PLANT_ID = " + getSession().getCurrentBusinessUnit().getPlant().getID() + " " +
                        														"AND " +
							  													getOneWhereClause("salEmp2.name", "UPPER(E.NAME)", co.relOperator, "\'" + co.value.toString().toUpperCase().replace("'", "''") + "\' )");
					sc.removeCondition(sc.getConditionForField("salEmp2.name"));
				}
			}
			Object webSearchProduct = null;
			if (sc != null && sc.getConditionForField("webSearchProduct") != null) {
				co = sc.getConditionForField("webSearchProduct");
				if (co != null) {
					webSearchProduct = co.value;
					sqlStatement += "AND EXISTS (SELECT WOL.WORKORDERLINE_ID\n"
					              + "          FROM WORKORDERLINE WOL\n"
					              + "         WHERE WOL.WORKORDER_ID = A.WORKORDER_ID\n"
					              + "          AND WOL.PRODUCT_LINK_ID = ?)";
					sc.removeCondition(sc.getConditionForField("webSearchProduct"));
				}
			}

		    // retrieve data for
		    setRetrieveDataOption((byte) 0);
			if (sc != null) {
			    co = sc.getConditionForField("retrieveDataOption");
			    if (co != null) {
			        setRetrieveDataOption((Byte)co.value);
			        sc.removeCondition(co);
			    }
			}

			// skip retrieve data for
			boolean skipRetrieveDataOption = false;
			if (sc != null) {
			    co = sc.getConditionForField("skipRetrieveDataOption");
			    if (co != null) {
			        skipRetrieveDataOption = (Boolean)co.value;
			        sc.removeCondition(co);
			    }
			}

			if (!skipRetrieveDataOption) {
				sqlStatement += (getRetrieveDataOption() != 0
								&& getRetrieveDataOption() != 2 ? " AND A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, "
								+ "stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?) "
								+ " AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id "
								+ "FROM stockroom WHERE stockroom.managedbybu_id = ?)"
								: " AND A.businessunit_id = ? ");
			}

			int notesInvoiceStatus = -1;
			if (sc != null) {
			    co = sc.getConditionForField("notesInvoiceStatus");
			    if (co != null) {
			        notesInvoiceStatus = (Integer) co.value;
			        sc.removeCondition(co);
			    }
			}

			if(forPickListNumber){
				sqlStatement += "   AND PL.PICKLIST_ID = PLL.PICKLIST_ID "
				  	  + "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
				  	  + "   AND UPPER(PLO.BASELINETABLE) = \'WORKORDERLINE\' "
				  	  + "   AND PLO.BASELINETYPE = A.ORIGIN "
				  	  + "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
				  	  + "   AND WOL.WORKORDER_ID = A.WORKORDER_ID ";
			}

			// Make the selection
			String sqlWhere = getSQLWhere(sc);
			// get possible where clause
			if (sqlWhere != null) {
				sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
			}
			stmt = con.prepareStatement(sqlStatement);
			int i = 1;

			stmt.setLong(i++, language.getID());
			stmt.setLong(i++, language.getID());
			if (BUOrInvoiceBU) {
				stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
				stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
			}
			if (completedDate != null) {
				stmt.setDate(i++, completedDate);
			}
			if (webSearchProduct != null) {
				stmt.setObject(i++, webSearchProduct);
			}
			if (!skipRetrieveDataOption) {
				stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
				if (getRetrieveDataOption() == 1) {
					stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
				}
			}
			if (sqlWhere != null) {
				doBindVariables(i++, stmt, sc);
			}

			DTOCodeDesc reasonC;

			rs = stmt.executeQuery();
			al = new ArrayList<DTOWorkOrderSalesNotesTable>(rs.getFetchSize());
			// central stock
	    	if(wearerID > 0 && hasCentralStock()){
	    		// retrieve all workorders belonging to a wearer
	    		String sqlStatementCentral = "SELECT WO.WORKORDER_ID, S.STOCKROOM_ID,"
	    					+ " S.CODE STOCKCODE, S.NAME, BU.BUSINESSUNIT_ID, BU.CODE BUCODE, P.PLANT_ID, P.CODE PLANTCODE "
	    					+ " FROM WORKORDER WO, STOCKROOM S, BUSINESSUNIT BU, PLANT P, WEAREREMPLOYMENT WE "
	    					+ " WHERE WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID "
	    					+ " AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID "
	    					+ " AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID "
	    					+ " AND P.PLANT_ID = BU.PLANT_ID "
	    					+ " AND WE.WEARER_ID = ?";

	    		stmtCentral = con.prepareStatement(sqlStatementCentral);
		        stmtCentral.setLong(1, wearerID);

		        rsCentral = stmtCentral.executeQuery();
		        alCentral = new ArrayList<DTOWorkOrderSalesNotesTable>();
		        while (rsCentral.next()) {
		        	int j = 1;
		        	DTOWorkOrderSalesNotesTable wo = new DTOWorkOrderSalesNotesTable(rsCentral.getLong(j++));

		        	j++; // stockroom_id
		        	wo.setProcessingStockRoomCode(rsCentral.getString(j++));
		        	wo.setProcessingStockRoomName(rsCentral.getString(j++));
		        	alCentral.add(wo);
		        }
		        rsCentral.close();
		        stmtCentral.close();
	    	}

	        while (rs.next()) {
				long id = rs.getLong(1);

				DTOWorkOrderSalesNotesTable workorder = new DTOWorkOrderSalesNotesTable(id);
				workorder.setWorkOrderNumber(rs.getLong(2));

				long id5 = rs.getLong(5);
				if(!rs.wasNull()){
					workorder.setBusinessUnitID(id5);
				}

				long id6 = rs.getLong(6);
				if(!rs.wasNull()){
					workorder.setRouteID(id6);
				}

				workorder.setRequestDate(rs.getDate(7));
				workorder.setEntryDate(rs.getDate(8));
				workorder.setNeededDate(rs.getDate(9));
				workorder.setExpectedCompleteDate(rs.getDate(10));
				workorder.setCompletionDate(rs.getDate(11));
				workorder.setReferenceNumber(rs.getString(12));
				workorder.setRemark(rs.getString(13));
				workorder.setDeliverFrom(rs.getLong(16));
                workorder.setPickListPrinted(rs.getString(20).equals("Y"));
                long id21 = rs.getLong(21);
				if(!rs.wasNull()){
				    workorder.setCustomerName(rs.getString(38));
                    workorder.setCustomerID(id21);
                }
				workorder.setSystemUserID(rs.getLong(22));
				workorder.setTimestamp(rs.getTimestamp(23));
				workorder.setStatusCode(rs.getString(24));
				if(workorder.getRouteID() > 0){
					workorder.setRouteNumber(rs.getInt(27));
					long d = rs.getLong(36);
					DTOCodeDesc dto = new DTOCodeDesc(d);
					dto.setDescription(rs.getString(37));
					workorder.setDTODrivingDay(dto);
				}
				workorder.setOrigin(rs.getInt(30));
				rs.getLong(39);
				if(!rs.wasNull()){
				    workorder.setInvoiceHeaderNumber(rs.getLong(40));
				}
				long id41 = rs.getLong(41);
				if(!rs.wasNull()){
					DTOCodeDesc2 dto = new DTOCodeDesc2(id41);
					dto.setDescription(rs.getString(42));
					dto.setCode(String.valueOf(rs.getLong(43)));
					workorder.setDTODistributionPoint(dto);
					// department
					long id44 = rs.getLong(44);
					if(!rs.wasNull()){
						dto = new DTOCodeDesc2(id44);
						dto.setCode(String.valueOf(rs.getLong(45)));
						dto.setDescription(rs.getString(46));
						workorder.setDTODepartment(dto);
					}
				}
				else
					workorder.setDTODistributionPoint(null);
				workorder.setDirectInvoice(rs.getString(47).equals("Y"));
			    rs.getLong(48);
			    if(justSalesOrCreditNotes && !rs.wasNull()){
			      workorder.setCreditWorkOrderNumber(rs.getLong(49));
			    }
		        long invoiceBusinessUnit = rs.getLong(50);
		        if(!rs.wasNull()){
		            workorder.setInvoiceBusinessUnitID(invoiceBusinessUnit);
		        }
		        if(workorder.getCustomerName() != null) workorder.setCustomerNumber(rs.getLong(51));
				reasonC = new DTOCodeDesc(rs.getLong(52));
				reasonC.setCode(rs.getString(53));
				reasonC.addDescription(new DescriptionObject('X',
				language, rs.getString(54)));
				workorder.setDTOReasonCode(reasonC);

				workorder
						.setWorkOrderPicked("Y".equals(rs.getString(57)));

				rs.getLong(58);
				if(!rs.wasNull()){
				    workorder.setMountingOrderNumber(rs.getLong(60));
				}
				workorder.setMountingOrderSales("Y".equals(rs.getString(59)));

				rs.getLong(62);
				if(!rs.wasNull()){
					String salEmployee = rs.getString(63);
					pos1 = salEmployee.lastIndexOf("*");
					long salNumber = ABSUtil.toLong(salEmployee.substring(0, pos1), 0);
					String salName = salEmployee.substring(pos1 + 1);
					workorder.setSalesEmployee1Name(salName);
					workorder.setSalesEmployee1Number(salNumber);
				}

				rs.getLong(64);
				if(!rs.wasNull()){
					String salEmployee = rs.getString(65);
					pos1 = salEmployee.lastIndexOf("*");
					long salNumber = ABSUtil.toLong(salEmployee.substring(0, pos1), 0);
					String salName = salEmployee.substring(pos1 + 1);
					workorder.setSalesEmployee2Name(salName);
					workorder.setSalesEmployee2Number(salNumber);
				}

				workorder.setAvailability(rs.getInt(68));
				workorder.setDriverSales("Y".equalsIgnoreCase(rs.getString(69)));



				if(alCentral != null && alCentral.size() > 0){
					// try to find if we have a corresponding central workorder
		    		int index = alCentral.indexOf(workorder);
		    		if(index >= 0){
			    		DTOWorkOrderSalesNotesTable wo = alCentral.get(index);
		        		workorder.setProcessingStockRoomName(wo.getProcessingStockRoomName());
		        		workorder.setProcessingStockRoomCode(wo.getProcessingStockRoomCode());
			    		alCentral.remove(index);
		    		}
		    	}
				workorder.setAvailabilityTimestamp(rs.getTimestamp(76));
				int idx = 78;
				rs.getLong(idx++);//PROCESSINGSTOCKROOM_ID
				if(!rs.wasNull()){
					// stockroom
					String stockroomDetails = rs.getString(idx++);
					// processingstockroom
					pos1 = stockroomDetails.indexOf(';');
					pos2 = stockroomDetails.indexOf(';', pos1+1);
					workorder.setProcessingStockRoomCode(stockroomDetails.substring(0, pos1));
					workorder.setProcessingStockRoomName(stockroomDetails.substring(pos1+1, pos2));

					// businessunit
					pos3 = stockroomDetails.indexOf(';', pos2+1);
					workorder.setProcessingStockRoomManagedByBUID(
										Long.parseLong(stockroomDetails.substring(pos2+1, pos3)));
				}
				else{
					idx++;
				}

				// replacement
				idx++;

				long opId = rs.getLong(idx++);
				if (rs.wasNull()) {
				    workorder.setDTOOrderPriority(null);
				}
				else {
    				DTOCodeDesc2 dtoPrio = new DTOCodeDesc2(opId);

    				workorder.setDTOOrderPriority(dtoPrio);
				}

				long woRefId = rs.getLong(idx++);
                if (rs.wasNull()) {
                    workorder.setDTOWorkOrderReferenceNumber(null);
                }
                else {
                    DTOCodeDesc2 dtoWoRef = new DTOCodeDesc2(woRefId);

                    workorder.setDTOWorkOrderReferenceNumber(dtoWoRef);
                }
                if (workorder.getDTOWorkOrderReferenceNumber() != null) {
                    workorder.getDTOWorkOrderReferenceNumber().setCode(String.valueOf(rs.getLong(idx++)));
                    workorder.getDTOWorkOrderReferenceNumber().setDescription(rs.getString(idx++));
                }else{
                    idx++;
                    idx++;
                }

				if(fromsalesnote){

					 double totalAmount = rs.getDouble(idx++);

                  double totalEmblemAmount = 0;
                    if (settingEmblemsOnSalesNote == 1) {
                            // if setting EMBLEMSONSALESNOTE is number 1, then add
                           // obtained results from the subselect
                         totalEmblemAmount = rs.getDouble(idx++);
                    }

                   // add emblem amount to the total net amount
					  double totalNetAmount = totalAmount + totalEmblemAmount;

					workorder.setTotalNetAmount(totalNetAmount);
					if(workorder.getCustomerName() != null){
					 workorder.setCustomerCurrencyCode(rs.getString(idx++));
					 workorder.setCustomerCurrencyDecimals(rs.getInt(idx++));
					}else{
					  idx++;
					  idx++;
					}
					if (workorder.getDTOOrderPriority() != null) {
					workorder.getDTOOrderPriority().setCode(rs.getString(idx++));
					workorder.getDTOOrderPriority().setNumber(rs.getShort(idx++));
					workorder.getDTOOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
					workorder.getDTOOrderPriority().setMyString(rs.getString(idx++));
					workorder.getDTOOrderPriority().addDescription(new DescriptionObject('X', language, rs.getString(idx++)));
					}else{
						idx++;
						idx++;
						idx++;
						idx++;
						idx++;
					}

					if(hasSalesForce){
					  workorder.setOpportunity(rs.getString(idx++));
					}

				}
				workorder.setOffer("Y".equals(rs.getString(idx++)));
				workorder.setBlocked("Y".equals(rs.getString(idx++)));
				id = rs.getLong(idx++);
				boolean hasDebtor = false;
    			if (!rs.wasNull())
			       hasDebtor = true;

			    if (hasTrade()) {
				  if (hasDebtor) {
				    String debtorDetails = rs.getString(idx++);
				    if (!rs.wasNull()) {
				      pos1 = debtorDetails.indexOf('*');
				      workorder.setDebtorName(debtorDetails.substring(0, pos1));
				      long debtorNumber = ABSUtil.toLong(debtorDetails.substring(pos1+1), 0);
				      workorder.setDebtorNumber(debtorNumber);
				    }
				  } else {
				    idx++;
				  }

				  id = rs.getLong(idx++);
				  if (!rs.wasNull()) {
				    String ccDetails = rs.getString(idx++);
				    pos1 = ccDetails.indexOf('*');
				    int ccNumber = ABSUtil.toInt(ccDetails.substring(pos1+1), 0);
				    workorder.setContactPersonNumber(ccNumber);
				    workorder.setContactPersonName(ccDetails.substring(0,pos1));
				  } else {
				    idx++;
				  }

				  // Communication method
				  id = rs.getLong(idx++);
				  if (!rs.wasNull()) {
				    DTOCodeDesc commMethod = new DTOCodeDesc(id, rs.getString(idx++));
				    DescriptionObject descObj = new DescriptionObject();
				    descObj.setLanguage(getSession().getCurrentLanguage());
				    descObj.setDescription(rs.getString(idx++));
				    commMethod.addDescription(descObj);
				    workorder.setDTOCommunicationMethod(commMethod);
				  } else {
				    idx++;
				    idx++;
				  }

				  // Delivery conditions
				  id = rs.getLong(idx++);
				  if (!rs.wasNull()) {
				    DTOCodeDesc shipmentType = new DTOCodeDesc(id, rs.getString(idx++), getSession().getCurrentLanguage(), rs.getString(idx++));
				    workorder.setDTOShipmentType(shipmentType);
				  } else {
				    idx++;
				    idx++;
				  }

				  id = rs.getLong(idx++);
				  if (!rs.wasNull()) {
				    DTOCodeDesc deliveryT = new DTOCodeDesc(id, rs.getString(idx++), getSession().getCurrentLanguage(), rs.getString(idx++));
				    workorder.setDTODeliveryTerms(deliveryT);
				  } else {
				    idx++;
				    idx++;
				  }
				  rs.getDouble(idx++); // theoretical weight
				  rs.getDouble(idx++); // transport costs
				}
				idx++; // skip blockedfor invoicing
				idx++; // skip partialinvoicing
				idx++; // skip external remark
				idx++; // skip discount
				id = rs.getLong(idx++);
                 if(hasTrade() && fromsalesnote){
					boolean noInvoices = rs.getInt(idx++) > 0;
					boolean invoices = rs.getInt(idx++) > 0;

					int invoiceStatus = -1;
					if (!invoices) {
						invoiceStatus = 0;
					} else if (noInvoices && invoices) {
						invoiceStatus = 1;
					} else if (invoices) {
						if (workorder.getStatusCode().equals("30")) {
							invoiceStatus = 2;
						} else {
							invoiceStatus = 1;
						}
					} else {
						invoiceStatus = 0;
					}

					workorder.setInvoiceStatus(invoiceStatus);

					if (notesInvoiceStatus != -1 && notesInvoiceStatus != invoiceStatus) {
						continue;
					}

								workorder.setActivePickListNumbers(rs.getString(idx++));
								workorder.setHistoryPickListNumbers(rs.getString(idx++));
								workorder.setCreationUserID(rs.getLong(idx++));
								workorder.setCreationTimestamp(rs.getTimestamp(idx++));
					al.add(workorder);
					}else{
							workorder.setActivePickListNumbers(rs.getString(idx++));
							workorder.setHistoryPickListNumbers(rs.getString(idx++));
							workorder.setCreationUserID(rs.getLong(idx++));
							workorder.setCreationTimestamp(rs.getTimestamp(idx++));
					  al.add(workorder);
					}
			}
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			try {
				DbUtils.close(rs, stmt);
				if(rsCentral != null)
					rsCentral.close();
				if(stmtCentral != null)
					stmtCentral.close();
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return al;
	}

	@Override
	public ArrayList getCollectionForStatusControl(Transaction trans, SelectionCriteria sc, boolean onlyApproved) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmtPopulateWOSC = null;
		PreparedStatement stmtDept = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			boolean hasAxapta = false;
			try{
				// Failure to check the module is logged and treated as no Axapta, which also
				// shifts the fixed column offsets used below.
				hasAxapta = AppServer.getInstance().hasModule("AXAPTAWORKORDER");
			}catch(Exception ex){
				hasAxapta = false;
				ExceptionHandlerServer.handleWithLogOnly(ex, "");
			}
			// Resetting the customer selection to -1 before building the query keeps a previous
			// selection from adding customer placeholders.
			setCustomerSelID(-1);
			// A bare "," means no visible column, so every column group whose flag depends on it
			// is off.
			VisibleColumns visibleColumns = getShowColumns(",");
			ArrayList rsList = getResultWO(sc, onlyApproved, visibleColumns, hasAxapta);
			String sqlStatement = (String) (rsList.get(0));
			stmtPopulateWOSC = con.prepareStatement(sqlStatement);
			String sqlWhere = null;
			if(rsList != null && rsList.size() > 1){
				sqlWhere = (String) rsList.get(1);
			}
			int i = 1;
			// Bind order must match the placeholder order in the statement from getResultWO:
			// language twice, then business unit once or twice depending on the retrieve option,
			// the date range unless dateSelect is 1, the user profile when not only approved, the
			// customer twice when one is selected, then the criteria.
			stmtPopulateWOSC.setLong(i++, this.getSession().getCurrentLanguage().getID());
			stmtPopulateWOSC.setLong(i++, this.getSession().getCurrentLanguage().getID());
		
			if (this.getRetrieveDataOption() == 0 || this.getRetrieveDataOption() == 2) {
				stmtPopulateWOSC.setLong(i++, this.getSession().getCurrentBusinessUnit().getID());
			}
			else {
				stmtPopulateWOSC.setLong(i++, this.getSession().getCurrentBusinessUnit().getID());
				stmtPopulateWOSC.setLong(i++, this.getSession().getCurrentBusinessUnit().getID());
			}
			
			if (this.getDateSelect() != 1) {
				stmtPopulateWOSC.setDate(i++, this.getDateFrom());
				stmtPopulateWOSC.setDate(i++, this.getDateTo());
			}
			
			if (!onlyApproved) {
				stmtPopulateWOSC.setLong(i++, this.getSession().getSysUserProfile().getID());
			}
			
			long customerSelID = this.getCustomerSelID();		
			if(customerSelID > 0){
				stmtPopulateWOSC.setLong(i++, customerSelID);
				stmtPopulateWOSC.setLong(i++, customerSelID);
			}

			if (sqlWhere != null) {
				this.doBindVariables(i++, stmtPopulateWOSC, sc);
			}
			
			String sqlStatementDept = "select C.CUSTOMER_LINK_ID,C.CUSTOMERNUMBER,C.NAME, D.DEPARTMENT_LINK_ID,D.DEPARTMENTNUMBER,D.DESCRIPTION from "
			+ "CUSTOMER_LINK C,DEPARTMENT_LINK D, DISTRIBUTIONPOINT_LINK DP,WEAREREMPLOYMENT_LINK W where C.CUSTOMER_LINK_ID = D.CUSTOMER_LINK_ID AND "
			+ " D.DEPARTMENT_LINK_ID = DP.DEPARTMENT_LINK_ID AND DP.DISTRIBUTIONPOINT_LINK_ID = W.DISTRIBUTIONPOINT_LINK_ID"
			+ " AND W.WEAREREMPLOYMENT_LINK_ID = ? ";

			stmtDept = con.prepareStatement(sqlStatementDept);
			
			rs = stmtPopulateWOSC.executeQuery();
			// The fetch size is only a capacity hint; the list still grows with each row.
			al = new ArrayList(rs.getFetchSize());
											
			int index = 0;
			WorkOrder workorder = null;
			WearerEmployment we = null;
			Wearer wearer = null;
			long existSubst = this.getExistSubst();
			while (rs.next()) {
				int cIndex = 1;
				long id = rs.getLong(index + (cIndex++));
				workorder = new WorkOrder(id);
				// substitutes filter: 1 keeps orders with substitutes, 2 keeps orders without
				if (existSubst == 0 || ((rs.getInt(index + cIndex + 41) > 0) && existSubst == 1) || ((rs.getInt(index + cIndex + 41) <= 0) && existSubst == 2)) {
					workorder.setWorkOrderNumber(rs.getLong(index + (cIndex++)));
					workorder.setNeededDate(rs.getDate(index + (cIndex++)));
					workorder.setExpectedCompleteDate(rs.getDate(index + (cIndex++)));									
					Status s = new Status(rs.getLong(index + (cIndex++)));
					s.setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(index + (cIndex++)));
					// The status code is read ahead at an offset from the current position, not in
					// sequence; it must move if columns are inserted between the status
					// description and that code.
					s.setCode(rs.getString(index + cIndex + 19));
					workorder.setStatus(s);
					long id7 = rs.getLong(index + (cIndex++));
					if (!rs.wasNull()) {
						Route r = new Route(id7);
						r.setRouteNumber(rs.getInt(index + cIndex++));
						r.setDescription(rs.getString(index + (cIndex++)));
						Day d = new Day(rs.getLong(index + (cIndex++)));
						d.setAllDescriptions(this.getSession().getCurrentLanguage(), rs.getString(index + (cIndex++)));
						r.setDrivingDay(d);
						workorder.setRoute(r);
				   }
					else {
						// Each null branch advances cIndex by exactly the columns the non-null
						// branch would read, so every later sequential read stays aligned.
						cIndex += 4;
					}

				 long id12 = rs.getLong(index + (cIndex++));				 	 
					if (!rs.wasNull()) {
						Customer c = new Customer(id12);
						c.setNumber(rs.getLong(index + (cIndex++)));
						c.setName(rs.getString(index + (cIndex++)));
						workorder.setCustomer(c);
					}
					else {
						cIndex += 2;
					}
				
					// The wearer employment id is peeked five columns ahead so the wearer block
					// can be skipped whole when it is null; the wearer id, number and name that
					// follow are read in sequence only when it is present.
					long id20 = rs.getLong(index + cIndex + 5);
					if (!rs.wasNull()) {
						we = new WearerEmployment(id20);
						wearer = new Wearer();
						long id15 = rs.getLong(index + (cIndex++));
						if(!rs.wasNull()){
							wearer.setID(id15);
							// Remark and inactive date are read at fixed offsets from the wearer
							// id; the inactive date sits one column further when the Axapta line
							// number is part of the select.
							wearer.setRemark(rs.getString(index + cIndex + 25));
							if(hasAxapta){
								wearer.setDateInactive(rs.getDate(index + cIndex + 62));
							}else{
								wearer.setDateInactive(rs.getDate(index + cIndex + 61));
							}
						}
						wearer.setWearerNumber(rs.getLong(index + (cIndex++)));
						wearer.setFullName(rs.getString(index + (cIndex++)));
						we.setWearer(wearer);							
						workorder.setWearerEmployment(we);	
						// The department lookup runs once per wearer row and fills the customer
						// only when the join gave none, so dep must not be null here.
						Department dep = this.getDepartment(trans, workorder.getWearerEmployment().getID());
						if (workorder.getCustomer() == null)
							workorder.setCustomer(dep.getCustomer());
					}
					else {
						cIndex += 3;
					}
					workorder.setSystemUserID(rs.getLong(index + (cIndex++))); 
					workorder.setTimestamp(rs.getTimestamp(index + (cIndex++)));																						
					// Skips a selected column that is not mapped onto the work order.
					cIndex++;
					workorder.setLabelsPrinted("Y".equals(rs.getString(index + (cIndex++))));
					workorder.setPickListPrinted("Y".equals(rs.getString(index + (cIndex++))));
					workorder.setAllowPhasedDelivery("Y".equals(rs.getString(index + (cIndex++))));
					workorder.setEmblemPickListPrinted("Y".equals(rs.getString(index + (cIndex++))));
					workorder.setDeliverFrom(rs.getLong(index + (cIndex++)));
					cIndex++;
					workorder.setBusinessUnit(new BusinessUnit(rs.getLong(index + (cIndex++))));
					// String equals on these columns throws on a null value; the columns read this
					// way are assumed never null, unlike those compared as "Y".equals.
					workorder.setOrdered(rs.getString(index + (cIndex++)).equals("Y"));
					workorder.setReferenceNumber(rs.getString(index + (cIndex++)));
					workorder.setOrigin(rs.getInt(index + (cIndex++)));
					workorder.setExistPurchaseOrder(rs.getInt(index + (cIndex++)) > 0);
					workorder.getBusinessUnit().setCode(rs.getString(index + (cIndex++)));
					workorder.setRequestDate(rs.getDate(index + (cIndex++)));
					workorder.setEntryDate(rs.getDate(index + (cIndex++)));
					workorder.setCompletionDate(rs.getDate(index + (cIndex++)));
					workorder.setPickDate(rs.getDate(index + (cIndex++)));
					// Phased delivery is set a second time from a later column, overwriting the
					// value read a few columns earlier.
					workorder.setAllowPhasedDelivery(rs.getString(index + (cIndex++)).equals("Y")); 
					workorder.setRemark(rs.getString(index + (cIndex++)));
					workorder.setBillToCustomerRelated("Y".equals(rs.getString(index + (cIndex++))));
					workorder.setCustomerOwned("Y".equals(rs.getString(index + (cIndex++))));
					cIndex++;
					workorder.setAvailability(rs.getInt(index + (cIndex++)));
					workorder.setExistSubstitutes(rs.getInt(index + (cIndex++)) > 0); 
					workorder.setDirectInvoice(rs.getString(index + (cIndex++)).equals("Y"));
					long id45 = rs.getLong(index + (cIndex++)); 
					if (!rs.wasNull()) {
						workorder.setInvoiceBusinessUnit(new BusinessUnit(id45));
						workorder.getInvoiceBusinessUnit().setCode(rs.getString(index + (cIndex++)));
					}
					else {
						workorder.setInvoiceBusinessUnit(null);
						cIndex++;
					}
					long id47 = rs.getLong(index + (cIndex++));
					if (!rs.wasNull()) {
						workorder.setDistributionPoint(new DistributionPoint(id47));
						workorder.getDistributionPoint().setDescription(rs.getString(index + (cIndex++)));
					}
					else {
						workorder.setDistributionPoint(null);
						cIndex++;
					}
					// Without a customer the three service team columns are skipped unread, even
					// when they hold values.
					if (workorder.getCustomer() !=null) {
						long id49 = rs.getLong(index + (cIndex++));
						if (!rs.wasNull()) {
							workorder.getCustomer().setServiceTeam(new ServiceTeam(id49));
							workorder.getCustomer().getServiceTeam().setCode(rs.getString(index + (cIndex++)));
							workorder.getCustomer().getServiceTeam().setDescription(rs.getString(index + (cIndex++)));
						}
						else {
							cIndex += 2;
						}
					}
					else {
						cIndex += 3;
					}
					workorder.setAxaptaVKONr(rs.getString(index + (cIndex++)));
					workorder.setExported(rs.getString(index + (cIndex++)).equals("Y"));
					workorder.setExportDate(rs.getDate(index + (cIndex++)));
					workorder.setSLADeliveryDate(rs.getDate(index + (cIndex++)));
					workorder.setReasonCode(new ReasonCode(rs.getLong(index + (cIndex++))));
					workorder.getReasonCode().setCode(rs.getString(index + (cIndex++)));
					workorder.getReasonCode().setInventoryTrigger(rs.getInt(index + (cIndex++)));
					workorder.getReasonCode().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index + (cIndex++))));
					workorder.setStartRentFrom(rs.getInt(index + (cIndex++)));
					workorder.setStartRentDate(rs.getDate(index + (cIndex++)));
					// The line number column exists only with the Axapta module, so without it no
					// column is consumed and the line number is blank.
					if (hasAxapta) {
						workorder.setLineNumber(rs.getString(index + (cIndex++)));
					}
					else {
						workorder.setLineNumber("");
					}					
					long idDept = rs.getLong(index + (cIndex++));
					if (rs.wasNull()) {
						workorder.setPlantDepartment(null);
						cIndex += 2;
					}
					else {
						PlantDepartment pld = new PlantDepartment(idDept);
						pld.setCode(rs.getString(index + (cIndex++)));
						pld.setDescription(rs.getString(index + (cIndex++)));
						workorder.setPlantDepartment(pld);
					}
					workorder.setCreationUserID(rs.getLong(index + (cIndex++)));
					workorder.setWebUserName(rs.getString(index + (cIndex++)));
					workorder.setReplacement("Y".equals(rs.getString(index + (cIndex++))));
					workorder.setWorkOrderPrinted("Y".equals(rs.getString(index + (cIndex++))));
					long id1 = rs.getLong(index + (cIndex++));	
					if (!rs.wasNull()) {
						DistributionPoint dp = new DistributionPoint(id1);
						Department d = new Department(rs.getLong(index + (cIndex++)));
						d.setNumber(rs.getLong(index + (cIndex++)));
						d.setDescription(rs.getString(index + (cIndex++)));
						dp.setDepartment(d);
						if (workorder.getWearerEmployment() != null) {
							workorder.getWearerEmployment().setDistributionPoint(dp);
						}
					}
					else {
						cIndex++;
						cIndex++;
						cIndex++;
						if (!rs.wasNull()) {	
							Department d = new Department(rs.getLong(index + (cIndex++)));
							d.setNumber(rs.getLong(index + (cIndex++)));
							d.setDescription(rs.getString(index + (cIndex++)));
							if (workorder.getDistributionPoint() != null) {
								workorder.getDistributionPoint().setDepartment(d);
							}
						}
					}									 																																	
					// the stock room columns sit at a fixed position, one further when the Axapta line number is selected
					long idProcessingStockRoom;
					if (hasAxapta) {
						idProcessingStockRoom = rs.getLong(index + 79);
						cIndex = 80;
					}else {
						idProcessingStockRoom = rs.getLong(index + 78);	
						cIndex = 79;
					}					
					if (!rs.wasNull()) {
						StockRoom sr = new StockRoom(idProcessingStockRoom);
						workorder.setProcessingStockRoom(sr);
						sr.setRegisterPickingForWorkorder(rs.getString(index + (cIndex++)).equals("Y"));
						sr.setRegisterPickingForSalesNote(rs.getString(index + (cIndex++)).equals("Y"));
						sr.setRegisterPickingForGeneralPool(rs.getString(index + (cIndex++)).equals("Y"));
						sr.setRegisterPickingForCustomerPool(rs.getString(index + (cIndex++)).equals("Y"));
						sr.setRegisterPickingForStockDeliver(rs.getString(index + (cIndex++)).equals("Y"));										
					}
					else {
						cIndex += 5;
					}
					
					workorder.setDriverSales(rs.getString(index + (cIndex++)).equals("Y"));
					long idDriverEmployee = rs.getLong(index + (cIndex++)); 
					if (!rs.wasNull()) {
						workorder.setDriverEmployee(new Employee(idDriverEmployee));
						workorder.getDriverEmployee().setEmployeeNumber(rs.getLong(index + (cIndex++)));
						workorder.getDriverEmployee().setName(rs.getString(index + (cIndex++)));
					}
					else {
						cIndex += 2;
					}
					long idTruck = rs.getLong(index + (cIndex++));
					if (!rs.wasNull()) {
						workorder.setTruck(new Truck(idTruck));
						workorder.getTruck().setCode(rs.getString(index + (cIndex++)));
						workorder.getTruck().setDescription(rs.getString(index + (cIndex++)));
					}
					else {
						cIndex += 2;
					}
					if (workorder.getProcessingStockRoom() != null) {
						workorder.getProcessingStockRoom().setCode(rs.getString(index + (cIndex++)));
						workorder.getProcessingStockRoom().setName(rs.getString(index + (cIndex++)));										
					}
					else {
						cIndex++;
						cIndex++;		  			
					}
					int stopNr = rs.getInt(index + (cIndex++));
					if (!rs.wasNull())
						workorder.setStopNumber(stopNr);
					else
						workorder.setStopNumber(null);										
					workorder.setActivePickListNumbers(rs.getString(index + (cIndex++)));
					workorder.setHistoryPickListNumbers(rs.getString(index + (cIndex++)));
					workorder.setWorkOrderPicked(rs.getString(index + (cIndex++)).equals("Y"));
					workorder.setReservationTimestamp(rs.getTimestamp(index + (cIndex++)));
					workorder.setLastPrintedDate(rs.getDate(index + (cIndex++)));   
					workorder.setLastPrintedSystemUserID(rs.getLong(index + (cIndex++))); 
					workorder.setRanking(rs.getString(index + (cIndex++)));
					workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(index + (cIndex++))));
					workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(index + (cIndex++))));
					// Four columns belong to the managing business unit and its plant; they are
					// skipped when there is no processing stock room or no business unit id.
					if (workorder.getProcessingStockRoom() != null) {
						long anID = rs.getLong(index + (cIndex++)); 
						if (!rs.wasNull()) {
							final BusinessUnit bu = new BusinessUnit(anID); 
							bu.setCode(rs.getString(index + (cIndex++))); 
							anID = rs.getLong(index + (cIndex++)); 
							if (!rs.wasNull()) {
								final Plant plant = new Plant(anID); 
								plant.setCode(rs.getString(index + (cIndex++))); 
								bu.setPlant(plant); 
							}
							else {
								cIndex++; 
							}
							workorder.getProcessingStockRoom().setManagedByBU(bu); 
							
						} else {
							cIndex++; 	
							cIndex++; 
							cIndex++; 
						}
					}
					else {
						cIndex++; 	
						cIndex++; 
						cIndex++; 	
						cIndex++; 	
					}
					workorder.setAvailabilityTimestamp(rs.getTimestamp(index + (cIndex++)));
					id = rs.getLong(index + (cIndex++)); 
					if (!rs.wasNull()) {
						workorder.setMovedWearerEmploymentLink(new WearerEmploymentLink(id));
						// format: wearer number & wearer name & customer number
						final String numberName = rs.getString(index + (cIndex++));
						if (!rs.wasNull() && !numberName.isEmpty()) {
							final String result[] = numberName.split("&");
							workorder.getMovedWearerEmploymentLink().setWearerNumber(Long.parseLong(result[0]));
							workorder.getMovedWearerEmploymentLink().setWearerName(result[1]);
							workorder.setMovedCustomerNumber(Long.parseLong(result[2]));
						}
					}
					else {
						cIndex++; 
					}
					long opId = rs.getLong(index + (cIndex++));
					if (rs.wasNull()) {
						workorder.setOrderPriority(null);
					}
					else {
						workorder.setOrderPriority(new OrderPriority(opId));
					}
					// The order priority detail columns are read only when one of its display
					// columns is visible, matching the select that includes them only then.
					if (visibleColumns.SHOWCOLUMNORDERPRIORITY) {
						if (workorder.getOrderPriority() !=null) {
							workorder.getOrderPriority().setCode(rs.getString(index + (cIndex++)));
							workorder.getOrderPriority().setSequenceNumber(rs.getShort(index + (cIndex++)));
							workorder.getOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(index + (cIndex++))));
							workorder.getOrderPriority().setPriorityColor(rs.getString(index + (cIndex++)));
							workorder.getOrderPriority().addDescription(new DescriptionObject('X', this.getSession().getCurrentLanguage(), rs.getString(index + (cIndex++))));
						}
						else {
							cIndex++; 
							cIndex++; 
							cIndex++; 
							cIndex++; 
							cIndex++; 
						}
					}				
					al.add(workorder);
				}
			}
		}
		catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}	finally {
			try {
				DbUtils.close(rs);
				if (stmtPopulateWOSC != null) stmtPopulateWOSC.close();
				if (stmtDept != null) stmtDept.close();
			}
			catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		// Returns null when the SQL exception handler returns without throwing before the list was
		// created.
		return al;
	}

	

	
	
/**
 * One flag per column group, each true when any of its display column numbers appears in the
 * visible list.
 */
private static class VisibleColumns {
	public boolean SHOWCOLUMNROUTE; 
	public boolean SHOWCOLUMNPLANTDEPT;
	public boolean SHOWCOLUMNINVBU;
	public boolean SHOWCOLUMNSEVTEAM;
	public boolean SHOWCOLUMNTRUCK;
	public boolean SHOWCOLUMNREASONCODE;
	public boolean SHOWCOLUMNSTOCKROOM;
	public boolean SHOWCOLUMNPICKLISTACT;
	public boolean SHOWCOLUMNDRIVEREMPL;
	public boolean SHOWCOLUMNORDERPRIORITY;
	public boolean SHOWCOLUMNPICKLISTHIST;
	
}

 /**
  * Wraps the list in commas so a number only matches as a whole entry, for example ",4," and not
  * the 4 in 44; the single comma stays as is.
  */
 private VisibleColumns getShowColumns(String visibleColumns){
	if(!visibleColumns.equals(","))
		visibleColumns = ("," + visibleColumns + ",");
	
	VisibleColumns result = new VisibleColumns();
	result.SHOWCOLUMNROUTE = isVisibleCol(visibleColumns, 4) || isVisibleCol(visibleColumns, 5)|| 
	isVisibleCol(visibleColumns, 6);
	result.SHOWCOLUMNPLANTDEPT = isVisibleCol(visibleColumns, 38) || isVisibleCol(visibleColumns, 39);
	result.SHOWCOLUMNINVBU = isVisibleCol(visibleColumns, 30);
	result.SHOWCOLUMNSEVTEAM = isVisibleCol(visibleColumns, 32) || isVisibleCol(visibleColumns, 33);
	// Columns 48 and 49 switch on both the truck and the stock room groups.
	result.SHOWCOLUMNTRUCK = isVisibleCol(visibleColumns, 48) || isVisibleCol(visibleColumns, 49) || 
	isVisibleCol(visibleColumns, 54) || isVisibleCol(visibleColumns, 55);
	result.SHOWCOLUMNREASONCODE = isVisibleCol(visibleColumns, 34) || isVisibleCol(visibleColumns, 35);
	result.SHOWCOLUMNSTOCKROOM = isVisibleCol(visibleColumns, 48) || isVisibleCol(visibleColumns, 49) || 
	isVisibleCol(visibleColumns, 50) || isVisibleCol(visibleColumns, 51);
	result.SHOWCOLUMNPICKLISTACT = isVisibleCol(visibleColumns, 44);
	result.SHOWCOLUMNDRIVEREMPL = isVisibleCol(visibleColumns, 46) || isVisibleCol(visibleColumns, 52) ||
	isVisibleCol(visibleColumns, 53);
	result.SHOWCOLUMNORDERPRIORITY = isVisibleCol(visibleColumns, 56) || isVisibleCol(visibleColumns, 57) 
	|| isVisibleCol(visibleColumns, 58)|| isVisibleCol(visibleColumns, 59)|| 
	isVisibleCol(visibleColumns, 60);		
	result.SHOWCOLUMNPICKLISTHIST = isVisibleCol(visibleColumns, 106);
	return result;
}

    
   /* builds the work order selection statement from the selection criteria and returns it in a list */
   private ArrayList getResultWO(SelectionCriteria sc, boolean onlyApproved, VisibleColumns visibleColumns, boolean hasAxapta) throws ServerArchipelException
   {
      ArrayList rsList = new ArrayList();
      if (getSession().getCurrentBusinessUnit() != null) {            
          try {
            hasAxapta = AppServer.getInstance().hasModule("AXAPTAWORKORDER");
          } catch (Exception ex) {
            hasAxapta = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
          }
      }

      try
      {
         String sqlActPickListNumberSubSelect = "";
         String sqlHistPickListNumberSubSelect = "";
         SelectionCriteria.ConditionObject co;
         String stmp;

         if (sc != null)
         {
            co = sc.getConditionForField("retrieveDataOption");
            if (co != null)
            {
               setRetrieveDataOption(((Byte)co.value).byteValue());
               sc.removeCondition(co);
            }
            co = sc.getConditionForField("selectDate");
            if (co != null)
            {
               setDateSelect(((Integer)co.value).intValue());
               sc.removeCondition(co);
            }
            co = sc.getConditionForField("selectDateFrom");
            if (co != null)
            {
               setDateFrom((Date)co.value);
               sc.removeCondition(co);
            }
            co = sc.getConditionForField("selectDateTo");
            if (co != null)
            {
               setDateTo((Date)co.value);
               sc.removeCondition(co);
            }
         }         

         // correlated subquery for getting the Actual PickList Numbers for each row
         if(visibleColumns.SHOWCOLUMNPICKLISTACT) // only in case column is displayed
            sqlActPickListNumberSubSelect = " ,( SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group (order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber " +
                                            "  FROM " +
                                            "  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id " +
                                            " FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S " +
                                            " WHERE PL.PICKLIST_ID=PLL.PICKLIST_ID" +
                                            " AND PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID" +
                                            " AND UPPER(PLO.BASELINETABLE)='"+ "WORKORDERLINE" +"'"+
                                            " AND PL.STATUS_ID=S.STATUS_ID AND S.STATUSTYPE = '"+"PL"+"' AND S.CODE <> '"+"40"+"' AND S.CODE <> '"+"60"+"'" +
                                            " AND PLO.BASELINETYPE=B.ORIGIN" + 
                                            " AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID" +
                                            " AND WOL.WORKORDER_ID=B.WORKORDER_ID " +
                                            (isOracle112Compatible() ? "" : "order by picklistnumber")
                                            +") x " + 
											// filter on origin and work order of the outer row
											"  where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id" +
                                            " group by A.WORKORDER_ID) "; 

         // correlated subquery for getting the Historic PickList Numbers for each row
         if(visibleColumns.SHOWCOLUMNPICKLISTHIST) // only in case column is displayed
            sqlHistPickListNumberSubSelect = " ,( SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group (order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber " +
                                             "  FROM " +
                                             "  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id " +
                                             " FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S " +
                                             " WHERE PL.PICKLIST_ID=PLL.PICKLIST_ID" +
                                             " AND PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID" +
                                             " AND UPPER(PLO.BASELINETABLE)='"+ "WORKORDERLINE" +"'"+
                                             " AND PL.STATUS_ID=S.STATUS_ID AND S.STATUSTYPE = '"+"PL"+"' AND S.CODE = '"+"60"+"'" +
                                             " AND PLO.BASELINETYPE=B.ORIGIN" + 
                                             " AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID" +
                                             " AND WOL.WORKORDER_ID=B.WORKORDER_ID " +
                                             (isOracle112Compatible() ? "" : "order by picklistnumber")
                                             +") x " +
											 // filter on origin and work order of the outer row
                                             "  where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id" +
                                             " group by A.WORKORDER_ID) "; 
                                            
         StringBuffer sqlStatement = new StringBuffer();

         
         sqlStatement.append("select A.workorder_id , A.workordernumber, A.neededdate , A.expectedcompletedate , A.status_id, " +
                             getCFsDescriptionSubSelect("A.status_id", "status") + ", " +
                             "r.route_id, " +
                             "r.routenumber, " +
                             "r.description, " +
                             "r.drivingday_id, " +
                             getCFsDescriptionSubSelect("r.drivingday_id", "day") +", " +
                             "customer.customer_id, " +
                             "customer.customernumber, " +
                             "customer.name," +
                             "C.wearer_id, " +
                             "B.WEARERNUMBER, " +
                             "B.WEARERNAME, " +
                             "A.SYSTEMUSER_ID,A.TIMESTAMP, " +
                             "B.WEAREREMPLOYMENT_LINK_ID ," +
                             "A.labelsprinted , " +
                             "A.picklistprinted , " +
                             "A.ALLOWPHASEDELIVERY, " +
                             "A.emblempicklistprinted , " +
                             "A.deliverfrom, " +
                             "s.code, " +
                             "A.businessunit_id, " +
                             "a.ordered, " +
                             "a.referencenumber, a.origin, " +
                             "(select count(wol.workorderline_id) from workorderline wol where wol.workorder_id = a.workorder_id and" +
                             " wol.purchaseorderline_id is not null), " +
                             "(select bu.code from businessunit bu where bu.businessunit_id = a.businessunit_id), " +
                             "a.requestdate,a.entrydate,a.completiondate,a.pickdate,a.allowphasedelivery,A.REMARK,  " +
                             "a.billtocustomerrelated, a.customerowned, C.remark, a.availability, " +
                             "(select sum(wol.QUANTITYSUBSTITUTE) from workorderline wol where wol.workorder_id = a.workorder_id) " +
                             ",a.directinvoice, a.invoicebusinessunit_id , bu2.code, " +
                             "a.distributionpoint_link_id, dpoint.description, " +
                             " stm.serviceteam_id, stm.code, stm.description, " +
                             " A.AXAPTAVKONR, A.EXPORTED, A.EXPORTDATE, A.SLADELIVERYDATE, " +
                             "A.REASONCODE_ID, RC.CODE, RC.inventorytrigger, " +
                             getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", getSession().getCurrentLanguage().getID()+"")+","+
                             "A.STARTRENTFROM, A.STARTRENTDATE " +
                             (hasAxapta ? " , " + selectForLineNumber : "") +
                             ", a.plantdepartment_id, pld.code, pld.description, a.creationuser_id, a.webuser, a.replacement , a.workorderprinted, " +
                             "  dp1.distributionpoint_id, dept1.department_id,dept1.departmentnumber,dept1.description ," + 
                             "  dpoint.distributionpoint_id, dept2.department_id,dept2.departmentnumber,dept2.description ")
                             .append(" , c.dateinactive ")
                             .append(" , a.processingstockroom_id ")
                             .append(" , SR.REGISTERPICKINGFORWORKORDER ")
                             .append(" , SR.REGISTERPICKINGFORSALESNOTE ")
                             .append(" , SR.REGISTERPICKINGFORGENERALPOOL ")
                             .append(" , SR.REGISTERPICKINGFORCUSTOMERPOOL ")
							 .append(" , SR.REGISTERPICKINGFORSTOCKDELIVER  ")
                             .append(", A.DRIVERSALES, A.DRIVEREMPLOYEE_ID, E.EMPLOYEENUMBER, E.NAME, A.TRUCK_ID, T.CODE, T.DESCRIPTION  ")
                             .append(", SR.CODE, SR.NAME ")
                             .append(", A.STOPNUMBER ")
                             .append(sqlActPickListNumberSubSelect)
                             .append(sqlHistPickListNumberSubSelect) 
                             .append(" , A.WORKORDERPICKED, A.RESERVATIONTIMESTAMP ")
                             .append(" , A.LASTPRINTED_DATE, A.LASTPRINTEDSYSTEMUSER_ID ")
                            	.append(",(select cr.ranking from customerranking cr  where cr.customerranking_id = customer.customerranking_id)"+
                             ", a.fixedstockroom, a.expressorder, bu3.businessunit_id, bu3.code, pl.plant_id, pl.code ")
                             .append(", A.AVAILABILITYTIMESTAMP, A.MOVEDWEAREREMPLOYMENTLINK_ID ")
                             // wearer number, wearer name and customer number of the moved wearer employment link
                             .append(", (select movedWE.Wearernumber || '&'|| movedWE.Wearername || '&'|| c.customernumber\n")
                             .append("from weareremployment_link movedWE ,\n")
                             .append("distributionpoint dp,department d, customer c \n")
                             .append("where dp.distributionpoint_id = movedWE.Distributionpoint_Link_Id\n")
                             .append("and d.department_id = dp.department_id\n")
                             .append("and c.customer_id = d.customer_id\n")
                             .append("and movedWE.Weareremployment_Link_Id = A.movedweareremploymentlink_id) \n")
                             .append(", A.ORDERPRIORITY_ID ")
                             .append(visibleColumns.SHOWCOLUMNORDERPRIORITY ? ", opr.prioritycode, opr.sequencenumber, opr.active, opr.prioritycolor , "
                            		 + getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", "" + getSession().getCurrentLanguage().getID()) : " ")
                             // ****************************************  FROM  **************************************************************
                             .append("from workorder A ")
                             .append("        left outer join EMPLOYEE E on A.DRIVEREMPLOYEE_ID = E.EMPLOYEE_ID  ")
                             .append("        left outer join TRUCK T on A.TRUCK_ID = T.TRUCK_ID ")
                             .append(visibleColumns.SHOWCOLUMNORDERPRIORITY ? " LEFT OUTER JOIN orderpriority opr ON a.orderpriority_id = opr.orderpriority_id " : " ")
                             // processing stockroom with its managing business unit and plant
                             .append("        left outer join (stockroom sr join (businessunit bu3 join plant pl on bu3.plant_id = pl.plant_id) on sr.managedbybu_id = bu3.businessunit_id) on a.processingstockroom_id = sr.stockroom_id ")
                             .append("        left outer join route r on A.route_id = r.route_id ")
                             .append("        left outer join customer on A.customer_link_id = customer.customer_id ")
                             .append("        left outer join serviceteam stm on customer.serviceteam_id = stm.serviceteam_id ")
                             .append("        left outer join systemuser sysu on a.creationuser_id = sysu.systemuser_id ")
                             .append("        left outer join weareremployment_link B ")
                             .append("            on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID ")
                             .append("        left outer join  ") 
                             .append("              ( weareremployment BB left outer join wearer C  ")
                             .append("                                          on BB.wearer_id = C.wearer_id ) ")
                             .append("            on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID ")
                             .append("        left outer join businessunit bu2 on a.invoicebusinessunit_id = bu2.businessunit_id ")
                             .append("        left outer join plantdepartment pld on a.plantdepartment_id = pld.plantdepartment_id ")
                             .append("    left outer join (  distributionpoint_link dpoint left outer join ")
                             .append("              ( distributionpoint p left outer join department dept2  ")
                             .append("                   on dept2.department_id = p.department_id ) ")
                             .append("                  on dpoint.distributionpoint_id = p.distributionpoint_id ) ")
                             .append("    on A.distributionpoint_link_id = dpoint.distributionpoint_link_id ")
                             // distribution point and department of the wearer employment link
                             .append("    left outer join ")
                             .append("     (weareremployment_link wel left outer join    ")
                             .append("     (distributionpoint_link dp_link left outer join      ")
                             .append("      ( distributionpoint dp1 left outer join department dept1  ")
                             .append("       on dept1.department_id = dp1.department_id )  ")
                             .append("      on dp1.distributionpoint_id = dp_link.distributionpoint_id)")
                             .append("        on wel.distributionpoint_link_id = dp_link.distributionpoint_link_id)")
                             .append("      on A.weareremployment_link_id = wel.weareremployment_link_id ") 
                             // *****************************************  WHERE  *****************************************************
                             .append("      , status s, reasoncode rc ").append("where A.status_id = s.status_id and ")
                             .append(getRetrieveDataOption() != 0 && getRetrieveDataOption() != 2 ? 
                                     " A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?)  AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id FROM stockroom WHERE stockroom.managedbybu_id = ?)"
                                     :"a.businessunit_id = ? ")
                             .append(" and a.reasoncode_id = rc.reasoncode_id  ");
                             // *****************************************  WHERE - Date(s)  *****************************************************
         
         String selectDateFilter = "";
         switch (getDateSelect())
         {
            case 2:
               selectDateFilter = " and ? <= A.entryDate and A.entryDate <= ? ";
               break;
            case 3:
               selectDateFilter = " and ? <= A.neededDate and A.neededDate <= ? ";
               break;
            case 4:
               selectDateFilter = " and ? <= A.requestDate and A.requestDate <= ? ";
               break;
            case 5:
               selectDateFilter = " and ? <= A.internalShippingDate and A.internalShippingDate <= ? ";
               break;
            case 6:
               selectDateFilter = " and ? <= A.expectedCompleteDate and A.expectedCompleteDate <= ? ";
               break;
         }   
         sqlStatement.append(selectDateFilter);
         
         // ***************************  WHERE - Selected options	  *****************************************
         ArrayList statusIn = new ArrayList();
         ArrayList statusNotIn = new ArrayList();
         ArrayList originIn = new ArrayList();
         ArrayList originNotIn = new ArrayList();
         if(onlyApproved) 
         {
        	statusNotIn = addValueToArray(statusNotIn, "05", null);        	
            
         	originNotIn = addValueToArray(originNotIn, 7, null);
         }
         else 
         {
            statusIn = addValueToArray(statusIn, "05", statusNotIn);
 	        sqlStatement.append(" and exists (select d.businessunit_id from businessunitsperusergroup d ,systemuser e where ")
 	        .append(" d.businessunit_id = a.businessunit_id and d.usergroup_id = e.usergroup_id and e.systemuser_id = ? )");   
         }
        
         ArrayList statusesNew = getStatusStrFromCondition(sc, "statusnew", "10", true);
         ArrayList statusesInProgress = getStatusStrFromCondition(sc, "statusinprogress", "20", false);
         ArrayList statusesPicked = getStatusStrFromCondition(sc, "statusinprogress", "15", true);
         ArrayList statusesWithPriority = getStatusStrFromCondition(sc, "statuswithpriority", "25", true);
         ArrayList statusesComplete = getStatusStrFromCondition(sc, "statuscomplete", "30", true);
         ArrayList statusesCancelled = getStatusStrFromCondition(sc, "statuscancelled", "40", true);
         
         if(statusesNew != null)
         {
            if (!statusesNew.get(1).equals(""))
               statusNotIn = addValueToArray(statusNotIn, "10", null);
            if (!statusesNew.get(0).equals(""))
               statusIn = addValueToArray(statusIn, "10", statusNotIn);
         }
         if(statusesInProgress != null)
         {      
            if (!statusesInProgress.get(1).equals("")) 
               statusNotIn = addValueToArray(statusNotIn, "20", null);
            if (!statusesInProgress.get(0).equals("")) 
               statusIn = addValueToArray(statusIn, "20", statusNotIn);
         }
         if(statusesPicked != null)
         {
            if (!statusesPicked.get(1).equals(""))
               statusNotIn = addValueToArray(statusNotIn, "15", null);
            if (!statusesPicked.get(0).equals(""))
               statusIn = addValueToArray(statusIn, "15", statusNotIn);
         }    
         if(statusesWithPriority != null)
         {
            if (!statusesWithPriority.get(1).equals("")) 
               statusNotIn = addValueToArray(statusNotIn, "25", null);
            if (!statusesWithPriority.get(0).equals("")) 
               statusIn = addValueToArray(statusIn, "25", statusNotIn);
         }
         if(statusesComplete != null)
         {
            if (!statusesComplete.get(1).equals("")) 
               statusNotIn = addValueToArray(statusNotIn, "30", null);
            if (!statusesComplete.get(0).equals("")) 
               statusIn = addValueToArray(statusIn, "30", statusNotIn);
         }
         if(statusesCancelled != null)
         {
            if (!statusesCancelled.get(1).equals("")) 
               statusNotIn = addValueToArray(statusNotIn, "40", null);
            if (!statusesCancelled.get(0).equals("")) 
               statusIn = addValueToArray(statusIn, "40", statusNotIn);
         }
         
         //remove from the "in" list the elements present in the "notIn" list
         if (statusNotIn != null && statusNotIn.size()>0 && statusIn != null && statusIn.size()>0) 
         {
         	for (int i = 0; i < statusNotIn.size(); i++) 
         	{
         		int index = statusIn.indexOf(statusNotIn.get(i));
         		if(index>=0)
         			statusIn.remove(index);
         	}
         }

         //strings creation
         if(statusIn != null && statusIn.size()>0)
         {
  				sqlStatement.append(" AND s.code in ( ");
  				for (int i = 0; i < statusIn.size(); i++) {
  	        sqlStatement.append("'"+statusIn.get(i)+"'" +  ", ");
         }
          	sqlStatement.delete(sqlStatement.length()-2, sqlStatement.length()).append(") ");
         }
         else if(statusNotIn != null && statusNotIn.size()>0)
         {
       sqlStatement.append(" AND s.code not in ( ");
            for (int i = 0; i < statusNotIn.size(); i++) {
  	       sqlStatement.append("'"+statusNotIn.get(i)+"'" + ", ");
            }
            sqlStatement = sqlStatement.delete(sqlStatement.length()-2, sqlStatement.length()).append(") ");
         }

         SelectionCriteria.ConditionObject codept = null, cosubst = null;
         setExistSubst(0);
         if (sc != null)
         {
        	 //specific stockroom selection
        	 co = sc.getConditionForField("stockroomsel");
        	 if(co!=null)
        	 {
        		 long stockRoomID = ((Long)co.value).longValue();
        		 sqlStatement.append(" and a.processingstockroom_id="+stockRoomID+" ");
                 sc.removeCondition(co);	 
        	 }  
        	 
            co = sc.getConditionForField("nostockdeliv");
            if (co != null)
            {
				originNotIn = addValueToArray(originNotIn, 8, null);
				originNotIn = addValueToArray(originNotIn, 9, null);
				sc.removeCondition(co);
			}
			co = sc.getConditionForField("stockdeliv");
			if (co != null) {
				sqlStatement.append(" and (nvl(a.weareremployment_link_id, 0) = 0)");
				originIn = addValueToArray(originIn, 8, originNotIn);
				originIn = addValueToArray(originIn, 9, originNotIn);
				sc.removeCondition(co);
			}
            co = sc.getConditionForField("allgarmsel");
            if (co != null)
            {
             sqlStatement.append(" and( ( a.weareremployment_link_id is not null ) or (a.origin = 6 ))");
             sc.removeCondition(co);
            }
            co = sc.getConditionForField("custsel");
            if (co != null)
            {
              setCustomerSelID(((Long) (co.value)).longValue());
              sqlStatement.append(" and( a.customer_link_id = ? or dept2.customer_id = ? )");
              sc.removeCondition(co);
            }
            co = sc.getConditionForField("poolselection");
            if (co != null)
            {
            	// Select all order items without recipient
               sqlStatement.append(" and   ( nvl(a.weareremployment_link_id, 0) = 0 and (a.origin not in ( 6 , 7))) ");
               sc.removeCondition(co);
            }
            co = sc.getConditionForField("stockReplenishmentSelection");
            if (co != null)
            {
            	// Select stock replenishment order items without recipient
               sqlStatement.append(" and (nvl(a.weareremployment_link_id, 0) = 0 and a.origin = 12) ");
               sc.removeCondition(co);
            }
			codept = sc.getConditionForField("wo_deptnumber");
			stmp = "";
			if (codept != null) {
				stmp = " AND ( " + getOneWhereClause("wo_deptnumber",
						"dept1.departmentnumber", codept.relOperator,
						codept.value.toString());
				if (codept.relOperator != 13
						&& codept.relOperator != 14)
					stmp += " OR ";
				else
					stmp += " AND ";
				stmp += getOneWhereClause("wo_deptnumber",
						"dept2.departmentnumber", codept.relOperator,
						codept.value.toString())
						+ " ) ";
				sc.removeCondition(codept);
				sqlStatement.append(stmp);
			}
			codept = sc.getConditionForField("wo_deptname");
			stmp = "";
			if (codept != null) {
				stmp = " AND ( " + getOneWhereClause("wo_deptname",
						"dept1.description", codept.relOperator,
						"'" + codept.value.toString().replace("'", "''") + "'");
				if (codept.relOperator != 13
						&& codept.relOperator != 14)
					stmp += " OR ";
				else
					stmp += " AND ";
				stmp += getOneWhereClause("wo_deptname",
						"dept2.description", codept.relOperator,
						"'" + codept.value.toString().replace("'", "''") + "'")
						+ " ) ";
				sc.removeCondition(codept);
				sqlStatement.append(stmp);
			}
            cosubst = sc.getConditionForField("existSubstitutes");
            if (cosubst != null)
            {
              if(cosubst.value.toString().equals("Y")){setExistSubst(1);}
              if(cosubst.value.toString().equals("N")){setExistSubst(2);}
              sc.removeCondition(cosubst);
            }
            co = sc.getConditionForField("DRIVINGDAY");
            if (co != null)
            {
                // single quotes are doubled so the value stays inside the SQL literal
                sqlStatement.append(" AND R.DRIVINGDAY_ID IN (SELECT DAY_ID FROM DAY_DESC WHERE UPPER(DESCRIPTION)  LIKE UPPER('" + co.value.toString().replace("'", "''") + "%') AND LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + " )");
                sc.removeCondition(co);
            }
            Iterator it = sc.getConditions().iterator();
    		ArrayList toRemove = new ArrayList();
    		while(it.hasNext()){
    			co = (SelectionCriteria.ConditionObject)it.next();
    			if(co.field.equals("origin") && co.boolOperator==9){
    				if(co.relOperator==1) {
    					originIn = addValueToArray(originIn, co.value.toString(), null);
                       	toRemove.add(co);
    				}
    				if(co.relOperator==2) {
                       	originNotIn = addValueToArray(originNotIn, co.value.toString(), originIn);
    					toRemove.add(co);
    				}
    			}
    		}
    		if(toRemove != null && toRemove.size() > 0) {
            	it = toRemove.iterator();
                while (it.hasNext()) 
                   sc.removeCondition((SelectionCriteria.ConditionObject)it.next());
			}
    		 //remove from the "in" list the elements present in the "notIn" list
    		if (originNotIn != null && originNotIn.size()>0 && originIn != null && originIn.size()>0) 
    		{
    	        for (int i = 0; i < originNotIn.size(); i++) 
    	        {
    	        	int index = originIn.indexOf(originNotIn.get(i));
    				if(index>=0)
    					originIn.remove(index);
    			}
    		}
            //strings creation
    		if(originIn != null && originIn.size()>0)
    		{
   				 sqlStatement.append(" AND a.origin in ( ");
   				 for (int i = 0; i < originIn.size(); i++) {
   		           sqlStatement.append(originIn.get(i)+ ", ");
   				 }
   		         sqlStatement = sqlStatement.delete(sqlStatement.length()-2, sqlStatement.length()).append(") ");
    		}
    		else if(originNotIn != null && originNotIn.size()>0)
    		{
      		         sqlStatement.append(" AND a.origin not in ( ");
      		         for (int i = 0; i < originNotIn.size(); i++) {
      		           sqlStatement.append(originNotIn.get(i)+ ", ");
      		       }
      		       sqlStatement = sqlStatement.delete(sqlStatement.length()-2, sqlStatement.length()).append(") ");
    		}
    		 
         }
         String sqlWhere = getSQLWhere(sc);
         if(sqlWhere != null)            
            sqlStatement.append(" AND " + sqlWhere);         

            rsList.add(sqlStatement.toString());            
            
         if(sqlWhere != null)
            rsList.add(sqlStatement.toString());
         return rsList;
      }
      catch (Exception e)
      {
         ExceptionHandlerServer.handle(e);
      }
      return (null);
   }

   
   private ArrayList addValueToArray(ArrayList dest, Object value, ArrayList notIn)
   {
     if(dest !=null && 
        !dest.contains(value) &&
        (notIn == null || notIn.size()==0 || !notIn.contains(value))) 
        dest.add(value);
     return dest;
   }

   
   @Override
   public ArrayList getCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException
   {
      return getCollection(trans, sc, getSession().getCurrentLanguage());
   }

   @Override
   public ArrayList getCollection(Transaction trans, SelectionCriteria sc, Language language) throws ServerArchipelException
   {
      return getCollection(trans, sc, language, false);
   }

  @Override
  public ArrayList getCollection(Transaction trans, SelectionCriteria sc,
                                 Language language, boolean onlyCount) throws
      ServerArchipelException {
    Connection con = trans.getConnection();
    if (language == null) {
      language = this.getSession().getCurrentLanguage();
    }
    PreparedStatement stmt = null;
    ResultSet rs = null;
    ArrayList al = null;
    PreparedStatement stmtCentral = null;
    ResultSet rsCentral = null;
    ArrayList alCentral = null;
    boolean fromsalesnote = false;
    boolean justSalesOrCreditNotes = false;
    boolean BUOrInvoiceBU = false;
    int settingEmblemsOnSalesNote = 0;
    boolean hasSalesForce = false;
    boolean forPickListNumber = false;
    String cols = "";
    try {
      settingEmblemsOnSalesNote =
          AppServer.getIntSettingValue("EMBLEMSONSALESNOTE");
    }
    catch (Exception e2) {
      ExceptionHandlerServer.handleWithLogOnly(e2, "");
    }
    try {
      hasSalesForce = AppServer.getInstance().hasModule("SALESFORCE");
    }
    catch (Exception e2) {
      ExceptionHandlerServer.handleWithLogOnly(e2, "");
    }
    if (sc != null && sc.getConditionForField("justSalesOrCreditNotes") != null) {
      justSalesOrCreditNotes = true;
      sc.removeCondition(sc.getConditionForField("justSalesOrCreditNotes"));
    }
    if (sc != null && sc.getConditionForField("pl.picklistnumber") != null) {
      forPickListNumber = true;
    }
    long wearerID = -1;
    if (sc != null && sc.getConditionForField("wearer") != null) {
      wearerID = (Long) sc.getConditionForField("wearer").value;
    }
    boolean filterOnPriorityCode = sc != null && sc.getConditionForField("ORDERPRIORITY_CODE") != null;
    fromsalesnote = sc != null && sc.getConditionForField("fromsalesnote") != null;
    try {
      String sqlStatement = "";
      if (onlyCount) {
        sqlStatement = "SELECT COUNT(1) ";
        if (fromsalesnote) {
          sc.removeCondition(sc.getConditionForField("fromsalesnote"));
        }
      }
      else {
        sqlStatement = "SELECT A.WORKORDER_ID,A.WORKORDERNUMBER,A.WEAREREMPLOYMENT_LINK_ID," +
            "A.STATUS_ID,A.BUSINESSUNIT_ID,A.ROUTE_ID,A.REQUESTDATE,A.ENTRYDATE,A.NEEDEDDATE,A.EXPECTEDCOMPLETEDATE," +
            "A.COMPLETIONDATE,A.REFERENCENUMBER, A.REMARK,A.CUSTOMEROWNED,A.BILLTOCUSTOMERRELATED,A.DELIVERFROM," +
            "A.ALLOWPHASEDELIVERY,A.LABELSPRINTED,A.EMBLEMPICKLISTPRINTED,A.PICKLISTPRINTED,A.CUSTOMER_LINK_ID," +
            "A.SYSTEMUSER_ID,A.TIMESTAMP, S.CODE," + getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") +
            " AS STATUSDESC , " + (!fromsalesnote ? "B.SEQUENCENUMBER, " : "0, ") +
            "R.ROUTENUMBER,R.DESCRIPTION, A.ORDERED, A.ORIGIN, " +
            "A.PICKDATE, A.PICKUSER_ID, ";
        cols = "C.WEARER_ID, C.WEARERNUMBER, C.FULLNAME, ";
        if (fromsalesnote) {
          cols = " null, null, null, ";
        }
        sqlStatement += cols;
        sqlStatement += " R.drivingday_id, " + getCFsDescriptionSubSelect("r.drivingday_id", "day") + ", " +
            "customer.name," +
            "A.INVOICEHEADER_ID ," +
            "invoiceheader.invoicenumber, " +
            "A.distributionpoint_link_id, dpoint.description, dpoint.distributionpointnumber,  " +
            " p.department_id, dept.departmentnumber, dept.description, " +
            " A.DIRECTINVOICE, A.CREDITWORKORDER_ID, "
            + (justSalesOrCreditNotes ?
               "( select creditWO.WORKORDERNUMBER from WORKORDER creditWO " +
               "where creditWO.WORKORDER_ID = A.CREDITWORKORDER_ID) as creditnn, " : "0 as creditnn, ") +
            " A.INVOICEBUSINESSUNIT_ID, customer.Customernumber, " + " A.REASONCODE_ID, RC.CODE, " +
            getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", language.getID() + "") +
            ",A.STARTRENTFROM, A.STARTRENTDATE, A.WORKORDERPICKED, " +
            " A.MOUNTINGORDER_ID, A.MOUNTINGORDERSALES , " +
            "(SELECT W.WORKORDERNUMBER FROM WORKORDER W WHERE A.MOUNTINGORDER_ID = W.WORKORDER_ID)" +
            ", A.STOPNUMBER " +
            ", A.SALESEMPLOYEE1_ID , (SELECT TO_CHAR(E.EMPLOYEENUMBER) || '*' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE1_ID) EMP1 " +
            ", A.SALESEMPLOYEE2_ID , (SELECT TO_CHAR(E.EMPLOYEENUMBER) || '*' || E.NAME FROM EMPLOYEE E WHERE E.EMPLOYEE_ID = A.SALESEMPLOYEE2_ID) EMP2 " +
            ", A.LASTPRINTED_DATE, A.LASTPRINTEDSYSTEMUSER_ID " +
            ", A.AVAILABILITY, A.DRIVERSALES ";
        cols = ", C.SEARCHNAME, C.CUSTOMEREMPLOYEENUMBER ";
        if (fromsalesnote) {
          cols = ", null, null ";
        }
        sqlStatement += cols;
        sqlStatement += ", A.FIXEDSTOCKROOM, A.EXPRESSORDER " +
            ", S.STATUSTYPE, S.FACTORYDESCRIPTION " +
            ", A.AVAILABILITYTIMESTAMP" +
            ", RC.INVENTORYTRIGGER" +
            ", A.PROCESSINGSTOCKROOM_ID, " +
            " (SELECT S.CODE || ';' || S.NAME || ';' || S.MANAGEDBYBU_ID || ';' || BU.CODE " +
            " || ';' || P.CODE\n" +
            "          FROM STOCKROOM S, BUSINESSUNIT BU, PLANT P\n" +
            "         WHERE S.STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID \n" +
            "           AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID " +
            "and BU.PLANT_ID = P.Plant_Id) " +
            ", A.REPLACEMENT, A.ORDERPRIORITY_ID, A.WOREFERENCENUMBER_ID, WORN.REFERENCENUMBER, WORN.DESCRIPTION ";
        if (sc != null && sc.getConditionForField("fromsalesnote") != null) {
          sqlStatement +=
              ", (SELECT SUM(ROUND(WOL.SALESPRICE * (100 - WOL.DISCOUNTPERCENTAGE) / 100, CR.DECIMALS ) " +
              "\t* (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED))  " +
              "  FROM WORKORDERLINE WOL " +
              " WHERE WOL.WORKORDER_ID = A.WORKORDER_ID) ";
          if (settingEmblemsOnSalesNote == 1) {
            sqlStatement += ", (SELECT SUM(ROUND(WOLE.SALESPRICE * (100 - WOL.DISCOUNTPERCENTAGE) / 100,\n" +
                "                         CR.DECIMALS) * WOLE.QTYREQUESTED)\n" +
                "          FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE\n" +
                "          WHERE WOL.WORKORDER_ID=A.WORKORDER_ID\n" +
                "          AND WOLE.WORKORDERLINE_ID= WOL.WORKORDERLINE_ID\n" +
                "          AND WOLE.PRODUCT_ID IS NOT NULL\n" +
                "          AND WOLE.SIZEDEFINITION_ID IS NOT NULL) ";
          }
          sqlStatement += ", CR.CODE, CR.DECIMALS " +
              ", opr.prioritycode, opr.sequencenumber, opr.active, opr.prioritycolor " +
              ", " + getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", "" + language.getID()) + " ";
          if (hasSalesForce) {
            sqlStatement += ", A.OPPORTUNITY ";
          }
          fromsalesnote = true;
          sc.removeCondition(sc.getConditionForField("fromsalesnote"));
        }
      sqlStatement += ",  A.OFFER, A.BLOCKED, A.DEBTOR_ID " + (
          hasTrade() ?
          (
              ",( select DEBTOR.NAME ||'*'|| DEBTOR.CUSTOMERNUMBER from customer debtor where debtor.customer_id=a.debtor_id),\n" +
              "   A.CONTACTPERSON_ID,\n" +
              "  (select  CP.NAME||'*'|| CP.CONTACTPERSONNUMBER from contactperson cp where a.contactperson_id = cp.contactperson_id)," +
              "A.COMMUNICATIONMETHOD_ID, (SELECT CM.CODE FROM COMMUNICATIONMETHOD CM WHERE " +
              "CM.COMMUNICATIONMETHOD_ID  = A.COMMUNICATIONMETHOD_ID), " +
              getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID", "COMMUNICATIONMETHOD", "" + language.getID()) + " " +
              ",A.SHIPMENTTYPE_ID, (SELECT ST.CODE FROM SHIPMENTTYPE ST WHERE ST.SHIPMENTTYPE_ID  = A.SHIPMENTTYPE_ID), " +
              getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID", "SHIPMENTTYPE", "" + language.getID()) + " " +
              ", A.DELIVERYTERM_ID, (SELECT DT.CODE FROM DELIVERYTERM DT WHERE DT.DELIVERYTERM_ID  = A.DELIVERYTERM_ID), " +
              getCFsDescriptionSubSelect("A.DELIVERYTERM_ID", "DELIVERYTERM", "" + language.getID()) + " " +
              ", A.THEORETICALWEIGHT, A.TRANSPORTCOSTS") : "");
          sqlStatement += ", A.BLOCKEDFORINVOICING, A.ALLOWPARTIALINVOICING, A.EXTERNALREMARK, A.DISCOUNTPERCENTAGE, A.RESPLAUNDRYEMPLOYEE_ID ";

        if (hasTrade() && fromsalesnote) {
          sqlStatement +=
              ", (SELECT COUNT(1) FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL WHERE GSH.WORKORDERLINE_ID = " +
              "WOL.WORKORDERLINE_ID AND WOL.WORKORDER_ID = A.WORKORDER_ID AND NVL(GSH.INVOICEHEADER_ID, 0) = 0 ), " +
              "(SELECT COUNT(1) FROM GARMENTSALESHISTORY GSH, WORKORDERLINE WOL WHERE GSH.WORKORDERLINE_ID = " +
              "WOL.WORKORDERLINE_ID AND WOL.WORKORDER_ID = A.WORKORDER_ID AND NVL(GSH.INVOICEHEADER_ID, 0) > 0) ";
        }

        if (fromsalesnote && sc.getVisibleColumns() != null && sc.getVisibleColumns().contains(58)) {
          sqlStatement +=
              " , (SELECT " +
              (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" :
               "stragg(x.picklistnumber)") + " picklistnumber " +
              "  FROM " +
              "  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id " +
              "  FROM PICKLIST           PL, " +
              "       PICKLISTLINE       PLL, " +
              "       PICKLISTLINEORIGIN PLO, " +
              "       WORKORDERLINE      WOL, " +
              "       WORKORDER          B, " +
              "       STATUS S " +
              " WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID " +
              "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID " +
              "   AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE'" +
              "   AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = 'PL' AND S.CODE <> '40' AND S.CODE <> '60'" +
              "   AND PLO.BASELINETYPE = B.ORIGIN " +
              "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
              "   AND WOL.WORKORDER_ID = B.WORKORDER_ID " +
              (isOracle112Compatible() ? "" : "order by picklistnumber desc") +
              ") x " +
              "   where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id" +
              " group by A.WORKORDER_ID) ";
        }
        else {
          sqlStatement +=
              " ,null ";
        }
        if (fromsalesnote && sc.getVisibleColumns() != null && sc.getVisibleColumns().contains(61)) {
          sqlStatement +=
              " , (SELECT " +
              (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group(order by picklistnumber desc)" :
               "stragg(x.picklistnumber)") + " picklistnumber " +
              "  FROM " +
              "  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id " +
              "  FROM PICKLIST           PL, " +
              "       PICKLISTLINE       PLL, " +
              "       PICKLISTLINEORIGIN PLO, " +
              "       WORKORDERLINE      WOL, " +
              "       WORKORDER          B, " +
              "       STATUS S " +
              " WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID " +
              "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID " +
              "   AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE'" +
              "   AND PL.STATUS_ID = S.STATUS_ID AND S.STATUSTYPE = 'PL' AND S.CODE = '60'" +
              "   AND PLO.BASELINETYPE = B.ORIGIN " +
              "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
              "   AND WOL.WORKORDER_ID = B.WORKORDER_ID " +
              (isOracle112Compatible() ? "" : "order by picklistnumber desc") +
              ") x " +
              "   where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id" +
              " group by A.WORKORDER_ID) ";
        }
        else {
          sqlStatement +=
              " ,null ";
        }

        sqlStatement += ", A.CREATIONUSER_ID, A.CREATIONTIMESTAMP ";
      }

        sqlStatement += " FROM WORKORDER A " +
            "    left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID ";
        sqlStatement += "    left outer join WOREFERENCENUMBER WORN on A.WOREFERENCENUMBER_ID = WORN.WOREFERENCENUMBER_ID ";
        if (fromsalesnote) {
          sqlStatement +=
              "    left outer join (customer join CURRENCY CR on CR.CURRENCY_ID = customer.CURRENCY_ID )on A.customer_link_id = customer.customer_id ";
        }
        else {
          sqlStatement +=
              "    left outer join customer on A.customer_link_id = customer.customer_id ";
        }
        if (fromsalesnote || filterOnPriorityCode) {
          sqlStatement +=
              "    LEFT OUTER JOIN orderpriority opr ON a.orderpriority_id = opr.orderpriority_id ";
        }
        sqlStatement += "    left outer join invoiceheader on A.invoiceheader_id = invoiceheader.invoiceheader_id ";
        if (!fromsalesnote) {
          sqlStatement +=
              "    left outer join weareremployment_link B on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID " +
              "    left outer join  " +
              "          ( weareremployment BB left outer join wearer C  " +
              "                           on BB.wearer_id = C.wearer_id ) " +
              "          on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID ";
        }
        sqlStatement +=
            "    left outer join (  distributionpoint_link dpoint left outer join " +
            "              ( distributionpoint p left outer join department dept  " +
            "                   on dept.department_id = p.department_id ) " +
            "                  on dpoint.distributionpoint_id = p.distributionpoint_id ) " +
            "    on A.distributionpoint_link_id = dpoint.distributionpoint_link_id ";

        if (forPickListNumber) {
          sqlStatement += ", PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL";
        }

        sqlStatement += ", STATUS S, " +
            "REASONCODE RC WHERE S.STATUS_ID = A.STATUS_ID AND A.REASONCODE_ID = RC.REASONCODE_ID ";

        if (sc != null && sc.getConditionForField("BUOrInvoiceBU") != null) {
          BUOrInvoiceBU = true;
          sqlStatement +=
              " and (A.BUSINESSUNIT_ID = ? OR A.INVOICEBUSINESSUNIT_ID = ?) ";

          sc.removeCondition(sc.getConditionForField("BUOrInvoiceBU"));

        }

        if (sc != null && sc.getConditionForField("all_notes") != null) {
          sqlStatement += " and (A.ORIGIN = " + String.valueOf(6) + " OR A.ORIGIN = " +
              String.valueOf(7) + " ) ";
          sc.removeCondition(sc.getConditionForField("all_notes"));
        }

        boolean existStatusCond = false;
        String statusCode = "";

        // Status Condition

        if (sc != null && sc.getConditionForField("status_new") != null) {
          SelectionCriteria.ConditionObject co = sc.getConditionForField("status_new");
          sc.removeCondition(sc.getConditionForField("status_new"));
          if (co != null && ( (String) co.value).equals("Y")) {
            statusCode += "  S.CODE = '10' ";
            existStatusCond = true;
          }
        }

        if (sc != null && sc.getConditionForField("status_inprogress") != null) {
          SelectionCriteria.ConditionObject co = sc.getConditionForField("status_inprogress");
          sc.removeCondition(sc.getConditionForField("status_inprogress"));
          if (co != null && ( (String) co.value).equals("Y")) {
            if (existStatusCond) {
              statusCode += " OR";
            } else {
              existStatusCond = true;
            }
            statusCode += " S.CODE = '15' OR S.CODE = '20' OR S.CODE = '25'";
          }
        }

        Date completedDate = null;
        if (sc != null && sc.getConditionForField("status_completed") != null) {
          SelectionCriteria.ConditionObject co = sc.getConditionForField("status_completed");
          sc.removeCondition(sc.getConditionForField("status_completed"));
          if (co != null && ( (String) co.value).equals("Y")) {
            co = sc.getConditionForField("completeddate");
            if (co != null) {
              completedDate = (Date) co.value;
              sc.removeCondition(co);
            }
            if (existStatusCond) {
              statusCode += " OR";
            } else {
              existStatusCond = true;
            }
            statusCode += " (S.CODE = '30'" +
                (completedDate != null ? " AND (A.COMPLETIONDATE >= ?)" : "") + ")";
          }
        }

        if (sc != null && sc.getConditionForField("status_cancelled") != null) {
          SelectionCriteria.ConditionObject co = sc.getConditionForField("status_cancelled");
          sc.removeCondition(sc.getConditionForField("status_cancelled"));
          if (co != null && ( (String) co.value).equals("Y")) {
            if (existStatusCond) {
              statusCode += " OR";
            } else {
              existStatusCond = true;
            }
            statusCode += " S.CODE = '40'";
          }
        }

        if (sc != null && sc.getConditionForField("status_waitingforapproval") != null) {
          SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitingforapproval");
          sc.removeCondition(sc.getConditionForField("status_waitingforapproval"));
          if (co != null && ( (String) co.value).equals("Y")) {
            if (existStatusCond) {
              statusCode += " OR";
            } else {
              existStatusCond = true;
            }
            statusCode += " S.CODE = '05'";
          }
        }
        
        if (sc != null && sc.getConditionForField("status_waitForApprove") != null) {
          SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitForApprove");
          sc.removeCondition(sc.getConditionForField("status_waitForApprove"));
          if (co != null && ((String)co.value).equals("Y")) {
            if (existStatusCond) {
              statusCode += " OR";
            } else {
              existStatusCond = true;
            }
            statusCode += "  S.CODE = '05' ";
          }
        }
        

        if (existStatusCond) {
          sqlStatement += " and (  " + statusCode + "  ) ";
        }

        SelectionCriteria.ConditionObject co = null;

        // salesEmployee1 - number
        if (sc != null && sc.getConditionForField("salEmp1.number") != null) {
          co = sc.getConditionForField("salEmp1.number");
          if (co != null) {
            sqlStatement += " AND A.SALESEMPLOYEE1_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E " +
                "WHERE E.PLANT_ID = " + this.getSession().getCurrentBusinessUnit().getPlant().getID() +
                " AND " +
                getOneWhereClause("salEmp1.number", "E.EMPLOYEENUMBER", co.relOperator, co.value.toString()) +
                " ) ";
            sc.removeCondition(sc.getConditionForField("salEmp1.number"));
          }
        }
        // salesEmployee1 - name
        if (sc != null && sc.getConditionForField("salEmp1.name") != null) {
          co = sc.getConditionForField("salEmp1.name");
          if (co != null) {
            sqlStatement += " AND A.SALESEMPLOYEE1_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E " +
                "WHERE E.PLANT_ID = " + this.getSession().getCurrentBusinessUnit().getPlant().getID() +
                " AND " +
                getOneWhereClause("salEmp1.name", "UPPER(E.NAME)", co.relOperator,
                                  "'" + co.value.toString().toUpperCase().replace("'", "''") + "' )");

            sc.removeCondition(sc.getConditionForField("salEmp1.name"));
          }
        }
        // salesEmployee2 - number
        if (sc != null && sc.getConditionForField("salEmp2.number") != null) {
          co = sc.getConditionForField("salEmp2.number");
          if (co != null) {
            sqlStatement += " AND A.SALESEMPLOYEE2_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E " +
                "WHERE E.PLANT_ID = " + this.getSession().getCurrentBusinessUnit().getPlant().getID() +
                " AND " +
                getOneWhereClause("salEmp2.number", "E.EMPLOYEENUMBER", co.relOperator, co.value.toString()) +
                " ) ";
            sc.removeCondition(sc.getConditionForField("salEmp2.number"));
          }
        }
        // salesEmployee2 - name
        if (sc != null && sc.getConditionForField("salEmp2.name") != null) {
          co = sc.getConditionForField("salEmp2.name");
          if (co != null) {
            sqlStatement += " AND A.SALESEMPLOYEE2_ID = (SELECT E.EMPLOYEE_ID FROM EMPLOYEE E " +
                "WHERE  E.PLANT_ID = " + this.getSession().getCurrentBusinessUnit().getPlant().getID() +
                " AND " +
                getOneWhereClause("salEmp2.name", "UPPER(E.NAME)", co.relOperator,
                                  "'" + co.value.toString().toUpperCase().replace("'", "''") + "' )");

            sc.removeCondition(sc.getConditionForField("salEmp2.name"));
          }
        }
        //by web search: only work orders with a line for the given product
        Object webSearchProduct = null;
        if (sc != null && sc.getConditionForField("webSearchProduct") != null) {
          co = sc.getConditionForField("webSearchProduct");
          if (co != null) {
            sqlStatement +=
                "AND EXISTS (SELECT WOL.WORKORDERLINE_ID\n" +
                "          FROM WORKORDERLINE WOL\n" +
                "         WHERE WOL.WORKORDER_ID = A.WORKORDER_ID\n" +
                "          AND WOL.PRODUCT_LINK_ID = ?" +
                ")";
            webSearchProduct = co.value;
            sc.removeCondition(sc.getConditionForField("webSearchProduct"));
          }
        }

        setRetrieveDataOption( (byte) 0);
        if (sc != null) {
          co = sc.getConditionForField("retrieveDataOption");
          if (co != null) {
            setRetrieveDataOption( (Byte) co.value);
            sc.removeCondition(co);
          }
        }

        // by default, filter on businessUnit_ID;
        // for retrieveDataOption 0 and 2:  A.businessunit_id = ?
        // otherwise: the BUs serviced by stockrooms of the current BU, processed in a stockroom of the current BU
        // skipRetrieveDataOption drops this filter
        boolean skipRetrieveDataOption = false;
        if (sc != null) {
          co = sc.getConditionForField("skipRetrieveDataOption");
          if (co != null) {
            skipRetrieveDataOption = (Boolean) co.value;
            sc.removeCondition(co);
          }
        }

        // apply the business unit filter:
        if (!skipRetrieveDataOption) {
          sqlStatement += (
          (getRetrieveDataOption() != 0 && getRetrieveDataOption() != 2) ?
          " AND A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, " +
          "stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?) " +
          " AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id FROM stockroom " +
          "WHERE stockroom.managedbybu_id = ?)"
          :
          " AND A.businessunit_id = ? ");

        }

        int notesInvoiceStatus = -1;
        if (sc != null) {
          co = sc.getConditionForField("notesInvoiceStatus");
          if (co != null) {
            notesInvoiceStatus = (Integer)co.value;
            sc.removeCondition(co);
          }
        }
        if (forPickListNumber) {
          sqlStatement += "   AND PL.PICKLIST_ID = PLL.PICKLIST_ID " +
              "   AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID " +
              "   AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' " +
              "   AND PLO.BASELINETYPE = A.ORIGIN " +
              "   AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
              "   AND WOL.WORKORDER_ID = A.WORKORDER_ID ";
        }

        String sqlWhere = getSQLWhere(sc);
        if (sqlWhere != null) {
          sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
        }

        stmt = con.prepareStatement(sqlStatement);

        int i = 1;
        if (!onlyCount) {
          stmt.setLong(i++, language.getID());
          stmt.setLong(i++, language.getID());
        }
        if (BUOrInvoiceBU) {
          stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
          stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
        }
        if (completedDate != null) {
          stmt.setDate(i++, completedDate);
        }
        if (webSearchProduct != null) {
          stmt.setObject(i++, webSearchProduct);
        }


        if (!skipRetrieveDataOption) {
          // business unit filter parameters:
          stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());

          if (getRetrieveDataOption() == 1) {
            stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
          }
        }


        if (sqlWhere != null) {
          doBindVariables(i++, stmt, sc);
        }

        rs = stmt.executeQuery();

        al = new ArrayList(rs.getFetchSize());
        if (wearerID > 0 && hasCentralStock()) {
          String sqlStatementCentral =
              "SELECT WO.WORKORDER_ID, S.STOCKROOM_ID, S.CODE STOCKCODE, S.NAME, BU.BUSINESSUNIT_ID, BU.CODE BUCODE, P.PLANT_ID, P.CODE PLANTCODE  " +
              "FROM WORKORDER WO, STOCKROOM S, BUSINESSUNIT BU, PLANT P, WEAREREMPLOYMENT WE  " +
              "WHERE WE.WEAREREMPLOYMENT_ID = WO.WEAREREMPLOYMENT_LINK_ID  " +
              "AND WO.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID  " +
              "AND S.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID  " +
              "AND P.PLANT_ID = BU.PLANT_ID  " +
              "AND WE.WEARER_ID = ?";
          stmtCentral = con.prepareStatement(sqlStatementCentral);
          stmtCentral.setLong(1, wearerID);
          rsCentral = stmtCentral.executeQuery();
          alCentral = new ArrayList();
          while (rsCentral.next()) {
            int j = 1;
            WorkOrder wo = new WorkOrder(rsCentral.getLong(j++));
            wo.setProcessingStockRoom(new StockRoom(rsCentral.getLong(j++)));
            wo.getProcessingStockRoom().setCode(rsCentral.getString(j++));
            wo.getProcessingStockRoom().setName(rsCentral.getString(j++));
            wo.getProcessingStockRoom().setManagedByBU(new BusinessUnit(rsCentral.getLong(j++)));
            wo.getProcessingStockRoom().getManagedByBU().setCode(rsCentral.getString(j++));
            wo.getProcessingStockRoom().getManagedByBU().setPlant(new Plant(rsCentral.getLong(j++)));
            wo.getProcessingStockRoom().getManagedByBU().getPlant().setCode(rsCentral.getString(j++));
            alCentral.add(wo);
          }
          rsCentral.close();
          stmtCentral.close();
        }

        while (rs.next()) {
          if (onlyCount) {
            int cnt = rs.getInt(1);
            al.add(Integer.valueOf(cnt));
          }
          else {
            long id = rs.getLong(1);
            WorkOrder workorder = new WorkOrder(id);
            workorder.setWorkOrderNumber(rs.getLong(2));
            long id3 = rs.getLong(3);
            if (rs.wasNull()) {
              workorder.setWearerEmployment(null);
            }
            else {
              workorder.setWearerEmployment(new WearerEmployment(id3));
            }

            long id4 = rs.getLong(4);
            if (rs.wasNull()) {
              workorder.setStatus(null);
            }
            else {
              workorder.setStatus(new Status(id4));
            }

            long id5 = rs.getLong(5);
            if (rs.wasNull()) {
              workorder.setBusinessUnit(null);
            }
            else {
              workorder.setBusinessUnit(new BusinessUnit(id5));
            }

            long id6 = rs.getLong(6);
            if (rs.wasNull()) {
              workorder.setRoute(null);
            }
            else {
              workorder.setRoute(new Route(id6));
            }

            workorder.setRequestDate(rs.getDate(7));
            workorder.setEntryDate(rs.getDate(8));
            workorder.setNeededDate(rs.getDate(9));
            workorder.setExpectedCompleteDate(rs.getDate(10));
            workorder.setCompletionDate(rs.getDate(11));
            workorder.setReferenceNumber(rs.getString(12));
            workorder.setRemark(rs.getString(13));
            workorder.setCustomerOwned("Y".equals(rs.getString(14)));
            workorder.setBillToCustomerRelated("Y".equals(rs.getString(15)));
            workorder.setDeliverFrom(rs.getLong(16));
            workorder.setAllowPhasedDelivery(rs.getString(17).equals("Y"));
            workorder.setLabelsPrinted(rs.getString(18).equals("Y"));
            workorder.setEmblemPickListPrinted(rs.getString(19).equals("Y"));
            workorder.setPickListPrinted(rs.getString(20).equals("Y"));
            long id21 = rs.getLong(21);
            if (!rs.wasNull()) {
              Customer c = new Customer(id21);
              c.setName(rs.getString(38));
              workorder.setCustomer(c);

            }
            workorder.setSystemUserID(rs.getLong(22));
            workorder.setTimestamp(rs.getTimestamp(23));

            workorder.getStatus().setCode(rs.getString(24));
            workorder.getStatus().setAllDescriptions(language, rs.getString(25));

            if (workorder.getWearerEmployment() != null) {
              workorder.getWearerEmployment().setSequenceNumber(rs.getShort(26));
            }
            if (workorder.getRoute() != null) {
              workorder.getRoute().setRouteNumber(rs.getInt(27));
              workorder.getRoute().setDescription(rs.getString(28));
              Day d = new Day(rs.getLong(36));
              d.setAllDescriptions(language, rs.getString(37));
              workorder.getRoute().setDrivingDay(d);

            }
            workorder.setOrdered(rs.getString(29).equals("Y"));
            workorder.setOrigin(rs.getInt(30));
            workorder.setPickDate(rs.getDate(31));
            workorder.setPickUserID(rs.getLong(32));

            if (workorder.getWearerEmployment() != null) {
              if (!rs.wasNull()) {
                workorder.getWearerEmployment().setWearer(new Wearer(rs.getLong(33)));
                workorder.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(34));
                workorder.getWearerEmployment().getWearer().setFullName(rs.getString(35));
                workorder.getWearerEmployment().getWearer().setSearchName(rs.getString(70));
                workorder.getWearerEmployment().getWearer().setCustomerEmployeeNumber(rs.getString(71));
              }
              else {
                workorder.getWearerEmployment().setWearer(null);
              }
            }

            long ihID = rs.getLong(39);
            if (!rs.wasNull()) {
              InvoiceHeader ih = new InvoiceHeader(ihID);
              ih.setInvoiceNumber(rs.getLong(40));
              workorder.setInvoiceHeader(ih);
            }
            long id41 = rs.getLong(41);
            if (!rs.wasNull()) {
              workorder.setDistributionPoint(new DistributionPoint(id41));
              workorder.getDistributionPoint().setDescription(rs.getString(42));
              workorder.getDistributionPoint().setDistributionPointNumber(rs.getLong(43));
              long id44 = rs.getLong(44);
              if (!rs.wasNull()) {
                Department d = new Department(id44);
                d.setNumber(rs.getLong(45));
                d.setDescription(rs.getString(46));
                workorder.getDistributionPoint().setDepartment(d);
              }
            }
            else {
              workorder.setDistributionPoint(null);
            }

            workorder.setDirectInvoice(rs.getString(47).equals("Y"));
            long creditedWOID = rs.getLong(48);
            if (justSalesOrCreditNotes && !rs.wasNull()) {
              workorder.setCreditWorkOrder(new WorkOrder(creditedWOID));
              workorder.getCreditWorkOrder().setWorkOrderNumber(rs.getLong(49));
            }

            long invoiceBusinessUnit = rs.getLong(50);
            if (!rs.wasNull()) {
              workorder.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnit));
            }
            if (workorder.getCustomer() != null) {
              workorder.getCustomer().setNumber(rs.getLong(51));
            }
            // Reason Code
            workorder.setReasonCode(new ReasonCode(rs.getLong(52)));
            workorder.getReasonCode().setCode(rs.getString(53));
            workorder.getReasonCode().
                addDescription(new
                               DescriptionObject('X', language, rs.getString(54)));
            workorder.setStartRentFrom(rs.getInt(55));
            workorder.setStartRentDate(rs.getDate(56));
            workorder.setWorkOrderPicked("Y".equals(rs.getString(57)));
            long mountingOrder = rs.getLong(58);
            if (!rs.wasNull()) {
              WorkOrder wo = new WorkOrder(mountingOrder);
              wo.setWorkOrderNumber(rs.getLong(60));
              workorder.setMountingOrder(wo);
            }

            workorder.setMountingOrderSales("Y".equals(rs.getString(59)));

            int stopNr = rs.getInt(61);
            if (!rs.wasNull()) {
              workorder.setStopNumber(Integer.valueOf(stopNr));
            }
            else {
              workorder.setStopNumber(null);
            }

            long salEmployee1ID = rs.getLong(62);
            if (!rs.wasNull()) {
              String salEmployee = rs.getString(63);
              int pos = salEmployee.lastIndexOf("*");
              long salNumber = ABSUtil.toLong(salEmployee.substring(0, pos), 0L);
              String salName = salEmployee.substring(pos + 1);

              workorder.setSalesEmployee1(new Employee(salEmployee1ID));
              workorder.getSalesEmployee1().setEmployeeNumber(salNumber);
              workorder.getSalesEmployee1().setName(salName);

            }
            long salEmployee2ID = rs.getLong(64);
            if (!rs.wasNull()) {
              String salEmployee = rs.getString(65);
              int pos = salEmployee.lastIndexOf("*");
              long salNumber = ABSUtil.toLong(salEmployee.substring(0, pos), 0L);
              String salName = salEmployee.substring(pos + 1);

              workorder.setSalesEmployee2(new Employee(salEmployee2ID));
              workorder.getSalesEmployee2().setEmployeeNumber(salNumber);
              workorder.getSalesEmployee2().setName(salName);
            }
            workorder.setLastPrintedDate(rs.getDate(66));
            workorder.setLastPrintedSystemUserID(rs.getLong(67));
            workorder.setAvailability(rs.getInt(68));
            workorder.setDriverSales("Y".equalsIgnoreCase(rs.getString(69)));
            workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(72)));
            workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(73)));
            if (alCentral != null && alCentral.size() > 0) {
              int index = alCentral.indexOf(workorder);
              if (index >= 0) {
                WorkOrder wo = (WorkOrder) alCentral.get(index);
                workorder.setProcessingStockRoom(wo.getProcessingStockRoom());
                alCentral.remove(index);
              }
            }
            workorder.getStatus().setStatusType(rs.getString(74));
            workorder.getStatus().setFactoryDescription(rs.getString(75));
            workorder.setAvailabilityTimestamp(rs.getTimestamp(76));
            int idx = 77;
            workorder.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
            long idProcessingStockroom = rs.getLong(idx++);
            if (!rs.wasNull()) {
              workorder.setProcessingStockRoom(new StockRoom(idProcessingStockroom));

              String stockroomDetails = rs.getString(idx++);

              int pos1 = stockroomDetails.indexOf(';');
              workorder.getProcessingStockRoom().setCode(stockroomDetails.substring(0, pos1));

              int pos2 = stockroomDetails.indexOf(';', pos1 + 1);
              workorder.getProcessingStockRoom().setName(stockroomDetails.substring(pos1 + 1, pos2));

              int pos3 = stockroomDetails.indexOf(';', pos2 + 1);
              workorder.getProcessingStockRoom().setManagedByBU(
                  new BusinessUnit(Long.parseLong(stockroomDetails.substring(pos2 + 1, pos3))));

              int pos4 = stockroomDetails.indexOf(';', pos3 + 1);
              workorder.getProcessingStockRoom().getManagedByBU().setCode(stockroomDetails.substring(
                  pos3 + 1, pos4));

              workorder.getProcessingStockRoom().getManagedByBU().setPlant(new Plant());
              workorder.getProcessingStockRoom().getManagedByBU().getPlant().setCode(stockroomDetails.
                  substring(pos4 + 1));
            }
            else {
              idx++;
            }
            workorder.setReplacement(rs.getString(idx++).equals("Y"));
            long opId = rs.getLong(idx++);
            if (rs.wasNull()) {
              workorder.setOrderPriority(null);
            }
            else {
              workorder.setOrderPriority(new OrderPriority(opId));
            }
            long woRefId = rs.getLong(idx++);
            if (rs.wasNull()) {
              workorder.setWorkOrderReferenceNumber(null);
            }
            else {
              workorder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(woRefId));
            }
            if (workorder.getWorkOrderReferenceNumber() != null) {
              workorder.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(idx++));
              workorder.getWorkOrderReferenceNumber().setDescription(rs.getString(idx++));
            }
            else {
              idx++;
              idx++;
            }
            if (fromsalesnote) {
              double totalAmount = rs.getDouble(idx++);
              double totalEmblemAmount = 0;
              if (settingEmblemsOnSalesNote == 1) {
                totalEmblemAmount = rs.getDouble(idx++);
              }
              double totalNetAmount = totalAmount + totalEmblemAmount;
              workorder.setTotalNetAmount(totalNetAmount);
              if (workorder.getCustomer() != null) {
                workorder.getCustomer().setCurrency(new Currency());
                workorder.getCustomer().getCurrency().setCode(rs.getString(idx++));
                workorder.getCustomer().getCurrency().setDecimals(rs.getInt(idx++));
              }
              else {
                idx++;
                idx++;
              }
              if (workorder.getOrderPriority() != null) {
                workorder.getOrderPriority().setCode(rs.getString(idx++));
                workorder.getOrderPriority().setSequenceNumber(rs.getShort(idx++));
                workorder.getOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(idx++)));
                workorder.getOrderPriority().setPriorityColor(rs.getString(idx++));
                workorder.getOrderPriority().addDescription(new DescriptionObject('X', language,
                    rs.getString(idx++)));
              }
              else {
                idx++;
                idx++;
                idx++;
                idx++;
                idx++;
              }
              if (hasSalesForce) {
                workorder.setOpportunity(rs.getString(idx++));
              }
            }

            workorder.setOffer("Y".equals(rs.getString(idx++)));
            workorder.setBlocked("Y".equals(rs.getString(idx++)));
            id = rs.getLong(idx++);
            if (!rs.wasNull()) {
              workorder.setDebtor(new Customer(id));
            }
            if (hasTrade()) {
              if (workorder.getDebtor() != null) {
                String debtorDetails = rs.getString(idx++);
                if (!rs.wasNull()) {
                  int pos1 = debtorDetails.indexOf('*');
                  workorder.getDebtor().setName(debtorDetails.substring(0, pos1));
                  long debtorNumber = ABSUtil.toLong(debtorDetails.substring(pos1 + 1), 0L);
                  workorder.getDebtor().setNumber(debtorNumber);
                }
              }
              else {
                idx++;
              }
              id = rs.getLong(idx++);
              if (!rs.wasNull())
                workorder.setContactPerson(new ContactPerson(id));

              if (workorder.getContactPerson() != null) {
                String ccDetails = rs.getString(idx++);

                int pos1 = ccDetails.indexOf('*');
                workorder.getContactPerson().setName(ccDetails.substring(0, pos1));
                int ccNumber = ABSUtil.toInt(ccDetails.substring(pos1 + 1), 0);

                workorder.getContactPerson().setContactPersonNumber(ccNumber);
              }
              else {
                idx++;
              }

              id = rs.getLong(idx++);
              if (!rs.wasNull()) {
                workorder.setCommunicationMethod(new CommunicationMethod(id));
              }

              if (workorder.getCommunicationMethod() != null) {
                workorder.getCommunicationMethod().setCode(rs.getString(idx++));
                DescriptionObject descObj = new DescriptionObject();
                descObj.setLanguage(this.getSession().getCurrentLanguage());
                descObj.setDescription(rs.getString(idx++));
                workorder.getCommunicationMethod().addDescription(descObj);
              }
              else {
                idx++;
                idx++;
              }
              id = rs.getLong(idx++);
              if (!rs.wasNull()) {
                workorder.setShipmentType(new ShipmentType(id));
              }
              if (workorder.getShipmentType() != null) {
                workorder.getShipmentType().setCode(rs.getString(idx++));
                workorder.getShipmentType().setDescription(this.getSession().getCurrentLanguage(),
                    rs.getString(idx++));
              }
              else {
                idx++;
                idx++;
              }
              id = rs.getLong(idx++);
              if (!rs.wasNull()) {
                workorder.setDeliveryTerms(new DeliveryTerm(id));
              }
              if (workorder.getDeliveryTerms() != null) {
                workorder.getDeliveryTerms().setCode(rs.getString(idx++));
                workorder.getDeliveryTerms().setDescription(this.getSession().getCurrentLanguage(),
                    rs.getString(idx++));
              }
              else {
                idx++;
                idx++;
              }

              double weight = rs.getDouble(idx++);
              if (!rs.wasNull()) {
                workorder.setTheoreticalWeight(weight);
              }
              else {
                workorder.setTheoreticalWeight( -999.0);
              }

              double transportCost = rs.getDouble(idx++);
              if (!rs.wasNull()) {
                workorder.setTransportCosts(transportCost);
              }
              else {
                workorder.setTransportCosts( -999.0);
              }
            }
            workorder.setBlockedForInvoicing("Y".equals(rs.getString(idx++)));
            workorder.setAllowPartialInvoicing("Y".equals(rs.getString(idx++)));
            workorder.setExternalRemark(rs.getString(idx++));
            workorder.setDiscountPercentage(rs.getDouble(idx++));
            id = rs.getLong(idx++);
            if (!rs.wasNull())
              workorder.setRespLaundryEmployee(new Employee(id));
            if (hasTrade() && fromsalesnote) {
              boolean noInvoices = rs.getInt(idx++) > 0;
              boolean invoices = rs.getInt(idx++) > 0;
              int invoiceStatus = -1;
              if (!invoices) {
                invoiceStatus = 0;
              } else if (noInvoices && invoices) {
                invoiceStatus = 1;
              } else if (invoices) {
                if (workorder.getStatus().getCode().equals("30"))
                  invoiceStatus = 2;
                else invoiceStatus = 1;
              } else {
                invoiceStatus = 0;
              }
              workorder.setInvoiceStatus(invoiceStatus);
              if (notesInvoiceStatus != -1 && notesInvoiceStatus != invoiceStatus) {
                continue;
              }
              workorder.setActivePickListNumbers(rs.getString(idx++));
              workorder.setHistoryPickListNumbers(rs.getString(idx++));
              workorder.setCreationUserID(rs.getLong(idx++));
              workorder.setCreationTimestamp(rs.getTimestamp(idx++));

              al.add(workorder);
            } else {
              workorder.setActivePickListNumbers(rs.getString(idx++));
              workorder.setHistoryPickListNumbers(rs.getString(idx++));
              workorder.setCreationUserID(rs.getLong(idx++));
              workorder.setCreationTimestamp(rs.getTimestamp(idx++));

              al.add(workorder);
            }
          }
        }
      }
      catch (SQLException e) {
        ExceptionHandlerServer.handle(e);
      }
      finally {
        try {
          DbUtils.close(rs, stmt);
          if (rsCentral != null) {
            rsCentral.close();
          }
          if (stmtCentral != null) {
            stmtCentral.close();
          }
        }
        catch (Exception e2) {
          ExceptionHandlerServer.handle(e2);
        }
      }
    return al;
  }

  private boolean hasCentralStock() {
    boolean hasCentralStock = false;
    try {
      hasCentralStock =
          AppServer.getInstance().hasModule("CENTRALSTOCK");
    }
    catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "");
    }
    return hasCentralStock;
  }

   /**
    * Builds one SQL statement from fixed joins, status filters, web search filters and the
    * remaining selection criteria, then binds placeholders in the order they appear. With
    * onlyCount the list holds a single Integer; otherwise it holds one WorkOrder per row. If an
    * exception is handed to ExceptionHandlerServer, the list may be null or partly filled.
    */
   @Override   
   public ArrayList getCollectionForWeb( Transaction trans,SelectionCriteria sc,Language language,boolean onlyCount) throws ServerArchipelException
   {

      Connection con = trans.getConnection();
      // A null language falls back to the session language, because the description subselects and
      // the reason code description need a language ID.
      if( language == null)
         language = getSession().getCurrentLanguage();
      PreparedStatement stmt = null;
      ResultSet rs = null;
      ArrayList al = null;
      PreparedStatement stmtCentral = null;
      ResultSet rsCentral = null;
      ArrayList alCentral = null;
      try
      {
         String sqlStatement = "";
         
         // The count query and the full query share the same FROM and WHERE, so both filter the
         // same rows.
         if( onlyCount )
            sqlStatement = "SELECT COUNT(1) ";
         else
            sqlStatement = "SELECT A.WORKORDER_ID,A.WORKORDERNUMBER,A.WEAREREMPLOYMENT_LINK_ID,A.STATUS_ID,A.BUSINESSUNIT_ID,A.ROUTE_ID,A.REQUESTDATE,A.ENTRYDATE,A.NEEDEDDATE,A.EXPECTEDCOMPLETEDATE,A.COMPLETIONDATE,A.REFERENCENUMBER, A.REMARK,A.CUSTOMEROWNED,A.BILLTOCUSTOMERRELATED,A.DELIVERFROM,A.ALLOWPHASEDELIVERY,A.LABELSPRINTED,A.EMBLEMPICKLISTPRINTED,A.PICKLISTPRINTED,A.CUSTOMER_LINK_ID,customer.name,A.SYSTEMUSER_ID,A.TIMESTAMP, S.CODE," +
               PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") +
               " AS STATUSDESC , " +
               "S.STATUSTYPE, S.FACTORYDESCRIPTION , " +
               "B.SEQUENCENUMBER, " +
               "R.ROUTENUMBER," +
               "R.DESCRIPTION," +
               "R.drivingday_id, " +
               PersistenceDelegate.getCFsDescriptionSubSelect("r.drivingday_id", "day") +
               ", " +
               "A.ORDERED," +
               "A.ORIGIN, " +
               "A.PICKDATE, " +
               "A.PICKUSER_ID, " +
               "C.WEARER_ID, " +
               "C.WEARERNUMBER, " +
               "C.FULLNAME, " +
               "C.SEARCHNAME, " +
               "C.CUSTOMEREMPLOYEENUMBER, " +
               "A.INVOICEHEADER_ID ," +
               "invoiceheader.invoicenumber, " +
               "BB.DISTRIBUTIONPOINT_ID, " +
               "dpoint.description, " +
               "dpoint.distributionpointnumber,  " +
               " p.department_id, " +
               "dept.departmentnumber, " +
               "dept.description, " +
               "A.DIRECTINVOICE,  " +
               "A.INVOICEBUSINESSUNIT_ID, " +
               "customer.Customernumber, " +
               "A.REASONCODE_ID, " +
               "RC.CODE, " +
               getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", language.getID() + "") +
               ",A.STARTRENTFROM, " +
               "A.STARTRENTDATE, " +
               "A.WORKORDERPICKED, " +
               "A.MOUNTINGORDER_ID, " +
               "(SELECT W.WORKORDERNUMBER FROM WORKORDER W WHERE A.MOUNTINGORDER_ID = W.WORKORDER_ID)," +
               "A.MOUNTINGORDERSALES , " +
               "A.STOPNUMBER, " +
               "A.LASTPRINTED_DATE, " +
               "A.LASTPRINTEDSYSTEMUSER_ID, " +
               "A.AVAILABILITY, A.DRIVERSALES, " +
               "A.FIXEDSTOCKROOM, A.EXPRESSORDER ," +
               "A.AVAILABILITYTIMESTAMP, " +
               "A.APPROVEDBYCUSTOMER, A.WEBORDERAPPROVALDATE, A.WEBORDERAPPROVALUSER, A.WEBUSER, " +
               "RC.INVENTORYTRIGGER ";

         // STATUS and REASONCODE are inner joins through the WHERE clause, so a work order without
         // a matching status or reason code never appears. All other tables are outer joins and
         // can produce nulls, which the row reading below checks for.
         sqlStatement +=   " FROM WORKORDER A "+
            "    left outer join ROUTE R on A.ROUTE_ID = R.ROUTE_ID "+
            "    left outer join customer on A.customer_link_id = customer.customer_id "+
            " left outer join invoiceheader on A.invoiceheader_id = invoiceheader.invoiceheader_id "+ 
            "    left outer join weareremployment_link B on A.weareremployment_link_id = B.WEAREREMPLOYMENT_LINK_ID "+
            "    left outer join  "+
            "          ( weareremployment BB left outer join wearer C  "+
            "                           on BB.wearer_id = C.wearer_id ) "+
            "          on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID "+
            "    left outer join (  distributionpoint_link dpoint left outer join "+
            "              ( distributionpoint p left outer join department dept  "+
            "                   on dept.department_id = p.department_id ) "+
            "                  on dpoint.distributionpoint_id = p.distributionpoint_id ) "+ 
            "    on BB.distributionpoint_id = dpoint.distributionpoint_link_id "+
            ", STATUS S, REASONCODE RC "+
            "WHERE S.STATUS_ID = A.STATUS_ID AND A.REASONCODE_ID = RC.REASONCODE_ID ";

         // The status checkboxes are collected into statusCode and joined with OR. The whole group
         // is added later inside one pair of parentheses, so it combines with the other conditions
         // by AND. Each status condition is removed from sc so that getSQLWhere does not translate
         // it into SQL a second time.
         boolean existStatusCond = false;
         String statusCode = "";
         if (sc != null && sc.getConditionForField("status_new") != null)
         {
             SelectionCriteria.ConditionObject co = sc.getConditionForField("status_new");
             sc.removeCondition(sc.getConditionForField("status_new"));
	         if (co != null)
                 if (((String) co.value).equals("Y"))
                 {
                	// The first condition added sets existStatusCond, and every later one adds "
                	// OR" before its own text. For example, checking new and cancelled gives
                	// "S.CODE = '10' OR S.CODE = '40'".
                	statusCode += "  S.CODE = '10' ";
                	existStatusCond = true;
                 }
         }
         if (sc != null && sc.getConditionForField("status_inprogress") != null)
         {
             SelectionCriteria.ConditionObject co = sc.getConditionForField("status_inprogress");
             sc.removeCondition(sc.getConditionForField("status_inprogress"));
	         if (co != null)
             if (((String) co.value).equals("Y"))
             {
                if( existStatusCond)
                	statusCode += " OR";
                else
                	existStatusCond = true;
		       	statusCode += " S.CODE = '15' OR S.CODE = '20' OR S.CODE = '25'";
             }
	     }
         Date completedDate = null;
         if (sc != null && sc.getConditionForField("status_completed") != null)
         {
             SelectionCriteria.ConditionObject co = sc.getConditionForField("status_completed");
             sc.removeCondition(sc.getConditionForField("status_completed"));
	         if (co != null)
                 if (((String) co.value).equals("Y"))
                 {
                	 // The completion date only limits completed orders. It is taken out of sc
                	 // whether it is used or not, and it adds one placeholder that is bound after
                	 // the web parameters.
                	 co = sc.getConditionForField( "completeddate");
                	 if( co != null)
                	 {
                		 completedDate = (Date)co.value;
                		 sc.removeCondition(co);
                	 }
                     if( existStatusCond)
                    	 statusCode += " OR";
                     else
                    	 existStatusCond = true;
                     statusCode += " (S.CODE = '30'"+(completedDate != null ? " AND (A.COMPLETIONDATE >= ?)" : "")+")" ;
                 }
         }
         if (sc != null && sc.getConditionForField("status_cancelled") != null)
         {
             SelectionCriteria.ConditionObject co = sc.getConditionForField("status_cancelled");
             sc.removeCondition(sc.getConditionForField("status_cancelled"));
	         if (co != null)
                 if (((String) co.value).equals("Y"))
                 {
                     if( existStatusCond)
                    	 statusCode += " OR";
                     else
                    	 existStatusCond = true;
                     statusCode += " S.CODE = '40'";
                 }     	    
         }
         if (sc != null && sc.getConditionForField("status_waitForApprove") != null)
         {
             SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitForApprove");
             sc.removeCondition(sc.getConditionForField("status_waitForApprove"));
	         if (co != null)
                 if (((String) co.value).equals("Y"))
                 {
                    if( existStatusCond)
                   	 statusCode += " OR";
                    else
                   	 existStatusCond = true;
                    // Code '05' with APPROVEDBYCUSTOMER other than 1 marks orders waiting for
                    // internal approval. The values 1 and 2 mark orders waiting for customer
                    // approval.
                    statusCode += " (S.CODE = '05' AND A.APPROVEDBYCUSTOMER != 1) ";
                 }     	    
         }   
         if (sc != null && sc.getConditionForField("status_waitForCustomerApprove") != null)
         {
             SelectionCriteria.ConditionObject co = sc.getConditionForField("status_waitForCustomerApprove");
             sc.removeCondition(sc.getConditionForField("status_waitForCustomerApprove"));
	         if (co != null)
                 if (((String) co.value).equals("Y"))
                 {
                    if( existStatusCond)
                   	 statusCode += " OR";
                    else
                   	 existStatusCond = true;
                    statusCode += " (S.CODE = '05' AND A.APPROVEDBYCUSTOMER in (1,2))";
                 }     	    
         }   
         
         // values of the web search conditions, bound in the order of their placeholders
         ArrayList<Object> webParams = new ArrayList<>();
         SelectionCriteria.ConditionObject co = null;
         if (sc != null && sc.getConditionForField("webSearchProduct") != null)
         {    
        	co = sc.getConditionForField("webSearchProduct");
        	if( co != null)
        	{
                sqlStatement += " AND EXISTS (SELECT WOL.WORKORDERLINE_ID\n" +
                "          FROM WORKORDERLINE WOL\n" + 
                "         WHERE WOL.WORKORDER_ID = A.WORKORDER_ID\n" +
                "          AND WOL.PRODUCT_LINK_ID = ?)"; 
                webParams.add(co.value);
        		sc.removeCondition(sc.getConditionForField("webSearchProduct"));
        	}
         }   
         if (sc != null && sc.getConditionForField("webSearchCustomer") != null)
         {
        	co = sc.getConditionForField("webSearchCustomer");
        	if( co != null)
        	{
                sqlStatement += " AND A.CUSTOMER_LINK_ID = ? "; 
                webParams.add(co.value);
        		sc.removeCondition(sc.getConditionForField("webSearchCustomer"));
        	}
         }   
         if (sc != null && sc.getConditionForField("webSearchCreatingWebUser") != null)
         {
        	co = sc.getConditionForField("webSearchCreatingWebUser");
        	if( co != null)
        	{
                sqlStatement += " AND A.WEBUSER = ? "; 
                webParams.add(String.valueOf(co.value));
        		sc.removeCondition(sc.getConditionForField("webSearchCreatingWebUser"));
        	}
         }   

         if (sc != null && sc.getConditionForField("webSupervisor") != null)
         {
        	 co = sc.getConditionForField("webSupervisor");
        	 if( co != null)
        	 {                 
                 // The login name is bound twice: once to match the web user and once to compare
                 // with A.WEBUSER. Approver level 2 sees every order of the customer, while level
                 // 1 sees only orders the supervisor created. This filter also adds the customer
                 // approval status to the OR group.
                 sqlStatement += " AND exists (select 1 from webusercustomer wuc, webuser wu where " +
                 		" wuc.customer_id = A.customer_link_id\r\n" +
                 		"   and wuc.webuser_id = wu.webuser_id\r\n" +
                 		"   and wu.loginname = ?"+
                 		"   and (wuc.workorderapprover = 2 or\r\n" +
                 		"       (wuc.workorderapprover = 1 and A.webuser = ?)))";                                 
                 webParams.add(String.valueOf(co.value));
                 webParams.add(String.valueOf(co.value));
                 if( existStatusCond)
                  	 statusCode += " OR";
                 else
                  	 existStatusCond = true;
                 statusCode += "  (S.CODE = '05' AND A.APPROVEDBYCUSTOMER in (1,2)) "; 
        		 sc.removeCondition(sc.getConditionForField("webSupervisor"));
        	 }
         }
         // Only conditions still left in sc become part of this generic WHERE text.
         String sqlWhere = getSQLWhere( sc);     
         if( sqlWhere != null)
            sqlStatement = sqlStatement.concat(" AND "+ sqlWhere);
   
         if( existStatusCond)
         	sqlStatement += " and (  "+  statusCode+ "  ) ";
           
         stmt = con.prepareStatement(sqlStatement );
         // The select list exists only when rows are read. Its two language placeholders, from the
         // status and day description subselects, come first and are skipped for the count query.
         int i = 1;
          if( !onlyCount)
             stmt.setLong(i++, language.getID());
          if( !onlyCount)
             stmt.setLong(i++, language.getID());
          for (Object webParam : webParams)
          {
             if( webParam == null)
                stmt.setNull(i++, Types.VARCHAR);
             else
                stmt.setObject(i++, webParam);
          }
          if( completedDate != null)
        	  stmt.setDate(i++, completedDate);
   
          if( sqlWhere != null)
          {
             // The generic criteria placeholders come last and start at the current index.
             doBindVariables(i++, stmt, sc);
          }
         rs = stmt.executeQuery();    
   
         al = new ArrayList(rs.getFetchSize());
         int idx = 1;
         
         while (rs.next())
         {
            idx = 1;
            // A count query returns one row, so the method returns after reading it.
            if( onlyCount)
            {
               int count = rs.getInt(idx);
               al.add(count);
               return al;
            }
            
            // Columns are read strictly by position, so idx must move past every column even when
            // a related object is absent. Each else branch skips exactly as many columns as its if
            // branch reads.
            long id = rs.getLong(idx++);
            WorkOrder workorder = new WorkOrder(id);
   
            workorder.setWorkOrderNumber(rs.getLong(idx++));
            long id3 = rs.getLong(idx++);
            if( rs.wasNull())
               workorder.setWearerEmployment(null);
            else
               workorder.setWearerEmployment(new WearerEmployment(id3));
            long id4 = rs.getLong(idx++);
            if( rs.wasNull())
               workorder.setStatus(null);
            else
               workorder.setStatus(new Status(id4));
            long id5 = rs.getLong(idx++);
            if( rs.wasNull())
               workorder.setBusinessUnit(null);
            else
               workorder.setBusinessUnit(new BusinessUnit(id5));
            long id6 = rs.getLong(idx++);
            if( rs.wasNull())
               workorder.setRoute(null);
            else
               workorder.setRoute(new Route(id6));
            workorder.setRequestDate(rs.getDate(idx++));
            workorder.setEntryDate(rs.getDate(idx++));
            workorder.setNeededDate(rs.getDate(idx++));
            workorder.setExpectedCompleteDate(rs.getDate(idx++));
            workorder.setCompletionDate(rs.getDate(idx++));
            workorder.setReferenceNumber(rs.getString(idx++));
            workorder.setRemark(rs.getString(idx++));
            // A null flag reads as false here. The flags below use equals on the column value and
            // so expect it to be non-null.
            workorder.setCustomerOwned("Y".equals(rs.getString(idx++)));
            workorder.setBillToCustomerRelated("Y".equals(rs.getString(idx++)));
            workorder.setDeliverFrom(rs.getLong(idx++));
            workorder.setAllowPhasedDelivery(rs.getString(idx++).equals( "Y"));
            workorder.setLabelsPrinted(rs.getString(idx++).equals( "Y"));
            workorder.setEmblemPickListPrinted(rs.getString(idx++).equals( "Y"));
            workorder.setPickListPrinted(rs.getString(idx++).equals( "Y"));
            
            long id21 = rs.getLong(idx++);
            if( !rs.wasNull())
            {
               Customer c = new Customer( id21);
               c.setName(rs.getString(idx++));
               workorder.setCustomer(c);
            }
            else
               idx++;
            workorder.setSystemUserID(rs.getLong(idx++));
            workorder.setTimestamp(rs.getTimestamp(idx++));
            // The status always exists for a returned row, because of the inner join on STATUS.
            workorder.getStatus().setCode(rs.getString(idx++));
            String statusDesc = rs.getString(idx++);
            workorder.getStatus().setStatusType(rs.getString(idx++));
            // The language-specific status description is used when present. Otherwise the factory
            // description is used, and when the first one is present that column is skipped.
            if( statusDesc == null)
               statusDesc = rs.getString(idx++);
            else
               idx++;
            workorder.getStatus().addDescription(new DescriptionObject( 'X',null,statusDesc));
            if( workorder.getWearerEmployment() != null)
               workorder.getWearerEmployment().setSequenceNumber( rs.getShort(idx++));
            else
               idx++;
            // Route number, description, driving day ID and day description: four columns, which
            // is why four are skipped when there is no route.
            if( workorder.getRoute() != null)
            {
               workorder.getRoute().setRouteNumber(rs.getInt( idx++));
               workorder.getRoute().setDescription(rs.getString(idx++));
               Day d = new Day(rs.getLong(idx++));
               d.setAllDescriptions( language, rs.getString(idx++));
               workorder.getRoute().setDrivingDay( d);
            }
            else
            {
               idx++;
               idx++;
               idx++;
               idx++;
            }
            workorder.setOrdered( rs.getString(idx++).equals( "Y"));
            workorder.setOrigin( rs.getInt(idx++));
            workorder.setPickDate( rs.getDate(idx++));
            workorder.setPickUserID( rs.getLong(idx++));
            // Five wearer columns: ID, number, full name, search name and employee number.
            if( workorder.getWearerEmployment() != null)
            {
               if( !rs.wasNull())
               {
                  workorder.getWearerEmployment().setWearer( new Wearer( rs.getLong( idx++)));
                  workorder.getWearerEmployment().getWearer().setWearerNumber( rs.getLong( idx++));
                  workorder.getWearerEmployment().getWearer().setFullName( rs.getString( idx++));
                  workorder.getWearerEmployment().getWearer().setSearchName( rs.getString( idx++));
                  workorder.getWearerEmployment().getWearer().setCustomerEmployeeNumber( rs.getString( idx++));
               } 
               else
               {
                   workorder.getWearerEmployment().setWearer(null);
                   idx++;
                   idx++;
                   idx++;
                   idx++;
                   idx++;
               }
            }
            else
            {
               idx++;
               idx++;
               idx++;
               idx++;
               idx++;
            }
            long ihID =rs.getLong(idx++);
            if( !rs.wasNull())
            {  
               InvoiceHeader ih = new InvoiceHeader( ihID);
               ih.setInvoiceNumber( rs.getLong(idx++));
               workorder.setInvoiceHeader(ih);
            }
            else
               idx++;
            // The distribution point takes three columns and its department three more. With no
            // distribution point, the five columns after its ID are skipped here.
            long id41 = rs.getLong(idx++);
            if( !rs.wasNull())
            {
               workorder.setDistributionPoint( new DistributionPoint( id41));
               workorder.getDistributionPoint().setDescription( rs.getString(idx++));
               workorder.getDistributionPoint().setDistributionPointNumber( rs.getLong( idx++));
               long id44 = rs.getLong(idx++);
               if( !rs.wasNull())
               {
                  Department d = new Department( id44);
                  d.setNumber( rs.getLong( idx++));
                  d.setDescription( rs.getString( idx++));
                  workorder.getDistributionPoint().setDepartment(d);
               }
               else
               {
                  idx++;
                  idx++;
               }
            }
            else
            {
               workorder.setDistributionPoint(null);      
               idx++;
               idx++;
               idx++;
               idx++;
               idx++;
            }
            workorder.setDirectInvoice(rs.getString(idx++).equals( "Y"));
            
            // No column is read in the else case, so idx stays aligned whether or not this value
            // is null.
            long invoiceBusinessUnit = rs.getLong(idx++);
            if( !rs.wasNull()){
               workorder.setInvoiceBusinessUnit( new BusinessUnit( invoiceBusinessUnit));   
            } 
            // The customer number is set only when the customer join found a row. Otherwise the
            // column is skipped.
            if( workorder.getCustomer() != null)
               workorder.getCustomer().setNumber(rs.getLong(idx++));
            else
               idx++;
            
            // The reason code description is read from the subselect built with the given language
            // ID.
            workorder.setReasonCode( new ReasonCode( rs.getLong(idx++)));
            workorder.getReasonCode().setCode(rs.getString(idx++));
            workorder.getReasonCode().addDescription(new DescriptionObject( 'X',language,rs.getString(idx++)));
      
            workorder.setStartRentFrom(rs.getInt(idx++));         
            workorder.setStartRentDate(rs.getDate(idx++));            
            workorder.setWorkOrderPicked( "Y".equals(rs.getString(idx++)));
            
      
            long mountingOrder = rs.getLong(idx++);
            if( !rs.wasNull())
            {
               WorkOrder wo = new WorkOrder( mountingOrder);
               wo.setWorkOrderNumber( rs.getLong(idx++));
               workorder.setMountingOrder( wo);
            }
            else
               idx++;
               
            workorder.setMountingOrderSales( "Y".equals(rs.getString(idx++)));   
            // A null stop number stays null instead of becoming 0.
            int stopNr = rs.getInt(idx++);
            if( !rs.wasNull())
               workorder.setStopNumber( stopNr);
            else
               workorder.setStopNumber( null);
            workorder.setLastPrintedDate( rs.getDate(idx++));
            workorder.setLastPrintedSystemUserID( rs.getLong(idx++));
            workorder.setAvailability(rs.getInt( idx++));
            workorder.setDriverSales("Y".equalsIgnoreCase( rs.getString(idx++)));
            workorder.setFixedStockRoom("Y".equalsIgnoreCase( rs.getString(idx++)));
            workorder.setExpressOrder("Y".equalsIgnoreCase( rs.getString(idx++)));
            
            if( alCentral != null && alCentral.size() > 0)
            {
               int index = alCentral.indexOf( workorder);
               if( index > 0)
               {    
                  WorkOrder wo = (WorkOrder)alCentral.get( index);
                  workorder.setProcessingStockRoom( wo.getProcessingStockRoom());
                  alCentral.remove( index);
               }
            }
            
            workorder.setAvailabilityTimestamp( rs.getTimestamp(idx++));
            // The raw approval value is kept as it is. Only the value 2 counts as approved by the
            // customer.
            int iApprovedByCustomer = rs.getInt(idx++);
            workorder.setApprovedByCustomer(iApprovedByCustomer == 2);
            workorder.setiApprovedByCustomer(iApprovedByCustomer);
            workorder.setWebOrderApprovalDate(rs.getDate(idx++));
            workorder.setWebOrderApprovalUser(rs.getString(idx++));
            workorder.setWebUserName(rs.getString(idx++));
            workorder.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
            
            
            al.add(workorder);
         }
       }
       catch (Exception e)
       {
          ExceptionHandlerServer.handle(e);
       }
       finally
       {
          // Closing errors go to the same handler, so they do not hide the list already built.
          try
          {
             DbUtils.close(rs, stmt);
             if( rsCentral != null) rsCentral.close();
             if( stmtCentral != null) stmtCentral.close();
          }
          catch (Exception e)
          {
             ExceptionHandlerServer.handle(e);
          }
       }
       return al;
   }

	/**
	 * Reads the columns of a work order result set and copies them onto the WorkOrder object.
	 */
	public void loadInfo(Connection conn, PreparedStatement stmt, PersistentObject po, boolean hasAxapta) throws Exception {
		// The ID variables are reused for many unrelated columns. Each value is only valid until
		// the next read.
		long id, id2, id3, id4, id5;
		WorkOrder workorder = (WorkOrder) po;
		stmt.setLong(1, workorder.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// If the first query returns no row, the result set from reload is used for all the
			// reads below.
			if (!rs.next()) {
				rs = reload(stmt, po);
			}
	
			workorder.setWorkOrderNumber(rs.getLong(2));
			
			id3 = rs.getLong(3);
			if (rs.wasNull()) {
				workorder.setWearerEmployment(null);
			} else {
				workorder.setWearerEmployment(new WearerEmployment(id3));
			}
			
			id4 = rs.getLong(4);
			if (rs.wasNull()) {
				workorder.setStatus(null);
			} else {
				workorder.setStatus(new Status(id4));
			}
			
			id5 = rs.getLong(5);
			if (rs.wasNull()) {
				workorder.setBusinessUnit(null);
			} else {
				workorder.setBusinessUnit(new BusinessUnit(id5));
			}
			
			long id6 = rs.getLong(6);
			if (rs.wasNull()) {
				workorder.setRoute(null);
			} else {
				workorder.setRoute(new Route(id6));
			}
			workorder.setRequestDate(rs.getDate(7));
			workorder.setEntryDate(rs.getDate(8));
			workorder.setNeededDate(rs.getDate(9));
			workorder.setExpectedCompleteDate(rs.getDate(10));
			workorder.setCompletionDate(rs.getDate(11));
			workorder.setReferenceNumber(rs.getString(12));
			workorder.setRemark(rs.getString(13));
			// A null value or any value other than exactly "Y" reads as false.
			workorder.setCustomerOwned("Y".equals(rs.getString(14)));
			workorder.setBillToCustomerRelated("Y".equals(rs.getString(15)));

			long deliverFrom = rs.getLong(16);
			workorder.setDeliverFrom(deliverFrom);

			// This flag, and the other flags read with getString(...).equals, call equals on the
			// column value, so that column is expected to hold a value.
			boolean allowPhasedDelivery = rs.getString(17).equals("Y");
			workorder.setAllowPhasedDelivery(allowPhasedDelivery);

			boolean labelsPrinted = rs.getString(18).equals("Y");
			workorder.setLabelsPrinted(labelsPrinted);

			boolean emblemPickListPrinted = rs.getString(19).equals("Y");
			workorder.setEmblemPickListPrinted(emblemPickListPrinted);

			boolean pickListPrinted = rs.getString(20).equals("Y");
			workorder.setPickListPrinted(pickListPrinted);
			
			id = rs.getLong(21);
			if (rs.wasNull()) {
				workorder.setCustomer(null);
			} else {
				workorder.setCustomer(new Customer(id));
			}
			// For IDs read with plain getLong and no wasNull check, a SQL NULL arrives as 0.
			workorder.setSystemUserID(rs.getLong(22));
			workorder.setTimestamp(rs.getTimestamp(23));
			workorder.setOrdered(rs.getString(24).equals("Y"));
			workorder.setOrigin(rs.getInt(25));
			workorder.setPickDate(rs.getDate(26));
			workorder.setPickUserID(rs.getLong(27));
			workorder.setAvailability(rs.getInt(28));
			id2 = rs.getLong(29);
			if (rs.wasNull()) {
				workorder.setCreditWorkOrder(null);
			} else {
				workorder.setCreditWorkOrder(new WorkOrder(id2));
			}

			// set invoiceheader object, with the invoice number looked up for its ID

			id2 = rs.getLong(30);
			if (!rs.wasNull()) {
				InvoiceHeader ih = new InvoiceHeader(id2);
				// Runs one extra lookup on the same connection while this result set is still
				// open, so each load with an invoice costs one more query.
				ih.setInvoiceNumber(pdInvoiceHeader.getInvoiceNumberForInvoiceHeaderID(conn,id2));
			workorder.setInvoiceHeader(ih);
			}

			workorder.setDirectInvoice(rs.getString(31).equals("Y"));
			id2 = rs.getLong(32);
			if (rs.wasNull()) {
				workorder.setInvoiceBusinessUnit(null);
			} else {
				workorder.setInvoiceBusinessUnit(new BusinessUnit(id2));
			}
			id2 = rs.getLong(33);
			if (rs.wasNull()) {
				workorder.setDistributionPoint(null);
			} else {
				workorder.setDistributionPoint(new DistributionPoint(id2));
			}

			workorder.setAxaptaVKONr(rs.getString(34));
			workorder.setExported(rs.getString(35).equals("Y"));
			workorder.setExportDate(rs.getDate(36));
			workorder.setSLADeliveryDate(rs.getDate(37));
			// The reason code is always set, even when the column is NULL, and then carries ID 0.
			workorder.setReasonCode(new ReasonCode(rs.getLong(38)));
			workorder.setStartRentFrom(rs.getInt(39));
			workorder.setStartRentDate(rs.getDate(40));
			id2 = rs.getLong(41);
			if (rs.wasNull()) {
				workorder.setPlantDepartment(null);
			} else {
				workorder.setPlantDepartment(new PlantDepartment(id2));
			}
			workorder.setCreationUserID(rs.getLong(42));
			workorder.setWebUserName(rs.getString(43));
			boolean replacement = "Y".equals(rs.getString(44));
			workorder.setReplacement(replacement);
			boolean wop = "Y".equals(rs.getString(45));
			workorder.setWorkOrderPrinted(wop);

			workorder.setActivateReplacementFlag(rs.getInt(46));

			workorder.setSalesPriceDefined("Y".equals(rs.getString(47)));
			
			
			// wasNull refers to the getLong just before it, so building the Workstation first and
			// then clearing it gives null for a missing column, not an ID of 0.
			workorder.setInProcessAtWorkStation(new Workstation(rs.getLong(48)));
			if (rs.wasNull()) 
			{
				workorder.setInProcessAtWorkStation(null);
			}
			
			workorder.setInProcessStarted(rs.getTimestamp(49));
			if (rs.wasNull()) 
			{
				workorder.setInProcessStarted(null);
			}
		
			id = rs.getLong(50);
			if (rs.wasNull()) 
			{
				workorder.setProcessingStockRoom(null);
			} 
			else 
			{
				workorder.setProcessingStockRoom(new StockRoom(id));
			}

			workorder.setWorkOrderPicked("Y".equals(rs.getString(51)));
			
			workorder.setDriverSales("Y".equals(rs.getString(52)));
			long idTemp = rs.getLong(53);
			if (rs.wasNull()) 
			{
				workorder.setTruck(null);
			} 
			else 
			{
				workorder.setTruck(new Truck(idTemp));
			}
			
			idTemp = rs.getLong(54);
			if (rs.wasNull()) 
			{
				workorder.setDriverEmployee(null);
			} 
			else 
			{
				workorder.setDriverEmployee(new Employee(idTemp));
			}
			
			idTemp = rs.getLong(55);
			if (rs.wasNull()) 
			{
				workorder.setRouteControl(null);
			} 
			else 
			{
				workorder.setRouteControl(new RouteControl(idTemp));
			}
			
			idTemp = rs.getLong(56);
			if (rs.wasNull()) 
			{
				workorder.setStop(null);
			} 
			else 
			{
				workorder.setStop(new Stop(idTemp));
			}
			
			idTemp = rs.getLong(57);
			if (rs.wasNull()) 
			{
				workorder.setRouteStop(null);
			} 
			else 
			{
				workorder.setRouteStop(new RouteStop(idTemp));
			}
			
			workorder.setExpectedMountingDate(rs.getDate(58));
			workorder.setMountingDate(rs.getDate(59));
			workorder.setConfirmationDate(rs.getDate(60));
			
			idTemp = rs.getLong(61);
			if (!rs.wasNull())
			{
				workorder.setMountingOrder(new WorkOrder(idTemp));				
			}
			else
			{
				workorder.setMountingOrder(null);
			}
			
			workorder.setMountingOrderSales("Y".equals(rs.getString(62)));
			
			// A NULL stop number gives null, not 0, which is why the value goes through an int and
			// a wasNull check.
			int stopNr = rs.getInt(63);
			if (!rs.wasNull())
			{
				workorder.setStopNumber(stopNr);
			}
			else
			{
				workorder.setStopNumber(null);
			}
			
			workorder.setReservationTimestamp(rs.getTimestamp(64));
			
			idTemp = rs.getLong(65);
			if (rs.wasNull()) 
			{
				workorder.setSalesEmployee1(null);
			}
			else 
			{
				workorder.setSalesEmployee1(new Employee(idTemp));
			}
			
			idTemp = rs.getLong(66);
			if (rs.wasNull()) 
			{
				workorder.setSalesEmployee2(null);
			}
			else 
			{
				workorder.setSalesEmployee2(new Employee(idTemp));
			}
			
			workorder.setLastPrintedDate(rs.getDate(67));
			workorder.setLastPrintedSystemUserID(rs.getLong(68));			
			// These two flags compare ignoring case, so "y" also counts as true, unlike the other
			// flag columns.
			workorder.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(69)));
			workorder.setExpressOrder("Y".equalsIgnoreCase(rs.getString(70)));
			workorder.setAvailabilityTimestamp(rs.getTimestamp(71));

			// From here on, positions are counted with index instead of literals. Any column added
			// or removed in the query shifts every read after it.
			int index = 72;
			workorder.setWebSalesNote(rs.getInt(index++));
			id = rs.getLong(index++);
			
			if (!rs.wasNull()) 
			{
				workorder.setMovedWearerEmploymentLink(new WearerEmploymentLink(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setOrderPriority(new OrderPriority(id));
			}
			
			id = rs.getLong(index++);
			
			// The service team column is only applied when a customer was loaded from column 21.
			// Otherwise the value is read and dropped, so the index still moves on.
			if (workorder.getCustomer() != null && !rs.wasNull()) 
			{
				workorder.getCustomer().setServiceTeam(new ServiceTeam(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id));
			}
			
			workorder.setSalesNoteReadyForInvoicing(rs.getInt(index++));
			workorder.setExternalPrintTimestamp(rs.getTimestamp(index++));
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setInternalProcessingBU(new BusinessUnit(id));
			}
			
			workorder.setSubType(rs.getInt(index++));
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setDebtor(new Customer(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setContactPerson(new ContactPerson(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setCommunicationMethod(new CommunicationMethod(id));
			}
			
			workorder.setOffer("Y".equals(rs.getString(index++)));
			workorder.setBlocked("Y".equals(rs.getString(index++)));
			workorder.setBlockedForInvoicing("Y".equals(rs.getString(index++)));
			workorder.setAllowPartialInvoicing("Y".equals(rs.getString(index++)));
			workorder.setExternalRemark(rs.getString(index++));
			workorder.setDiscountPercentage(rs.getDouble(index++));
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setRespLaundryEmployee(new Employee(id));
			}

			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setShipmentType(new ShipmentType(id));
			}
			
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setDeliveryTerms(new DeliveryTerm(id));
			}

			// Approval User
			id = rs.getLong(index++);
			if (!rs.wasNull()) 
			{
				workorder.setApprovalUser(new SysUserProfile(id));
			}

			workorder.setApprovalTimestamp(rs.getTimestamp(index++));
			workorder.setOpportunity(rs.getString(index++));
			workorder.setCreationTimestamp(rs.getTimestamp(index++));

			// -999 marks a missing value
			double weight = rs.getDouble(index++);
			if(!rs.wasNull())
			{
				workorder.setTheoreticalWeight(weight);
			}
			else
			{
				workorder.setTheoreticalWeight(-999);
			}
			
			// Transport costs use the same -999 marker as the weight, so a stored 0 stays
			// different from a missing value.
			double transportCost = rs.getDouble(index++);
			if(!rs.wasNull())
			{
				workorder.setTransportCosts(transportCost);
			}
			else
			{
				workorder.setTransportCosts(-999);
			}
			
			workorder.setAddedToItemPickingPool(rs.getInt(index++));
			workorder.setAddToPickingPoolUserID(rs.getLong(index++));
			workorder.setAddToPickingPoolTimeStamp(rs.getTimestamp(index++));
			workorder.setDelFromPickingPoolUserID(rs.getLong(index++));
			workorder.setDelFromPickingPoolTimestamp(rs.getTimestamp(index++));
			
			int iApprovedByCustomer = rs.getInt(index++);
			
			// Only the value 2 counts as approved. The raw value is kept as well, so the other
			// states stay visible.
			workorder.setApprovedByCustomer(iApprovedByCustomer == 2);
			workorder.setiApprovedByCustomer(iApprovedByCustomer);
			
			workorder.setExecutedBy(rs.getInt(index++));
			workorder.setStockroomTransferTimeStamp(rs.getTimestamp(index++));
			workorder.setInternalShippingDate(rs.getDate(index++));
			workorder.setShipTo(rs.getInt(index++));
			
			long shipToStockroomID = rs.getLong(index++);
			if (rs.wasNull()) 
			{
				workorder.setShipToStockroom(null);
			}
			else
			{
				workorder.setShipToStockroom(new StockRoom(shipToStockroomID));
			}

			long deliveryPointLinkID = rs.getLong(index++);
			if (rs.wasNull()) {
				workorder.setDeliveryPointLink(null);
			} else {
				workorder.setDeliveryPointLink(new DeliveryPointLink(deliveryPointLinkID));
			}

			// Without Axapta the query has no line number column, so index is not advanced and the
			// line number is set to an empty string.
			if (hasAxapta) {
				workorder.setLineNumber(rs.getString(index++));
			} else {
				workorder.setLineNumber("");
			}
			

			
			
			id =  rs.getLong(index++); 
			if(!rs.wasNull())
			{
				workorder.setDtoInternalPO(new DTOPurchaseOrderPriorityInfo(id));
			}
			
			
			// If there is no internal purchase order, its five detail columns are still skipped by
			// index++ so that the web approval columns at the end are read from the right
			// positions.
			if( workorder.getDtoInternalPO() != null)
			{
				workorder.getDtoInternalPO().setPrioritySequenceNumber(rs.getInt(index++));
			}
			else
			{
				index++;
			}
			
			if( workorder.getDtoInternalPO() != null)
			{
				workorder.getDtoInternalPO().setPriorityCode(rs.getString(index++));
			}
			else
			{
				index++;
			}
			
			if( workorder.getDtoInternalPO() != null)
			{
				DescriptionObject descObj = new DescriptionObject();
				// The priority description is tagged with the current session language before only
				// its text is copied onto the DTO.
				descObj.setLanguage(getSession().getCurrentLanguage());
				descObj.setDescription(rs.getString(index++));
				workorder.getDtoInternalPO().setPriorityDescription(descObj.getDescription());
			}
			else
			{
				index++;
			}
			
			if( workorder.getDtoInternalPO() != null)
			{
				workorder.getDtoInternalPO().setPriorityColor(rs.getString(index++));
			}
			else
			{
				index++;
			}
			
			if( workorder.getDtoInternalPO() != null)
			{
				workorder.getDtoInternalPO().setPriorityPurchaseCategory(rs.getInt(index++));
			}
			else
			{
				index++;
			}
			
			workorder.setWebOrderApprovalUser(rs.getString(index++));
			workorder.setWebOrderApprovalDate(rs.getDate(index++));
			
			
		} finally {
			// Closes the result set even when a read fails partway, which leaves the work order
			// partly filled.
			DbUtils.close(rs);
		}
	}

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
        return new DTONumber(id, rs.getLong(2), rs.getString(3));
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

  
   /**
	* Searches for instances of type WorkOrder
	* @param pl                Listener that needs to be notified of the progress
	*                          of the retrieval of data. If null, the caller does not need to 
	*                          be notified of any progress.
	* @param trans             The Transaction in which the search needs to take 
   *                          place.
   * @param sc                The search criteria.
   * @param possibleStatuses  String objects: the possible status codes.
   * @param possibleOrigins   Integer objects: the possible origins.
   * @param typeOfGarments    0: all garments
   *                          1: stock/product garments
   *                          2: rental garments
   * @return                  An ArrayList with the results that were retrieved.
   */
  
	@Override
	public ArrayList getCollectionForSearchField(CallbackObject pl, Transaction trans, SelectionCriteria sc,
			ArrayList possibleStatuses, ArrayList possibleOrigins, int typeOfGarments) throws ServerArchipelException {
    
	    Connection con = null;
	    PreparedStatement stmt = null;
	    ResultSet rs = null;
	    ArrayList al = null;
	    boolean oneRecordFound = false;
	    
	    // -1 means the filter was not requested. Any other value, including 0, adds a subquery
	    // comparison against the stockroom's managing business unit.
	    long filterForStockroomManagedByBU = -1; //We did not filter on that field
	    long filterForBUorStockroomManagedByBU = -1; //We did not filter on that field
	    boolean filterForOnlySalesAndCreditNotes = false;
	    boolean filterForNotSalesAndCreditNotes = false;
	    boolean filterForSalesOnly = false;
	    boolean filterForNotStockDeliveryAndInternalPO = false;
	    ProxyCallbackProgressListener proxyPL = null;
	    
	    try {
	    	
	    	if (pl!=null) {
	    		proxyPL = new ProxyCallbackProgressListener(pl);
	    		proxyPL.setNoOfUnitsBar(100);
	    		proxyPL.startProcess();
	    		proxyPL.setMessage("");
	    	}
    
		    con = trans.getConnection();
		    
		    String sqlStatus = getEquivalentORStatement("S.CODE",possibleStatuses,false);
		    String sqlOrigin = getEquivalentORStatement("A.ORIGIN",possibleOrigins,false);
	      
		    String sqlColumns = "SELECT A.WORKORDER_ID, A.WORKORDERNUMBER workNumber, A.STATUS_ID, S.CODE, " 
		        + PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID","STATUS") 
		        + ", "
		        + "A.REQUESTDATE requestDate, A.ENTRYDATE entryDate, A.NEEDEDDATE neededDate, "
		        + "A.EXPECTEDCOMPLETEDATE expDate, A.COMPLETIONDATE complDate, "
		        + "A.REFERENCENUMBER refNumber, DELIVERFROM, "
		        + "C.NAME, WE.WEARERNAME, C.CUSTOMERNUMBER, " 
		        + "A.DISTRIBUTIONPOINT_LINK_ID,DEP.DEPARTMENT_LINK_ID,A.ROUTE_ID,A.CUSTOMER_LINK_ID, " 
		        + "A.INVOICEBUSINESSUNIT_ID, A.ORIGIN, A.PROCESSINGSTOCKROOM_ID, A.BUSINESSUNIT_ID," + 
		        "A.WOREFERENCENUMBER_ID, WREF.REFERENCENUMBER, WREF.DESCRIPTION, " +
        		"A.ALLOWPHASEDELIVERY, A.ALLOWPARTIALINVOICING, A.DISCOUNTPERCENTAGE ";

		    String sqlTables = " FROM WORKORDER A left outer join CUSTOMER_LINK C on A.CUSTOMER_LINK_ID = C.CUSTOMER_LINK_ID  " +
		        "left outer join WEAREREMPLOYMENT_LINK WE on A.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_LINK_ID  "+
		        "left outer join (DISTRIBUTIONPOINT_LINK DP left outer join DEPARTMENT_LINK DEP on "+
		            "DP.DEPARTMENT_LINK_ID = DEP.DEPARTMENT_LINK_ID) on "+
		            "DP.DISTRIBUTIONPOINT_LINK_ID = A.DISTRIBUTIONPOINT_LINK_ID " +
		        " left outer join WOREFERENCENUMBER WREF on WREF.WOREFERENCENUMBER_ID = A.WOREFERENCENUMBER_ID" +
		        ",  STATUS S ";
		    
		    String sqlWhereStatement = " WHERE S.STATUS_ID = A.STATUS_ID " ;
		    
		    // 1 keeps work orders without a wearer employment (null or 0). 2 keeps only those with
		    // one. Any other value adds no garment filter.
		    switch (typeOfGarments) {
		    	case 1:
		    		sqlWhereStatement += " AND nvl(A.WEAREREMPLOYMENT_LINK_ID, 0) = 0 ";
		    	break;
		    	case 2:
		    		sqlWhereStatement += " AND A.WEAREREMPLOYMENT_LINK_ID is not null ";
		    	break;
		    }
		    
		    if (sqlStatus != null) {
		      sqlWhereStatement += " AND " + sqlStatus;
		    }
			
		    if (sqlOrigin != null) {
			      sqlWhereStatement += " AND " + sqlOrigin;
		    }
		    
		    if (sc != null) {
			    // The pseudo-fields below are pulled out of the criteria and removed before
			    // getSQLWhere runs. If they stayed in, getSQLWhere would treat them as ordinary
			    // columns and the bind count would be off.
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForStockroomManagedByBU");
			    if (co != null) {
			    	filterForStockroomManagedByBU = ((Long) co.value).longValue();
			    	sc.removeCondition(co);
			    }
		    }
		    
		    if (sc != null) {
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForBUorStockroomManagedByBU");
			    if (co != null) {
			    	filterForBUorStockroomManagedByBU = ((Long) co.value).longValue();
			    	sc.removeCondition(co);
			    }
		    }

		    if (sc != null) {
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForOnlySalesAndCreditNotes");
			    if (co != null) {
			    	filterForOnlySalesAndCreditNotes = ((String) co.value).equals("Y") ;
			    	sc.removeCondition(co);
			    }
			}

		    if (sc != null) {
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForNotSalesAndCreditNotes");
			    if (co != null) {
			    	filterForNotSalesAndCreditNotes = ((String) co.value).equals("Y") ;
			    	sc.removeCondition(co);
			    }
			}
		    
		    if (sc != null) {
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForSalesOnly");
			    if (co != null) {
			    	filterForSalesOnly = ((String) co.value).equals("Y") ;
			    	sc.removeCondition(co);
			    }
			}
		    
		    long receivePOID = 0;
		    if (sc != null) {
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForReceivePurchaseOrder");
			    if (co != null) {
			    	receivePOID = ((Long) co.value).longValue();
			    	sc.removeCondition(co);
			    }
			}
		    
		    if (sc != null) {
			    SelectionCriteria.ConditionObject co = sc.getConditionForField("filterForNotStockDeliveryAndInternalPO");
			    if (co != null) {
			    	filterForNotStockDeliveryAndInternalPO = ((String) co.value).equals("Y") ;
			    	sc.removeCondition(co);
			    }
			}

		    // Get the string for search on attributes (SelectionCriteria)
		    String sqlWhere = getSQLWhere(sc);
		    
		    if (sqlWhere!=null) {
		      sqlWhereStatement = sqlWhereStatement.concat(" AND " + sqlWhere);
		    }

		    if (filterForStockroomManagedByBU != -1) {
		      sqlWhereStatement = sqlWhereStatement.concat(" AND " + 
		    		  "       (SELECT MANAGEDBYBU_ID " + 
		             "           FROM STOCKROOM " +
		             "          WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) = ? ");
		    }

		    if (filterForBUorStockroomManagedByBU != -1) {
			      sqlWhereStatement = sqlWhereStatement.concat(" AND (A.BUSINESSUNIT_ID = ? OR " + 
			    		  "       (SELECT MANAGEDBYBU_ID " + 
			    		  "           FROM STOCKROOM " +
			    		  "          WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) = ?) ");
			}

		    if (filterForOnlySalesAndCreditNotes) {
			      sqlWhereStatement = sqlWhereStatement.concat(" AND ( A.ORIGIN = ? OR A.ORIGIN = ?) ");
			}

		    if (filterForNotSalesAndCreditNotes) {
			      sqlWhereStatement = sqlWhereStatement.concat(" AND ( A.ORIGIN <> ? AND A.ORIGIN <> ?) ");
			}

		    if (filterForNotStockDeliveryAndInternalPO) {
			      sqlWhereStatement = sqlWhereStatement.concat(" AND ( A.ORIGIN <> ? AND A.ORIGIN <> ?) ");
			}

		    // Only a positive purchase order header id adds the filter. It keeps work orders with
		    // a line that is still open on both the work order side and the purchase order side.
		    // The line can be linked directly or through WORKORDERLINEPURCHORDLINE. The header id
		    // is bound twice, once per EXISTS.
		    if (receivePOID > 0) {
			      sqlWhereStatement = sqlWhereStatement.concat(" AND (" +
		    		  "EXISTS (SELECT 1 FROM WORKORDERLINE WOL, PURCHASEORDERLINE POL " +
		    		  " WHERE A.WORKORDER_ID = WOL.WORKORDER_ID AND WOL.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID " +
		    		  " AND POL.QUANTITYORDERED - POL.QUANTITYCANCELLED - POL.QUANTITYRECEIVED > 0   " +
		    		  " AND WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED - WOL.QUANTITYFILLED > 0   " +
		    		  " AND POL.PURCHASEORDERHEADER_ID = ?) " +
		    		  " OR EXISTS (SELECT 1   FROM WORKORDERLINEPURCHORDLINE WOLPOL, " +
		    		  "      WORKORDERLINE             WOL, " +       
		    		  "       PURCHASEORDERLINE         POL " +
		    		  " WHERE WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID " + 
		    		  "   AND WOL.WORKORDER_ID = A.WORKORDER_ID " +
		    		  "   AND POL.PURCHASEORDERLINE_ID = WOLPOL.PURCHASEORDERLINE_ID " +
		    		  "   AND POL.PURCHASEORDERHEADER_ID = ? " +
		    		  "   AND POL.QUANTITYORDERED - POL.QUANTITYRECEIVED - POL.QUANTITYCANCELLED > 0 " +
		    		  "   AND WOL.QUANTITYORDERED - WOL.QUANTITYFILLED - WOL.QUANTITYCANCELLED > 0)) ");
			}

		    String sqlStatement = sqlColumns + sqlTables + sqlWhereStatement;
	      
		    String orderByColumn = "workNumber";
		    // only the field's filters (taken out above) may be asked for: no conditions remain
		    if (sqlWhere == null) {
		      sqlWhere = "";
		    }

		    // The date checks run after the reference-number check. A ">=" range on a date
		    // therefore overrides ordering by reference number. Without any range the results are
		    // sorted by work order number.
		    if (sqlWhere.indexOf("A.REFERENCENUMBER >=") >= 0) {
		      orderByColumn = "refNumber";
		    } 
		    
		    if (sqlWhere.indexOf("A.REQUESTDATE >=") >= 0) {
		      orderByColumn = "requestDate";
		    } else if (sqlWhere.indexOf("A.ENTRYDATE >=") >= 0) {
		      orderByColumn = "entryDate";
		    } else if (sqlWhere.indexOf("A.NEEDEDDATE >=") >= 0) {
		      orderByColumn = "neededDate";
		    } else if (sqlWhere.indexOf("A.EXPECTEDCOMPLETEDATE >=") >= 0) {
		      orderByColumn = "expDate";
		    } else if (sqlWhere.indexOf("A.COMPLETIONDATE >=") >= 0) {
		      orderByColumn = "complDate";
		    }

			sqlStatement = sqlStatement.concat(" ORDER BY " + orderByColumn);
			
			stmt = con.prepareStatement(sqlStatement, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			
			// Placeholders are bound in the order they appear in the SQL text. The first is the
			// language id used by the description sub-select in the column list. Next come the
			// SelectionCriteria values, then the extra filters in the same order as their WHERE
			// clauses were appended. Any new clause must be bound at the matching position here.
			int index = 1;
			stmt.setLong(index++, getSession().getCurrentLanguage().getID());
			// Set the values obtained from the collection of conditions
			if (sqlWhere != null)
				doBindVariables(index, stmt, sc);
			
			// The index is advanced by the number of remaining conditions, not by what
			// doBindVariables bound. This only lines up if each remaining condition produces
			// exactly one placeholder. The filter conditions were removed from sc above so they
			// are not counted.
			if (sc != null)
				index = index + sc.getNoConditions();
			
		    if (filterForStockroomManagedByBU != -1) {
		    	stmt.setLong(index++, filterForStockroomManagedByBU);
		    }
		    
		    if (filterForBUorStockroomManagedByBU != -1) {
		    	stmt.setLong(index++, filterForBUorStockroomManagedByBU);
		    	stmt.setLong(index++, filterForBUorStockroomManagedByBU);
		    }

		    if (filterForOnlySalesAndCreditNotes) {
		    	stmt.setInt(index++, 6);
		    	stmt.setInt(index++, 7);
		    }

		    if (filterForNotSalesAndCreditNotes) {
		    	stmt.setInt(index++, 6);
		    	stmt.setInt(index++, 7);
		    }

		    if (filterForNotStockDeliveryAndInternalPO) {
		    	stmt.setInt(index++, 8);
		    	stmt.setInt(index++, 9);
		    }

		    if (receivePOID > 0) {
		    	stmt.setLong(index++, receivePOID);
		    	stmt.setLong(index++, receivePOID);
		    }
		      
		    rs = stmt.executeQuery();
		    // getFetchSize is only a driver hint used as the initial capacity. It says nothing
		    // about how many rows the query returns.
		    al = new ArrayList(rs.getFetchSize());
		    WorkOrder workOrder = null;
		    Status status = null;
		    Department deptLink = null;
		    Customer customerLink = null;
		    WearerEmployment weLink= null;
		    Wearer wearer = null;
		    // Size the progress bar from the number of rows
		    if (proxyPL != null && rs.last()) {
		      int unitsBar = rs.getRow();
		      if (unitsBar > 0) proxyPL.setNoOfUnitsBar(unitsBar);
		      rs.beforeFirst(); // Go before first row - nessesary for using "next"
		    }
		    
		    while (rs.next()) {
		    	oneRecordFound = true;
		    	workOrder = new WorkOrder(rs.getLong(1));
		    	workOrder.setWorkOrderNumber(rs.getLong(2));
		        status = new Status(rs.getLong(3));
		        status.setCode(rs.getString(4));
		        status.addDescription(new DescriptionObject(
		            'X', 
		            getSession().getCurrentLanguage(), 
		            rs.getString(5) ) );
		        workOrder.setStatus(status);
		        
		        // A customer (and an empty department pointing to it) is only attached when the
		        // joined customer name is not null. The customer-dependent lookup further down
		        // relies on this.
		        String customerName = rs.getString(13);
		        if (!rs.wasNull()) {
		        	customerLink = new Customer();
		        	customerLink.setName(customerName);
		        	customerLink.setNumber(rs.getLong(15));
		          
		        	deptLink = new Department();
		        	deptLink.setCustomer(customerLink);
		        	workOrder.setDepartment(deptLink);
		        	workOrder.setCustomer(customerLink);
		        }
		        
		        String wearerName = rs.getString(14);
		        if (!rs.wasNull()) {
		        	wearer = new Wearer();
		        	wearer.setFullName(wearerName);
		        
		        	weLink =new WearerEmployment();
		        	weLink.setWearer(wearer);
		        	workOrder.setWearerEmployment(weLink);
		        }
		        
		        workOrder.setRequestDate(rs.getDate(6));
		        workOrder.setEntryDate(rs.getDate(7));
		        workOrder.setNeededDate(rs.getDate(8));
		        workOrder.setExpectedCompleteDate(rs.getDate(9));
		        workOrder.setCompletionDate(rs.getDate(10));
		        workOrder.setReferenceNumber(rs.getString(11));
		        workOrder.setDeliverFrom(rs.getInt(12));
		        
		        long id16 = rs.getLong(16);
		        if (!rs.wasNull()) { // DistributionPoint
		        	workOrder.setDistributionPoint(new DistributionPoint(id16));
		        	workOrder.getDistributionPoint().setDepartment(new Department(rs.getLong(17)));
		        } else {
		        	workOrder.setDistributionPoint(null);
		        }
		        
		        long id18 = rs.getLong(18);
		        if (!rs.wasNull()) { // route
		        	workOrder.setRoute(new Route(id18));
		        } else {
		        	workOrder.setRoute(null);
		        }
		        
		        // Column 19 fills in the customer id only for rows that got a customer from column
		        // 13. Each such row costs an extra stockroom lookup.
		        if (workOrder.getCustomer() != null) { // Ordering stockroom
		        	workOrder.getCustomer().setID(rs.getLong(19));
		        	
		        	StockRoom sr = pdStockRoom.getOrderingStockRoomForCustomer(trans, workOrder.getCustomer().getID());
		        	if (sr!=null) workOrder.getCustomer().setOrderingStockRoom(sr);
		        }
		        
		        long id20 = rs.getLong(20); 
		        if (!rs.wasNull()) { // Invoice BU
		        	workOrder.setInvoiceBusinessUnit(new BusinessUnit(id20));
		        }
		        
		        workOrder.setOrigin(rs.getInt(21));
		        
		        long id22 = rs.getLong(22);
		        if (!rs.wasNull()) { // Processor stockroom
		        	workOrder.setProcessingStockRoom(new StockRoom(id22));
		        }
		        
		        long id = rs.getLong(23);
		        if (!rs.wasNull()) { // Business Unit
		        	workOrder.setBusinessUnit(new BusinessUnit(id));
		        }
		        
		        long id24 = rs.getLong(24);
		        if (!rs.wasNull()) { // Work order reference number
		        	workOrder.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id24));
		        	workOrder.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(25));
		        	workOrder.getWorkOrderReferenceNumber().setDescription(rs.getString(26));
		        }
		        
	            // These columns are read without a null check. A null value in either would throw
	            // here and abort the whole search.
	            workOrder.setAllowPhasedDelivery(rs.getString(27).equals("Y")? true: false);
	        	workOrder.setAllowPartialInvoicing(rs.getString(28).equals("Y")? true: false);
	        	workOrder.setDiscountPercentage(rs.getDouble(29));
		        
		        // Load all the needed infos
		        pdBusinessUnit.loadInfo(trans, workOrder.getBusinessUnit());
		        if (workOrder.getProcessingStockRoom() != null) {
		        	pdStockRoom.loadInfo(trans, workOrder.getProcessingStockRoom());
		        	pdBusinessUnit.loadInfo(trans, workOrder.getProcessingStockRoom().getManagedByBU());
		        	pdPlant.loadInfo(trans, workOrder.getProcessingStockRoom().getManagedByBU().getPlant());
		        }
		        
		        al.add(workOrder);

		        if (proxyPL != null) {
		          proxyPL.incrementBar();
		          proxyPL.setMessage("");
		        }
	    	}
	    	
		    // Nothing found for a given work order number: find out why and report it
		    if (!oneRecordFound && sqlWhere.indexOf("A.WORKORDERNUMBER = ?")>=0 ) {
		    	String errorMsg = "";

		    	try {
	
		    	    StringBuffer newSql = new StringBuffer();
		    	    newSql.append("SELECT distinct A.WEAREREMPLOYMENT_LINK_ID, S.CODE, " 
		    	        + PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID","STATUS") 
		    	        + ", "
		    	        + "A.ORIGIN");
		    	    // The diagnostic query selects one column per condition other than the work
		    	    // order number, in condition order. The columns start at position 5, after the
		    	    // employment link, status code, status description and origin. The loop below
		    	    // reads them back using the same order and the same skip.
		    	    // saveIndexWorkOrderNumber stays 0 if no condition is named workOrderNumber.
		    	    int noOfCond = sc.getNoConditions();
		    	    int saveIndexWorkOrderNumber = 0;
		    	    for (int i=0; i<noOfCond; i++) {
                        if (sc.getField(i).equals("workOrderNumber")) {
                            saveIndexWorkOrderNumber = i;
                        } else {
                            newSql.append(", " + getDBColumnByProperty(sc.getField(i)));
                        }
                    }
	
		    	    if (filterForStockroomManagedByBU != -1) {
		    	    	newSql.append(", (SELECT MANAGEDBYBU_ID " + 
		                     "   FROM STOCKROOM " +
		                     "  WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) MANAGEDBYBU_ID ");
		    	    }

		    	    if (filterForBUorStockroomManagedByBU != -1) {
		    	    	newSql.append(", A.BUSINESSUNIT_ID, " + 
				                 " (SELECT MANAGEDBYBU_ID " + 
				                 "   FROM STOCKROOM " +
				                 "  WHERE STOCKROOM_ID = A.PROCESSINGSTOCKROOM_ID) MANAGEDBYBU_ID ");
		    	    }

		    	    String newSqlTables = " FROM WORKORDER A, STATUS S ";
		    	    String newSqlWhere = " WHERE S.STATUS_ID = A.STATUS_ID and " + getDBColumnByProperty("workOrderNumber") + " = ? ";
		    	    newSql.append(newSqlTables + newSqlWhere);
		    	    // The first statement is closed before its variable is reused. Only the last
		    	    // statement and result set are closed in finally.
		    	    DbUtils.close(stmt); // close first the old statement
		    	    
		    	    stmt = con.prepareStatement(newSql.toString());
	
		    	    // Position 1 is again the language id for the status description sub-select.
		    	    // Position 2 is the work order number taken from the original condition.
		    	    stmt.setLong(1, getSession().getCurrentLanguage().getID());
		    	    stmt.setObject(2, sc.getValue(saveIndexWorkOrderNumber) ); 
		    	      
	    	        rs = stmt.executeQuery();
	    	        if (rs.next()) {
		    	    	
	    	        	// A null employment link is turned into -1, so the checks below can tell
	    	        	// stock/product work orders (-1) from rental ones.
	    	        	long wearerEmploymentLinkID = rs.getLong(1);
			    		if (rs.wasNull()) {
	    	        		wearerEmploymentLinkID = -1;
			    		}
	    	        	
	    	        	int originFound = rs.getInt(4);
			    		String strOriginFound = WorkOrder.fromIntOriginToStringOrigin(originFound);

			    		if (typeOfGarments == 2 && wearerEmploymentLinkID == -1) { //they want rental garments
				    		// we got product (stock) garments??
	    	        		if (originFound == 6 || originFound == 7 || 
	    	        				originFound == 8 || originFound == 9 
	    	        		) {
	    	        			
	    	        			errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound + ", " + 
	    	        					getResourceBundle().getString("msgWorkOrder20");
	    	        			
	    	        		} else {
	    	        			errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder1");
	    	        		}
	    	        		
	    	        	} else if (typeOfGarments == 1 && wearerEmploymentLinkID != -1) { //they want stock/product garments

	    	        		// we got rental garments??
	    	                errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder2"); 

	    	        	}
		    			
	    	        	String statusCode = rs.getString(2);
	    	        	String statusDescr = rs.getString(3);
		    			
	    	        	if (possibleStatuses != null && !possibleStatuses.contains(statusCode)) {
	    	        		errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder13") + " " + statusDescr;
		    			}
		    			
		    			if (possibleOrigins != null && !possibleOrigins.contains(originFound)) {
	    	        		errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound;
		    			}
	
		    			if (filterForNotStockDeliveryAndInternalPO && (originFound == 9 || originFound == 8)) {
	    	        		errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder19") + " " + strOriginFound + ", " + 
    	        					getResourceBundle().getString("msgWorkOrder20");
		    			}

		    			if (filterForNotSalesAndCreditNotes && (originFound == 6 || originFound == 7)) {
	    	        		errorMsg += "\n -  " + getServerResourceBundle().getString("msgCannotOpenOriginSales");
		    			}

		    			// Additional fields

	    	        	int posToTakeObject = 5;
	    	        	
	    	        	for (int i=0; i<noOfCond; i++) {
	    	                if (i == saveIndexWorkOrderNumber) continue;
	    	                
	    	                if (sc.getField(i).equals("deliverFrom")) {
	    	                	int wantedDeliverFrom = ((Long) sc.getValue(i)).intValue();
	    	                	int realDeliverFrom = rs.getInt(posToTakeObject);
	    	                	// Relational operator 1 is treated as equality and 2 as
	    	                	// inequality. A condition fails when the values differ under 1 or
	    	                	// are equal under 2.
	    	                	if ((wantedDeliverFrom != realDeliverFrom && sc.getRelOperator(i) == 1) ||
	    	                		(wantedDeliverFrom == realDeliverFrom && sc.getRelOperator(i) == 2)) {
	    	                		if ((wantedDeliverFrom == 2 && 
	    	                				sc.getRelOperator(i) == 1) ||
	    	                			(wantedDeliverFrom == 1 &&
	    	                					sc.getRelOperator(i) == 2)) {
	    	                			errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder3");
	    	                		} else {
	    	                			errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder4");
	    	                		}
	
	    	                	}
	    	                } else if (sc.getField(i).equals("code")) {
	    	                	String realStatusCode = rs.getString(posToTakeObject);
	    	                	
	    	                	if (!realValueMatchWantedValue(sc.getRelOperator(i),sc.getValue(i),realStatusCode)) {
			    					if (realStatusCode.equals("40")) {
		    	        				errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder14");
			    					} else if (realStatusCode.equals("05")) {
		    	        				errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder15");
			    					} else {
		    	        				errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder13") + " " + statusDescr;
			    					}
			    				}
	    	            	
	    	                } else if (sc.getField(i).equals("businessUnit")) {
	    	                	int wantedBU_ID = ((Long) sc.getValue(i)).intValue();
	    	                	long realBU_ID = rs.getLong(posToTakeObject);
	    	                	if ((wantedBU_ID != realBU_ID && sc.getRelOperator(i) == 1) || 
	    	                			(wantedBU_ID == realBU_ID && sc.getRelOperator(i) == 2)) {
	    	                		errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder16");
	    	                	}
	    	                } else if (sc.getField(i).equals("origin")) {
	    	                	// The origin column is read through getObject and cast to
	    	                	// BigDecimal. This depends on the driver returning numeric columns
	    	                	// as BigDecimal.
	    	                	int origin = ((BigDecimal)rs.getObject(posToTakeObject)).intValue();
	    	                	int originSearch = ABSUtil.toInt(sc.getValue(i), -1);
			    				
			    				if (origin == originSearch && origin == 10) {
			    					errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct13")+
		    				    			" " + getDBColumnByProperty(sc.getField(i)) + ":"+10
		    				    			 + " " + getResourceBundle().getString("Status_type_")+
		    	    				    			getServerResourceBundle().getString("msgMountingOrder");
			    				} else if (origin == originSearch && origin == 11) {
			    					errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct13")+
		    				    			" " + getDBColumnByProperty(sc.getField(i)) + ":"+11
		    				    			 + " " + getResourceBundle().getString("Status_type_")+
		    	    				    			getServerResourceBundle().getString("msgMountingOrder");
			    				} else if (origin == 6 || origin == 7) {
		    	    				// This assignment replaces any messages collected so far
		    	    				// instead of appending to them.
		    	    				errorMsg = getServerResourceBundle().getString("msgCannotOpenOriginSales"); 
			    				} else if (origin != originSearch && originSearch == 10) {
			    					errorMsg += "\n -  " + getServerResourceBundle().getString("msgThisIsWorkOrder");
			    				} else if (origin != originSearch && originSearch == 6 && !filterForSalesOnly) {
			    					errorMsg += "\n -  " + getResourceBundle().getString("msgNotSales");
			    				} 
	    	                	
	    	                } else {
			    				errorMsg += "\n -  " + getResourceBundle().getString("msgPDProduct13") +
		    				    	" " + getDBColumnByProperty(sc.getField(i)) + ":"+rs.getObject(posToTakeObject); 
	    	                }
	    	                
	    	                posToTakeObject ++;
	    	            }
		    			
	    	        	// Mandatory fields that need to be checked
	    	        	if (filterForStockroomManagedByBU != -1) {
	    	        		long managedByBuId = rs.getLong(posToTakeObject++);
	    	        		if (managedByBuId != filterForStockroomManagedByBU) {
				    			errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder17");
	    	        		}
	    	        	}
	    	        	
	    	        	if (filterForBUorStockroomManagedByBU != -1) {
	    	        		long buId = rs.getLong(posToTakeObject++);
	    	        		long managedByBuId = rs.getLong(posToTakeObject++);
	    	        		if (buId != filterForBUorStockroomManagedByBU && 
	    	        				managedByBuId != filterForBUorStockroomManagedByBU) {
				    			errorMsg += "\n -  " + getResourceBundle().getString("msgWorkOrder18");
	    	        		}
	    	        	}
	    	        	
	    	        	if (filterForOnlySalesAndCreditNotes) {
			    			if (!(originFound == 6 || originFound == 7)) {
				    			errorMsg += "\n -  " + getResourceBundle().getString("msgCreditSales");
			    			}
			    		}
	    	        	
	    	        	if (filterForSalesOnly) {
			    			if (!(originFound == 6)) {
				    			errorMsg += "\n -  " + getResourceBundle().getString("msgNotSales");
			    			}
			    		}

	    	        	// found, and no other filter left it out: it has no open line on the purchase order received
	    	        	if (receivePOID > 0 && errorMsg.length() == 0) {
	    	        		errorMsg += "\n -  " + getResourceBundle().getString("msgPurchaseOrder");
	    	        	}
	
	    	        } else {
					    // A missing work order replaces the message outright; no other check
					    // applies.
					    errorMsg = "\n - " + getResourceBundle().getString("msgPDCustomer16");
		    	    }
		    	    
		    	} catch (Exception exx) {
		    	    ExceptionHandlerServer.handle(exx);
		    	}
		    	
		    	// Throwing here means an exact work order number search never returns an empty
		    	// list. The WarningException is caught by the outer handler, which sets the result
		    	// to null.
		    	throw new WarningException(errorMsg, ""); 
		    }
	      
	    }
	    catch (ProcessCancelledException pce) {
	    } catch (Exception e) {
	    	ExceptionHandlerServer.handle(e);
	    	// Any other failure is handed to the handler and the method returns null instead of a
	    	// partial list.
	    	al = null;
	    }
	    finally {
			try {
		    	DbUtils.close(rs, stmt);
		    	// The progress process is ended even on failure or cancellation, but only when a
		    	// listener was passed in.
		    	if (proxyPL !=null) proxyPL.endProcess(getSession());
			} catch (Exception e) {
		    	ExceptionHandlerServer.handle(e);
			}
	    }
	    return al;
	 }

	public void updateWorkOrderNumber(Transaction trans, WorkOrder workorder)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try{
			String buCode = workorder.getBusinessUnit().getCode();
			if (buCode == null || buCode.equals("")){
				pdBusinessUnit.loadInfo(trans, workorder.getBusinessUnit());
				buCode = workorder.getBusinessUnit().getCode();
			}
			String sqlStatement = "update WORKORDER set "
					+"WORKORDERNUMBER = ? "
					+"where WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// The work order number comes from a per-business-unit sequence named SEQ_WORKORDER_
			// followed by the unit code, so the code must be resolved first; an empty or null code
			// is reloaded from the business unit before the sequence name is built.
			workorder.setWorkOrderNumber(this.getSequenceNextVal(con,"SEQ_WORKORDER_" + buCode));
			stmt.setLong(1, workorder.getWorkOrderNumber());
			stmt.setLong(2, workorder.getID());	
			stmt.executeUpdate();
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);	
		}
	}

	
	public void updateWorkOrderNumberForInsert(Connection con,WorkOrder workorder) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try{
			String sqlStatement = "update WORKORDER set "
					+"WORKORDERNUMBER = ? "
					+"where WORKORDERNUMBER = ? ";
			stmt = con.prepareStatement(sqlStatement);
			// Rows still carrying the placeholder number -999 are renumbered; every such row gets
			// the same new value, and the business unit code is used as-is without the reload done
			// in updateWorkOrderNumber.
			workorder.setWorkOrderNumber(this.getSequenceNextVal(con,"SEQ_WORKORDER_"+workorder.getBusinessUnit().getCode() ));
			stmt.setLong(1, workorder.getWorkOrderNumber());
			stmt.setLong(2, -999);	
			long rows = stmt.executeUpdate();
			System.out.println(rows);
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);	
		}
	}

	
	/**
	 * updateWorkOrderStatus
	 * 
	 * checks for a uncompleted workorderline if found the WO remains inprogress. 
	 * 
	 * @param trans
	 * @param workOrderID
	 * @return - Current workorderstatus ID 
	 * @exception ServerArchipelException
	 */
	@Override
	public long updateWorkOrderStatus(Transaction trans, long workOrderID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = " SELECT WORKORDERLINE_ID "
									+ "FROM WORKORDERLINE " 
									+ " WHERE WORKORDERLINE.QUANTITYFILLED + WORKORDERLINE.QUANTITYCANCELLED < WORKORDERLINE.QUANTITYORDERED "
									+ " AND WORKORDERLINE.WORKORDER_ID = ? " ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			// Any line where filled plus cancelled is still below ordered keeps the work order
			// open; only when no such line exists is the order completed.
			if (rs.next() && rs.getLong(1) > 0 ){
				
					/*
					 * Change the status of the workorder to INPROGRESS if not all workorderlines have been completely filled/cancelled
					 */
					long newStatusId = 	obvatia.bl.session.AppServer.getInstance()
						.getStatusID("WO", "20", this.getSession().getLocale());
				// The exported check must run before the update, because it compares the stored
				// status with the new one; after the update they would match and the flag would
				// never be reset.
				boolean shouldResetExportedFlag = shouldResetExportedFlagOnChangeOfStatus(trans, workOrderID, newStatusId);
				// The WHERE clause limits the move to status 20 to orders currently in status 10
				// or 15, so an order already in another status is left unchanged and the status
				// read back below reflects that.
				sqlStatement = " UPDATE " 
						+ "WORKORDER "
						+ "SET "
						+ "STATUS_ID  = ?,  TIMESTAMP = ?, SYSTEMUSER_ID = ? "
						+ (shouldResetExportedFlag ? ", EXPORTED = 'N' " : " ")
						+ "WHERE "
						+ "WORKORDER_ID = ? AND (STATUS_ID  = ? or STATUS_ID  = ?) " ;
				
				DbUtils.close(stmt);
				stmt = con.prepareStatement(sqlStatement);				
					stmt.setLong(1, newStatusId);
					stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
					stmt.setLong(3, this.getSession().getSysUserProfile().getID());
					stmt.setLong(4, workOrderID);
					stmt.setLong(5, obvatia.bl.session.AppServer.getInstance()
							.getStatusID("WO", "10", this.getSession().getLocale()));
					stmt.setLong(6, obvatia.bl.session.AppServer.getInstance()
							.getStatusID("WO", "15", this.getSession().getLocale()));
					stmt.execute();
			}
			else{
				 updateWorkOrderStatusToCompleted(trans, workOrderID);
			}
			/*
			 * Finally retrieve the current status of the workorder
			 */
			sqlStatement = " SELECT WORKORDER.STATUS_ID "
					+ "FROM "
					+ "WORKORDER "
					+ "WHERE "
					+ "WORKORDER.WORKORDER_ID = ? ";				

			DbUtils.close( stmt);
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			if(rs.next()){
				return rs.getLong(1);
			}
			// -1 is returned both when the work order is missing and when an exception was
			// handled, so callers cannot tell these cases apart from the value alone.
			return -1; // The workorder could not be found
		} catch (Exception e) {

			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * changeMountingOrderStatusToCompleted
	 * 
	 * @param trans
	 * @param workOrderID
	 * @param completionDate - also used as mounting date and confirmation date
	 * @param updateLinesToo
	 * @exception ServerArchipelException
	 */
	@Override
	public void changeMountingOrderStatusToCompleted(Transaction trans,
			long workOrderID, java.sql.Date completionDate, boolean updateLinesToo)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			long statusID = obvatia.bl.session.AppServer.getInstance()
				.getStatusID("MO", "30", this.getSession().getLocale());
			
			// The one completion date is written to the completion, mounting and confirmation
			// dates, so all three always match after this call.
			String sqlStatement = " UPDATE "
					+ "WORKORDER "
					+ " SET "
					+ "STATUS_ID  = ?"
					+ ", COMPLETIONDATE = ?"
					+ ", MOUNTINGDATE = ?"
					+ // set to the completion date
					", CONFIRMATIONDATE = ?"
					+ //same as above
					",      TIMESTAMP = ?, SYSTEMUSER_ID = ? "
					+ " WHERE "
					+ " WORKORDER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			
			stmt.setLong(idx++, statusID);
			stmt.setDate(idx++, completionDate);
			stmt.setDate(idx++, completionDate);
			stmt.setDate(idx++, completionDate);
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, this.getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, workOrderID);
			stmt.execute();

			// Lines only get the completion date; their quantities and statuses are left as they
			// are.
			if (updateLinesToo){
				DbUtils.close(stmt);
				sqlStatement = 
					"UPDATE WORKORDERLINE "
					+ "SET COMPLETIONDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
					+ "WHERE WORKORDER_ID = ? ";
				stmt = con.prepareStatement(sqlStatement);
				idx = 1;
				
				stmt.setDate(idx++, completionDate);
				stmt.setLong(idx++, this.getSession().getSysUserProfile().getID());
				stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(idx++, workOrderID);
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			try{
				DbUtils.close(stmt);
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * changeMountingOrderStatusToNotApproved
	 * 
	 * Sets the mounting order to not approved. When a new expected mounting
	 * date is given, the expected mounting and needed dates are changed too
	 * and the route information is cleared.
	 * 
	 */
	@Override
	public void changeMountingOrderStatusToNotApproved(Transaction trans,
			long workOrderID, java.sql.Date newExpectedMountingDate)
			throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			long statusID = obvatia.bl.session.AppServer.getInstance().
				getStatusID("MO", "05", this.getSession().getLocale());

			
			StringBuilder sqlStatement = new StringBuilder();
			sqlStatement.append(" UPDATE ")
					.append("WORKORDER ")
					.append(" SET ")
					.append("STATUS_ID  = ?, ");
			// The two date placeholders are added only when a new date is given, so the setDate
			// calls below must follow the same condition to keep parameter positions aligned.
			if (newExpectedMountingDate != null){
				// Changing the expected mounting date clears the route, route stop and route
				// control, since the planned route no longer fits the new date.
				sqlStatement.append("   EXPECTEDMOUNTINGDATE = ?, NEEDEDDATE = ?, ROUTE_ID = NULL, ROUTESTOP_ID = NULL, ROUTECONTROL_ID = NULL, ");
			}
			sqlStatement.append("     TIMESTAMP = ?, ")
					.append("     SYSTEMUSER_ID = ? ")
					.append(" WHERE ")
					.append(" WORKORDER_ID = ? ");
			
			stmt = con.prepareStatement(sqlStatement.toString());
			int idx = 1;
			
			stmt.setLong(idx++, statusID);
			if (newExpectedMountingDate != null){
				stmt.setDate(idx++, newExpectedMountingDate);
				stmt.setDate(idx++, newExpectedMountingDate);
			}
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, this.getSession().getSysUserProfile().getID());
			stmt.setLong(idx++, workOrderID);
			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			try{
				DbUtils.close(stmt);
			}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	@Override
	public void updateWorkOrderStatusToCancel(Transaction trans,
			long workOrderID) throws ServerArchipelException {
		updateWorkOrderStatusToCancel(trans, workOrderID, false);
	}

	/**
	 * Cancel a workorder
	 * 
	 * @param isMountingOrDismountingOrder - the whole ordered quantity is cancelled and
	 * 				the item flags are left untouched
	 */
	@Override
	public void updateWorkOrderStatusToCancel(Transaction trans,
			long workOrderID, boolean isMountingOrDismountingOrder)
			throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			/*
			 * The cancelled quantity has to be set on the WORKORDERLINE
			 */
			
			String sqlStatement = new StringBuilder()
					.append(" UPDATE ")
					.append("WORKORDERLINE ")
					.append(" SET ")
					.append(isMountingOrDismountingOrder ?
							" WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYORDERED, "
							:" WORKORDERLINE.QUANTITYCANCELLED = WORKORDERLINE.QUANTITYORDERED - WORKORDERLINE.QUANTITYFILLED, ")
					.append(" TIMESTAMP = ?, SYSTEMUSER_ID = ? ")
					.append(" WHERE ")
					.append("WORKORDERLINE.WORKORDER_ID = ? and WORKORDERLINE.QUANTITYORDERED > WORKORDERLINE.QUANTITYFILLED ")
					.toString();

			stmt = con.prepareStatement(sqlStatement);
			stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(2, this.getSession().getSysUserProfile().getID());
			stmt.setLong(3, workOrderID);
			stmt.execute();
			
			/*
			 * Determine what the status of the WO should be.
			 * It's possible that the WO was partially filled or even completely filled.
			 */
			ArrayList<Long> woList = new ArrayList<Long>();
			woList.add(workOrderID);
			// The status is chosen after the lines are cancelled: any filled quantity makes the
			// order completed (30), none makes it cancelled (40); mounting orders always get MO
			// status 40.
			long qtyFilled = getQuantityFilledForWO(trans, woList);
			long statusID = isMountingOrDismountingOrder ?	
					obvatia.bl.session.AppServer.getInstance().
						getStatusID("MO", "40", this.getSession().getLocale())
					: (qtyFilled > 0 ?
						obvatia.bl.session.AppServer.getInstance().
							getStatusID("WO", "30" , this.getSession().getLocale())
						:
						obvatia.bl.session.AppServer.getInstance().
							getStatusID("WO", "40", this.getSession().getLocale())
					);
					
			boolean changeExportedFlag = shouldResetExportedFlagOnChangeOfStatus(trans, workOrderID, statusID);
			sqlStatement = " UPDATE " 
					+ "WORKORDER "
					+ "SET "
					+ "STATUS_ID  = ?,  TIMESTAMP = ?, SYSTEMUSER_ID = ? "
					+ (changeExportedFlag ? ", EXPORTED = 'N' " : " ")
					+ "WHERE "
					+ "WORKORDER_ID = ? ";
			DbUtils.close(stmt);
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, statusID);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, this.getSession().getSysUserProfile().getID());
			stmt.setLong(4, workOrderID);
			stmt.execute();
			stmt.close();
			
			// Mounting and dismounting orders stop here, leaving item flags and replacement data
			// untouched.
			if (isMountingOrDismountingOrder){
				return;
			}
			/*
			 * Clean up the itemflags and the replacement workorders
			 * of every workorderline with a cancelled quantity
			 */
			sqlStatement = "select workorderline_id ,quantitycancelled from workorderline where workorder_id = ? and quantitycancelled > 0";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();

			while (rs.next()){
				long workorderlineID = rs.getLong(1);
				int qty = rs.getInt(2);
				
				/*
				 * Clean up the item first
				 */
				pdUniqueItemFlag.removeUniqueItemFlagWhenReplaced(trans,
						workOrderID, -1, -1, true);
				
				/*
				 * And now clean up the WOL
				 */
				disconnectCancelReplacementWorkOrder(trans, workOrderID, workorderlineID, qty);
			}
			stmt.close();
			
			/*
			 * Update itemflag when it points to a substitute workorder
			 */
			updateItemFlagsForSubstitute(trans, workOrderID);
			
			/*
			 * Finally we quit and delete all the WOL_REPLACEMENT for this WO
			 */
			deleteWOLReplacementForWO(trans, workOrderID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * Gets amounts for Collections
	 * It looks for all workorderlines of a wearer employment whose workorder
	 * is neither cancelled nor completed.
	 * 
	 * @param trans
	 * @param wearerEmplID
	 * @return list of WorkOrderLine
	 * @exception ServerArchipelException
	 */
	@Override
	public ArrayList getAmountsCollection(Transaction trans, long wearerEmplID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		try {
			String sqlStatement = "SELECT C.WORKORDERLINE_ID,C.REASONCODE_ID,C.QUANTITYORDERED,"
					+ "C.QUANTITYFILLED,C.QUANTITYCANCELLED,B.INVENTORYTRIGGER,C.PRODUCT_LINK_ID,"
					+ "C.SIZEDEFINITION_LINK_ID, "
					+ "C.FINISHINGMETHOD_ID,A.workordernumber,S.STATUS_ID,S.CODE "
					+ " FROM "
					+ "WORKORDER A,REASONCODE B,WORKORDERLINE C,STATUS S "
					+ "WHERE "
					+ "A.WEAREREMPLOYMENT_LINK_ID = ? AND S.STATUS_ID = A.STATUS_ID AND S.CODE <> ? AND S.CODE <> ? AND A.WORKORDER_ID = C.WORKORDER_ID AND B.REASONCODE_ID = C.REASONCODE_ID ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerEmplID);
			// Orders whose status code is 40 or 30 are excluded, so only open orders contribute
			// lines.
			stmt.setString(2, "40");
			stmt.setString(3, "30");
			rs = stmt.executeQuery();
			al = new ArrayList();

			while (rs.next()) {
				long id = rs.getLong(1);
				WorkOrderLine line = new WorkOrderLine(id);
				line.setReasonCode(new ReasonCode(rs.getLong(2)));
				line.setQuantityOrdered(rs.getInt(3));
				line.setQuantityFilled(rs.getInt(4));
				line.setQuantityCancelled(rs.getInt(5));
				line.getReasonCode().setInventoryTrigger(rs.getInt(6));
				line.setProduct(new Product(rs.getLong(7)));
				line.setSizeDefinition(new SizeDefinition(rs.getLong(8)));
				line.setFinishingMethod(new FinishingMethod(rs.getLong(9)));
				// Lines get a placeholder work order with ID -1 carrying only the number and
				// status; its ID must not be used to look up the order.
				line.setWorkOrder(new WorkOrder(-1L));
				line.getWorkOrder().setWorkOrderNumber(rs.getLong(10));
				line.getWorkOrder().setStatus(new Status(rs.getLong(11)));
				line.getWorkOrder().getStatus().setCode(rs.getString(12));
				al.add(line);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs,stmt);
		}
		return al;
	}

	
	@Override
	public long countWorkOrdersOnWearer(Transaction trans, long wearerID)
	throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		try {
			String sqlStatement = "SELECT count(*) FROM WORKORDER A,WEAREREMPLOYMENT B "
					+ "WHERE A.WEAREREMPLOYMENT_LINK_ID = B.WEAREREMPLOYMENT_ID AND B.WEARER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, wearerID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
			return 0;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return 0;
		} finally{
			DbUtils.close(rs, stmt);
		}		
	}

	/**
	 * shouldResetExportedFlagOnChangeOfStatus
	 * 
	 * Check if we should reset the "exported" flag when changing status
	 * of a workorder. This should only be done for online orders.
	 * 
	 * @param trans
	 * @param workOrderID
	 * @param newStatusId
	 * @return - true when changing status of an online WO and when
	 * 					the workorder has already been exported to
	 * 					the wmu webshop
	 * @throws ServerArchipelException 
	 * 
	 */
	@Override
	public boolean shouldResetExportedFlagOnChangeOfStatus(Transaction trans,
			long workOrderID, long newStatusId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;		
		boolean changeExportedFlag = false;
		try {
			// Without the WMUWEBSALES module the flag is never reset and no query is run.
			boolean hasWmuSales = obvatia.bl.session.AppServer.getInstance().hasModule("WMUWEBSALES"); 
			if (hasWmuSales){
				int websalesnote = 0;
				long wStatusId = -1;
				int wOrigin = -1;
				boolean wExported = false;
				
				String sql = "SELECT w.websalesnote, w.status_id, w.origin, w.exported FROM workorder w WHERE w.workorder_id = ?";
				stmt = con.prepareStatement(sql);
				stmt.setLong(1, workOrderID);
				rs = stmt.executeQuery();
				if (rs.next()){
					websalesnote = rs.getInt(1);
					wStatusId = rs.getLong(2);
					wOrigin = rs.getInt(3);
					wExported = "Y".equalsIgnoreCase(rs.getString(4));
				}
				stmt.close();
				
				// The flag is reset only for origin 6 orders with websalesnote 1 or 2 that are
				// already exported and whose status actually changes; if the order is not found
				// the origin stays -1 and the result is false.
				if (wOrigin == 6
						&& wStatusId != newStatusId 
						&& (websalesnote == 1 || websalesnote == 2) 
						&& wExported){
					changeExportedFlag = true;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);
		}	
		return changeExportedFlag;
	}

	/**
	 * updateItemFlagsForReplacement
	 * updates info for uniqueItem through PDUniqueItemFlag
	 * 
	 * @param trans
	 * @param replacementWorkOrderID
	 */
	public void updateItemFlagsForReplacement(Transaction trans,
			long replacementWorkOrderID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		// The work order passed is treated as the replacement order; the remaining literals are
		// passed positionally and their order must match updateUniqueItemFlagWhenReplaced.
		pdUniqueItemFlag.updateUniqueItemFlagWhenReplaced(
				trans,
				con,
				-1L,
				replacementWorkOrderID,
				-1,
				false,//deleteReplacement Info
				1,
				new Date(System.currentTimeMillis()),
				false,
				true);
	}

	/**
	 * Method updateWorkOrderStatusToCompleted
	 * 
	 * Sets the status of the workorder to completed and cleans up the
	 * replacement and substitute information.
	 * 
	 * @param trans
	 * @param workOrderID
	 * @exception ServerArchipelException
	 */
	@Override
	public void updateWorkOrderStatusToCompleted(Transaction trans,
			long workOrderID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			long statusWoCompleted = obvatia.bl.session.AppServer.getInstance()
				.getStatusID("WO", "30", this.getSession().getLocale());
			// The exported check is evaluated before the status update for the same reason as in
			// updateWorkOrderStatus: afterwards the stored and new status would be equal.
			boolean changeExportedFlag = shouldResetExportedFlagOnChangeOfStatus(trans, workOrderID, statusWoCompleted);
			String sqlStatement = " UPDATE " 
					+ "WORKORDER "
					+ "SET "
					+ "STATUS_ID  = ?,  TIMESTAMP = ?, SYSTEMUSER_ID = ?, COMPLETIONDATE = ? "
					+ (changeExportedFlag ? ", EXPORTED = 'N' " : " ")
					+ "WHERE "
					+ "WORKORDER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, statusWoCompleted);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, this.getSession().getSysUserProfile().getID());
			stmt.setDate(4, new Date(System.currentTimeMillis()));
			stmt.setLong(5, workOrderID);
			stmt.execute();
			stmt.close();
			/*
			 * Clean up replacement component
			 * first the workorderlines
			 */
			sqlStatement = "select workorderline_id ,quantitycancelled from workorderline where workorder_id = ?"
					+ "and quantitycancelled > 0";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();

			// Replacement links are disconnected per cancelled line before the item flags are
			// updated, so the flags see the cleaned replacement data.
			while (rs.next()){
				long workorderlineID = rs.getLong(1);
				int qty = rs.getInt(2);
				disconnectCancelReplacementWorkOrder(trans, workOrderID, workorderlineID, qty);
			}
			stmt.close();

			/*
			 * Update itemflag when it has a replacement workorder
			 */
			updateItemFlagsForReplacement(trans, workOrderID);
			
			/*
			 * Update itemflag when it points to a substitute workorder
			 */
			updateItemFlagsForSubstitute(trans, workOrderID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally{
			DbUtils.close(rs, stmt);	
		}
	}

	@Override
	public void updateWorkOrderPrinted(Transaction trans, WorkOrder workorder) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try{
			// No space precedes "where", so the statement depends on "?where" being split by the
			// SQL parser.
			String sqlStatement = "update WORKORDER set"
					+" WORKORDERPRINTED = ?,"
					+" LASTPRINTED_DATE = ?,"
					+" LASTPRINTEDSYSTEMUSER_ID = ?"
					+"where WORKORDER_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, "Y");
			stmt.setDate(2, new java.sql.Date(System.currentTimeMillis()));
			stmt.setLong(3, this.getSession().getSysUserProfile().getID());
			stmt.setLong(4, workorder.getID());
			stmt.executeUpdate();
		}
		catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally{
			DbUtils.close(stmt);
		}
	}

	
	/**
	 * Activates the unique and non-unique item flags that point to a substitute workorder.
	 */
	protected void updateItemFlagsForSubstitute(Transaction trans, long workOrderID) throws ServerArchipelException{
			// Unique and non-unique item flags are both activated for the substitute, with -1 for
			// the keys not narrowed here.
			pdUniqueItemFlag.activateUniqueItemFlagForSubstitute(trans, workOrderID, -1, -1);
			
			pdNonUniqueItem.activateNonUniqueItemFlagForSubstitute(trans, workOrderID, -1, -1);
	}

	/**
	 * Get a WorkOrder status given a work order ID.
	 * 
	 * @param trans
	 *            Transaction
	 * @param workOrderID
	 *            Work order identifier to find.
	 * 
	 * @return Status of workOrder or null if the order doesn't exist.
	 * 
	 * @exception ServerArchipelException
	 *                Failure at the system level.
	 */
	@Override
	public Status getWorkOrderStatus(Transaction trans, long workOrderID) throws ServerArchipelException {
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Status status = null;

			String sqlStatement = " SELECT STATUS_ID  from WORKORDER WHERE WORKORDER_ID = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);

			rs = stmt.executeQuery();

			// The lookup is by key, so at most the first row is used. When no row exists, the
			// method returns null, not an empty status.
			if (rs.next()) {
				status = new Status(rs.getLong(1));
				// Fills in the rest of the status within the same transaction. A status with only
				// its ID set is never returned on success.
				pdStatus.loadInfo(trans, status);
			} // Else return null.

			return status;
		} catch (Exception e) {
			// Errors are passed to the server handler, and the method then returns null, the same
			// value as "not found" when the handler does not rethrow.
			ExceptionHandlerServer.handle(e);
			return null;
		} finally {
			// Closes the result set and statement on every path. The connection belongs to the
			// transaction and stays open.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Does there exist a workorder for a given wearer employment, product,
	 * size definition and finishing method whose status code is not 05?
	 * 
	 * @param trans
	 *            Transaction
	 * @param wearerEmploymentID wearer employment of workOrder
	 * @param productID product of workOrderLine
	 * @param sizeDefinitionID size definition of workOrderLine
	 * @param finishingMethodID finishing method of workOrderLine
	 * 
	 * @return true or false
	 * 
	 * @exception ServerArchipelException Failure at the system level.
	 */
	@Override
	public boolean existsOutstandingWorkOrders(Transaction trans, long wearerEmploymentID, long productID,
			long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// @formatter:off
			String sqlStatement = "select COUNT(*) "
					+ "from WORKORDERLINE WL, WORKORDER W, STATUS S "
					+ "where WL.WORKORDER_ID = W.WORKORDER_ID "
					+ "and W.WEAREREMPLOYMENT_LINK_ID = ? "
					+ "and WL.PRODUCT_LINK_ID = ? "
					+ "and WL.SIZEDEFINITION_LINK_ID = ? "
					+ "and WL.FINISHINGMETHOD_ID = ? "
					+ "and W.STATUS_ID = S.STATUS_ID "
					+ "and S.STATUSTYPE = 'WO' "
					+ "and S.CODE <> 05";
			// @formatter:on
			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wearerEmploymentID);
			stmt.setLong(2, productID);
			stmt.setLong(3, sizeDefinitionID);
			stmt.setLong(4, finishingMethodID);

			rs = stmt.executeQuery();

			// COUNT(*) always yields one row, so a missing row means the query itself did not
			// behave as expected.
			if (!rs.next()) {
				throw new ExhaustedResultSetException(getResourceBundle().getString("No_data_found"));
			}

			// Any non-zero count means at least one matching line on a work order whose status
			// code is not 05.
			return (rs.getInt(1) != 0);
		} catch (Exception e) {
			// When the handler does not rethrow, a failure reads as "no outstanding work orders".
			ExceptionHandlerServer.handle(e);
			return false;
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Maps a search or sort property name to the SQL column or expression used in work order
	 * queries. Matching is exact and case-sensitive, and an unknown name throws
	 * IllegalArgumentException. The result is placed into SQL text as-is, so it depends on the
	 * aliases A, B, C, S, R and the others being present in the surrounding query. Several names
	 * appear more than once; only the first match is ever reached.
	 */
	public String getDBColumnByProperty(java.lang.String property) {
		if (property.equals("wearer"))
			return "C.WEARER_ID";
		if (property.equals("wearerNumber"))
			return "C.WEARERNUMBER";
		if (property.equals("searchName"))
			return "C.SEARCHNAME";
		if (property.equals("customerEmployeeNumber"))
			return "C.CUSTOMEREMPLOYEENUMBER";
		if (property.equals("workOrderNumber"))
			return "A.WORKORDERNUMBER";
		if (property.equals("code"))
			return "S.CODE";
		if (property.equals("type"))
			return "S.STATUSTYPE";
		if (property.equals("customer_link_id"))
			return "C.CUSTOMER_LINK_ID";
		if (property.equals("requestDate"))
			return "A.REQUESTDATE";
		if (property.equals("entryDate"))
			return "A.ENTRYDATE";
		if (property.equals("neededDate"))
			return "A.NEEDEDDATE";
		if (property.equals("expectedCompleteDate"))
			return "A.EXPECTEDCOMPLETEDATE";
		if (property.equals("completionDate"))
			return "A.COMPLETIONDATE";
		if (property.equals("businessUnit"))
			return "A.BUSINESSUNIT_ID";
		if (property.equals("wearerEmployment"))
			return "A.WEAREREMPLOYMENT_LINK_ID";
		if (property.equals("referenceNumber"))
			return "A.REFERENCENUMBER";
		if (property.equals("deliverFrom"))
			return "A.DELIVERFROM";
		if (property.equals("customernumber"))
			return "CUSTOMER.CUSTOMERNUMBER";
		if (property.equals("ordered"))
			return "A.ORDERED";
		if (property.equals("origin"))
			return "A.ORIGIN";
		if (property.equals("customer"))
			return "C.CUSTOMER_ID";
		if (property.equals("bucode"))
			return "(select bu.code from businessunit bu where bu.businessunit_id = a.businessunit_id)";
		if (property.equals("status"))
			return "A.STATUS_ID";
		if (property.equals("customerLinkId"))
			return "A.CUSTOMER_LINK_ID";
		if (property.equals("ROUTENUMBER"))
			return "R.ROUTENUMBER";
		if (property.equals("DRIVINGDAY"))
			return "R.DRIVINGDAY_ID";
		if (property.equals("wearerNumber"))
			return "C.WEARERNUMBER";
		if (property.equals("searchName"))
			return "C.SEARCHNAME";
		if (property.equals("remark"))
			return "A.REMARK";
		if (property.equals("completionDate"))
			return "A.COMPLETIONDATE";
		if (property.equals("name"))
			return "CUSTOMER.NAME";
		if (property.equals("emblemPickListPrinted"))
			return "A.EMBLEMPICKLISTPRINTED";
		if (property.equals("entryDate"))
			return "A.ENTRYDATE";
		if (property.equals("referenceNumber"))
			return "A.REFERENCENUMBER";
		if (property.equals("requestDate"))
			return "A.REQUESTDATE";
		if (property.equals("labelsPrinted"))
			return "A.LABELSPRINTED";
		if (property.equals("pickListPrinted"))
			return "A.PICKLISTPRINTED";
		if (property.equals("allowPhasedDelivery"))
			return "A.ALLOWPHASEDELIVERY";
		if (property.equals("billToCustomerRelated"))
			return "A.BILLTOCUSTOMERRELATED";
		if (property.equals("customerOwned"))
			return "A.CUSTOMEROWNED";
		if (property.equals("availability"))
			return "A.AVAILABILITY";
		if (property.equals("directinvoice"))
			return "A.DIRECTINVOICE";
		if (property.equals("invoicebusinessunit"))
			return "BU2.CODE";
		if (property.equals("invoiceheader_id"))
			return "A.INVOICEHEADER_ID";
		if (property.equals("invoicenumber"))
			return "invoiceheader.invoicenumber";
		if (property.equals("axaptaVKONr"))
			return "A.AXAPTAVKONR";
		if (property.equals("exported"))
			return "A.EXPORTED";
		if (property.equals("exportDate"))
			return "A.EXPORTDATE";
		if (property.equals("slaDeliveryDate"))
			return "A.SLADELIVERYDATE";
		if (property.equals("serviceTeamCode"))
			return "stm.code";
		else if (property.equals("serviceTeamDesc"))
			return "stm.description";
		else if (property.equals("lineNumber"))
			return selectForLineNumber;
		else if (property.equals("reasonCode"))
			return "rc.code";
		else if (property.equals("startrentfrom"))
			return "A.STARTRENTFROM";
		else if (property.equals("startrentdate"))
			return "A.STARTRENTDATE";
		else if (property.equals("plantdeptcode"))
			return "A.PLANTDEPARTMENT_ID";
		else if (property.equals("webuser"))
			return "A.WEBUSER";
		else if (property.equals("replacement"))
			return "A.REPLACEMENT";
		// WORKORDER.WEAREREMPLOYMENTLINK.WEARER.WEARERNUMBER
		else if (property.equals("wearerempl_wearernumber"))
			return "B.WEARERNUMBER";
		else if (property.equals("wearerempl_wearername"))
			return "B.WEARERSEARCHNAME";
		else if (property.equals("wearerempl_wearerremark"))
			return "C.REMARK";
		else if (property.equals("wearerempl_wearerdateinactive"))
			return "B.DATEINACTIVE";
		else if (property.equals("wo_deptnumber"))
			return "DEPTNR";
		else if (property.equals("wo_deptname"))
			return "DEPTNAME";
		else if (property.equals("existSubstitutes"))
			return "existSubstitutes";
		else if (property.equals("workorderprinted"))
			return "workorderprinted";
		else if (property.equals("sequenceNumber"))
			return "B.SEQUENCENUMBER";
		else if (property.equals("driverSales"))
			return "A.DRIVERSALES";
		// salesemployee
		else if (property.equals("number"))
			return "E.EMPLOYEENUMBER";
		else if (property.equals("Employee.NAME"))
			return "E.NAME";
		// truck
		else if (property.equals("Truck.CODE"))
			return  "T.CODE";
		else if (property.equals("description"))
			return "T.DESCRIPTION";
		// stockroom
		else if (property.equals("StockRoom.CODE"))
			return "SR.CODE";
		else if (property.equals("StockRoom.NAME"))
			return "SR.NAME";
		else if (property.equals("StatusDesc"))
			return "STATUSDESC";
		else if (property.equals("directinvoice"))
			return "A.DIRECTINVOICE";
		else if (property.equals("dpoint.distributionpointnumber"))
			return "dpoint.distributionpointnumber";
		else if (property.equals("dpoint.description"))
			return "dpoint.description";
		else if (property.equals("creditnn"))
			return "creditnn";
		else if (property.equals("dept.departmentnumber"))
			return "dept.departmentnumber";
		else if (property.equals("dept.description"))
			return "dept.description";
		else if (property.equals("mountingnn")) 
			return " (SELECT M.WORKORDERNUMBER FROM WORKORDER M "
					+ " WHERE M.MOUNTINGORDER_ID = A.WORKORDER_ID ) ";
		else if (property.equals("expectedmountingdate"))
			return "A.EXPECTEDMOUNTINGDATE";
		else if (property.equals("mountingdate")) 
			return "A.MOUNTINGDATE";
		else if (property.equals("confirmationdate")) 
			return "A.CONFIRMATIONDATE";
		else if (property.equals("type")) 
			return "S.STATUSTYPE";
		else if(property.equals("WORKORDER_ID"))
			return "A.WORKORDER_ID";
		else if(property.equals("routecontrol"))
			return "A.ROUTECONTROL_ID";		
		else if(property.equals("plantDeptCode"))
			return "pld.code";
		else if(property.equals("plantDeptDesc"))
			return "pld.description";
		else if(property.equals("RESERVATIONTIMESTAMP"))
			return "A.RESERVATIONTIMESTAMP";
		else if(property.equals("processingstockroom_id"))
			return "A.PROCESSINGSTOCKROOM_ID";
		else if(property.equals("lastprinted_date"))
			return "A.LASTPRINTED_DATE";
		else if(property.equals("lastprintedsystemuser_id"))
			return "A.LASTPRINTEDSYSTEMUSER_ID";
		else if(property.equals("username"))
			return "SYSU.USERNAME";
		else if(property.equals("ranking"))
			return "(select cr.ranking from customerranking cr where cr.customerranking_id = customer.customerranking_id)";
		else if(property.equals("fixedstockroom"))
			return "A.FIXEDSTOCKROOM";
		else if(property.equals("expressorder"))
			return "A.EXPRESSORDER";
		else if(property.equals("webSalesNote"))
			return "A.WEBSALESNOTE";
		else if(property.equals("ProcessingBUCode"))
			return "bu3.code";
		else if(property.equals("ProcessingBUPlantCode"))
			return "pl.code";
		else if(property.equals("ALLSTOCKROOMS"))
			return "all";
		else if(property.equals("webSearchProduct"))
			return "all";
		else if(property.equals("ORDERPRIORITY_CODE"))
			return "opr.prioritycode";
		else if (property.equals("REFERENCENUMBER_NUMBER"))
			return "WORN.REFERENCENUMBER";
		else if (property.equals("REFERENCENUMBER_DESC"))
			return "WORN.DESCRIPTION";
		else if (property.equals("OPPORTUNITY"))
			return "A.OPPORTUNITY";
		else if (property.equals("DEBTOR_NAME"))
			return "DEBTOR.NAME";
		else if (property.equals("DEBTOR_NUMBER"))
			return "DEBTOR.CUSTOMERNUMBER";
		else if (property.equals("CONTACTPERS_NAME"))
			return "CP.NAME";
		else if (property.equals("CONTACTPERS_NUMBER"))
			return "CP.CONTACTPERSONNUMBER";
		else if (property.equals("BLOCK"))
			return "A.BLOCKED";
		else if (property.equals("OFFER"))
			return "A.OFFER";
		else if (property.equals("COMMUNICATION_METHOD_CODE"))
			return "(SELECT CM.CODE FROM COMMUNICATIONMETHOD CM" +
					" WHERE CM.COMMUNICATIONMETHOD_ID  = A.COMMUNICATIONMETHOD_ID)";
		else if (property.equals("COMMUNICATION_METHOD_DESC"))
			return getCFsDescriptionSubSelect("A.COMMUNICATIONMETHOD_ID", "COMMUNICATIONMETHOD", 
					"" + getSession().getCurrentLanguage().getID());
		else if (property.equals("SHIPMENT_TYPE_CODE"))
			return "(SELECT ST.CODE FROM SHIPMENTTYPE ST" +
					" WHERE ST.SHIPMENTTYPE_ID  = A.SHIPMENTTYPE_ID)";
		else if (property.equals("SHIPMENT_TYPE_DESC"))
			return getCFsDescriptionSubSelect("A.SHIPMENTTYPE_ID", "SHIPMENTTYPE", 
					"" + getSession().getCurrentLanguage().getID());
		else if (property.equals("DELIVERY_TERMS_CODE"))
			return "(SELECT DT.CODE FROM DELIVERYTERM DT" +
					" WHERE DT.DELIVERYTERM_ID  = A.DELIVERYTERM_ID)";
		else if (property.equals("DELIVERY_TERMS_DESC"))
			return getCFsDescriptionSubSelect("A.DELIVERYTERM_ID", "DELIVERYTERM", 
					"" + getSession().getCurrentLanguage().getID());
		else if (property.equals("ADDEDTOITEMPICKINGPOOL"))
			return "A.ADDEDTOITEMPICKINGPOOL";
		else if (property.equals("pl.picklistnumber"))
			return "pl.picklistnumber";
		else if(property.equals("creationtimestamp"))
			return "trunc(A.CREATIONTIMESTAMP)";
		else if(property.equals("creationuser_id"))
			return "(select su.username from systemuser su where su.systemuser_id = A.Creationuser_Id)";
		else if (property.equals("PRIORITY_CODE"))
			return "opr.prioritycode";
		else if (property.equals("SEQUENCENUMBER"))
			return "opr.sequencenumber";
		else if (property.equals("APPROVALUSERNAME"))
			return "approvalu.username";
		else if (property.equals("APPROVALFULLUSERNAME"))
			return "approvalu.fullname";
		else if (property.equals("street"))
			return "address1.street";
		else if (property.equals("street2"))
			return "address1.street2";
		else if (property.equals("zipCode"))
			return "address1.zipcode";
		else if (property.equals("city"))
			return "address1.city";
		else if (property.equals("APPROVEDBYCUSTOMER"))
			return "A.APPROVEDBYCUSTOMER";
		else if (property.equals("INTERNALSHIPPINGDATE"))
			return "A.INTERNALSHIPPINGDATE";
		else if (property.equals("INTERNAL_PO_PRIORITY_CODE"))
			return "POHOP.PRIORITYCODE";
		else if (property.equals("INTERNAL_PO_PRIORITY_NUMBER"))
			return "POHOP.SEQUENCENUMBER";
		else 
			throw new IllegalArgumentException("Wrong property : " + property);
	}

	/**
	 * Gets the workorders that are related to the given purchase order line,
	 * leaving out workorders with status 40 or 30 and workorders
	 * with origin 8, 9 or 12.
	 * Then those info are used to update the
	 * expected date of a WorkOrder
	 *
	 * @param purchaseOrderLineID the id of the purchase order line
	 *
	 * @return The list of workorder which have the same info as above rule.
	 *
	 * @exception ServerArchipelException End user should not see this
	 *
	 */

	@Override
	public List<WorkOrder> getWOInfoForUpdateExpectedCompleteDate(Transaction trans, long purchaseOrderLineID,
			int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		List<WorkOrder> workOrders = new ArrayList<WorkOrder>();
		// Only settings 2 and 3 add the WO.DELIVERFROM filter to the SQL. Any other value leaves
		// it out, and the bind loop below must skip the matching parameter or the indexes fall out
		// of step.
		boolean checkWoDeliverFrom = ssUpdateEddOnConfirmPO == 2 || ssUpdateEddOnConfirmPO == 3;

		try {
			// The first branch picks work order lines linked directly to the purchase order line.
			// The second picks lines linked only through WORKORDERLINEPURCHORDLINE
			// (WOL.PURCHASEORDERLINE_ID IS NULL), so a line is never counted through both paths.
			// Grouping by work order collapses many lines into one row holding the latest expected
			// date.
			String sqlStatement = new StringBuilder()
					.append("SELECT WORKORDER_ID, MAX(EXPECTEDDATE), CUSTOMERPREWASH \n")
					.append("  FROM (SELECT WO.WORKORDER_ID, \n")
					.append("               WOL.EXPECTEDDATE, \n")
					.append("               (SELECT C.PREWASHFORGARMENTS \n")
					.append("                  FROM CUSTOMER C \n")
					.append("                 WHERE C.CUSTOMER_ID = WO.CUSTOMER_LINK_ID) CUSTOMERPREWASH \n")
					.append("          FROM WORKORDERLINE WOL \n")
					.append("          JOIN WORKORDER WO \n")
					.append("            ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n")
					.append("         WHERE WOL.PURCHASEORDERLINE_ID = ? \n")
					.append("           AND WO.CUSTOMER_LINK_ID IS NOT NULL \n")
					.append("           AND WOL.EXPECTEDDATE <> ? \n")
					// 2: Check availability on Warehouse 3: Check availibity on mill
					.append(checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "")
					.append("           AND WO.STATUS_ID NOT IN (?, ?) \n")
					.append("           AND WO.ORIGIN NOT IN (?, ?, ?) \n")
					.append("        UNION ALL \n")
					.append("        SELECT WO.WORKORDER_ID, \n")
					.append("               WOL.EXPECTEDDATE, \n")
					.append("               (SELECT C.PREWASHFORGARMENTS \n")
					.append("                  FROM CUSTOMER C \n")
					.append("                 WHERE C.CUSTOMER_ID = WO.CUSTOMER_LINK_ID) CUSTOMERPREWASH \n")
					.append("          FROM WORKORDERLINEPURCHORDLINE WOLPOL \n")
					.append("          JOIN WORKORDERLINE WOL \n")
					.append("            ON WOL.WORKORDERLINE_ID = WOLPOL.WORKORDERLINE_ID \n")
					.append("          JOIN WORKORDER WO \n")
					.append("            ON WO.WORKORDER_ID = WOL.WORKORDER_ID \n")
					.append("         WHERE WOLPOL.PURCHASEORDERLINE_ID = ? \n")
					.append("           AND WOL.PURCHASEORDERLINE_ID IS NULL \n")
					.append("           AND WOL.EXPECTEDDATE <> ? \n")
					// 2: Check availability on Warehouse 3: Check availibity on mill
					.append(checkWoDeliverFrom ? " AND WO.DELIVERFROM = ? " : "")
					.append("           AND WO.CUSTOMER_LINK_ID IS NOT NULL \n")
					.append("           AND WO.STATUS_ID NOT IN (?, ?) \n")
					.append("           AND WO.ORIGIN NOT IN (?, ?, ?)) \n")
					.append(" GROUP BY WORKORDER_ID, CUSTOMERPREWASH").toString();
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// The same parameter block is bound twice, once per branch of the UNION ALL, so each
			// pass must set exactly as many values as one branch has placeholders. Branch one has
			// 7 without the deliver-from filter and 8 with it, so index ends at 15 or 17. Adding a
			// placeholder to one branch only shifts every later index and must be matched here.
			for (int i = 0; i < 2; i++) {
				stmt.setLong(index++, purchaseOrderLineID);
				// Lines whose expected date equals the application maximum date are excluded.
				// Binding the same value as the comparison keeps that sentinel out of the MAX per
				// work order.
				stmt.setDate(index++, ABSUtil.getABSMaxDate());

				if (checkWoDeliverFrom) {
					// Setting 2 binds deliver-from value 2 and setting 3 binds value 1. The
					// mapping is inverted relative to the setting number, so keep the pair
					// together when changing it.
					if (ssUpdateEddOnConfirmPO == 2) {
						stmt.setLong(index++, 2);
					} else if (ssUpdateEddOnConfirmPO == 3) {
						stmt.setLong(index++, 1);
					}
				}
				// Status IDs are looked up by type and code at run time for the session locale,
				// instead of being fixed IDs, because the SQL compares WO.STATUS_ID directly.
				stmt.setLong(index++,
						AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
				stmt.setLong(index++,
						AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));

				// Work order origins that are left out
				stmt.setInt(index++, 8);
				stmt.setInt(index++, 9);
				stmt.setInt(index++, 12);
			}

			rs = stmt.executeQuery();

			while (rs.next()) {
				// MAX over only null expected dates yields null. Such work orders are skipped
				// rather than given a null expected complete date.
				if(rs.getDate(2) != null) {
					index = 1;
					WorkOrder wo = new WorkOrder();
					wo.setID(rs.getLong(index++));
					wo.setExpectedCompleteDate(rs.getDate(index++));

					// getInt returns 0 for SQL NULL, so wasNull tells a missing customer prewash
					// value apart from a real 0. A Customer is attached only when the value is
					// present.
					int prewash = rs.getInt(index++);
					if(!rs.wasNull()) {
						wo.setCustomer(new Customer());
						wo.getCustomer().setPreWashForGarments(prewash);
					}
					workOrders.add(wo);
				}
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
			return workOrders;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return workOrders;
	}

    @Override
    public List<WorkOrder> getWOInfoForUpdateExpectedCompleteDateForExtendedCustomerService(Transaction trans,
            long purchaseOrderLineID, int ssUpdateEddOnConfirmPO) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        List<WorkOrder> workOrders = new ArrayList<WorkOrder>();
        // ssUpdateEddOnConfirmPO 2 or 3 restricts the result to work orders with a matching deliver-from value
        boolean checkWoDeliverFrom = ssUpdateEddOnConfirmPO == 2 || ssUpdateEddOnConfirmPO == 3;
        try {
            String sqlStatement = "select " + 
                    "wo.workorder_id, " + 
                    "wo.processingstockroom_id, " + 
                    "wo.customer_link_id, \n " + 
                    "(select we.wearer_id \n from weareremployment we \n " + 
                    "where we.weareremployment_id = wo.weareremployment_link_id), " + 
                    "wo.businessunit_id, \n " + 
                    "(select dp.department_id \n " + 
                    "from distributionpoint dp \n " + 
                    "where dp.distributionpoint_id = wo.distributionpoint_link_id), " + 
                    "wo.origin, \n " + 
                    "wol.workorderline_id, " + 
                    "wol.product_link_id, " + 
                    "wol.prewash \n" + 
                    "from workorder wo, workorderline wol \n" +
                    "where wo.workorder_id = wol.workorder_id \n" +
                    "and wol.quantityordered > (wol.quantityfilled + wol.quantitycancelled) \n" +
                    "and wo.status_id <> ? \n" +
                    "and wo.status_id <> ? \n" +
                    "and wo.customer_link_id is not null \n" +
                    "and wo.origin <> ? \n" +
                    "and wo.origin <> ? \n" +
                    "and wo.origin <> ? \n" +
                    /* also check WO.deliverFrom when requested */
                    ((checkWoDeliverFrom) ? " AND WO.DELIVERFROM = ? " : "") +
                    " and wol.purchaseorderline_id = ? \n" +
                    "union all \n" +
                    "select " +
                    "wo.workorder_id, " + 
                    "wo.processingstockroom_id, " + 
                    "wo.customer_link_id, \n" + 
                    " (select we.wearer_id \n " + 
                    "from weareremployment we \n " + 
                    "where we.weareremployment_id = wo.weareremployment_link_id), " + 
                    "wo.businessunit_id, \n" + 
                    " (select dp.department_id \n " + 
                    "from distributionpoint dp \n " + 
                    "where dp.distributionpoint_id = wo.distributionpoint_link_id), " + 
                    "wo.origin, \n" + 
                    " wol.workorderline_id, " + 
                    "wol.product_link_id, " + 
                    "wol.prewash \n" +
                    "from workorderlinepurchordline wolpol \n" + 
                    "join workorderline wol on wol.workorderline_id = wolpol.workorderline_id \n" + 
                    "join workorder wo on wo.workorder_id = wol.workorder_id \n" + 
                    "where wolpol.purchaseorderline_id = ? \n" + 
                    "and wol.purchaseorderline_id is null \n" + 
                    "and wol.quantityordered > (wol.quantityfilled + wol.quantitycancelled) \n" + 
                    "and wo.status_id <> ? \n" + 
                    "and wo.status_id <> ? \n" + 
                    "and wo.customer_link_id is not null \n" +
                    "and wo.origin <> ? \n" +
                    "and wo.origin <> ? \n" +
                    "and wo.origin <> ? \n" +
                    /* also check WO.deliverFrom when requested */
                    ((checkWoDeliverFrom) ? " AND WO.DELIVERFROM = ? " : "") +
                    " order by 1";

            stmt = con.prepareStatement(sqlStatement);
            // The bind order must follow the placeholders exactly. The first branch takes two
            // statuses, three origins, an optional deliver-from value, then the purchase order
            // line. The second branch takes the purchase order line first, then the same statuses,
            // origins and optional deliver-from value. That makes 11 binds, or 13 when
            // checkWoDeliverFrom is set.
            int index = 1;
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
            stmt.setInt(index++, 8);
            stmt.setInt(index++, 9);
            stmt.setInt(index++, 12);
            if (checkWoDeliverFrom) {
                // A setting of 2 binds deliver-from value 2, and a setting of 3 binds value 1.
                // These are the only two settings that add the placeholder.
                if (ssUpdateEddOnConfirmPO == 2)
                    stmt.setLong(index++, 2L);
                else if (ssUpdateEddOnConfirmPO == 3)
                    stmt.setLong(index++, 1L);
            }
            stmt.setLong(index++, purchaseOrderLineID);
            // 2nd query
            stmt.setLong(index++, purchaseOrderLineID);
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()));
            stmt.setLong(index++, AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()));
            stmt.setInt(index++, 8);
            stmt.setInt(index++, 9);
            stmt.setInt(index++, 12);
            if (checkWoDeliverFrom) {
                if (ssUpdateEddOnConfirmPO == 2)
                    stmt.setLong(index++, 2L);
                else if (ssUpdateEddOnConfirmPO == 3)
                    stmt.setLong(index++, 1L);
            }
            rs = stmt.executeQuery();
            WorkOrder wo = null;
            long id = -1;
            while (rs.next()) {
                index = 1;
                id = rs.getLong(index++);
                // Rows for one work order are only merged when they arrive next to each other,
                // which the "order by 1" on workorder_id guarantees; without that ordering the
                // same work order would be added several times, each with only some of its lines.
                if (wo == null || id != wo.getID()) {
                    wo = new WorkOrder(id);
                    id = rs.getLong(index++);
                    // getLong returns 0 for SQL NULL, so wasNull decides whether a stock room is
                    // attached at all.
                    if (!rs.wasNull()) {
                        wo.setProcessingStockRoom(new StockRoom(id));
                    }
                    // No null check is needed here because both branches of the query require
                    // customer_link_id to be non-null.
                    wo.setCustomer(new Customer(rs.getLong(index++)));
                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        // The wearer and department columns come from scalar subqueries, so they
                        // are NULL when the link is missing. In that case no WearerEmployment or
                        // DistributionPoint object is created.
                        wo.setWearerEmployment(new WearerEmployment());
                        wo.getWearerEmployment().setWearer(new Wearer(id));
                    }
                    wo.setBusinessUnit(new BusinessUnit(rs.getLong(index++)));
                    id = rs.getLong(index++);
                    if (!rs.wasNull()) {
                        wo.setDistributionPoint(new DistributionPoint());
                        wo.getDistributionPoint().setDepartment(new Department(id));
                    }
                    wo.setOrigin(rs.getInt(index++));
                    workOrders.add(wo);
                } else {
                    // Header columns 2 to 7 were already read for this work order, so they are
                    // skipped. index is 2 here and becomes 8, which is wol.workorderline_id.
                    index = index + 6;
                }
                WorkOrderLine wol = new WorkOrderLine(rs.getLong(index++));
                wol.setProduct(new Product(rs.getLong(index++)));
                wol.setPrewash(rs.getInt(index++));
                // The line list is created on the first line of each work order, so every returned
                // work order has at least one line.
                if (wo.getAllWorkOrderLines() == null) {
                    wo.setAllWorkOrderLines(new ArrayList<WorkOrderLine>());
                }
                wo.getAllWorkOrderLines().add(wol);
            }
        } catch (Exception e) {
            // If the handler returns instead of throwing, the caller gets the work orders
            // collected up to the failure.
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return workOrders;
    }

    @Override
    public Date getFirstNeededDate(Transaction trans, long stockReservationPerGradeID) throws ServerArchipelException {
        return getFirstNeededDate(trans, stockReservationPerGradeID, false);
    }

    @Override
    public Date getFirstNeededDate(Transaction trans, long stockReservationPerGradeID, boolean usePriorities) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // The status lookups run before the try, so a failure here is not passed through
        // ExceptionHandlerServer.
        long statusIDCompleted = AppServer.getInstance().getStatusID("PO", "40", getSession().getLocale());
        long statusIDCancelled = AppServer.getInstance().getStatusID("PO", "50", getSession().getLocale());
        try {
            // MIN over no rows still returns one row holding NULL, so getDate returns null. The
            // caller therefore gets null both when nothing matches and when an error is handled.
            String sqlStatement = "SELECT MIN(NEEDEDDATE) from\n(select NEEDEDDATE, wol.PURCHASEORDERLINE_ID\n" +
                    "  FROM WORKORDER, WORKORDERLINE wol, WORKORDERLINERESERVATION wolr\n" +
                    " WHERE WORKORDER.WORKORDER_ID = wol.WORKORDER_ID\n" +
                    "   AND wol.WORKORDERLINE_ID = wolr.WORKORDERLINE_ID\n" +
                    "   AND wolr.STOCKRESERVATIONPERGRADE_ID = ?\n" +
                    "   AND wol.QUANTITYORDERED > wol.QUANTITYCANCELLED + wol.QUANTITYFILLED\n" +
                    "union all\n" +
                    "select NEEDEDDATE, wolpol.PURCHASEORDERLINE_ID\n" +
                    "  FROM WORKORDER, WORKORDERLINE wol, workorderlinepurchordline wolpol, WORKORDERLINERESERVATION wolr\n" +
                    " WHERE WORKORDER.WORKORDER_ID = wol.WORKORDER_ID\n" +
                    "   AND wol.WORKORDERLINE_ID = wolr.WORKORDERLINE_ID\n" +
                    "   AND wolr.STOCKRESERVATIONPERGRADE_ID = ?\n" +
                    "   AND wol.QUANTITYORDERED > wol.QUANTITYCANCELLED + wol.QUANTITYFILLED\n" +
                    "   AND wolpol.workorderline_id = wol.workorderline_id) x\n" +
                    "   where\n" +                                
                    "   nvl(x.PURCHASEORDERLINE_ID, 0) = 0 OR\n" +
                    "       x.PURCHASEORDERLINE_ID IN\n" +
                    "       (SELECT PURCHASEORDERLINE_ID\n" +
                    "           FROM PURCHASEORDERLINE, PURCHASEORDERHEADER\n" +
                    "          WHERE PURCHASEORDERLINE.PURCHASEORDERHEADER_ID =\n" +
                    "                PURCHASEORDERHEADER.PURCHASEORDERHEADER_ID\n" +
                    "            AND (PURCHASEORDERHEADER.STATUS_ID IN (?, ?) OR\n" +
                    "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED >= 0 AND\n" +
                    "                PURCHASEORDERLINE.QUANTITYRECEIVED = 0 AND\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED > 0 AND\n" +
                    "                PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) OR\n" +
                    "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYRECEIVED <= 0 AND\n" +
                    "                PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?)) OR\n" +
                    "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYRECEIVED > 0 AND\n" +
                    "                (PURCHASEORDERLINE.QUANTITYORDERED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYCANCELLED -\n" +
                    "                PURCHASEORDERLINE.QUANTITYRECEIVED) <\n" +
                    "                (select sum(Quantity)\n" +
                    "                     from WORKORDERLINERESERVATION\n" +
                    "                    where STOCKRESERVATIONPERGRADE_ID = ?\n" +
                    "                      AND WORKORDERLINE_ID in\n" +
                    "                          (select wol1.workorderline_id\n" +
                    "                             from workorderline wol1\n" +
                    "                            where wol1.purchaseorderline_id =\n" +
                    "                                  PURCHASEORDERLINE.PURCHASEORDERLINE_ID\n" +
                    "                           union\n" +
                    "                           select wolpol1.workorderline_id\n" +
                    "                             from workorderlinepurchordline wolpol1\n" +
                    "                            where wolpol1.purchaseorderline_id =\n" +
                    "                                  PURCHASEORDERLINE.PURCHASEORDERLINE_ID)) AND\n" +
                    "                PURCHASEORDERHEADER.STATUS_ID NOT IN (?, ?))))";

            stmt = con.prepareStatement(sqlStatement);
            // There are 11 binds, in placeholder order: the grade ID for each union branch, three
            // completed/cancelled pairs, the grade ID inside the sum subquery, and a last
            // completed/cancelled pair.
            int idx = 1;
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            stmt.setLong(idx++, stockReservationPerGradeID);
            stmt.setLong(idx++, statusIDCompleted);
            stmt.setLong(idx++, statusIDCancelled);
            rs = stmt.executeQuery();
            if (rs.next()) {
                return rs.getDate(1);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public void updateForPurchaseOrderApproval(Transaction trans, long purchaseOrderLineID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            // Update the ordered flag and the timestamp
            String sqlStatement = " UPDATE WORKORDER SET ORDERED = 'Y', TIMESTAMP = ?, SYSTEMUSER_ID = ? " +
                    " WHERE WORKORDER_ID in (select WORKORDER_ID from WORKORDERLINE where  PURCHASEORDERLINE_ID  = ? ) ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setLong(3, purchaseOrderLineID);
            stmt.executeUpdate();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                // A failure while closing is also passed to the handler, so it does not replace an
                // exception already handled in the catch.
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }

    }

    @Override
    public ArrayList getCancelAmounts(Transaction trans, long workOrderID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // One row is returned per purchase order line and product recordpassivestock value,
            // with the open quantity summed over the work order's lines.
            String sqlStatement = "select sum(a.quantityordered-a.quantityfilled-a.quantitycancelled),"
                    + "a.purchaseorderline_id, b.recordpassivestock "
                    + "from workorderline a, product b "
                    + "where a.workorder_id = ? "
                    + "and a.purchaseorderline_id is not null "
                    + "and a.product_link_id = b.product_id "
                    + "group by a.purchaseorderline_id, b.recordpassivestock ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            rs = stmt.executeQuery();
            // The result is a flat list of triples: open quantity (Integer), purchase order line
            // ID (Long) and recordpassivestock (String). For example, two groups give six entries.
            // It stays null if the failure happens before this point.
            al = new ArrayList();
            while (rs.next()) {
                int value = rs.getInt(1);
                // Groups with no open quantity, or a negative one, are left out entirely, so an
                // empty list means nothing is left to cancel.
                if (value > 0) {
                    al.add(Integer.valueOf(value));
                    al.add(Long.valueOf(rs.getLong(2)));
                    al.add(rs.getString(3));
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList getInfoCollection(Transaction trans, SelectionCriteria sc) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        try {
            // "0 = 0" lets the optional criteria always be appended with a leading AND.
            String sqlStatement = "select A.WORKORDER_ID, A.WORKORDERNUMBER from WORKORDER A where 0 = 0 ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(" AND " + sqlWhere);
            }
            sqlStatement = sqlStatement.concat(" ORDER BY A.WORKORDERNUMBER ");
            stmt = con.prepareStatement(sqlStatement);
            // Variables are bound only when criteria produced a WHERE fragment; getSQLWhere and
            // doBindVariables have to agree on the placeholders.
            if (sqlWhere != null) {
                doBindVariables(stmt, sc);
            }
            rs = stmt.executeQuery();
            // The fetch size is used only as an initial capacity for the list and does not limit
            // the number of rows.
            al = new ArrayList(rs.getFetchSize());
            while (rs.next()) {
                WorkOrder workorder = new WorkOrder(rs.getLong(1));
                workorder.setWorkOrderNumber(rs.getLong(2));
                al.add(workorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList getOutstandingWorkOrders(Transaction trans, long customerID, long buID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        long statusCancelledID = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
        long statusCompletedID = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
        try {
            String sqlStatement = "select WORKORDER_ID, WORKORDERNUMBER, NEEDEDDATE from WORKORDER "
                    + " where BUSINESSUNIT_ID = ? AND CUSTOMER_LINK_ID = ? "
                    + "AND STATUS_ID NOT IN (?, ?) "
                    + "order by WORKORDERNUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, buID);
            stmt.setLong(2, customerID);
            stmt.setLong(3, statusCancelledID);
            stmt.setLong(4, statusCompletedID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WorkOrder workorder = new WorkOrder(rs.getLong(1));
                workorder.setWorkOrderNumber(rs.getLong(2));
                workorder.setNeededDate(rs.getDate(3));
                al.add(workorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Failures return null here, while a query with no matches returns an empty list.
            // Callers have to tell the two apart.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList getOutstandingWOPerWearerEmployment(Transaction trans, long wearerEmploymentID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        long statusCancelledID = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
        long statusCompletedID = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
        try {
            String sqlStatement = "select WORKORDER_ID from WORKORDER "
                    + " where WEAREREMPLOYMENT_LINK_ID = ? "
                    + "AND STATUS_ID NOT IN (?, ?) "
                    + "order by WORKORDERNUMBER ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wearerEmploymentID);
            stmt.setLong(2, statusCancelledID);
            stmt.setLong(3, statusCompletedID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                WorkOrder workorder = new WorkOrder(rs.getLong(1));
                al.add(workorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // As in the other outstanding-order lookups, null means the query failed and an empty
            // list means nothing matched.
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    @Override
    public ArrayList getOutstandingWorkOrders(Transaction trans, long customerID, long prodID, long sizeID, int customerSelection) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        long statusCancelledID = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
        long statusCompletedID = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
        String customerField = "customer_id";
        // The column name is concatenated into the SQL, but it only ever comes from this fixed
        // set. Any other selection value keeps customer_id.
        switch (customerSelection) {
            case 0:
                customerField = "customer_id";
                break;
            case 1:
                customerField = "debtor_id";
                break;
            case 2:
                customerField = "masteraccount_id";
                break;
            case 3:
                customerField = "commoncustomer_id";
                break;
            case 4:
                customerField = "othercustomer_id";
                break;
        }
        try {
            // distinct is needed because the join with workorderline yields one row per matching
            // line of the same work order.
            String sqlStatement = "  select distinct \t\t\t\t wo.workorder_id, \t\t\t\t wo.workordernumber, "
                    + "         w.wearernumber,\t\t\t\t c.customernumber"
                    + "     from workorder wo, workorderline wol, customer c, weareremployment we, wearer w "
                    + "   where wo.customer_link_id = c.customer_id "
                    + "     and wol.workorder_id = wo.workorder_id "
                    + "     and we.weareremployment_id = wo.weareremployment_link_id "
                    + "     and w.wearer_id = we.wearer_id "
                    + "     and c." + customerField + " = ? "
                    + "     and c.active = ? "
                    + "     and wol.product_link_id = ? "
                    + "     and wo.status_id not in (?, ?) ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, customerID);
            // Only work orders of customers whose active flag is 'Y' are returned.
            stmt.setString(idx++, "Y");
            stmt.setLong(idx++, prodID);
            // The same two WO status IDs are excluded in all the outstanding-order queries, and
            // they are bound in the same order.
            stmt.setLong(idx++, statusCancelledID);
            stmt.setLong(idx++, statusCompletedID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                idx = 1;
                WorkOrder workorder = new WorkOrder(rs.getLong(idx++));
                workorder.setWorkOrderNumber(rs.getLong(idx++));
                workorder.setDeliverFrom(rs.getLong(idx++));
                workorder.setCustomer(new Customer());
                workorder.getCustomer().setNumber(rs.getLong(idx++));
                al.add(workorder);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

	@Override
	public void updateAvailability(Transaction trans) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		String sqlStatement = null;
		int rows = 0;

		try
		{
			// Status codes 40, 30 and 05 are excluded from the line reset below.
			long statusIDCancel = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
			long statusIDCompleted = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
			long statusIDWaitingForApproval = AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale());

			Timestamp timestamp = new Timestamp(System.currentTimeMillis());

			// Resets availability to 0 for every order processed in a stockroom managed by the
			// current business unit; rows already at 0 are skipped so their timestamp is kept.
			sqlStatement = "UPDATE WORKORDER WO " + "SET WO.AVAILABILITY = ?, " + "WO.AVAILABILITYTIMESTAMP = ? "
					+ "WHERE WO.PROCESSINGSTOCKROOM_ID IN (SELECT STOCKROOM_ID FROM STOCKROOM WHERE MANAGEDBYBU_ID = ?) "
					+ " AND WO.AVAILABILITY <> ? ";

			stmt = con.prepareStatement(sqlStatement);

			stmt.setInt(1, 0);
			stmt.setTimestamp(2, timestamp);
			stmt.setLong(3, getSession().getCurrentBusinessUnit().getID());
			stmt.setInt(4, 0);

			rows = stmt.executeUpdate();
			stmt.close();

			// Lines are selected by the order's own business unit, not by stockroom, and only for
			// orders still in an active status.
			sqlStatement = "UPDATE WORKORDERLINE WOL " + "SET WOL.AVAILABILITY = 0" + " WHERE "
					+ "\tWOL.WORKORDER_ID IN (SELECT WO.WORKORDER_ID FROM WORKORDER WO  " + "\t\t\t\t\t\t\t\t\t\t\t\tWHERE WO.BUSINESSUNIT_ID = ? " + "\t\t\t\t\t\t\t\t\t\t\t\tAND WO.STATUS_ID NOT IN ("
					+ statusIDCancel + ", " + statusIDCompleted + ", " + statusIDWaitingForApproval + ")" + "\t\t\t\t\t\t\t\t\t\t\t) " + "AND WOL.AVAILABILITY <> 0" + " ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
			rows = stmt.executeUpdate();
			stmt.close();
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			try
			{
				DbUtils.close(stmt);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	@Override
	public boolean hasSubstitutes(Transaction trans, long workOrderID) throws ServerArchipelException
	{
		boolean hasSubstitutes = false;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			// Only existence matters: the first row found decides the result.
			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantitysubstitute > 0 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			hasSubstitutes = rs.next();
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return hasSubstitutes;
	}

	@Override
	public boolean hasQtyFilled(Transaction trans, long workOrderID) throws ServerArchipelException
	{
		boolean hasQtyFilled = false;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantityfilled > 0 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			hasQtyFilled = rs.next();
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return hasQtyFilled;
	}

	@Override
	public boolean hasQtyReturned(Transaction trans, long workOrderID) throws ServerArchipelException
	{
		boolean hasQtyReturned = false;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try
		{

			String sqlStatement = "select wo.workorderline_id from workorderline wo where wo.workorder_id = ? and wo.quantityreturned > 0 ";

			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, workOrderID);
			rs = stmt.executeQuery();
			hasQtyReturned = rs.next();
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return hasQtyReturned;
	}

	@Override
	public WorkOrder getWorkOrderForReplacement(Transaction trans, long wearerEmploymentID, boolean customerOwned, boolean customerRelated, int deliverFrom, long productID, long sizeID,
			long finishingMethodID, long reasonCodeID, long stockRoomID, boolean fixedStockRoom, boolean isExpressOrder, long priorityID, long workOrderReferenceNumberID,
			int activateReplacementFlag) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		long statusID = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());

		try
		{

			// Finds an open, not yet ordered order with status code 10 that matches all header
			// criteria and has no line for the same product, size and finishing method under a
			// different reason code. The newest matching order is returned.
			String sqlStatement = "select a.workorder_id from workorder a where a.businessunit_id = ? and a.weareremployment_link_id = ? and a.status_id = ? and a.ordered = 'N' and a.customerowned = ? and "
					+ "a.billtocustomerrelated = ? and a.deliverfrom = ? and a.reasoncode_id = ? and a.orderpriority_id = ? and a.activateReplacementFlag = ? "
					+ (workOrderReferenceNumberID > 0 ? " and a.woreferencenumber_id = ?" : " and a.woreferencenumber_id is null ")
					+ "and not exists "
					+ "(select * from workorderline b where b.workorder_id = a.workorder_id and b.product_link_id = ? and b.sizedefinition_link_id = ? and "
					+ "b.finishingmethod_id = ? and b.reasoncode_id <> ? ) " + " and a.processingstockroom_id = ? "
					+ (hasCentralStock() ? "and a.fixedstockroom = ? and a.expressorder = ? " : "") + "order by a.workorder_id desc ";

			// Parameter order must follow the optional clauses: the reference number is bound only
			// when positive, the stockroom flags only with central stock, mirroring the query
			// text.
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;

			stmt.setLong(index++, getSession().getCurrentBusinessUnit().getID());
			stmt.setLong(index++, wearerEmploymentID);
			stmt.setLong(index++, statusID);
			stmt.setString(index++, customerOwned ? "Y" : "N");
			stmt.setString(index++, customerRelated ? "Y" : "N");
			stmt.setInt(index++, deliverFrom);
			stmt.setLong(index++, reasonCodeID);
			stmt.setLong(index++, priorityID);
			stmt.setInt(index++, activateReplacementFlag);

			if (workOrderReferenceNumberID > 0)
			{
				stmt.setLong(index++, workOrderReferenceNumberID);
			}

			stmt.setLong(index++, productID);
			stmt.setLong(index++, sizeID);
			stmt.setLong(index++, finishingMethodID);
			stmt.setLong(index++, reasonCodeID);
			stmt.setLong(index++, stockRoomID);

			if (hasCentralStock())
			{
				stmt.setString(index++, fixedStockRoom ? "Y" : "N");
				stmt.setString(index++, isExpressOrder ? "Y" : "N");
			}

			rs = stmt.executeQuery();

			if (rs.next())
			{
				WorkOrder workorder = new WorkOrder(rs.getLong(1));
				this.load(trans, workorder);
				return workorder;
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		// Null means no reusable order was found or the query failed after the error was handled.
		return null;
	}

	@Override
	public void setLinesToInvoiced(Transaction trans, ArrayList workOrders, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;

		Timestamp timestamp = new Timestamp(System.currentTimeMillis());

		try
		{

			// Null or empty input leaves the database untouched.
			if (workOrders == null || workOrders.size() == 0)
			{
				return;
			}

			boolean hasWmuSales = AppServer.getInstance().hasModule("WMUWEBSALES");

			// With the WMUWEBSALES module, rows with origin 6 and websalesnote 1 are reset to
			// exported 'N'; all others keep their exported value.
			String sqlStatement = "update WORKORDER set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? " + (hasWmuSales ? ", EXPORTED = (CASE WHEN origin = 6"
					+ " AND websalesnote = 1" + "              THEN 'N" + "' ELSE exported END) " : " ") + "where WORKORDER_ID = ? and Invoiceheader_Id is null ";

			stmt = con.prepareStatement(sqlStatement);

			Iterator it = workOrders.iterator();

			while (it.hasNext())
			{
				WorkOrder workOrder = (WorkOrder) it.next();

				stmt.setLong(1, invoiceHeader.getID());
				// The transaction's user wins when set; otherwise the session user is recorded.
				stmt.setLong(2, trans.getSysUserID() > 0 ? trans.getSysUserID() : getSession().getSysUserProfile().getID());
				stmt.setTimestamp(3, timestamp);
				stmt.setLong(4, workOrder.getID());

				// on bekijkt of er geupdate werd
				int i = stmt.executeUpdate();

				// Zero rows means the order already has an invoice header (or does not exist);
				// throwing stops a second invoicing of the same order.
				if (i == 0)
				{
					throw new ServerArchipelException("no workorder with invoiceheader_id null. So we are invoiceing twice !");
				}
			}

		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(stmt);
		}
	}

	/**
	 * Frees unique and nonunique items tied to a replacement work order (or to one of its lines),
	 * removes their flag, then raises maxinventory to circinventory for the affected wearer
	 * inventories.
	 */
	@Override
	public void disconnectCancelReplacementWorkOrder(Transaction trans, long workorderID, long workorderlineID, int qtyCancelled) throws ServerArchipelException
	{

		Flag flag = null;
		try
		{
			flag = AppServer.getInstance().getAutoFlag(trans, 4,
					getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit()
							.getPlant().getID() : -1L);
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}

		// Without the flag there is nothing to match on; a failed lookup is only logged and the
		// method ends without touching any row.
		if (flag == null)
		{
			return;
		}

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmt2 = null;
		PreparedStatement stmt3 = null;
		ResultSet rs = null;
		int counter = 0;
		// WEARERINVENTORYIDs die moeten nagekeken worden om
		// eventueel hun maxinventory aan te passen
		ArrayList<Long> wearerInventories = new ArrayList<Long>();

		try
		{
			WorkOrder wo = new WorkOrder(workorderID);
			loadInfo(trans, wo);

			// The line filter is concatenated only when workorderlineID is positive; otherwise
			// every line of the order is searched. Newest flag start date comes first, so a
			// partial cancel frees the most recent items.
			String sqlStatement = "select b.uniqueitem_id, a.WEARERINVENTORY_ID from uniqueitemnonpool a,uniqueitemflag b, workorder c ,workorderline d where c.workorder_id = ?"
					+ " and c.workorder_id = d.workorder_id " + (workorderlineID > 0 ? " and d.workorderline_id =  " + String.valueOf(workorderlineID) : "")
					+ "and a.replacementworkorderline_id = d.workorderline_id and a.uniqueitem_id = b.uniqueitem_id "
					+ "and b.flag_id = ? "
					+ (wo.isReplacement() ? " and b.startdate = ? " : " ")
					+ "order by b.startdate desc ";
			String sqlStatement2 = "update uniqueitemnonpool set replacementworkorderline_id = null, systemuser_id = ?, timestamp = ? where uniqueitem_id = ? ";

			stmt = con.prepareStatement(sqlStatement);
			stmt2 = con.prepareStatement(sqlStatement2);

			stmt.setLong(1, workorderID);
			stmt.setLong(2, flag.getID());
			// Parameter 3 is bound only when the query holds the startdate condition; both depend
			// on the same isReplacement call and must stay in step.
			if (wo.isReplacement())
				stmt.setDate(3, ABSUtil.getABSMaxDate());
			rs = stmt.executeQuery();

			// Als het de replacement wordt afgesloten: disconnect alles
			// binnen en buiten de pool in deze workorder
			if (wo.isReplacement())
			{
				// A closed replacement order disconnects everything linked to it, so the count
				// passed in is ignored from here on.
				qtyCancelled = 0;
			}

			// With qtyCancelled 0 (always so for a replacement order) every matching row is
			// processed; otherwise at most qtyCancelled rows, e.g. 3 stops after the third unique
			// item.
			while (rs.next() && (qtyCancelled > 0 && counter < qtyCancelled || qtyCancelled == 0))
			{
				long id = rs.getLong(1);
				long id2 = rs.getLong(2);
				// nagaan of deze wearerinventoryid al in de lijst zit
				boolean found = false;
				// Each wearer inventory ID is kept once, so the later IN list holds no duplicates.
				Iterator it = wearerInventories.iterator();

				while (!found && it.hasNext())
				{
					if (((Long) it.next()).longValue() == id2)
						found = true;
				}

				if (!found)
					wearerInventories.add(Long.valueOf(id2));

				stmt2.setLong(1, getSession().getSysUserProfile().getID());
				stmt2.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt2.setLong(3, id);
				stmt2.executeUpdate();

				// de vlag verwijderen
				UniqueItemFlag uif = new UniqueItemFlag(flag.getID());
				uif.setDbFlag('D');
				ArrayList flags = new ArrayList();
				flags.add(uif);
				// The flag record is removed by passing a single entry marked 'D' for this unique
				// item.
				pdUniqueItemFlag.storeAll(trans, id, flags);

				counter++;
			}

			stmt.close();
			stmt2.close();

			sqlStatement = "select a.nonuniqueitem_id, a.WEARERINVENTORY_ID from nonuniqueitem a, workorder c ,workorderline d where c.workorder_id = ?"
					+ " and c.workorder_id = d.workorder_id " + (workorderlineID > 0 ? " and d.workorderline_id =  " + String.valueOf(workorderlineID) : "")
					+ "and a.replacementworkorderline_id = d.workorderline_id "
					+ "and a.flag_id = ? order by a.flagstartdate desc";
			sqlStatement2 = "update nonuniqueitem set replacementworkorderline_id = null, flag_id = null, flagstartdate = null, systemuser_id = ?, timestamp = ? where nonuniqueitem_id = ? ";
			stmt = con.prepareStatement(sqlStatement);
			stmt2 = con.prepareStatement(sqlStatement2);

			stmt.setLong(1, workorderID);
			stmt.setLong(2, flag.getID());
			rs = stmt.executeQuery();

			// counter carries on from the unique-item loop, so the cap is shared: with
			// qtyCancelled 3 and two unique items freed, only one nonunique item is freed here.
			while (rs.next() && (qtyCancelled > 0 && counter < qtyCancelled || qtyCancelled == 0))
			{
				long id = rs.getLong(1);
				long id2 = rs.getLong(2);
				// nagaan of deze wearerinventoryid al in de lijst zit
				boolean found = false;
				Iterator it = wearerInventories.iterator();

				while (!found && it.hasNext())
				{
					if (((Long) it.next()).longValue() == id2)
						found = true;
				}

				if (!found)
					wearerInventories.add(Long.valueOf(id2));

				stmt2.setLong(1, getSession().getSysUserProfile().getID());
				stmt2.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
				stmt2.setLong(3, id);
				stmt2.executeUpdate();
				counter++;
			}

			stmt.close();
			stmt2.close();

			// eventueel de wearerinventory maxinventory nog aanpassen
			if (wearerInventories.size() > 0)
			{
				StringBuffer inClause = new StringBuffer();
				Iterator it = wearerInventories.iterator();
				boolean first = true;

				while (it.hasNext())
				{
					if (!first)
						inClause.append(", ");
					else
						first = false;

					inClause.append(((Long) it.next()).longValue());
				}

				// Built only from numeric IDs, so the IN list holds no quoted text; the list is
				// never empty here because the size was checked above.
				if (inClause.length() > 0)
				{
					// Only raises maxinventory; rows already at or above circinventory keep their
					// value.
					String sqlStatement3 = "update wearerinventory "
							+ " set maxinventory  = circinventory, systemuser_id = ?, timestamp     = ? "
							+ "where wearerinventory_id in ( " + inClause + " ) "
							+ "and maxinventory < circinventory ";

					stmt3 = con.prepareStatement(sqlStatement3);
					stmt3.setLong(1, getSession().getSysUserProfile().getID());
					stmt3.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
					stmt3.executeUpdate();
					stmt3.close();
				}
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			try
			{
				DbUtils.close(rs);
				if (stmt2 != null)
				{
					stmt2.close();
				}

				if (stmt3 != null)
				{
					stmt3.close();
				}

				DbUtils.close(stmt);
			}
			catch (Exception ex)
			{
				ExceptionHandlerServer.handle(ex);
			}
		}
	}

	@Override
	public boolean existsWorkOrderLine(Transaction trans, WearerInventory wi) throws ServerArchipelException
	{
		// Defaults to ignoring completed and cancelled orders.
		return existsWorkOrderLine(trans, wi, true);
	}

	@Override
	public boolean existsWorkOrderLine(Transaction trans, WearerInventory wi, boolean checkWorkOrderStatus) throws ServerArchipelException
	{
		boolean exists = false;
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = null;

		try
		{
			// Matches a line for the wearer with the same product, size and finishing method that
			// still has an open quantity (ordered minus filled minus cancelled above 0).
			sqlStatement =
					  "select 1\n"
					+ "  from workorderline wol\n"
					+ " where wol.product_link_id = ?\n"
					+ "   and wol.sizedefinition_link_id = ?\n"
					+ "   and wol.finishingmethod_id = ?\n"
					+ "   and ((wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) > 0)\n"
					+ "   and wol.workorder_id in \n"
					+ "       (select wo.workorder_id\n"
					+ "          from workorder wo\n"
					+ "         where wo.weareremployment_link_id = ?\n";


			// The closing parentheses differ between branches; each branch must close the
			// subquery.
			if ( checkWorkOrderStatus )
			{
				// Hier gaan we zeker zijn dat er geen lijn is waarvoor de bestelling nog kan aangepast worden.
				sqlStatement += "           and wo.status_id not in\n"
						+ "               (select s.status_id\n"
						+ "                  from status s\n"
						+ "                 where s.statustype = 'WO'\n"
						+ "                   and s.code in (?, ?)))";
			}
			else
			{
				sqlStatement += ")";
			}

			stmt = con.prepareStatement(sqlStatement);

			stmt.setLong(1, wi.getProduct().getID());
			stmt.setLong(2, wi.getSizeDefinition().getID());
			stmt.setLong(3, wi.getFinishingMethod().getID());
			stmt.setLong(4, wi.getWearerEmployment().getID());

			if ( checkWorkOrderStatus )
			{
				// Codes 30 and 40 are excluded, so only orders that can still change count.
				stmt.setString(5, "30");
				stmt.setString(6, "40");
			}

			rs = stmt.executeQuery();

			if (rs.next())
			{
				exists = true;
			}
		}
		catch (Exception ex)
		{
			ExceptionHandlerServer.handle(ex);
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}

		return exists;
	}

  /**
   * @see obvatia.dal.garment.IPDWorkOrder#existsNotCompletedWorkOrders(obvatia.dal.Transaction, long, long, long, long)
   */
  @Override
  public ArrayList existsNotCompletedWorkOrders(Transaction trans, long wearerEmploymentID, long productID, long sizeDefinitionID, long finishingMethodID)
  throws ServerArchipelException
  {
    Connection con=trans.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    ArrayList al=null;
    try
    	{
    		String sqlStatement = "select DISTINCT W.WORKORDERNUMBER "
    				+ "from WORKORDERLINE WL, WORKORDER W, STATUS " + ", "
					+ " WEAREREMPLOYMENT WE, WEAREREMPLOYMENT_LINK WE_L, " + " SIZEDEFINITION_LINK S_L,"
					+ " SIZEDEFINITION S," + " PRODUCT_LINK P_L, PRODUCT P"
					+ " where WE_L.WEAREREMPLOYMENT_LINK_ID = W.WEAREREMPLOYMENT_LINK_ID"
					+ " and WE_L.WEAREREMPLOYMENT_ID = WE.WEAREREMPLOYMENT_ID"
					+ " and " + " WE.WEAREREMPLOYMENT_ID = ?"
					+ " and P_L.PRODUCT_ID = P.PRODUCT_ID"	+ " and "
					+ " WL.WORKORDER_ID = W.WORKORDER_ID" 
					+ " and WL.PRODUCT_LINK_ID = P_L.PRODUCT_LINK_ID" 
					+ " and P.PRODUCT_ID = ?"
					+ " and WL.SIZEDEFINITION_LINK_ID = S_L.SIZEDEFINITION_LINK_ID"
					+ " and S_L.SIZEDEFINITION_ID = S.SIZEDEFINITION_ID"
					+ " and S.SIZEDEFINITION_ID = ?" + " and ";
    		// -1 means "any finishing method". The placeholder is added only then, so its bind
    		// index 4 must stay in step with the check below.
    		if(finishingMethodID != -1L)
    			sqlStatement += "WL.FINISHINGMETHOD_ID = ?" + " and ";
			// Only WO statuses 10, 15, 20 and 25 are considered, together with lines that still
			// have quantity outstanding. For example, ordered 10, filled 6, cancelled 4 gives 0,
			// so that line is excluded.
			sqlStatement += "W.STATUS_ID = STATUS.STATUS_ID"
					+ " and STATUS.STATUSTYPE = " + "'" + "WO" + "'" + 
					" and STATUS.CODE in ('10','15','20','25')" + " and ";
			sqlStatement += " (WL.QUANTITYORDERED - WL.QUANTITYFILLED - WL.QUANTITYCANCELLED) > 0 ";
    		stmt=con.prepareStatement(sqlStatement);
    		stmt.setLong( 1, wearerEmploymentID );
    		stmt.setLong( 2, productID );
    		stmt.setLong( 3, sizeDefinitionID );
    		if(finishingMethodID != -1L)
	    		stmt.setLong( 4, finishingMethodID );
    		rs=stmt.executeQuery();
			// The fetch size only sets the starting capacity. The list holds distinct work order
			// numbers, and is empty when nothing matches and null on failure.
			al = new ArrayList(rs.getFetchSize());
			while(rs.next())
				al.add(rs.getLong(1)); 

		} catch (Exception e){
			ExceptionHandlerServer.handle(e);
			return null;
		}
		finally{
			DbUtils.close(rs, stmt);
		}
		return al;
  }

  /**
   * @see obvatia.dal.garment.IPDWorkOrder#getStatusID(obvatia.dal.Transaction, long)
   */
  @Override
  public long getStatusID(Transaction trans, long workOrderID) throws ServerArchipelException{
	  Connection con=trans.getConnection();
	  PreparedStatement stmt=null;
	  ResultSet rs=null;
	  try {
			String sqlStatement = "select STATUS_ID from WORKORDER where WORKORDER_ID = ?" ;
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong( 1, workOrderID );
			rs = stmt.executeQuery();
			// Returns -1 both when no row is found and when the query fails.
			if (rs.next()) 
				return rs.getLong(1);
			else
				return -1L;
		} 
	  catch (Exception e) 
		{
		  ExceptionHandlerServer.handle(e);
		  return -1L;
		}
		finally
		{
			DbUtils.close(rs, stmt);
		}
  }

  /**
   * @see obvatia.dal.garment.IPDWorkOrder#findWOByNumberForAxapta(obvatia.dal.Transaction, long, java.lang.String)
   */
  @Override
  public long findWOByNumberForAxapta(Transaction trans, long woNumber, String plantCode) throws ServerArchipelException{
	  Connection con=trans.getConnection();
	  PreparedStatement stmt=null;
	  ResultSet rs=null;
	  try
	  {
		  // The method reports its outcome through the return value: the work order id when
		  // exactly one row matches, -1 when none match, -999 when several match, and 0 for any
		  // other failure. The "none" and "many" cases are raised as SQLExceptions with these
		  // error codes and mapped back in the catch below.
		  stmt = con.prepareStatement(		  		"select workorder_id " +
		  				"\tfrom workorder wo, businessunit b, plant p " +
		  				"\twhere wo.businessunit_id = b.businessunit_id and " +
		  				"\t\t\t\tb.plant_id = p.plant_id and " +
		  				"\t\t\t\two.workordernumber = ? and p.code = ?" ); 
		  stmt.setLong(1, woNumber);
		  stmt.setString(2, plantCode);
		  rs = stmt.executeQuery();
		  if(rs.next()){
			  long id  = rs.getLong(1);
			  if(rs.next())
		  			throw new SQLException("", "", ExceptionHandlerServer.TOO_MANY_ROWS);
			  return id;
		  }
		  else
		  			throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
	  }catch(Exception e){
		  // These two codes come from the throws above and are not passed to the handler.
		  if(e instanceof SQLException &&  (((SQLException)e).getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) )
			  return -1L;
		  if(e instanceof SQLException &&  (((SQLException)e).getErrorCode() == ExceptionHandlerServer.TOO_MANY_ROWS) )
			  return -999;
		  ExceptionHandlerServer.handle(e);
		  return 0;
	  }
	  finally{
			DbUtils.close(rs, stmt);
	  }
  }

  
  /**
   * @see obvatia.dal.garment.IPDWorkOrder#findWOByNumberAndBusinessUnit(obvatia.dal.Transaction, long, long)
   */
  @Override
  public long findWOByNumberAndBusinessUnit(Transaction trans, long woNumber, long businessUnitID) 
  throws ServerArchipelException{
	  Connection con=trans.getConnection();
	  PreparedStatement stmt=null;
	  ResultSet rs=null;
	  long id=-1L;
	  try{
		  stmt = con.prepareStatement(
		  "SELECT T.WORKORDER_ID FROM WORKORDER T \n" +
		  "WHERE T.WORKORDERNUMBER = ? AND T.BUSINESSUNIT_ID = ?"
		  );
		  stmt.setLong(1, woNumber);
		  stmt.setLong(2, businessUnitID);
		  rs = stmt.executeQuery();
		  // Only the first matching row is used. Returns -1 when there is no match or on failure.
		  if(rs.next()){
			  id  = rs.getLong(1);
		  }
	  }
	  catch(Exception e){
		  ExceptionHandlerServer.handle(e);
		  id = -1L;
		  return id;
	  }
	  finally{
			DbUtils.close(rs, stmt);
	  }
	  return id;
  }

  
  /**
   * @see obvatia.dal.garment.IPDWorkOrder#getWorkOrderInfoToExportToAxapta(obvatia.dal.Transaction, long)
   */
  @Override
  public ArrayList getWorkOrderInfoToExportToAxapta(Transaction trans, long workOrderID)
  throws ServerArchipelException {
    Connection con 	= trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs 	= null;
    ArrayList woInfo = null;
    ArrayList woLines = null;
    boolean first = true;
    try
    {
    	// The grouping includes wol.workorderline_id, so each result row is one work order line.
    	// The quantity is that line's outstanding amount: ordered 10, filled 6, cancelled 1 gives
    	// 3.
    	String sqlStatement = "select wo.workordernumber, " +
    	" plant.code, " +
			"rc.code, c.customernumber, c.name, r.routenumber, sv.code, " +
			(ServerMgr.getInstance().getServerType() == 0 ?
				"\t\t\t\t(select pd.code " + 
				"\t\t\t\t\tfrom weareremployment we, distributionpoint dip, department dep, plantdepartment pd " + 
				"\t\t\t\t\twhere wo.weareremployment_link_id = we.weareremployment_id and " + 
				"\t\t\t\t\t\t\t\twe.distributionpoint_id = dip.distributionpoint_id and " + 
				"\t\t\t\t\t\t\t\tdip.department_id = dep.department_id and " + 
				"\t\t\t\t\t\t\t\tdep.plantdepartment_id = pd.plantdepartment_id " + 
				"\t\t\t\tunion  " +  
				"\t\t\t\tselect pd.code " + 
				"\t\t\t\t\tfrom distributionpoint dip, department dep, plantdepartment pd " + 
				"\t\t\t\t\twhere wo.distributionpoint_link_id = dip.distributionpoint_id and " + 
				"\t\t\t\t\t\t\t\tdip.department_id = dep.department_id and " + 
				"\t\t\t\t\t\t\t\tdep.plantdepartment_id = pd.plantdepartment_id) PlantDepDepartemnt,  " 
			: "       dbo.AXAPTAEXPORTWORKORDER_PLANTDEPARTMENT(wo.weareremployment_link_id, wo.distributionpoint_link_id) PlantDepDepartemnt, ") + 			
				"\t\t\t\tpd.code PlantDepCustomer, p.code, s.code, " +
				"       coalesce((select m.code " +
				"\t\t\t\t\tfrom workorderlinemodification wolm, modification m  " +
				"\t\t\t\t\twhere wolm.modification_id = m.modification_id and " + 
				"\t\t\t\t\t\t\t\twolm.sequencenumber = 3 and " +
				"\t\t\t\t\t\t\t\twol.workorderline_id = wolm.workorderline_id), '0'), " + 
				"\t\t\t\tsum(wol.quantityordered - wol.quantityfilled - wol.quantitycancelled) " +
		"\tfrom workorder wo left outer join (customer c left outer join plantdepartment pd  " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ton c.plantdepartment_id = pd.plantdepartment_id) " +
				"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\ton wo.customer_link_id = c.customer_id  " +
				"\t\t\t\t\t\t\t\t\t\tleft outer join route r on wo.route_id = r.route_id" +
        								"                   left outer join serviceteam sv on sv.serviceteam_id = c.serviceteam_id,  " + 
				"\t\t\t\tworkorderline wol, businessunit b, plant, product p, sizedefinition s, reasoncode rc " +				
		"\twhere wo.workorder_id = wol.workorder_id and " +
		"\t\t\t\two.businessunit_id = b.businessunit_id and " +
		"\t\t\t\tb.plant_id = plant.plant_id and " +
		"\t\t\t\twol.product_link_id = p.product_id and " +
		"\t\t\t\twol.sizedefinition_link_id = s.sizedefinition_id and " +
		"\t\t\t\twol.reasoncode_id = rc.reasoncode_id and " +
			"\t\t\t\two.workorder_id = ? " +
			"\tgroup by wo.workordernumber, plant.code, rc.code, c.customernumber, c.name, r.routenumber, sv.code, pd.code, " +
			"\t\t\t\tp.code, s.code, wol.workorderline_id, wo.weareremployment_link_id, wo.distributionpoint_link_id " + 
		" order by p.code, s.code "
			;
    	  
	  	stmt = con.prepareStatement(sqlStatement);
		stmt.setLong(1, workOrderID);
		// The result layout is fixed: indexes 0 to 7 hold header values as strings (work order
		// number, plant code, reason code, customer number, customer name, route number, service
		// team code, plant department code), and index 8 holds the line list. Header values are
		// read only from the first row.
		rs = stmt.executeQuery();
		woInfo = new ArrayList(9);
		while(rs.next()){
			if(first){
				first = false;
				woInfo.add(0, String.valueOf(rs.getLong(1)));
				woInfo.add(1, rs.getString(2));
				woInfo.add(2, rs.getString(3));
				// A null customer number comes from the outer join when there is no customer.
				// Number and name then both become "", so positions 3 and 4 stay filled.
				long customerNo = rs.getLong(4);
				if(rs.wasNull()){
					woInfo.add(3, "");
					woInfo.add(4, "");
				}
				else{
					woInfo.add(3, String.valueOf(customerNo));
					woInfo.add(4, rs.getString(5));
				}
				long routeNo	= rs.getLong(6);
				if(rs.wasNull()){
					woInfo.add(5, "");
				}
				else{
					woInfo.add(5, String.valueOf(routeNo));
				}
				String serviceTeamCode = rs.getString(7);
				if(rs.wasNull()){
					woInfo.add(6, "");
				}
				else{
					woInfo.add(6, serviceTeamCode);
				}
				// The department's plant department code (column 8) takes precedence. The
				// customer's code (column 9) is used only when column 8 is null, and "" when both
				// are null.
				String plantDep = rs.getString(8);
				if(rs.wasNull()){
					plantDep = rs.getString(9);
					if(rs.wasNull())
						plantDep = "";
				}
				woInfo.add(7,  plantDep);
				woLines = new ArrayList();
				woInfo.add(8, woLines);
			}
			// Each line entry holds product code, size code, the code of the sequence 3
			// modification or '0' when there is none, and the outstanding quantity.
			ArrayList woLineInfo = new ArrayList(4);
			woLineInfo.add(0, rs.getString(10));
			woLineInfo.add(1, rs.getString(11));
			woLineInfo.add(2, rs.getString(12));
			woLineInfo.add(3, String.valueOf(rs.getInt(13)));
			woLines.add(woLineInfo);
		}
    }catch(Exception e){
    	ExceptionHandlerServer.handle(e);
    	// On failure the caller may get a partly filled list. When the work order has no lines,
    	// the list is empty and index 8 does not exist.
    	return woInfo;
    }
    finally{
		DbUtils.close(rs, stmt);
    }
    return woInfo;
  }

  /**
   * @see obvatia.dal.garment.IPDWorkOrder#updateWorkOrderAfterExportToAxapta(obvatia.dal.Transaction, obvatia.bl.garment.WorkOrder)
   */
  @Override
  public void updateWorkOrderAfterExportToAxapta(Transaction trans, WorkOrder wo) 
  	throws ServerArchipelException
  	{
    Connection con 	= trans.getConnection();
    PreparedStatement stmt = null;
    try {
		// A deliverfrom value of 2 is rewritten to 1 in the same update. The running index i keeps
		// the later placeholders aligned whether or not that column is included.
		stmt = con.prepareStatement(
			"update workorder " + 
			" set exported = ?, exportdate = ?, systemuser_id = ?, timestamp = ? " +
			( wo.getDeliverFrom() == 2L ? ", deliverfrom = ? " : "") + 
			" where workorder_id = ?"	); 
		int i = 1;
		stmt.setString(i++, "Y");
		// exportdate and timestamp get separate clock reads, so they can differ slightly.
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i++, getSession().getSysUserProfile().getID());
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		if(wo.getDeliverFrom() == 2L)
		stmt.setLong(i++, 1L);
		stmt.setLong(i++, wo.getID());
		stmt.executeUpdate();
    }catch (Exception e){
    	ExceptionHandlerServer.handle(e);
    }
	finally{
		try {
			DbUtils.close(stmt);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
  }

  /**
   * Sets the department's plant department only when a row exists. Otherwise the department is
   * left unchanged.
   */
  public void fillPlantDepartment(Transaction trans, Department dep)
  throws ServerArchipelException {
    Connection con=trans.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    try {
      String sqlStatement = "select B.CODE,B.DESCRIPTION from DEPARTMENT A, PLANTDEPARTMENT B where A.DEPARTMENT_ID = ? AND A.PLANTDEPARTMENT_ID = B.PLANTDEPARTMENT_ID " ;
      stmt=con.prepareStatement(sqlStatement);
      stmt.setLong( 1, dep.getID() );
      rs=stmt.executeQuery();
      if (rs.next()) {
        dep.setPlantDepartment( new PlantDepartment() );
        dep.getPlantDepartment().setCode( rs.getString(1) );
        dep.getPlantDepartment().setDescription( rs.getString(2) );
      }    
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
  }

  /**
   * Sets the customer's plant department only when a row exists. Otherwise the customer is left
   * unchanged.
   */
  public void fillPlantDepartment(Transaction trans, Customer cust)
  throws ServerArchipelException {
    Connection con=trans.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    try {
      String sqlStatement = "select B.CODE,B.DESCRIPTION from CUSTOMER A, PLANTDEPARTMENT B where A.CUSTOMER_ID = ? AND A.PLANTDEPARTMENT_ID = B.PLANTDEPARTMENT_ID " ;
      stmt=con.prepareStatement(sqlStatement);
      stmt.setLong( 1, cust.getID() );
      rs=stmt.executeQuery();
      if (rs.next()) {
        cust.setPlantDepartment( new PlantDepartment() );
        cust.getPlantDepartment().setCode( rs.getString(1) );
        cust.getPlantDepartment().setDescription( rs.getString(2) );
      }    
    }catch(Exception e){
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
  }

  
  
  @Override
  public int updateWorkOrderFromAxapta(Transaction trans, long woID, String woAxaptaVKONr, Date slaDeliveryDate, 
		  Date expectedCompletedDate) throws ServerArchipelException{
    Connection con 	= trans.getConnection();
    PreparedStatement stmt = null;
    int rows = 0;
    try {
		// expectedcompletedate is written only when a date is given, so passing null keeps the
		// stored value. sladeliverydate is always written.
		stmt = con.prepareStatement(
			"update workorder " + 
			" set axaptavkonr = ?, sladeliverydate = ?, " +
			( expectedCompletedDate != null ? "expectedcompletedate = ?, " : "") + 
			"     systemuser_id = ?, timestamp = ? " +
			" where workorder_id = ?"	); 
		int i = 1;
		stmt.setString(i++, woAxaptaVKONr);
		stmt.setDate(i++, slaDeliveryDate);
		if(expectedCompletedDate != null)
			stmt.setDate(i++, expectedCompletedDate);
		stmt.setLong(i++, getSession().getSysUserProfile().getID());
		stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
		stmt.setLong(i++, woID);
		rows = stmt.executeUpdate();
    }catch (Exception e){
    	ExceptionHandlerServer.handle(e);
    }
	finally{
		try {
			DbUtils.close(stmt);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	}
    // Returns the number of updated rows, which is 0 when the update fails.
    return rows;
  }

  /**
   * @see obvatia.dal.garment.IPDWorkOrder#getOutstandingWO(obvatia.dal.Transaction, long, long, long, long)
   */
  @Override
  public ArrayList getOutstandingWO(Transaction trans, long wempID, long productID,
        long sizeDefinitionID, long finMethodID) throws ServerArchipelException{
    Connection con=trans.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    try{
    	String statusInClause;
    	String sqlStatement;
    	
    	// Work orders in WO status 30 or 40 are excluded. Their ids are resolved for the session
    	// locale and concatenated into the SQL as a numeric list.
    	statusInClause = ""	+ AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
    	statusInClause += "," + AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());
    	sqlStatement = "select wo.workordernumber from workorder wo, workorderline wol " +
    						   "where wo.weareremployment_link_id = ? " +
    						   "and wo.workorder_id = wol.workorder_id "  +
    						   "and wol.product_link_id = ? " +
    						   "and wol.sizedefinition_link_id = ? and ";
    	// -1 means "any finishing method". Bind index 4 exists only in that case.
    	if(finMethodID != -1L)
    		sqlStatement += "wol.finishingmethod_id = ? and ";
		sqlStatement += 	"wo.status_id not in (" + statusInClause + ")";
	  	stmt = con.prepareStatement(sqlStatement);
	  	stmt.setLong(1, wempID);
	  	stmt.setLong(2, productID);
	  	stmt.setLong(3, sizeDefinitionID);
	    if(finMethodID != -1L)
	  	stmt.setLong(4, finMethodID);
		rs = stmt.executeQuery();
		ArrayList result = new ArrayList();
		while(rs.next()){
			result.add(rs.getLong(1));
		}
		return result;

    }catch(Exception e){
    	ExceptionHandlerServer.handle(e);
    	// Returns null on failure and an empty list when nothing matches.
    	return null;
    }
    finally{
		DbUtils.close(rs,stmt);
    }
  }

  /**
   * @see obvatia.dal.garment.IPDWorkOrder#getPlantDepartmentIDForWebWorkOrder(obvatia.dal.Transaction, long, long)
   */
  @Override
  public PlantDepartment getPlantDepartmentIDForWebWorkOrder(Transaction trans, long businessUnitID, long workstationID)
    throws ServerArchipelException{
    Connection con=trans.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    try{
      // A plant department of the business unit's plant that is flagged for internet work orders
      // takes precedence. If several exist, the first row returned is used.
      String sqlStatement = "select pd.plantdepartment_id from plantdepartment pd, businessunit bu " +
                            "where pd.plant_id = bu.plant_id" +
                            "       and bu.businessunit_id = ?" +
                            "       and pd.UseOnInternetWorkOrder = 'Y' " ;
      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong( 1, businessUnitID );
      rs = stmt.executeQuery();
      if (rs.next()) 
         return new PlantDepartment(rs.getLong(1));
      else
      {
        // The first statement is closed here because the finally block closes only the last
        // statement and result set assigned.
        DbUtils.close(rs,stmt);           
        // The fallback is the workstation's plant department, and only when it belongs to the same
        // plant as the business unit. Returns null when neither query finds one.
        sqlStatement = "select pd.plantdepartment_id from workstation ws, plantdepartment pd, businessunit bu " + 
                       "where ws.workstation_id = ? " + 
                       "      and ws.plantdepartment_id = pd.plantdepartment_id " +
                       "      and pd.plant_id = bu.plant_id " +
                       "      and bu.businessunit_id = ? ";
        stmt = con.prepareStatement(sqlStatement);
        stmt.setLong( 1, workstationID );
        stmt.setLong( 2, businessUnitID );
        rs = stmt.executeQuery();
        if (rs.next()) 
           return new PlantDepartment(rs.getLong(1));
        else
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

  /**
   * @see obvatia.dal.garment.IPDWorkOrder#getMinimumInfoForReplacement(obvatia.dal.Transaction, long)
   */
  @Override
  public WorkOrder getMinimumInfoForReplacement(Transaction trans, long woID)
  throws ServerArchipelException
  {
    Connection con=trans.getConnection();
    PreparedStatement stmt=null;
    ResultSet rs=null;
    WorkOrder wo=null;
    try {
      // Because of the inner join with reasoncode, a work order without a reason code returns
      // null, the same as an unknown id or a failure.
      String sqlStatement = "select wo.reasoncode_id, wo.activatereplacementflag, wo.startrentfrom, " +
      		                "       rc.inventorytrigger from workorder wo, reasoncode rc " + 
                            "where wo.workorder_id = ? " +
                            "      and wo.reasoncode_id = rc.reasoncode_id" ;
      stmt=con.prepareStatement(sqlStatement);
      stmt.setLong( 1, woID );
      rs=stmt.executeQuery();
      // The reads must follow the select column order: reason code id, replacement flag, start
      // rent from, inventory trigger.
      int idx = 1;
      if (rs.next()) {
        wo = new WorkOrder(woID); 
        wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
        wo.setActivateReplacementFlag(rs.getInt(idx++));
        wo.setStartRentFrom(rs.getInt(idx++));
        wo.getReasonCode().setInventoryTrigger(rs.getInt(idx++));
      }    
    }
    catch(Exception e)
    {
      ExceptionHandlerServer.handle(e);
    }
    finally
    {
      DbUtils.close(rs,stmt);
    }
    return wo;      
  }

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

		
	/**
	 * Marks every work order whose lines appear on the given pick list as picked. pickListOrigin
	 * is not used in the query. On a failure the handler is called and 0 is returned unless it
	 * throws.
	 */
	@Override
	public int confirmWorkOrderForPickListLine(Transaction trans, long pickListID, int pickListOrigin) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		int noOfRecs = 0;
	
		try {
			//select status.			
	 		long statusMOProgress = AppServer.getInstance().getStatusID("MO", "20", getSession().getLocale());			
			long statusWOPicked = AppServer.getInstance().getStatusID("WO", "15", getSession().getLocale());			
			long statusWO = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
 		
			// The order-status code "30" is looked up but then replaced by the picked status "15",
			// so non-origin-10 work orders always move to the picked status.
			statusWO = statusWOPicked;
			
	     	// Both branches of the UNION must find work orders linked to the pick list, one
	     	// through PICKLISTLINE and one through PICKLISTLINEAS; a work order reached by either
	     	// is updated once, and the return value counts updated work orders, not pick list
	     	// lines.
	     	String sqlStatement = "UPDATE WORKORDER" + 
    	 						   "\n   SET WORKORDER.WORKORDERPICKED = 'Y', " +
    	 						   "       WORKORDER.SYSTEMUSER_ID   = ?, " +
    	 						   "       WORKORDER.TIMESTAMP       = ?, " +
    	 						   "       WORKORDER.STATUS_ID = DECODE (ORIGIN, 10, " + statusMOProgress + ", " + statusWO + ")" +  
    	 						   " WHERE WORKORDER.WORKORDER_ID IN " +
    	 						   " (     " +
    	 						   " (SELECT DISTINCT WO.WORKORDER_ID " +
    							   "          FROM PICKLISTLINEORIGIN PLO, PICKLISTLINE PLL, WORKORDERLINE WOL, WORKORDER WO  " +
    	 						   "         WHERE PLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID " +
    	 						   "           AND WO.WORKORDER_ID = WOL.WORKORDER_ID" +
    	 						   "           AND PLL.PICKLIST_ID = ? " +
    	 						   "           AND UPPER(PLO.BASELINETABLE) = UPPER(?) " +
    	 						   "           AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +
    	 						   "           AND PLO.BASELINETYPE = WO.ORIGIN " +
    	 						   "       ) " +
    	 						   " UNION " +
    	 						   "       (SELECT DISTINCT WO.WORKORDER_ID " +
    							   "          FROM PICKLISTLINEORIGINAS PLOAS, PICKLISTLINEAS PLLAS, WORKORDERLINE WOL, WORKORDER WO  " +
    	 						   "         WHERE PLOAS.PICKLISTLINEAS_ID = PLLAS.PICKLISTLINEAS_ID " +
    	 						   "           AND WO.WORKORDER_ID = WOL.WORKORDER_ID" +
    	 						   "           AND PLLAS.PICKLIST_ID = ? " +
    	 						   "           AND UPPER(PLOAS.BASELINETABLE) = UPPER(?) " +
    	 						   "           AND PLOAS.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID " +  
    	 						   "           AND PLOAS.BASELINETYPE = WO.ORIGIN " +
    	 						   "         )     " +
    	 						   " ) ";

	     	stmt = con.prepareStatement(sqlStatement);
 		
			// Bind order follows the placeholders: user, timestamp, then pick list id and table
			// name once for each UNION branch. Adding a placeholder to either branch shifts every
			// later index.
			int idx = 1;
			stmt.setLong(idx++, this.getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, pickListID);
			// The table name is compared with UPPER on both sides, so the case of this literal
			// does not matter.
			stmt.setString(idx++, "WORKORDERLINE");
			stmt.setLong(idx++, pickListID);
			stmt.setString(idx++, "WORKORDERLINE");
			
			noOfRecs = stmt.executeUpdate();				    		

		}
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
		
		return noOfRecs;
	}

	
	

	@Override
	public ArrayList getLinesForSalesNoteConfirmMountingOrder(Transaction trans, long workOrderID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList data = new ArrayList();
	
		try {
			String sqlStatement = "SELECT L.WORKORDERLINE_ID, L.PRODUCT_LINK_ID, L.SIZEDEFINITION_LINK_ID, L.REQUESTEDGRADE_ID, L.REASONCODE_ID, \n" +
								  "       L.QUANTITYMOUNTED, L.SALESITEM, L.SALESPRICE, L.STARTSERVICE, L.TOBEMOUNTED, L.QUANTITYFIRSTDELIVERY, \n" +
	 							  "       L.FINISHINGMETHOD_ID, L.QUANTITYORDERED, L.SALESEMPLOYEE1_ID, L.SALESEMPLOYEE2_ID, L.rentalqtyadjustment_id \n" +	 							  
	 							  "FROM WORKORDERLINE L \n" +
	 							  "WHERE L.WORKORDER_ID = ? \n" +
								  "      AND L.SALESITEM = 'Y' ";
				
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, workOrderID);			
			
			rs = stmt.executeQuery();
					
			WorkOrderLine wol = null;
			while(rs.next()) {
				idx = 1;
				
				wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setProduct(new Product(rs.getLong(idx++)));
				wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wol.setRequestedGrade(new QualityGrade(rs.getLong(idx++)));
				wol.setReasonCode(new ReasonCode(rs.getLong(idx++)));
				wol.setQtyMounted(rs.getInt(idx++));
				wol.setSalesItem("Y".equals(rs.getString(idx++)));
				wol.setSalesPrice(rs.getDouble(idx++));
				wol.setStartService("Y".equals(rs.getString(idx++)));
				wol.setToBeMounted("Y".equals(rs.getString(idx++)));
				wol.setQtyFirstDelivery(rs.getInt(idx++));
				wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				wol.setQuantityOrdered(rs.getInt(idx++));
				// The two sales employees and the rental quantity adjustment are nullable columns,
				// so wasNull decides whether a reference object is created. A plain getLong would
				// turn NULL into an id of 0.
				long id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.setSalesEmployee1(new Employee(id));
				}
				else {
					wol.setSalesEmployee1(null);
				}
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.setSalesEmployee2(new Employee(id));
				}
				else {
					wol.setSalesEmployee2(null);
				}
				// No else branch here, so the line keeps whatever adjustment its constructor set
				// when the column is NULL.
				id = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wol.setRentalQuantityAdjustment(new RentalQuantityAdjustment(id));
				}				
		    		
				data.add(wol);	   		
		    }	                   		
		 }
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return data;
	}

	@Override
	public WorkOrder loadInfoForConfirmMountingOrder(Transaction trans, long workOrderID, 
													 boolean loadLines) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		WorkOrder wo = null;	
	
		try {
			String sqlStatement = "select wo.workorder_id, wo.workordernumber, wo.customerowned, \n" +
								  "       wo.businessunit_id, bu.code, wo.expectedmountingdate, wo.completiondate, \n" +
	 							  "       wo.confirmationdate, wo.mountingdate, wo.processingstockroom_id, \n" +
	 							  "       wo.route_id, wo.routecontrol_id, \n" +
	 							  "       wo.distributionpoint_link_id, dip.distributionpointnumber, dip.description, \n" +
	 							  "       dip.remarkonpackingnote, dip.remarkondeliverynote, dip.packremarkenddate, dip.deliverremarkenddate, \n" +
	 							  "       dip.deliverypoint_id, dp.code, dp.description, \n" +
	 							  "       dip.department_id, d.departmentnumber, d.description, d.occupancy, \n" +
	 							  "       d.customer_id, c.customernumber, c.name, c.chargewashfirstissue, c.currency_id, wo.stop_id, wo.orderpriority_id, " +
	 							  "       c.directinvsalesnotes \n" +
	 							  "from workorder wo, businessunit bu, distributionpoint dip, department d, customer c, deliverypoint dp \n" +
	 							  "where wo.workorder_id = ? \n" +
								  "      and wo.distributionpoint_link_id = dip.distributionpoint_id \n" +
								  "      and dip.department_id = d.department_id \n" +
								  "      and d.customer_id = c.customer_id \n" +
								  "      and dip.deliverypoint_id = dp.deliverypoint_id \n" +
	 							  "      and wo.businessunit_id = bu.businessunit_id ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, workOrderID);
			
			rs = stmt.executeQuery();
					
			// Route and route control are nullable and become null references; processing stock
			// room has no such check, so NULL yields a StockRoom with id 0.
			long id = -1;
			if(rs.next()) {
				idx = 1;
				wo = new WorkOrder(rs.getLong(idx++));
				wo.setWorkOrderNumber(rs.getLong(idx++));
				wo.setCustomerOwned("Y".equals(rs.getString(idx++)));
				wo.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
				wo.getBusinessUnit().setCode(rs.getString(idx++));
	    		wo.setExpectedMountingDate(rs.getDate(idx++));
	    		wo.setCompletionDate(rs.getDate(idx++));
	    		wo.setConfirmationDate(rs.getDate(idx++));
	    		wo.setMountingDate(rs.getDate(idx++));	    		
	    		wo.setProcessingStockRoom(new StockRoom(rs.getLong(idx++)));
	    		id = rs.getLong(idx++);
	    		if (!rs.wasNull()) {
	    			wo.setRoute(new Route(id));
	    		}
	    		else {
	    			wo.setRoute(null);
	    		}
	    		id = rs.getLong(idx++);
	    		if (!rs.wasNull()) {
	    			wo.setRouteControl(new RouteControl(id));
	    		}
	    		else {
	    			wo.setRouteControl(null);
	    		}

	    		wo.setDistributionPoint(new DistributionPoint(rs.getLong(idx++)));
	    		wo.getDistributionPoint().setDistributionPointNumber(rs.getLong(idx++));
	    		wo.getDistributionPoint().setDescription(rs.getString(idx++));
	    		wo.getDistributionPoint().setRemarkOnPackingNote(rs.getString(idx++));
	    		wo.getDistributionPoint().setRemarkOnDeliveryNote(rs.getString(idx++));
	    		wo.getDistributionPoint().setPackRemarkEndDate(rs.getDate(idx++));
	    		wo.getDistributionPoint().setDeliverRemarkEndDate(rs.getDate(idx++));
				wo.getDistributionPoint().setDeliveryPoint(new DeliveryPoint(rs.getLong(idx++)));
				wo.getDistributionPoint().getDeliveryPoint().setCode(rs.getString(idx++));
				wo.getDistributionPoint().getDeliveryPoint().setDescription(rs.getString(idx++));	    		
				wo.setDepartment(new Department(rs.getLong(idx++)));
				wo.getDepartment().setNumber(rs.getLong(idx++));
				wo.getDepartment().setDescription(rs.getString(idx++));
				wo.getDepartment().setOccupancy(rs.getShort(idx++));
				wo.setCustomer(new Customer(rs.getLong(idx++)));
				wo.getCustomer().setNumber(rs.getLong(idx++));
				wo.getCustomer().setName(rs.getString(idx++));
				wo.getCustomer().setChargeWashFirstIssue("Y".equals(rs.getString(idx++)));
				wo.getCustomer().setCurrency(new Currency(rs.getLong(idx++)));
				// Stop is only set when present; when NULL the work order keeps its default stop.
				long stopId = rs.getLong(idx++);
				if (!rs.wasNull()) {
					wo.setStop(new Stop(stopId));
				}
				long opId = rs.getLong(idx++);
				if (rs.wasNull()) {
					wo.setOrderPriority(null);
				}
				else {
					wo.setOrderPriority(new OrderPriority(opId));				
				}
				
				// directinvsalesnotes is selected after stop_id and orderpriority_id, so it is
				// read last even though it belongs to the customer.
				wo.getCustomer().setDirectInvSalesNotes("Y".equals(rs.getString(idx++)));
				
			}
			
			if (wo != null) {
				if (loadLines) {
					wo.setAllWorkOrderLines(new ArrayList());   
					// The first result set and statement are closed before reuse; the finally
					// block then closes only the second pair.
					DbUtils.close(rs, stmt);
					
					// Lines with the same product, size, finishing method and sales flag are
					// merged into one: the lowest line id represents the group and the mounted and
					// first-delivery quantities are summed. Example: two lines of the same product
					// and size with 3 and 2 mounted give one line with quantity 5 and the smaller
					// id.
					sqlStatement = "select MIN(wol.workorderline_id), SUM(wol.quantitymounted), \n" +
								   "       wol.product_link_id, p.code, p.packingsequence, p.packingamount, p.pack, p.productgroup_id, p.typeofmerchandise, p.theoreticalweight, \n" +
					   			   "       wol.sizedefinition_link_id, s.code, \n" +
					   			   "       wol.finishingmethod_id, f.code, SUM(wol.quantityfirstdelivery), wol.salesitem \n" +
					   			   "from workorderline wol, product p, sizedefinition s, finishingmethod f \n" +
					   			   "where wol.workorder_id = ? \n" +
								   "      and wol.product_link_id = p.product_id \n" +
								   "      and wol.sizedefinition_link_id = s.sizedefinition_id \n" +
					   			   "      and wol.finishingmethod_id = f.finishingmethod_id \n" +
			                       "group by p.code, wol.product_link_id, p.packingsequence, p.packingamount, p.pack, p.productgroup_id, p.typeofmerchandise, p.theoreticalweight, \n" +
			                       "         wol.sizedefinition_link_id, s.code, wol.finishingmethod_id, f.code, wol.salesitem \n" +
					   			   "order by p.code, wol.product_link_id, wol.sizedefinition_link_id, wol.finishingmethod_id ";
					
					stmt = con.prepareStatement(sqlStatement);
					idx = 1;
					stmt.setLong(idx++, workOrderID);
					
					rs = stmt.executeQuery();
					
					WorkOrderLine wol = null;
					while(rs.next()) {
						idx = 1;
						
						wol = new WorkOrderLine(rs.getLong(idx++));
						wol.setQtyMounted(rs.getInt(idx++)); 
						wol.setProduct(new Product(rs.getLong(idx++)));
			    		wol.getProduct().setCode(rs.getString(idx++));	
			    		wol.getProduct().setPackingSequence(rs.getInt(idx++));
			    		wol.getProduct().setPackingAmount(rs.getShort(idx++));
			    		wol.getProduct().setPack("Y".equals(rs.getString(idx++)));
			    		wol.getProduct().setProductGroup(new ProductGroup(rs.getLong(idx++)));
			    		wol.getProduct().setTypeOfMerchandise(rs.getInt(idx++));
			    		wol.getProduct().setTheoreticalWeight(rs.getDouble(idx++));
			    		wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
			    		wol.getSizeDefinition().setCode(rs.getString(idx++));	
			   		    wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));	
			   		    wol.getFinishingMethod().setCode(rs.getString(idx++));			   		    
			    		wol.setQtyFirstDelivery(rs.getInt(idx++));	   		    
			   		    wol.setSalesItem("Y".equals(rs.getString(idx++)));
			    		
						wo.getAllWorkOrderLines().add(wol);	   		
				    }	                   		
				}	                   			
			}

		}
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return wo;
	}

	
	
	@Override
	public ArrayList getLinesForUpdatingOnSiteInventory(Transaction trans, long workOrderID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		ArrayList data = new ArrayList();
	
		try {
			String sqlStatement = "SELECT WOL.WORKORDERLINE_ID, WOL.PRODUCT_LINK_ID, WOL.SIZEDEFINITION_LINK_ID, WOL.FINISHINGMETHOD_ID, \n" +
								  "       WOL.QUANTITYMOUNTED \n" + 
	 							  "FROM WORKORDERLINE WOL \n" +
	 							  "WHERE WOL.WORKORDER_ID = ? \n" +
								  "      AND WOL.QUANTITYMOUNTED > 0 ";
				
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, workOrderID);			
			
			rs = stmt.executeQuery();
					
			WorkOrderLine wol = null;
			while(rs.next()) {
				idx = 1;
				
				wol = new WorkOrderLine(rs.getLong(idx++));
				wol.setProduct(new Product(rs.getLong(idx++)));
				wol.setSizeDefinition(new SizeDefinition(rs.getLong(idx++)));
				wol.setFinishingMethod(new FinishingMethod(rs.getLong(idx++)));
				wol.setQtyMounted(rs.getInt(idx++));
							
				data.add(wol);	   		
		    }	                   		
		 }
		catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		finally {
			DbUtils.close(rs, stmt);
		}
		
		return data;
	}

	
	
	
	@Override
	public void updateIssueAtWorkstation(Transaction trans, WorkOrder workorder, boolean release) throws ServerArchipelException {
		this.updateIssueAtWorkstation(trans, workorder, release, true);
	}

	
	
	@Override
	public void updateIssueAtWorkstation(Transaction trans, WorkOrder workorder, boolean release, boolean updateTimestamp) throws ServerArchipelException {
        // A null work order is ignored without any database call.
        if(workorder == null)
            return;
        
		this.updateIssueAtWorkstation(trans, workorder.getID(), release, updateTimestamp);
    }

	
	
	
	@Override
	public void updateIssueAtWorkstation(Transaction trans, long workorderID, boolean release) throws ServerArchipelException {
		this.updateIssueAtWorkstation(trans, workorderID, release, true);
	}

	
	
	/**
	 * Claims the work order for the session's workstation (release false) or clears the claim
	 * (release true). Negative ids are ignored; id 0 is still sent to the database.
	 */
	public void updateIssueAtWorkstation(Transaction trans, long workorderID, boolean release, boolean updateTimestamp) throws ServerArchipelException {
        if(workorderID < 0)
            return;
        
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try {
			String sqlStatement = "update WORKORDER " +
								  "set INPROCESSATWORKSTATION_ID = ?, INPROCESSSTARTED = ?  " +
								  (updateTimestamp ? ", TIMESTAMP = ?, SYSTEMUSER_ID = ? " : "") +
								  " WHERE WORKORDER_ID = ? ";

			// On release the row is only cleared when this workstation holds it, so one
			// workstation cannot free a work order claimed by another. When the claim belongs
			// elsewhere, no row is updated and no error is raised.
			if(release) {
				
				sqlStatement += " and INPROCESSATWORKSTATION_ID = ?";
			}

			stmt = con.prepareStatement(sqlStatement);
			
			// Bind order must match the SQL built above: workstation and start time, optional
			// timestamp and user, work order id, then the workstation again only for release.
			int idx = 1;
			if(release) {
				stmt.setNull(idx++, java.sql.Types.NUMERIC);
				stmt.setNull(idx++, java.sql.Types.TIMESTAMP);
			}
			else {
				stmt.setLong(idx++, getSession().getWorkstation().getID());				
				stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
			}
			
			if(updateTimestamp) {

				stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
				stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			}
			stmt.setLong(idx++, workorderID);
			
			if(release) {
				stmt.setLong(idx++, getSession().getWorkstation().getID());				
			}
			
			stmt.executeUpdate();				    	
		} 
		
		catch (Exception e) { 

			ExceptionHandlerServer.handle(e);
		}
		
		finally {

			DbUtils.close(stmt);
		}
 
    }

	
	@Override
	public boolean isWorkOrderOnPicklist(Transaction trans, long workorder_id) throws ServerArchipelException {
		CallableStatement stmt = null;
		
		try {
			Connection conn = trans.getConnection();
			
			stmt = conn.prepareCall("{? = call isworkorderonpicklist( ? )}");
			stmt.registerOutParameter(1, java.sql.Types.CHAR);
			stmt.setLong(2, workorder_id);
			stmt.execute();
			
			return "Y".equals(stmt.getString(1));
		}
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
		}
		finally {
			DbUtils.close(stmt);
		}
		
		return false;
	}

	
	
	
	@Override
	public boolean isStockroomRegisterPickingFlag(Transaction trans, long workorder_id, String setting) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		boolean result = false;
		
		try {
			// the column name is put into the SQL text, so only plain identifiers are accepted
			if (!setting.matches("[A-Za-z0-9_]+")) {
				return result;
			}

			// The column name is upper-cased before it is placed into the statement.
			String sqlStatement = "SELECT S. " + setting.toUpperCase() + " FROM STOCKROOM S, WORKORDER W " + 
								" WHERE W.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID " +
								" AND WORKORDER_ID = ? ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			int idx = 1;
			stmt.setLong(idx++, workorder_id);
			rs = stmt.executeQuery();
					
			if(rs.next() && "Y".equals(rs.getString(1)))
				result = true;
		}
		
		catch (Exception e) { 
			ExceptionHandlerServer.handle(e);
		}
		
		finally {
			DbUtils.close(rs, stmt);
		}
	
		return result;
	}

	

	
	/**
	 * Retrieve the mounting orders to be checked in advance and calculate the
	 * availability of products corresponding to the mounting order lines per grade, 
	 * and store the data in the objects of the type WorkOrder. Calculate the route
	 * and stop for mounting order
	 * @param trans Transaction
	 * @param pp PlantProcess
	 * @exception ServerArchipelException 
	 */
	public void checkMountOrderAvailability(Transaction trans,PlantProcess pp) throws ServerArchipelException {
	    Connection con             = trans.getConnection();
	    PreparedStatement stmt     = null;
	    ResultSet rs               = null;
		int checkMAdvance          = 0;
		
		DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();

        if (logger.isDebugEnabled()) {
			logger.debug("checkMountOrderAvailability: getSession().getCurrentBusinessUnit().getID() = " + getSession().getCurrentBusinessUnit().getID());
        }

		ScheduledProcessLogFile log = new ScheduledProcessLogFile(getServerResourceBundle().getString("processCheckMOAvailability"),ABSUtil.getTimestampToString(new Timestamp(System.currentTimeMillis())),"", 3,ScheduledProcessLogFile.getSettingLogDestination(pp.getPlant()));
		
	  try {
		  
		  // If the setting cannot be read, checkMAdvance stays 0 and the run goes on with no
		  // look-ahead instead of failing.
		  try {
			  checkMAdvance = AppServer.getInstance().getIntSettingValue(pp.getPlant(),"CHECKMOUNTINGINADVANCE");
		  } catch (Exception e) {
		      ExceptionHandlerServer.handleWithLogOnly(e, "");
		  }

		  String selectStr = 
				"SELECT V.WORKORDER_ID, V.STATUS_ID, V.WORKORDERNUMBER, V.DELIVERFROM, V.CODESTATUS, " +
				" V.CUSTOMER_LINK_ID, V.DISTRIBUTIONPOINT_LINK_ID, V.BILLTOCUSTOMERRELATED, V.PROCESSINGSTOCKROOM_ID, "+
				" V.BUSINESSUNIT_ID " +
				" FROM V_WAITINGMOUNTINGORDER V, STOCKROOM S "+
				" WHERE V.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID "+
				" AND S.MANAGEDBYBU_ID IN (SELECT BU.BUSINESSUNIT_ID FROM BUSINESSUNIT BU WHERE BU.PLANT_ID = ?) " +
				"AND V.NEEDEDDATE <= (SELECT ? + ? FROM DUAL) " +
				" ORDER BY V.WORKORDERNUMBER ASC ";
		
	    stmt = con.prepareStatement(selectStr);
		stmt.setLong(1, pp.getPlant().getID());
		stmt.setDate(2, new Date(System.currentTimeMillis()));
		stmt.setInt(3, checkMAdvance);

		rs = stmt.executeQuery();
		
		final long statusWaiting = AppServer.getInstance().getStatusID("MO", "05",getSession().getLocale()); 
		final long statusNotAvailable = AppServer.getInstance().getStatusID("MO", "12",getSession().getLocale()); 
		final long statusNew = AppServer.getInstance().getStatusID("MO", "10",getSession().getLocale());
		
		ReserveProductSizeGradeOnStock reserveProduct = new ReserveProductSizeGradeOnStock(getSession());
		String msg = "";
		
		while (rs.next()){
			  long woId = rs.getLong(1);
			  WorkOrder wo = new WorkOrder(woId);
			  wo.setWorkOrderNumber(rs.getLong(3)); 
			  wo.setStatus(new Status(rs.getLong(2)));
			  wo.setDeliverFrom(rs.getLong(4));
			  wo.getStatus().setCode(rs.getString(5));
			  wo.setCustomer(new Customer(rs.getLong(6)));
			  wo.setDistributionPoint(new DistributionPoint(rs.getLong(7)));
			  wo.setBillToCustomerRelated("Y".equals(rs.getString(8))); 
			  
			  long mountingOrderStockroomId = rs.getLong(9);				
			  wo.setProcessingStockRoom(new StockRoom(mountingOrderStockroomId));
			  long idBusinessUnit = rs.getLong(10);						
			  // BUSINESSUNIT_ID may be null in the view; getLong then returns 0, so wasNull
			  // decides whether a business unit is set.
			  if(!rs.wasNull())
			  	wo.setBusinessUnit(new BusinessUnit(idBusinessUnit));

			  log.addMessageLine("");
			  log.addMessageLine(getServerResourceBundle().getString("msgAvailabilityMO") + " " + wo.getWorkOrderNumber() + " " + getServerResourceBundle().getString("msgCheceked"));
			  
			  pdDistributionPoint.loadInfo(trans, wo.getDistributionPoint());
			  
			  ArrayList wolList = pdWorkOrderLine.loadAll(trans, woId);
			  if(wolList != null){
				  /*---if all lines are available---*/
				  boolean available = true;
				  for (Iterator it = wolList.iterator();it.hasNext();){
					  WorkOrderLine wol = (WorkOrderLine)it.next();
					  // Lines whose product does not record passive stock, or is not delivered
					  // from the pick list (value other than 1), are skipped and never block
					  // availability.
					  if(!wol.getProduct().isRecordPassiveStock() || wol.getProduct().getDeliverFromOnPickListRSCMO() != 1)
					  	continue;
					  
				      final int qty = pdStockQuantity.getAvailableStockQuantityForMounting(
				      	trans, wol.getProduct().getID(), wol.getSizeDefinition().getID(),
						wol.getRequestedGrade().getPriority(), wo.isCustomerOwned(), 
					  	wo.getCustomer() != null ? wo.getCustomer().getID() : -1,
					  	wo.isBillToCustomerRelated(), mountingOrderStockroomId);

					  if (logger.isDebugEnabled()) {
					  	logger.debug("checkMountOrderAvailability: pdStockQuantity.getAvailableStockQuantityForMounting()=" + qty);
					  }
					  	
				      // One line short of stock is enough to leave the whole order unavailable, so
				      // no reservations are made for a partly coverable order.
				      if(qty < wol.getQuantityOrdered()) {
						  available = false;
						  break;
				      }
				  }
				  /*---Update status of WO---*/
				  msg = getServerResourceBundle().getString("msgStatusMO") + " " + wo.getWorkOrderNumber() +
					" " + getServerResourceBundle().getString("msgSet") + " ";
				  if(!available){
					  // Only an order still in status 05 is moved to 12; an order already in
					  // another status is logged as not available but left unchanged.
					  if(wo.getStatus().getID() == statusWaiting){
					  	updateMountingOrderStatus(trans, wo.getID(), statusNotAvailable);
					  }
					  
					  log.addMessageLine(msg + getServerResourceBundle().getString("msgNotAvailable"));
				  }else{
				  		// The status is written before the reservations are made, so an order
				  		// whose reservations fail still ends up in status 10.
				  		updateMountingOrderStatus(trans, wo.getID(),statusNew);
						wo.setStatus(new Status(statusNew));
						wo.getStatus().setCode("10");
						/*---Calculate the reservation on the stock per group of order line---*/
				  		for (Iterator it = wolList.iterator();it.hasNext();){
				  			WorkOrderLine wol = (WorkOrderLine)it.next();
				  			if(wol.getProduct().isRecordPassiveStock() && wol.getProduct().getDeliverFromOnPickListRSCMO() == 1){
				
								// A failed reservation is only logged, so the remaining lines are
								// still reserved and the order keeps its new status.
								try{
				  					reserveProduct.makeWorkOrderLineReservation(trans, wol, wo);
								}catch(Exception ex){
									log.addMessageLine("error " + ex.getMessage());
								}
				  			}
				  		}
				  		log.addMessageLine(msg + getServerResourceBundle().getString("msgNew") + getServerResourceBundle().getString("msgReservations"));
				  		/*---route and stop---*/
						load(trans, wo);
				  		// A route already set on the order is kept; the route and stop are looked
				  		// up only when none is present.
				  		if(wo.getRoute() == null){
							RouteStop rst = deliverySchemesProcedures.getRouteStopForCustomer(trans, wo.getNeededDate(), wo.getCustomer().getID(),wo.getDistributionPoint().getDeliveryPoint().getID());
							if(rst != null){
								wo.setRouteStop(rst);
								wo.setRoute(rst.getRoute());
								store(trans, wo);
								msg = getServerResourceBundle().getString("msgMountingOrderRoute") + " " + rst.getRoute().getRouteNumber() +
									", " + getServerResourceBundle().getString("Stop") + " " + rst.getStopNumber();
								log.addMessageLine(msg);
							}else{
								msg = getServerResourceBundle().getString("msgMountingOrderNoRoute");
								log.addMessageLine(msg);
							}
				  		}

				  }
			  }
		  }
	  } catch(Exception e){
	  	log.addMessageLine("error " + e.getMessage());
		ExceptionHandlerServer.handle(e);
	  }finally{
		// The log file is ended in every case, so a run that fails still writes what it got
		// through.
		try {
			log.end();
			DbUtils.close(rs, stmt);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
	  }
	}

	/**
	 * Unlink the cancelled work orders from the given stop.
	 * @param trans Transaction
	 * @param stopID long
	 * @throws ServerArchipelException
	 */
	public void unlinkCancelledWOFromStop(Transaction trans, long stopID) throws ServerArchipelException {
		Connection con          = trans.getConnection();
		PreparedStatement stmt  = null;
		ResultSet rs            = null;
		long woStatusID = AppServer.getInstance().getStatusID(
					"WO", 
					"40", 
					getSession().getLocale());
		try {
			String sqlStatement =
				" UPDATE WORKORDER " +
				"    SET STOP_ID = NULL, " +
				"        SYSTEMUSER_ID = ?, " +
				"        TIMESTAMP = ? " +
				"  WHERE STOP_ID = ? AND STATUS_ID = ? ";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, getSession().getSysUserProfile().getID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(idx++, stopID);
			stmt.setLong(idx++, woStatusID);
			rs = stmt.executeQuery();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(rs, stmt);
		}

	}

	/**
	 * Set new status of the Mounting Order given by ID
	 * @param trans Transaction
	 * @param workOrderID long
	 * @param StatusID long
	 * @exception ServerArchipelException 
	 */
	public void updateMountingOrderStatus(Transaction trans,long workOrderID, long StatusID) throws ServerArchipelException 
	{
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		try {
			
			String sqlStatement = 
			" UPDATE WORKORDER SET" +
			" STATUS_ID  = ?, " + 
			" TIMESTAMP = ?,"+
			" SYSTEMUSER_ID = ? " +
			" WHERE WORKORDER_ID = ?  ";
			
			stmt = con.prepareStatement(sqlStatement);
			
			stmt.setLong(1, StatusID);
			stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(3, getSession().getSysUserProfile().getID());
			stmt.setLong(4, workOrderID);

			stmt.execute();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			try {
				DbUtils.close(stmt);
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * Update WORKORDER Table: the current wearer employment is put into field MOVEDWEARERIMPLOYMENTLINK_ID,
	 * a new wearer employment is put into WEAREREMPLOYMENT_LINK_ID and the customer of its wearer into
	 * CUSTOMER_LINK_ID. Field ROUTE_ID is set to null.
	 * A link to EmblemTemplate in WORKORDERLINE is deleted
	 * @param trans Transaction
	 * @param workOrders ArrayList
	 * @param newWE WearerEmployment
	 * @throws ServerArchipelException
	 */
	public void updateWorkOrdersForMoveWearerEmployment(Transaction trans, ArrayList workOrders, WearerEmployment newWE) throws ServerArchipelException {
		
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		PreparedStatement stmtUpdateWorkOrderLine = null;
		
		WorkOrder wo = null;
		Iterator it = workOrders.iterator();

		try {
			
			String sqlStatementUpdateWorkOrderLine = 
				"update workorderline wol\n" +
				"   set wol.emblemtemplate_id = null\n" +
				" where wol.emblemtemplate_id is not null\n" +
				"   and wol.workorder_id = ?";
			stmtUpdateWorkOrderLine = con.prepareStatement(sqlStatementUpdateWorkOrderLine);

			while (it.hasNext()){
				wo = (WorkOrder)it.next();
				
				String sqlStatement = " update workorder wo\n" +
				   "   set wo.movedweareremploymentlink_id = wo.weareremployment_link_id,\n" +
				   "       wo.route_id                     = null";
				
				
				/*an ID of -1 keeps the current wearer employment and customer links*/
				if ( newWE.getID() != -1 ) { 
				   sqlStatement += ",\n       wo.weareremployment_link_id     = ?";
				   // The customer link is changed only for orders that already have a customer,
				   // and it is taken from the new wearer's customer.
				   if ( wo.getCustomer() != null )
					   sqlStatement += ",\n       wo.customer_link_id     = ?";
				}					
				
				sqlStatement += "\n where wo.workorder_id = ? ";

				stmt = con.prepareStatement(sqlStatement);
					
				int idx = 1;
				
				if (newWE.getID() != -1) {
					stmt.setLong(idx++, newWE.getID());
					if ( wo.getCustomer() != null )
						stmt.setLong(idx++, newWE.getWearer().getCustomer().getID());	
				}					
				
				stmt.setLong(idx++, wo.getID());					
				stmt.execute();

				// The statement text depends on each order, so it is prepared and closed per
				// order; the work order line statement is prepared once and reused.
				DbUtils.close(stmt);

				/*---clear reference to emblem template in the work order line---*/
				stmtUpdateWorkOrderLine.setLong(1, wo.getID());
				stmtUpdateWorkOrderLine.execute();
			}
				
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}finally{
			DbUtils.close(stmt);
			DbUtils.close(stmtUpdateWorkOrderLine);
		}
	}

	
	/**
	 * Return the status of the workOrder given by the workOrderNumber if exists on the system.
	 * Otherwise, for a given stockroom, a status with ID -1 holding the stockroom code, or null
	 * @param trans Transaction
	 * @param workOrderNumber long
	 * @param origin int
	 * @param stockRoomID long
	 * @return Status
	 * @throws ServerArchipelException
	 */
	public Status getWOStatusPerNoOrigin(Transaction trans, long workOrderNumber, int origin, long stockRoomID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try{
			String sqlStatement = " SELECT A.STATUS_ID, B.CODE, A.WORKORDERNUMBER , S.CODE " +
					  "\tFROM WORKORDER A, STATUS B, STOCKROOM S "+
					  " WHERE A.STATUS_ID = B.STATUS_ID "+
					  " AND A.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID "+
					  "\tAND A.BUSINESSUNIT_ID = S.MANAGEDBYBU_ID "+
					  " AND A.REFERENCENUMBER = ? "+
					  " AND A.ORIGIN = ? " +
					  " AND A.PROCESSINGSTOCKROOM_ID = ? ";
					  
					  
			stmt = con.prepareStatement(sqlStatement);				
			stmt.setString(1, String.valueOf(workOrderNumber));
			stmt.setInt(2, origin);
			stmt.setLong(3, stockRoomID);
			rs = stmt.executeQuery();
			Status status = null;
			if(rs.next()){
				
				status = new Status(rs.getLong(1));
				
				status.setCode(rs.getString(2));
				
				// keep the work order number and the stockroom code of the workOrder found 
				status.setLegacyStatusCode(String.valueOf(rs.getLong(3)));
				status.setFactoryDescription(rs.getString(4));
			}else{
				//work order not found: look up the code of the stockroom
				if(stockRoomID != 0){
					rs.close();
					stmt.close();
					sqlStatement = " SELECT S.CODE FROM STOCKROOM S WHERE S.STOCKROOM_ID  = ? ";
					
					stmt = con.prepareStatement(sqlStatement);				
					stmt.setLong(1, stockRoomID);
					rs = stmt.executeQuery();

					if(rs.next()){
						// ID -1 marks that no work order was found while the stockroom exists.
						status = new Status(-1);
						status.setFactoryDescription(rs.getString(1));
					}
				}
			}
			return status;
		}catch(Exception e){
				ExceptionHandlerServer.handle(e);
			return null;
		}finally{
			DbUtils.close(rs, stmt);
		}
	}

	
	/**
	 * Return the IDs of all work orders having the route Id corresponding to these route control Ids
	 * and having the order type = 10 (MOUNT), = 11 (DISMOUNT) or = 6 (Sales)
	 * @param trans Transaction
	 * @param routeControlIds ArrayList
	 * @param woOrigin int
 	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllOrdersToPrintForRouteStatusControls(Transaction trans, ArrayList routeControlIds, int woOrigin) throws ServerArchipelException {
		if(routeControlIds == null || routeControlIds.size() == 0){
			return null;
		}
		Connection con             = trans.getConnection();
		PreparedStatement stmt     = null;
		ResultSet rs               = null;
		ArrayList data = new ArrayList();	
		
		try {
			// Example: IDs 5 and 8 give "5, 8 " for the IN list; the values are Long, so only
			// numbers reach the SQL text.
			StringBuffer sqlIn = new StringBuffer();
			for (int i = 0; i < routeControlIds.size(); i++){
				sqlIn.append(((Long)routeControlIds.get(i)).longValue() + (i < routeControlIds.size() - 1 ? ", " : " "));
			}
			
			String sqlStatement =
							 "select distinct wo.workorder_id \n" +
							 "from workorder wo, routecontrol rc, route r , distributionpoint dp, stop s\n" +
							 "where wo.routecontrol_id = rc.routecontrol_id \n" +
							 "      and rc.route_id = r.route_id \n" +
							 "      and rc.routecontrol_id in (" + sqlIn + ") \n" +
							 "      and wo.distributionpoint_link_id = dp.distributionpoint_id\n" +
							 "      and ( (nvl(s.deliverypoint_id, 0) = 0) or  dp.deliverypoint_id = s.deliverypoint_id)\n" +
							 "      and s.routecontrol_id = rc.routecontrol_id \n" ;
			// Any origin other than 10, 11 or 6 adds no filter, so orders of all origins on the
			// route controls are returned.
			switch ( woOrigin ) {
			   case 10 :
				   sqlStatement += " and wo.origin = " + 10 + " and r.printmountingorder = 'Y' ";
				   break;
			   case 11 :
				   sqlStatement += " and wo.origin = " + 11 + " and r.printdismountingorder = 'Y' ";
				   break;
				case 6 :
					sqlStatement += " and wo.origin = " + 6 
							+ " and r.printsalesnotes = 'Y' and wo.driversales = 'N' and wo.mountingordersales = 'N' ";
				   break;
			}		
			
			stmt = con.prepareStatement(sqlStatement);
			
			rs = stmt.executeQuery();
			
			while(rs.next()){
				data.add(Long.valueOf(rs.getLong(1)));
			}
		
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return data;
		
	}

	
	/**
	 * Return all work orders having the customer Id and the route Id corresponding to route status control
	 * and having the order type = 10 (MOUNT) or 11 (DISMOUNT) or = 6 (Sales) and status 10(NEW) and status control not defined and
	 * AddedToItemPickingPool = 0
	 * @param trans Transaction
	 * @param customerId long
	 * @param deliveryPointId long
	 * @param routeId long
	 * @param neededDate Date
	 * @return ArrayList
	 * @throws ServerArchipelException
	 */
	public ArrayList getAllOrdersToLinkToRouteStatusControl(Transaction trans, long customerId, long deliveryPointId, long routeId, Date neededDate) throws ServerArchipelException {
		
		Connection con             = trans.getConnection();
		PreparedStatement stmt     = null;
		ResultSet rs               = null;
		ArrayList data = new ArrayList();	
		
		try {
			
 			String sqlStatement = 
 				"select wo.workorder_id \n" +
				"from workorder wo, status st, distributionpoint dp, department d \n" +
				"where wo.Origin in (10, 11) \n" +
				"      and nvl(wo.routecontrol_id, 0) = 0\n" +
				"      and wo.status_id = st.status_id and st.statustype = 'MO' and st.code = '10' \n" +
				"      and wo.distributionpoint_link_id = dp.distributionpoint_id \n" +
				"      and dp.department_id = d.department_id \n" +
				"      and d.customer_id = ? \n" +
				(deliveryPointId > 0 ? "      and dp.deliverypoint_id = ? \n" : "") +
				"      and wo.route_id = ? \n" +
				"      and wo.NEEDEDDATE = ? \n" +
				"      and wo.addedtoitempickingpool = ? \n" +
				"union all \n" +
				"select wo.workorder_id \n" +
				"from workorder wo, status st, distributionpoint dp, department d \n" +
				"where wo.Origin = " + 6 + " \n" +
				"      and nvl(wo.routecontrol_id, 0) = 0 \n" +
				"      and wo.status_id = st.status_id and st.statustype = '" +
				"WO" + "' and st.code = '" +
				"10" + "' \n" +
				"      and wo.distributionpoint_link_id = dp.distributionpoint_id \n" +
				"      and dp.department_id = d.department_id \n" +
				"      and d.customer_id = ? \n" +
				(deliveryPointId > 0 ? "      and dp.deliverypoint_id = ? \n" : "") +
				"      and wo.route_id = ? \n" +
				"      and wo.neededdate = ? \n" +
				"      and wo.driversales = 'N' \n" +
				"      and wo.mountingordersales = 'N' " +
				"      and wo.addedtoitempickingpool = ? \n";

 			stmt = con.prepareStatement(sqlStatement);
			
			// The parameters are bound twice in the same order because the union repeats the
			// filters; the counts must match the built statement.
			int idx = 1;
			stmt.setLong(idx++, customerId);
			if (deliveryPointId > 0)
			    stmt.setLong(idx++, deliveryPointId);
			stmt.setLong(idx++, routeId);
			stmt.setDate(idx++, neededDate);
			// Only orders not yet added to the item picking pool (value 0) are returned.
			stmt.setInt(idx++, 0);
 			stmt.setLong(idx++, customerId);
			if (deliveryPointId > 0)
			    stmt.setLong(idx++, deliveryPointId);
			stmt.setLong(idx++, routeId);
			stmt.setDate(idx++, neededDate);
			stmt.setInt(idx++, 0);
			
			rs = stmt.executeQuery();
 			WorkOrder wo = null;
			
			while(rs.next()){
				wo = new WorkOrder(rs.getLong(1));
				// Each order is loaded fully, one query per row.
				loadInfo(trans,wo);
				data.add(wo);
			}
		
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return data;
		
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public ArrayList getCollectionFromVCreatePickListRscWoas(Transaction trans, long routeControlId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		QuantityDTO quantityDTO = new QuantityDTO(-1L);
		try {
			String sqlString =
				" SELECT PRODUCT_ID, SIZEDEFINITION_ID, FINISHINGMETHOD_ID, " +
				" CODEUNIQUELY, WORKORDERLINE_ID, SUM( QUANTITY ), " + 
				"  PRODUCT_CODE, SIZE_DEFINITION_CODE, WORKORDER_ID, WORKORDERNUMBER, ORIGIN  " +
				" FROM V_CREATEPICKLIST_RSC_WOAS  " +
				" WHERE ROUTECONTROL_ID = ? " +
				" GROUP BY PRODUCT_ID, PRODUCT_CODE, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, CODEUNIQUELY, FINISHINGMETHOD_ID, WORKORDERLINE_ID, WORKORDER_ID, WORKORDERNUMBER, ORIGIN  " +
				" ORDER BY PRODUCT_ID, PRODUCT_CODE, SIZEDEFINITION_ID, SIZE_DEFINITION_CODE, CODEUNIQUELY, FINISHINGMETHOD_ID, WORKORDER_ID, WORKORDERLINE_ID ";

			stmt = con.prepareStatement( sqlString );
			stmt.setLong(1, routeControlId);
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint for the list. It is not a row count, and it
			// may be zero.
			al = new ArrayList(rs.getFetchSize());
			
			VCreatePickListRscWoas vcplRscWoas = new VCreatePickListRscWoas();
			// The -1 start values mean the first row never matches the "previous" keys, so it
			// always opens a new entry. The same holds if a real ID were 0, because getLong
			// returns 0 for SQL NULL.
			long crtProductID = -1L;
			long crtSizeDefinitionID = -1L;
			long crtFinishingMethodID = -1L;
			boolean crtUniquelyCoded = false;
			
			long prevProductID = -1L;
			long prevSizeDefinitionID = -1L;
			long prevFinishingMethodID = -1L;
			boolean prevUniquelyCoded = false;
			
            while ( rs.next() ) {
                crtProductID = rs.getLong( 1 );
               	crtSizeDefinitionID = rs.getLong( 2 );
               	crtFinishingMethodID = rs.getLong( 3 );
		        crtUniquelyCoded = ( "Y".equals( rs.getString(4) ) );
		        
                // Rows arrive sorted by product, size and finishing method first, so rows sharing
                // the same product, size, finishing method and unique-coding flag sit next to each
                // other. Comparing only with the previous row is enough to merge them; changing
                // the ORDER BY so these keys are no longer leading would split one group into
                // several entries.
                if ( (crtProductID == prevProductID) && (crtSizeDefinitionID == prevSizeDefinitionID)
                     && (crtFinishingMethodID == prevFinishingMethodID) && (crtUniquelyCoded == prevUniquelyCoded) ) {
                	
                	quantityDTO = new QuantityDTO( rs.getLong( 5 ) );
                	quantityDTO.setQuantity(rs.getInt( 6 ));
                	quantityDTO.setOrigin(rs.getInt( 11 ));
    		    	vcplRscWoas.getWorkOrderLineIDs().add( quantityDTO );
    		    	// The running total adds each merged row's quantity, so the entry's quantity
    		    	// is the sum over all its work order lines. For example, lines with 3 and 5
    		    	// give 8, while the entry keeps its first row's work order and codes.
    		    	vcplRscWoas.setQuantity( vcplRscWoas.getQuantity() + rs.getInt( 6 ) );
                } else {
                	vcplRscWoas = new VCreatePickListRscWoas();
                	
                	vcplRscWoas.setProduct( new Product( rs.getLong( 1 ) ) );
                	vcplRscWoas.setSizeDefinition( new SizeDefinition( rs.getLong( 2 ) ) );
                	vcplRscWoas.setFinishingMethod( new FinishingMethod( rs.getLong( 3 ) ) );
                    vcplRscWoas.setCodeUniquely( "Y".equals( rs.getString(4) ) );

					if ( vcplRscWoas.getWorkOrderLineIDs() == null ) {
						vcplRscWoas.setWorkOrderLineIDs( new ArrayList<QuantityDTO>() );
					}

                    quantityDTO = new QuantityDTO( rs.getLong( 5 ) );
                    quantityDTO.setQuantity(rs.getInt( 6 ));
                    quantityDTO.setOrigin(rs.getInt( 11 ));
					vcplRscWoas.getWorkOrderLineIDs().add( quantityDTO );
					vcplRscWoas.setQuantity( rs.getInt( 6 ) );
					vcplRscWoas.getProduct().setCode( rs.getString( 7 ) );
					vcplRscWoas.getSizeDefinition().setCode( rs.getString( 8 ) );
                    vcplRscWoas.setWorkOrder( new WorkOrder( rs.getLong( 9 )) );
                    vcplRscWoas.getWorkOrder().setWorkOrderNumber( rs.getLong(10) );
                    vcplRscWoas.getWorkOrder().setOrigin( rs.getInt(11) );

	               	// The previous keys are updated only when a new group starts. Inside a group
	               	// they already equal the current keys, so there is nothing to update there.
	               	prevProductID = crtProductID;
    	           	prevSizeDefinitionID = crtSizeDefinitionID;
        	       	prevFinishingMethodID = crtFinishingMethodID;
            	   	prevUniquelyCoded = crtUniquelyCoded;
					
					al.add( vcplRscWoas );
				}
			}
			
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle(e);
			// After the handler returns, the caller gets whatever was built so far. This is null
			// if the failure happened before the query ran.
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public ArrayList getCollectionFromVCreatePickListRscWops(
			Transaction trans, long routeControlId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;
		// The -1 start values make the first fetched row always create a new entry.
		long crtSrpgID = -1L;
		long crtStockType = -1L;
		long prevSrpgID = -1L;
		long prevStockType = -1L;
		QuantityDTO quantityDTO = new QuantityDTO(-1L);
		try {
			String sqlString =
				" SELECT STOCKRESERVATIONPERGRADE_ID, STOCKTYPE, WORKORDERLINE_ID, " +
				"  SUM( QUANTITY ), PRODUCT_ID, SIZEDEFINITION_ID, " + 
				" PRODUCT_CODE, SIZE_DEFINITION_CODE, QUALITYGRADE_ID, " +
				" QUALITY_GRADE_CODE, WORKORDER_ID, WORKORDERNUMBER, " + 
				" ORIGIN, MAX(DELFROMACTIVE), " +
				" STOCKROOM_ID, TRUCKSTOCKROOM_ID " +
				" FROM V_CREATEPICKLIST_RSC_WOPS  " +
				" WHERE ROUTECONTROL_ID = ? " +
				" GROUP BY PRODUCT_ID, SIZEDEFINITION_ID, STOCKRESERVATIONPERGRADE_ID, PRODUCT_CODE, SIZE_DEFINITION_CODE, STOCKTYPE, " +
				" WORKORDER_ID, WORKORDERNUMBER, ORIGIN, WORKORDERLINE_ID, QUALITYGRADE_ID, " +
				" QUALITY_GRADE_CODE, STOCKROOM_ID, TRUCKSTOCKROOM_ID " +
				" ORDER BY PRODUCT_ID, SIZEDEFINITION_ID, STOCKRESERVATIONPERGRADE_ID, PRODUCT_CODE, SIZE_DEFINITION_CODE, STOCKTYPE, " +
 				" WORKORDERLINE_ID, QUALITYGRADE_ID, QUALITY_GRADE_CODE ";

			stmt = con.prepareStatement( sqlString );
			stmt.setLong(1, routeControlId);
			rs = stmt.executeQuery();
			al = new ArrayList(rs.getFetchSize());
			
			// This stays null until the first row. The merge branch is safe because the -1 start
			// values force the first row into the else branch.
			VCreatePickListRscWops vcplRscWops = null;
			
            while ( rs.next() ) {
                crtSrpgID = rs.getLong( 1 );
               	crtStockType = rs.getLong( 2 );
               	
                // Rows are merged only while both the reservation-per-grade ID and the stock type
                // match the previous row. The ORDER BY puts STOCKRESERVATIONPERGRADE_ID right
                // after product and size, but STOCKTYPE only comes later, after the codes. So for
                // one reservation ID, any change in stock type starts a new entry.
                if ( (crtSrpgID == prevSrpgID) && (crtStockType == prevStockType) ) {
                	// acelasi srpg, poate fi cu WOop diferit
                	
                	quantityDTO = new QuantityDTO( rs.getLong( 3 ) );
                	quantityDTO.setQuantity(rs.getInt( 4 ));
                	quantityDTO.setOrigin(rs.getInt( 13 ));
                	vcplRscWops.getWorkOrderLineIDs().add( quantityDTO );
                	vcplRscWops.setQuantity( vcplRscWops.getQuantity() + rs.getInt( 4 ) );
                	// MAX(DELFROMACTIVE) is taken per grouped row, and those values are then added
                	// up across the merged rows. The result is a sum of the per-row maxima, not
                	// one overall maximum.
                	vcplRscWops.setDelFromActive(vcplRscWops.getDelFromActive() + rs.getInt( 14 ));
                } else {
                	vcplRscWops = new VCreatePickListRscWops();
                	
                	vcplRscWops.setStockReservationPerGrade( new StockReservationPerGrade( rs.getLong( 1 ) ) );
                	vcplRscWops.setStockType( rs.getInt( 2 ) );

					if ( vcplRscWops.getWorkOrderLineIDs() == null ) {
						vcplRscWops.setWorkOrderLineIDs( new ArrayList<QuantityDTO>() );
					}

                    quantityDTO = new QuantityDTO( rs.getLong( 3 ) );
                    quantityDTO.setQuantity(rs.getInt( 4 ));
                    quantityDTO.setOrigin(rs.getInt( 13 ));
                	vcplRscWops.getWorkOrderLineIDs().add( quantityDTO );
					vcplRscWops.setQuantity( rs.getInt( 4 ) );
                    vcplRscWops.setProduct( new Product( rs.getLong( 5 )) );
                    vcplRscWops.setSizeDefinition( new SizeDefinition( rs.getLong( 6 )) );
                    vcplRscWops.getProduct().setCode( rs.getString( 7 ) );
					vcplRscWops.getSizeDefinition().setCode( rs.getString( 8 ) );
                    vcplRscWops.setQualityGrade( new QualityGrade( rs.getLong( 9 )) ); 
                    vcplRscWops.getQualityGrade().setCode( rs.getString(10) );
                    vcplRscWops.setWorkOrder( new WorkOrder( rs.getLong( 11 )) );
                    vcplRscWops.getWorkOrder().setWorkOrderNumber( rs.getLong(12) );
                    vcplRscWops.getWorkOrder().setOrigin( rs.getInt(13) );
                    vcplRscWops.setDelFromActive( rs.getInt(14) );
                    vcplRscWops.setStockroom_id( rs.getLong(15) );
                    vcplRscWops.setTruckstockroom_id( rs.getLong(16) );

	               	prevSrpgID = crtSrpgID;
    	           	prevStockType = crtStockType;
				
					al.add( vcplRscWops );
				}
			}
			
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle(e);
			return al;
		} finally {
			DbUtils.close(rs, stmt);
		}
		return al;
	}

	
	@Override
	public int updateWorkOrderForTruckLoadList(Transaction trans, ArrayList workOrderLineForUpdateIDs) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
		int noOfRecs = 0;
		try {
			String sqlStatement = "UPDATE WORKORDER   " +
						" SET WORKORDER.PICKLISTPRINTED = 'Y', " +
						"        WORKORDER.SYSTEMUSER_ID   = ?, " +
						"        WORKORDER.TIMESTAMP       = ?  " +
						" WHERE WORKORDER.WORKORDER_ID IN       " +
						"        ( SELECT DISTINCT WO.WORKORDER_ID " + 
						" FROM WORKORDERLINE WOL, WORKORDER WO " +
						" WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID " +
						" AND " + 
						ABSUtil.prepareConditionsForOptimizedSqlIn("WOL.WORKORDERLINE_ID", workOrderLineForUpdateIDs) + " ) ";
			
            stmt = con.prepareStatement( sqlStatement );
            int idx = 1;
            // The parameter order must match the two placeholders in the SET clause: the system
            // user first, then the timestamp.
            stmt.setLong( idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp( idx++, new Timestamp( System.currentTimeMillis() ));
            // The count is the number of WORKORDER rows marked as printed, not the number of lines
            // passed in.
            noOfRecs = stmt.executeUpdate();
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle(e);
			return noOfRecs;
		} finally {
			DbUtils.close(stmt);
		}
		return noOfRecs;
	}

	@Override
	public boolean hasTruckLoadForRoute(Transaction trans, long routeControlId) {
		int recs = 0;
		// This adds the row counts from the four pick list views for the route. The route ID is a
		// long, so putting it into the text cannot bring in anything other than digits and a sign.
		String sql = (new StringBuilder())
			.append("select  ( select count (*) FROM V_CREATEPICKLIST_RSC_WOAS WHERE ROUTECONTROL_ID = ").append( routeControlId ).append(") + ")
			.append(" ( select count (*) FROM V_CREATEPICKLIST_RSC_WOPS WHERE ROUTECONTROL_ID = ").append( routeControlId ).append(") + ")
			.append(" ( select count (*) FROM V_CREATEPICKLIST_RSC_PNAS WHERE ROUTECONTROL_ID = ").append( routeControlId ).append(") + ")
			.append(" ( select count (*) FROM V_CREATEPICKLIST_RSC_PNPS WHERE ROUTECONTROL_ID = ").append(routeControlId).append(")")
			.append(" from dual")			
			.toString();
		try {
			// The sum comes back as a BigDecimal and is narrowed to an int. If the query fails,
			// the result is treated as zero rows, so the method answers false rather than
			// throwing.
			recs = ((BigDecimal)selectOneColumnGeneric(trans, sql)).intValue();
		} catch (ServerArchipelException e) {
			recs = 0;
		}
		return recs > 0;
	}

	@Override
	public ArrayList<PickList> getPickListsForWorkOrder(Transaction trans, long workOrderID, ArrayList<Long> pickListStatuses ) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<PickList> res = new ArrayList<PickList>();
		String plStatuses = null;
		
		try {
			if ( pickListStatuses != null && pickListStatuses.size() > 0 ) {
				// The status list's toString gives "[1, 2]". Replacing the brackets turns it into
				// the SQL list "(1, 2)". A null or empty list leaves out the status filter
				// completely, so every status is returned.
				plStatuses = pickListStatuses.toString().replace("[", "(").replaceFirst("]", ")");
			}
			
			String sqlStatement = new StringBuilder()
			.append("SELECT pl.picklist_id, pl.picklistnumber, pl.status_id \n")
			.append("  FROM picklist           pl, \n")
			.append("       picklistline       pll, \n")
			.append("       picklistlineorigin plo, \n")
			.append("       workorderline      wol, \n")
			.append("\t\t\t\tworkorder \t\t\t\t wo \t\n")
			.append(" WHERE pl.picklist_id = pll.picklist_id \n")
			.append("   AND pll.picklistline_id = plo.picklistline_id \n")
			.append("   AND UPPER(plo.baselinetable) = '").append( "WORKORDERLINE" ).append("' \n")
			.append("   AND plo.baselinetable_link_id = wol.workorderline_id \n")
			.append("   AND wol.workorder_id = wo.workorder_id \n")
			.append("   AND plo.baselinetype = wo.origin \n")
			.append("   AND wo.workorder_id = ? \n")
			.append(plStatuses != null ? " AND pl.status_id in " + plStatuses : "")
			
			.append("union \n")
			.append("SELECT pl.picklist_id, pl.picklistnumber, pl.status_id \n")
			.append("  FROM picklist             pl, \n")
			.append("       picklistlineas       pll, \n")
			.append("       picklistlineoriginas plo, \n")
			.append("       workorderline        wol, \n")
			.append("       workorder            wo   \n")
			.append(" WHERE pl.picklist_id = pll.picklist_id \n")
			.append("   AND pll.picklistlineas_id = plo.picklistlineas_id \n")
			.append("   AND UPPER(plo.baselinetable) = '").append( "WORKORDERLINE" ).append("' \n")
			.append("   AND plo.baselinetable_link_id = wol.workorderline_id \n")
			.append("   AND wol.workorder_id = wo.workorder_id \n")
			.append("   AND plo.baselinetype = wo.origin \n")
			.append("   AND wo.workorder_id = ? \n")
			.append(plStatuses != null ? " AND pl.status_id in " + plStatuses : "").toString();


            stmt = con.prepareStatement( sqlStatement );
            int idx = 1;
            stmt.setLong( idx++, workOrderID );
            stmt.setLong( idx++, workOrderID );
            rs = stmt.executeQuery();
            
            while ( rs.next() ) {
            	long id = rs.getLong( 1 );
            	PickList pl = new PickList( id );

            	pl.setPicklistNumber( rs.getLong( 2 ) );
            	
            	long statusID = rs.getLong( 3 );
            	// A NULL status leaves the pick list's status unset instead of creating a Status
            	// with ID 0.
            	if ( !rs.wasNull() ) {
            		pl.setStatus( new Status( statusID ) );
            	}
            	
            	res.add( pl );
            }

		} catch ( Exception ex ) {
			ExceptionHandlerServer.handle(ex);
			return res;
		} finally {
			DbUtils.close(rs, stmt);
		}

		return res;
	}

	@Override
	public boolean hasLocationsForCreatingPickList(Transaction trans, long workOrderID) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean ret = false;
		
		try {
			String sqlStatement = new StringBuilder()
			.append(" SELECT COUNT(*) ")
			.append(" FROM WORKORDER                WO, ")
			.append("      WORKORDERLINE            WOL, ")
			.append("      WORKORDERLINERESERVATION WOLR, ")
			.append("      STOCKRESERVATIONPERGRADE SRG")
			.append(" WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID ")
			.append("  AND WOLR.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID ")
			.append("  AND SRG.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID ")
			.append("  AND WO.WORKORDER_ID = ? ")
			.append(" AND NOT EXISTS (SELECT 1 ")
			.append("         FROM STOCKROOMLOCATION SL, LOCATIONTYPE L, STOCKQUANTITY SQ ")
			.append("        WHERE L.LOCATIONTYPE_ID = SL.LOCATIONTYPE_ID ")
			.append("          AND L.PICKINGLOCATION = 'Y' ")
			.append("          AND SQ.STOCKROOMLOCATION_ID = SL.STOCKROOMLOCATION_ID ")
			.append("          AND SQ.STOCKRESERVATIONPERGRADE_ID = ")
			.append("              SRG.STOCKRESERVATIONPERGRADE_ID) ")
			
			.toString();
			
	        stmt = con.prepareStatement( sqlStatement );
	        int idx = 1;
	        stmt.setLong( idx++, workOrderID );
	        rs = stmt.executeQuery();
	
	        // True means none of the work order's reserved stock lacks a picking location that
	        // holds it; this includes the case where the work order has no reservations at all.
	        if ( rs.next() ) {
	        	if ( rs.getLong( 1 ) == 0 ) {
	        		ret = true;
	        	} else {
	        		ret = false;
	        	}
	        }
		} catch ( Exception ex ) {
			ExceptionHandlerServer.handle(ex);
			return ret;
		} finally {
			DbUtils.close(rs, stmt);
		}
		
		return ret;
	}

	
	
	@Override
	public WorkOrder getWorkOrderForApparelCenter(Transaction trans, WorkOrder wo, int step) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			String sqlStatement = new StringBuilder()
				.append(" SELECT WO.WORKORDERNUMBER, WO.WEAREREMPLOYMENT_LINK_ID, RC.CODE ")
				.append(" FROM WORKORDER WO, REASONCODE RC, BUSINESSUNIT BU ") 
				.append(" WHERE WO.REASONCODE_ID = RC.REASONCODE_ID ")
				.append("AND WO.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID ") 
				.append("  AND WO.WORKORDER_ID = ? ")
				.append("   AND EXISTS (SELECT 1 ")
				.append("   FROM WORKORDERLINE WOL ")
				.append("  WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID ")
				.append("    AND (COALESCE( (SELECT PPS.FULFILLMENTGROUP ")
				.append("                    FROM PLANTPRODUCTSETTINGS PPS ")
				.append("                   WHERE PPS.PLANT_ID = BU.PLANT_ID ")
				.append("                     AND PPS.PRODUCT_ID = WOL.PRODUCT_LINK_ID), ")
				.append("                  (SELECT P.FULFILLMENTGROUP ")
				.append("                     FROM PRODUCT P ")
				.append("                    WHERE P.PRODUCT_ID = WOL.PRODUCT_LINK_ID)) IN (1, 3) ) ")
				.append(")")
				.toString();
			
			// Step 2 additionally requires at least one line emblem with ATTACHMENTBY = 2. Step 1
			// instead limits the reason code to '11' or '28'. Any other step applies only the base
			// conditions.
			if ( step == 2 ) {
				sqlStatement += new StringBuilder()
					.append("  AND EXISTS (SELECT 1 ")
					.append("  FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE ")
					.append(" WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID ")
					.append("   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID ")
					.append("   AND WOLE.ATTACHMENTBY = 2)").toString();
			}
			
			if ( step == 1 ) {
				sqlStatement += " AND RC.CODE IN ('11', '28')";
			}
			
	        stmt = con.prepareStatement( sqlStatement );
	        int idx = 1;
	        stmt.setLong( idx++, wo.getID() );
	        rs = stmt.executeQuery();
	        if ( rs.next() ) {
	        	// Only the reason code is copied onto the given work order. This assumes
	        	// getReasonCode() is not null, and any failure, including a null there, ends in
	        	// the handler and a null return.
	        	wo.getReasonCode().setCode( rs.getString( 3 ) );
	        } else {
	        	// Null means the work order does not meet the conditions for this step.
	        	return null;
	        }
	        
	        return wo;
	        
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( rs, stmt );
		}
		return null;
	}

	
	@Override
	public int getQtyFirstServed(Transaction trans, long workOrderID, long buID, long woNumber, Date dateNeeded, long productID, long sizeDefinitionID, long finMetID) 
	throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		int sum = 0;
		
		try {
			
			String sqlStatement = new StringBuilder()
			.append("SELECT SUM(B.QUANTITYORDERED - B.QUANTITYFILLED - B.QUANTITYCANCELLED) ")
			.append("FROM WORKORDER A,WORKORDERLINE B ")
			.append("WHERE A.WORKORDER_ID <> ? ")
			.append("AND A.BUSINESSUNIT_ID = ? ")
			.append("AND A.DELIVERFROM = ? ")
			.append("AND A.AVAILABILITY = ? ")
			.append("AND (A.NEEDEDDATE < ? ")
			.append(	"OR (A.NEEDEDDATE = ? ")
			.append( 			"AND A.WORKORDERNUMBER < ?)) ")
			.append("AND B.WORKORDER_ID = A.WORKORDER_ID ")
			.append("AND B.PRODUCT_LINK_ID = ? ")
			.append("AND B.SIZEDEFINITION_LINK_ID = ? ")
			.append("AND B.FINISHINGMETHOD_ID =? ").toString();
			
	        stmt = con.prepareStatement( sqlStatement );
	        stmt.setLong( 1, workOrderID );
	        stmt.setLong( 2, buID );
	        // The constants 2 and 1 are bound for DELIVERFROM and AVAILABILITY. They set which
	        // other work orders count as competing.
	        stmt.setLong( 3, 2L );
	        stmt.setInt( 4, 1 );
	        stmt.setDate( 5, dateNeeded );
	        stmt.setDate( 6, dateNeeded );
	        stmt.setLong( 7, woNumber );

	        stmt.setLong( 8, productID );
	        stmt.setLong( 9, sizeDefinitionID );
	        stmt.setLong( 10, finMetID );
	        rs = stmt.executeQuery();
        
        	// SUM always returns one row. When no order matches, its value is NULL, and getInt
        	// turns that into 0.
        	rs.next();
        	sum = rs.getInt( 1 );
		} catch ( Exception e ) {
			ExceptionHandlerServer.handle( e );
		} finally {
			DbUtils.close( rs, stmt );
		}
		return sum;
	}

  public ArrayList getWorkOrdersForAvailability(Transaction trans)
      throws ServerArchipelException
  {
    Connection con    = trans.getConnection();
    ResultSet rs      = null;
    PreparedStatement stmt = null;
    ArrayList al  = new ArrayList();
    try
    {
      // Status IDs are looked up per locale and concatenated into the SQL as numbers; cancelled,
      // completed and waiting-for-approval orders are excluded.
      long    statusIDCancel             = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale()),
              statusIDCompleted          = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale()),
              statusIDWaitingForApproval = AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale());

      String  sqlStatement =
             "SELECT  "
           + "A.WORKORDER_ID, "
           + "A.WORKORDERNUMBER, "
           + "A.STATUS_ID, "
           + "A.BUSINESSUNIT_ID, "
           + "A.NEEDEDDATE, "
           + "A.CUSTOMEROWNED, "
           + "A.BILLTOCUSTOMERRELATED, "
           + "A.DELIVERFROM, "
           + "A.ALLOWPHASEDELIVERY, "
           + "A.CUSTOMER_LINK_ID, "
           + "A.AVAILABILITY, "
           + "A.PROCESSINGSTOCKROOM_ID, "
           + "A.ORIGIN "
           + "FROM WORKORDER A "
           + "WHERE A.BUSINESSUNIT_ID = ? "
           + "AND A.AVAILABILITY = 0 "
           + "AND A.DELIVERFROM = 2 "
           + "AND A.STATUS_ID NOT IN (" + statusIDCancel + ", " + statusIDCompleted + ", " + statusIDWaitingForApproval + ") "
           + "AND EXISTS "
           +   "\t(SELECT C.WORKORDER_ID FROM WORKORDERLINE C, PRODUCT P WHERE C.WORKORDER_ID = A.WORKORDER_ID AND C.PRODUCT_LINK_ID = P.PRODUCT_ID AND P.RECORDPASSIVESTOCK = 'Y') "
           + "AND A.ORIGIN <> " + 11 + " "
           + "ORDER BY A.ALLOWPHASEDELIVERY, A.NEEDEDDATE, A.WORKORDERNUMBER "
      ;

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, getSession().getCurrentBusinessUnit().getID());
      rs = stmt.executeQuery();
      while (rs.next())
      {
        // The read order must match the SELECT column order, since i advances once per column.
        int i   = 1;
        WorkOrder wo = new WorkOrder(rs.getLong(i++));
        wo.setWorkOrderNumber(rs.getLong(i++));
        wo.setStatus(new Status(rs.getLong(i++)));
        wo.setBusinessUnit(new BusinessUnit(rs.getLong(i++)));
        wo.setNeededDate(rs.getDate(i++));
        wo.setCustomerOwned("Y".equals(rs.getString(i++)));
        wo.setBillToCustomerRelated("Y".equals(rs.getString(i++)));
        wo.setDeliverFrom(rs.getInt(i++));
        wo.setAllowPhasedDelivery("Y".equals(rs.getString(i++)));
        // wasNull is checked right after each getLong, because getLong returns 0 for SQL NULL.
        // Customer and processing stock room stay unset when NULL.
        long custId = rs.getLong(i++);
        if (!rs.wasNull()) wo.setCustomer(new Customer(custId));
        wo.setAvailability(rs.getInt(i++));
        long procStockroomId = rs.getLong(i++);
        if (!rs.wasNull()) wo.setProcessingStockRoom(new StockRoom(procStockroomId));
        wo.setOrigin(rs.getInt(i++));
        al.add(wo);
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      // Handled errors return the orders read so far instead of failing.
      return al;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Sets the work order's expected complete date to the latest line date. Returns true only when
   * updateOnlyIfChanged is set and the row changed.
   */
  public boolean updateWOExpectedCompleteDate(Transaction trans, long woID, boolean updateOnlyIfChanged) throws ServerArchipelException
  {
    Connection con    = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs           = null;
    try{
      // Lines set to the ABS maximum date are left out of the MAX, so that value never becomes the
      // order's completion date.
      String sqlStatement =
         " select max(wol.expecteddate) from workorderline  wol where wol.expecteddate <> ? and wol.workorder_id = ? ";
       stmt = con.prepareStatement(sqlStatement);
       stmt.setDate(1, ABSUtil.getABSMaxDate() );
       stmt.setLong(2, woID);
       rs = stmt.executeQuery();
       Date date = null ;
       if(rs.next())
         date = rs.getDate(1);
        else
          return false;
       // MAX over no remaining lines yields one row holding NULL, so a work order whose lines all
       // carry the max date, or that has no lines, is left unchanged.
       if(date == null)
         //it's not necessary to update expectedcompletedate
         return false;

      sqlStatement =
           " update workorder \n"
           + "    set expectedcompletedate = ? ,"
           + "         systemuser_id        = ?,  "
           + "         timestamp            = ?   "
           + "   where workorder_id = ? "
           + (updateOnlyIfChanged ? " and expectedcompletedate <> ? " : "" );
      // The select statement is closed before reuse; rs stays open until the finally block.
      DbUtils.close(stmt);
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, date);
      stmt.setLong(2, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, woID);
      if (updateOnlyIfChanged)
      {
        stmt.setDate(5, date);
      }

      int rowsUpdated = stmt.executeUpdate();

      // Only a conditional update that changes exactly one row reports true; without
      // updateOnlyIfChanged the method returns false even when the row was written.
      if (updateOnlyIfChanged && rowsUpdated==1)
        return true;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  /**
   * Works like updateWOExpectedCompleteDate but takes the internal shipping date.
   */
  public boolean updateWOInternalShippingDate(Transaction trans, long woID, boolean updateOnlyIfChanged) throws ServerArchipelException
  {
    Connection con    = trans.getConnection();
    PreparedStatement stmt = null;
    ResultSet rs           = null;
    try{
      String sqlStatement =
         " select max(wol.internalshippingdate) from workorderline  wol where wol.internalshippingdate <> ? and wol.workorder_id = ? ";
       stmt = con.prepareStatement(sqlStatement);
       stmt.setDate(1, ABSUtil.getABSMaxDate() );
       stmt.setLong(2, woID);
       rs = stmt.executeQuery();
       Date date = null ;
       if(rs.next())
         date = rs.getDate(1);
        else
          return false;
       if(date == null)
         //it's not necessary to update internalshipping date
         return false;

      sqlStatement =
           " update workorder \n"
           + "    set internalshippingdate = ? ,"
           + "         systemuser_id        = ?,  "
           + "         timestamp            = ?   "
           + "   where workorder_id = ? "
           + (updateOnlyIfChanged ? " and internalshippingdate <> ? " : "" );
      DbUtils.close(stmt);
      stmt = con.prepareStatement(sqlStatement);
      stmt.setDate(1, date);
      stmt.setLong(2, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
      stmt.setLong(4, woID);
      if (updateOnlyIfChanged)
      {
        stmt.setDate(5, date);
      }

      int rowsUpdated = stmt.executeUpdate();

      // Same rule as the expected complete date: true only for a conditional update that hit one
      // row.
      if (updateOnlyIfChanged && rowsUpdated==1)
        return true;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return false;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return false;
  }

  public ArrayList getMountingOrdersToMove(Transaction trans, long routeControlID, long stopID) throws ServerArchipelException
  {
    Connection con        = trans.getConnection();
    ResultSet rs          = null;
    PreparedStatement stmt = null;
    ArrayList al          = new ArrayList();
    try
    {
      String sqlStatement =
          "SELECT WO.WORKORDER_ID "
          + "FROM WORKORDER WO, STOP S\n"
          + "WHERE WO.ORIGIN = ? "
          + "AND WO.ROUTECONTROL_ID = ? "
          + "AND WO.STOP_ID = ? "
          + "AND S.STOP_ID = WO.STOP_ID "
          + "AND WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID "
      ;

      stmt = con.prepareStatement(sqlStatement);
      // Only origin 10 orders are returned, and only those whose customer matches the stop's
      // customer.
      stmt.setInt(1, 10);
      stmt.setLong(2, routeControlID);
      stmt.setLong(3, stopID);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        al.add(Long.valueOf(rs.getLong(1)));
      }
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return al;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  /**
   * Moves work orders of origins 10, 6 and 11 from the old route control and stop to the new ones
   * and returns ID and origin pairs for origins 10 and 6 only. On an error, whatever was collected
   * so far is returned.
   */
  public ArrayList updateMountingAndSalesOrdersToMove(Transaction trans, long oldRSCID, long oldStopID, RouteControl newRC, long newStopID) throws ServerArchipelException
  {
    Connection con        = trans.getConnection();
    ResultSet rs          = null;
    PreparedStatement stmt = null;
    ArrayList al          = new ArrayList();
    try
    {
      // Rows are collected before the update because afterwards they no longer match the old route
      // control and stop.
      String sqlStatement =
          "SELECT WO.WORKORDER_ID, WO.ORIGIN "
          + "FROM WORKORDER WO, STOP S "
          + "WHERE WO.ORIGIN IN ( 10, 6) "
          + "AND WO.ROUTECONTROL_ID = ? "
          + "AND WO.STOP_ID = ? "
          + "AND S.STOP_ID = WO.STOP_ID "
          + "AND WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID "
      ;

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1, oldRSCID);
      stmt.setLong(2, oldStopID);
      rs = stmt.executeQuery();
      while (rs.next())
      {
        // Each entry is a two-element list: index 0 holds the work order ID as Long and index 1
        // the origin as Integer.
        ArrayList data = new ArrayList(2);
        data.add(0, Long.valueOf(rs.getLong(1))) ;
        data.add(1, Integer.valueOf(rs.getInt(2))) ;
        al.add(data);
      }
      // The update also matches origin 11, which the select above leaves out, so the returned list
      // can be shorter than the set of rows moved. STOPNUMBER is reset to 0 and NEEDEDDATE takes
      // the driving date of the new route control.
      sqlStatement =
          "UPDATE WORKORDER WO "
          + " SET "
          + " WO.ROUTECONTROL_ID = ? , "
          + "WO.ROUTE_ID = ? , "
          + "WO.STOP_ID = ? , "
          + "WO.STOPNUMBER = ? , "
          + "WO.NEEDEDDATE = ? "
          + "WHERE WO.ORIGIN IN ( 10, 6, 11) "
          + "AND WO.ROUTECONTROL_ID = ? "
          + "AND WO.STOP_ID = ? "
          + "AND WO.STOP_ID IN (SELECT S.STOP_ID FROM STOP S WHERE WO.CUSTOMER_LINK_ID = S.CUSTOMER_LINK_ID)"
      ;
      DbUtils.close(stmt);
      stmt = con.prepareStatement(sqlStatement);
      int i = 1;
      stmt.setLong(i++, newRC.getID());
      stmt.setLong(i++, newRC.getRoute().getID());
      stmt.setLong(i++, newStopID);
      stmt.setInt(i++, 0);
      stmt.setDate(i++, newRC.getDrivingDate());
      stmt.setLong(i++, oldRSCID);
      stmt.setLong(i++, oldStopID);
      stmt.executeUpdate();
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return al;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return al;
  }

  public void updateWorkOrdersForCancelStop(Transaction trans, long stopID) throws ServerArchipelException
  {
    ArrayList stopList = new ArrayList();
    stopList.add(new Stop(stopID));
    updateWorkOrdersForCancelStop(trans, stopList);
  }

  public void updateWorkOrdersForCancelStop(Transaction trans, ArrayList stopList) throws ServerArchipelException
  {
    // An empty or null list returns before any SQL runs, so no IN () clause with zero parameters
    // is ever prepared.
    if ((stopList==null) || (stopList.size()==0))        {
      return ;
    }
    Connection con        = trans.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    try
    {
      // One placeholder per stop is built by getParams, so a very long stopList yields one large
      // IN list in a single statement.
      sqlStatement =
          "UPDATE WORKORDER "
          + "SET STOP_ID     = NULL, "
          + "ROUTECONTROL_ID = NULL, "
          + "STOPNUMBER      = 0, "
          + "ROUTE_ID        = NULL, "
          + "SYSTEMUSER_ID   = ?, "
          + "TIMESTAMP       = ? "
          + "WHERE STOP_ID   in (" + getParams(stopList.size()) + ")"
      ;

      stmt = con.prepareStatement(sqlStatement);
      stmt.setLong(1,getSession().getSysUserProfile().getID());
      stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()) );
      for (int i = 0; i < stopList.size(); i++) {
        // Stop IDs bind from index 3 because indexes 1 and 2 hold the user and timestamp; an
        // element of stopList that is not a Stop throws ClassCastException, which the SQLException
        // handler does not catch.
        stmt.setLong(i+3, ((Stop)stopList.get(i)).getID());
      }
      stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
      return;
    }
    finally
    {
      DbUtils.close(stmt);
    }
    return;
  }

  /**
   * Re-points all work orders of oldStopID to the new stop, route control and route, and sets
   * NEEDEDDATE to the driving date.
   */
  public void updateWorkOrdersForMoveStop(Transaction trans, long oldStopID, long newStopID, RouteControl rc, int stopnr, long routeStopID) throws ServerArchipelException
  {
    Connection con        = trans.getConnection();
    PreparedStatement stmt = null;
    String sqlStatement = null;
    try
    {
      sqlStatement =
          "UPDATE WORKORDER "
          + "SET STOP_ID     = ?, "
          + "ROUTECONTROL_ID = ?, "
          + "STOPNUMBER      = ?, "
          + "ROUTE_ID        = ?, "
          + "SYSTEMUSER_ID   = ?, "
          + "TIMESTAMP       = ?, "
          + "NEEDEDDATE \t\t = ?, "
          + "ROUTESTOP_ID    = ? "
      ;

      // Every work order on the old stop is moved, whatever its origin or customer.
      sqlStatement += " WHERE STOP_ID   = ?";
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, newStopID);
      stmt.setLong(idx++, rc.getID());
      stmt.setLong(idx++, (long)stopnr);
      stmt.setLong(idx++, rc.getRoute().getID());
      stmt.setLong(idx++, getSession().getSysUserProfile().getID());
      stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()) );
      stmt.setDate(idx++, rc.getDrivingDate() );
      // A routeStopID of zero or less stores NULL instead of the number.
      if (routeStopID > 0)
        stmt.setLong(idx++, routeStopID);
      else
        stmt.setNull(idx++, java.sql.Types.NUMERIC );
      stmt.setLong(idx++, oldStopID);
      stmt.executeUpdate();
    }
    catch (SQLException e)
    {
      ExceptionHandlerServer.handle(e);
      return;
    }
    finally
    {
      DbUtils.close(stmt);
    }
    return;
  }

  /**
   * True when any active line of the work order is on a picklist of origin 2. Returns false if an
   * error is handled.
   */
  public boolean isSalesNoteFromTruckLoad(Transaction trans, long workOrderID) throws ServerArchipelException
   {
    Connection con            = trans.getConnection();
    PreparedStatement stmt    = null;
    ResultSet rs              = null;
    boolean result            = false;
    try
    {
      // The two branches cover the regular and AS picklist tables. Lines fully cancelled (ordered
      // equal to cancelled) are ignored. UNION merges duplicate picklist numbers; only presence is
      // tested.
      String sqlStatement =
          " SELECT P.PICKLISTNUMBER "
          + " FROM PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINE PL, PICKLIST P "
          + " WHERE WOL.WORKORDER_ID = ? "
          + "  \t\t\tAND WOL.QUANTITYORDERED != WOL.QUANTITYCANCELLED "
          + "        AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
          + "        AND PLO.BASELINETABLE = ? "
          + "        AND PL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
          + "        AND PL.PICKLIST_ID = P.PICKLIST_ID "
          + "        AND PLO.BASELINETYPE = ? "
          + "        AND P.ORIGIN = ? "
          + " UNION  "
          + "  SELECT P.PICKLISTNUMBER  "
          + "   FROM PICKLISTLINEORIGINAS PLO, WORKORDERLINE WOL, PICKLISTLINEAS PL, PICKLIST P "
          + "   WHERE WOL.WORKORDER_ID = ? "
          + "         AND WOL.QUANTITYORDERED != WOL.QUANTITYCANCELLED "
          + "         AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
          + "         AND PLO.BASELINETABLE = ? "
          + "         AND PL.PICKLISTLINEAS_ID = PLO.PICKLISTLINEAS_ID "
          + "         AND PL.PICKLIST_ID = P.PICKLIST_ID "
          + "         AND PLO.BASELINETYPE = ? "
          + "         AND P.ORIGIN = ? "
      ;

      // Both branches take the same four values in the same order: work order ID, base table name,
      // base line type, picklist origin.
      stmt = con.prepareStatement(sqlStatement);
      int idx = 1;
      stmt.setLong(idx++, workOrderID);
      stmt.setString(idx++, "WORKORDERLINE");
      stmt.setLong(idx++, 6L);
      stmt.setInt(idx++, 2);
      stmt.setLong(idx++, workOrderID);
      stmt.setString(idx++, "WORKORDERLINE");
      stmt.setLong(idx++, 6L);
      stmt.setInt(idx++, 2);
      rs = stmt.executeQuery();
      if (rs.next()) result = true;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return result;
    }
    finally
    {
      DbUtils.close(rs, stmt);
    }
    return result;
   }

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

    
	@Override
	public boolean isWorkOrderOnPicklistForOrigin(Transaction trans, long workorderID, int origin)
	                    throws ServerArchipelException {

		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Employee emp = null;
		String sqlString = null;
		 
		 try
		 {
			sqlString   = " SELECT COUNT(*) " +       
                  "   FROM PICKLISTLINEORIGIN PLO, PICKLISTLINE PLL, PICKLIST PL " +
                  "  WHERE     PLO.PICKLISTLINE_ID=PLL.PICKLISTLINE_ID " + 
                  "  AND PL.PICKLIST_ID=PLL.PICKLIST_ID AND " +
                  "  UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' " + 
                  "  AND PL.ORIGIN = ?   " +  
                  "   AND EXISTS " + 
                  
                  "  (SELECT 1 " + 
                  "           FROM WORKORDERLINE WOL " +           
                  "          WHERE WOL.WORKORDER_ID = ? " + 
                  "            AND WOL.WORKORDERLINE_ID = PLO.BASELINETABLE_LINK_ID) ";
			  		 
			 stmt = con.prepareStatement(sqlString);
			 int i = 1;
			 stmt.setLong(i++, origin);
			 stmt.setLong(i++, workorderID);
			 
			 rs = stmt.executeQuery();
			 
			 // COUNT(*) always returns one row; this check only guards against an empty cursor.
			 if(!rs.next()) return false;
			 else
			 {
			   return rs.getLong(1) > 0;
			 }
		 } catch (SQLException e) {
             ExceptionHandlerServer.handle(e);
         } finally {
 	        DbUtils.close(rs, stmt);
 	    }
		 
		 return false;
	}

	
	@Override
	public boolean isWorkOrderPrinted(Transaction trans, long workorder_id) throws ServerArchipelException {
	    boolean ret = false;

	    String sqlString = "SELECT WO.WORKORDERPRINTED FROM WORKORDER WO WHERE 1 = 1";

        SelectionCriteria sc = new SelectionCriteria();
        // The work order id is added as a condition to the "1 = 1" base query. The printed flag
        // counts only when it equals "Y"; NULL or any other value means not printed.
        sc.addCondition("WO.WORKORDER_ID", 1, Long.valueOf(workorder_id), 9);

        ret = "Y".equals((String) selectOneColumnGeneric(trans.getConnection(), sqlString, sc));

        return ret;
	}

	
	
	public void deleteWOLReplacementForWO(Transaction trans, long woID) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        Timestamp now = new Timestamp(System.currentTimeMillis());

        try {
            // Only lines belonging to a work order marked REPLACEMENT = 'Y' are removed. For any
            // other work order nothing is deleted.
            String sqlStatement = "DELETE FROM WORKORDERLINEREPLACEMENT WOLR "
            					+ "WHERE WOLR.WORKORDERLINE_ID IN "
            					+ "      (SELECT WOL.WORKORDERLINE_ID "
            					+ "       FROM WORKORDER WO, WORKORDERLINE WOL "
            					+ "       WHERE WO.WORKORDER_ID = WOL.WORKORDER_ID"
            					+ "\t\t\t\tAND WO.REPLACEMENT = 'Y' "
            					+ "       AND WO.WORKORDER_ID = ?)";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, woID);
            stmt.executeUpdate();
            stmt.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e1) {
                ExceptionHandlerServer.handle(e1);
            }
        }
	}

	

	
	@Override
	public ArrayList<WorkOrder> getGarmentOrdersForWEB(Transaction trans, long customerID,
	                                long wearerEmploymentID, boolean countOnly) throws ServerArchipelException {
	    Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long language = getSession().getCurrentLanguage().getID();
        
        ArrayList al = null;
        int idx = 0;

        try {           
            String sqlColumns = "SELECT wo.workorder_id,"
                    + "\n       wo.workordernumber,"
                    + "\n       wo.status_id,"
                    + "\n       wo.reasoncode_id,"
                    + "\n       wo.entrydate,"
                    + "\n       wo.neededdate,"
                    + "\n       wo.expectedcompletedate,"
                    + "\n       wo.referencenumber,"
                    + "\n   (select r.code from reasoncode r where r.reasoncode_id=wo.reasoncode_id),"                    
                    + PersistenceDelegate.getCFsDescriptionSubSelect("wo.STATUS_ID", "STATUS", language + "") + " AS STATUSDESC ,\n"
                    + PersistenceDelegate.getCFsDescriptionSubSelect("wo.REASONCODE_ID", "REASONCODE", language + "") + ",\n"
                    + "       (SELECT SUM(WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED)                           \n"
                    + "                                          FROM WORKORDERLINE WOL  \n"
                    + "                                        WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID) as noGarments,\n"
                    + " (select sum(plpc.wearergarmentsbudgetvalue * (WOL.QUANTITYORDERED - WOL.QUANTITYCANCELLED) )\n"
                    + "        from productlistpercustomer plpc, workorderline wol \n"
                    + "        where WOL.WORKORDER_ID = WO.WORKORDER_ID\n"
                    + "        and wol.product_link_id = plpc.product_id and (plpc.sizedefinition_id = wol.sizedefinition_link_id "
                    + "or plpc.sizedefinition_id = ?) and plpc.finishingmethod_id = wol.finishingmethod_id and plpc.customer_id = wo.customer_link_id),"
                    + "       (select s.factorydescription from status s where s.status_id = wo.status_id), \n"
                    + "       wo.WEBORDERAPPROVALDATE, wo.approvedbycustomer, wo.WEBORDERAPPROVALUSER " ;
            
            String sqlStatement = "from WORKORDER wo\n" + 
                          "where wo.customer_link_id=?\n" + 
                          "and wo.weareremployment_link_id=?";
            
            if(countOnly)
            {
                sqlStatement = "select count (1) " + sqlStatement;
            }
            else
            {
                sqlStatement = sqlColumns + sqlStatement;
            } 
            
   			 stmt = con.prepareStatement(sqlStatement);
   			 
   			 idx = 1;
   			 
   			// The first placeholder, inside the budget subselect, exists only in the full column
   			// query. The count query starts binding at the customer id.
   			if(!countOnly) stmt.setLong(idx++, pdSizeDefinition.getSpecialSizeID(trans));
   			stmt.setLong(idx++, customerID);
   			stmt.setLong(idx++, wearerEmploymentID);
  		 
   			 rs = stmt.executeQuery();

            while (rs.next()) {
                if (al == null) {
                    al = new ArrayList();
                }           

                // In count mode the list holds a single Integer instead of WorkOrder objects. The
                // result is null when no row is returned.
                if(countOnly)
                {
                    al.add(rs.getInt(1));   
                    break;
                }
                
                idx = 1;  
                
                WorkOrder wo = new WorkOrder(rs.getLong(idx++));   
                wo.setWorkOrderNumber(rs.getLong(idx++));
                wo.setStatus( new  Status(rs.getLong(idx++)));
                wo.setReasonCode( new  ReasonCode(rs.getLong(idx++)));
                wo.setEntryDate(rs.getDate(idx++));
                wo.setNeededDate(rs.getDate(idx++));
                wo.setExpectedCompleteDate(rs.getDate(idx++));
                wo.setReferenceNumber(rs.getString(idx++));  
                wo.getReasonCode().setCode(rs.getString(idx++));
                
                String statusDesc = rs.getString(idx++);
                
                wo.getReasonCode().addDescription(new DescriptionObject('X', null, rs.getString(idx++)));
                
                // The budget sum subselect is read here as the VKONr and the garment count becomes
                // budgetRequired. This follows the column order of the SELECT: noGarments first,
                // then the budget sum.
                wo.setAxaptaVKONr(rs.getInt(idx++)+"");
                wo.setBudgetRequired(rs.getInt(idx++));
                
                // STATUSDESC comes from the language-specific subselect. When it is NULL, the
                // factory description column is used instead. When it is present, that column is
                // skipped with idx++ so the later columns stay aligned.
                if(statusDesc == null)
                 statusDesc = rs.getString(idx++);
                else idx++;
                
                wo.getStatus().addDescription(new DescriptionObject('X',null,statusDesc));
                
                wo.setWebOrderApprovalDate(rs.getDate(idx++));
                
                int iApprovedByCustomer = rs.getInt(idx++);
                wo.setiApprovedByCustomer(iApprovedByCustomer);
                
                // The approval value 2 is mapped to approved; any other value, including NULL
                // (read as 0), means not approved.
                wo.setApprovedByCustomer(iApprovedByCustomer == 2);
                
                wo.setWebOrderApprovalUser(rs.getString(idx++));                
                
                al.add(wo);
            }

            stmt.close();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }

        // This is null when the query returns no rows, in either mode.
        return al;
	}

	
    
	@Override
	public long getProcessingStockroom(Transaction trans, long workorder_id)
    throws ServerArchipelException {
		Connection con = trans.getConnection(); 
		 PreparedStatement stmt = null;
		 ResultSet rs = null;
		 long result = -1;
		 try{
	 		String sqlStatement = "SELECT W.PROCESSINGSTOCKROOM_ID " +
	 		                           " FROM  WORKORDER W " +
	 		                           " WHERE WORKORDER_ID = ? ";
	 		stmt = con.prepareStatement(sqlStatement);
	 		int i = 1;
	 		stmt.setLong(i++, workorder_id);      
	 		
		 	 rs = stmt.executeQuery();
		     
		     // If there is no row, getLong fails on the result set. The error goes to the handler,
		     // and if it returns, -1 is the result.
		     rs.next();
		     
		     result = rs.getLong(1);
		     
		     if(rs.wasNull())
		     {
		       result = -1;  // no stockroom found
		     }
		     
		 }catch(Exception e){
			 ExceptionHandlerServer.handle(e);
		 }finally{
	        DbUtils.close(rs,stmt);
		 }
		 return result;
	}

	
    public void insertUpdateWorkOrderSplit(Transaction trans, PersistentObject po, boolean createOperation)
    throws ServerArchipelException {
    	WorkOrderSplit wos = (WorkOrderSplit)po;
    	Connection conn = null;
    	PreparedStatement stmt = null;
    	
        try
    	{
            conn = trans.getConnection();
    		
            // Both statements end their parameter lists with SYSTEMUSER_ID and TIMESTAMP. Insert
            // binds the new id first; update binds the existing id last, in the WHERE clause.
            stmt = conn.prepareStatement(createOperation ? INSERT_WORKORDERSPLIT : UPDATE_WORKORDERSPLIT);
    		
            long id = 0;
    		int i = 1;
            
    		if(createOperation)
    	    {			  
    			// The new id is also written back to po so the caller sees it.
    			id = getTableNextID(conn, "WORKORDERSPLIT");
    			stmt.setLong(i++, id);
            	po.setID(id);
    	    }
            else
            {
                id = wos.getID(); 
            }
    		
            long sysUserID = trans.getSysUserID();
            
        	stmt.setLong(i++, wos.getParentWorkOrder().getID());
        	stmt.setLong(i++, wos.getChildWorkOrder().getID());
        	
        	stmt.setLong(i++, sysUserID);
            stmt.setTimestamp(i++, new Timestamp(System.currentTimeMillis()));
            
            if(!createOperation)
            {
            	stmt.setLong(i++, id); 
            }

            stmt.execute();            
    	} 
    	catch (Exception ex)
    	{
    		ExceptionHandlerServer.handle(ex);
    	} 
    	finally
    	{
    		DbUtils.close(stmt);
    	}  
    }

	

    public void removeWorkOrderSplit(Transaction trans, long wosID) throws ServerArchipelException {
        Connection conn = null;
        PreparedStatement stmt = null;

        try {      
            conn = trans.getConnection();
            stmt = conn.prepareStatement("delete from WORKORDERSPLIT where WORKORDERSPLIT_ID=?");           
            stmt.setLong(1, wosID);
            int rows = stmt.executeUpdate();

            // Zero deleted rows is reported as no data found, using the handler's own error code.
            if (rows == 0) {
                throw new SQLException("", "", ExceptionHandlerServer.NO_DATA_FOUND);
            }
        }  catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            DbUtils.close(stmt);
        }  
    }

    @Override
    public ArrayList<WorkOrder> getWOSplitPerWorkOrder(Transaction trans, long parentWO_ID) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<WorkOrder> al = new ArrayList<WorkOrder>();

        try {

            String sqlStatement = " SELECT WOSP.WORKORDERSPLIT_ID, WOSP.CHILDWORKORDER_ID CHILD1, W2.CHILDWORKORDER_ID CHILD2 " + 
                                  " FROM  WORKORDERSPLIT WOSP " +
                                  " LEFT OUTER JOIN WORKORDERSPLIT W2 ON W2.PARENTWORKORDER_ID = WOSP.CHILDWORKORDER_ID " +
                                  " WHERE  WOSP.PARENTWORKORDER_ID = ? ";
                                                            
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setLong(1, parentWO_ID);
            rs = stmt.executeQuery();
            
            // Builds the literal id list "(a,b,c," and closes it at the end. The ids come from the
            // database as longs, so they are concatenated into the SQL text rather than bound. An
            // empty chain leaves only "(", and then the second query is skipped.
            StringBuffer woIDs = new StringBuffer("(");
            long woID2 = 0;
            long woNoParentID = 0;
            
            // follow the chain of splits, child by child
            while(rs.next())
            {
                woNoParentID = 0;
                woIDs.append(rs.getLong(2) + ",");
                // rs.getLong returns 0 for SQL NULL, so wasNull() must be checked right after this
                // read, before any other column is read.
                woID2 = rs.getLong(3);
                
                if(rs.wasNull())
                {
                    woNoParentID = rs.getLong(2);
                    break;
                }
                
                woNoParentID = woID2;
                
                woIDs.append(rs.getLong(3) + ",");
                
                rs.close();
                
                stmt.setLong(1, woID2);
                
                rs = stmt.executeQuery(); 
            }
            
            // Removes the trailing comma and closes the list. For example, "(12,15," becomes
            // "(12,15)". A length of 1 means only "(" was written.
            if(woIDs.length() > 1)
                    woIDs = woIDs.delete(woIDs.length()-1, woIDs.length()).append(")");
            
            rs.close();
            stmt.close();
            
            if(woIDs.length() > 1)
            {
            sqlStatement = "" +
                    " SELECT A.WORKORDER_ID, A.WORKORDERNUMBER, A.STATUS_ID, A.NEEDEDDATE, A.EXPECTEDCOMPLETEDATE,  A.REMARK, A.SYSTEMUSER_ID, A.TIMESTAMP, " +
                    PersistenceDelegate.getCFsDescriptionSubSelect("A.STATUS_ID", "STATUS") + " AS STATUSDESC  " +
                    " FROM WORKORDER A " +
                    " WHERE A.WORKORDER_ID IN " + woIDs;            
            
            stmt = con.prepareStatement(sqlStatement);
            // The only bind parameter in this query is the language id. It sits inside the status
            // description subselect; the IN list holds literal ids.
            stmt.setLong(1, getSession().getCurrentLanguage().getID());
            rs = stmt.executeQuery();

            WorkOrder wo;
            while (rs.next()) {
                int i = 1;
                wo = new WorkOrder(rs.getLong(i));
                // Row ids go into the constructor without advancing the index, so the first column
                // is read twice: once as the id and once to compare against woNoParentID. The work
                // order at the end of the split chain gets directInvoice false, and every other
                // work order gets true.
                wo.setDirectInvoice(rs.getLong(i++) != woNoParentID);
                wo.setWorkOrderNumber(rs.getLong(i++));
                wo.setStatus(new Status(rs.getLong(i++)));
                wo.setNeededDate(rs.getDate(i++));
                wo.setExpectedCompleteDate(rs.getDate(i++));
                wo.setRemark(rs.getString(i++));
                wo.setSystemUserID(rs.getLong(i++));
                wo.setTimestamp(rs.getTimestamp(i++));
                wo.getStatus().setAllDescriptions(getSession().getCurrentLanguage(), rs.getString(i++));
                al.add(wo);
            }
            }  
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // On failure this returns null, not an empty list. Callers must handle both results.
            return null;
        } finally {        	
            DbUtils.close(rs,stmt);
        }          

        return al;
    }

    @Override
    public WorkOrder splitWorkOrder(Transaction trans, WorkOrder woParent, String remark, Date neededDate) throws ServerArchipelException {
        WorkOrder woChild = null;
        PreparedStatement stmtEmblem = null;
        PreparedStatement stmtWolr = null;
        Connection con = trans.getConnection();

        try {
            long statusNew = AppServer.getInstance().getStatusID(
                    "WO",
                    "10", getSession().getLocale());
            long statusCompleted = AppServer.getInstance().getStatusID(
                    "WO",
                    "30", getSession().getLocale());
            
            ArrayList wolParent = null;
            try { //clone the parent workorderlines
                // These clones are changed for the child. woParent's own lines are adjusted
                // separately further down, so the clones must stay distinct objects. If cloning
                // fails, wolParent stays null and the child is created with no lines.
                wolParent = ABSUtil.cloneList(woParent.getAllWorkOrderLines());
            } catch (CloneNotSupportedException e) {}
            
            woChild = (WorkOrder) woParent.makeCopy();
            woChild.setAllWorkOrderLines(null);
            woChild.setStatus(new Status(statusNew));
            woChild.setWorkOrderNumber(
                    -999L);
            woChild.setRemark(remark);
            
            if (woChild.getBusinessUnit().getCode()== null) {
                pdBusinessUnit.loadInfo(trans, woChild.getBusinessUnit());
            }
            woChild.setNeededDate(neededDate);
            
            ArrayList wolChildL = new ArrayList();
            //split workorderline        
            if (wolParent != null) {
                String updateWOLEmblem = "UPDATE WORKORDERLINEEMBLEM WOLE SET WOLE.WORKORDERLINE_ID = ? " +
                                         "WHERE WOLE.WORKORDERLINE_ID = ? ";
                
                String updateWOLReservation = "UPDATE WORKORDERLINERESERVATION WOLR SET WOLR.WORKORDERLINE_ID = ? " +
                                         "WHERE WOLR.WORKORDERLINE_ID = ? ";
                
                stmtEmblem = con.prepareStatement(updateWOLEmblem);
                stmtWolr = con.prepareStatement(updateWOLReservation);
                
                for (Iterator it = wolParent.iterator(); it.hasNext(); ) {
                    WorkOrderLine wol = (WorkOrderLine) it.next();
                    // A line moves to the child only if some quantity is still open. Fully
                    // cancelled or filled lines stay only with the parent.
                    if (wol.getQuantityOrdered() > wol.getQuantityCancelled() + wol.getQuantityFilled()){
                        // The child line carries only the open quantity. For example, ordered 10,
                        // cancelled 2 and filled 3 gives a child line with ordered 5, cancelled 0
                        // and filled 0.
                        wol.setQuantityOrdered(wol.getQuantityOrdered() - wol.getQuantityCancelled() - 
                                               wol.getQuantityFilled());  //Quantity neither cancelled nor filled
                        wol.setQuantityCancelled(0);
                        wol.setQuantityFilled(0);
                        wolChildL.add(wol);
                    }
                }
            }                                
            
            // The child work order must exist before its lines, because each line points to
            // woChild.
            woChild.setID(create(trans, woChild)); //child workorder                     

            if (wolChildL.size() > 0) { //child workorderlines
                for (Iterator it = wolChildL.iterator(); it.hasNext(); ) {
                    WorkOrderLine wol = (WorkOrderLine) it.next();
                    // Keep the parent line's id before create() gives the clone a new id. The
                    // emblem and reservation rows are then moved from the old line to the new
                    // child line.
                    long oldId = wol.getID();
                    wol.setWorkOrder(woChild);
                    wol.setID(pdWorkOrderLine.create(trans, wol));

                    // workorderlineemblem
                    long newID = wol.getID();
                    stmtEmblem.setLong(1, newID);
                    stmtEmblem.setLong(2, oldId);
                    stmtEmblem.executeUpdate();
                    
                    // workorderlinereservation
                    stmtWolr.setLong(1, newID);
                    stmtWolr.setLong(2, oldId);
                    stmtWolr.executeUpdate();
                }                
            }

            if (wolParent != null) { //change work order lines at "original" order 
                for (Iterator it = woParent.getAllWorkOrderLines().iterator(); it.hasNext(); ) {
                    WorkOrderLine wol = (WorkOrderLine) it.next();
                    // This uses the same open-quantity test as the child lines, so exactly the
                    // lines that were copied are closed here. The open remainder becomes cancelled
                    // quantity. For example, ordered 10 and filled 3 gives cancelled 7.
                    if (wol.getQuantityOrdered() > wol.getQuantityCancelled() + wol.getQuantityFilled()) {
                        wol.setQuantityCancelled(
                            wol.getQuantityOrdered() - wol.getQuantityFilled());
                        wol.setPurchaseOrderLine(null);
                        // 'U' marks the line for update and 'X' marks it as unchanged. store()
                        // then writes only the lines that were adjusted.
                        wol.setDbFlag('U');
                    } else {
                        wol.setDbFlag('X');
                    }                        
                }
            }

            //change status of parent order
            woParent.setStatus(new Status(statusCompleted));         
            // The parent is stored as completed, with its open quantities cancelled, before the
            // split link is written. The link needs both ids.
            store(trans, woParent);                

            WorkOrderSplit wos = new WorkOrderSplit();
            wos.setParentWorkOrder(woParent);
            wos.setChildWorkOrder(woChild);
                
            insertUpdateWorkOrderSplit(trans, wos, true);            
           
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            // After an SQL error, null tells the caller that no child was produced. Rows already
            // written are left for the transaction to roll back.
            woChild = null;
        } finally {
            try {
                if (stmtEmblem != null) stmtEmblem.close();
                if (stmtWolr != null) stmtWolr.close();
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }                

        return woChild;
    }

     
    // WorkOrderline replacement
	
	private String getSQLForReplacementWOLs()
	{
		 // This FROM/WHERE tail needs a select list in front of it. The first bind parameter is
		 // the work order id. The new inventory row must differ from the line's old wearer
		 // inventory row.
		 return			  "    from workorder wo, workorderline wol, wearerinventory wi, wearerinventory oldwi" +
				      "    where wo.workorder_id = ? " + 
				        "     and wol.workorder_id = wo.workorder_id " +
				        "     and wi.weareremployment_id = wo.weareremployment_link_id " + 
				        "     and wi.product_id = wol.product_link_id " + 
				        "     and wi.sizedefinition_id = wol.sizedefinition_link_id " + 
				        "     and wi.wearerinventory_id <> wol.oldwearerinventory_id " +
				        "     and oldwi.wearerinventory_id = wol.oldwearerinventory_id ";
	}

	private String getSQLForReplacementWOLsOldWIOnly()
	{
		 // This is the same tail, joined only to the line's old wearer inventory row, so lines are
		 // found even without a matching new inventory row.
		 return			  "    from workorder wo, workorderline wol, wearerinventory oldwi" +
				      "    where wo.workorder_id = ? " + 
				        "     and wol.workorder_id = wo.workorder_id " +
				        "     and oldwi.wearerinventory_id = wol.oldwearerinventory_id ";
	}

    /**
     * Settles inventory and flags for every replacement line of the work order, using the same
     * transaction connection throughout. Steps run in a fixed order: new inventory rows with
     * nothing on hand are closed, the rest get maximums reset to what is held, old rows are
     * released, and only then are the auto-replacement flags removed from the items that were
     * still linked to the old rows.
     */
    public void updateReplacementWOLs(Transaction trans, long workOrderID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;

        try {
            // Flags are looked up for the session's plant, or -1 when there is no session,
            // business unit or plant. A missing flag is bound as id -1 further down, which matches
            // no flag row.
            Flag autoReplacementFlag = AppServer.getInstance().getAutoFlag(trans, 4, (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1));           
            Flag beforeAutoReplacementFlag = AppServer.getInstance().getAutoFlag(trans, 20, (getSession() != null && getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null ? getSession().getCurrentBusinessUnit().getPlant().getID() : -1));
            
            int activateReplacementFlag = 0;            
            
            String sqlStatement = "   select wo.activateReplacementFlag " + 
                                  "     from workorder wo" +
                                  "    where wo.workorder_id = ?" ;                        
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
 
            rs = stmt.executeQuery();
            // With no work order row the value stays 0, which is treated the same as any value
            // other than 1: flag removal is then limited to flags carrying the maximum start date.
            if (rs.next()) 
                activateReplacementFlag = rs.getInt(1);
            
            DbUtils.close(rs, stmt);         
                        
            // Rows with no circulating and no free-of-charge quantity are closed, and the inactive
            // date never falls before the active date.
            sqlStatement = "   update wearerinventory w " + 
                           "     set w.maxinventory = 0, w.maxfreeofcharge = 0, w.dateinactive = greatest(trunc(sysdate), w.dateactive), "+         
                           "         w.systemuser_id = ?, w.timestamp = ? " +
                           "   where w.wearerinventory_id in ( " +
                           "      select wi.wearerinventory_id " + getSQLForReplacementWOLs() +
                           "         and wi.circinventory = 0 " +                                                
                           "         and wi.freeofchargeqty = 0 " +
                           "      ) ";          
            

            stmt = con.prepareStatement(sqlStatement);
            int index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());            
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workOrderID);
            
            stmt.execute();
            DbUtils.close(stmt);
                        
            
            // Must run after the previous update; its condition is the exact complement, so every
            // new inventory row of a replacement line is touched by only one of the two.
            sqlStatement = "   update wearerinventory w " + 
                           "     set w.maxinventory = w.circinventory, w.maxfreeofcharge = w.freeofchargeqty, "+         
                           "         w.systemuser_id = ?, w.timestamp = ? " +
                           "   where w.wearerinventory_id in ( " +
                           "      select wi.wearerinventory_id " + getSQLForReplacementWOLs() +
                           "         and (wi.circinventory != 0 or wi.freeofchargeqty != 0) " +                                                
                           "      ) ";  
            
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());            
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workOrderID);

            stmt.executeUpdate();
            DbUtils.close(stmt);
            
            
            // Old wearerInventory on workOrderLineReplacement is taken out of consignment
            // Old wearerInventory is used only for the situation, when new wearer on replacement is activated
            sqlStatement = "   update wearerinventory w " + 
                           "     set w.maxinventory = w.circinventory, w.maxfreeofcharge = w.freeofchargeqty, "+
                           "\t\t\t\t\tw.qtytobereturnedreplacement = 0, " +
                           "         w.dateinactive = case when w.dateinactive <= ? then ? else w.dateinactive end, " +     
                           "         w.systemuser_id = ?, w.timestamp = ? " +
                           "   where w.wearerinventory_id in ( " +
                           "      select oldwi.wearerinventory_id " + getSQLForReplacementWOLs() +                          
                           "      ) ";
             
                        
            // The first date is the cut-off and the second the replacement value: an inactive date
            // on or before today is pushed out to the maximum date, and later dates are kept.
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setDate(index++, new Date(System.currentTimeMillis() ) );
            stmt.setDate(index++, ABSUtil.getABSMaxDate() );
            stmt.setLong(index++, getSession().getSysUserProfile().getID());            
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workOrderID);
            
            stmt.executeUpdate();
            DbUtils.close(stmt);
            
            /** delete Flag Before Auto Replacement for all Items not in Pool  **/
            sqlStatement = "  select uif.uniqueitem_id " +
                           "     from uniqueitemflag uif" +                            
                           "   where uif.flag_id in (?,?) " +                            
                           "     and uif.uniqueitem_id in ( " +
                           "      select uinp.uniqueitem_id " +
                           "        from uniqueitemnonpool uinp" +
                           "        where (uinp.wearerinventory_id, uinp.replacementworkorderline_id) in ( " +
                           "          select oldwi.wearerinventory_id, wol.workorderline_id "+ getSQLForReplacementWOLsOldWIOnly() +                              
                           "         ) " + 
                           "      ) " +
                           (activateReplacementFlag != 1 ? "     and uif.startdate = ? " : "");
            stmt = con.prepareStatement(sqlStatement);
            index = 1;            
            stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1); // AutoReplacementFlag
            stmt.setLong(index++, beforeAutoReplacementFlag != null ? beforeAutoReplacementFlag.getID() : -1); // BeforeAutoReplacementFlag           
            stmt.setLong(index++, workOrderID);
            if (activateReplacementFlag != 1)
                stmt.setDate(index++, ABSUtil.getABSMaxDate() );
            rs = stmt.executeQuery();

            // Ids are gathered first so the same set drives both the flag delete and the unlinking
            // of the non-pool items; the link is cleared only after the select that depends on it.
            ArrayList uniqueItemsIds = new ArrayList();
            long uiId = -1;
            while (rs.next()) {
                uiId = rs.getLong(1);
                if (!rs.wasNull())
                    uniqueItemsIds.add(Long.valueOf(uiId));
            }
            DbUtils.close(rs, stmt);
            
            if (uniqueItemsIds.size() > 0) {
                // The start date limit applies only to the auto-replacement flag; the
                // before-auto-replacement flag is deleted for these items whatever its start date.
                sqlStatement = "  delete uniqueitemflag uif" +
                               "   where " +
                               "   ((uif.flag_id = ? " + (activateReplacementFlag != 1 ? "  and uif.startdate = ? " : "") + " ) " +
                               " or (uif.flag_id = ?) " +
                               "   )" +                               
                               (uniqueItemsIds.size() > 0 ? "   AND   " + ABSUtil.prepareConditionsForSqlInSplitted("uif.uniqueitem_id", uniqueItemsIds.size()) : " ");
                
                stmt = con.prepareStatement(sqlStatement);
                index = 1;    
                stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1); // AutoReplacementFlag
                if (activateReplacementFlag != 1)
                    stmt.setDate(index++, ABSUtil.getABSMaxDate() );
                stmt.setLong(index++, beforeAutoReplacementFlag != null ? beforeAutoReplacementFlag.getID() : -1); // BeforeAutoReplacementFlag
                
                // One bind per id, matching the placeholder count produced for
                // uniqueItemsIds.size().
                for (int i = 0; i < uniqueItemsIds.size(); i++ ) {
                    stmt.setLong(index++, ((Long)uniqueItemsIds.get(i)).longValue());                    
                }
                stmt.executeUpdate();
                DbUtils.close(stmt);          
                
                sqlStatement = "  update uniqueitemnonpool uinp " +
                               "     set uinp.replacementworkorderline_id = null, " +
                               "         uinp.systemuser_id = ?, uinp.timestamp = ? " +                               
                               "  where " +
                               ABSUtil.prepareConditionsForSqlInSplitted("uinp.uniqueitem_id", uniqueItemsIds.size());

                stmt = con.prepareStatement(sqlStatement);
                index = 1;    
                stmt.setLong(index++, getSession().getSysUserProfile().getID());
                stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
                for (int i = 0; i < uniqueItemsIds.size(); i++ ) {
                    stmt.setLong(index++, ((Long)uniqueItemsIds.get(i)).longValue());                    
                }
                stmt.executeUpdate();  
                DbUtils.close(stmt);                
            }  
            
            /** delete Flag Before Auto Replacement for all NonUnique Items   **/
            sqlStatement = "  update nonuniqueitem nui " +
                           "     set nui.flag_id = null, nui.flagstartdate = null, nui.replacementworkorderline_id = null, " +
                           "         nui.systemuser_id = ?, nui.timestamp = ? " +
                           "   where nui.flag_id in (?,?) " +
                           "     and (nui.wearerinventory_id, nui.replacementworkorderline_id) in ( " +
                           "          select oldwi.wearerinventory_id, wol.workorderline_id "+ getSQLForReplacementWOLsOldWIOnly() +                              
                           "      ) " + 
                           (activateReplacementFlag != 1 ? "     and nui.flagstartdate = ? " : "");
            
            stmt = con.prepareStatement(sqlStatement);
            index = 1;
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, autoReplacementFlag != null ? autoReplacementFlag.getID() : -1); // AutoReplacementFlag
            stmt.setLong(index++, beforeAutoReplacementFlag != null ? beforeAutoReplacementFlag.getID() : -1); // BeforeAutoReplacementFlag
            stmt.setLong(index++, workOrderID);
            if (activateReplacementFlag != 1)
                stmt.setDate(index++, ABSUtil.getABSMaxDate() );
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Returns the old circulating quantity, old returned quantity and new circulating quantity of
     * the first replacement line found, in that order. The list is empty when there is none, and
     * when the query fails and the handler does not throw.
     */
    public ArrayList getInfoAboutReplacementWO(Transaction trans, long workOrderID) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();

        try {
            String sqlStatement = " select oldwi.circinventory, oldwi.returnedqty, wi.circinventory " +                                                  
                                  getSQLForReplacementWOLs();
                             
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setLong(idx++, workOrderID);
            rs = stmt.executeQuery();
            if (rs.next()) {
                idx = 1;
                al.add(Long.valueOf(rs.getLong(idx++)));
                al.add(Long.valueOf(rs.getLong(idx++)));
                al.add(Long.valueOf(rs.getLong(idx++)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    
    /**
     * The unique items the lines of a replacement work order replace: id, ID code, product code,
     * size code and status code of each.
     */
    public ArrayList getReplacedItemsForWorkOrder(Transaction trans, long workOrderID) throws ServerArchipelException {
        return getItemRowsForWorkOrder(trans, workOrderID,
                "select UI.UNIQUEITEM_ID, UI.PRIMARYID, P.CODE, SD.CODE, S.CODE from WORKORDERLINE WOL "
                + "join UNIQUEITEMNONPOOL UINP on UINP.REPLACEMENTWORKORDERLINE_ID = WOL.WORKORDERLINE_ID "
                + "join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UINP.UNIQUEITEM_ID "
                + "join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID "
                + "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID "
                + "left outer join STATUS S on S.STATUS_ID = UI.STATUS_ID "
                + "where WOL.WORKORDER_ID = ? order by P.CODE, SD.CODE, UI.PRIMARYID");
    }

    /**
     * The unique items issued by the work order: id, ID code, product code, size code and status
     * code of each.
     */
    public ArrayList getIssuedItemsForWorkOrder(Transaction trans, long workOrderID) throws ServerArchipelException {
        return getItemRowsForWorkOrder(trans, workOrderID,
                "select UI.UNIQUEITEM_ID, UI.PRIMARYID, P.CODE, SD.CODE, S.CODE from UNIQUEITEMFIXEDINFO UIFI "
                + "join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UIFI.UNIQUEITEM_ID "
                + "join PRODUCT P on P.PRODUCT_ID = UI.PRODUCT_ID "
                + "join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = UI.SIZEDEFINITION_ID "
                + "left outer join STATUS S on S.STATUS_ID = UI.STATUS_ID "
                + "where UIFI.ISSUEDBYWORKORDER_ID = ? order by P.CODE, SD.CODE, UI.PRIMARYID");
    }

    /**
     * Marks the work order exported (to Axapta) today.
     */
    public void updateWorkOrderExported(Transaction trans, long workOrderID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement("update WORKORDER set EXPORTED = 'Y', EXPORTDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WORKORDER_ID = ?");
            stmt.setDate(1, new Date(System.currentTimeMillis()));
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, workOrderID);
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /**
     * Records that the unique item was issued today by the work order.
     */
    public void updateItemIssuedByWorkOrder(Transaction trans, long uniqueItemID, long workOrderID) throws ServerArchipelException {
        PreparedStatement stmt = null;
        try {
            stmt = trans.getConnection().prepareStatement("update UNIQUEITEMFIXEDINFO set ISSUEDBYWORKORDER_ID = ?, LASTISSUEDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?");
            stmt.setLong(1, workOrderID);
            stmt.setDate(2, new Date(System.currentTimeMillis()));
            stmt.setLong(3, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(5, uniqueItemID);
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private ArrayList getItemRowsForWorkOrder(Transaction trans, long workOrderID, String sqlStatement) throws ServerArchipelException {
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = new ArrayList();
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
            rs = stmt.executeQuery();
            while (rs.next()) {
                al.add(new Object[] {Long.valueOf(rs.getLong(1)), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)});
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    public int getQtyTotalReservedOthers(Transaction trans, long workOrderLineID, boolean unquelyCoded, ArrayList workOrderIds, Date dateNeeded, boolean higherPrio) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        boolean hasPSPOOS = false;
        
        // A failure to read the module setting is passed to the handler, and the query then runs
        // without the out-of-service filter.
        try {
            hasPSPOOS = AppServer.getInstance().hasModule("PSPOOS");
        } catch (Exception ex) {
              ExceptionHandlerServer.handle(ex);
        }

        // Left at 0 when the query fails and the handler does not throw.
        int sum = 0;
        
        // Split the work order ids into batches of 999 each
        int maxasize = 999;
        int asize = 1;
        
        
        // Number of batches is floor(size/999)+1, so 999 ids give two slots with the second left
        // null. Because the IN loop below walks all slots, an exact multiple of 999 appends "IN
        // (null)", which matches no row but still keeps the OR valid.
        asize = (int)( (Math.floor((double)(workOrderIds != null ? workOrderIds.size() : 0)/maxasize)) + 1);        
        StringBuffer[] aWoIdsList = new StringBuffer[asize];
        // For loop to split a String into substrings
        if (workOrderIds != null && workOrderIds.size() > 0) {            
            int carraycnt = 0;
            int cnt = 0;
            StringBuffer woIdsList = new StringBuffer();
            for (int i = 0; i < workOrderIds.size(); i++) {
                
                // Starts a new batch once 999 ids are in the current one, keeping each IN list
                // within the 1000-element limit of an Oracle IN list; for example 2500 ids become
                // batches of 999, 999 and 502.
                if (cnt >= maxasize) {
                    carraycnt ++;
                    cnt = 0;
                    woIdsList = new StringBuffer();
                }
                // No separator before the first id of a batch
                woIdsList.append((cnt == 0 ? "" : ", ") + (workOrderIds.get(i)));
                // Reassigned on every id so the slot always points at the batch currently being
                // filled; the buffer is shared, not copied.
                aWoIdsList[carraycnt] = woIdsList;
                cnt++;
            }
        }
        
        
        try {            
            long statusIDCancel = AppServer.getInstance().getStatusID("WO", "40", getSession().getLocale());            
            long statusIDCompleted = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
            long statusIDWaitingForApproval = AppServer.getInstance().getStatusID("WO", "05", getSession().getLocale());
            // The inner query collects every reservation-per-grade row that shares a stock
            // definition with a reservation of the given line, so the sum covers reservations by
            // other lines on the same stock item.
            String sqlStatement = "SELECT SUM(C.QUANTITY) FROM " +
                                  " (SELECT DISTINCT SRPG1.STOCKRESERVATIONPERGRADE_ID\n" +
                                  "          FROM STOCKRESERVATIONPERGRADE SRPG1,\n" +
                                  "               STOCKRESERVATIONPERGRADE SRPG2,\n" +
                                  "               WORKORDERLINERESERVATION WOLR\n" +
                                  "         WHERE SRPG2.STOCKRESERVATIONPERGRADE_ID = WOLR.STOCKRESERVATIONPERGRADE_ID\n" +
                                  "           AND SRPG1.STOCKDEFINITIONPERITEM_ID = SRPG2.STOCKDEFINITIONPERITEM_ID\n" +
                                  "           AND WOLR.WORKORDERLINE_ID = ?" +                                  
                                  ") T,WORKORDER A, WORKORDERLINE B, WORKORDERLINERESERVATION C, STOCKROOM S " +
                                  " WHERE " +                                   
                                  " A.WORKORDER_ID = B.WORKORDER_ID " +
                                  " AND B.WORKORDERLINE_ID = C.WORKORDERLINE_ID AND T.STOCKRESERVATIONPERGRADE_ID = C.STOCKRESERVATIONPERGRADE_ID " +
                                  " AND B.WORKORDERLINE_ID <> ? " +
                                  " AND A.PROCESSINGSTOCKROOM_ID = S.STOCKROOM_ID " +
                                  " AND S.MANAGEDBYBU_ID = ? " +
                                  " AND A.DELIVERFROM = ? " +                                  
                                  " AND A.STATUS_ID NOT IN (" +
                                  statusIDCancel + ", " + 
                                  statusIDCompleted + ", " +
                                  statusIDWaitingForApproval + ") " +
                                  "AND (A.ORIGIN <> " + 6 +
                                  " OR (A.DRIVERSALES = 'N' AND A.MOUNTINGORDERSALES = 'N') " +
                                  ") " +
                                  " AND (A.AVAILABILITY <> ? " +
                                  "OR A.ALLOWPHASEDELIVERY = 'Y') ";
             
             
            // The ids are concatenated straight into the SQL rather than bound, so they must be
            // numeric values. With a null or empty list no work order filter is added at all and
            // every matching order counts.
            if (workOrderIds != null && workOrderIds.size() > 0)  { 
                sqlStatement += " AND (";
                StringBuffer sbuf = new StringBuffer(sqlStatement);
                
                for (int i = 0; i < asize; i++) {
                    if (i > 0) sbuf.append("OR ");
                    sbuf.append("A.WORKORDER_ID IN (" + aWoIdsList[i] + ") ");
                }
                sbuf.append(")");
                sqlStatement = sbuf.toString();
            }
            
            sqlStatement += " AND B.WORKORDERLINE_ID = C.WORKORDERLINE_ID ";
            if (!unquelyCoded)
                sqlStatement += " AND C.STOCKTYPE = ? ";
            
            // Higher priority means an earlier needed date, or the same date and a lower line id,
            // giving a strict total order so two lines never both count each other.
            if (higherPrio)
                sqlStatement += " AND (A.NEEDEDDATE < ? OR (A.NEEDEDDATE = ? AND B.WORKORDERLINE_ID < ?)) ";
            
            if (hasPSPOOS) {
                sqlStatement += " AND (NOT exists\n" +
                                "        (SELECT osp.status\n" +
                                "           FROM outofserviceproduct osp\n" +
                                "          WHERE osp.status = ? AND osp.stockreservationpergrade_id =\n" +
                                "                T.stockreservationpergrade_id\n" +
                                "            AND osp.sequencenumber =\n" +
                                "                (SELECT max(osp.sequencenumber)\n" +
                                "                   FROM outofserviceproduct osp\n" +
                                "                  WHERE osp.stockreservationpergrade_id =\n" +
                                "                        T.stockreservationpergrade_id)) OR not exists\n" +
                                "        (SELECT sa.oosrestriction_id\n" +
                                "           FROM stockroomoosactions sa\n" +
                                "          WHERE sa.stockroom_id = S.stockroom_id\n" +
                                "            AND sa.oosaction_id =  ?\n" +
                                "            AND sa.oosrestriction_id = ?)) ";
            }

            stmt = con.prepareStatement(sqlStatement);
            int i = 1;
            stmt.setLong(i++, workOrderLineID);
            stmt.setLong(i++, workOrderLineID);
            stmt.setLong(i++, getSession().getCurrentBusinessUnit().getID());
            stmt.setLong(i++, 2L);
            stmt.setInt(i++, 4);
            if (!unquelyCoded)
                stmt.setInt(i++, 1);
            
            if (higherPrio) {
                stmt.setDate(i++, dateNeeded);
                stmt.setDate(i++, dateNeeded);
                stmt.setLong(i++, workOrderLineID);
            }
            // Binds, in order, the out-of-service status, the reserve-items action and the
            // restriction id for the two NOT EXISTS tests.
            if (hasPSPOOS) {
                stmt.setLong(i++, 1);
                stmt.setLong(i++, OOSAction.ACTION_RESERVE_ITEMS_FROM_STOCKROOM);
                stmt.setLong(i++, 2L);
            }
            rs = stmt.executeQuery();

            // A SUM without GROUP BY always returns exactly one row; when nothing matches the
            // value is SQL null and getInt turns it into 0.
            rs.next();
            sum = rs.getInt(1);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return sum;
        
    }

    public void updateWorkOrderAvailability(Transaction trans, WorkOrder wo) throws ServerArchipelException {
        Connection con = trans.getConnection();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {

           String sqlStatement = " UPDATE WORKORDER SET AVAILABILITY  = ?, AVAILABILITYTIMESTAMP = ?, " +
                                 " TIMESTAMP = ?, SYSTEMUSER_ID = ? " +
                                 " WHERE WORKORDER_ID = ?  ";
            // stmt is still null here, so this close has nothing to release.
            DbUtils.close(stmt);

            stmt = con.prepareStatement(sqlStatement);

            // The availability timestamp comes from the work order, while the row timestamp is the
            // current server time.
            stmt.setLong(1, wo.getAvailability());
            stmt.setTimestamp(2, wo.getAvailabilityTimestamp());
            stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, getSession().getSysUserProfile().getID());
            stmt.setLong(5, wo.getID());

            stmt.execute();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

	/**
	 * Returns the SQL select expression for a list column index. Null means the column is not
	 * available on the current tab. Unmapped indexes such as 16, 25, 81, 90, 91 and 98 to 105
	 * return an empty string. The fragments use the aliases A, s, r, customer, dept1, dept2 and
	 * others, so they are valid only inside the query that defines those aliases.
	 */
	public String getDBColumnNameByIndex(int index) {
		// Open picklists for this work order, joined into one text value: listagg on Oracle 11.2+
		// (ordered by number descending), stragg otherwise. Status codes 40 and 60 of type PL are
		// left out; code 60 is listed separately in the history column.
		String sPickListNumber = " ( SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group (order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber "
				+ "  FROM " + "  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id " + " FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S "
				+ " WHERE PL.PICKLIST_ID=PLL.PICKLIST_ID" + " AND PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID" + " AND UPPER(PLO.BASELINETABLE)='" + "WORKORDERLINE" + "'"
				+ " AND PL.STATUS_ID=S.STATUS_ID AND S.STATUSTYPE = '" + "PL" + "' AND S.CODE <> '" + "40" + "' AND S.CODE <> '"
				+ "60" + "'" + " AND PLO.BASELINETYPE=B.ORIGIN"
				+ " AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID" + " AND WOL.WORKORDER_ID=B.WORKORDER_ID " + (isOracle112Compatible() ? "" : "order by picklistnumber desc") + ") x "
				+ "  where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id" + " group by A.WORKORDER_ID) ";

		// Same subquery as the open picklist column but keeps only status code 60 of type PL, so
		// the two columns never share a picklist.
		String sHistPickListNumber = " ( SELECT " + (isOracle112Compatible() ? "listagg(x.picklistnumber, ', ') within group (order by picklistnumber desc)" : "stragg(x.picklistnumber)") + " picklistnumber "
				+ "  FROM " + "  (SELECT distinct pl.picklistnumber, B.origin, B.Workorder_Id " + " FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, WORKORDER B, STATUS S "
				+ " WHERE PL.PICKLIST_ID=PLL.PICKLIST_ID" + " AND PLL.PICKLISTLINE_ID=PLO.PICKLISTLINE_ID" + " AND UPPER(PLO.BASELINETABLE)='" + "WORKORDERLINE" + "'"
				+ " AND PL.STATUS_ID=S.STATUS_ID AND S.STATUSTYPE = '" + "PL" + "' AND S.CODE = '" + "60" + "'" + " AND PLO.BASELINETYPE=B.ORIGIN"
				+ " AND PLO.BASELINETABLE_LINK_ID=WOL.WORKORDERLINE_ID" + " AND WOL.WORKORDER_ID=B.WORKORDER_ID " + (isOracle112Compatible() ? "" : "order by picklistnumber desc") + ") x "
				+ "  where x.origin = A.origin and x.Workorder_Id = A.Workorder_Id" + " group by A.WORKORDER_ID) ";

		String sCustomerRanking = "(select cr.ranking\n"
				+ "          from customerranking cr\n"
				+ "         where cr.customerranking_id = customer.customerranking_id)";

		// The line number comes from the most specific link present on the row. A wearer
		// employment link wins over a distribution point link, which wins over a customer link.
		// For each of the first two, the department's plant department code is tried first, then
		// the customer's. With no link set the value is an empty string.
		String sLineNumber = "case\n"
				+ "         when a.weareremployment_link_id is not null then\n"
				+ "          coalesce((select pd.code\n"
				+ "                     from weareremployment  we,\n"
				+ "                          distributionpoint dip,\n"
				+ "                          department        d\n"
				+ "                     left outer join plantdepartment pd\n"
				+ "                       on d.plantdepartment_id = pd.plantdepartment_id\n"
				+ "                    where a.weareremployment_link_id =\n"
				+ "                          we.weareremployment_id\n"
				+ "                      and we.distributionpoint_id = dip.distributionpoint_id\n"
				+ "                      and dip.department_id = d.department_id),\n"
				+ "                   (select pd.code\n"
				+ "                      from weareremployment  we,\n"
				+ "                           distributionpoint dip,\n"
				+ "                           department        d,\n"
				+ "                           customer          c\n"
				+ "                      left outer join plantdepartment pd\n"
				+ "                        on c.plantdepartment_id = pd.plantdepartment_id\n"
				+ "                     where a.weareremployment_link_id = we.weareremployment_id\n"
				+ "                       and we.distributionpoint_id = dip.distributionpoint_id\n"
				+ "                       and dip.department_id = d.department_id\n"
				+ "                       and d.customer_id = c.customer_id))\n"
				+ "         when a.distributionpoint_link_id is not null then\n"
				+ "          coalesce((select pd.code\n"
				+ "                     from distributionpoint dip, department d\n"
				+ "                     left outer join plantdepartment pd\n"
				+ "                       on d.plantdepartment_id = pd.plantdepartment_id\n"
				+ "                    where a.distributionpoint_link_id =\n"
				+ "                          dip.distributionpoint_id\n"
				+ "                      and dip.department_id = d.department_id),\n"
				+ "                   (select pd.code\n"
				+ "                      from distributionpoint dip, department d, customer c\n"
				+ "                      left outer join plantdepartment pd\n"
				+ "                        on c.plantdepartment_id = pd.plantdepartment_id\n"
				+ "                     where a.distributionpoint_link_id =\n"
				+ "                           dip.distributionpoint_id\n"
				+ "                       and dip.department_id = d.department_id\n"
				+ "                       and d.customer_id = c.customer_id))\n"
				+ "         when a.customer_link_id is not null then\n"
				+ "          (select pd.code\n" + "             from customer c\n"
				+ "             left outer join plantdepartment pd\n"
				+ "               on c.plantdepartment_id = pd.plantdepartment_id\n"
				+ "            where a.customer_link_id = c.customer_id)\n"
				+ "         else\n" + "          ''\n" + "       end";

		// The department from dept2 takes precedence over dept1; the trailing null adds nothing
		// but keeps the coalesce form.
		String sDepartmentNumber = "coalesce(dept2.departmentnumber, dept1.departmentnumber, null)";
		String sDepartmentName = "coalesce(dept2.description, dept1.description, null)";

		// Sum of substitute quantities over all lines of the work order; null when the order has
		// no lines.
		String sSubstitutes = "(select sum(wol.QUANTITYSUBSTITUTE)\n"
				+ "          from workorderline wol\n"
				+ "         where wol.workorder_id = a.workorder_id)";

		// Some columns only exist outside tabs 0 and 1
		switch (index) {
		case 1:
			return "s.code";

		case 2:
			// Needed date is hidden on tabs 0 and 1, while deliverfrom in case 13 is shown only
			// there. The two columns therefore never appear on the same tab.
			return ((getTabNr() == 0 || getTabNr() == 1) ? null : "A.neededdate");

		case 3:
			return "A.expectedcompletedate";

		case 4:
			return "r.routenumber";

		case 5:
			return "r.description";

		case 6:
			// Drive day description in the session language; the language ID is passed as a
			// string.
			return PersistenceDelegate.getCFsDescriptionSubSelect("r.drivingday_id", "day", getSession().getCurrentLanguage().getID() + "");

		case 7:
			return "customer.customernumber";

		case 8:
			return "customer.name";

		case 9:
			return sDepartmentNumber;

		case 10:
			return sDepartmentName;

		case 11:
			return "A.SYSTEMUSER_ID";

		case 12:
			return "A.TIMESTAMP";

		case 13:
			return ((getTabNr() == 0 || getTabNr() == 1) ? "A.deliverfrom" : null);

		case 14:
			return "a.ordered";

		case 15:
			return "a.referencenumber";

		case 17:
			return "a.entrydate";

		case 18:
			return "a.requestdate";

		case 19:
			return "a.completiondate";

		case 20:
			return "a.customerowned";

		case 21:
			return "a.billtocustomerrelated";

		case 22:
			return "a.allowphasedelivery";

		case 23:
			return "A.labelsprinted";

		case 24:
			return "A.emblempicklistprinted";

		case 26:
			return "(select bu.code from businessunit bu where bu.businessunit_id = a.businessunit_id)";

		case 27:
			return "A.REMARK";

		case 28:
			return "a.availability";

		case 29:
			return sSubstitutes;

		case 30:
			return "a.directinvoice";

		case 31:
			return "bu2.code";

		case 32:
			return "dpoint.description";

		case 33:
			return "stm.code";

		case 34:
			return "stm.description";

		case 35:
			// Reason code columns 35 and 36 are hidden on tabs 0 and 1.
			return ((getTabNr() == 0 || getTabNr() == 1) ? null : "RC.CODE");

		case 36:
			return ((getTabNr() == 0 || getTabNr() == 1) ? null : getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", getSession().getCurrentLanguage().getID() + ""));

		case 37:
			return "A.STARTRENTFROM";

		case 38:
			return "A.STARTRENTDATE";

		case 39:
			return "pld.code";

		case 40:
			return "pld.description";

		case 41:
			return "a.creationuser_id";

		case 42:
			return "a.webuser";

		case 43:
			return "a.replacement";

		case 44:
			return "a.workorderprinted";

		case 45:
			return sPickListNumber;

		case 46:
			return "A.LASTPRINTED_DATE";

		case 47:
			return "A.LASTPRINTEDSYSTEMUSER_ID";

		case 48:
			return "SR.CODE";

		case 49:
			return "SR.NAME";

		case 50:
			return "bu3.code";

		case 51:
			return "pl.code";

		case 52:
			return "a.fixedstockroom";

		case 53:
			return "a.expressorder";

		case 54:
			return "A.AVAILABILITYTIMESTAMP";

		case 55:
			return "movedWE.wearernumber";

		case 56:
			return "movedWE.wearername";

		case 57:
			return "movedCust.customernumber";

		case 58:
			return "opr.sequencenumber";

		case 59:
			return "opr.prioritycode";

		case 60:
			return getCFsDescriptionSubSelect("A.ORDERPRIORITY_ID", "orderpriority", "" + getSession().getCurrentLanguage().getID());

		case 61:
			return "opr.active";

		case 62:
			return "opr.prioritycolor";

		case 63:
			return sCustomerRanking;

		case 64:
			return "B.WEARERNUMBER";

		case 65:
			return "B.WEARERNAME";

		case 66:
			return "C.remark";

		case 67:
			return "A.AXAPTAVKONR";

		case 68:
			return "A.EXPORTED";

		case 69:
			return "A.EXPORTDATE";

		case 70:
			// Driver sales is hidden on tabs 0 and 1, like the reason code columns.
			return ((getTabNr() == 0 || getTabNr() == 1) ? null : "A.DRIVERSALES");

		case 71:
			return "E.EMPLOYEENUMBER";

		case 72:
			return "E.NAME";

		case 73:
			return "(select t.code from truck t where t.truck_id = a.truck_id )";

		case 74:
			return "(select T.DESCRIPTION from truck t where t.truck_id = a.truck_id )";

		case 75:
			return "A.SLADELIVERYDATE";

		case 76:
			return sLineNumber;

		case 77:
			return "A.RESERVATIONTIMESTAMP";

		case 78:
			return "(select WORN.REFERENCENUMBER from woreferencenumber WORN where WORN.woreferencenumber_id = a.woreferencenumber_id)";

		case 79:
			return "(select WORN.DESCRIPTION from woreferencenumber WORN where WORN.woreferencenumber_id = a.woreferencenumber_id)";

		case 80:
			return "(select bu.code from businessunit bu where bu.businessunit_id = a.internalprocessingbu_id)";

		case 82:
			return "(select debtor.name from customer debtor where debtor.customer_id = a.debtor_id)";

		case 83:
			return "(select debtor.customernumber from customer debtor where debtor.customer_id = a.debtor_id)";

		case 84:
			return "(select dt.code from deliveryterm dt where dt.deliveryterm_id = a.deliveryterm_id)";

		case 85:
			return getCFsDescriptionSubSelect("A.deliveryterm_id", "deliveryterm", "" + getSession().getCurrentLanguage().getID());

		case 86:
			return "(select st.code from shipmenttype st where st.shipmenttype_id = a.shipmenttype_id)";

		case 87:
			return getCFsDescriptionSubSelect("A.shipmenttype_id", "shipmenttype", "" + getSession().getCurrentLanguage().getID());

		case 88:
			return "(select cp.name from contactperson CP where a.CONTACTPERSON_ID = CP.CONTACTPERSON_ID)";

		case 89:
			return "(select cp.contactpersonnumber from contactperson CP where a.CONTACTPERSON_ID = CP.CONTACTPERSON_ID)";

		case 92:
			return "(select cm.code from communicationmethod cm where cm.communicationmethod_id = a.communicationmethod_id)";

		case 93:
			return getCFsDescriptionSubSelect("A.communicationmethod_id", "communicationmethod", "" + getSession().getCurrentLanguage().getID());

		case 94:
			return "A.OPPORTUNITY";

		case 95:
			return "A.ADDEDTOITEMPICKINGPOOL";

		case 96:
			return "approvalu.username";

		case 97:
			return "approvalu.fullname";

		case 106:
			return sHistPickListNumber;

		case 107:
			return "A.APPROVEDBYCUSTOMER";

		case 109:
			return "pohop.sequencenumber";

		case 110:
			return "pohop.prioritycode";

		case 111:
			// Uses poh.orderpriority_id, not A.ORDERPRIORITY_ID as case 60 does, so this
			// description follows the poh priority that the pohop columns show.
			return getCFsDescriptionSubSelect("poh.orderpriority_id", "orderpriority", "" + getSession().getCurrentLanguage().getID());

		case 112:
			return "pohop.prioritycolor";

		case 113:
			return "pohop.purchasecategory";

		case 114:
			return "A.INTERNALSHIPPINGDATE";

		case 115:
			return "C.FIRSTNAME";

		default:
			return "";
		}
	}

	/**
	 * Returns the work orders linked through reservation lines to the given stock reservation per
	 * grade. Only work orders with deliverfrom 2 and status type WO with codes 10, 20 or 25 are
	 * included, highest ID first. Each WorkOrder has only its ID set. If an exception is handled,
	 * the result may be null or partly filled.
	 */
	@Override
	public ArrayList getWorkOrdersForSRG(Transaction trans, long stokReservationPerGradeID) throws ServerArchipelException {
		// The connection belongs to the transaction and is not closed here; only the result set
		// and statement are.
		Connection con = trans.getConnection();

		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList al = null;

		try {
			// distinct is needed because a work order with several reserved lines would otherwise
			// appear once per line.
			String sqlString = " select distinct wol.workorder_id "
					+ "from stockreservationpergrade srg, workorderlinereservation wolr, workorderline wol, workorder wo, status s "
					+ " where   srg.stockreservationpergrade_id=wolr.stockreservationpergrade_id "
					+ " and wolr.workorderline_id=wol.workorderline_id " + " and wol.workorder_id=wo.workorder_id "
					+ " and wo.status_id=s.status_id "
					+ " and srg.stockreservationpergrade_id = ? " // 1
					+ " and wo.deliverfrom= 2 " + " and s.statustype='WO' "
					+ " and s.code in ('10', '20', '25' ) "
					+ " order by wol.workorder_id desc";

			stmt = con.prepareStatement(sqlString);
			stmt.setLong(1, stokReservationPerGradeID);
			rs = stmt.executeQuery();

			al = new ArrayList();
			while (rs.next()) {
				WorkOrder wo = new WorkOrder();
				wo.setID(rs.getLong(1));
				al.add(wo);
			}
		} catch (Exception e) {
			// Errors go to the server exception handler. Whether this returns or throws depends on
			// that handler.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Releases the result set and statement on every path, including when preparing or
			// executing fails.
			DbUtils.close(rs, stmt);
		}
		return al;
	}

    private ArrayList getResultWOForDynamicGetCollection(SelectionCriteria sc, boolean onlyApproved, boolean hasAxapta, int tabNr) throws ServerArchipelException {
        ArrayList rsList = new ArrayList();
        try {
            if (sc != null) {
                ConditionObject co;
                co = sc.getConditionForField("retrieveDataOption");
                if (co != null) {
                    this.setRetrieveDataOption(((Byte) co.value).byteValue());
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("selectDate");
                if (co != null) {
                    this.setDateSelect(((Integer) co.value).intValue());
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("selectDateFrom");
                if (co != null) {
                    this.setDateFrom((Date) co.value);
                    sc.removeCondition(co);
                }
                co = sc.getConditionForField("selectDateTo");
                if (co != null) {
                    this.setDateTo((Date) co.value);
                    sc.removeCondition(co);
                }
            }

            StringBuffer sqlStatement = new StringBuffer();

            sqlStatement.append(
                    " from workorder A "
                            + ((sc.getVisibleColumns().contains(71) || sc.getVisibleColumns().contains(72))
                                    ? "        left outer join EMPLOYEE E on A.DRIVEREMPLOYEE_ID = E.EMPLOYEE_ID  "
                                    : " ")
                            + "        left outer join (stockroom sr join (businessunit bu3 join plant pl on bu3.plant_id = pl.plant_id) on sr.managedbybu_id = bu3.businessunit_id) on a.processingstockroom_id = sr.stockroom_id "
                            + ((sc.getVisibleColumns().contains(96) || sc.getVisibleColumns().contains(97))
                                    ? "        left outer join systemuser approvalu on a.approvaluser_id = approvalu.systemuser_id "
                                    : " ")
                            + "        left outer join systemuser sysu on a.creationuser_id = sysu.systemuser_id "
                            + "        left outer join weareremployment_link B \n"
                            + "                    on A.weareremployment_link_id = \n"
                            + "                       B.WEAREREMPLOYMENT_LINK_ID ");

            // OPR
            boolean priorityUsedAsSelectionCriteria = sc.getConditionForField("PRIORITY_CODE") != null || sc.getConditionForField("SEQUENCENUMBER") != null;
            if (priorityUsedAsSelectionCriteria 
                        || sc.getVisibleColumns().contains(58)
                        || sc.getVisibleColumns().contains(61)
                        || sc.getVisibleColumns().contains(59)
                        || sc.getVisibleColumns().contains(62)
                        || sc.getVisibleColumns().contains(60)
                        ) {
                sqlStatement.append(
                    " LEFT OUTER JOIN orderpriority opr ON a.orderpriority_id = opr.orderpriority_id ");
            }
            
            // POHOP
            boolean poPriorityUsedAsSelectionCriteria = sc.getConditionForField("INTERNAL_PO_PRIORITY_CODE") != null 
                    || sc.getConditionForField("INTERNAL_PO_PRIORITY_NUMBER") != null;
            if (poPriorityUsedAsSelectionCriteria 
                        || sc.getVisibleColumns().contains(109)
                        || sc.getVisibleColumns().contains(110)
                        || sc.getVisibleColumns().contains(111)
                        || sc.getVisibleColumns().contains(112)
                        || sc.getVisibleColumns().contains(113)
                        ) {
                sqlStatement.append(" left join purchaseorderheader poh"
                    + " on A.Referencenumber = to_char(poh.purchaseordernumber) "
                    + " left join orderpriority pohop on poh.orderpriority_id = pohop.orderpriority_id ");
            }
            
            // R
            boolean routeUsedAsSelectionCriteria = sc.getConditionForField("ROUTENUMBER") != null || sc.getConditionForField("DRIVINGDAY") != null;
            if (routeUsedAsSelectionCriteria || sc.getVisibleColumns().contains(4)
                        || sc.getVisibleColumns().contains(5)
                        || sc.getVisibleColumns().contains(6)) {
                sqlStatement.append(" " + " left outer join route r on A.route_id = r.route_id ");
            }

            if (sc.getVisibleColumns().contains(8)
                        || sc.getVisibleColumns().contains(7)
                        || sc.getVisibleColumns().contains(20)
                        || sc.getVisibleColumns().contains(15)
                        || sc.getVisibleColumns().contains(33)
                        || sc.getVisibleColumns().contains(34)) {
                sqlStatement.append("   left outer join customer on A.customer_link_id = customer.customer_id "
                        + "        left outer join serviceteam stm on customer.serviceteam_id = stm.serviceteam_id ");
            }

            //If one of these fields This join will execute  
            if (sc.getVisibleColumns().contains(65)
                    || sc.getVisibleColumns().contains(115)
                    || sc.getVisibleColumns().contains(64)
                    || sc.getVisibleColumns().contains(66) || this.getTabNr() == 3) {
                sqlStatement.append("        left outer join " + "                ( weareremployment BB left outer join wearer C "
                        + "                                      on BB.wearer_id = C.wearer_id ) "
                        + "            on A.weareremployment_link_id = BB.WEAREREMPLOYMENT_ID ");
            }

            if (sc.getVisibleColumns().contains(26)
                        || sc.getVisibleColumns().contains(31)) {
                sqlStatement.append("        left outer join businessunit bu2 on a.invoicebusinessunit_id = bu2.businessunit_id ");
            }

            if (sc.getVisibleColumns().contains(39)
                        || sc.getVisibleColumns().contains(40)) {
                sqlStatement.append("        left outer join plantdepartment pld on a.plantdepartment_id = pld.plantdepartment_id ");
            }
            //If one of these fields This join will execute  
            if (sc.getVisibleColumns().contains(32)
                    || sc.getVisibleColumns().contains(9)
                    || sc.getVisibleColumns().contains(10)
                    || this.getTabNr() == 3) {
                sqlStatement.append("    left outer join (  " + "distributionpoint_link dpoint left outer join           " + "    ( distributionpoint p left outer join department dept2 "
                        + "                    on dept2.department_id = p.department_id ) " + "                  on dpoint.distributionpoint_id = p.distributionpoint_id ) "
                        + "    on A.distributionpoint_link_id = dpoint.distributionpoint_link_id ");
            }
            //If one of these fields This join will execute  
            if (sc.getVisibleColumns().contains(9)
                    || sc.getVisibleColumns().contains(10)
                    || sc.getVisibleColumns().contains(64)
                    || sc.getVisibleColumns().contains(65)
                    || sc.getVisibleColumns().contains(115)
                    || sc.getVisibleColumns().contains(66)) {
                sqlStatement.append("    left outer join      "
                        + "(weareremployment_link wel left outer join         (distributionpoint_link dp_link left outer join           "
                        + " ( distributionpoint dp1 left outer join department dept1 "
                        + "        on dept1.department_id = dp1.department_id )       "
                        + " on dp1.distributionpoint_id = dp_link.distributionpoint_id) "
                        + "       on wel.distributionpoint_link_id = dp_link.distributionpoint_link_id)      "
                        + "on A.weareremployment_link_id = wel.weareremployment_link_id ");
            }

            if (sc.getVisibleColumns().contains(57)
                    || sc.getVisibleColumns().contains(56)
                    || sc.getVisibleColumns().contains(55)) {
                sqlStatement.append("left outer join(weareremployment_link movedWE\n"
                          + "  join distributionpoint dp\n"
                          + "    on dp.distributionpoint_id = movedWE.Distributionpoint_Link_Id\n"
                          + "  join department d\n"
                          + "    on d.department_id = dp.department_id\n"
                          + "  join customer movedCust\n"
                          + "    on movedCust.customer_id = d.customer_id) on movedWE.Weareremployment_Link_Id = A.movedweareremploymentlink_id");
            }

            sqlStatement.append("      , status s, reasoncode rc where A.status_id = s.status_id and "
                + " a.reasoncode_id = rc.reasoncode_id  ");

            sqlStatement.append(" and "
                    + ((this.getRetrieveDataOption() != 0) && (this.getRetrieveDataOption() != 2)
                    ? " A.businessunit_id IN (select ssbu.businessunit_id from stockroomsservicingbu ssbu, stockroom sr2 where ssbu.stockroom_id = sr2.stockroom_id and sr2.managedbybu_id = ?)  AND A.processingstockroom_id IN (SELECT stockroom.stockroom_id FROM stockroom WHERE stockroom.managedbybu_id = ?)"
                            : "a.businessunit_id = ? "));

            //Dateselect:
            String selectDateFilter = "";
            
            switch (getDateSelect()) {
                case 2:
                    selectDateFilter = " and ? <= A.entryDate and A.entryDate <= ? ";
                    break;
                case 3:
                    selectDateFilter = " and ? <= A.neededDate and A.neededDate <= ? ";
                    break;
                case 4:
                    selectDateFilter = " and ? <= A.requestDate and A.requestDate <= ? ";
                    break;
                case 5:
                    selectDateFilter = " and ? <= A.internalShippingDate and A.internalShippingDate <= ? ";
                    break;
                case 6:
                    selectDateFilter = " and ? <= A.expectedCompleteDate and A.expectedCompleteDate <= ? ";
                    break;
            }
            sqlStatement.append(selectDateFilter);

            ArrayList statusIn = new ArrayList(); //String
            ArrayList statusNotIn = new ArrayList(); //String
            ArrayList originIn = new ArrayList();
            ArrayList originNotIn = new ArrayList();
            if (onlyApproved == true) {
                statusNotIn = addValueToArray(statusNotIn, "05", null);
                originNotIn = addValueToArray(originNotIn, 7, null);
            } else {
                if (tabNr == 7) {
                    statusIn = addValueToArray(statusIn, "05", statusNotIn);
                    sqlStatement.append(" and A.approvedbycustomer = 1");
                } else {
                    statusIn = addValueToArray(statusIn, "05", statusNotIn);
                    sqlStatement.append(" and A.approvedbycustomer != 1");
                }

                sqlStatement.append(" and exists (select d.businessunit_id from businessunitsperusergroup d ,systemuser e where  d.businessunit_id = a.businessunit_id and d.usergroup_id = e.usergroup_id and e.systemuser_id = ? )");
            }

            ArrayList statusesNew = getStatusStrFromCondition(sc, "statusnew", "10", true);
            ArrayList statusesInProgress = getStatusStrFromCondition(sc, "statusinprogress", "20", false);
            ArrayList statusesPicked = getStatusStrFromCondition(sc, "statusinprogress", "15", true);
            ArrayList statusesWithPriority = getStatusStrFromCondition(sc, "statuswithpriority", "25", true);
            ArrayList statusesComplete = getStatusStrFromCondition(sc, "statuscomplete", "30", true);
            ArrayList statusesCancelled = getStatusStrFromCondition(sc, "statuscancelled", "40", true);
            if (statusesNew != null) {
                if (!statusesNew.get(1).equals("")) {
                    statusNotIn = addValueToArray(statusNotIn, "10", null);
                }
                if (!statusesNew.get(0).equals("")) {
                    statusIn = addValueToArray(statusIn, "10", statusNotIn);
                }
            }

            if (statusesInProgress != null) {
                if (!statusesInProgress.get(1).equals("")) {
                    statusNotIn = addValueToArray(statusNotIn, "20", null);
                }
                if (!statusesInProgress.get(0).equals("")) {
                    statusIn = addValueToArray(statusIn, "20", statusNotIn);
                }
            }

            if (statusesPicked != null) {
                if (!statusesPicked.get(1).equals("")) {
                    statusNotIn = addValueToArray(statusNotIn, "15", null);
                }
                if (!statusesPicked.get(0).equals("")) {
                    statusIn = addValueToArray(statusIn, "15", statusNotIn);
                }
            }

            if (statusesWithPriority != null) {
                if (!statusesWithPriority.get(1).equals("")) {
                    statusNotIn = addValueToArray(statusNotIn, "25", null);
                }
                if (!statusesWithPriority.get(0).equals("")) {
                    statusIn = addValueToArray(statusIn, "25", statusNotIn);
                }
            }

            if (statusesComplete != null) {
                if (!statusesComplete.get(1).equals("")) {
                    statusNotIn = addValueToArray(statusNotIn, "30", null);
                }
                if (!statusesComplete.get(0).equals("")) {
                    statusIn = addValueToArray(statusIn, "30", statusNotIn);
                }
            }

            if (statusesCancelled != null) {
                if (!statusesCancelled.get(1).equals("")) {
                    statusNotIn = addValueToArray(statusNotIn, "40", null);
                }
                if (!statusesCancelled.get(0).equals("")) {
                    statusIn = addValueToArray(statusIn, "40", statusNotIn);
                }
            }

            if ((statusNotIn != null) && (statusNotIn.size() > 0) && (statusIn != null) && (statusIn.size() > 0)) {
                for (int i = 0; i < statusNotIn.size(); i++) {
                    int index = statusIn.indexOf(statusNotIn.get(i));
                    if (index >= 0) {
                        statusIn.remove(index);
                    }
                }
            }
            if ((statusIn != null) && (statusIn.size() > 0)) {
                sqlStatement.append(" AND s.code in ( ");
                for (int i = 0; i < statusIn.size(); i++) {
                    sqlStatement.append("'" + statusIn.get(i) + "'" + ", ");
                }
                sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length()).append(") ");
            } else if ((statusNotIn != null) && (statusNotIn.size() > 0)) {
                sqlStatement.append(" AND s.code not in ( ");
                for (int i = 0; i < statusNotIn.size(); i++) {
                    sqlStatement.append("'" + statusNotIn.get(i) + "'" + ", ");
                }
                sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length()).append(") ");
            }

            ConditionObject codept = null;
            ConditionObject cosubst = null;
            this.setExistSubst(0);
            ConditionObject co;
            if (sc != null) {
                co = sc.getConditionForField("stockroomsel");
                if (co != null) {
                    long stockRoomID = ((Long) co.value).longValue();
                    sqlStatement.append(" and a.processingstockroom_id=" + stockRoomID + " ");
                    sc.removeCondition(co);
                }

                co = sc.getConditionForField("nostockdeliv");
                if (co != null) {
                    originNotIn = addValueToArray(originNotIn, 8, null);
                    originNotIn = addValueToArray(originNotIn, 9, null);
                    sc.removeCondition(co);
                }
                
                co = sc.getConditionForField("stockdeliv");
                if (co != null) {                   
                    sqlStatement.append(" and (nvl(a.weareremployment_link_id, 0) = 0)");
                    originIn = addValueToArray(originIn, 8, originNotIn);
                    originIn = addValueToArray(originIn, 9, originNotIn);
                    sc.removeCondition(co);
                }
                
                co = sc.getConditionForField("allgarmsel");
                if (co != null) {
                    sqlStatement.append(" and( ( a.weareremployment_link_id is not null ) or (a.origin = 6 ))");
                    sc.removeCondition(co);
                }
                

                co = sc.getConditionForField("custsel");
                if (co != null) {
                    sqlStatement.append(" and( a.customer_link_id = ? or "
                            + " dept2.customer_id =  ? )");
                }

                co = sc.getConditionForField("poolselection");
                if (co != null) {
                    sqlStatement.append(" and   ( nvl(a.weareremployment_link_id, 0) = 0 and (a.origin not in ( 6 , 7 , 12))) ");
                    sc.removeCondition(co);
                }

                co = sc.getConditionForField("stockReplenishmentSelection");
                if (co != null) {
                    sqlStatement.append(" and (nvl(a.weareremployment_link_id, 0) = 0 and a.origin = 12) ");
                    sc.removeCondition(co);
                }

                codept = sc.getConditionForField("wo_deptnumber");
                String stmp = "";
                if (codept != null) {
                    stmp = " AND ( " + getOneWhereClause("wo_deptnumber", "dept1.departmentnumber", codept.relOperator, codept.value.toString());
                    if ((codept.relOperator == 13) || (codept.relOperator == 14)) {
                        stmp += " AND ";
                    } else {
                        stmp += " OR ";
                    }
                    stmp += getOneWhereClause("wo_deptnumber", "dept2.departmentnumber", codept.relOperator, codept.value.toString()) + " ) ";
                    sc.removeCondition(codept);
                    sqlStatement.append(stmp);
                }
                codept = sc.getConditionForField("wo_deptname");
                stmp = "";
                if (codept != null) {
                    // quotes inside the value are doubled so the SQL literal stays closed
                    String deptName = codept.value.toString().replace("'", "''");
                    stmp = " AND ( " + getOneWhereClause("wo_deptname", "dept1.description", codept.relOperator, "'" + deptName + "'");
                    if ((codept.relOperator == 13) || (codept.relOperator == 14)) {
                        stmp += " AND ";
                    } else {
                        stmp += " OR ";
                    }
                    stmp += getOneWhereClause("wo_deptname", "dept2.description", codept.relOperator, "'" + deptName + "'") + " ) ";
                    sc.removeCondition(codept);
                    sqlStatement.append(stmp);
                }
                cosubst = sc.getConditionForField("existSubstitutes");

                if (cosubst != null) {
                    if (cosubst.value.toString().equals("Y")) {
                        this.setExistSubst(1);
                    }
                    if (cosubst.value.toString().equals("N")) {
                        this.setExistSubst(2);
                    }
                    sc.removeCondition(cosubst);
                }
                
                co = sc.getConditionForField("DRIVINGDAY");                
                
                if(co != null) {
                    sqlStatement.append(" AND R.DRIVINGDAY_ID IN (SELECT DAY_ID FROM DAY_DESC WHERE UPPER(DESCRIPTION)  LIKE UPPER('" + co.value.toString().replace("'", "''")+"%')" + " AND LANGUAGE_ID = " + getSession().getCurrentLanguage().getID() + " )") ;
                    sc.removeCondition(co);
                }
                 
                //
                // BEGIN ORIGIN, if IN and NOT IN
                //
                Iterator it = sc.getConditions().iterator();
                ArrayList toRemove = new ArrayList();
                while (it.hasNext()) {
                    co = (ConditionObject) it.next();
                    if ((co.field.equals("origin")) && (co.boolOperator == 9)) {
                        if (co.relOperator == 1) {
                            originIn = addValueToArray(originIn, co.value.toString(), null);
                            toRemove.add(co);
                        }
                        if (co.relOperator == 2) {
                            originNotIn = addValueToArray(originNotIn, co.value.toString(), originIn);
                            toRemove.add(co);
                        }
                    }
                }
                if ((toRemove != null) && (toRemove.size() > 0)) {
                    it = toRemove.iterator();
                    while (it.hasNext()) {
                        sc.removeCondition((ConditionObject) it.next());
                    }
                }
                if ((originNotIn != null) && (originNotIn.size() > 0) && (originIn != null) && (originIn.size() > 0)) {
                    for (int i = 0; i < originNotIn.size(); i++) {
                        int index = originIn.indexOf(originNotIn.get(i));
                        if (index >= 0) {
                            originIn.remove(index);
                        }
                    }
                }
                if ((originIn != null) && (originIn.size() > 0)) {
                    sqlStatement.append(" AND a.origin in ( ");
                    for (int i = 0; i < originIn.size(); i++) {
                        sqlStatement.append(originIn.get(i) + ", ");
                    }
                    sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length()).append(") ");
                } else if ((originNotIn != null) && (originNotIn.size() > 0)) {
                    sqlStatement.append(" AND a.origin not in ( ");
                    for (int i = 0; i < originNotIn.size(); i++) {
                        sqlStatement.append(originNotIn.get(i) + ", ");
                    }
                    sqlStatement = sqlStatement.delete(sqlStatement.length() - 2, sqlStatement.length()).append(") ");
                }
                //
                // END ORIGIN, if IN and NOT IN
                //

                //
                // BEGIN PICKLISTNUMBER
                //
                co = sc.getConditionForField("pl.picklistnumber");
                if (co != null) {
                    sqlStatement.append(" AND 0 < (select count(1) "
                            + "          from workorderline      wol, "
                            + "               picklistlineorigin plo, "
                            + "               picklistline       pll, "
                            + "               picklist           pl "
                            + "         where PL.PICKLIST_ID = PLL.PICKLIST_ID "
                            + "           AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
                            + "           AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' "
                            + "           AND PLO.BASELINETYPE = A.ORIGIN "
                            + "           AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
                            + "           AND WOL.WORKORDER_ID = A.WORKORDER_ID ");
                    sqlStatement.append(" AND " + getOneWhereClause("pl.picklistnumber", "pl.picklistnumber", co.relOperator, co.value.toString()) + ")");
                    sc.removeCondition(co);
                }
                //
                // END PICKLISTNUMBER
                //

                //ITEM PICKING
                co = sc.getConditionForField("ADDEDTOITEMPICKINGPOOL");
                if (co != null) {
                    sqlStatement.append(" AND "
                            + getOneWhereClause("ADDEDTOITEMPICKINGPOOL", "A.ADDEDTOITEMPICKINGPOOL",
                            co.relOperator, co.value.toString().equals("Y") ? "1" : "0"));
                    sc.removeCondition(co);
                } 
            }
 
            SelectionCriteria copySC = null;
            Object osc = sc.makeCopy();
            if (osc instanceof SelectionCriteria) {
                copySC = (SelectionCriteria) osc;
            }
            if (copySC.getConditionForField("custsel") != null) {
                copySC.removeCondition(sc.getConditionForField("custsel"));
            }
            String sqlWhere = getSQLWhere(copySC);
            if (sqlWhere != null) {
                sqlStatement.append(" AND " + sqlWhere);
            }
            rsList.add(sqlStatement.toString());
            if (sqlWhere != null) {
                rsList.add(sqlStatement.toString());
            }
            return rsList;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

    @Override
    public ArrayList dynamicGetCollection(Transaction trans, SelectionCriteria sc, boolean onlyApproved, boolean hasAxapta, int tabNr) throws ServerArchipelException {
        // The tab number must be set before any SQL is built, because the base query, the fixed
        // columns and the row mapping all branch on it.
        setTabNr(tabNr);
        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        Long poNumber = 0L; // put poNumber from purchase order by work-order selection into a variable
        boolean showWOlinkedPO = false;
        boolean hasWearerWeb = false;
        try {
            // A failure to read module availability is logged and treated as "module absent", so
            // the approval mapping below falls back to value 0.
            hasWearerWeb = AppServer.getInstance().hasModule("WEARERWEB");
        } catch (Exception ex) {
            hasWearerWeb = false;
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        try {
            // get purchaseordernumber
            if (sc.getConditionForField("PONumber") != null) {
                poNumber = (Long) sc.getConditionForField("PONumber").value;
                showWOlinkedPO = true;
                // The condition is removed here so that getSQLWhere and doBindVariables neither
                // render nor bind it a second time.
                sc.removeCondition(sc.getConditionForField("PONumber"));
            }
            // The PONumber condition must already be removed at this point, so the base statement
            // is built without it.
            ArrayList SQLs = getResultWOForDynamicGetCollection(sc, onlyApproved, hasAxapta, getTabNr());
            String sqlStatement = (String) SQLs.get(0);
            // check customer select
            SelectionCriteria.ConditionObject co = sc.getConditionForField("custsel");
            long customerID = -999;
            if (co != null) {
                customerID = ((Long) co.value).longValue();
                sc.removeCondition(co);
            }
            // check approved by customer field
            SelectionCriteria.ConditionObject conditionForField = sc.getConditionForField("APPROVEDBYCUSTOMER");
            if (conditionForField != null) {
                // This compares the stored value against the String "true". A condition whose
                // value is not a String of that form stays unchanged.
                if (conditionForField.value.equals("true")) {
                    conditionForField.value = "2";
                }
                if (conditionForField.value.equals("false")) {
                    if (hasWearerWeb) {
                        conditionForField.value = "1";
                    } else {
                        conditionForField.value = "0";
                    }
                }
            }
            // The three UNION branches find work orders linked to the purchase order in three
            // ways: directly on the work order line, through the line-to-PO-line link table, or
            // through an emblem or emblem-PO link. Each branch has one placeholder, and all three
            // get the same PO number.
            if (showWOlinkedPO) {
                // Appended text starts with "and", so the base statement must already end inside a
                // WHERE clause.
                sqlStatement += "and A.workorder_id in     (select distinct a.workorder_id\n"
                        + "                          from workorder           a,\n"
                        + "                               workorderline       b,\n"
                        + "                               purchaseorderline pol,\n"
                        + "                               purchaseorderheader poh\n"
                        + "                         where a.workorder_id = b.workorder_id\n"
                        + "                           and pol.purchaseorderheader_id =\n"
                        + "                               poh.purchaseorderheader_id\n"
                        + "                           and b.purchaseorderline_id =\n"
                        + "                               pol.purchaseorderline_id\n"
                        + "                           and poh.purchaseordernumber = ?\n"
                        + "                        \n"
                        + "                        UNION\n"
                        + "                        select distinct a.workorder_id\n"
                        + "                          from workorder a, workorderline b\n"
                        + "                          join workorderlinepurchordline wolpol\n"
                        + "                            on b.workorderline_id = wolpol.workorderline_id,\n"
                        + "                         purchaseorderline pol, purchaseorderheader poh\n"
                        + "                         where (a.workorder_id = b.workorder_id)\n"
                        + "                           and pol.purchaseorderheader_id =\n"
                        + "                               poh.purchaseorderheader_id\n"
                        + "                           and wolpol.purchaseorderline_id =\n"
                        + "                               pol.purchaseorderline_id\n"
                        + "                           and poh.purchaseordernumber = ?\n"
                        + "                        UNION\n"
                        + "                        select distinct a.workorder_id\n"
                        + "                          from workorder a, workorderline b\n"
                        + "                          left outer join workorderlineemblem e\n"
                        + "                          left outer join workorderlineemblempoline wolepol\n"
                        + "                            on wolepol.workorderlineemblem_id =\n"
                        + "                               e.workorderlineemblem_id on\n"
                        + "                         e.workorderline_id = b.workorderline_id,\n"
                        + "                         purchaseorderline pol, purchaseorderheader poh\n"
                        + "                         where (a.workorder_id = b.workorder_id)\n"
                        + "                           and pol.purchaseorderheader_id =\n"
                        + "                               poh.purchaseorderheader_id\n"
                        + "                           and pol.purchaseorderline_id =\n"
                        + "                               coalesce(e.purchaseorderline_id,\n"
                        + "                                        wolepol.purchaseorderline_id)\n"
                        + "                           and poh.purchaseordernumber = ? )   ";
            }
            // Built after the custom conditions are removed. When this is non-null, the criteria
            // still carry conditions that need binding.
            String sqlWhere = getSQLWhere(sc);

            // 116 is the size of the visible-column flag array. Indexes used below go up to 115,
            // and some indexes in that range are never read here.
            boolean[] columns = getVisibleColumns(sc, 116);
            // The additional-column flags decide which extra id columns follow the fixed columns.
            // Their order must match the reads in the extraColumns blocks.
            boolean[] extraColumns = getVisibleAdditionalColumns(sc);

            /* Dynamically add all columns to the primary key column (and hidden columns). */
            String sqlFixedColumns =
                    "A.workorder_id, a.workordernumber, a.processingstockroom_id,  a.origin, a.blocked, a.offer, a.subtype, a.ordered, a.picklistprinted, a.ALLOWPHASEDELIVERY, a.workorderpicked, a.systemuser_id, a.timestamp, a.approvaluser_id, a.approvaltimestamp, a.EXECUTEDBY, a.STOCKROOMTRANSFERTIMESTAMP, a.INTERNALSHIPPINGDATE ";
            // Only tabs other than 0 and 1 carry an address column. Either the real subquery or a
            // literal -1 is used, so the column count stays the same. The reader treats -1 and
            // null as "no address".
            if (getTabNr() != 0 && getTabNr() != 1) {
                // The address subquery is added only when at least one of the address-related
                // columns 99 to 102 is visible, which keeps the extra subquery off otherwise.
                if (sc.getVisibleColumns().contains(102)
                        || sc.getVisibleColumns().contains(99)
                        || sc.getVisibleColumns().contains(100)
                        || sc.getVisibleColumns().contains(101)) {
                    sqlFixedColumns += ", " + getAddressSubquery(getTabNr());
                } else {
                    sqlFixedColumns += ", -1 as address_id";
                }
            }

            // DTO tabs add status, business unit, five stockroom picking flags, deliver-from,
            // exported and a count of lines linked to a PO. Tabs 0 and 1 instead add driver sales,
            // reason code, its description and needed date.
            if (getTabNr() != 0 && getTabNr() != 1) {
                // The count feeds existPurchaseOrder and is true when greater than 0. A line
                // counts when it references a PO line either directly or through the link table.
                sqlFixedColumns += ",A.status_id, s.code, bu3.businessunit_id, sr.registerpickingforworkorder, sr.registerpickingforsalesnote, sr.registerpickingforgeneralpool, sr.registerpickingforcustomerpool, sr.registerpickingforstockdeliver, a.deliverfrom, a.exported, (select count(wol.workorderline_id)\n"
                        + "          from workorderline wol left outer join workorderlinepurchordline wolpol on wolpol.workorderline_id = wol.workorderline_id\n"
                        + "         where wol.workorder_id = a.workorder_id\n"
                        + "           and (wol.purchaseorderline_id is not null or wolpol.purchaseorderline_id is not null)) ";

                // Either the PO number subquery or the literal 0 is appended, so the column is
                // always present. The reader always consumes it. The PO chosen is the lowest
                // purchaseorderheader_id among the linked lines.
                if (sc.getVisibleColumns().contains(105)) {
                    sqlFixedColumns += " ,(select pot.purchaseordernumber\n"
                            + " from purchaseorderheader pot\n"
                            + " where pot.purchaseorderheader_id =\n"
                            + " (select min(poh.purchaseorderheader_id)\n"
                            + " from purchaseorderline   pol,\n"
                            + " purchaseorderheader poh,\n"
                            + " workorderline       wol\n"
                            + " left outer join workorderlinepurchordline wolpol\n"
                            + " on wolpol.workorderline_id = wol.workorderline_id\n"
                            + " where wol.workorder_id = a.workorder_id\n"
                            + " and nvl(wol.purchaseorderline_id,\n"
                            + " wolpol.purchaseorderline_id) =\n"
                            + " pol.purchaseorderline_id\n"
                            + " and pol.purchaseorderheader_id =\n"
                            + " poh.purchaseorderheader_id\n"
                            + " )) ponumber \n";
                } else {
                    sqlFixedColumns += " ,0 ";
                }
                // Either the confirmed date of that same lowest PO or getABSMaxDate is appended,
                // which keeps the column position fixed for the reader.
                if (sc.getVisibleColumns().contains(104)) {
                    sqlFixedColumns += " ,(select pot.confirmeddate\n"
                            + " from purchaseorderheader pot\n"
                            + " where pot.purchaseorderheader_id =\n"
                            + " (select min(poh.purchaseorderheader_id)\n"
                            + " from purchaseorderline   pol,\n"
                            + " purchaseorderheader poh,\n"
                            + " workorderline       wol\n"
                            + " left outer join workorderlinepurchordline wolpol\n"
                            + " on wolpol.workorderline_id = wol.workorderline_id\n"
                            + " where wol.workorder_id = a.workorder_id\n"
                            + " and nvl(wol.purchaseorderline_id,\n"
                            + " wolpol.purchaseorderline_id) =\n"
                            + " pol.purchaseorderline_id\n"
                            + " and pol.purchaseorderheader_id =\n"
                            + " poh.purchaseorderheader_id\n"
                            + " )) poconfirmdate \n";
                } else {
                    sqlFixedColumns += " ,getABSMaxDate ";
                }

            } else {
                // The reason code description is selected in the session language. The reader
                // attaches it as a DescriptionObject in that same language.
                sqlFixedColumns += ", A.DRIVERSALES, a.reasoncode_id, rc.code, " + getCFsDescriptionSubSelect("A.REASONCODE_ID", "REASONCODE", getSession().getCurrentLanguage().getID() + "") + ", rc.inventorytrigger, a.neededdate ";
            }
            // Combines the base statement, the fixed columns, the visible and extra columns and
            // the WHERE clause into the final text. The binding order below must follow the
            // placeholder order in that text.
            String sqlToExecute = persistenceDelegateHelper.prepareDynamicSql(sc, sqlStatement, sqlFixedColumns, "A.workorder_id", this);
            stmt = con.prepareStatement(sqlToExecute);
            // Parameter order is fixed: business unit (one or two), date range, user, customer
            // pair, WHERE conditions, the three PO numbers, then row-load variables.
            int sqlPosition = 1;
            // set bu if needed
            if (getRetrieveDataOption() != 0 && getRetrieveDataOption() != 2) {
                stmt.setLong(sqlPosition++, getSession().getCurrentBusinessUnit().getID());
                stmt.setLong(sqlPosition++, getSession().getCurrentBusinessUnit().getID());
            } else {
                stmt.setLong(sqlPosition++, getSession().getCurrentBusinessUnit().getID());
            }
            // set dates
            if (getDateSelect() != 1) {
                stmt.setDate(sqlPosition++, getDateFrom());
                stmt.setDate(sqlPosition++, getDateTo());
            }
            // set user
            if (!onlyApproved) {
                stmt.setLong(sqlPosition++, getSession().getSysUserProfile().getID());
            }
            // set customer if present
            if (customerID != -999) {
                stmt.setLong(sqlPosition++, customerID);
                stmt.setLong(sqlPosition++, customerID);
            }

            // set already selected or entered parameters in where clause
            if (sqlWhere != null) {
                // The position is advanced by the number of conditions the helper bound, so the
                // placeholders that follow line up.
                doBindVariables(sqlPosition, stmt, sc);
                sqlPosition += sc.getNoOfConditionsUsedToBindVariables();
            }
            // These must come after the WHERE conditions, because the PO subquery text was
            // appended to the base statement after them.
            if (showWOlinkedPO) {
                stmt.setLong(sqlPosition++, poNumber);
                stmt.setLong(sqlPosition++, poNumber);
                stmt.setLong(sqlPosition++, poNumber);
            }
            // This is bound last. It covers any row-window or paging placeholders added by
            // prepareDynamicSql.
            doBindRowLoadVariables(stmt, sc);
            rs = stmt.executeQuery();
            // The fetch size is only a capacity hint. The list grows as needed.
            al = new ArrayList(rs.getFetchSize());
            
            // A count select returns a single row holding the count. The result is a one-element
            // list with that Long. If there is no row, the loop below runs against an empty
            // result.
            if (isCountSelect(sc)) {
                if (rs.next()) {
                    al.add(rs.getLong(1));
                    return al;
                }
            }
            
            while (rs.next()) {
                // retrieve primary key
                int columnPos = 1;
                // Column 1 is the primary key, A.workorder_id. The variable id is reused later as
                // scratch space for nullable foreign keys.
                long id = rs.getLong(columnPos++);
                WorkOrder wo = new WorkOrder(id);
                wo.setWorkOrderNumber(rs.getLong(columnPos++));
                wo.setProcessingStockRoom(new StockRoom(rs.getLong(columnPos++)));
                wo.setOrigin(rs.getInt(columnPos++));
                // Flag columns hold "Y" or "N". Any other value, and null, reads as false.
                wo.setBlocked("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                wo.setOffer("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                wo.setSubType(rs.getInt(columnPos++));
                wo.setOrdered("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                wo.setPickListPrinted("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                wo.setAllowPhasedDelivery("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                wo.setWorkOrderPicked("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                wo.setSystemUserID(rs.getLong(columnPos++));
                wo.setTimestamp(rs.getTimestamp(columnPos++));
                // approval user id: a SQL NULL leaves approvalUser unset. Because of that, columns
                // 96 and 97 skip their value.
                id = rs.getLong(columnPos++);
                if (!rs.wasNull()) {
                    wo.setApprovalUser(new SysUserProfile(id));
                }
                wo.setApprovalTimestamp(rs.getTimestamp(columnPos++));
                wo.setExecutedBy(rs.getInt(columnPos++));
                wo.setStockroomTransferTimeStamp(rs.getTimestamp(columnPos++));
                wo.setInternalShippingDate(rs.getDate(columnPos++));
                // This reads the address column added only for DTO tabs. A null value or an id of
                // 0 or less clears the address.
                if (getTabNr() != 0 && getTabNr() != 1) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull() && id > 0) {
                        wo.setDeliveryAddress(new Address(id));
                        pdAddress.loadInfo(trans, wo.getDeliveryAddress());
                    } else {
                        wo.setDeliveryAddress(null);
                    }
                }
                // retrieve non-attributes
                if (getTabNr() != 0 && getTabNr() != 1) {
                    //set status
                    wo.setDTOStatus(new DTOCodeDesc(rs.getLong(columnPos++)));
                    wo.getDTOStatus().setCode(rs.getString(columnPos++));
                    // set businessunit
                    wo.getProcessingStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(columnPos++)));
                    wo.getProcessingStockRoom().setRegisterPickingForWorkorder("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                    wo.getProcessingStockRoom().setRegisterPickingForSalesNote("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                    wo.getProcessingStockRoom().setRegisterPickingForGeneralPool("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                    wo.getProcessingStockRoom().setRegisterPickingForCustomerPool("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                    wo.getProcessingStockRoom().setRegisterPickingForStockDeliver("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                    wo.setDeliverFrom(rs.getLong(columnPos++));
                    wo.setExported("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                    // A count of linked lines above 0 marks the order as having a purchase order.
                    wo.setExistPurchaseOrder(rs.getLong(columnPos++) > 0);
                    wo.setPoh(new PurchaseOrderHeader());
                    // This reads either the real PO number or the placeholder literal 0. Likewise,
                    // the next read gets either the confirm date or getABSMaxDate.
                    wo.getPoh().setPurchaseOrderNumber(rs.getLong(columnPos++));
                    wo.getPoh().setConfirmDate(rs.getDate(columnPos++));

                } else {
                    // Tabs 0 and 1 read the four reason code columns and the needed date in
                    // exactly the order they were appended in sqlFixedColumns.
                    wo.setDriverSales("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                    wo.setReasonCode(new ReasonCode(rs.getLong(columnPos++)));
                    wo.getReasonCode().setCode(rs.getString(columnPos++));
                    DescriptionObject desc = new DescriptionObject();
                    desc.setLanguage(getSession().getCurrentLanguage());
                    desc.setDescription(rs.getString(columnPos++));
                    wo.getReasonCode().addDescription(desc);
                    wo.getReasonCode().setInventoryTrigger(rs.getInt(columnPos++));
                    wo.setNeededDate(rs.getDate(columnPos++));
                }
                // If requested, set all data on fixed attributes
                if (extraColumns[0]) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        // DTO tabs already got their status from the fixed columns, so this status
                        // id is skipped.
                        columnPos++;
                    } else {
                        wo.setStatus(new Status(rs.getLong(columnPos++)));
                    }
                }
                if (extraColumns[1]) {
                    // A null route id clears the route. The driving-day and route-name blocks then
                    // skip their columns.
                    long routeID = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        if (getTabNr() != 0 && getTabNr() != 1) {
                            wo.setDTORoute(new DTORoute(routeID));
                        } else {
                            wo.setRoute(new Route(routeID));
                        }
                    } else {
                        if (getTabNr() != 0 && getTabNr() != 1) {
                            wo.setDTORoute(null);
                        } else {
                            wo.setRoute(null);
                        }
                    }
                }
                // The driving day is attached to whichever route object the tab uses. With no
                // route, the position still moves on.
                if (extraColumns[2]) {
                    if (getTabNr() == 0 || getTabNr() == 1) {
                        if (wo.getRoute() != null) {
                            wo.getRoute().setDrivingDay(new Day(rs.getLong(columnPos++)));
                        } else {
                            columnPos++;
                        }
                    }
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (wo.getDTORoute() != null) {
                            wo.getDTORoute().setDrivingDay(new DTOCodeDesc(rs.getLong(columnPos++)));
                        } else {
                            columnPos++;
                        }
                    }
                }
                if (extraColumns[3]) {
                    // wasNull still refers to the getLong just above, so checking it again in the
                    // second branch is valid.
                    id = rs.getLong(columnPos++);
                    if (getTabNr() == 0 || getTabNr() == 1) {
                        if (!rs.wasNull()) {
                            wo.setCustomer(new Customer(id));
                        } else {
                            wo.setCustomer(null);
                        }
                    }
                    
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (!rs.wasNull()) {
                            wo.setDTOCustomer(new DTONumber(id));
                        } else {
                            wo.setDTOCustomer(null);
                        }
                    }
                }
                if (extraColumns[4]) {
                    // DTO tabs store the service team on the work order. Tabs 0 and 1 hang it
                    // under the customer and skip the column when there is no customer.
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        wo.setDTOServiceTeam(new DTOCodeDesc(rs.getLong(columnPos++)));
                    }
                    if (getTabNr() == 0 || getTabNr() == 1) {
                        if (wo.getCustomer() != null) {
                            wo.getCustomer().setServiceTeam(new ServiceTeam(rs.getLong(columnPos++)));
                        } else {
                            columnPos++;
                        }
                    }
                }
                if (extraColumns[5]) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        wo.setDTODistributionPoint(new DTOCodeDesc(rs.getLong(columnPos++)));
                    } else {
                        wo.setDistributionPoint(new DistributionPoint(rs.getLong(columnPos++)));
                    }
                }
                if (extraColumns[6]) {
                    // This tests only tab 0, unlike the blocks around it. Tab 1 therefore takes
                    // the DTO department branch.
                    id = rs.getLong(columnPos++);
                    if (getTabNr() == 0) {
                        if (wo.getDistributionPoint() != null) {
                            if (!rs.wasNull()) {
                                wo.getDistributionPoint().setDepartment(new Department(id));
                            } else {
                                wo.getDistributionPoint().setDepartment(null);
                            }
                        }
                    } else {
                        if (!rs.wasNull()) {
                            wo.setDTODepartmentPerDistribPoint(new DTONumber(id));
                        } else {
                            wo.setDTODepartmentPerDistribPoint(null);
                        }
                    }
                }
                if (extraColumns[7]) {
                    id = rs.getLong(columnPos++);
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (!rs.wasNull()) {
                            wo.setDTOWearerEmployment(new DTOWearerEmployment(id));
                        } else {
                            wo.setDTOWearerEmployment(null);
                        }
                    } else {
                        if (!rs.wasNull()) {
                            wo.setWearerEmployment(new WearerEmployment(id));
                        } else {
                            wo.setWearerEmployment(null);
                        }
                    }
                }
                if (extraColumns[8]) {
                    id = rs.getLong(columnPos++);
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (wo.getDTOWearerEmployment() != null) {
                            if (!rs.wasNull()) {
                                wo.getDTOWearerEmployment().setDTODeptPerDistributionPoint(new DTONumber(id));
                            } else {
                                wo.getDTOWearerEmployment().setDTODeptPerDistributionPoint(null);
                            }
                        }
                    } else if (wo.getWearerEmployment() != null) {
                        if (!rs.wasNull()) {
                            wo.getWearerEmployment().setDistributionPoint(new DistributionPoint(id));
                        } else {
                            wo.getWearerEmployment().setDistributionPoint(null);
                        }
                    }
                }
                if (extraColumns[9]) {
                    // This only sets a value for tabs 0 and 1 with a wearer-employment
                    // distribution point. In every other case the column is consumed and dropped.
                    if (getTabNr() != 0 && getTabNr() != 1 || wo.getWearerEmployment() == null || wo.getWearerEmployment().getDistributionPoint() == null) {
                        columnPos++;
                    } else {
                        wo.getWearerEmployment().getDistributionPoint().setDepartment(new Department(rs.getLong(columnPos++)));
                    }
                }
                if (extraColumns[10]) {
                    id = rs.getLong(columnPos++);
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (!rs.wasNull()) {
                            wo.setDTOBusinessUnit(new DTOCodeDesc(id));
                        } else {
                            wo.setDTOBusinessUnit(null);
                        }
                    } else {
                        if (!rs.wasNull()) {
                            wo.setBusinessUnit(new BusinessUnit(id));
                        } else {
                            wo.setBusinessUnit(null);
                        }
                    }
                }
                if (extraColumns[11]) {
                    id = rs.getLong(columnPos++);
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (!rs.wasNull()) {
                            wo.setDTOInvoiceBusinessUnit(new DTOCodeDesc(id));
                        } else {
                            wo.setDTOInvoiceBusinessUnit(null);
                        }
                    } else {
                        if (!rs.wasNull()) {
                            wo.setInvoiceBusinessUnit(new BusinessUnit(id));
                        } else {
                            wo.setInvoiceBusinessUnit(null);
                        }
                    }
                }
                // Tabs 0 and 1 already read the reason code from the fixed columns, so this extra
                // id is skipped for them.
                if ((extraColumns[12])) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        wo.setDTOReasonCode(new DTOReasonCode(rs.getLong(columnPos++)));
                    } else {
                        columnPos++;
                    }
                }
                if (extraColumns[13]) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        wo.setDTOPlantDepartment(new DTOCodeDesc(rs.getLong(columnPos++)));
                    } else {
                        wo.setPlantDepartment(new PlantDepartment(rs.getLong(columnPos++)));
                    }
                }
                // This overrides the managing business unit that was set from the fixed columns.
                // DTO tabs skip it and keep the fixed value.
                if (extraColumns[14]) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        columnPos++;
                    } else if (wo.getProcessingStockRoom() != null) {
                        wo.getProcessingStockRoom().setManagedByBU(new BusinessUnit(rs.getLong(columnPos++)));
                    } else {
                        columnPos++;
                    }
                }
                // The plant hangs under the managing business unit. For DTO tabs that unit always
                // exists after the fixed columns.
                if (extraColumns[15]) {
                    if (wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null) {
                        wo.getProcessingStockRoom().getManagedByBU().setPlant(new Plant(rs.getLong(columnPos++)));
                    } else {
                        columnPos++;
                    }
                }
                if (extraColumns[16]) {
                    long movedWE = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setMovedWearerEmploymentLink(new WearerEmploymentLink(movedWE));
                    } else {
                        wo.setMovedWearerEmploymentLink(null);
                    }
                }
                if (extraColumns[17]) {
                    id = rs.getLong(columnPos++);
                    wo.setOrderPriority(rs.wasNull() ? null : new OrderPriority(id));
                }
                if (extraColumns[18]) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (wo.getDTOWearerEmployment() != null) {
                            wo.getDTOWearerEmployment().setDTOWearer(new DTOWearer(rs.getLong(columnPos++)));
                        } else {
                            columnPos++;
                        }
                    } else if (wo.getWearerEmployment() != null) {
                        wo.getWearerEmployment().setWearer(new Wearer(rs.getLong(columnPos++)));
                    } else {
                        columnPos++;
                    }
                }
                if (extraColumns[19]) {
                    if (getTabNr() == 0 || getTabNr() == 1) {
                        columnPos++;
                    } else {
                        if (wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
                            wo.getDTOWearerEmployment().getDTOWearer().setDateInactive(rs.getDate(columnPos++));
                        } else {
                            columnPos++;
                        }
                    }
                }
                if (extraColumns[20]) {
                    id = rs.getLong(columnPos++);
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (!rs.wasNull()) {
                            wo.setDTODriverEmployee(new DTONumber(id));
                        } else {
                            wo.setDTODriverEmployee(null);
                        }
                    } else {
                        if (!rs.wasNull()) {
                            wo.setDriverEmployee(new Employee(id));
                        } else {
                            wo.setDriverEmployee(null);
                        }
                    }
                }
                if (extraColumns[21]) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        wo.setDTOTruck(new DTOCodeDesc(rs.getLong(columnPos++)));
                    } else {
                        wo.setTruck(new Truck(rs.getLong(columnPos++)));
                    }
                }
                if (extraColumns[22]) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setWorkOrderReferenceNumber(new WorkOrderReferenceNumber(id));
                    } else {
                        wo.setWorkOrderReferenceNumber(null);
                    }
                }
                // Columns 23 to 29 leave the field unset on SQL NULL instead of clearing it.
                if (extraColumns[23]) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setInternalProcessingBU(new BusinessUnit(id));
                    }
                }
                if (extraColumns[24]) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setDebtor(new Customer(id));
                    }
                }
                if (extraColumns[25]) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setDeliveryTerms(new DeliveryTerm(id));
                    }
                }
                if (extraColumns[26]) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setShipmentType(new ShipmentType(id));
                    }
                }
                if (extraColumns[27]) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setContactPerson(new ContactPerson(id));
                    }
                }
                if (extraColumns[28]) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setCommunicationMethod(new CommunicationMethod(id));
                    }
                }
                if (extraColumns[29]) {
                    id = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setDtoInternalPO(new DTOPurchaseOrderPriorityInfo(id));
                    }
                }

                DescriptionObject descObj = new DescriptionObject();
                
                // depending on view, retrieve certain fields

                // if status needed but not retrieved, then get status
                if (columns[1]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOStatus() != null) {
                        wo.getDTOStatus().setCode(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getStatus() != null) {
                        wo.getStatus().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Column 2, the needed date, is read only on DTO tabs. Tabs 0 and 1 already got it
                // from the fixed columns.
                if (getTabNr() != 0 && getTabNr() != 1 && columns[2]) {
                    wo.setNeededDate(rs.getDate(columnPos++));
                }
                if (columns[3]) {
                    wo.setExpectedCompleteDate(rs.getDate(columnPos++));
                }
                if (columns[4]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTORoute() != null) {
                        wo.getDTORoute().setNumber(rs.getInt(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getRoute() != null) {
                        wo.getRoute().setRouteNumber(rs.getInt(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[5]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTORoute() != null) {
                        wo.getDTORoute().setDescription(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getRoute() != null) {
                        wo.getRoute().setDescription(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // if driving day needed but not retrieved, then get driving day
                if (columns[6]) {
                    descObj = new DescriptionObject();
                    descObj.setLanguage(getSession().getCurrentLanguage());
                    descObj.setDescription(rs.getString(columnPos++));
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTORoute() != null) {
                        wo.getDTORoute().getDrivingDay().addDescription(descObj);
                    }
                    if (((getTabNr() == 0 || getTabNr() == 1) && wo.getRoute() != null)) {
                        wo.getRoute().getDrivingDay().addDescription(descObj);
                    }
                }
                if (columns[7]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOCustomer() != null) {
                        wo.getDTOCustomer().setNumber(rs.getLong(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getCustomer() != null) {
                        wo.getCustomer().setNumber(rs.getLong(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // This tests only tab 0, so tab 1 rows go to the DTO customer branch for the name.
                if (columns[8]) {
                    if (getTabNr() != 0 && wo.getDTOCustomer() != null) {
                        wo.getDTOCustomer().setName(rs.getString(columnPos++));
                    } else if (getTabNr() == 0 && wo.getCustomer() != null) {
                        wo.getCustomer().setName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // department number
                if (columns[9]) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (wo.getDTODistributionPoint() != null && wo.getDTODepartmentPerDistribPoint() != null) {
                            wo.getDTODepartmentPerDistribPoint().setNumber(rs.getLong(columnPos++));
                        } else if (wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint() != null) {
                            wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint().setNumber(rs.getLong(columnPos++));
                        } else {
                            columnPos++;
                        }
                    } else {
                        if (wo.getDistributionPoint() != null && wo.getDistributionPoint().getDepartment() != null) {
                            wo.getDistributionPoint().getDepartment().setNumber(rs.getLong(columnPos++));
                        } else if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getDistributionPoint() != null && wo.getWearerEmployment().getDistributionPoint().getDepartment() != null) {
                            wo.getWearerEmployment().getDistributionPoint().getDepartment().setNumber(rs.getLong(columnPos++));
                        } else {
                            columnPos++;
                        }
                    }
                }

                // department description
                if (columns[10]) {
                    if (getTabNr() != 0 && getTabNr() != 1) {
                        if (wo.getDTODistributionPoint() != null && wo.getDTODepartmentPerDistribPoint() != null) {
                            wo.getDTODepartmentPerDistribPoint().setName(rs.getString(columnPos++));
                        } else if (wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint() != null) {
                            wo.getDTOWearerEmployment().getDTODeptPerDistributionPoint().setName(rs.getString(columnPos++));
                        } else {
                            columnPos++;
                        }
                    } else {
                        if (wo.getDistributionPoint() != null && wo.getDistributionPoint().getDepartment() != null) {
                            wo.getDistributionPoint().getDepartment().setDescription(rs.getString(columnPos++));
                        } else if (wo.getWearerEmployment() != null && wo.getWearerEmployment().getDistributionPoint() != null && wo.getWearerEmployment().getDistributionPoint().getDepartment() != null) {
                            wo.getWearerEmployment().getDistributionPoint().getDepartment().setDescription(rs.getString(columnPos++));
                        } else {
                            columnPos++;
                        }
                    }
                }
                // creation user
                if (columns[11]) {
                    wo.setSystemUserID(rs.getLong(columnPos++));
                }
                // creation date
                if (columns[12]) {
                    wo.setTimestamp(rs.getTimestamp(columnPos++));
                }
                // deliver from
                if ((getTabNr() == 0 || getTabNr() == 1)
                        && columns[13]) {
                    wo.setDeliverFrom(rs.getInt(columnPos++));
                }
                // ordered
                if (columns[14]) {
                    wo.setOrdered("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                if (columns[15]) {
                    wo.setReferenceNumber(rs.getString(columnPos++));
                }
                // entry date
                if (columns[17]) {
                    wo.setEntryDate(rs.getDate(columnPos++));
                }
                // request date
                if (columns[18]) {
                    wo.setRequestDate(rs.getDate(columnPos++));
                }
                // completion date
                if (columns[19]) {
                    wo.setCompletionDate(rs.getDate(columnPos++));
                }
                // customer owned
                if (columns[20]) {
                    wo.setCustomerOwned("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                // bill to customer related
                if (columns[21]) {
                    wo.setBillToCustomerRelated("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                // phased delivery
                if (columns[22]) {
                    wo.setAllowPhasedDelivery("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                //labels printed
                if (columns[23]) {
                    wo.setLabelsPrinted("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                // emblem pick list printed
                if (columns[24]) {
                    wo.setEmblemPickListPrinted("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                // business unit
                if (columns[26]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOBusinessUnit() != null) {
                        wo.getDTOBusinessUnit().setCode(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getBusinessUnit() != null) {
                        wo.getBusinessUnit().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                } // remark
                if (columns[27]) {
                    wo.setRemark(rs.getString(columnPos++));
                }
                // availability
                if (columns[28]) {
                    wo.setAvailability(rs.getInt(columnPos++));
                } // substitutes
                if (columns[29]) {
                    wo.setExistSubstitutes("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                } // direct invoice
                if (columns[30]) {
                    wo.setDirectInvoice("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                } // invoice business unit
                if (columns[31]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOInvoiceBusinessUnit() != null) {
                        wo.getDTOInvoiceBusinessUnit().setCode(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getInvoiceBusinessUnit() != null) {
                        wo.getInvoiceBusinessUnit().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // distribution point description
                if (columns[32]) {
                    String desc = rs.getString(columnPos++);
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTODistributionPoint() != null) {
                        wo.getDTODistributionPoint().setDescription(desc);
                    }
                    if ((getTabNr() == 0 || getTabNr() == 1) && wo.getDistributionPoint() != null) {
                        wo.getDistributionPoint().setDescription(desc);
                    }
                }
                if (columns[33]) {
                    if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOServiceTeam() != null) {
                        wo.getDTOServiceTeam().setCode(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getCustomer() != null && wo.getCustomer().getServiceTeam() != null) {
                        wo.getCustomer().getServiceTeam().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[34]) {
                    if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOServiceTeam() != null) {
                        wo.getDTOServiceTeam().setDescription(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getCustomer() != null && wo.getCustomer().getServiceTeam() != null) {
                        wo.getCustomer().getServiceTeam().setDescription(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Reason code columns 35 and 36 apply only to DTO tabs. For tabs 0 and 1 the code
                // and description came from the fixed columns.
                if (getTabNr() != 0 && getTabNr() != 1 && columns[35]) {
                    if (wo.getDTOReasonCode() != null) {
                        wo.getDTOReasonCode().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (getTabNr() != 0 && getTabNr() != 1 && columns[36]) {
                    descObj = new DescriptionObject();
                    descObj.setLanguage(getSession().getCurrentLanguage());
                    // The description is read unconditionally to advance the position, then
                    // attached only when a DTO reason code exists.
                    descObj.setDescription(rs.getString(columnPos++));
                    wo.getDTOReasonCode();
                    if (wo.getDTOReasonCode() != null) {
                        wo.getDTOReasonCode().addDescription(descObj);
                    }
                }
                if (columns[37]) {
                    wo.setStartRentFrom(rs.getInt(columnPos++));
                } // start rent date
                if (columns[38]) {
                    wo.setStartRentDate(rs.getDate(columnPos++));
                } // internal cost point code
                if (columns[39]) {
                    if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOPlantDepartment() != null) {
                        wo.getDTOPlantDepartment().setCode(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getPlantDepartment() != null) {
                        wo.getPlantDepartment().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                } // internal cost point description
                if (columns[40]) {
                    if (getTabNr() != 0 && getTabNr() != 1 && wo.getDTOPlantDepartment() != null) {
                        wo.getDTOPlantDepartment().setDescription(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getPlantDepartment() != null) {
                        wo.getPlantDepartment().setDescription(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // creation user id
                if ((columns[41])) {
                    wo.setCreationUserID(rs.getLong(columnPos++));
                }
                // web user name
                if ((columns[42])) {
                    wo.setWebUserName(rs.getString(columnPos++));
                }

                // replacement
                if (columns[43]) {
                    wo.setReplacement("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                // work order printed
                if (columns[44]) {
                    wo.setWorkOrderPrinted("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }

                // Active PickListNumber
                if (columns[45]) {
                    wo.setActivePickListNumbers(rs.getString(columnPos++));
                }

                // LastPrintedDate
                if (columns[46]) {
                    wo.setLastPrintedDate(rs.getDate(columnPos++));
                }

                // LastPrintedSystemUserID
                if (columns[47]) {
                    wo.setLastPrintedSystemUserID(rs.getLong(columnPos++));
                }
                // Processing Stockroom Code
                if (columns[48]) {
                    if (wo.getProcessingStockRoom() != null) {
                        wo.getProcessingStockRoom().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Processing Stockroom Description
                if (columns[49]) {
                    if (wo.getProcessingStockRoom() != null) {
                        wo.getProcessingStockRoom().setName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Processing Stockroom Bu Code
                if (columns[50]) {
                    if ((wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null)) {
                        wo.getProcessingStockRoom().getManagedByBU().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Processing Stockroom Plant Code
                if (columns[51]) {
                    if ((wo.getProcessingStockRoom() != null && wo.getProcessingStockRoom().getManagedByBU() != null && wo.getProcessingStockRoom().getManagedByBU().getPlant() != null)) {
                        wo.getProcessingStockRoom().getManagedByBU().getPlant().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[52]) {
                    wo.setFixedStockRoom("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                if (columns[53]) {
                    wo.setExpressOrder("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                if (columns[54]) {
                    wo.setAvailabilityTimestamp(rs.getTimestamp(columnPos++));
                }
                // Moved wearer number
                if (columns[55]) {
                    if (wo.getMovedWearerEmploymentLink() != null) {
                        wo.getMovedWearerEmploymentLink().setWearerNumber(rs.getLong(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Moved wearer name
                if (columns[56]) {
                    if (wo.getMovedWearerEmploymentLink() != null) {
                        wo.getMovedWearerEmploymentLink().setWearerName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Moved customer number
                if (columns[57]) {
                    // The moved customer number is kept as null on SQL NULL instead of becoming 0.
                    Long custNr = rs.getLong(columnPos++);
                    if (!rs.wasNull()) {
                        wo.setMovedCustomerNumber(custNr);
                    } else {
                        wo.setMovedCustomerNumber(null);
                    }
                }
                // priority sequencenumber
                if (columns[58]) {
                    if (wo.getOrderPriority() != null) {
                        wo.getOrderPriority().setSequenceNumber(rs.getShort(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[59]) {
                    if (wo.getOrderPriority() != null) {
                        wo.getOrderPriority().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[60]) {
                    if (wo.getOrderPriority() != null) {
                        descObj = new DescriptionObject();
                        descObj.setLanguage(getSession().getCurrentLanguage());
                        descObj.setDescription(rs.getString(columnPos++));
                        wo.getOrderPriority().addDescription(descObj);
                    } else {
                        columnPos++;
                    }
                }
                if (columns[61]) {
                    if (wo.getOrderPriority() != null) {
                        wo.getOrderPriority().setActive("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[62]) {
                    if (wo.getOrderPriority() != null) {
                        wo.getOrderPriority().setPriorityColor(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Ranking
                if (columns[63]) {
                    wo.setRanking(rs.getString(columnPos++));
                }
                if (columns[64]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
                        wo.getDTOWearerEmployment().getDTOWearer().setNumber(rs.getLong(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
                        wo.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[65]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
                        wo.getDTOWearerEmployment().getDTOWearer().setFullName(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
                        wo.getWearerEmployment().getWearer().setFullName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[66]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
                        wo.getDTOWearerEmployment().getDTOWearer().setRemark(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
                        wo.getWearerEmployment().getWearer().setRemark(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Axapta sales note number
                if (columns[67]) {
                    wo.setAxaptaVKONr(rs.getString(columnPos++));
                }
                // exported
                if (columns[68]) {
                    wo.setExported("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                // export date
                if (columns[69]) {
                    wo.setExportDate(rs.getDate(columnPos++));
                }
                if ((getTabNr() != 0 && getTabNr() != 1) && (columns[70])) {
                    wo.setDriverSales("Y".equalsIgnoreCase(rs.getString(columnPos++)));
                }
                if (columns[71]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTODriverEmployee() != null) {
                        wo.getDTODriverEmployee().setNumber(rs.getLong(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getDriverEmployee() != null) {
                        wo.getDriverEmployee().setEmployeeNumber(rs.getLong(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[72]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTODriverEmployee() != null) {
                        wo.getDTODriverEmployee().setName(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getDriverEmployee() != null) {
                        wo.getDriverEmployee().setName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[73]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOTruck() != null) {
                        wo.getDTOTruck().setCode(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getTruck() != null) {
                        wo.getTruck().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[74]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOTruck() != null) {
                        wo.getDTOTruck().setDescription(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getTruck() != null) {
                        wo.getTruck().setDescription(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if ((columns[75])) {
                    wo.setSLADeliveryDate(rs.getDate(columnPos++));
                }
                if ((columns[76])) {
                    wo.setLineNumber(rs.getString(columnPos++));
                }
                if ((columns[77])) {
                    wo.setReservationTimestamp(rs.getTimestamp(columnPos++));
                }
                // Reference number
                if (columns[78]) {
                    if (wo.getWorkOrderReferenceNumber() != null) {
                        wo.getWorkOrderReferenceNumber().setReferenceNumber(rs.getLong(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // reference description
                if (columns[79]) {
                    if (wo.getWorkOrderReferenceNumber() != null) {
                        wo.getWorkOrderReferenceNumber().setDescription(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // internal processing bu
                if (columns[80]) {
                    if (wo.getInternalProcessingBU() != null) {
                        wo.getInternalProcessingBU().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // debtor name
                if (columns[82]) {
                    if (wo.getDebtor() != null) {
                        wo.getDebtor().setName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // debtor number
                if (columns[83]) {
                    if (wo.getDebtor() != null) {
                        wo.getDebtor().setNumber(rs.getLong(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // deliveryterms code
                if (columns[84]) {
                    if (wo.getDeliveryTerms() != null) {
                        wo.getDeliveryTerms().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // deliveryterms description
                if (columns[85]) {
                    if (wo.getDeliveryTerms() != null) {
                        // Delivery term and shipment type descriptions are stored under the
                        // session language, matching the language the SQL selects in.
                        wo.getDeliveryTerms().setDescription(getSession().getCurrentLanguage(), rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // shipmenttype code
                if (columns[86]) {
                    if (wo.getShipmentType() != null) {
                        wo.getShipmentType().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // shipmenttype description
                if (columns[87]) {
                    if (wo.getShipmentType() != null) {
                        wo.getShipmentType().setDescription(getSession().getCurrentLanguage(), rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // CONTACTPERSON NAME
                if (columns[88]) {
                    if (wo.getContactPerson() != null) {
                        wo.getContactPerson().setName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // CONTACTPERSON NR
                if (columns[89]) {
                    if (wo.getContactPerson() != null) {
                        wo.getContactPerson().setContactPersonNumber(rs.getInt(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // COMMUNICATIONMETHOD CODE
                if (columns[92]) {
                    if (wo.getCommunicationMethod() != null) {
                        wo.getCommunicationMethod().setCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }

                // COMMUNICATIONMETHOD DESCRIPTION
                if (columns[93]) {
                    if (wo.getCommunicationMethod() != null) {
                        descObj = new DescriptionObject();
                        descObj.setLanguage(getSession().getCurrentLanguage());
                        descObj.setDescription(rs.getString(columnPos++));
                        wo.getCommunicationMethod().addDescription(descObj);
                    } else {
                        columnPos++;
                    }
                }

                // OPPORTUNITY REF NR
                if (columns[94]) {
                    wo.setOpportunity(rs.getString(columnPos++));
                }
                if (columns[95]) {
                    wo.setAddedToItemPickingPool(rs.getInt(columnPos++));
                }
                if (columns[96]) {
                    if (wo.getApprovalUser() != null) {
                        wo.getApprovalUser().setName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[97]) {
                    if (wo.getApprovalUser() != null) {
                        wo.getApprovalUser().setFullName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Column indexes 98 to 105 are not read in this section. Columns 99 to 102 only
                // switch on the address subquery, and 104 and 105 switch on the PO subqueries
                // among the fixed columns.
                if ((columns[106])) {
                    wo.setHistoryPickListNumbers(rs.getString(columnPos++));
                }
                if ((columns[107])) {
                    // The raw code (0, 1 or 2) is kept alongside the boolean. Only 2 counts as
                    // approved by the customer, matching the filter mapping above.
                    int iApprovedByCustomer = rs.getInt(columnPos++);
                    wo.setApprovedByCustomer(iApprovedByCustomer == 2);
                    wo.setiApprovedByCustomer(iApprovedByCustomer);
                }
                if (columns[109]) {
                    if (wo.getDtoInternalPO() != null) {
                        wo.getDtoInternalPO().setPrioritySequenceNumber(rs.getInt(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[110]) {
                    if (wo.getDtoInternalPO() != null) {
                        wo.getDtoInternalPO().setPriorityCode(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[111]) {
                    if (wo.getDtoInternalPO() != null) {
                        descObj = new DescriptionObject();
                        descObj.setLanguage(getSession().getCurrentLanguage());
                        descObj.setDescription(rs.getString(columnPos++));
                        // Only the description text is stored on the internal PO DTO. The language
                        // on the wrapper object is not kept.
                        wo.getDtoInternalPO().setPriorityDescription(descObj.getDescription());
                    } else {
                        columnPos++;
                    }
                }
                if (columns[112]) {
                    if (wo.getDtoInternalPO() != null) {
                        wo.getDtoInternalPO().setPriorityColor(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                if (columns[113]) {
                    if (wo.getDtoInternalPO() != null) {
                        wo.getDtoInternalPO().setPriorityPurchaseCategory(rs.getInt(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // If visible, this overwrites the internal shipping date already read from the
                // fixed columns.
                if (columns[114]) {
                    wo.setInternalShippingDate(rs.getDate(columnPos++));
                }
                if (columns[115]) {
                    if ((getTabNr() != 0 && getTabNr() != 1) && wo.getDTOWearerEmployment() != null && wo.getDTOWearerEmployment().getDTOWearer() != null) {
                        wo.getDTOWearerEmployment().getDTOWearer().setFirstName(rs.getString(columnPos++));
                    } else if ((getTabNr() == 0 || getTabNr() == 1) && wo.getWearerEmployment() != null && wo.getWearerEmployment().getWearer() != null) {
                        wo.getWearerEmployment().getWearer().setFirstName(rs.getString(columnPos++));
                    } else {
                        columnPos++;
                    }
                }
                // Every row is added, including rows whose optional parents were missing and whose
                // dependent columns were skipped.
                al.add(wo);
            }
        } catch (SQLException e) {
            // When the handler does not rethrow, the method returns whatever was collected so far,
            // or null if the failure came before the list was created.
            ExceptionHandlerServer.handle(e);
        } finally {
            // Closes the result set and statement on every path, including the early return for a
            // count select. The connection belongs to the transaction and stays open.
            DbUtils.close(rs, stmt);
        }
        return al;
    }

    
    @Override
    public ArrayList<DTONumber> getWorkOrdersForPrintPickOrdersProcess(Transaction trans, long plantID, Timestamp maxCreationTimestamp) throws ServerArchipelException {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList<DTONumber> data = null;
        try {
            // The 11 placeholders are bound strictly in textual order below, so adding or moving a
            // condition means shifting every later bind.
            String sqlStatement =
                    "SELECT w.workorder_id, w.workordernumber \n" +
                    "FROM workorder w, status s \n" +
                    "WHERE w.status_id = s.status_id \n" +
                    "      AND w.processingstockroom_id IN (SELECT sr.stockroom_id FROM businessunit bu, stockroom sr \n" +
                    "                                       WHERE sr.managedbybu_id = bu.businessunit_id AND bu.plant_id = ?) \n" +
                    "      AND w.origin <> ? AND w.origin <> ? \n" +
                    "      AND s.code IN (?, ?, ?, ?) AND s.statustype = ? \n" +
                    "      AND w.creationtimestamp <= ? \n" +
                    "      AND w.externalprinttimestamp IS NULL \n" +
                    "      AND (w.origin= ? or (? <> COALESCE( (SELECT cr.ranking FROM customer cu, customerranking cr \n" +
                    "                           WHERE cu.customer_id = w.customer_link_id AND cu.customerranking_id = cr.customerranking_id) \n" +
                    "                         , '-')) \n" +
                    "          ) \n" +
                    "ORDER BY w.workordernumber";

            stmt = con.prepareStatement(sqlStatement);
            // The bind order must match the placeholders: plant, the two excluded origins, the
            // four status codes, the status type, the creation cutoff, the origin that bypasses
            // the ranking test, and the ranking value that is excluded.
            int idx = 1;
            stmt.setLong(idx++, plantID);
            stmt.setInt(idx++, 7);
            stmt.setInt(idx++, 11);
            stmt.setString(idx++, "10");
            stmt.setString(idx++, "05");
            stmt.setString(idx++, "20");
            stmt.setString(idx++, "25");
            stmt.setString(idx++, "WO");
            stmt.setTimestamp(idx++, maxCreationTimestamp);
            stmt.setInt(idx++, 6);
            stmt.setString(idx++, "ITM");
            rs = stmt.executeQuery();
            data = new ArrayList<>();
            while (rs.next()) {
                idx = 1;
                // The column order is id first, then work order number, matching the SELECT list.
                data.add(new DTONumber(rs.getLong(idx++), rs.getLong(idx++)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return data;
    }

    @Override
    public ArrayList getPickedLocationsForWorkOrder(Transaction trans, long workOrderID, final int origin) throws ServerArchipelException {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList locationList = null;
        try {
            String sqlStatement = " SELECT PLLO.STOCKROOMLOCATION_ID  "
                    + " FROM PICKLIST PL, PICKLISTLINE PLL, PICKLISTLINEORIGIN PLO, WORKORDERLINE WOL, PICKLISTLINELOCATION PLLO  "
                    + " WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID"
                    + " AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID"
                    + " AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE'"
                    + " AND PLO.BASELINETYPE = ?"
                    + " AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID"
                    + " AND PLLO.PICKLISTLINE_ID = PLL.PICKLISTLINE_ID"
                    + " AND WOL.WORKORDER_ID = ?  ";
            stmt = con.prepareStatement(sqlStatement);
            // The origin is matched against the picklist line origin's base line type.
            stmt.setInt(1, origin);
            stmt.setLong(2, workOrderID);
            rs = stmt.executeQuery();

            locationList = new ArrayList();
            while (rs.next()) {
                // The id is read as a string and parsed, so a NULL location id would fail here;
                // the list is not deduplicated.
                locationList.add(Long.valueOf(rs.getString(1)));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return locationList;
    }

    /**
     * Reads from the db the data, that are needed to check whether the
     * WO can be the base for Push Order Process
     *
     * @param trans
     * @param workorderID
     * @return the work order, or null if it is not found
     * @throws ServerArchipelException
     */
    @Override
    public WorkOrder getWorkOrderForPushOrder(Transaction trans, long workorderID) throws ServerArchipelException {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "SELECT WO.WORKORDERNUMBER, WO.BUSINESSUNIT_ID, WO.PROCESSINGSTOCKROOM_ID, C.DEFAULTBUSINESSUNIT_ID, C.ORDERINGSTOCKROOM_ID, WO.REASONCODE_ID, C.CUSTOMER_ID, WO.STATUS_ID, WO.EXPECTEDCOMPLETEDATE "
                    + "FROM WORKORDER WO, CUSTOMER C "
                    + "WHERE WO.CUSTOMER_LINK_ID=C.CUSTOMER_ID AND WO.WORKORDER_ID = ?";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workorderID);
            rs = stmt.executeQuery();
            WorkOrder wo = null;
            if (rs.next()) {
                int idx = 1;
                // The reads below use the column positions of the SELECT, so the list and the
                // getters must change together.
                wo = new WorkOrder(workorderID);
                wo.setWorkOrderNumber(rs.getLong(idx++));
                wo.setBusinessUnit(new BusinessUnit(rs.getLong(idx++)));
                long idStock = rs.getLong(idx++);
                // getLong returns 0 for SQL NULL, so wasNull is the only way to tell a missing
                // processing stock room from id 0.
                if (rs.wasNull() == true) {
                    wo.setProcessingStockRoom(null);
                } else {
                    wo.setProcessingStockRoom(new StockRoom(idStock));
                }
                wo.setCustomer(new Customer());
                wo.getCustomer().setDefaultBU(new BusinessUnit(rs.getLong(idx++)));

                idStock = rs.getLong(idx++);
                // The customer's ordering stock room is left unset, not set to null, when the
                // column is NULL.
                if (rs.wasNull() == false) {
                    wo.getCustomer().setOrderingStockRoom(new StockRoom(idStock));
                }
                wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
                wo.getCustomer().setID(rs.getLong(idx++));
                wo.setStatus(new Status(rs.getLong(idx++)));
                wo.setExpectedCompleteDate(rs.getDate(idx++));
            }
            // Null is returned when no work order with that id is joined to a customer.
            return wo;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public long getCustomerNumberForWO(Transaction trans, long workOrderID) throws ServerArchipelException {
        long customerNo = -1;
        String sqlString = " SELECT C.CUSTOMERNUMBER FROM WORKORDER WO, CUSTOMER C WHERE WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("WO.WORKORDER_ID", 1, workOrderID, 9);
        // -1 is returned when no row is found or the value cannot be converted.
        customerNo = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
        return customerNo;
    }

    public boolean hasInternalCalc() {
        boolean hasInternalCalc = false;
        try {
            // Any failure while checking the module is treated as the module being absent.
            hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
        } catch (Exception e) {
            hasInternalCalc = false;
        }
        return hasInternalCalc;
    }

    @Override
    public boolean pickListCreatedForWorkOrder(Transaction trans, long woID) throws ServerArchipelException {
        long picklistNumber = -1;
        // MAX yields NULL when no picklist line points at a line of this work order with a
        // matching base line type, which becomes -1 below.
        String sqlString = "select (SELECT MAX(PL.PICKLISTNUMBER) "
                + "          FROM PICKLIST           PL, "
                + "                PICKLISTLINE       PLL, "
                + "                PICKLISTLINEORIGIN PLO, "
                + "                WORKORDERLINE      WOL "
                + "          WHERE PL.PICKLIST_ID = PLL.PICKLIST_ID "
                + "            AND PLL.PICKLISTLINE_ID = PLO.PICKLISTLINE_ID "
                + "            AND UPPER(PLO.BASELINETABLE) = 'WORKORDERLINE' "
                + "            AND PLO.BASELINETYPE = A.ORIGIN "
                + "            AND PLO.BASELINETABLE_LINK_ID = WOL.WORKORDERLINE_ID "
                + "            AND WOL.WORKORDER_ID = A.WORKORDER_ID)    from workorder a   where 1 = 1  ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("A.WORKORDER_ID", 1, woID, 9);
        picklistNumber = ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1);
        // Only a positive picklist number counts as created; no row, NULL or an unconvertible
        // value gives false.
        return (picklistNumber > 0);
    }

    @Override
    public boolean isWOBillToCustomerRelated(final Transaction trans, long woLineID) throws ServerArchipelException {
        String billToCustomerRelated = null;
        String sqlString = " SELECT WO.BILLTOCUSTOMERRELATED FROM WORKORDERLINE WOL, WORKORDER WO "
                + " WHERE WO.WORKORDER_ID=WOL.WORKORDER_ID ";
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("WOL.WORKORDERLINE_ID", 1, woLineID, 9);
        billToCustomerRelated = (String) selectOneColumnGeneric(trans.getConnection(), sqlString, sc);
        // Only the exact value "Y" counts; null, a missing row or any other value gives false.
        return "Y".equals(billToCustomerRelated);
    }

    @Override
    public boolean hasEmblemAttachedAC(final Transaction trans, long workorder_id) throws ServerArchipelException {
        boolean ret = false;
        String sqlStatement = " SELECT count(*) "
                + " FROM WORKORDER WO, REASONCODE RC, BUSINESSUNIT BU "
                + " WHERE WO.REASONCODE_ID = RC.REASONCODE_ID AND WO.BUSINESSUNIT_ID = BU.BUSINESSUNIT_ID "
                + "   AND EXISTS (SELECT 1 "
                + "   FROM WORKORDERLINE WOL  "
                + "  WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID "
                + "    AND (COALESCE( (SELECT PPS.FULFILLMENTGROUP "
                + "                    FROM PLANTPRODUCTSETTINGS PPS "
                + "                   WHERE PPS.PLANT_ID = BU.PLANT_ID "
                + "                     AND PPS.PRODUCT_ID = WOL.PRODUCT_LINK_ID), "
                + "                  (SELECT P.FULFILLMENTGROUP "
                + "                     FROM PRODUCT P "
                + "                    WHERE P.PRODUCT_ID = WOL.PRODUCT_LINK_ID)) IN (1, 3) ) )";
        // Both EXISTS conditions must hold: at least one line in fulfillment group 1 or 3, and at
        // least one emblem with attachment type 2.
        sqlStatement += "  AND EXISTS (SELECT 1 "
                + "   FROM WORKORDERLINE WOL, WORKORDERLINEEMBLEM WOLE  "
                + "  WHERE WOL.WORKORDER_ID = WO.WORKORDER_ID "
                + "    AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID "
                + "    AND WOLE.ATTACHMENTBY = 2)";

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("WO.WORKORDER_ID", 1, workorder_id, 9);
        // Zero, no row or an unconvertible count all give false.
        ret = (ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlStatement, sc), 0) > 0);
        return ret;
    }

    @Override
    public void updateWorkOrderTransportCostAndWeight(final Transaction trans, long woID, double weight, double transportCost) throws ServerArchipelException {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        try {
            String sqlStatement = "update WORKORDER set THEORETICALWEIGHT = ?, TRANSPORTCOSTS = ? where WORKORDER_ID = ? ";
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setDouble(idx++, weight);
            stmt.setDouble(idx++, transportCost);
            stmt.setLong(idx++, woID);
            stmt.executeUpdate();

            // This commits the whole transaction, including any earlier work the caller did on it,
            // not only this update.
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private boolean hasWEBOrderSupervisorApproval() {
        boolean hasWEBOrderSupervisorApproval = false;
        // A failed module check is only logged and reported as not present.
        try {
            hasWEBOrderSupervisorApproval = AppServer.getInstance().hasModule("WEBORDERSUPERVISORAPPROVAL");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return hasWEBOrderSupervisorApproval;
    }

    @Override
    public void updateApprovedByCustomer(final Transaction trans, ArrayList woIDs, long webUSerID) throws ServerArchipelException {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String webUserName = null;
        try {
            if (woIDs != null && !woIDs.isEmpty()) {
                // The login name stays null when no positive web user id is given, and it is then
                // written as the approval user.
                if (webUSerID > 0) {
                    WEBUser webUser = new WEBUser(webUSerID);
                    pdWEBUser.loadInfo(trans, webUser);
                    webUserName = webUser.getLoginName();
                }
                StringBuilder woList = new StringBuilder();
                Iterator it = woIDs.iterator();
                while (it.hasNext()) {
                    if (it.next() == null) {
                        continue;
                    }
                    woList.append(" ?, ");
                }
                // Each id adds " ?, ", so cutting the last two characters drops the trailing ", "
                // and leaves a valid IN list.
                String list = woList.substring(0, woList.length() - 2);
                // The module check decides both the SQL text and the binds below, so the two calls
                // must return the same answer or the placeholder count will not match the bound
                // values.
                String sqlStatement = "update workorder w set w.approvedbycustomer = ? "
                        + (this.hasWEBOrderSupervisorApproval() ? ", w.weborderapprovaluser = ?, w.weborderapprovaldate = ? " : "")
                        + " where w.workorder_id in ( " + list + " )";
                stmt = con.prepareStatement(sqlStatement);
                int idx = 1;
                // Binds run in the same order as the SET clause: the approval value, then
                // optionally the user and date, then one placeholder per work order id.
                stmt.setInt(idx++, 2);
                if (this.hasWEBOrderSupervisorApproval()) {
                    stmt.setString(idx++, webUserName);
                    stmt.setDate(idx++, new Date(System.currentTimeMillis()));
                }

                for (int i = 0; i < woIDs.size(); i++) {
                    stmt.setInt(idx++, Integer.parseInt(woIDs.get(i).toString()));
                }
                stmt.executeUpdate();
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    private boolean hasTrade() {
        boolean hasTrade = false;
        try {
            hasTrade = AppServer.getInstance().hasModule("TRADE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
        return hasTrade;
    }

    @Override
    public void loadWorkOrderMinimalInfo(Transaction trans, WorkOrder wo) throws ServerArchipelException {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            String sqlStatement = "select wo.workordernumber\n"
                    + "from workorder wo\n"
                    + "where wo.workorder_id = ? ";
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, wo.getID());
            rs = stmt.executeQuery();
            // When no row is found, the work order number is left unchanged.
            if (rs.next()) {
                wo.setWorkOrderNumber(rs.getLong(1));
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public void updateWorkOrdersPickingPool(Transaction trans, SelectionCriteria sc, int addedToPickingPool) throws ServerArchipelException {
        final Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        String sqlStatement = null;
        try {
            // The pool flag picks which audit pair is written: 0 records the removal user and
            // time, any other value records the addition user and time, both bound at positions 2
            // and 3.
            sqlStatement = "update workorder a set a.addedtoitempickingpool = ? "
                    + (addedToPickingPool == 0 ? ", a.delfrompickingpooluser_id = ?, a.delfrompickingpooltimestamp = ? "
                            : ", a.addtopickingpooluser_id = ?, a.addtopickingpooltimestamp = ? ")
                    + "where ";
            String sqlWhere = getSQLWhere(sc);
            if (sqlWhere != null) {
                sqlStatement = sqlStatement.concat(sqlWhere);
            }
            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;
            stmt.setInt(idx++, addedToPickingPool);
            stmt.setLong(idx++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(idx++, new java.sql.Timestamp(System.currentTimeMillis()));
            if (sqlWhere != null) {
                // Criteria binds start at position 4, after the flag, user and timestamp.
                doBindVariables(idx, stmt, sc);
            }
            stmt.executeUpdate();
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            DbUtils.close(stmt);
        }
    }

    /*
     * Returns the open ordered quantity (ordered - cancelled - filled) for the product and size, or for the
     * unique item, in the BU serviced by the given stock room or in the processing stock room.
    */
    @Override
    public long getOrderedQty(Transaction trans, long productId, long sizeDefinitionId, long srOrBuId, int qgPriority, long uiId) throws ServerArchipelException {
        Connection conn = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        long qty = 0;
        try {
            // Open quantity per line is ordered minus cancelled minus filled, for example 10
            // ordered, 2 cancelled and 3 filled leave 5.
            String statement = "select sum(wol.quantityordered - wol.quantitycancelled - wol.quantityfilled)  "
                    + " from workorder     wo, "
                    + "       workorderline wol, "
                    + "       status        s,"
                    + ((uiId > 0) ? " uniqueitem ui, " : "")
                    + "       qualitygrade  qg "
                    + " where wo.workorder_id = wol.workorder_id "
                    + ( (uiId > 0) ?
                            "and wol.product_link_id = ui.product_id and wol.sizedefinition_link_id = ui.sizedefinition_id and ui.uniqueitem_id = ? "
                            : " and wol.product_link_id = ? and wol.sizedefinition_link_id = ? " )
                    + "   and wol.requestedgrade_id = qg.qualitygrade_id "
                    + "   and qg.priority <= ? "
                    + ((uiId > 0) ? "   and wo.processingstockroom_id = ? "
                            : "   and wo.businessunit_id in (select ssbu.businessunit_id from stockroom sr, stockroomsservicingbu ssbu where sr.stockroom_id = ssbu.stockroom_id and sr.managedbybu_id = ?) ")
                    + "   and wo.status_id = s.status_id "
                    + "   and s.code in (?, ?, ?, ?) "
                    + ((uiId > 0) ? "   and (ui.relatedcustomer_id is null or ui.relatedcustomer_id = wo.customer_link_id) " : "")
            ;

            stmt = conn.prepareStatement(statement);
            int idx = 1;
            // Binds follow the placeholder order: item or product and size, grade priority, stock
            // room or BU, then the four status codes.
            if (uiId > 0) {
                stmt.setLong(idx++, uiId);
            } else {
                stmt.setLong(idx++, productId);
                stmt.setLong(idx++, sizeDefinitionId);
            }
            stmt.setInt(idx++, qgPriority);
            stmt.setLong(idx++, srOrBuId);
            stmt.setString(idx++, "10");
            stmt.setString(idx++, "15");
            stmt.setString(idx++, "20");
            stmt.setString(idx++, "25");

            rs = stmt.executeQuery();
            if (rs.next()) {
                // SUM over no rows gives NULL, which getLong reads as 0, so no matching lines
                // means a quantity of 0.
                qty = rs.getLong(1);
            }
        } catch (SQLException sqle) {
            ExceptionHandlerServer.handle(sqle);
        } finally {
            DbUtils.close(rs, stmt);
        }
        return qty;
    }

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
			woACIDsList = sbuf.substring(0, sbuf.toString().length() - 1) + ")";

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

    @Override
    public WorkOrder getWOForShipmentList(Transaction trans, long woNumber, long businessUnitId, long stockRoomId) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;

        try {

            String supplementaryCheckOnBU =
                "       CASE\n" +
                "         WHEN WO.BUSINESSUNIT_ID IN\n" +
                "              (SELECT SRBU.BUSINESSUNIT_ID\n" +
                "                 FROM STOCKROOMSSERVICINGBU SRBU\n" +
                "                WHERE SRBU.STOCKROOM_ID = ?) THEN\n" +
                "          'Y'\n" +
                "         ELSE\n" +
                "          'N'\n" +
                "       END CASE,";


            String sqlStatement =
                "SELECT WO.WORKORDER_ID,\n" +
                "       WO.BUSINESSUNIT_ID,\n" +  // 2

                (businessUnitId == -2 ? supplementaryCheckOnBU : "'Y', ") +  // 3

                "       (SELECT BU.CODE\n" + // 4
                "          FROM BUSINESSUNIT BU\n" +
                "         WHERE BU.BUSINESSUNIT_ID = WO.BUSINESSUNIT_ID),\n" +
                "       WO.ALLOWPHASEDELIVERY,\n" + // 5
                "       WO.ORIGIN,\n" +
                "       WO.STATUS_ID\n" +
                "  FROM WORKORDER WO\n" +
                " WHERE WO.WORKORDERNUMBER = ? ";


            stmt = con.prepareStatement(sqlStatement);
            int idx = 1;

            // The stock room placeholder sits in the CASE subquery, before the WHERE clause, so it
            // must be bound first. Only then does the work order number take the next index.
            if(businessUnitId == -2){
                stmt.setLong(idx++, stockRoomId);
            }
            stmt.setLong(idx++, woNumber);
            rs = stmt.executeQuery();


            String wrongBUCode = null; //not the right business unit code

            while (rs.next()) {

                // A row matches in two ways: in stock room mode (-2) its unit must be serviced by
                // the stock room, or its business unit must equal businessUnitId. The first
                // matching row is returned right away.
                if(businessUnitId == -2 && "Y".equals(rs.getString(3))
                      || rs.getLong(2) == businessUnitId ){ //ok business


                    wo = new WorkOrder(rs.getLong(1));

                    wo.setBusinessUnit(new BusinessUnit(rs.getLong(2)));
                    // Columns 4 to 7 are read in order (unit code, phased delivery flag, origin,
                    // status id), so idx restarts at 4 whatever idx was used for binding.
                    idx = 4;
                    wo.getBusinessUnit().setCode(rs.getString(idx++));
                    wo.setAllowPhasedDelivery("Y".equals(rs.getString(idx++)));
                    wo.setOrigin(rs.getInt(idx++));

                    wo.setStatus(new Status(rs.getLong(idx++)));


                    pdStatus.loadInfo(trans, wo.getStatus());
                    return wo;
                }
                else {
                    // Only the code of the last non-matching row is kept, and it is used only if
                    // no row matches.
                    wrongBUCode = rs.getString(4);
                }

            }
            // Rows were found for the number, but none belongs to an accepted business unit. The
            // caller gets a WorkOrder with id -1 that carries only the other unit's code. Null
            // means no work order has this number.
            if(wrongBUCode != null){ //another code => error
                wo = new WorkOrder(-1);
                wo.setBusinessUnit(new BusinessUnit());
                wo.getBusinessUnit().setCode(wrongBUCode);
                return wo;
            }

            return null;

        }
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return null;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    /**
     * Metoda serverside pentru a actualiza WorkOrder.executedby fara a lua in considerare statusul
     * Aceasta metoda este folosita initial in FillManager.aprovalAction -
     * in vederea actualizarii campului workorder.executedby inainte de a face validarea.
     * @param trans - tranzactia bazei de date.
     * @param workOrderID - workOrderID.
     * @throws ServerArchipelException - se produce atunci cand apare o eroare in operatiile pe baza de date.
     */
    @Override
    public void updateWorkOrderExecutedBy(Transaction trans, long workOrderID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;

        try {

            String sqlStatement =
                    " update workorder woupd" +
                    "    set woupd.executedby =" +
                    "        (select nvl(max(wol.executedby), 1)" +
                    "           from workorderline wol" +
                    "          where wol.workorder_id = woupd.workorder_id)" +
                    "  where woupd.workorder_id = ?  ";

            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, workOrderID);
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

    @Deprecated
    public Date getExpectedDateFOrCustomerService_OLD(Transaction trans, long purchaseOrderLineID, long workorderID) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;
        Date expectedWOLDate = null;
        int settingNUMBEROFDAYSFORPREWASH = 0;

        try {
            // If the setting cannot be read, pre-wash days stay 0 and the error is only logged.
            settingNUMBEROFDAYSFORPREWASH = AppServer.getIntSettingValue("NUMBEROFDAYSFORPREWASH");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }

        try {

            String sqlStatement = "" +
                "  select c.prewashforgarments," +
                "        srbu.servicedays, " +
                "        decode (getabsdaynumber (wol.expecteddate) ," +
                "        1, srbu.logicaldays_day1," +
                "        2, srbu.logicaldays_day2," +
                "        3, srbu.logicaldays_day3," +
                "        4, srbu.logicaldays_day4," +
                "        5, srbu.logicaldays_day5," +
                "        6, srbu.logicaldays_day6," +
                "        7, srbu.logicaldays_day7" +
                "        )," +
                "        c.customer_id," +
                "\t \t\t\twol.expecteddate , "  +
                " \t\t\twe.wearer_id, " +
                " \t\t\ts.stockroom_id," +
                "        wo.workordernumber, " +
                "\t\t\ts.podeliveryterm,\t" +
                "       c.customernumber," +
                "  srbu.logicaldays_day1," +
                "  srbu.logicaldays_day2," +
                "  srbu.logicaldays_day3," +
                "  srbu.logicaldays_day4," +
                "  srbu.logicaldays_day5," +
                "  srbu.logicaldays_day6," +
                "  srbu.logicaldays_day7" +
                "   from purchaseorderline     pol," +
                "        workorderline         wol," +
                "        workorder             wo," +
                "        customer              c," +
                "        stockroom             s," +
                "        stockroomsservicingbu srbu, " +
                "\t\t  weareremployment we," +
                "\t\t\t\tstatus st" +
                "  where pol.purchaseorderline_id = wol.purchaseorderline_id" +
                "    and pol.purchaseorderline_id = ?" + //1
                "    and wo.workorder_id = ?" + //2
                "    and wo.workorder_id = wol.workorder_id" +
                "    and wo.processingstockroom_id = s.stockroom_id" +
                "    and wo.customer_link_id = c.customer_id" +
                "    and srbu.businessunit_id = wo.businessunit_id" +
                "    and srbu.stockroom_id = wo.processingstockroom_id" +
                "    and wo.weareremployment_link_id=we.weareremployment_id " +
                "    and wol.expecteddate <> getabsmaxdate" +
                "    and wo.status_id = st.status_id" +
                "    and st.code <> '30'" +
                "   and st.code <> '40'";


            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1,purchaseOrderLineID);
            stmt.setLong(2,workorderID);


            rs = stmt.executeQuery();
            al = new ArrayList();
            while (rs.next()) {
                int preWashDays = 0;
                // Pre-wash days count only when the customer's prewashforgarments is 1.
                if (rs.getInt(1) == 1) {
                    preWashDays = settingNUMBEROFDAYSFORPREWASH;
                }

                int serviceDays = rs.getInt(2);
                // This value comes from the weekday of the line's expected date. The switch below
                // replaces it with the value for the weekday the computed date lands on.
                int logisticalDays = rs.getInt(3);
                long customerID = rs.getLong(4);
                long wearerID = rs.getLong(6);
                long stockroomID = rs.getLong(7);
                int poDeliveryTerm = rs.getInt(9);

                Date today = new Date(System.currentTimeMillis());
                int nonBusinessDays = 0;
                int addDays = serviceDays + poDeliveryTerm + preWashDays;

                ArrayList dates = pdNonBusinessDay.getNonBusinessDatesForCustomer(trans, customerID, ABSUtil.getYearNumber(today), today);
                if (dates != null) {

                    for (Date nbd : (ArrayList<Date>) dates) {
                        // A non-business day counts when it lies between today and today +
                        // addDays, both ends included.
                        if (ABSUtil.compareSQLDates(today, nbd) <= 0 &&
                                ABSUtil.compareSQLDates(nbd, ABSUtil.getDatePlusDays(today, addDays)) <= 0) { //am depasit today && nu am depasit date+addDays
                            nonBusinessDays++;
                        }
                    }

                    addDays += nonBusinessDays;
                }

                // we calculate today + addDays
                // we take the right logical days.. belonging to the day when we land with  today plus addDays
                Date dateTemp = ABSUtil.getDatePlusDays(today, addDays);
                int dayNo = ABSUtil.getABSDayOfWeek(dateTemp);

                // Columns 11 to 17 hold the logistical days for weekdays 1 to 7. Any other dayNo
                // keeps the column 3 value.
                switch (dayNo) { //find the logical days to be added
                    case 1:
                        logisticalDays = rs.getInt(11);
                        break;
                    case 2:
                        logisticalDays = rs.getInt(12);
                        break;
                    case 3:
                        logisticalDays = rs.getInt(13);
                        break;
                    case 4:
                        logisticalDays = rs.getInt(14);
                        break;
                    case 5:
                        logisticalDays = rs.getInt(15);
                        break;
                    case 6:
                        logisticalDays = rs.getInt(16);
                        break;
                    case 7:
                        logisticalDays = rs.getInt(17);
                        break;
                } // end switch

                addDays += logisticalDays; // add logistical days for the expected sbu

                Date crtExpectedWOLDate = null;
                try{
                    crtExpectedWOLDate = contractService.getNextDeliveryDate(trans, new DeliverySchemeProcedures(),
                                                                             wearerID ,
                                                                             ABSUtil.getDatePlusDays(today, addDays),
                                                                             customerID,
                                                                             -1,
                                                                             2, true);
                } // end try
                catch (ServerArchipelException sae){
                    // A failed lookup for one row leaves that row with no date and is only logged,
                    // so the other rows still count.
                    crtExpectedWOLDate = null;
                    ExceptionHandlerServer.addToLogOnly("Error on getExpectedDateFOrCustomerService" + sae.getMessage());
                } // end catch
                // Across all matching rows, the latest delivery date is kept.
                expectedWOLDate = ABSUtil.getMaxDateAcceptNull(expectedWOLDate, crtExpectedWOLDate);

            } //end while
        } //end try
        catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return expectedWOLDate;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return expectedWOLDate;

    }

    @Override
    public long getQuantityFilledForWO(Transaction trans, ArrayList workOrderIDs) throws ServerArchipelException {

        long quantityFilled = 0;

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList al = null;

        try {

            // The condition has one placeholder per id, so the ids bound below must fill them all
            // in list order.
            String sqlStatement = " SELECT SUM (WOL.QUANTITYFILLED)" +
                " FROM WORKORDERLINE WOL" + " WHERE   " +
                ABSUtil.prepareConditionsForSqlInSplitted("WOL.WORKORDER_ID",
                workOrderIDs.size());

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            if (workOrderIDs != null &&
                workOrderIDs.size() > 0) {
                for (Iterator itSLL = workOrderIDs.iterator(); itSLL.hasNext(); ) {
                    stmt.setLong(index++, ((Long) (itSLL.next())).longValue());
                }

            }

            rs = stmt.executeQuery();

            if (rs.next()) {

                // SUM over no matching lines is SQL NULL, which getInt reads as 0.
                quantityFilled = rs.getInt(1);


            }


        } //end try
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return quantityFilled;
        } finally {
            DbUtils.close(rs, stmt);
        }
        return quantityFilled;


    }

    @Override
    public boolean checkPurchaseOrderForCancel(Transaction trans, ArrayList sdoIDs) throws ServerArchipelException {

        Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Employee emp = null;
        String sqlStatement = null;
        try {

            // The placeholders come in this order: the work order numbers, four status ids for the
            // IN list, then one status id and the picked flag. The binding below follows that
            // order.
            sqlStatement = " select 1" + "   from workorder wo" +
                           "  where " +
                           ABSUtil.prepareConditionsForSqlInSplitted("wo.workordernumber", sdoIDs.size()) +
                           "       " +
                           "   and (wo.status_id in (" + getParams(4) + ") or " +
                           "       (wo.status_id = ? and wo.workorderpicked = ? ) " +
                           "       )  ";
            int idx = 1;

            stmt = con.prepareStatement(sqlStatement);

            int index = 1;

            if (sdoIDs != null && sdoIDs.size() > 0) {
                for (Iterator it = sdoIDs.iterator(); it.hasNext(); ) {
                    stmt.setLong(index++, ((Long) it.next()).longValue());
                }
            }

            long statusPicked = AppServer.getInstance().getStatusID("WO", "15", getSession().getLocale());
            long statusInProgress = AppServer.getInstance().getStatusID("WO", "20", getSession().getLocale());
            long statusInProgressWithPrio = AppServer.getInstance().getStatusID("WO", "25", getSession().getLocale());
            long statusCompleted = AppServer.getInstance().getStatusID("WO", "30", getSession().getLocale());
            long statusNew = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());

            // Picked, in progress, in progress with priority and completed fill the four IN
            // placeholders. New is bound next and only counts when the order is already picked
            // ('Y').
            stmt.setLong(index++, statusPicked);
            stmt.setLong(index++, statusInProgress);
            stmt.setLong(index++, statusInProgressWithPrio);
            stmt.setLong(index++, statusCompleted);
            stmt.setLong(index++, statusNew);
            stmt.setString(index++, "Y");
            rs = stmt.executeQuery();
            // One matching work order is enough for true.
            if (!rs.next()) { // no matching work order found
                return false;
            }
            return true;

        }
        catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        }
        finally {
            DbUtils.close(rs, stmt);
        }
    }

    @Override
    public DTOWorkOrderDelivery calculateDefaultDeliveryDate(Transaction trans, long stockRoomID, long customerID, long wearerID, long businessUnitID,
                                                             long lminimumFutureDate) throws ServerArchipelException {
        // The short form includes PO delivery terms and uses -1 for the department.
        return calculateDefaultDeliveryDate(trans, stockRoomID, customerID, wearerID, businessUnitID, lminimumFutureDate,true, -1);

    }

 // end calculateDefaultDeliveryDate



    /**
     * params: we need next delivery date via the wearer and customer.
     * explanation:
     * what is the minimum date (minimumFutureDate) from which we add first the service days + pre-wash days.
     * In this way we find the last day before the day from which we add the service days.  minimumFutureDate + dservice + nbd
     * after that we add the logistic days for this day ( any specific day in the week).
     * */
    @Override
    public DTOWorkOrderDelivery calculateDefaultDeliveryDate(Transaction trans, long stockRoomID, long customerID, long wearerID, long businessUnitID,
                                                             long lminimumFutureDate, boolean includePODeliveryTerms, long departmentID) throws ServerArchipelException {

        // lminimumFutureDate may be -999, the default from the server side. When it converts to no
        // date, today is used as the base.
        Date minimumFutureDate = ABSUtil.fromLongToDate(lminimumFutureDate);
        // this may contain -999 for default pattern from the server side.
        Date today = new Date(System.currentTimeMillis());
        minimumFutureDate = minimumFutureDate != null ? minimumFutureDate : today;
        Date defaultDeliveryDate = null; //used if possible
        int settingNUMBEROFPREWASHDAYS = 0;

        long addDays = 0; //the number of days to be added to get the date.

        int serviceDays = 0;
        int custPreWashForGarments = 0;
        int poDeliveryTerm = 0;
        int nonBusinessDays = 0;
        int dayNo = 0;
        int logisticalDays = 0;
        int defaultRequestedDeliveryDays = 0;

        // When the module check fails, the extended customer service shift below is skipped.
        boolean hasEXTENDEDCUSTOMERSERVICE = false;
        try {

            hasEXTENDEDCUSTOMERSERVICE = (AppServer.getInstance().hasModule("EXTENDEDCUSTOMERSERVICE"));
        } catch (Exception ex) {
            hasEXTENDEDCUSTOMERSERVICE = false;
            // should not throw error here
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        } // end catch


            try {

            long plantOfStockRoom = pdStockRoom.getPlantForStockroom(trans, stockRoomID);

            try {
                // If the setting is missing, defaultRequestedDeliveryDays stays 0.
                defaultRequestedDeliveryDays = AppServer.getIntSettingValue("DEFAULTREQUESTEDDELDAYS");
            } catch (ServerArchipelException ignored) {
                //still nothing
            }

            settingNUMBEROFPREWASHDAYS = AppServer.getInstance().getIntSettingValue(new Plant(plantOfStockRoom), "NUMBEROFDAYSFORPREWASH");

            StockRoomServicingBU srbu = pdStockRoomServicingBU.loadSRBU(trans, stockRoomID, businessUnitID);

            serviceDays = srbu != null ? srbu.getServiceDays() : 0;
            // The PO delivery term is added only when the caller asks for it and a stock room
            // servicing row exists.
            poDeliveryTerm = includePODeliveryTerms && srbu != null ? srbu.getPoDeliveryTerm() : 0;

            custPreWashForGarments = ABSUtil.toInt(HelperService.getObjectByCode(trans, "CUSTOMER", "PREWASHFORGARMENTS", 1, new String[] {"CUSTOMER_id"}, new Long[] {customerID}), 0);


            // With no service days, the default requested days are used unchanged: non-business
            // days and logistical days are not added.
            if (serviceDays == 0) {
                addDays = defaultRequestedDeliveryDays;
            } else { //serviceDays != 0
                // is not bad to check nbd's..

                addDays = (long)serviceDays + (long)poDeliveryTerm + (custPreWashForGarments == 1 ? settingNUMBEROFPREWASHDAYS : 0);
                long plantOfBu = pdBusinessUnit.getPlantIdForBusinessUnitId(trans, businessUnitID);


                ArrayList dates = pdNonBusinessDay.getNonBusinessDatesForCustomer(trans,
                        customerID, ABSUtil.getYearNumber(minimumFutureDate), minimumFutureDate,plantOfBu);

                    // Only days minimumFutureDate+1 through minimumFutureDate+addDays are checked,
                    // so a non-business day on the base date itself is not counted. Days found are
                    // counted once, and the extra days they add are not checked again.
                    for (int k = 1; k <= addDays; k++) {
                        for (Date nbd : (ArrayList<Date>) dates) {

                            // the date has to be after minimumFutureDate and before addDays
                            // minimumFutureDate nu va fi afectat.

                            if (ABSUtil.compareSQLDates(nbd, ABSUtil.getDatePlusDays(minimumFutureDate, k)) == 0) {
                                nonBusinessDays++;
                            }
                        }
                    }
                    // Example: addDays 5, with one non-business day at base+3, gives 6.
                    addDays += nonBusinessDays;

                    // we calculate minimumFutureDate + addDays
                    // we take the right logical days.. belonging to the day when we land with  minimumFutureDate plus addDays

                Date dateTemp = ABSUtil.getDatePlusDays(minimumFutureDate, (int)addDays);
                dayNo = ABSUtil.getABSDayOfWeek(dateTemp);
                logisticalDays = 0;
                // Logistical days depend on the weekday of the date reached after the non-business
                // day shift. With no servicing row, they are 0.
                switch (dayNo) { //find the logical days to be added
                    case 1:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay1() : 0;
                        break;
                    case 2:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay2() : 0;
                        break;
                    case 3:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay3() : 0;
                        break;
                    case 4:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay4() : 0;
                        break;
                    case 5:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay5() : 0;
                        break;
                    case 6:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay6() : 0;
                        break;
                    case 7:
                        logisticalDays = srbu != null ? srbu.getLogicalDaysDay7() : 0;
                        break;
                } // end switch

                addDays += logisticalDays; // add logistical days for the expected sbu


            } //else no way to calculate serviceDays . we use then the default scheme by getNextDeliveryDate
        } //end try
        catch (ServerArchipelException e) {
            // Any error here is only logged. addDays keeps whatever was summed up to that point,
            // and the delivery date is still looked up below.
            ExceptionHandler.addToLog("Err. on calculateDefaultDeliveryDate: " + e.getMessage() + ABSUtil.getPrintStackTrace(0, -1));
        }

        try {
                // With the extended module, the base date moves forward by addDays before the
                // delivery scheme lookup. The -999 default is passed on as it is.
                if (hasEXTENDEDCUSTOMERSERVICE && lminimumFutureDate != -999){
                    lminimumFutureDate = ABSUtil.fromDateToLong(ABSUtil.getDatePlusDays(ABSUtil.fromLongToDate(lminimumFutureDate), (int) addDays));

                } // addDays comes from the service days plus logical days.

            DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();

            // Without PO terms, the next delivery date of the wearer's scheme is taken from the
            // (possibly shifted) base. With PO terms, addDays is passed along as well.
            if (!includePODeliveryTerms) {
                defaultDeliveryDate = contractService.getNextDeliveryDate(trans, deliverySchemeProcedures,
                        wearerID,
                        ABSUtil.fromLongToDate(lminimumFutureDate), //take default from server-side or the beginning of client transaction
                        customerID, departmentID, 2, true);

            } else { // include po delivery terms
                defaultDeliveryDate = deliveryService.getNeededDateForWOrkOrderGeneration(trans, lminimumFutureDate, customerID, departmentID, 2, true, wearerID, stockRoomID, (int)addDays);
            }


        } catch (Exception e) {
            //we do not consider an exception here, even if rare
            ExceptionHandler.handleWithLogOnly(e, e.getMessage());
        }
        logger.debug("calculateDefaultDeliveryDate: crt BU = " + getSession().getCurrentBusinessUnit() + ", input params: stockRoomID / customerID / wearerID /  businessUnitID / lminimumFutureDate / departmentID =" +
                stockRoomID + " / " + customerID + " / " + wearerID + " / " + businessUnitID + " / " + lminimumFutureDate + " / " + departmentID + "/n" +
                " defaultDeliveryDate, poDeliveryTerm, serviceDays, custPreWashForGarments, settingNUMBEROFPREWASHDAYS, dayNo, logisticalDays =  " +
                defaultDeliveryDate + " / " + poDeliveryTerm + " / " + serviceDays + " / " + custPreWashForGarments + " / " + settingNUMBEROFPREWASHDAYS + " / " + dayNo + " / " + logisticalDays);

        // The id is always -1. If both lookups failed, the date is null, and the other fields show
        // how the date was derived.
        return new DTOWorkOrderDelivery(-1, defaultDeliveryDate, poDeliveryTerm, serviceDays, custPreWashForGarments, settingNUMBEROFPREWASHDAYS, dayNo, logisticalDays);
    }

	
	@Override
	public void updateWorkOrderRemark(Transaction trans, long wo_id, String remark) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        
        try {
            String sqlStatement = " UPDATE workorder wo " +
            					  " SET wo.remark = ?, wo.systemuser_id = ?, wo.timestamp = ? " +
            					  " WHERE wo.workorder_id = ?  ";
            
            stmt = con.prepareStatement(sqlStatement);
            stmt.setString(1, remark);
            // Each update records the session user and the current time as the last change to the
            // row.
            stmt.setLong(2, getSession().getSysUserProfile().getID());
            // The timestamp is taken from the application server clock, not the database clock.
            stmt.setTimestamp(3, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(4, wo_id);
            
            // The update count is not checked, so an unknown work order id changes nothing and
            // raises no error.
            stmt.executeUpdate();
        }
        catch(Exception e) {
        	// Failures are passed to the server handler, which may rethrow them as
        	// ServerArchipelException.
        	ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }
	}

	
	private ABSResourceBundle getServerResourceBundle() {  
		return getResourceBundle("ServerMessages_Res");  
	}

	
	@Override
	public WorkOrder getMinimumInfoForAvailability(Transaction trans, long workOrderLineId) throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        WorkOrder wo = null;
        
        try {
            String sqlStatement = "select wo.workorder_id,\n" + 
            					  "       wo.weareremployment_link_id,\n" + 
            					  "       cl.customer_id,\n" + 
            					  "       c.customertype\n" + 
            					  "  from workorderline wol,\n" + 
            					  "\t\t\t\tworkorder wo left outer join\n" + 
            					  "       customer_link cl left outer join customer c on cl.customer_id = c.customer_id\n" + 
            					  "       on wo.customer_link_id = cl.customer_link_id\n" + 
            					  " where wo.workorder_id = wol.workorder_id\n" + 
            					  "   and wol.workorderline_id = ?";
            
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setLong(1, workOrderLineId);
            
            rs = stmt.executeQuery();
            
            // Only the first matching row is read; if the line id is unknown, null is returned
            // rather than an exception.
            if (rs.next()) {
            	int idx = 1;
            	wo = new WorkOrder(rs.getLong(idx++));
            	// A null wearer employment link reads as 0 from getLong, so wasNull decides
            	// whether a WearerEmployment is attached.
            	long id = rs.getLong(idx++);
            	if (!rs.wasNull()) {
        			wo.setWearerEmployment(new WearerEmployment(id));
            	}
            	// The customer id comes from an outer join, so it is SQL NULL when the work order
            	// has no customer link; wasNull tells that apart from an id of 0.
            	id = rs.getLong(idx++);
            	if (!rs.wasNull()) {
        			wo.setCustomer(new Customer(id));
        			// The customer type is read only when a customer id is present. It is not
        			// null-checked, so a null customer type arrives as 0.
        			wo.getCustomer().setCustomerType(rs.getInt(idx++));
            	}
            	else {
            		// The column is skipped so that idx stays on the next column whether or not a
            		// customer was found. Keep it in step if columns are added after customertype.
            		idx++;
            	}
            }
        }
        catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
		
		return wo;
	}

	
	private java.sql.Date getDateFrom() {
		// The date range and other filters are kept in session variables, so they last across
		// calls in the same session; null is returned when none is set.
		return (java.sql.Date)getSessionVariable("dateFrom", null);
	}

	
	private void setDateFrom(java.sql.Date dateFrom) {
		setSessionVariable("dateFrom", dateFrom);
	}

	
	private java.sql.Date getDateTo() {
		return (java.sql.Date)getSessionVariable("dateTo", null);
	}

	
	private void setDateTo(java.sql.Date dateTo) {
		setSessionVariable("dateTo", dateTo);
	}

	
	private int getExistSubst() {
		return getSessionVariableIntegerType("existSubst", 0);
	}

	
	void setExistSubst(int existSubst) {
		setSessionVariable("existSubst", existSubst);
	}

	
	long getCustomerSelID() {
		// The default -1 means no customer is selected.
		return getSessionVariableLongType("customerSelID", -1L);
	}

	
	void setCustomerSelID(long customerSelID) {
		setSessionVariable("customerSelID", customerSelID);
	}

	
	private int getTabNr() {
		return getSessionVariableIntegerType("tabNr", 0);
	}

	
	private void setTabNr(int tabNr) {
		setSessionVariable("tabNr", tabNr);
	}

	
	private byte getRetrieveDataOption() {
		return getSessionVariableByteType("retrieveDataOption", (byte)0);
	}

	
	private void setRetrieveDataOption(byte retrieveDataOption) {
		setSessionVariable("retrieveDataOption", retrieveDataOption);
	}

	
	private int getDateSelect() {
		// The default date selection is 1 when the session holds no value.
		return getSessionVariableIntegerType("dateSelect", 1);
	}

	
	private void setDateSelect(int dateSelect) {
		setSessionVariable("dateSelect", dateSelect);
	}

	
	private String getSelectForLineNumberStatement() {
		// Each branch picks the first non-null plant department code: first the one on the
		// department, then the one on the customer. The work order's link columns are tried in
		// order: wearer employment, then distribution point, then customer. When none of these is
		// set the result is an empty string. The alias a must be the work order table in the
		// enclosing query.
		return "  case \n" +
			   "  when a.weareremployment_link_id is not null then \n" +
			   "    coalesce( \n" +
			   "      (select pd.code  \n" +
			   "        from weareremployment we, distributionpoint dip, \n" +
			   "              department d left outer join plantdepartment pd on d.plantdepartment_id = pd.plantdepartment_id \n" +
			   "        where a.weareremployment_link_id = we.weareremployment_id and \n" +          
			   "              we.distributionpoint_id = dip.distributionpoint_id and \n" +
			   "              dip.department_id = d.department_id), \n" +
			   "      (select pd.code  \n" +
			   "        from weareremployment we, distributionpoint dip, department d, \n" +
			   "              customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n" +
			   "        where a.weareremployment_link_id = we.weareremployment_id and \n" +          
			   "              we.distributionpoint_id = dip.distributionpoint_id and \n" +
			   "              dip.department_id = d.department_id and \n" +
			   "              d.customer_id = c.customer_id) \n" +
			   "    ) \n" +
			   "  when a.distributionpoint_link_id is not null then \n" +
			   "    coalesce( \n" +
			   "      (select pd.code  \n" +
			   "        from distributionpoint dip, \n" +
			   "              department d left outer join plantdepartment pd on d.plantdepartment_id = pd.plantdepartment_id \n" +
			   "        where a.distributionpoint_link_id = dip.distributionpoint_id and \n" +            
			   "              dip.department_id = d.department_id), \n" +
			   "      (select pd.code  \n" +
			   "        from distributionpoint dip, department d, \n" +
			   "              customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n" +
			   "        where a.distributionpoint_link_id = dip.distributionpoint_id and \n" +       
			   "              dip.department_id = d.department_id and \n" +
			   "              d.customer_id = c.customer_id) \n" +
			   "    ) \n" +
			   "  when a.customer_link_id is not null then \n" +
			   "      (select pd.code \n" +
			   "        from customer c left outer join plantdepartment pd on c.plantdepartment_id = pd.plantdepartment_id \n" +
			   "        where a.customer_link_id = c.customer_id) \n" +
			   "  else '' \n" +
			   "  end ";
	}

	
	@Override
	public void updateWorkOrderInvoiceBusinessUnit(Transaction trans, long invoiceBusinessUnitId, long workorderId) throws ServerArchipelException {
		Connection con = trans.getConnection();
		PreparedStatement stmt = null;
		
		try {
            String sqlStatement = "update WORKORDER \n" +
							      "set INVOICEBUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n" +
							      "where WORKORDER_ID = ? ";
            // The index is advanced after each bind, so the order of the set calls must match the
            // order of the placeholders.
            int index = 1;
            
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setLong(index++, invoiceBusinessUnitId);
            stmt.setLong(index++, getSession().getSysUserProfile().getID());
            stmt.setTimestamp(index++, new java.sql.Timestamp(System.currentTimeMillis()));
            stmt.setLong(index++, workorderId);
            
            stmt.executeUpdate();
            
        }
        catch (Exception e) {
        	ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(stmt);
        }
	}

	
	@Override
	public Plant getPlantForWOProcessingStockroom(Transaction trans, long workOrderID)
			throws ServerArchipelException {
		Connection con = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        Plant plant = null;
        
        try {
            String sqlStatement = " SELECT BU.PLANT_ID " +
              "  FROM WORKORDER WO, STOCKROOM SR, BUSINESSUNIT BU" +
             "  WHERE WO.PROCESSINGSTOCKROOM_ID = SR.STOCKROOM_ID" +
               "   AND SR.MANAGEDBYBU_ID = BU.BUSINESSUNIT_ID" +
               "   AND WO.WORKORDER_ID = ? ";
            
            stmt = con.prepareStatement(sqlStatement);
            
            stmt.setLong(1, workOrderID);
            
            rs = stmt.executeQuery();
            
            // When the processing stockroom or its managing business unit is missing, the inner
            // join gives no row and the method returns null.
            if (rs.next()) {
                plant = new Plant(rs.getLong(1));
                // The plant row only carries the id; the rest of the plant data is loaded into the
                // same object through the plant delegate.
                pdPlant.loadInfo(trans, plant);
            } 
        }
        catch(Exception e) {
        	ExceptionHandlerServer.handle(e);
        }
        finally {
            DbUtils.close(rs, stmt);
        }
        
		return plant;
	}

	
	@Override
	public double getSalesOrderLinesTotalNetAmount(Transaction trans, long woID) throws ServerArchipelException, SQLException {
	    // Unlike the lookups further down, SQL errors from the function call propagate unchanged
	    // to the caller; only the statement is closed.
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        // The JDBC escape syntax calls a stored function whose return value becomes out
	        // parameter 1.
	        stmt  = conn.prepareCall("{ ? = call PACK_TRADE.GetSalesOrderLinesTotalNetAmt(?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        
	        stmt.execute();
	        // The return value is registered as parameter 1, so it is read from index 1 after the
	        // work order id has been bound as parameter 2.
	        result = stmt.getDouble(1);
	    } finally {
	        DbUtils.close(stmt);
	    }
	    
	    return result;
	}

	
	@Override
	public double getSalesOrderLinesEmblemTotalNetAmount(Transaction trans, long woID) throws ServerArchipelException, SQLException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrdLinesEmbTotNetAmt( ?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    }
	    finally {
	        DbUtils.close(stmt);
	    }
	    
	    return result;
	}

	
	@Override
	public double getSalesOrderTotalVAT(Transaction trans, long woID, long plantID) throws ServerArchipelException, SQLException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTotalVAT(?, ?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        // The plantID argument is not used. The plant passed to the function is always the one
	        // of the session's current business unit.
	        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    }
	    finally {
	        DbUtils.close(stmt);
	    }
	    
	    return result;
	}

	
	@Override
	public double getSalesOrderTotalNetAmount(Transaction trans, long woID, long plantID) throws ServerArchipelException, SQLException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTotalNetAmount(?, ?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        // As in getSalesOrderTotalVAT, the plant comes from the session's current business
	        // unit and not from the plantID parameter.
	        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    }
	    finally {
	        DbUtils.close(stmt);
	    }
	    
	    return result;
	}

	@Override
	public double getSalesOrderTotalGrossAmount(Transaction trans, long woID, long plantID) throws ServerArchipelException, SQLException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTotalGrossAmount(?, ?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        // The plant comes from the session's current business unit; the plantID parameter is
	        // ignored here as well.
	        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    }
	    finally {
	        DbUtils.close(stmt);
	    }
	    
	    return result;
	}

	
	@Override
	public double getSalesOrderLinesWeight(Transaction trans, long woID) throws ServerArchipelException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTheoreticalWeight(?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    } catch (SQLException ex) {
            // A NO_DATA_FOUND error from the function is treated as a weight of 0. Any other
            // SQLException is not rethrown, and result stays 0 as well.
            if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                return 0;
            }
        }
	    finally {
	    	// Closing is wrapped in its own try so that a close failure goes through the server
	    	// handler instead of escaping this method.
	    	try {
	    		DbUtils.close(stmt);
	    	}
	    	catch (Exception e) {
	    		ExceptionHandlerServer.handle(e);
	    	}
	    }
	    
	    return result;
	}

	
	@Override
	public double getSalesOrderTransportCosts(Transaction trans, long woID, long plantID) throws ServerArchipelException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0.0d;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderTransportCosts(?, ?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        // The plant is taken from the session's current business unit, not from the plantID
	        // argument.
	        stmt.setLong(idx++, getSession().getCurrentBusinessUnit().getPlant().getID());
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    } catch (SQLException ex) {
            // NO_DATA_FOUND means there are no transport costs, so 0 is returned. Other SQL errors
            // also leave the 0.0 default in place.
            if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                return 0;
            }
        }
	    finally {
	    	try {
	    		DbUtils.close(stmt);
	    	}
	    	catch (Exception e) {
	    		ExceptionHandlerServer.handle(e);
	    	}

	    }
	    
	    return result;
	}

	
	@Override
	public double getSalesOrderDeliveryTermUnitPrice(Transaction trans, long woID, double weight, java.sql.Date date) throws ServerArchipelException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetDeliveryTermUnitPrice(?, ?, ?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        stmt.setDouble(idx++, weight);
	        stmt.setDate(idx++, date);
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    } catch (SQLException ex) {
            // When no delivery term price is found the unit price is 0. Other SQL errors fall
            // through to the same 0 result.
            if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                return 0;
            }
        }
	    finally {
	    	try {
	    		DbUtils.close(stmt);
	    	}
	    	catch (Exception e) {
	    		ExceptionHandlerServer.handle(e);
	    	}

	    }
	    
	    return result;
	}

	
	@Override
	public double getSalesOrderLinesTotalAmount(Transaction trans, long woID) throws ServerArchipelException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderLinesTotalAmount(?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    } catch (SQLException ex) {
            // NO_DATA_FOUND gives 0. Other SQLExceptions are caught here and also give 0, so the
            // rollback below is only reached by non-SQL exceptions.
            if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                return 0;
            }
        } catch (Exception e) {
            // This is the only amount lookup that rolls back the caller's transaction before
            // handing the error on.
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        }
	    finally {
	    	try {
	    		DbUtils.close(stmt);
	    	}
	    	catch (Exception e) {
	    		ExceptionHandlerServer.handle(e);
	    	}

	    }
	    
	    return result;
	}

	
	@Override
	public double getSalesOrderLinesTotalDiscount(Transaction trans, long woID) throws ServerArchipelException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrdLinesTotalDisc(?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    } catch (SQLException ex) {
            // A discount total with no data is reported as 0. Other SQL errors leave result at its
            // default of 0.
            if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                return 0;
            }
        }
	    finally {
	    	try {
	    		DbUtils.close(stmt);
	    	}
	    	catch (Exception e) {
	    		ExceptionHandlerServer.handle(e);
	    	}

	    }
	    
	    return result;
	}

	
	@Override
	public double getSalesOrderLinesEmblemTotalAmount(Transaction trans, long woID) throws ServerArchipelException {
	    CallableStatement stmt = null;
	    Connection conn = null;
	    double result = 0;
	    
	    try {
	        conn = trans.getConnection();
	        stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrderLinesEmblTotalAmt(?)}");
	        
	        int idx = 1;
	        stmt.registerOutParameter(idx++, Types.DOUBLE);
	        stmt.setLong(idx++, woID);
	        
	        stmt.execute();
	        result = stmt.getDouble(1);
	    } catch (SQLException ex) {
            // NO_DATA_FOUND yields 0 for the emblem total; other SQL errors are swallowed and also
            // yield 0.
            if (ex.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                return 0;
            }
        }
	    finally {
	    	try {
	    		DbUtils.close(stmt);
	    	}
	    	catch (Exception e) {
	    		ExceptionHandlerServer.handle(e);
	    	}

	    }
	    
	    return result;
	}

    /**
     * This method loads the total discount in emblem from the associated sales orders
     *
     * @param trans transaction
     * @return double the emblem total discount
     */
    @Override
    public double getSalesOrderLinesEmblemTotalDiscount(final Transaction trans, long woID, long plantID)
        throws ServerArchipelException {

        CallableStatement stmt    = null;
        Connection        conn    = null;
        double            result  = 0;

        try {
            conn = trans.getConnection();
            // The function takes the work order id and a plant id; the plant comes from the
            // session's current business unit, not from the plantID argument.
            stmt = conn.prepareCall("{? = call PACK_TRADE.GetSalesOrdLinesEmbTotDisc(?, ?)}");
            int i = 1;
            stmt.registerOutParameter(i++, java.sql.Types.DOUBLE);
            stmt.setLong(i++, woID);
            stmt.setLong(i++, getSession().getCurrentBusinessUnit().getPlant().getID());
            stmt.execute();
            result = stmt.getDouble(1);
        } 
        catch (SQLException se) {
            // NO DATA Found
            if (se.getErrorCode() == ExceptionHandlerServer.NO_DATA_FOUND) {
                return 0;
            }
        } 
        catch (Exception ex) {
            throw ex;
        }
        finally {
            try {
                DbUtils.close(stmt);
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return result;
    }

    @Override
    public WorkOrder checkPushOrder(final Transaction trans, 
                                    final long        uiID) 
        throws ServerArchipelException {
        // The row is restricted to transfer headers with accepted = 'N', so a unique item only
        // counts as pushed while its transfer is still open.
        final String sqlStatement = 
                        "select wo.workorder_id, wo.workordernumber\n"
                        + ", wo.status_id " 
                        + "  from stocktransferheader     sth,\n"
                        + "       workorder               wo,\n"
                        + "       stocktransferline       stl,\n"
                        + "       stocktransferuniqueitem stu,\n"
                        + "       uniqueitem              ui,\n"
                        + "       stockroom               s\n"
                        + " where sth.stockdeliveryworkorder_id = wo.workorder_id\n"
                        + "   and sth.stocktransferheader_id = stl.stocktransferheader_id\n"
                        + "   and stu.stocktransferline_id = stl.stocktransferline_id\n"
                        + "   and stu.uniqueitem_link_id = ui.uniqueitem_id\n "
                        + "\tand s.stockroom_id=wo.processingstockroom_id "
                        + "   and ui.uniqueitem_id = ? "
                        + "\tand sth.accepted = 'N' ";

        
        Connection       con  = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet         rs   = null;
        
        try {
            stmt = con.prepareStatement(sqlStatement);
            stmt.setLong(1, uiID);

            rs = stmt.executeQuery();
            // No matching unique item on a stock transfer that is not yet accepted means there is
            // no pushed order, and null is returned.
            if (!rs.next()) return null;
            WorkOrder wo =  new WorkOrder(rs.getLong(1));
            wo.setWorkOrderNumber(rs.getLong(2));
            wo.setStatus(new Status(rs.getLong(3)));
            
            return wo;
        } 
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } 
        finally {
            DbUtils.close(rs, stmt);
        }
        return null;
    }

    @Override
    public WorkOrder getReplenishmentWorkOrderNew(final Transaction trans, 
                                                  final long        stockRoomID, 
                                                  final long        customerID, 
                                                  final boolean     customerOwned)
        throws ServerArchipelException {
        final Connection  con  = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet         rs   = null;
        WorkOrder         wo   = null;
        
        try {
            // Only work orders in the status registered as "WO"/"10" for the session locale are
            // matched, the same status createWOReplenishment assigns to a new order.
            long statusIDNew = AppServer.getInstance().getStatusID("WO", 
                                                                   "10", 
                                                                  getSession().getLocale());
            final String sqlStatement = 
                            new StringBuilder()
                             .append("SELECT WO.WORKORDER_ID, WO.REASONCODE_ID, WO.PROCESSINGSTOCKROOM_ID \n")
                             .append("  FROM WORKORDER WO, STOCKROOM SR\n")
                             .append(" WHERE WO.PROCESSINGSTOCKROOM_ID = SR.STOCKROOM_ID\n")
                             .append("   AND WO.BUSINESSUNIT_ID = SR.MANAGEDBYBU_ID\n")
                             .append("\t\tAND WO.CUSTOMEROWNED = ?\n")
                             .append((customerID > 0 ?
                                            "\t\tAND WO.CUSTOMER_LINK_ID = ?\n" :
                                            "\t\tAND WO.CUSTOMER_LINK_ID is null\n"))
                             .append("   AND WO.ORIGIN = ?\n")
                             .append("   AND WO.DELIVERFROM = ?\n")
                             .append("   AND WO.STATUS_ID = ?\n")
                             .append("\t\tAND SR.STOCKROOM_ID = ?\n")
                             .toString();
            stmt = con.prepareStatement(sqlStatement);
            
            // Parameter positions shift with customerID: when it is positive the customer id takes
            // position 2 and the rest move up by one; when it is zero or negative the SQL tests
            // for a null customer link and binds no customer parameter.
            int index = 1;
            stmt.setString(index++, 
                           customerOwned ? "Y" : 
                                           "N");
            if (customerID > 0)
                stmt.setLong(index++, customerID);

            // Origin 12 and deliver-from 3 must match the values createWOReplenishment writes,
            // otherwise this lookup never finds the replenishment work orders that method creates.
            stmt.setInt(index++,  12);
            stmt.setLong(index++, 3L);
            stmt.setLong(index++, statusIDNew);
            stmt.setLong(index++, stockRoomID);

            rs = stmt.executeQuery();
            // Only the first matching row is used; if several open work orders match, which one is
            // returned depends on the row order the database gives back. Returns null when nothing
            // matches or when the query fails and the handler does not rethrow.
            if (rs.next()) {
                int idx = 1;
                wo = new WorkOrder(rs.getLong(idx++));
                wo.setReasonCode(new ReasonCode(rs.getLong(idx++)));
                wo.setProcessingStockRoom(new StockRoom(rs.getLong(idx++)));
            } 
        } 
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } 
        finally {
            DbUtils.close(rs, stmt);
        }
        return wo;
    }

    /*
     * Implementation of the DB functions to find work order lines for a PO
     */
    @Override
    public ArrayList<WorkOrderLine> getWorkOrderLinesForAdvancedPurchasingPO(final Transaction trans, 
                                                                             final long        polID) 
        throws ServerArchipelException {
        
        final Connection         con        = trans.getConnection();
        PreparedStatement        stmtLoad   = null;
        ResultSet                rs         = null;
        ArrayList<WorkOrderLine> workorderlines = null;
        // The UNION merges work order lines reached through the garment back-order chain with
        // those reached through the emblem back-order chain, and drops pairs found by both. Both
        // halves filter on the same purchase order line, so polID is bound twice.
        final String             sqlStatement = 
                        "SELECT DISTINCT WO.WORKORDER_ID, WOL.WORKORDERLINE_ID\r\n" 
                                        + "  FROM PURCHASEORDERLINEDETAIL   POLD,\r\n" 
                                        + "       PURCHASEORDERLINE         POL,\r\n" 
                                        + "       BACKORDERPURCHASEORDERWOL BOPO,\r\n" 
                                        + "       BACKORDEREXECUTIONWOL     BOE,\r\n" 
                                        + "       BACKORDERWOL              BOL,\r\n" 
                                        + "       WORKORDERLINE             WOL,\r\n" 
                                        + "       WORKORDER                 WO\r\n" 
                                        + " WHERE POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\r\n" 
                                        + "   AND POLD.PURCHASEORDERLINEDETAIL_ID = BOPO.PURCHASEORDERLINEDETAIL_ID\r\n" 
                                        + "   AND BOPO.BACKORDEREXECUTIONWOL_ID = BOE.BACKORDEREXECUTIONWOL_ID\r\n" 
                                        + "   AND BOE.BACKORDERWOL_ID = BOL.BACKORDERWOL_ID\r\n" 
                                        + "   AND BOL.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n" 
                                        + "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n" 
                                        + "   AND POL.PURCHASEORDERLINE_ID = ?\r\n\r\n" 
                                        + "UNION\r\n\r\n" 
                                        + "SELECT DISTINCT WO.WORKORDER_ID, WOL.WORKORDERLINE_ID\r\n" 
                                        + "  FROM PURCHASEORDERLINEDETAIL    POLD,\r\n" 
                                        + "       PURCHASEORDERLINE          POL,\r\n" 
                                        + "       BACKORDERPURCHASEORDERWOLE BOPOE,\r\n" 
                                        + "       BACKORDEREXECUTIONWOLE     BOEE,\r\n" 
                                        + "       BACKORDERWOLE              BOLE,\r\n" 
                                        + "       WORKORDERLINE              WOL,\r\n" 
                                        + "       WORKORDERLINEEMBLEM        WOLE,\r\n" 
                                        + "       WORKORDER                  WO\r\n" 
                                        + " WHERE POLD.PURCHASEORDERLINE_ID = POL.PURCHASEORDERLINE_ID\r\n" 
                                        + "   AND POLD.PURCHASEORDERLINEDETAIL_ID = BOPOE.PURCHASEORDERLINEDETAIL_ID\r\n" 
                                        + "   AND BOPOE.BACKORDEREXECUTIONWOLE_ID = BOEE.BACKORDEREXECUTIONWOLE_ID\r\n" 
                                        + "   AND BOEE.BACKORDERWOLE_ID = BOLE.BACKORDERWOLE_ID\r\n" 
                                        + "   AND BOLE.WORKORDERLINEEMBLEM_ID = WOLE.WORKORDERLINEEMBLEM_ID\r\n" 
                                        + "   AND WOLE.WORKORDERLINE_ID = WOL.WORKORDERLINE_ID\r\n" 
                                        + "   AND WOL.WORKORDER_ID = WO.WORKORDER_ID\r\n" 
                                        + "   AND POL.PURCHASEORDERLINE_ID = ?";
        int i = 1;
            
        try {
            stmtLoad  = con.prepareStatement(sqlStatement);
            stmtLoad.setLong(i++, polID);
            stmtLoad.setLong(i++, polID);
            rs        = stmtLoad.executeQuery();
            // The list is created only after the query runs, so an exception before this point
            // leaves the method returning null instead of an empty list.
            workorderlines = new ArrayList<WorkOrderLine>();
            
            while (rs.next())  {
                int idx = 1;
                // 1. Load Workorder information  
                WorkOrder wo = new WorkOrder(rs.getLong(idx++));
                // Each row loads its work order again. A work order with several lines on this
                // purchase order line is loaded once per line, and each line gets its own
                // WorkOrder instance.
                load(trans, wo);
                // This fills in fields on the work order that load filled, so it must run after
                // load. It relies on the loaded work order already having its customer and
                // wearer-employment objects.
                wo = getCustomerNumberAndWENumberForWO(trans, wo);
                
                // 2. Load Workorder line information
                WorkOrderLine wol = new WorkOrderLine(rs.getLong(idx++));
                pdWorkOrderLine.load(trans, wol);

                wol.setWorkOrder(wo);
                workorderlines.add(wol);
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            }
        finally  {
            try {
                if (rs        != null) rs.close();
                if (stmtLoad  != null) stmtLoad.close();

            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
        }
        return workorderlines;
    }

    private WorkOrder getCustomerNumberAndWENumberForWO(final Transaction trans, WorkOrder workOrder) 
        throws ServerArchipelException {

        Connection        con  = trans.getConnection();
        PreparedStatement stmt = null;
        ResultSet         rs   = null;
        
        try {
                final String sqlStatement = 
                            " SELECT C.CUSTOMERNUMBER, W.WEARER_ID, W.FIRSTNAME, W.WEARERNUMBER\r\n" 
                                            + "  FROM WORKORDER WO, CUSTOMER C, WEAREREMPLOYMENT WE, WEARER W\r\n" 
                                            + " WHERE WO.CUSTOMER_LINK_ID = C.CUSTOMER_ID\r\n" 
                                            + "   AND WO.WEAREREMPLOYMENT_LINK_ID = WE.WEAREREMPLOYMENT_ID\r\n" 
                                            + "   AND WE.WEARER_ID = W.WEARER_ID\r\n" 
                                            + "   AND WO.WORKORDER_ID = ? ";
                stmt = con.prepareStatement(sqlStatement);
                stmt.setLong(1, workOrder.getID());
                rs = stmt.executeQuery();
                // Inner joins leave no row when the work order has no customer or wearer
                // employment, and the work order is then returned unchanged.
                if (rs.next()) {
                    int idx = 1;
                    workOrder.getCustomer().setNumber(rs.getLong(idx++));
                    workOrder.getWearerEmployment().setWearer(new Wearer(rs.getLong(idx++)));
                    workOrder.getWearerEmployment().getWearer().setFirstName(rs.getString(idx++));
                    workOrder.getWearerEmployment().getWearer().setWearerNumber(rs.getLong(idx++));
                }
        } 
        catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } 
        finally {
            DbUtils.close(rs, stmt);
        }
        return workOrder;
    }

    @Override
    public WorkOrder createWOReplenishment(Transaction trans, WorkOrder wo) throws ServerArchipelException {
        // Each reference value is fetched before any field on wo is set, so a failing lookup
        // leaves the caller's work order untouched.
        long      reasonCodeID       = pdReasonCode.getReasonCodeIDForStockReplenishment(trans);
        long      statusNew          = AppServer.getInstance().getStatusID("WO", "10", getSession().getLocale());
        Date      currentDate        = new Date(System.currentTimeMillis());
        // The needed date and the expected completion date are both the first business day for the
        // processing stockroom, starting from today. The work order must already have a processing
        // stockroom.
        Date      firstBusinessDate  = pdNonBusinessDay.getFirstBusinessDateForStockroom(trans, 
                                                                             wo.getProcessingStockRoom().getID(), 
                                                                                         currentDate);
        OrderPriority orderPriority = pdOrderPriority.getDefaultPriority(trans, 
                                                                         OrderPriority.OrderType.WORKORDER, 
                                                                         false);
        
        wo.setReasonCode(new ReasonCode(reasonCodeID));
        wo.setStatus( new Status(statusNew));
        wo.setOrigin(12);
        wo.setDeliverFrom(3L);
        wo.setAllowPhasedDelivery(true);
        wo.setRequestDate(currentDate);
        wo.setEntryDate(currentDate);
        wo.setNeededDate(firstBusinessDate); 
        wo.setExpectedCompleteDate(firstBusinessDate);
        wo.setOrderPriority(orderPriority);
        // -999 is stored as the work order number here, unlike createWOForInternalPO, which takes
        // the next value of the business unit's sequence.
        wo.setWorkOrderNumber(-999L);
        
        // The id returned by create is copied onto wo, so callers get the same object back with
        // its id set.
        long woID = this.create(trans, wo);
        wo.setID(woID);
        
        return wo;
   }

    @Override
    public WorkOrder createWOForInternalPO(Connection con,
                                            Transaction trans, final Date requestedDate, final long purchaseOrder, 
                                                             final long stockRoomID, final long reasonCodeID, final long statusID, 
                                                             final long buID,        final long idCust,       final String remark,
                                                             final int  supplierDefaultDeliveryDays, Date exportDate, long priorityID,
                                                             int shipTo, long shipToStockroomID, long deliveryPointLinkID) 
                                                                                                            throws ServerArchipelException, SQLException {

        WorkOrder wo = new WorkOrder();

        Date      today      = new Date(System.currentTimeMillis());
        
        wo.setStatus(new Status (statusID));
        BusinessUnit bu =  new BusinessUnit(buID);
        pdBusinessUnit.loadInfo(trans, bu);
        // The sequence name is built from the business unit code, so the business unit must be
        // loaded first; for example, a unit with code "AB" uses SEQ_WORKORDER_AB.
        wo.setWorkOrderNumber(getSequenceNextVal(con, "SEQ_WORKORDER_" +
                                                              bu.getCode()));
        wo.setOrigin(8);
        wo.setDeliverFrom(2L);
        wo.setRequestDate(exportDate);
        wo.setEntryDate(today);

        // The needed date is the latest of the requested date, the export date plus the supplier
        // delivery days, and today plus the same days; null inputs are accepted. For example, with
        // 5 days, an export date of the 1st, today the 3rd and a request for the 6th, the result
        // is the 8th.
        Date neededDate = ABSUtil.getMaxDateAcceptNull(requestedDate, 
                                                       ABSUtil.getMaxDateAcceptNull(ABSUtil.getDatePlusDays(exportDate, 
                                                                                                            supplierDefaultDeliveryDays),
                                                                                    ABSUtil.getDatePlusDays(today,
                                                                                                            supplierDefaultDeliveryDays)));
        long orderuserId = -1;
        String sqlString = " SELECT POH.ORDERUSER_ID FROM PURCHASEORDERHEADER POH WHERE 1 = 1 ";
        
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("POH.PURCHASEORDERNUMBER", 1, Long.valueOf(purchaseOrder), 9);

        // The ORDERUSER_ID of the purchase order header with this purchase order number is read as
        // an int, and -1 is used when none is found.
        orderuserId = (ABSUtil.toInt(selectOneColumnGeneric(trans.getConnection(), sqlString, sc), -1));
        
        wo.setNeededDate(neededDate);
        // max date as default value
        wo.setExpectedCompleteDate(ABSUtil.getABSMaxDate());
        wo.setCompletionDate(ABSUtil.getABSMaxDate());
        wo.setOrigin(8);
        wo.setBusinessUnit(new BusinessUnit(buID));
        wo.setReferenceNumber(String.valueOf(purchaseOrder));
        wo.setCustomerOwned(false);
        wo.setBillToCustomerRelated(false);
        wo.setDeliverFrom(2L);
        // Without an order user, the creation user falls back to the transaction's system user.
        wo.setCreationUserID(orderuserId > -1 ? orderuserId : trans.getSysUserID());
        wo.setReplacement(false);
        wo.setWorkOrderPrinted(false);
        wo.setActivateReplacementFlag(0);
        // -1 means "not given" for the customer, stockroom and reason code, and those links are
        // left unset. The ship-to stockroom and delivery point are set only when positive.
        if (idCust != -1) wo.setCustomer(new Customer(idCust));
        if (stockRoomID != -1) wo.setProcessingStockRoom(new StockRoom(stockRoomID));
        if (reasonCodeID != -1) wo.setReasonCode(new ReasonCode(reasonCodeID));
        wo.setRemark(remark);
        wo.setOrderPriority(new OrderPriority(priorityID));
        wo.setShipTo(shipTo);
        if (shipToStockroomID > 0) { wo.setShipToStockroom(new StockRoom(shipToStockroomID)); }
        if (deliveryPointLinkID > 0)    { wo.setDeliveryPointLink(new DeliveryPointLink(deliveryPointLinkID)); }
        // Unlike createWOReplenishment, the id returned by create is not copied onto wo here.
        create(trans, wo);

        return wo;
    }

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
