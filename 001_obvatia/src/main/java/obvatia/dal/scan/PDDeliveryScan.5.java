package obvatia.dal.scan;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.session.AppServer;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * persistence delegate for DeliveryScan class
 */
@Repository
public final class PDDeliveryScan extends PersistenceDelegate<DeliveryScan> implements IPDDeliveryScan {

    // --------------------------------------------------------
    /**
     * Get all not processed delivery scans for the given table type and selection criteria
     */
    // --------------------------------------------------------
    @Override
    public synchronized ArrayList<DeliveryScan> getAllNotProcessedDeliveryScans(Transaction trans, int tableType, SelectionCriteria conditions)
            throws ServerArchipelException {

        // Stays null when tableType is not 1-4, so callers may receive null rather than an empty
        // list.
        ArrayList<DeliveryScan> ret = null;

        // read license flags
        boolean hasOutscanNoDelivery = false;
        try {
            // Each license or setting read is wrapped on its own, so one failing read only logs
            // and keeps that flag at its default (false or 0) instead of aborting the query.
            hasOutscanNoDelivery = AppServer.getInstance().hasModule("OUTSCANNODELIVERY");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading license module OUTSCANNODELIVERY");
        }

        boolean scanByRoute = false;
        try {
            scanByRoute = AppServer.getBooleanSettingValue("SCANBYROUTE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting SCANBYROUTE");
        }

        boolean hasInternalCalc = false;
        try {
            hasInternalCalc = AppServer.getInstance().hasModule("INTERNALCALC");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading license module INTERNALCALC");
        }

        boolean hasDispatchCards = false;
        try {
            hasDispatchCards = AppServer.getInstance().hasModule("DISPATCHCARDS");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading license module DISPATCHCARDS");
        }

        // read system setting for delivery date determination
        int deliveryDateDetermination = 0;
        try {
            // Any failure here leaves 0, which keeps the customer delivery day check below in
            // place; only the value 1 removes it.
            deliveryDateDetermination = AppServer.getIntSettingValue("DELIVERYDETERMINATION");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error reading system setting DELIVERYDETERMINATION");
        }

        // read customer setting, is database customer code is EUT
        boolean isCustomerEUT = false;
        try {
            String customerCode = AppServer.getInstance().getDatabaseCode();
            // Only an exact, case-sensitive match on "EUT" sets the flag. A null code or a failed
            // lookup leaves it false.
            if (customerCode != null && customerCode.equals("EUT")) {
                isCustomerEUT = true;
            }
        } catch (Exception e) {
            // no customercode read
            isCustomerEUT = false;
        }

        // default values
        long routeControlId = -1;
        long customerId = -1;
        Date date = null;
        long processingPlantID = -1;
        long processingBusinessUnitID = -1;
        long internalPlantID = -1;
        long internalBusinessUnitID = -1;
        boolean isProcessingPlantDepartment = true;
        long plantDepartmentID = -1;
        Boolean showFromCurrentPlant = null;
        boolean perProduct = false;
        long departmentId = -1;
        long distributionPointId = -1;
        long deliveryPointId = -1;

        // read filter criteria from selection criteria
        if (conditions != null) {
            // get route control id
            SelectionCriteria.ConditionObject co = null;
            co = conditions.getConditionForField("BDN_ROUTE_CONTROL_ID");
            if (co != null) {
                // Each condition value is cast directly, so a criterion whose value has a
                // different type fails with a ClassCastException. A null value fails on unboxing.
                routeControlId = (((Long) co.value).longValue());
            }

            // get customer id
            co = conditions.getConditionForField("BDN_CUSTOMER_ID");
            if (co != null) {
                customerId = (((Long) co.value).longValue());
            }

            // get delivery date
            co = conditions.getConditionForField("BDN_DATE");
            if (co != null) {
                date = ((Date) co.value);
            }

            // get processing plant and business unit ids
            co = conditions.getConditionForField("BDN_PROCESSING_BUSINESSUNIT_ID");
            if (co != null) {
                processingBusinessUnitID = (((Long) co.value).longValue());
            }
            co = conditions.getConditionForField("BDN_PROCESSING_PLANT_ID");
            if (co != null) {
                processingPlantID = (((Long) co.value).longValue());
            }

            // if using internal calculations, get internal plant and business unit ids
            if (hasInternalCalc) {
                // The internal plant and business unit criteria are read only with the
                // INTERNALCALC module. Without it, they stay at -1 even if supplied.
                co = conditions.getConditionForField("BDN_INTERNAL_PLANT_ID");
                if (co != null) {
                    internalPlantID = (((Long) co.value).longValue());
                }
                co = conditions.getConditionForField("BDN_INTERNAL_BUSINESSUNIT_ID");
                if (co != null) {
                    internalBusinessUnitID = (((Long) co.value).longValue());
                }
            }

            // get 'processing plant department selection' flag
            co = conditions.getConditionForField("BDN_PLANT_DEPARTMENT_SELECTION_PROCESSING");
            if (co != null) {
                isProcessingPlantDepartment = ((Boolean) co.value).booleanValue();
            }
            
             // get plant department id
            co = conditions.getConditionForField("BDN_PLANT_DEPARTMENT_ID");
            if (co != null) {
                plantDepartmentID = (((Long) co.value).longValue());
            }

            // get 'show delivery notes for current plant only' flag
            co = conditions.getConditionForField("BDN_SHOW_CURRENT_PLANT");
            if (co != null) {
                showFromCurrentPlant = ((Boolean) co.value);
            }

            // get 'per product' flag
            co = conditions.getConditionForField("BDN_PER_PRODUCT");
            if (co != null) {
                // The per product flag is set by the mere presence of the criterion; its value is
                // never read.
                perProduct = true;
            }

            // get department id
            co = conditions.getConditionForField("BDN_DEPARTMENT_ID");
            if (co != null) {
                departmentId = (((Long) co.value).longValue());
            }

            // get distribution point id
            co = conditions.getConditionForField("BDN_DISTRIBUTIONPOINT_ID");
            if (co != null) {
                distributionPointId = (((Long) co.value).longValue());
            }

            // get delivery point id
            co = conditions.getConditionForField("BDN_DELIVERYPOINT_ID");
            if (co != null) {
                deliveryPointId = (((Long) co.value).longValue());
            }

        }

        // default values for quantity calculations of total, not delivered, not delivered/COG
        String sqlTotalNumberOfPieces = ", count(case when d.outscannodelivery in (0, 2) then 1 end) ";
        String sqlTotalNotDelivered = ", count(case when d.outscannodelivery not in (0, 2) then 1 end) ";
        // Counts not-delivered pieces whose linked unique item is customer owned ('Y'). A piece
        // with no matching unique item row gets a null subquery result and is not counted.
        String sqlNotDeliveredCOG = ", count(case when d.outscannodelivery not in (0, 2) "
                + "and 'Y' = (select ui.customerowned from uniqueitem ui where ui.uniqueitem_id = d.uniqueitem_link_id) then 1 end) ";

        // for EUT, not delivered only counts pieces that are not customer owned
        if (isCustomerEUT) {
            // The EUT variant flips the ownership test to 'N', so not delivered no longer includes
            // customer-owned pieces. The COG count still uses 'Y', so for EUT the two counts do
            // not overlap.
            sqlTotalNotDelivered = ", count(case when d.outscannodelivery not in (0, 2) "
                    + "and 'N' = (select ui.customerowned from uniqueitem ui where ui.uniqueitem_id = d.uniqueitem_link_id) then 1 end) ";
        }

        int plantDepartmentSelection = 0;

        String sqlDepartments = "";

        // determine plant department selection mode from selection criteria; -1 means no department filter
        if (plantDepartmentID > 0) {
            plantDepartmentSelection = 0;
        } else if (showFromCurrentPlant != null) {
            if (showFromCurrentPlant) {
                plantDepartmentSelection = 6;
            } else {
                // With the flag false, the processing/internal choice picks mode 7 for processing
                // and 4 otherwise.
                if (isProcessingPlantDepartment) {
                    plantDepartmentSelection = 7;
                } else {
                    plantDepartmentSelection = 4;
                }
            }
        }else{
            // -1 means no department filter at all. The builder methods still receive -1 as
            // plantDepartmentSelection.
            plantDepartmentSelection = -1;
        }

        if (plantDepartmentSelection != -1) {
            // The same plantDepartmentID is passed for both the processing and internal department
            // arguments.
            sqlDepartments = PDUniqueItem.getSqlForPlantDepartmentFilter("d.plantdepartment_id", hasInternalCalc, plantDepartmentID, plantDepartmentID, plantDepartmentSelection);
        } else {
            // A single space rather than an empty string, so concatenating it into the SQL keeps
            // the surrounding tokens separated.
            sqlDepartments = " ";
        }

        // filter on processing business unit
        String sqlBusinessUnits = " and d.businessunit_id = ? \n";

        // when doing internal calculations, filter on internal business unit
        if (hasInternalCalc) {
            // Adds a second bind parameter. The builder must bind the internal business unit id
            // right after the processing one whenever hasInternalCalc is true, or the parameters
            // shift.
            sqlBusinessUnits += " and d.internalprocessingbu_id = ? \n";
        }

        // customer delivery day check, excluding delivery type 'P'
        String sqlCustomerDeliveryDaysCheck
                = " AND EXISTS (SELECT 1 FROM customerdeliveryday cdd \n"
                + "             WHERE cdd.customer_id = d.customer_link_id \n"
                + "                   AND cdd.typeofmerchadise = ? \n"
                + "                   AND cdd.deliverytype <> 'P' \n"
                + "                   AND cdd.day_id = ? \n"
                + "                   AND NOT EXISTS (SELECT 1 FROM deliveryday dd \n"
                + "                                   WHERE dd.department_id = dp.department_id \n"
                + "                                   AND dd.day_id = cdd.day_id)\n"
                + "             ) \n";

        // no customer delivery day check for delivery date determination 1
        if (deliveryDateDetermination == 1) {
            // With determination 1, the customer delivery day check is dropped entirely. Its two
            // bind parameters (type of merchandise and day) must then also be left out by whoever
            // binds them.
            sqlCustomerDeliveryDaysCheck = " ";
        }

        // select the right builder method: 1 = all, 2 = day, 3 = route, 4 = customer
        switch (tableType) {
            // Only types 1-4 are handled. Any other value returns null, because the assert in
            // default is a no-op unless assertions are enabled.
            case 1: {
                // Only the All tab receives scanByRoute. Day, Route and Customer receive
                // hasDispatchCards instead. Argument order differs per builder, for example
                // customerId comes first on the Customer tab.
                ret = getAllNotProcessedDeliveryScans_Tab_All(trans, scanByRoute, hasInternalCalc,
                        sqlTotalNumberOfPieces, sqlTotalNotDelivered, sqlNotDeliveredCOG,
                        sqlBusinessUnits, sqlDepartments,
                        date, processingBusinessUnitID, internalBusinessUnitID, processingPlantID,
                        internalPlantID, plantDepartmentID, plantDepartmentSelection, perProduct, routeControlId,
                        customerId, departmentId, distributionPointId, deliveryPointId);
            }
            break;
            case 2: {
                ret = getAllNotProcessedDeliveryScans_Tab_Day(trans, hasInternalCalc, hasDispatchCards,
                        sqlTotalNumberOfPieces, sqlTotalNotDelivered, sqlNotDeliveredCOG,
                        sqlBusinessUnits, sqlDepartments,
                        date, processingBusinessUnitID, internalBusinessUnitID, processingPlantID, internalPlantID,
                        plantDepartmentID, plantDepartmentSelection, perProduct, customerId);
            }
            break;
            case 3: {
                ret = getAllNotProcessedDeliveryScans_Tab_Route(trans, hasInternalCalc, hasDispatchCards,
                        sqlTotalNumberOfPieces, sqlTotalNotDelivered, sqlNotDeliveredCOG,
                        sqlBusinessUnits, sqlDepartments,
                        date, routeControlId, processingBusinessUnitID, internalBusinessUnitID, processingPlantID,
                        internalPlantID, plantDepartmentID, plantDepartmentSelection, perProduct, customerId);
            }
            break;
            case 4: {
                ret = getAllNotProcessedDeliveryScans_Tab_Customer(trans, hasInternalCalc, hasDispatchCards,
                        sqlTotalNumberOfPieces, sqlTotalNotDelivered, sqlNotDeliveredCOG,
                        sqlBusinessUnits, sqlDepartments,
                        customerId, date, processingBusinessUnitID, internalBusinessUnitID, processingPlantID,
                        internalPlantID, plantDepartmentID, plantDepartmentSelection, perProduct,
                        routeControlId, departmentId, distributionPointId, deliveryPointId);
            }
            break;
            // With assertions enabled, an unknown type throws an AssertionError instead of
            // returning null.
            default:
                assert (false);
        }

        return ret;
    }

