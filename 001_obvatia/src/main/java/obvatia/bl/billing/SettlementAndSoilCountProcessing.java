/*
 * Completes route soil tickets and soil counts, and settles the invoices of route controls. The
 * work is written through the pd* persistence accessors as soil history, delivery variations,
 * product-list returned quantities, unrelated-loan returns, on-site inventory adjustments, AR
 * transactions, cash applications, remit batches and credit card transactions. Soil processing
 * funnels into writeUpdateSoilHistory and writeDeliveryVariationsSoilCount or its bag-tag variant,
 * where the delivery date is chosen from the line's delayed-even-exchange value and several plant
 * settings. completeSettlement and createSoilTickets open, commit or roll back their own
 * transaction, while getSoilCount commits the transaction it is given and the soil completion
 * methods leave commit to their caller. Instance fields carry state between calls: the
 * business-unit override read by getActualBusinessUnit, the check-in and delivery-scheme settings
 * refreshed during processing, and a cache of contract purchase-order lines.
 */
package obvatia.bl.billing;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.ContractService;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServer;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.IPDARTransaction;
import obvatia.dal.billing.IPDARTransactionType;
import obvatia.dal.billing.IPDCashApplication;
import obvatia.dal.billing.IPDCreditCardTransaction;
import obvatia.dal.billing.IPDInvoiceHeader;
import obvatia.dal.billing.IPDInvoiceLine;
import obvatia.dal.billing.IPDInvoiceLineType;
import obvatia.dal.billing.IPDRemitBatch;
import obvatia.dal.billing.IPDRouteControl;
import obvatia.dal.billing.IPDRouteTransaction;
import obvatia.dal.billing.IPDSoilCount;
import obvatia.dal.billing.IPDSoilCountLine;
import obvatia.dal.billing.IPDSoilHistory;
import obvatia.dal.billing.IPDSoilTicket;
import obvatia.dal.billing.IPDSoilTicketLine;
import obvatia.dal.billing.IPDStates;
import obvatia.dal.billing.IPDStop;
import obvatia.dal.billing.IPDTaxGroup;
import obvatia.dal.customer.IPDContractPurchaseOrder;
import obvatia.dal.customer.IPDContractPurchaseOrderLine;
import obvatia.dal.customer.IPDCurrency;
import obvatia.dal.customer.IPDCustomer;
import obvatia.dal.customer.IPDCustomerActivities;
import obvatia.dal.customer.IPDCustomerBillingInfo;
import obvatia.dal.customer.IPDCustomerDeliveryScheme;
import obvatia.dal.customer.IPDDeliveryScheme;
import obvatia.dal.customer.IPDDepartment;
import obvatia.dal.customer.IPDDistributionPoint;
import obvatia.dal.customer.IPDProductConversion;
import obvatia.dal.customer.IPDProductConversionCPL;
import obvatia.dal.customer.IPDProductListPerCustomer;
import obvatia.dal.customer.IPDProductListPerDistributionPoint;
import obvatia.dal.customer.IPDRentalQuantityAdjustment;
import obvatia.dal.customer.IPDStandardDeliveryLine;
import obvatia.dal.customer.IPDTemporaryDeliveryStop;
import obvatia.dal.customer.IPDTransportArticle;
import obvatia.dal.delivery.IPDBagTag;
import obvatia.dal.delivery.IPDDeliveryVariations;
import obvatia.dal.delivery.IPDOnSiteInventoryAdjustment;
import obvatia.dal.delivery.IPDPackingNote;
import obvatia.dal.delivery.IPDRoute;
import obvatia.dal.delivery.IPDRouteStop;
import obvatia.dal.delivery.IPDUnrelatedLoan;
import obvatia.dal.garment.IPDReasonCode;
import obvatia.dal.garment.IPDWearerInventory;
import obvatia.dal.ors.IPDCleanroomBatch;
import obvatia.dal.ors.IPDCleanroomBatchCountContent;
import obvatia.dal.ors.IPDCleanroomBatchCustomer;
import obvatia.dal.plant.IPDBusinessUnit;
import obvatia.dal.plant.IPDEmployee;
import obvatia.dal.plant.IPDPlant;
import obvatia.dal.plant.IPDPlantDepartment;
import obvatia.dal.product.IPDProduct;
import obvatia.dal.product.IPDProductFinishingMethod;
import obvatia.dal.product.IPDSizeDefinition;
import obvatia.dal.product.IPDWashingProcessAlternative;
import obvatia.dal.scan.IPDNonUniqueItem;
import obvatia.dal.scan.IPDRagReason;
import obvatia.dal.scan.IPDUniqueItem;
import obvatia.dal.scan.IPDUniqueItemFixedInfo;
import obvatia.dal.scan.IPDUniqueItemFlag;
import obvatia.dal.scan.IPDUniqueItemNonPool;
import obvatia.dal.scan.IPDUniqueItemRoute;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.NoDataFoundException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.UniqueConstrainedException;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSUtil;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.Iterator;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.delivery.DeliveryNoteProcessing;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.scan.RagReason;
import obvatia.dal.TransactionManager;
import obvatia.exceptions.DeadlockException;
import java.sql.Date;
import java.sql.Timestamp;
import obvatia.bl.delivery.BagTag;
import obvatia.exceptions.RecordChangedException;
import obvatia.bl.HelperService;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.delivery.PackingNoteGenerator;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchCountContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.scan.UniqueItemRoute;
import obvatia.exceptions.ExhaustedResultSetException;
import java.util.Calendar;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.TransportArticle;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.callback.CallbackObject;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.customer.ContractPurchaseOrderLine;
import obvatia.util.ABSFolders;
import obvatia.util.HelperTools;
import java.io.File;
import java.text.SimpleDateFormat;

/**
 * Settlement and soil count processing for route controls.
 */

public class SettlementAndSoilCountProcessing extends MethodObject {
	/**
	 * Tab and space separators used to build the texts sent to the progress listener; nested steps
	 * get one TAB per level, so the log shows which route control, ticket or invoice a message
	 * belongs to.
	 */
	private static final String TAB = "\t";
	private static final String SP = " ";
	
	/**
	 * Resource bundles looked up by key at run time: res holds the general server and soil-ticket
	 * texts, and resSettlement holds the msgCompleteSettlement_* texts used by completeSettlement
	 * and by the correction delivery note.
	 */
	ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
	ABSResourceBundle resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");
	
	/**
	 * Session of the calling user; it supplies the transaction, the current business unit, the
	 * locale for status lookups, the workstation's plant department and the system user recorded
	 * on cash applications.
	 */
	private Session session;
	private BillingService billingService;
	/**
	 * Used by writeDeliveryVariationsSoilCount to find the next delivery date that has a route
	 * stop when a future delivery date is required for a soil count.
	 */
	private ContractService contractService;
	/**
	 * Used by completeSettlement to reprocess the deliveries and pick-ups of a route control whose
	 * reverse straight-even return is pending.
	 */
	private DeliveryService deliveryService;
	
	/**
	 * Persistence accessors for route control and route; like the accessors that follow, they
	 * lock, load, create and store rows inside the transaction passed to each method of this
	 * class.
	 */
	IPDRouteControl pdRouteControl;
	IPDRoute pdRoute;
	
	IPDInvoiceHeader pdInvoiceHeader;
	IPDInvoiceLine pdInvoiceLine;
	IPDARTransaction pdARTransaction;
	IPDARTransactionType pdARTransactionType;
	IPDCustomer pdCustomer;
	IPDDepartment pdDepartment;
	IPDDistributionPoint pdDistributionPoint;
	IPDSoilTicket pdSoilTicket;
	IPDSoilTicketLine pdSoilTicketLine;
	IPDSoilHistory pdSoilHistory;
	IPDDeliveryVariations pdDeliveryVariations;
	IPDProduct pdProduct;
	IPDSizeDefinition pdSizeDefinition;
	IPDReasonCode pdReasonCode;
	IPDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	IPDRemitBatch pdRemitBatch;
	IPDTaxGroup pdTaxGroup;
	IPDInvoiceLineType pdInvoiceLineType;
	IPDPlant pdPlant;
	IPDStates pdStates;
	IPDDeliveryScheme pdDeliveryScheme;
	IPDProductListPerDistributionPoint pdPLPDP;
	IPDPackingNote pdPackingNote;
	IPDUnrelatedLoan pdUnrelatedLoan;
	IPDStop pdStop;
	IPDRouteStop pdRouteStop;
	IPDProductListPerCustomer pdProductListPerCustomer;
	IPDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	IPDTransportArticle pdTransportArticle;
	
	IPDRagReason pdRagReason;
	IPDUniqueItem pdUniqueItem;
	IPDUniqueItemFlag pdUniqueItemFlag;
	IPDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	IPDNonUniqueItem pdNonUniqueItem;
	IPDCurrency pdCurrency;
	IPDBusinessUnit pdBusinessUnit;
	IPDWearerInventory pdWearerInventory;
	IPDSoilCount pdSoilCount;
	IPDSoilCountLine pdSoilCountLine;
	IPDProductFinishingMethod pdProductFinishingMethod;
	
	IPDUniqueItemNonPool pdUniqueItemNonPool;
	IPDCustomerActivities pdCustomerActivities;
	IPDCustomerBillingInfo pdCustomerBillingInfo;
	IPDCreditCardTransaction pdCreditCardTransaction;
	
	IPDCashApplication pdCashApplication;
	IPDBagTag pdBagTag;
	IPDEmployee pdEmployee;
	IPDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	
	IPDUniqueItemRoute pdUniqueItemRoute;
	IPDContractPurchaseOrderLine pdContractPurchaseOrderLine;
	IPDContractPurchaseOrder pdContractPurchaseOrder;
	
	IPDProductConversionCPL pdProductConversionCPL;
	IPDProductConversion pdProductConversion;
	IPDRouteTransaction pdRouteTransaction;
	IPDPlantDepartment pdPlantDepartment;
	IPDTemporaryDeliveryStop pdTemporaryDeliveryStop;
	IPDStandardDeliveryLine pdStandardDeliveryLine;
	IPDWashingProcessAlternative pdWashingProcessAlternative;
	
	IPDCleanroomBatchCustomer pdCleanroomBatchCustomer;
	IPDCleanroomBatchCountContent pdCleanroomBatchCountContent;
	IPDCleanroomBatch pdCleanroomBatch;
	
	/**
	 * Set through setForNotVisitCustDaysUseCurrentDate. When true, a failure to find the next
	 * delivery date for delayed-even-exchange values 1 and 8 is only logged, and the date falls
	 * back to the last-in-route date or today; when false the exception leaves
	 * writeDeliveryVariationsSoilCount.
	 */
	private boolean setNotExitForNotVistingDate;
	/**
	 * Optional override of the business unit whose plant settings drive processing; null, as the
	 * constructor sets it, makes getActualBusinessUnit fall back to the session's current business
	 * unit on every call.
	 */
	private BusinessUnit actualBusinessUnit;
	/**
	 * Refreshed from a plant setting at the start of every completeSettlement run and kept
	 * afterwards. When true, settlement builds no rental-quantity adjustments or delivery
	 * variations, skips approving route transactions, and copies invoice totals onto the route
	 * control instead.
	 */
	private boolean useRouteCheckInScreen;
	/**
	 * Refreshed from setting SOILCOUNTCHECKDELSCHEME each time a soil delivery variation is
	 * written or a soil count is built, with 0 when the setting can't be read. Value 1 filters new
	 * soil-count lines by delivery scheme and recomputes delivery dates from the standard delivery
	 * line's scheme.
	 */
	private int soilCountCheckDelScheme;
	/**
	 * Cache of contract purchase-order lines loaded during settlement, searched with indexOf, so
	 * lookups rely on ContractPurchaseOrderLine equality. It lives as long as this object, so a
	 * line loaded once keeps its first-read price and quantity for every later invoice that refers
	 * to it.
	 */
	protected ArrayList contractPOLineList = new ArrayList();
	
	/**
	 * Keeps the session and clears the business-unit override, so until setActualBusinessUnit is
	 * called every setting lookup uses the session's current business unit.
	 */
	public SettlementAndSoilCountProcessing(Session session) throws ServerArchipelException {
		this.session = session;
		setActualBusinessUnit(null);
	}
	
	/**
	 * Completes the unprocessed soil tickets of one route control inside the caller's transaction,
	 * marks its soil count finished and, for ROUTECONTROLCREATION 3 or 4, inserts next week's
	 * route control built from the same object. Returns an empty string on success, otherwise the
	 * error text; it neither commits nor rolls back, and ProcessCancelledException is rethrown so
	 * the caller can stop the run.
	 */
	public String completeSoilTicketsForOneRouteControl(Transaction trans, ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl routeControl) throws ServerArchipelException, ProcessCancelledException {
		
		String retMessage = "";
		String errorMessage = "";
		try {
			long routeControlID = routeControl.getID();
			
			// errorMessage is reassigned before each step, so the catch blocks report the step
			// that was running when the exception occurred.
			errorMessage = res.getString("msgCompleteSoilTicket_1") + "*" + SP;
			// The route control is locked before its tickets and lines, and both before any data
			// is read, so two concurrent completions of the same route control wait for each other
			// instead of processing the same tickets twice.
			pdRouteControl.lockRouteControl(trans, routeControlID);
			pdSoilTicket.lockSoilTicketsAndLines(trans, routeControlID);
			// Route and, when present, driver are loaded because the progress message needs the
			// route number and the next-week copy takes its driver from the route.
			pdRouteControl.loadInfo(trans, routeControl);
			pdRoute.loadInfo(trans, routeControl.getRoute());
			if (routeControl.getRoute().getDriver() != null) {
				pdEmployee.loadInfo(trans, routeControl.getRoute().getDriver());
			}
			

			proxyPL.setMessage(res.getString("msgCompleteSoilTicket_2") +
					" " + routeControl.getRoute().getRouteNumber() + "/" +
					routeControl.getDrivingDate());
			
			// Selects tickets of this route control whose processed flag is "N";
			// completeSoilTickets sets the flag on each ticket it handles, so a rerun skips
			// tickets already completed.
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("routeControl", 
					1, 
					Long.valueOf( routeControlID ), 
					9);
			sc.addCondition("processed", 
					1, 
					"N", 
					9);
			
			//Select unprocessed soil tickets for the route control
			errorMessage = res.getString("msgCompleteSoilTicket_3") + " " + routeControl.getDrivingDate();
			ArrayList soilTickets = pdSoilTicket.getCollection(trans, sc);
			
			//-- Loop through the soil tickets and writes the information to the soil history and delivery variations tables
			errorMessage = TAB + res.getString("msgCompleteSoilTicket_5") + " ";
			// Writes soil history, delivery variations, loan and on-site inventory changes per
			// line; per-line failures are reported inside completeSoilTickets and don't reach the
			// catch blocks below.
			completeSoilTickets(trans, proxyPL, soilTickets, routeControl);	
			
			//Update Soil count status for route control to completed
			routeControl.setSoilcountstatus(3);
			// The new soil count status is stored before the object is reused as the template for
			// next week, otherwise the copy's values would be what remains of this route control.
			errorMessage = TAB + TAB + res.getString("msgCompleteSoilTicket_7") + " ";
			pdRouteControl.store(trans, routeControl);
			
			//For ROUTECONTROLCREATION settings 3 and 4 the next route control,
			//7 days later, is created unless it already exists.
			int settingRouteControl = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(), "ROUTECONTROLCREATION");

			// Example: an original driving date on Monday the 6th gives Monday the 13th for both
			// driving date and original driving date. The base is the original driving date, so a
			// route control whose driving date had been moved returns to its weekly pattern in the
			// copy.
			if( settingRouteControl == 3 || settingRouteControl == 4 ) {
				//increase 7 days the driving date
				routeControl.setDrivingDate(
						ABSUtil.getDatePlusDays(
								routeControl.getOriginalDrivingDate(), 7));
				routeControl.setOriginalDrivingDate(
						ABSUtil.getDatePlusDays(
								routeControl.getOriginalDrivingDate(), 7));
				
				// The copy takes the route's driver loaded above, which is null when the route has
				// none.
				routeControl.setDriver( routeControl.getRoute().getDriver());
				
				// All process statuses restart at 1 and both print flags are reset, so the copy
				// begins the weekly cycle from the start.
				routeControl.setPackingstatus(1); 
				routeControl.setSettlementstatus(1); 
				routeControl.setSoilcountstatus(1); 
				routeControl.setInvoicesGenStatus(1); 
				routeControl.setSoilTicketPrinted(false);
				routeControl.setRouteListPrinted(false);
				
				// Clear time data
				routeControl.setStartTime(null);
				// Together with the start time, the return date and time are cleared so the new
				// route control carries no times from the completed week.
				routeControl.setReturnDate(null);
				routeControl.setReturnTime(null);
				
				//Clear Settlement data.
				routeControl.setTotalChargePreBilled(0.0);
				routeControl.setTotalChargeMinusAdj(0.0);
				routeControl.setTotalChargePlusAdj(0.0);
				routeControl.setTotalChargeUndelivered(0.0);
				routeControl.setTotalChargePayThisAmnt(0.0);
				routeControl.setTotalCodPreBilled(0.0);
				routeControl.setTotalCodMinusAdj(0.0);
				routeControl.setTotalCodPlusAdj(0.0);
				routeControl.setTotalCodUndelivered(0.0);
				routeControl.setTotalCodPayThisAmnt(0.0);
				routeControl.setTotalCodDelayed(0.0);
				routeControl.setTotalCashCollected(0.0);
				routeControl.setVoucherAmount(0.0);
				routeControl.setOverageAmount(0.0);
				routeControl.setTotalChargeCollections(0.0);
				// Pocket PC and straight-even return statuses go back to 0, so completeSettlement
				// won't run reverse straight-even processing for the copy.
				routeControl.setPocketPCStatus(0);
				routeControl.setStraightEvenReturnStatus(0);
				
				errorMessage = TAB + TAB + res.getString("msgCompleteSoilTicket_8");
				// The create has its own try so that an existing next-week route control,
				// signalled by the unique constraint, only produces an error message on the
				// listener while the completed status stored above stays in the transaction.
				try{
					// Inserts the modified object as a new row; after this call the caller's
					// RouteControl holds next week's values, not the completed ones. The false
					// flag is passed to the accessor unchanged.
					pdRouteControl.create(trans, routeControl, false);
				}
				catch ( UniqueConstrainedException uce) {
					//it already exists next route control.
					proxyPL.setErrorMessage( errorMessage + 
							SP +
							res.getString("msgCompleteSoilTicket_9"));
				}
			}
			
		}
		catch (ProcessCancelledException pce) {
			// Cancellation is rethrown unchanged so the caller can abort; the generic catch below
			// would otherwise turn it into a returned message.
			throw pce;
		}
		catch (NoDataFoundException e){
			// No-data-found is not reported to the listener; its original message is returned with
			// the fixed error-code prefix text removed, or null when the exception carries no
			// original message.
			retMessage = e.getOriginalMessage();
			
			if (retMessage != null){
				retMessage = retMessage.replaceAll("ORA-01403:", "");
			}
		}
		catch (Exception e) {
			// Any other failure is logged with the step text, shown on the listener and returned;
			// the transaction is left for the caller to commit or roll back.
			ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
			proxyPL.setErrorMessage( errorMessage + 
					SP +
					e.getMessage());
			retMessage = e.getMessage();
		}
		
