package obvatia.bl.delivery;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.ContractService;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SortingColor;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDWorkstation;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDelivery;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.garment.IPDShipmentListLine;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.scan.IPDBatchJob;
import obvatia.dal.scan.IPDBatchJobContent;
import obvatia.dal.scan.IPDCustomerProcessList;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ResourceBusyException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Builds packing notes (delivery notes) from delivery scans for each route control, customer,
 * department and distribution point, and can also finalize packing notes that are still in
 * progress. All state comes from the instance fields, and lastPN and errorsAdded are carried
 * between steps of a single run.
 */
public class DeliveryNoteProcessing extends MethodObject {

    private Session session;
    private DeliveryService deliveryService;
    private ContractService contractService;
    private boolean fromBatchDeliveryNote;
    private String dialogCode;
    private boolean startedFromScansAndCounts;
    private IPDPackingNote pdPackingNote;
    private IPDPackingNoteLine pdPackingNoteLine;
    private IPDPackingNoteContainer pdPackingNoteContainer;
    private IPDDeliveryVariations pdDeliveryVariations;
    private IPDRouteControl pdRouteControl;
    private IPDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private IPDStandardDelivery pdStandardDelivery;
    private IPDDepartment pdDepartment;
    private IPDDeliveryScan pdDeliveryScan;
    private IPDRoute pdRoute;
    private IPDPlantDepartment pdPlantDepartment;
    private ScanProcedures scanProcedures;
    private IPDStop pdStop;
    private IPDCustomerProcessList pdCustomerProcessList;
    private IPDBatchJobContent pdBatchJobContent;
    private IPDWorkstation pdWorkstation;
    private IPDStandardDeliveryLine pdStandardDeliveryLine;    
    private IPDShipmentListLine pdShipmentListLine;  
    private IPDBatchJob pdBatchJob; 

    private ABSResourceBundle res;

    
    private PackingNote lastPN = null;
    private boolean errorsAdded = false;
    