    // --------------------------------------------------------
    /**
     * Return the list of delivery scans for a delivery note with the given filters
     *
     */
    // --------------------------------------------------------
    @Override
    public ArrayList getDeliveryScansForDeliveryNote(Transaction trans,
            long processingBusinessUnitID,
            long customerID,
            long departmentID,
            long distributionPointID,
            long routeControlID,
            long processingPlantDepartmentID,
            boolean calledFromScansAndCountsDialog,
            boolean calledFromBatchDNDialog,
            boolean calledFromOutscanDialog,
            long deliveryPointID,
            boolean soilAndClean,
            Date deliveryDate,
            long internalBusinessUnitId,
            long internalPlantDepartmentId,
            int plantDepartmentSelection,
            int deliveryDateSelectionMode,
            ArrayList<Long> deliveryPoints,
            boolean useRouteDateOnly,
            long garmentBatchID) throws ServerArchipelException {
        // Overload with no selection criteria: it forwards null for deliveryScanSc and keeps every
        // other argument in order.
        return getDeliveryScansForDeliveryNote(trans, processingBusinessUnitID, customerID, departmentID, distributionPointID, routeControlID,
                processingPlantDepartmentID, calledFromScansAndCountsDialog, calledFromBatchDNDialog, calledFromOutscanDialog, deliveryPointID,
                soilAndClean, deliveryDate, internalBusinessUnitId, internalPlantDepartmentId, plantDepartmentSelection, deliveryDateSelectionMode, deliveryPoints, useRouteDateOnly, garmentBatchID, null);
    }
    
