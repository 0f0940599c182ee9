package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.SendDeliveryNotesByEmail;
import obvatia.bl.applicationaccess.SendReportsByEmail;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.delivery.IPDConsignmentNote;
import obvatia.dal.delivery.IPDContainer;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDSortBatch;
import obvatia.dal.delivery.IPDSortBatchContents;
import obvatia.dal.delivery.IPDWeighingTicket;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * This class maps the delivery manager and gives access to the delivery
 * persistent storage.
 */

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    private transient IPDConsignmentNote pdConsignmentNote;
    private transient IPDPackingNote pdPackingNote;
    private transient IPDPackingNoteLine pdPackingNoteLine;
    private transient IPDDeliveryVariations pdDeliveryVariations;
    private transient IPDDeliveryHistory pdDeliveryHistory;
    private transient IPDWeighingTicket pdWeighingTicket;
    private transient IPDRouteStop pdRouteStop;
    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDContainer pdContainer;
    private transient IPDSortBatch pdSortBatch;
    private transient IPDSortBatchContents pdSortBatchContents;

    /**
     * Closes each given sort batch: sets status 2 and the export time, and splits its contents
     * into numbered sub-batches by customer and by the maximum number of wearers. Progress
     * messages form a printable list of batch, position, customer and wearer.
     */
    public void closeSortBatch(CallbackObject progress, ArrayList sortbatches) throws ServerArchipelException {
        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = null;
        trans = null;
        long noOfWearers = 0;
        long noOfGarments = 0;

        long prevWearerID = -1;
        long prevCustomerID = -1;
        int batchseq = 1;
        long nextAvailableBatchNumber = -1;

        int maxWearers = AppServer.getIntSettingValue("MAXMANUALSORTBATCHSIZE");

        try {
            if (progress != null) {
                proxyPL = new ProxyCallbackProgressListenerWithLogger(progress, "SortBatchControl", "CloseSortBatch",
                        getSession(), true);
                proxyPL.startProcess();
            }

            trans = TransactionManager.getInstance().getTransaction(getSession());
            if (proxyPL != null) {
                proxyPL.setNoOfUnitsBar(sortbatches.size());
                proxyPL.setMessage(getResourceBundle().getString("msgCloseSortBatch"));

            }

            // export connected sort batches
            Iterator it = sortbatches.iterator();
            while (it.hasNext()) {
                SortBatch sortbatch = (SortBatch) it.next();
                // re initialization
                noOfWearers = 0;
                noOfGarments = 0;

                prevWearerID = -1;
                prevCustomerID = -1;
                batchseq = 1;

                if (proxyPL != null) {
                    proxyPL.setMessage(getResourceBundle().getString("BatchNo") + sortbatch.getBatchNumber());
                    proxyPL.setMessage(getResourceBundle().getString("BatchDate") + sortbatch.getBatchDate());
                    proxyPL.setMessage(getResourceBundle().getString("ClosedBy")
                            + getSession().getSysUserProfile().getName());
                    proxyPL.setMessage("");

                    proxyPL.setMessage(getResourceBundle().getString("BatchNo") + "\t"
                            + getResourceBundle().getString("Position") + "\t"
                            + getResourceBundle().getString("Customer") + "\t" + getResourceBundle().getString("Bank")
                            + "\t" + getResourceBundle().getString("Locker") + "\t"
                            + getResourceBundle().getString("Wearer"));
                    proxyPL.setMessage("-------------------------------------------------------------------------------");
                }

                // the status is set to 2 and the last 2 places in the batch
                // number hold the sequence of the split batches
                long originalBatchNo = sortbatch.getBatchNumber();
                // Batch numbers are widened by two decimal digits so split batches keep the
                // original number as prefix; e.g. batch 4711 becomes 471101, then 471102, 471103.
                // A batch split into 100 or more parts would carry into the original number's last
                // digit.
                nextAvailableBatchNumber = originalBatchNo * 100 + batchseq;
                sortbatch.setBatchNumber(nextAvailableBatchNumber);
                sortbatch.setStatus(2);
                sortbatch.setExportTime(new Timestamp(System.currentTimeMillis()));
                pdSortBatch.store(trans, sortbatch);

                // Find the sort batch contents to this sort batch
                SelectionCriteria sc = new SelectionCriteria();
                sc.addCondition("sortBatch", 1, Long.valueOf(sortbatch.getID()), 9);
                // Two conditions on the same batch ID: the second is used to order the contents by
                // customer and wearer, which the split logic depends on, since a customer change
                // or wearer count is only detected between consecutive rows.
                sc.addCondition("changeOrderByCustomerWearer", 1, Long.valueOf(sortbatch.getID()), 9);

                ArrayList contents = pdSortBatchContents.getCollection(trans, sc);

                Iterator ite = contents.iterator();
                boolean firstIteration = true;
                java.util.ArrayList wearersList = new java.util.ArrayList();
                while (ite.hasNext()) {
                    SortBatchContents sbc = (SortBatchContents) ite.next();

                    // count wearers
                    if (!wearersList.contains(sbc.getWearer().getID())) {
                        wearersList.add(Long.valueOf(sbc.getWearer().getID()));
                        noOfWearers++;

                        // skip limitation for first iteration
                        if (!firstIteration
                                && (noOfWearers > maxWearers || sbc.getCustomer().getID() != prevCustomerID)) {
                            sortbatch.setNumberOfGarmentsInscan(noOfGarments);
                            pdSortBatch.storeInfo(trans, sortbatch);
                            batchseq++;
                            nextAvailableBatchNumber = originalBatchNo * 100 + batchseq;
                            sortbatch.setBatchNumber(nextAvailableBatchNumber);
                            sortbatch.setStatus(2);
                            sortbatch.setExportTime(new Timestamp(System.currentTimeMillis()));
                            // create returns the new ID, which replaces the ID on the same
                            // SortBatch object; the following contents are attached to the new row
                            // while the previous row keeps the garment count stored just above.
                            sortbatch.setID(pdSortBatch.create(trans, sortbatch));
                            // first position for the new batch
                            noOfWearers = 1;
                            noOfGarments = 0;
                        }
                    }

                    firstIteration = false;

                    sbc.setSortBatch(sortbatch);
                    // The position is the wearer's ordinal within the current batch, so every
                    // garment of one wearer gets the same position.
                    sbc.setPosition(noOfWearers);
                    pdSortBatchContents.storeInfo(trans, sbc);

                    // count garments
                    noOfGarments++;

                    if (proxyPL != null) {
                        proxyPL.setMessage("\t" + sortbatch.getBatchNumber() + "\t" + sbc.getPosition() + "\t"
                                + sbc.getCustomer().getNumber() + "\t"
                                + (sbc.getWearer().getSearchName() != null ? sbc.getWearer().getSearchName() : "")
                                + "\t"
                                + (sbc.getWearer().getEmblemName() != null ? sbc.getWearer().getEmblemName() : "")
                                + "\t" + sbc.getWearer().getWearerNumber());
                    }

                    // Updated after each row so the next new wearer is compared with the customer
                    // of the row just before it.
                    prevCustomerID = sbc.getCustomer().getID();
                }

                // Stores the garment count of the last, possibly only, part of the batch.
                sortbatch.setNumberOfGarmentsInscan(noOfGarments);
                pdSortBatch.storeInfo(trans, sortbatch);

                if (proxyPL != null) {
                    proxyPL.incrementBar();
                }

            }

            // All batches are committed together in one transaction; an exception on any batch
            // skips the commit so no batch is stored closed.
            if (trans != null) {
                trans.commit();
            }
        } catch (ProcessCancelledException pce) {
            // proxyPL is non-null here only when progress was given; a cancellation without a
            // progress object would fail at this line.
            proxyPL.setCancelledMessage(getResourceBundle().getString("proxyPL_CancelledMessage"));
            return;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }

    // This method returns the id of the state of the consignment note
    public long getConsignmentStateFroNoteNumber(long noteNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return pdConsignmentNote.getConsignmentStateFroNoteNumber(trans,
                    noteNumber);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void cancelConsignmentNote(long id) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            pdConsignmentNote.cancelConsignmentNote(trans, id);
            // After the DAL cancel, the STATUS column of the consignment note is changed from 1 to
            // 2 in the same transaction.
            pdConsignmentNote.updateColumn(trans, "CONSIGNMENTNOTE",
                    "STATUS", id, 1, 2);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public DeliveryVariations loadAdditionalInfoDeliveryVariations(
            long deliveryVariationsID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return (pdDeliveryVariations.loadAdditionalInfoDeliveryVariations(
                    trans, deliveryVariationsID));
        } finally {
            // Transactions are released only when obtained; getTransaction may fail before trans
            // is assigned.
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public PackingNoteLine loadAdditionalInfoPackingNoteLine(long pnlID)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return (pdPackingNoteLine
                    .loadAdditionalInfoPackingNoteLine(trans, pnlID));
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getStopsSatusBring(ArrayList routeList)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return (pdRouteStop.getStopsSatusBring(trans, routeList, false));
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getWearerCountPerSortBatch(long sortBatchID)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return pdSortBatch.getWearerCountPerSortBatch(trans, sortBatchID);
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsNewPackingNoteforDistribPoint(long distributionID, long deliveryDate)
            throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return pdPackingNote.existsNewPackingNoteforDistribPoint(trans,
                    distributionID, ABSUtil.fromLongToDate(deliveryDate));
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public long getNeededDateForWOrkOrderGeneration(long lfutureDate, long customerID, long departmentID,
            int typeOfMerchandise, boolean checkNonBusinessDays, long wearerID, long stockRoomID, int addNrDays)
            throws ServerArchipelException {

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            return ABSUtil
                    .fromDateToLong(deliveryService.getNeededDateForWOrkOrderGeneration(trans, lfutureDate, customerID,
                            departmentID, typeOfMerchandise, checkNonBusinessDays, wearerID, stockRoomID, addNrDays));

        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }

    }

    /**
     * Call SendReportsByEmail to send the delivery notes as e-mails, with
     * grouping used
     */
    public void sendDeliveryNotesByMail(CallbackObject pl, ArrayList deliveryNotes) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // writeError is overridden to throw, so any error reported while sending aborts the
            // whole send and reaches the rollback below.
            SendReportsByEmail sendReportsByEmail = new SendDeliveryNotesByEmail(getSession()) {
                @Override
                protected void writeError(String msg) throws Exception {
                    throw new ServerArchipelException(msg);
                }
            };
            sendReportsByEmail.setGrouppingUsed(true);
            if (sendReportsByEmail != null) {
                sendReportsByEmail.sendReportsByEmail(trans, getSession().getCurrentBusinessUnit().getPlant(), null,
                        deliveryNotes);
            }

            // Commit only after all notes are handled; any failure rolls back everything written
            // during the send.
            trans.commit();
        } catch (ProcessCancelledException pce) {
            if (trans != null)
                trans.rollback();
            return;
        } catch (Exception e) {
            if (trans != null)
                trans.rollback();
            try {
                // The error is reported to the callback before being passed to the central
                // handler.
                pl.setErrorMessage(getResourceBundle().getString("msgError1") + " " + e.getMessage());
            } catch (ProcessCancelledException e1) {
                throw new RuntimeException(e1);
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            // pl is dereferenced unconditionally here and in the error path, so a callback object
            // is required.
            pl.endProcess();
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public PersistentObject updateInvoiceBUForPackingNote(long id, long invBuID) throws ServerArchipelException {
        Transaction trans = null;
        PackingNote pn = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // The column is updated first and the packing note is then loaded inside the same
            // transaction, so the returned object reflects the new invoice business unit.
            pdPackingNote.updateColumn(trans, "PACKINGNOTE", "INVOICEBUSINESSUNIT_ID", id, Long.valueOf(invBuID));
            pn = new PackingNote(id);
            pdPackingNote.load(trans, pn);
            trans.commit();

        } catch (Exception e) {
            if (trans != null)
                trans.rollback();
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
            // the packing note is returned on every path
            return pn;
        }

    }

    /**
     * Returns the customer price for a delivery variation as of today. In each price pair -1 means
     * "not set"; the result is 0.0 when no product list entry exists or neither price is set.
     */
    public double getPriceForDeliveryVariation(long customerID, long productID, long sizeID, long finishingMethodID)
            throws ServerArchipelException {
        Transaction trans = null;
        double price = 0.0;
        try {
            Date today = new Date(System.currentTimeMillis());
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,
                    new Date(System.currentTimeMillis()), customerID, productID, sizeID, finishingMethodID);

            if (plpc != null) {
                ArrayList prices = pdProductListPerCustomer.getPrices(trans, plpc.getID(), productID, sizeID,
                        finishingMethodID, today);
                int chargeWashes = pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(trans, plpc.getID());
                // prices is expected to hold at least two Double entries; index 0 and index 1 are
                // the two alternative prices.
                if (((Double) prices.get(0)).doubleValue() == -1 && ((Double) prices.get(1)).doubleValue() == -1) {
                    price = 0.0;
                } else {
                    // take the price that is set, -1 if both prices are set
                    if (chargeWashes == 1) {
                        if (((Double) prices.get(0)).doubleValue() != -1
                                && ((Double) prices.get(1)).doubleValue() != -1)
                            price = -1;
                        else {
                            if (((Double) prices.get(0)).doubleValue() != -1)
                                price = ((Double) prices.get(0)).doubleValue();
                            else
                                price = ((Double) prices.get(1)).doubleValue();
                        }
                    } else {
                        // Mode 3 uses price 0, modes 2 and 0 use price 1; any other mode leaves
                        // 0.0. The chosen price may itself be -1 when only the other one is set.
                        if (chargeWashes == 3)
                            price = ((Double) prices.get(0)).doubleValue();
                        else if (chargeWashes == 2)
                            price = ((Double) prices.get(1)).doubleValue();
                        else if (chargeWashes == 0)
                            price = ((Double) prices.get(1)).doubleValue();
                    }
                }
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
        return price;
    }

    public ArrayList getPrices(long plpcID, long productID, long sizeID, long finishingMethodID, long date)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductListPerCustomer.getPrices(trans, plpcID, productID, sizeID, finishingMethodID,
                    ABSUtil.fromLongToDate(date));
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Returns null if the query fails.
     */
    public ArrayList getAllDTOContainers(SelectionCriteria sc) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList result = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            result = pdContainer.dynamicGetCollection(trans, sc);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return result;
    }

    /**
     * Returns null when the lookup fails, after the error has been handled.
     */
    public RouteStop getRouteStopForReturnRoute(RouteStop routeStop) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return pdRouteStop.getRouteStopForReturnRoute(trans, routeStop);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * The copy is created and the old stop deactivated in one transaction, so either both happen
     * or neither does.
     */
    public void createRouteStopCopy(RouteStop rs, long routeStopID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdRouteStop.create(trans, rs);
            pdRouteStop.inactivateRouteStop(trans, routeStopID);
            trans.commit();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public PackingNote loadPackingNoteForContainerShipping(long packingNoteNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNote.loadPackingNoteForContainerShipping(trans, packingNoteNumber);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public ArrayList<String> existsWeighingCategoryForPackingNoteLines(ArrayList<Long> packingNotes)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return pdPackingNoteLine.existsWeighingCategoryForPackingNoteLines(trans, packingNotes);
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Loads the container into the line's own container object, then finds or creates the weighing
     * ticket and line; the returned line replaces the one passed in. If an error occurs, the
     * argument is returned unchanged and nothing is committed.
     */
    public WeighingTicketLine updateContainerAndCreateWeighingTicketLine(WeighingTicketLine wtl)
            throws ServerArchipelException {

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // load the container
            Container container = wtl.getContainer();
            pdContainer.load(trans, container);

            // find the weighing ticket and its line, or create them if they
            // do not exist
            wtl = pdWeighingTicket.existOrCreateWeighingTicketAndLine(trans, wtl);

            trans.commit();

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return wtl;
    }

    /**
     * Issues the non-unique sales items of a packing note line through an
     * IssueNonUniqueSalesItemsJob
     */
    public void issueNonUniqueSalesItems(CallbackObject co, StockReservationPerGrade srpg, ArrayList stockRoomLocations,
            PackingNoteLine pnl) throws ServerArchipelException {
        // The job runs synchronously within this call; progress is reported through the given
        // callback object.
        IssueNonUniqueSalesItemsJob issueNonUniqueSalesItemsJob = new IssueNonUniqueSalesItemsJob(getSession(), co,
                srpg, stockRoomLocations, pnl);
        issueNonUniqueSalesItemsJob.issueItems();
    }

    public boolean existsTemporaryDeliveryStop(long dateL, long customerID, long productID, long sizeDefinitionID,
            long finishingMethodID) throws ServerArchipelException {

        Date date = ABSUtil.fromLongToDate(dateL);
        // -1 as distribution point means no restriction to a single distribution point.
        return existsTemporaryDeliveryStop(date, customerID, -1, productID, sizeDefinitionID, finishingMethodID);
    }

    /**
     * Looks for temporary delivery stops
     */
    public boolean existsTemporaryDeliveryStop(long dateL, long customerID, long distributionPointId, long productID,
            long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {

        Date date = ABSUtil.fromLongToDate(dateL);
        return existsTemporaryDeliveryStop(date, customerID, distributionPointId, productID, sizeDefinitionID,
                finishingMethodID);
    }

    private boolean existsTemporaryDeliveryStop(Date date, long customerID, long productID, long sizeDefinitionID,
            long finishingMethodID) throws ServerArchipelException {
        return existsTemporaryDeliveryStop(date, customerID, -1, productID, sizeDefinitionID, finishingMethodID);
    }

    /**
     * All public variants end here; errors are passed to the central handler and the result is
     * then false.
     */
    private boolean existsTemporaryDeliveryStop(Date date, long customerID, long onlyDistributionPointId,
            long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(
                    getSession());
            return deliveryService.existsTemporaryDeliveryStop(trans,
                    date, customerID, onlyDistributionPointId, productID,
                    sizeDefinitionID, finishingMethodID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return false;
    }

    public long getOldestCutoffDate(long packingNoteID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return ABSUtil.fromDateToLong(pdPackingNote.getOldestCutoffDate(trans, packingNoteID));
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public DeliveryHistory findLastDelivery(long customerID, long departmentID, long dipID, long productID,
            long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdDeliveryHistory.findLastDelivery(trans, customerID, departmentID, dipID, productID,
                    sizeDefinitionID, finishingMethodID);
        } finally {
            if (trans != null)
                TransactionManager.getInstance().releaseTransaction(trans);
        }
    }
}
