/*
 * Closes the client delivery notes of production batches and records what follows from closing:
 * item stays and washes, delayed-item records, delivery and weighing history, line and note
 * prices, special charges, taxes and residential delivery notes built as packing notes. closeBatch
 * drives the flow for each batch inside one transaction that is committed after each batch. For
 * each note it selects, it calls closeClientDeliveryNote, then updates the dates and route info of
 * the batch's notes, closes the batch where allowed and can generate residential notes. Plant
 * settings and module flags are read once in the constructor and steer the date, route and pricing
 * choices throughout. Changes to date and route go through updateDeliveryDateAndRouteInfoOnCDN and
 * updateCDNAndRDNrouteInfoInDB, which keep a client note and its residential packing note in step.
 */
package obvatia.bl.pwb;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.billing.InvoiceGenerator;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.billing.TaxGroup;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.CustomerWashPrice;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericWashPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.DeliveryHistory;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteContainer;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.delivery.WeighingHistory;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.product.WeighingCategoryLink;
import obvatia.bl.scan.TransactionType;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackObject;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.TransactionManager;
import obvatia.dal.applicationaccess.IPDPrintQueueResidentialItem;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.customer.IPDAddress;
import obvatia.dal.customer.IPDCountry;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerLabelLayoutPrice;
import obvatia.dal.customer.IPDDeliveryPoint;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.customer.IPDWeighingCategoryPerCustomer;
import obvatia.dal.customer.IPricesPDHelper;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.IPDDeliveryHistory;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDPackingNoteContainer;
import obvatia.dal.delivery.IPDPackingNoteLine;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDWeighingHistory;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.pwb.IPDBatch;
import obvatia.dal.pwb.IPDBatchPickUp;
import obvatia.dal.pwb.IPDClient;
import obvatia.dal.pwb.IPDClientDelNoteLineDelayed;
import obvatia.dal.pwb.IPDClientDeliveryNote;
import obvatia.dal.pwb.IPDClientDeliveryNoteLine;
import obvatia.dal.pwb.IPDClientDeliveryNoteLineScan;
import obvatia.dal.pwb.IPDClientDeliveryNoteSpecCharge;
import obvatia.dal.pwb.IPDClientDeliveryNoteTax;
import obvatia.dal.pwb.IPDClientInvoiceCategory;
import obvatia.dal.pwb.IPDClientInvoiceCategoryCharge;
import obvatia.dal.pwb.IPDClientInvoiceCategoryProduct;
import obvatia.dal.pwb.IPDCustomerResidentialSettings;
import obvatia.dal.pwb.IPDDepartmentRoom;
import obvatia.dal.pwb.IPDPresortBatch;
import obvatia.dal.pwb.IPDReserveBoxesInBatch;
import obvatia.dal.pwb.IPDResidentialItemScan;
import obvatia.dal.pwb.IPDUniqueResidentialItem;
import obvatia.dal.pwb.IPDUniqueResidentialItemProduct;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * An instance holds a session and settings read for that session's current plant, and each step
 * works inside a transaction handed in by the caller or opened by closeBatch or recalculatePrices.
 */
public class ClientDeliveryNoteProcessing extends MethodObject
{
	/**
	 * Replaced in the constructor by the same bundle in the session's language, so messages follow
	 * the user's language rather than the default locale.
	 */
	private ABSResourceBundle res = ABSResourceBundle.getBundle("ClientDeliveryNoteProcessing_Res");
	/**
	 * Used only to determine the stop for a note when route controls are in use.
	 */
	private DeliveryService deliveryService;
    /**
     * Used by closeClientDeliveryNote to find the stock room and to lower non-unique stock when
     * the MAG module is present.
     */
    private StockRoomService stockRoomService;
	private Session session;

    private IPDClientDeliveryNoteLineScan pdClientDeliveryNoteLineScan;
	private IPDClientDeliveryNoteLine pdClientDeliveryNoteLine;
	private IPDClientDeliveryNote pdClientDeliveryNote;
	private IPDUniqueResidentialItem pdUniqueResidentialItem;
    private IPDUniqueResidentialItemProduct pdUniqueResidentialItemProduct;
    private IPDResidentialItemScan pdResidentialItemScan;
	private IPDClientDelNoteLineDelayed pdClientDelNoteLineDelayed;
	private IPDProduct pdProduct;
	private IPDCustomer pdCustomer;
	private IPDDeliveryHistory pdDeliveryHistory;
	private IPDClient pdClient;
    private IPDAddress pdAddress;
    private IPDDeliveryPoint pdDeliveryPoint;
	private IPDWeighingHistory pdWeighingHistory;
    private IPDBatch pdBatch;
    private IPDBatchPickUp pdBatchPickUp;
    private IPDDepartmentRoom pdDepartmentRoom;
    private IPDDistributionPoint pdDistributionPoint;
    private IPDEmployee pdEmployee;
    private IPricesPDHelper pdPrices;
	private IPDWeighingCategoryPerCustomer pdWeighingCategoryPerCustomer;
	private IPDClientInvoiceCategory pdClientInvoiceCategory;
	private IPDClientInvoiceCategoryCharge pdClientInvoiceCategoryCharge;
	private IPDClientDeliveryNoteSpecCharge pdClientDeliveryNoteSpecCharge;
    private IPDCustomerLabelLayoutPrice pdCustomerLabelLayoutPrice;
    private IPDPrintQueueResidentialItem pdPrintQueueResidentialItem;
    private IPDCustomerResidentialSettings pdCustomerResidentialSettings;
	private InvoiceGenerator invoiceGenerator;
	private IPDCountry pdCountry;
	private IPDClientDeliveryNoteTax pdClientDeliveryNoteTax;
	private IPDPackingNote pdPackingNote;
	private IPDPackingNoteContainer pdPackingNoteContainer;
	private IPDPackingNoteLine pdPackingNoteLine;
	private IPDPresortBatch pdPresortBatch;
	private IPDProductListPerCustomer pdProductListPerCustomer;
	private IPDRouteControl pdRouteControl;
	private IPDTransportArticle pdTransportArticle;
    private IPDPlant pdPlant;
    private IPDRoute pdRoute;
    private IPDClientInvoiceCategoryProduct pdClientInvoiceCategoryProduct;
    private IPDReserveBoxesInBatch pdReserveBoxesInBatch;

    /**
     * The BATCHCODEUSAGE setting, passed to getBatchProductionCode only to format batch codes in
     * progress messages.
     */
    private int batchusage;
	/**
	 * When true, automatic out-registration leaves the counted-out quantity as it is instead of
	 * copying the counted-in quantity into it.
	 */
	private boolean sysSetting_fillDefaultCountedOut;
    private PWBProcedures pwbProcedures;
    /**
     * Route controls are looked up or created for a new delivery date only when this equals 1.
     */
    private int pwbRouteControlCreation;
    /**
     * Together with pwbScanByRoute, a nonzero value selects
     * computeRouteInfoUsingPackDeliveryBasics over getNextDeliveryDateAtOutscan when delivery
     * dates are recalculated.
     */
    private int pwbDelDateDetermination;
    /**
     * Decides whether a date change also sets route, stop number, route control and stop, and
     * whether the residential packing note receives that route info or only the date.
     */
    private boolean pwbScanByRoute;

    // cached module flags of the current plant
	private boolean hasINTERNALCALC;
	private boolean hasRESIDENTDELNOTE;
	private boolean hasMarkClientPaid;
	private boolean hasSPECIALRESIDENTIALSCANS;