        // --------------------------------------------------------

    /**
     * Return the list of delivery scans for a delivery note with the given filters
     *
     */
    // --------------------------------------------------------
    @Override
    public ArrayList getDeliveryScansForDeliveryNote(Transaction trans,
            long processingBusinessUnitID,
            long customerID,
            long departmentID,
            long distributionPointID,
            long routeControlID,
            long processingPlantDepartmentID,
            boolean calledFromScansAndCountsDialog,
            boolean calledFromBatchDNDialog,
            boolean calledFromOutscanDialog,
            long deliveryPointID,
            boolean soilAndClean,
            Date deliveryDate,
            long internalBusinessUnitId,
            long internalPlantDepartmentId,
            int plantDepartmentSelection,
            int deliveryDateSelectionMode,
            ArrayList<Long> deliveryPoints,
            boolean useRouteDateOnly,
            long garmentBatchID,
            SelectionCriteria deliveryScanSc) throws ServerArchipelException {
        // Forwards with a final false flag, so both public overloads reach the same full
        // implementation with that option off.
        return getDeliveryScansForDeliveryNote(trans, processingBusinessUnitID, customerID, departmentID, distributionPointID, routeControlID,
                processingPlantDepartmentID, calledFromScansAndCountsDialog, calledFromBatchDNDialog, calledFromOutscanDialog, deliveryPointID,
                soilAndClean, deliveryDate, internalBusinessUnitId, internalPlantDepartmentId, plantDepartmentSelection, deliveryDateSelectionMode, deliveryPoints, useRouteDateOnly, garmentBatchID, deliveryScanSc, false);
    }

}
