/*
 * Works out which route stop and stop a packing note or client delivery note belongs to, and
 * builds packing notes from delivery scans, work orders, weighing tickets and cleanroom batches.
 * It also groups notes into consignment notes, keeps bulk packing notes and their containers in
 * step with their member notes, moves sort batch contents between route stops and checks on-site
 * inventory limits. Nearly every method takes the caller's Transaction and sends its reads and
 * writes through the pd* data-access fields, so one caller's work lands in one unit. Many branches
 * depend on application settings and licensed modules read from AppServer. The heavy generation
 * work is handed to DeliveryNoteProcessing and StraightEvenReturnProcessing.
 */
package obvatia.bl.delivery;

import obvatia.bl.GenericService;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.RouteControlsArray;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerDeliverySchemePerWeek;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.SortingColor;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.IPDOptimaHistory;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDAutoSoilQuantity;
import obvatia.dal.customer.IPDCommunicationMethod;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDNonBusinessDay;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDConsignmentNote;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDContainerScan;
import obvatia.dal.delivery.IPDContainerType;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteBox;
import obvatia.dal.delivery.IPDPackingNoteBoxQuantity;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDPickedUpContainers;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDSortBatch;
import obvatia.dal.delivery.IPDSortBatchContents;
import obvatia.dal.delivery.IPDSortBatchDefinition;
import obvatia.dal.delivery.IPDStatus;
import obvatia.dal.delivery.IPDWeighingHistory;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.dal.delivery.IPDWeighingTicketLine;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.ors.IPDCleanroomBatchCustomer;
import obvatia.dal.ors.IPDUniqueORPack;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDDepot;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDWeighingCategory;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dto.ors.DTOCleanCountsForPackingNote;
import obvatia.dto.ors.DTOPackingNoteForCleanroomBatch;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.RecordChangedException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import obvatia.util.StringAsNumber;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Spring-managed service. Each pd* field below is a data-access object for one entity group. Most
 * calls pass the caller's Transaction, and only generateDeliveryNotesForPackingTS commits it
 * itself, so callers normally own commit and rollback.
 */
@Service
public class DeliveryService extends GenericService {

    /**
     * Used by getStatus and getStatusWithinTrans to resolve a Status from its type and code.
     */
    private IPDStatus pdStatus;

    private IPDConsignmentNote pdConsignmentNote;

    /**
     * Reads and writes packing-note headers: creation, consignment links, bulk links, timestamp
     * checks and status updates.
     */
    private IPDPackingNote pdPackingNote;

    /**
     * Packing-note lines: loading, counting lines, delivered-quantity updates and bulk-line
     * maintenance.
     */
    private IPDPackingNoteLine pdPackingNoteLine;

    /**
     * Standard delivery lines, read and rewritten by deleteDeliveryScheme and used to find
     * delivery schemes for a product-list entry.
     */
    private IPDStandardDeliveryLine pdStandardDeliveryLine;

    private IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;

    private IPDWeighingTicket pdWeighingTicket;

    private IPDWeighingTicketLine pdWeighingTicketLine;

    /**
     * Weighing history rows, keyed per customer, department, distribution point, weighing
     * category, date and process business unit; accumulated by processWeighingTicketWithinTrans.
     */
    private IPDWeighingHistory pdWeighingHistory;

    private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;

    private IPDProduct pdProduct;

    private IPDBusinessUnit pdBusinessUnit;

    private IPDPlant pdPlant;

    private IPDWeighingCategory pdWeighingCategory;

    private IPDCustomer pdCustomer;

    private IPDDepartment pdDepartment;

    private IPDDistributionPoint pdDistributionPoint;

    private IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;

    private IPDRoute pdRoute;

    private IPDRouteStop pdRouteStop;

    /**
     * Stops on route controls; used by determineStop to find or create the stop a note is attached
     * to.
     */
    private IPDStop pdStop;

    private IPDNonBusinessDay pdNonBusinessDay;

    private IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;

    /**
     * Route controls; looked up per route and date, loaded for moved stops, and given a packing
     * status in the cleanroom flow.
     */
    private IPDRouteControl pdRouteControl;

    private IPDProductListPerCustomer pdProductListPerCustomer;

    private IPDDepot pdDepot;

    private IPDContainer pdContainer;

    /**
     * Links between packing notes and containers, with a per-note sequence number.
     */
    private IPDPackingNoteContainer pdPackingNoteContainer;

    private IPDDeliveryScan pdDeliveryScan;

    private IPDTransportArticle pdTransportArticle;

    private IPDSortBatchDefinition pdSortBatchDefinition;

    /**
     * Sort batches; checked for sorted state, searched or created as move destinations, and
     * corrected by updateSortBatchMoveStop.
     */
    private IPDSortBatch pdSortBatch;

    private IPDSortBatchContents pdSortBatchContents;

    private IPDOptimaHistory pdOptimaHistory;

    private IPDCommunicationMethod pdCommunicationMethod;

    private IPDAutoSoilQuantity pdAutoSoilQuantity;

    private IPDCustomerActivities pdCustomerActivities;

    private IPDContainerScan pdContainerScan;

    private IPDPickedUpContainers pdPickedUpContainers;

    private IPDContainerType pdContainerType;

    private IPDUniqueItem pdUniqueItem;

    private IPDReasonCode pdReasonCode;

    private IPDUniqueORPack pdUniqueORPack;

    private IPDCleanroomBatchCustomer pdCleanroomBatchCustomer;

    private IPDCleanCountDelivery pdCleanCountDelivery;

    private IPDPackingNoteBoxQuantity pdPackingNoteBoxQuantity;

    private IPDPackingNoteBox pdPackingNoteBox;

    /**
     * Convenience overload that lets determineStop look up the route stop itself.
     */
    public void determineAndFillStop(Transaction trans,
                                     ProxyCallbackProgressListener proxyPL,
                                     PersistentObject po,
                                     RouteControl rc,
                                     boolean createStopIfMissing) throws ServerArchipelException {

        determineAndFillStop(trans, proxyPL, po, rc, createStopIfMissing, null);
    }

    /**
     * Resolves the stop for po on route control rc and then writes route, route control, stop and
     * stop number onto po. When no stop can be determined, po is left unchanged, because
     * fillRouteAndStopInfo returns at once for a null stop.
     */
    public void determineAndFillStop(Transaction trans,
                                     ProxyCallbackProgressListener proxyPL,
                                     PersistentObject po,
                                     RouteControl rc,
                                     boolean createStopIfMissing, RouteStop routeStop) throws ServerArchipelException {

        Stop stop = determineStop(trans, proxyPL, po, rc, createStopIfMissing, routeStop);

        fillRouteAndStopInfo(trans, proxyPL, po, rc, stop);
    }

    /**
     * Convenience overload with no preset route stop.
     */
    public Stop determineStop(Transaction trans, ProxyCallbackProgressListener proxyPL,
                              PersistentObject po, RouteControl rc, boolean createStopIfMissing) throws ServerArchipelException {

        return determineStop(trans, proxyPL, po, rc, createStopIfMissing, null);
    }

    /**
     * Returns an existing stop, a newly created one, a placeholder with ID -1 that carries only a
     * stop number, or null. Only PackingNote and ClientDeliveryNote supply the customer, delivery
     * point, process business unit and delivery date used for the search; any other non-null po
     * returns null at once. When createStopIfMissing is false, or the route belongs to a plant
     * other than the process business unit's, no stop is persisted.
     */
    public Stop determineStop(Transaction trans, ProxyCallbackProgressListener proxyPL,
                              PersistentObject po, RouteControl rc, boolean createStopIfMissing, RouteStop routeStop) throws ServerArchipelException {


        ArrayList allStops = null;
        RouteStop rs = null;
        RouteStop rs2 = null;

        DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
        BusinessUnit processBU = null;
        Customer customer = null;
        DeliveryPoint deliveryPoint = null;
        Date deliveryDate = null;
        // Pulls the four search keys from whichever of the two supported note types po is.
        if (po != null) {
            if (po instanceof PackingNote) {
                PackingNote pn = (PackingNote) po;
                processBU = pn.getProcessBU();
                customer = pn.getCustomer();
                deliveryPoint = pn.getDeliveryPoint();
                deliveryDate = pn.getDeliveryDate();
            } else if (po instanceof ClientDeliveryNote) {
                ClientDeliveryNote cdn = (ClientDeliveryNote) po;
                processBU = cdn.getProcessBU();
                customer = cdn.getCustomer();
                deliveryPoint = cdn.getDeliveryPoint();
                deliveryDate = cdn.getDeliveryDate();
            } else {
                return null;
            }
        }


        // Without a caller-supplied route stop, look one up for the delivery date, customer,
        // delivery point (-1 when the note has none) and rc's route. With the INTERNALCALC module
        // and a process business unit that has a plant, the plant-aware overload is used.
        if (routeStop == null) {
            if (AppServer.getInstance().hasModule("INTERNALCALC") && processBU != null && processBU.getPlant() != null) {
                rs = deliverySchemeProcedures.getRouteStopForCustomer(trans, deliveryDate, customer.getID(), deliveryPoint != null ? deliveryPoint.getID() : -1, processBU.getPlant(), rc.getRoute().getID());
            } else {
                rs = deliverySchemeProcedures.getRouteStopForCustomer(trans, deliveryDate, customer.getID(), deliveryPoint != null ? deliveryPoint.getID() : -1, rc.getRoute().getID());
            }
        } else {
            rs = routeStop;
        }

        // Existing stops on this route control for the route stop, customer and delivery point; -1
        // is passed when no route stop or no delivery point is known.
        allStops = pdStop.getStopsPerRouteStop(trans, rs == null ? -1 : rs.getID(), rc.getID(), customer.getID(), deliveryPoint == null ? -1 : deliveryPoint.getID());

        // First fallback: repeat the route-stop lookup with -2 in place of the delivery point and
        // search the stops again. Only if that also finds no route stop and no stops, take any
        // normal or moved-in stop for the customer on this route control.
        if (allStops == null || allStops.size() == 0) {

            rs2 = deliverySchemeProcedures.getRouteStopForCustomer(trans, deliveryDate, customer.getID(), -2, rc.getRoute().getID());
            allStops = pdStop.getStopsPerRouteStop(trans, rs2 == null ? -1 : rs2.getID(), rc.getID(), customer.getID(), deliveryPoint != null ? deliveryPoint.getID() : -1);

            if (rs2 == null && (allStops == null || allStops.size() == 0)) {
                allStops = pdStop.getNormalOrMovedInStopsPerRouteControl(trans, rc.getID(), customer.getID(), deliveryPoint != null ? deliveryPoint.getID() : -1);

            }
        }

        Stop stop = null;


        // The route's plant comes from the ROUTE table. Any failure of that lookup is treated as
        // -1, which turns off the plant comparison below.
        long routePlantID = -1;
        try {
            routePlantID = HelperService.getIDByCode(trans, "ROUTE", "ROUTE_ID", "PLANT_ID", rc.getRoute().getID());
        } catch (Exception e) {
            routePlantID = -1;
        }

        // Example: the route has plant 7 and the note's process business unit has plant 9.
        // Creation is switched off, so only an existing stop or the ID -1 placeholder can come
        // back.
        if (routePlantID != -1 && processBU != null && processBU.getPlant() != null && routePlantID != processBU.getPlant().getID()) {
            createStopIfMissing = false;
        }


        // Several candidates are ordered by Stop.MyStopComparator and the first one wins.
        if (allStops != null && allStops.size() != 0) {
            Collections.sort(allStops, new Stop.MyStopComparator());
            stop = (Stop) allStops.get(0);

        } else if (createStopIfMissing && rs != null) {

            // A new stop copies its delivery point, contact person, stop type, fee and route-list
            // instructions from the route stop. Its number starts at 0.
            stop = new Stop();
            stop.setRouteControl(rc);
            stop.setRouteStop(rs);
            stop.setCustomer(customer);
            stop.setStopNumber(0);
            stop.setDeliveryPoint(rs.getDeliveryPoint());
            stop.setContactPerson(rs.getContactPerson());
            stop.setStopType(rs.getStopType());
            stop.setDeliveryFee(rs.getDeliveryFee());
            stop.setRouteListInstructions(rs.getRoutListInstructions());
            // The route stop's number is taken only when the lookup for a stop with that number on
            // this route control throws ExhaustedResultSetException, meaning none exists. Example:
            // route stop number 5 already used on the route control leaves the new stop at number
            // 0.
            try {
                HelperService.getIDByCode(trans, "STOP", "STOP_ID", "ROUTECONTROL_ID", rc.getID(), "STOPNUMBER", rs.getStopNumber());

            } catch (ExhaustedResultSetException e) {
                stop.setStopNumber(rs.getStopNumber());
            }
            // Persists the stop and keeps the generated ID, so fillRouteAndStopInfo treats it as a
            // real stop.
            stop.setID(pdStop.create(trans, stop, false));
        }


        // Placeholder that is never stored. fillRouteAndStopInfo recognises ID -1 and copies only
        // its stop number onto the note.
        if (stop == null && rs != null) {
            stop = new Stop(-1);
            stop.setStopNumber(rs.getStopNumber());
        }

        return stop;

    }

    /**
     * Copies the outcome of a stop's status onto the note. Stops with a positive ID are reloaded
     * first. Status 0, 3 or 4 keeps the given stop and route control. Status 1 clears stop,
     * number, route and route control and posts the msgStopCancelled message. Status 2 points the
     * note at getMoveToStop and its route control. Any other status falls to default, so the
     * locals stay null and 0 and the note's route data is cleared without a message.
     */
    private void fillRouteAndStopInfo(Transaction trans,
                                      ProxyCallbackProgressListener proxyPL,
                                      PersistentObject po,
                                      RouteControl rc,
                                      Stop stop) throws ServerArchipelException {

        if (stop == null || po == null) return;

        // Messages are taken from ServerMessages_Res in the session's current language.
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSUtil.getLocale(getSession().getCurrentLanguage().getCode()));