	/**
	 * All settings and module flags are read here, once, for the session's current plant, so an
	 * instance does not see setting changes made after it was built.
	 */
	public ClientDeliveryNoteProcessing(Session session) throws ServerArchipelException
		{
		this.session = session;
		pdPrices = new PricesPDHelper();
		invoiceGenerator = new InvoiceGenerator(session);

		batchusage = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"BATCHCODEUSAGE");
		sysSetting_fillDefaultCountedOut = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"FILLDEFAULTCOUNTEDOUT");
        pwbDelDateDetermination = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"PWBDELDATEDETERMNATION");
        pwbRouteControlCreation=AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"PWBROUTECONTROLCREATION");
        pwbScanByRoute = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"PWBSCANBYROUTE");

        hasINTERNALCALC=AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"INTERNALCALC");
		hasRESIDENTDELNOTE=AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"RESIDENTDELNOTE");
		hasMarkClientPaid=AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"MARKCLIENTPAID");
		hasSPECIALRESIDENTIALSCANS=AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"SPECIALRESIDENTIALSCANS");

		pwbProcedures = new PWBProcedures(session);
        res = ABSResourceBundle.getBundle("ClientDeliveryNoteProcessing_Res",ABSUtil.getLocale(session.getCurrentLanguage().getCode()));
		}

	/**
	 * closeBatch without presort number, printing both client and residential delivery notes
	 */
	public void closeBatch(CallbackObject progress, ArrayList batches, long employeeID, boolean extraHandling, Date specificDelDate, boolean generateRDN) throws ServerArchipelException
		{
		// Passes presortNumber -1, so notes are selected by their closed flag rather than by
		// presort number; both note kinds are printed and the returned list is discarded.
		closeBatch(progress, batches, employeeID, extraHandling, specificDelDate, generateRDN, -1, true, true);
		}

	/**
	 * Close the client delivery notes of the given batches and, where allowed, the batches themselves.
	 * Reserve boxes of the batches are removed when special residential scans are active.
	 *
	 * @param progress - showing the progress of the closing operation
	 * @param batches - the batches to close
	 * @param extraHandling - stored on the closed batch
	 * @param specificDelDate - delivery date to set on the client delivery notes; when null, delivery dates of today or
	 *        earlier are recalculated
	 * @return a list holding the generated residential delivery notes and the ids of the closed client delivery notes
	 */
	public ArrayList closeBatch(CallbackObject progress, ArrayList batches, long employeeID, boolean extraHandling, Date specificDelDate, boolean generateRDN, int presortNumber, boolean printCDN, boolean printRDN) throws ServerArchipelException
		{
		Transaction trans = null;
		// Always holds two entries: the residential notes returned by the generation step, then
		// the IDs of the closed client notes. Either entry is null when that step never ran or
		// found nothing.
		ArrayList result = new ArrayList(2);
		ArrayList rdns = null;
		ArrayList notes = null;
		ArrayList noteIDs = null;

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		try
			{
			// One transaction serves all batches and is committed after each batch, so a failure
			// rolls back only the batch in progress while earlier batches stay closed.
			trans = TransactionManager.getInstance().getTransaction(session);


			proxyPL.setMessage("");
			proxyPL.setMessage(res.getString(" proxyPL_Message"));
			proxyPL.setMessage(res.getString(" proxyPL_Message1") + session.getSysUserProfile().getName());
			// Loaded only for a positive ID; without an employee the scan records created while
			// closing carry no employee number and the batch gets no employee.
			Employee employee = null;
			if (employeeID > 0)
				{
				employee = new Employee(employeeID);
				pdEmployee.loadInfo(trans,employee);
				proxyPL.setMessage(res.getString("Employee") + employee.getName());
				}
			proxyPL.setMessage(res.getString(" proxyPL_Message2") + new Timestamp(System.currentTimeMillis()));
			if (specificDelDate != null)
				proxyPL.setMessage(res.getString(" proxyPL_Message12")+ ABSUtil.getABSDateFormatted(Locale.getDefault(), specificDelDate));

			// Read again inside its own try, so a failing module lookup leaves it false; it only
			// affects the decision below on whether a presort batch stays open.
			boolean hasResidentDelNote=false;
			try
			{
				hasResidentDelNote= AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"RESIDENTDELNOTE");
			}
			catch(Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}

			// per batch
			Iterator it = batches.iterator();
			// One bar unit per batch; the sub-bar is set again for each batch to its note count.
			progress.setNoOfUnitsBar(batches.size());
			boolean existPresortBatchesNotClosed = false;

			while (it.hasNext())
				{

				Batch batch = (Batch) it.next();
				proxyPL.setMessage(res.getString(" proxyPL_Message3") + batch.getYear() + " " + res.getString(" proxyPL_Message5") + batch.getWeek() + " " + res.getString(" proxyPL_Message6") + batch.getBatchProductionCode(batchusage)+(presortNumber>0?" "+res.getString("PresortNumber") +" " +presortNumber:""));
				if (presortNumber>0)
					proxyPL.setMessage(res.getString("msgClosedOnlyForPresort")+" "+presortNumber);
				proxyPL.setMessage(ABSUtil.rightPad("-", 90, '-'));
				// Two header rows share the column widths 11, 12, 10, 12, 12, 8 and 25, which add
				// up to the 90 dashes ruled above and below; closeClientDeliveryNote writes its
				// rows in the same widths.
				proxyPL.setMessage(ABSUtil.rightPad(res.getString(" proxyPL_Message8"), 11, ' ')
						 + ABSUtil.rightPad(res.getString(" proxyPL_Message9"), 12, ' ')
						 + ABSUtil.rightPad(res.getString("Closing"), 10, ' ')
						 + ABSUtil.rightPad(res.getString("Product"), 12, ' ')
						 + ABSUtil.rightPad(res.getString("Size"), 12, ' ')
						 + ABSUtil.rightPad(res.getString("Fin_"), 8, ' ')
						 + ABSUtil.rightPad(res.getString("ID_Code"), 25, ' '));

				proxyPL.setMessage(ABSUtil.rightPad(res.getString(" proxyPL_Message10"), 11, ' ')
						 + ABSUtil.rightPad(res.getString(" proxyPL_Message11"), 12, ' ')
						 + ABSUtil.rightPad(res.getString("Status"), 10, ' ')
						 + ABSUtil.rightPad("", 12, ' ')
						 + ABSUtil.rightPad("", 12, ' ')
						 + ABSUtil.rightPad(res.getString("method"), 8, ' '));
				proxyPL.setMessage(ABSUtil.rightPad("-", 90, '-'));

				 // Close all the client delivery notes
					SelectionCriteria sc = new SelectionCriteria();
					// Takes the notes of this batch that match the closingDate condition; with a
					// presort number only that presort's notes are taken, otherwise the closed
					// flag is matched against false.
					sc.addCondition("batch", 1, Long.valueOf(batch.getID()),
									9);
					sc.addCondition("closingDate", 13, null, 9);
					if(presortNumber>0)
						sc.addCondition("presortNumber",1, presortNumber,9);
					else
						sc.addCondition("closed",1, false,9);
					notes = pdClientDeliveryNote.getCollection(trans, sc);

				if (notes != null && notes.size() > 0)
					{
					// Update ClientDeliveryNoteLine information
					progress.setNoOfSubunitsBar(notes.size());

					noteIDs = new ArrayList(notes.size());

					Iterator it2 = notes.iterator();
					while (it2.hasNext())
						{
						// Reset for each note, because the first message row of a note carries its
						// number and date while later rows of the same note are indented instead.
						boolean display = false;
						ClientDeliveryNote cdn = (ClientDeliveryNote) it2.next();

						// update internal information
						closeClientDeliveryNote(trans, cdn, employee, batch, specificDelDate, proxyPL, display, true);
						progress.incrementSubUnitsBar();

						 noteIDs.add(Long.valueOf(cdn.getID()));
						}
					}
				// Runs after the selected notes are closed. Notes matched by its own selection get
				// their dates and route info updated, then the presort batch is closed, the check
				// for other open presort batches is made and updateClosingDate runs for the batch
				// and presort number.
				updateClientDeliveryNotesForBatch(trans, batch, presortNumber, specificDelDate);
				pdPresortBatch.closePresortBatch(trans, batch.getID(), presortNumber);
				existPresortBatchesNotClosed = pdPresortBatch.existPresortBatchesNotClosed(trans, batch.getID(), presortNumber);
				pdClientDeliveryNote.updateClosingDate(trans, batch.getID(), presortNumber);

				// The batch is reloaded before it is changed, and its customer is given
				// residential settings if it has none yet.
				pdBatch.loadInfo(trans, batch);
				if (batch.getCustomer() != null && batch.getCustomer().getCustomerResidentialSettings() == null)
					{
					CustomerResidentialSettings crs = new CustomerResidentialSettings(batch.getCustomer().getID());
					pdCustomerResidentialSettings.loadInfo(trans, crs, false);
					batch.getCustomer().setCustomerResidentialSettings(crs);
					}
                // The batch stays open only when the residential note module is active, it is a
                // presort batch, and either residential notes are not printed or other presort
                // batches are still open. For example, printRDN true with every presort closed
                // lets the batch close.
                if(!(hasResidentDelNote && (!printRDN || (printRDN && existPresortBatchesNotClosed)) && batch.isPresortBatch()))
                    {
                    proxyPL.setMessage(res.getString("msgSettingBatchToClosed"));
				    batch.setStatus(4);
				    batch.setClosingDate(new Date(System.currentTimeMillis()));
				    batch.setClosingUser(session.getSysUserProfile());
				    if (employeeID > 0)
					    batch.setEmployee(new Employee(employeeID));
                        // Runs whether or not an employee ID was given; only setEmployee is
                        // guarded by the if.
                        batch.setExtrahandling(extraHandling);

				    pdBatch.store(trans, batch);

				    // Pick-ups of the batch are removed only when the batch is actually closed
				    // here.
				    pdBatchPickUp.removeBatchPickUpForBatch(trans, batch.getID());
                    }

                proxyPL.setMessage("");

				if (generateRDN)
					{
					// Runs in the same transaction after the batch status is stored, with
					// closeBatchNow true, so the presort number given here is replaced by -1.
					rdns = generateResidentialDeliveryNotesForBatch(trans, proxyPL, batch, true,printCDN,printRDN,presortNumber, specificDelDate);
					}

                // remove the reserve boxes of the batch
                if (hasSPECIALRESIDENTIALSCANS)
                    pdReserveBoxesInBatch.removeBoxForBatch(trans,batch.getID());

				// commit per batch
				trans.commit();
				// The bar advances only after the batch's commit has succeeded.
				progress.incrementBar();
				}

			}
		catch (ServerArchipelException
			| ProcessCancelledException e)
			{
			// Undoes only the work done since the last commit, which is the batch being processed;
			// the error message also goes to the progress listener.
			trans.rollback();
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
			}
		finally
			{
			// Runs on success and on failure alike: the transaction is released and the progress
			// display is ended.
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(session);
			}

		result.add(rdns);
		result.add((noteIDs));
		return result;
		}

    // When specificDelDate is given it becomes the delivery date of the note; otherwise a delivery date of today or
    // earlier is recalculated starting from today.
	public void closeClientDeliveryNote(Transaction trans, ClientDeliveryNote cdn, Employee employee, Batch batch, Date specificDelDate, ProxyCallbackProgressListener proxyPL, boolean display, boolean verbose,boolean isCorrectionClientDelNote) throws ServerArchipelException
		{
        // The three stay IDs are looked up on each call. stayInscan is compared with an item's
        // current stay; the other two are assigned as new stays.
        long stayInscan = AppServer.getInstance().getStayID(5, 10, session.getLocale());
        long stayDelay = AppServer.getInstance().getStayID(5, 60, session.getLocale());
        long stayAtCustomer = AppServer.getInstance().getStayID(5, 20, session.getLocale());

        // With the MAG module the stock room of highest priority receives the stock decrements; if
        // none is found, stock is not touched.
        boolean useStockModule = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"MAG");
        // The transaction type looked up by code "97" is stamped on the scan records created below
        // for product items.
        TransactionType transTypeSystemGenOutscan = new TransactionType(AppServer.getInstance().getTransactionTypeID("97", session.getLocale()));
        StockRoom stockRoom = null;
        if (useStockModule)
            stockRoom = stockRoomService.getStockRoomHighestPriority(trans);

		long idCust = 0;
		long idDept = 0;
		long idDP = 0;
		DateFormat.getInstance();
		DateFormat df = DateFormat.getDateInstance();
		// Used as the base when a delivery date of today or earlier must be recalculated, and
		// passed on to the delivery history step.
		Date today = new Date(System.currentTimeMillis());
		SelectionCriteria sc = null;
		// clientInvoicedBasedOn = 0; ClientDeliveryNote Date
		// otherwise; Batch Date

		int quantity = 0;

		// The customer's residential settings are attached to the note's customer. Their
		// out-registration value chooses, per scan and per line, between automatic
		// out-registration (1) and delay tracking (0).
		CustomerResidentialSettings crs = new CustomerResidentialSettings(cdn.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(trans, crs);
		cdn.getCustomer().setCustomerResidentialSettings(crs);

		idCust = cdn.getCustomer().getID();
		// The note's distribution point also gives the department; both IDs are part of the key of
		// the delivery and weighing history records.
		DistributionPoint dp = pdClientDeliveryNote.getDistributionPoint(trans, cdn.getID());
		idDept = dp.getDepartment().getID();
		idDP = dp.getID();

		// Read here only to pass on to the note-level price and tax calculation.
		int clientInvoicedBasedOn = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"CLIENTINVOICEDBASEDON");

		// ClientDeliveryNoteLines per ClientDelivery Note
        // For every ClientDeliveryNoteLine delayed products are searched for the corresponding product, sizedefinition
        // and finishing method and these will be linked with the ClientDeliveryNoteLine
        // qtyout == sum of scanned out and counted out
		ArrayList lines = pdClientDeliveryNoteLine.loadAll(trans, cdn.getID());
		// A note with lines is processed line by line. A note whose line list is empty only gets
		// its delivery date checked in the else branch, and a null list skips both.
		if (lines != null && lines.size() > 0)
			{
			pdCustomer.loadInfo(trans, cdn.getCustomer());	// set some customer info for pricing

			Iterator it3 = lines.iterator();
			while (it3.hasNext())
				{
				ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it3.next();
				// Correction notes skip the scan, delay and quantity steps and go straight to
				// history, payment flag and pricing; they also skip the stock update.
				if(!isCorrectionClientDelNote)
				{
	            // if out scanned
				sc = new SelectionCriteria();
				// Scans whose inscan line is this line.
				sc.addCondition("INSCANCLIENTDELNOTELINE_ID", 1, Long.valueOf(cdnl.getID()),
								9);
				ArrayList scans = pdClientDeliveryNoteLineScan.getCollection(trans, sc);
				if (scans != null)
					{
					//  update status of out scanned objects
					Iterator it4 = scans.iterator();
					while (it4.hasNext())
						{
						ClientDeliveryNoteLineScan cdnls = (ClientDeliveryNoteLineScan) it4.next();
						UniqueResidentialItem uri = cdnls.getUniqueResidentialItem();
						if (crs.getOutRegistration() == 1)	// no out scan
							{
							// update last stay + set stay to at customer
							UniqueResidentialItem urip = new UniqueResidentialItemProduct(uri.getID());
							// The item is first tried as a product item. NoDataFoundException
							// means it has no product record, so it continues as a plain
							// residential item and gets no scan record below.
							try
								{
								pdUniqueResidentialItemProduct.loadInfo(trans, (UniqueResidentialItemProduct) urip);
								}
							catch (NoDataFoundException ndfe)
								{
								// not a product item => treat as plain residential item
								urip = new UniqueResidentialItem(uri.getID());
								}

							pdUniqueResidentialItem.loadInfo(trans, urip);
							// The current stay moves into last stay before the at-customer stay is
							// set, both stay and out-scan times are stamped, and the wash count
							// rises by one, for example from 12 to 13.
							urip.setLastStay(urip.getStay());
							urip.setStay(new Stay(stayAtCustomer));
							urip.setLastStayDate(new Timestamp(System.currentTimeMillis()));
                            urip.setLastOutScanDate(new Timestamp(System.currentTimeMillis()));
							urip.setNumberOfWashes(urip.getNumberOfWashes() + 1);
							pdUniqueResidentialItem.store(trans, urip);

                            if(urip instanceof UniqueResidentialItemProduct)
                                {
                                // A system-generated out-scan record ties the product item to the
                                // note's route, customer, batch, note number and line.
                                ResidentialItemScan ris = new ResidentialItemScan(session.toUserSession(), (UniqueResidentialItemProduct) urip, cdn.getRoute(), transTypeSystemGenOutscan);
                                if(employee!=null)
                                    ris.setEmployeeNumber(employee.getEmployeeNumber());
                                ris.setCustomer(cdn.getCustomer());
                                ris.setBatchNumber(batch.getBatchNumber());
                                ris.setBatch(batch);
                                ris.setClientDeliveryNoteNumber(cdn.getNoteNumber());
                                ris.setClientDeliveryNoteLine(cdnl);
                                pdResidentialItemScan.create(trans, ris);
                               }

                            // The scan row is marked as scanned out on the same line on which it
                            // was scanned in.
                            cdnls.setOutscanClientDeliveryNoteLine(cdnls.getInscanClientDeliveryNoteLine());
                            cdnls.setOutscanTimestamp(new Timestamp(System.currentTimeMillis()));
			                pdClientDeliveryNoteLineScan.store(trans, cdnls);
							}
						// Only with delay tracking and only for items still in the inscan stay:
						// these items move to the delay stay and are listed as delayed.
						if (crs.getOutRegistration() == 0 && uri.getStay().getID() == stayInscan)
							{
							pdUniqueResidentialItem.loadInfo(trans, uri);
							uri.setLastStay(uri.getStay());
							uri.setStay(new Stay(stayDelay));
							uri.setLastStayDate(new Timestamp(System.currentTimeMillis()));

							pdUniqueResidentialItem.store(trans, uri);

							if (verbose)
								{
								String msg = "";
								// The first message row of a note shows the note number and
								// delivery date, 11 and 12 wide; later rows start with 23 spaces,
								// the same width, so the columns stay aligned.
								if (!display)
									msg = ABSUtil.rightPad(cdn.getNoteNumber() + "", 11, ' ')
											 + ABSUtil.rightPad((specificDelDate != null ? df.format(specificDelDate) : (df.format(cdn.getDeliveryDate()))), 12, ' ');
								else
									msg = ABSUtil.rightPad("", 23, ' ');

								msg = msg + ABSUtil.rightPad(res.getString("Delayed"), 10, ' ')
										 + ABSUtil.rightPad(cdnl.getProduct().getCode(), 12, ' ')
										 + ABSUtil.rightPad(cdnl.getSizeDefinition().getCode(), 12, ' ')
										 + ABSUtil.rightPad(cdnl.getFinishingMethod().getCode(), 8, ' ')
                                         + ABSUtil.rightPad(uri.getPrimaryid(), 25, ' ');

								proxyPL.setMessage(msg);
								display = true;
								}
							}

						}

					}

				// more counted in than counted out => there are extra delays
				if (crs.getOutRegistration() == 0 && cdnl.getQtyCountedIn() > cdnl.getQtyCountedOut())
					{
					// extra delays
					ClientDelNoteLineDelayed cdnld;
					// One delayed record per missing piece: counted in 5 and counted out 3 creates
					// 2 records linked to this line.
					for (int i = 0; i < (cdnl.getQtyCountedIn() - cdnl.getQtyCountedOut()); i++)
						{
						cdnld = new ClientDelNoteLineDelayed();
						cdnld.setDeliveryLine(cdnl);
						pdClientDelNoteLineDelayed.create(trans, cdnld);
						}
					}

				// if delays are closed => update delayed table
				// delayed items - client delivery note can have lines that have a delayed creditdate
				if (crs.getOutRegistration() == 0 && (cdnl.getQtyCountedIn() < cdnl.getQtyCountedOut()))
					{
					// A surplus counted out settles older delays. Counted out 4 against counted in
					// 1 gives 3, so up to 3 open delay records for the same product, size,
					// finishing method and client get this line and today's credit date.
					int qty = cdnl.getQtyCountedOut() - cdnl.getQtyCountedIn();

					sc = new SelectionCriteria();
					sc.addCondition("deliveredLine", 13, null, 9);
					sc.addCondition("creditDate", 13, null, 9);
					sc.addCondition("product", 1, Long.valueOf(cdnl.getProduct().getID()),
									9);
					sc.addCondition("sizedefinition", 1,
									Long.valueOf(cdnl.getSizeDefinition().getID()), 9);
					sc.addCondition("finishingmethod", 1,
									Long.valueOf(cdnl.getFinishingMethod().getID()), 9);
					sc.addCondition("client", 1, Long.valueOf(cdn.getClient().getID()),
									9);

					ArrayList delays = pdClientDelNoteLineDelayed.getCollection(trans, sc);

					if (delays != null)
						{
						ClientDelNoteLineDelayed del;
						Iterator it5 = delays.iterator();
						// The loop stops when either the surplus or the open delays run out, so a
						// surplus larger than the open delays settles only the delays that exist.
						for (; it5.hasNext() && qty > 0; qty--)
							{
							del = (ClientDelNoteLineDelayed) it5.next();

							del.setDeliveredLine(cdnl);
							del.setCreditDate(new Date(System.currentTimeMillis()));
							pdClientDelNoteLineDelayed.store(trans, del);
							}
						}

					// This row lists only codes; unlike the delayed row it has no item ID column.
					if (verbose)
						{
						String msg = "";
						if (!display)
							msg = ABSUtil.rightPad(cdn.getNoteNumber() + "", 11, ' ')
									 + ABSUtil.rightPad((specificDelDate != null ? df.format(specificDelDate) : df.format(cdn.getDeliveryDate())), 12, ' ');
						else
							msg = ABSUtil.rightPad("", 23, ' ');

						msg = msg + ABSUtil.rightPad(res.getString("Late"), 10, ' ')
								 + ABSUtil.rightPad(cdnl.getProduct().getCode(), 12, ' ')
								 + ABSUtil.rightPad(cdnl.getSizeDefinition().getCode(), 12, ' ')
								 + ABSUtil.rightPad(cdnl.getFinishingMethod().getCode(), 8, ' ')
								;

						proxyPL.setMessage(msg);
						display = true;
						}
					}

				// in scan = out scan
				if (crs.getOutRegistration() == 1)
					{
					// With automatic out-registration the out quantities mirror the in quantities;
					// counted out is copied only when FILLDEFAULTCOUNTEDOUT is off.
					cdnl.setQtyScannedOut(cdnl.getQtyScannedIn());
					if(!sysSetting_fillDefaultCountedOut)
					     cdnl.setQtyCountedOut(cdnl.getQtyCountedIn());
					pdClientDeliveryNoteLine.store(trans, cdnl);
					// Refreshing user ID and timestamp from the stored row keeps the in-memory
					// line in step before the same line is stored again for the payment flag or a
					// price change.
					POUpdateInfo poupdate = PersistenceDelegate.getPOUpdateInfo(trans, "CLIENTDELIVERYNOTELINE", cdnl
							.getID(), session.getLocale());
					cdnl.setSystemUserID(poupdate.getSystemUserID());
					cdnl.setTimestamp(poupdate.getTimestamp());
					}
				}

				// DeliveryHistory  Update history for the combination of CLDN & CLDNL
				// clientInvoicedBasedOn = 0; ClientDeliveryNote Date,could be current date or specified date
				// otherwise; Batch Date
				quantity += cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut();
				// Runs for every line, correction notes included, once the quantities above are
				// final. For example, 3 scanned out plus 2 counted out add 5 to quantity and, when
				// invoicing follows the note date, 5 delivered to the history record.
				createDeliveryHistory(trans, cdn, specificDelDate, batch, cdnl, idCust, idDept, idDP, today, false);

                // Applies only to products of merchandise type 3 that record passive stock, and
                // never to correction notes. The stock of the product and size falls by the out
                // quantity, for example 3+2 gives -5, and the note number is passed along.
                if(!isCorrectionClientDelNote && useStockModule && stockRoom !=null && cdnl.getProduct().getTypeOfMerchandise() ==3 && cdnl.getProduct().isRecordPassiveStock())
                   stockRoomService.updateNonUniqueStockForNEW(trans, stockRoom.getID(), cdnl.getProduct().getID(),cdnl.getSizeDefinition().getID(), -(cdnl.getQtyScannedOut()+cdnl.getQtyCountedOut()), cdn.getNoteNumber(), null);


                // With MARKCLIENTPAID the line's self-payment flag follows the client's invoice
                // category product setting; the line is stored at once and its version info
                // refreshed as above.
                if(hasMarkClientPaid)
                    {
                    cdnl.setSelfPayment(pdClientInvoiceCategoryProduct.getClientInvoiceCategoryProductSelfPaid(trans,cdn.getClient().getID(),cdnl.getProduct().getID(),cdnl.getSizeDefinition().getID(),cdnl.getFinishingMethod().getID()));
                    pdClientDeliveryNoteLine.store(trans, cdnl);
                    POUpdateInfo poupdate = PersistenceDelegate.getPOUpdateInfo(trans, "CLIENTDELIVERYNOTELINE", cdnl.getID(), session.getLocale());
                    cdnl.setSystemUserID(poupdate.getSystemUserID());
				    cdnl.setTimestamp(poupdate.getTimestamp());
                    }

				// Price is recalculated last for the line; it is stored again only if a price
				// changed.
				calculatePriceOnClientDeliveryNoteLine(trans, cdn, cdnl, crs);
				}
			}
		else if (lines != null && (cdn.getOrigin() != 8 || cdn.getCorrectionClientDelNote()!=null))
			{
			// Empty line list: notes of origin 8 without a correction note keep their date. Other
			// notes take a given specific date, or get a recalculated date when theirs is today or
			// earlier.
			if (specificDelDate != null)
				{
				if (ABSUtil.compareSQLDates(cdn.getDeliveryDate(), specificDelDate) != 0)
					{
                    updateDeliveryDateAndRouteInfoOnCDN(trans, cdn, specificDelDate, null, true, false);
					}
				}
			else
				{
                // The batch date is swapped for today while the helpers run and restored
                // afterwards, so the helpers receive a batch dated today without the batch keeping
                // that date.
                Date saveDate= batch.getBatchDate();
                batch.setBatchDate(today);
				if (ABSUtil.compareSQLDates(cdn.getDeliveryDate(), today) <= 0)
					{
                    // Both paths pass updateCDNinDB false: the new date and route stay on the
                    // object until the note is stored below, while its packing note, if any, is
                    // updated at once.
                    if (pwbScanByRoute && pwbDelDateDetermination!=0)
						{
                        pwbProcedures.computeRouteInfoUsingPackDeliveryBasics(trans,batch,cdn.getClient(),true,cdn);
                        updateCDNAndRDNrouteInfoInDB(trans,cdn,null,true,false);
						}
					else
						{
						// The department comes from the client object when it has one, otherwise
						// from the client's stored department ID.
						Department department=cdn.getClient().getDepartmentByTypeOfClient()!=null? cdn.getClient().getDepartmentByTypeOfClient(): new Department(pdClient.getClientDepartmentID(trans,cdn.getClient().getID()));
                        Date recalculatedDate = pwbProcedures.getNextDeliveryDateAtOutscan(trans,cdn.getCustomer(),batch,department);
                        updateDeliveryDateAndRouteInfoOnCDN(trans,cdn,recalculatedDate,null,true,false);
						}
					}
                batch.setBatchDate(saveDate);
				}
			}

		// The client is reloaded as its concrete type. A resident takes room number and delivery
		// point from its room's distribution point; any other client is read as a private person
		// with its own delivery point.
		Client client = pdClient.getClientByID(trans, cdn.getClient().getID());
		DeliveryPoint delp = null;
		if (client instanceof ClientResident)
		    {
            pdDepartmentRoom.loadInfo(trans, ((ClientResident) client).getDepartmentRoom());
            cdn.setRoomNumber(((ClientResident) client).getDepartmentRoom().getRoomNumber());
            pdDistributionPoint.loadInfo(trans, (((ClientResident) client).getDepartmentRoom().getDistributionPoint()));
            delp = (((ClientResident) client).getDepartmentRoom().getDistributionPoint()).getDeliveryPoint();
		    }
        else delp = ((ClientPrivatePerson) client).getDeliveryPoint();

		if (delp != null)
			{
            pdDeliveryPoint.loadInfo(trans, delp);
            pdAddress.loadInfo(trans, delp.getDeliveryAddress());
            cdn.setStreet(delp.getDeliveryAddress().getStreet());
            // A missing zip code is stored as an empty string; street and city are copied as they
            // are.
            cdn.setZipCode((delp.getDeliveryAddress().getZipCode() != null ? delp.getDeliveryAddress().getZipCode() : ""));
            cdn.setCity(delp.getDeliveryAddress().getCity());
			}

		// a private person without delivery point keeps the name already on the note
		boolean notUpdateName = false;
		if (client instanceof ClientPrivatePerson && delp == null && cdn.getName() != null)
		    {
		    notUpdateName = true;
		    }

		if(!notUpdateName)
		    {
            cdn.setName(client.getName());
		    }
		// Closing date and user are set only now, after lines and history, and the note is stored
		// once with all its address, name, date and route changes.
		cdn.setClosingDate(new Timestamp(System.currentTimeMillis()));
		cdn.setClosingUserID(session.getSysUserProfile().getID());
		pdClientDeliveryNote.store(trans, cdn);

		// WeighingHistory  Create history for one combination of CLDN
		boolean updateWeight = createWeighigHistory(trans, cdn, batch, idCust, idDept, idDP);

		// The weighing history result decides whether weight pricing runs; print queue prices are
		// updated here, unlike in recalculatePrices.
		calculatePriceOnClientDeliveryNote(trans, cdn, client, quantity, lines, updateWeight, true, clientInvoicedBasedOn);

		// Written only when no delayed or late row was logged for the note, so each note shows at
		// least one row.
		if (verbose && !display)
			{
			String msg = ABSUtil.rightPad(cdn.getNoteNumber() + "", 11, ' ')
					 + ABSUtil.rightPad(df.format(cdn.getDeliveryDate()), 12, ' ') + res.getString("OK");

			proxyPL.setMessage(msg);
			}
		}

	// DeliveryHistory  Create history for one combination of CLDN & CLDNL
	// clientInvoicedBasedOn = 0; ClientDeliveryNote Date,could be current date or specified date
	// otherwise; Batch Date
	// substract removes the quantities of the line from the history instead of adding them
	public void createDeliveryHistory(Transaction trans, ClientDeliveryNote cdn, Date specificDelDate, Batch batch, ClientDeliveryNoteLine cdnl, long idCust, long idDept, long idDP, Date today,boolean substract) throws ServerArchipelException
		{
		// The setting is read again for each line. A value of 0 dates and counts history by the
		// note's delivery date and out quantities; any other value uses the batch date and in
		// quantities.
		int clientInvoicedBasedOn = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"CLIENTINVOICEDBASEDON");
		long idProd = cdnl.getProduct().getID();
		long idSize = cdnl.getSizeDefinition().getID();
		// The product is loaded so its pack flag is known for the lookup and for a new record.
		pdProduct.loadInfo(trans, cdnl.getProduct());

		// Same date handling as the empty-note branch of closeClientDeliveryNote, repeated for
		// each line, so the note's date is settled before the history date is chosen.
		if (specificDelDate != null)
			{
			if (ABSUtil.compareSQLDates(cdn.getDeliveryDate(), specificDelDate) != 0)
				{
                updateDeliveryDateAndRouteInfoOnCDN(trans, cdn, specificDelDate, null, true, false);
				}
			}
		else
			{
			// notes of origin 8 without correction note keep their delivery date and route
			if( !(cdn.getOrigin() == 8 && cdn.getCorrectionClientDelNote()==null))
			    {
	            Date saveDate= batch.getBatchDate();
                batch.setBatchDate(today);
                if (ABSUtil.compareSQLDates(cdn.getDeliveryDate(), today) <= 0)
                    {
                    if (pwbScanByRoute && pwbDelDateDetermination!=0)
                        {
                        pwbProcedures.computeRouteInfoUsingPackDeliveryBasics(trans,batch,cdn.getClient(),true,cdn);
                        updateCDNAndRDNrouteInfoInDB(trans,cdn,null,true,false);
                        }
                    else
                        {
                        Department department=cdn.getClient().getDepartmentByTypeOfClient()!=null? cdn.getClient().getDepartmentByTypeOfClient(): new Department(pdClient.getClientDepartmentID(trans,cdn.getClient().getID()));
                        Date recalculatedDate = pwbProcedures.getNextDeliveryDateAtOutscan(trans,cdn.getCustomer(),batch,department);
                        updateDeliveryDateAndRouteInfoOnCDN(trans,cdn,recalculatedDate,null,true,false);
                        }
                    }
                // Restored before dateToSearch is chosen, so history dated by batch uses the
                // batch's own date, not today.
                batch.setBatchDate(saveDate);
			    }
			}

		DeliveryHistory dh = null;
		Date dateToSearch= null;
		if (clientInvoicedBasedOn == 0)
			if (specificDelDate != null)
				dateToSearch = specificDelDate;
			else
				dateToSearch = cdn.getDeliveryDate();
		else dateToSearch = batch.getBatchDate();

		// The lookup key is customer, department, distribution point, product, size, finishing
		// method, chosen date and processing unit, with pack indication 3 for packs and 1
		// otherwise.
		dh = pdDeliveryHistory.getUnique(trans, true, idCust, idDept, idDP, idProd, idSize, cdnl
								.getFinishingMethod().getID(), dateToSearch, cdn.getProcessBU().getID(), idProd, cdnl
								.getProduct().isPack() ? (short) 3
								: (short) 1);

		if (dh == null)
			{
			// A new record stores the product both as itself and, through the parent lookup, as
			// part of its parent product.
			long parentID = pdProduct.getParentProductId(trans,cdnl.getProduct().getID());

            dh = new DeliveryHistory();
			dh.setCustomerLink(new CustomerLink(idCust));
			dh.setDepartmentLink(new DepartmentLink(idDept));
			dh.setDistributionPointLink(new DistributionPointLink(idDP));
			dh.setProductLink(new ProductLink(idProd));
			dh.setParentPackProductID(idProd); // idProd = product of product(article in
			// combination with a parentproduct(pack)
			dh.setParentProductID(parentID); // parentID = product(pack) in combination with a product(article)

			dh.setSizeDefinitionLink(new SizeDefinitionLink(idSize));
			dh.setFinishingMethod(new FinishingMethod(cdnl.getFinishingMethod().getID()));
			dh.setCurrency(new Currency(cdn.getCustomer().getCurrency().getID()));
			if (clientInvoicedBasedOn == 0)
				{
				if (specificDelDate != null)
					dh.setDeliveryDate(specificDelDate);
				else dh.setDeliveryDate(cdn.getDeliveryDate());
				}
			else dh.setDeliveryDate(batch.getBatchDate());
			// Day number, week and year all come from the delivery date set just above, so they
			// must be set after it.
			dh.setDayNumber(ABSUtil.getABSDayOfWeek(dh.getDeliveryDate()));
			dh.setWeek(ABSUtil.getWeekNumber(dh.getDeliveryDate()));
			dh.setYear(ABSUtil.getYearNumberOfWeek(dh.getDeliveryDate()));
			dh.setAmountOrdered(0);
			// With substract the line's quantity is negated: 4 scanned plus 2 counted out gives -6
			// on a new record; an existing record of 10 becomes 4, or 16 without substract.
			if (substract)
				{
				if (clientInvoicedBasedOn == 0)
					dh.setAmountDelivered(0 - cdnl.getQtyScannedOut() - cdnl.getQtyCountedOut());
				else dh.setAmountDelivered(0 - cdnl.getQtyScannedIn() - cdnl.getQtyCountedIn());
				}
			else
				{
				if (clientInvoicedBasedOn == 0)
					dh.setAmountDelivered(cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut());
				else dh.setAmountDelivered(cdnl.getQtyScannedIn() + cdnl.getQtyCountedIn());
				}
			if (cdnl.getProduct().isPack())
				dh.setPackIndication((short) 3);
			else dh.setPackIndication((short) 1);

			dh.setProcessBusinessUnit(new BusinessUnit(cdn.getProcessBU().getID()));
			// The invoice unit falls back to the product's invoice business unit for this customer
			// when the note has none.
			if (cdn.getInvoiceBU() != null)
				{
				dh.setInvoiceBusinessUnit(new BusinessUnit(cdn.getInvoiceBU().getID()));
				}
			else dh.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(trans, idCust, idProd));
			pdDeliveryHistory.create(trans, dh);
			}
		else
			{
			if (substract)
				{
				if (clientInvoicedBasedOn == 0)
					dh.setAmountDelivered(dh.getAmountDelivered() - cdnl.getQtyScannedOut() - cdnl.getQtyCountedOut());
				else dh.setAmountDelivered(dh.getAmountDelivered() - cdnl.getQtyScannedIn() - cdnl.getQtyCountedIn());
				}
			else
				{
				if (clientInvoicedBasedOn == 0)
					dh.setAmountDelivered(dh.getAmountDelivered() + cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut());
				else dh.setAmountDelivered(dh.getAmountDelivered() + cdnl.getQtyScannedIn() + cdnl.getQtyCountedIn());
				}
			pdDeliveryHistory.store(trans, dh);
			}
		}

	/**
	 * Adds the note's soil weight, gross minus tare, to the weighing history for its customer,
	 * department, distribution point, weighing category, date and processing unit, creating the
	 * record when none exists. Returns true only when the note has a weighing category and a
	 * nonzero gross weight; that flag makes the note-level price step compute weight price and
	 * invoice weight.
	 */
	public boolean createWeighigHistory(Transaction trans, ClientDeliveryNote cdn, Batch batch, long idCust, long idDept, long idDP) throws ServerArchipelException
		{
		long idWC;
		int clientInvoicedBasedOn = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"CLIENTINVOICEDBASEDON");

		WeighingHistory wh;
		boolean updateWeight = false;
		if (cdn.getWeighingCategory() != null && cdn.getGrossWeight() != 0)
			{
			updateWeight = true;
			idWC = cdn.getWeighingCategory().getID();
			// The date follows the same setting as delivery history: the note date for 0, the
			// batch date otherwise.
			wh = pdWeighingHistory.getUnique(trans, idCust, idDept, idDP, idWC,
									clientInvoicedBasedOn == 0 ? cdn.getDeliveryDate() : batch.getBatchDate(), cdn
											.getProcessBU().getID());
			if (wh == null)
				{
				// No previous record found for this entry so create new record for transport weight
				wh = new WeighingHistory();
				wh.setCustomerLink(new CustomerLink(idCust));
				wh.setDepartmentLink(new DepartmentLink(idDept));
				wh.setDistributionPointLink(new DistributionPointLink(idDP));
				wh.setWeighingCategoryLink(new WeighingCategoryLink(idWC));
				// for clientInvoicedBasedOn==0 , set the date to the date in the cdn value
				if (clientInvoicedBasedOn == 0)
					wh.setWeighingDate(cdn.getDeliveryDate());
				else wh.setWeighingDate(batch.getBatchDate());
				wh.setDayNumber(ABSUtil.getABSDayOfWeek(wh.getWeighingDate()));
				wh.setWeek(ABSUtil.getWeekNumber(wh.getWeighingDate()));
				wh.setYear(ABSUtil.getYearNumberOfWeek(wh.getWeighingDate()));
				// For example, gross 12.5 and tare 2.5 give a soil weight of 10; clean weight
				// starts at 0.
				wh.setSoilWeight(cdn.getGrossWeight() - cdn.getTareWeight());
				wh.setCleanWeight(0);
				wh.setProcessBusinessUnit(cdn.getProcessBU());
				wh.setInvoiceBusinessUnit(cdn.getInvoiceBU() == null ? cdn.getProcessBU() : cdn.getInvoiceBU());

				pdWeighingHistory.create(trans, wh);
				}
			else
				{
				// adjust and update the old weighing history record to store the new weight info
				wh.setSoilWeight(wh.getSoilWeight() + cdn.getGrossWeight() - cdn.getTareWeight());

				pdWeighingHistory.store(trans, wh);
				}
			}
		return updateWeight;
		}

	// Check if price is changed and returns true , otherwise it returns false
	private boolean calculatePriceOnClientDeliveryNoteLine(Transaction trans, ClientDeliveryNote cdn, ClientDeliveryNoteLine cdnl, CustomerResidentialSettings crs) throws ServerArchipelException
		{
		// calculate the different prices on the client delivery note line
		double oldPrice = 0;
		// Null prices count as 0 both before and after, so a price going from null to 0 is neither
		// reported as a change nor stored.
		double oldPrice2 = 0;

		if (cdnl.getPrice() != null)
			{ oldPrice = cdnl.getPrice(); }
		if (cdnl.getPriceOnDelNote() != null)
			{ oldPrice2 = cdnl.getPriceOnDelNote(); }

		// Price type 1 gives the line price for the delivery date; if no price is found the line
		// price is cleared to null.
		GenericWashPrice gwp = pdPrices.findWashPrice(trans, 1, cdn.getCustomer().getID(),
						cdnl.getProduct().getID(), cdnl.getSizeDefinition().getID(),
						cdnl.getFinishingMethod().getID(), cdn.getDeliveryDate(), -1);

		if (gwp != null)
			cdnl.setPrice(gwp.getPrice());
		else cdnl.setPrice(null);
		// The price of type 3 is kept for the delivery note only when it is customer-specific and
		// printPriceOnDelNote is 2 or more; any other result clears it.
		gwp = pdPrices.findWashPrice(trans, 3, cdn.getCustomer().getID(), cdnl
				.getProduct().getID(), cdnl.getSizeDefinition().getID(), cdnl.getFinishingMethod().getID(), cdn
				.getDeliveryDate(), -1);

		if (gwp != null && gwp instanceof CustomerWashPrice && (crs.getPrintPriceOnDelNote() >= 2))
			cdnl.setPriceOnDelNote(gwp.getPrice());
		else cdnl.setPriceOnDelNote(null);

		// determine prices after recalculation
		double newPrice = 0;
		double newPrice2 = 0;

		if (cdnl.getPrice() != null)
			{ newPrice = cdnl.getPrice(); }
		if (cdnl.getPriceOnDelNote() != null)
			{ newPrice2 = cdnl.getPriceOnDelNote(); }

		// Check if any price is different
		boolean changed = (oldPrice != newPrice) || (oldPrice2 != newPrice2);

		// store new price if changed , otherwise skip storing
		if (changed)
			{
			pdClientDeliveryNoteLine.store(trans, cdnl);
			}

		return changed;
		}

	// Check if weightPrice is changed and returns true , otherwise it returns false
	// depending on parameter updatePrintQueue , the prices on the print queue residential items
	// of this client delivery note are set or not
	// specialcharges and taxes are handled too
	private boolean calculatePriceOnClientDeliveryNote(Transaction trans, ClientDeliveryNote cdn, Client client, int quantity, ArrayList lines, boolean updateWeight, boolean updatePrintQueue, int clientInvoicedBasedOn) throws ServerArchipelException
		{
		boolean isSpecialChargePieceRent;
		WeighingCategoryPerCustomer wcc = null;
		ArrayList specialCharges = new ArrayList();
		boolean changed = false;

		// Weight pricing runs only with updateWeight. With invoice method 2 the weight price comes
		// from price type 5 for the weighing category, and the invoice weight is set to gross
		// minus tare in any case.
		if (updateWeight)
			{
			// calculate the different prices on the client delivery note
			wcc = pdWeighingCategoryPerCustomer.getWeighingCategoryPerCustomer(trans, cdn.getCustomer().getID(), cdn
					.getWeighingCategory().getID(), cdn.getDeliveryDate());

			if (wcc != null && wcc.getInvoiceMethod() == 2)
				{
				GenericPrice gp = pdPrices.findPrice(trans, 5, wcc, cdn.getDeliveryDate());
				if (gp != null)
					{
					// Only a change of weight price sets the result; line prices and special
					// charges don't affect it.
					if (gp.getPrice() != cdn.getWeightPrice())
						{ changed = true; }
					cdn.setWeightPrice(gp.getPrice());
					}
				}

			cdn.setInvoiceWeight(cdn.getGrossWeight() - cdn.getTareWeight());
			}

		long idInvoiceCategory = 0;
		try
			{
			// A client without billing info leaves the category at 0, which skips the minimum
			// weight check below.
			idInvoiceCategory = HelperService.getIDByCode(trans, "CLIENTBILLINGINFO", "CLIENT_ID",
							"CLIENTINVOICECATEGORY_ID", Long.valueOf(client.getID()));
			}
		catch (ServerArchipelException e)
			{
			// ignore: no idInvoiceCategory will result in zero
			}

        isSpecialChargePieceRent = AppServer.getInstance().getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),"SPECIALCHARGEDELPIECERENT");

		if (idInvoiceCategory > 0)
			{
			ClientInvoiceCategory ic = new ClientInvoiceCategory(idInvoiceCategory);
			pdClientInvoiceCategory.loadInfo(trans, ic);

			// The minimum invoice weight applies only to nonnegative weights below it: 8 against a
			// minimum of 10 becomes 10, while -2 stays -2.
			if (updateWeight && (cdn.getInvoiceWeight() < ic.getMinimumInvoiceWeight()) && cdn.getInvoiceWeight() >= 0)
				{ cdn.setInvoiceWeight(ic.getMinimumInvoiceWeight()); }
			}

		// Special charges, print queue prices and taxes are handled only with the FAKT module.
		if (AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"FAKT"))
			{
			// get special charges
			ArrayList charges = pdClientInvoiceCategoryCharge.loadAll(trans, idInvoiceCategory);

			ClientInvoiceCategoryCharge cicc;
			int qty = 0;
			if (charges != null)
				{
				Iterator it5 = charges.iterator();
				while (it5.hasNext())
					{
					cicc = (ClientInvoiceCategoryCharge) it5.next();
					// With SPECIALCHARGEDELPIECERENT off, a frequency-5 charge takes its quantity
					// from getSpecialChargeQty, and only when the note delivered something; with
					// the setting on, the note's total out quantity is used directly.
					if (cicc.isFixedAmount() && cicc.getFrequency() == 5 && quantity > 0)
						{
                        if(!isSpecialChargePieceRent)
                            qty = pdClientDeliveryNote.getSpecialChargeQty(trans, cicc.getID(), cdn.getID(),clientInvoicedBasedOn);
                        }

					ClientDeliveryNoteSpecCharge cdnsc = null;
                    // Only fixed-amount charges qualify: frequency 6 always, with quantity 1 per
                    // note, and frequency 5 when its quantity is above 0. For example, 7 pieces
                    // delivered with piece rent on give quantity 7.
                    if (cicc.isFixedAmount() && (cicc.getFrequency() == 6
                                    || ((cicc.getFrequency() == 5) && ((!isSpecialChargePieceRent)?qty > 0:quantity > 0))))
						{
						cdnsc = new ClientDeliveryNoteSpecCharge();
						cdnsc.setClientDeliveryNote(cdn);
						cdnsc.setSpecialCharge(cicc);
						if (cicc.getFrequency() == 6)
							cdnsc.setQuantity(1);
						else
                            cdnsc.setQuantity((!isSpecialChargePieceRent)?qty:quantity);

						// A start date on or before the delivery date takes the new amount; a
						// later start date takes the old amount.
						if (ABSUtil.compareSQLDates(cicc.getStartDate(), cdn.getDeliveryDate()) <= 0)
							{
							cdnsc.setPrice(cicc.getNewAmount());
							}
						else
							{
							cdnsc.setPrice(cicc.getOldAmount());
							}
						cdnsc.setPriceOnDelNote(cicc.getPriceondelnote());

						// A charge already stored for the note is not duplicated: the
						// unique-constraint failure is answered by loading the stored row, whose
						// values then feed the taxes.
						try
							{ pdClientDeliveryNoteSpecCharge.create(trans, cdnsc);
						} catch (UniqueConstrainedException exu)
							{
							// Already exists!
							long cdnspID = pdClientDeliveryNoteSpecCharge.getUnique(trans, cdnsc);
							cdnsc.setID(cdnspID);
							pdClientDeliveryNoteSpecCharge.load(trans, cdnsc);
							}

						specialCharges.add(cdnsc);
						}
					}
				}

			// Print queue items of the note get the label layout price of type 3 and the patch
			// price of type 5 for the delivery date; a patch price is used only when a type 3
			// price exists, otherwise both are passed as 0.
			if (updatePrintQueue)
			    {
			    // set prices on prequeued print queue items for this client delivery note
			    IPOPrice price = pdCustomerLabelLayoutPrice.getActualPrice(trans, cdn.getCustomer().getID(), cdn.getDeliveryDate(), 3);
                IPOPrice patchprice = pdCustomerLabelLayoutPrice.getActualPrice(trans, cdn.getCustomer().getID(), cdn.getDeliveryDate(), 5);

                double price_d =0;
                double patchprice_d=0;

                if(price!=null)
                    {
                    price_d=price.getPrice();
                    if(patchprice!=null)
                        patchprice_d=patchprice.getPrice();
                    }

                pdPrintQueueResidentialItem.updateAllPrintQueueResidentialItem(trans,cdn.getID(),client.getID(),price_d,patchprice_d);
			    }

			// create taxes on the client delivery note
			createTaxes(trans, cdn, lines, wcc, specialCharges, updatePrintQueue, clientInvoicedBasedOn);
			}

		// The note is locked and its version info refreshed before it is stored, and only when
		// weight values may have changed.
		if (updateWeight)
			{
			POUpdateInfo po = pdClientDeliveryNote.lockAndGetUpdateInfo(trans, cdn);
			cdn.setSystemUserID(po.getSystemUserID());
			cdn.setTimestamp(po.getTimestamp());

			pdClientDeliveryNote.store(trans, cdn);
			}
		return changed;
		}

	/**
	 * Sums taxable amounts per tax group over product lines, weight, special charges and print
	 * queue items, then creates one tax record per group. Nothing is made unless a taxable country
	 * exists and the customer is taxable. printPriceOnDelNote 0 taxes only special charges at
	 * their delivery-note price. 1 uses line and charge prices plus weight and print queue. 2 uses
	 * delivery-note prices plus weight. 3 does the same as 2 but treats the amounts as
	 * tax-inclusive.
	 */
	private void createTaxes(Transaction trans, ClientDeliveryNote cdn, ArrayList lines, WeighingCategoryPerCustomer wcc, ArrayList specialCharges, boolean updatePrintQueue, int clientInvoicedBasedOn) throws ServerArchipelException
		{
		CustomerResidentialSettings crs = new CustomerResidentialSettings(cdn.getCustomer().getID());
		pdCustomerResidentialSettings.loadInfo(trans, crs);

		boolean isTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(session);

		if (isTaxDefinitionUS)
			{
			// With the US tax definition, more than one taxable country is refused with an
			// exception before any tax is made.
			if (PDCountry.getNumberOfTaxableCountries(trans) > 1)
				{
				throw new ServerArchipelException("Create tax for client delivery note can not be started because "
						 + "tax is defined for multiple countries !");
				}
			}

		Country taxableCountry = pdCountry.getTaxableCountry(trans);

		Currency currency = pdCustomer.getCustomerCurrency(trans, cdn.getCustomer().getID());
		long customerID = cdn.getCustomer().getID();
		HashMap taxgroups = new HashMap();
		double amount;
		int qtyScanned = 0;

		if (taxableCountry != null && cdn.getCustomer().isTaxable())
			{
			// products
			if (crs.getPrintPriceOnDelNote() != 0)
				{
				Iterator it = lines.iterator();
				TaxGroup tg;
				while (it.hasNext())
					{
					amount = 0;
					ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
					// A product without an applicable tax group adds nothing; lines whose groups
					// are equal as map keys add up in one entry.
					tg = invoiceGenerator.getApplicableTaxGroup(2, trans, cdnl.getProduct().getID(),
									taxableCountry.getID(), customerID, 2, null);

					if (tg == null)
						continue;

					// For example, 4 scanned and 1 counted out at 2.50 give 12.50 when invoicing
					// follows the note date; other settings use the in quantities.
					if (clientInvoicedBasedOn == 0)
						qtyScanned = cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut();
					else qtyScanned = cdnl.getQtyScannedIn() + cdnl.getQtyCountedIn();

					if (crs.getPrintPriceOnDelNote() == 1)
						{
						if (cdnl.getPrice() != null)
							amount = qtyScanned * cdnl.getPrice();
						}
					else
						{
						if (cdnl.getPriceOnDelNote() != null)
							amount = qtyScanned * cdnl.getPriceOnDelNote();
						}

					if (taxgroups.containsKey(tg))
						amount += ((Double) taxgroups.get(tg)).doubleValue();
					taxgroups.put(tg, Double.valueOf(amount));
					}
				}

			// weight
			if (crs.getPrintPriceOnDelNote() != 0 && cdn.getWeighingCategory() != null)
				{
				// Weight is taxed as invoice weight times weight price, for example 10 at 0.80
				// gives 8.00, and only for invoice method 2.
				if ((wcc != null) && (wcc.getInvoiceMethod() == 2))
					{
					TaxGroup tg = invoiceGenerator.getApplicableTaxGroup(3, trans, cdn
							.getWeighingCategory().getID(), taxableCountry.getID(), customerID,
							0, cdn.getDeliveryDate());
					if (tg != null)
						{
						amount = cdn.getInvoiceWeight() * cdn.getWeightPrice();
						if (taxgroups.containsKey(tg))
							amount += ((Double) taxgroups.get(tg)).doubleValue();
						taxgroups.put(tg, Double.valueOf(amount));
						}
					}
				}

			// special charges
			if (specialCharges.size() > 0)
				{
				Iterator it = specialCharges.iterator();
				TaxGroup tg;
				while (it.hasNext())
					{
					ClientDeliveryNoteSpecCharge cdnsc = (ClientDeliveryNoteSpecCharge) it.next();
					tg = invoiceGenerator.getApplicableTaxGroup(5, trans, cdnsc.getSpecialCharge()
							.getID(), taxableCountry.getID(), customerID, 0, null);
					if (tg == null)
						continue;
					amount = 0;

					// Setting 1 uses the charge price; any other setting uses the delivery-note
					// price and adds 0 when that price is null.
					if (crs.getPrintPriceOnDelNote() == 1)
						amount = cdnsc.getQuantity() * cdnsc.getPrice();
					else
						{
						if (cdnsc.getPriceOnDelNote() != null)
							amount = cdnsc.getQuantity() * cdnsc.getPriceOnDelNote();
						}
					if (taxgroups.containsKey(tg))
						amount += ((Double) taxgroups.get(tg)).doubleValue();
					taxgroups.put(tg, Double.valueOf(amount));
					}
				}

			// print queue
			if (updatePrintQueue && (crs.getPrintPriceOnDelNote() == 1))
				{
				amount = pdPrintQueueResidentialItem.getAmountForClientDeliveryNote(trans, cdn.getID());
				if (amount != 0)
					{
					TaxGroup tg = invoiceGenerator.getApplicableTaxGroup(4, trans, 27, taxableCountry
							.getID(), customerID, 0, null);
					if (tg != null)
						{
						if (taxgroups.containsKey(tg))
							amount += ((Double) taxgroups.get(tg)).doubleValue();
						taxgroups.put(tg, Double.valueOf(amount));
						}
					}
				}

			// make ClientDeliveryNoteTax entries
			if (taxgroups.isEmpty())
				return;
			ArrayList taxes = new ArrayList(taxgroups.keySet());
			Iterator it = taxes.iterator();
			TaxGroup tg;
			ClientDeliveryNoteTax cdnt;
			while (it.hasNext())
				{
				tg = (TaxGroup) it.next();
				cdnt = new ClientDeliveryNoteTax(cdn.getID());
				cdnt.setTaxgroup(tg);
				cdnt.setOveramount(((Double) taxgroups.get(tg)).doubleValue());
				// Delivery dates before the start date of the rate still use the old rate.
				if (ABSUtil.compareSQLDates(cdn.getDeliveryDate(), tg.getStartDateTaxRate()) < 0)
					cdnt.setTaxpercentage(tg.getOldTaxRate());
				else
					cdnt.setTaxpercentage(tg.getTaxRate());

				// Setting 3 treats the amount as tax-inclusive: 121.00 at 21 gives 121*21/121 =
				// 21.00. Other settings add tax on top: 100.00 at 21 gives 21.00. Rounding uses
				// the invoice decimals of the currency.
				if (crs.getPrintPriceOnDelNote() == 3)
					cdnt.setTaxamount(ABSUtil.round(cdnt.getOveramount() * cdnt.getTaxpercentage()
									/ (100 + cdnt.getTaxpercentage()), currency.getInvoiceAmountDecimals()));
				else
					cdnt.setTaxamount(ABSUtil.round(cdnt.getOveramount() * cdnt.getTaxpercentage() / 100,
							currency.getInvoiceAmountDecimals()));
				pdClientDeliveryNoteTax.create(trans, cdnt);
				}
			}
		}

	/**
	 * Recomputes line prices, special charges, taxes and weight price for every note of the given
	 * batches without closing anything, committing after each batch. Stored charges and taxes are
	 * deleted first and rebuilt, and print queue prices are left unchanged. With reprint 1 only
	 * notes whose line or weight price changed go to the progress listener; with 2 every note
	 * does; any other value sends none.
	 */
	public void recalculatePrices(CallbackObject progress, ArrayList batches, int reprint) throws ServerArchipelException
		{
		Transaction trans = null;

		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(progress);
		try
			{
			trans = TransactionManager.getInstance().getTransaction(session);

			DateFormat.getInstance();
			DateFormat df = DateFormat.getDateInstance();

			proxyPL.setMessage("");
			proxyPL.setMessage(res.getString("msgRecalculatePrices"));
			proxyPL.setMessage(res.getString(" proxyPL_Message1") + session.getSysUserProfile().getName());

			proxyPL.setMessage("");

			int clientInvoicedBasedOn = AppServer.getInstance().getIntSettingValue(
							session.getCurrentBusinessUnit().getPlant(), "CLIENTINVOICEDBASEDON");
			// clientInvoicedBasedOn = 0; ClientDeliveryNote Date
			// otherwise; Batch Date

			// per batch
			Iterator it = batches.iterator();
			progress.setNoOfUnitsBar(batches.size());
			while (it.hasNext())
				{
				Batch batch = (Batch) it.next();

				proxyPL.setMessage(res.getString(" proxyPL_Message3") + batch.getYear() + " "
						 + res.getString(" proxyPL_Message5") + batch.getWeek() + " "
						 + res.getString(" proxyPL_Message6") + batch.getBatchProductionCode(batchusage));

				// The dash line matches the second header row: 8+20+12+27+20+20 = 107.
				proxyPL.setMessage(ABSUtil.rightPad("-", 107, '-'));
				proxyPL.setMessage(ABSUtil.rightPad(res.getString("NoteNumber"), 20, ' ')
						 + ABSUtil.rightPad(res.getString("DeliveryDate"), 20, ' ')
						 + ABSUtil.rightPad(res.getString("CustomerNumber"), 20, ' ')
						 + ABSUtil.rightPad(res.getString("ClientNumber"), 20, ' '));
				proxyPL.setMessage(ABSUtil.rightPad("", 8, ' ')
						 + ABSUtil.rightPad(res.getString("Product"), 20, ' ')
						 + ABSUtil.rightPad(res.getString("Size"), 12, ' ')
						 + ABSUtil.rightPad(res.getString("FinMethod"), 27, ' ')
						 + ABSUtil.rightPad(res.getString("OldPrice"), 20, ' ')
						 + ABSUtil.rightPad(res.getString("NewPrice"), 20, ' '));
				proxyPL.setMessage(ABSUtil.rightPad("-", 107, '-'));

				// Recalculate all the client delivery notes of the batch
				SelectionCriteria sc = new SelectionCriteria();
				// Unlike closing, every note of the batch is taken, with no closing condition.
				sc.addCondition("batch", 1, Long.valueOf(batch.getID()),
								9);
				ArrayList notes = pdClientDeliveryNote.getCollection(trans, sc);

				if (notes != null)
				{
				Iterator it2 = notes.iterator();
				while (it2.hasNext())
					{
					boolean display = false;
					ClientDeliveryNote cdn = (ClientDeliveryNote) it2.next();
					Client client = pdClient.getClientByID(trans, cdn.getClient().getID());

					proxyPL.setMessage(ABSUtil.rightPad(cdn.getNoteNumber() + "", 20, ' ')
							 + ABSUtil.rightPad(df.format(cdn.getDeliveryDate()), 20, ' ')
							 + ABSUtil.rightPad(cdn.getCustomer().getNumber() + "", 20, ' ')
							 + ABSUtil.rightPad(cdn.getClient().getClientNumber() + "", 20, ' '));

					int quantity = 0;

					CustomerResidentialSettings crs = new CustomerResidentialSettings(cdn.getCustomer().getID());
					pdCustomerResidentialSettings.loadInfo(trans, crs);

					// ClientDeliveryNoteLines per ClientDelivery Note

					ArrayList lines = pdClientDeliveryNoteLine.loadAll(trans, cdn.getID());
					boolean changed = false;
					if (lines != null)
						{
						Iterator it3 = lines.iterator();
						while (it3.hasNext())
							{
							ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it3.next();

							double oldprice = 0;
							if (cdnl.getPrice() != null)
								{ oldprice = cdnl.getPrice(); }

							// Out quantities are summed regardless of CLIENTINVOICEDBASEDON and
							// feed the frequency-5 special charges.
							quantity += (cdnl.getQtyScannedOut() + cdnl.getQtyCountedOut());

							// changed stays true once any line has changed; the old price is
							// logged next to the new one, with null shown as 0.
							boolean b = calculatePriceOnClientDeliveryNoteLine(trans, cdn, cdnl, crs);
							if (!changed)
								{ changed = b; }

							proxyPL.setMessage(ABSUtil.rightPad("", 8, ' ')
									 + ABSUtil.rightPad(cdnl.getProduct().getCode(), 20, ' ')
									 + ABSUtil.rightPad(cdnl.getSizeDefinition().getCode(), 12, ' ')
									 + ABSUtil.rightPad(cdnl.getFinishingMethod().getCode(), 27, ' ')
									 + ABSUtil.rightPad(oldprice + "", 20, ' ')
									 + ABSUtil.rightPad(cdnl.getPrice() == null ? "0" : cdnl.getPrice().toString(), 20, ' '));
							}
						}

					boolean updateWeight = false;
					// Here the weight counts only when the gross weight is above 0.
					if (cdn.getWeighingCategory() != null && cdn.getGrossWeight() > 0)
						updateWeight = true;

					// Deleting first lets calculatePriceOnClientDeliveryNote recreate charges and
					// taxes without leftovers from earlier runs.
					pdClientDeliveryNoteSpecCharge.deleteAll(trans, cdn.getID());
					pdClientDeliveryNoteTax.deleteAll(trans, cdn.getID());

					boolean b = calculatePriceOnClientDeliveryNote(trans,
									cdn, client, quantity, lines, updateWeight, false, clientInvoicedBasedOn);
					if (!changed)
						{ changed = b; }

					if ((reprint == 1 && changed) || (reprint == 2))
						proxyPL.addProcessedObject(cdn);
					}
				}

				proxyPL.setMessage("");

				// commit per batch
				trans.commit();
				progress.incrementBar();

				}
			}
		catch (ServerArchipelException
			| ProcessCancelledException e)
			{
			// Rolls back only the current batch; earlier batches are already committed.
			trans.rollback();
			proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
			}
		finally
			{
			TransactionManager.getInstance().releaseTransaction(trans);
			proxyPL.endProcess(session);
			}

		}

	// closeClientDeliveryNote for a normal (non correction) client delivery note
	public void closeClientDeliveryNote(Transaction trans, ClientDeliveryNote cdn, Employee employee, Batch batch, Date specificDelDate, ProxyCallbackProgressListener proxyPL, boolean display, boolean verbose) throws ServerArchipelException {
		// isCorrectionClientDelNote false runs every scan, delay, quantity and stock step.
		closeClientDeliveryNote(trans, cdn, employee, batch, specificDelDate, proxyPL, display, verbose, false);
	}

	/**
	 * Generate residential delivery notes with status code 30 and packing note lines for a given batch.
	 * The batch will stay open!
	 * @param trans :Transaction object
	 * @param proxyPL :ProxyCallbackProgressListener for status info.
	 * @param batch to generate the rdn's.
	 * @param presortNumber: presort number of the client delivery notes to handle
	 */
	public ArrayList generateResidentialDeliveryNotesForBatch(Transaction trans, ProxyCallbackProgressListener proxyPL, Batch batch,int presortNumber) throws ServerArchipelException
	{
		// Status "30" with packing note lines, keeping the given presort number and passing no
		// specific date, so lines dated today or earlier get their dates recalculated.
		return generateResidentialDeliveryNotesForBatch(trans, proxyPL, batch, "30", true, presortNumber, null);
	}

	/**
		 * Generate residential delivery notes for a given batch (the call is called from closeBatch).
	* The status code and the generation of lines follow from the print flags.
		 * @param trans :Transaction object
		 * @param proxyPL :ProxyCallbackProgressListener for status info.
		 * @param batch to generate the rdn's.
	* @param closeBatchNow: the batch is being closed; the presort number is then ignored
		 * @param presortNumber: presort number of the client delivery notes to handle
	 * @param specificDelDate to update deliverydate of cdn if necesary
	 */
	public ArrayList generateResidentialDeliveryNotesForBatch(Transaction trans, ProxyCallbackProgressListener proxyPL, Batch batch, boolean closeBatchNow, boolean printCDN, boolean printRDN, int presortNumber, Date specificDelDate) throws ServerArchipelException {
		// printRDN while closing gives "30", printRDN without closing gives "20", and printCDN
		// alone gives "10" without lines; with neither flag the code stays empty and lines are
		// still generated.
		String RDNStatusCode = "";
		boolean generateLines = true;
		if (printRDN && closeBatchNow) {
			RDNStatusCode = "30";
		} else if (printRDN && !closeBatchNow) {
			RDNStatusCode = "20";
		} else if (printCDN && !printRDN) {
			RDNStatusCode = "10";
			generateLines = false;
		}

		if (closeBatchNow)
			presortNumber = -1;

		return generateResidentialDeliveryNotesForBatch(trans, proxyPL, batch, RDNStatusCode, generateLines, presortNumber, specificDelDate);
	}


	/**
	 * Generate residential delivery notes for a given batch. The batch will stay open!
	 * @param trans :Transaction object
	 * @param proxyPL :ProxyCallbackProgressListener for status info.
	 * @param batch to generate the rdn's.
	 * @param RDNStatusCode to be given to the generated rdns
	 * @param generateLines: boolean, create the packing note lines and containers for the rdns
	 * @param presortNumber: presort number of the client delivery notes to handle
	 * @param specificDelDate to update deliverydate of cdn if necesary
	 */
	public ArrayList generateResidentialDeliveryNotesForBatch(Transaction trans, ProxyCallbackProgressListener proxyPL, Batch batch, String RDNStatusCode, boolean generateLines, int presortNumber, Date specificDelDate) throws ServerArchipelException
		{

		// Without the RESIDENTDELNOTE module nothing is generated and null is returned.
		if (!AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(),"RESIDENTDELNOTE"))
			return null;

		ArrayList rdns=null;

		try
			{
            Date today = new Date(System.currentTimeMillis());

			if (proxyPL != null)
				proxyPL.setMessage(res.getString("proxyPL_GenRDN"));

			// Get all weight lines that are saved, but have no packing note linked yet.
			HashMap weightLinesPerGroup = new HashMap();
			ArrayList<ResidentialDeliveryNoteLineWeight>weightLines = null;
			if (generateLines)
				{
				weightLines = pdClientDeliveryNote.getClientDelNoteWeightLinesNotCompletedPN(trans, batch.getID(), presortNumber);

					// seperate weight lines into groups
					if (weightLines != null && weightLines.size() > 0)
						{
						Iterator it = weightLines.iterator();
						ArrayList<ResidentialDeliveryNoteLineWeight> weights= new ArrayList<>();

						while (it.hasNext())
							{
							ResidentialDeliveryNoteLineWeight rdnw = (ResidentialDeliveryNoteLineWeight) it.next();

							// Weight lines are grouped by the same customer, distribution point,
							// delivery point, processing unit and internal unit key as the lines
							// below, for example "12*34*56*7**" when there is no internal unit, so
							// each group's weights go to that group's packing note.
							String key = rdnw.getCustomer().getID() + "*"
										+ rdnw.getDistributionPoint().getID() + "*"
										+ rdnw.getDeliveryPoint().getID() + "*"
										+ rdnw.getProcessBU().getID() + "*"
										+ (rdnw.getInternalBU() != null ? rdnw.getInternalBU().getID() : "") + "*";
							if (weightLinesPerGroup.containsKey(key))
								weights= (ArrayList<ResidentialDeliveryNoteLineWeight>)weightLinesPerGroup.get(key);
							else weights= new ArrayList<>();

							weights.add(rdnw);
							weightLinesPerGroup.put(key, weights);
							}
						}

				}

			// Lines that have no completed packing note yet drive the generation; their order
			// decides how packing notes are formed, as described at the key test below.
			ArrayList<ResidentialDeliveryNoteLine> lines = pdClientDeliveryNote.getClientDelNoteLinesNotCompletedPN(trans, batch.getID(), presortNumber);
			PackingNote pn = null;
			if (lines != null && lines.size() > 0)
				{
				if (proxyPL != null)
					proxyPL.setNoOfSubunitsBar(lines.size() * 2);

                // Dates and route info are settled before any packing note is made, because each
                // new note copies date, route, stop and route control from the first line of its
                // group.
                checkAndRecalculateCDNsForRDNGeneration(trans, proxyPL,lines,batch,presortNumber,specificDelDate);

				rdns=new ArrayList();
				Iterator it = lines.iterator();
				ResidentialDeliveryNoteLine rdnLine = null;
				String key = "";
				String prevKey = "";

				// for each line (distr. point, delp, bu)
				while (it.hasNext())
					{
					rdnLine = (ResidentialDeliveryNoteLine) it.next();

					// if the key changes, another packing note should be constructed
					key = rdnLine.getCustomer().getID() + "*"
							 + rdnLine.getDistributionPoint().getID() + "*"
							 + rdnLine.getDeliveryPoint().getID() + "*"
							 + rdnLine.getProcessBU().getID() + "*"
							 + (rdnLine.getInternalBU() != null ? rdnLine.getInternalBU().getID() : "") + "*";

					// Only consecutive lines with the same key share a packing note, so there is
					// one note per group only when the lines arrive grouped by these fields.
					if (!prevKey.equals(key))
						{
						// Presort batches are marked with 2 when status "30" is being created, and
						// with 1 otherwise.
						int RDNCreated = "30".equals(RDNStatusCode) ? 2 : 1;
						pdPresortBatch.updatePresortBatches(trans, batch.getID(), RDNCreated, presortNumber);

						// packing note not yet created => create it, otherwise make use of already created packing note
						if (rdnLine.getPackingNote() == null)
							{
							// create a new packing note
							pn = new PackingNote();
							// A new note takes its number from the processing unit, and its date,
							// deadline, route and stop data from the first line of the group.
							pn.setNoteNumber(pdPackingNote.getNoteNumber(trans, rdnLine.getProcessBU().getCode()));
							pn.setProductionDate(today);
							pn.setDeliveryDate(rdnLine.getDeliveryDate());
							pn.setOriginalDate(rdnLine.getDeliveryDate());
							pn.setStatus(new Status(AppServer.getInstance().getStatusID("PN", RDNStatusCode, session.getLocale())));
							pn.setDistributionPoint(rdnLine.getDistributionPoint());
							pn.setDeliveryPoint(rdnLine.getDeliveryPoint());
							pn.setPlantDepartment(session.getWorkstation().getPlantDepartment());
							pn.setTransportArticle(this.pdTransportArticle.getDefaultTransportArticle(trans));
							pn.setSequenceNumber((byte) 1);
							pn.setOccupancy(rdnLine.getDepartment().getOccupancy());
							pn.setEmployee(null);
							pn.setProcessBU(rdnLine.getProcessBU());
							pn.setInvoiceBU(rdnLine.getInvoiceBU());
							pn.setInternalProcessingBU(rdnLine.getInternalBU());
							pn.setDeadline(new Time(rdnLine.getDeliveryDate().getTime()));
							pn.setPnRemark(rdnLine.getDistributionPoint().getRemarkOnPackingNote());
							pn.setRemark(rdnLine.getDistributionPoint().getRemarkOnDeliveryNote());
							pn.setDeliveryRemark(false);
							pn.setOrigin(13);
							pn.setRoute(rdnLine.getRoute());
							pn.setStopNumber(rdnLine.getStopNumber());
							pn.setRouteControl(rdnLine.getRouteControl());
							pn.setStop(rdnLine.getStop());
							pn.setConsignmentNoteID(-1);
							pn.setStraightEvenReturn(false);
							// Depending on the customer setting the rdn is not shown on the invoice appendix
							final boolean suppressPrintDelNote = "Y".equals(HelperService.getObjectByCode(trans,"CUSTOMER","SUPPRESSPRINTDELNOTE",1,new String[] {"CUSTOMER_ID"},new Object[] {rdnLine.getCustomer().getID()}));
							pn.setShowOnInvoiceAppendix(!suppressPrintDelNote);
							// The ID returned by create is set on the note, because containers,
							// lines and client notes below link to it.
							pn.setID(pdPackingNote.create(trans, pn));

							if (pn != null && proxyPL != null)
								proxyPL.setMessage(res.getString("proxyPL_CreatedPN") + pn.getNoteNumber());
							}
						else
							{
							pn = rdnLine.getPackingNote();
							pdPackingNote.load(trans, pn);

							if (proxyPL != null)
								proxyPL.setMessage(res.getString("proxyPL_FoundPN") + pn.getNoteNumber());

							// The status only moves up. Codes are compared as strings, so a note
							// at "20" is raised to "30" while one at "30" is left as it is. A
							// raised status also updates its route control, whose errors are
							// reported without stopping generation.
							if (pn.getStatus()!=null && pn.getStatus().getCode().compareTo(RDNStatusCode) < 0)
								{
								long newStatusID = AppServer.getInstance().getStatusID("PN", RDNStatusCode, session.getLocale());
								pn.setStatus(new Status(newStatusID));
								pdPackingNote.updateColumn(trans, "PACKINGNOTE", "STATUS_ID", pn.getID(), Long.valueOf(newStatusID));
								try
								{pdRouteControl.updateStatusOfRouteControlAfterProcessingNote(trans, pn);}
								catch(Exception e)
								{
									// ignore errors during the process
									ExceptionHandlerServer.handle(e);
								}
								}
							// Existing lines and containers are removed so they can be rebuilt
							// from current data; without generateLines the note keeps them.
							if (generateLines)
								{
								pdPackingNoteLine.removeRecords(trans, "PACKINGNOTELINE", "PACKINGNOTE_ID", pn.getID());	//remove existing lines from the old rdn
								pdPackingNoteContainer.removeRecords(trans, "PACKINGNOTECONTAINER", "PACKINGNOTE_ID", pn.getID());  //remove existing containers from the old rdn
								}
							}

						// link all weighted lines to the new packing note.
						if (generateLines && weightLinesPerGroup.containsKey(key))
							{
							weightLines = (ArrayList<ResidentialDeliveryNoteLineWeight>) weightLinesPerGroup.get(key);
							Iterator it1 = weightLines.iterator();
							PackingNoteContainer pnc = null;
							// Container sequence numbers restart at 1 for each packing note.
							short sequence = 1;
							while (it1.hasNext())
								{
								ResidentialDeliveryNoteLineWeight rdnw = (ResidentialDeliveryNoteLineWeight) it1.next();
								pnc = new PackingNoteContainer();
								pnc.setPackingNoteID(pn.getID());
								pnc.setSequenceNumber(sequence++);
								pnc.setContainerType(null);
								pnc.setContainer(null);
								pnc.setWeighingCategory(rdnw.getWeighingCategory());
								pnc.setTareWeight(rdnw.getTareWeight());
								pnc.setGrossWeight(rdnw.getGrossWeight());
								pnc.setSoilPortion(0);
								pnc.setWeightDecimals(rdnw.getWeightDecimals());
								pnc.setWeighingSequencenr(null);
								pnc.setWeighingTimestamp(rdnw.getWeighingTimestamp());

								pdPackingNoteContainer.create(trans, pnc);
								}
							}

						// set packing note as well for all the existing client delivery notes, packed separately
						 pdClientDeliveryNote.setPackingNoteForClientDeliveryNotes(trans, pn.getID(), batch.getID(), rdnLine
								.getCustomer().getID(), rdnLine.getDistributionPoint().getID(), rdnLine.getDeliveryPoint().getID(),
								rdnLine.getProcessBU().getID(), (rdnLine.getInternalBU() != null ? rdnLine.getInternalBU().getID()
										: -1), presortNumber);

						// Each group adds one packing note to the returned list, whether new or
						// reused.
						rdns.add(pn);
						}

					// Each line, not only the first of a group, becomes one packing note line on
					// the current note.
					if (generateLines)
						{
						PackingNoteLine pnl = new PackingNoteLine();
						pnl.setProduct(rdnLine.getProduct());
						pnl.setPackingSequence(rdnLine.getProduct().getPackingSequence());
						pnl.setStandardAmount(0);
						pnl.setVariationAmount(0);
						pnl.setFinishingMethod(rdnLine.getFinishingMethod());
						// The delivered amount is the line's out quantity; the COG quantity equals
						// it only for merchandise type 5 and is 0 otherwise.
						pnl.setDeliveredAmount(rdnLine.getQtyOut());

						pnl.setNoChargeFirstIssue(0);
						pnl.setNoChargeFirstIssueCog(0);
						pnl.setNoChargeActiveSeason(0);
						pnl.setDeliveredCogQty(rdnLine.getProduct().getTypeOfMerchandise() == 5 ? pnl.getDeliveredAmount() : 0);
						pnl.setPrice(0);
						pnl.setDiscount((byte) 0);

						pnl.setPackingNote(pn);
						pnl.setSizeDefinition(rdnLine.getSizeDefinition());
						pnl.setLocation(null);
						pnl.setRemarkForPackingInstructions(null);
						pnl.setToBeDeliveredAmount(0);

						// The customer's product list entry for the delivery date supplies custom
						// code and description, both null without an entry, and also the put-up
						// type.
						ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans, rdnLine
								.getDeliveryDate(), rdnLine.getCustomer().getID(), rdnLine.getProduct().getID(), rdnLine
								.getSizeDefinition().getID(), rdnLine.getFinishingMethod().getID());

						pnl.setCustomDesc(plpc != null ? plpc.getCustomDescription() : null);
						pnl.setCustomCode(plpc != null ? plpc.getCustomCode() : null);

						pnl.setAutoReplacementQty(0);
						pnl.setReplacementQty(0);
						pnl.setUpdateRentQty(0);
						pnl.setAdjustmentReason(null);
						pnl.setOrigin(13);

						pnl.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans,plpc,rdnLine.getProduct().getID()));

						pdPackingNoteLine.create(trans, pnl);
						}

					prevKey = key;
					if (proxyPL != null)
						proxyPL.incrementSubUnitsBar();
					}
				}
			else if (proxyPL != null)
				proxyPL.setMessage(res.getString("proxyPL_RdnNotGenerated"));

			}
		catch (ServerArchipelException | ProcessCancelledException e)
			{
			// This method does not roll back; the transaction belongs to the caller.
			if(proxyPL != null)
				proxyPL.setErrorMessage(e.getMessage());
			ExceptionHandlerServer.handle(e);
			}

			return rdns;
		}

 /**
 * Updates the delivery date and route info of the not yet closed client delivery notes of this batch and of their
 * residential delivery notes.
 * @param trans - the transaction to work with
 * @param batch - the batch who needs to be updated
 * @param presortNumber - the presort number necessary to get the cdn
 * @param specificDelDate - the specific delivery date, for example for delayed delivery, which will be used when updating the dates
 */
