package obvatia.bl.pwb;

import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDPrintQueueResidentialItem;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientCategoryInventory;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientRentAdjustment;
import obvatia.dal.pwb.IPDInventoryCategory;
import obvatia.dal.pwb.IPDInventoryCategoryProduct;
import obvatia.dal.pwb.IPDLTXSortSessionLocContents;
import obvatia.dal.pwb.IPDLTXSortSessionLocation;
import obvatia.dal.pwb.IPDLTXSortingDeviceMessage;
import obvatia.dal.pwb.IPDLTXSortingStation;
import obvatia.dal.pwb.IPDLTXSortingStationLocation;
import obvatia.dal.pwb.IPDRaggedResidentialItem;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.pwb.IPDResidentialRent;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemFlag;
import obvatia.dto.DTOSortBatchQuantities;
import obvatia.dto.pwb.DTOResidentialItemScan;
import obvatia.dto.pwb.DTOUniqueResidentialItemWeb;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

 /**
  * Service façade over the pwb data-access objects. Every method takes its own transaction from
  * TransactionManager for the current session and hands it back in a finally block, so a
  * transaction is released even when the call throws. Only methods that change data commit;
  * read-only methods just release.
  */
 @Service @Scope (proxyMode = ScopedProxyMode.TARGET_CLASS) public class PWBMgr extends GenericManager implements IPWBMgr
{
    private transient IPDClient pdClient;
    private transient IPDUniqueResidentialItem pdUniqueResidentialItem;
    private transient IPDInventoryCategory pdInventoryCategory;
    private transient IPDClientCategoryInventory pdClientCategoryInventory;
    private transient IPDInventoryCategoryProduct pdInventoryCategoryProduct;
    private transient IPDRaggedResidentialItem pdRaggedResidentialItem;
    private transient IPDResidentialItemScan pdResidentialItemScan;
    private transient IPDUniqueResidentialItemFlag pdUniqueResidentialItemFlag;
    private transient IPDClientDeliveryNote pdClientDeliveryNote;
    private transient IPDBatch pdBatch;
    private transient IPDLTXSortingDeviceMessage pdLTXSortingDeviceMessage;
    private transient IPDLTXSortingStationLocation pdLTXSortingStationLocation;
    private transient IPDLTXSortSessionLocation pdLTXSortSessionLocation;
    private transient IPDLTXSortSessionLocContents pdLTXSortSessionLocContents;
    private transient IPDLTXSortingStation pdLTXSortingStation;
    private transient IPDPrintQueueResidentialItem pdPrintQueueResidentialItem;
    private transient IPDResidentialRent pdResidentialRent;
    private transient IPDClientRentAdjustment pdClientRentAdjustment;

    // The procedure runs inside this transaction and only becomes permanent at the commit below.
    // If cancelSortDeviceScan throws, the commit is skipped and the transaction is released
    // without it.
    public void cancelSortDeviceScan (long uriID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            PWBProcedures pwbProcedures = new PWBProcedures (getSession ());
            pwbProcedures.cancelSortDeviceScan (trans, uriID);
            trans.commit ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    // Read-only lookup. Nothing is committed, and the transaction is released as soon as the
    // result has been returned.
    public DTOSortBatchQuantities getQuantitiesForSortDeviceScan (long ltxSortingStationID, long customerID, long workStationID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdClient.getQuantitiesForSortDeviceScan (trans, ltxSortingStationID, customerID, workStationID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    // Commits only after releaseUnusedForSortDeviceScan returns. A failure propagates to the
    // caller, and the finally block still releases the transaction.
    public void releaseUnusedForSortDeviceScan (long ltxSortSessionID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            pdLTXSortSessionLocation.releaseUnusedForSortDeviceScan (trans, ltxSortSessionID);
            trans.commit ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    @Override
    public ArrayList<UniqueResidentialItemFlag> loadResidentialFlagsForWeb (long parentID, long webUserLangID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdUniqueResidentialItemFlag.loadResidentialFlagsForWeb (trans, parentID, webUserLangID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public ArrayList getAllSortingStationLocationsForDeviceScanInfo (long sortSessionID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdLTXSortingStationLocation.getAllSortingStationLocationsForDeviceScanInfo (trans, sortSessionID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    @Override
    public ArrayList<DTOResidentialItemScan> getScansForUniqueItem (long residentialItemID) throws ServerArchipelException {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdResidentialItemScan.getScansForUniqueItem (trans, residentialItemID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    // Closes the batch first if it is still open, then updates the client delivery notes for the
    // sort session and returns whatever updateCDNForSortDeviceScan produced. If that step throws,
    // the method propagates the exception instead of returning an empty list.
    public ArrayList offLoadSessionForSortDeviceScan (long batchID, long ltxSortSessionID) throws ServerArchipelException
    {
        ArrayList cdnList = new ArrayList ();
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // -1 is the fallback when the status query yields nothing that converts to a long.
            // Because -1 is not 4, a missing batch is treated as not yet closed.
            long batchStatus = -1;
            // "WHERE 0 = 0" is a neutral first clause, so the criteria in sc can be appended to it
            // as further conditions.
            String sqlString = " SELECT B.STATUS FROM BATCH B WHERE 0 = 0 ";
            SelectionCriteria sc = new SelectionCriteria ();
            sc.addCondition ("B.BATCH_ID", 1, Long.valueOf (batchID), 9);
            batchStatus = ABSUtil.toLong ( pdBatch.selectOneColumnGeneric (trans, sqlString, sc), -1 );
            // Status 4 is read as "already closed". Only with that status is closeBatch skipped,
            // which keeps this method from closing a batch twice.
            boolean isBatchAlreadyClosed = batchStatus == 4;
            if ( !isBatchAlreadyClosed )
            {
                ArrayList batchList = new ArrayList ();
                batchList.add ( new Batch (batchID) );
                // closeBatch does not receive trans. Its effects are not governed by the commit at
                // the end of this method, and they are not undone if the delivery-note update
                // below fails.
                closeBatch ( new CallbackObject (), batchList, -1, false, -999, false );
            }

            // Runs after the close step, so the delivery notes are updated against a batch that
            // has already been brought to status closed.
            cdnList = pdClientDeliveryNote.updateCDNForSortDeviceScan (trans, batchID, ltxSortSessionID);
            trans.commit ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
        return cdnList;
    }

    public ArrayList<LTXSortSessionLocContents> offLoadGetLocationsForSortDeviceScan (long ltxSortSessionID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdLTXSortSessionLocContents.offLoadGetLocationsForSortDeviceScan (trans, ltxSortSessionID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    // Each element of the list must be an LTXSortSessionLocContents, even though the parameter
    // name suggests plain IDs; anything else throws ClassCastException on the cast. The
    // sort-session location each one points to is removed. A null or empty list removes nothing
    // but still commits. The method always returns null.
    public LTXSortSessionLocContents offLoadDeleteLocationForSortDeviceScan (ArrayList ltxSortSessionLocationIDList) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            if ( ltxSortSessionLocationIDList != null && !ltxSortSessionLocationIDList.isEmpty () )
            {
                for (Iterator it = ltxSortSessionLocationIDList.iterator (); it.hasNext ();)
                {
                    LTXSortSessionLocContents ltxSortSessionLocContents = (LTXSortSessionLocContents) it.next ();
                    // All removals share one transaction. A failure part-way through skips the
                    // commit, so the earlier removals in the loop are not committed either.
                    pdLTXSortSessionLocation.remove (trans, ltxSortSessionLocContents.getLtxSortSessionLocation ().getID ());
                }
            }
            trans.commit ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
        return null;
    }

    public ArrayList getCommandsForDevice (long workstationID, int messagetype, ArrayList actionList)
            throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdLTXSortingDeviceMessage.getCommandsForDevice (trans, workstationID, messagetype, actionList);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    // Result codes: -1 means the corrected note is already invoiced, -2 means it has already been
    // corrected by this correction note, and 0 means the correction may proceed. The invoiced
    // check wins when both conditions hold.
    public int verifyCorrectedNote (long correctionNoteId, long correctedNoteId) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );

            boolean isInvoiced = pdClientDeliveryNote.isNoteInvoiced ( trans, correctedNoteId );

            // Checked before the "already corrected" test, so an invoiced note always reports -1.
            if ( isInvoiced )
                return -1;

            boolean isAlreadyCorrected = pdClientDeliveryNote.isNoteAlreadyCorrected ( trans, correctedNoteId, correctionNoteId );

            if ( isAlreadyCorrected )
                return -2;
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle ( e );
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction ( trans );
        }
        return 0;
    }

    @Override
    public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcode (String IDCODE, long customerID, boolean seqOne) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdUniqueResidentialItem.existsUniqueResidentialItemForIDcode (trans, IDCODE, customerID, seqOne);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    @Override
    public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcode (String IDCODE, long customerID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdUniqueResidentialItem.existsSecondaryUniqueResidentialItemForIDcode (trans, IDCODE, customerID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    @Override
    public DTOUniqueResidentialItemWeb existsUniqueResidentialItemForIDcodeAndPlant (String IDCODE, long webUserPlantID, boolean seqOne) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdUniqueResidentialItem.existsUniqueResidentialItemForIDcodeAndPlant (trans, IDCODE, webUserPlantID, seqOne);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    @Override
    public DTOUniqueResidentialItemWeb existsSecondaryUniqueResidentialItemForIDcodeAndPlant (String IDCODE, long webUserPlantID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdUniqueResidentialItem.existsSecondaryUniqueResidentialItemForIDcodeAndPlant (trans, IDCODE, webUserPlantID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    @Override
    public long existsRaggedItemForIDcode (String IDCODE, long webUserPlantID, boolean primaryID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdRaggedResidentialItem.existsRaggedItemForIDcode (trans, IDCODE, webUserPlantID, primaryID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    @Override
    public DTOUniqueResidentialItemWeb loadUniqueResidentialItemForWeb (long itemID, long languageID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdUniqueResidentialItem.loadUniqueResidentialItemForWeb (trans, itemID, languageID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    // Creates the client from the given object and returns that same instance once the commit has
    // succeeded.
    public ClientResident addClientResidentForWeb (ClientResident clientResident) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            pdClient.create (trans, clientResident);
            trans.commit ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
        return clientResident;
    }

    // Stores the client through pdClient.store and returns the instance that was passed in.
    public ClientResident updateClientResidentForWeb (ClientResident clientResident) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            pdClient.store (trans, clientResident);
            trans.commit ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
        return clientResident;
    }

    // Uses storeInfo rather than store, so it writes only what storeInfo covers. The object passed
    // in is what gets returned.
    public ClientResident updateClientResidentInfoForWeb (ClientResident clientResident) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            pdClient.storeInfo (trans, clientResident);
            trans.commit ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
        return clientResident;
    }

    public boolean isBatchClosed (long batchId) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdBatch.isBatchClosed (trans, batchId);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }


    // Fills row and position codes into the passed URIScanInfo and returns that same object. No
    // commit is made, so nothing written through this transaction is kept.
    public URIScanInfo getURIforOUTSCANSORTDEVICEProcessCount (URIScanInfo usi, long ltxsortsessionID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // The PWBProcedures instance is created and immediately discarded; nothing in this
            // method uses it.
            new PWBProcedures (getSession ());
            pdLTXSortingStation.loadRowCodeAndPositionCode (trans, usi, ltxsortsessionID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
        return usi;
    }

    // Returns null when the lookup fails and ExceptionHandlerServer.handle returns without
    // throwing.
    public ArrayList getPrintQueueResidentialItemsPerClient (long clientID, long fromDate) throws ServerArchipelException
    {
        ArrayList ret = null;
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            // fromDate arrives as a long and is converted with ABSUtil.fromLongToDate before it
            // reaches the query.
            ret = this.pdPrintQueueResidentialItem.getPrintQueueResidentialItemsPerClient (trans, clientID, ABSUtil.fromLongToDate ( fromDate ));
        }
        catch ( Exception e )
        {
            ExceptionHandlerServer.handle ( e );
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
        return ret;
    }

    // Updates the print queue for all the given client IDs in a single transaction, so the charge
    // flag is applied to every client or, if anything fails, to none.
    public void updateAllPrintQueueResidentialItem (ArrayList clientIDs, boolean charge) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            this.pdPrintQueueResidentialItem.updateAllPrintQueueResidentialItem (trans, clientIDs, charge);
            trans.commit ();
        }
        catch ( Exception ex )
        {
            // Here the exception is handled before the rollback. If handle rethrows, the rollback
            // line is never reached and only releaseTransaction runs.
            ExceptionHandlerServer.handle ( ex );
            // trans is still null when getTransaction itself failed, so there is nothing to roll
            // back in that case.
            if ( trans != null )
                trans.rollback ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public boolean existsCustomersInBatchForDeliveryNotePrinting (long batchID, int[] printCDN) throws ServerArchipelException {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdBatch.existsCustomersInBatchForDeliveryNotePrinting (trans, batchID, printCDN);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public ArrayList getCollectionForSwitchBoard (SelectionCriteria sc) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdClient.getCollectionForSwitchBoard (trans, sc);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public boolean hasProductsAlreadyLinkedToClientCategory (long clientCategoryID,
            long inventoryCategoryID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdClientCategoryInventory.hasProductsAlreadyLinkedToClientCategory (trans, clientCategoryID,
                                                                                       inventoryCategoryID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    // The progress callback is handed straight to the data-access copy. The whole copy, including
    // any erase of existing products when eraseProducts is set, is one transaction and is rolled
    // back as a unit if it fails.
    public void copyProductsFromInventoryCategory (CallbackObject progress, long fromInventoryCategoryID,
                                                   long toInventoryCategoryID, long toCustomerID,
                                                   boolean eraseProducts, int useForInvoicing) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            pdInventoryCategoryProduct.copyProductsFromInventoryCategory (progress, trans, fromInventoryCategoryID,
                                                                            toInventoryCategoryID, toCustomerID,
                                                                            eraseProducts, useForInvoicing);
            trans.commit ();
        }
        catch ( Exception ex )
        {
            // Rolls back before handing the exception on, so nothing from a partly finished copy
            // is committed, whatever handle does afterwards.
            if ( trans != null )
                trans.rollback ();
            ExceptionHandlerServer.handle ( ex );
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public boolean existsInventoryCategoryForProduct (long productID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdInventoryCategoryProduct.existsInventoryCategoryForProduct (trans, productID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public Boolean[] getAllUsedForOptionSelected (long inventoryCategoryID,
            long customerID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdInventoryCategory.getAllUsedForOptionSelected (trans, inventoryCategoryID, customerID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    // The rent move for the customer is committed only when the data-access call returns normally.
    // Any exception leaves it uncommitted.
    public void moveRentForCustomer (long customerID, long clientID, long newClientID, long reasonCodeID, int mode) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            pdResidentialRent.moveRentForCustomer (trans, customerID, clientID, newClientID, reasonCodeID, mode);
            trans.commit ();
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public ArrayList<ClientRentAdjustmentView> loadAllForClientScreen (long clientID) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdClientRentAdjustment.loadAllForClientScreen (trans, clientID);
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    // deliveryDate is an epoch-style long that is converted to a date before the query. onlyActive
    // is passed through unchanged.
    public ArrayList getAllClientResidentsActiveOnDelivDate (SelectionCriteria sc, boolean onlyActive, long deliveryDate) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdClient.getCollectionResidents (trans, sc, onlyActive, ABSUtil.fromLongToDate ( deliveryDate ));
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    public ArrayList getAllClientPrivatePersonsActiveOnDelivDate (SelectionCriteria sc, boolean onlyActive, long deliveryDate) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            return pdClient.getCollectionPrivatePersons (trans, sc, onlyActive, ABSUtil.fromLongToDate ( deliveryDate ));
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    // Closes a correction delivery note using the batch taken from the note itself. The trailing
    // boolean flags are passed as false, false, true. Any failure rolls back this transaction
    // before the exception is handled.
    public void closeCorrectionClientDeliveryNote ( ClientDeliveryNote cdn ) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );

            ClientDeliveryNoteProcessing cdnProc = new ClientDeliveryNoteProcessing(getSession ());
            // cdn must carry a batch, because getBatch() is passed on as the batch to close
            // against.
            cdnProc.closeClientDeliveryNote(trans, cdn, null, cdn.getBatch(), null, null, false, false, true);

            trans.commit ();
        }
        catch ( Exception ex )
        {
            if ( trans != null )
                trans.rollback ();
            ExceptionHandlerServer.handle ( ex );
        }
        finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    // Cancels one delivery note by ID. A failure is rolled back before ExceptionHandlerServer sees
    // it.
    public void cancelClientDeliveryNote ( long cdnID ) throws ServerArchipelException
    {
        Transaction trans = null;
        try
        {
            trans = TransactionManager.getInstance ().getTransaction ( getSession () );
            pdClientDeliveryNote.cancelClientDeliveryNote (trans, cdnID);
            trans.commit ();
        } catch (
                Exception ex
        )
        {
            if ( trans != null )
                trans.rollback ();
            ExceptionHandlerServer.handle ( ex );
        } finally
        {
            TransactionManager.getInstance ().releaseTransaction (trans);
        }
    }

    // Convenience overload that always passes false as the second argument to the two-argument
    // version.
    public long addClientDeliveryNoteWithLines (PersistentObject obj ) throws ServerArchipelException
    {
        return this.addClientDeliveryNoteWithLines ( obj, false);
    }
}