    /**
     * The returned list mixes two kinds of entry: error message strings, and the PackingNote
     * objects that were finalized. A caller must check the type of each entry, because the list
     * holds both. A run that finds nothing to report returns an empty list.
     */
    public ArrayList generateDeliveryNotesFromDeliveryScans(
            ProxyCallbackProgressListenerWithLogger proxyPL, Transaction trans, long employeeID,
            ArrayList routeControls, ArrayList customers, ArrayList departments,
            ArrayList distributionPoints, Date deliveryDate, long processingPlantDepartmentID,
            BatchJobContent bjc, boolean showallOutscanSort, long processBU,
            long internalBusinessUnitId, long internalPlantDepartmentId,
            HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
            int deliveryDateSelectionMode,
            boolean finalizePackingNotes,
            int plantDepartmentSelection,
            Date deliveryScansReferenceDate,
            HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerAndRouteControlId,
            long garmentBatchID,
            ArrayList shipmentListIDs,
            int noOfColli)
            throws ServerArchipelException, Exception {

        // The errors list doubles as the result list. The finalize step reads PackingNote entries
        // back out of it, and the commit loop at the end does the same.
        ArrayList errors = new ArrayList();
        // Caching is switched on for the whole run. It is switched off again in the finally block,
        // so it is released on every path, including the early returns.
        trans.startCaching(CacheManager.BATCHDELIVERYNOTES);

        DeliverySchemeProcedures m_deliverySchemeProcedures = new DeliverySchemeProcedures();
        try {
            boolean ret;
            ret = false;
            boolean scanByRoute = false;
            try {
                // If the SCANBYROUTE setting cannot be read, it is logged and treated as false.
                // This means a missing setting does not stop note generation.
                scanByRoute = AppServer.getInstance().getBooleanSettingValue(
                        session.getCurrentBusinessUnit().getPlant(), "SCANBYROUTE");
            } catch (Exception ex) {
                scanByRoute = false;
                ExceptionHandlerServer.handleWithLogOnly(
                        ex,
                        res.getString("Error_getting1")
                        + " "
                        + "SCANBYROUTE" + " "
                        + res.getString("systemsetting_"));
            }
            
            if (proxyPL != null) {
                proxyPL.setMessage((finalizePackingNotes ? "(Finalizing)" : "(Generating)")
                        + " Retrieve Delivery Scans...");
            }
            // This stays null unless shipment lists were passed in. While it is null, no
            // shipmentlistline_id condition is ever added to sc.
            List<Long> shipmentListLineIDs = null;
            if(shipmentListIDs != null && !shipmentListIDs.isEmpty()){
                shipmentListLineIDs = pdShipmentListLine.getShipmentListLineListFromShipmentListWorkOrderLine(trans, shipmentListIDs); 
            }
            PlantDepartment plantDepartment = null;
            // A positive plant department ID is taken as given. Any other value makes the
            // department come from the current workstation.
            if (processingPlantDepartmentID > 0L) {
                plantDepartment = new PlantDepartment(processingPlantDepartmentID);
            } else {
                try {
                    Workstation ws = (Workstation) pdWorkstation.getWorkstation(
                            session.getWorkstationCode(), false);
                    plantDepartment = ws.getPlantDepartment();
                    // If the workstation has no plant department, the first plant department of
                    // the plant is used instead. That is the plant of processBU when processBU is
                    // positive, and otherwise the plant of the session's business unit.
                    if (plantDepartment == null) {
                        long plantId = session.getCurrentBusinessUnit().getPlant().getID();
                        if (processBU > 0) {
                            try {
                                // A failed lookup is ignored here, so plantId keeps the session
                                // plant.
                                plantId = (Long) HelperService.getObjectByCode(trans,
                                        "BUSINESSUNIT", "PLANT_ID", 1,
                                        new String[]{"BUSINESSUNIT_ID"},
                                        new Object[]{processBU});
                            } catch (Exception ex) {
                            }
                        }
                        ArrayList a = pdPlantDepartment.loadAll(trans, plantId);
                        // The run stops early with an error when the plant has no departments,
                        // because no packing note could be tied to one.
                        if (a == null || a.size() == 0) {
                            if (proxyPL != null) {
                                proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage4"));
                            }
                            errors.add(res.getString(" proxyPL_ErrorMessage4"));
                            return errors;
                        }
                        Iterator ita = a.iterator();
                        if (ita.hasNext()) {
                            plantDepartment = (PlantDepartment) ita.next();
                        }
                    }
                } catch (Exception ex) {
                    if (proxyPL != null) {
                        proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage5"));
                        proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage6")
                                + " " + ex.getMessage());
                    }
                    errors.add(res.getString(" proxyPL_ErrorMessage5"));
                    errors.add(res.getString(" proxyPL_ErrorMessage6") + " "
                            + ex.getMessage());
                    return errors;
                }
            }

            // The iterator is taken before routeControls is checked for null, so a null list
            // throws here. The null check on the next line only decides whether the progress bar
            // is sized.
            Iterator itRC = routeControls.iterator();
            if (routeControls != null && routeControls.size() > 0 && proxyPL != null) {
                proxyPL.setNoOfUnitsBar(routeControls.size());
            }
            Object objIter;
            Iterator itCust = null;
            RouteControl rcOrig = null;
            long routeControlID = -1L;
            RouteControl rc = null;
            SelectionCriteria sc = new SelectionCriteria();
            // In TSPacking mode a marker condition is put on the shared criteria. That criteria
            // object is passed to every delivery scan query in the run.
            if (dialogCode != null && dialogCode.equals("TSPacking")) {
                sc.addCondition("TSPacking", -1,
                        null, -1);
            }
            // In TSPacking mode the outer loop runs even when there are no route controls. The
            // break at the end of the loop keeps it to a single pass.
            while (itRC.hasNext() || dialogCode != null
                    && dialogCode.equals("TSPacking")) {
                if (itRC.hasNext()) {
                    objIter = null;

                    objIter = itRC.next();
                    // A fresh RouteControl is loaded by ID. This keeps the loaded data from
                    // overwriting the caller's object, rcOrig, whose customer list and DTO plant
                    // are still read later.
                    rcOrig = (RouteControl) objIter;//Due to the fact the info from rc not to be overwritten
                    routeControlID = rcOrig.getID();
                    rc = new RouteControl(routeControlID);
                    // A route control with ID 0 or below is not loaded. Its rc is passed on to
                    // note processing with only the ID set.
                    if (routeControlID > 0L) {
                        pdRouteControl.loadInfo(trans, rc);
                        pdRoute.loadInfo(trans, rc.getRoute());
                        if (proxyPL != null) {
                            proxyPL.setMessage("   ");
                            proxyPL.setMessage(res.getString("msgRoute") + " "
                                    + rc.getRoute().getRouteNumber());
                            proxyPL.setMessage(res.getString("msgRetrieveDeliveryScans"));
                        }
                    }
                    // The route control's own customer list is used when it has one. Otherwise all
                    // customers that were passed in are processed for this route.
                    itCust = rcOrig.getCustomerIDList().size() > 0 ? rcOrig.getCustomerIDList().iterator() : customers.iterator();
                    //all customers for route control, if any
                } else {
                    // Without a route control, routeControlID keeps the value from the last route,
                    // or -1 if there was none.
                    itCust = customers.iterator();
                }

                CustomerLink cust = null;

                boolean deliveryDateWasNull = false;
                Date nextDeliveryDate = null;
                while (itCust.hasNext()) {
                    objIter = null;
                    objIter = itCust.next();
                    cust = (CustomerLink) objIter;
                    long customerID = cust.getID();
                    boolean processCustomer = true;

                    // A null delivery date, or the max-date sentinel, means the date must be
                    // worked out per customer. deliveryDateWasNull makes sure it is reset to null
                    // after each customer, so the next customer gets its own date.
                    if ((deliveryDate == null) || (ABSUtil.fromDateToLong(deliveryDate)
                            == ABSUtil.fromDateToLong(ABSUtil.getABSMaxDate()))) {
                        deliveryDateWasNull = true;
                        /* next delivery date to be calculated */
                        deliveryDate = contractService.getNextDeliveryDateWithinTrans(
                                trans, nextDeliveryDate, customerID, -1, 2, true, false, 0, -2);
                    }
                    // Only the batch delivery note path checks whether the customer is actually
                    // visited on the delivery date.
                    if (fromBatchDeliveryNote) {
                        if (customerID > -1L) {
                            try {
                                if (deliveryDate == null
                                        || deliveryDate.equals(ABSUtil.getABSMaxDate())) {
                                    deliveryDateWasNull = true;
                                    /* next delivery date to be calculated */
                                    deliveryDate = contractService.getNextDeliveryDateWithinTrans(
                                            trans, deliveryDate, customerID, -1, 2, true, false,
                                            0, -2);
                                }

                                // A customer who is neither visited nor moved in a stop on that
                                // date is processed only if a stop exists for them on the date.
                                if (!m_deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(
                                        trans, deliveryDate, customerID, true)) {
                                    //obtain the stop for customer at date
                                    processCustomer = pdStop.getStopForCustomerForDate(trans,
                                            customerID, deliveryDate, false) != null;
                                }
                                if (!processCustomer || !scanByRoute) {
                                    if (!m_deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(
                                            trans, deliveryDate, customerID, true)) {
                                        if (deliveryDateWasNull) {
                                            // The "not visited" warning and the skip only apply
                                            // when the date was calculated here and the customer
                                            // is the route control's DTO plant.
                                            if (rcOrig != null && rcOrig.getDTOPlant() != null
                                                    && rcOrig.getDTOPlant().getNumber()
                                                    == customerID) {
                                                if (proxyPL != null) {
                                                    proxyPL.setMessage(
                                                            res.getString("Warning_Mgs") + ": "
                                                            + res.getString("msgCustomer2") + " "
                                                            + cust.getCustomerNumber() + " "
                                                            + res.getString("msgNotVisited") + " "
                                                            + res.getString("msgOnDate")
                                                            + deliveryDate.toString());
                                                }
                                                processCustomer = false;
                                            }
                                        }
                                    }
                                }
                            } catch (ProcessCancelledException ex) {
                                if (proxyPL != null) {
                                    proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage6")
                                            + " " + res.getString("msgNoDeliveryDate")
                                            + cust.getCustomerNumber() + ">");
                                }
                                errors.add(res.getString(" proxyPL_ErrorMessage6") + " "
                                        + res.getString("msgNoDeliveryDate")
                                        + cust.getCustomerNumber() + ">");
                                processCustomer = false;

                            }
                        }
                    }
                    if (processCustomer) {
                        // The scans of all departments and distribution points of this customer
                        // are gathered here. They are then turned into packing notes in one call.
                        ArrayList scans = new ArrayList();
                        Iterator it = departments.iterator();
                        DepartmentLink dl = null;
                        long departmentID = -1L;
                        ArrayList scans2 = null;

                        Iterator it2 = null;
                        Object dispObjIter;
                        DistributionPointLink dispIter = null;
                        long distributionPointID = -1L;
                        DepartmentLink dispDepartment = null;

                        // Scanned loan variation lines are collected here, so that after the
                        // packing notes have been made their fulfilled quantity can be added
                        // to the rental quantity adjustment and the product, size definition
                        // and finishing method list per distribution point can be updated.
                        ArrayList loanVariationLines = new ArrayList();
                        while (it.hasNext()) {
                            objIter = null;
                            objIter = it.next();
                            dl = (DepartmentLink) objIter;
                            departmentID = dl.getID();

                            boolean calledFromScansAndCountsDialog = "ComplenenessCheckScansAndCounts".equals(
                                    dialogCode);
                            boolean calledFromBatchDNDialog = "BatchDeliveryNote".equals(
                                    dialogCode);
                            boolean calledFromOutscanDialog = "OutScan".equals(
                                    dialogCode);
                            
                            // When there is a per-route delivery point map and a real route
                            // control, the scans are limited to the mapped delivery points, and
                            // only the route date is used. A missing entry for this customer gives
                            // a null list.
                            ArrayList<Long> deliveryPoints = null;
                            boolean useRouteDateOnly = false;
                            if (deliveryPointsPerCustomerAndRouteControlId != null && routeControlID > 0) {
                                useRouteDateOnly = true;
                                HashMap<Long, ArrayList<Long>> deliveryPointsPerCustomerId = deliveryPointsPerCustomerAndRouteControlId.get(routeControlID);
                                deliveryPoints = deliveryPointsPerCustomerId != null ? deliveryPointsPerCustomerId.get(customerID) : null;
                            }
                            
                            scans2 = new ArrayList();
                            it2 = distributionPoints.iterator();
                            distributionPointID = -1L;
                            while (it2.hasNext()) {
                                dispObjIter = null;
                                dispObjIter = it2.next();
                                dispIter = (DistributionPointLink) dispObjIter;
                                distributionPointID = dispIter.getID();

                                // A distribution point whose department is not loaded is logged
                                // together with a stack trace and then skipped, instead of failing
                                // the run. Distribution points of other departments are also
                                // skipped.
                                if (departmentID != -1L && distributionPointID != -1L) {
                                    dispDepartment = dispIter.getDepartmentLink();
                                    if (dispDepartment == null) {
                                        String msgError = res.getString("msgGeneratePNDepartmentNotLoaded01") + " " + dispIter.getDistributionPointNumber() + " | " + dispIter.getDescription() + " " + res.getString("msgGeneratePNDepartmentNotLoaded02");
                                        StringBuilder sbStackTrace = new StringBuilder();
                                        StackTraceElement[] stElements = Thread.currentThread().getStackTrace();
                                        // The loop starts at 1 so that getStackTrace itself is
                                        // left out of the trace. The variable i is increased
                                        // inside the append call.
                                        for (int i = 1, n = stElements.length; i < n;) {
                                            sbStackTrace.append("\n\t" + (i == 1 ? "Stack trace: " : "at ") + stElements[i++]);
                                        }
                                        ExceptionHandlerServer.addToLog(Calendar.getInstance().getTime() + " " + "GenerateDeliveryNotes process has been affected by: " + msgError + sbStackTrace, false);
                                        continue;
                                    }
                                    if (dispDepartment.getID() != departmentID) {
                                        continue;
                                    }
                                }
                                
                                // sc is shared across every distribution point. Any shipment line
                                // condition from the previous point has to be removed first, or it
                                // would narrow this query as well.
                                SelectionCriteria.ConditionObject shipmentListLineIDsCondition = sc.getConditionForField("shipmentlistline_id");
                                if(shipmentListLineIDsCondition != null){
                                    sc.removeCondition(shipmentListLineIDsCondition);
                                }
                                if(shipmentListLineIDs != null && !shipmentListLineIDs.isEmpty()){
                                    List<Long> shipmentListLines = pdShipmentListLine.getShipmentListLineForDepartment(trans, shipmentListLineIDs, departmentID, distributionPointID);
                                    sc.addCondition("shipmentlistline_id", 1,
                                        (ArrayList) shipmentListLines, 9);
                                }

                                try {
                                    boolean fromOSB = false;
                                    // fromOSB is true only when the batch job content belongs to a
                                    // saved batch job, meaning its ID is greater than 0.
                                    if(bjc != null && bjc.getBatchJob() != null && bjc.getBatchJob().getID()>0) fromOSB = true;
                                    // The scans are looked up for the reference date when one is
                                    // given, and otherwise for the delivery date.
                                    Date dsDate = deliveryScansReferenceDate == null ? deliveryDate : deliveryScansReferenceDate;
                                    ArrayList scans3 = pdDeliveryScan.getDeliveryScansForDeliveryNote(trans,
                                            (processBU > 0L ? processBU : session.getCurrentBusinessUnit().getID()),
                                            customerID, 
                                            departmentID, 
                                            distributionPointID,
                                            routeControlID,
                                            processingPlantDepartmentID,
                                            calledFromScansAndCountsDialog,
                                            calledFromBatchDNDialog,
                                            calledFromOutscanDialog,
                                            -1L,
                                            (bjc != null),
                                            dsDate,
                                            internalBusinessUnitId,
                                            internalPlantDepartmentId,
                                            plantDepartmentSelection,
                                            deliveryDateSelectionMode,
                                            deliveryPoints,
                                            useRouteDateOnly,
                                            garmentBatchID,
                                            sc,
                                            fromOSB);
                                    scans2.addAll(scans3);
                                } catch (ResourceBusyException rbe) {
                                    if (proxyPL != null) {
                                        proxyPL.setErrorMessage(res.getString(
                                                "AnotherUserGeneratesDeliveryNotes"));
                                    }
                                    errors.add(res.getString(
                                            "AnotherUserGeneratesDeliveryNotes"));
                                    return errors;
                                }
                            }

                            // When every outscan sort is shown, standard delivery scans and
                            // delivery variation scans are added for the whole department, next to
                            // the scanned ones.
                            if (showallOutscanSort) {
                                ArrayList scans4 = pdStandardDelivery.getAllStandardDeliveryScansForOutscanSort(
                                        trans, deliveryDate, customerID, departmentID, processingPlantDepartmentID,
                                        session.getCurrentBusinessUnit().getID());
                                addListDeliveryScans(scans2, scans4);

                                ArrayList scans5 = pdDeliveryVariations.getAllDeliveryVariationScansForOutscanSort(
                                        trans, deliveryDate, customerID, departmentID,
                                        calledFromScansAndCountsDialog, (processBU > 0L ? processBU : session.getCurrentBusinessUnit().getID()),
                                        processingPlantDepartmentID, internalBusinessUnitId, internalPlantDepartmentId);
                                addListDeliveryScans(scans2, scans5);

                                // Copy the loan variation scans to the loanVariationLines list
                                DeliveryScan ds = null;
                                // Loan variations are set aside here. They are handled only after
                                // processDeliveryScans, because they need the fulfilled quantity
                                // of the packing note lines that call creates.
                                for (int i = 0; i < scans5.size(); i++) {
                                    ds = (DeliveryScan) scans5.get(i);
                                    if (ds.isDeliveryvariationForLoan()) {
                                        loanVariationLines.add(ds);
                                    }
                                }
                            }//showallOutscanSort

                            if ((scans2 != null) && (scans2.size() > 0)) {
                                scans.addAll(scans2);
                            }
                        } // while (it.hasNext())
                        if (scans.size() > 0) {

                            // lastPN is cleared before each customer, so the fulfilled quantities
                            // below are read from this customer's last packing note and not from
                            // one belonging to an earlier customer.
                            this.lastPN = null;

                            if (scans != null) {
                                // The scans are sorted before processing. The comparator sets the
                                // order in which lines are grouped into packing notes.
                                Collections.sort(scans, new MyDeliveryScanComparator());
                            }

                            // The result of processDeliveryScans is ORed in, so ret stays true
                            // once any customer reports success. The batch job content update
                            // after the loop depends on ret.
                            ret = processDeliveryScans(trans, scans, proxyPL, employeeID,
                                    deliveryDate, plantDepartment, rc,
                                    processingPlantDepartmentID, bjc, errors, true,
                                    showallOutscanSort, processBU, internalBusinessUnitId, finalizePackingNotes,
                                    internalPlantDepartmentId,
                                    noOfColli) || ret;

                            // now all scanned-lines are added to existing or new packingnotes
                            // so now time to add the loan-lines.
                            //
                            int fullFilledQty;
                            DeliveryScan varScan = null;
                            for (int i = 0; i < loanVariationLines.size(); i++) {
                                varScan = (DeliveryScan) loanVariationLines.get(i);
                                // The fulfilled quantity is read from the last packing note only.
                                // It is cut down to an int.
                                fullFilledQty = (int) getPackingNoteLineFullfilledQty(this.lastPN,
                                        varScan);
                                if (varScan.isDeliveryvariationForLoan()) {
                                    DeliveryVariations dv = new DeliveryVariations(varScan.getDeliveryVariationId());
                                    //
                                    // Load the delivery variation.
                                    //
                                    pdDeliveryVariations.loadInfo(trans, dv);

                                    //
                                    // Save the fullfilled quantity to the rentalquantityadjustment of the pdpdp.
                                    //
                                    PackingNoteGenerator pnGenerator = null;
                                    pnGenerator = new PackingNoteGenerator(session);
                                    DeliveryVariations tempLoandv = pnGenerator.fillDeliveryVariationsForTemporaryLoan(dv);
                                    // Only store rental qty. adjustments from non-zero fullfillments and only if we have a loan!
                                    //
                                    long plpdpID;
                                    // A temporary loan line is stored only for a non-zero amount,
                                    // and only when the variation's origin is 3.
                                    if (tempLoandv.getAmount() != 0 && dv.getOrigin() == 3) {
                                        try {
                                            tempLoandv.setUpdateRentQty(false);
                                            pdDeliveryVariations.create(trans, tempLoandv, false);
                                        } catch (UniqueConstrainedException ex) {
                                            // The loan line already exists: store it with the added amount.
                                            int amountR = tempLoandv.getAmount();
                                            long idDelR = pdDeliveryVariations.getUnique(trans,
                                                    tempLoandv);
                                            tempLoandv.setID(idDelR);
                                            tempLoandv.setAmount(tempLoandv.getAmount() + amountR);
                                            pdDeliveryVariations.store(trans, tempLoandv);
                                        }

                                        plpdpID = pdProductListPerDistributionPoint.getPLPDPID(
                                                trans, varScan.getDistributionPointLink().getID(),
                                                varScan.getProductLink().getID(),
                                                varScan.getSizeDefinitionLink().getID(),
                                                varScan.getFinishingMethod().getID());
                                        // -1 means there is no product list entry yet for this
                                        // distribution point, product, size and finishing method.
                                        // One is created, together with a standard delivery line.
                                        if (plpdpID == -1L) {
                                            //
                                            // Does not exist: create it!
                                            //
                                            ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
                                            plpdp.setProduct(new Product(
                                                    varScan.getProductLink().getID()));
                                            plpdp.setSizeDefinition(new SizeDefinition(
                                                    varScan.getSizeDefinitionLink().getID()));
                                            plpdp.setFinishingMethod(
                                                    varScan.getFinishingMethod());
                                            plpdp.setDistributionPoint(
                                                    new DistributionPoint(varScan.getDistributionPointLink().getID()));
                                            plpdp.setOrderingMethod((byte) 2);
                                            plpdp.setHolydayUsageFactor(100);
                                            // The new entry is counted after every existing entry
                                            // of the distribution point. For example, if the
                                            // highest sequence is 12, the new entry gets 13. The
                                            // value is cut down to a short.
                                            int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(
                                                    trans, plpdp.getDistributionPoint().getID())
                                                    + 1;
                                            plpdp.setCountSequence((short) seq);
                                            pdProductListPerDistributionPoint.create(trans,
                                                    plpdp);
                                            plpdpID = plpdp.getID();
                                            
                                            // create a SDL
                                            pdStandardDeliveryLine.createNotExistingSDL(trans, plpdpID, plpdp.getProduct().getID(), plpdp.getSizeDefinition().getID(), plpdp.getFinishingMethod().getID());                                            
                                        }

                                        // A rental quantity adjustment is written only for a
                                        // non-zero fulfilled quantity.
                                        if (fullFilledQty != 0) {
                                            //
                                            // Add the fullfilled amount: 
                                            // store it or store it for an existing adjustmentline.
                                            //
                                            RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
                                            rentalQtyAdjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdpID));
                                            rentalQtyAdjustment.setAdjustmentDate(deliveryDate);
                                            rentalQtyAdjustment.setQuantity(fullFilledQty);
                                            rentalQtyAdjustment.setReasonCode(
                                                    dv.getAdjustmentReason());
                                            rentalQtyAdjustment.setRemark(dv.getReference());
                                            rentalQtyAdjustment.setDeliveryVariation(dv);
                                            long rqaID = pdRentalQuantityAdjustment.getUnique(
                                                    trans, rentalQtyAdjustment);
                                            // An existing adjustment is reloaded and the fulfilled
                                            // quantity is added to it. For example, a stored 5
                                            // plus a fulfilled 3 becomes 8. Otherwise a new
                                            // adjustment row is created.
                                            if (rqaID > 0L) {
                                                //
                                                // Already exists: change to added qty :
                                                // rental qty. adjusted qty+ fullfilledqty
                                                //
                                                rentalQtyAdjustment.setID(rqaID);
                                                pdRentalQuantityAdjustment.loadInfo(trans,
                                                        rentalQtyAdjustment);
                                                rentalQtyAdjustment.setQuantity(fullFilledQty
                                                        + rentalQtyAdjustment.getQuantity());
                                                rentalQtyAdjustment.setDeliveryVariation(dv);
                                                rentalQtyAdjustment.setRemark(dv.getReference());
                                                pdRentalQuantityAdjustment.storeInfo(trans,
                                                        rentalQtyAdjustment);
                                            } else {
                                                // New!
                                                //
                                                pdRentalQuantityAdjustment.create(trans,
                                                        rentalQtyAdjustment);
                                            }
                                        }
                                    }
                                } // endif If a loan variation has been scanned
                            } // next varScan
                            
                            // lastPN is cleared again, so a later customer with no scans cannot
                            // read this customer's packing note.
                            this.lastPN = null;
                        } else {
                            if (proxyPL != null) {
                                proxyPL.setMessage(res.getString("msgNoDeliveryScans"));
                            }
                        }

                        //finalize the not processed existing packing notes
                        if (finalizePackingNotes) { //after the packing notes have beencreated for this customer, checking those that are missing
                            if (!fromBatchDeliveryNote) {
                                if (proxyPL != null) {
                                    proxyPL.setMessage(" ");
                                }
                                //get the distinct distribution points for this customer-route combination
                                ArrayList<DistributionPoint> distributionPointsList = getDistinctDistributionPoints(trans, cust.getID(), deliveryDate, routeControlID,
                                        customerDeliverypointsToBeProcessed, departments, distributionPoints,
                                        (processBU > 0L ? processBU : session.getCurrentBusinessUnit().getID()));
                                ArrayList<Long> pnEmptyIDs = new ArrayList<Long>();
                                // Every PackingNote in errors that is not yet processed is marked
                                // processed here. A note with neither lines nor containers counts
                                // as empty. Lines and containers are loaded from storage first, so
                                // a note is not marked empty only because its lists were not
                                // loaded.
                                for (Iterator<PackingNote> itPnErr = errors.iterator(); itPnErr.hasNext(); ) {
                                    Object pn = itPnErr.next();
                                    if (pn instanceof PackingNote && !((PackingNote) pn).isProcessed()) {
                                        if (((PackingNote) pn).getAllPackingNoteLines() == null || ((PackingNote) pn).getAllPackingNoteLines().isEmpty()) {
                                            ((PackingNote) pn).setAllPackingNoteLines(pdPackingNoteLine.loadAll(trans, ((PackingNote) pn).getID()));
                                        }
                                        if (((PackingNote) pn).getAllPNContainers() == null || ((PackingNote) pn).getAllPNContainers().isEmpty()) {
                                            ((PackingNote) pn).setAllPNContainers(pdPackingNoteContainer.loadAll(trans, ((PackingNote) pn).getID()));
                                        }
                                        if ((((PackingNote) pn).getAllPackingNoteLines() == null || ((PackingNote) pn).getAllPackingNoteLines().isEmpty())
                                                && (((PackingNote) pn).getAllPNContainers() == null || ((PackingNote) pn).getAllPNContainers().isEmpty())) {
                                            pnEmptyIDs.add(((PackingNote) pn).getID());
                                            if (proxyPL != null) {
                                                proxyPL.setMessage(
                                                        res.getString("msgPackingNote1") + " " + ((PackingNote) pn).getNoteNumber() + " " + res.getString("msgPackingNote2"));
                                            }
                                        }
                                        boolean isEmailDeliveryNote = pdDepartment.isDeliveryNoteEmail(trans, ((PackingNote) pn).getDistributionPoint().getDepartment().getID());
                                        ((PackingNote) pn).setEmailMayBeSent(isEmailDeliveryNote);
                                        ((PackingNote) pn).getDistributionPoint().getDepartment().setDelNoteToEmail(true);
                                        ((PackingNote) pn).setProcessed(true);
                                    }
                                }
                                // The empty notes get their status changed in one batch call.
                                if (!pnEmptyIDs.isEmpty()) {//update the status of the empty packing notes
                                    pdPackingNote.updateStatusEmptyPackingNotes(trans, pnEmptyIDs);
                                }

                                if ((distributionPointsList != null) && (distributionPointsList.size() > 0)) {
                                    distributionPointID = -1L;
                                    long delPointID;
                                    PackingNote pn;
                                    DistributionPoint distribPoint = null;
                                    for (Iterator<DistributionPoint> itDip2 = distributionPointsList.iterator(); itDip2.hasNext(); ) {
                                        distribPoint = itDip2.next();
                                        distributionPointID = distribPoint.getID();
                                        distributionPointID = distribPoint.getID();
                                        delPointID = distribPoint.getDeliveryPoint() != null ? distribPoint.getDeliveryPoint().getID() : -1L;

                                        // A positive ID means an in-progress packing note exists
                                        // for this distribution point, delivery point, business
                                        // unit and date. Only such notes are finalized.
                                        long packingNoteId = pdPackingNote.getPackingNoteInProgress(trans, distributionPointID, delPointID, (processBU > 0L ? processBU : session.getCurrentBusinessUnit().getID()), deliveryDate, -1L, internalBusinessUnitId, startedFromScansAndCounts);
                                        if (packingNoteId > 0L) {
                                            ///get the packing note BO
                                            pn = pdPackingNote.loadInfoForErerorMessage(trans, packingNoteId);
                                            if (proxyPL != null) {
                                                proxyPL.setMessage(
                                                        res.getString("msgFinalizePackingNote1") + " " + pn.getNoteNumber() + " " + res.getString("msgFinalizePackingNote2") + " " + pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " + res.getString("department") + " " + pn.getDistributionPoint().getDepartment().getNumber() + " " + res.getString("distribution_point") + " " + pn.getDistributionPoint().getDistributionPointNumber() + ".");
                                            }
                                            processDeliveryNote(trans, packingNoteId, session.getCurrentBusinessUnit().getPlant(), false, true);
                                            //close the packing note
                                            if (!pn.isProcessed()) {
                                                ArrayList lines = pn.getAllPackingNoteLines();
                                                if (lines == null || lines.isEmpty()) {
                                                    lines = pdPackingNoteLine.loadAll(trans, packingNoteId);
                                                }
                                                if (pn.getAllPNContainers() == null || pn.getAllPNContainers().isEmpty()) {
                                                    pn.setAllPNContainers(pdPackingNoteContainer.loadAll(trans, pn.getID()));
                                                }
                                                // A finalized note with no lines and no containers
                                                // is set to status PN 40. If that fails, the failure
                                                // is only logged, so the rest of the finalize step
                                                // goes on.
                                                if ((lines == null || lines.isEmpty()) && (pn.getAllPNContainers() == null || pn.getAllPNContainers().isEmpty())) {
                                                    //the empty packingnotes will be cancelled
                                                    try {
                                                        pdPackingNote.updateColumn(trans,
                                                                "PACKINGNOTE",
                                                                "STATUS_ID",
                                                                pn.getID(),
                                                                deliveryService.getStatus(trans, "PN", "40").getID(), 2);
                                                        if (proxyPL != null) {
                                                            proxyPL.setMessage(res.getString("msgPackingNote1") + " " + pn.getNoteNumber() + " " + res.getString("msgPackingNote2"));
                                                        }
                                                    } catch (Exception e) {
                                                        ExceptionHandlerServer.addToLog("error when cancelling Packing note: " + e.getMessage());
                                                    }
                                                }
                                                boolean isEmailDeliveryNote = pdDepartment.isDeliveryNoteEmail(trans, pn.getDistributionPoint().getDepartment().getID());
                                                pn.setEmailMayBeSent(isEmailDeliveryNote);
                                                pn.setProcessed(true);
                                                pn.getDistributionPoint().getDepartment().setDelNoteToEmail(true);
                                            }
                                            if (proxyPL != null) {
                                                proxyPL.addProcessedObject(pn);
                                            }
                                            // The finalized note is added to the result.
                                            // errorsAdded stops the extra progress bar step after
                                            // the loop.
                                            errors.add(pn);
                                            this.errorsAdded = true;
                                        }
                                    }
                                }

                            }
                        }
                    } // bProcess
                    // The calculated date is thrown away, so the next customer works out their
                    // own.
                    if (deliveryDateWasNull) {
                        deliveryDateWasNull = false;
                        deliveryDate = null;
                    }
                } // while itCust.hasNext()
                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }
                if (dialogCode != null && dialogCode.equals("TSPacking")) {//make sure this loop is executed only once
                    break;
                }
            }

            // The batch job contents are closed only when at least one customer produced notes.
            // Every content for the department and planned date is set to status 4. Its batch job
            // is set to 3 once no other content is left, and its sorting color is released.
            if (bjc != null && bjc.getID() > 0) {
                if (ret) {
                    ArrayList contents = pdBatchJobContent.getAllBatchJobContentsForDeliveryNote(
                            trans, bjc.getDepartment().getID(), bjc.getPlannedDeliveryDate());
                    Iterator it3 = contents.iterator();
                    while (it3.hasNext()) {
                        // bjc is reused as the loop variable. After this loop it refers to the
                        // last content and no longer to the one passed in.
                        bjc = (BatchJobContent) it3.next();
                        bjc.setStatus(4);
                        pdBatchJobContent.updateColumn(trans, "BATCHJOBCONTENT", "STATUS",
                                bjc.getID(), 4, 2);
                        if (!pdBatchJobContent.hasAnotherBatchJobContent(trans, bjc.getBatchJob().getID())) {
                            pdBatchJob.updateColumn(trans, "BATCHJOB", "STATUS",
                                    bjc.getBatchJob().getID(), 3, 2);
                        }
                        SortingColor color = pdCustomerProcessList.getSortingColorOfBJC(trans, bjc.getID());
                        pdCustomerProcessList.deleteCPLForBatchJobContent(trans, bjc.getID());
                        scanProcedures.removeUsedColor(color);
                    }

                }
            }

            if (proxyPL != null && !errorsAdded) {
                proxyPL.incrementBar();
            }
            errorsAdded = false;
            int nrDN = 0;
            // The route control packing status is updated once for each PackingNote result, and
            // the transaction is committed each time. nrDN counts these notes for the summary
            // message.
            for (Iterator it = errors.iterator(); it.hasNext(); ) {
                Object obj = it.next();
                if (obj instanceof PackingNote) {
                    PackingNote pn = (PackingNote) obj;
                    pdRouteControl.updateRouteControlPackingStatus(trans, pn.getRouteControl());
                    trans.commit();
                    nrDN++;
                    if (proxyPL != null) {
                        proxyPL.incrementBar();
                    }
                }

            }

            if (proxyPL != null) {
                proxyPL.setMessage("   ");
                proxyPL.setMessage(res.getString("msgTotalOf") + " " + nrDN + " "
                        + res.getString("msgDeliverynotesCreated"));
            }
            return errors;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            trans.stopCaching();
        }
        return errors;
    }
}