        Stop newStop = null;
        int newStopNumber = 0;
        RouteControl newRouteControl = null;
        Route newRoute = null;
        if (stop.getID() > 0) {
            pdStop.load(trans, stop);
            // For packing notes a services value of 1 on the stop is reset to 0 and stored before
            // the status is evaluated.
            if (po instanceof PackingNote && stop.getServices() == 1) {
                stop.setServices(0);
                pdStop.store(trans, stop);
            }
            switch (stop.getStatus()) {
                case 0:
                case 3:
                case 4:
                    newStop = stop;
                    newStopNumber = stop.getStopNumber();
                    newRoute = rc.getRoute();
                    newRouteControl = rc;
                    break;
                case 1:
                    newStop = null;
                    newStopNumber = 0;
                    newRoute = null;
                    newRouteControl = null;
                    if (proxyPL != null) {
                        proxyPL.setMessage(res.getString("msgStopCancelled"));
                    }
                    break;
                case 2:
                    newRouteControl = stop.getMoveToStop().getRouteControl();
                    newStop = stop.getMoveToStop();
                    newStopNumber = stop.getMoveToStop().getStopNumber();
                    // The target route control is loaded here so that getRoute on the next line
                    // returns a filled route.
                    pdRouteControl.loadInfo(trans, stop.getMoveToStop().getRouteControl());
                    newRoute = stop.getMoveToStop().getRouteControl().getRoute();
                    break;
                default:
                    break;

            }
            // Writes the four values chosen above, which may all be null, onto whichever note type
            // po is.
            if (po instanceof PackingNote) {
                PackingNote pn = (PackingNote) po;
                pn.setStop(newStop);
                pn.setStopNumber(newStopNumber);
                pn.setRoute(newRoute);
                pn.setRouteControl(newRouteControl);
            } else if (po instanceof ClientDeliveryNote) {
                ClientDeliveryNote cdn = (ClientDeliveryNote) po;
                cdn.setStop(newStop);
                cdn.setStopNumber(newStopNumber);
                cdn.setRoute(newRoute);
                cdn.setRouteControl(newRouteControl);
            }

        } else if (stop.getID() == -1) {
            // dummy stop
            if (po instanceof PackingNote) {
                ((PackingNote) po).setStopNumber(stop.getStopNumber());
            } else if (po instanceof ClientDeliveryNote) {
                ((ClientDeliveryNote) po).setStopNumber(stop.getStopNumber());
            }
        }
    }

    /**
     * Generates delivery notes for the current workstation after a delivery scan. Returns false
     * only after the scan has been flagged through updateDS_Outscannodelivery and the transaction
     * committed. That happens when the product lookup finds no row or the generation throws
     * ServerArchipelException, and ds is non-null. In every other case, including a failure while
     * flagging, it returns true.
     */
    public boolean generateDeliveryNotesForPackingTS(Transaction trans, DeliveryNoteProcessing dnp,
                                                     Boolean finalize, DeliveryScan ds, ArrayList routeControls,
                                                     ArrayList customers, ArrayList departments,
                                                     ArrayList distributionPoints, Date deliveryDate)
            throws ServerArchipelException {
        long tom = -1;
        ArrayList errors = new ArrayList();
        try {
            // Reads the product's typeofmerchandise by product_id; a missing product row raises
            // ExhaustedResultSetException and leads to the flagging branch below.
            tom = HelperService.getIDByCode(trans, "product", "typeofmerchandise", 1, new String[]{"product_id"}, new Object[]{ds.getProductLink().getID()});
            // The plant department is -1 when the workstation is set to cover all plant
            // departments (getDelNoteAllPlantDepartments equals 1), otherwise the workstation's
            // own plant department.
            errors = dnp.generateDeliveryNotesFromDeliveryScans(null,
                    trans,
                    -1,
                    routeControls,
                    customers,
                    departments,
                    distributionPoints,
                    deliveryDate,
                    getSession().getWorkstation().getDelNoteAllPlantDepartments() == 1 ? -1 : getSession().getWorkstation().getPlantDepartment().getID(),
                    null,
                    false,
                    -1,
                    -1,
                    -1,
                    null,
                    1,
                    finalize,
                    0,
                    null,
                    null, -1, null, 1);
        } catch (ExhaustedResultSetException erse) {
            if (ds != null) {
                try {
                    // Marks this scan, identified by business unit, unique item and scan
                    // timestamp, with the value 1, then commits so the mark persists.
                    pdDeliveryScan.updateDS_Outscannodelivery(trans, ds.getBusinessUnit().getID(), ds.getUniqueItemLink().getID(), ds.getScanTimeStamp(), 1);
                    trans.commit();

                    return false;
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                    return true;
                }
            }

        } catch (ServerArchipelException sae) {
            if (ds != null) {
                try {
                    // Same flagging and commit as above, for a ServerArchipelException raised
                    // during generation.
                    pdDeliveryScan.updateDS_Outscannodelivery(trans, ds.getBusinessUnit().getID(), ds.getUniqueItemLink().getID(), ds.getScanTimeStamp(), 1);
                    trans.commit();
                    return false;
                } catch (Exception e) {
                    ExceptionHandlerServer.handle(e);
                    return true;
                }
            }


        } catch (Exception e) {


            // Any other failure logs the collected error strings, one per line, before the
            // exception itself is handled.
            StringBuilder errorMessages = new StringBuilder("");
            for (Iterator iterator = errors.iterator(); iterator.hasNext(); ) {
                ABSUtil.concatenateStringsToStringBuilder(errorMessages, new String[]{(String) iterator.next(), "\n"});

            }
            ExceptionHandlerServer.addToLog(errorMessages.toString());
            ExceptionHandlerServer.handle(e);
        }


        return true;
    }

    /**
     * Resolves the product-list-per-distribution-point row from distribution point, product, size
     * and finishing method. A failed lookup leaves the ID at 0, and a null result becomes 0
     * through toLong, so the rental lookup then runs with 0.
     */
    public int getRentAmountPerPLPDip(Transaction trans, long dipID, long productID, long sizeDefinitionID, long finishingMethodID, Date checkRQADate) throws ServerArchipelException {
        long plpdpID = 0;
        try {
            plpdpID = ABSUtil.toLong(HelperService.getObjectByCode(trans, "PRODUCTLISTPERDISTRIBPOINT", "PRODUCTLISTPERDISTRIBPOINT_ID", 2, new String[]{"DISTRIBUTIONPOINT_ID", "PRODUCT_ID", "SIZEDEFINITION_ID", "FINISHINGMETHOD_ID"}, new Long[]{dipID, productID, sizeDefinitionID, finishingMethodID}), 0L);
        } catch (ServerArchipelException e) {
        }

        return pdRentalQuantityAdjustment.getRentAmountPerPLPDip(trans.getConnection(), plpdpID, checkRQADate);
    }


    /**
     * Dispatches work-order delivery-note generation by origin. An origin of 0 on the object is
     * refreshed from the workorder row first. Origin 6 or 7 uses the sales-order path, and any
     * other origin uses the plain work-order path. On any exception the message goes to the
     * progress listener and the handler, and null is returned.
     */
    public ArrayList generateDeliveryNotesFromWorkOrder(Transaction trans,
                                                        CallbackObject progress,
                                                        long employeeID,
                                                        Date deliveryDate,
                                                        long plantDepartmentID,
                                                        WorkOrder workOrder) throws ServerArchipelException, Exception {


        DeliveryNoteProcessing dnp = new DeliveryNoteProcessing(getSession(), trans);
        ProxyCallbackProgressListener proxyPL = null;
        if (progress != null) {
            proxyPL = new ProxyCallbackProgressListener(progress);
        }

        try {

            // The progress listener exists only when a callback was given, so each use is guarded
            // by the same check.
            if (progress != null) proxyPL.startProcess();


            if (workOrder.getOrigin() == 0) {
                int origin = ((BigDecimal) (HelperService.getObjectByCode(trans, "workorder", "origin", 1, new String[]{"workorder_id"}, new Object[]{workOrder.getID()}))).intValue();
                workOrder.setOrigin(origin);
            }
            if (workOrder.getOrigin() == 6 || workOrder.getOrigin() == 7) {
                return dnp.generateDeliveryNotesFromSalesOrder(proxyPL, trans, employeeID, deliveryDate, plantDepartmentID, workOrder, workOrder.getAxaptaVKONr());
            } else {
                return dnp.generateDeliveryNotesFromWorkOrder(proxyPL, trans, employeeID, deliveryDate, plantDepartmentID, workOrder);
            }


        } catch (Exception e) {
            if (proxyPL != null) proxyPL.setMessage("Error: " + e.getMessage());
            ExceptionHandlerServer.handle(e);

        } finally {

            // Runs on success and on failure, so a started progress process is always ended.
            if (progress != null) proxyPL.endProcess(getSession());
        }
        return null;
    }


    /**
     * Returns null when the session has no current batch job. Otherwise it links the clean count's
     * department to the batch job content for that batch job and department, and the department
     * gets ID 0 when no such row exists. It then lets scanService build the content for a delivery
     * date.
     */
    public SortingColor createBatchJobContentAndCpl(Transaction trans, CleanCountDelivery ccd, boolean manualDeliveryDate)
            throws ServerArchipelException {
        if (getSession().getCurrentBatchJob() == null) {
            return null;
        }
        pdDistributionPoint.loadInfo(trans, ccd.getDistributionPoint());
        Department dep = ccd.getDistributionPoint().getDepartment();
        pdDepartment.loadInfo(trans, ccd.getDistributionPoint().getDepartment());
        long id = 0;
        try {
            id = HelperService.getIDByCode(trans, "BATCHJOBCONTENT", "BATCHJOBCONTENT_ID", "BATCHJOB_ID", getSession().getCurrentBatchJob().getID(), "DEPARTMENT_LINK_ID", dep.getID());
        } catch (ExhaustedResultSetException e) {

        }
        dep.setBatchJobContentID(id);
        // A manual delivery date is used as given. Otherwise the next delivery date with a route
        // stop from today is used, falling back to the clean count's own date when none is found.
        if (manualDeliveryDate) {
            return scanService.createBatchJobContentAndCpl(trans, dep, ccd.getDeliveryDate());
        } else {
            Date date = contractService.getNextDeliveryDateWithRouteStop(trans, new Date(System.currentTimeMillis()), dep.getCustomer().getID(), dep.getID(), 0, true, ccd.getDistributionPoint().getDeliveryPoint().getID());
            return scanService.createBatchJobContentAndCpl(trans, dep, date == null ? ccd.getDeliveryDate() : date);
        }
    }


    /**
     * Adjusts today's history record for the batch job's plant department and the workstation by
     * quantity divided by the product's factor, rounded to three decimals. A factor of 0 gives a
     * figure of 0. Example: quantity 10 and factor 3 give 3.333, added when increase is true and
     * subtracted otherwise.
     */
    public void createOptimaHistory(Transaction trans, Product product, double quantity, boolean increase) throws ServerArchipelException {
        double optimaFigure = 0;

        if (product.getOptimaFactor() != 0) {
            optimaFigure = ABSUtil.round(quantity / product.getOptimaFactor(), 3);
        }
        OptimaHistory oh = new OptimaHistory();
        oh.setPlantDepartment(getSession().getCurrentBatchJob().getPlantDepartment());
        oh.setWorkstation(getSession().getWorkstation());
        oh.setDeliveryDate(new Date(System.currentTimeMillis()));
        try {
            // loadInfo finds the record by plant department, workstation and today's date;
            // NoDataFoundException means none exists yet.
            pdOptimaHistory.loadInfo(trans, oh, false);
            if (increase) {
                oh.setQuantity(oh.getQuantity() + optimaFigure);
            } else {
                oh.setQuantity(oh.getQuantity() - optimaFigure);
            }
            pdOptimaHistory.store(trans,oh);

        } catch (NoDataFoundException e) {
            //create new one - only for this current day
            if (increase) {
                // A record is only created on an increase; a decrease with no record for today
                // changes nothing.
                oh.setQuantity(optimaFigure);
                pdOptimaHistory.create(trans,oh);
            }
        }
    }


    /**
     * Rejects quantities that would push on-site stock over the circulating inventory. Only
     * product-list entries with billing method 3 and inventory billing type 0 are checked, and the
     * entry is found as of today, not as of date. Example: circulation 100, on site 95, qty 10
     * gives 105 > 100, so the exception message is "5", the remaining headroom. A total exactly at
     * the limit passes.
     */
    public void checkOnSiteInvLimitCircInventory(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID, int qty, Date date) throws ServerArchipelException {
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()), customerID, productID, sizeID, finishingMethodID);

        if (plpc != null && plpc.getBillingMethod() == 3 &&
                plpc.getInventoryBillingType() == 0) {

            long qtyOnSite = pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(trans, plpc.getID(), date);

            if (qtyOnSite + qty > plpc.getInventoryInCirc())
                throw new ServerArchipelException(String.valueOf(plpc.getInventoryInCirc() - qtyOnSite), "");
        }
    }

    /**
     * Checks only products whose type of merchandise is 1, with billing method 1 and no per-week
     * changes. On-site quantity plus qty may not exceed the fixed rent quantity for date. Example:
     * fixed 50, on site 48, qty 3 throws with message "2"; qty 2 passes.
     */
    public void checkOnSiteInvLimit(Transaction trans, long customerID, long productID, long sizeID, long finishingMethodID, int qty, Date date) throws ServerArchipelException {

        if (pdProduct.getTypeOfMerchandise(trans, productID) != 1) return;


        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()), customerID, productID, sizeID, finishingMethodID);

        if (plpc != null && plpc.getBillingMethod() == 1 && !plpc.isChangesPerWeek()) {

            long qtyOnSite = pdOnSiteInventoryAdjustment.getOnSiteInvQuantityPerPLPC(trans, plpc.getID(), date);
            long fixedRentQty = pdProductListPerCustomer.getFixedRentQuantity(trans, date, plpc.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), true);

            if (qtyOnSite + qty > fixedRentQty)
                throw new ServerArchipelException(String.valueOf(fixedRentQty - qtyOnSite), "");
        }

    }

    /**
     * True as soon as one line with a non-zero delivered amount belongs to a product-list entry
     * with soil count method above 0 on deliveryDate. Lines with nothing delivered are ignored,
     * and no lines gives false.
     */
    public boolean hasPackingnoteSoilCountProducts(Transaction trans, long packingNoteID, long customerID, Date deliveryDate) throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("packingnote_id", 1, packingNoteID, 9);
        ArrayList lines = pdPackingNoteLine.getCollection(trans, sc);
        if (lines != null) {
            for (Iterator it = lines.iterator(); it.hasNext(); ) {
                PackingNoteLine pnl = (PackingNoteLine) it.next();
                if (pnl.getDeliveredAmount() == 0)
                    continue;
                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, deliveryDate, customerID, pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
                if (plpc != null && plpc.getSoilCountMethod() > 0)
                    return true;
            }
        }
        return false;
    }

    /**
     * Delete a delivery scheme for a customer for all kind of procedures in the different tabs of a customer
     * Also used when excluding a customer from a contract
     * 1) Check if there are multiple delivery days.
     * <p>
     * 2) First clean up all standard deliveries and standard delivery lines
     * <p>
     * 3) Secondly, remove the customer delivery scheme per week
     * <p>
     * 4) Thirdly, clean up everything within the Basis tab for routes
     * <p>
     * 5) ASQ clean-up
     *
     * @param customerID         - The customer code
     * @param deliverySchemeID   - The delivery scheme code
     * @param dayID              - The day of the week for which the delivery scheme has to be deleted for the given customer
     * @param deliveryPointID    - The delivery point code
     * @param deleteStops        - Do you need to delete the route stops as well?
     * @throws ServerArchipelException - Error handling
     */
    public void deleteDeliveryScheme(Transaction trans, long customerID, long deliverySchemeID, long dayID, long deliveryPointID, boolean deleteStops)
            throws ServerArchipelException {

        // 1)
        CustomerDeliverySchemePerWeek csdw = pdCustomerDeliveryScheme.getCustomerDeliverySchemePerWeek(trans, customerID, deliverySchemeID);
        // More than one day in the weekly scheme decides below whether a line already in use is
        // split or only closed.
        boolean hasMoreDays = csdw.getAllDays() != null && csdw.getAllDays().size() > 1;
        Date currentDate = new Date(System.currentTimeMillis());
        // Lines that are closed get yesterday as their inactive date, so they stop before today.
        Date yesterday = ABSUtil.getDatePlusDays(currentDate, -1);

        // 2)
        ArrayList standardDeliveries = pdStandardDeliveryLine.getStandardDeliveriesForDeliverySchemeAndDay(trans, customerID, deliverySchemeID, dayID, deliveryPointID);
        if (standardDeliveries != null && standardDeliveries.size() != 0) {
            for (Iterator it = standardDeliveries.iterator(); it.hasNext(); ) {
                StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();

                // Lines that become active today or later have not been used. The day is removed
                // from their per-day amounts, and the line is deleted once no amounts remain,
                // otherwise it is stored.
                if (ABSUtil.compareSQLDates(currentDate, sdl.getDateActive()) <= 0) {
                    if (sdl.getAllAmounts() != null)
                        sdl.getAllAmounts().remove(new Day(dayID));

                    if (sdl.getAllAmounts() == null || sdl.getAllAmounts().size() == 0) {
                        pdStandardDeliveryLine.remove(trans, sdl.getID());
                    } else {
                        pdStandardDeliveryLine.store(trans, sdl);
                    }

                } else { // update = the deliveryscheme was already used

                    // A line already in use that is still active after today is split. Example:
                    // active since the 1st, inactive on the 30th, deleted on the 10th. The stored
                    // line ends on the 9th, and a new copy runs from the 10th to the 30th without
                    // this day's amount.
                    if (hasMoreDays && ABSUtil.compareSQLDates(currentDate, sdl.getDateInactive()) < 0) {
                        Date savDateInactive = sdl.getDateInactive();
                        sdl.setDateInactive(yesterday);
                        // The old row is stored with the shortened period before the same object
                        // is changed and created as the new row. Reversing the order would
                        // overwrite the original.
                        pdStandardDeliveryLine.store(trans, sdl);

                        sdl.setDateActive(currentDate);
                        sdl.setDateInactive(savDateInactive);

                        if (sdl.getAllAmounts() != null) sdl.getAllAmounts().remove(new Day(dayID));
                        pdStandardDeliveryLine.create(trans, sdl);
                    } else if (!hasMoreDays && ABSUtil.compareSQLDates(currentDate, sdl.getDateInactive()) < 0) {
                        sdl.setDateInactive(yesterday);
                        pdStandardDeliveryLine.store(trans,sdl);
                    }

                }
            }
        }

        // 3)
        pdCustomerDeliveryScheme.remove(trans, customerID, dayID, deliverySchemeID);
        // Runs after the scheme row for this day is removed.
        pdCustomerDeliveryScheme.deleteCustomerDeliveryDays(trans, customerID, -1);

        // 5)
        int autoSoilsystemSetting = 0;
        try {
            // A missing or unreadable AUTOSOIL setting is logged and treated as 0, which skips the
            // automatic-soil clean-up.
            autoSoilsystemSetting = AppServer.getIntSettingValue("AUTOSOIL");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
            autoSoilsystemSetting = 0;
        }
        if (autoSoilsystemSetting == 1) {
            pdAutoSoilQuantity.removeASQOnDeleteCustomerDeliveryDay(trans, customerID, dayID);
        }

        // 4)
        if (deleteStops) {
            // Route stops are deleted only on request, and last, after the automatic-soil
            // clean-up, although the step numbering lists them earlier.
            pdCustomerDeliveryScheme.deleteRouteStops(trans, customerID, dayID, deliverySchemeID);
        }
    }

    /**
     * Processes one route control's lines with a fresh StraightEvenReturnProcessing.
     */
    public void processDeliveriesAndPickUps(Transaction trans, RouteControl routeControl, ArrayList allDeliveriesAndPickUps) throws ServerArchipelException {

        StraightEvenReturnProcessing serProcessing = new StraightEvenReturnProcessing(getSession(), new DeliverySchemeProcedures());
        serProcessing.processDeliveriesAndPickUps(trans, routeControl, allDeliveriesAndPickUps);

    }


    /**
     * Splits the combined lines per route control and processes them in the array's order.
     * firstCycle is true only for the first route control, which getLinesForRouteControl receives.
     * A RecordChangedException is rethrown with the Packingnote_is_locked message. Other
     * exceptions go to ExceptionHandlerServer.handle.
     */
    public void processDeliveriesAndPickUps(Transaction trans, RouteControlsArray routeControls, ArrayList allDeliveriesAndPickUps) throws ServerArchipelException {

        if (routeControls == null || routeControls.getRouteControls() == null) {
            return;
        }

        boolean hasModuleROUTEASSISTANTPDS = false;
        try {
            // A failure to read the ROUTEASSISTANTPDS module is handled and the flag stays false.
            hasModuleROUTEASSISTANTPDS = AppServer.getInstance().hasModule("ROUTEASSISTANTPDS");
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }


        try {
            RouteControl routeControl;
            ArrayList lines;
            boolean firstCycle = true;
            for (Iterator it = routeControls.getRouteControls().iterator(); it.hasNext(); ) {
                routeControl = (RouteControl) it.next();
                lines = StraightEvenReturnProcessing.getLinesForRouteControl(allDeliveriesAndPickUps, routeControl.getID(), firstCycle, hasModuleROUTEASSISTANTPDS);

                processDeliveriesAndPickUps(trans, routeControl, lines);
                firstCycle = false;
            }
        } catch (RecordChangedException ex) {
            throw new RecordChangedException(ex.getPOUpdateInfo(),getResourceBundle().getString("Packingnote_is_locked"));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }



    /**
     * Collects lines from every route control in the array and stamps each kept line with its
     * route control. With onlySoilCounted, lines without a soil count line are dropped through the
     * iterator. Returns null for a null array, or after an exception has been handled.
     */
    public ArrayList getAllDeliveriesAndPickUps(Transaction trans, RouteControlsArray routeControls, boolean onlySoilCounted, long stop_id, long distributionPoint_id) throws ServerArchipelException {
        if (routeControls == null || routeControls.getRouteControls() == null) {
            return null;
        }
        Iterator it;
        try {
            ArrayList allDeliveriesAndPickUp = new ArrayList();
            it = routeControls.getRouteControls().iterator();
            while (it.hasNext()) {
                RouteControl routeControl = (RouteControl) it.next();
                ArrayList lines = this.getAllDeliveriesAndPickUps(trans, routeControl, stop_id, distributionPoint_id);

                if (lines != null) {
                    Iterator itLines = lines.iterator();
                    while (itLines.hasNext()) {
                        DeliveryOrPickUp deliveryOrPickUp = (DeliveryOrPickUp) itLines.next();
                        if (onlySoilCounted && deliveryOrPickUp.getSoilCountLine() == null)
                            itLines.remove();
                        else
                            deliveryOrPickUp.setRouteControl(routeControl);
                    }
                    allDeliveriesAndPickUp.addAll(lines);
                }
            }
            return allDeliveriesAndPickUp;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }


    /**
     * Same collection as the overload above, but passes checkOnPLPCEndDate through to the
     * per-route-control lookup.
     */
    public ArrayList getAllDeliveriesAndPickUps(Transaction trans, RouteControlsArray routeControls, boolean onlySoilCounted,
                                                long stop_id, long distributionPoint_id, boolean checkOnPLPCEndDate) throws ServerArchipelException {
        if (routeControls == null || routeControls.getRouteControls() == null) return null;

        try {
            ArrayList allDeliveriesAndPickUp = new ArrayList();
            for (Iterator it = routeControls.getRouteControls().iterator(); it.hasNext(); ) {
                RouteControl routeControl = (RouteControl) it.next();
                ArrayList lines = this.getAllDeliveriesAndPickUps(trans, routeControl, stop_id, distributionPoint_id, checkOnPLPCEndDate);

                if (lines != null) {
                    for (Iterator itLines = lines.iterator(); itLines.hasNext(); ) {
                        DeliveryOrPickUp deliveryOrPickUp = (DeliveryOrPickUp) itLines.next();
                        if (onlySoilCounted && deliveryOrPickUp.getSoilCountLine() == null)
                            itLines.remove();
                        else
                            deliveryOrPickUp.setRouteControl(routeControl);
                    }
                    allDeliveriesAndPickUp.addAll(lines);
                }
            }
            return allDeliveriesAndPickUp;

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

    /**
     * All lines of the route control, with -1 for stop and distribution point.
     */
    public ArrayList getAllDeliveriesAndPickUps(Transaction trans, RouteControl routeControl) throws ServerArchipelException {
        StraightEvenReturnProcessing serProcessing = new StraightEvenReturnProcessing(getSession(), new DeliverySchemeProcedures());
        return serProcessing.getAllDeliveriesAndPickUps(trans, routeControl, -1, -1);
    }

    /**
     * Per-route-control lookup that passes false, false and checkOnPLPCEndDate as the trailing
     * flags.
     */
    public ArrayList getAllDeliveriesAndPickUps(Transaction trans, RouteControl routeControl, long stop_id, long distributionPoint_id, boolean checkOnPLPCEndDate) throws ServerArchipelException {
        StraightEvenReturnProcessing serProcessing = new StraightEvenReturnProcessing(getSession(), new DeliverySchemeProcedures());
        return serProcessing.getAllDeliveriesAndPickUps(trans, routeControl, stop_id, distributionPoint_id, false, false, checkOnPLPCEndDate);
    }


    /**
     * Per-route-control lookup that passes true, false, false as the trailing flags, unlike the
     * checkOnPLPCEndDate overload.
     */
    public ArrayList getAllDeliveriesAndPickUps(Transaction trans, RouteControl routeControl, long stop_id, long distributionPoint_id) throws ServerArchipelException {
        StraightEvenReturnProcessing serProcessing = new StraightEvenReturnProcessing(getSession(), new DeliverySchemeProcedures());
        return serProcessing.getAllDeliveriesAndPickUps(trans, routeControl, stop_id, distributionPoint_id, true, false, false);
    }


    /**
     * Returns [route stop, date] for the first date from today on. That date must fall on a
     * driving day of one of the customer's garment route stops, with a customer close status other
     * than 1, 2 or 4. Null when there is none within a year from today.
     */
    public ArrayList getFirstRouteForGarmentsFromToday(Transaction trans, long customerID, long deliveryPointID) throws ServerArchipelException {

        // Route stops are loaded once. The day loop below only matches them against each date's
        // day of the week.
        ArrayList infoRoute = null;
        ArrayList routeStops = pdRouteStop.getRouteStopForCustomerForGarments(trans, customerID, deliveryPointID);

        if (routeStops == null || routeStops.size() == 0) {
            return null;
        }

        Date date = new Date(System.currentTimeMillis());
        RouteStop rs;

        // Each day takes only the first route stop whose route drives on that weekday. When the
        // customer is closed that day, other route stops for the same weekday are not tried and
        // the search moves on to the next day.
        for (int count = 0; count < 365; count++) { // no more than a year ahead
            int dayOfWeek = ABSUtil.getABSDayOfWeek(date);
            rs = null;

            for (Iterator it = routeStops.iterator(); it.hasNext(); ) {
                RouteStop rs1 = (RouteStop) it.next();

                if (rs1.getRoute().getDrivingDay().getID() == dayOfWeek) {
                    rs = rs1;
                    break;
                }
            }

            if (rs != null) {
                int closeStatus = pdNonBusinessDay.getCloseStatusForCustomer(trans, customerID, date);
                // Example: the first matching Tuesday has close status 2, so it is skipped and the
                // next matching day with another status is returned.
                if (closeStatus != 1 && closeStatus != 2 && closeStatus != 4) {
                    infoRoute = new ArrayList();
                    infoRoute.add(rs);
                    infoRoute.add(date);
                    break;
                }
            }
            date = ABSUtil.getDatePlusDays(date, 1);
        }

        return infoRoute;

    }

    /**
     * Applies only when the SORTINGSYSTEM or SORTINGSUPPORT module is present. The route stop's
     * own sort batch definition wins over its route's, and without either there is nothing to
     * check. Throws when the batch for this route stop is not yet sorted, naming the batch number
     * and appending msg.
     */
    public void checkCanChangeRouteStopSortBatch(Transaction trans, RouteStop routeStop, String msg) throws ServerArchipelException {
        if (!AppServer.getInstance().hasModule("SORTINGSYSTEM") && !AppServer.getInstance().hasModule("SORTINGSUPPORT"))
            return;
        SortBatchDefinition sbd = routeStop.getSpecificSortBatchDefinition();
        if (sbd == null)
            sbd = routeStop.getRoute().getSortBatchDefinition();
        if (sbd == null)
            return;

        if (pdSortBatch.isSortBatchSorted(trans, routeStop.getID(), sbd.getID()) == false) {
            pdSortBatchDefinition.loadInfo(trans, sbd);
            throw new ServerArchipelException(getResourceBundle().getString("msgSortBatch") + " " + sbd.getBatchNumber() + " " + getResourceBundle().getString("msgMustBeSorted") + " " + msg);
        }
    }

    /**
     * Moves new sort batch contents from one route stop to another. Both route stops use their own
     * definition, falling back to the route's. Without a source definition nothing moves, and
     * without a target definition it throws. A destination batch is chosen each time the source
     * batch changes. Each source batch has its forecast count reduced, and the last destination
     * gains the summed count.
     */
    public void moveSortBatchContents(Transaction trans, RouteStop fromRouteStop, RouteStop toRouteStop, boolean moveStop) throws ServerArchipelException {
        SortBatchDefinition oldSortBatchDefinition = fromRouteStop.getSpecificSortBatchDefinition();
        SortBatchDefinition newSortBatchDefinition = toRouteStop.getSpecificSortBatchDefinition();

        if (oldSortBatchDefinition == null)
            oldSortBatchDefinition = fromRouteStop.getRoute().getSortBatchDefinition();
        if (newSortBatchDefinition == null)
            newSortBatchDefinition = toRouteStop.getRoute().getSortBatchDefinition();

        if (oldSortBatchDefinition == null)
            return;
        if (newSortBatchDefinition == null)
            throw new ServerArchipelException(getResourceBundle().getString("msgSBnotDefinedForRouteStop"));

        pdSortBatchDefinition.loadInfo(trans, newSortBatchDefinition);

        ArrayList sbcs = pdSortBatchContents.getNewSortBatchesForRouteStop(trans, fromRouteStop.getID(), null);
        // When there are no contents, nothing moves; once past this check sb and sourceSB are set
        // by the loop, which the closing updates rely on.
        if (sbcs == null || sbcs.size() <= 0) {
            return;
        }

        Customer cust = toRouteStop.getCustomer();
        pdCustomer.loadInfo(trans, cust);

        SortBatch sourceSB = null;
        SortBatch sb = null;
        int noOfItems = 0;
        int noInscanMoved = 0;
        for (Iterator it = sbcs.iterator(); it.hasNext(); ) {
            SortBatchContents sbc = (SortBatchContents) it.next();
            // Contents of the same source batch share one destination batch, which is only looked
            // up again when the source batch ID changes.
            boolean newSortBatch = sourceSB == null || sourceSB.getID() != sbc.getSortBatch().getID();
            if (newSortBatch) {
                pdSortBatch.loadInfo(trans, sbc.getSortBatch());
                Date destDate = determineDestDate(fromRouteStop, toRouteStop, sbc.getSortBatch());
                sb = determineDestSortBatch(trans, moveStop, destDate, toRouteStop, newSortBatchDefinition);
            }
            noOfItems++;
            // Re-points each content row at the destination batch and the target route stop.
            pdSortBatchContents.updateSortBatchAndRS(trans, sbc.getID(), sb.getID(), toRouteStop.getID());

            // When the source batch changes, the finished source batch is reduced by its forecast
            // share and the counter starts again.
            if (sourceSB != null && sourceSB.getID() != sbc.getSortBatch().getID()) {
                int noCMoved = getNoMoved(sb, noOfItems, fromRouteStop.getExpectedSortPercentage(), cust.isInscanBasedForecast());
                pdSortBatch.updateSortBatchMoveStop(trans, sourceSB.getID(), -noCMoved);
                noInscanMoved += noCMoved;
                noOfItems = 0;
            }
            sourceSB = sbc.getSortBatch();
        }
        // The last source batch is corrected after the loop, and the destination batch is raised
        // by the total subtracted from all sources.
        int noCMoved = getNoMoved(sb, noOfItems, fromRouteStop.getExpectedSortPercentage(), cust.isInscanBasedForecast());
        pdSortBatch.updateSortBatchMoveStop(trans, sourceSB.getID(), -noCMoved);
        noInscanMoved += noCMoved;
        pdSortBatch.updateSortBatchMoveStop(trans, sb.getID(), noInscanMoved);
    }


    /**
     * Same driving day keeps the batch date. A later day adds the difference. An earlier day adds
     * the difference only when the target day is after today; otherwise it adds to - from + 7.
     * Example: from day 5 to day 2 when today is 3 adds 4 days.
     */
    private Date determineDestDate(RouteStop fromRS, RouteStop toRS, SortBatch sourceSB) {
        // Driving-day IDs are compared and subtracted as plain integers; only the equal case
        // returns the batch date unchanged.
        Date destDate = null;
        if (fromRS.getRoute().getDrivingDay().getID() == toRS.getRoute().getDrivingDay().getID())
            return sourceSB.getBatchDate();
        if (fromRS.getRoute().getDrivingDay().getID() < toRS.getRoute().getDrivingDay().getID())
            destDate = ABSUtil.getDatePlusDays(sourceSB.getBatchDate(), (int) toRS.getRoute().getDrivingDay().getID() - (int) fromRS.getRoute().getDrivingDay().getID());
        else {
            int today = ABSUtil.getABSDayOfWeek(new Date(System.currentTimeMillis()));
            if (toRS.getRoute().getDrivingDay().getID() > today)
                destDate = ABSUtil.getDatePlusDays(sourceSB.getBatchDate(), (int) toRS.getRoute().getDrivingDay().getID() - (int) fromRS.getRoute().getDrivingDay().getID());
            else
                destDate = ABSUtil.getDatePlusDays(sourceSB.getBatchDate(), (int) toRS.getRoute().getDrivingDay().getID() - (int) fromRS.getRoute().getDrivingDay().getID() + 7);
        }
        return destDate;
    }

    /**
     * Returns 0 for customers with inscan-based forecasts; otherwise round(items × expected
     * percentage × FORECASTCORRECTION / 10000). Example: 40 items, 90 and 100 give 40 × 90 × 100 /
     * 10000 = 36.
     */
    private int getNoMoved(SortBatch sb, int noOfItems, double expectedSortPercentage, boolean inscanBasedForecast)
            throws ServerArchipelException {

        if (inscanBasedForecast)
            return 0;
        else {
            double forecastCorrection = AppServer.getFloatSettingValue("FORECASTCORRECTION").doubleValue();

            return (int) Math.round(noOfItems * expectedSortPercentage * forecastCorrection / 10000);
        }
    }

    /**
     * When a whole stop moves, the target route stop's first new content for destDate supplies the
     * batch. Otherwise it looks for a status-0 batch with the definition's plant, day, batch
     * number and destDate. Only when none exists is a new one created and stored.
     */
    private SortBatch determineDestSortBatch(Transaction trans, boolean moveStop, Date destDate, RouteStop toRouteStop, SortBatchDefinition newSBD) throws ServerArchipelException {
        if (moveStop) {
            ArrayList sbcsTo = pdSortBatchContents.getNewSortBatchesForRouteStop(trans, toRouteStop.getID(), destDate);
            if (sbcsTo != null && sbcsTo.size() > 0)
                return ((SortBatchContents) sbcsTo.get(0)).getSortBatch();
        }
        SelectionCriteria sc = new SelectionCriteria();
        sc.addEqualCondition("PLANT", newSBD.getPlant().getID());
        sc.addEqualCondition("STATUS", 0L);
        sc.addEqualCondition("DAY", newSBD.getDay().getID());
        sc.addEqualCondition("BATCHNUMBER", (long) newSBD.getBatchNumber());
        sc.addEqualCondition("BATCHDATE", destDate);
        ArrayList sbs = pdSortBatch.getCollection(trans, sc);
        if (sbs != null && sbs.size() > 0)
            return (SortBatch) sbs.get(0);
        else {
            SortBatch sb = new SortBatch();
            sb.setStatus(0);
            sb.setPlant(getSession().getCurrentBusinessUnit().getPlant());
            sb.setDay(newSBD.getDay());
            sb.setBatchNumber(newSBD.getBatchNumber());
            sb.setDescription(newSBD.getDescription());
            sb.setSharedBufferRail(newSBD.isSharedBufferRail());
            sb.setByPasssorting(newSBD.isByPasssorting());
            // A created batch is dated on the next occurrence of the definition's weekday after
            // today, not on destDate. It also takes the session's plant, not the definition's.
            sb.setBatchDate(ABSUtil.getNextDayAfterDate(new Date(System.currentTimeMillis()), ABSUtil.fromABSToJavaDayOfWeek((int) newSBD.getDay().getID())));
            sb.setNumberOfGarments(0L);
            sb.setNumberOfGarmentsInscan(0L);
            sb.setNumberOfGarmentsNoInscan(0L);
            sb.setNumberOfGarmentsTotal(0L);
            sb.setColor(ABSUtil.getColorFromHexaValue(newSBD.getColor()));
            sb.setSortBatchDefinition(newSBD);
            pdSortBatch.create(trans, sb);
            return sb;
        }

    }

    /**
     * getRouteStopForCustomerForDate
     *
     * @return RouteStop
     */
    public RouteStop getRouteStopForCustomerForDate(Transaction trans, long customerID, Date date, long deliveryPointID, long processBuID) throws ServerArchipelException {
        // The exact lookup for delivery point and process business unit is tried first; a second
        // lookup with -2 and -1 follows only when it finds nothing. For whichever route stop is
        // found, the route and its depot, if set, are loaded.
        RouteStop rs = pdRouteStop.getRouteStopForCustomerForDate(trans, customerID, date, deliveryPointID, processBuID);
        if (rs != null) {
            pdRoute.loadInfo(trans, rs.getRoute());
            if (rs.getRoute().getDepot() != null) {
                pdDepot.loadInfo(trans, rs.getRoute().getDepot());
            }
            return rs;
        }
        rs = pdRouteStop.getRouteStopForCustomerForDate(trans, customerID, date, -2, -1);
        if (rs != null) {
            pdRoute.loadInfo(trans, rs.getRoute());
            if (rs.getRoute().getDepot() != null) {
                pdDepot.loadInfo(trans, rs.getRoute().getDepot());
            }
        }
        return rs;
    }

    /**
     * Marks a weighing ticket processed and adds its net weights to the weighing history. A ticket
     * without lines, or one already at status WN/30, is rejected. The status is stored before any
     * line is handled. Soil transfer tickets may first become packing notes. Lines are then
     * grouped by department and weighing category, with the per-group data reloaded only when the
     * value differs from the previous line's.
     */
    public void processWeighingTicketWithinTrans(Transaction trans, WeighingTicket wt) throws ServerArchipelException {
        pdWeighingTicket.load(trans, wt);


        if (wt.getWeighingTicketLines() == null || wt.getWeighingTicketLines().size() == 0) {
            throw new ServerArchipelException(getResourceBundle().getString("Ticket_has_no_lines"));
        }

        // The WN/30 status is both the already-processed test and the new status, so a second call
        // on the same ticket throws.
        Status status = getStatusWithinTrans(trans, "WN", "30");
        if (wt.getStatus().equals(status)) {
            throw new ServerArchipelException(getResourceBundle().getString("msgErrorProcessedTicket"));
        }

        wt.setStatus(status);
        pdWeighingTicket.storeInfo(trans, wt);

        boolean hasSoilToDeliveryNoteModule = AppServer.getInstance().hasModule("SOILTODELIVERYNOTE");
        // Packing notes come from the ticket only with the SOILTODELIVERYNOTE module, for soil
        // transfer tickets whose origin is not 2.
        if (hasSoilToDeliveryNoteModule && wt.isTransfer() && wt.isSoilTicket() && wt.getOrigin() != 2)
            processWeighingTicketToPackingNote(trans, wt);


        // Soil and clean tickets use separate settings. When the setting is on, customer,
        // department and weighing category must all have legacy codes, or processing stops with a
        // message.
        String settingName = (wt.isSoilTicket() ? "ABSDOSWRITESWEIGHTHIST" : "ABSDOSWRITECWEIGHTHIST");
        boolean writeToDos = AppServer.getBooleanSettingValue(settingName);

        pdCustomer.loadInfo(trans, wt.getCustomer());
        if (writeToDos && wt.getCustomer().getLegacyCustomerNumber() == null) {
            throw new ServerArchipelException(getResourceBundle().getString("Legacy_code_of") + " " + wt.getCustomer().getNumber() + " " + getResourceBundle().getString("is_not_filled_"), "");
        }


        Department lastDepartment = null;
        WeighingCategory lastWeighingCategory = null;
        boolean transferToClean = false;
        double soilPerc = 0;
        long firstDistrPointID = -1;
        for (Iterator it = wt.getWeighingTicketLines().iterator(); it.hasNext(); ) {
            WeighingTicketLine wtl = (WeighingTicketLine) it.next();


            if (!wtl.getDepartment().equals(lastDepartment)) {
                pdDepartment.loadInfo(trans, wtl.getDepartment());
                if (writeToDos && wtl.getDepartment().getLegacyDepartmentCode() == null) {
                    throw new ServerArchipelException(getResourceBundle().getString("Legacy_code_of1") + " " + wtl.getDepartment().getNumber() + " " + getResourceBundle().getString("is_not_filled_"), "");
                }

                // Lines without a distribution point are booked on the department's first one; a
                // department with none raises the There_are_no message.
                if (wtl.getDistributionPoint() == null) {
                    try {
                        firstDistrPointID = pdDistributionPoint.getFirstDistributionPointOfDepartment(trans, wtl.getDepartment().getID());
                    } catch (ExhaustedResultSetException erse) {
                        throw new ServerArchipelException(getResourceBundle().getString("There_are_no") + " " + wtl.getDepartment().getNumber() + " !", "");
                    }
                } else {
                    firstDistrPointID = wtl.getDistributionPoint().getID();
                }

                lastDepartment = wtl.getDepartment();
            }
            if (!wtl.getWeighingCategory().equals(lastWeighingCategory)) {

                pdWeighingCategory.loadInfo(trans, wtl.getWeighingCategory());
                if (writeToDos && wtl.getWeighingCategory().getLegacyWeighingCategoryCode() == null) {
                    throw new ServerArchipelException(getResourceBundle().getString("Legacy_code_of2") + " " + wtl.getWeighingCategory().getCode() + " " + getResourceBundle().getString("is_not_filled_"), "");
                }

                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("customer_id", 1, wt.getCustomer().getID(), 9);
                sc.addCondition("weighingcategory_id", 1, wtl.getWeighingCategory().getID(), 9);
                // The customer's soil percentage comes from the first matching row for the
                // category, and is 0 when there is none.
                ArrayList al = pdWeighingCategoryPerCustomer.getCollection(trans, sc);
                if (al != null && al.size() > 0) {
                    soilPerc = ((WeighingCategoryPerCustomer) al.get(0)).getSoilPercentage();
                } else {
                    soilPerc = 0;
                }

                lastWeighingCategory = wtl.getWeighingCategory();
                WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(trans, wt.getCustomer().getID(), lastWeighingCategory.getID(), wt.getWeighingDate());

                if (wcpc == null) {
                    transferToClean = false;
                } else {
                    // Invoice method 4 on the category setting valid on the weighing date marks
                    // lines that are not booked here.
                    transferToClean = (wcpc.getInvoiceMethod() == 4);
                }
            }

            // Those lines are skipped unless the ticket's origin is 2.
            if (transferToClean && wt.getOrigin() != 2) {
                continue;
            }


            //Check if unique record exists
            WeighingHistory wHistory = pdWeighingHistory.getUnique(trans, wt.getCustomer().getID(), wtl.getDepartment().getID(), firstDistrPointID, wtl.getWeighingCategory().getID(), wt.getWeighingDate(), wt.getProcessBU().getID());

            if (wHistory == null) {
                // start creating new record
                wHistory = new WeighingHistory(-1);
                wHistory.setCustomerLink(new CustomerLink(wt.getCustomer().getID()));
                wHistory.setDepartmentLink(new DepartmentLink(wtl.getDepartment().getID()));
                wHistory.setDistributionPointLink(new DistributionPointLink(firstDistrPointID));
                wHistory.setWeighingCategoryLink(new WeighingCategoryLink(wtl.getWeighingCategory().getID()));
                wHistory.setWeighingDate(wt.getWeighingDate());
                wHistory.setDayNumber(ABSUtil.getABSDayOfWeek(wt.getWeighingDate()));
                wHistory.setWeek(ABSUtil.getWeekNumber(wt.getWeighingDate()));
                wHistory.setYear(ABSUtil.getYearNumberOfWeek(wt.getWeighingDate()));
                wHistory.setProcessBusinessUnit(wt.getProcessBU());
                wHistory.setInvoiceBusinessUnit(wt.getInvoiceBU());
                wHistory.setSoilWeight(0);
                wHistory.setCleanWeight(0);
            }

            double amountToAdd = 0;
            if (wt.isSoilTicket()) {
                // Soil tickets add the net weight, gross minus tare, to the soil weight.
                wHistory.setSoilWeight(wHistory.getSoilWeight() + wtl.getGrossWeight() - wtl.getTareWeight());
            } else {
                int noOfDecimals = 1;
                if (wtl.getWeightDecimals() > 0)
                    noOfDecimals = wtl.getWeightDecimals();

                // Clean tickets add net weight to the clean weight and a soil share to the line.
                // Example: gross 110, tare 10, soil 8 percent and the default one decimal give
                // 8.0. Clean weight grows by 100 and the line's gross becomes 118, with soil
                // portion 8.0.
                amountToAdd = ABSUtil.round((wtl.getGrossWeight() - wtl.getTareWeight()) * soilPerc / 100, noOfDecimals);
                wHistory.setCleanWeight(wHistory.getCleanWeight() + wtl.getGrossWeight() - wtl.getTareWeight());
                wtl.setSoilPortion(amountToAdd);
                wtl.setGrossWeight(wtl.getGrossWeight() + amountToAdd);
                wtl.setDbFlag('U');
            }

            if (wHistory.getID() == -1) {
                pdWeighingHistory.create(trans, wHistory);
            } else {
                pdWeighingHistory.store(trans, wHistory);
            }
            // The ticket line is written back only when a soil share was added.
            if (amountToAdd != 0)
                pdWeighingTicketLine.store(trans, wtl);


        }
    }

    /**
     * Turns a soil transfer ticket into packing notes. Each new department on the ticket gets a
     * packing note on its first distribution point, and the container sequence restarts at 1 for
     * it. Only lines whose category uses invoice method 4 become packing-note container rows. The
     * first line always opens a note, because lastDepartment starts as null.
     */
    public void processWeighingTicketToPackingNote(Transaction trans, WeighingTicket wt) throws ServerArchipelException {

        Department lastDepartment = null;
        WeighingCategory lastWeighingCategory = null;
        boolean transferToClean = false;
        short seq;
        PackingNote packingNote = null;

        seq = 1;

        for (Iterator it = wt.getWeighingTicketLines().iterator(); it.hasNext(); ) {
            WeighingTicketLine wtl = (WeighingTicketLine) it.next();


            if (!wtl.getDepartment().equals(lastDepartment)) {
                pdDepartment.loadInfo(trans, wtl.getDepartment());
                DistributionPoint dip = null;
                try {
                    dip = new DistributionPoint(pdDistributionPoint.getFirstDistributionPointOfDepartment(trans, wtl.getDepartment().getID()));
                    pdDistributionPoint.load(trans, dip);
                    dip.setDepartment(wtl.getDepartment());

                } catch (ExhaustedResultSetException erse) {
                    throw new ServerArchipelException(getResourceBundle().getString("There_are_no") + " " + wtl.getDepartment().getNumber() + " !", "");
                }

                lastDepartment = wtl.getDepartment();
                packingNote = createPackingNote(trans, wt, dip);
                // The note is stored before containers are added, so packingNote.getID() is set
                // for the container rows.
                pdPackingNote.create(trans, packingNote);
                seq = 1;
            }
            if (!wtl.getWeighingCategory().equals(lastWeighingCategory)) {
                pdWeighingCategory.loadInfo(trans, wtl.getWeighingCategory());
                lastWeighingCategory = wtl.getWeighingCategory();
                WeighingCategoryPerCustomer wcpc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(trans, wt.getCustomer().getID(), lastWeighingCategory.getID(), wt.getWeighingDate());
                if (wcpc == null) {
                    transferToClean = false;
                } else {
                    transferToClean = (wcpc.getInvoiceMethod() == 4);
                }
            } else {
                // Lines repeating the previous category get the already loaded category object.
                wtl.setWeighingCategory(lastWeighingCategory);
            }

            if (transferToClean) {
                PackingNoteContainer pnc = new PackingNoteContainer();
                pnc.setPackingNoteID(packingNote.getID());
                pnc.setSequenceNumber(seq++);
                pnc.setContainerType(wtl.getContainerType());
                // When the line has a container but no container type, the type is read from the
                // container.
                if (wtl.getContainerType() == null && wtl.getContainer() != null) {
                    pdContainer.loadInfo(trans, wtl.getContainer());
                    pnc.setContainerType(wtl.getContainer().getContainerType());
                }
                pnc.setContainer(wtl.getContainer());
                pnc.setWeighingCategory(wtl.getWeighingCategory());
                pnc.setTareWeight(wtl.getTareWeight());
                pnc.setGrossWeight(wtl.getGrossWeight());
                pnc.setSoilPortion(wtl.getSoilPortion());
                pnc.setWeightDecimals(wtl.getWeightDecimals());
                pnc.setWeighingSequencenr(wtl.getWeighingSequenceNr());
                pnc.setWeighingTimestamp(wtl.getWeighingTimestamp());
                pdPackingNoteContainer.create(trans, pnc);
            }
        }
    }

    /**
     * Builds an unsaved packing note for a weighing ticket and distribution point with origin 8
     * and note number 0. The route stop is looked up for the delivery point and then without one.
     * A route control for that route and date is found, or created unless ROUTECONTROLCREATION is
     * 1. Without a route control, any stop of the customer on the delivery date is used instead.
     */
    private PackingNote createPackingNote(Transaction trans, WeighingTicket wt, DistributionPoint dip) throws ServerArchipelException {
        PackingNote packNote = new PackingNote();

        packNote.setNoteNumber(0);
        packNote.setEmployee(wt.getEmployee());
        packNote.setProductionDate(wt.getWeighingDate());
        packNote.setDeliveryDate(wt.getDeliveryDate());
        // Packing notes built from weighing tickets start with the PN/20 status.
        packNote.setStatus(new Status(AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale())));
        packNote.setRemark(dip.getRemarkOnDeliveryNote());

        packNote.setDistributionPoint(dip);
        packNote.setDeliveryPoint(dip.getDeliveryPoint());
        packNote.setPlantDepartment(getSession().getDefaultPlantDepartmentForSession());
        packNote.setTransportArticle(pdTransportArticle.getDefaultTransportArticle(trans));
        packNote.setProcessBU(wt.getProcessBU());

        packNote.setCleanReturn(false);

        packNote.setSequenceNumber((byte) 1);
        packNote.setDeadline(null);

        packNote.setOccupancy(dip.getDepartment().getOccupancy());
        packNote.setInvoiceBU(wt.getInvoiceBU());
        packNote.setOriginalDate(packNote.getDeliveryDate());
        packNote.setEndDateForUse(packNote.getDeliveryDate());
        packNote.setOrigin(8);
        packNote.setCorrectedNoteNumber(0);
        packNote.setReferenceNumber(null);
        packNote.setReturnDateLoan(null);
        packNote.setConsignmentNoteID(-1);
        packNote.setStraightEvenReturn(false);
        packNote.setNoOfGarmentsInLocker(0);
        packNote.setNoOfLockers(0);
        packNote.setBulkPackingNoteID(-1);
        packNote.setFreeOfChargeReason(null);
        packNote.setWeighingTicket(wt);


        RouteStop rs = getRouteStopForCustomerForDate(trans, wt.getCustomer().getID(), wt.getDeliveryDate(), dip.getDeliveryPoint().getID(), wt.getProcessBU().getID());
        if (rs == null)
            rs = getRouteStopForCustomerForDate(trans, wt.getCustomer().getID(), wt.getDeliveryDate(), -1, wt.getProcessBU().getID());

        // A setting value of 1 turns off creation of missing route controls; any other value
        // allows it.
        int val = AppServer.getIntSettingValue("ROUTECONTROLCREATION");
        boolean createRouteControl = !(val == 1);


        Route route = (rs == null ? null : rs.getRoute());
        RouteControl routeControl = null;

        if (route != null) {
            routeControl = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, route.getID(), wt.getDeliveryDate());
        }

        if (route != null && routeControl == null && createRouteControl) {
            routeControl = PackingNoteGenerator.createNewRouteControl(getSession(), pdRouteControl, trans, route, wt.getDeliveryDate());
        }

        Stop stop = null;

        if (routeControl != null) {
            stop = billingService.getStopForRouteControlAndCustomer(trans, wt.getCustomer(), routeControl, rs);

        } else {
            stop = pdStop.getStopForCustomerForDate(trans, wt.getCustomer().getID(), wt.getDeliveryDate());
            if (stop != null) {
                pdRouteControl.loadInfo(trans, stop.getRouteControl());
                pdRoute.loadInfo(trans, stop.getRouteControl().getRoute());
                routeControl = stop.getRouteControl();
                route = routeControl.getRoute();
                // The route stop is dropped so that the stop number is taken from the found stop.
                rs = null;
            }
        }

        packNote.setRouteControl(routeControl);
        packNote.setRoute(route);
        packNote.setStop(stop);

        if (stop != null) {
            packNote.setStopNumber(stop.getStopNumber());
        } else {
            // Without a stop, the route stop's number is used, or 0 when there is no route stop.
            packNote.setStopNumber(rs == null ? 0 : rs.getStopNumber());
        }


        return packNote;
    }

    /**
     * Same lookup as getStatus, followed by a full load of the status record.
     */
    public Status getStatusWithinTrans(Transaction trans, String type, String code) throws ServerArchipelException {
        Status status = getStatus(trans, type, code);
        pdStatus.load(trans, status);
        return status;
    }

    /**
     * Builds a Status from type and code and fills it through the unique index on those two
     * values.
     */
    public Status getStatus(Transaction trans, String type, String code) throws ServerArchipelException {
        Status status = new Status();
        status.setStatusType(type);
        status.setCode(code);

        pdStatus.loadByUniqueIndex(trans, status);

        return status;
    }

    /**
     * True when any standard delivery line of the customer's product-list entry has a week stop,
     * year-week stop or date stop on date. A distribution point of -1 means all of them. The
     * product-list entry is looked up as of today, and no entry gives false.
     */
    public boolean existsTemporaryDeliveryStop(Transaction trans, Date date, long
            customerID, long onlyDistributionPointId, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {

        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()), customerID, productID, sizeDefinitionID, finishingMethodID);

        if (plpc != null) {
            long plpcID = plpc.getID();
            ArrayList<StandardDeliveryLine> SDLs = pdStandardDeliveryLine.getAllSDLsFromPLPCMinimal(trans, plpcID, date);
            for (StandardDeliveryLine line : SDLs) {
                if (onlyDistributionPointId != -1 && line.getStandardDelivery().getDistributionPoint().getID() != onlyDistributionPointId) {
                    continue;
                }
                if (line.getWeekStop(date) != null || line.getYearWeekStop(date) != null || line.getDateStop(date) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds consignment notes for a customer's packing notes, grouping by the customer's
     * consignment note level. Level 1 puts all notes in one consignment, level 2 groups by
     * department and level 3 by delivery point. Any other level never closes a group, so nothing
     * is created. Returns null when no notes qualify. Route and stop number come from the caller,
     * or else from the group's notes.
     */
    public ArrayList generateConsignmentNoteForCustomer(Transaction trans,
                                                        ProxyCallbackProgressListener proxyPL,
                                                        Date deliveryDate,
                                                        Customer customer,
                                                        Route route,
                                                        RouteStop routeStop,
                                                        long minDepartmentNr,
                                                        long maxDepartmentNr,
                                                        String minDelPoint,
                                                        String maxDelPoint,
                                                        String externalOrderNumber,
                                                        boolean onDeliveryDateOnly)
            throws ServerArchipelException {


        String rsStr = "";
        if (routeStop != null)
            rsStr = getResourceBundle().getString("Stop") + " " + routeStop.getStopNumber() + ", ";
        if (proxyPL != null)
            proxyPL.setMessage(rsStr + getResourceBundle().getString("Customer") + " " + customer.getNumber() + " " + customer.getName());
        boolean excludeCorrections = true;
        try {
            // Corrections are excluded by default; the CORRTICKETONCONSNOTE setting includes them,
            // and a read failure keeps them out.
            excludeCorrections = !AppServer.getBooleanSettingValue("CORRTICKETONCONSNOTE");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        ArrayList consNotes = null;
        ArrayList notes = pdPackingNote.getNotesForConsignment(trans, customer.getID(), deliveryDate, excludeCorrections, minDepartmentNr, maxDepartmentNr, minDelPoint, maxDelPoint, customer.getConsignmentNoteLevel(), onDeliveryDateOnly, routeStop != null && routeStop.getDeliveryPoint() != null ? routeStop.getDeliveryPoint().getID() : -1, route != null ? route.getID() : -1);

        if (notes == null || notes.size() == 0) {
            if (proxyPL != null) {
                proxyPL.setMessage("\t" + getResourceBundle().getString("No_delivery_note"));
            }
            return consNotes;
        }

        PackingNote current;

        Route detRoute = route;
        RouteStop detRouteStop = routeStop;
        Date detDate = null;

        ArrayList partlyNotes = new ArrayList();
        for (int k = 0; k < notes.size(); k++) {
            current = (PackingNote) notes.get(k);
            boolean hasPnWithSameDepartmentAsCurrentPn = false;
            // Counts remaining notes of the same department outside this selection. At level 2, a
            // department that still has such notes never closes a group in this run.
            hasPnWithSameDepartmentAsCurrentPn = pdPackingNote.getRemainingPNNotesForNotConsignment(trans, customer.getID(), current.getDepartment().getID(), current.getID(), deliveryDate, excludeCorrections, minDepartmentNr, maxDepartmentNr, minDelPoint, maxDelPoint, customer.getConsignmentNoteLevel(), onDeliveryDateOnly, routeStop != null && routeStop.getDeliveryPoint() != null ? routeStop.getDeliveryPoint().getID() : -1) > 0;

            // At level 3 the first note's delivery point is announced once; later ones are
            // announced when a group closes.
            if (customer.getConsignmentNoteLevel() == 3 && k == 0) {
                //first time show deliverypoint - useful when not using route

                if (proxyPL != null)
                    proxyPL.setMessage("\t" + getResourceBundle().getString("DeliveryPoint") + " " + current.getDeliveryPoint().getCode() + " " + current.getDeliveryPoint().getDescription());
            }

            // A group closes on the last note, or when the next note's department (level 2) or
            // delivery point (level 3) differs. Example at level 3: delivery points A, A, B give
            // consignments {A, A} and {B}.
            PackingNote next = k == notes.size() - 1 ? null : (PackingNote) notes.get(k + 1);
            boolean groupWillChange = false;
            if (customer.getConsignmentNoteLevel() == 2 && !hasPnWithSameDepartmentAsCurrentPn) {
                groupWillChange = next == null || current.getDepartment().getNumber() != next.getDepartment().getNumber();
            }

            if (customer.getConsignmentNoteLevel() == 3) {
                groupWillChange = next == null || current.getDeliveryPoint().getID() != next.getDeliveryPoint().getID();
            }

            if (customer.getConsignmentNoteLevel() == 1) {
                groupWillChange = next == null;
            }

            if (proxyPL != null && groupWillChange) {
                proxyPL.setMessage("\t\t" + getResourceBundle().getString("Department") + " " + current.getDistributionPoint().getDepartment().getNumber()
                        + ", " + getResourceBundle().getString("Cons_Point") + " " + current.getDistributionPoint().getDistributionPointNumber() +
                        ", " + getResourceBundle().getString("Note") + " " + current.getNoteNumber());
            }


            // Without a caller route, the group's route and stop number come from its first note
            // with a route. A later-dated note with a route replaces them.
            if (groupWillChange) {
                partlyNotes.add(current);
                if (detRoute == null) {
                    detRoute = current.getRoute();
                    detRouteStop = new RouteStop();
                    detRouteStop.setStopNumber(current.getStopNumber());
                    detDate = current.getDeliveryDate();
                } else if (route == null && ABSUtil.compareSQLDates(current.getDeliveryDate(), detDate) > 0 && current.getRoute() != null) {
                    detRoute = current.getRoute();
                    detRouteStop = new RouteStop();
                    detRouteStop.setStopNumber(current.getStopNumber());
                    detDate = current.getDeliveryDate();
                }

                ConsignmentNote consNote = createConsNoteWhenGenerate(trans, proxyPL, deliveryDate, customer, detRoute, detRouteStop,
                        customer.getConsignmentNoteLevel() == 2 ? current.getDepartment() : null,
                        customer.getConsignmentNoteLevel() == 3 ? current.getDeliveryPoint() : null,
                        externalOrderNumber,
                        partlyNotes);

                if (consNotes == null)
                    consNotes = new ArrayList();


                consNotes.add(consNote);

                // The route, route stop and date are reset to the caller's values, and the note
                // list is emptied for the next group.
                detRoute = route;
                detRouteStop = routeStop;
                detDate = null;
                partlyNotes.clear();
                if (customer.getConsignmentNoteLevel() == 3 && next != null) {
                    // show the delivery point of the next group

                    if (proxyPL != null)
                        proxyPL.setMessage("\t" + getResourceBundle().getString("DeliveryPoint") + " " + next.getDeliveryPoint().getCode() + " " + next.getDeliveryPoint().getDescription());
                }
            } else {
                // At level 2, a note that does not close a group is kept only when its department
                // has no remaining notes and the next note shares its department.
                if (customer.getConsignmentNoteLevel() == 2) {
                    if (!hasPnWithSameDepartmentAsCurrentPn && current.getDepartment().getID() == next.getDepartment().getID())
                        partlyNotes.add(current);
                } else {
                    partlyNotes.add(current);
                }
                if (detRoute == null) {
                    detRoute = current.getRoute();
                    detRouteStop = new RouteStop();
                    detRouteStop.setStopNumber(current.getStopNumber());
                    detDate = current.getDeliveryDate();
                } else if (route == null && ABSUtil.compareSQLDates(current.getDeliveryDate(), detDate) > 0 && current.getRoute() != null) {
                    detRoute = current.getRoute();
                    detRouteStop = new RouteStop();
                    detRouteStop.setStopNumber(current.getStopNumber());
                    detDate = current.getDeliveryDate();
                }
            }
        }

        return consNotes;
    }

    /**
     * Stores one consignment note and links the given packing notes to it. The customer's
     * communication method is loaded when its code is still empty. The stop number is 0 without a
     * route stop.
     */
    private ConsignmentNote createConsNoteWhenGenerate(Transaction trans,
                                                       ProxyCallbackProgressListener proxyPL,
                                                       Date deliveryDate,
                                                       Customer customer,
                                                       Route detRoute,
                                                       RouteStop detRouteStop,
                                                       Department dep,
                                                       DeliveryPoint dp,
                                                       String externalOrder,
                                                       ArrayList notes)
            throws ServerArchipelException {
        ConsignmentNote consNote = new ConsignmentNote();
        consNote.setDeliveryDate(deliveryDate);
        consNote.setBusinessUnit(getSession().getCurrentBusinessUnit());
        consNote.setCustomer(customer);
        if (customer.getCommunicationMethod().getCode() == null)
            pdCommunicationMethod.loadInfo(trans, customer.getCommunicationMethod());

        consNote.setDepartment(dep);
        consNote.setDeliveryPoint(dp);
        consNote.setRoute(detRoute);
        consNote.setStopNumber(detRouteStop == null ? 0 : detRouteStop.getStopNumber());
        consNote.setExternalOrder(externalOrder);

        long id = pdConsignmentNote.create(trans, consNote);
        consNote.setID(id);
        pdPackingNote.setNotesForConsignment(trans, notes, consNote.getID());
        if (proxyPL != null)
            proxyPL.setMessage("\t" + getResourceBundle().getString("ConsignmentNote") + " " + consNote.getNoteNumber());

        return consNote;
    }

    /**
     * Session for another processing business unit. It loads that business unit and its plant and
     * has AppServer build a session for the plant, with the caller's workstation.
     */
    public Session createDummySessionForDeliveryNoteProcessing(long processBusinessUnitId) throws ServerArchipelException {
        BusinessUnit processingBusinessUnit = new BusinessUnit(processBusinessUnitId);
        pdBusinessUnit.load(processingBusinessUnit);
        pdPlant.load(processingBusinessUnit.getPlant());

        Session dummySession = AppServer.getInstance().createDummySession(processingBusinessUnit.getPlant());
        dummySession.setBusinessUnit(processingBusinessUnit);
        dummySession.setWorkstation(getSession().getWorkstation());
        return dummySession;
    }

    /**
     * Runs delivery-scan note generation, returning the error strings. Only for the
     * ComplenenessCheckScansAndCounts dialog with a positive processBU does it run under a
     * separate session for that business unit. The chosen session is always pushed as a nested
     * session and popped in the finally block, even when ending progress fails. Dispatch cards are
     * printed per route control when scans are passed.
     */
    public ArrayList generateDeliveryNotesFromDeliveryScans(Transaction trans,
                                                            CallbackObject progress,
                                                            long employeeID,
                                                            ArrayList routeControls,
                                                            ArrayList customers,
                                                            ArrayList departments,
                                                            ArrayList distributionPoints,
                                                            Date deliveryDate,
                                                            long plantDepartmentID,
                                                            ArrayList deliveryScans,
                                                            BatchJobContent bjc,
                                                            boolean fromBatchDeliveryNote,
                                                            boolean showAllInOutscanSort,
                                                            long processBU,
                                                            String dialogCode,
                                                            long internalBusinessUnitId,
                                                            long internalPlantDepartmentId,
                                                            HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed,
                                                            int deliveryDateSelectionMode,
                                                            boolean finalizePackingNotes,
                                                            int plantDepartmentSelection,
                                                            Date deliveryScansReferenceDate,
                                                            HashMap<Long, HashMap<Long, ArrayList<Long>>> deliveryPointsPerCustomerId,
                                                            int noOfColli
    ) throws ServerArchipelException, Exception {
        ProxyCallbackProgressListenerWithLogger proxyPL = null;
        ArrayList errors = null;

        if (progress != null) {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "GeneratePackingNote", "GenerateDeliveryNotes", getSession());
        }
        Session dummySession = null;
        boolean nestedSessionStarted = false;
        try {

            if (progress != null) proxyPL.startProcess();

            dummySession = getSession();
            if ("ComplenenessCheckScansAndCounts".equals(dialogCode) && processBU > 0) {
                dummySession = createDummySessionForDeliveryNoteProcessing(processBU);

            }
            // The flag records that the push succeeded, so endNestedSession runs only after a
            // matching startNestedSession.
            AppServer.startNestedSession(dummySession);
            nestedSessionStarted = true;
            DeliveryNoteProcessing dnp = new DeliveryNoteProcessing(dummySession, fromBatchDeliveryNote, trans, dialogCode);
            errors = dnp.generateDeliveryNotesFromDeliveryScans(proxyPL, trans, employeeID, routeControls, customers, departments, distributionPoints, deliveryDate, plantDepartmentID, bjc, showAllInOutscanSort, processBU, internalBusinessUnitId, internalPlantDepartmentId, customerDeliverypointsToBeProcessed, deliveryDateSelectionMode, finalizePackingNotes, plantDepartmentSelection, deliveryScansReferenceDate, deliveryPointsPerCustomerId, -1, null, noOfColli);

            if (deliveryScans != null && deliveryScans.size() > 0) {

                long routeControlID;
                // Printing iterates routeControls, so with scans present that list must not be
                // null.
                Iterator it = routeControls.iterator();
                while (it.hasNext()) {
                    routeControlID = ((RouteControl) it.next()).getID();
                    PrintDispatchCardsToTextFile printDispatchCards = new PrintDispatchCardsToTextFile(dummySession, trans, deliveryDate);
                    printDispatchCards.printDispatchCards(proxyPL, deliveryScans, routeControlID);
                }
            }

        } catch (Exception e) {
            if (proxyPL != null) proxyPL.setMessage("Error: " + e.getMessage());
            if (errors == null) {
                errors = new ArrayList();
            }
            // Exceptions are not thrown on; their message is appended to the returned error list.
            errors.add("Error: " + e.getMessage());
            ExceptionHandlerServer.handle(e);
        } finally {
            try {
                if (progress != null) proxyPL.endProcess(getSession());
            } finally {
                if (dummySession != null && nestedSessionStarted) {
                    AppServer.endNestedSession();
                }
            }
        }
        return errors;
    }


    /**
     * Checks without waiting that the packing note is not locked and unchanged, then processes it.
     * A RecordChangedException is rethrown with the locking user and timestamp. Any other failure
     * of the check rolls back the caller's transaction before throwing. pn must be a PackingNote
     * because of the cast.
     */
    public PackingNote processDeliveryNote(Transaction trans, ProxyCallbackProgressListenerWithLogger proxyPL, PersistentObject pn, Plant plant, boolean correctionTicket, boolean onSiteInventory)
            throws ServerArchipelException, Exception {
        try {
            pdPackingNote.checkTimestamp(trans, (PackingNote) pn, "NOWAIT");
        } catch (RecordChangedException ex) {
            throw new RecordChangedException(ex.getPOUpdateInfo(),
                    getResourceBundle().getString("Packingnote_is_locked") +
                            " User name : " + ex.getPOUpdateInfo().getSystemUserID() +
                            " at timestamp : " + ex.getPOUpdateInfo().getTimestamp());
        } catch (ServerArchipelException sae) {
            trans.rollback();
            throw new ServerArchipelException(getResourceBundle().getString("Packingnote_is_locked"), sae.getOriginalMessage());
        }

        DeliveryNoteProcessing dnp = new DeliveryNoteProcessing(getSession(), trans);
        return dnp.processDeliveryNote(trans, proxyPL, pn.getID(), plant, correctionTicket, onSiteInventory);
    }

    public ArrayList addDeliveryNoteLinesForCounting(Transaction trans,
                                                      long packingNoteID,
                                                      long customerID,
                                                      long distributionPointID,
                                                      int sequenceNumber,
                                                      long invoiceBusinessUnitID,
                                                      boolean fromContract,
                                                      Timestamp ts,
                                                      Date deliveryDate,
                                                      int origin,
                                                      long processBusinessUnitID,
                                                      long internalProcBusinessUnitID,
                                                      boolean checkInvoiceBU,
                                                      boolean addRQA
    ) throws ServerArchipelException {
        ArrayList lines = null;
        try {
            // The timestamp check guards only existing notes (ID above 0), so a changed note
            // raises Packingnote_is_locked.
            if (packingNoteID > 0) {
                // only check in case of packingnote changes - otherwise not needed
                try {
                    PackingNote pn = new PackingNote(packingNoteID);
                    pn.setTimestamp(ts);
                    pdPackingNote.checkTimestamp(trans, pn);
                } catch (RecordChangedException ex) {
                    throw new RecordChangedException(ex.getPOUpdateInfo(),
                            getResourceBundle().getString("Packingnote_is_locked"));
                }
            }
            lines = pdPackingNoteLine.addDeliveryNoteLinesForCounting(trans, packingNoteID, customerID, distributionPointID, sequenceNumber, invoiceBusinessUnitID, fromContract, deliveryDate, origin, processBusinessUnitID, internalProcBusinessUnitID, checkInvoiceBU, addRQA);
        } catch (ServerArchipelException ex) {
            // For a new note (ID 0 or less) a ServerArchipelException is swallowed and null is
            // returned.
            if (packingNoteID > 0) {
                // only rethrow for an existing packing note
                throw ex;
            }
        }
        return lines;
    }


    /**
     * Creates a packing note line per deliverySchemeNonSee if the corresponding
     * system setting is set.
     */
    public void createPackingNoteLinePerDeliverySchemeNoSER(Transaction trans, PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {

        // A failure reading CREATEPNLINEPERDELSCHEME is logged and treated as off.
        boolean createPnlLinePerDelScheme = false;
        try {
            createPnlLinePerDelScheme = AppServer.getBooleanSettingValue("CREATEPNLINEPERDELSCHEME");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "can not create CREATEPNLLINEPERDELSCHEME");
        }

        if (!createPnlLinePerDelScheme)
            return;


        createPackingNoteLinePerDeliverySchemeNoSER(trans, createPnlLinePerDelScheme, pnl, pn);

    }


    public void createPackingNoteLinePerDeliverySchemeNoSER(Transaction trans, boolean createPnlLinePerDelSchemeSysSetting,
                                                            PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
        if (!createPnlLinePerDelSchemeSysSetting)
            return;

        // The product-list entry is found as of today for the note's customer and the line's
        // product, size and finishing method.
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
        createPackingNoteLinePerDeliverySchemeNoSER(trans, createPnlLinePerDelSchemeSysSetting, plpc, pnl, pn);


    }


    public void createPackingNoteLinePerDeliverySchemeNoSER(Transaction trans, boolean createPnlLinePerDelSchemeSysSetting, ProductListPerCustomer plpc,
                                                            PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
        if (!createPnlLinePerDelSchemeSysSetting)
            return;

        if (plpc == null)
            return;


        ArrayList deliveryschemes = null;
        DeliverySchemeProcedures dsProcedures = null;
        // Delivery schemes are read only for entries that are not straight even exchange. The
        // procedures object is created only when that list exists, so the next overload stops
        // early without it.
        if (!plpc.isStraightEvenExchange()) {
            deliveryschemes = pdStandardDeliveryLine.getAllDeliverySchemes(trans, plpc.getID());
            if (deliveryschemes != null) {
                dsProcedures = new DeliverySchemeProcedures();
            }
        }


        createPackingNoteLinePerDeliverySchemeNoSER(dsProcedures, createPnlLinePerDelSchemeSysSetting, deliveryschemes, plpc, pnl, pn);


    }


    /**
     * createPackingNoteLinePerDeliverySchemeNoSER
     *
     * @param dsProcedures             DeliverySchemeProcedures
     * @param createPnlLinePerDelScheme boolean
     * @param deliveryschemes          ArrayList
     * @param plpc                     ProductListPerCustomer
     * @param pnl                      PackingNoteLine
     * @param pn                       PackingNote
     */

    public void createPackingNoteLinePerDeliverySchemeNoSER(DeliverySchemeProcedures dsProcedures, boolean createPnlLinePerDelScheme, ArrayList deliveryschemes,
                                                            ProductListPerCustomer plpc, PackingNoteLine pnl, PackingNote pn)
            throws ServerArchipelException {

        // Attaches one non-straight-even-exchange scheme record to the line. It takes the first
        // standard delivery line whose scheme is active on the note's delivery date, or else the
        // list's first entry. Its start date is that line's active date; delivered quantity is
        // copied and to-be-delivered is 0. It is only saved when the packing note line is
        // processed.
        if (!createPnlLinePerDelScheme)
            return;

        if (plpc == null)
            return;

        if (dsProcedures == null)
            return;

        if (!plpc.isStraightEvenExchange() && deliveryschemes != null) {
            Iterator it = deliveryschemes.iterator();
            DeliveryScheme foundDS = null;
            StandardDeliveryLine foundSDL = null;
            while (it.hasNext() && foundDS == null) {
                StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                DeliveryScheme ds = sdl.getDeliveryScheme();
                if (DeliverySchemeProcedures.isDeliverySchemeActive(ds, pn.getDeliveryDate())) {
                    foundDS = ds;
                    foundSDL = sdl;
                }
            }
            if (foundDS == null) {
                foundSDL = (StandardDeliveryLine) deliveryschemes.get(0);
                foundDS = foundSDL.getDeliveryScheme();
            }
            if (foundDS != null) {
                PnLinePerDelSchemeNonSee pnlds = new PnLinePerDelSchemeNonSee();

                pnlds.setPackingNoteLine(pnl);
                pnlds.setDeliveryScheme(foundDS);
                pnlds.setDbFlag('I');
                pnlds.setStartDate(foundSDL.getDateActive());
                pnlds.setDeliveredQty(pnl.getDeliveredAmount());
                pnlds.setToBeDeliveredQty(0);
                //add it to the packingnoteline, it will be stored when the packingnote line is processed
                pnl.addPnLinePerDelSchemeNonSee(pnlds);
            }

        }
    }


    /**
     * Create a packingnoteLinePerDeliveryScheme per PackingNoteLine
     *
     * @param pnl PackingNoteLine
     * @param pn  PackingNote
     */
    public void createPackingNoteLinePerDeliveryScheme(Transaction trans, PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {

        // Finds the product-list entry through the issue lookup as of today for the note's
        // customer and the line's product, size and finishing method.
        ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomerForIssue(trans, new Date(System.currentTimeMillis()), pn.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID());
        createPackingNoteLinePerDeliveryScheme(trans, plpc, pnl, pn);
    }

    /**
     * Reads delivery schemes only for straight even exchange entries; for other entries null is
     * passed on and nothing is added.
     */
    public void createPackingNoteLinePerDeliveryScheme(Transaction trans, ProductListPerCustomer plpc, PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
        ArrayList deliveryschemes = null;
        if (plpc == null)
            return;
        if (plpc.isStraightEvenExchange()) {
            deliveryschemes = pdStandardDeliveryLine.getAllDeliverySchemes(trans, plpc.getID());
        }
        createPackingNoteLinePerDeliveryScheme(plpc, deliveryschemes, pnl, pn);

    }

    /**
     * Counterpart of the NoSER variant for straight even exchange entries. It takes the first
     * scheme active on the delivery date, or else the first in the list, and attaches one record
     * with the delivered quantity and flag 'I' to the line.
     */
    public void createPackingNoteLinePerDeliveryScheme(ProductListPerCustomer plpc, ArrayList deliveryschemes, PackingNoteLine pnl, PackingNote pn) throws ServerArchipelException {
        if (plpc == null)
            return;
        if (plpc.isStraightEvenExchange() && deliveryschemes != null) {
            Iterator it = deliveryschemes.iterator();
            DeliveryScheme foundDS = null;
            StandardDeliveryLine foundSDL = null;
            while (it.hasNext() && foundDS == null) {
                StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
                DeliveryScheme ds = sdl.getDeliveryScheme();
                if (DeliverySchemeProcedures.isDeliverySchemeActive(ds, pn.getDeliveryDate())) {
                    foundDS = ds;
                    foundSDL = sdl;
                }
            }
            if (foundDS == null) {
                //No delivery scheme valid at this moment --> take first one
                foundSDL = (StandardDeliveryLine) deliveryschemes.get(0);
                foundDS = foundSDL.getDeliveryScheme();
            }
            PackingNoteLinePerDelScheme pnlds = new PackingNoteLinePerDelScheme();

            pnlds.setPackingNoteLine(pnl);
            pnlds.setDeliveryScheme(foundDS);
            pnlds.setDbFlag('I');
            pnlds.setStartDate(foundSDL.getDateActive());
            pnlds.setDeliveredQty(pnl.getDeliveredAmount());
            //add it to the packingnoteline, it will be stored when the packingnote line is processed
            pnl.addPackingNoteLinePerDeliveryScheme(pnlds);
        }
    }

    /**
     * Clears the delivery variation from every rental quantity adjustment that references dvID.
     * When storing fails on a unique or primary-key violation, updateRentalQtyAndSetNullDelVar is
     * used for that record instead. Other failures are handled, and the loop continues.
     */
    public void updateRQA(Transaction trans, long dvID) throws ServerArchipelException {

        ArrayList allRQAForDV = null;
        RentalQuantityAdjustment rqa = null;
        try {
            allRQAForDV = pdRentalQuantityAdjustment.getRQAForDelVar(trans, dvID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            allRQAForDV = null;
        }
        if (allRQAForDV != null) {

            for (int i = 0; i < allRQAForDV.size(); i++) {
                try {
                    rqa = (RentalQuantityAdjustment) allRQAForDV.get(i);
                    if (rqa != null) {
                        pdRentalQuantityAdjustment.load(trans, rqa);
                        rqa.setDeliveryVariation(null);
                        pdRentalQuantityAdjustment.store(trans,rqa);
                    }

                } catch (Exception ex) {
                    if (ex instanceof UniqueConstrainedException || (ex instanceof SQLException && ((((SQLException) ex).getErrorCode() == ExceptionHandlerServer.DUP_VAL_ON_INDEX) || ((SQLException) ex).getErrorCode() == ExceptionHandlerServer.PRIMARY_KEY_VIOLATED))) {
                        pdRentalQuantityAdjustment.updateRentalQtyAndSetNullDelVar(trans, rqa);

                    } else {
                        ExceptionHandlerServer.handle(ex);
                    }
                }
            }
        }
    }

    /**
     * Decides whether a packing note falls inside the selection ranges. Plant-department codes are
     * always checked; depot codes only when selectionOn is 2 and department numbers only when it
     * is 3. A bound equal to its open marker (" ", "ZZZZZZ", "ZZZZZZZZZZZZ", 0 or 999999) is not
     * checked. Finally the customer must be processed by the business unit, and any error there
     * returns false.
     */
    public boolean checkPackingNote(Transaction trans, PackingNote pn, int selectionOn, String minDepotCode, String maxDepotCode,
                                    long minDepartmentCode,
                                    long maxDepartmentCode, String minPackDepCode,
                                    String maxPackDepCode,
                                    long businessunit_id) throws ServerArchipelException {
        // PACKINGDEPARTMENT
        if (!minPackDepCode.equals(" ") && StringAsNumber.compareStringsAsNumbers(pn.getPlantDepartment().getCode(), minPackDepCode) < 0)
            return false;
        if (!maxPackDepCode.equals("ZZZZZZ") && StringAsNumber.compareStringsAsNumbers(pn.getPlantDepartment().getCode(), maxPackDepCode) > 0)
            return false;

        // With a depot bound set, a note without a route or without a depot on its route is
        // excluded.
        if (selectionOn == 2) {
            // DEPOT
            if (!minDepotCode.equals(" ") && pn.getRoute() == null)
                return false;
            if (!minDepotCode.equals(" ") && pn.getRoute().getDepot() == null)
                return false;
            if (!minDepotCode.equals(" ") && StringAsNumber.compareStringsAsNumbers(pn.getRoute().getDepot().getCode(), minDepotCode) < 0)
                return false;
            if (!maxDepotCode.equals("ZZZZZZZZZZZZ") && pn.getRoute() == null)
                return false;
            if (!maxDepotCode.equals("ZZZZZZZZZZZZ") && pn.getRoute().getDepot() == null)
                return false;
            if (!maxDepotCode.equals("ZZZZZZZZZZZZ") && StringAsNumber.compareStringsAsNumbers(pn.getRoute().getDepot().getCode(), maxDepotCode) > 0)
                return false;
        }
        if (selectionOn == 3) {
            // DEPARTMENT
            if (minDepartmentCode != 0 && pn.getDepartment().getNumber() < minDepartmentCode)
                return false;
            if (maxDepartmentCode != 999999 && pn.getDepartment().getNumber() > maxDepartmentCode)
                return false;
        }
        // CHECK ON BUSINESSUNIT and PROCESSING METHOD
        try {
            // Only a positive answer from isCustomerProcessedByBusinessUnit keeps the note.
            if (pdCustomer.isCustomerProcessedByBusinessUnit(trans, pn.getCustomer().getID(), businessunit_id))
                return true;
            else
                return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Re-links a packing note to its route control on the delivery date and resolves the stop,
     * creating one if needed. Without a route control only stop and route control are cleared and
     * the stop number stays; without a route the stop number is also set to 0.
     */
    public void updateStopAndRouteControl(Transaction trans, PackingNote pn) throws Exception {

        if (pn.getRoute() != null) {
            RouteControl rc = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, pn.getRoute().getID(), pn.getDeliveryDate());
            if (rc != null)
                determineAndFillStop(trans, null, pn, rc, true);

            else {
                // No route control for this route and date
                pn.setStop(null);
                pn.setRouteControl(null);

            }
        } else {
            // No route or stop
            pn.setStop(null);
            pn.setStopNumber(0);
            pn.setRouteControl(null);
        }
    }

    /**
     * Returns -1 when SHOWDELVARBILLINGMETHOD cannot be read, which the caller treats like any
     * value other than 1.
     */
    private int getSS_ShowDelVarBillingMethod() {
        int showDelVarBillingMethod = -1;
        try {
            showDelVarBillingMethod = AppServer.getIntSettingValue("SHOWDELVARBILLINGMETHOD");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        }
        return showDelVarBillingMethod;
    }

    /**
     * Returns -1 unless SHOWDELVARBILLINGMETHOD is 1. Otherwise it uses the product-list entry's
     * billing method on deliveryDate, with size "*" passed as -1. When there is no entry, or its
     * method is 0, getPLPCBillingMethod is asked with the real size ID. Failures are logged and
     * leave -1.
     */
    public int calculateBillingMethodForDelVar(Transaction trans, long customerID,
                                               Product product,
                                               SizeDefinition size,
                                               FinishingMethod fm,
                                               long deliveryDate) {

        if (getSS_ShowDelVarBillingMethod() == 1) {
            int billingMethod = -1;

            ProductListPerCustomer plpc;
            try {
                plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, ABSUtil.fromLongToDate(deliveryDate), customerID, product.getID(), size.getCode().equals("*") ? -1 : size.getID(), fm.getID(), -1, false, true);
            } catch (Exception e) {
                plpc = null;
            }
            try {
                if (plpc == null || plpc.getBillingMethod() == 0) {
                    Date date = ABSUtil.fromLongToDate(deliveryDate);
                    billingMethod = pdProductListPerCustomer.getPLPCBillingMethod(trans, customerID, product.getID(), size.getID(), fm.getID(), date);
                } else {
                    billingMethod = plpc.getBillingMethod();
                }
            } catch (Exception e) {
                ExceptionHandler.handle(e, "");
            }

            return billingMethod;

        } else {
            return -1;
        }


    }

    /**
     * The plant comes from the business unit that processes the customer's PWB products, and is
     * then used for the route search.
     */
    public ArrayList getAllActiveRoutesForTSPWB(Transaction trans, long dayID, long customerID, long date) throws ServerArchipelException {
        Date activeDate = ABSUtil.fromLongToDate(date);
        long processingBU = pdCustomerActivities.getProcessBUForPWBProduct(trans, customerID);
        return pdRoute.getAllActiveRoutesForTS(trans, pdPlant.getPlantForBusinessUnit(trans, processingBU), dayID, customerID, activeDate);
    }

    /**
     * Same route search with the plant given directly and the date passed as a long.
     */
    public ArrayList getAllActiveRoutesForTS(Transaction trans, long plantID, long dayID, long customerID, long date) throws ServerArchipelException {
        Date activeDate = ABSUtil.fromLongToDate(date);
        return pdRoute.getAllActiveRoutesForTS(trans, plantID, dayID, customerID, activeDate);
    }


    /**
     * The earliest allowed start is today plus addNrDays, or DEFAULTREQUESTEDDELDAYS when
     * addNrDays is -1. With a future date (not -999) it steps back one day at a time from that
     * date. It stops at the first start whose next delivery date falls before the future date, or
     * at the earliest start. Without a result, the next delivery date from the earliest start is
     * returned.
     */
    public Date getNeededDateForWOrkOrderGeneration(Transaction trans, long lfutureDate, long customerID, long departmentID, int typeOfMerchandise, boolean checkNonBusinessDays,
                                                    long wearerID, long stockRoomID, int addNrDays) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
        Date today = ABSUtil.getTruncSysdate();
        int defaultDelDays = AppServer.getIntSettingValue("DEFAULTREQUESTEDDELDAYS");
        Date initialStartDate = ABSUtil.getDatePlusDays(today, addNrDays == -1 ? defaultDelDays : addNrDays);

        Date futureDate = null;
        Date neededDate = null;
        if (lfutureDate != -999) {
            // step back from the future date until the next delivery date falls before it
            futureDate = ABSUtil.fromLongToDate(lfutureDate);
            Date startDate = ABSUtil.fromLongToDate(lfutureDate);
            Date nextDeliveryDate = null;
            // When stepping back reaches the earliest start without a match, neededDate keeps the
            // last delivery date found, so the final fallback does not run.
            do {
                nextDeliveryDate = contractService.getNextDeliveryDate(trans, deliverySchemesProcedures, wearerID, startDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
                neededDate = nextDeliveryDate;
                if (ABSUtil.compareSQLDates(nextDeliveryDate, futureDate) < 0) {
                    break;
                }
                startDate = ABSUtil.getDatePlusDays(startDate, -1);
            } while (ABSUtil.compareSQLDates(startDate, initialStartDate) >= 0);
        }

        if (neededDate == null)
            neededDate = contractService.getNextDeliveryDate(trans, deliverySchemesProcedures, wearerID, initialStartDate, customerID, departmentID, typeOfMerchandise, checkNonBusinessDays);
        return neededDate;
    }


    /**
     * Processes the customer note's linked notes through deliveryService. Every linked note whose
     * status is not the PN/40 status first gets its delivered quantities updated and is then
     * processed. The customer note's status is updated before, and its delivered quantities after.
     */
    public void processCustomerDeliveryNote(Transaction trans, PackingNote pn, Plant plant, boolean correctionTicket, boolean onSiteInventory) throws Exception {

        pdPackingNote.updateStatusCustomerPackingNote(trans, pn.getID());

        ArrayList<PackingNote> allLinkedNotes = pdPackingNote.getAllLinkedNotes(trans, pn.getID());
        Status statusCancelled = deliveryService.getStatus(trans, "PN", "40");

        for (PackingNote linkedNote : allLinkedNotes) {
            if (linkedNote.getStatus().getID() != statusCancelled.getID()) {
                pdPackingNoteLine.updateDeliveredQtyOnLinkedPNline(trans, linkedNote.getID());
                deliveryService.processDeliveryNote(trans, null, linkedNote, plant, correctionTicket, onSiteInventory);
            }

        }

        pdPackingNote.updateDeliveredQtyCustomerPackingNote(trans, pn.getID());

    }

    /**
     * Creates a bulk packing note with status PN/10, origin 14 and today's dates, and links every
     * note to it. All their lines are copied onto the bulk note. The distribution point, delivery
     * point and transport article are taken from the first note, so the list must not be empty. An
     * SQLException is handled and the note is still returned.
     */
    public PackingNote createBulkPackingNoteForMultiReadOutscan(Transaction trans, List<PackingNote> packingNotes) throws ServerArchipelException {
        PackingNote pn = new PackingNote();
        try {
            Status status = new Status(AppServer.getInstance().getStatusID("PN", "10", getSession().getLocale()));
            pdStatus.loadInfo(trans, status);

            pn.setNoteNumber(pdPackingNote.getNoteNumber(trans, getSession().getCurrentBusinessUnit().getCode()));
            pn.setProductionDate(new Date(System.currentTimeMillis()));
            pn.setDeliveryDate(new Date(System.currentTimeMillis()));
            pn.setStatus(status);
            pn.setPlantDepartment(getSession().getDefaultPlantDepartmentForSession());
            pn.setProcessBU(getSession().getCurrentBusinessUnit());
            pn.setDistributionPoint(packingNotes.get(0).getDistributionPoint());
            pn.setDeliveryPoint(packingNotes.get(0).getDeliveryPoint());
            pn.setTransportArticle(packingNotes.get(0).getTransportArticle());
            pn.setInvoiceBU(getSession().getCurrentBusinessUnit());
            pn.setOriginalDate(new Date(System.currentTimeMillis()));
            pn.setOrigin(14);

            // The bulk ID is needed before linking and copying, because both refer to it.
            long bulkPackingNoteID = pdPackingNote.create(trans, pn);
            pn.setID(bulkPackingNoteID);

            for (PackingNote p : packingNotes) {
                pdPackingNote.updatePakingNoteWithBulkPackingNote(trans, p, bulkPackingNoteID);
                p.setAllPackingNoteLines(pdPackingNoteLine.loadAll(trans, p.getID()));

                for (int i = 0; i < p.getAllPackingNoteLines().size(); i++) {
                    PackingNoteLine pnl = p.getAllPackingNoteLines().get(i);

                    addLineOnBulkPackingNote(trans, pn, pnl);
                }
            }
        } catch (SQLException e) {
            ExceptionHandlerServer.handle(e);
        }
        return pn;
    }

    /**
     * Reuses the member line object as a new bulk line. The ID becomes -1, the note becomes the
     * bulk note, and the four quantities are kept while the other counters are reset. The caller's
     * line object is therefore changed.
     */
    private void addLineOnBulkPackingNote(Transaction trans, PackingNote bulkPackingNote, PackingNoteLine pnl) throws ServerArchipelException {

        int savToBeDelivered = pnl.getToBeDeliveredAmount();
        int savStandard = pnl.getStandardAmount();
        int savVarAmount = pnl.getVariationAmount();
        int savDeliveredAmount = pnl.getDeliveredAmount();

        pnl.setID(-1);
        pnl.setPackingNote(bulkPackingNote);
        pnl.setToBeDeliveredAmount(savToBeDelivered);
        pnl.setVariationAmount(savVarAmount);
        pnl.setStandardAmount(savStandard);

        pnl.setDeliveredAmount(savDeliveredAmount);
        pnl.setDeliveredCogQty(0);
        pnl.setLocation(null);
        pnl.setRemarkForPackingInstructions(null);
        pnl.setAutoReplacementQty(0);
        pnl.setReplacementQty(0);
        pnl.setReplacementLossQty(0);
        pnl.setUpdateRentQty(0);
        pnl.setOrigin(1);

        try {
            pdPackingNoteLine.create(trans, pnl, false);
        } catch (UniqueConstrainedException uce) {
            // A unique-constraint clash means the bulk note already has a line for this product,
            // size and finishing method. The saved quantities then go to that line through
            // updateBulkPackingNoteLineWithDelivered.
            pdPackingNoteLine.updateBulkPackingNoteLineWithDelivered(trans, bulkPackingNote.getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), savToBeDelivered, savVarAmount, savStandard, savDeliveredAmount);
        }
    }

    public void processPackingNotesLinkedToBulkDeliveryNote(Transaction trans, PackingNote bulkPackingNote) throws ServerArchipelException {
        // Default overload that also copies the bulk note's container to the member notes.
        processPackingNotesLinkedToBulkDeliveryNote(trans, bulkPackingNote, true);
    }

    /**
     * Processes every note linked to the bulk note, then sets the bulk note to PN/40 and stores
     * it. With copyContainer it gives each member the bulk note's container. When the company
     * short name matches CustomerCode.ELI, delivered quantities are first set from ordered ones.
     * Failures are handled here, not thrown.
     */
    public void processPackingNotesLinkedToBulkDeliveryNote(Transaction trans, PackingNote bulkPackingNote, boolean copyContainer) throws ServerArchipelException {
        try {
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("bulkpackingnote", 1, bulkPackingNote.getID(), 9);

            ArrayList<PackingNote> packingNotes = pdPackingNote.getCollection(trans, sc);

            if (packingNotes != null) {
                for (PackingNote pn : packingNotes) {
                    if (CustomerCode.ELI.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName()))
                        pdPackingNoteLine.updateDeliveredWithOrderedAllPackingNoteLines(trans, pn);

                    deliveryService.processDeliveryNote(trans, null, pn, getSession().getCurrentBusinessUnit().getPlant(), false, false);
                }
            }

            pdPackingNote.loadInfo(trans, bulkPackingNote);
            bulkPackingNote.setStatus(new Status(AppServer.getInstance().getStatusID("PN", "40", getSession().getLocale())));
            pdPackingNote.store(trans, bulkPackingNote);

            //The container is copied from the bulk packing note to the packing notes
            if (copyContainer)
                copyContainerFromBulkPackingNoteToCPNs(trans, bulkPackingNote.getID());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Rebuilds the bulk note from the given notes. Old members are unlinked and the bulk lines
     * deleted, then each given note is linked again and its lines re-added.
     */
    public void refreshLinesOnBulkPackingNote(Transaction trans, PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws SQLException, ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("bulkpackingnote", 1, bulkPackingNote.getID(), 9);

        ArrayList<PackingNote> oldPackingNotes = pdPackingNote.getCollection(trans, sc);

        updateAllPakingNotesWithBulkPackingNoteNull(trans, oldPackingNotes);
        pdPackingNoteLine.deleteLinesOnBulkPackingNote(trans, bulkPackingNote);

        for (PackingNote p : packingNotes) {
            pdPackingNote.updatePakingNoteWithBulkPackingNote(trans, p, bulkPackingNote.getID());
            p.setAllPackingNoteLines(pdPackingNoteLine.loadAll(trans, p.getID()));

            for (int i = 0; i < p.getAllPackingNoteLines().size(); i++) {
                PackingNoteLine pnl = p.getAllPackingNoteLines().get(i);

                addLineOnBulkPackingNote(trans, bulkPackingNote, pnl);
            }
        }
    }

    /**
     * Copies the bulk note's container link to every linked note. The same container object is
     * stored once per note with only the packing-note ID changed and the automatic container scan
     * switched off.
     */
    public void copyContainerFromBulkPackingNoteToCPNs(Transaction trans, long bulkPackingNote) throws SQLException, ServerArchipelException {

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("bulkpackingnote", 1, bulkPackingNote, 9);
        ArrayList<PackingNote> packingNotesLinkToBulk = pdPackingNote.getCollection(trans, sc);

        PackingNoteContainer pnc = pdPackingNoteContainer.getPackingNoteContainerFromPN(trans, bulkPackingNote);
        if (pnc != null) {
            pdPackingNoteContainer.loadInfo(trans, pnc);

            for (PackingNote pnb : packingNotesLinkToBulk) {
                pnc.setPackingNoteID(pnb.getID());
                pnc.setCreateContainerScanAfterStore(false);
                pdPackingNoteContainer.create(trans, pnc);
            }
        }
    }

    /**
     * A negative value from the delivery-variation lookup falls back to the product's own packing
     * sequence.
     */
    public int getPackingSequenceForDeliveryVariations(Transaction trans, long productID) throws ServerArchipelException {
        int packingSequence = pdProduct.getPackingSequenceForDeliveryVariations(trans, productID);
        if (packingSequence < 0) {
            Product product = new Product(productID);
            pdProduct.loadInfo(trans, product);

            packingSequence = product.getPackingSequence();
        }
        return packingSequence;
    }

    /**
     * Loads every line of each note, sets the parent note and loads line details before merging
     * all of them into one list.
     */
    public List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(Transaction trans, List<PackingNote> packingNotes) throws ServerArchipelException {
        ArrayList<PackingNoteLine> packingNoteLines = new ArrayList<PackingNoteLine>();

        for (PackingNote pn : packingNotes) {
            ArrayList<PackingNoteLine> packingNoteLinesCurrentPN = pdPackingNoteLine.loadAll(trans, pn.getID());

            for (PackingNoteLine pnl : packingNoteLinesCurrentPN) {
                pnl.setPackingNote(pn);
                pdPackingNoteLine.loadDetails(trans, pnl);
            }

            packingNoteLines.addAll(packingNoteLinesCurrentPN);
        }

        return packingNoteLines;
    }

    /**
     * Links a container to the bulk note and then to each note, walking the notes from last to
     * first. Only links that do not yet exist are created. Each new link moves the container to
     * the lookups' stay and adds one shipment. One container scan with transaction type 540 is
     * written at the end. Failed lookups of the type or stay are logged and leave 0.
     */
    public void updateContainersForMultiReadPackingNotes(Transaction trans, long containerID, PackingNote bulkPackingNote, List<PackingNote> packingNotes) throws ServerArchipelException {

        long transactionTypeID = 0;
        try {
            transactionTypeID = AppServer.getInstance().getTransactionTypeID("540", getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        long stayID = 0;
        try {
            stayID = AppServer.getInstance().getStayID(2, 20, getSession().getLocale());
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        Container container = new Container(containerID);
        pdContainer.loadInfo(trans, container);

        if (bulkPackingNote != null)
            createPackingNoteContainerIfNotExists(trans, transactionTypeID, stayID, container, bulkPackingNote);

        if (packingNotes != null) {
            // Because of the reverse order, the container ends with the distribution point of the
            // earliest note in the list that needed a new link.
            for (int i = packingNotes.size() - 1; i >= 0; i--) {
                PackingNote pn = packingNotes.get(i);
                createPackingNoteContainerIfNotExists(trans, transactionTypeID, stayID, container, pn);
            }
        }
        ContainerScan cs = container.makeScan(getSession().toUserSession(), transactionTypeID);
        cs.setDistributionPoint(container.getDistributionPoint());
        pdContainerScan.create(trans, cs);
    }

    private void createPackingNoteContainerIfNotExists(Transaction trans, long transactionTypeID, long stayID, Container container, PackingNote pn) throws ServerArchipelException {
        if (!pdPackingNoteContainer.existsPackingNoteContainerForPN(trans, pn.getID(), container.getID())) {
            PackingNoteContainer packingNoteContainer = createPackingNoteContainer(trans, pn, container);
            pdPackingNoteContainer.create(trans, packingNoteContainer);

            updateContainerForPackingNoteMultiRead(trans, container, pn, packingNoteContainer, transactionTypeID, stayID);
        }
    }

    /**
     * The sequence number is the next free one for that note, and all weights start at 0.
     */
    private PackingNoteContainer createPackingNoteContainer(Transaction trans, PackingNote bulkPackingNote, Container container) throws ServerArchipelException {
        PackingNoteContainer packingNoteContainer = new PackingNoteContainer();
        packingNoteContainer.setContainer(container);
        packingNoteContainer.setPackingNoteID(bulkPackingNote.getID());
        packingNoteContainer.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(trans, bulkPackingNote.getID()));
        packingNoteContainer.setTareWeight(0);
        packingNoteContainer.setGrossWeight(0);
        packingNoteContainer.setSoilPortion(0);
        packingNoteContainer.setWeightDecimals(0);
        packingNoteContainer.setCreateContainerScanAfterStore(false); // container stay and number of shipments gets updated manually in updateContainerForPackingNoteMultiRead

        return packingNoteContainer;
    }

    /**
     * Reloads the container and records previous stay, last business unit and last distribution
     * point before overwriting them. The shipment count is raised by one, and the note's number
     * and distribution point are stored.
     */
    private void updateContainerForPackingNoteMultiRead(Transaction trans, Container container, PackingNote packingNote, PackingNoteContainer packingNoteContainer, long transactionTypeID, long stayID) throws ServerArchipelException {
        pdContainer.loadInfo(trans, container);

        container.setPrevStay(container.getStay());
        container.setStay(new Stay(stayID));
        container.setStayChangeDate(new Timestamp(System.currentTimeMillis()));
        container.setLastOutScanDate(new Timestamp(System.currentTimeMillis()));
        container.setLastBusinessUnit(container.getBusinessUnit());
        container.setBusinessUnit(getSession().getCurrentBusinessUnit());

        if (container.getDistributionPoint() != null)
            container.setLastDistributionPoint(new DistributionPointLink(container.getDistributionPoint().getID()));
        else
            container.setLastDistributionPoint(null);

        container.setNumberOfShipments(container.getNumberOfShipments() + 1);
        container.setLastNoteNumber(packingNote.getNoteNumber());
        container.setDistributionPoint(packingNote.getDistributionPoint());

        pdContainer.store(trans, container);
    }

    /**
     * True at the first line whose product-list entry, as of today, is coded uniquely; no lines,
     * or no such entry, gives false.
     */
    public boolean hasScanProductsOnPackingNoteLines(Transaction trans, PackingNote packingNote) throws ServerArchipelException {
        ArrayList<PackingNoteLine> packingNoteLines = pdPackingNoteLine.loadAll(trans, packingNote.getID());

        if (packingNoteLines != null) {
            for (PackingNoteLine pnl : packingNoteLines) {
                ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, new Date(System.currentTimeMillis()),
                        packingNote.getCustomer().getID(), pnl.getProduct().getID(), pnl.getSizeDefinition().getID(), pnl.getFinishingMethod().getID(), -1, false, true);

                if (plpc != null && plpc.isCodeUniquely()) {
                    return true;
                }
            }
        }

        return false;
    }

    public void updateAllPakingNotesWithBulkPackingNoteNull(Transaction trans, List<PackingNote> packingNotes) throws SQLException {
        // Removes the bulk link from each given note in turn.
        for (PackingNote pn : packingNotes)
            pdPackingNote.updatePakingNoteWithBulkPackingNoteNull(trans, pn);
    }

    /**
     * Throws IllegalArgumentException for a null route control. Each customer found for the route
     * control's stops is loaded before the list is returned.
     */
    public List<Customer> findAllCustomersForRouteControl(Transaction trans, RouteControl routeControl) throws ServerArchipelException {
        if (routeControl == null)
            throw new IllegalArgumentException();

        List<Customer> customers = pdRouteControl.getAllCustomerForNonMovedOutOrCancelledStopsForRouteControl(trans, routeControl);
        for (Customer c : customers)
            pdCustomer.loadInfo(trans, c);

        return customers;
    }

    public List<PickedUpContainers> findPickedUpContainersForCustomer(Transaction trans, RouteControl routeControl, Customer customer) throws ServerArchipelException {
        List<PickedUpContainers> pickedUpContainers = pdPickedUpContainers.findContainersForCustomer(trans, routeControl, customer);
        return loadDetailsOnPickedUpContainers(trans, pickedUpContainers);
    }

    public List<PickedUpContainers> findPickedUpContainersForRouteControl(Transaction trans, RouteControl routeControl) throws ServerArchipelException {
        List<PickedUpContainers> pickedUpContainers = pdPickedUpContainers.findContainersForRouteControl(trans, routeControl);
        return loadDetailsOnPickedUpContainers(trans, pickedUpContainers);
    }

    /**
     * Loads, in place, each entry's stop, container type, distribution point and that point's
     * department, and returns the same list.
     */
    public List<PickedUpContainers> loadDetailsOnPickedUpContainers(Transaction trans, List<PickedUpContainers> pickedUpContainers) throws ServerArchipelException {
        for (PickedUpContainers c : pickedUpContainers) {
            pdStop.load(trans, c.getStop());
            pdContainerType.loadInfo(trans, c.getContainerType());
            pdDistributionPoint.loadInfo(trans, c.getDistributionPoint());
            pdDepartment.loadInfo(trans, c.getDistributionPoint().getDepartment());
        }

        return pickedUpContainers;
    }

    /**
     * Only a route control with no picked-up containers yet gets the candidate rows from
     * findContainerPickupToAddToRouteControl, each created in turn.
     */
    public void addContainerPickedUpsIfNeededAtInitialization(Transaction trans, RouteControl routeControl) throws ServerArchipelException {
        List<PickedUpContainers> pickedUpContainers = findPickedUpContainersForRouteControl(trans, routeControl);

        if (pickedUpContainers == null || pickedUpContainers.isEmpty()) {
            pickedUpContainers = pdPickedUpContainers.findContainerPickupToAddToRouteControl(trans, routeControl);
            for (PickedUpContainers p : pickedUpContainers)
                pdPickedUpContainers.create(trans, p);
        }
    }

    /**
     * undoMode 1 cancels the OR pack with the reason code for cancelling packs and the session's
     * employee. Any other mode lowers the line's delivered quantity by one and disconnects the
     * pack item and every item of its content.
     */
    public void disconnectORPack(Transaction trans, PackingNoteLine pnl, Long uniqueItemID, int undoMode, String chargeNumber) throws ServerArchipelException {
        UniqueItem uniqueItem = scanService.getUniqueItemOnTrans(trans, uniqueItemID);

        if (undoMode != 1) {
            // add -1 since we disconnect only one OR-pack
            pdPackingNoteLine.updateDeliveredQy(trans, true, -1, pnl.getID(), true);
            disconnectORItem(trans, pnl, uniqueItem);

            List<UniqueItem> uiListPackContent = pdUniqueItem.getAllUniqueItemForORPackContent(trans, uniqueItem.getID());

            for (UniqueItem uiPackContent : uiListPackContent) {
                pdUniqueItem.load(trans, uiPackContent); // load all info
                disconnectORItem(trans, pnl, uiPackContent);
            }
        } else {
            long employeeID = getSession().getSysUserProfile().getEmployee().getID();
            long reasonCodeID = pdReasonCode.getReasonCodeForCancelORPacksForDN(trans, false).getID();
            pdUniqueORPack.cancelPack(trans, uniqueItem.getID(), reasonCodeID, employeeID, chargeNumber, 0);
        }
    }

    /**
     * Restores previous status and stay, updates the OR-pack link, records a cancelled
     * transaction, then deletes the item's delivery scans for this packing note.
     */
    public void disconnectORItem(Transaction trans, PackingNoteLine pnl, UniqueItem uniqueItem) throws ServerArchipelException {
        pdUniqueItem.updateUniqueItemPreviousStatusAndStay(trans, uniqueItem);
        pdUniqueItem.updateUniqueItemORPack(trans, uniqueItem.getID());
        scanService.createNewTransactionWithStatusCancelled(trans, uniqueItem);

        pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(trans, uniqueItem.getID(), pnl.getPackingNote().getID());
    }

    /**
     * True only when every ID is a pre-packing note; an empty list gives true.
     */
    public boolean arePrePackingNotes(Transaction trans, List<Long> packingNoteIDs) throws ServerArchipelException {
        for (long pn : packingNoteIDs) {
            boolean isPrePacking = pdPackingNote.isPrePackingNote(trans, pn);
            if (!isPrePacking)
                return false;
        }

        return true;
    }

    /**
     * Undoes one outscan. The line's delivered quantity drops by one, passing whether the item is
     * not customer owned. Items with pool item 1 get their last distribution point updated. A
     * cancelled transaction is recorded and the scans are restored.
     */
    public void undoOutscan(Transaction trans, PackingNoteLine pnl, Long uniqueItemID) throws ServerArchipelException {
        UniqueItem uniqueItem = scanService.getUniqueItemOnTrans(trans, uniqueItemID);

        pdPackingNoteLine.updateDeliveredQy(trans, !uniqueItem.isCustomerOwned(), -1, pnl.getID(), true);

        if (uniqueItem.getPoolItem() == 1) {
            pdUniqueItem.updateUniqueItemLastDistributionPoint(trans, uniqueItem);
        }

        scanService.createNewTransactionWithStatusCancelled(trans, uniqueItem);

        restoreDeliveryScans(trans, pnl.getPackingNote().getID(), uniqueItem);
    }

    /**
     * When a wearer employment exists for the item's scans on this note, duplicates are deleted
     * and the counted scans restored. Otherwise all scans of the item on this note are deleted.
     */
    public void restoreDeliveryScans(Transaction trans, long packingNoteID, UniqueItem uniqueItem) throws ServerArchipelException {
        boolean existsWearerEmploymentForDeliveryScan = pdDeliveryScan.existsWearerEmploymentForDeliveryScan(trans, uniqueItem.getID(), packingNoteID);

        if (existsWearerEmploymentForDeliveryScan) {
            // delete duplicates of wearer scans
            pdDeliveryScan.deleteDeliveryscanDuplicates(trans, packingNoteID, uniqueItem.getID());

            // restore all counted scans
            pdDeliveryScan.restoreAllForCancelPackingNote(trans, packingNoteID, uniqueItem.getID());
        } else {
            pdDeliveryScan.deleteAllDeliveryScansConectedToUniqueItem(trans, uniqueItem.getID(), packingNoteID);
        }
    }

    /**
     * Creates packing notes for a cleanroom batch, one call per delivery date and route found for
     * it. Status PN/20, the default transport article and the employee (-1 when the user has none)
     * are shared by all calls. CRBDELIVERYNOTEPERBATCH falls back to 0 when unreadable.
     */
    public List<PackingNote> generateDeliveryNoteForCleanroomBatch(Transaction trans, ProxyCallbackProgressListener proxyPL, long cleanroomBatchID, long cleanroomBatchNumber) throws Exception {
        DeliveryNoteProcessing dnp = new DeliveryNoteProcessing(getSession(), trans);
        Status status = new Status(AppServer.getInstance().getStatusID("PN", "20", getSession().getLocale()));
        TransportArticle ta = pdTransportArticle.getDefaultTransportArticle(trans);
        long employeeID = getSession().getSysUserProfile().getEmployee() != null ? getSession().getSysUserProfile().getEmployee().getID() : -1;
        BatchJobContent dummyBatchJobContent = new BatchJobContent(-1);
        ArrayList<PackingNote> deliveryNotes = new ArrayList<PackingNote>();
        int crbDeliveryNotePerBatchSS = 0;
        try {
            crbDeliveryNotePerBatchSS = AppServer.getIntSettingValue("CRBDELIVERYNOTEPERBATCH");
        } catch(Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e,"");
            crbDeliveryNotePerBatchSS = 0;
        }

        List<DTOPackingNoteForCleanroomBatch> deliveryAndRoutesforCleanroomBatchList = pdCleanroomBatchCustomer.getDeliveryDateAndRouteForCleanroomBatch(trans, cleanroomBatchID);

        for (DTOPackingNoteForCleanroomBatch deliveryAndRouteForCleanroomBatch : deliveryAndRoutesforCleanroomBatchList) {
            createPackingNoteForDeliveryDateAndRouteControl(trans, proxyPL, cleanroomBatchID, cleanroomBatchNumber, dnp, status, ta, employeeID, dummyBatchJobContent, deliveryNotes, deliveryAndRouteForCleanroomBatch, crbDeliveryNotePerBatchSS);
        }

        return deliveryNotes;
    }

    /**
     * Handles one delivery date and route of a cleanroom batch. Unassigned delivery scans are
     * first turned into packing notes by DeliveryNoteProcessing, and clean-count lines are added
     * to each. Clean counts then go to a packing note per distribution point. With the setting at
     * 0 an existing note for the distribution point, delivery point and date is reused; otherwise
     * a new note is created each time.
     */
    private void createPackingNoteForDeliveryDateAndRouteControl(Transaction trans, ProxyCallbackProgressListener proxyPL, long cleanroomBatchID, long cleanroomBatchNumber, DeliveryNoteProcessing dnp, Status status, TransportArticle ta, long employeeID, BatchJobContent dummyBatchJobContent, ArrayList<PackingNote> deliveryNotes, DTOPackingNoteForCleanroomBatch deliveryAndRouteForCleanroomBatch, int crbDeliveryNotePerBatchSS)
            throws Exception {
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res", ABSUtil.getLocale(getSession().getCurrentLanguage().getCode()));
        long routeID = -1;

        if (deliveryAndRouteForCleanroomBatch.getRouteForDeliveryDate() != null)
            routeID = deliveryAndRouteForCleanroomBatch.getRouteForDeliveryDate().getID();

        Date deliveryDate = deliveryAndRouteForCleanroomBatch.getDeliveryDate();
        ArrayList<DeliveryScan> deliveryScans = pdDeliveryScan.getAllDeliveryScansForBatchAndDistributionPoint(trans, cleanroomBatchNumber, deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID());
        if (deliveryScans != null) {
            for (Iterator it = deliveryScans.iterator(); it.hasNext(); ) {
                DeliveryScan ds = (DeliveryScan) it.next();
                // Scans already on a packing note are dropped. The others get their distribution
                // point, department and customer links filled with numbers, which the note
                // generation uses.
                if (ds.getPackingNote() != null) {
                    it.remove();
                } else {
                    DistributionPoint dp = new DistributionPoint(ds.getDistributionPointLink().getID());
                    pdDistributionPoint.load(trans, dp);
                    DistributionPointLink dpl = new DistributionPointLink(ds.getDistributionPointLink().getID());
                    dpl.setDistributionPointNumber(dp.getDistributionPointNumber());

                    DepartmentLink depLink = new DepartmentLink(dp.getDepartment().getID());
                    Department dept = new Department(depLink.getID());
                    pdDepartment.loadInfo(trans, dept);
                    depLink.setDepartmentNumber(dept.getNumber());

                    CustomerLink custLink = ds.getCustomerLink();
                    Customer cust = new Customer(custLink.getID());
                    pdCustomer.loadInfo(trans, cust);
                    custLink.setCustomerNumber(cust.getNumber());
                    depLink.setCustomerLink(custLink);

                    dpl.setDepartmentLink(depLink);
                    ds.setDistributionPointLink(dpl);
                }
            }
        }

        // routeID stays -1 when the batch has no route for the date, and that is what the lookup
        // receives.
        RouteControl rc = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, routeID, deliveryDate);
        PlantDepartment plantDepartment = getSession().getWorkstation().getPlantDepartment();
        long plantDepartmentID = plantDepartment.getID();
        long processBU = getSession().getCurrentBusinessUnit().getID();

        ArrayList<PackingNote> notes = dnp.processDeliveryScansToPN(trans, deliveryScans, proxyPL, employeeID, deliveryDate, plantDepartment, rc, plantDepartmentID,
                dummyBatchJobContent, new ArrayList<>(), false, false,
                processBU, -1, false, -1, false, 1, cleanroomBatchID);

        if (notes != null) {
            // notes are the packing notes with only the delivery scans
            for (PackingNote pn : notes) {
                ArrayList<PackingNoteLine> packingNoteLines = pn.getAllPackingNoteLines();
                if (packingNoteLines == null) {
                    packingNoteLines = new ArrayList<PackingNoteLine>();
                }

                // Flag 'X' keeps these scan-built lines from being created at this point.
                packingNoteLines.forEach(pnl -> pnl.setDbFlag('X')); // so we do not create the packinglines yet
                deliveryNotes.add(pn);
                createPackingNoteForLinesForCleanCounts(trans, proxyPL, res, cleanroomBatchID, dnp, deliveryDate, pn, dummyBatchJobContent, deliveryAndRouteForCleanroomBatch.getCleanroomBatchCustomer().getID());
            }
        }

        List<DTOCleanCountsForPackingNote> cleanCountsForPackingNote = pdCleanCountDelivery.getCleanCountsForPackingNotes(trans, deliveryAndRouteForCleanroomBatch.getDistributionPointLink().getID(), cleanroomBatchID, deliveryDate);

        for (DTOCleanCountsForPackingNote cleanCountToPack : cleanCountsForPackingNote) {
            PackingNote pn = null;

            PackingNote existingPN = null;
            if(crbDeliveryNotePerBatchSS==0) {
                existingPN = pdPackingNote.existsPackingNoteForDistributionPoint(trans, cleanCountToPack.getDistributionPoint().getID(),
                        cleanCountToPack.getDeliveryPoint().getID(), deliveryDate);
            }
            if (crbDeliveryNotePerBatchSS==0 && existingPN != null) {
                pn = existingPN;
            } else {
                pn = dnp.createPackingNote(proxyPL, trans, employeeID, deliveryDate, cleanCountToPack.getDistributionPoint().getRemarkOnDeliveryNote(),
                        cleanCountToPack.getDistributionPoint().getRemarkOnPackingNote(), cleanCountToPack.getDistributionPoint().getID(),
                        cleanCountToPack.getDistributionPoint().getDistributionPointNumber(), cleanCountToPack.getDepartment().getNumber(),
                        cleanCountToPack.getCustomer().getNumber(), cleanCountToPack.getDeliveryPoint().getID(), plantDepartment, ta, cleanCountToPack.getCustomer().getID(),
                        status, new Date(System.currentTimeMillis()), -1, false, -1);
            }
            proxyPL.setMessage(res.getString("msgCreate_delivery_notes"));
            String createUpdatePN = "";
            // Reused notes already have an ID and only get the update message; new notes are
            // stored first to obtain one.
            if (pn.getID() > 0) {
                createUpdatePN = res.getString("msgUpdated_delivery_note");
            } else {
                pn.setID(pdPackingNote.create(trans, pn));
                createUpdatePN = res.getString("msgCreated_delivery_note");
            }
            proxyPL.setMessage(createUpdatePN + " " + pn.getNoteNumber() + " " + res.getString("Customer") + " " + pn.getDistributionPoint().getDepartment().getCustomer().getNumber() + " " + res.getString("department") + " " + pn.getDistributionPoint().getDepartment().getNumber() + " " + res.getString("distribution_point") + " " + pn.getDistributionPoint().getDistributionPointNumber() + " " + res.getString("Delivery_date") + " " + new SimpleDateFormat("dd-MM-yyyy").format(pn.getDeliveryDate()) + ".");
            deliveryNotes.add(pn);
            createPackingNoteForLinesForCleanCounts(trans, proxyPL, res, cleanroomBatchID, dnp, deliveryDate, pn, dummyBatchJobContent, deliveryAndRouteForCleanroomBatch.getCleanroomBatchCustomer().getID());
        }
    }

    /**
     * Adds clean-count lines to a note, inserting lines flagged 'I' and updating those flagged
     * 'U'. It marks the note as a cleanroom batch with origin 0 and stores it. The cleanroom batch
     * customer row is then linked to the note and its route control set to packing status 3. Lines
     * are printed at debug level 6.
     */
    private void createPackingNoteForLinesForCleanCounts(Transaction trans, ProxyCallbackProgressListener proxyPL, ABSResourceBundle res, long cleanroomBatchID, DeliveryNoteProcessing dnp, Date deliveryDate, PackingNote pn, BatchJobContent bjc, long cleanroomBatchCustomerID) throws ServerArchipelException, Exception {
        List<CleanCountDelivery> cleanCountDeliveryList = pdCleanCountDelivery.getCleanCountDeliveriesForCleanroomBatch(trans, (pn.getDistributionPoint() != null ? pn.getDistributionPoint().getID() : -1), cleanroomBatchID, deliveryDate);
        ArrayList<PackingNoteLine> newPackingNoteLines = dnp.createOrUpdatePackingNoteLinesForCCD(trans, pn, cleanCountDeliveryList, bjc);
        if (newPackingNoteLines != null) {
            for (PackingNoteLine pnl : newPackingNoteLines) {
                if (pnl.getDbFlag() == 'I') {
                    pn.addPackingNoteLine(pnl);
                } else if (pnl.getDbFlag() == 'U') {
                    dnp.updatePNL(pn, pnl);
                }
            }
        }

        pn.setCleanroomBatch(true);
        pn.setOrigin(0);
        pdPackingNote.store(trans, pn);

        pdCleanroomBatchCustomer.updateColumn(trans, "CLEANROOMBATCHCUSTOMER", "CLEANROOMBATCHCUSTOMER_ID", cleanroomBatchCustomerID, "PACKINGNOTE_ID", pn.getID(), 1);
        updatePackingNoteStatusForRouteControl(trans, pn);

        if (dnp.debugLevel == 6) {
            printPackingNoteLines(proxyPL, res, pn);
        }
    }

    /**
     * Writes packing status 3 only when the note has a route control not already at 3.
     */
    private void updatePackingNoteStatusForRouteControl(Transaction trans, PackingNote pn) throws ServerArchipelException {
        RouteControl rc = pn.getRouteControl();

        if (rc != null && rc.getPackingstatus() != 3) {
            rc.setPackingstatus(3);
            pdRouteControl.updateColumn(trans, "ROUTECONTROL", "ROUTECONTROL_ID", rc.getID(), "PACKINGSTATUS", rc.getPackingstatus(), 1);
        }
    }

    /**
     * Lines flagged 'X' are left out of the printout.
     */
    private void printPackingNoteLines(ProxyCallbackProgressListener proxyPL, ABSResourceBundle res, PackingNote pn) {
        for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
            if (pnl.getDbFlag() != 'X') {
                proxyPL.setMessage(res.getString("PackingNoteLineID") + pnl.getID() + " " + res.getString("Product") + " " + pnl.getProduct().getCode() + " " + res.getString("Size1") + " " + pnl.getSizeDefinition().getCode() + " " + res.getString("Finishing_Method") + " " + pnl.getFinishingMethod().getCode() + " " + res.getString("msgQuantity") + " " + pnl.getDeliveredAmount());
            }
        }
    }

    public ArrayList<PackingNoteBoxQuantity> loadAllDeliveryBoxesForDeliveryNote(Transaction trans, long packingNoteID, int boxNumber, SelectionCriteria conditions) throws ServerArchipelException {
        // The BOXLABELSUSAGE setting is passed through so the box query can depend on it.
        return pdPackingNoteBoxQuantity.loadAllDeliveryBoxesForDeliveryNote(trans, packingNoteID, boxNumber, conditions, getSSBoxlabelsUsage());
    }

    private int getSSBoxlabelsUsage() throws ServerArchipelException {
        return AppServer.getIntSettingValue("BOXLABELSUSAGE");
    }

    /**
     * With BOXLABELSUSAGE 1, completed is set when delivered minus boxed quantity, summed over all
     * lines, is exactly 0. Example: delivered 10 and 5 with 10 and 5 boxed gives 0. The flag is
     * passed to the next-label lookup.
     */
    public int getNextBoxLabelNumber(Transaction trans, long packingNoteID) throws ServerArchipelException {
    	boolean completed=false;
    	if(getSSBoxlabelsUsage()==1) {
    		double totalBalance = 0;
    		List<PackingNoteLine> pnlList = pdPackingNoteLine.loadAll(trans, packingNoteID);
    		for(PackingNoteLine pnl: pnlList) {
    			double sum = pdPackingNoteBoxQuantity.getPackingNoteBoxQuantitySum(trans, pnl.getID());
    			double balance = pnl.getDeliveredAmount()-sum;
    			totalBalance += balance;
    		}
    		if(totalBalance == 0) completed=true;
    	}
    	
        return pdPackingNoteBox.getNextBoxLabelNumber(trans, packingNoteID, completed);
    }

    /**
     * Without a stop for the customer on the date, it returns null. Status 0 returns deliveryDate
     * itself; any other status returns the route-control date found for the stop through
     * getRouteControlDateFromMovedStop.
     */
    public Date getDateToCheckDepartmentsFor(Transaction trans, long customerID, Date deliveryDate) throws ServerArchipelException {

        Stop st = pdRouteControl.getStopForCustomerAndDate(trans, customerID, deliveryDate);
        if (st == null)
            return null;

        if (st.getStatus() == 0)
            return deliveryDate;
        else
            return pdRouteControl.getRouteControlDateFromMovedStop(trans, st.getID());
    }
}
