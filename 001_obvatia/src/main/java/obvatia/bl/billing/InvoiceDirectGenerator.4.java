package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerProdSizeFM;
import obvatia.bl.customer.DeliveryDay;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator
{
	private boolean settlementActive;
	private boolean fullUseDeliveryNote;
	private int useBillToAddress; //1 - visit address of the customer, otherwise the invoice address of the debtor

	private ScheduledProcessLogFile logProcessing = null;

	private int testCount = 0;

	// Switch on or off washing on wearer inventory level
	private boolean washOnWearerLevel;
	private boolean hasDeliveredQtyPerInventory;

	private int directInvoiceHandlingCharges;//deliverydays US param
	private boolean skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;//deliverydays US
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;//deliverydays US
	private boolean skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;//deliverydays US
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = false;//deliverydays US
	private boolean skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = false;//deliverydays US
	private boolean skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;//deliverydays US

	private boolean isAUS;
	private boolean chargeReplacedProduct;

	private Date lastCustomerInvoicedBillingDate; //deliverydays US

	// Orders wearer inventories with a replacement still to be charged first
	protected static class MyWearerInventoryComparator implements Comparator
	{
		@Override
		public int compare(Object o1, Object o2)
		{
			WearerInventory wi1 = (WearerInventory)o1;
			WearerInventory wi2 = (WearerInventory)o2;

			// A "Y" entry always comes first, whatever the other entry holds, including null.
			if ("Y".equals(wi1.getReplStillToBeCharged()) && !"Y".equals(wi2.getReplStillToBeCharged()))
				return -1;
			// Two "N" entries, or two nulls, fall through to 0 and keep their order, because
			// Collections.sort is stable.
			if ("N".equals(wi1.getReplStillToBeCharged()) && wi2.getReplStillToBeCharged() == null)
				return -1;
			if (wi1.getReplStillToBeCharged() == null && wi2.getReplStillToBeCharged() != null)
				return 1;
			if ("N".equals(wi1.getReplStillToBeCharged()) && "Y".equals(wi2.getReplStillToBeCharged()))
				return 1;

			return 0;
		}
	}

	/**
	 * Builds and stores the direct invoice of one customer.
	 *
	 * @param proxyPL The progress listener
	 * @param transaction The transaction to use
	 * @param invoiceFrequency The invoice frequency to use
	 * @param routeControl The route control
	 * @param routeStop The route stop
	 * @param stop The stop
	 * @param customer The customer
	 * @param invoiceDate The invoice date to use
	 * @param doCommit Perform a commit at the end
	 * @throws ServerArchipelException
	 */
	private void generateInvoice(
		ProxyCallbackProgressListener proxyPL,
		Transaction transaction,
		InvoiceFrequency invoiceFrequency,
		RouteControl routeControl,
		RouteStop routeStop,
		Stop stop,
		Customer customer,
		Date invoiceDate,
		boolean doCommit)
		throws ServerArchipelException
	{
		// Counts every call, including the calls that return early below.
		testCount++;

		// Actions concerning switching of customers
		actionsAfterSwitchingCustomer(proxyPL, logProcessing, customer);

		showMessage(proxyPL, logProcessing, "\tProcess Route Stop "+routeStop.getStopNumber()+", Customer "+customer.getNumber());

		showDebugMessage(proxyPL, logProcessing, 2, "Garment Rent Specification: "+customer.getGarmentRentSpecification());

		// When the visit check throws, this customer is only logged and skipped, so one bad stop
		// does not end the whole run.
		try
		{
			// Check if customer is visited
			if (!deliverySchemeProcedures.isCustomerVisitedOrHasMovedInStop(
				transaction,
				invoiceDate,
				customer.getID(),
				true))
			{
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "+customer.getNumber()+": "+"Customer is not visited on this date");
				return;
			}
		}
		catch (Exception ex)
		{
			showWarningMessage(proxyPL, logProcessing, "\t\t"+ex.getMessage());
			return;
		}

		// Load delivery days of type garment.
		customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(transaction, customer.getID(), 2));
		// Load delivery days of type linen.
		customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(transaction, customer.getID(), 1));

		showDebugMessage(proxyPL, logProcessing, 6,"Customer GARMENT DELIVERY DAYS="+customer.getGarmentDeliveryDays());
		showDebugMessage(proxyPL, logProcessing, 6,"Customer LINNEN DELIVERY DAYS="+customer.getLinenDeliveryDays());

		if (customer.getStates() != null)
			pdStates.loadInfo(transaction,customer.getStates());
		if (customer.getCityTaxAuthority() != null)
			pdCityCounty.load(transaction,customer.getCityTaxAuthority());
		if (customer.getCountyTaxAuthority() != null)
			pdCityCounty.load(transaction,customer.getCountyTaxAuthority());

		// A useBillToAddress of 1 takes the customer's visit address. Any other value takes the
		// debtor's invoice address, and that path needs a non-null debtor.
		Address address = (useBillToAddress == 1) ? customer.getVisitAddress(): customer.getDebtor().getInvoiceAddress();
		// The same invoiceDate is passed as all three dates of the header.
		InvoiceHeader invoiceHeader =
			createInvoiceHeader(
				transaction,
				customer,
				address,
				invoiceFrequency,
				routeControl,
				routeStop,
				stop,
				session.getCurrentBusinessUnit(),
				1,
				invoiceDate,
				invoiceDate,
				invoiceDate,
				null,
				null,
				null);

		boolean garmentRentStop = pdTemporaryGarmentRentStop.isDateInStopPeriod(transaction,
				                                                                customer.getID(),
				                                                                invoiceHeader.getInvoiceDate());
		if (garmentRentStop)
			showDebugMessage(proxyPL, logProcessing, 2, "Customer is in rent stop period");


		// This flag stays false when deliveryDaysUS is set, so the once-per-week insurance rule
		// below only applies when it is not set.
		boolean existsAnotherInvoice = false; //used to check garment insurance fee
		if (!deliveryDaysUS) {

			// The call returns an id, or -1 when no invoice exists. Any value above -1 means the
			// customer already has a generated invoice in the same week as this invoice date.
			existsAnotherInvoice =
					pdInvoiceHeader.existsGeneratedInvoice(transaction,
					                                       customer.getID(),
					                                       session.getCurrentBusinessUnit().getID(),
					                                       ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate()),
					                                       ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate())) > -1;

		}

		if (existsAnotherInvoice)
			showDebugMessage(proxyPL, logProcessing, 2, "Another invoice found this week");

		// Special charges
		if (isInvoiceLineTypeDefined(16))
			customer.setAllSpecialCharges(pdCustomerSpecialCharge.loadAll(transaction,customer.getID(),false,false,true,true));
		else
			customer.setAllSpecialCharges(null);

		// Initialises a Hashtable that will contain all used special charges by the customer.
		Hashtable custSpecChargeAmounts = initSpecialChargesAmounts(customer, invoiceHeader.getInvoiceDate());

		// Initialises a list of special charges per invoice line type.
		ArrayList[] invLineTypeCustSpecCharges = new ArrayList[33];
		initInvLineTypeSpecialCharges(invLineTypeCustSpecCharges, customer);

		// lastCustomerInvoicedBillingDate is a field, so it keeps the previous customer's value
		// when this condition is false.
		if (deliveryDaysUS && directInvoiceHandlingCharges == 1) {

			lastCustomerInvoicedBillingDate = pdInvoiceHeader.getLastCustomerInvoicedBillingDate(transaction,
			                                                                                     invoiceHeader.getCustomer().getID());
		}


		// Standard product list (PROLPC)
		ArrayList plpcLines = null;
		if (isInvoiceLineTypeDefined(1) ||
			isInvoiceLineTypeDefined(2) ||
			isInvoiceLineTypeDefined(5))
		{
			// This list can feed line types 1, 2 and 5. It stays null when none of those types is
			// defined, and later code checks for that null.
			plpcLines = pdProductListPerCustomer.getPLPCToInvoice(transaction,customer,invoiceHeader.getInvoiceDate(),plantLanguage.getID());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of PLPC lines="+plpcLines.size());
		}
		proxyPL.incrementSubUnitsBar();

		// Product list for loss
		ArrayList oldPlpcLines = null;
		ArrayList oldWInvLines = null;
		if (isInvoiceLineTypeDefined(9))
		{
			oldPlpcLines = pdProductListPerCustomer.getPLPCForLossChargesToInvoice(transaction,customer,invoiceHeader.getInvoiceDate(),plantLanguage.getID());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of OLD PLPC lines="+oldPlpcLines.size());

			if (customer.isChargeLossCharge())
			{
				oldWInvLines = pdWearerInventory.getOldWearerInvOrWithReplacedItemsToInvoice(transaction,customer.getID(),invoiceHeader.getInvoiceDate(),weeksWarnLossCharge);
				showDebugMessage(proxyPL, logProcessing, 2,"Number of OLD WINV lines="+oldWInvLines.size());
			}
		}
		proxyPL.incrementSubUnitsBar();

		// Delivery notes
		ArrayList deliveryNotes = null;
		if (isInvoiceLineTypeDefined(1) ||
			isInvoiceLineTypeDefined(2) ||
			isInvoiceLineTypeDefined(4) ||
			isInvoiceLineTypeDefined(5))
		{
			// Printed delivery notes are always included. With settlement active, notes still in
			// progress are added too. Packing-note status is added only when full delivery-note
			// use is off.
			ArrayList allowedStatuses = new ArrayList();
			allowedStatuses.add(statusDelNotePrinted);

			if (settlementActive) {

				allowedStatuses.add(statusDelNoteInProgress);
				if (!fullUseDeliveryNote)
					allowedStatuses.add(statusDelNotePackNote);
			}


			deliveryNotes =
				pdPackingNote
				.getNotInvoicedNotesAlsoFromOtherRC(
					transaction,
					customer.getID(),
					allowedStatuses,
					session.getCurrentBusinessUnit().getID(),
					routeControl.getID(),
					invoiceHeader.getInvoiceDate(),
					false,
					false,
					true,
					false);
			pdPackingNoteLine.fillLinesToInvoice(transaction,deliveryNotes);
			showDebugMessage(proxyPL, logProcessing, 2,"Number of Delivery Notes="+deliveryNotes.size());
			// Delivery note lines are matched against the PLPC lines here, before any invoice line
			// is built from them.
			prepareDeliveryNoteLines(proxyPL,null,plpcLines,deliveryNotes,false);
		}
		proxyPL.incrementSubUnitsBar();

		// Wearer inventory/wear history
		ArrayList wearerInventories = null;

		// List of wearer inventories that are processed on garment rent and/or loss charge and/or swing suit charges.
		// It is used when storing the invoice to update these wearer inventories.
		ArrayList processedWearerInventories = new ArrayList();

		// used for delivered qties per inventory
		ArrayList processedWearerInventoriesForDeliveredQty = new ArrayList();

		// The result depends only on the server's company short name, so it is the same for every
		// customer in a run.
		isAUS = CustomerCode.AUS.getCode().equalsIgnoreCase(AppServer.getInstance().getCompanyShortName());

		// Replacing wearer inventories without invoicable items in circulation
		ArrayList notInvoicedReplacingWI = new ArrayList();

		// Normal and loss rent (WINV,HREPWSTAD)
		if (isInvoiceLineTypeDefined(1))
		{
			// These specifications (1, 2, 3, 4 and 6) turn on the extra selection for the WMU
			// company. Specification 5 is not among them.
			boolean allGarmentRentSecification =
			(customer.getGarmentRentSpecification() == 1 ||
				customer.getGarmentRentSpecification() == 2 ||
				customer.getGarmentRentSpecification() == 3 ||
				customer.getGarmentRentSpecification() == 4 ||
				customer.getGarmentRentSpecification() == 6);

			wearerInventories = pdWearerInventory.getWearerInvToInvoice(transaction,customer.getID(),invoiceHeader.getInvoiceDate(),false, routeControl.getDrivingDate(), (forCompanyWMU && allGarmentRentSecification), false);

			// Sorting puts the "Y" inventories first so their replacements are found before the
			// other inventories are walked.
			if (chargeReplacedProduct && wearerInventories.size() > 0) {
				Collections.sort(wearerInventories, new MyWearerInventoryComparator());

				for (Iterator it = wearerInventories.iterator(); it.hasNext();) {

					WearerInventory wInventory = (WearerInventory)it.next();

					if ("Y".equals(wInventory.getReplStillToBeCharged())) {

						long replWiID = pdWearerInventory.getReplacementWearerInventoryID(transaction, wInventory.getID(), false);

						// An ID of 0 or less means no replacing inventory was found, so nothing is
						// recorded.
						if (replWiID > 0) {

							boolean considerRepl = pdWearerInventory.hasInvoicableItemsInCirculation(transaction, replWiID, invoiceHeader.getInvoiceDate());

							// A replacing inventory with no invoicable items in circulation on the
							// invoice date is remembered once, so that PLPC processing can handle
							// it.
							if (!considerRepl && !notInvoicedReplacingWI.contains(replWiID))
								notInvoicedReplacingWI.add(Long.valueOf(replWiID));
						}
					}
				}
			}

			showDebugMessage(proxyPL, logProcessing, 2, "Number of Wearer Inventories="+wearerInventories.size());
		}

		// Wearer inventory lines for invoice wash
		ArrayList wearerInventoriesCopyForWash = null;
		ArrayList deliveryScansForWash = null;
		if (isInvoiceLineTypeDefined(2))
		{
			wearerInventoriesCopyForWash = pdWearerInventory.getWearerInvForLeaseWashToInvoice(transaction,customer.getID(),invoiceHeader.getInvoiceDate(), hasDeliveredQtyPerInventory);

			showDebugMessage(proxyPL, logProcessing, 2,"Number of Wearer Inventories for invoice wash="+wearerInventoriesCopyForWash.size());

			// Delivery scans per wearer for the wash on wearer level
			if ((customer.getGarmentRentSpecification() == 1) && washOnWearerLevel)
			{
				deliveryScansForWash = pdDeliveryScan.getDeliveryScansPerWearerToInvoice(transaction,deliveryNotes,plantLanguage.getID(),customer);
				if (deliveryScansForWash != null && deliveryScansForWash.size() > 0)
				{
					showDebugMessage(proxyPL, logProcessing, 2,"Number of Delivery Scans for invoice wash="+deliveryScansForWash.size());
				}
			}
		}
		proxyPL.incrementSubUnitsBar();

		// Weighing categories allocations (WCPC,DOU)
		ArrayList weighingCategories = null;
		// Weighing categories are needed for both soil tickets (type 3) and clean tickets (type
		// 4).
		if (isInvoiceLineTypeDefined(4) ||
			isInvoiceLineTypeDefined(3))
		{
			weighingCategories = pdWeighingCategoryPerCustomer.getWCPCToInvoice(transaction,customer,invoiceHeader.getInvoiceDate());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of Weighing Categories="+weighingCategories.size());
		}

		// Soil weighing tickets (ATB,COB)
		ArrayList soilTickets = null;
		ArrayList soilTicketLines = null;
		if (isInvoiceLineTypeDefined(3))
		{
			soilTickets =
				pdWeighingTicket.getNotInvoicedTickets(transaction,
													   customer.getID(),
													   statusWTicket.getID(),
													   true,
													   session.getCurrentBusinessUnit().getID(),
													   invoiceHeader.getInvoiceDate(),
													   false);
			soilTicketLines =
				pdWeighingTicketLine.getLinesToInvoice(transaction,
													   customer.getID(),
													   statusWTicket.getID(),
													   true,
													   session.getCurrentBusinessUnit().getID(),
													   invoiceHeader.getInvoiceDate());

			showDebugMessage(proxyPL, logProcessing, 2,"Number of Soil Weighing Tickets="+soilTickets.size()+", agregate lines="+soilTicketLines.size());
		}

		// Clean weighing tickets (ATB,COB)
		ArrayList cleanTickets = null;
		ArrayList cleanTicketLines = null;
		if (isInvoiceLineTypeDefined(4))
		{
			cleanTickets =
				pdWeighingTicket.getNotInvoicedTickets(transaction,
													   customer.getID(),
													   statusWTicket.getID(),
													   false,
													   session.getCurrentBusinessUnit().getID(),
													   invoiceHeader.getInvoiceDate(),
													   false);
			cleanTicketLines =
				pdWeighingTicketLine.getLinesToInvoice(transaction,
													   customer.getID(),
													   statusWTicket.getID(),
													   false,
													   session.getCurrentBusinessUnit().getID(),
													   invoiceHeader.getInvoiceDate());

			showDebugMessage(proxyPL, logProcessing, 2,"Number of Clean Weighing Tickets="+cleanTickets.size()+", agregate lines "+cleanTicketLines.size());
		}

		// Garment Sales Lines (ASALES)
		ArrayList salesHistoryLines = null;
		ArrayList salesAndCreditNotesLines = null;
		if (isInvoiceLineTypeDefined(5))
		{
			salesHistoryLines = pdGarmentSalesHistory.getLinesToInvoice(
				transaction,
				session.getCurrentBusinessUnit(),
				customer,
				invoiceHeader.getInvoiceDate());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of Sales History Lines="+salesHistoryLines.size());

			// For deliveryDaysUS with handling mode 1 or 2, work order sales lines are taken
			// without checking the route.
			boolean shouldCheckRoute = true;

			if (deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2))
				shouldCheckRoute = false;

			// Also sales or credit notes from work orders
			salesAndCreditNotesLines = pdWorkOrderLine.getLinesToInvoiceForSalesCreditNotes(
			                               transaction,
			                               session.getCurrentBusinessUnit(),
			                               customer,
			                               routeControl.getRoute().getID(),
			                               false,
			                               (settingEmblemsOnSalesNote == 1),
			                               shouldCheckRoute);

			showDebugMessage(proxyPL, logProcessing, 2,"Number of Sales or Credit Notes Lines="+salesAndCreditNotesLines.size());
		}

		// AR Transactions with delayed pay condition
		ArrayList arTransactions = null;
		if (isInvoiceLineTypeDefined(14) &&
			customer.getPaymentMethod() == 1)
		{
			arTransactions = pdARTransaction.getOutstandCashDelayTransactions(transaction, customer.getDebtor().getID(), customer.getID());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of Outstanding Cash Delay Transactions="+arTransactions.size());
		}
		proxyPL.incrementSubUnitsBar();

		// Emblem history charges (PEMHIST)
		ArrayList emblemHistories = null;
		ArrayList issueHistories = null;
		ArrayList restockingLines = null;
		if (isInvoiceLineTypeDefined(12))
		{
			emblemHistories = pdEmblemHistory.getLinesToInvoice(transaction, session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate());
			issueHistories = pdIssueHistory.getLinesToInvoice(transaction, session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate());
			restockingLines = pdOutOfCirculationHistory.getLinesToInvoice(transaction, session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate(), 2);

			showDebugMessage(proxyPL, logProcessing, 2,"Number of Emblem History Lines="+emblemHistories.size());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of Issue History Lines="+issueHistories.size());

			showDebugMessage(proxyPL, logProcessing, 2,"Number of ReStocking Lines="+restockingLines.size());
		}

		// Miscellaneous Charges
		ArrayList miscLines = null;
		if (isInvoiceLineTypeDefined(15))
		{
			miscLines = pdMiscellaneousCharge.getNotInvoicedLines(transaction, customer.getID(), 0, session.getCurrentBusinessUnit().getID(), invoiceHeader.getInvoiceDate());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of Miscellaneous="+miscLines.size());
		}

		// Remaining lines from out of circulation history (SOUTOFHIS)
		// only the allowed charge types are invoiced here
		ArrayList remainingValueLines = null;
		if (isInvoiceLineTypeDefined(10))
		{
			ArrayList allowedChargeTypes = new ArrayList();
			allowedChargeTypes.add(Integer.valueOf(1));
			allowedChargeTypes.add(Integer.valueOf(4));
			allowedChargeTypes.add(Integer.valueOf(3));
			remainingValueLines = pdOutOfCirculationHistory.getLinesToInvoice(transaction, session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate(), allowedChargeTypes);
			showDebugMessage(proxyPL, logProcessing, 2,"Number of Out Of Circ Lines="+remainingValueLines.size());
		}

		// SQLease Items
		ArrayList sqLeaseItemsLines = null;
		if (isInvoiceLineTypeDefined(22))
		{
			// run the SQLLease process to create as many invoice lines as necessary
			sqProcess.runSQLeaseFromInvoicing(transaction, customer.getID());

			//  then load all the invoice lines
			sqLeaseItemsLines = pdSQLease.getLinesToInvoiceForCustomer(transaction,customer.getID(), session.getCurrentBusinessUnit().getID());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of SQLease Lines="+sqLeaseItemsLines.size());
		}

		// SQStockCharges
		double sqStockChargeQuantity = 0;
		Hashtable StockChargeQuantityPerBU = new Hashtable();
		if (isInvoiceLineTypeDefined(23))
		{
			// The per-business-unit table is what the stock charge line is built from. The plain
			// quantity only decides whether that line is created.
			StockChargeQuantityPerBU = pdSQStockCharge.getQuantityToInvoiceForCustomer(transaction,customer.getID(),session.getCurrentBusinessUnit().getID());

			sqStockChargeQuantity = pdSQStockCharge.getQuantityToInvoice();
			showDebugMessage(proxyPL, logProcessing, 2,"Quantity of SQStockCharge ="+sqStockChargeQuantity);
		}

		// Repairhistory (HREPWSTAD)
		ArrayList repairLines = null;
		if (isInvoiceLineTypeDefined(6))
		{
			repairLines = pdRepairHistory.getLinesToInvoice(transaction, session.getCurrentBusinessUnit(), customer, invoiceHeader.getInvoiceDate());
			showDebugMessage(proxyPL, logProcessing, 2,"Number of Repair Lines="+repairLines.size());
		}

		// No garment insurance for easy and image care customers.
		ArrayList<CustomerProdSizeFM> insuranceLinesPerPSFM = null;
		// Insurance lines are loaded only for price type 1, a non-zero insurance value, and
		// neither image care nor easy care.
		if (customer.getInsurancePriceType() == 1 &&
			isInvoiceLineTypeDefined(11) &&
			customer.getGarmentInsurance() != 0 &&
			!hasImageCare &&
			!hasEasyCare)
		{

			// With deliveryDaysUS, insurance is charged only on the customer's billing day.
			// Without it, insurance is charged at most once per week, using existsAnotherInvoice.
			if (deliveryDaysUS) { //deliverydays US

				if (isBilledOnDay(transaction, customer, invoiceHeader.getInvoiceDate())) { //check if customer is billed on this invoice date

					if (invoiceInsuranceMethod == 1)
						insuranceLinesPerPSFM = pdWearerInventory.getInCircInventoryPerPSFM(transaction,customer.getID(),invoiceHeader.getInvoiceDate());
					else
						insuranceLinesPerPSFM = pdWearerInventory.getMaxInventoryPerPSFM(transaction,customer.getID(),invoiceHeader.getInvoiceDate());

					showDebugMessage(proxyPL, logProcessing, 2,"Number of PSFM in Wearer Inventories="+insuranceLinesPerPSFM.size());
				}

			} else if (!existsAnotherInvoice) {
				if (invoiceInsuranceMethod == 1)
					insuranceLinesPerPSFM = pdSQItemInCirculation.getLinesToInvoiceForCustomerPerPSFM(transaction,customer.getID(),invoiceHeader.getInvoiceDate());
				else
					insuranceLinesPerPSFM = pdSQItemInCirculation.getLinesToInvoiceForCustomerPerPSFM_MaxQty(transaction,customer.getID(),invoiceHeader.getInvoiceDate());

				showDebugMessage(proxyPL, logProcessing, 2,"Number of PSFM in SQItemInCirculation="+insuranceLinesPerPSFM.size());
			}
		}
		proxyPL.incrementSubUnitsBar();

		// Wearer inventories with credits (KOB)
		ArrayList wearerInvCredits = pdWearerInventory.getAllWearerInventoriesWithCredits(transaction,customer.getID());

		showDebugMessage(proxyPL, logProcessing, 2,"Number of Wearer Inv Credits="+wearerInvCredits.size());

		InvoiceHeader creditLossInvoiceHeader = null;
		if (wearerInvCredits != null && wearerInvCredits.size() != 0) {

			// The loss credit invoice starts as a copy of the main header with invoice type 4. Its
			// lines are numbered on their own, starting from 0.
			creditLossInvoiceHeader = (InvoiceHeader) invoiceHeader.makeCopy();
			creditLossInvoiceHeader.setInvoiceType(4);
		}
		proxyPL.incrementSubUnitsBar();

		// Repair lines are skipped when there is no linen billing day on the invoice date
		skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;//deliverydays US
		if (deliveryDaysUS && directInvoiceHandlingCharges == 1 && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate()))
			skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;

		// Residual value lines are skipped when there is no linen billing day on the invoice date
		skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;//deliverydays US
		if (deliveryDaysUS && directInvoiceHandlingCharges == 1 && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate()))
			skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;//deliverydays US

		// Emblem, issue and restocking lines are skipped when there is no linen billing day on the invoice date
		skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;//deliverydays US
		// This flag also covers handling mode 2. The repair and residual value flags above only
		// cover mode 1.
		if (deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2) && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate()))
			skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;//deliverydays US

		// Garment related charges are skipped when there is no billing day for garments on the invoice date
		skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = false;//deliverydays US
		if (deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2) && !customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()))
			skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm = true;//deliverydays US

		// Linen related charges are skipped when there is no billing day for linen on the invoice date
		skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = false;//deliverydays US
		if (deliveryDaysUS && (directInvoiceHandlingCharges == 1 || directInvoiceHandlingCharges == 2) && !customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate()))
			skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Linen = true;//deliverydays US

		// Loss credit invoice is skipped when there is no garment billing day on the invoice date
		skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = false;//deliverydays US
		if (deliveryDaysUS && directInvoiceHandlingCharges == 1 && !customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()))
			skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES = true;//deliverydays US

		/*
		   If the searches produce a result, the procedure makes the invoice lines and inserts them into memory
		   into the invoice header. After this, the appropriate data from the wearer inventories and such are
		   updated.
		*/

		int lastLineNumber = 0;
		// Every create* and process* step below appends to this list and returns the last line
		// number it used. That is how line numbers stay consecutive across all the steps.
		invoiceHeader.setInvoiceLines(new ArrayList());

		// List of wearer inventories that are processed on loss charge.
		// It is used when storing the invoice to update these wearer inventories.
		ArrayList processedLossWearerInventories = new ArrayList();

		ArrayList processedLossWearerInventoriesR = new ArrayList();

		ArrayList processedLossDecreaseWearerInventories = new ArrayList();

		if (plpcLines != null)
		{
			// The two passes process PLPCs with a concrete size before the "*" (all sizes) PLPCs.
			// The first pass removes what it handles, so the second pass only sees "*" entries,
			// and plpcLines is empty at the end.
			Iterator it = plpcLines.iterator();
			// First process normal items
			while (it.hasNext())
			{
				ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();
				if (!plpc.getSizeDefinition().getCode().equals("*"))
				{
					lastLineNumber =
						processProductListPerCustomer(
							proxyPL,
							transaction,
							customer,
							invoiceHeader,
							lastLineNumber,
							plpc,
							deliveryNotes,
							wearerInventories,
							wearerInventoriesCopyForWash,
							custSpecChargeAmounts,
							invLineTypeCustSpecCharges,
							oldWInvLines,
							existsAnotherInvoice,
							processedWearerInventories,
							garmentRentStop,
							processedLossWearerInventories,
							deliveryScansForWash,
			                processedLossWearerInventoriesR,
			                processedWearerInventoriesForDeliveredQty,
			                processedLossDecreaseWearerInventories,
			                notInvoicedReplacingWI);
					it.remove();
				}
			}
			it = plpcLines.iterator();
			// Then process dashall items
			while (it.hasNext())
			{
				ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();
				if (plpc.getSizeDefinition().getCode().equals("*"))
				{
					lastLineNumber =
						processProductListPerCustomer(
							proxyPL,
							transaction,
							customer,
							invoiceHeader,
							lastLineNumber,
							plpc,
							deliveryNotes,
							wearerInventories,
							wearerInventoriesCopyForWash,
							custSpecChargeAmounts,
							invLineTypeCustSpecCharges,
							oldWInvLines,
							existsAnotherInvoice,
							processedWearerInventories,
							garmentRentStop,
							processedLossWearerInventories,
							deliveryScansForWash,
			                processedLossWearerInventoriesR,
			                processedWearerInventoriesForDeliveredQty,
			                processedLossDecreaseWearerInventories,
			                notInvoicedReplacingWI);


					// Also process the losses of this product
					if (plpc.getProduct().getTypeOfMerchandise() == 2)
					{
						lastLineNumber = processOldProductListPerCustomer(proxyPL, transaction, customer, invoiceHeader, lastLineNumber, plpc, custSpecChargeAmounts, invLineTypeCustSpecCharges, oldWInvLines, null, processedLossWearerInventories,   processedLossWearerInventoriesR);
					}

					it.remove();
				}
			}
		}

		// Delivery note lines
		processDeliveryNoteLines(proxyPL,transaction,customer,invoiceHeader,lastLineNumber,deliveryNotes,custSpecChargeAmounts,invLineTypeCustSpecCharges);

		// Uniform lines
		if ((!garmentRentStop) && ((customer.getGarmentRentSpecification() == 3 ||
			customer.getGarmentRentSpecification() == 5)) )
			lastLineNumber =
				createGarmentRentInvLines(
					proxyPL,
					transaction,
					customer,
					invoiceHeader,
					wearerInventories,
					invLineTypeCustSpecCharges[1],
					custSpecChargeAmounts,
					lastLineNumber,
					processedWearerInventories,
					deliveryNotes);


		// Loss charge lines
		if (oldPlpcLines != null)
		{
			Iterator it = oldPlpcLines.iterator();
			while (it.hasNext()) {
				ProductListPerCustomer plpc = (ProductListPerCustomer) it.next();
				// For image care products with codes 2, 3, 6 or 7, the only possible line is an
				// image care line, and it is created at most once per week per product, size and
				// finishing method. The loss processing is skipped for these products.
				if (hasImageCare && (plpc.getImageCare() == 2 ||
									 plpc.getImageCare() == 3 ||
									 plpc.getImageCare() == 6 ||
									 plpc.getImageCare() == 7))  {

					if (isInvoiceLineTypeDefined(11) && hasImageCare && plpc.getImageCare() != 0 && plpc.isFirstBilledOnDate(invoiceHeader.getInvoiceDate())) {
						Date minDate = ABSUtil.getDateABSFirstDayOfWeek(invoiceHeader.getInvoiceDate());
						Date maxDate = ABSUtil.getDateABSLastDayOfWeek(invoiceHeader.getInvoiceDate());

						if (!pdInvoiceLine.isPlpcAlreadyInvoicedForImageCareInSameWeek(transaction,
																						minDate,maxDate,
																						invoiceHeader.getCustomer().getID(),
																						plpc.getProduct().getID(),
																						plpc.getSizeDefinition().getID(),
																						plpc.getFinishingMethod().getID())) {
							showDebugMessage(proxyPL, logProcessing, 2, "CREATE IMAGECARE LINES ");
							lastLineNumber = createImageCareLines(proxyPL, transaction, customer, plpc, invoiceHeader, lastLineNumber, null, null);
						}
					}
					continue;
				}

				// For merchandise type 2, losses are processed twice: first against the current
				// wearer inventories, then against the old ones.
				if (plpc.getProduct().getTypeOfMerchandise() == 2)
				{
					lastLineNumber = processOldProductListPerCustomer(proxyPL, transaction, customer, invoiceHeader, lastLineNumber, plpc, custSpecChargeAmounts, invLineTypeCustSpecCharges, wearerInventories, oldWInvLines, processedLossWearerInventories,   processedLossWearerInventoriesR);
					lastLineNumber = processOldProductListPerCustomer(proxyPL, transaction, customer, invoiceHeader, lastLineNumber, plpc, custSpecChargeAmounts, invLineTypeCustSpecCharges, oldWInvLines, null, processedLossWearerInventories,   processedLossWearerInventoriesR);
				}
				else
				{
					lastLineNumber = processOldProductListPerCustomer(proxyPL, transaction, customer, invoiceHeader, lastLineNumber, plpc, custSpecChargeAmounts, invLineTypeCustSpecCharges, null, null, processedLossWearerInventories,   processedLossWearerInventoriesR);
				}
			}
		}

		// Losses for products by wearers where no PROLPC exist as uniform
		if (isInvoiceLineTypeDefined(9)) {
			processUnrelatedLoans(proxyPL,transaction,customer,invoiceHeader,lastLineNumber,custSpecChargeAmounts,invLineTypeCustSpecCharges);
		}

		// Weighing categories
		if (weighingCategories != null && weighingCategories.size() != 0)
		{
			Iterator itWCat = weighingCategories.iterator();
			while (itWCat.hasNext())
			{
				WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer)itWCat.next();
				lastLineNumber =
					processWeighingCategoryPerCustomer(
						proxyPL,
						transaction,
						customer,
						invoiceHeader,
						lastLineNumber,
						wcpc,
						deliveryNotes,
						soilTicketLines,
						cleanTicketLines,
						custSpecChargeAmounts);
			}
		}
		// Garment Sales lines
		if (salesHistoryLines != null && salesHistoryLines.size() != 0)
		{

			// No garment sales lines for a customer without garment billing day
			if (skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + " has no garment billing day. No garment SALES lines will be created!");
			else {

				lastLineNumber =
					createSalesLines(
						proxyPL,
						transaction,
						customer,
						invoiceHeader,
						salesHistoryLines,
						invLineTypeCustSpecCharges[5],
						custSpecChargeAmounts,
						lastLineNumber);
			}
		}

		ArrayList salesAndCreditNotesInvoiced = new ArrayList();

		// Sales or credit notes from WO
		if (salesAndCreditNotesLines != null && salesAndCreditNotesLines.size() != 0) {

			showDebugMessage(proxyPL, logProcessing, 2,"PROCESS SALES AND CREDIT NOTES ");

			lastLineNumber = createSALESInvoiceLinesFromWO(
			                     proxyPL,
			                     transaction,
			                     customer,
			                     invoiceHeader,
			                     salesAndCreditNotesLines,
			                     invLineTypeCustSpecCharges[5],
			                     custSpecChargeAmounts,
			                     lastLineNumber,
			                     salesAndCreditNotesInvoiced,
			                     true);
		}


		// Insurance lines
		if (isInvoiceLineTypeDefined(11) && customer.getGarmentInsurance() != 0 && !hasImageCare && !hasEasyCare && (!garmentRentStop)) {
			showDebugMessage(proxyPL, logProcessing, 2,"CREATE INSURANCE LINES ");
			lastLineNumber =
				createInsuranceLines(
					proxyPL,
					transaction,
					customer,
					invoiceHeader,
					insuranceLinesPerPSFM,
					custSpecChargeAmounts,
					invLineTypeCustSpecCharges[11],
					existsAnotherInvoice,
					lastLineNumber);
		}

		// Emblem charges
		if (emblemHistories != null || issueHistories != null)
		{
			showDebugMessage(proxyPL, logProcessing, 2,"CREATE EMBLEM LINES ");

			// No emblem lines for a customer without linen billing day
			if (skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + " has no linen billing day. No EMBLEM lines will be created!");
			else {

				lastLineNumber =
					createEmblemLines(
						proxyPL,
						transaction,
						customer,
						invoiceHeader,
						emblemHistories,
						issueHistories,
						invLineTypeCustSpecCharges[12],
						custSpecChargeAmounts,
						lastLineNumber);
			}
		}

		// Restocking charges
		if (restockingLines != null)
		{
			showDebugMessage(proxyPL, logProcessing, 2,"CREATE RESTOCKING(EMBLEM) LINES ");

			// No restocking lines for a customer without linen billing day
			if (skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + " has no linen billing day. No RESTOCKING(EMBLEM) lines will be created!");
			else {

				lastLineNumber =
					createRestockingLines(
						proxyPL,
						transaction,
						customer,
						invoiceHeader,
						restockingLines,
						invLineTypeCustSpecCharges[12],
						custSpecChargeAmounts,
						lastLineNumber);
			}
		}

		// Remaining value charges --> outofcirchis
		if (remainingValueLines != null)
		{
			showDebugMessage(proxyPL, logProcessing, 2,"CREATE REMAINING VALUE LINES ");

			// No remaining value lines for a customer without linen billing day
			if (skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + " has no linen billing day. No REMAINING VALUE lines will be created!");
			else {

				lastLineNumber =
					createRemainingValueInvoiceLines(
						proxyPL,
						transaction,
						customer,
						invoiceHeader,
						remainingValueLines,
						invLineTypeCustSpecCharges[10],
						custSpecChargeAmounts,
						lastLineNumber);
			}
		}

		// SQLease lines
		if (sqLeaseItemsLines != null && sqLeaseItemsLines.size() > 0)
		{
			showDebugMessage(proxyPL, logProcessing, 2,"CREATE LEASE LINES ");
			lastLineNumber =
				createSQLeaseLines(
					proxyPL,
					transaction,
					customer,
					invoiceHeader,
					sqLeaseItemsLines,
					invLineTypeCustSpecCharges[22],
					custSpecChargeAmounts,
					lastLineNumber);
		}

		// SQ StockCharge lines
		if (sqStockChargeQuantity != 0)
		{
			showDebugMessage(proxyPL, logProcessing, 2,"CREATE STOCK CHARGE LINES ");

			lastLineNumber =
				createSQStockChargeLine(
					proxyPL,
					transaction,
					customer,
					invoiceHeader,
					StockChargeQuantityPerBU,
					invLineTypeCustSpecCharges[23],
					custSpecChargeAmounts,
					lastLineNumber);
		}

		// Miscellaneous charges
		if (miscLines != null)
		{
			showDebugMessage(proxyPL, logProcessing, 2,"CREATE MISCELLANEOUS LINES ");
			Iterator itMiscLines = miscLines.iterator();

			// With deliveryDaysUS, miscellaneous lines always count toward the total. Otherwise
			// they count only for payment method 1.
			boolean extend = deliveryDaysUS ?true: customer.getPaymentMethod() == 1;// deliverydaysUS

			while (itMiscLines.hasNext())
			{
				MiscellaneousCharge mc = (MiscellaneousCharge)itMiscLines.next();
				InvoiceLine invLine =
					createVariousInvoiceLine(
						transaction,
						invoiceLineTypes[15],
						invoiceHeader,
						null,
						mc.getDescription(),
						mc.getAmount(),
						0, /* price */
						extend,
						mc.getTaxGroup(),
						null, /* UOM */
						mc.getTurnoverGroup(),
						mc.getPrice(),
						invLineTypeCustSpecCharges[15],
						custSpecChargeAmounts,
						session.getCurrentBusinessUnit().getID());
				invLine.setDiscountPercentage(mc.getDiscount());
				invLine.setBilledQty(mc.getQuantity());
				lastLineNumber++;
				invLine.setLineNumber(lastLineNumber);
				invoiceHeader.getInvoiceLines().add(invLine);
			}
		}

		// Repair lines
		if (repairLines != null)
		{
			showDebugMessage(proxyPL, logProcessing, 2,"CREATE REPAIR LINES ");

			// No repair lines for a customer without linen billing day
			if (skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + " has no linen billing day. No REPAIR lines will be created!");
			else {

				lastLineNumber =
					createRepairInvoiceLines(
						proxyPL,
						transaction,
						customer,
						invoiceHeader,
						repairLines,
						invLineTypeCustSpecCharges[6],
						custSpecChargeAmounts,
						lastLineNumber);
			}
		}

		// Whether any delivery date exists, passed on to the special charge lines.
		boolean existsDeliveryNote = false;
		// A single delivery date is enough to set the flag.
		HashSet hs = getDistinctDeliveryDates(deliveryNotes);
		if (hs != null && hs.size() >= 1)
			existsDeliveryNote = true;

		// Special charge lines based on former lines
		SpecialCharge spChargeAppliedToSpecialCharge = null;
		// Special charge lines are added only when the invoice already has lines with a non-zero
		// invoiced quantity. Only the first type 16 special charge is passed on as the charge
		// applied to special charges.
		if (invoiceHeader.getInvoiceLines() != null &&
			invoiceHeader.getInvoiceLines().size() != 0 &&
			calculateQtyInvoiced(invoiceHeader) != 0)
		{
			if (invLineTypeCustSpecCharges[16] != null &&
				invLineTypeCustSpecCharges[16].size() >= 1)
				spChargeAppliedToSpecialCharge = (SpecialCharge)invLineTypeCustSpecCharges[16].get(0);

			lastLineNumber =
				addSpecialChargeLines(
					proxyPL,
					transaction,
					customer,
					invoiceHeader,
					custSpecChargeAmounts,
					lastLineNumber,
					spChargeAppliedToSpecialCharge,
					existsDeliveryNote);
		}

		// Minimum invoice amount line or just information about this invoice can be processed.
		if (invoiceHeader.getInvoiceLines() != null &&
			invoiceHeader.getInvoiceLines().size() != 0 &&
			calculateQtyInvoiced(invoiceHeader) != 0 &&
			isInvoiceLineTypeDefined(17))
		{
			// Only extended lines that are subject to the minimum count toward it. For example, a
			// minimum of 100 with 60 counted gives a line of 40.
			double amount = 0;
			for (Iterator it = invoiceHeader.getInvoiceLines().iterator(); it.hasNext();) {
				InvoiceLine invoiceLine = (InvoiceLine) it.next();
				if (invoiceLine.isSubjectToMinimum() && invoiceLine.isExtend()) {
					amount += invoiceLine.getAmount();
				}
			}

			// A zero total creates the line only when onlyMinAmountInvoice is set. A negative
			// total never creates it.
			boolean createMinLine = ((amount == 0 && onlyMinAmountInvoice) || amount > 0);
			if (createMinLine) {

				double minAmount = customer.getMinimumInvoiceAmount() - amount;
				// After the customer's inactive date no minimum is charged. The line can still be
				// created with amount 0 under the deliveryDaysUS, settlement, PDA and route
				// assistant condition.
				if (customer.getDateInactive() != null && invoiceHeader.getInvoiceDate().compareTo(customer.getDateInactive()) > 0)
				{
					minAmount = 0;
					showDebugMessage(proxyPL, logProcessing, 3,"Minimum invoice amount line will not be created because invoice date is greater than del to customer date inactive.");
				}

				if (minAmount > 0 || (deliveryDaysUS && settlementActive && minimumInvoiceAmtPDA && hasRouteAssistant))//deliverydaysUS
				{
					InvoiceLine invoiceLine =
						createVariousInvoiceLine(
							transaction,
							invoiceLineTypes[17],
							invoiceHeader,
							"Min",
							getInvLineDescription(invoiceLineTypes[17], invoiceHeader.getCustomer().getLanguage()),
							minAmount > 0 ? minAmount : 0,
							0, /* price */
							deliveryDaysUS ? true : customer.getPaymentMethod() == 1,/*deliverydaysUS*/
							null, /* tax group */
							null, /* UOM */
							null, /* turnover group */
							0, /* turnover price */
							null, /* special charges */
							null, /* special charge amounts*/
							session.getCurrentBusinessUnit().getID());
					lastLineNumber++;
					invoiceLine.setLineNumber(lastLineNumber);
					invoiceHeader.getInvoiceLines().add(invoiceLine);
				}
			}
		}

		// Add the finance charge lines if necessary
		if (customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) || customer.isBilledLinenOnDate(invoiceHeader.getInvoiceDate())) //deliverydays US (check if customer is billed for garments/linen on this day of week)
			lastLineNumber = addFinanceChargeLines(transaction, customer, invoiceHeader, lastLineNumber);

		// Add the TaxGroup lines
		lastLineNumber = addTaxGroupLines(transaction, customer, invoiceHeader, lastLineNumber);

		// AR transactions with delay
		if (arTransactions != null && arTransactions.size() != 0)
		{
			Iterator itArTrans = arTransactions.iterator();
			while (itArTrans.hasNext())
			{
				ARTransaction arTransaction = (ARTransaction)itArTrans.next();
				// Credit transactions are negated, so that only the outstanding balance (amount
				// minus applied amount) is shown with its proper sign.
				int factor = arTransaction.getDebitCredit().equals("C") ? -1 : 1;
				String code = String.valueOf(arTransaction.getInvoiceNumber());
				// The invoice number is cut to its first 12 characters to fit the code field.
				if (code.length() > 12)
				{
					code = code.substring(0,12);
				}

				InvoiceLine invLine =
					createVariousInvoiceLine(
						transaction,
						invoiceLineTypes[14],
						invoiceHeader,
						code, // insert at most 12 characters
						getInvLineDescription(invoiceLineTypes[14], invoiceHeader.getCustomer().getLanguage()),
						factor*(arTransaction.getAmount() - arTransaction.getTotalAppliedAmount()),
						0, /* price */
						true,
						null, /* tax group */
						null, /* UOM */
						null, /* turnover group */
						0, /* turnover price */
						null, /* special charges of invoice lines */
						null, /* special charge amounts */
						session.getCurrentBusinessUnit().getID());
				// AR lines are for information only: they are not extended and have a billed
				// quantity of 0.
				invLine.setExtend(false);
				invLine.setBilledQty(0);
				lastLineNumber++;
				invLine.setLineNumber(lastLineNumber);
				invoiceHeader.getInvoiceLines().add(invLine);
			}
		}

		// Check wearer inventory items. If warnings are found, make and show log.
		showWINVWarnings(proxyPL, transaction, wearerInventories, oldWInvLines, invoiceDate);

		ArrayList processedWICredits = new ArrayList();
		// Add wearer inventory credit notes
		if (creditLossInvoiceHeader != null)
		{

			// No loss credit lines for a customer without garment billing day
			if (skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
				showWarningMessage(proxyPL, logProcessing, "\t\tCustomer " + invoiceHeader.getCustomer() + ": " + " has no garment billing day. No loss credit lines will be created!");
			else {

				Iterator it = wearerInvCredits.iterator();

				int lineNumber = 0;
				while (it.hasNext())
				{
					WearerInventory wINV = (WearerInventory)it.next();
					lineNumber =
						addLossCreditInvLine(
							proxyPL,
							transaction,
							customer,
							creditLossInvoiceHeader,
							wINV,
							lineNumber,
							processedWICredits);
				}

				// Add the TaxGroup lines
				lineNumber = addTaxGroupLines(transaction, customer, creditLossInvoiceHeader, lineNumber);
			}
		}

		// Store the invoice header in the database
		if (invoiceHeader.getInvoiceLines().size() > 0)
		{
			String spCode = null;
			if (spChargeAppliedToSpecialCharge != null)
				spCode = spChargeAppliedToSpecialCharge.getCode();
			createInvoiceHeaderAndLines(transaction,invoiceHeader,spCode, proxyPL);
			pdPackingNote.setDeliveryNotesToInvoiced(transaction,deliveryNotes,invoiceHeader);
			pdWeighingTicket.setWeighingTicketsToInvoiced(transaction,soilTickets,invoiceHeader);
			pdWeighingTicket.setWeighingTicketsToInvoiced(transaction,cleanTickets,invoiceHeader);
			pdGarmentSalesHistory.setLinesToInvoiced(transaction,salesHistoryLines,invoiceHeader);

			// Both swing suit state codes (1 and 2) are passed to this update.
			pdWearerInventory.updateSwingSuitSetCharged(transaction, processedWearerInventories, (short) 1, (short) 2);
			pdWearerInventory.updateReplStillToBeCharged(transaction, processedWearerInventories);

			pdMiscellaneousCharge.setLinesToInvoiced(transaction,miscLines,invoiceHeader);

			pdMiscellaneousCharge.setCancelledLinesToInvoiced(transaction, invoiceHeader);

			if (!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES) {

				pdIssueHistory.setLinesToInvoiced(transaction,issueHistories,invoiceHeader);
				pdEmblemHistory.setLinesToInvoiced(transaction,emblemHistories,invoiceHeader);
				pdOutOfCirculationHistory.setLinesToInvoiced(transaction,restockingLines,invoiceHeader);
			}

			if (!skipResidualValueLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
				pdOutOfCirculationHistory.setLinesToInvoiced(transaction,remainingValueLines,invoiceHeader);
			pdSQLease.setLinesToInvoiced(transaction,sqLeaseItemsLines,invoiceHeader);

			pdSQStockCharge.setLinesToInvoiced(transaction,customer.getID(),session.getCurrentBusinessUnit().getID(),invoiceHeader.getID());
			if (!skipRepairLinesAccordingTo_DIRECTINVHANDLINGCHARGES)
				pdRepairHistory.setLinesToInvoiced(transaction,repairLines,invoiceHeader);
			pdWearerInventory.updateLossInvoiceLine(transaction,processedLossWearerInventories);

			// Loss decrease updates only when there is a garment billing day
			if (!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm && processedLossDecreaseWearerInventories != null)
				pdWearerInventory.updateLossInvoiceLine(transaction,processedLossDecreaseWearerInventories);

			if (processedLossWearerInventories != null)
				pdUniqueItemFixedInfo.updateLossInvoiceLine(transaction, processedLossWearerInventories);

			if (!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm && processedLossDecreaseWearerInventories != null)
				pdUniqueItemFixedInfo.updateLossInvoiceLine(transaction, processedLossDecreaseWearerInventories, invoiceHeader.getInvoiceDate());

			pdUniqueItem.updateLossInvoiceLine(transaction,processedLossWearerInventoriesR,invoiceHeader.getInvoiceDate());

			if (!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)
				pdUniqueItem.updateLossDecreaseInvoiceLine(transaction,processedLossDecreaseWearerInventories,invoiceHeader.getInvoiceDate());

			pdUniqueItemNonPool.updateChargedForLoss(transaction,processedLossWearerInventories,processedLossWearerInventoriesR,invoiceHeader.getInvoiceDate());

			if (!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)
				pdUniqueItemNonPool.updateChargedForLossDecreaseMaxInv(transaction,processedLossDecreaseWearerInventories,invoiceDate);

			pdNonUniqueItem.updateChargedForLoss(transaction,processedLossWearerInventories,processedLossWearerInventoriesR,invoiceHeader.getInvoiceDate());

			if (!skipLinesAccordingTo_DIRECTINVHANDLINGCHARGES_Garm)
				pdNonUniqueItem.updateChargedForLossDecreaseInv(transaction,processedLossDecreaseWearerInventories,invoiceDate);

			// The header ID used here exists only after createInvoiceHeaderAndLines has stored the
			// header.
			pdDeliveredQtyPerInventory.setLinesToInvoiced(transaction,invoiceHeader.getID(),processedWearerInventoriesForDeliveredQty, routeControl.getDrivingDate());

			pdWorkOrder.setLinesToInvoiced(transaction,salesAndCreditNotesInvoiced,invoiceHeader);

			pdGarmentSalesHistory.setLinesToInvoicedForWO(transaction,salesAndCreditNotesInvoiced,invoiceHeader);

			// Payment method 1 adds to the COD totals and payment method 2 adds to the charge
			// totals. Any other method changes no totals.
			routeControl.setInvoicesGenStatus(2);
			if (customer.getPaymentMethod() == 1)
			{
				routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled()+invoiceHeader.getPreBilledAmount());
				routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt()+invoiceHeader.getPreBilledAmount());
				routeControl.setTotalCodPlusAdj(routeControl.getTotalCodPlusAdj()+invoiceHeader.getTotalPlusAdjustment());
				routeControl.setTotalCodMinusAdj(routeControl.getTotalCodMinusAdj()+invoiceHeader.getTotalMinusAdjustment());
			}
			if (customer.getPaymentMethod() == 2)
			{
				routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled()+invoiceHeader.getPreBilledAmount());
				routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt()+invoiceHeader.getPreBilledAmount());
				routeControl.setTotalChargePlusAdj(routeControl.getTotalChargePlusAdj()+invoiceHeader.getTotalPlusAdjustment());
				routeControl.setTotalChargeMinusAdj(routeControl.getTotalChargeMinusAdj()+invoiceHeader.getTotalMinusAdjustment());
			}
			pdRouteControl.storeInfo(transaction,routeControl);
			// The final number is taken from the SEQ_CONSIGNMENT_ sequence after the header and
			// its lines are stored.
			pdInvoiceHeader.updateInvoiceNumber(transaction,invoiceHeader,"SEQ_CONSIGNMENT_");


			if (hasModuleCUSTOMERAUDITREPORTS && deliveryDaysUS) { //deliverydays US

				ArrayList deliveryDays = pdCustomer.loadDeliveryDays(transaction, customer.getID(), 1);
				int day = ABSUtil.getABSDayOfWeek(invoiceHeader.getInvoiceDate());

				if (deliveryDays != null && deliveryDays.size() > 0) {

					for (Iterator it = deliveryDays.iterator(); it.hasNext();) {
						DeliveryDay dd  = (DeliveryDay) it.next();

						// Audit changes are written only when one of the customer's type 1
						// delivery days has type 'B' and falls on the invoice's weekday.
						if (dd.getDeliveryType() == 'B' && dd.getDayNumber() == day) {
							showMessage(proxyPL, logProcessing, "\t\tUpdate changes for customer/wearer/plpd ");
							pdInvoiceHeader.updateChanges_Customer_Wearer(transaction,invoiceHeader.getID(),invoiceHeader.getCustomer().getID() );
						}
					}
				}
			}

			showMessage(proxyPL, logProcessing, "\t\tCreate invoice "+invoiceHeader.getInvoiceNumber());
			// The lines are dropped once they are stored, so the header no longer holds them in
			// memory.
			invoiceHeader.setInvoiceLines(null);
			proxyPL.addProcessedObject(invoiceHeader.getInvoiceNumber());
		}
		else
			showWarningMessage(proxyPL, logProcessing, "\tCustomer "+customer.getNumber()+": "+"Nothing found to invoice");

		// Store the loss credit invoice
		if (!skipLossCreditLinesAccordingTo_DIRECTINVHANDLINGCHARGES && creditLossInvoiceHeader != null && creditLossInvoiceHeader.getInvoiceLines().size() > 0)
		{
			// updateLineNumbers returns the total amount of the credit lines, which is then
			// rounded to the currency's invoice decimals.
			double amount =
				updateLineNumbers(
					creditLossInvoiceHeader.getInvoiceLines(),
					creditLossInvoiceHeader.getCurrency().getInvoiceAmountDecimals(),
					null);
			amount = ABSUtil.round(amount,creditLossInvoiceHeader.getCurrency().getInvoiceAmountDecimals());
			double amountNoVat = 0;
			Iterator itLine = creditLossInvoiceHeader.getInvoiceLines().iterator();
			while (itLine.hasNext())
			{
				InvoiceLine invoiceLine = (InvoiceLine)itLine.next();
				// The amount excluding VAT leaves out lines of types 14 and 18 and lines that are
				// not extended.
				if (invoiceLine.isExtend() &&
					invoiceLine.getInvoiceLineType().getID() != 14L &&
					invoiceLine.getInvoiceLineType().getID() != 18L)
					amountNoVat += invoiceLine.getAmount();
			}
			amountNoVat = ABSUtil.round(amountNoVat,creditLossInvoiceHeader.getCurrency().getInvoiceAmountDecimals());

			creditLossInvoiceHeader.setTotalAmountExclVAT(amountNoVat);
			// -999 is written as the number on create, and the number is then taken from the
			// sequence.
			creditLossInvoiceHeader.setInvoiceNumber(-999L);
			creditLossInvoiceHeader.setPreBilledAmount(amount);
			creditLossInvoiceHeader.setPayThisAmount(amount);
			pdInvoiceHeader.create(transaction, creditLossInvoiceHeader);
			Iterator itInvLines = creditLossInvoiceHeader.getInvoiceLines().iterator();
			while (itInvLines.hasNext())
			{
				InvoiceLine invLine = (InvoiceLine)itInvLines.next();
				pdInvoiceLine.create(transaction,invLine);
			}
			pdWearerInventory.updateOpenCredits(transaction,processedWICredits,creditLossInvoiceHeader.getID());
			if (customer.getPaymentMethod() == 1)
			{
				routeControl.setTotalCodPreBilled(routeControl.getTotalCodPreBilled()+creditLossInvoiceHeader.getPreBilledAmount());
				routeControl.setTotalCodPayThisAmnt(routeControl.getTotalCodPayThisAmnt()+creditLossInvoiceHeader.getPreBilledAmount());
				// A COD credit is also added to the delayed COD total. The charge branch has no
				// matching total.
				routeControl.setTotalCodDelayed(routeControl.getTotalCodDelayed()+creditLossInvoiceHeader.getPreBilledAmount());
			}
			if (customer.getPaymentMethod() == 2)
			{
				routeControl.setTotalChargePreBilled(routeControl.getTotalChargePreBilled()+creditLossInvoiceHeader.getPreBilledAmount());
				routeControl.setTotalChargePayThisAmnt(routeControl.getTotalChargePayThisAmnt()+creditLossInvoiceHeader.getPreBilledAmount());
			}
			pdRouteControl.storeInfo(transaction,routeControl);
			pdInvoiceHeader.updateInvoiceNumber(transaction,creditLossInvoiceHeader,"SEQ_CONSIGNMENT_");
			showMessage(proxyPL, logProcessing, "\t\tCreate loss credit invoice "+creditLossInvoiceHeader.getInvoiceNumber());
			invoiceHeader.setInvoiceLines(null);
			proxyPL.addProcessedObject(invoiceHeader.getInvoiceNumber());
		}
		// With doCommit false, the caller owns the transaction and decides when to commit.
		if (doCommit)
			transaction.commit();
		proxyPL.incrementSubUnitsBar();
	}
}