public void updateClientDeliveryNotesForBatch(Transaction trans, Batch batch, int presortNumber, Date specificDelDate) throws ServerArchipelException
		{

		Date today = new Date(System.currentTimeMillis());
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("batch", 1, Long.valueOf(batch.getID()), 9);
		// For presort batches with the RESIDENTDELNOTE module every note of the batch is taken;
		// otherwise a positive presort number limits the selection.
		if(!hasRESIDENTDELNOTE || !batch.isPresortBatch())
		{ if (presortNumber>0)
			sc.addCondition("presortNumber",1,presortNumber,9);
		}
		if (specificDelDate != null)
			sc.addCondition("deliveryDate",2,specificDelDate,9);
		sc.addCondition("closingDate", 13, null, 9);
		ArrayList notes =pdClientDeliveryNote.getCollection(trans, sc);
		// Collects the IDs of packing notes already given the new date, so each residential note
		// is updated once even when several client notes share it.
		Set<Long> rdnSet=new HashSet<Long>();   //to store only ids of the rdns already updated
		if (notes!=null && notes.size()>0)
			{
			Iterator it=notes.iterator();
			ClientDeliveryNote cdn;
			Date dateForCDNUpdate;
			while (it.hasNext())
				{
				cdn=(ClientDeliveryNote)it.next();
				dateForCDNUpdate=null;
				// Without a specific date only notes due today or earlier change; with one, every
				// selected note gets it.
				if (specificDelDate==null && ABSUtil.compareSQLDates(cdn.getDeliveryDate(), today) <= 0 )
					{
                    if (pwbScanByRoute && pwbDelDateDetermination!=0)
                        {
                        pwbProcedures.computeRouteInfoUsingPackDeliveryBasics(trans,batch,cdn.getClient(),true,cdn);
                        // Route-based determination writes the note and its residential note at
                        // once; otherwise only the date is computed here and written below.
                        updateCDNAndRDNrouteInfoInDB(trans,cdn,rdnSet,true,true);
                        }
                    else
                        {
                        // Unlike closeClientDeliveryNote, the department here always comes from
                        // the client's stored department ID.
                        Department department=new Department(pdClient.getClientDepartmentID(trans,cdn.getClient().getID()));
                        dateForCDNUpdate = pwbProcedures.getNextDeliveryDateAtOutscan(trans,cdn.getCustomer(),batch,department);
                        }
					}
                else if(specificDelDate!=null)
                    dateForCDNUpdate=specificDelDate;
                // The overload that takes IDs rebuilds a note from just the IDs needed, since only
                // date and route info are written.
                if(dateForCDNUpdate!=null)
                    updateDeliveryDateAndRouteInfoOnCDN(trans,cdn.getID(),dateForCDNUpdate,cdn.getCustomer().getID(),cdn.getClient().getID(),
                        cdn.getProcessBU().getID(),cdn.getPackingNote()!=null?cdn.getPackingNote().getID():-1,rdnSet,true,true,null);
				}
			}
		}


    /**
     * Builds a note holding only the given IDs, a packing note when its ID is positive, and the
     * delivery point when one is given, then runs the date and route update on it. With cdnID -1,
     * no packing note and updateCDNinDB false, as used when preparing residential notes, neither a
     * client note nor a residential note is written and the returned note only carries the
     * computed date and route info.
     */
    public ClientDeliveryNote updateDeliveryDateAndRouteInfoOnCDN(Transaction trans, long cdnID,Date newDate,long customerID,long clientID,long processingBUID,long packingNoteID,Set rdnSet,boolean updateWhenNoPwbScanByRoute,boolean updateCDNinDB,DeliveryPoint deliveryPoint) throws ServerArchipelException
        {
        ClientDeliveryNote cdn =new ClientDeliveryNote(cdnID);
        cdn.setCustomer(new Customer(customerID));
        cdn.setClient(new Client(clientID));
        cdn.setProcessBU(new BusinessUnit(processingBUID));
        cdn.setPackingNote(packingNoteID>0?new PackingNote(packingNoteID):null);
        if(deliveryPoint!=null)
            cdn.setDeliveryPoint(deliveryPoint);
        return updateDeliveryDateAndRouteInfoOnCDN(trans,cdn,newDate,rdnSet,updateWhenNoPwbScanByRoute,updateCDNinDB);
        }



    /**
     * Updates the delivery date on the ClientDeliveryNote, together with the route info (when pwbScanByRoute).
     *
     * @param trans  :Transaction object
     * @param cdn    :clientDeliverynote object
     * @param newDate :new date to assign to client delivery note
     * @param rdnSet - list of already updated residential delivery notes
     * @param updateWhenNoPwbScanByRoute - set the date and clear the route info when not scanning by route
     * @param updateCDNinDB - store the delivery date and route info of the client delivery note
     */
    public ClientDeliveryNote updateDeliveryDateAndRouteInfoOnCDN(Transaction trans, ClientDeliveryNote cdn,Date newDate,Set rdnSet,boolean updateWhenNoPwbScanByRoute,boolean updateCDNinDB) throws ServerArchipelException
        {
        // Without scanning by route, updateWhenNoPwbScanByRoute decides whether the date is set
        // and route info cleared; when it is false the note object is left unchanged before the
        // write step.
        if(pwbScanByRoute)
            {
            cdn.setDeliveryDate(newDate);

            Route route=null;
            Integer stopNumber=null;
            RouteControl routeControl=null;
            Stop stop=null;

            // A delivery point already set on the note wins over the client's stored one; the
            // department is resolved the same way, and the plant comes from the processing unit
            // only with INTERNALCALC.
            DeliveryPoint delp=cdn.getDeliveryPoint()!=null? cdn.getDeliveryPoint():pdClient.getClientDeliveryPoint(trans,cdn.getClient().getID());
            long departmentID=cdn.getClient().getDepartmentByTypeOfClient()!=null? cdn.getClient().getDepartmentByTypeOfClient().getID(): pdClient.getClientDepartmentID(trans,cdn.getClient().getID());
            long plantID=hasINTERNALCALC?pdPlant.getPlantForBusinessUnit(trans,cdn.getProcessBU().getID()):session.getCurrentBusinessUnit().getPlant().getID();
            Customer cust=new Customer(cdn.getCustomer().getID());
            cust.setPwbDeliveryDays(pdCustomer.getAllDeliveryDays(trans,cdn.getCustomer().getID(),5));

            // When the customer has no delivery on the new date, route, stop number, route control
            // and stop all end up null.
            if(cust.isDeliveredPWBOnDate(newDate))
                {
                DeliverySchemeProcedures delSchemeProcedures= new DeliverySchemeProcedures();
                RouteStop rs=delSchemeProcedures.getNextRouteStopForCustomer(trans,newDate,cdn.getCustomer().getID(),departmentID,5,false,delp==null? -1: delp.getID(),plantID);

                // the route must drive on the weekday of the new date
                if(rs!=null && rs.getRoute().getDrivingDay().getID()==ABSUtil.getABSDayOfWeek(newDate))
                    {
                    route=rs.getRoute();
                    stopNumber=rs.getStopNumber();
                    }

                // A route control is used only with PWBROUTECONTROLCREATION 1: the one for this
                // route and date is reused, or one is created for the plant when missing.
                if(pwbRouteControlCreation ==1 && route!=null)
                    {
                    routeControl=(RouteControl)pdRouteControl.getRouteControlForRouteAndDate(trans,route.getID(),newDate);
                    if(routeControl==null)
                        {
                        pdRoute.loadInfo(trans,route);
                        routeControl = PackingNoteGenerator.createNewRouteControl(session, pdRouteControl,trans,route,newDate,new Plant(plantID),1,false);
                        }

                    // The delivery point is set on the note before the stop is determined.
                    cdn.setDeliveryPoint(delp);
                    stop=deliveryService.determineStop(trans,null,cdn,routeControl,false,rs);

                    // A stop that is missing, not stored, or has status 1 or 2 drops both stop and
                    // route control, while the route and the route stop's stop number are kept.
                    if(stop==null || stop.getID()<=0 || stop.getStatus() == 1 ||stop.getStatus() == 2 )
                        {
                        routeControl=null;
                        stop=null;
                        }
                   }
                }
            cdn.setRoute(route);
            // A valid stop's own stop number replaces the one taken from the route stop.
            if(stop!=null)
               stopNumber=stop.getStopNumber();
            cdn.setStopNumber(stopNumber);
            cdn.setRouteControl(routeControl);
            cdn.setStop(stop);
            }
        else if(updateWhenNoPwbScanByRoute)
             {
             cdn.setDeliveryDate(newDate);
             cdn.setRoute(null);
             cdn.setStopNumber(null);
             cdn.setRouteControl(null);
             cdn.setStop(null);
             }

        // Runs in every case, so even an unchanged note is written when updateCDNinDB is true.
        updateCDNAndRDNrouteInfoInDB(trans,cdn,rdnSet,updateWhenNoPwbScanByRoute,updateCDNinDB);

        return cdn;
        }

    /**
     * Writes the note's delivery date and route info when updateCDNinDB is set, with -1 for each
     * missing route, stop number, route control or stop, then updates its residential packing
     * note. Scanning by route copies date and route info to the packing note; otherwise
     * updateWhenNoPwbScanByRoute syncs only the date. With a null rdnSet the packing note is
     * updated on every call.
     */
    public void updateCDNAndRDNrouteInfoInDB(Transaction trans, ClientDeliveryNote cdn,Set rdnSet,boolean updateWhenNoPwbScanByRoute,boolean updateCDNinDB) throws ServerArchipelException
        {
        if(updateCDNinDB)
            pdClientDeliveryNote.updateDelDateAndRouteInfo(trans,cdn.getID(),cdn.getDeliveryDate(),cdn.getRoute()!=null? cdn.getRoute().getID(): -1,
                 cdn.getStopNumber()!=null? cdn.getStopNumber(): -1,
                 cdn.getRouteControl()!=null? cdn.getRouteControl().getID(): -1,
                 cdn.getStop()!=null? cdn.getStop().getID(): -1
            );

        if(hasRESIDENTDELNOTE && cdn.getPackingNote()!=null && (rdnSet==null || !rdnSet.contains(cdn.getPackingNote().getID())))   //dont update twice (for batch)
            {
            // set the deliverydate, route and stop on the relevant rdn
            if(pwbScanByRoute)
                pdPackingNote.updateDeliveryDateAndRouteInfo(trans,cdn.getPackingNote().getID(),cdn.getDeliveryDate(), cdn.getStop()!=null? cdn.getStop().getID(): -1, cdn.getStopNumber()!=null? cdn.getStopNumber(): -1,
                        cdn.getRouteControl()!=null? cdn.getRouteControl().getID(): -1, cdn.getRoute()!=null? cdn.getRoute().getID(): -1);
            else if(updateWhenNoPwbScanByRoute)
                pdClientDeliveryNote.syncDeliveryDateWithResidentialDeliveryNote(trans,cdn.getID(),cdn.getDeliveryDate());
            if(rdnSet!=null)
                rdnSet.add(cdn.getPackingNote().getID());
            }
        }

    /**
     * For the given (without rdn's) cdn lines, recalculate(if necessary) delivery dates/routes/.. of the cdns where a new rdn will be created
     */
    private void checkAndRecalculateCDNsForRDNGeneration(Transaction trans, ProxyCallbackProgressListener proxyPL, ArrayList<ResidentialDeliveryNoteLine> lines, Batch batch, int presortNumber, Date specificDelDate) throws ServerArchipelException
        {
        if(lines==null ||lines.size()==0)
            return;

        ResidentialDeliveryNoteLine rdnLine=null;
        Date today = new Date(System.currentTimeMillis());
        Iterator<ResidentialDeliveryNoteLine> it=lines.iterator();
        // Group values start at -1 so the first line opens a group unless all its IDs are -1; a
        // missing internal unit compares as -1.
        long prevCustomerID=-1, prevDistributionPointID=-1, prevDeliveryPointID=-1,prevProcessBUID=-1,prevInternalBUID=-1;
        boolean recalculated=false;
        Date recalculatedDate=null;
        // Set to null when a group is recalculated, then either filled by
        // computeRouteInfoUsingPackDeliveryBasics or replaced by the note returned from the update
        // that takes IDs.
        ClientDeliveryNote dummyCDN =new ClientDeliveryNote();
        while (it.hasNext())
            {
            rdnLine = it.next();

            if(    prevCustomerID !=rdnLine.getCustomer().getID()
                    || prevDistributionPointID != rdnLine.getDistributionPoint().getID()
                    || prevDeliveryPointID!=rdnLine.getDeliveryPoint().getID()
                    || prevProcessBUID!=rdnLine.getProcessBU().getID()
                    || prevInternalBUID!=(rdnLine.getInternalBU()!=null?rdnLine.getInternalBU().getID():-1))
                {
                recalculated=false;
                recalculatedDate=null;

                // A group is recalculated when a specific date differs from its first line's date,
                // or, with no specific date, when that date is today or earlier; for example, a
                // group due yesterday with no specific date gets a new date.
                if (   (specificDelDate!=null && (ABSUtil.compareSQLDates(rdnLine.getDeliveryDate(),specificDelDate)!= 0))
                    || (ABSUtil.compareSQLDates(rdnLine.getDeliveryDate(), today) <= 0 && specificDelDate==null))
                    {
                    recalculated=true;
                    dummyCDN =null;

                    if(proxyPL!=null)
                        proxyPL.setMessage( res.getString("proxyPL_RecalculateDelDateCDN"));
                    // A differing specific date is taken as it is; its route info then comes from
                    // the update that takes IDs.
                    if(specificDelDate!=null && (ABSUtil.compareSQLDates(rdnLine.getDeliveryDate(),specificDelDate)!= 0))
                        recalculatedDate=specificDelDate;

                    else
                        {
                        if (pwbScanByRoute && pwbDelDateDetermination!=0)
                            {
                            dummyCDN =new ClientDeliveryNote();
                            dummyCDN.setCustomer(rdnLine.getCustomer());
                            dummyCDN.setProcessBU(rdnLine.getProcessBU());
                            pwbProcedures.computeRouteInfoUsingPackDeliveryBasics(trans,batch,rdnLine.getDepartment().getID(),rdnLine.getDistributionPoint().getID(),rdnLine.getDeliveryPoint().getID(),true,dummyCDN);
                            recalculatedDate=dummyCDN.getDeliveryDate();
                            }
                        else
                            recalculatedDate = pwbProcedures.getNextDeliveryDateAtOutscan(trans,rdnLine.getCustomer(),batch,rdnLine.getDepartment());
                           }
                    // For a given date or one computed by getNextDeliveryDateAtOutscan, the route
                    // info comes from the update that takes IDs, which writes no note here.
                    if(dummyCDN ==null)
                        dummyCDN = updateDeliveryDateAndRouteInfoOnCDN(trans, -1, recalculatedDate,rdnLine.getCustomer().getID(),-1,rdnLine.getProcessBU().getID(),-1,null,false,false,rdnLine.getDeliveryPoint());

                    //sync other fields on the cdn to be linked to the new rdn; rdn will be updated/created related to the new delivery date
                    pdClientDeliveryNote.setDeliveryDateAndRouteInfoForClientDeliveryNotes(trans, recalculatedDate, dummyCDN.getRoute()!=null? dummyCDN.getRoute().getID(): -1,
                            dummyCDN.getStopNumber()!=null? dummyCDN.getStopNumber(): -1,
                            dummyCDN.getRouteControl()!=null? dummyCDN.getRouteControl().getID(): -1,
                            dummyCDN.getStop()!=null? dummyCDN.getStop().getID(): -1,
                            batch.getID(), rdnLine.getCustomer().getID(), rdnLine.getDistributionPoint().getID(),rdnLine.getDeliveryPoint().getID(), rdnLine.getProcessBU().getID(), rdnLine.getInternalBU() != null ? rdnLine.getInternalBU().getID() : -1,presortNumber);

                    // An existing residential note of the group gets the same date and route info
                    // at once.
                    if(hasRESIDENTDELNOTE && rdnLine.getPackingNote()!=null)
                        pdPackingNote.updateDeliveryDateAndRouteInfo(trans,rdnLine.getPackingNote().getID(),recalculatedDate, dummyCDN.getStop()!=null? dummyCDN.getStop().getID(): -1, dummyCDN.getStopNumber()!=null? dummyCDN.getStopNumber(): -1,
                            dummyCDN.getRouteControl()!=null? dummyCDN.getRouteControl().getID(): -1, dummyCDN.getRoute()!=null? dummyCDN.getRoute().getID(): -1);
                    }

                prevCustomerID=rdnLine.getCustomer().getID();
                prevDistributionPointID=rdnLine.getDistributionPoint().getID();
                prevDeliveryPointID=rdnLine.getDeliveryPoint().getID();
                prevProcessBUID=rdnLine.getProcessBU().getID();
                prevInternalBUID=rdnLine.getInternalBU()!=null?rdnLine.getInternalBU().getID():-1;
                }

            //set the correct info on residential lines where cdn delivery date is recalculated
            if(recalculated)
                {
                // Every line of a recalculated group, not only the first, carries the new date and
                // route info, so the packing notes built from these lines use them.
                rdnLine.setDeliveryDate(recalculatedDate);
                rdnLine.setRoute(dummyCDN.getRoute());
                rdnLine.setStopNumber(dummyCDN.getStopNumber());
                rdnLine.setRouteControl(dummyCDN.getRouteControl());
                rdnLine.setStop(dummyCDN.getStop());
                }
            if(proxyPL!=null)
                proxyPL.incrementSubUnitsBar();
                }
    }


}