		return retMessage;
	}
	
	/**
	 * Completes a list of soil tickets for a route/date.
	 * 
	 * @param trans The transaction to access persistence layer.
	 * @param proxyPL The progress listener to use for publishing process logs.
	 * @param soilTickets The list of soil tickets to be completed.
	 * @param routeControl The route control of the soil tickets to be
	 * 	completed.
	 * @throws ServerArchipelException
	 */
	public void completeSoilTickets(Transaction trans, ProxyCallbackProgressListener proxyPL, ArrayList soilTickets, RouteControl routeControl) throws ServerArchipelException {
		// Settings are read once per call: RECORDONSITEINVENTORY enables the negative on-site
		// inventory adjustments, and DELVARDATEDETERMINATION chooses how
		// writeDeliveryVariationsSoilCount dates the variations.
		boolean recordOnSiteInventory = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
		int ssDelVarDateDetermination = 
			AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(), 
				"DELVARDATEDETERMINATION");
	
		// ID of the star size definition; writeDeliveryVariationsSoilCount uses it as fallback
		// size when looking up the product list, and writes no shortage, rejected, abused or loss
		// variations for lines of that size.
		long sizeStarID = pdSizeDefinition.getSizeStarID(trans);
		// A null or empty list does nothing, not even a progress update; otherwise the subunit bar
		// gets one step per ticket.
		if(soilTickets != null && soilTickets.size() > 0) {
			if (proxyPL != null){
				proxyPL.setNoOfSubunitsBar(soilTickets.size());
			}
			for(Iterator ith = soilTickets.iterator();ith.hasNext();) {
				// The bar is incremented before the null check, so a null entry still counts as
				// one finished subunit.
				if (proxyPL != null){
					proxyPL.incrementSubUnitsBar();
				}
				SoilTicket soilTicket = (SoilTicket) ith.next();
				if (proxyPL != null){
					proxyPL.setMessage(TAB + res.getString("msgCompleteSoilTicket_4") + " " + soilTicket.getSoilTicketNumber());
				}
				if (soilTicket == null)
					continue;

				long customerID = soilTicket.getCustomer().getID();
				// One distribution point per ticket, the last one of the customer's last
				// department, is used for the soil history and on-site inventory of every line on
				// that ticket.
				long dipID = pdCustomer.getLastDistibutionOfLastDepartment( trans, customerID );
				
				
				// Lines are reloaded from the database and replace whatever lines the ticket
				// object carried, so counts keyed after the ticket was read are included.
				soilTicket.setAllSoilTicketsLines( 
					pdSoilTicketLine.loadAll(trans, soilTicket.getID()));
				
				
				//-- Loop through the soil ticket lines and writes the information to the soil history table
				ArrayList soilTicketLines = soilTicket.getAllSoilTicketsLines();
				if(soilTicketLines != null && soilTicketLines.size() > 0) {
					Iterator itl = soilTicketLines.iterator();
					while(itl.hasNext()) {
						SoilTicketLine soilTicketLine = (SoilTicketLine) itl.next();
						// -999 marks a count that was never entered and counts as 0; abused and
						// loss counts are added without that check. Example: light frame -999,
						// keypad 5, converted 2, abused 1 and loss 1 give qtySoil 0 + 5 + 2 + 1 +
						// 1 = 9.
						int qtySoil = (soilTicketLine.getCountLightFrame() == -999 ? 0 : soilTicketLine.getCountLightFrame()); 
						qtySoil = qtySoil + (soilTicketLine.getCountKeyPad() == -999 ? 0 : soilTicketLine.getCountKeyPad());
						qtySoil = qtySoil + (soilTicketLine.getCountConverted() == -999 ? 0 : soilTicketLine.getCountConverted()); 
						qtySoil = qtySoil + soilTicketLine.getCountAbused(); 
						qtySoil = qtySoil + soilTicketLine.getCountLoss(); 
						int qtyAbused = soilTicketLine.getCountAbused();
						int qtyLoss = soilTicketLine.getCountLoss();
						
						// A soil history failure is logged and reported with the
						// product/size/finishing-method codes; the line still goes on to the
						// delivery-variation, loan and inventory steps.
						try{
							writeUpdateSoilHistory(trans, soilTicket, soilTicketLine, customerID, dipID, 
									qtySoil, qtyAbused, 0, 0, qtyLoss);
						}
						catch (Exception e) {
							ExceptionHandlerServer.handle(e);
							if (proxyPL != null){
								proxyPL.setErrorMessage(TAB + TAB + 
										res.getString("msgCompleteSoilTicket_6") +
										SP + 
										soilTicketLine.getProduct().getCode() +
										"/" +
										soilTicketLine.getSizeDefinition().getCode() +
										"/" +
										soilTicketLine.getFinishingMethod().getCode() + 
										SP + 
										e.getMessage());
							}
						}
						
						//Does not write Delivery Variations for unrelated loan.
						if( ! soilTicketLine.isUnrelatedLoan() ) {
							//When a most recent inactive product list entry exists for the customer,
							//only its returned quantity is adjusted; otherwise delivery variations are written.
							long plpcID = pdProductListPerCustomer.getMostRecentInactivePLPC(
									trans, 
									soilTicket.getCustomer().getID(),
									soilTicketLine.getProduct().getID(),
									soilTicketLine.getSizeDefinition().getID(),
									soilTicketLine.getFinishingMethod().getID(),
									soilTicket.getCountDate());
							// An inactive product-list entry absorbs the return instead of a
							// delivery variation. Its returned quantity grows by the soil quantity
							// net of abused and loss; with the numbers above that is 9 - 1 - 1 =
							// 7.
							if( plpcID > -1 ) {
								ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
								pdProductListPerCustomer.loadInfo(trans, plpc);
								plpc.setQuantityReturned( plpc.getQuantityReturned() + 
										(qtySoil - qtyAbused - qtyLoss) );
								pdProductListPerCustomer.storeInfo(trans, plpc);
							}
							else {
								// Passes the route and driving date of the route control, no
								// forced future date, not from the route assistant, the loss
								// quantity for the replacement variation, and -1L for no cleanroom
								// batch. A failure is reported and the loop goes on with the next
								// step.
								try {
									writeDeliveryVariationsSoilCount(trans, soilTicket, soilTicketLine, 
											routeControl.getRoute().getID(), sizeStarID, qtySoil, qtyAbused,
											routeControl.getDrivingDate(), false, false, qtyLoss,
											ssDelVarDateDetermination, -1L);
								}
								catch (Exception e) {
									ExceptionHandlerServer.handle(e);
									if (proxyPL != null){
										proxyPL.setErrorMessage(e.getMessage());
									}
								}
							}
						}
						// Unrelated-loan lines get no delivery variation; instead the loan's
						// returned quantity is adjusted by qtySoil plus qtyAbused, 9 + 1 = 10 for
						// the example, referenced by the split-up description of the ticket's
						// invoice when that invoice exists.
						if( soilTicketLine.isUnrelatedLoan() ) {
							// Adjust unrelated loan.
							InvoiceHeader ih = pdInvoiceHeader.getInvoiceHeaderByNumber(trans, soilTicket.getInvoiceNumber());
							String referenceNumber = ih != null ? ih.getSplitUpDesc() : null;
							try {
								// A positive value returned by processUnrelatedLoan produces a
								// warning naming product, size and finishing method; errors are
								// reported and processing moves on.
								if( pdUnrelatedLoan.processUnrelatedLoan(trans,
										soilTicket.getCustomer().getID(),
										soilTicketLine.getProduct().getID(),
										soilTicketLine.getSizeDefinition().getID(),
										(qtySoil + qtyAbused),
										referenceNumber,
										"returnedqty",
										true,
										soilTicket.getCountDate()
									) > 0.0) {
									if (proxyPL != null){
										proxyPL.setWarningMessage(res.getString("msgCompleteSoilTicket_15") + SP + 
												soilTicketLine.getProduct().getCode() +
												"/" +
												soilTicketLine.getSizeDefinition().getCode() +
												"/" +
												soilTicketLine.getFinishingMethod().getCode());
									}
								}
							}
							catch (Exception e) {
								ExceptionHandlerServer.handle(e);
								if (proxyPL != null){
									proxyPL.setErrorMessage(e.getMessage());
								}
								
							}
						}
						
						// With on-site inventory recorded, the soil quantity is booked as a
						// negative adjustment of type 4 referenced by the ticket number; zero
						// quantities write nothing.
						if(recordOnSiteInventory && qtySoil!=0) {
							try {
								pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, 
										soilTicket.getCountDate(),
										customerID,
										dipID,
										soilTicketLine.getProduct().getID(), 
										soilTicketLine.getSizeDefinition().getID(),
										soilTicketLine.getFinishingMethod().getID(),
										4,
										String.valueOf(soilTicket.getSoilTicketNumber()),
										-qtySoil);
							}
							catch (Exception e) {
								ExceptionHandlerServer.handle(e);
							}
						}
					}
				}
				// The ticket is marked processed even when some of its line steps failed, so the
				// "processed = N" selection won't pick it up again on a rerun.
				soilTicket.setProcessed(true);
				pdSoilTicket.storeInfo(trans, soilTicket);
			}
		}
	}
	
	/**
	 * Does the settlement for a single route control.
	 * 
	 * @param proxyPL Progress listener for displaying reporting process messages.
	 * @param routeControlID Route control ID for which the settlement is being done.
	 * @throws ServerArchipelException.
	 */
	public ArrayList completeSettlement(ProxyCallbackProgressListenerWithLogger proxyPL, long routeControlID, boolean hasBlueMartiniModule) throws ServerArchipelException {
		// Wraps the single ID in a one-element list and delegates, so result and transaction
		// handling are those of the list variant; the RouteControl built here carries only its ID
		// and is reloaded there.
		ArrayList<RouteControl> routeControlList = new ArrayList<>(1);//We have only one route control to be settled.
		routeControlList.add( new RouteControl(routeControlID) );
		
		return this.completeSettlement(proxyPL, routeControlList, hasBlueMartiniModule);
	}
	

 //set from the USEROUTECHECKINSCREEN setting at the start of the settlement

    /**
     * The route control objects have been culled from the selected route controls.
     * From this list, the invoice headers are read and settled.
     * @param routeControlList of objects of type RouteControl.
     */
    public ArrayList completeSettlement(ProxyCallbackProgressListenerWithLogger proxyPL, ArrayList<RouteControl> routeControlList, boolean bModuleBlueMartini)
            throws ServerArchipelException {
        // The whole run shares one transaction: it is committed once after every route control is
        // done, rolled back entirely on any exception, and released in the finally block.
        Transaction trans = null;
        boolean bARTransForZeroInvoice = false;
        boolean bSettlementActive = false;
        boolean bUseTurnoverGroup = false;
        boolean bTaxDefinitionUS = false;
        ArrayList invoicesToBeExportedToPDF = null;
        int iWeeksWarnLossCharge = 0;
        int iProcessLossInSettlement = 0;
        int iWeeksLossGracePeriod = 0;
        int iRechargeLossAfterCredit = 0;
        Flag lossFlag = null;
        // The remit batch and its running total are shared by all route controls of the run; the
        // first invoice that needs a batch finds or creates it, and the total is written back
        // after each route control. Example: batched credits of 30 and 20 leave a stored total of
        // 50.
        RemitBatch remitbatch = null;
        double dBatchTotalAmount = 0;

        try {

            trans = TransactionManager.getInstance().getTransaction(this.session);

            // Handed to the packing-note accessor when delivery notes are processed for a route
            // control while settlement is active.
            DeliveryNoteProcessing deliveryNoteProcessing = new DeliveryNoteProcessing(session, trans);

            // Plant settings are read once per run through getActualBusinessUnit, so a change made
            // during a run takes effect on the next call.
            bARTransForZeroInvoice = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(),
                    "ARTRANSFORZEROINVOICE");
            bSettlementActive = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(),
                    "SETTLEMENTACTIVE");
            bUseTurnoverGroup = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(),
                    "USETURNOVERGROUP");
            iWeeksWarnLossCharge = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(),
                    "WEEKSWARNLOSSCHARGE");
            iProcessLossInSettlement = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(),
                    "PROCESSLOSSINSETTLEMENT");
            iWeeksLossGracePeriod = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(),
                    "WEEKSLOSSGRACEPERIOD");
            iRechargeLossAfterCredit = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(),
                    "RECHARGELOSSAFTERCREDIT");

            useRouteCheckInScreen = false;
            // A failing lookup of the check-in setting is logged and leaves the flag false, so
            // settlement then writes rental and delivery-variation adjustments.
            try {
                useRouteCheckInScreen = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(),
                        "USEROUTECHECKINSCREEN");
            } catch (Exception e) {
                ExceptionHandlerServer.handleWithLogOnly(e, "Error retrieving system setting USEROUTECHECKINSCREEN !");
            }

            // Auto flag 14 for the plant, or for plant -1 when no session, business unit or plant
            // is available; when present it is set on items replaced or made COG for loss.
            lossFlag = AppServer.getInstance().getAutoFlag(trans, 14,
                    (session == null || getActualBusinessUnit() == null
                    || getActualBusinessUnit().getPlant() == null) ? -1L
                    : getActualBusinessUnit().getPlant().getID());

            bTaxDefinitionUS = AppServer.getInstance().isTaxDefinitionUS(session);
            boolean bModuleVariableService = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "VARIABLESERVICES");
            boolean bModuleContractPO = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CONTRACTPO");
            
            //compute the statuses
            long go_statusCancelledInvoiceID = AppServer.getInstance().getStatusID("IN", "3", session.getLocale());
            // Cancelled and settled statuses are resolved once per run from codes 3 and 2 of
            // status group IN in the session locale and are compared by ID against each invoice's
            // status.
            Status go_statusCancelledInvoice = new Status(go_statusCancelledInvoiceID);
            long go_statusSettledInvoiceID = AppServer.getInstance().getStatusID("IN", "2", session.getLocale());
            Status go_statusSettledInvoice = new Status(go_statusSettledInvoiceID);
            // Module checks use the plant of the session's business unit, while the settings above
            // use getActualBusinessUnit; the two differ when an override is set. The C5 AR type
            // looked up next serves the credit card payments.
            boolean bModuleCreditCard = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "CREDITCARDINTERFACE");
            
            //get the C5 type id to be reused if a credit card pay is defined
            long gl_ARTransactionTypeC5 = pdARTransactionType.getARTransactionType(trans, "C", 5).getID();

            //this value does not change
            int iNumberOfRouteControls = routeControlList.size();
            //determine the value for the progress bar
            int iNumberOfProgressBars = pdInvoiceHeader.getNumberOfInvoicesForRoutes(trans, routeControlList) +
                    iNumberOfRouteControls * (bSettlementActive ? 2 : 1) +
                    iNumberOfRouteControls * (useRouteCheckInScreen ? 1 : 0);
            // Units are one per invoice of the listed route controls, plus one or two per route
            // control depending on SETTLEMENTACTIVE, plus one more per route control when the
            // check-in screen is used. Example: 3 route controls with 40 invoices, settlement
            // active and check-in on give 40 + 6 + 3 = 49.
            proxyPL.setNoOfUnitsBar(iNumberOfProgressBars);

            RouteControl currentRC = null;
            long currentRouteControlID;
            Iterator itRC = routeControlList.iterator();
            InvoiceHeader invoice;
            Iterator itl;
            InvoiceLine line;
            InvoiceLineProduct invoiceline;
            String referenceNumber;
            ArrayList wearerInventoriesChargedForLoss;
            ArrayList wearerInv;
            ArrayList invoiceLinesAdj;
            ArrayList wiLinesForRagInBatchOrMakeCOG;
            ArrayList wiLinesForMakeCOGGracePeriod;
            ArrayList allReasonCodes;
            BusinessUnit theOnlyBU;
            BusinessUnit processBU;
            ReasonCode reasonCode;
            ArrayList taxGroups;
            ArrayList taxAuthoritiesUS;
            ArrayList states;

            TurnoverGroup[] turnoverGroups;
            //turnover group for credit squeeze
            TurnoverGroup gCSqueeze;

            TurnoverGroup[] subType6er;
            ArrayList subTypes6;
            ArrayList invoiceLineTypes;
            boolean generateARTransaction;
            boolean openInvoicesArePaid;
            boolean moveInvoice;
            boolean bSkip;
            boolean invoiceNotSettled;
            boolean completeSettlement;
            CustomerLink billToCustomer;
            CustomerLink delToCustomer;
            String customerName;
            boolean sendByEmail;
            long arTransID;
            long arTransIDForInvoiceD1;
            long packingNoteIDForSpecialOrder;
            SelectionCriteria sc;
            ArrayList invoiceHeaders;
            Iterator it;
            ARTransaction arTrans;
            CashApplication cashapplication;

            // Each route control is settled in turn in the same transaction, so an exception in
            // one also undoes the route controls already done.
            while (itRC.hasNext()) {
                currentRC = (RouteControl) itRC.next();

                bSkip = false;
                arTransID = 0L;
                arTransIDForInvoiceD1 = 0L;
                billToCustomer = new CustomerLink();
                delToCustomer = new CustomerLink();

                //needed for the charge reverse to process lost items, if necessary
                ReasonCode reasonCodeProcessLostItems = null;
                // The first reason code flagged for processing lost items is used for loss rag and
                // COG processing; null when none exists, which makes the loss steps throw
                // msgCompleteSettlement_29.
                sc = new SelectionCriteria();
                sc.addCondition("processlostitems", 1, "Y", 9);
                ArrayList list = pdReasonCode.getCollection(trans, sc);
                if (list != null && list.size() > 0) {
                    reasonCodeProcessLostItems = (ReasonCode) list.get(0);
                }

                //needed for the processing of the lost items, if necessary
                RagReason ragReasonProcessLostItems = null;
                // The same lookup for the rag reason; null here makes rag-in-batch processing
                // (mode 1) throw msgCompleteSettlement_30.
                sc.resetConditions();
                sc.addCondition("PROCESSLOSTITEMS", 1, "Y", 9);
                list = pdRagReason.getCollection(trans, sc);
                if (list != null && list.size() > 0) {
                    ragReasonProcessLostItems = (RagReason) list.get(0);
                }

                // A single object whose ID is switched between the D1 and C5 IDs before each AR
                // transaction is created.
                ARTransactionType arType = new ARTransactionType();
                long arTypeD1ID = 0L;
                long arTypeC5ID = 0L;
                String arTypeD1 = "";
                String arTypeC5 = "";
                //retrieve the D1 and C5 ARTransactionTypes
                ArrayList arTypes = pdARTransactionType.getCollection(trans, null);
                // Every AR type is scanned for debit type 1 and credit type 5; if several match,
                // the last one read wins.
                Iterator itat = arTypes.iterator();
                while (itat.hasNext()) {
                    ARTransactionType ar = (ARTransactionType) itat.next();
                    if (ar.getDebitCredit().equals("D") && ar.getTypeNumber() == 1) {
                        arTypeD1ID = ar.getID();
                        arTypeD1 = ar.getFactoryDescription();
                    }
                    if (ar.getDebitCredit().equals("C") && ar.getTypeNumber() == 5) {
                        arTypeC5ID = ar.getID();
                        arTypeC5 = ar.getFactoryDescription();
                    }
                }

                // These objects are shared: rentQty points at plpdp and delVar at dip, product,
                // size and finMethod, so setting their IDs later changes what the next rental
                // adjustment or delivery variation refers to. With the check-in screen on, rentQty
                // and delVar stay null and each use of them is guarded by the same flag.
                DistributionPoint dip = new DistributionPoint();
                long dipID = 0L;
                Product product = new Product();
                SizeDefinition size = new SizeDefinition();
                FinishingMethod finMethod = new FinishingMethod();
                ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
                RentalQuantityAdjustment rentQty = null;
                DeliveryVariations delVar = null;
                if (!useRouteCheckInScreen) {
                    rentQty = new RentalQuantityAdjustment();
                    rentQty.setProductListPerDistributionPoint(plpdp);
                    rentQty.setRemark(null);
                    delVar = new DeliveryVariations();
                    delVar.setDistributionPoint(dip);
                    delVar.setProduct(product);
                    delVar.setSizeDefinition(size);
                    delVar.setFinishingMethod(finMethod);
                    delVar.setFixedAmount(false);
                    delVar.setReference(null);
                    delVar.setProcessed(false);
                    delVar.setPackingNote(null);
                    delVar.setCauseNote(null);
                }

                currentRouteControlID = currentRC.getID();

                //we need to put a lock on the invoiceheader and invoiceLine tables, in order to avoid duplicates !!!
                //we also need to put a lock on the routeControl !!!
                pdInvoiceHeader.lockInvoiceHeadersAndLines(trans, currentRouteControlID);
                // Packing notes are locked only when settlement is active, matching the
                // delivery-note processing done for this route control at the end.
                pdRouteControl.lockRouteControl(trans, currentRouteControlID);
                if (bSettlementActive) {
                    pdPackingNote.lockPackingNotes(trans, currentRouteControlID);
                }

                // The list entry is replaced by a freshly loaded route control with details, so
                // stale data from the caller's object is never stored back.
                currentRC = new RouteControl(currentRouteControlID);
                pdRouteControl.loadInfo(trans, currentRC);
                pdRouteControl.loadDetails(trans, currentRC);
                proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_33") + " "
                        + currentRC.getRoute().getRouteNumber() + " "
                        + ABSUtil.getDefaultDateFormat().format(currentRC.getDrivingDate()));

                sc.resetConditions();
                // All reason codes are cached for getReasonCode lookups by ID within this route
                // control.
                allReasonCodes = pdReasonCode.getCollection(trans, sc);
                theOnlyBU = null;
                processBU = null;
                // When exactly one business unit exists it becomes the process BU of every AR
                // transaction; otherwise the process BU is derived per invoice.
                ArrayList allBUs = pdBusinessUnit.getCollection(trans, null);
                if (allBUs != null && allBUs.size() == 1) {
                    //only one business unit exists, so it becomes the processBU for the AR transactions
                    theOnlyBU = (BusinessUnit) allBUs.get(0);
                }

                sc.resetConditions();
                // Invoices of this route control; with the contract PO module an extra condition
                // on the settled status ID is added, passing operator code 2 unchanged.
                sc.addCondition("routeControl", 1, Long.valueOf(currentRouteControlID), 9);

                //add extra condition for the contract PO settlement
                if (bModuleContractPO) {
                    sc.addCondition("status", 2, Long.valueOf(go_statusSettledInvoiceID), 9);
                }

                invoiceHeaders = pdInvoiceHeader.getCollection(trans, sc, true);

                // Turned false when any invoice of the route control stays unsettled; it decides
                // between settlement status 3 and 4 at the end.
                completeSettlement = true;

                if (invoiceHeaders != null && invoiceHeaders.size() > 0) {

                    taxGroups = null;
                    taxAuthoritiesUS = null; //if bTaxDefinitionUS is true
                    states = null; //if bTaxDefinitionUS is true

                    // Turnover groups indexed by invoice line type number, so type numbers must
                    // stay within 0 to 32; types without a group leave null entries.
                    turnoverGroups = new TurnoverGroup[33];
                    gCSqueeze = null;

                    //variable service repair: the subtypes are collected before the invoice header loop
                    subType6er = null;
                    subTypes6 = null;
                    invoiceLineTypes = null;
                    if (bModuleVariableService) {
                        try {
                            subTypes6 = pdInvoiceLineType.getInvoiceLineSubtypePerType(trans, 6L);
                        } catch (Exception c) {
                            proxyPL.setMessage("\t\t" + c.getMessage());
                        }
                        // Ten slots indexed by the subtype of line type 6 (service repair), so
                        // those subtype numbers must stay within 0 to 9.
                        subType6er = new TurnoverGroup[10];
                    }

                    // With turnover groups in use, the configuration is checked before any invoice
                    // is touched: each US state, or each country's tax group, needs a turnover
                    // group, and a missing one stops the run with a message.
                    if (bUseTurnoverGroup) {
                        try {
                            if (bTaxDefinitionUS) {
                                states = pdStates.getCollection(trans, null);
                                if (states != null && states.size() != 0) {
                                    Iterator its = states.iterator();
                                    States st;
                                    String msg = "";
                                    while (its.hasNext()) {
                                        st = (States) its.next();
                                        // Missing groups are collected into one message so every
                                        // affected state is listed at once; the invoices are then
                                        // marked with reject reason 3 before the exception is
                                        // thrown.
                                        if (st.getTurnoverGroup() == null) {
                                            msg = msg + resSettlement.getString("msgCompleteSettlement_1")
                                                    + " " + st.getCode() + " " + res.getString("msgis_not_defined") + "\n";
                                        }
                                    }

                                    if (!msg.equals("")) {
                                        pdInvoiceHeader.updateInvoicesForSettlementRejectReason(trans, invoiceHeaders, 3);
                                        throw new ServerArchipelException(msg, "");
                                    }
                                }
                            } else {

                                taxGroups = pdTaxGroup.loadTaxGroupsForAllCountries(trans);

                                if (taxGroups == null || taxGroups.size() == 0) {
                                    throw new ServerArchipelException(res.getString("msgNo_tax_group_found"), "");
                                }

                                Iterator itt = taxGroups.iterator();
                                TaxGroup tg;
                                StringBuilder msgBuilder = new StringBuilder("");
                                String msg = "";
                                while (itt.hasNext()) {
                                    tg = (TaxGroup) itt.next();
                                    // A tax group passes when either its turnover group or its
                                    // not-allocatable turnover group is set; for each failing
                                    // group two message lines naming group and country are
                                    // appended.
                                    if (tg.getTurnoverGroup() == null && tg.getNotAllocatableTurnoverGroup() == null) {
                                        ABSUtil.concatenateStringsToStringBuilder(msgBuilder, new String[] {res.getString("msgTurnover_group_for"), " ", tg.getCode(), ", ", res.getString("msgTurnover_group_for_country"), " ", tg.getCountry().getCode(), " ", res.getString("msgis_not_defined"), "\n",
                                            res.getString("msgTurnover_group_for1"), " ", tg.getCode(), ", ", res.getString("msgTurnover_group_for_country"), " ", tg.getCountry().getCode(), " ", res.getString("msgis_not_defined"), "\n"});
                                    }
                                }
                                msg = msgBuilder.toString();
                                if (!msg.equals("")) {
                                    throw new ServerArchipelException(msg, "");
                                }
                            }

                            //check if a turnovergroup is defined for a credit squeeze status of the plant
                            if (!bTaxDefinitionUS) {
                                // Non-US tax definitions also need a turnover group for the credit
                                // squeeze status of the acting business unit's plant.
                                gCSqueeze = (TurnoverGroup) pdPlant.creditSqueezeTGOfBU(trans, getActualBusinessUnit().getID());
                                if (gCSqueeze == null) {
                                    throw new ServerArchipelException(res.getString("msgTurnover_group_forCreditSqueeze"), "");
                                }
                            }

                            InvoiceLineType iilt;

                            iilt = new InvoiceLineType();
                            sc.resetConditions();
                            invoiceLineTypes = pdInvoiceLineType.getCollection(trans, null);
                            if (invoiceLineTypes == null || invoiceLineTypes.size() == 0) {
                                throw new ServerArchipelException(res.getString("msgNo_invoice_line"), "");
                            }

                            // The table is reset before filling, so a group read for a previous
                            // route control can't linger for a line type that no longer has one.
                            for (int i = 0; i < turnoverGroups.length; i++) {
                                turnoverGroups[i] = null;
                            }
                            Iterator itlt = invoiceLineTypes.iterator();
                            while (itlt.hasNext()) {
                                iilt = (InvoiceLineType) itlt.next();
                                pdInvoiceLineType.loadInfo(trans, iilt);
                                // loadInfo fills each line type before its type number and
                                // turnover group are read into the table.
                                turnoverGroups[iilt.getType()] = iilt.getTurnoverGroup();
                            }
                            if (bModuleVariableService && subType6er != null) {
                                for (int i = 0; i < subType6er.length; i++) {
                                    subType6er[i] = null;
                                }
                                Iterator ilsubtypeit = subTypes6.iterator();
                                while (ilsubtypeit.hasNext()) {
                                    InvoiceLineSubType ilsubtype = (InvoiceLineSubType) ilsubtypeit.next();
                                    subType6er[(int) ilsubtype.getSubtype()] = ilsubtype.getTurnoverGroup();
                                }
                            }

                        } catch (Exception ex) {
                            // Any validation failure is shown and rethrown, which rolls back the
                            // whole run in the outer catch.
                            proxyPL.setMessage(resSettlement.getString("msgCompleteSettlement_2") + "\n" + ex.getMessage());
                            throw ex;
                        }
                    }

                    it = invoiceHeaders.iterator();
                    wiLinesForRagInBatchOrMakeCOG = new ArrayList();
                    wiLinesForMakeCOGGracePeriod = new ArrayList();
                    // Per invoice: adjustment handling or line processing, AR transactions, status
                    // update, credit card payment, correction delivery note and loss item
                    // processing, then one progress step.
                    while (it.hasNext()) {
                        arTrans = new ARTransaction();
                        invoice = (InvoiceHeader) it.next();
                        invoiceNotSettled = false;
                        pdInvoiceHeader.getInvoiceExtraInfo(trans, invoice);
                        invoiceLinesAdj = null;
                        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_3") + " " + invoice.getInvoiceNumber());
                        reasonCode = null;
                        generateARTransaction = true;
                        openInvoicesArePaid = false;
                        // The wearer-inventory queues are emptied per invoice, so items queued for
                        // one invoice are processed with that invoice's date.
                        wiLinesForRagInBatchOrMakeCOG.clear();
                        wiLinesForMakeCOGGracePeriod.clear();

                        moveInvoice = false;

                        pdInvoiceHeader.loadInfo(trans, invoice);

                        // No AR transaction for a zero pay amount unless ARTRANSFORZEROINVOICE is
                        // set, nor for an invoice already in settled status, so a rerun doesn't
                        // debit it twice.
                        if ((invoice.getPayThisAmount() == 0 && !bARTransForZeroInvoice) || invoice.getStatus().getID() == go_statusSettledInvoiceID) {
                            generateARTransaction = false;
                        }

                        if (invoice.getAdjustmentReason() != null) {
                            // getReasonCode finds the invoice's adjustment reason in the cached
                            // list. Cancel-invoice values 3 and 4 move the invoice, 1 and 2 cancel
                            // it without AR transaction, and 0 keeps the defaults.
                            reasonCode = getReasonCode(allReasonCodes, invoice.getAdjustmentReason().getID());

                            if (reasonCode.getCancelInvoice() == 3 || reasonCode.getCancelInvoice() == 4) {
                                //the invoice is moved to another route
                                moveInvoice = true;
                            }

                            if (reasonCode.getCancelInvoice() == 1 || reasonCode.getCancelInvoice() == 2) {
                                //cancel invoice but do not generate ARTransaction
                                generateARTransaction = false;
                            }
                        }

                        // The name is taken before loadCustomerInfoForInvoice refreshes the
                        // customer and is then put into the legal-name field.
                        customerName = invoice.getCustomer().getName();
                        pdCustomer.loadCustomerInfoForInvoice(trans, invoice.getCustomer());
                        invoice.getCustomer().setLegalName(customerName);

                        // A pay-by customer in the debtor's billing info replaces the invoice's
                        // pay-by customer.
                        if (invoice.getCustomer().getDebtor().getCustomerBillingInfo() != null) {
                            pdCustomerBillingInfo.loadInfo(trans, invoice.getCustomer().getDebtor().getCustomerBillingInfo());
                            if (invoice.getCustomer().getDebtor().getCustomerBillingInfo().getPayByCustomer() != null) {
                                invoice.setPayByCustomer(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getPayByCustomer());
                            }
                        }

                        //packing note of a special order for this invoice, if any
                        packingNoteIDForSpecialOrder = -1;
                        // Looks for a packing note of origin 5 for the invoice; any failure is
                        // ignored and leaves -1, meaning none.
                        try {
                            packingNoteIDForSpecialOrder =
                                    pdPackingNote.getPackingNoteIDForinvoiceAndOrigin(trans, invoice.getID(), 5);
                        } catch (Exception eee) {
                        }

                        if (invoice.getAdjustmentReason() != null) {
                            if (moveInvoice) {
                                // Value 3 moves the invoice to the route control found by
                                // getRouteForMoveInvoice for the same plant, driving date and
                                // route number, and stops the run when there is none. Value 4
                                // leaves the invoice where it is.
                                if (reasonCode.getCancelInvoice() == 3) {

                                    pdRouteControl.loadInfo(trans, invoice.getRouteControl());
                                    pdBusinessUnit.loadInfo(trans, invoice.getInvoiceBusinessUnit());

                                    RouteControl newRouteControl = pdRouteControl.getRouteForMoveInvoice(trans,
                                            invoice.getInvoiceBusinessUnit().getPlant().getID(), invoice.getRouteControl().getDrivingDate(), invoice.getRouteStop().getRoute().getRouteNumber());

                                    if (newRouteControl == null) {
                                        throw new ServerArchipelException(resSettlement.getString("msgCompleteSettlement_31"), "");
                                    }

                                    // The old stop's delivery point, contact person and fee, or
                                    // -1, -1 and 0 without a stop, select or create the matching
                                    // stop on the new route control.
                                    long deliveyPointID = -1;
                                    long contactPersonID = -1;
                                    int deliveryFee = 0;

                                    if (invoice.getStop() != null) {
                                        pdStop.loadInfo(trans, invoice.getStop());
                                        if (invoice.getStop().getDeliveryPoint() != null) {
                                            deliveyPointID = invoice.getStop().getDeliveryPoint().getID();
                                        }
                                        if (invoice.getStop().getContactPerson() != null) {
                                            contactPersonID = invoice.getStop().getContactPerson().getID();
                                        }
                                        deliveryFee = invoice.getStop().getDeliveryFee();
                                    }

                                    Stop stop = pdStop.getStopForCustomerForRoute(trans, newRouteControl.getID(),
                                            invoice.getCustomer().getID(), deliveyPointID, contactPersonID, deliveryFee);

                                    pdRoute.loadInfo(trans, newRouteControl.getRoute());

                                    // The moved invoice returns to its pre-billed amount without
                                    // adjustment reason, and header, soil ticket and special-order
                                    // packing note follow it to the new route control;
                                    // packing-note failures are ignored.
                                    invoice.setPayThisAmount(invoice.getPreBilledAmount());
                                    invoice.setAdjustmentReason(null);
                                    pdInvoiceHeader.updateInvoiceHeaderRouteControl(trans, invoice, newRouteControl, stop);

                                    pdSoilTicket.updateRouteControl(trans, invoice.getInvoiceNumber(), newRouteControl, stop);

                                    try {
                                        if (packingNoteIDForSpecialOrder > 0) {
                                            stop.getRouteControl().setRoute(newRouteControl.getRoute());
                                            pdPackingNote.updatePackingNoteWithStop(trans, packingNoteIDForSpecialOrder, stop);
                                        }
                                    } catch (Exception eee) {
                                    }

                                } else if (reasonCode.getCancelInvoice() == 4) {
                                }
                            } else {
                                // Other adjustment reasons detach the invoice and its soil ticket
                                // from the route control.
                                invoice.setRouteControl(null);
                                pdSoilTicket.disconnectSoilTicketFromRouteControl(trans, invoice.getInvoiceNumber(), invoice.getCustomer().getID());

                                //remove the adjustment reason and make the PayThisAmount the preBillAmount
                                if (reasonCode.getCancelInvoice() == 0) {
                                    // Value 0 drops the adjustment and makes the pre-billed amount
                                    // payable again.
                                    invoice.setAdjustmentReason(null);
                                    invoice.setPayThisAmount(invoice.getPreBilledAmount());
                                }
                                // Value 2 restores the put-up first; values 1 and 2 then both set
                                // the cancelled status and clear the invoice's additional info.
                                if (reasonCode.getCancelInvoice() == 2) {
                                    pdInvoiceHeader.restorePutUpForInvoice(trans, invoice.getID());
                                }

                                if (reasonCode.getCancelInvoice() == 1 ||
                                        reasonCode.getCancelInvoice() == 2) {
                                    invoice.setStatus(go_statusCancelledInvoice);
                                    pdInvoiceHeader.cleanAdditionalInfo(trans, invoice.getID());
                                }
                            }
                        } else {
                            // Invoices without adjustment reason are settled here: taxes resolved,
                            // loss charges processed, lines walked and AR transactions created.
                            if (bUseTurnoverGroup) {
                                if (bTaxDefinitionUS) {
                                    // The header is reloaded for US tax, but the customer object
                                    // loaded above is put back so its debtor and billing info stay
                                    // available.
                                    Customer c = invoice.getCustomer();
                                    pdInvoiceHeader.loadInfo(trans, invoice);
                                    invoice.setCustomer(c);
                                    taxAuthoritiesUS = pdInvoiceHeader.getTaxAuthorities(trans, invoice);
                                } else {
                                    // The country's tax groups replace the previous invoice's
                                    // list; an empty result stops the run.
                                    if (taxGroups != null) {
                                        taxGroups.clear();
                                    }
                                    taxGroups = pdTaxGroup.loadTaxGroupsForCountry(trans, invoice.getCustomer().getCountry().getID());
                                    if (taxGroups == null || taxGroups.size() == 0) {
                                        throw new ServerArchipelException(res.getString("msgNo_tax_group_found"), "");
                                    }
                                }

                            }
                            pdCurrency.loadInfo(trans, invoice.getCurrency());

                            // The first distribution point of the customer's first department
                            // becomes the target of delivery variations and of the PLPDP lookup
                            // for the invoice's lines.
                            dip.setID(pdDistributionPoint.getFirstDistributionPointOfDepartment(trans,
                                    pdDepartment.getFirstDepartmentOfCustomer(trans, invoice.getCustomer().getID())));
                            pdDistributionPoint.loadInfo(trans, dip);

                            // Email status 3 is set for customers receiving direct invoices by
                            // email or fax, except for zero pay amounts.
                            sendByEmail = (invoice.getCustomer().getDebtor().getCustomerBillingInfo() != null &&
                                    (invoice.getCustomer().getDebtor().getCustomerBillingInfo().isSendDirectInvoiceByEmail()
                                    || invoice.getCustomer().getDebtor().getCustomerBillingInfo().isSendDirectInvoiceByFax()));
                            if (sendByEmail && invoice.getPayThisAmount() != 0) {
                                invoice.setEmailStatus(3);
                            }

                            // When isChargeLossCharge is false, possible loss lines are processed;
                            // the returned wearer inventories are marked charged for loss on
                            // non-pool and non-unique items.
                            if (!invoice.getCustomer().isChargeLossCharge()) {
                                ArrayList al = pdInvoiceLine.processPossibleLossInvoiceLine(trans,
                                        invoice.getCustomer().getID(), invoice.getInvoiceDate(), invoice.getCustomer().getGarmentInsurance(), iWeeksWarnLossCharge,
                                        (iProcessLossInSettlement > 0));
                                if (al != null && al.size() > 0) {
                                    //mark also the non-unique items when the loss charge is processed
                                    pdUniqueItemNonPool.updateChargedForLoss(trans, al, null, null);
                                    pdNonUniqueItem.updateChargedForLoss(trans, al, null, null);

                                    if (iProcessLossInSettlement > 0) {
                                        //negative wearer inventories are processed at once, the others are collected
                                        Iterator itt = al.iterator();
                                        WearerInventory wi;
                                        while (itt.hasNext()) {
                                            wi = (WearerInventory) itt.next();
                                            // A wearer inventory with negative max inventory is
                                            // handled right away; others wait in
                                            // wiLinesForRagInBatchOrMakeCOG until the invoice's
                                            // lines are done.
                                            if (wi.getMaxInventory() < 0) {

                                                ArrayList wiList = new ArrayList();
                                                wiList.add(Long.valueOf(wi.getID()));

                                                // Mode 1 rags the items and mode 2 makes them COG,
                                                // both dated back from the invoice date. Example:
                                                // invoice date the 15th with WEEKSWARNLOSSCHARGE 2
                                                // gives 15 - 2 × 7 = the 1st.
                                                if (iProcessLossInSettlement == 1) {
                                                    if (ragReasonProcessLostItems == null) {
                                                        throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
                                                    }

                                                    pdUniqueItem.ragInBatch(trans, wiList, reasonCodeProcessLostItems, ragReasonProcessLostItems,
                                                            true, ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), -1 * iWeeksWarnLossCharge * 7));

                                                    pdNonUniqueItem.ragInBatch(trans, wiList, reasonCodeProcessLostItems, ragReasonProcessLostItems,
                                                            true, ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), -1 * iWeeksWarnLossCharge * 7));

                                                } else if (iProcessLossInSettlement == 2) {
                                                    pdUniqueItem.makeCOGFromCompleteSettlement(trans, wiList, reasonCodeProcessLostItems,
                                                            true, ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), -1 * iWeeksWarnLossCharge * 7));
                                                }
                                            } else {
                                                wiLinesForRagInBatchOrMakeCOG.add(Long.valueOf(wi.getID()));
                                            }
                                        }
                                    }
                                }
                            }
                            sc.resetConditions();
                            sc.addCondition("invoiceHeader", 1, Long.valueOf(invoice.getID()), 9);
                            // Lines are loaded once per invoice and reused later for the AR
                            // transaction details.
                            ArrayList invoiceLines = pdInvoiceLine.getCollection(trans, sc);

                            if (invoiceLines != null && invoiceLines.size() > 0) {
                                double invoicePayThisAmount = 0;
                                itl = invoiceLines.iterator();
                                while (itl.hasNext()) {
                                    // bSkip is reset per line; once set it bypasses the adjustment
                                    // and contract PO steps of that line.
                                    bSkip = false;
                                    line = (InvoiceLine) itl.next();
                                    proxyPL.setMessage("\t\t" + resSettlement.getString("msgCompleteSettlement_4") + " " + line.getCode()
                                            + "/" + line.getDescription());
                                    if (bUseTurnoverGroup) {
                                        try {
                                            //service repair processing
                                            if (bModuleVariableService && (int) line.getInvoiceLineType().getID() == 6) {
                                                // Type 6 (service repair) lines with the variable
                                                // services module pass the subtype table so their
                                                // turnover group follows the subtype; other lines
                                                // use the type table.
                                                pdInvoiceLine.updateTurnoverGroupForInvoiceLine(trans, line, taxGroups,
                                                        bTaxDefinitionUS, turnoverGroups, invoice.getCustomer(), invoice.getCurrency(), true,
                                                        false, true, taxAuthoritiesUS, subType6er);
                                            } else {
                                                pdInvoiceLine.updateTurnoverGroupForInvoiceLine(trans, line, taxGroups,
                                                        bTaxDefinitionUS, turnoverGroups, invoice.getCustomer(), invoice.getCurrency(), true,
                                                        false, true, taxAuthoritiesUS);
                                            }
                                        } catch (Exception exX) {
                                            proxyPL.setMessage("\t\t" + exX.getMessage());
                                            // The message is shown and the exception rethrown,
                                            // rolling back the run.
                                            throw exX;
                                        }
                                    }
                                    if (line instanceof InvoiceLineProduct) {
                                        invoiceline = (InvoiceLineProduct) line;
                                        // Loss charge lines (type 9, not subtype 16, extended) of
                                        // a non-cancelled invoice apply or reverse loss charges;
                                        // the wearer number serves as reference when the line has
                                        // a wearer employment.
                                        if (invoice.getStatus().getID() != go_statusCancelledInvoice.getID() &&
                                                invoiceline.getInvoiceLineType().getID() == 9L &&
                                                invoiceline.getInvoiceLineSubType() != 16L &&
                                                invoiceline.isExtend()) {
                                            referenceNumber = null;
                                            if (invoiceline.getWearerEmployment() != null) {
                                                referenceNumber = String.valueOf(invoiceline.getWearerEmployment().getWearer().getWearerNumber());
                                            }

                                            //first we check if the wearer inventories which have been charged can be made active again
                                            wearerInventoriesChargedForLoss = pdInvoiceLine.getWearerInventoriesToCreditLossChargeLine(trans,
                                                    invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(),
                                                    ((invoiceline.getWearerEmployment() != null) ? invoiceline.getWearerEmployment().getID() : 0L));
                                            // Charged wearer inventories are reactivated when
                                            // RECHARGELOSSAFTERCREDIT is 1 and the billed quantity
                                            // was adjusted down, or when it is 0 and billed plus
                                            // adjustment is 0. Example: billed 2 with adjustment
                                            // -2 qualifies under setting 0.
                                            if (wearerInventoriesChargedForLoss != null && wearerInventoriesChargedForLoss.size() > 0) {
                                                wearerInv = pdWearerInventory.fillInfoForWearerInv(trans, wearerInventoriesChargedForLoss);

                                                if ((iRechargeLossAfterCredit == 1 && invoiceline.getAdjustmentBilledQty() < 0) ||
                                                        (iRechargeLossAfterCredit == 0 && (invoiceline.getBilledQty() + invoiceline.getAdjustmentBilledQty()) == 0)) {
                                                    pdUniqueItemNonPool.updateChargedForLossToNo(trans, wearerInv, null);
                                                    pdNonUniqueItem.updateChargedForLossToNo(trans, wearerInv, null);
                                                    pdWearerInventory.updateLossInvoiceLine(trans, wearerInv, true);
                                                    pdUniqueItem.updateLossInvoiceLine(trans, wearerInv, invoice.getInvoiceDate(), true);
                                                }
                                            }

                                            // Processes the net billed quantity, billed plus
                                            // adjustment, and returns the wearer inventory IDs
                                            // affected; the grace period is passed as true
                                            // whenever WEEKSLOSSGRACEPERIOD is nonzero.
                                            ArrayList al = pdInvoiceLine.processLossInvoiceLine(trans,
                                                    invoice.getCustomer().getID(), invoiceline.getProduct().getID(), invoiceline.getSizeDefinition().getID(),
                                                    invoiceline.getFinishingMethod().getID(), ((invoiceline.getWearerEmployment() != null) ? invoiceline.getWearerEmployment().getID() : 0L),
                                                    invoice.getInvoiceDate(),
                                                    invoiceline.getBilledQty() + invoiceline.getAdjustmentBilledQty(),
                                                    invoiceline.getInvoiceLineSubType(),
                                                    invoiceline.getRelatedProduct(),
                                                    referenceNumber, iProcessLossInSettlement, (iWeeksLossGracePeriod == 0 ? false : true), invoice.getInvoiceType() == 2, invoiceline.getID());
                                            if (al != null && al.size() > 0) {

                                                // Subtypes 36 and 39 are processed at once: rag or
                                                // COG per mode, loss flag on replaced items, loss
                                                // charge date, and for extended wearer lines an
                                                // update of the quantity to be returned per wearer
                                                // inventory ID.
                                                if (invoiceline.getInvoiceLineSubType() == 36L ||
                                                        invoiceline.getInvoiceLineSubType() == 39L) {

                                                    if (iProcessLossInSettlement > 0 && reasonCodeProcessLostItems == null) {
                                                        throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
                                                    }

                                                    if (iProcessLossInSettlement == 1) {
                                                        if (ragReasonProcessLostItems == null) {
                                                            throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
                                                        }

                                                        pdUniqueItem.ragInBatch(trans, al, reasonCodeProcessLostItems, ragReasonProcessLostItems,
                                                                true, ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), -1 * iWeeksWarnLossCharge * 7));
                                                        pdNonUniqueItem.ragInBatch(trans, al, reasonCodeProcessLostItems, ragReasonProcessLostItems,
                                                                true, ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), -1 * iWeeksWarnLossCharge * 7));
                                                    } else if (iProcessLossInSettlement == 2) {
                                                        pdUniqueItem.makeCOGFromCompleteSettlement(trans, al, reasonCodeProcessLostItems,
                                                                true, ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), -1 * iWeeksWarnLossCharge * 7));
                                                    }
                                                    //set the loss flag for the replaced items
                                                    if (lossFlag != null) {
                                                        pdUniqueItemFlag.createUniqueItemFlagWhenForReplacedItems(trans, invoiceline.getID(), lossFlag.getID(), invoice.getInvoiceDate());
                                                    }
                                                    pdUniqueItemFixedInfo.updateLossChargeDate(trans, invoiceline.getID(), invoice.getInvoiceDate());
                                                    if (invoiceline.getWearerEmployment() != null) {
                                                        if (invoiceline.isExtend()) {
                                                            Iterator alit = al.iterator();
                                                            long wan_ID;
                                                            while (alit.hasNext()) {
                                                                wan_ID = ((Long) alit.next()).longValue();
                                                                // The boolean tells updateQtytoBeReturned whether
                                                                // the subtype is 36; the billed quantity is passed
                                                                // as the amount.
                                                                pdWearerInventory.updateQtytoBeReturned(trans, wan_ID, invoiceline.getInvoiceLineSubType() ==
                                                                        36L, invoiceline.getBilledQty());
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // Other loss subtypes only get the loss charge date
                                                    // now; their IDs are queued for grace-period or
                                                    // immediate processing after the lines.
                                                    pdUniqueItemFixedInfo.updateLossChargeDate(trans, invoiceline.getID(), invoice.getInvoiceDate());
                                                    if (iWeeksLossGracePeriod != 0) {
                                                        wiLinesForMakeCOGGracePeriod.addAll(al);
                                                    } else {
                                                        wiLinesForRagInBatchOrMakeCOG.addAll(al);
                                                    }
                                                }
                                            }
                                        }
                                        //always check if we have a delivered qty adjustment
                                        if (invoiceline.getAdjustmentDeliveredQty() != 0) {
                                            // Lines with a delivered quantity adjustment are
                                            // reloaded and collected for the correction delivery
                                            // note; lines without product, size or finishing
                                            // method are only reported.
                                            if (invoiceline.getProduct() != null && invoiceline.getSizeDefinition() != null && invoiceline.getFinishingMethod() != null) {
                                                if (invoiceLinesAdj == null) {
                                                    invoiceLinesAdj = new ArrayList();
                                                }
                                                InvoiceLine il = new InvoiceLineProduct(invoiceline.getID());
                                                pdInvoiceLine.loadInfo(trans, il);
                                                invoiceLinesAdj.add(il);
                                            } else {
                                                proxyPL.setMessage(resSettlement.getString("msgCompleteSettlement_27"));
                                            }
                                        }

                                        ArrayList invoiceLineAdj = invoiceline.getAllAdjustments();

                                        //one entry for the adjustment reason on line level, if any, plus one per adjustment
                                        int sizevector = (invoiceline.getAdjustmentReason() != null) ? 1 : 0;
                                        // One slot for a line-level adjustment reason plus one per
                                        // adjustment record. Example: a reason and two adjustments
                                        // give 3 slots; slot 0 is dated invoice date + 7 for both
                                        // start and end, slots 1 and 2 take their records' dates.
                                        sizevector += (invoiceLineAdj != null) ? invoiceLineAdj.size() : 0;
                                        long[] adjID = new long[sizevector];
                                        int[] qty = new int[sizevector];
                                        Date[] dtStart = new Date[sizevector];
                                        Date[] dtEnd = new Date[sizevector];
                                        int startIndex = 0;
                                        invoicePayThisAmount += invoiceline.getAmount();

                                        if (invoiceline.getAdjustmentReason() != null) {
                                            adjID[startIndex] = invoiceline.getAdjustmentReason().getID();
                                            qty[startIndex] = (int) invoiceline.getAdjustmentBilledQty();
                                            dtStart[startIndex] = ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), 7);
                                            dtEnd[startIndex] = ABSUtil.getDatePlusDays(invoice.getInvoiceDate(), 7);

                                            // The line-level adjustment amount is added to the
                                            // running invoice total along with the line amount.
                                            invoicePayThisAmount += invoiceline.getAdjustmentAmount();
                                            startIndex++;
                                        }
                                        for (int i = startIndex; i < sizevector; i++) {
                                            adjID[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getReasonCode().getID();
                                            qty[i] = (int) ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getQuantity();
                                            dtStart[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getStartDate();
                                            dtEnd[i] = ((InvoiceLineAdjust) invoiceLineAdj.get(i - startIndex)).getEndDate();
                                        }

                                        // A missing product, size or finishing method marks the
                                        // line skipped, so no PLPDP lookup or adjustment writes
                                        // are attempted for it.
                                        if (invoiceline.getProduct() == null || invoiceline.getSizeDefinition() == null || invoiceline.getFinishingMethod() == null) {
                                            bSkip = true;
                                        }

                                        //verify if the product is inserted in the product list per distribution point
                                        if (sizevector > 0 && !bSkip) {
                                            product.setID(invoiceline.getProduct().getID());
                                            size.setID(invoiceline.getSizeDefinition().getID());
                                            finMethod.setID(invoiceline.getFinishingMethod().getID());
                                            // Type 1 lines with related product 1 or 2 skip the
                                            // PLPDP check; any other line needs a PLPDP at the
                                            // distribution point, else it is reported and the loop
                                            // goes on to the next line, which also skips this
                                            // line's contract PO checks.
                                            if ((invoiceline.getRelatedProduct() != 1 ||
                                                    invoiceline.getInvoiceLineType().getID() != 1L) &&
                                                    (invoiceline.getRelatedProduct() != 2 ||
                                                    invoiceline.getInvoiceLineType().getID() != 1L)) {
                                                plpdp.setID(pdPLPDP.getPLPDPID(trans, dip.getID(),
                                                        invoiceline.getProduct().getID(),
                                                        invoiceline.getSizeDefinition().getID(),
                                                        invoiceline.getFinishingMethod().getID()));
                                                if (plpdp.getID() < 0) {
                                                    bSkip = true;
                                                    proxyPL.setMessage(resSettlement.getString("msgCompleteSettlement_5") + " " +
                                                            dip.getDistributionPointNumber() +
                                                            "/" + invoiceline.getProduct().getCode() +
                                                            "/" + invoiceline.getSizeDefinition().getCode() +
                                                            "/" + invoiceline.getFinishingMethod().getCode());
                                                    continue;
                                                }
                                            }
                                        }

                                        if (!bSkip) {
                                            // The reason code's inventory trigger decides what
                                            // each slot writes; rentQty and delVar are refilled
                                            // per slot, which also resets the origin and rent flag
                                            // changed by a previous slot.
                                            for (int i = 0; i < sizevector; i++) {
                                                reasonCode = getReasonCode(allReasonCodes, adjID[i]);
                                                if (!useRouteCheckInScreen) {
                                                    rentQty.setReasonCode(reasonCode);
                                                    rentQty.setQuantity(qty[i]);
                                                    rentQty.setAdjustmentDate(new Date(System.currentTimeMillis()));

                                                    delVar.setAdjustmentReason(reasonCode);
                                                    delVar.setAmount(qty[i]);
                                                    delVar.setDeliveryDate(dtStart[i]);
                                                    delVar.setOrigin(8);
                                                    delVar.setUpdateRentQty(true);
                                                }
                                                // Triggers 1 to 6 act only on products with
                                                // merchandise type 1.
                                                if (invoiceline.getProduct().getTypeOfMerchandise() == 1) {

                                                    //invoice correction: update the delivered amount
                                                    if (reasonCode.getInventoryTrigger() == 1) {
                                                        // Trigger 1 updates the invoice's delivered amount
                                                        // by the billed adjustment and, without check-in
                                                        // screen, adds a rental quantity adjustment.
                                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_6"));
                                                        pdInvoiceHeader.updateDeliveredAmountForInvoice(trans,
                                                                invoice.getID(),
                                                                invoiceline.getProduct().getID(),
                                                                invoiceline.getSizeDefinition().getID(),
                                                                invoiceline.getFinishingMethod().getID(),
                                                                invoiceline.getAdjustmentBilledQty());
                                                        if (!useRouteCheckInScreen) {
                                                            updateRentalQtyAdjustment(trans, rentQty);
                                                        }
                                                    }
                                                    if (reasonCode.getInventoryTrigger() == 2) {
                                                        if (!useRouteCheckInScreen) {
                                                            // Trigger 2 writes one delivery variation dated at
                                                            // the slot's start date.
                                                            proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_7"));
                                                            updateDeliveryVariations(trans, delVar);
                                                        }
                                                    }
                                                    // Trigger 3 writes an inflow at the start date and
                                                    // an outflow at the end date. Example: quantity 4
                                                    // from the 10th to the 17th gives +4 on the 10th and
                                                    // -4 on the 17th. Special-order type 1 lines get
                                                    // only the outflow; type 1 lines with related
                                                    // product 2 are excluded.
                                                    if (!useRouteCheckInScreen &&
                                                            reasonCode.getInventoryTrigger() == 3
                                                            && (invoiceline.getInvoiceLineType().getID() != 1L ||
                                                            invoiceline.getRelatedProduct() != 2)) {

                                                        if (packingNoteIDForSpecialOrder > 0 && invoiceline.getInvoiceLineType().getID() == 1L) {
                                                            proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_8bis"));
                                                        } else {
                                                            proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_8"));
                                                            updateDeliveryVariations(trans, delVar);
                                                        }
                                                        //here we introduce the outflow
                                                        delVar.setDeliveryDate(dtEnd[i]);
                                                        // The amount is negated in place, so the shared
                                                        // delVar holds the negative amount until the next
                                                        // slot sets it again.
                                                        delVar.setAmount(-delVar.getAmount());
                                                        updateDeliveryVariations(trans, delVar);
                                                    }

                                                    if (!useRouteCheckInScreen && reasonCode.getInventoryTrigger() == 4) {
                                                        // Trigger 4 writes a variation and raises the
                                                        // minimum quantity in the customer's product list by
                                                        // the slot quantity from its start date.
                                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_9"));
                                                        updateDeliveryVariations(trans, delVar);

                                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_10"));
                                                        pdProductListPerCustomer.updateMinQtyInProductListPerCustomer(trans,
                                                                invoice.getCustomer().getID(),
                                                                invoiceline.getProduct().getID(),
                                                                invoiceline.getSizeDefinition().getID(),
                                                                invoiceline.getFinishingMethod().getID(),
                                                                qty[i],
                                                                dtStart[i]);
                                                    }
                                                    if (!useRouteCheckInScreen && reasonCode.getInventoryTrigger() == 6) {
                                                        // Trigger 6 writes a variation of origin 7 dated
                                                        // today without rental update.
                                                        delVar.setUpdateRentQty(false);
                                                        delVar.setOrigin(7);
                                                        delVar.setDeliveryDate(new Date(System.currentTimeMillis()));
                                                        proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_11"));
                                                        updateDeliveryVariations(trans, delVar);
                                                    }
                                                }

                                                // Trigger 10 applies to merchandise types 1 and 3
                                                // and writes a variation without rental update.
                                                if ((invoiceline.getProduct().getTypeOfMerchandise() == 1
                                                        || invoiceline.getProduct().getTypeOfMerchandise() == 3) &&
                                                        reasonCode.getInventoryTrigger() == 10 && !useRouteCheckInScreen) {
                                                    delVar.setUpdateRentQty(false);
                                                    proxyPL.setMessage("\t\t\t" + resSettlement.getString("msgCompleteSettlement_28"));
                                                    updateDeliveryVariations(trans, delVar);
                                                }
                                            }
                                        }
                                    } else {
                                        // Non-product lines add amount and adjustment amount to
                                        // the running total directly.
                                        invoicePayThisAmount += line.getAdjustmentAmount() + line.getAmount();
                                    }

                                    String iltDescription = "";
                                    // The factory description of the line's type goes into
                                    // contract PO messages; it stays empty when the line types
                                    // weren't loaded.
                                    if ((invoiceLineTypes != null) && (invoiceLineTypes.indexOf(line.getInvoiceLineType()) > -1)) {
                                        iltDescription = ((InvoiceLineType) invoiceLineTypes.get(invoiceLineTypes.indexOf(line.getInvoiceLineType()))).getFactoryDescription();
                                    }
                                    if (!bSkip) {
                                        // With the contract PO module, extended lines of types
                                        // that include a PO check are validated against their
                                        // contract PO.
                                        if (bModuleContractPO && line.isExtend() && line.getInvoiceLineType().isIncludePOCheck()) {
                                            String message = resSettlement.getString("msgCompleteSettlement_42") + " " + resSettlement.getString("msgCompleteSettlement_34") + " " + invoice.getInvoiceNumber()
                                                    + " " + resSettlement.getString("msgCompleteSettlement_35") + " "
                                                    + invoice.getCustomer().getNumber() + " " + resSettlement.getString("msgCompleteSettlement_36") + " "
                                                    + iltDescription + " " + line.getCode();
                                            // A customer requiring a PO rejects the invoice with
                                            // reason 1 for a line without one; the invoice is
                                            // marked unsettled and the next line is checked.
                                            if (invoice.getCustomer().getPoRequired() == 1 && line.getContractPO() == null) {
                                                //cannot be processed: the invoice is rejected for the settlement
                                                invoice.setSettlementRejectReason(1);
                                                ArrayList invHeaders = new ArrayList();
                                                invHeaders.add(invoice);
                                                pdInvoiceHeader.updateInvoicesForSettlementRejectReason(trans, invHeaders, 1);
                                                proxyPL.setErrorMessage(message + " " + resSettlement.getString("msgCompleteSettlement_38"));
                                                invoiceNotSettled = true;
                                                bSkip = true;
                                                continue;
                                            }
                                            if (line.getContractPO() != null) {
                                                pdContractPurchaseOrder.loadInfo(trans, line.getContractPO());
                                                if (line.getContractPOLine() != null) {
                                                    loadContractPOLineFromList(trans, line.getContractPOLine());
                                                    // A price differing from the contract PO line's
                                                    // price rejects the invoice with reason 2; the
                                                    // amount is still compared below but not booked.
                                                    if (line.getContractPOLine().getPrice() != line.getPrice()) {
                                                        invoice.setSettlementRejectReason(2);
                                                        ArrayList invHeaders = new ArrayList();
                                                        invHeaders.add(invoice);
                                                        pdInvoiceHeader.updateInvoicesForSettlementRejectReason(trans, invHeaders, 2);
                                                        proxyPL.setErrorMessage(resSettlement.getString("msgCompleteSettlement_39"));
                                                        invoiceNotSettled = true;
                                                        bSkip = true;
                                                    }
                                                }
                                                // The adjustment amount counts when the line has an
                                                // adjustment reason, otherwise the line amount.
                                                double amount = line.getAdjustmentReason() != null ? line.getAdjustmentAmount() : line.getAmount();

                                                // Example: invoiced 900 plus amount 150 against PO
                                                // value 1000 gives 1050 > 1000. Close action 0
                                                // blocks settlement of the invoice; close action 1
                                                // only warns and still books the amount.
                                                if (line.getContractPO().getInvoicedAmount() + amount > line.getContractPO().getValue()) {
                                                    if (line.getContractPO().getCloseAction() == 0) {
                                                        proxyPL.setErrorMessage(message + " " + resSettlement.getString("msgCompleteSettlement_37") + " "
                                                                + line.getContractPO().getPurchaseOrderNumber() + " " + resSettlement.getString("msgCompleteSettlement_41"));
                                                        invoiceNotSettled = true;
                                                        bSkip = true;
                                                    } else if (line.getContractPO().getCloseAction() == 1) {
                                                        proxyPL.setWarningMessage(message + " " + resSettlement.getString("msgCompleteSettlement_37") + " "
                                                                + line.getContractPO().getPurchaseOrderNumber());
                                                    }
                                                }
                                                if (!bSkip) {
                                                    // Only the database column is raised; the in-memory
                                                    // PO keeps its old invoiced amount.
                                                    pdContractPurchaseOrder.updateInvoicedAmount(trans, line.getContractPO().getID(), line.getContractPO().getInvoicedAmount() + amount);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // An unsettled invoice keeps its status and gets no AR transaction;
                            // the loop continues with the next invoice without storing this one or
                            // advancing the progress bar.
                            if (invoiceNotSettled) {
                                completeSettlement = false;
                                continue;
                            }

                            if (generateARTransaction) {
                                // The debit AR transaction is filled from the invoice and the
                                // route control, dated on the driving date.
                                pdRoute.loadInfo(trans, currentRC.getRoute());

                                proxyPL.setMessage("\t\t" + resSettlement.getString("msgCompleteSettlement_12"));

                                arTrans.setBusinessUnit(invoice.getInvoiceBusinessUnit());
                                billToCustomer.setID(invoice.getDebtor().getID());
                                delToCustomer.setID(invoice.getCustomer().getID());

                                arTrans.setBillToCustomerLinK(billToCustomer);
                                arTrans.setDelToCustomerLink(delToCustomer);
                                arTrans.setArtransactionDate(currentRC.getDrivingDate());
                                arTrans.setCurrency(invoice.getCurrency());
                                arTrans.setRoute(currentRC.getRoute());
                                arTrans.setInvoiceHeader(invoice);
                                arTrans.setInvoiceNumber(invoice.getInvoiceNumber());
                                arTrans.setRemitBatch(null);
                                arTrans.setExportStatus(0);
                                arTrans.setProcessBusinessUnitID(getActualBusinessUnit());

                                // Process BU: the single business unit, else the one derived from
                                // the invoice and customer default BU, else the acting business
                                // unit.
                                processBU = theOnlyBU != null ? theOnlyBU : pdInvoiceHeader.getProcessBUForARTransaction(trans, invoice.getID(), true, invoice.getCustomer().getDefaultBU().getID());
                                if (processBU == null) {
                                    processBU = getActualBusinessUnit();
                                }
                                if (invoice.getRealCollectionType() == 1) {
                                    //add cash payment
                                    arTrans.setPaymenttype(0);
                                    // Collection type 1 pays on the route: payment type 0 and
                                    // remit identification "Settlement" unless a check number
                                    // exists.
                                    if (invoice.getCheckNumber() == null) {
                                        arTrans.setRemitIdentification("Settlement");
                                    } else {
                                        arTrans.setRemitIdentification(invoice.getCheckNumber());
                                    }
                                    // With the module flag, route number 1000 and form layout
                                    // "BM", the accept-giro reference becomes the remark;
                                    // otherwise "Payment by route".
                                    if (bModuleBlueMartini && currentRC.getRoute().getRouteNumber() == 1000L
                                            && invoice.getFormLayoutCode().equals("BM")) {
                                        arTrans.setRemark(invoice.getAcceptGiroReference());
                                    } else {
                                        arTrans.setRemark("Payment by route");
                                    }
                                } else {
                                    arTrans.setPaymenttype(1);
                                }

                                //debit the customer
                                arTrans.setDebitCredit("D");
                                // Debit of type D1 for the pay amount; a zero amount creates a
                                // closed transaction.
                                arType.setID(arTypeD1ID);
                                arTrans.setARTransactionType(arType);
                                arTrans.setAmount(invoice.getPayThisAmount());
                                arTrans.setTotalAppliedAmount(0);
                                arTrans.setIsOpen_YN((invoice.getPayThisAmount() != 0));

                                //in summary: get all details
                                ArrayList arDetails = getTotalAdjustedAmountPerTurnoverGroupAndBU(invoiceLines, arTrans.getBusinessUnit());
                                // Details are summed per turnover group and business unit;
                                // getNotInBalanceAmount below compares them with the header
                                // amount.
                                arTrans.setAllARTransactionDetails(arDetails);
                                arTrans.setProcessBusinessUnitID(processBU);

                                // -1 means the create failed and was logged; the run is then
                                // aborted and rolled back.
                                arTransID = createArTransactionWithExtraLog(trans, arTrans, invoice);
                                if (arTransID < 0) {
                                    throw new Exception("Error in creating artransaction in complete settlement for invoice nr : " + invoice.getInvoiceNumber());
                                }

                                //verify the AR transaction for a difference with the totals of its details
                                double dNotExplained = pdARTransaction.getNotInBalanceAmount(trans, arTransID);

                                // Any difference between the AR transaction and its details stops
                                // the run, naming invoice and amount.
                                if (dNotExplained != 0) {
                                    proxyPL.setErrorMessage(resSettlement.getString("msgCompleteSettlement_22") + " " + invoice.getInvoiceNumber() + " " + resSettlement.getString("msgCompleteSettlement_23") + " " + dNotExplained + invoice.getCurrency().getCode() + ".");
                                    throw new Exception(resSettlement.getString("msgCompleteSettlement_43"));
                                }

                                //needed because below, the ARTransaction is reused
                                arTransIDForInvoiceD1 = arTransID;
                                // Collected cash becomes a second, credit C5 transaction built on
                                // the same object, so the debit's ID stays in
                                // arTransIDForInvoiceD1 while the object takes the new ID.
                                if (invoice.getCashCollected() != 0) {
                                    arTrans.setDebitCredit("C");
                                    arType.setID(arTypeC5ID);
                                    arTrans.setARTransactionType(arType);
                                    arTrans.setAmount(invoice.getCashCollected());
                                    arTrans.setAllARTransactionDetails(null);
                                    if (invoice.getCheckNumber() == null) {
                                        arTrans.setRemitIdentification("Settlement");
                                    } else {
                                        arTrans.setRemitIdentification(invoice.getCheckNumber());
                                    }
                                    // Payment type 2 in the module case, otherwise 0 for cash and
                                    // 1 for a check.
                                    if (bModuleBlueMartini && currentRC.getRoute().getRouteNumber() == 1000L
                                            && invoice.getFormLayoutCode().equals("BM")) {
                                        arTrans.setPaymenttype(2);
                                        arTrans.setRemark(invoice.getAcceptGiroReference());

                                    } else {
                                        arTrans.setRemark("Payment by route");
                                        if (invoice.getCheckNumber() == null) {
                                            arTrans.setPaymenttype(0);
                                        } else {
                                            arTrans.setPaymenttype(1);
                                        }
                                    }

                                    arTransID = createArTransactionWithExtraLog(trans, arTrans, invoice);
                                    if (arTransID < 0) {
                                        throw new Exception("Error in creating artransaction in complete settlement for invoice nr : " + invoice.getInvoiceNumber());
                                    }
                                    arTrans.setID(arTransID);

                                    // Collection type 2 puts the credit in the run's remit batch
                                    // as open and adds it to the batch total; no cash application
                                    // is made.
                                    if (invoice.getRealCollectionType() == 2) {
                                        //store in a remit batch
                                        if (remitbatch == null) {
                                            remitbatch = pdRemitBatch.findRemitBatchOrCreateNewOne(trans,
                                                    invoice.getCustomer().getID(), invoice.getInvoiceBusinessUnit());
                                            pdRemitBatch.loadInfo(trans, remitbatch);
                                        }
                                        arTrans.setRemitBatch(remitbatch);
                                        dBatchTotalAmount += arTrans.getAmount();
                                        arTrans.setIsOpen_YN(true);

                                        pdARTransaction.storeInfo(trans, arTrans);
                                    }
                                    else {
                                        cashapplication = new CashApplication();
                                        // For a nonzero pay amount the credit is applied to the
                                        // invoice's debit, capped at the smaller amount. Example:
                                        // pay 80 with cash 100 applies 80.
                                        if (invoice.getPayThisAmount() != 0) {
                                            cashapplication.setCreditARTransaction(arTrans);
                                            cashapplication.setDebitARTransaction(new ARTransaction(arTransIDForInvoiceD1));

                                            //keep the smallest of both amounts to prevent over application of the invoice
                                            cashapplication.setAmount(invoice.getPayThisAmount() < invoice.getCashCollected() ?
                                                    invoice.getPayThisAmount() : invoice.getCashCollected());
                                            cashapplication.setApplyDate(new Date(System.currentTimeMillis()));
                                            cashapplication.setApplyTimestamp(new Timestamp(System.currentTimeMillis()));
                                            cashapplication.setApplySystemUserID(session.getSysUserProfile().getID());
                                            cashapplication.setUnapplied_YN(false);
                                            cashapplication.setUnapplyDate(null);
                                            cashapplication.setUnapplySystemUserID(-1l);
                                            cashapplication.setUnapplyTimestamp(null);
                                            cashapplication.setOrigin((byte) 2);

                                            pdCashApplication.create(trans, cashapplication);
                                        }

                                        //add the payments for open AR transactions of former invoices
                                        ArrayList cashdelays = new ArrayList();
                                        // Cash above the pay amount, rounded to the currency's
                                        // decimals, is applied to older open debits when
                                        // canCloseCashDelaysTransactions returns true and fills
                                        // cashdelays.
                                        if (invoice.getCashCollected() > invoice.getPayThisAmount()) {
                                            if (pdARTransaction.canCloseCashDelaysTransactions(trans,
                                                    invoice.getCustomer().getID(), arTypeD1ID,
                                                    ABSUtil.round(invoice.getCashCollected() - invoice.getPayThisAmount(), invoice.getCurrency().getInvoiceAmountDecimals()), arTransIDForInvoiceD1, cashdelays)) {
                                                if (cashdelays != null && cashdelays.size() > 0) {
                                                    //apply all open delays
                                                    Iterator itDelay = cashdelays.iterator();
                                                    ARTransaction arDelay;
                                                    while (itDelay.hasNext()) {
                                                        arDelay = (ARTransaction) itDelay.next();
                                                        cashapplication = new CashApplication();
                                                        cashapplication.setCreditARTransaction(arTrans);
                                                        cashapplication.setDebitARTransaction(new ARTransaction(arDelay.getID()));
                                                        //is complete payment
                                                        cashapplication.setAmount(arDelay.getAmount() - arDelay.getTotalAppliedAmount());
                                                        cashapplication.setApplyDate(new Date(System.currentTimeMillis()));
                                                        cashapplication.setApplyTimestamp(new Timestamp(System.currentTimeMillis()));
                                                        cashapplication.setApplySystemUserID(session.getSysUserProfile().getID());
                                                        cashapplication.setUnapplied_YN(false);
                                                        cashapplication.setUnapplyDate(null);
                                                        cashapplication.setUnapplySystemUserID(-1l);
                                                        cashapplication.setUnapplyTimestamp(null);
                                                        cashapplication.setOrigin((byte) 2);

                                                        pdCashApplication.create(trans, cashapplication);
                                                    }
                                                }
                                            } else {
                                                //create a batch transaction
                                                if (remitbatch == null) {
                                                    remitbatch = pdRemitBatch.findRemitBatchOrCreateNewOne(trans,
                                                            invoice.getCustomer().getID(), invoice.getInvoiceBusinessUnit());
                                                    pdRemitBatch.loadInfo(trans, remitbatch);
                                                }
                                                // When the excess can't be applied, the credit is
                                                // reloaded and put in the remit batch as open.
                                                pdARTransaction.loadInfo(trans, arTrans);
                                                arTrans.setRemitBatch(remitbatch);
                                                dBatchTotalAmount += arTrans.getAmount();
                                                arTrans.setIsOpen_YN(true);
                                                pdARTransaction.storeInfo(trans, arTrans);
                                            }
                                        }
                                    }
                                }
                            }
                            // Reached by invoices without adjustment reason that passed every
                            // check; reject reason -999 clears an earlier rejection.
                            invoice.setStatus(go_statusSettledInvoice);
                            invoice.setSettlementRejectReason(-999);
                        }
                        proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_13"));
                        // Moved invoices were already updated on their new route control and are
                        // not stored as settled.
                        if (!moveInvoice) {
                            pdInvoiceHeader.updateInvoiceForCompleteSettlement(trans, invoice);
                        }

                        //credit card interface
                        if (bModuleCreditCard &&
                                invoice.getCustomer().getDebtor() != null &&
                                invoice.getCustomer().getDebtor().getPaymentType() == 2
                                && invoice.getCustomer().getDebtor().getCustomerBillingInfo().getGeneratePayment() == 1
                                && invoice.getCustomer().getDebtor().getCustomerBillingInfo().getSendStatement() != 1
                                && invoice.getPreBilledAmount() > 0 && generateARTransaction) {

                            // Debtors with payment type 2, payment generation and no statement get
                            // an open credit of origin 3 plus a credit card transaction, when the
                            // pre-billed amount is positive and a debit AR transaction was due.
                            ARTransaction ar = new ARTransaction();
                            ar.setBusinessUnit(session.getCurrentBusinessUnit());
                            ar.setBillToCustomerLinK(new CustomerLink(invoice.getCustomer().getDebtor().getID()));
                            ar.setDelToCustomerLink(null);
                            ar.setArtransactionDate(invoice.getInvoiceDate());
                            ar.setDebitCredit("C");
                            ar.setARTransactionType(new ARTransactionType(gl_ARTransactionTypeC5));
                            ar.setCurrency(invoice.getCustomer().getDebtor().getCurrency());

                            // Example: pay amount 200 with discount 2 gives 200 - round(200 ×
                            // 0.02) = 196.
                            if (invoice.getPaymentDiscount() == 0) {
                                ar.setAmount(invoice.getPayThisAmount());
                            } else {
                                ar.setAmount(invoice.getPayThisAmount() - ABSUtil.round(invoice.getPayThisAmount() * (invoice.getPaymentDiscount() / 100.0d), ar.getCurrency().getInvoiceAmountDecimals()));
                            }

                            ar.setRoute(null);
                            ar.setPaymenttype(invoice.getCustomer().getDebtor().getPaymentMethod());
                            ar.setRemitIdentification(String.valueOf(invoice.getInvoiceNumber()));
                            ar.setInvoiceNumber(0L);
                            ar.setRemark(null);
                            ar.setRemitBatch(null);
                            ar.setInvoiceHeader(null);
                            ar.setOrigin(3);
                            ar.setIsOpen_YN(true);

                            long ar_ID = pdARTransaction.create(trans, ar);
                            ar.setID(ar_ID);

                            // The credit card transaction starts with status 0 and no export
                            // timestamp, linking invoice, credit AR transaction, profile number
                            // and merchant ID.
                            CreditCardTransaction cct = new CreditCardTransaction();
                            cct.setCreationDate(new Date(System.currentTimeMillis()));
                            cct.setBusinessUnit(session.getCurrentBusinessUnit());
                            cct.setOrigin(5);
                            cct.setInvoiceHeader(invoice);
                            cct.setArtransaction(ar);
                            cct.setProfileNumber(invoice.getCustomer().getDebtor().getCustomerBillingInfo().getProfileNumber());
                            cct.setMerchantID(session.getCurrentBusinessUnit().getMerchantId());
                            cct.setStatus(0);
                            cct.setLastExportTimestamp(null);
                            pdCreditCardTransaction.create(trans, cct);
                        }

                        // Collected delivered-quantity adjustments produce one correction delivery
                        // note for the invoice.
                        if (invoiceLinesAdj != null && invoiceLinesAdj.size() > 0) {
                            proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_25"));
                            createCorrectionDeliveryNote(trans, invoice, invoiceLinesAdj);
                            invoiceLinesAdj = null;
                        }
                        // Queued wearer inventories are deduplicated, then ragged (mode 1) or made
                        // COG (mode 2), and marked inactive from the invoice date.
                        if (wiLinesForRagInBatchOrMakeCOG != null && wiLinesForRagInBatchOrMakeCOG.size() > 0 &&
                                iProcessLossInSettlement > 0) {
                            wiLinesForRagInBatchOrMakeCOG = ABSUtil.removeDuplicates(wiLinesForRagInBatchOrMakeCOG);
                            if (reasonCodeProcessLostItems == null) {
                                throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
                            }

                            if (iProcessLossInSettlement == 1) {
                                if (ragReasonProcessLostItems == null) {
                                    throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
                                }
                                pdUniqueItem.ragInBatch(trans, wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems, ragReasonProcessLostItems);
                                pdNonUniqueItem.ragInBatch(trans, wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems, ragReasonProcessLostItems);
                            }
                            if (iProcessLossInSettlement == 2) {
                                pdUniqueItem.makeCOGFromCompleteSettlement(trans, wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems);
                            }

                            pdWearerInventory.updateWearerInventoriesDateInactive(trans, wiLinesForRagInBatchOrMakeCOG, invoice.getInvoiceDate());
                        }
                        // Grace-period items are made COG, flagged with the loss flag when
                        // present, and marked inactive from the invoice date.
                        if (wiLinesForMakeCOGGracePeriod != null && wiLinesForMakeCOGGracePeriod.size() > 0 && iWeeksLossGracePeriod > 0) {
                            if (reasonCodeProcessLostItems == null) {
                                throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
                            }
                            pdUniqueItem.makeCOGFromCompleteSettlement(trans, wiLinesForMakeCOGGracePeriod, reasonCodeProcessLostItems);
                            if (lossFlag != null) {
                                pdUniqueItemFlag.createUniqueItemFlagWhenMakeCOG(trans, wiLinesForMakeCOGGracePeriod, lossFlag.getID(), invoice.getInvoiceDate());
                                pdNonUniqueItem.updateNonUniqueItemFlagWhenMakeCOG(trans, wiLinesForMakeCOGGracePeriod, lossFlag.getID(), invoice.getInvoiceDate());
                            }

                            pdWearerInventory.updateWearerInventoriesDateInactive(trans, wiLinesForMakeCOGGracePeriod, invoice.getInvoiceDate());
                        }

                        proxyPL.incrementBar();
                    }
                }
                if (!useRouteCheckInScreen) {
                    // Without check-in screen, the route transactions of the route control are
                    // approved.
                    this.pdRouteTransaction.approveAllTransForRouteControl(trans, currentRC.getID());
                }

                proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_32"));
                // Route order transactions are processed on the route control's driving date, with
                // this object passed as settlement helper.
                RouteOrderTransactionProcessing routeOrderTransProcessing = new RouteOrderTransactionProcessing(session, currentRC.getDrivingDate(), this);
                routeOrderTransProcessing.processRouteOrderTransactions(proxyPL, trans, currentRC);
                proxyPL.incrementBar();

                // Invoices to export to PDF accumulate over all route controls and are returned
                // after the commit.
                if (invoicesToBeExportedToPDF == null) {
                    invoicesToBeExportedToPDF = pdInvoiceHeader.getInvoicesToExportToPDF(trans, currentRouteControlID, false);
                } else {
                    invoicesToBeExportedToPDF.addAll(pdInvoiceHeader.getInvoicesToExportToPDF(trans, currentRouteControlID, false));
                }

                if (bSettlementActive) {
                    proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_14"));
                    // Delivery notes are processed on the original driving date.
                    pdPackingNote.processDeliveryNotesOnCompleteSettlement(trans, currentRC.getID(), currentRC.getOriginalDrivingDate(), deliveryNoteProcessing);
                    proxyPL.incrementBar();
                }

                //process reverse straight even
                if (currentRC.getPocketPCStatus() == 2 && currentRC.getStraightEvenReturnStatus() == 1) {
                    // Pocket PC status 2 with return status 1 triggers reverse straight-even
                    // processing; status 2 afterwards keeps a later run from repeating it.
                    ArrayList aStraightEvenReturn = this.deliveryService.getAllDeliveriesAndPickUps(trans, currentRC);
                    this.deliveryService.processDeliveriesAndPickUps(trans, currentRC, aStraightEvenReturn);
                    currentRC.setStraightEvenReturnStatus(2);
                }

                // Status 3 when every invoice was settled, 4 otherwise; packing status is forced
                // to 4, and spare routes get invoice generation status 3.
                currentRC.setSettlementstatus(completeSettlement ? 3 : 4);
                if (currentRC.getPackingstatus() != 4) {
                    currentRC.setPackingstatus(4);
                }

                if (currentRC.getInvoicesGenStatus() != 3) {

                    pdRoute.loadInfo(trans, currentRC.getRoute());
                    if (currentRC.getRoute().isSpareRoute()) {
                        currentRC.setInvoicesGenStatus(3);
                    }
                }
                //get the rc amount fields
                pdInvoiceHeader.updateRCPrebillAndPayThisAmount(trans, currentRouteControlID);

                //for routes with check IN screen, we have to fill the values
                if (this.useRouteCheckInScreen) {
                    // With the check-in screen the totals are refilled from the invoice headers
                    // and copied onto the route control before it is stored.
                    currentRC = this.pdInvoiceHeader.fillRouteControlTotalAmountsFromInvoiceHeader(trans, currentRC);
                    this.updateRouteControlTotals(currentRC);
                }

                //close
                proxyPL.setMessage("\t" + resSettlement.getString("msgCompleteSettlement_15"));
                pdRouteControl.storeInfo(trans, currentRC);
                proxyPL.incrementBar();

                // The running total is written after each route control, so the batch ends with
                // the sum of all batched credits of the run.
                if (remitbatch != null) {
                    remitbatch.setTotalAmount(dBatchTotalAmount);
                    pdRemitBatch.store(trans, remitbatch);
                }
            }

            // Reached only after every route control succeeded.
            trans.commit();
        } //end try
        catch (Exception e) {
            // On failure nothing is returned for export; a deadlock shows a "data changed" message
            // instead of the raw error.
            invoicesToBeExportedToPDF = null;
            trans.rollback();
            //on a deadlock, just tell the end user that the data changed
            if (!(e instanceof DeadlockException)) {
                proxyPL.setErrorMessage(res.getString("Error") + " " + e.getMessage());
            } else {
                proxyPL.setErrorMessage(res.getString("msgInvoiceChanged"));
            }
            proxyPL.setErrorMessage(resSettlement.getString("msgCompleteSettlement_16"));
            ExceptionHandlerServer.handle(e);
            return invoicesToBeExportedToPDF;
        } //end catch
        finally {
            TransactionManager.getInstance().releaseTransaction(trans);
        } //end finally
        return invoicesToBeExportedToPDF;
    }

	/**
	 * Builds AR transaction details by summing extended lines that have a turnover group, keyed by
	 * turnover group and business unit. A line's BU is its processing BU or else the AR
	 * transaction's BU; its amount is the adjustment amount when it has an adjustment reason, else
	 * its amount. Example: lines of group G worth 10 and 15 in BU A and 5 in BU B give details A/G
	 * 25 and B/G 5. Returns null for a null or empty list.
	 */
	private ArrayList getTotalAdjustedAmountPerTurnoverGroupAndBU(ArrayList invoicelines,
			BusinessUnit arTransBU) {
		ArrayList arDetails = null;
		if (invoicelines != null && invoicelines.size() > 0) {
			arDetails = new ArrayList();			
			Iterator it = invoicelines.iterator();
			while (it.hasNext()) {
				boolean exists = false;
				InvoiceLine	line = (InvoiceLine) it.next();
				if (line.getTurnoverGroup() != null && line.isExtend()) {
					double amount = 0;
					if (line.getAdjustmentReason() != null) {
						amount = line.getAdjustmentAmount();
					} else {
						amount = line.getAmount();
					}
					if (arDetails != null && arDetails.size() > 0) {
						Iterator itd = arDetails.iterator();
						while (itd.hasNext()) {
							ARTransactionDetail detail = (ARTransactionDetail) itd.next();
							BusinessUnit bu = line.getProcessingBusinessUnit() != null ? line.getProcessingBusinessUnit() : arTransBU;
							if (detail.getTurnoverGroup().getID() == line.getTurnoverGroup().getID() && 
								detail.getBusinessUnit().getID() == bu.getID()) {
								exists = true;
								// Increment the amount.
								detail.setAmount(amount + detail.getAmount());
								break;
							}
						}						
					}
					if (!exists) {
						ARTransactionDetail detail = new ARTransactionDetail();
						detail.setTurnoverGroup(line.getTurnoverGroup());
						detail.setAmount(amount);
						// 'I' marks the detail for insertion with its AR transaction.
						detail.setDbFlag('I');
						detail.setBusinessUnit(line.getProcessingBusinessUnit() != null ? line.getProcessingBusinessUnit() : arTransBU);
						arDetails.add(detail);
					}
				}	
			}			
		}
		return arDetails;
	}

	/**
	 * Linear search of the cached reason codes by ID; returns null when none matches and expects a
	 * non-null list.
	 */
	private ReasonCode getReasonCode(ArrayList reasonCodes, long reasonCodeID) {
		Iterator it = reasonCodes.iterator();
		while (it.hasNext()) {
			ReasonCode r = (ReasonCode) it.next();
			if (r.getID() == reasonCodeID) {
				return r;
			}
		}
		return null;
	}

	/**
	 * Rental quantity adjustments of one PLPDP on one adjustment date, the key that makes a second
	 * create fail.
	 */
	public ArrayList getRentalQtyAdjustmentQty(Transaction trans, long plpdpID, Date adjustmentDate)throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("productListPerDistributionPoint", 1, Long.valueOf(plpdpID), 9);
		sc.addCondition("adjustmentDate", 1, adjustmentDate, 9);
		return pdRentalQuantityAdjustment.getCollection(trans, sc);
	}

	/**
	 * Creates the adjustment; a unique violation means one exists for the PLPDP and date, so its
	 * quantity is added to the new one and the row updated. Example: existing 3 plus new 2 stores
	 * 5. The passed object keeps the existing ID and summed quantity; store failures are only
	 * logged.
	 */
	public void updateRentalQtyAdjustment(Transaction trans,
			RentalQuantityAdjustment rentQty) throws ServerArchipelException {
		try {
			pdRentalQuantityAdjustment.create(trans,rentQty,false);
		} catch (UniqueConstrainedException ex) {
			RentalQuantityAdjustment existingRentQty = null;
			ArrayList al = getRentalQtyAdjustmentQty(trans, rentQty.getProductListPerDistributionPoint().getID(), rentQty.getAdjustmentDate());
			if (al != null && al.size() > 0) {
				Iterator it = al.iterator();
				existingRentQty = (RentalQuantityAdjustment) it.next();
				long id = existingRentQty.getID();
				int q = existingRentQty.getQuantity();
				rentQty.setID(id);
				rentQty.setQuantity(rentQty.getQuantity() + q);
				rentQty.setTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
				rentQty.setSystemUserID(trans.getSysUserID());
				try {
					pdRentalQuantityAdjustment.store(trans, rentQty);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}

	}

	/**
	 * Creates the delivery variation; on a unique violation the existing row's ID and quantity are
	 * read, amounts summed, origin forced to 8 and the row stored. Example: existing 4 plus new -1
	 * stores 3. The passed object keeps the merged ID, origin and amount; store failures are only
	 * logged.
	 */
	public void updateDeliveryVariations(Transaction trans, DeliveryVariations delVar) throws ServerArchipelException {
		try {
			pdDeliveryVariations.create(trans,delVar,false);
		} catch (UniqueConstrainedException ex) {
			// The result holds the existing ID at index 0 and its quantity at index 1.
			ArrayList al = pdDeliveryVariations.getDeliveryVariationsQtyForCompleteSettlement(trans, 
				delVar.getDistributionPoint().getID(),
				delVar.getProduct().getID(), 
				delVar.getSizeDefinition().getID(), 
				delVar.getFinishingMethod().getID(), 
				delVar.getDeliveryDate(), 
				delVar.getOrigin(),
				delVar.isUpdateRentQty());
			if (al != null && al.size() > 0) {
				long id = ((Long) al.get(0)).longValue();
				int q = ((Integer) al.get(1)).intValue();
				delVar.setID(id);
				delVar.setOrigin(8);
				delVar.setAmount(delVar.getAmount() + q);
				delVar.setTimestamp(new java.sql.Timestamp(System.currentTimeMillis()));
				delVar.setSystemUserID(trans.getSysUserID());
				try {
					pdDeliveryVariations.storeInfo(trans, delVar);
				} catch (Exception e) {
					ExceptionHandlerServer.handle(e);
				}
			}
		}
	}

	
	// processCompleteSoilTicket() calls processCompleteSoilHeader(...).
	// Thus if you have made changes to processCompleteSoilTicket() 
	// then also check what changes have to be done to processCompleteSoilHeader(...).
	public void processCompleteSoilTicket(Transaction trans, long routeControlID, SoilTicket soilTicket)
			throws ServerArchipelException {
		// A failure reading the setting is logged and on-site inventory is then not recorded.
		boolean recordOnSiteInventory = false;
		try {
			recordOnSiteInventory = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);		
		}
		// The route control is locked and loaded only to pass its route ID on.
		pdRouteControl.lockRouteControl(trans, routeControlID);
		RouteControl	routeControl = new RouteControl(routeControlID);
		pdRouteControl.loadInfo(trans, routeControl);
		processCompleteSoilHeader(trans, routeControl.getRoute().getID(), soilTicket, recordOnSiteInventory);
	}

	public Date processCompleteSoilCount(Transaction trans, SoilCount soilCount) throws ServerArchipelException {
		boolean recordOnSiteInventory = false;
		try {
			recordOnSiteInventory = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);		
		}
		// -999 as route ID means no route; delayed-even-exchange value 4 relies on it to report a
		// missing route. -1 means no cleanroom batch.
		return processCompleteSoilHeader(trans, -999, soilCount, recordOnSiteInventory, false, -1, null);
	}

	public Date processCompleteSoilCount(Transaction trans, SoilCount soilCount, boolean futureDeliveryDate, long cleanroomBatchID, String customerContainer) throws ServerArchipelException {
		boolean recordOnSiteInventory = false;
		try {
			recordOnSiteInventory = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);		
		}
		// Passes the future-date flag, cleanroom batch and container; not from the route
		// assistant.
		return processCompleteSoilHeader(trans, -999, soilCount, recordOnSiteInventory, futureDeliveryDate, false, cleanroomBatchID, customerContainer);
	}

	public Date processCompleteSoilHeader(Transaction trans, long routeID, SoilHeader soilHeader, boolean recordOnSiteInventory) throws ServerArchipelException {
		return processCompleteSoilHeader(trans, routeID, soilHeader, recordOnSiteInventory, false, -1, null);
	}

	public Date processCompleteSoilHeader(Transaction trans, boolean isFromRouteAssistant, long routeID, SoilHeader soilHeader, boolean recordOnSiteInventory) throws ServerArchipelException {
		return processCompleteSoilHeader(trans, routeID, soilHeader, recordOnSiteInventory, false, isFromRouteAssistant, -1, null);
	}

	// Processes the not yet processed soil quantities of a soil count with a bag tag,
	// and once no bags are left at the stop, creates the route control for the next week.
	public void processCompleteSoilHeaderBagTag(Transaction trans, long routeID,
			SoilCount soilHeader, boolean recordOnSiteInventory,long customerID) throws ServerArchipelException {
		// Only quantities keyed since the last processing are booked: each count minus its
		// processed counterpart. Example: keypad 10 with 6 processed books 4; deltas of 0 in all
		// three quantities skip the line.
		int qtySoil=0;
		long dipID=soilHeader.getDistributionPoint().getID();
		if(soilHeader.getBagTag()!=null)
			pdBagTag.load(trans,soilHeader.getBagTag());
		ArrayList soilLines = soilHeader.getAllSoilLines();
		if (soilLines != null && soilLines.size() > 0) {
			Iterator itl = soilLines.iterator();
			while (itl.hasNext()) {
				SoilCountLine soilLine = (SoilCountLine) itl.next();
				pdSoilCountLine.load(trans, soilLine);
				int M_SoilCount = soilLine.getCountKeyPad() - soilLine.getProcessedSoilCount();
					if (M_SoilCount == -999) {
						M_SoilCount = 0;
				}

				int M_HeavySoil = soilLine.getCountHeavySoil() - soilLine.getProcessedHeavySoil();
				int M_CleanReturn = soilLine.getCountCleanReturn() - soilLine.getProcessedCleanReturn();
				if (M_SoilCount != 0 || M_HeavySoil != 0 || M_CleanReturn != 0) {
					// The three deltas are summed; a lowered count gives a negative delta that
					// reduces history and product-list quantities.
					qtySoil = M_SoilCount + M_HeavySoil + M_CleanReturn;	
					
					// update SoilHistory
					try {
						writeUpdateSoilHistory(trans, soilHeader, soilLine,
								customerID, dipID, qtySoil, 0, M_HeavySoil, M_CleanReturn,0);
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}
					// first update quantity returned of the product list per customer (when inactive)
					long plpcID = pdProductListPerCustomer.getMostRecentInactivePLPC(trans, customerID, soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID(), soilHeader.getCountDate());
					// An inactive product-list entry's returned quantity grows by the whole summed
					// delta.
					if (plpcID > -1l) {
						ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
						pdProductListPerCustomer.loadInfo(trans, plpc);
						plpc.setQuantityReturned(plpc.getQuantityReturned() + qtySoil);
						pdProductListPerCustomer.storeInfo(trans, plpc);
					}
					// write the delivery variations for the soil quantities
					try {
						// Failures are logged and the line continues with the on-site inventory
						// step.
						writeDeliveryVariationsSoilCountBagTag(trans, soilHeader, soilLine, M_SoilCount, M_HeavySoil, M_CleanReturn);
					} catch (Exception e) {
						ExceptionHandlerServer.handle(e);
					}

					// update OnSiteInventoryAdjustment
					if (recordOnSiteInventory && qtySoil != 0) {
						// The summed delta is booked negated as type 4 without reference.
						try {
							pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans, soilHeader.getCountDate(), customerID, dipID,
									soilLine.getProduct().getID(),
									soilLine.getSizeDefinition().getID(),
									soilLine.getFinishingMethod().getID(),
									4, null, -qtySoil);
						} catch (Exception e) {
							ExceptionHandlerServer.handle(e);
						}
					}
				} // if
			} // while
		} 
		// Set the processed values equal to the count keying values immediately before storing.
        for(Iterator it=soilHeader.getAllSoilLines().iterator();it.hasNext();){
        	// Processed values are set on every line, changed or not, so a second call with the
        	// same counts books nothing.
        	SoilCountLine scl=(SoilCountLine)it.next();
        	scl.setProcessedSoilCount(scl.getCountKeyPad());
        	scl.setProcessedHeavySoil(scl.getCountHeavySoil());
        	scl.setProcessedCleanReturn(scl.getCountCleanReturn());
        	scl.setDbFlag('U');
        }
		// If another user changed the lines meanwhile, they are reloaded and merged through
		// BillingService.reloadSoilLines instead; the exception isn't rethrown.
		try {
			pdSoilCountLine.storeAll(trans, soilHeader.getID(), soilHeader.getAllSoilLines());
		} catch (RecordChangedException ex) {
			ArrayList newSoilCountLines = pdSoilCountLine.loadAll(trans, soilHeader.getID());
			BillingService.reloadSoilLines(newSoilCountLines, soilHeader.getAllSoilLines(), soilHeader, 0, true);	
		}
		
		if(soilHeader.getBagTag()!=null){
			BagTag bt=soilHeader.getBagTag();
		    // The bag tag gets status 1; when no bags remain at its stop, the stop gets sorting
		    // status 3 and the route control soil count status 3.
		    pdBagTag.updateColumn(trans,"BAGTAG","STATUS",bt.getID(),1);
		    if(bt.getStop()!=null){
		    	// check all bags at this DP 
		    	int nrBags=pdBagTag.getNumberOfBagsAttachedToStop(trans,bt.getStop().getID());	
		    	if(nrBags==0){ //start generating next routecontrol
			    	pdStop.updateColumn(trans,"STOP","SORTINGSTATUS",bt.getStop().getID(),3);

			    	if(bt.getStop().getRouteControl()!=null){
			    		RouteControl routeControl=bt.getStop().getRouteControl();		    		
				    	pdRouteControl.updateColumn(trans,"ROUTECONTROL","SOILCOUNTSTATUS",routeControl.getID(),Integer.valueOf(3));
				    	// Next week's route control follows as in
				    	// completeSoilTicketsForOneRouteControl; the status is written by
				    	// updateColumn first and the loaded object is then the template. An
				    	// existing next-week route control is ignored silently.
				    	pdRouteControl.loadInfo(trans, routeControl);
				    	pdRoute.loadInfo(trans,routeControl.getRoute());
				    	if(routeControl.getRoute().getDriver()!=null)
				    	      pdEmployee.loadInfo(trans,routeControl.getRoute().getDriver());

						int settingRouteControl = 0;

						settingRouteControl = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(), "ROUTECONTROLCREATION");

						if (settingRouteControl == 3 || settingRouteControl == 4) {
								// the next route control is one week later
								routeControl.setDrivingDate(ABSUtil.getDatePlusDays(routeControl.getOriginalDrivingDate(),7));	
								routeControl.setOriginalDrivingDate(ABSUtil.getDatePlusDays(routeControl.getOriginalDrivingDate(),7));
								routeControl.setDriver(routeControl.getRoute().getDriver());
								routeControl.setPackingstatus(1);
								routeControl.setSettlementstatus(1);
								routeControl.setSoilcountstatus(1);
								routeControl.setInvoicesGenStatus(1);
								routeControl.setSoilTicketPrinted(false);
								routeControl.setRouteListPrinted(false);
								// reset all calculated values for routeControl
								routeControl.setStartTime(null);
								routeControl.setReturnDate(null);
								routeControl.setReturnTime(null);
								routeControl.setTotalChargePreBilled(0.0D);
								routeControl.setTotalChargeMinusAdj(0.0D);
								routeControl.setTotalChargePlusAdj(0.0D);
								routeControl.setTotalChargeUndelivered(0.0D);
								routeControl.setTotalChargePayThisAmnt(0.0D);
								routeControl.setTotalCodPreBilled(0.0D);
								routeControl.setTotalCodMinusAdj(0.0D);
								routeControl.setTotalCodPlusAdj(0.0D);
								routeControl.setTotalCodUndelivered(0.0D);
								routeControl.setTotalCodPayThisAmnt(0.0D);
								routeControl.setTotalCodDelayed(0.0D);
								routeControl.setTotalCashCollected(0.0D);
								routeControl.setVoucherAmount(0.0D);
								routeControl.setOverageAmount(0.0D);
								routeControl.setTotalChargeCollections(0.0D);
								routeControl.setPocketPCStatus(0);
								routeControl.setStraightEvenReturnStatus(0);												
								
								try {
									pdRouteControl.create(trans, routeControl, false);
								} catch (UniqueConstrainedException e) {}
						}
			    	}	        	
		    	}
		    }
		}		
	}

	
	// this method calls processCompleteSoilHeader(...)
	// with isFromRouteAssistant false
	public Date processCompleteSoilHeader(Transaction trans, long routeID, SoilHeader soilHeader, boolean recordOnSiteInventory, boolean futureDeliveryDate, long cleanroomBatchID, String customerContainer) throws ServerArchipelException {
		return processCompleteSoilHeader(trans, routeID, soilHeader, recordOnSiteInventory, futureDeliveryDate, false, cleanroomBatchID, customerContainer);
	}

    /**
     * Main soil processing for a ticket or count: each line with a quantity writes soil history,
     * then either an inactive product-list return or delivery variations, plus loan and on-site
     * inventory adjustments. Returns the delivery date of the last soil variation written, or null
     * when none was written.
     */
    public java.sql.Date processCompleteSoilHeader(Transaction trans, long routeID, SoilHeader soilHeader,
            boolean recordOnSiteInventory, boolean futureDeliveryDate, boolean isFromRouteAssistant, long cleanroomBatchID, String customerContainer) throws ServerArchipelException {
        java.sql.Date date = null;
        long sizeStarID = 0;
        // routeID may be replaced by a found route per line; the backup restores the caller's
        // value before each line.
        long bkrouteID = routeID;
        long plantIdOfRoute = 0;
        // Plant of the given route, used for a new route control when called from the route
        // assistant.
        if (routeID > 0){
            plantIdOfRoute=HelperService.getIDByCode(trans,"ROUTE","ROUTE_ID","PLANT_ID",routeID);
        }

        String referenceNumberUnrelatedLoan = null;
        String referenceNumber = null;
        long customerID = -1;
        long dipID = -1;
        long deptID = -1;
        long currencyID = -1;
        sizeStarID = pdSizeDefinition.getSizeStarID(trans);

        int ssDelVarDateDetermination = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(), "DELVARDATEDETERMINATION");

        // Tickets take reference numbers from their invoice and ticket number, and the
        // distribution point as in completeSoilTickets.
        if (soilHeader instanceof SoilTicket) {

            InvoiceHeader ih = pdInvoiceHeader.getInvoiceHeaderByNumber(trans, ((SoilTicket) soilHeader).getInvoiceNumber());
            referenceNumberUnrelatedLoan = ih != null ? ih.getSplitUpDesc() : null;
            referenceNumber = String.valueOf(((SoilTicket) soilHeader).getSoilTicketNumber());

            customerID = ((SoilTicket) soilHeader).getCustomer().getID();
            dipID = pdCustomer.getLastDistibutionOfLastDepartment(trans, customerID);
        }

        if (soilHeader instanceof SoilCount) {
            // Counts take the distribution point from the header and the customer from it.
            dipID = ((SoilCount) soilHeader).getDistributionPoint().getID();
            customerID = pdDistributionPoint.getCustomerOfDistributionPoint(trans, dipID);
        }


        ArrayList soilLines = soilHeader.getAllSoilLines();
        if (soilLines != null && soilLines.size() > 0){
            Iterator itl = soilLines.iterator();
            while (itl.hasNext()) {

                SoilLine soilLine = (SoilLine)itl.next();

                // -999 means not entered and counts as 0.
                int qtyCounted = (soilLine.getCounted() == -999 ? 0 : soilLine.getCounted());
                int qtyAbused = (soilLine.getAbused() == -999 ? 0 : soilLine.getAbused());

                // Lines with only shortage or rejected typed quantities still pass. Example:
                // counted 0, abused 0, shortage 2 is processed with qtySoil 0.
                if (qtyCounted != 0 || qtyAbused != 0 || soilLine.getRejectedTyped() != 0 || soilLine.getShortageTyped() != 0 ) {

                    int qtySoil = qtyCounted + qtyAbused;
                    try {

                        writeUpdateSoilHistory(trans, soilHeader, soilLine, customerID, dipID, qtySoil, qtyAbused, 0, 0, 0);

                    } catch (Exception e) {
                        ExceptionHandlerServer.handle(e);
                    }
                    if (!soilLine.isUnrelatedLoan()) {
                        long plpcID = pdProductListPerCustomer.getMostRecentInactivePLPC(trans,
                                customerID,
                                soilLine.getProduct().getID(),
                                soilLine.getSizeDefinition().getID(),
                                soilLine.getFinishingMethod().getID(),
                                soilHeader.getCountDate());

                        if (plpcID > -1) {

                            ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
                            pdProductListPerCustomer.loadInfo(trans, plpc);

                            // Only the counted quantity is added to returned; abused isn't.
                            plpc.setQuantityReturned(plpc.getQuantityReturned() + qtyCounted);
                            pdProductListPerCustomer.storeInfo(trans, plpc);

                        } else {

                            // Ticket variations use the route control's driving date, counts
                            // today.
                            java.sql.Date date2 = new java.sql.Date(System.currentTimeMillis());
                            if (soilHeader instanceof SoilTicket) {
                                RouteControl routeControl = ((SoilTicket) soilHeader).getRouteControl();
                                pdRouteControl.loadInfo(trans, routeControl);
                                date2 = routeControl.getDrivingDate();
                            }
                            try {
                                routeID = bkrouteID;
                                DeliveryVariations dvSoilCount = writeDeliveryVariationsSoilCount(
                                        trans,
                                        soilHeader,
                                        soilLine,
                                        routeID,
                                        sizeStarID,
                                        qtySoil,
                                        qtyAbused,
                                        date2,
                                        futureDeliveryDate,
                                        isFromRouteAssistant,
                                        0,
                                        ssDelVarDateDetermination,cleanroomBatchID);

                                // The soil variation's delivery date, used to find the route stop
                                // and route control, is what the method returns.
                                date = dvSoilCount.getDeliveryDate();

                                RouteStop routeStop = null;
                                Route route = null;

                                int settingRouteControl = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(), "ROUTECONTROLCREATION");
                                // Route control creation settings or a cleanroom batch look for
                                // the route stop delivering on that date: by customer with a
                                // route, by delivery scheme without one.
                                if (settingRouteControl == 3 || settingRouteControl == 4 || cleanroomBatchID > 0) {
                                    if (routeID > 0) {
                                        route = new Route(routeID);
                                        routeStop = pdRouteStop.getRouteStopForCustomerForDate(trans, customerID, date, -1, getActualBusinessUnit().getPlant().getID());
                                    } else {
                                        DeliverySchemeProcedures deliverySchemesProcedures = new DeliverySchemeProcedures();
                                        routeStop = deliverySchemesProcedures.getRouteStopForCustomer(trans, date, customerID, -1, getActualBusinessUnit().getPlant(), 0);
                                    }
                                    if (routeStop != null) {
                                        route = routeStop.getRoute();
                                    }

                                    if (route != null) {

                                        pdRoute.loadInfo(trans, route);
                                        routeID = route.getID();
                                        if (settingRouteControl == 3 || settingRouteControl == 4) {
                                            RouteControl rc = null;
                                            if (routeID > 0) {
                                                rc = (RouteControl)pdRouteControl.getRouteControlForRouteAndDate(trans, routeID, date);
                                            }

                                            // A route control is created when none exists for the
                                            // route and date, with the route assistant's plant or
                                            // the route's plant.
                                            if (routeID > 0 && rc == null) {
                                                rc = PackingNoteGenerator.createNewRouteControl(
                                                        session,
                                                        pdRouteControl,
                                                        trans,
                                                        route,
                                                        date,
                                                        isFromRouteAssistant?new Plant(plantIdOfRoute):route.getPlant(),
                                                        1,
                                                        true);
                                            }
                                        }
                                    }

                                }

                                // Count lines with a product list and a cleanroom batch record
                                // their quantity in the batch.
                                if(cleanroomBatchID > 0 && soilHeader instanceof SoilCount && ((SoilCountLine) soilLine).getPlpc() != null){

                                    this.processingForCleanroomBatch(trans, soilHeader, cleanroomBatchID, customerContainer, (SoilCountLine) soilLine, qtySoil, dvSoilCount, route);
                                }


                            } catch (Exception e) {
                                // Failures are logged; date keeps its previous value and the next
                                // step continues.
                                ExceptionHandlerServer.handle(e);
                            }

                        }
                    }

                    if (soilLine.isUnrelatedLoan()) {
                        try {
                            // Unrelated loans get the counted plus abused quantity plus abused
                            // again, since qtySoil already holds abused. Example: counted 5,
                            // abused 1 passes 7.
                            pdUnrelatedLoan.processUnrelatedLoan(trans,
                                    customerID,
                                    soilLine.getProduct().getID(),
                                    soilLine.getSizeDefinition().getID(),
                                    qtySoil + qtyAbused,
                                    referenceNumberUnrelatedLoan,
                                    "returnedqty",
                                    true,
                                    soilHeader.getCountDate());

                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    }

                    // On-site inventory books counted plus abused as type 4, shortage as type 10
                    // and rejected as type 11, each negated. Example: counted 5, abused 1 books
                    // -6.
                    if (recordOnSiteInventory && ((qtyCounted + qtyAbused) != 0)) {
                        try {
                            pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,
                                    soilHeader.getCountDate(),
                                    customerID,
                                    dipID,
                                    soilLine.getProduct().getID(),
                                    soilLine.getSizeDefinition().getID(),
                                    soilLine.getFinishingMethod().getID(),
                                    4,
                                    referenceNumber,
                                    -(qtyCounted + qtyAbused));

                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    }

                    if (recordOnSiteInventory && soilLine.getShortageTyped() != 0) {
                        try {
                            pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,
                                    soilHeader.getCountDate(),
                                    customerID,
                                    dipID,
                                    soilLine.getProduct().getID(),
                                    soilLine.getSizeDefinition().getID(),
                                    soilLine.getFinishingMethod().getID(),
                                    10,
                                    referenceNumber,
                                    -soilLine.getShortageTyped());

                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }
                    }

                    if (recordOnSiteInventory && soilLine.getRejectedTyped() != 0) {
                        try {
                            pdOnSiteInventoryAdjustment.updateOnSiteInventoryAdjustment(trans,
                                    soilHeader.getCountDate(),
                                    customerID,
                                    dipID,
                                    soilLine.getProduct().getID(),
                                    soilLine.getSizeDefinition().getID(),
                                    soilLine.getFinishingMethod().getID(),
                                    11,
                                    referenceNumber,
                                    -soilLine.getRejectedTyped());

                        } catch (Exception e) {
                            ExceptionHandlerServer.handle(e);
                        }

                    }

                    if (soilLine.getShortageTyped() + soilLine.getRejectedTyped() > 0) {

                        if (deptID == -1) {
                            // Department and currency are looked up lazily, at most once per
                            // header.
                            deptID = HelperService.getIDByCode(trans, "DISTRIBUTIONPOINT", "DISTRIBUTIONPOINT_ID", "DEPARTMENT_ID", dipID);
                        }

                        if (currencyID == -1) {
                            Currency currency = pdCustomer.getCustomerCurrency(trans, customerID);
                            currencyID = currency != null ? currency.getID() : -1;
                        }

                    }
                }
            }
        }

        if (soilHeader instanceof SoilCount) {
            // After all lines, the stops of the distribution point are updated for the completed
            // count.
            pdStop.updateStopsForCompleteSoilCount(trans, dipID);
        }
        return date;
    }

    /**
     * Records a soil count line in a cleanroom batch. The batch customer is keyed by batch,
     * distribution point, delivery date and route and created when missing; the content row is
     * keyed by product, size, finishing method, batch customer and container. A new row takes the
     * quantity, the variation when its ID is positive, the workstation and the soil weight; an
     * existing row has the quantity added.
     */
    protected void processingForCleanroomBatch(Transaction trans, SoilHeader soilHeader, long cleanroomBatchID, String customerContainer, SoilCountLine soilLine, int qtySoil, DeliveryVariations dvSoilCount, Route route) throws ServerArchipelException
    {

        CleanroomBatchCustomer cleanroomBatchCustomer = new CleanroomBatchCustomer();
        cleanroomBatchCustomer.setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));
        cleanroomBatchCustomer.setDistributionPoint(((SoilCount) soilHeader).getDistributionPoint());
        cleanroomBatchCustomer.setDeliveryDate(dvSoilCount.getDeliveryDate());
        cleanroomBatchCustomer.setDeliveryRoute(route);
        // getUnique gives the matching row's ID; a value of 0 or below means none, so the record
        // is created.
        cleanroomBatchCustomer.setID(pdCleanroomBatchCustomer.getUnique(trans, cleanroomBatchCustomer));
        if (cleanroomBatchCustomer.getID() <= 0) {
            pdCleanroomBatchCustomer.create(trans, cleanroomBatchCustomer);
        }

        CleanroomBatchCountContent cleanroomBatchCountContent = new CleanroomBatchCountContent();
        cleanroomBatchCountContent.setProductLink(new ProductLink(soilLine.getProduct().getID()));
        cleanroomBatchCountContent.setSizeDefinitionLink(new SizeDefinitionLink(soilLine.getSizeDefinition().getID()));
        cleanroomBatchCountContent.setFinishingMethod(soilLine.getFinishingMethod());
        cleanroomBatchCountContent.setCleanroomBatchCustomer(cleanroomBatchCustomer);
        cleanroomBatchCountContent.setCustomerContainer(customerContainer);
        cleanroomBatchCountContent.setID(pdCleanroomBatchCountContent.getUnique(trans, cleanroomBatchCountContent));
        if (cleanroomBatchCountContent.getID() <= 0) {
            cleanroomBatchCountContent.setQuantity(qtySoil);
            cleanroomBatchCountContent.setDeliveryVariations(dvSoilCount.getID() > 0 ? dvSoilCount : null);
            cleanroomBatchCountContent.setEntryWorkstation(session.getWorkstation());
            cleanroomBatchCountContent.setProductWeight(soilLine.getPlpc().getSoilWeight());
            cleanroomBatchCountContent.setSoilCount((SoilCount) soilHeader);
            pdCleanroomBatchCountContent.create(trans, cleanroomBatchCountContent);
        } else {
            // Adding in the database keeps repeated counts for the same content summed. Example:
            // 12 stored plus 3 counted gives 15.
            pdCleanroomBatchCountContent.updateByAddingToColumn(trans, "CLEANROOMBATCHCOUNTCONTENT", "CLEANROOMBATCHCOUNTCONTENT_ID", cleanroomBatchCountContent.getID(), "QUANTITY", qtySoil);
        }
    }

    /**
     * Adds one line's quantities to the soil history row keyed by customer, distribution point,
     * product, size, process BU and receiving date. Tickets use the invoice date, counts the count
     * date. Example: an existing row with soil 10 plus a new 4 stores 14.
     */
    protected void writeUpdateSoilHistory(Transaction trans, SoilHeader soilHeader, SoilLine soilLine,long customerID, long dipID,
            int qtySoil, int qtyAbused, int qtyHeavySoil, int qtyCleanReturn, int qtyLoss) throws Exception {

        SoilHistory soilHistory = new SoilHistory();

        java.sql.Date receivingDate = null;
        if (soilHeader instanceof SoilTicket) {
            receivingDate = ((SoilTicket) soilHeader).getInvoiceDate();
        }
        if (soilHeader instanceof SoilCount) {
            receivingDate = soilHeader.getCountDate();
        }
        // Day, week and year-of-week are derived from the receiving date and stored with the row.
        int dayNumber = ABSUtil.getABSDayOfWeek(receivingDate);
        int weekNumber = ABSUtil.getWeekNumber(receivingDate);
        int yearNumber = ABSUtil.getYearNumberOfWeek(receivingDate);

        soilHistory.setCustomerLink(new CustomerLink(customerID));
        soilHistory.setDistributionPoint(new DistributionPoint(dipID));
        soilHistory.setProductLink(new ProductLink(soilLine.getProduct().getID()));
        soilHistory.setSizeDefinitionLink(new SizeDefinitionLink(soilLine.getSizeDefinition().getID()));
        soilHistory.setProcessBusinessUnit(new BusinessUnit(soilHeader.getProcessBusinessUnit().getID()));
        soilHistory.setReceivingDate(receivingDate);
        soilHistory.setYear(yearNumber);
        soilHistory.setWeek(weekNumber);
        soilHistory.setDayNumber(dayNumber);
        soilHistory.setInvoiceHeader(null);
        if (soilHeader instanceof SoilCount && ((SoilCount) soilHeader).getBagTag() != null) {
            soilHistory.setBagTag(((SoilCount) soilHeader).getBagTag());
        }

        // The invoice BU comes from the customer's activity for the product, else equals the
        // process BU.
        long invoiceBusinessUnitID = pdCustomerActivities.getInvoiceBUForCustProduct(
                trans, soilHistory.getCustomerLink().getID(), soilHistory.getProductLink().getID(), soilHistory.getProcessBusinessUnit().getID());
        if (invoiceBusinessUnitID > 0) {
            soilHistory.setInvoiceBusinessUnit(new BusinessUnit(invoiceBusinessUnitID));
        } else {
            soilHistory.setInvoiceBusinessUnit(soilHistory.getProcessBusinessUnit());
        }

        SoilHistory soilHistoryOLD = null;
        soilHistoryOLD = pdSoilHistory.getUnique(trans, soilHistory, true);

        // ID -1 from getUnique means no row exists yet, so the quantities are taken as given.
        if (soilHistoryOLD.getID() == -1) {
            soilHistory.setQuantitySoil(qtySoil);
            soilHistory.setQuantityAbused(qtyAbused);
            soilHistory.setQuantityHeavySoil(qtyHeavySoil);
            soilHistory.setQuantityCleanReturn(qtyCleanReturn);
            soilHistory.setQuantityLoss(qtyLoss);
        } else {
            soilHistory.setID(soilHistoryOLD.getID());
            soilHistory.setQuantityAbused(soilHistoryOLD.getQuantityAbused() + qtyAbused);
            soilHistory.setQuantitySoil(soilHistoryOLD.getQuantitySoil() + qtySoil);
            soilHistory.setQuantityHeavySoil(soilHistoryOLD.getQuantityHeavySoil() + qtyHeavySoil);
            soilHistory.setQuantityCleanReturn(soilHistoryOLD.getQuantityCleanReturn() + qtyCleanReturn);
            soilHistory.setQuantityLoss(soilHistoryOLD.getQuantityLoss() + qtyLoss);
        }


        try {
            if (soilHistoryOLD.getID() == -1) {
                pdSoilHistory.create(trans, soilHistory, false);
            } else {
                pdSoilHistory.store(trans, soilHistory);
            }
        } catch (UniqueConstrainedException ex) {
            // A unique violation on insert means another insert won; the record is then stored
            // instead.
            if (soilHistoryOLD.getID() == -1) {
                pdSoilHistory.store(trans, soilHistory);
            }
        }

    }

    /**
     * Writes the delivery variations for one soil line: the soil variation, shortage and rejected
     * variations on the same object, and abused and loss replacement variations. Returns a copy of
     * the soil variation taken before it is reused for shortage and rejected amounts.
     */
    protected DeliveryVariations writeDeliveryVariationsSoilCount(Transaction trans,
            SoilHeader soilHeaderParam,
            SoilLine soilLine,
            long routeID, long sizeStarID, int qtySoil,
            int qtyAbused,
            java.sql.Date drivingDate,
            boolean futureDeliveryDate,
            boolean fromRouteAssistant, int qtyLoss, int ssDelVarDateDetermination,
            long cleanroomBatchID) throws Exception {

        java.sql.Date date = null;
        String errorMessage = "";
        DeliveryVariations dvSoilCountCopy = new DeliveryVariations();
        try {
            // Today's date, the default delivery date for both variations.
            java.sql.Date actualDate = new java.sql.Date(System.currentTimeMillis());
            Calendar cal = Calendar.getInstance();
            DeliveryVariations dvSoilCount = new DeliveryVariations();
            DeliveryVariations dvReplacement = new DeliveryVariations();
            long customerID = -1;
            long deliveryPointID = -1;
            long dipID = -1;
            long departmentID = -1;

            String reference = null;
            java.sql.Date soilCountDate = null;
            java.sql.Date lastInRouteDate = null;
            Route lastInRoute = null;
            boolean hasInternalCalc = false;
            DeliverySchemeProcedures deliverySchemeProcedures = new DeliverySchemeProcedures();
            // Module INTERNALCALC decides how the plant and plant department are found; lookup
            // failures leave it false.
            try {
                hasInternalCalc = AppServer.getInstance().hasModule(this.session.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
            } catch (Exception e) {
                ExceptionHandlerServer.handle(e);
            }
            // Tickets keep lastInRouteDate null, plantID -1 and the delivery scheme filter -1.
            if (soilHeaderParam instanceof SoilTicket) {
                customerID = ((SoilTicket) soilHeaderParam).getCustomer().getID();
                dipID = this.pdCustomer.getLastDistibutionOfLastDepartment(trans, customerID);
                reference = String.valueOf(((SoilTicket) soilHeaderParam).getSoilTicketNumber());
                soilCountDate = ((SoilTicket) soilHeaderParam).getInvoiceDate();
            }

            long plantID = -1;
            long filterOnDeliverySchemeIdFromCpl = -1L;
            if (soilHeaderParam instanceof SoilCount) {
                dipID = ((SoilCount) soilHeaderParam).getDistributionPoint().getID();
                customerID = this.pdDistributionPoint.getCustomerOfDistributionPoint(trans, dipID);
                // The distribution point is loaded when its department or delivery point is
                // missing.
                if (((SoilCount) soilHeaderParam).getDistributionPoint().getDepartment() == null) {
                    this.pdDistributionPoint.loadInfo(trans, ((SoilCount) soilHeaderParam).getDistributionPoint());
                }
                departmentID = ((SoilCount) soilHeaderParam).getDistributionPoint().getDepartment().getID();
                reference = ((SoilCount) soilHeaderParam).getBatchNumber();
                soilCountDate = soilHeaderParam.getCountDate();
                if (((SoilCount) soilHeaderParam).getDistributionPoint().getDeliveryPoint() == null) {
                    this.pdDistributionPoint.loadInfo(trans, ((SoilCount) soilHeaderParam).getDistributionPoint());
                    deliveryPointID = ((SoilCount) soilHeaderParam).getDistributionPoint().getDeliveryPoint().getID();
                }
                // A merchandise type of 0 makes the product load from the database so the
                // visit-day and route lookups use its stored type.
                if (soilLine.getProduct().getTypeOfMerchandise() == 0) {
                    this.pdProduct.loadInfo(trans, soilLine.getProduct());
                }
                boolean isVisited = false;
                try {
                    // With DELVARDATEDETERMINATION 0, a visited customer must also have the count
                    // date's weekday among its visit days, else it counts as not visited.
                    isVisited = deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(trans, soilCountDate, customerID, true);

                    if (ssDelVarDateDetermination == 0) {
                        ArrayList custDays = this.pdCustomer.getVisitDaysOfCustomer(trans, customerID, departmentID, soilLine.getProduct().getTypeOfMerchandise());
                        if (isVisited) {
                            if (custDays != null) {
                                if (custDays.size() > 0) {
                                    int visitDay = ABSUtil.getABSDayOfWeek(soilCountDate);
                                    if (!custDays.contains(visitDay)) {
                                        isVisited = false;
                                    }
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
                }
                // Not visited: the header's last delivery date replaces the count date as the base
                // for the lookups below.
                if (!isVisited) {
                    if (soilHeaderParam.getLastDeliveryDate() != null) {
                        soilCountDate = soilHeaderParam.getLastDeliveryDate();
                    }
                }

                if (hasInternalCalc) {
                    BusinessUnit productProcessBU = this.pdCustomerActivities.getProductProcessingBUforInternal(trans, customerID, soilLine.getProduct().getID());
                    if (productProcessBU != null) {
                        plantID = productProcessBU.getPlant().getID();
                    }
                } else {
                    plantID = this.pdPlant.getPlantForBusinessUnit(trans, soilHeaderParam.getProcessBusinessUnit().getID());
                }

                // Return merchandise of a DEE delivery scheme filters the lookups on the most
                // frequent scheme from the standard delivery lines.
                if (ProductListPerCustomer.isReturnMerchandiseForDeeDeliveryScheme(soilLine.getDelayedEvenExchange())) {
                    filterOnDeliverySchemeIdFromCpl = this.pdProductListPerCustomer.getHighestFreqDeliverySchemeIdFromSdl(trans, customerID, dipID, soilCountDate, soilLine.getProduct().getID(),
                            soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID());
                }

                if (((SoilCount) soilHeaderParam).getDistributionPoint().getDeliveryPoint() != null) {
                    deliveryPointID = ((SoilCount) soilHeaderParam).getDistributionPoint().getDeliveryPoint().getID();
                }

                // Last route and date delivering to the customer on or before the base date.
                ArrayList al = this.pdRoute.getLastInRouteAndRouteStopAndDateOfCustomer(trans, customerID, soilCountDate, soilLine.getProduct().getTypeOfMerchandise(),
                        deliveryPointID, false, plantID, true, filterOnDeliverySchemeIdFromCpl);
                lastInRoute = (Route) al.get(0);
                lastInRouteDate = (java.sql.Date) al.get(1);

                // A product-list location, when set, replaces the batch number as reference.
                if (soilLine instanceof SoilCountLine) {
                    SoilCountLine scl = (SoilCountLine) soilLine;
                    if (scl.getPlpc() != null) {
                        if (scl.getPlpc().getLocation() != null && scl.getPlpc().getLocation().length() > 0) {
                            reference = scl.getPlpc().getLocation();
                        }
                    }
                }
            }

            // Day trackers for delayed-even-exchange value 3.
            int maxDayNumber = -1;
            int actualDayNumber = -1;
            int dayNumber = ABSUtil.getABSDayOfWeek(soilCountDate);

            dvSoilCount.setDistributionPoint(new DistributionPoint(dipID));
            dvSoilCount.setProduct(new Product(soilLine.getProduct().getID()));
            dvSoilCount.setSizeDefinition(new SizeDefinition(soilLine.getSizeDefinition().getID()));
            dvSoilCount.setFinishingMethod(new FinishingMethod(soilLine.getFinishingMethod().getID()));
            // Origin 1, subtype 1 marks the soil variation; today is its default delivery date.
            dvSoilCount.setOrigin(1);
            dvSoilCount.setSoilCountSubType(1);
            dvSoilCount.setFixedAmount(false);
            dvSoilCount.setProcessed(false);
            dvSoilCount.setPackingNote(null);
            dvSoilCount.setCauseNote(null);
            dvSoilCount.setUpdateRentQty(false);
            dvSoilCount.setAdjustmentReason(null);
            dvSoilCount.setDeliveryDate(actualDate);
            dvSoilCount.setReference(reference);
            // A cleanroom batch links the variation and uses the batch number as reference.
            if (cleanroomBatchID > 0) {
                dvSoilCount.setCleanroomBatch(new CleanroomBatch(cleanroomBatchID));
                dvSoilCount.setReference(String.valueOf(this.pdCleanroomBatch.getNumber(trans, cleanroomBatchID)));
            }
            PlantDepartment plantDep = null;
            // Plant department: customer product's for internal calc from the route assistant,
            // else the plant's default from the route assistant, else the workstation's.
            if (hasInternalCalc && fromRouteAssistant) {
                plantDep = this.pdCustomerActivities.getCustProductPlantDepartForInternal(trans, soilLine.getProduct().getID(), customerID);
            }
            if (plantDep == null) {
                if (fromRouteAssistant) {
                    plantDep = this.pdPlantDepartment.getDefaultPlantDepartment(trans, plantID);
                } else {
                    plantDep = this.session.getWorkstation().getPlantDepartment();
                }
            }
            dvSoilCount.setPlantDepartment(plantDep);
            dvSoilCount.setOldPlantDepartment(plantDep);

            if (soilHeaderParam instanceof SoilCount) {
                dvSoilCount.setSoilCountDate(soilHeaderParam.getCountDate());
            }

            // The replacement variation has origin 7; its subtype is set when written.
            dvReplacement.setDistributionPoint(new DistributionPoint(dipID));
            dvReplacement.setProduct(new Product(soilLine.getProduct().getID()));
            dvReplacement.setSizeDefinition(new SizeDefinition(soilLine.getSizeDefinition().getID()));
            dvReplacement.setFinishingMethod(new FinishingMethod(soilLine.getFinishingMethod().getID()));
            dvReplacement.setOrigin(7);
            dvReplacement.setFixedAmount(false);
            dvReplacement.setProcessed(false);
            dvReplacement.setPackingNote(null);
            dvReplacement.setCauseNote(null);
            dvReplacement.setUpdateRentQty(false);
            dvReplacement.setAdjustmentReason(null);
            dvReplacement.setDeliveryDate(actualDate);
            dvReplacement.setReference(reference);
            dvReplacement.setPlantDepartment(plantDep);

            // Deliverydate
            if (ssDelVarDateDetermination == 1) {
                // DELVARDATEDETERMINATION 1 dates the variation by the unique item route planned
                // out date; if that date is before today, it is recomputed starting from it. The
                // product list falls back to the star size.
                ProductListPerCustomer plpc = this.pdProductListPerCustomer.getProductListPerCustomerLoadInfo(trans,
                        soilHeaderParam instanceof SoilCount ? lastInRouteDate : actualDate, customerID,
                        soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID());
                if (plpc == null) {
                    plpc = this.pdProductListPerCustomer.getProductListPerCustomerLoadInfo(trans,
                            soilHeaderParam instanceof SoilCount ? lastInRouteDate : actualDate, customerID,
                            soilLine.getProduct().getID(), sizeStarID, soilLine.getFinishingMethod().getID());
                }

                // get the plantID via the customer product list:
                long paramPlantID = this.pdCustomerActivities.getPlantIDForProcessingBUForPLPC(trans, plpc != null ? plpc.getID() : -1);

                UniqueItemRoute uir = this.pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans, paramPlantID,
                        customerID, deliveryPointID, departmentID, soilLine.getProduct().getTypeOfMerchandise(), soilCountDate,
                        plpc != null ? plpc.getID() : -1, dipID, "N", true);

                if (ABSUtil.compareSQLDates(uir.getPlannedOutDate(), actualDate) < 0) {
                    uir = this.pdUniqueItemRoute.determineDeliveryDateRouteSoil(trans, paramPlantID, customerID, deliveryPointID, departmentID,
                            soilLine.getProduct().getTypeOfMerchandise(), uir.getPlannedOutDate(),
                            plpc != null ? plpc.getID() : -1, dipID, "N", true);
                }
                dvSoilCount.setDeliveryDate(uir.getPlannedOutDate());
            } else {
                // Otherwise the line's delayed-even-exchange value chooses the date; unlisted
                // values keep today.
                int soilLineDelayedExchange = soilLine.getDelayedEvenExchange();
                switch (soilLineDelayedExchange) {
                    case 0:
                        dvSoilCount.setDeliveryDate(actualDate);
                        break;
                    // Values 1 and 8: tickets take today; counts take the next delivery date from
                    // the last-in-route date plus 1 (value 1) or plus 0 (value 8), falling back to
                    // today when null.
                    case 1:
                    case 8:
                        if (soilHeaderParam instanceof SoilTicket) {
                            dvSoilCount.setDeliveryDate(actualDate);
                        }
                        if (soilHeaderParam instanceof SoilCount) {
                            try {
                                lastInRouteDate = deliverySchemeProcedures.getNextDeliveryDate(trans, ABSUtil.getDatePlusDays(lastInRouteDate, soilLine.getDelayedEvenExchange() == 1 ? 1 : 0),
                                        customerID, departmentID, soilLine.getProduct().getTypeOfMerchandise(), true, filterOnDeliverySchemeIdFromCpl);
                            } catch (Exception ex) {
                                if (setNotExitForNotVistingDate) {
                                    ExceptionHandlerServer.addToLogOnly("lastVisitDate not use the next del date, for reason : " + ex.getMessage());
                                    if (lastInRouteDate == null) {
                                        lastInRouteDate = actualDate;
                                    }
                                } else {
                                    throw ex;
                                }
                            }
                            if (lastInRouteDate == null) {
                                lastInRouteDate = actualDate;
                            }
                            dvSoilCount.setDeliveryDate(lastInRouteDate);
                        }
                        break;
                    // Value 2: tickets take the count date + 7; counts take the next scheme
                    // delivery after last-in-route + 1 when filtered, else last-in-route + 7.
                    case 2:
                        if (soilHeaderParam instanceof SoilTicket) {
                            dvSoilCount.setDeliveryDate(ABSUtil.getDatePlusDays(soilCountDate, 7));
                        }
                        if (soilHeaderParam instanceof SoilCount) {
                            if (filterOnDeliverySchemeIdFromCpl > 0) {
                                java.sql.Date nextVisitDate = actualDate;
                                try {
                                    nextVisitDate = deliverySchemeProcedures.getNextDeliveryDate(trans, ABSUtil.getDatePlusDays(lastInRouteDate, 1),
                                            customerID, departmentID, soilLine.getProduct().getTypeOfMerchandise(),
                                            true, filterOnDeliverySchemeIdFromCpl);
                                } catch (Exception ex) {
                                    ExceptionHandlerServer.addToLogOnly("lastVisitDate2 not use the next del date, for reason : " + ex.getMessage());
                                }
                                dvSoilCount.setDeliveryDate(nextVisitDate);
                            } else {
                                dvSoilCount.setDeliveryDate(ABSUtil.getDatePlusDays(lastInRouteDate, 7));
                            }
                        }
                        break;

                    // Value 3: maxDayNumber is the highest delivery day, actualDayNumber the
                    // highest below the count day. Example: days 2 and 5, count day 4 gives day 2
                    // of the count week + 14; count day 1 gives day 5 + 7.
                    case 3:
                        Product product = dvSoilCount.getProduct();
                        this.pdProduct.loadInfo(trans, product);
                        errorMessage = "\t\t" + res.getString("msgCompleteSoilTicket_12") + " ";
                        ArrayList customerDeliveryDays = this.pdCustomer.getAllDeliveryDays(trans, customerID, product.getTypeOfMerchandise());
                        Iterator it = customerDeliveryDays.iterator();
                        while (it.hasNext()) {
                            Day day = (Day) it.next();
                            if (day.getID() > maxDayNumber) {
                                maxDayNumber = (int) day.getID();
                            }
                            if (day.getID() < dayNumber) {
                                if (actualDayNumber <= day.getID()) {
                                    actualDayNumber = (int) day.getID();
                                }
                            }
                        }
                        if (actualDayNumber < dayNumber && actualDayNumber > -1) {
                            cal.setTime(soilCountDate);
                            cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(actualDayNumber));
                            dvSoilCount.setDeliveryDate(ABSUtil.getDatePlusDays(new java.sql.Date(cal.getTime().getTime()), 14));
                        } else {
                            cal.setTime(soilCountDate);
                            cal.set(Calendar.DAY_OF_WEEK, ABSUtil.fromABSToJavaDayOfWeek(maxDayNumber));
                            dvSoilCount.setDeliveryDate(ABSUtil.getDatePlusDays(new java.sql.Date(cal.getTime().getTime()), 7));
                        }
                        break;

                    // Value 4 without route and last route stops with a message naming customer,
                    // delivery point and scheme; garment products without delivery day get their
                    // own message.
                    case 4:
                        if (routeID == -999L && lastInRoute == null) {
                            Customer customer = new Customer(customerID);
                            this.pdCustomer.loadInfo(trans, customer);

                            String deliverySchemeCode = null;
                            String deliveryPointCode = null;
                            try {
                                deliverySchemeCode = (String) HelperService.getObjectByCode(trans, "deliveryscheme", "code", 1, new String[]{"deliveryscheme_id"}, new Object[]{filterOnDeliverySchemeIdFromCpl});
                                deliveryPointCode = (String) HelperService.getObjectByCode(trans, "deliverypoint", "code", 1, new String[]{"deliverypoint_id"}, new Object[]{deliveryPointID});
                            } catch (ExhaustedResultSetException e) {
                                if (filterOnDeliverySchemeIdFromCpl < 0) {
                                    if (soilLine.getProduct().getTypeOfMerchandise() == 2) {
                                        if (!this.pdCustomerDeliveryScheme.existsDeliveryDayOfTypeOfMerchandise(trans, customerID, 2)) {
                                            String msg = res.getString("msgFailed_to_find_GarmentDeliveryDay");
                                            throw new ServerArchipelException(msg);
                                        }
                                    }
                                }
                            }

                            if (soilLine.getProduct().getTypeOfMerchandise() == 2) {
                                if (!this.pdCustomerDeliveryScheme.existsDeliveryDayOfTypeOfMerchandise(trans, customerID, 2)) {
                                    String msg = res.getString("msgFailed_to_find_GarmentDeliveryDay");
                                    throw new ServerArchipelException(msg);
                                }
                            }
                            String msg = res.getString("msgCompleteSoilTicket_16") + " " + customer.getNumber()
                                    + " " + "/" + " " + soilHeaderParam.getCountDate();
                            msg = msg + ".\n" + res.getString("msgCompleteSoilTicket_17_1") + " " + deliveryPointCode
                                    + " " + res.getString("msgCompleteSoilTicket_17_2") + " " + deliverySchemeCode + " "
                                    + res.getString("msgCompleteSoilTicket_17_3");
                            String msg2 = msg + (plantID > 0 ? " PlantID=" + plantID : "");
                            throw new ServerArchipelException(msg, msg2);
                        }

                        if (lastInRoute != null) {
                            routeID = lastInRoute.getID();
                        }

                        // The next delivery date by method 4 is recomputed from the count date
                        // when it lies before both today and the count date.
                        java.sql.Date nextDeliveryDate = this.pdDeliveryScheme.getDeliveryDateExchangeMethod4(trans, routeID,
                                customerID, deliveryPointID, soilHeaderParam instanceof SoilCount ? lastInRouteDate : soilCountDate,
                                cal, filterOnDeliverySchemeIdFromCpl);
                        if (ABSUtil.compareSQLDates(nextDeliveryDate, actualDate) < 0 && ABSUtil.compareSQLDates(nextDeliveryDate, soilCountDate) < 0) {
                            nextDeliveryDate = this.pdDeliveryScheme.getDeliveryDateExchangeMethod4(trans, routeID,
                                    customerID, deliveryPointID, soilCountDate, cal, filterOnDeliverySchemeIdFromCpl);
                        }

                        dvSoilCount.setDeliveryDate(nextDeliveryDate);
                        break;

                    case 5:
                        // Value 5 adds 14 days to the count date, value 6 below adds 28.
                        dvSoilCount.setDeliveryDate(ABSUtil.getDatePlusDays(soilCountDate, 14));
                        break;

                    case 6:
                        dvSoilCount.setDeliveryDate(ABSUtil.getDatePlusDays(soilCountDate, 28));
                        break;

                    // Value 7 uses the product list's DEE delivery scheme, by plant with
                    // DELIVERYDAYS_US or by department otherwise; type 3 products retry without
                    // merchandise type.
                    case 7:
                        ProductListPerCustomer plpc = this.pdProductListPerCustomer.getProductListPerCustomer(trans, soilHeaderParam instanceof SoilCount ? lastInRouteDate : actualDate, customerID,
                                soilLine.getProduct().getID(), soilLine.getSizeDefinition().getID(), soilLine.getFinishingMethod().getID());
                        if (plpc == null) {
                            plpc = this.pdProductListPerCustomer.getProductListPerCustomer(trans, soilHeaderParam instanceof SoilCount ? lastInRouteDate : actualDate, customerID,
                                    soilLine.getProduct().getID(), sizeStarID, soilLine.getFinishingMethod().getID());
                        }
                        if (plpc != null && plpc.getDeeDeliveryScheme() != null) {
                            if (soilLine.getProduct().getTypeOfMerchandise() == 0) {
                                this.pdProduct.loadInfo(trans, soilLine.getProduct());
                            }
                            boolean deliveryDaysUS = AppServer.getInstance().getBooleanSettingValue(this.getActualBusinessUnit().getPlant(), "DELIVERYDAYS_US");
                            java.sql.Date deliveryDate = null;
                            if (deliveryDaysUS) {
                                deliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(trans, plpc.getDeeDeliveryScheme(), getActualBusinessUnit().getPlant(), customerID, plpc,
                                        soilLine.getProduct().getTypeOfMerchandise(),
                                        soilHeaderParam instanceof SoilCount ? actualDate : drivingDate);
                            } else {
                                deliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliverySchemeAndDepartment(trans, plpc.getDeeDeliveryScheme(), customerID,
                                        soilLine.getProduct().getTypeOfMerchandise(),
                                        soilHeaderParam instanceof SoilCount ? soilCountDate : drivingDate, departmentID);
                            }
                            if (deliveryDate != null) {
                                dvSoilCount.setDeliveryDate(deliveryDate);
                            } else {
                                if (soilLine.getProduct().getTypeOfMerchandise() == 3) {
                                    if (deliveryDaysUS) {
                                        deliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(trans, plpc.getDeeDeliveryScheme(), getActualBusinessUnit().getPlant(), customerID, plpc,
                                                -1, actualDate);
                                    } else {
                                        deliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliverySchemeAndDepartment(trans, plpc.getDeeDeliveryScheme(), customerID, -1, soilCountDate, departmentID);
                                    }
                                    dvSoilCount.setDeliveryDate(deliveryDate);
                                }
                            }
                        } else {
                            if (soilHeaderParam instanceof SoilTicket) {
                                dvSoilCount.setDeliveryDate(actualDate);
                            }
                            if (soilHeaderParam instanceof SoilCount) {
                                dvSoilCount.setDeliveryDate(lastInRouteDate);
                            }
                        }
                        break;
                }
            }

            // With future dates required for counts, a date up to today is replaced by the next
            // delivery date with route stop from tomorrow.
            if (futureDeliveryDate && soilHeaderParam instanceof SoilCount) {
                if (ABSUtil.compareSQLDates(dvSoilCount.getDeliveryDate(), actualDate) <= 0) {
                    SoilCount soilCount = (SoilCount) soilHeaderParam;
                    java.sql.Date deldate = this.contractService.getNextDeliveryDateWithRouteStop(trans, ABSUtil.getDatePlusDays(actualDate, 1),
                            soilCount.getDistributionPoint().getDepartment().getCustomer().getID(),
                            soilCount.getDistributionPoint().getDepartment().getID(), 0, true, soilCount.getDistributionPoint().getDeliveryPoint().getID());
                    dvSoilCount.setDeliveryDate(deldate);
                }
            }

            // A still missing date falls back to today for tickets and the last-in-route date for
            // counts.
            if (dvSoilCount.getDeliveryDate() == null) {
                if (soilHeaderParam instanceof SoilTicket) {
                    dvSoilCount.setDeliveryDate(actualDate);
                }
                if (soilHeaderParam instanceof SoilCount) {
                    dvSoilCount.setDeliveryDate(lastInRouteDate);
                }
            }

            try {
                soilCountCheckDelScheme = AppServer.getInstance().getIntSettingValue(this.getActualBusinessUnit().getPlant(), "SOILCOUNTCHECKDELSCHEME");
            } catch (Exception exception) {
                ExceptionHandlerServer.handleWithLogOnly(exception, "Error getting system setting SOILCOUNTCHECKDELSCHEME");
                soilCountCheckDelScheme = 0;
            }

            // SOILCOUNTCHECKDELSCHEME 1 recomputes the date from the standard delivery line's
            // scheme when both scheme and product list are found.
            if (soilCountCheckDelScheme == 1) {
                java.sql.Date deliveryDate = dvSoilCount.getDeliveryDate();
                long productID = dvSoilCount.getProduct().getID();
                long sizeDefinitionID = dvSoilCount.getSizeDefinition().getID();
                long finishingMethodID = dvSoilCount.getFinishingMethod().getID();
                long distributionPointID = dvSoilCount.getDistributionPoint().getID();

                DeliveryScheme deliveryScheme = this.pdStandardDeliveryLine.getDeliverySchemeByProductSizeDefinitionFinishingMethodDistributionPoint(trans, productID, sizeDefinitionID, finishingMethodID, distributionPointID);
                ProductListPerCustomer productListPerCustomer = this.pdProductListPerCustomer.getProductListPerCustomer(trans, date, customerID, productID);

                if (deliveryScheme != null && productListPerCustomer != null) {
                    deliveryDate = deliverySchemeProcedures.getNextDeliveryDateAccordingToDeliveryScheme(trans, deliveryScheme, dvSoilCount.getPlantDepartment().getPlant(), customerID,
                            productListPerCustomer, this.pdProduct.getTypeOfMerchandise(trans, productID), deliveryDate);
                    dvSoilCount.setDeliveryDate(deliveryDate);
                }
            }

            dvReplacement.setDeliveryDate(dvSoilCount.getDeliveryDate());
            // ALWAYSCONSIDERDELSTOPCPL 2 with a temporary delivery stop on the date marks both
            // variations processed.
            int ssAlwaysConsiderDelStopCPL = AppServer.getInstance().getIntSettingValue(this.getActualBusinessUnit().getPlant(), "ALWAYSCONSIDERDELSTOPCPL");
            if (ssAlwaysConsiderDelStopCPL == 2) {
                boolean hasTempDeliveryStop = this.pdTemporaryDeliveryStop.hasTemporaryDeliveryStop(trans, dvSoilCount.getProduct().getID(),
                        dvSoilCount.getSizeDefinition().getID(), dvSoilCount.getFinishingMethod().getID(), dvSoilCount.getDistributionPoint().getID(), dvSoilCount.getDeliveryDate());
                if (hasTempDeliveryStop) {
                    dvSoilCount.setProcessed(true);
                    dvReplacement.setProcessed(true);
                }
            }

            // The soil variation is written only for delayed exchange and a nonzero quantity; the
            // phase-out copy is written first.
            if (soilLine.getDelayedEvenExchange() != 0
                && qtySoil != 0) {
                dvSoilCount.setAmount(qtySoil);
                errorMessage = "\t\t\t" + res.getString("msgCompleteSoilTicket_13") + " ";
                try {
                    this.checkPhaseOutProductAndCreateDV(trans, dvSoilCount);
                    this.pdDeliveryVariations.create(trans, dvSoilCount, false);
                } catch (UniqueConstrainedException ex) {
                    // A unique violation adds the amount to the stored row and keeps its old plant
                    // department, with 0 meaning none.
                    int amountS = dvSoilCount.getAmount();
                    long idDelS = this.pdDeliveryVariations.getUnique(trans, dvSoilCount);
                    dvSoilCount.setID(idDelS);
                    DeliveryVariations storedDv = new DeliveryVariations(idDelS);
                    this.pdDeliveryVariations.loadInfo(trans, storedDv);
                    int newDvSoilCountAmount = storedDv.getAmount() + amountS;
                    dvSoilCount.setAmount(newDvSoilCountAmount);
                    long oldPlantDepID = HelperService.getIDByCode(trans, "DELIVERYVARIATIONS",
                            "DELIVERYVARIATIONS_ID", "OLDPLANTDEPARTMENT_ID", idDelS);
                    if (oldPlantDepID == 0) {
                        dvSoilCount.setOldPlantDepartment(null);
                    } else {
                        dvSoilCount.setOldPlantDepartment(new PlantDepartment(oldPlantDepID));
                    }
                    this.pdDeliveryVariations.store(trans, dvSoilCount);
                }
            }

            // The copy keeps the soil amount and ID; processingForCleanroomBatch links it only
            // when its ID is positive.
            dvSoilCountCopy = (DeliveryVariations) dvSoilCount.makeCopy();

            // Shortage uses subtype 2 on the same object with the shortage amount; star-size lines
            // are skipped.
            if (soilLine.getShortageTyped() != 0
                && dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
                dvSoilCount.setAmount(soilLine.getShortageTyped());
                dvSoilCount.setSoilCountSubType(2);
                errorMessage = "\t\t\t" + res.getString("msgCompleteSoilTicket_13_2") + " ";
                try {
                    this.checkPhaseOutProductAndCreateDV(trans, dvSoilCount);
                    this.pdDeliveryVariations.create(trans, dvSoilCount, false);
                } catch (UniqueConstrainedException ex) {
                    int amountR = dvSoilCount.getAmount();
                    long id = this.pdDeliveryVariations.getUnique(trans, dvSoilCount);
                    dvSoilCount.setID(id);
                    long oldPlantDepID = HelperService.getIDByCode(trans, "DELIVERYVARIATIONS",
                            "DELIVERYVARIATIONS_ID", "OLDPLANTDEPARTMENT_ID", id);
                    if (oldPlantDepID == 0) {
                        dvSoilCount.setOldPlantDepartment(null);
                    } else {
                        dvSoilCount.setOldPlantDepartment(new PlantDepartment(oldPlantDepID));
                    }
                    DeliveryVariations storedDv = new DeliveryVariations(id);
                    this.pdDeliveryVariations.loadInfo(trans, storedDv);
                    dvSoilCount.setAmount(storedDv.getAmount() + amountR);
                    this.pdDeliveryVariations.store(trans, dvSoilCount);
                }
            }

            // Rejected uses subtype 3 the same way.
            if (soilLine.getRejectedTyped() != 0
                && dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
                dvSoilCount.setAmount(soilLine.getRejectedTyped());
                dvSoilCount.setSoilCountSubType(3);
                errorMessage = "\t\t\t" + res.getString("msgCompleteSoilTicket_13_3") + " ";
                try {
                    this.checkPhaseOutProductAndCreateDV(trans, dvSoilCount);
                    this.pdDeliveryVariations.create(trans, dvSoilCount, false);
                } catch (UniqueConstrainedException ex) {
                    int amountR = dvSoilCount.getAmount();
                    long id = this.pdDeliveryVariations.getUnique(trans, dvSoilCount);
                    dvSoilCount.setID(id);
                    long oldPlantDepID = HelperService.getIDByCode(trans, "DELIVERYVARIATIONS",
                            "DELIVERYVARIATIONS_ID", "OLDPLANTDEPARTMENT_ID", id);
                    if (oldPlantDepID == 0) {
                        dvSoilCount.setOldPlantDepartment(null);
                    } else {
                        dvSoilCount.setOldPlantDepartment(new PlantDepartment(oldPlantDepID));
                    }
                    DeliveryVariations storedDv = new DeliveryVariations(id);
                    this.pdDeliveryVariations.loadInfo(trans, storedDv);
                    dvSoilCount.setAmount(storedDv.getAmount() + amountR);
                    this.pdDeliveryVariations.store(trans, dvSoilCount);
                }
            }

            // Abused quantities go to the replacement variation with subtype 0.
            if (qtyAbused != 0
                && dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
                dvReplacement.setAmount(qtyAbused);
                dvReplacement.setSoilCountSubType(0);
                errorMessage = "\t\t\t" + res.getString("msgCompleteSoilTicket_14_1") + " ";
                try {
                    this.checkPhaseOutProductAndCreateDV(trans, dvReplacement);
                    this.pdDeliveryVariations.create(trans, dvReplacement, false);
                } catch (UniqueConstrainedException ex) {
                    int amountR = dvReplacement.getAmount();
                    long idDelR = this.pdDeliveryVariations.getUnique(trans, dvReplacement);
                    dvReplacement.setID(idDelR);
                    DeliveryVariations storedDv = new DeliveryVariations(idDelR);
                    this.pdDeliveryVariations.loadInfo(trans, storedDv);
                    dvReplacement.setAmount(storedDv.getAmount() + amountR);
                    this.pdDeliveryVariations.store(trans, dvReplacement);
                }
            }

            // Loss applies to tickets only, with subtype 6.
            if (soilHeaderParam instanceof SoilTicket && qtyLoss != 0
                && dvSoilCount.getSizeDefinition().getID() != sizeStarID) {
                dvReplacement.setAmount(qtyLoss);
                dvReplacement.setSoilCountSubType(6);
                errorMessage = "\t\t\t" + res.getString("msgCompleteSoilTicket_14_2") + " ";
                try {
                    this.checkPhaseOutProductAndCreateDV(trans, dvReplacement);
                    this.pdDeliveryVariations.create(trans, dvReplacement, false);
                } catch (UniqueConstrainedException ex) {
                    int amountR = dvReplacement.getAmount();
                    long idDelR = this.pdDeliveryVariations.getUnique(trans, dvReplacement);
                    dvReplacement.setID(idDelR);
                    DeliveryVariations storedDv = new DeliveryVariations(idDelR);
                    this.pdDeliveryVariations.loadInfo(trans, storedDv);
                    dvReplacement.setAmount(storedDv.getAmount() + amountR);
                    this.pdDeliveryVariations.store(trans, dvReplacement);
                }
            }

            return dvSoilCountCopy;

        } catch (Exception e) {
            // The step text set before each write is logged and the exception rethrown.
            ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
            throw e;
        }
    }

  /**
   * Writes bag-tag soil deltas as delivery variations of origin 1 dated on the bag tag's planned
   * delivery date. Positive deltas create or add; negative deltas above -999 reduce an existing
   * row, never below 0. Example: existing 5 with delta -7 stores 0.
   */
  protected void writeDeliveryVariationsSoilCountBagTag(Transaction trans, SoilHeader soilHeader, SoilLine soilLine, int qtySoil, int qtyHeavySoil, int qtyCleanReturn) throws Exception
  {
    String errorMessage = res.getString("msgCompleteSoilTicket_13");
    try
    {
      if (soilLine.getDelayedEvenExchange() == 0)
      {
        // no delayed even exchange: nothing to record here
        return;
      }
      DeliveryVariations dvSoilCount = new DeliveryVariations();
      dvSoilCount.setDistributionPoint(new DistributionPoint(((SoilCount) soilHeader).getDistributionPoint().getID()));
      dvSoilCount.setProduct(new Product(soilLine.getProduct().getID()));
      dvSoilCount.setSizeDefinition(new SizeDefinition(soilLine.getSizeDefinition().getID()));
      dvSoilCount.setFinishingMethod(new FinishingMethod(soilLine.getFinishingMethod().getID()));
      dvSoilCount.setOrigin(1); // soil count
      dvSoilCount.setFixedAmount(false);
      dvSoilCount.setProcessed(false);
      dvSoilCount.setPackingNote(null);
      dvSoilCount.setCauseNote(null);
      dvSoilCount.setUpdateRentQty(false);
      dvSoilCount.setAdjustmentReason(null);
      dvSoilCount.setReference(null);
      dvSoilCount.setSoilCountDate(soilHeader.getCountDate());
      if (((SoilCount) soilHeader).getBagTag() != null)
      {
        dvSoilCount.setDeliveryDate(((SoilCount) soilHeader).getBagTag().getPlannedDeliveryDate());
      }



      // Soil
      if (qtySoil > 0)
      {
        dvSoilCount.setAmount(qtySoil);
        dvSoilCount.setSoilCountSubType(1); // soil
        try
        {
          pdDeliveryVariations.create(trans, dvSoilCount, false);
        }
        catch (UniqueConstrainedException ex)
        {
          int amountS = dvSoilCount.getAmount();
          long idDelS = pdDeliveryVariations.getUnique(trans, dvSoilCount);
          dvSoilCount.setID(idDelS);
          pdDeliveryVariations.loadInfo(trans, dvSoilCount);
          // The merged soil amount is clamped at 0; heavy soil and CleanReturn merges below
          // aren't.
          dvSoilCount.setAmount(dvSoilCount.getAmount() + amountS > 0 ? dvSoilCount.getAmount() + amountS : 0);
          pdDeliveryVariations.store(trans, dvSoilCount);
        }
      }
      else if (qtySoil < 0 && qtySoil > -999)
      {
        dvSoilCount.setSoilCountSubType(1); // soil
        // Without an existing row, a negative delta writes nothing.
        long idDelS = pdDeliveryVariations.getUnique(trans, dvSoilCount);
        if (idDelS > -1)
        {
          dvSoilCount.setID(idDelS);
          pdDeliveryVariations.loadInfo(trans, dvSoilCount);
          dvSoilCount.setAmount(dvSoilCount.getAmount() + qtySoil > 0 ? dvSoilCount.getAmount() + qtySoil : 0);
          pdDeliveryVariations.store(trans, dvSoilCount);
        }
      }

      // Heavy Soil
      if (qtyHeavySoil > 0)
      {
        dvSoilCount.setAmount(qtyHeavySoil);
        dvSoilCount.setSoilCountSubType(4); // heavy soil
        try
        {
          pdDeliveryVariations.create(trans, dvSoilCount, false);
        }
        catch (UniqueConstrainedException ex)
        {
          int amountS = dvSoilCount.getAmount();
          long idDelS = pdDeliveryVariations.getUnique(trans, dvSoilCount);
          dvSoilCount.setID(idDelS);
          pdDeliveryVariations.loadInfo(trans, dvSoilCount);
          dvSoilCount.setAmount(dvSoilCount.getAmount() + amountS);
          pdDeliveryVariations.store(trans, dvSoilCount);
        }
      }
      else if (qtyHeavySoil < 0 && qtyHeavySoil > -999)
      {
        dvSoilCount.setSoilCountSubType(4); // heavy soil
        long idDelS = pdDeliveryVariations.getUnique(trans, dvSoilCount);
        if (idDelS > -1)
        {
          dvSoilCount.setID(idDelS);
          pdDeliveryVariations.loadInfo(trans, dvSoilCount);
          dvSoilCount.setAmount(dvSoilCount.getAmount() + qtyHeavySoil > 0 ? dvSoilCount.getAmount() + qtyHeavySoil : 0);
          pdDeliveryVariations.store(trans, dvSoilCount);
        }
      }

      // Clean Return
      if (qtyCleanReturn > 0)
      {
        dvSoilCount.setAmount(qtyCleanReturn);
        dvSoilCount.setSoilCountSubType(5); // clean return
        try
        {
          pdDeliveryVariations.create(trans, dvSoilCount, false);
        }
        catch (UniqueConstrainedException ex)
        {
          int amountS = dvSoilCount.getAmount();
          long idDelS = pdDeliveryVariations.getUnique(trans, dvSoilCount);
          dvSoilCount.setID(idDelS);
          pdDeliveryVariations.loadInfo(trans, dvSoilCount);
          dvSoilCount.setAmount(dvSoilCount.getAmount() + amountS);
          pdDeliveryVariations.store(trans, dvSoilCount);
        }
      }
      else if (qtyCleanReturn < 0 && qtyCleanReturn > -999)
      {
        dvSoilCount.setSoilCountSubType(5); // clean return
        long idDelS = pdDeliveryVariations.getUnique(trans, dvSoilCount);
        if (idDelS > -1)
        {
          dvSoilCount.getAmount();
          dvSoilCount.setID(idDelS);
          pdDeliveryVariations.loadInfo(trans, dvSoilCount);
          dvSoilCount.setAmount(dvSoilCount.getAmount() + qtyCleanReturn > 0 ? dvSoilCount.getAmount() + qtyCleanReturn : 0);
          pdDeliveryVariations.store(trans, dvSoilCount);
        }
      }
      return;
    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
      throw e;
    }
  }

  
  public void createSoilTickets(CallbackObject pl, ArrayList routeControls) throws ServerArchipelException
  {
    // Delegates with no dialog code.
    createSoilTickets(pl, routeControls, null);
  }

  
  //	 ---------------------------------------------------------------------
  public void createSoilTickets(CallbackObject pl, ArrayList routeControls, String dialogCode) throws ServerArchipelException
  {
    // Runs in its own transaction; each created ticket is committed at once, so tickets created
    // before a later failure stay.
    Transaction trans = null;
    ProxyCallbackProgressListenerWithLogger proxyPL = null;
    String errorMessage = "";
    try
    {
      // The listener logs the process and is ended in the finally block.
      proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "CreateSoilTickets", session, true);
      proxyPL.startProcess();
      trans = TransactionManager.getInstance().getTransaction(session);
      Iterator itRC = routeControls.iterator();
      while (itRC.hasNext())
      {
        RouteControl rc = (RouteControl) itRC.next();
        // lock the route control
        pdRouteControl.lockRouteControl(trans, rc.getID());

        // The step text is reported together with a failing exception.
        errorMessage = "Cannot find stops per route " + rc.getRoute().getRouteNumber() + " " + "for day" + " " + rc.getDrivingDate();
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("routeControl", 1, Long.valueOf(rc.getID()), 9);
        // Stops without a route stop or without soil tickets on their route stop are skipped.
        ArrayList stopsPerRouteControl = pdStop.getCollection(trans, sc);
        Iterator itSTOPS = stopsPerRouteControl.iterator();
        while (itSTOPS.hasNext())
        {
          Stop stop = (Stop) itSTOPS.next();
          if (stop.getRouteStop() == null)
          {
            continue;
          }
          pdRouteStop.loadInfo(trans, stop.getRouteStop());
          if (stop.getRouteStop().getSoilTickets() <= 0)
          {
            continue;
          }
          // create soil ticket if it doesn't exist
          long soilTicketID = 0;
          try
          {
            errorMessage = "Cannot find soilticket for stop " + stop.getStopNumber() + " " + "/route" + " " + rc.getRoute().getRouteNumber() + " " + "/day" + " " + rc.getDrivingDate() + " " + "/customer" + " " + stop.getCustomer().getNumber();
            // An exhausted result leaves 0, meaning no ticket exists for the stop.
            soilTicketID = HelperService.getIDByCode(trans, "SOILTICKET", "STOP_ID", "SOILTICKET_ID", Long.valueOf(stop.getID()));
          }
          catch (ExhaustedResultSetException e)
          {
          }
          catch (Exception e)
          {
            proxyPL.setErrorMessage(errorMessage + e.getMessage());
          }
          if (soilTicketID == 0)
          {
            createSoilTicket(proxyPL, trans, rc, stop);
            trans.commit();
          }
          else
          {
            proxyPL.setMessage("For stop " + stop.getStopNumber() + " " + "soil ticket is already generated!");
          }
        } // for stops per route control
        // The route control is marked with soil tickets printed after all its stops.
        pdRouteControl.updateColumn(trans, "RouteControl", "SOILTICKETSPRINTED", rc.getID(), "Y");

      }
      trans.commit();
    }
    catch (ServerArchipelException | ProcessCancelledException e)
    {
      // Uncommitted work is rolled back and the error reported.
      trans.rollback();
      proxyPL.setErrorMessage(errorMessage + " " + e.getMessage());
      ExceptionHandlerServer.handleWithLogOnly(e, errorMessage);
      return;
    }
    finally
    {
      TransactionManager.getInstance().releaseTransaction(trans);

      proxyPL.endProcess(session);
    }
  }

  //Soil Ticket generic methods
  //	 ---------------------------------------------------------------------
  protected void createSoilTicket(ProxyCallbackProgressListener proxyPL, Transaction trans, RouteControl routeControl, Stop stop)
  {
    // Builds a soil ticket for a stop with one line per soil product-list entry, skipping the
    // special size; without lines nothing is created. Count, import and export dates start at the
    // maximum date. Errors are reported, not thrown.
    String errorMessage = "";
    try
    {
      SoilTicket soilTicket = new SoilTicket();
      soilTicket.setCustomer(stop.getCustomer());
      soilTicket.setStop(stop);
      soilTicket.setRouteControl(routeControl);
      soilTicket.setRouteStopNumber(stop.getStopNumber());
      soilTicket.setInvoiceNumber(0);
      soilTicket.setInvoiceDate(routeControl.getDrivingDate());
      soilTicket.setProcessBusinessUnit(getActualBusinessUnit());
      soilTicket.setCountDate(ABSUtil.getABSMaxDate());
      soilTicket.setImportDate(ABSUtil.getABSMaxDate());
      soilTicket.setExportDate(ABSUtil.getABSMaxDate());
      soilTicket.setEmployee(null);
      soilTicket.setAllSoilTicketsLines(new ArrayList());
      // get the soil lines and create soil lines on ticket 
      errorMessage = "Cannot find soil lines";
      ArrayList soilPLPC = pdProductListPerCustomer.getSoilPLPC(trans, stop.getCustomer(), routeControl.getDrivingDate());
      if (soilPLPC != null)
      {
        Iterator itSoilPLPC = soilPLPC.iterator();
        while (itSoilPLPC.hasNext())
        {
          errorMessage = "";
          ProductListPerCustomer plpc = (ProductListPerCustomer) itSoilPLPC.next();
          if (plpc.getSizeDefinition().getID() == pdProductListPerCustomer.getSpecialSizeID())
          {
            // special size - skip
            continue;
          }
          SoilTicketLine stl = new SoilTicketLine(-1);
          stl.setProduct(plpc.getProduct());
          stl.setSizeDefinition(plpc.getSizeDefinition());
          stl.setFinishingMethod(plpc.getFinishingMethod());
          // Each line copies the delayed-even-exchange value so later date logic follows the
          // product list.
          stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
          stl.setUnrelatedLoan(false);
          stl.setDbFlag('I');
          soilTicket.getAllSoilTicketsLines().add(stl);
        }
      }
      // no lines generated
      if (soilTicket.getAllSoilTicketsLines() == null || soilTicket.getAllSoilTicketsLines().size() == 0)
      {
        proxyPL.setErrorMessage("No soil lines found. Soil ticket for stop " + stop.getStopNumber() + " " + "cannot be created.");
        return;
      }
      errorMessage = "Cannot create soil ticket for stop " + stop.getStopNumber();
      // The ticket and its 'I'-flagged lines are inserted.
      pdSoilTicket.create(trans, soilTicket);
      proxyPL.setMessage("For stop " + stop.getStopNumber() + " " + "generated soil ticket" + " " + soilTicket.getSoilTicketNumber());
    }
    catch (ServerArchipelException | ProcessCancelledException e)
    {
      proxyPL.setErrorMessage(errorMessage + " " + "Soil ticket for stop" + " " + "cannot be created");

    }
  }

  
  //	 ---------------------------------------------------------------------
  private PackingNote createCorrectionDeliveryNote(Transaction trans, InvoiceHeader invoice, ArrayList invoiceLines) throws Exception
  {
    // Builds a correction packing note of origin 3 for the invoice's delivered-quantity
    // adjustments, dated on the invoice date, with status 10 of group PN. A missing default plant
    // department stops it.
    PackingNote pn = new PackingNote();
    ArrayList pnl = new ArrayList(invoiceLines.size());
    Department dep = new Department(pdDepartment.getFirstDepartmentOfCustomer(trans, invoice.getCustomer().getID()));
    pdDepartment.loadInfo(trans, dep);
    DistributionPoint dip = new DistributionPoint(pdDistributionPoint.getFirstDistributionPointOfDepartment(trans, dep.getID()));
    pdDistributionPoint.loadInfo(trans, dip);
    pn.setNoteNumber(pdPackingNote.getNoteNumber(trans, getActualBusinessUnit().getCode()));
    pn.setProductionDate(invoice.getInvoiceDate());
    pn.setDeliveryDate(invoice.getInvoiceDate());
    pn.setStatus(new Status(AppServer.getInstance().getStatusID("PN", "10", session.getLocale())));
    pn.setRemark(resSettlement.getString("msgCompleteSettlement_24"));
    pn.setDistributionPoint(dip);
    pn.setDeliveryPoint(dip.getDeliveryPoint());
    pn.setTransportArticle(pdTransportArticle.getDefaultTransportArticle(trans));
    pn.setProcessBU(getActualBusinessUnit());
    pn.setInvoiceBU(invoice.getInvoiceBusinessUnit());

    // default PlantDepartment!!!
    pn.setPlantDepartment(session.getDefaultPlantDepartmentForSession());
    if (pn.getPlantDepartment() == null)
    {
      throw new ServerArchipelException(resSettlement.getString("msgCompleteSettlement_26"));
    }

    pn.setRoute(invoice.getRouteStop() != null ? invoice.getRouteStop().getRoute() : null);
    if (invoice.getStop() != null)
    {
      pdStop.loadInfo(trans, invoice.getStop());
    }
    pn.setStop(invoice.getStop());
    pn.setStopNumber(invoice.getStop() != null ? invoice.getStop().getStopNumber() : 0);
    pn.setRouteControl(invoice.getRouteControl());
    // other for correction
    pn.setSequenceNumber((byte) 1);
    pn.setOccupancy(dep.getOccupancy());
    pn.setInvoiceHeaderShortCut(invoice);
    pn.setOriginalDate(invoice.getInvoiceDate());
    pn.setEndDateForUse(invoice.getInvoiceDate());
    pn.setOrigin(3);
    pn.setDayNumber(ABSUtil.getABSDayOfWeek(invoice.getInvoiceDate()));
    pn.setCorrectedNoteNumber(0);
    pn.setConsignmentNoteID(-1);
    

    // lines
    Iterator invoiceLinesIterator = invoiceLines.iterator();
    while (invoiceLinesIterator.hasNext())
    {
      InvoiceLineProduct invoiceline = (InvoiceLineProduct) invoiceLinesIterator.next();
      // Lines with the same product, size and finishing method are merged. Example: adjustments +3
      // and -1 give one line of 2.
      PackingNoteLine pnlFound = getExistingPackingNoteLine(pnl, invoiceline);
      if (pnlFound != null)
      {
        pnlFound.setDeliveredAmount(pnlFound.getDeliveredAmount() + (int) invoiceline.getAdjustmentDeliveredQty());
        pnlFound.setInvoiceHeader(invoice);
        continue;
      }
      PackingNoteLine line = new PackingNoteLine();
      line.setDbFlag('I');
      line.setProduct(invoiceline.getProduct());
      line.setSizeDefinition(invoiceline.getSizeDefinition());
      line.setFinishingMethod(invoiceline.getFinishingMethod());
      line.setDeliveredAmount((int) invoiceline.getAdjustmentDeliveredQty());
      line.setCustomCode(invoiceline.getCode());
      // Descriptions longer than 30 characters are cut to 30.
      if (invoiceline.getDescription() != null && invoiceline.getDescription().length() > 30)
      {
        line.setCustomDesc(invoiceline.getDescription().substring(0, 30)); // truncate
      }
      else
      {
        line.setCustomDesc(invoiceline.getDescription());
      }
      line.setAdjustmentReason(invoiceline.getAdjustmentReason());
      line.setOrigin(3);
      line.setInvoiceHeader(invoice);
      line.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(trans
              , invoice.getInvoiceDate()
              , invoice.getCustomer().getID()
              , invoiceline.getProduct().getID()
              , invoiceline.getSizeDefinition().getID()
              , invoiceline.getFinishingMethod().getID())
      );
      line.setPackingNote(pn);
      pnl.add(line);
    }
    pn.setAllPackingNoteLines(pnl);
    pdPackingNote.create(trans, pn);
    return pn;
  }

  //	 ---------------------------------------------------------------------
  /**
   * Finds the line with the same product, size and finishing method as the invoice line.
   * @param pnls packing note lines to search
   * @param il invoice line to match
   * @return the matching packing note line, or null if none
   */
  private PackingNoteLine getExistingPackingNoteLine(ArrayList pnls, InvoiceLineProduct il)
  {
    // Returns the first line matching product, size and finishing method by equals, else null.
    if (pnls == null || pnls.size() < 1)
    {
      return null;
    }
    Iterator it = pnls.iterator();
    while (it.hasNext())
    {
      PackingNoteLine pnl = (PackingNoteLine) it.next();
      if (il.getProduct().equals(pnl.getProduct())
              && il.getSizeDefinition().equals(pnl.getSizeDefinition()) && il.getFinishingMethod().equals(pnl.getFinishingMethod()))
      {
        return pnl;
      }
    }
    return null;
  }

  // ---------------------------------------------------------------------
  public SoilCount getSoilCount(long dipID, long customerID, long ldate) throws ServerArchipelException
  {
    // Delegates without circulating inventory.
    return getSoilCount(dipID, customerID, ldate, false);
  }

  // ---------------------------------------------------------------------
  public SoilCount getSoilCount(long dipID, long customerID, long ldate, boolean loadCircInventory) throws ServerArchipelException
  {
    return getSoilCount(dipID, customerID, ldate, loadCircInventory, false);
  }

  // ---------------------------------------------------------------------
  public SoilCount getSoilCount(long dipID, long customerID, long ldate, boolean loadCircInventory, boolean alsoLoanProd) throws ServerArchipelException
  {
    // Converts the long date, uses its own transaction and returns null on any error.
    Date date = ABSUtil.fromLongToDate(ldate);
    Transaction trans = null;
    try
    {
      trans = TransactionManager.getInstance().getTransaction(session);
      return getSoilCount(trans, dipID, customerID, date, false, loadCircInventory, false, alsoLoanProd, null);

    }
    catch (Exception e)
    {
      ExceptionHandlerServer.handle(e);
      return null;
    }
    finally
    {
      if (trans != null)
      {
        TransactionManager.getInstance().releaseTransaction(trans);
      }
    }
  }

  public ArrayList getSoilCounts(Transaction trans, RouteControl routeControl, boolean loadDeliveryScheme, boolean loadCircInv, long stop_id) throws ServerArchipelException
  {
    // Delegates with isForRouteAssistant false.
    return getSoilCounts(trans, routeControl, loadDeliveryScheme, loadCircInv, stop_id, false);
  }

	/**
	 * Gibt eine ArrayList mit allen SoilCount Objekten wieder
	 * @return ArrayList mit SoilCount Objekten
	 * @throws ServerArchipelException
	 */
	public ArrayList getSoilCounts(Transaction trans, RouteControl routeControl, boolean loadDeliveryScheme, boolean loadCircInv, long stop_id, boolean isForRouteAssistant) throws ServerArchipelException
	{
		// Builds soil counts for every active distribution point of a route control; a stop ID
		// other than -1 limits lines to existing ones. Returns null on error.
		try
		{
			boolean onlyExisting = false;
			if (stop_id != -1)
				onlyExisting = true;

			boolean hasInternalCalc = false;

			try
			{
				hasInternalCalc = AppServer.getInstance().hasModule(session.getCurrentBusinessUnit().getPlant().getCode(), "INTERNALCALC");
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handle(e);
			}

			ArrayList soilCounts = new ArrayList();
			/*
			 * für jede DistributionPoint
			 */
			ArrayList dipPerRouteControl = pdDistributionPoint.getAllActiveDistrPointsForRouteControl(trans, routeControl.getID(), stop_id);

			if (dipPerRouteControl == null || dipPerRouteControl.size() <= 0)
				return soilCounts;

			long previousCustomerID = -1;
			Stop firstStopPerCustomer = null;

			Iterator itDip = dipPerRouteControl.iterator();
			while (itDip.hasNext())
			{
				DistributionPoint dip = (DistributionPoint) itDip.next();
				// One count per processing BU of the distribution point's customer.
				ArrayList soilCountsPerDP = getAllSoilCount(trans, dip.getID(), routeControl.getDrivingDate(), hasInternalCalc, null, dip.getDepartment().getCustomer().getID());
				/*
				 * Für jede Zeile im DB
				 */
				Iterator itSCL = soilCountsPerDP.iterator();
				while (itSCL.hasNext())
				{
					SoilCount soilCount = (SoilCount) itSCL.next();
					soilCount = getSoilCount(trans, dip.getID(), dip.getDepartment().getCustomer().getID(), routeControl.getDrivingDate(), loadDeliveryScheme, loadCircInv, onlyExisting, false, soilCount, hasInternalCalc, null, isForRouteAssistant);
					// The first stop for the delivery point is used, else the customer's first
					// stop, reloaded when the customer changes.
					Stop stop = pdStop.getFirstStopForDeliveryPoint (trans, dip.getDepartment().getCustomer().getID(), routeControl.getID(), dip.getDeliveryPoint().getID());
					// Set distribution point to soil count so later it can be used in settlement
					soilCount.setDistributionPoint(dip);

					// In an case when several DPs are related to the same customer then the same stop is assigned to each DP even if
					// this DP is not filled into current soil count (and not actually related to current stop)
					// now new stop loaded only if customer is changed, otherwise first stop of the customer is assigned
					if (previousCustomerID != dip.getDepartment().getCustomer().getID()) {
						ArrayList stops = pdStop.getStopsForCustomerInRouteControl (trans, dip.getDepartment().getCustomer().getID(), routeControl.getID(), true);
						firstStopPerCustomer = (Stop) stops.get(0);
					}
					soilCount.setStop(stop == null ? firstStopPerCustomer : stop);
					previousCustomerID = dip.getDepartment().getCustomer().getID();
					soilCounts.add(soilCount);
				}
			}
			return soilCounts;

		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	/**
	 * Get SoilCount for given date and distribution point.
	 * @return SoilCount
	 * @throws ServerArchipelException
	 *             Exception which indicates a problem in the server context.
	 */
	protected SoilCount getSoilCount(Transaction trans, long dipID, long customerID, Date date) throws ServerArchipelException
	{
		// Delegates with no delivery scheme or circulating inventory.
		return getSoilCount(trans, dipID, customerID, date, false, false);
	}

	/**
	 * Get SoilCount for given date and distribution point.
	 * @return SoilCount
	 * @throws ServerArchipelException
	 *             Exception which indicates a problem in the server context.
	 */
	protected SoilCount getSoilCount(Transaction trans, long dipID, long customerID, Date date, boolean loadDeliveryScheme, boolean loadCircInv) throws ServerArchipelException
	{
		return getSoilCount(trans, dipID, customerID, date, loadDeliveryScheme, loadCircInv, false);
	}

	/**
	 * Get SoilCount for given date and distribution point.
	 * @return SoilCount
	 * @throws ServerArchipelException
	 *             Exception which indicates a problem in the server context.
	 */
	protected SoilCount getSoilCount(Transaction trans, long dipID, long customerID, Date date, boolean loadDeliveryScheme, boolean loadCircInv, boolean onlyExisting) throws ServerArchipelException
	{
		return getSoilCount(trans, dipID, customerID, date, loadDeliveryScheme, loadCircInv, onlyExisting, false, null);
	}

	protected ArrayList getAllSoilCount(Transaction trans, long dipID, Date date, boolean forInternalCalc, BusinessUnit processingBU) throws ServerArchipelException
	{
		return getAllSoilCount(trans, dipID, date, forInternalCalc, processingBU, 0);
	}

	/**
	 * Loads counts for the distribution point and date, then creates missing ones per BU. Example:
	 * existing count for BU A with BUs A and B creates one for B.
	 */
	protected ArrayList getAllSoilCount(Transaction trans, long dipID, Date date, boolean forInternalCalc, BusinessUnit processingBU, long customerID) throws ServerArchipelException
	{
		ArrayList soilCountList = new ArrayList();
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("distributionPointLink", 1, Long.valueOf(dipID), 9);
		sc.addCondition("countDate", 1, date, 9);
		if (forInternalCalc)
			sc.addCondition("forInternalCalc", 1, Long.valueOf(-1), 9);
		soilCountList = pdSoilCount.getCollection(trans,sc);

		if (forInternalCalc)
		{
			ArrayList<BusinessUnit> buList = pdCustomerActivities.getAllInternalRelatedBU(trans, session.getCurrentBusinessUnit().getID(), customerID);

			for (int i = 0; i < buList.size(); i++)
			{
				boolean create = true;
				/**
				 * check wether a corresponding SoilCount already exists. In case it exists the loop is jumpt over
				 */
				if (soilCountList != null && soilCountList.size() > 0)
				{
					for (int j = 0; j < soilCountList.size(); j++)
					{
						SoilCount slc = (SoilCount) soilCountList.get(j);
						if (slc.getProcessBusinessUnit().getID() == (buList.get(i)).getID())
						{
							create = false;
							break;
						}
					}
				}
				if (create)
				{
					SoilCount soilCount = null;
					soilCount = new SoilCount();
					soilCount.setDistributionPoint(new DistributionPoint(dipID));
					soilCount.setCountDate(date);
					soilCount.setProcessBusinessUnit(buList.get(i));
					soilCount.setID(pdSoilCount.create(trans, soilCount));
					pdSoilCount.loadInfo(trans,soilCount);
					soilCountList.add(soilCount);
				}
			}
		}
		else
		{
			ArrayList<BusinessUnit> buList = pdCustomerActivities.getAllProcessingBUForCustomerSoiledPLPC(trans, date, customerID);

			for (int i = 0; i < buList.size(); i++)
			{
				boolean create = true;
				/**
				 * check wether a corresponding SoilCount already exists. In case it exists the loop is jumpt over
				 */
				if (soilCountList != null && soilCountList.size() > 0)
				{
					for (int j = 0; j < soilCountList.size(); j++)
					{
						SoilCount slc = (SoilCount) soilCountList.get(j);
						if (slc.getProcessBusinessUnit().getID() == (buList.get(i)).getID())
						{
							create = false;
							break;
						}
					}
				}
				if (create)
				{
					SoilCount soilCount = null;
					soilCount = new SoilCount();
					soilCount.setDistributionPoint(new DistributionPoint(dipID));
					soilCount.setCountDate(date);
					soilCount.setProcessBusinessUnit(buList.get(i));
					soilCount.setID(pdSoilCount.create(trans, soilCount));
					pdSoilCount.loadInfo(trans,soilCount);
					soilCountList.add(soilCount);
				}
			}
		}

		return soilCountList;
	}

	/**
	 * Get SoilCount for given date and distribution point.
	 * @return SoilCount
	 * @throws ServerArchipelException
	 *             Exception which indicates a problem in the server context.
	 */
	protected SoilCount getSoilCount(Transaction trans, long dipID, long customerID, Date date, boolean loadDeliveryScheme, boolean loadCircInv, boolean onlyExisting, boolean alsoLoanProd, SoilCount soilCount) throws ServerArchipelException
	{
		return getSoilCount(trans, dipID, customerID, date, loadDeliveryScheme, loadCircInv, onlyExisting, alsoLoanProd, soilCount, false, null);
	}

	/**
	 * Get SoilCount for given date and distribution point.
	 * @return SoilCount
	 * @throws ServerArchipelException
	 *             Exception which indicates a problem in the server context.
	 */
	protected SoilCount getSoilCount(Transaction trans, long dipID, long customerID, Date date, boolean loadDeliveryScheme, boolean loadCircInv, boolean onlyExisting, boolean alsoLoanProd, SoilCount soilCount, boolean forInternalCalc, BusinessUnit processingBU) throws ServerArchipelException
	{
		return getSoilCount(trans, dipID, customerID, date, loadDeliveryScheme, loadCircInv, onlyExisting, alsoLoanProd, soilCount, forInternalCalc, processingBU, false);
	}

	/**
	 * Get SoilCount for given date and distribution point.
	 * @return SoilCount
	 * @throws ServerArchipelException
	 *             Exception which indicates a problem in the server context.
	 */
	protected SoilCount getSoilCount(Transaction trans, long dipID, long customerID, Date date, boolean loadDeliveryScheme, boolean loadCircInv, boolean onlyExisting, boolean alsoLoanProd, SoilCount soilCount, boolean forInternalCalc, BusinessUnit processingBU, boolean isForRouteAssistant) throws ServerArchipelException
	{
		return getSoilCount(trans, dipID, customerID, date, loadDeliveryScheme, loadCircInv, onlyExisting, alsoLoanProd, soilCount, forInternalCalc, processingBU, isForRouteAssistant, false, false, -1);
	}

	/**
	 * Get SoilCount for given date and distribution point.
	 * @return SoilCount
	 * @throws ServerArchipelException
	 *             Exception which indicates a problem in the server context.
	 */
	protected SoilCount getSoilCount(Transaction trans, long dipID, long customerID, Date date, boolean loadDeliveryScheme, boolean loadCircInv, boolean onlyExisting, boolean alsoLoanProd, SoilCount soilCount, boolean forInternalCalc, BusinessUnit processingBU, boolean isForRouteAssistant, boolean fromSoilCountEntryPerCons, boolean calledFromCleanroomBatch, long washingProcessID) throws ServerArchipelException
	{
		// Chooses the count for the current BU, syncs delayed exchange, adds new lines from
		// product lists and unrelated loans, stores, commits and reloads the lines.
		ArrayList soilCountList = null;
		SelectionCriteria sc = new SelectionCriteria();
		if (fromSoilCountEntryPerCons)
			sc.addCondition("fromSoilCountEntryPerCons", -1, Long.valueOf(dipID), -1);

		if (soilCount == null || isForRouteAssistant)
		{
			soilCountList = getAllSoilCount(trans, dipID, date, forInternalCalc, processingBU, customerID);

			if (soilCountList == null || soilCountList.size() < 1)
				return null;
			/**
			 * If more than one SoilCount is available, the soilCount of the current BU is selected
			 */
			boolean foundCurrentBU = false;
			if (soilCountList.size() != 0)
			{
				for (int i = 0; i < soilCountList.size(); i++)
				{
					soilCount = (SoilCount) soilCountList.get(i);
					// The current BU's count is preferred; else the first is used.
					if (soilCount.getProcessBusinessUnit().getID() == session.getCurrentBusinessUnit().getID())
					{
						foundCurrentBU = true;
						break;
					}
				}
				// if the current BU cant be found yet the first soilCount is selected
				if (!foundCurrentBU)
					soilCount = (SoilCount) soilCountList.get(0);
			}
			else
				soilCount = new SoilCount();
		}

		ArrayList initialLines = null;
		if (forInternalCalc && soilCountList != null)
		{
			for (int i = 0; i < soilCountList.size(); i++)
			{
				SoilCount soilCountTemp = (SoilCount) soilCountList.get(i);
				soilCount.getAllSoilLines().addAll(pdSoilCountLine.loadAll(trans, sc, soilCountTemp.getID(), false, customerID, -1, calledFromCleanroomBatch ? date : null, true, calledFromCleanroomBatch, washingProcessID));
			}
		}
		else
			pdSoilCountLine.loadAll(trans, sc, soilCount.getID());

		initialLines = soilCount.getAllSoilLines();
		int delayevenexchange = 0;

		if (initialLines != null)
		{
			for (int i = 0; i < initialLines.size(); i++)
			{
				SoilCountLine soilCountLine = (SoilCountLine) initialLines.get(i);
				delayevenexchange = pdProductListPerCustomer.getDelayedEvenExchangeFromPLCP(trans, customerID, soilCountLine.getProduct().getID(), soilCountLine.getSizeDefinition().getID(), soilCountLine.getFinishingMethod().getID());
				// A changed delayed-exchange value is stored at once.
				if (soilCountLine.getDelayedEvenExchange() != delayevenexchange)
				{
					soilCountLine.setDelayedEvenExchange(delayevenexchange);
					pdSoilCountLine.store(trans,soilCountLine);
				}
			}
		}

		ArrayList allLines = new ArrayList();
		if (!onlyExisting)
		{
			ArrayList allPLPC = null;
			if (!forInternalCalc)
			{
				allPLPC = pdProductListPerCustomer.getCollectionForSoilCount(trans, dipID, customerID, date, soilCount.getID(), alsoLoanProd, soilCount.getProcessBusinessUnit().getID(), calledFromCleanroomBatch, washingProcessID);
			}
			else
			{
				allPLPC = pdProductListPerCustomer.getCollectionForSoilCountInternalCalc(trans, dipID, customerID, date, soilCount, alsoLoanProd, calledFromCleanroomBatch, washingProcessID);
			}
			/**
			 * Only active delivery scheme articles are shown in the soil count if set in the setting.
			 */
			try
			{
				soilCountCheckDelScheme = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(), "SOILCOUNTCHECKDELSCHEME");
			}
			catch (Exception exception)
			{
				ExceptionHandlerServer.handleWithLogOnly(exception, "Error getting system setting SOILCOUNTCHECKDELSCHEME");
				soilCountCheckDelScheme = 0;
			}

			if (soilCountCheckDelScheme == 1)
			{
				// SOILCOUNTCHECKDELSCHEME 1 filters new lines to active delivery schemes.
				allPLPC = pdProductListPerCustomer.getSoilCountFilteredOnDeliveryScheme(trans, allPLPC, dipID, date);
			}

			if (allPLPC != null)
			{
				Iterator it = allPLPC.iterator();
				while (it.hasNext())
				{
					ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
					SoilCountLine scl = new SoilCountLine();
					scl.setSoilCount(soilCount);
					scl.setProduct(plpc.getProduct());
					scl.setSizeDefinition(plpc.getSizeDefinition());
					scl.setFinishingMethod(plpc.getFinishingMethod());
					scl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					scl.setUnrelatedLoan(false);
					// -999 marks counts not yet entered.
					scl.setCountConverted(-999);
					scl.setCountKeyPad(-999);
					scl.setCountLightFrame(-999);
					scl.setCountAbused(0);
					scl.setPlpc(plpc);

					scl.setDbFlag('I');

					allLines.add(scl);
				}
			}

			// Get the Not related loans
			ArrayList allUnrelatedLoans = pdUnrelatedLoan.getCollectionForSoilTicket(trans, customerID, date, calledFromCleanroomBatch);

			if (allPLPC != null)
			{
				Iterator it = allUnrelatedLoans.iterator();
				while (it.hasNext())
				{
					UnrelatedLoan unrelatedLoan = (UnrelatedLoan) it.next();
					SoilCountLine scl = new SoilCountLine();
					scl.setSoilCount(soilCount);
					scl.setProduct(unrelatedLoan.getProduct());
					scl.setSizeDefinition(unrelatedLoan.getSizeDefinition());
					ArrayList prodFinMeths = pdProductFinishingMethod.loadAll(trans, unrelatedLoan.getProduct().getID(), true, false);
					if (prodFinMeths == null || prodFinMeths.size() == 0)
						continue;
					scl.setFinishingMethod((FinishingMethod) prodFinMeths.get(0));
					scl.setUnrelatedLoan(true);
					// An existing line for the loan is skipped.
					if (pdSoilCountLine.getUnique(trans,scl) > -1)
					{
						continue;
					}
					scl.setCountConverted(-999);
					scl.setCountKeyPad(-999);
					scl.setCountLightFrame(-999);
					scl.setCountAbused(0);
					// try to get PLPC
					try
					{
						ProductListPerCustomer plpc = pdProductListPerCustomer.getProductListPerCustomer(trans,date, customerID, scl.getProduct().getID(), scl.getSizeDefinition().getID(), scl.getFinishingMethod().getID());
						scl.setPlpc(plpc);
					}
					catch (Exception e)
					{
						ExceptionHandlerServer.handle(e);
					}
					if (calledFromCleanroomBatch)
					{
						if (scl.getPlpc() == null)
							scl.setPlpc(new ProductListPerCustomer());
						scl.getPlpc().setSoilWeight(scl.getPlpc().getSoilWeight() > 0.0 ? scl.getPlpc().getSoilWeight() : scl.getProduct().getTheoreticalWeight());
					}

					scl.setDbFlag('I');

					// Cleanroom lines must match the chosen washing alternative.
					long washingProcessToCheck = -1;
					if (calledFromCleanroomBatch && scl.getPlpc() != null)
						washingProcessToCheck = (scl.getPlpc().getWashProcess() != null) ? scl.getPlpc().getWashProcess().getID() : scl.getProduct().getWashingProcess().getID();
					/*
					 * For choosen alternative
					 */
					if (washingProcessToCheck == -1 || pdWashingProcessAlternative.washingProcessMatchesAlternative(trans,washingProcessToCheck, washingProcessID))
						allLines.add(scl);
				}
				soilCount.setAllSoilLines(allLines);
				if (!forInternalCalc)
				{
					pdSoilCount.store(trans,soilCount);
					pdSoilCount.loadInfo(trans,soilCount);
				}
				else
				{
					// Internal calc distributes lines to the count of their product list's BU.
					ArrayList allLinesTemp = new ArrayList();
					if (soilCountList != null && soilCountList.size() > 0)
					{
						for (int i = 0; i < soilCountList.size(); i++)
						{
							SoilCount soilCountTemp = (SoilCount) soilCountList.get(i);
							ArrayList soilLinesTemp = new ArrayList();
							for (int j = 0; j < allLines.size(); j++)
							{
								SoilCountLine sclTemp = (SoilCountLine) allLines.get(j);
								if (sclTemp.getPlpc() != null && sclTemp.getPlpc().getProcessBU_ID() == soilCountTemp.getProcessBusinessUnit().getID())
								{
									soilLinesTemp.add(sclTemp);
								}
							}
							soilCountTemp.setAllSoilLines(soilLinesTemp);
							pdSoilCount.store(trans,soilCountTemp);
							pdSoilCount.loadInfo(trans,soilCountTemp);

							if (loadCircInv)
								soilLinesTemp = pdSoilCountLine.loadAll(trans, sc, soilCountTemp.getID(), true, customerID, dipID, date, true, calledFromCleanroomBatch, washingProcessID);
							else
								soilLinesTemp = pdSoilCountLine.loadAll(trans, sc, soilCountTemp.getID(), false, customerID, -1, calledFromCleanroomBatch ? date : null, true, calledFromCleanroomBatch, washingProcessID);
							/**
							 * If set to load delivery scheme, the delivery scheme (BU) of the corresponding line is set. ONLY if a delivery scheme is in the soilcountline it will be used, also if it doesn't exist in the
							 * delivery scheme. If no DeliverySchemeArticle is set in the SoilCountLine than the one from the delivery Scheme is set.
							 */
							if (loadDeliveryScheme && soilLinesTemp != null && soilLinesTemp.size() > 0)
							{
								SoilCountLine soilcountline = null;
								Iterator itTemp = soilLinesTemp.iterator();
								while (itTemp.hasNext())
								{
									soilcountline = (SoilCountLine) itTemp.next();
									// the delivery scheme of the soil count is always the most important, even if it is null
									soilcountline.setDeliverySchemeToDisplay(soilcountline.getDeliveryScheme());
									// only if the soil count article is empty, the one of the delivery scheme is loaded.
									if (soilcountline.getDeliveryScheme() == null)
										soilcountline.setDeliverySchemeToDisplay(pdSoilCountLine.getDeliverySchemeForSoilCountLine(trans,date, dipID, soilcountline.getProduct().getID(), soilcountline.getSizeDefinition().getID(), soilcountline.getFinishingMethod().getID()));
								}
							}

							allLinesTemp.addAll(soilLinesTemp);
						}
					}
					allLines = allLinesTemp;
					if (soilCount.getProcessBusinessUnit() != null)
						soilCount.setProcessBusinessUnit(pdBusinessUnit.getBusinessUnitCodeAndDesc(trans,soilCount.getProcessBusinessUnit().getID()));
				}
			}


			// Commits the caller's transaction so the new lines are stored before reloading.
			trans.commit();
		}
		if (!forInternalCalc)
		{
			if (loadCircInv)
				allLines = pdSoilCountLine.loadAll(trans, sc, soilCount.getID(), true, customerID, dipID, date, false, calledFromCleanroomBatch, washingProcessID);
			else
				allLines = pdSoilCountLine.loadAll(trans, sc, soilCount.getID(), false, -1, -1, calledFromCleanroomBatch ? date : null, false, calledFromCleanroomBatch, washingProcessID);
			/**
			 * If set to load delivery scheme, the delivery scheme (BU) of the corresponding line is set. ONLY if a delivery scheme is in the soilcountline it will be used, also if it doesn't exist in the delivery
			 * Scheme. If no DeliverySchemeArticle is set in the SoilCountLine than the one from the delivery Scheme is set.
			 */
			if (loadDeliveryScheme && allLines != null && allLines.size() > 0)
			{
				SoilCountLine soilcountline = null;
				Iterator it = allLines.iterator();
				while (it.hasNext())
				{
					soilcountline = (SoilCountLine) it.next();

					// the delivery scheme of the soil count is always the most important, even if it is null
					soilcountline.setDeliverySchemeToDisplay(soilcountline.getDeliveryScheme());
					// only if the soil count article is empty, the one of the delivery scheme is loaded.
					if (soilcountline.getDeliveryScheme() == null)
						soilcountline.setDeliverySchemeToDisplay(pdSoilCountLine.getDeliverySchemeForSoilCountLine(trans,date, dipID, soilcountline.getProduct().getID(), soilcountline.getSizeDefinition().getID(), soilcountline.getFinishingMethod().getID()));
				}
			}

		}
		soilCount.setAllSoilLines(allLines);
		return soilCount;
	}

	// Creates a log file in the "processes" log folder, named after the current minute.
	// lastLogMask makes sure that several calls within the same minute do not
	// get the same log file name.
	protected final static SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");

	protected static String lastLogMask = "";

	/**
	 * Creates a log file named by the current minute in the processes folder. Example: a second
	 * call at 10h05 gets the 10h06 mask. Synchronized because the format and last mask are static.
	 */
	public static synchronized File createLogFile(String directory, String fileName) {
		Calendar cal = Calendar.getInstance();
		String logMask = sdf.format(cal.getTime());
		while (logMask.equals(lastLogMask)) {
			cal.add(Calendar.MINUTE, 1);
			logMask = sdf.format(cal.getTime());
		}
		lastLogMask = logMask;
		fileName += "_" + logMask + ".log";
		final String folder = ABSFolders.getInstance().getLogFolder() + "processes";
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}

	public void setForNotVisitCustDaysUseCurrentDate(boolean bNotExit) {
		// Controls the fallback in writeDeliveryVariationsSoilCount.
		setNotExitForNotVistingDate=bNotExit;
	}

	public BusinessUnit getActualBusinessUnit() {
		// Falls back to the session's business unit when no override is set.
		return actualBusinessUnit != null ? actualBusinessUnit : session.getCurrentBusinessUnit();
	}

	public void setActualBusinessUnit(BusinessUnit actualBusinessUnit) {
		this.actualBusinessUnit = actualBusinessUnit;
	}

	/**
	 * at this point thebusiness unit from the arTrans object should not be null
	 * 
	 * @return the id of the created ARTransaction, or -1 if it could not be created
	 */
	public long createArTransactionWithExtraLog(Transaction trans, ARTransaction arTrans, InvoiceHeader invoice){
		// Creates the AR transaction with origin 3; on failure logs details and any other existing
		// transaction, then returns -1.
		long otherArTransactionID = -1L;
		try{
			arTrans.setOrigin(3);
			return pdARTransaction.create(trans, arTrans);
		}catch(Exception e){
			Date date = new Date(System.currentTimeMillis());
			Exception exe = new Exception();
			if(invoice != null){
				ExceptionHandlerServer.handleWithLogOnly(exe, "Error in creating artransaction in complete settlement : " + date +  " BusinessUnit_id : " +
						(session.getCurrentBusinessUnit() != null ? session.getCurrentBusinessUnit().getID() : -1) +
						" For invoice nr : " + invoice.getInvoiceNumber() + " invoice_id" + invoice.getID() + " invoice status" + (invoice.getStatus() != null ? invoice.getStatus().getID() : -1)); 
			}
			try{
				otherArTransactionID = pdARTransaction.verifyIfAnyOtherTransactionExist(trans,
					arTrans.getBusinessUnit().getID(),
					arTrans.getARTransactionType().getID(),
					arTrans.getDebitCredit(),
					arTrans.getOriginalArtransaction());
			}catch(Exception ex){
				ExceptionHandlerServer.handleWithLogOnly(ex , "Error in finding the other artransaction that exists !");
			}
			ExceptionHandlerServer.handleWithLogOnly(exe , "ARTransaction_id for the existing one is : " + otherArTransactionID);
			
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return -1L;
		}
	}

	
	/**
	 * @return the SoilCount object for the given date
	 * @throws ServerArchipelException
	 */
	public SoilCount getSoilCountForInternalCalc(Transaction trans, long dipID, long customerID,
			long ldate, boolean loadCircInventory, BusinessUnit  processingBU, boolean fromSoilCountEntryPerCons, boolean calledFromCleanroomBatch, long washingProcessID)
	throws ServerArchipelException{

		// Internal calc variant; errors return null.
		Date date = ABSUtil.fromLongToDate(ldate);
		try {
			return getSoilCount(trans, dipID, customerID, date, false, loadCircInventory, false, false , null, 
					true, processingBU, false, fromSoilCountEntryPerCons, 
					calledFromCleanroomBatch, washingProcessID);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	public void updateRouteControlTotals(RouteControl routeControl) throws ServerArchipelException{
		// Copies invoice sums onto the route control totals; null is ignored.
		if(routeControl != null){
			routeControl.setTotalChargeMinusAdj(routeControl.getSumInvoicesTotalChargeMinusAdj());
			routeControl.setTotalChargePlusAdj(routeControl.getSumInvoicesTotalChargePlusAdj());
			routeControl.setTotalCodMinusAdj(routeControl.getSumInvoicesTotalCODMinusAdj());
			routeControl.setTotalCodPlusAdj(routeControl.getSumInvoicesTotalCODPlusAdj());
			
			routeControl.setTotalChargePayThisAmnt(routeControl.getSumInvoicesChargePayThisAmnt());
			routeControl.setTotalCodPayThisAmnt(routeControl.getSumInvoicesCODPayThisAmnt());
			
			routeControl.setTotalChargeUndelivered(routeControl.getSumInvoicesTotalChargeUndelivered());
			routeControl.setTotalCodUndelivered(routeControl.getSumInvoicesTotalCODUndelivered());
			routeControl.setTotalCodDelayed(routeControl.getSumInvoicesTotalCODDelayed());
			routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled());
			routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled());
			routeControl.setTotalChargeCollections(routeControl.getSumInvoicesTotalChargeCollections());

		}
	}

	
	/**
	 * sets price and quantity of contractPOLine from the cached contractPOLineList; if it is
	 * not cached yet, loads it and adds it to contractPOLineList
	 * @throws ServerArchipelException 
	 */
	protected void loadContractPOLineFromList(Transaction trans, ContractPurchaseOrderLine contractPOLine) throws ServerArchipelException {
		// Cached entries give their price and quantity; others are loaded and cached.
		int contractPOLineIndex = contractPOLineList.indexOf(contractPOLine);
		if(contractPOLineIndex >= 0) {
			ContractPurchaseOrderLine cpoLine = (ContractPurchaseOrderLine)contractPOLineList.get(contractPOLineIndex);
			contractPOLine.setPrice(cpoLine.getPrice());
			contractPOLine.setQuantity(cpoLine.getQuantity());
		}else {
			pdContractPurchaseOrderLine.loadInfo(trans, contractPOLine);
			contractPOLineList.add(contractPOLine);
		}
	}

	
	/**
	 * checks for PhaseOutProduct and if exists it creates a new DeliveryVariations
	 * @throws ServerArchipelException 
	 */
	protected void checkPhaseOutProductAndCreateDV(Transaction trans, DeliveryVariations deliveryVariation) throws ServerArchipelException {
		
		// A phase-out product writes a copy for the destination product, size and finishing
		// method, merging amounts when one exists.
		long phaseOutProdID = pdProductConversionCPL.getPhaseOutConversionProduct(trans, deliveryVariation.getProduct().getID(), deliveryVariation.getSizeDefinition().getID(),
				deliveryVariation.getFinishingMethod().getID(), deliveryVariation.getDistributionPoint().getID(), deliveryVariation.getDeliveryDate());
		if(phaseOutProdID > 0) {
			ArrayList prodSizeFM = pdProductConversion.getPhaseOutDestinationProdSizeFM(trans, deliveryVariation.getProduct().getID(), deliveryVariation.getSizeDefinition().getID(),
					deliveryVariation.getFinishingMethod().getID(), phaseOutProdID);
			if(prodSizeFM.size() > 0) {
				DeliveryVariations dvPhaseOut = (DeliveryVariations)deliveryVariation.makeCopy();
				dvPhaseOut.setProduct(new Product( ((Long)prodSizeFM.get(0)).longValue() ));
				dvPhaseOut.setSizeDefinition(new SizeDefinition( ((Long)prodSizeFM.get(1)).longValue() ));
				dvPhaseOut.setFinishingMethod(new FinishingMethod( ((Long)prodSizeFM.get(2)).longValue() ));
				try {
					pdDeliveryVariations.create(trans, dvPhaseOut , false);
				}catch(UniqueConstrainedException ex) {
					// already exists: add the amount to the existing DeliveryVariations
					int amountR = dvPhaseOut.getAmount();
					long id = pdDeliveryVariations.getUnique(trans, dvPhaseOut);
					dvPhaseOut.setID(id);
					long oldPlantDepID = HelperService.getIDByCode(trans, "DELIVERYVARIATIONS", "DELIVERYVARIATIONS_ID", "OLDPLANTDEPARTMENT_ID", Long.valueOf(id));
					if (oldPlantDepID == 0) {
						dvPhaseOut.setOldPlantDepartment(null);
					}else {
						dvPhaseOut.setOldPlantDepartment(new PlantDepartment(oldPlantDepID));
					}
					dvPhaseOut.setAmount(dvPhaseOut.getAmount() + amountR);
					pdDeliveryVariations.store(trans, dvPhaseOut);
				}
			}
		}
	}
}
