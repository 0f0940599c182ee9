package obvatia.bl.pwb;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.PrintQueueResidentialItem;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.scan.ScanProcedures;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.IPDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.IPDClientInvoiceCategory;
import obvatia.dal.pwb.IPDClientInvoiceCategoryCharge;
import obvatia.dal.pwb.IPDClientInvoiceCategoryProduct;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PWBMgr extends GenericManager implements IPWBMgr {
    private transient IPDClient pdClient;
    private transient IPDUniqueResidentialItem pdUniqueResidentialItem;
    private transient IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
    private transient IPDCustomerResidentialSettings pdCustomerResidentialSettings;
    private transient IPDCustomer pdCustomer;
    private transient IPDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
    private transient IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
    private transient IPDClientDeliveryNote pdClientDeliveryNote;
    private transient IPDClientInvoiceCategory pdClientInvoiceCategory;
    private transient IPDClientInvoiceCategoryProduct pdClientInvoiceCategoryProduct;
    private transient IPDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;
    private transient IPDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;

    /**
     * Reads, in one transaction, the data needed to outscan one scanned ID code. The dialog flags
     * are read through a ScanProcedures that shares the same transaction. The transaction is
     * always released; it is committed only on success.
     */
    public URIScanInfo getURIforOUTSCAN(String idCode, long batchID, boolean bulkScan, boolean late, int presortNumber, boolean throwUnknownIDException)
            throws ServerArchipelException {

        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            PWBProcedures pwbProcedures = new PWBProcedures(getSession());
            ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
            URIScanInfo po = pwbProcedures.getURIforOUTSCAN(trans, idCode, batchID, bulkScan, late, presortNumber, scanProcedures.getShowFlagsPerDialog(20), throwUnknownIDException);

            trans.commit();
            return po;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Accepts or rejects one item during outscan and returns the affected client delivery note.
     * The call passes -1 for the argument between the dialog flags and reopenPresortBatch. Nothing
     * is written unless the commit is reached.
     */
    public ClientDeliveryNote processURIForOUTSCAN(long uriID, long batchID, boolean accept, ArrayList scanFlags, boolean late, boolean updateLabel, boolean reopenPresortBatch, long clientIDToMove) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            PWBProcedures pwbProcedures = new PWBProcedures(getSession());
            ScanProcedures scanProcedures = new ScanProcedures(getSession(), trans);
            ClientDeliveryNote cdn = pwbProcedures.processURIForOUTSCAN(trans, uriID, batchID, accept, scanFlags, late, updateLabel, scanProcedures.getShowFlagsPerDialog(20), -1, reopenPresortBatch, clientIDToMove);

            trans.commit();
            return cdn;

        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Read-only lookup. The transaction is released without a commit.
     */
    public Client getClientToMove(long uriID, boolean late) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            PWBProcedures pwbProcedures = new PWBProcedures(getSession());
            return pwbProcedures.getClientToMove(trans, uriID, late);

        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Overload that keeps the item's own client, by passing -1 as newClientID.
     */
    public PrintQueueResidentialItem reprintLabel(long uriID, long labelPrinterID, long cdnID) throws ServerArchipelException {
        return reprintLabel(uriID, labelPrinterID, cdnID, -1);
    }

    public PrintQueueResidentialItem reprintLabel(long uriID, long labelPrinterID, long cdnID, long newClientID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            // The item is first loaded as a UniqueResidentialItemProduct. If that lookup finds no
            // row, it falls back to a plain UniqueResidentialItem with the same ID, so the method
            // works for both kinds of item.
            UniqueResidentialItem uri = new UniqueResidentialItemProduct(uriID);
            try {
                pdUniqueResidentialItemProduct.loadInfo(trans, (UniqueResidentialItemProduct) uri);
            } catch (NoDataFoundException ndfe) {
                uri = new UniqueResidentialItem(uriID);
            }

            // The base item data is loaded in both cases, after the product-specific load, so the
            // client and other common fields are present whichever subtype was chosen.
            pdUniqueResidentialItem.loadInfo(trans, uri);

            ClientDeliveryNote cdn = new ClientDeliveryNote(cdnID);
            // This stays -1 unless a delivery note ID above zero is given and the client has a
            // delivery note in that note's batch. It is only used to choose the delivery note
            // reference for the print queue record.
            long id = -1;
            // With cdnID of zero or below, the delivery note is never loaded. cdn then holds only
            // that ID, so cdn.getClient() below is whatever a bare ClientDeliveryNote holds.
            if (cdnID > 0) {
                pdClientDeliveryNote.loadInfo(trans, cdn);
                //now get the client's delivery note in this batch
                id = pdClientDeliveryNote.getClientDelNoteIDInBatch(trans, uri.getClient().getID(), cdn.getBatch().getID(), 6);
            } 
            // A newClientID of -1 (the value passed by the four-argument overload) keeps the
            // item's own client. Any value from 0 upward replaces the client ID before the client
            // is read. The replacement is made only on the in-memory item.
            if (newClientID > -1) {
                uri.getClient().setID(newClientID);
            }

            // The client must be read after the newClientID override, so the label is built for
            // the substituted client when one is given.
            Client client = pdClient.getClientByID(trans, uri.getClient().getID());
            CustomerResidentialSettings crs = new CustomerResidentialSettings(client.getCustomer().getID());
            pdCustomerResidentialSettings.loadInfo(trans, crs);
            //an inactive client is replaced according to the customer's residential settings
            if (!ABSUtil.isActive(client.getDateActive(), client.getDateInactive())) {
                //check whether inactive client is allowed
                if (crs.getAllowInactiveClients() == 2) {
                    // A setting of 2 replaces the inactive client with the pool client chosen from
                    // the customer's residential settings.
                    client = pdClient.getPoolClient(trans, crs, client);
                } else if (crs.getAllowInactiveClients() == 1) {
                    // A setting of 1 falls back to the client of the loaded delivery note. Any
                    // other value keeps the inactive client unchanged.
                    client = cdn.getClient();
                }
            }
            uri.setClient(client);
            // The settings are attached to the customer so the print queue record can read them
            // from the item without loading them again.
            client.getCustomer().setCustomerResidentialSettings(crs);
            PrintQueueResidentialItem pq = null;
            // The delivery note reference is chosen in order: the client's note found in the
            // batch, then the given cdnID if above zero, and otherwise -1. For example, with cdnID
            // 500 and a found note 812, the value is 812; with cdnID 0 it is -1.
            pq = applicationAccessService.createResidentialPrinterQueueRecord(trans, uri, labelPrinterID, crs.getLabelLayout().getID(), id > 0 ? id : (cdnID > 0 ? cdnID : -1), 1, true, false, true);


            trans.commit();
            return pq;
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
            return null;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Overload that covers all clients and all presort numbers, with -1 for both.
     */
    public ArrayList getDataForCompletnessCheckOutscanSort(long batchID) throws ServerArchipelException {
        return getDataForCompletnessCheckOutscanSort(batchID, -1, -1);
    }

    /**
     * Passing clientID -1 returns three lists: missing products, incomplete delivery notes, and
     * customers with special scan info. Passing a client ID returns two lists: that client's
     * missing products and its special scan info. The list positions therefore differ between the
     * two modes. For example, in client mode index 1 holds special scan info, while in batch mode
     * it holds incomplete notes.
     */
    public ArrayList getDataForCompletnessCheckOutscanSort(long batchID, long clientID, int presortNumber) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList first = null;
        ArrayList second = null;
        ArrayList third = null;
        try {
            // The module check is made before the transaction is taken. Without the module, the
            // special scan entry stays null but keeps its place in the result.
            boolean hasSpecialResidentialScan = AppServer.getInstance().hasModule("SPECIALRESIDENTIALSCANS");
            trans = TransactionManager.getInstance().getTransaction(getSession());
            // When all clients are covered, the client filter is passed on as -1 to both the
            // missing-products and the special-scan queries.
            if (clientID == -1) {
                first = pdClientDeliveryNoteLine.getMissingProducts(trans, batchID, -1, presortNumber);
                second = pdClientDeliveryNoteLine.getIncompleteDeliveryNotes(trans, batchID, presortNumber);
                third = null;
                if (hasSpecialResidentialScan) {
                    third = pdCustomer.getCustomersWithSpecialScanInfo(trans, batchID, -1, presortNumber);
                }
            } else {
                first = pdClientDeliveryNoteLine.getMissingProducts(trans, batchID, clientID, presortNumber);
                if (hasSpecialResidentialScan) {
                    second = pdCustomer.getCustomersWithSpecialScanInfo(trans, batchID, clientID, presortNumber);
                }
            }

            // Null entries are added as they are, so callers can rely on fixed positions rather
            // than on the list size alone.
            ArrayList result = new ArrayList();
            result.add(first);
            result.add(second);
            if (clientID == -1) {
                result.add(third);
            }
            return result;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllClientDeliveryNoteLines(long clientDeliveryNoteID) throws ServerArchipelException {
        return pdClientDeliveryNoteLine.loadAll(clientDeliveryNoteID);
    }

    /** 
     * Checks whether a batch can be closed: no items of the batch may still be scanned in
     * and every delivery note line must be counted out.
     */
    public boolean canCloseBatch(long batchID) throws ServerArchipelException {
        return canCloseBatch(batchID, -1);
    }

    /**
     * Returns false as soon as any item of the batch is still scanned in, so the count of lines
     * not yet counted out is skipped in that case. A presortNumber of -1 is what the one-argument
     * overload passes.
     */
    public boolean canCloseBatch(long batchID, int presortNumber) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            int items = pdUniqueResidentialItem.countItemsScannedInForBatch(trans, batchID, presortNumber);
            if (items > 0) {
                return false;
            }
            return (pdClientDeliveryNoteLine.countDeliveryNoteLineNotCountedOut(trans, batchID, presortNumber) == 0);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Method that returns the BusinessUnit for that the invoices can be emitted 
     * for the given weighing category
     */
    public BusinessUnit getInvoiceBusinessUnit(WeighingCategory wc) throws ServerArchipelException {
        // A failure is handed to ExceptionHandlerServer. If that handler returns, the method falls
        // through and returns null.
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pwbService.getInvoiceBusinessUnit(trans, wc);

        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * Returns the items of a given ClientDeliveryNoteLine, selected by the delayed flag
     */
    public ArrayList getClientDeliveryNoteLineDelItems(long clientDelNoteLineID, boolean delayed) throws ServerArchipelException {
        Transaction trans = null;
        ArrayList result = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            result = pdClientDeliveryNoteLineScan.getClientDeliveryNoteLineDelItems(trans, clientDelNoteLineID, delayed);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return result;
    }

    /**
     * On failure the method returns null, the initial value of ret, unless the handler throws.
     */
    public ClientResident getClientByName(long customerId, String name) throws ServerArchipelException {
        Transaction trans = null;
        ClientResident ret = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ret = pdClient.getClientByName(trans, customerId, name);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return ret;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }

        return ret;
    }

    /**
     * Delivery point to be put on client delivery note lines
     */
    public long getCLientDeliveryPointForDeliveryNote(long clientID) throws ServerArchipelException {
        // Returns -1 when the service call yields nothing else to assign. Exceptions are not
        // caught here; they leave after the transaction is released.
        Transaction trans = null;
        long result = -1;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            result = pwbService.getCLientDeliveryPointForDeliveryNote(trans, clientID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return result;
    }

    public ArrayList<ClientDeliveryNote> getClientDelNotesInBatchForPaterNoster(long batchID) throws ServerArchipelException {
        ArrayList<ClientDeliveryNote> ret = null;
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            ret = pdClientDeliveryNote.getClientDelNotesInBatchForPaterNoster(trans, batchID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            return ret;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }

        return ret;
    }

    /**
     * This form always passes true as the final flag to the persistence call. The overload below
     * lets the caller choose it.
     */
    public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, ArrayList clientDelNotes) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdClientDeliveryNote.getClientDelNotesInBatchForPrint(trans, batchID, customerFilter, presortNumber, clientDelNotes, true);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public List<ClientDeliveryNote> getClientDelNotesInBatchForPrint(long batchID, int customerFilter, int presortNumber, ArrayList clientDelNotes, boolean bInscan) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdClientDeliveryNote.getClientDelNotesInBatchForPrint(trans, batchID, customerFilter, presortNumber, clientDelNotes, bInscan);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllClientInvoiceCategoryProducts(long clientInvoiceCategoryID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdClientInvoiceCategoryProduct.loadAll(trans, clientInvoiceCategoryID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * Stores the whole product list of one client invoice category in a single storeAll call on
     * one transaction.
     */
    public void updateClientInvoiceCategoryProduct(long clientInvoiceCategoryID, ArrayList allProductsPerClientInvoiceCategory) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            pdClientInvoiceCategoryProduct.storeAll(trans, clientInvoiceCategoryID, allProductsPerClientInvoiceCategory);

        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                trans.commit();
            }
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * A product entry is identified by category, product, size and finishing method IDs together,
     * and all four are passed to remove.
     */
    public void deleteClientInvoiceCategoryProduct(long clientInvoiceCategoryID, long productID, long sizeID, long finMethID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            pdClientInvoiceCategoryProduct.remove(trans, clientInvoiceCategoryID, productID, sizeID, finMethID);

            trans.commit();
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public ArrayList getAllAvailableProductsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdClientInvoiceCategoryProduct.getAllAvailableProductsPerClientInvoiceCategory(trans, customerID, clientInvoiceCategoryID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public ArrayList getAllClientsPerClientInvoiceCategory(long customerID, long clientInvoiceCategoryID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            return pdClientInvoiceCategory.getAllClientsPerClientInvoiceCategory(trans, customerID, clientInvoiceCategoryID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public ArrayList getAllClientInvoiceCategoryCharges(long clientInvoiceCategoryID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdClientInvoiceCategoryCharge.loadAll(trans, clientInvoiceCategoryID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    /**
     * Builds a key object from the parent category ID and the charge ID and loads it in place. The
     * same object is returned, without a transaction from this manager.
     */
    public PersistentObject getClientInvoiceCategoryCharge(long parentID, long specialcharge_id) throws ServerArchipelException {
        ClientInvoiceCategoryCharge obj = new ClientInvoiceCategoryCharge();
        obj.setClientInvoiceCategory(new ClientInvoiceCategory(parentID));
        obj.setID(specialcharge_id);
        pdClientInvoiceCategoryCharge.load(obj);
        return obj;
    }

    /**
     * Method to retrieve all the data to create the "Delivery note report"
     */
    public ArrayList printClientDeliveryNoteReport(long buID, long customerID, long minDepartment, long maxDepartment, long minClient, long maxClient, int year, int week, long minBatchnr, long maxBatchnr, long minNote, long maxNote, long lminDate, long lmaxDate) throws ServerArchipelException {
        // The long arguments are converted to SQL dates before the transaction is opened. The
        // min/max pairs are passed on as range bounds for the report query.
        Date minDate = ABSUtil.fromLongToDate(lminDate);
        Date maxDate = ABSUtil.fromLongToDate(lmaxDate);

        Transaction trans = null;
        ArrayList result = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            result = pdClientDeliveryNote.getCollectionForClientDeliveryNoteReport(trans, buID, customerID, minDepartment, maxDepartment, minClient, maxClient, year, week, minBatchnr, maxBatchnr, minNote, maxNote, minDate, maxDate);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return result;

    }

    /**
     * Stores the whole charge list of one client invoice category in a single storeAll call.
     */
    public void updateClientInvoiceCategoryCharge(long clientInvoiceCategoryID, ArrayList allChargesPerClientInvoiceCategory) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            pdClientInvoiceCategoryCharge.storeAll(trans, clientInvoiceCategoryID, allChargesPerClientInvoiceCategory);

        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                trans.commit();
            }
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void deleteClientInvoiceCategoryCharge(long clientInvoiceCategoryID, long specialChargeID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            pdClientInvoiceCategoryCharge.remove(trans, clientInvoiceCategoryID, specialChargeID);

            trans.commit();
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * Delegates straight to the persistence layer, with no transaction handled here. The returned
     * long is what create yields for the new charge.
     */
    public long addClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge obj) throws ServerArchipelException {
        return pdClientInvoiceCategoryCharge.create(obj);
    }

    public void updateClientInvoiceCategoryCharge(ClientInvoiceCategoryCharge obj) throws ServerArchipelException {
        pdClientInvoiceCategoryCharge.store(obj);
    }

    public ArrayList getAllClientDeliveryNoteSpecCharges(long clientDeliveryNoteID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());
            return pdClientDeliveryNoteSpecCharge.loadAll(trans, clientDeliveryNoteID);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
        return null;
    }

    public PersistentObject getClientDeliveryNoteSpecCharge(long clientDeliveryNoteSpecChargeID) throws ServerArchipelException {
        ClientDeliveryNoteSpecCharge obj = new ClientDeliveryNoteSpecCharge();
        obj.setID(clientDeliveryNoteSpecChargeID);
        pdClientDeliveryNoteSpecCharge.load(obj);
        return obj;
    }

    /**
     * Stores all special charges of one client delivery note, given by parentID, in one storeAll
     * call.
     */
    public void updateClientDeliveryNoteSpecCharge(long parentID, ArrayList allChargesPerClientDeliveryNote) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            pdClientDeliveryNoteSpecCharge.storeAll(trans, parentID, allChargesPerClientDeliveryNote);

        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            if (trans != null) {
                trans.commit();
            }
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public void deleteClientDeliveryNoteSpecCharge(long clientDeliveryNoteSpecChargeID) throws ServerArchipelException {
        Transaction trans = null;

        try {
            trans = TransactionManager.getInstance().getTransaction(getSession());

            pdClientDeliveryNoteSpecCharge.remove(trans, clientDeliveryNoteSpecChargeID);

            trans.commit();
        } catch (Exception e) {
            if (trans != null) {
                trans.rollback();
            }
            ExceptionHandlerServer.handle(e);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    public long addClientDeliveryNoteSpecCharge(ClientDeliveryNoteSpecCharge obj) throws ServerArchipelException {
        return pdClientDeliveryNoteSpecCharge.create(obj);
    }

    public void updateClientDeliveryNoteSpecCharge(ClientDeliveryNoteSpecCharge obj) throws ServerArchipelException {
        pdClientDeliveryNoteSpecCharge.store(obj);
    }

    /**
     * Price recalculation for the given batches runs in a new ClientDeliveryNoteProcessing bound
     * to this session. The progress callback and reprint value are passed through unchanged.
     */
    public void recalculatePrices(CallbackObject progress, ArrayList batches, int reprint) throws ServerArchipelException {
        new ClientDeliveryNoteProcessing(getSession()).recalculatePrices(progress, batches, reprint);
    }
}
