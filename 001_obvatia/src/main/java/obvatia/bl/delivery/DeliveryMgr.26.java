package obvatia.bl.delivery;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.delivery.IPDDeliveryNoteRemark;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDPickedUpContainers;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

/**
 * Scoped proxy on the class itself, so callers get a proxy of this class instead of an
 * interface-only proxy.
 */
@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class DeliveryMgr extends GenericManager implements IDeliveryMgr {

    /**
     * Transient, so these DAL handles are not serialized with the manager.
     */
    private transient IPDPackingNote pdPackingNote;
    private transient IPDPackingNoteLine pdPackingNoteLine;
    private transient IPDDeliveryVariations pdDeliveryVariations;
    private transient IPDStandardDeliveryLine pdStandardDeliveryLine;
    private transient IPDDistributionPoint pdDistributionPoint;
    private transient IPDStop pdStop;
    private transient IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private transient IPDProductListPerCustomer pdProductListPerCustomer;
    private transient IPDPickedUpContainers pdPickedUpContainers;
    private transient IPDDeliveryNoteRemark pdDeliveryNoteRemark;

    public void processSinglePackingNoteFromMultiReadOutscan(PackingNote packingNote) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The packing note must be loaded before processing, because the caller's object may
            // lack the fields that processing reads.
            pdPackingNote.loadInfo(trans, packingNote);
            // Only for the company whose short name matches the ELI code (case-insensitive),
            // delivered quantities are set equal to ordered quantities before processing, so the
            // processing works on those quantities.
            if (CustomerCode.ELI.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName())) {
                pdPackingNoteLine.updateDeliveredWithOrderedAllPackingNoteLines(trans, packingNote);
            }
            deliveryService.processDeliveryNote(trans, null, packingNote,
                    getSession().getCurrentBusinessUnit().getPlant(), false, false);
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public int getPackingSequenceForDeliveryVariations(long productID) throws ServerArchipelException {
        Transaction trans = null;
        // -999 is returned when the lookup fails and the exception handler does not rethrow, so
        // callers can tell it apart from a real sequence.
        int packingSequence = -999;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            packingSequence = deliveryService.getPackingSequenceForDeliveryVariations(trans, productID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return packingSequence;
    }

    public List<PackingNoteLine> findPackingNoteLinesFromMultiplePackingNotes(List<PackingNote> packingNotes)
            throws ServerArchipelException {
        Transaction trans = null;
        // Stays null if the lookup fails and the handler does not rethrow.
        List<PackingNoteLine> packingNoteLines = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            packingNoteLines = deliveryService.findPackingNoteLinesFromMultiplePackingNotes(trans, packingNotes);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return packingNoteLines;
    }

    public void storeAllPackingNoteLines(List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // All lines are stored in one transaction and committed together; an empty list
            // commits nothing.
            for (PackingNoteLine pnl : packingNoteLines) {
                pdPackingNoteLine.store(trans, pnl);
            }
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updateContainersForMultiReadPackingNotes(long container, PackingNote bulkPackingNote,
            List<PackingNote> packingNotes) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            deliveryService.updateContainersForMultiReadPackingNotes(trans, container, bulkPackingNote, packingNotes);
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean hasScanProductsOnPackingNoteLines(PackingNote packingNote) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.hasScanProductsOnPackingNoteLines(trans, packingNote);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            // A failed check reports no scan products instead of propagating, unless the handler
            // rethrows.
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updateAllPakingNotesWithBulkPackingNoteNull(List<PackingNote> packingNotes) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            deliveryService.updateAllPakingNotesWithBulkPackingNoteNull(trans, packingNotes);
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void storeAllPackingNoteLinesAndProcessPackingNote(PackingNote packingNote,
            List<PackingNoteLine> packingNoteLines) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Same single-transaction rule: lines and the processing they feed are committed
            // together or not at all.
            for (PackingNoteLine pnl : packingNoteLines) {
                pdPackingNoteLine.store(trans, pnl);
            }
            // Origin 14 routes the note through the bulk delivery note processing instead of the
            // single delivery note processing; the stored lines are written first so either path
            // sees them.
            if (packingNote.getOrigin() == 14) {
                deliveryService.processPackingNotesLinkedToBulkDeliveryNote(trans, packingNote);
            } else {
                deliveryService.processDeliveryNote(trans, null, packingNote,
                        getSession().getCurrentBusinessUnit().getPlant(), false, false);
            }
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updateStatusInProgressForPackingNotesMultiReadShipment(List<PackingNote> packingNotes)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Looks up the packing note ("PN") status with code "20" once and applies it to every
            // note in the list within a single commit.
            Status statusInProgress = deliveryService.getStatus(trans, "PN", "20");
            for (PackingNote pn : packingNotes) {
                // A failure partway through skips the commit, so no status change from this call
                // is committed.
                pdPackingNote.updatePackingNoteStatus(trans, pn.getID(), statusInProgress.getID());
            }
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updateOrderedQuantitiesOnPNL(int quantity, long pnlID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdPackingNoteLine.updateOrderedQuantitiesOnPNL(trans, quantity, pnlID);
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean canDeleteStandardDeliveryLineCheckRentalQuantityAdjustment(long plpdpID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // More than one standard delivery line for this ID means deleting one still leaves
            // another, so rental quantity adjustments need not be checked.
            if (pdStandardDeliveryLine.getLineCountPerPLPDP(trans, plpdpID) > 1) {
                return true;
            }
            // When this is the last standard delivery line, any rental quantity adjustment on the
            // same ID blocks the delete; with none left, deleting is allowed.
            if (pdRentalQuantityAdjustment.getLineCountPerPLPDP(trans, plpdpID) > 0) {
                return false;
            }
            return true;
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            // A lookup failure answers false, so the delete is refused rather than allowed.
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * These methods have no catch, so a ServerArchipelException reaches the caller directly; the
     * finally still releases the transaction.
     */
    public List<Customer> findAllCustomersForRouteControl(RouteControl routeControl) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.findAllCustomersForRouteControl(trans, routeControl);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public List<PickedUpContainers> findPickedUpContainersForCustomer(RouteControl routeControl, Customer customer)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.findPickedUpContainersForCustomer(trans, routeControl, customer);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public List<PickedUpContainers> findPickedUpContainersForRouteControl(RouteControl routeControl)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.findPickedUpContainersForRouteControl(trans, routeControl);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void addContainerPickedUpsIfNeededAtInitialization(RouteControl routeControl) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            deliveryService.addContainerPickedUpsIfNeededAtInitialization(trans, routeControl);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public Stop getFirstStopForCustomerInRouteControl(RouteControl routeControl, Customer customer) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // The trailing true is passed through to the stop query; only the first stop returned
            // is loaded.
            List<Stop> stops = pdStop.getStopsForCustomerInRouteControl(trans, customer.getID(), routeControl.getID(), true);
            // No stop for this customer on the route control gives null, not an exception.
            if (stops.isEmpty()) {
                return null;
            }
            Stop stop = stops.get(0);
            // The stop from the list is loaded with full details before it is returned.
            pdStop.load(trans, stop);
            return stop;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void updatePickedUpContainersQuantity(PickedUpContainers pickedUpContainers, int quantity) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            pdPickedUpContainers.updatePickedUpContainersQuantity(trans, pickedUpContainers, quantity);
            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean canPrintPackingNote(long packingNoteID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNote.canPrintPackingNote(trans, packingNoteID);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            // A failed check reports that printing is not allowed.
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsPackingNoteLinkedToDeliveryNoteRemark(long deliveryNoteRemarkID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdDeliveryNoteRemark.existsPackingNoteLinkedToDeliveryNoteRemark(trans, deliveryNoteRemarkID);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void inactivateAllOtherDeliveryNoteRemarks(long plantID, long newDateInactive, long deliveryNoteRemarkID)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // Converts the epoch-style long to a date before the DAL call; the remark with the
            // given ID is passed along with the plant and the new inactive date.
            pdDeliveryNoteRemark.inactivateAllOtherDeliveryNoteRemarks(trans, 
                    plantID, ABSUtil.fromLongToDate(newDateInactive), deliveryNoteRemarkID);
            trans.commit();
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existsOverlappingDeliveryNoteRemark(long plantID, long dateActive, long dateInactive,
            long dnrID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdDeliveryNoteRemark.existsOverlappingDeliveryNoteRemark(trans, plantID,
                    ABSUtil.fromLongToDate(dateActive), dateInactive != -1 ? ABSUtil.fromLongToDate(dateInactive) : null, dnrID);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean arePrePackingNotes(List<Long> packingNoteIDs) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return deliveryService.arePrePackingNotes(trans, packingNoteIDs);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public List<DistributionPoint> getCollectionForDistributionPointSearchField(SelectionCriteria sc)
            throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdDistributionPoint.getCollectionForSearchField(trans, sc);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        // Reached only when the search failed and the handler did not rethrow; an immutable empty
        // list is returned.
        return Collections.emptyList();
    }

    public List<PackingNote> generateDeliveryNoteForCleanroomBatch(CallbackObject progress, long cleanroomBatchID, long cleanroomBatchNumber)
            throws ServerArchipelException {
        Transaction trans = null;
        ProxyCallbackProgressListener proxyPL = null;
        // Starts as an empty list so a handled failure returns an empty result rather than null,
        // unless the handler rethrows.
        List<PackingNote> packingNotes = new ArrayList<>();
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            proxyPL = new ProxyCallbackProgressListener(progress);
            proxyPL.startProcess();
            packingNotes = deliveryService.generateDeliveryNoteForCleanroomBatch(trans, proxyPL, cleanroomBatchID, cleanroomBatchNumber);
            trans.commit();
        } catch (Exception ex) {
            // Only this method rolls back explicitly on failure; the others rely on
            // releaseTransaction after an uncommitted transaction.
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
            // If getTransaction throws before line 385, proxyPL is still null here and this call
            // throws a NullPointerException that replaces the original exception.
            proxyPL.endProcess(getSession());
        }
        return packingNotes;
    }

    public void createDeliveryVariationFromCPL(PersistentObject deliveryVariation) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // An existing variation matching this one and its origin is found first, so repeated
            // calls accumulate into one row instead of creating duplicates. A positive ID means a
            // match; zero or less means none.
            long existingDVID = pdDeliveryVariations.getDeliveryVariationID(trans, deliveryVariation, ((DeliveryVariations) deliveryVariation).getOrigin());
            if (existingDVID > 0) {
                DeliveryVariations dv = new DeliveryVariations(existingDVID);
                pdDeliveryVariations.loadInfo(trans, dv);
                // Amounts add up: an existing amount of 3 plus an incoming 2 is stored as 5. The
                // caller's object is not stored in this branch.
                dv.setAmount(dv.getAmount() + ((DeliveryVariations) deliveryVariation).getAmount());
                pdDeliveryVariations.store(trans, dv);
            } else {
                pdDeliveryVariations.create(trans, (DeliveryVariations) deliveryVariation);
            }
            trans.commit();
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public int getPLPCChargeWashOnlyForCog(long chargeDate, long customerID, long productID, long sizeDefinitionID, long finishingMethodID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdProductListPerCustomer.getPLPCChargeWashOnlyForCog(trans, ABSUtil.fromLongToDate(chargeDate), customerID, productID, sizeDefinitionID, finishingMethodID);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
            // Zero is returned as the charge when the lookup fails.
            return 0;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean doPackingNotesHaveDeliveryVariations(List<Long> packingNoteIDs) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdDeliveryVariations.doPackingNotesHaveDeliveryVariations(trans, packingNoteIDs);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public boolean existOutstandingLines(long packingNoteID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdPackingNoteLine.existOutstandingLines(trans, packingNoteID);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.handle(ex);
            return false;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

}
