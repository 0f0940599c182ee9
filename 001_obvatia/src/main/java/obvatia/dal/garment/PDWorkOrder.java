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
            if (((WorkOrderLine) wo.getAllWorkOrderLines().get(0)).getWorkOrder() == null) {
                ((WorkOrderLine) wo.getAllWorkOrderLines().get(0)).setWorkOrder(wo);
            } else {
                ((WorkOrderLine) wo.getAllWorkOrderLines().get(0)).getWorkOrder().setID(wo.getID());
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
    
}
