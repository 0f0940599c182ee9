package obvatia.bl.pwb;

import obvatia.bl.GenericManager;
import obvatia.bl.HelperService;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.session.AppServer;
import obvatia.callback.CallbackObject;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDBatchColor;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDTouchScreenPage;
import obvatia.dto.util.DTORemoteDataContainerInfo;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ExceptionHandler;
import obvatia.util.ITableRowHelper;
import obvatia.util.RemoteDataContainer;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
public class PWBMgr extends GenericManager implements IPWBMgr {

	// #####################
	// ## PWU  : PWBMgr ##
	// #####################

    private transient IPDClient pdClient;
    private transient IPDCustomerResidentialSettings pdCustomerResidentialSettings;
    private transient IPDBusinessUnit pdBusinessUnit;
    private transient IPDBatchColor pdBatchColor;
    private transient IPDTouchScreenPage pdTouchScreenPage;
    private transient IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
    private transient IPDClientDeliveryNote pdClientDeliveryNote;
    private transient IPDBatch pdBatch;
    private transient IPDRouteStop pdRouteStop;
    private transient IPDRouteControl pdRouteControl;
    private transient IPDStop pdStop;

    public long addClientDeliveryNote(ClientDeliveryNote obj) throws ServerArchipelException {
        Transaction trans = null;
        long id = 0;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            id = this.pwbService.addClientDeliveryNote(trans, obj);
            trans.commit();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
            if (null != trans) {
                trans.rollback();
            }
        } finally {
            if (null != trans) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return id;
    }

    /**
	 * This method will create a new ClientDeliveryNote object and the
	 * corresponding lines.
	 * 
	 * @param obj
	 *            a PersistentObject representing the Client Delivery Note object
	 * @param isForCorrection
	 *            flag used to handle the case when the clientDeliveryNote
	 *            objects need to be linked
     * @return the ID of the created client delivery note
	 * @throws ServerArchipelException
	 *             in case of an invalid object passed to the method or an
	 *             internal exception is thrown when an internal action is
	 *             executed
	 */
	public long addClientDeliveryNoteWithLines(PersistentObject obj,
			boolean isForCorrection) throws ServerArchipelException {
        Transaction trans = null;
        boolean pwbRouteControlCreation = AppServer
                .getIntSettingValue("PWBROUTECONTROLCREATION") == 1;
        long id = 0;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());

            ClientDeliveryNote clientdeliverynote = (ClientDeliveryNote) obj;

            // A note number of zero or less means none was assigned yet. The next one is drawn per
            // process business unit, whose code is loaded first so it can be passed on.
            if (clientdeliverynote.getNoteNumber() <= 0) {
                pdBusinessUnit.loadInfo(trans, clientdeliverynote.getProcessBU());
                long noteNumber = this.pdClientDeliveryNote.getNoteNumber(trans,
                        clientdeliverynote.getProcessBU().getCode());
                clientdeliverynote.setNoteNumber(noteNumber);
            }

            // The sequence number continues after the highest one already in the batch. Without a
            // batch it starts at 1. Example: highest 4 gives 5.
            if (clientdeliverynote.getSequenceNumber() <= 0) {
                int seqNr = 0;
                if (null != clientdeliverynote.getBatch()) {
                    seqNr = this.pdClientDeliveryNote.getHighestSequenceNumberInBatch(trans,
                            clientdeliverynote.getBatch().getID());
                }
                clientdeliverynote.setSequenceNumber(seqNr + 1);
            }

            
            boolean hasRESIDENTDELNOTE = AppServer.getInstance().hasModule("RESIDENTDELNOTE");
            Batch batch = clientdeliverynote.getBatch();
            Integer presortNumber = null;
            // The presort number is set only when the RESIDENTDELNOTE module is active and the
            // client has a presort customer. Otherwise it is cleared to null.
            if (hasRESIDENTDELNOTE && pdCustomerResidentialSettings.clientHasPresortCustomer(trans, clientdeliverynote.getClient().getID())) {
                Client client = pdClient.getClientByID(trans, clientdeliverynote.getClient().getID());
                presortNumber = client.getPresortNumber();
            }

