package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.CGPSortBox;
import obvatia.bl.scan.DeliveryScan;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.delivery.IPDCleanCountDelivery;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.scan.IPDCGPSortBox;
import obvatia.dal.scan.IPDDeliveryScan;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import obvatia.util.SendReportsFromServer;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode=ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {


    private transient IPDPackingNote pdPackingNote;
    private transient IPDPackingNoteLine pdPackingNoteLine;
    private transient IPDProduct pdProduct;
    private transient IPDDistributionPoint pdDistributionPoint;
    private transient IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private transient IPDRouteControl pdRouteControl;
    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDPackingNoteContainer pdPackingNoteContainer;
    private transient IPDDeliveryScan pdDeliveryScan;
    private transient IPDCleanCountDelivery pdCleanCountDelivery;
    private transient IPDUniqueItemRoute pdUniqueItemRoute;
    private transient IPDCGPSortBox pdCGPSortBox;

    /**
     * Generates and stores the delivery notes for the delivery scans of a CGP sort box batch
     *
     * @return ArrayList of the created packing notes
     * @throws ServerArchipelException
     */
    public ArrayList generateDeliveryNoteCGP(CGPSortBox cgpSortBox, long batchID, boolean store) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList deliveryNotes = new ArrayList();
        long routeID = cgpSortBox.getRoute().getID();
        java.sql.Date deliveryDate = cgpSortBox.getDeliveryDate();
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("batchnumber", 1, batchID, 9);
            // Every delivery scan of the batch is loaded; scans already on a packing note are
            // dropped below so they are not put on a second note.
            ArrayList<DeliveryScan> deliveryScans = pdDeliveryScan.getCollection(trans, sc);
            if (deliveryScans != null) {
                Iterator<DeliveryScan> it = deliveryScans.iterator();
                while (it.hasNext()) {
                    DeliveryScan ds = it.next();
                    if (ds.getPackingNote() != null) {
                        // Removal goes through the iterator because the list is being walked;
                        // removing from the list directly would throw
                        // ConcurrentModificationException.
                        it.remove();
                    } else {
                        // The scan's distribution point link carries only an ID, so the point is
                        // loaded to get its number and department before the link is rebuilt.
                        DistributionPoint dp = new DistributionPoint(ds.getDistributionPointLink().getID());
                        pdDistributionPoint.load(trans, dp);
                        DistributionPointLink dpl = new DistributionPointLink(ds.getDistributionPointLink().getID());
                        dpl.setDistributionPointNumber(dp.getDistributionPointNumber());
                        DepartmentLink depLink = new DepartmentLink(dp.getDepartment().getID());
                        depLink.setDepartmentNumber(dp.getDepartment().getNumber());
                        // The customer comes from the sort box, not from the loaded distribution
                        // point, so every scan in the batch is tied to the sort box customer.
                        CustomerLink custLink = new CustomerLink(cgpSortBox.getCustomer().getID());
                        custLink.setCustomerNumber(cgpSortBox.getCustomerNumber());
                        depLink.setCustomerLink(custLink);
                        dpl.setDepartmentLink(depLink);
                        // The rebuilt link is set back on the scan so that
                        // processDeliveryScansToPN sees distribution point, department and
                        // customer numbers.
                        ds.setDistributionPointLink(dpl);
                    }
                }
            }
            // One route control is looked up for the sort box route and delivery date, and all
            // scans of the batch share it.
            RouteControl rc = (RouteControl) pdRouteControl.getRouteControlForRouteAndDate(trans, routeID, deliveryDate);
            PlantDepartment processPlantDepartment =getSession().getWorkstation().getPlantDepartment();
            long processPlantDepartmentID = processPlantDepartment.getID();
            long processBU = getSession().getCurrentBusinessUnit().getID();
            ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener();
            DeliveryNoteProcessing dnp = new DeliveryNoteProcessing(getSession(), trans);
            // If deliveryScans is null, it is passed on as null; the list can also be empty when
            // every scan already had a packing note.
            ArrayList notes = dnp.processDeliveryScansToPN(trans, deliveryScans, proxyPL, -1, deliveryDate, processPlantDepartment, rc,
                processPlantDepartmentID, null, new ArrayList() , false, false, processBU, -1, false, -1, false,1 , -1);
            if (notes != null && notes.size()>0 ) {
                Iterator<PackingNote> pnIt = notes.iterator();
                while (pnIt.hasNext()) {
                    PackingNote pn = pnIt.next();
                    if (pn != null) {
                        ArrayList packingNoteLines = pn.getAllPackingNoteLines();
                        if (packingNoteLines == null) {
                            packingNoteLines = new ArrayList();
                        }
                        Iterator<PackingNoteLine> iterator = packingNoteLines.iterator();
                        while (iterator.hasNext()) {
                            PackingNoteLine pnl = iterator.next();
                            // Existing lines are flagged 'X' before clean count lines are added,
                            // so only lines produced from the scans carry this flag.
                            pnl.setDbFlag('X');
                        }
                        // -1 is passed when the note has no distribution point, so the lookup runs
                        // with that value instead of failing on null.
                        List<CleanCountDelivery> cleanCountDeliveries = pdCleanCountDelivery.getCleanCountDeliveriesForWorkstation(trans, pn.getDistributionPoint() != null ? pn.getDistributionPoint().getID() : -1l, getSession().getWorkstation().getID(), deliveryDate);
                        if (cleanCountDeliveries != null && cleanCountDeliveries.size() > 0) {
                            ArrayList ccdPackingNoteLines = dnp.createPackingNoteLinesForCCD(trans, pn, cleanCountDeliveries, null);
                            // A null result means no clean count lines; a non-null list is
                            // appended line by line to the same note.
                            if (ccdPackingNoteLines != null) { // new lines found
                                Iterator iter = ccdPackingNoteLines.iterator();
                                while (iter.hasNext()) {
                                    PackingNoteLine pnl = (PackingNoteLine) iter.next();
                                    pn.addPackingNoteLine(pnl);
                                }
                            }
                        }
                        // The origin, store flag and CGP workstation are set before store so they
                        // are saved with the note.
                        pn.setOrigin(2);
                        pn.setStore(store);
                        pn.setCgpWorkstation(getSession().getWorkstation());
                        pdPackingNote.store(trans, pn);
                        // Runs after store because it works from the stored note ID; the same
                        // transaction is used, so a later failure rolls back every note of the
                        // batch.
                        dnp.processDeliveryNote(trans, pn.getID(), getSession().getWorkstation().getPlant(), false ,false);
                        deliveryNotes.add(pn);
                    }
                }
            }
           // One commit covers all notes. On an exception the rollback runs, the handler is
           // called, and whatever was added to deliveryNotes before the failure is still returned.
           trans.commit();
        }  catch (Exception ex) {
            if (trans != null) trans.rollback();
            ExceptionHandlerServer.handle(ex);
        }finally {
          if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return deliveryNotes;
    }


    /**
     * Removes the sort box from the database if it exists
     *
     * @param cgpSortBoxID
     * @throws ServerArchipelException
     */
    public void removeSortBox(long cgpSortBoxID) throws ServerArchipelException {
       Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The commit only runs when the box exists; a missing ID leaves the database as it is,
            // and no error is raised.
            if (pdCGPSortBox.existsCGPSortBox(trans, cgpSortBoxID)) {
                pdCGPSortBox.remove(trans, cgpSortBoxID);
                trans.commit();
            }
        }  catch (Exception ex) {
            if (trans != null) trans.rollback();
            ExceptionHandlerServer.handle(ex);
        }finally {
          if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public DTONumber2 getNeededAdditionalDaysForWOrkOrderGeneration (long customerID, long stockRoomID, long businessUnitID) throws ServerArchipelException {
        Transaction trans = null;
        // Stays null on every path; callers always receive null, and serviceDays, addDays and
        // defaultRequestedDeliveryDays are computed but never returned.
        DTONumber2 dto = null;
        int serviceDays = 0;
        int addDays = 0;
        int defaultRequestedDeliveryDays = 0;
        try {
           defaultRequestedDeliveryDays = AppServer.getIntSettingValue("DEFAULTREQUESTEDDELDAYS");
        }
        catch (Exception e) {
          ExceptionHandlerServer.handleWithLogOnly(e, "");
          defaultRequestedDeliveryDays = 0;
        }
        try {
           trans = TransactionManager.getInstance().getTransaction(getSession());
           // A serviceDays value for the stockroom and business unit pair overrides the default; a
           // missing or non-numeric value counts as 0.
           serviceDays = ABSUtil.toInt(helperService.getObjectByCode(trans, "STOCKROOMSSERVICINGBU", "serviceDays", 2, new String[] {"stockroom_id", "businessunit_id"}, new Long[] {stockRoomID, businessUnitID}), 0);
           if (serviceDays == 0) {
              int custNumberofPreWashDays = ABSUtil.toInt(helperService.getObjectByCode(trans, "CUSTOMER", "NUMBEROFPREWASHDAYS", 1, new String[] {"CUSTOMER_id"}, new Long[] {customerID}), 0);
              // Example: a setting of 2 and 1 prewash day gives addDays 3. If the setting cannot
              // be read, only the prewash days count.
              addDays = defaultRequestedDeliveryDays + custNumberofPreWashDays;
           } else {
              addDays = serviceDays;
           }
        } catch (Exception ex) {
           if (trans != null) trans.rollback();
           ExceptionHandlerServer.handle(ex);
        } finally {
           if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
        return dto;
    }

    public void createPackingNoteContainersBasedOnBagLabelID(int coli, long packingNoteID, long idPackingNoteContainer ) throws ServerArchipelException {
       Transaction trans = null;
       try {
          trans = TransactionManager.getInstance().getTransaction(getSession());
          // A coli of zero or less creates no containers but still commits an empty transaction.
          for (int i=0; i<coli; i++) {
             PackingNoteContainer pnc = new PackingNoteContainer();
             pnc.setPackingNoteID(packingNoteID);
             // The next sequence number is read inside the loop, within the same transaction, so
             // each container of this call gets a new number.
             pnc.setSequenceNumber(pdPackingNoteContainer.getNextAvailableSequenceNrForPackingNote(trans,packingNoteID));
             pnc.setContainerType(new ContainerType(idPackingNoteContainer));
             pnc.setContainer(null);
             pnc.setWeighingCategory(null);
             pnc.setTareWeight(0.0);
             pnc.setGrossWeight(0.0);
             pnc.setSoilPortion(0.0);
             pnc.setWeightDecimals(0);
             // Each container gets its own bag label code generated through the database.
             String newBagLabelIDCode = scanService.generateIdCodeDatabase(trans , 3);
             pnc.setBagLabelIDCode(newBagLabelIDCode);
             // The timestamp set here is overwritten with null on the next line, so containers are
             // stored without a delivery scan timestamp.
             pnc.setDeliveryScanTimestamp(new Timestamp(System.currentTimeMillis()));
             pnc.setDeliveryScanTimestamp(null);
             pdPackingNoteContainer.create(trans, pnc);
          }
          trans.commit();
       } catch (Exception ex) {
           if (trans != null) trans.rollback();
           ExceptionHandlerServer.handle(ex);
       } finally {
           if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
       }
    }

    public ArrayList getAllPackingNoteLinesCRBL(PackingNote pn) throws ServerArchipelException {
       Transaction trans = null;
       try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return  pdPackingNoteLine.loadAll(trans, pn.getID());
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Callers get null on failure, not an empty list.
            return null;
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public int getNrOfBaglabelsColiForPackingNote(long packingNoteID) throws ServerArchipelException {
       Transaction trans = null;
       try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
             // There is no catch here: exceptions reach the caller after the transaction is
             // released.
             return pdPackingNoteContainer.getNrOfBaglabelsColiForPackingNote(trans, packingNoteID);
       } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

     public PackingNote getPackingNoteByNumber(long noteNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
             trans= TransactionManager.getInstance().getTransaction(getSession());
             return pdPackingNote.getPackingNoteByNumber(trans, noteNumber);
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Calculates the rent amount of a product on a PLP dip at the current date
     *
     * @return the rent amount
     * @throws ServerArchipelException
     */
    public int getRentAmountPerPLPDip(long dipID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
       Transaction trans = null;
       try {
          trans = TransactionManager.getInstance().getTransaction(getSession());
          // The rent amount uses the current server date, not a delivery date passed in.
          return deliveryService.getRentAmountPerPLPDip(trans, dipID, productID, sizeDefinitionID, finishingMethodID, new Date(System.currentTimeMillis()));
       } finally {
          if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
       }
    }

    public int getRentAmountForProduct(long dipID, long productID, long sizeDefinitionID, long finishingMethodID, long deliveryDate) throws ServerArchipelException {
       Transaction trans = null;
       try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // -1 is returned on failure, so callers must tell it apart from a real amount.
            return pdRentalQuantityAdjustment.getRentAmountForProduct(trans, dipID, productID, sizeDefinitionID, finishingMethodID, ABSUtil.fromLongToDate(deliveryDate));
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return -1;
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void exportConsignmentNoteOnServer(String pdfExportPath, long reportRunID, long noteNumber, long customerNumber, boolean corrections, String minBU, String maxBU, long minDep, long maxDep, String minDp, String maxDp, String externalOrderNr, String languageCode) throws ServerArchipelException {
        SendReportsFromServer srfr = new SendReportsFromServer(getSession(), pdfExportPath, false);
        srfr.exportConsignmentNote(getSession().getCurrentBusinessUnit().getPlant(), reportRunID, noteNumber, customerNumber, corrections, minBU, maxBU, minDep, maxDep, minDp, maxDp, externalOrderNr, languageCode, pdfExportPath);
    }

   public void exportOrderFormOnServer(String pdfExportPath, long reportRunID, long noteNumber, long customerNumber, String minBU, String maxBU, long minDep, long maxDep, String languageCode) throws ServerArchipelException {
        SendReportsFromServer srfr = new SendReportsFromServer(getSession(),pdfExportPath, false);
        srfr.exportOrderForm(getSession().getCurrentBusinessUnit().getPlant(), reportRunID, noteNumber, customerNumber, minBU, maxBU, minDep, maxDep, languageCode, pdfExportPath);
    }

    public long getLatestPNForPackingTS(String workstationCode, long buID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNote.getLatestPNForPackingTS(trans, workstationCode, buID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // -1 means failure or, depending on the data layer, no packing note.
            return -1;
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }


     public void updateDS_Outscannodelivery(long buID, long dsID, Timestamp scanTimestamp, int value) throws ServerArchipelException {
         Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdDeliveryScan.updateDS_Outscannodelivery(trans, buID, dsID, scanTimestamp, value);
            trans.commit();
        } catch (Exception e) {
            // There is no rollback on failure; the transaction is only released.
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getPNLforPackingTS(long pnID, long languageID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNoteLine.getPNLforPackingTS(trans, pnID, languageID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // Callers get null on failure.
            return null;
        } finally {
            if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public PackingNote getPNForOldestDSnotOnPN(PackingNote currentPN, int sysSetting_TsPackingUsage, int sysSetting_ProcessDelNoteSortSystem) throws ServerArchipelException {
        boolean dnCreated = false;
        long currentPNid = -1;
        ArrayList routeControls = new ArrayList();
        ArrayList customers = new ArrayList();
        ArrayList departments = new ArrayList();
        ArrayList distributionPoints = new ArrayList();

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
           // When currentPN is given, the oldest open scan is searched with that note's delivery
           // date; otherwise null is passed.
           DeliveryScan ds = pdDeliveryScan.getOldestDSnotOnDN(trans, getSession().getWorkstationCode(), getSession().getWorkstation().getBusinessUnit().getID(), currentPN != null ? currentPN.getDeliveryDate() : null);
           // No open scan: null is returned without commit, and the finally block still releases
           // the transaction.
           if (ds == null) return null;
           pdDeliveryScan.loadInfo(trans, ds);
           // keep track of the route,customerlink, dep and dp, to be used when
            // the PN needs to be created
            if (ds.getRouteControl() == null) {
               // A RouteControl with ID -1 stands in for a missing route, so the lists passed to
               // generateDeliveryNotesForPackingTS all keep one entry.
               routeControls.add(new RouteControl(-1));
            } else {
               routeControls.add(ds.getRouteControl());
            }
            customers.add(ds.getCustomerLink());
            departments.add(ds.getDepartmentLink());
            distributionPoints.add(ds.getDistributionPointLink());
            if (ds.getDistributionPointLink() != null) {
                // The department link is attached to the distribution point link before note
                // creation.
                ds.getDistributionPointLink().setDepartmentLink(ds.getDepartmentLink());
            }
           DeliveryNoteProcessing dnp = new DeliveryNoteProcessing(getSession(),false, trans, "TSPacking");
           Date deliveryDate = ds.getPlannedDeliveryDate();
           // The scan goes on the current note only when its distribution point matches; a
           // currentPN without a distribution point would throw here.
           if ((currentPN != null) && (currentPN.getDistributionPoint().getID() == ds.getDistributionPointLink().getID())) {
              currentPNid = currentPN.getID();
               // -1 as the plant department means the workstation creates notes for all plant
               // departments.
               dnp.addScansToDeliveryNote(trans, currentPNid, ds.getBusinessUnit().getID(),ds.getDistributionPointLink().getID(), ds.getDeliveryPointLink().getID(), (ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID()), (getSession().getWorkstation().getDelNoteAllPlantDepartments() == 1 ? -1 : getSession().getWorkstation().getPlantDepartment().getID()), -1,-1, true);
           } else {// PN needs to be created or PN doesn't exist
              // When the setting is 2, no search is made for an existing note and a new one is
              // always generated.
              if (sysSetting_TsPackingUsage != 2) {
               // See if an existing DN can be added
                long param_plant_id = getSession().getCurrentBusinessUnit().getPlant().getID();
                long param_customer_id = ds.getCustomerLink().getID();
                long param_delpoint_id = ds.getDeliveryPointLink().getID();
                long param_department_id = ds.getDepartmentLink().getID();
                int param_typeofmerch = pdProduct.getTypeOfMerchandise(trans,  ds.getProductLink().getID());
                // The route and product list lookups use tomorrow's date.
                Date param_date = ABSUtil.getDatePlusDays(new Date(System.currentTimeMillis()), 1);
                    ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, param_date, param_customer_id, ds.getProductLink().getID(), ds.getSizeDefinitionLink().getID(), ds.getFinishingMethod().getID(), -1, false, true);
                    long param_plpc_id = (plpc != null ? plpc.getID() : -1);

                    long param_distributionpoint_id = ds.getDistributionPointLink().getID();
                    String param_log = "N";

               UniqueItemRoute uniqueItemRoute = pdUniqueItemRoute.determineDeliveryDateRouteClean(trans, param_plant_id, param_customer_id, param_delpoint_id, param_department_id, param_typeofmerch, param_date, param_plpc_id, param_distributionpoint_id, param_log, false);

                   if ((uniqueItemRoute != null) && (uniqueItemRoute.getPlannedOutDate() != null)) {
                      // The planned out date of the route replaces the scan's planned delivery
                      // date only when one is found.
                      deliveryDate = uniqueItemRoute.getPlannedOutDate();
                   }

                currentPNid = pdPackingNote.getExistingPackingNoteforPackingTS(trans, getSession().getWorkstation().getBusinessUnit().getID(), ds.getDistributionPointLink().getID(), (ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID()), deliveryDate);
                // Only a positive ID counts as an existing note; otherwise currentPNid stays -1
                // and a new note is generated below.
                if (currentPNid > 0) {
                    dnp.addScansToDeliveryNote(trans, currentPNid, ds.getBusinessUnit().getID(),ds.getDistributionPointLink().getID(), ds.getDeliveryPointLink().getID(), (ds.getRouteControl() == null ? -1 : ds.getRouteControl().getID()), (getSession().getWorkstation().getDelNoteAllPlantDepartments() == 1 ? -1 : getSession().getWorkstation().getPlantDepartment().getID()), -1,-1, true);
                }
               }
               if (currentPNid < 0) { // New Packing note needs to be created
                   dnCreated = deliveryService.generateDeliveryNotesForPackingTS(trans, dnp, false, ds, routeControls, customers, departments, distributionPoints, deliveryDate);
                // Check to see if the DN was created, then fetch the PackingNote ID
                  if (!dnCreated) return null;
                  // The new note ID is read back from the scan row, found by business unit, unique
                  // item and scan time.
                  currentPNid =  helperService.getIDByCode(trans, "deliveryscan", "packingnote_id", 3, new String[]{"businessunit_id", "uniqueitem_link_id", "scantimestamp"}, new Object[] {ds.getBusinessUnit().getID(), ds.getUniqueItemLink().getID(), ds.getScanTimeStamp()});

              }
           }
           if (currentPNid > 0) {
              currentPN = new PackingNote(currentPNid);
              pdPackingNote.load(trans, currentPN);
              // Setting value 1 loads the lines in the TS packing view in the session language;
              // any other value loads the plain lines.
              if (sysSetting_TsPackingUsage == 1) {
                  currentPN.setAllPackingNoteLines(pdPackingNoteLine.getPNLforPackingTS(trans, currentPNid, getSession().getCurrentLanguage().getID()));
              } else {
                  currentPN.setAllPackingNoteLines(pdPackingNoteLine.loadAll(trans, currentPNid));
              }
           }
           trans.commit();
        } catch (Exception ex) {
           if (trans != null) trans.rollback();
           ExceptionHandlerServer.handle(ex);
       } finally {
           if (trans != null) TransactionManager.getInstance().releaseTransaction(trans);
       }
        // On an exception this returns the currentPN that was passed in, or the freshly loaded
        // note if the failure came after loading.
        return currentPN;
    }

}
