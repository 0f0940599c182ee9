package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.BatchJobContent;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDCommunicationMethod;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Date;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * This class is the processing class so all delivery related functionalities
 * are placed here
 */
@Service()
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {


    ///////////////////////////////////////////////////////////////
    // attributes
    ///////////////////////////////////////////////////////////////
    transient private IPDPackingNote pdPackingNote;
    transient private IPDBusinessUnit pdBusinessUnit;
    transient private IPDCustomer pdCustomer;
    transient private IPDStop pdStop;
    transient private IPDCommunicationMethod pdCommunicationMethod;


    ///////////////////////////////////////////////////////////////
    // business methods
    ///////////////////////////////////////////////////////////////


    //////////////////////////////////////////////////////////////////////////////////////
    // DELIVERY NOTE GENERATION
    //////////////////////////////////////////////////////////////////////////////////////
    public ArrayList generateDeliveryNotesFromDeliveryScansForGarmentBatch(CallbackObject progress, long employeeID,
            ArrayList vectorRouteControls, ArrayList<GarmentBatchCustDep> customerDepartments,
            long plantDepartmentID, BatchJobContent bjc, boolean showAllInOutscanSort, 
            long processBU) throws ServerArchipelException {
        ProxyCallbackProgressListenerWithLogger proxyPL = null;
        Transaction trans = null;
        ArrayList errors = null;

        ArrayList customers = null;
        ArrayList departments = null;
        ArrayList distributionPoints = null;

        distributionPoints = new ArrayList();
        distributionPoints.add(new DistributionPointLink(-1));
        customers = new ArrayList();
        departments = new ArrayList();

        if (progress != null) {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(
                    progress, "GarmentBatch", "DeliveryNotesFromDeliveryScansForGarmentBatch", getSession());
        }

        try {
            if (progress != null) {
                proxyPL.startProcess();
            }
            trans = TransactionManager.getInstance().getTransaction(getSession());
            DeliveryNoteProcessing dnp = new DeliveryNoteProcessing(getSession(), false, trans, null);

            GarmentBatchCustDep batch = null;
            for (int i = 0; i < customerDepartments.size(); i++) {
                batch = (GarmentBatchCustDep) customerDepartments.get(i);
                customers.clear();
                departments.clear();
                customers.add(new CustomerLink(batch.getCustomerID()));
                departments.add(new DepartmentLink(batch.getDepartmentID()));

                //create deliverynotes for this batch
                if (errors == null) {
                    errors = new ArrayList();
                }

                // Every batch reuses the same customer, department and distribution point lists,
                // so they are cleared before the next batch fills them. The single
                // DistributionPointLink(-1) is never cleared and goes into every call for every
                // batch. The results of every batch accumulate into one list, which holds
                // generated packing notes as well as error entries.
                errors.addAll(dnp.generateDeliveryNotesFromDeliveryScans(proxyPL, trans, employeeID, vectorRouteControls,
                        customers, departments, distributionPoints,batch.getDeliveryDate(), plantDepartmentID,
                        bjc, showAllInOutscanSort, processBU,-1,-1,null,
                        1,true, 0, null, null,
                        batch.getID(), null,1));
                // The commit happens once per batch, inside the loop. If a later batch throws, the
                // batches before it stay committed. Only the error message is added, and no
                // rollback is issued here.
                trans.commit();
            }

            // If customerDepartments is empty, the loop never runs and errors stays null. In that
            // case this line throws a NullPointerException, which the catch block below turns into
            // an error entry in the returned list.
            Iterator it = errors.iterator();
            Object obj = null;
            int nrDN=0;
            // Only PackingNote entries are counted as created delivery notes. Any other object in
            // the list, such as an error string, is left out of the total reported to the progress
            // listener.
            while (it.hasNext()){
                obj = it.next();
                if (obj instanceof PackingNote) {
                    nrDN++;
                }
            }
            if (proxyPL != null) {
                // This sends a blank spacer message before the summary line, so the total stands
                // apart from the per-batch messages in the progress log.
                proxyPL.setMessage("   ");
                proxyPL.setMessage(getResourceBundle().getString("msgTotalOf") +" "+nrDN+" "+
                        getResourceBundle().getString("msgDeliverynotesCreated"));
            }

        } catch (Exception e) {
            if (proxyPL != null) {
                proxyPL.setMessage("Error: " + e.getMessage());
            }
            // This catch block can be reached before the first batch creates the list, so it
            // creates the list if needed. The caller therefore always gets a non-null list that
            // carries the error text.
            if (errors == null) {
                errors = new ArrayList();
            }
            errors.add("Error: " + e.getMessage());
            ExceptionHandlerServer.handle(e);
            return errors;
        } finally {
            // proxyPL is only built when progress is non-null, and this same check guards
            // endProcess. The transaction is released whether the work succeeded or failed.
            if (progress != null) {
                proxyPL.endProcess(getSession());
            }
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return errors;
    }

   

    /**
     * The caller passes a business unit, but stops are looked up by plant, so the business unit is
     * first resolved to its plant. If anything fails, the exception is handled here and the method
     * returns null instead of throwing.
     */
    public ArrayList<RouteStop> getStopListOfCustomerAndDeliveryPoint(long processingBusinessUnitId, long routeId, long customerId, 
            long dateL, long deliverypointId) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList<RouteStop> data = null;
        Date date = ABSUtil.fromLongToDate(dateL);

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            long processingPlantID = pdBusinessUnit.getPlantIdForBusinessUnitId(trans, processingBusinessUnitId);

            data = pdStop.getStopListOfCustomerAndDeliveryPoint(trans, processingPlantID,
                    routeId, customerId, date, deliverypointId);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return data;
    }



    //--------------------------------------------------------------------------
    // Completeness checkscans
    //--------------------------------------------------------------------------
    public ArrayList<PackingNote> getDeliveryNotesInProgressForCompletenessCheckScans(long deliveryDateL, ArrayList routeControls,
            ArrayList customers, ArrayList departments, ArrayList distributionPoints,long processingBusinessUnitId,
            long internalBusinessUnitId, PlantDepartment processingPlantDepartment,
            HashMap<Long, ArrayList<DeliveryPoint>> customerDeliverypointsToBeProcessed) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList<PackingNote> data = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            Session dummySession =getSession();
            // A positive processing business unit means the work is done under a session built for
            // that unit. Otherwise the caller's own session is used.
            if (processingBusinessUnitId > 0){
                dummySession = deliveryService.createDummySessionForDeliveryNoteProcessing(processingBusinessUnitId);
            }

            DeliveryNoteProcessing dnp = new DeliveryNoteProcessing(dummySession, false, trans, "ComplenenessCheckScansAndCounts");
            Date deliveryDate = ABSUtil.fromLongToDate(deliveryDateL);
            CustomerLink cust = null;
            RouteControl rcOrig = null;
            ArrayList<DistributionPoint> distributionPointsList = null;
            PackingNote pn = null;
            long distributionPointID = -1;
            long delPointID = -1;
            DistributionPoint distribPoint = null;
            
            long packingNoteId = -1;

            Iterator itCust = null;
            Iterator<DistributionPoint> itDip2 = null;
            Customer customer = null;
            Iterator itRC = routeControls.iterator();
            while (itRC.hasNext()) {
                rcOrig = (RouteControl) itRC.next();
                long routeControlID = rcOrig.getID();

                itCust = customers.iterator();
                while (itCust.hasNext()) {
                    cust = (CustomerLink) itCust.next();
                    
                    //get the distinct distributionPoints of this customer for the route control
                    distributionPointsList = dnp.getDistinctDistributionPoints(trans, cust.getID(), deliveryDate, routeControlID,
                            customerDeliverypointsToBeProcessed, departments, distributionPoints,processingBusinessUnitId);

                    // A customer with no distribution points for this route control contributes
                    // nothing to the result.
                    if ((distributionPointsList != null) && (distributionPointsList.size() > 0)) {
                        // The Customer object is created once per customer and shared by every
                        // placeholder note built from that customer's distribution points.
                        customer = new Customer(cust.getID());
                        customer.setNumber(cust.getCustomerNumber());
                        customer.setName(cust.getName());
                        itDip2 = distributionPointsList.iterator();
                        while (itDip2.hasNext()) {
                            distribPoint = (DistributionPoint) itDip2.next();
                            distributionPointID = distribPoint.getID();
                            distributionPointID = distribPoint.getID();
                            // A distribution point with no delivery point is passed on with
                            // delivery point ID -1.
                            delPointID = distribPoint.getDeliveryPoint()!=null?distribPoint.getDeliveryPoint().getID():-1;

                            packingNoteId = pdPackingNote.getPackingNoteInProgress(trans,
                            distributionPointID, delPointID, processingBusinessUnitId, deliveryDate,
                            processingPlantDepartment.getID(),internalBusinessUnitId, true);

                            // Only IDs greater than zero count as an existing note in progress.
                            // Zero and negative results both produce a placeholder.
                            if (packingNoteId > 0) {
                                pn = pdPackingNote.loadInfoForErerorMessage(trans, packingNoteId);
                            } else {
                                pn = new PackingNote(-1);
                                // This sets the customer on the distribution point's department,
                                // which changes the object held in distributionPointsList, so the
                                // placeholder can show which customer the note belongs to.
                                distribPoint.getDepartment().setCustomer(customer);
                                pn.setDistributionPoint(distribPoint);
                            }
                            if (data == null)
                                data = new ArrayList<PackingNote>();
                            data.add(pn);
                        }
                    }
                }
            }
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return data;
    }


    /**
     * This is the same as the full overload, with -1 for both the internal business unit and the
     * invoice business unit.
     */
    public ArrayList addScansToDeliveryNote(long packingNoteID, long businessUnitID, long distributionPointID,
            long deliveryPointID, long routeControlID, long plantDepartmentID) throws ServerArchipelException {
        return addScansToDeliveryNote(packingNoteID, businessUnitID, distributionPointID,
                deliveryPointID, routeControlID, plantDepartmentID, -1, -1);
    }

    public ArrayList addScansToDeliveryNote(long packingNoteID, long businessUnitID, long distributionPointID,
            long deliveryPointID, long routeControlID, long plantDepartmentID, 
            long internalBusinessUnitId, long invoiceBU_ID) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList returnedList = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            DeliveryNoteProcessing dnp = new DeliveryNoteProcessing(getSession(),
                    trans);
            returnedList = dnp.addScansToDeliveryNote(trans, packingNoteID, businessUnitID,
                    	distributionPointID,
                    deliveryPointID, routeControlID, plantDepartmentID, 
                    internalBusinessUnitId, invoiceBU_ID);
            // The commit only happens if adding the scans succeeds. Any exception rolls the
            // transaction back and is handled here, so the caller then gets null instead of an
            // exception.
            trans.commit();
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return returnedList;
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // PACKINGNOTE GENERATION
    //////////////////////////////////////////////////////////////////////////////////////

    /**
     * Generates packing notes for the given distribution points through a
     * PackingNoteGenerator
     *
     */
    public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
            ArrayList distributionPoints,
            long ldeliveryDate, long lproductionDate, long lpackDeadlineDate) throws ServerArchipelException {
        // Defaults: not called from a PDA, and ssRestrictGeneratePN is -1.
        return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints, ldeliveryDate, lproductionDate, lpackDeadlineDate, false, -1);
    }

    public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, ArrayList distributionPoints,
            long ldeliveryDate, long lproductionDate, long lpackDeadlineDate,
            boolean isCalledFromDeliveryVarForm, int ssRestrictGeneratePN) throws ServerArchipelException {
        // This routes to the overload that takes isCalledFromPDA, with isCalledFromPDA set to
        // false.
        return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints,
                ldeliveryDate, lproductionDate, lpackDeadlineDate, isCalledFromDeliveryVarForm, false, ssRestrictGeneratePN);
    }

    public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, ArrayList distributionPoints,
            long ldeliveryDate, long lproductionDate, long lpackDeadlineDate,
            boolean isCalledFromDeliveryVarForm, int ssRestrictGeneratePN, int generatePackingNotesForRouteInProgress) throws ServerArchipelException {
        // The packing department range "" to "ZZZZZZZZZZ" is passed as the widest string range, so
        // no packing department is filtered out. Pre-packing notes are not generated.
        return generatePackingNotes(pl, plantID, businessUnitID, distributionPoints,
                ldeliveryDate, lproductionDate, lpackDeadlineDate, isCalledFromDeliveryVarForm, false, ssRestrictGeneratePN, generatePackingNotesForRouteInProgress, "", "ZZZZZZZZZZ", false);

    }
    

    /**
     * Generates packing notes for the given distribution points within the
     * given packing department range
     *
     */
    public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, ArrayList distributionPoints,
            long ldeliveryDate, long lproductionDate, long lpackDeadlineDate,
            boolean isCalledFromDeliveryVarForm, boolean isCalledFromPDA, int ssRestrictGeneratePN,int generatePackingNotesForRouteInProgress, String minPackingDepartmentCode, String maxPackingDepartmentCode, boolean generatePrePackingNotes) throws ServerArchipelException {
        // Every generatePackingNotes overload turns the long values into java.sql Date and Time
        // before handing them to a new PackingNoteGenerator. Each call gets its own generator,
        // bound to the current session.
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
        Time packDeadlineDate = ABSUtil.fromLongToTime(lpackDeadlineDate);
        PackingNoteGenerator packingNoteGenerator = new PackingNoteGenerator(getSession());
        packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
        // The literal null and 1 arguments are passed through to the generator unchanged. Their
        // meaning is defined by PackingNoteGenerator.
        return packingNoteGenerator.generatePackingNotes(pl, plantID, businessUnitID,
                distributionPoints, deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, null, isCalledFromPDA, 1, null, ssRestrictGeneratePN, generatePackingNotesForRouteInProgress, null,null, minPackingDepartmentCode, maxPackingDepartmentCode);
    }

    /**
     * Generates packing notes for the given distribution points through a
     * PackingNoteGenerator
     *
     */
    public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, 
            ArrayList distributionPoints,
            long ldeliveryDate, long lproductionDate, long lpackDeadlineDate,
            boolean isCalledFromDeliveryVarForm,boolean isCalledFromPDA, int ssRestrictGeneratePN) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
        Time packDeadlineDate = ABSUtil.fromLongToTime(lpackDeadlineDate);
        PackingNoteGenerator packingNoteGenerator = new PackingNoteGenerator(getSession());
        // This overload never calls setGeneratePrePackingNotes, so the generator keeps its own
        // default setting for pre-packing notes.
        return packingNoteGenerator.generatePackingNotes(pl, plantID, businessUnitID,
                distributionPoints, deliveryDate, productionDate, packDeadlineDate, 
                isCalledFromDeliveryVarForm, isCalledFromPDA, ssRestrictGeneratePN);
    }

    /**
     * Generates packing notes for the given distribution points with the
     * given dialog code, deliveries type, reference and remarks
     *
     */
    public ArrayList generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID, ArrayList distributionPoints,
            long ldeliveryDate, long lproductionDate, long lpackDeadlineDate,
            boolean isCalledFromDeliveryVarForm, String dialogCode, int deliveriesType, String reference, String pnRemark, String dnRemark, boolean generatePrePackingNotes) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
        Time packDeadlineDate = ABSUtil.fromLongToTime(lpackDeadlineDate);
        PackingNoteGenerator packingNoteGenerator = new PackingNoteGenerator(getSession());
        packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
        // The -1 here fills the ssRestrictGeneratePN position, and isCalledFromPDA is always
        // false.
        return packingNoteGenerator.generatePackingNotes(pl, plantID, businessUnitID, distributionPoints,
                deliveryDate, productionDate, packDeadlineDate, isCalledFromDeliveryVarForm, dialogCode, false, deliveriesType, reference, -1, pnRemark, dnRemark);
    }

    public void generatePackingNotes(CallbackObject pl, int selectionType, int sortingType, long plantID, long businessUnitID,
            long ldeliveryDate, boolean skipDepartments, boolean stdDelOnly,
            String minDepotCode, String maxDepotCode,
            int minRouteNumber, int maxRouteNumber,
            long minCustomerNumber, long maxCustomerNumber,
            long minDepartmentCode, long maxDepartmentCode,
            long minDistributionPointNo, long maxDistributionPointNo,
            String minPackingDepartmentCode, String maxPackingDepartmentCode, long lproductionDate, long lpackDeadlineDate, boolean includeHolidayUsageFactor) throws ServerArchipelException {
        // Defaults: no dialog code, ssRestrictGeneratePN of -1, and no pre-packing notes.
        generatePackingNotes(pl, selectionType, sortingType, plantID, businessUnitID,
                ldeliveryDate, skipDepartments, stdDelOnly,
                minDepotCode, maxDepotCode,
                minRouteNumber, maxRouteNumber,
                minCustomerNumber, maxCustomerNumber,
                minDepartmentCode, maxDepartmentCode,
                minDistributionPointNo, maxDistributionPointNo,
                minPackingDepartmentCode, maxPackingDepartmentCode, lproductionDate, lpackDeadlineDate, includeHolidayUsageFactor, null, -1, false);

    }

    public void generatePackingNotes(CallbackObject pl, int selectionType, int sortingType, long plantID, long businessUnitID,
            long ldeliveryDate, boolean skipDepartments, boolean stdDelOnly,
            String minDepotCode, String maxDepotCode,
            int minRouteNumber, int maxRouteNumber,
            long minCustomerNumber, long maxCustomerNumber,
            long minDepartmentCode, long maxDepartmentCode,
            long minDistributionPointNo, long maxDistributionPointNo,
            String minPackingDepartmentCode, String maxPackingDepartmentCode, long lproductionDate, long lpackDeadlineDate, boolean includeHolidayUsageFactor, String dialogCode, int ssRestrictGeneratePN, boolean generatePrePackingNotes) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
        Time packDeadlineDate = ABSUtil.fromLongToTime(lpackDeadlineDate);
        PackingNoteGenerator packingNoteGenerator = new PackingNoteGenerator(getSession());
        packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
        packingNoteGenerator.generatePackingNotes(pl, selectionType, sortingType, plantID, businessUnitID,
                deliveryDate, skipDepartments, stdDelOnly, minDepotCode, maxDepotCode,
                minRouteNumber, maxRouteNumber, minCustomerNumber, maxCustomerNumber,
                minDepartmentCode, maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo,
                minPackingDepartmentCode, maxPackingDepartmentCode, productionDate, packDeadlineDate, includeHolidayUsageFactor, dialogCode, ssRestrictGeneratePN);
    }

    /**
     * Generates packingnotes for routes passing in collection routeControls
     *
     */
    public void generatePackingNotes(CallbackObject pl, long plantID, long businessUnitID,
            long ldeliveryDate, ArrayList routeControls,
            String fromPackDepartment, String toPackDepartment, long lproductionDate, long lpackDeadlineDate, boolean skipDepartments, String dialogCode, int ssRestrictGeneratePN, boolean generatePrePackingNotes) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        Date productionDate = ABSUtil.fromLongToDate(lproductionDate);
        Time packDeadlineDate = ABSUtil.fromLongToTime(lpackDeadlineDate);
        PackingNoteGenerator packingNoteGenerator = new PackingNoteGenerator(getSession());
        packingNoteGenerator.setGeneratePrePackingNotes(generatePrePackingNotes);
        packingNoteGenerator.generatePackingNotes(pl, plantID, businessUnitID, deliveryDate,
                routeControls, fromPackDepartment, toPackDepartment, productionDate, packDeadlineDate, skipDepartments, dialogCode, ssRestrictGeneratePN);
    }

    /**
     * Generates consignment notes for the given customer within the given
     * department and delivery point ranges
     *
     */
    public void generateConsignmentNoteForCustomer(CallbackObject pl, long ldeliveryDate, long customerID,
            long minDepartmentNr, long maxDepartmentNr, String minDelPoint, String maxDelPoint, String externalOrderNumber) throws ServerArchipelException {
        // This overload drops the result and does not limit the search to the delivery date only.
        generateConsignmentNoteForCustomer(pl, ldeliveryDate, customerID,
                minDepartmentNr, maxDepartmentNr,minDelPoint, maxDelPoint, externalOrderNumber, false);
    }

    public ArrayList generateConsignmentNoteForCustomer(CallbackObject pl, long ldeliveryDate, long customerID,
            long minDepartmentNr, long maxDepartmentNr, String minDelPoint, String maxDelPoint, String externalOrderNumber, boolean onDeliveryDateOnly) throws ServerArchipelException {
        Date deliveryDate = ABSUtil.fromLongToDate(ldeliveryDate);
        ArrayList consNotes = null;

        Transaction trans = null;
        // Unlike the delivery note method above, this one always wraps pl, even when it is null.
        // The progress calls and endProcess are not guarded.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
        try {
            proxyPL.startProcess();
            // The progress bar has one unit, and it is advanced only after a successful commit.
            proxyPL.setNoOfUnitsBar(1);

            TransactionManager tm = TransactionManager.getInstance();
            trans = tm.getTransaction(getSession());

            Customer customer = new Customer(customerID);
            // The customer and its communication method are loaded before generation, so the
            // generator works with a fully populated customer. The communication method is only
            // loaded when the customer has one.
            pdCustomer.loadInfo(trans, customer);
            if (customer.getCommunicationMethod() != null) {
                pdCommunicationMethod.loadInfo(trans, customer.getCommunicationMethod());
            }

            consNotes = deliveryService.generateConsignmentNoteForCustomer(trans, proxyPL, deliveryDate,
                    customer, null, null, minDepartmentNr, maxDepartmentNr, minDelPoint, maxDelPoint, externalOrderNumber, onDeliveryDateOnly);
            trans.commit();
            proxyPL.incrementBar();
        } catch (Exception e) {
            // If the transaction could not be obtained, it is null and there is nothing to roll
            // back. On failure the error goes to the progress listener and the method returns
            // null.
            if (trans != null) {
                trans.rollback();
            }
            proxyPL.setErrorMessage(e.getMessage());
            ExceptionHandlerServer.handle(e, "", "", false, true, getSession(), null);
        } finally {
            // The transaction is released before the progress process is ended.
            TransactionManager.getInstance().releaseTransaction(trans);
            proxyPL.endProcess(getSession());
        }
        return consNotes;
    }

}