            clientdeliverynote.setPresortNumber(presortNumber);
            // The packing note is always cleared, so a new note never carries over a packing note
            // reference from the object passed in.
            clientdeliverynote.setPackingNote(null);

            if (isForCorrection && null != clientdeliverynote.getCorrectionClientDelNote()) {

                pdClientDeliveryNote.loadInfo(trans, clientdeliverynote.getCorrectionClientDelNote());

                // The dates are compared as their string forms. Route, stop number, route control
                // and stop are copied from the corrected note only when both notes have the same
                // delivery day.
                if (clientdeliverynote.getCorrectionClientDelNote().getDeliveryDate().toString().compareTo(
                        clientdeliverynote.getDeliveryDate().toString()) == 0) {// Zelfde stop wanneer zelfde leverdag
                    // - anders enkel via rit meegeven (indien mogelijk)

                    clientdeliverynote.setRoute(
                            clientdeliverynote.getCorrectionClientDelNote().getRoute());
                    clientdeliverynote.setStopNumber(
                            clientdeliverynote.getCorrectionClientDelNote().getStopNumber());
                    clientdeliverynote.setRouteControl(
                            clientdeliverynote.getCorrectionClientDelNote().getRouteControl());
                    clientdeliverynote.setStop(clientdeliverynote.getCorrectionClientDelNote().getStop());
                }
                // When no route was copied, the first route stop found for the customer on that
                // weekday, plant and delivery point is used. If none is found, the route stays
                // null.
                if (null == clientdeliverynote.getRoute()) {
                    ArrayList al = pdRouteStop.getAllRouteStopsForCustomerForDay(trans,
                            clientdeliverynote.getCustomer().getID(),
                            ABSUtil.getABSDayOfWeek(clientdeliverynote.getDeliveryDate()),
                            clientdeliverynote.getProcessBU().getPlant().getID(),
                            this.pwbService.getCLientDeliveryPointForDeliveryNote(
                                    trans, clientdeliverynote.getClient().getID()),
                            clientdeliverynote.getDeliveryDate());
                    if (null != al && !al.isEmpty()) {
                        RouteStop rst = (RouteStop) al.get(0);
                        clientdeliverynote.setRoute(rst.getRoute());
                        clientdeliverynote.setStopNumber(rst.getStopNumber());
                    }
                }
            }

            // With the PWBROUTECONTROLCREATION setting at 1, a route control for the route and
            // date is looked up. If none exists, one is created, because the note must reference
            // it.
            if (pwbRouteControlCreation && null != clientdeliverynote.getRoute()) {
                // Wanneer we rit perink creeren moeten we bijhorend blad er ook
                // maken (omdat we die referentie toewijzen aan het clientdeliverynote object)
                RouteControl rc = (RouteControl) pdRouteControl.
                        getRouteControlForRouteAndDate(trans,
                        clientdeliverynote.getRoute().getID(), clientdeliverynote.getDeliveryDate());
                if (null == rc) {
                    rc = PackingNoteGenerator.createNewRouteControl(this.getSession(), this.pdRouteControl,
                            trans,
                            clientdeliverynote.getRoute(),
                            clientdeliverynote.getDeliveryDate(),
                            null,
                            2,
                            false);


                }
                clientdeliverynote.setRouteControl(rc);
            }

