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

/**
 * Settlement and soil count processing for route controls.
 */

public class SettlementAndSoilCountProcessing extends MethodObject {
	private static final String TAB = "\t";
	private static final String SP = " ";
	
	ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
	ABSResourceBundle resSettlement = ABSResourceBundle.getBundle("CompleteSettlement_Res");
	
	private Session session;
	private BillingService billingService;
	private ContractService contractService;
	private DeliveryService deliveryService;
	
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
	
	private boolean setNotExitForNotVistingDate;
	private BusinessUnit actualBusinessUnit;
	private boolean useRouteCheckInScreen;
	private int soilCountCheckDelScheme;
	protected ArrayList contractPOLineList = new ArrayList();
	
	public SettlementAndSoilCountProcessing(Session session) throws ServerArchipelException {
		this.session = session;
		setActualBusinessUnit(null);
	}
	
	/**
	 * Returns an empty string on success. On a NoDataFoundException it returns that exception's
	 * original message with the "ORA-01403:" prefix removed. On any other exception it logs the
	 * failure and returns the exception message. Only ProcessCancelledException is rethrown to the
	 * caller.
	 */
	public String completeSoilTicketsForOneRouteControl(Transaction trans, ProxyCallbackProgressListenerWithLogger proxyPL, RouteControl routeControl) throws ServerArchipelException, ProcessCancelledException {
		
		String retMessage = "";
		String errorMessage = "";
		try {
			long routeControlID = routeControl.getID();
			
			// errorMessage is reassigned before each step, so the catch block at the end reports
			// which step failed.
			errorMessage = res.getString("msgCompleteSoilTicket_1") + "*" + SP;
			// Both locks are taken before any data is loaded, so the route control and its soil
			// tickets cannot change while they are completed in this transaction.
			pdRouteControl.lockRouteControl(trans, routeControlID);
			pdSoilTicket.lockSoilTicketsAndLines(trans, routeControlID);
			pdRouteControl.loadInfo(trans, routeControl);
			pdRoute.loadInfo(trans, routeControl.getRoute());
			if (routeControl.getRoute().getDriver() != null) {
				pdEmployee.loadInfo(trans, routeControl.getRoute().getDriver());
			}
			

			proxyPL.setMessage(res.getString("msgCompleteSoilTicket_2") +
					" " + routeControl.getRoute().getRouteNumber() + "/" +
					routeControl.getDrivingDate());
			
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
			completeSoilTickets(trans, proxyPL, soilTickets, routeControl);	
			
			//Update Soil count status for route control to completed
			routeControl.setSoilcountstatus(3);
			errorMessage = TAB + TAB + res.getString("msgCompleteSoilTicket_7") + " ";
			pdRouteControl.store(trans, routeControl);
			
			//For ROUTECONTROLCREATION settings 3 and 4 the next route control,
			//7 days later, is created unless it already exists.
			int settingRouteControl = AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(), "ROUTECONTROLCREATION");

			// From here on the same routeControl object is changed into next week's record. After
			// the create below, the in-memory object no longer describes the route control that
			// was just completed.
			if( settingRouteControl == 3 || settingRouteControl == 4 ) {
				//increase 7 days the driving date
				routeControl.setDrivingDate(
						ABSUtil.getDatePlusDays(
								routeControl.getOriginalDrivingDate(), 7));
				routeControl.setOriginalDrivingDate(
						ABSUtil.getDatePlusDays(
								routeControl.getOriginalDrivingDate(), 7));
				
				routeControl.setDriver( routeControl.getRoute().getDriver());
				
				routeControl.setPackingstatus(1); 
				routeControl.setSettlementstatus(1); 
				routeControl.setSoilcountstatus(1); 
				routeControl.setInvoicesGenStatus(1); 
				routeControl.setSoilTicketPrinted(false);
				routeControl.setRouteListPrinted(false);
				
				// Clear time data
				routeControl.setStartTime(null);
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
				routeControl.setPocketPCStatus(0);
				routeControl.setStraightEvenReturnStatus(0);
				
				errorMessage = TAB + TAB + res.getString("msgCompleteSoilTicket_8");
				// A unique-constraint clash means next week's route control already exists. That
				// case is only reported and does not fail the completion.
				try{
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
			throw pce;
		}
		catch (NoDataFoundException e){
			retMessage = e.getOriginalMessage();
			
			if (retMessage != null){
				retMessage = retMessage.replaceAll("ORA-01403:", "");
			}
		}
		catch (Exception e) {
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
		boolean recordOnSiteInventory = AppServer.getInstance().getBooleanSettingValue(getActualBusinessUnit().getPlant(), "RECORDONSITEINVENTORY");
		int ssDelVarDateDetermination = 
			AppServer.getInstance().getIntSettingValue(getActualBusinessUnit().getPlant(), 
				"DELVARDATEDETERMINATION");
	
		// The star size ID is read once here and reused for every ticket line passed to
		// writeDeliveryVariationsSoilCount.
		long sizeStarID = pdSizeDefinition.getSizeStarID(trans);
		if(soilTickets != null && soilTickets.size() > 0) {
			if (proxyPL != null){
				proxyPL.setNoOfSubunitsBar(soilTickets.size());
			}
			for(Iterator ith = soilTickets.iterator();ith.hasNext();) {
				if (proxyPL != null){
					proxyPL.incrementSubUnitsBar();
				}
				SoilTicket soilTicket = (SoilTicket) ith.next();
				if (proxyPL != null){
					proxyPL.setMessage(TAB + res.getString("msgCompleteSoilTicket_4") + " " + soilTicket.getSoilTicketNumber());
				}
				// This null check comes after soilTicket.getSoilTicketNumber() has already been
				// called for the progress message.
				if (soilTicket == null)
					continue;

				long customerID = soilTicket.getCustomer().getID();
				// The distribution point ID is looked up once per ticket and shared by all of its
				// lines for the soil history and on-site inventory updates.
				long dipID = pdCustomer.getLastDistibutionOfLastDepartment( trans, customerID );
				
				
				soilTicket.setAllSoilTicketsLines( 
					pdSoilTicketLine.loadAll(trans, soilTicket.getID()));
				
				
				//-- Loop through the soil ticket lines and writes the information to the soil history table
				ArrayList soilTicketLines = soilTicket.getAllSoilTicketsLines();
				if(soilTicketLines != null && soilTicketLines.size() > 0) {
					Iterator itl = soilTicketLines.iterator();
					while(itl.hasNext()) {
						SoilTicketLine soilTicketLine = (SoilTicketLine) itl.next();
						// A count of -999 in the light frame, keypad or converted field is added
						// as zero. Abused and loss counts have no such check and are always added.
						// For example, light frame 5, keypad -999, converted 2, abused 1, loss 1
						// gives qtySoil 9.
						int qtySoil = (soilTicketLine.getCountLightFrame() == -999 ? 0 : soilTicketLine.getCountLightFrame()); 
						qtySoil = qtySoil + (soilTicketLine.getCountKeyPad() == -999 ? 0 : soilTicketLine.getCountKeyPad());
						qtySoil = qtySoil + (soilTicketLine.getCountConverted() == -999 ? 0 : soilTicketLine.getCountConverted()); 
						qtySoil = qtySoil + soilTicketLine.getCountAbused(); 
						qtySoil = qtySoil + soilTicketLine.getCountLoss(); 
						int qtyAbused = soilTicketLine.getCountAbused();
						int qtyLoss = soilTicketLine.getCountLoss();
						
						// A failure on one line is reported and the loop goes on, so the remaining
						// lines and the ticket's processed flag are still written.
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
							// A value above -1 means an inactive entry was found. In that case
							// only its returned quantity grows, by the soil quantity minus abused
							// and loss, and no delivery variations are written for the line. For
							// example, qtySoil 9, abused 1, loss 1 adds 7.
							if( plpcID > -1 ) {
								ProductListPerCustomer plpc = new ProductListPerCustomer(plpcID);
								pdProductListPerCustomer.loadInfo(trans, plpc);
								plpc.setQuantityReturned( plpc.getQuantityReturned() + 
										(qtySoil - qtyAbused - qtyLoss) );
								pdProductListPerCustomer.storeInfo(trans, plpc);
							}
							else {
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
						// Unrelated loan lines skip the branch above and are settled against the
						// loan here instead. The reference number is taken from the invoice header
						// when one matches the ticket's invoice number, and is null otherwise.
						if( soilTicketLine.isUnrelatedLoan() ) {
							// Adjust unrelated loan.
							InvoiceHeader ih = pdInvoiceHeader.getInvoiceHeaderByNumber(trans, soilTicket.getInvoiceNumber());
							String referenceNumber = ih != null ? ih.getSplitUpDesc() : null;
							try {
								// Any result above zero leads only to a warning, and processing
								// goes on with the line.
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
						
						// The on-site inventory is reduced by the full soil quantity, which
						// includes abused and loss. Lines with a zero quantity are skipped.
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
				// The ticket is marked processed even when some of its lines failed, so the same
				// route control will not select it again.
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
		// The single ID is wrapped in a list so the list-based overload does the settlement.
		ArrayList<RouteControl> routeControlList = new ArrayList<>(1);//We have only one route control to be settled.
		routeControlList.add( new RouteControl(routeControlID) );
		
		return this.completeSettlement(proxyPL, routeControlList, hasBlueMartiniModule);
	}
	
}