            // A stop is only determined when there is a route and a route control but no stop yet,
            // where an ID below 1 counts as no stop.
            if ((null == clientdeliverynote.getStop() ||
                    clientdeliverynote.getStop().getID() < 1) &&
                    null != clientdeliverynote.getRouteControl() &&
                    null != clientdeliverynote.getRoute()) {
                Stop stop = null;
                // Failing to determine the stop is logged only. The note is still created without
                // a stop.
                try {
                    stop = deliveryService.determineStop(trans, null, clientdeliverynote,
                            clientdeliverynote.getRouteControl(),
                            false);
                    this.pdStop.load(trans, stop);

                    clientdeliverynote.setStop(stop);
                    // An explicitly given non-negative stop number is kept. Only a null or
                    // negative one is replaced by the stop's number.
                    if (null == clientdeliverynote.getStopNumber() || clientdeliverynote.getStopNumber() < 0) {
                        clientdeliverynote.setStopNumber(stop.getStopNumber());
                    }
                } catch (Exception ex) {
                    ExceptionHandler.handleWithLogOnly(ex, "Could not determine stop");
                }

            }

            id = this.pdClientDeliveryNote.create(trans, clientdeliverynote);

            // The presort batch is only created for new notes, not for corrections, and only after
            // the note itself exists.
            if (hasRESIDENTDELNOTE && null != batch && null != presortNumber && !isForCorrection) {
                new PWBProcedures(getSession()).createPresortBatchIfNotExists(trans,
                        batch.getID(), presortNumber, clientdeliverynote.getDeliveryDate());
            }

            ArrayList lines = clientdeliverynote.getClientDeliveryNoteLines();
            ClientDeliveryNoteLine cdl;
            if ((null != lines) && (lines.size() > 0)) {
                Iterator it = lines.iterator();
                while (it.hasNext()) {
                    cdl = (ClientDeliveryNoteLine) it.next();

                    // In correction mode each line is re-pointed to the ID of the note just
                    // created before it is stored.
                    if (isForCorrection) {
                        cdl.getClientDeliveryNote().setID(id);
                    }
                    this.pdClientDeliveryNoteLine.create(trans, cdl);
                }
            }
            trans.commit();

        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
            if (null != trans) {
                trans.rollback();
            }
        } finally {
            if (null != trans) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
        return id;
    }

	/**
	 * This method will update a ClientDeliveryNote object and its lines.
	 * 
	 * @param cdn
	 *            the ClientDeliveryNote object to update
	 * 
	 * @throws ServerArchipelException
	 *             in case an invalid object is passed to the method or an
	 *             internal exception is thrown when an internal action is
	 *             executed
	 */
    public void updateClientDeliveryNote(ClientDeliveryNote cdn) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			this.pdClientDeliveryNote.store(trans, cdn);

			// All lines are stored under the note's ID in the same transaction, so the note and
			// its lines commit together.
			this.pdClientDeliveryNoteLine.storeAll(trans, cdn.getID(),
					cdn.getClientDeliveryNoteLines());

			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method is used to retrieve all the products in the specified batch.
	 * 
	 * @param batchID
	 *            the unique ID of the batch
	 * @return an ArrayList containing the products
	 * @throws ServerArchipelException 
	 */
    public ArrayList getProductsInBatch(long batchID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            return this.pdBatch.getProductsInBatch(trans, batchID);
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
     * This method is used to start up the closure of a list of batches
     * 
     * @param progress The passed CallbackObject
     * @param batches An array of batches
     * @param employeeID ID of Employee
     * @param extraHandling flag used in the closing of the batches
     * @param lSpecificDelDate the specific delivery date
     * @param generateRDN flag determinating if RDN will be generated.
     * @throws ServerArchipelException
     */
    public void closeBatch(CallbackObject progress, ArrayList batches, long employeeID, boolean extraHandling,
            long lSpecificDelDate, boolean generateRDN) throws ServerArchipelException {
        // The delivery date is passed as a long and converted to a date before the closing is
        // delegated.
        Date specificDelDate = ABSUtil.fromLongToDate(lSpecificDelDate);
        new ClientDeliveryNoteProcessing(this.getSession()).closeBatch(progress, batches, employeeID, extraHandling,
                specificDelDate, generateRDN);
    }

    /**
     * This method is used to start up the closure of a list of batches
     *
     * @param progress The passed CallbackObject
     * @param batches An array of batches
     * @param employeeID ID of Employee
     * @param extraHandling flag used in the closing of the batches
     * @param lSpecificDelDate the specific delivery date
     * @param generateRDN flag determinating if RDN will be generated.
     * @param presortNumber the presort number
     * @throws ServerArchipelException
     */
    public ArrayList closeBatch(CallbackObject progress, ArrayList batches, long employeeID, boolean extraHandling,
           long lSpecificDelDate, boolean generateRDN, int presortNumber, boolean printCDN, boolean printRDN) throws ServerArchipelException {
        Date specificDelDate = ABSUtil.fromLongToDate(lSpecificDelDate);
        return new ClientDeliveryNoteProcessing(this.getSession()).closeBatch(progress, batches, employeeID, extraHandling, specificDelDate, generateRDN, presortNumber, printCDN, printRDN);
    }

	/**
	 * Retrieves all the Clients Delivery Note satisfying the given selection
	 * criteria in the form of a DTO.
	 * 
	 * @param sc
	 *            the SelectionCriteria object representing the information to
	 *            be retrieved
	 * @return an ArrayList object containing the retrieved Clients Delivery
	 *         Note as DTOs
     * @throws obvatia.exceptions.ServerArchipelException
	 */
	public ArrayList getAllClientsDelNoteForSearchField(CallbackObject pl,
			SelectionCriteria sc) throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdClientDeliveryNote.getCollectionForSearchField(pl, trans, sc);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method will retrieve a DTORemoteDataContainerInfo object containing
	 * lazy versions of the current page and the collection of clients delivery
	 * note corresponding to the selection
	 * 
	 * @param sc
	 *            an SelectionCriteria object representing the information to
	 *            retrieve
	 * @return a DTORemoteDataContainerInfo object containing the collection of
	 *         clients delivery note in their first page
	 * @throws ServerArchipelException in case of invalid data or some internal processing exception occurred
	 */
	public DTORemoteDataContainerInfo getClientDelNoteSRCDataContainer(CallbackObject pl,
			SelectionCriteria sc) throws ServerArchipelException {
		// Retrieve the data container to be used as a search result container
		ITableRowHelper tableRowHelper = new ClientDelNoteSRCTableRowHelper();
		RemoteDataContainer clientDelNoteSearchDataContainer = new RemoteDataContainer(
				getAllClientsDelNoteForSearchField(pl, sc), tableRowHelper, false);
		// The container is registered under a fixed name, so a new search replaces the previous
		// one. The destroy method below removes it by that same name.
		AppServer.registerRemoteDataContainer("clientDelNoteSearchDataContainer",
				clientDelNoteSearchDataContainer);
		return clientDelNoteSearchDataContainer
				.getDTORemoteDataContainerInfo("clientDelNoteSearchDataContainer");
	}

	/**
	 * Destroys the remote data container used to load the search results.
	 */
	public void destroyClientDelNoteSRCDataContainer() {
		AppServer.destroyRemoteDataContainer("clientDelNoteSearchDataContainer");
	}

	// #######################
	// ## PWU  : Batch ##
	// #######################

	/**
	 * This method will retrieve a DTORemoteDataContainerInfo object containing
	 * lazy versions of the current page and the collection of batch
	 * corresponding to the selection
	 * 
	 * @param sc
	 *            an SelectionCriteria object representing the information to
	 *            retrieve
	 * @return a DTORemoteDataContainerInfo object containing the collection of
	 *         batches in their first page
     * @throws ServerArchipelException 
	 */
	public DTORemoteDataContainerInfo getBatchSRCDataContainer(CallbackObject pl, SelectionCriteria sc,
			ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
		int intBATCHCODEUSAGE;
		try {
			// BATCHCODEUSAGE falls back to 0 when the setting cannot be read.
			intBATCHCODEUSAGE = AppServer.getIntSettingValue("BATCHCODEUSAGE");
		} catch (Exception e) {
			intBATCHCODEUSAGE = 0;
		}
		// Retrieve the data container to be used as a search
		// result container
		ITableRowHelper tableRowHelper = new BatchSRCTableRowHelper(
				this.getSession().getCurrentLanguage(), intBATCHCODEUSAGE);
		RemoteDataContainer batchSearchDataContainer = new RemoteDataContainer(
				getAllBatchesForSearchField(pl, sc, possibleStatuses, possibleOrigins),
				tableRowHelper, false);
		AppServer.registerRemoteDataContainer("batchSearchDataContainer",
				batchSearchDataContainer);
		return batchSearchDataContainer
				.getDTORemoteDataContainerInfo("batchSearchDataContainer");
	}

	/**
	 * Destroys the remote data container used for batches
	 */
	public void destroyBatchSRCDataContainer() {
		AppServer.destroyRemoteDataContainer("batchSearchDataContainer");
	}

	/**
	 * Retrieves all the Batches satisfying the given selection criteria in
	 * the form of a DTO.
	 * 
	 * @param sc
	 *            the SelectionCriteria object representing the information to
	 *            be retrieved
     * @param possibleStatuses
     * @param possibleOrigins
     * @return an ArrayList object containing the retrieved Batches as DTOs
     * @throws ServerArchipelException
	 */
    public ArrayList getAllBatchesForSearchField(CallbackObject pl, SelectionCriteria sc,
            ArrayList possibleStatuses, ArrayList possibleOrigins) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());

            ArrayList result = this.pdBatch.getCollectionForSearchField(pl, trans, sc, possibleStatuses, possibleOrigins);

            return result;
        } finally {
            if (null != trans) {
                TransactionManager.getInstance().releaseTransaction(trans);
            }
        }
    }

    /**
	 * Retrieves the next available batch number
	 * 
	 * @param week
	 *            the week number to search for
	 * @param year
	 *            the year to search for
	 * 
	 * @return the next batch number
	 */
    public long getNextAvailableBatchNumber(int year, int week) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // A BATCHNUMBERING setting of 0 means numbering restarts every week. Any other value
            // means it runs per year.
            boolean perWeek = AppServer.getIntSettingValue("BATCHNUMBERING") == 0;
            long batchnr = this.pdBatch.getNextAvailableBatchNumber(trans, perWeek, year, week);
            // Batch numbers are limited to four digits. Anything above 9999 wraps back to 1.
            if (batchnr <= 9999) {
                return batchnr;
            } else {
                return 1;
            }
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

    /**
	 * Retrieves the next batch number
	 * 
	 * @param week
	 *            the week number to search for
	 * @param year
	 *            the year to search for
	 * 
	 * @return the next batch number
	 */
    public long getNextBatchNumber(int year, int week) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            boolean perWeek = AppServer.getIntSettingValue("BATCHNUMBERING") == 0;
            long batchnr = this.pdBatch.getNextBatchNumber(trans, perWeek, year, week);
            // Same four-digit wrap as for the available number: a value above 9999 returns 1.
            if (batchnr <= 9999) {
                return batchnr;
            } else {
                return 1;
            }
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	/**
	 * This method will update the batch information that must be printed on
	 * the batch cards.
	 * 
	 * @param batchID
	 *            the ID of the batch for which we need to update the batch info
	 * 
	 */
    public ArrayList<Batch> updateBatchesForPrintBatchCards(long batchID) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            // The batch update and the returned list come from one transaction, which is committed
            // before returning.
            ArrayList<Batch> list = this.pdBatch.updateBatchesForPrintBatchCards(trans, batchID);
            trans.commit();
            return list;
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
    }

	/**
	 * This method will retrieve the color to use for the next batch
	 * 
	 * @return a BatchColor object containing the information about next color
	 *         to use
     * @throws ServerArchipelException 
	 */
	public BatchColor getNextBatchColor() throws ServerArchipelException {
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			return this.pdBatchColor.getNextBatchColor(trans);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
	}

	/**
	 * This method will retrieve the info about TouchScreen Buttons and their
	 * related settings Based on this info certain buttons will be marked as
	 * checked and the lines for the cdn will be updated
	 * 
	 * @param customerID
	 *            the ID of the customer so we could retrieve all the pages and
	 *            buttons settings
	 * 
	 * @return an ArrayList containing the info retrieved
     * @throws ServerArchipelException 
	 */
	public ArrayList getAllTouchScreenButtonsSettings(long customerID, int mode,
			boolean excludeSales, boolean allProductsSetting, SelectionCriteria sc)
			throws ServerArchipelException {
		ArrayList pages = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			pages = this.pdTouchScreenPage.getPagesAndTSB(trans, sc,
					customerID, excludeSales, allProductsSetting, mode);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return pages;
	}

	/**
	 * This method will retrieve the touch screen pages used for the bag tag
	 * soil count
	 * 
	 * @param customerID
	 *            the ID of the customer
	 * @param distributionPointID
	 *            the ID of the distribution point
	 * 
	 * @return an ArrayList containing the info retrieved
     * @throws ServerArchipelException 
	 */
	public ArrayList<TouchScreenPage> getAllTouchScreenPagesForBagTagSoilCount(long customerID,
			long distributionPointID) throws ServerArchipelException {
		ArrayList<TouchScreenPage> pages = null;
		Transaction trans = null;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
			pages = this.pdTouchScreenPage.getAllForBagTagSoilCount(trans, customerID, distributionPointID);
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
		return pages;
	}

	/**
	 * This method will update the clientdeliverynoteLine by setting the correct
	 * counting numbers and all more detailed settings
	 * 
	 * @param existingCdn
	 *            the clientdeliverynote we need to enhance, or null
	 * @param batch
     * @param customerID
     * @param clientID
     * @param in
	 * @param countButtons
	 *            all the buttons which have been counted
	 */
	public ClientDeliveryNote addCountingsPerClientDeliveryNote(ClientDeliveryNote existingCdn, Batch batch, long customerID, long clientID,
			boolean in, ArrayList countButtons) throws ServerArchipelException {
		Transaction trans = null;
		/*
		 * Finding the min-sort numbers in the countButtons will happen based on
		 * the join between finishingmethod and
		 * finishingmethod.finishingmethod_id_maxsort
		 */

		boolean fillDefaultCountedOut = AppServer
				.getBooleanSettingValue("FILLDEFAULTCOUNTEDOUT");

		ClientDeliveryNote mainClientDeliveryNote = existingCdn;
		try {
			trans = TransactionManager.getInstance().getTransaction(this.getSession());
					
			if (null != batch) {
				this.pdBatch.loadInfo(trans, batch);
				// A batch in status 0 is moved to status 2 on its first counting. Here it becomes
				// its own bulk master, and for presort or outscan-in-bulk customers it is tied to
				// the customer. This is stored only once, on that first counting.
				if (batch.getStatus() == 0) {
					batch.setStatus(2);
					batch.setBulkMasterBatch(batch);
                    CustomerResidentialSettings crs = new CustomerResidentialSettings(customerID);
                    this.pdCustomerResidentialSettings.loadInfo(trans, crs);
                    if (crs.isPresortCustomer() || crs.isOutscanBulk()) {
                        batch.setCustomer(new Customer(customerID));
                    }
                    this.pdBatch.store(trans, batch);
                }
                if (mainClientDeliveryNote == null) {
                    PWBProcedures pwbProcedures = new PWBProcedures(this.getSession());
                    mainClientDeliveryNote = pwbProcedures.getClientDeliveryNoteForBulk(trans, clientID, batch.getID(), -1);
                }
            }
            
            // Reached when neither a note was passed in nor a bulk note could be found for the
            // batch and client. With no batch, existingCdn must be non-null or this exception is
            // thrown.
            if (mainClientDeliveryNote == null) {
                throw new ServerArchipelException(getResourceBundle(
                        "PWB_Res").getString("msgClientDeliveryNoteNotFound"));
            }
		
			// countButtons must not be null, because it is iterated without a check.
			Iterator it = countButtons.iterator();
			while (it.hasNext()) {
				TouchScreenButton tsb = (TouchScreenButton) it.next();
				// Het totale aantal te tellen producten
				long toCountPerItem = tsb.getCount();
				// De maximale te tellen producten per deliverynote
				long finishingMethodMaxSort = HelperService.getIDByCode(trans, 
                        "finishingmethod", "finishingmethod_id", "maxsort", tsb.getFinishingMethod().getID());
                // A maxsort of zero or less means there is no limit per note. In that case the
                // whole count of the button goes onto the main note, and no duplicates are made.
                if (finishingMethodMaxSort > 0) {
                    // Eerst wordt eerst geprobeerd te tellen op de bestaande cdn
                    HashMap<ClientDeliveryNote, Long> noteToCount = null;
                    // met niet volle maxsort order
                    noteToCount = this.pdClientDeliveryNote.getNotFullCDN(trans, mainClientDeliveryNote.getID(), 
                            tsb.getFinishingMethod().getID(), finishingMethodMaxSort);

                    // ################################################################
                    // ## CASE 1 DELIVERY NOTE IS ALREADY THERE AND NOT FULL
                    // ################################################################
                    if (noteToCount != null) {
                        Iterator<Map.Entry<ClientDeliveryNote, Long>> entries = noteToCount.entrySet().iterator();
                        // Only the first entry of the returned map is used, so at most one
                        // existing note that is not full gets topped up per button. Anything left
                        // over always goes to newly duplicated notes.
                        if (entries.hasNext()) {
                            Map.Entry<ClientDeliveryNote, Long> entry = entries.next();
                            ClientDeliveryNote notFullClientDeliveryNote = entry.getKey();
                            notFullClientDeliveryNote.setCustomer(mainClientDeliveryNote.getCustomer());
                            // hoeveel er al op geteld is en naar de original client deliverynote verwijzen
                            long countInOnNote = entry.getValue();
                            this.pwbService.processProductCountOnNote(in, trans, fillDefaultCountedOut,
                                    notFullClientDeliveryNote,
                                    tsb,
                                    Math.min(finishingMethodMaxSort - countInOnNote, toCountPerItem));
                            // Subtracts the same amount that was just counted onto the partly
                            // filled note. Example: maxsort 10, already 7 on the note, 20 to count
                            // gives min(3, 20) = 3, so 17 remain for new notes.
                            toCountPerItem -= Math.min(finishingMethodMaxSort - countInOnNote, toCountPerItem);
                        }
                    }

                    // ################################################################
                    // ## CASE 2 ADDITIONAL DELIVERY NOTES NEEDS TO BE CREATED
                    // ################################################################
                    while (toCountPerItem > 0) {
                        // de kopiecn moet eerst gemaakt worden
                        long additionalClientDeliveryNoteID = this.pdClientDeliveryNote.duplicateClientDeliveryNote(trans,
                                mainClientDeliveryNote.getID(),
                                mainClientDeliveryNote.getBatch().getID());

                        ClientDeliveryNote additionalClientDeliveryNote = new ClientDeliveryNote(
                                additionalClientDeliveryNoteID);
                        additionalClientDeliveryNote.setCustomer(mainClientDeliveryNote.getCustomer());

                        this.pwbService.processProductCountOnNote(in, trans, fillDefaultCountedOut,
                                additionalClientDeliveryNote,
                                tsb,
                                Math.min(finishingMethodMaxSort, toCountPerItem));

                        // Subtracts the full maxsort even when fewer items were counted on the
                        // last note, so the remainder can go negative and ends the loop. Example:
                        // maxsort 10 and 17 remaining gives counts of 10 and 7, with remainders 7
                        // and then -3.
                        toCountPerItem -= finishingMethodMaxSort;
                    }
                    // ################################################################
                    // ## / END CASE 2
                    // ################################################################
                } else {
                    this.pwbService.processProductCountOnNote(
                            in,
                            trans, fillDefaultCountedOut,
                            mainClientDeliveryNote,
                            tsb,
                            tsb.getCount());
                }
			} // WHILE ITTERATE COUNTED BUTTONS

			// The main note is reloaded before commit, so the returned object reflects what the
			// counting wrote to it.
			this.pdClientDeliveryNote.load(trans, mainClientDeliveryNote);
			trans.commit();
		} finally {
			TransactionManager.getInstance().releaseTransaction(trans);
		}
        return mainClientDeliveryNote;
    }

	/**
	 * This method will use the information provided and will update the current
	 * batch to be sorted
	 * 1) Get all Perinks for the specified batch, customer, presortnumber
	 * 2) Sort the list by the specified sort order
	 * 3) Update for each perink the correct boxnumber
	 * 
	 * @param batch
	 *            the batch that will be re-sorted
	 * @param customerID
	 *            the ID of the customer
     * @param routeID
	 * @param presortCustomer
     * @param presortNumber
     * @param outscanInBulk
	 * @param sortOrder
     */
    public void sortBatch(Batch batch, long customerID,
            long routeID,
            boolean presortCustomer,
            int presortNumber,
            boolean outscanInBulk,
            int sortOrder) throws ServerArchipelException {
        Transaction trans = null;
        try {
            trans = TransactionManager.getInstance().getTransaction(this.getSession());
            this.pdBatch.loadInfo(trans, batch);
            // For a batch in status 3, nothing is changed when the box numbers may no longer be
            // updated, and no status change is stored.
            if (batch.getStatus() == 3
                    && !this.pwbService.checkIfCanUpdateBoxNumbers(trans, batch.getID(), customerID, presortCustomer, presortNumber)) {
                return;
            }

            // Status 4 means the batch is closed, so sorting is refused.
            if (batch.getStatus() == 4) {
                throw new ServerArchipelException(getResourceBundle("PWB_Res").getString(
                        "msgBatchAlreadyClosed"));
            }
            ArrayList notes;
            // Box numbers are renumbered only for presort customers with a customer given, or when
            // outscanning is not in bulk. The notes are numbered 1, 2, 3 and so on, in the order
            // returned for the chosen sort order.
            if ((customerID > 0 && presortCustomer) || !outscanInBulk) {
            notes = this.pdClientDeliveryNote.getCollectionForSort(trans, batch.getID(), customerID, routeID, presortNumber, sortOrder);

            int boxnumber = 0;
            if (null != notes) {
                ClientDeliveryNote cdn;
                Iterator it = notes.iterator();
                while (it.hasNext()) {
                    cdn = (ClientDeliveryNote) it.next();
                    boxnumber++;

                    this.pdClientDeliveryNote.updateColumn(trans, "CLIENTDELIVERYNOTE", 
                            "CLIENTDELIVERYNOTE_ID", cdn.getID(), "BOXNUMBER", boxnumber, 2);
                }
            }
            }
            // A batch in status 0 is tied to the customer when a positive customer ID is given. It
            // is then stored below together with its change to status 3.
            if (batch.getStatus() == 0 && customerID > 0) {
                batch.setCustomer(new Customer(customerID));
            }
            // After sorting, the batch is always in status 3. It is written only if its status
            // actually changed.
            if (batch.getStatus() != 3) {
                batch.setStatus(3);
                this.pdBatch.store(trans, batch);
            }

            trans.commit();
        } finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        }
	}
}
