/*
 * Builds rent invoice lines that bill the coming period in advance and correct what earlier
 * in-advance invoices charged, on top of the basic invoice generator. Quantities come from
 * standard delivery lines, from SQ records of sets, mats and items in circulation, or from rental
 * quantity adjustments expanded into day-by-day CostCenterHistInvData arrays. Each path collects
 * weekly cost center report lines, cost center invoice lines and line additions, then passes them
 * with a price and discount to createProductInvoiceLine or createInvoiceLine. A price of -999
 * marks that no price was found and is tested before amounts are computed. Shared fields tie the
 * paths together: addCorrectionRENTInvoiceLines sets previousIH, determineLastRunSQDates sets the
 * last SQ year/week fields that the SQ in-advance steps need to be positive, and
 * previousIHsInAdvanceToCorrect supplies the earlier headers the correction steps compare against.
 */
package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Hashtable;
import java.util.Collections;
import java.util.Comparator;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.WearerEmployment;
import java.sql.Date;
import java.util.HashMap;
import obvatia.bl.garment.SQMatInCirculation;
import java.util.Arrays;
import obvatia.dal.garment.SQProcessHelper;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.SQItemInCirculation;
import java.util.Set;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.bl.plant.BusinessUnit;
import obvatia.util.SelectionCriteria;
import obvatia.bl.customer.GenericDiscount;
import obvatia.bl.customer.CostCenter;
import java.util.Calendar;
import java.util.Enumeration;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.bl.customer.RentalQuantityAdjustment;

/**
 * Extends InvoiceGeneratorBasic, whose inherited members supply the data access objects (the pd...
 * fields), settings such as hasBDE, isNETPRICEONINVOICE, setPricePerChange, inAdvancePriceDate and
 * isCustomerBNL, and the helpers like createProductInvoiceLine, processCostCenterReport and
 * createCCLines that every method here calls. Methods here mostly work by side effect: each
 * invoice line they create is attached to the given invoice header by those helpers, and the lists
 * handed to a line become owned by that line.
 */
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {
	//the date until which the rent quantities are calculated by differences
	protected int lastYearSQMats = 0;
	/**
	 * Together with the year field above, holds the week of the last SQ record for mats found by
	 * determineLastRunSQDates. Both are reset to 0 on every call there and stay 0 when no SQ is
	 * found, and the mat in-advance step only runs when both are greater than 0.
	 */
	protected int lastWeekSQMats = 0;
	/**
	 * Year of the last SQ record for sets, written by determineLastRunSQDates; 0 means none was
	 * found or sets were not requested, and the set in-advance step then logs that no status quo
	 * exists and creates no in-advance line.
	 */
	protected int lastYearSQSets = 0;
	/**
	 * Week partner of lastYearSQSets; the set in-advance step bills only SQ records whose year and
	 * week equal this pair, so both must come from the same header.
	 */
	protected int lastWeekSQSets = 0;
	/**
	 * Year of the last SQ record for items in circulation; like the other pairs it is reset to 0
	 * by determineLastRunSQDates before the lookup, so a stale value from an earlier invoice
	 * cannot leak into the next one.
	 */
	protected int lastYearSQItemsInCirculation = 0;
	/**
	 * Week partner of lastYearSQItemsInCirculation; the item in-advance step bills only the
	 * records of exactly this year and week, and logs this pair in its debug message.
	 */
	protected int lastWeekSQItemsInCirculation = 0;

	/**
	 * Set by addCorrectionRENTInvoiceLines to the customer's previous generated invoice. A
	 * non-null next period start date on it means that invoice billed rent in advance, which is
	 * what the SDL and item correction paths test before subtracting already billed quantities or
	 * taking the previous price; the BDE week-skip rules also read its end date.
	 */
	protected InvoiceHeader previousIH;
	/**
	 * Earlier invoice headers whose in-advance rent may need correcting. getAlreadyInvoicedLines
	 * reads the lines of all of them, while the SDL, set, mat and RQA paths take only the first
	 * one, either to find the invoice before it or to measure a gap and a price change from it. It
	 * is only read in this class, and each reader first checks it for null.
	 */
	protected ArrayList previousIHsInAdvanceToCorrect;

	/**
	 * Chooses the SQ sub types for mats: true asks determineLastRunSQDates for reference or
	 * combined records (1, 2), false for regular or combined ones (0, 2). The same flag is also
	 * passed to the previous-record lookup in the mat corrections, so both steps read the same
	 * kind of SQ.
	 */
	boolean useReferenceSQMats = false;
	/**
	 * Same choice as useReferenceSQMats, but for items in circulation: it selects the sub types in
	 * determineLastRunSQDates and is passed to the previous-record lookup in
	 * createCCLinesFromSQItemInCirculationCorrections.
	 */
	boolean useReferenceSQItems = false;


	/**
	 * Only hands the session to the base generator; the fields declared above start at 0, false
	 * and null and are filled by the methods that read them.
	 */
	public InvoiceGeneratorInAdvance(Session session) throws ServerArchipelException {
		super(session);
	}

	/**
	 * Two passes over standard delivery lines for one plpc. First, if the header asks for
	 * in-advance lines, the SDLs of the next period are grouped and billed in advance. Second,
	 * always, the SDLs in the corrections window are compared with what earlier in-advance
	 * invoices billed and the differences become correction lines. priceLists is only used by the
	 * in-advance pass; correctionInvoiceLines is passed through to the correction step.
	 */
	protected void createRENTInAdvanceInvoiceLinesFromSDL(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, 
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, java.sql.Date startDateCorrections, java.sql.Date endDateCorrections, 
			int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections, ArrayList correctionInvoiceLines, ArrayList priceLists) throws ServerArchipelException {
		// Start of the delivery-week window, used only when doNotProcessInArrearPeriod is set;
		// otherwise the window start is chosen inline below. The BDE rule further down can push
		// this date one week later.
		java.sql.Date startDate = invoiceHeader.getNextPeriodStartDate();
		//Prepare standard delivery line info
		if(invoiceHeader.isShouldGetInAdvanceLines()){
			// With the corrections module on and a next period that starts before the current
			// period ends, the SDL query starts at the current end date instead of the next period
			// start, so the window cannot reach back before this invoice's end. The same choice is
			// repeated for the week fill and the debug message below and must stay in step with
			// this one.
			ArrayList standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(trans, plpc.getID(), 
				(hasModuleCorrectionsInvoicesInAdvance && ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0)?invoiceHeader.getEndDate():invoiceHeader.getNextPeriodStartDate(), 
					invoiceHeader.getNextPeriodEndDate(), true, 0);
			// No SDLs in the in-advance window means no in-advance line for this plpc; the
			// correction pass below still runs.
			if(standardDeliveryLines != null && standardDeliveryLines.size() > 0) {
				//for BDE
				if(hasBDE && invoiceHeader.getNextPeriodStartDate() != null && previousIH != null && previousIH.getNextPeriodStartDate() == null && 
						ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && 
						ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate()) == ABSUtil.getWeekNumber(previousIH.getEndDate())){
					// BDE rule: if the previous invoice had no in-advance period, ended on or
					// after the week day given by fromJavaToABSDayOfWeek(5), and that end falls in
					// the same week as the next period's start, the in-advance window starts 7
					// days later so that week is not billed twice. The shifted date is only used
					// when doNotProcessInArrearPeriod is set.
					startDate = ABSUtil.getDatePlusDays(invoiceHeader.getNextPeriodStartDate(), 7);
				}
				// Prepares the delivery weeks of each SDL for the chosen window; the grouping
				// methods read them back through getAllDeliveryWeeksPerYear as YYYYWW integers, as
				// the debug message of the grouping loop shows.
				fillDeliveryWeeksPerYear(standardDeliveryLines, (doNotProcessInArrearPeriod)?startDate:
					(hasModuleCorrectionsInvoicesInAdvance && ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0)?invoiceHeader.getEndDate():invoiceHeader.getNextPeriodStartDate(), 
							invoiceHeader.getNextPeriodEndDate());
				showDebugMessage(proxyPL, logProcessing, 3,"Create RENT in Advance line, process SDL between "+((hasModuleCorrectionsInvoicesInAdvance && ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0)?invoiceHeader.getEndDate():invoiceHeader.getNextPeriodStartDate())+" and "+invoiceHeader.getNextPeriodEndDate());

				if (plpc.isRentPriceFrequency() ) {//there are prices per changes per week
					showDebugMessage(proxyPL, logProcessing, 3,"Rent price frequency");
					// Prices per delivery frequency: the whole SDL list is grouped by delivery
					// scheme, and each group is priced by its scheme's frequency in
					// createOrUpdateRENTInAdvanceInvoiceLineFromSDL.
					createRENTInAdvanceInvoiceLinesFromSDL(proxyPL, logProcessing, trans, invoiceHeader, plpc, standardDeliveryLines, priceLists);
				} 
				else {//there are prices per period/month only
					showDebugMessage(proxyPL, logProcessing, 3,"Rent price no frequency");
					// A plpc whose size code is "*" stands for several sizes; it is expanded into
					// the dummy plpcs returned by getDummyPLPCLinesFromSDL_NeglectPricesAndDates
					// and each one is billed against the same SDL list. A null result creates
					// nothing.
					if(plpc.getSizeDefinition().getCode().equals("*")){
						ArrayList dummyPLPCs = getDummyPLPCLinesFromSDL_NeglectPricesAndDates(trans, invoiceHeader, plpc, standardDeliveryLines);
						if(dummyPLPCs != null){
							Iterator itDummy = dummyPLPCs.iterator();
							while(itDummy.hasNext()){
								ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)itDummy.next();
								createRENTInAdvanceInvoiceLinesFromSDL(proxyPL, logProcessing, trans, invoiceHeader, dummyPLPC, standardDeliveryLines, priceLists);
							}
						}
					}
					else
						createRENTInAdvanceInvoiceLinesFromSDL(proxyPL, logProcessing, trans, invoiceHeader, plpc, standardDeliveryLines, priceLists);
				}
			}
		}
		// The correction pass uses its own SDL list for the corrections window, loaded even when
		// no in-advance lines were asked for, so corrections are made on every run.
		ArrayList standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(trans, plpc.getID(), startDateCorrections, 
				endDateCorrections, true, 0);
		if(standardDeliveryLines != null){
			// For customers with rent period 1 corrections may only add: subtractInvoiceQuantities
			// then turns negative differences into 0 instead of credit lines.
			boolean justAdditions = invoiceHeader.getCustomer().getRentPeriod() == 1;
			//for BDE
			if(!hasBDE || invoiceHeader.getNextPeriodStartDate() == null || previousIH == null || previousIH.getNextPeriodStartDate() != null){
				// Outside the BDE case on the previous invoice, the BDE week skip is judged
				// against the invoice before the first header to correct, found as the previous
				// final invoice before that header's next period start.
				ArrayList buffer = previousIHsInAdvanceToCorrect;
				if(buffer != null && buffer.get(0) != null){
					java.sql.Date nextInAdvanceStartDate = ((InvoiceHeader)buffer.get(0)).getNextPeriodStartDate();
					InvoiceHeader beforePreviousIH = pdInvoiceHeader.getPreviousFinalInvoice(trans, invoiceHeader.getCustomer().getID(), nextInAdvanceStartDate, ((InvoiceHeader)buffer.get(0)).getID());
					// If that earlier invoice had no in-advance period and ended late in the same
					// week in which the corrected in-advance period began, the corrections window
					// starts one week later; year and week are recomputed from the shifted date so
					// all three values stay consistent.
					if(hasBDE && invoiceHeader.getNextPeriodStartDate() != null && beforePreviousIH != null && beforePreviousIH.getNextPeriodStartDate() == null && 
							ABSUtil.getABSDayOfWeek(beforePreviousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && 
							ABSUtil.getWeekNumber(nextInAdvanceStartDate) == ABSUtil.getWeekNumber(beforePreviousIH.getEndDate())){
						startDateCorrections = ABSUtil.getDatePlusDays(startDateCorrections, 7);
						startYearCorrections = ABSUtil.getYearNumberOfWeek(startDateCorrections);
						startWeekCorrections = ABSUtil.getWeekNumber(startDateCorrections);
					}
				}
			}
			else{
				// BDE case on previousIH itself: the same late-week test against the corrections
				// start date, moving the window 7 days on and recomputing its year and week.
				if(ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && 
						ABSUtil.getWeekNumber(startDateCorrections) == ABSUtil.getWeekNumber(previousIH.getEndDate())){
					startDateCorrections = ABSUtil.getDatePlusDays(startDateCorrections, 7);
					startYearCorrections = ABSUtil.getYearNumberOfWeek(startDateCorrections);
					startWeekCorrections = ABSUtil.getWeekNumber(startDateCorrections);
				}
			}
			// The window end is capped at the plpc inactive date when that comes first, so no
			// delivery week after the plpc ended is counted as something that should have been
			// billed.
			fillDeliveryWeeksPerYear(standardDeliveryLines, startDateCorrections, 
					(ABSUtil.compareSQLDates(plpc.getDateInactive(), endDateCorrections) <= 0)?plpc.getDateInactive():endDateCorrections);
			showDebugMessage(proxyPL, logProcessing, 3,"Create Corrections for the previous RENT in Advance, process SDL between "+startDateCorrections+" and "+endDateCorrections);
			
			// As in the in-advance pass, a "*" size plpc is replaced by its dummy plpcs, each
			// corrected separately with the same window and justAdditions flag.
			if(plpc.getSizeDefinition().getCode().equals("*")){
				ArrayList dummyPLPCs = getDummyPLPCLinesFromSDL_NeglectPricesAndDates(trans, invoiceHeader, plpc, standardDeliveryLines);
				if(dummyPLPCs != null){
					Iterator itDummy = dummyPLPCs.iterator();
					while(itDummy.hasNext()){
						ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)itDummy.next();
						// null is passed as the price list table, so compressAndCreateInvoiceLines
						// skips buildPriceListsPerDate and falls back to the plpc's current price
						// for lines without a price.
						createRENTInAdvanceCorrectionInvoiceLinesFromSDL(proxyPL, logProcessing, trans, invoiceHeader, dummyPLPC, standardDeliveryLines, correctionInvoiceLines, justAdditions, null, 
								startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections);
					}
				}
			}
			else
				createRENTInAdvanceCorrectionInvoiceLinesFromSDL(proxyPL, logProcessing, trans, invoiceHeader, plpc, standardDeliveryLines, correctionInvoiceLines, justAdditions, null, 
						startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections);
		}
	}

	/**
	 * Groups the SDLs into runs of consecutive delivery weeks under one delivery scheme and hands
	 * each run to createOrUpdateRENTInAdvanceInvoiceLineFromSDL, which merges it into an equal
	 * existing line or creates a new in-advance line. After each hand-over the run lists are
	 * replaced by fresh ones, because the lists passed on become part of an invoice line.
	 */
	protected void createRENTInAdvanceInvoiceLinesFromSDL(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, 
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList standardDeliveryLines, ArrayList priceLists) throws ServerArchipelException {
		// Fixed price and discount from the plpc; createOrUpdateRENTInAdvanceInvoiceLineFromSDL
		// replaces the price when it depends on the delivery frequency or on the in-advance price
		// date settings.
		double priceNoFreq = plpc.getCurrentPriceValue(2);
		double discount = plpc.getCurrentDiscountValue(2);
		// Scheme of the SDL processed before the current one; null both before the first SDL and
		// after an SDL without scheme.
		DeliveryScheme previousDeliveryScheme = null;

		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		ArrayList invoiceLineAdditions = new ArrayList();

		// Delivery weeks (YYYYWW) of the current run; passed on to identify the line, so a run's
		// week set must be exactly the weeks it billed.
		ArrayList weeksPerYear = new ArrayList();
		Iterator itSDL = standardDeliveryLines.iterator();
		// Sum of fixed quantities over all SDLs. When it is 0 there is no final hand-over, so a
		// list of SDLs with only zero fixed quantities creates no in-advance line.
		long fixedQty = 0;
		while(itSDL.hasNext()){
			StandardDeliveryLine sdl = (StandardDeliveryLine)itSDL.next();
			fixedQty += sdl.getFixedRentQuantity();

			showDebugMessage(proxyPL, logProcessing, 5, "StdDelLineID="+sdl.getID()+", delScheme="+((sdl.getDeliveryScheme() != null)?sdl.getDeliveryScheme().getCode():"null")+
					((sdl.getDeliveryScheme() != null)?", frequency="+sdl.getDeliveryScheme().getFrequency():"")+", costCenterID= "+sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().getID()
					+", fixedRentQty="+sdl.getFixedRentQuantity()+", delivery weeks/year (YYYYWW)="+sdl.getAllDeliveryWeeksPerYear());
			// A run ends when the scheme changes from none to some scheme, to a different code, or
			// stays the same while canCompressSdls finds the SDL's weeks do not join the collected
			// weeks. A change from some scheme to none does not end a run, and nothing is ended
			// before any report line was collected.
			if(costCenterReportLines.size() > 0 && //alternative definition for: sdl.getDeliveryScheme() = previousDeliveryScheme
					((previousDeliveryScheme == null && sdl.getDeliveryScheme() != null) || 
							(previousDeliveryScheme != null && sdl.getDeliveryScheme() != null && !previousDeliveryScheme.getCode().equals(sdl.getDeliveryScheme().getCode())) || 
							(previousDeliveryScheme != null && sdl.getDeliveryScheme() != null && previousDeliveryScheme.getCode().equals(sdl.getDeliveryScheme().getCode()) && 
									!canCompressSdls(weeksPerYear,sdl.getAllDeliveryWeeksPerYear())))){//same scheme, but weeks do not continue each other
				// Whether the pending run is handed on depends on the current SDL's fixed
				// quantity; the run lists are reset below in either case.
				if(sdl.getFixedRentQuantity() != 0) {
					createOrUpdateRENTInAdvanceInvoiceLineFromSDL(trans, proxyPL, logProcessing, invoiceHeader, costCenterReportLines, costCenterInvoiceLines, invoiceLineAdditions, 
							priceNoFreq, discount, plpc, weeksPerYear, previousDeliveryScheme, priceLists);
				}
				costCenterReportLines = new ArrayList();
				costCenterInvoiceLines = new ArrayList();
				invoiceLineAdditions = new ArrayList();
				weeksPerYear = new ArrayList();
			}
			// Week continuity is also checked inside each SDL. Starting from 0/0 means the first
			// week of every SDL is treated as a break, as the first-pass comment in
			// createInvoiceLineConsecutiveWeeks describes for the same call, which hands on
			// whatever run is pending.
			int previousYear = 0;
			int previousWeek = 0;
			Iterator itYW = sdl.getAllDeliveryWeeksPerYear().iterator();
			while(itYW.hasNext()){
				int deliveryYearWeek = ((Integer)itYW.next()).intValue();
				// Splits a YYYYWW integer: 123405 gives year 1234 and week 5 (123405 - 1234 ×
				// 100).
				int year = deliveryYearWeek/100;
				int week = deliveryYearWeek - year*100;
				// A gap between two delivery weeks of the same SDL closes the current run, e.g.
				// weeks 3 and 5 give two runs; the scheme passed is the current SDL's, which is
				// also the run's scheme.
				if(!ABSUtil.areWeeksConsecutive(previousYear, previousWeek, year, week)){
					if(sdl.getFixedRentQuantity() != 0) {
						createOrUpdateRENTInAdvanceInvoiceLineFromSDL(trans, proxyPL, logProcessing, invoiceHeader, costCenterReportLines, costCenterInvoiceLines, invoiceLineAdditions, 
								priceNoFreq, discount, plpc, weeksPerYear, sdl.getDeliveryScheme(), priceLists);
					}
					costCenterReportLines = new ArrayList();
					costCenterInvoiceLines = new ArrayList();
					invoiceLineAdditions = new ArrayList();
					weeksPerYear = new ArrayList();
				}
				// Weeks are kept unique because several SDLs in one run may deliver in the same
				// week; their quantities still add up in the lists below.
				if(!weeksPerYear.contains(deliveryYearWeek)) 
					weeksPerYear.add(deliveryYearWeek);
				// Per the Add flags, each delivery week adds the SDL's fixed quantity to the
				// week's addition, to the cost center's report line for that week and to the cost
				// center's invoice total; e.g. three weeks at quantity 10 put 30 on that cost
				// center's invoice line.
				if(sdl.getFixedRentQuantity() != 0) {
					//create the addition
					insertOrUpdateInvoiceLineAddition(invoiceLineAdditions, null, year, 
							week, sdl.getFixedRentQuantity(), 1, true);//Add addition
					//create the cost center report
					insertOrUpdateCostCenterReport(costCenterReportLines, sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), year, 
							week, sdl.getFixedRentQuantity(), true);//Add QtyAdd
					//create the cost center invoice line
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), 
							sdl.getFixedRentQuantity(), 0, false, true);//Add QtyToBill
				}

				previousYear = year;
				previousWeek = week;
			}
			// Remembered after the SDL is processed so the next SDL's scheme test and the final
			// hand-over use the scheme of the SDL that filled the last run.
			previousDeliveryScheme = sdl.getDeliveryScheme();
		}
		// Hands on the last run, which no later SDL or gap closed.
		if(fixedQty != 0) {
			createOrUpdateRENTInAdvanceInvoiceLineFromSDL(trans, proxyPL, logProcessing, invoiceHeader, costCenterReportLines, costCenterInvoiceLines, invoiceLineAdditions, 
					priceNoFreq, discount, plpc, weeksPerYear, previousDeliveryScheme, priceLists);
		}
	}

	//true if the SDL's delivery weeks directly follow or precede the collected weeks (also across the year end)
	private boolean canCompressSdls(ArrayList weeksPerYear, ArrayList sdlDeliveryWeeks){ 
		// With nothing collected yet there is nothing to join, so false is returned and only the
		// scheme tests decide the break.
		if(weeksPerYear == null || weeksPerYear.size() == 0)
			return false;
		if(sdlDeliveryWeeks == null || sdlDeliveryWeeks.size() == 0)
			return false;
		// First test uses the SDL's first week as the earlier week and the last collected week as
		// the later one, in the argument order (earlier, later) that the grouping loop uses for
		// its previous and current week.
		int deliveryYearWeek = ((Integer)sdlDeliveryWeeks.iterator().next()).intValue();
		int year = deliveryYearWeek/100;
		int week = deliveryYearWeek - year*100;
		// The collected list keeps the order in which weeks were added, so its last element is the
		// most recently added week.
		deliveryYearWeek = ((Integer)weeksPerYear.get(weeksPerYear.size()-1)).intValue();
		boolean b = ABSUtil.areWeeksConsecutive(year, week, deliveryYearWeek/100, deliveryYearWeek - (deliveryYearWeek/100)*100);
		if(b)
			return true;
		// Second test: the SDL's last week as the earlier week and the first collected week as the
		// later one, i.e. the SDL ends in the week right before the collected weeks begin,
		// including across a year end if areWeeksConsecutive allows it.
		deliveryYearWeek = ((Integer)sdlDeliveryWeeks.get(sdlDeliveryWeeks.size()-1)).intValue();
		year = deliveryYearWeek/100;
		week = deliveryYearWeek - year*100;
		deliveryYearWeek = ((Integer)weeksPerYear.get(0)).intValue();
		b = ABSUtil.areWeeksConsecutive(year, week, deliveryYearWeek/100, deliveryYearWeek - (deliveryYearWeek/100)*100);
		return b;
	}

	/**
	 * Prices one run of weeks and either merges it into an existing in-advance line of the header
	 * with the same product, size, finishing method, scheme code, exact week set and price, or
	 * creates a new type 1, sub type 7 line. The run's lists are consumed either way: merged into
	 * the found line or attached to the new one.
	 */
	protected void createOrUpdateRENTInAdvanceInvoiceLineFromSDL(Transaction trans, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceHeader invoiceHeader, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList additionInvoiceLines, double priceNoMatterFrequency, 
			double discount, ProductListPerCustomer plpc, ArrayList weeksPerYear, DeliveryScheme previousDeliveryScheme, ArrayList priceLists) throws ServerArchipelException {
		//Create Rent in Advance lines
		String previousDeliverySchemeCode = "";
		// Without a scheme the code stays the empty string and the frequency 0; both are then used
		// for the price lookup and for matching existing lines.
		int frequency = 0;
		if(previousDeliveryScheme != null) {
			previousDeliverySchemeCode = previousDeliveryScheme.getCode();
			frequency = previousDeliveryScheme.getFrequency();
		}
		// Start from the fixed price passed in; each of the rules below may replace it.
		double price = priceNoMatterFrequency;
		if (plpc.isRentPriceFrequency() ) {//there are prices per changes per week
			// Price by changes per week for this scheme's frequency, looked up at the period end
			// date, or at the next period end when the plpc only becomes active after the current
			// period ends.
			GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(trans, plpc.getRentType(hasUnderUse), frequency, invoiceHeader.getCustomer().getID(), 
					plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 
					(plpc.getDateActive() != null && ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getEndDate()) > 0)?invoiceHeader.getNextPeriodEndDate():invoiceHeader.getEndDate());
			// A missing frequency price gives -999, which later keeps the amount out of
			// createInvoiceLine and adds the frequency remark there.
			price = (gPrice == null)?-999:gPrice.getPrice();
			showDebugMessage(proxyPL, logProcessing, 4,"Frequency="+frequency+", date="+invoiceHeader.getEndDate()+", Price="+price);
		}
		// inAdvancePriceDate 1 asks for the rent price at a date and keeps the price found so far
		// when that lookup gives -999.
		if(inAdvancePriceDate == 1){
			double priceInAdv = getRentPriceAtDate(trans, plpc, invoiceHeader, priceLists, frequency);
			if(priceInAdv != -999)
				price = priceInAdv;//otherwise take the price as before
		}
		else {
			// Otherwise, with isInvoiceFuturePrice set, the future price replaces the price with
			// no -999 fallback.
			if(isInvoiceFuturePrice)
				price = getRentPriceInFuture(trans, plpc, invoiceHeader, priceLists, frequency);
		}
		if(isNETPRICEONINVOICE && price != -999){				
			//If the net price has to be displayed on the invoice
			//then price incl. coef. - (price incl. coef. x discount)
			price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
			// The discount is already inside the net price, so it is zeroed to keep it from being
			// applied a second time in the amount.
			discount = 0;
		}

		//Check if not already existent for same product, sizecat, finmet, delivery scheme, weeks and price
		Iterator it;
		InvoiceLine crtInvLine;
		// A header without lines cannot hold a match, so a new line is created directly.
		if(invoiceHeader.getInvoiceLines() != null){
			it = invoiceHeader.getInvoiceLines().iterator();
			while(it.hasNext()){
				crtInvLine = (InvoiceLine)it.next();
				// A match needs type 1, sub type 7, the same product, size and finishing method,
				// the same scheme code, and equal week sets tested with containsAll in both
				// directions, so order and duplicates do not matter; e.g. weeks {5,6} match {6,5}.
				// The price is compared with ==, so only an identical double matches.
				if(crtInvLine.getInvoiceLineType().getType() == 1 && crtInvLine.getInvoiceLineSubType() == 7 &&
						((InvoiceLineProduct)crtInvLine).getProduct().equals(plpc.getProduct()) &&
						((InvoiceLineProduct)crtInvLine).getSizeDefinition().equals(plpc.getSizeDefinition()) && 
						((InvoiceLineProduct)crtInvLine).getFinishingMethod().equals(plpc.getFinishingMethod()) && 
						((((InvoiceLineProduct)crtInvLine).getDeliverySchemeCode() == null && previousDeliverySchemeCode == null) ||
								(((InvoiceLineProduct)crtInvLine).getDeliverySchemeCode() != null && previousDeliverySchemeCode != null && ((InvoiceLineProduct)crtInvLine).getDeliverySchemeCode().equals(previousDeliverySchemeCode))) &&
								((InvoiceLineProduct)crtInvLine).getWeeksOfYear().containsAll(weeksPerYear) &&
								weeksPerYear.containsAll(((InvoiceLineProduct)crtInvLine).getWeeksOfYear()) &&
								crtInvLine.getPrice() == price){
					// The run's cost center invoice lines, report lines and additions are merged
					// into the found line's own lists, so the found line now covers both runs.
					mergeCostCenterInvoiceLines(crtInvLine.getAllCostCenterInvoiceLines(), costCenterInvoiceLines);
					mergeCostCenterReportLines(crtInvLine.getAllCostCenterReportLines(), costCenterReportLines);
					mergeInvoiceLineAdditions(crtInvLine.getAllInvoiceLineAdditions(), additionInvoiceLines);
					//Update the quantity and prices
					//Update InvoiceLine : quantity and amount	
					double quantity = processCostCenterReport(crtInvLine.getAllCostCenterReportLines(), price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
					double amount = processCostCenterInvoiceWithPriceCoefficient(crtInvLine.getAllCostCenterInvoiceLines(), price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
					crtInvLine.setBilledQty(quantity);
					crtInvLine.setAmount(amount);
					// Merged, so no new line is created for this run.
					return;
				}
			}
		}
		// No match: a new type 1, sub type 7 line. createInvoiceLine returns null when the run has
		// no report lines, which is why the week set is stored only on a non-null result.
		InvoiceLine invLine = createInvoiceLine(trans, proxyPL, logProcessing, invoiceHeader, costCenterReportLines, costCenterInvoiceLines, additionInvoiceLines, price, discount, plpc, previousDeliverySchemeCode, 1, 7);
		if (invLine != null) {
			((InvoiceLineProduct) invLine).setWeeksOfYear(weeksPerYear);
		}
	}


	/**
	 * Splits report lines into runs of consecutive weeks, in list order, and creates one invoice
	 * line per run through createInvoiceLine. For each run the cost center invoice lines and
	 * additions are rebuilt from the report lines, so callers only pass report lines. The list
	 * must be in week order for runs to form; compressAndCreateInvoiceLines builds it from lines
	 * it has sorted by scheme and week.
	 */
	protected void createInvoiceLineConsecutiveWeeks(Transaction trans,
			ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			InvoiceHeader invoiceHeader, ArrayList costCenterReportLines,
			double price, double discount, ProductListPerCustomer plpc,
			String deliverySchemeCode, int invoiceLineType, int subType)
			throws ServerArchipelException
	{
		// Nothing to split: no line is created and the caller sees no change.
		if (costCenterReportLines == null || costCenterReportLines.size() <= 0)
		{
			return;
		}

		// 0/0 as the previous week makes the first report line start a new run, as the first-pass
		// comment below says.
		int previousYear = 0;
		int previousWeek = 0;
		ArrayList costCenterReportLinesCW = new ArrayList();
		ArrayList costCenterInvoiceLinesCW = new ArrayList();
		ArrayList additionInvoiceLinesCW = new ArrayList();

		// e.g. report lines for weeks 4, 5 and 7 give one line for weeks 4–5 and one for week 7.
		Iterator it = costCenterReportLines.iterator();
		while (it.hasNext())
		{
			CostCenterReport costReportInfo = (CostCenterReport) it.next();
			int year = costReportInfo.getYear();
			int week = costReportInfo.getWeek();

			if (!ABSUtil.areWeeksConsecutive(previousYear, previousWeek, year,
					week))
			{ // first pass or gap in the weeks
				// The run closed by a gap is turned into a line only if it collected anything,
				// which skips the empty run at the first pass.
				if (costCenterReportLinesCW.size() > 0)
				{
					createInvoiceLine(trans, proxyPL, logProcessing, invoiceHeader,
							costCenterReportLinesCW, costCenterInvoiceLinesCW,
							additionInvoiceLinesCW,
							price, discount, plpc, deliverySchemeCode,
							invoiceLineType, subType);
				}
				// start a new array of consecutive weeks
				costCenterReportLinesCW = new ArrayList();
				costCenterInvoiceLinesCW = new ArrayList();
				additionInvoiceLinesCW = new ArrayList();

			}
			// add to arrays
			costCenterReportLinesCW.add(costReportInfo);
			// Each report line's quantity and amount are added to its cost center's invoice line
			// for the run, and its quantity to the run's addition for that year and week.
			insertOrUpdateCostCenterInvoice(costCenterInvoiceLinesCW,
					costReportInfo.getCostCenter(), costReportInfo.getQuantity(),
					costReportInfo.getAmount());
			insertOrUpdateInvoiceLineAddition(additionInvoiceLinesCW, null, year,
					week, costReportInfo.getQuantity(), 1);
			previousYear = year;
			previousWeek = week;
		}
		// Creates the line for the last run, which no later gap closed.
		if (costCenterReportLinesCW.size() > 0)
		{
			createInvoiceLine(trans, proxyPL, logProcessing, invoiceHeader,
					costCenterReportLinesCW, costCenterInvoiceLinesCW,
					additionInvoiceLinesCW,
					price, discount, plpc, deliverySchemeCode, invoiceLineType, subType);
		}
	}

 // createInvoiceLineConsecutiveWeeks

	/**
	 * Creates the product invoice line for one combination of product, size
	 * definition and finishing method from the given cost center report lines,
	 * cost center invoice lines and invoice line additions.
	 * 
	 * @throws ServerArchipelException
	 */
	protected InvoiceLine createInvoiceLine(Transaction trans,
			ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader,
			ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines,
			ArrayList additionInvoiceLines,
			double price, double discount, ProductListPerCustomer plpc,
			String deliverySchemeCode, int invoiceLineType, int subType)
			throws ServerArchipelException
	{
		// No report lines means nothing to bill, and the caller gets null instead of a line.
		if (costCenterReportLines == null || costCenterReportLines.size() <= 0)
		{
			return null;
		}
		// calculate the total quantity of all the cost center report lines;
		// the amount is only calculated when the price is not -999

		double quantity = processCostCenterReport(costCenterReportLines, price,
				discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
				plpc.getFinishingMethod().getPriceFactor());
		// Stays 0 when no price was found, so a -999 line carries a quantity but no amount.
		double notRoundedAmount = 0;
		if (price != -999.0)
		{
			// The amount uses the plain invoice amount decimals, while the quantity above was
			// computed with two extra decimals.
			notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines,
					price, discount,
					invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc
							.getFinishingMethod().getPriceFactor());
		}

		// invoiceLineType indexes invoiceLineTypes; all callers in this class pass 1. The line is
		// created with a delivered amount of 0 and an empty budget code.
		InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing,
				invoiceLineTypes[invoiceLineType], invoiceHeader, plpc.getProduct(),
				plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				plpc.getCustomCode(), plpc.getCustomDescription(),
				plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount,
				quantity, 0, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "",
				plpc);
		// A frequency-priced line without a price gets a remark with the delivery frequency of
		// deliverySchemeCode, read from the database, instead of an amount.
		if (plpc.isRentPriceFrequency() && price == -999.0)
		{ // write number of weeks (frequency)
			int frequency = pdDeliveryScheme.getDeliverySchemeFrequencyForCode(trans, deliverySchemeCode);
			invLine.setRemark(res.getString(" proxyPL_Message4") + ":" + " " + frequency);
		}
		// Sub type and scheme code are set on the created line here, so the caller's subType (7 or
		// 8) decides how the line is later matched or corrected.
		invLine.setInvoiceLineSubType(subType);
		((InvoiceLineProduct) invLine).setDeliverySchemeCode(deliverySchemeCode);

		// The lists passed in become the line's own lists; callers start new lists after this call
		// so they do not add to a line that is already built.
		invLine.setAllCostCenterReportLines(costCenterReportLines);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		invLine.setAllInvoiceLineAdditions(additionInvoiceLines);

		return invLine;

	}

	/**
	 * Corrects the in-advance rent of one plpc from SDLs. It builds one dummy line per key and
	 * week of what the SDLs say should have been billed, subtracts what earlier in-advance
	 * invoices billed for the same weeks, and hands the non-zero differences to
	 * compressAndCreateInvoiceLines as sub type 8 lines. Without a previous in-advance invoice,
	 * the dummy quantities are billed in full.
	 */
	protected void createRENTInAdvanceCorrectionInvoiceLinesFromSDL(
			ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, Transaction trans,
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
			ArrayList standardDeliveryLines, ArrayList correctionInvoiceLines,
			boolean justAdditions, Hashtable allActiveRENTPriceListsPerDate,
			int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections)
			throws ServerArchipelException
	{
		// 1. Calculate what should be charged to this customer, from the
		// standard delivery lines

		ArrayList invLinesThatShouldHaveBeenInvoiced = getDummyRENTInAdvanceInvoiceLinesFromSDL(
				proxyPL, logProcessing, trans, invoiceHeader, plpc,
				standardDeliveryLines);

		// 2. Calculate what has been invoiced already
		ArrayList correctedInvoiceLines = invLinesThatShouldHaveBeenInvoiced;

		// if there is no previous Invoice Header, this is the first (or only) invoice in 
		// this contract in this company 
		if (previousIH != null && previousIH.getNextPeriodStartDate() != null)
		{ 
			// Subtract the already invoiced lines from the dummy lines
			if (hasModuleCorrectionsInvoicesInAdvance) {
			}
			// Already invoiced lines come one per cost center report line and are limited to the
			// corrections year/week window, to weeks after the plpc became active and to weeks
			// before its correction limit date.
			ArrayList invLinesThatHaveBeenInvoiced = getAlreadyInvoicedLines(trans, plpc, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, standardDeliveryLines);

			// Both lists are consumed by the subtraction; its result holds the differences with
			// the invoiced price, followed by the lines to bill that matched nothing and still
			// carry price -999.
			correctedInvoiceLines = subtractInvoiceQuantities(justAdditions,
					invLinesThatShouldHaveBeenInvoiced, invLinesThatHaveBeenInvoiced, standardDeliveryLines);
		}

		// 3. Create the Invoice Lines in the new Invoice Header and save them
		// to the db
		// - create only if there are invoice lines
		if (correctedInvoiceLines != null && correctedInvoiceLines.size() > 0) {
			// allActiveRENTPriceListsPerDate is null from both calls in this class, so lines
			// without a price take the plpc's current price or a frequency price.
			compressAndCreateInvoiceLines(proxyPL, logProcessing, trans,
					invoiceHeader, plpc, correctedInvoiceLines,
					allActiveRENTPriceListsPerDate);
		}
	}

	/**
	 * Builds one dummy line per product, size, finishing method, scheme code, cost center, year
	 * and week, each holding a single cost center report line with the summed fixed quantity of
	 * the SDLs that hit that key. Price -999 marks that no price is known yet;
	 * subtractInvoiceQuantities or compressAndCreateInvoiceLines supply one later.
	 */
	protected ArrayList getDummyRENTInAdvanceInvoiceLinesFromSDL(
			ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
			Transaction trans, InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc, ArrayList standardDeliveryLines)
			throws ServerArchipelException
	{
		// create a dummy invoice line for each sdl that would be on current
		// invoice
		// price = -999

		ArrayList invLines = new ArrayList();
		Iterator itSDL;
		Iterator itYW;

		// The debug message prints the header's own period, while the weeks counted are the
		// delivery weeks prepared for the SDLs.
		showDebugMessage(proxyPL, logProcessing, 5,
				"Calculate what should have been invoiced between "
						+ invoiceHeader.getStartDate() + " and "
						+ invoiceHeader.getEndDate());

		// Every SDL is walked even with a zero fixed quantity; such SDLs still create dummy lines
		// of quantity 0, which compressAndCreateInvoiceLines later leaves out.
		itSDL = standardDeliveryLines.iterator();

		while (itSDL.hasNext())
		{
			StandardDeliveryLine sdl = (StandardDeliveryLine) itSDL.next();

			showDebugMessage(proxyPL, logProcessing, 4, "StdDelLineID=" + sdl.getID() + ", delScheme="
					+ (sdl.getDeliveryScheme()!=null ? sdl.getDeliveryScheme().getCode() : "null")
					+ (sdl.getDeliveryScheme()!=null ? ", frequency="+sdl.getDeliveryScheme().getFrequency() : "")
					+ ", costCenterID= "
					+ sdl.getProductListPerDistrPoint().getDistributionPoint()
							.getCostCenter().getID()
					+ ", fixedRentQty=" + sdl.getFixedRentQuantity()
					+ ", delivery weeks/year (YYYYWW)="
					+ sdl.getAllDeliveryWeeksPerYear());

			// Delivery weeks prepared earlier by fillDeliveryWeeksPerYear, as YYYYWW integers.
			itYW = sdl.getAllDeliveryWeeksPerYear().iterator();
			int deliveryYearWeek;
			int year;
			int week;
			while (itYW.hasNext())
			{
				deliveryYearWeek = ((Integer) itYW.next()).intValue();
				// e.g. 123452 gives year 1234 and week 52.
				year = deliveryYearWeek / 100;
				week = deliveryYearWeek - 100 * year;

				// SDLs without a scheme are skipped, and a week only counts when
				// shouldBillRentFromSDL accepts the last date of that week.
				if (sdl.getDeliveryScheme() != null && 
						shouldBillRentFromSDL(sdl, ABSUtil.getLastWeekDate(year,
						week), false))
				{ // activity check
					InvoiceLineProduct line = new InvoiceLineProduct();
					line.setProduct(plpc.getProduct());
					line.setSizeDefinition(plpc.getSizeDefinition());
					line.setFinishingMethod(plpc.getFinishingMethod());
					line
							.setDeliverySchemeCode((sdl.getDeliveryScheme() != null) ? sdl
									.getDeliveryScheme().getCode()
									: null);
					line
							.setDeliverySchemeFrequency((sdl.getDeliveryScheme() != null) ? sdl.getDeliveryScheme().getFrequency() : 0);

					// Create a costcenterreport only
					CostCenterReport ccr = new CostCenterReport();
					ccr.setCostCenter(sdl.getProductListPerDistrPoint()
							.getDistributionPoint().getCostCenter());
					ccr.setYear(year);
					ccr.setWeek(week);
					ccr.setQuantity(sdl.getFixedRentQuantity());

					line.setAllCostCenterReportLines(new ArrayList());
					line.getAllCostCenterReportLines().add(ccr);

					line.setPrice(-999.0);

					// An existing dummy line with the same key and week receives the quantity
					// instead of a second line, e.g. two SDLs of 5 and 3 on one cost center and
					// week give one line of 8.
					InvoiceLine ilpAlreadyInArray = getInvoiceLineFromArray(line,
							invLines);
					if (ilpAlreadyInArray != null)
					{
						CostCenterReport ccrAlreadyInArray = (CostCenterReport) ilpAlreadyInArray
								.getAllCostCenterReportLines().get(0);
						// Increase quantity and set it back
						ccrAlreadyInArray.setQuantity(ccrAlreadyInArray
								.getQuantity()
								+ sdl.getFixedRentQuantity());

						// The updated report line is put back into a new one-element list, so
						// every dummy line keeps exactly one report line, which the matching
						// methods rely on when they read index 0.
						ilpAlreadyInArray
								.setAllCostCenterReportLines(new ArrayList());
						ilpAlreadyInArray.getAllCostCenterReportLines().add(
								ccrAlreadyInArray);
					}
					else
					{
						// New key: the dummy line is added, so the list keeps the order in which
						// keys first appeared.
						invLines.add(line);
					}
				}
			}
		}

		return invLines;
	}

	/**
	 * Linear search for a line with the same product, size, finishing method and scheme code (two
	 * null codes count as equal) whose first report line has the same cost center, year and week.
	 * Every line in the list and the line searched for must hold at least one report line, since
	 * index 0 is read without a check.
	 */
	protected InvoiceLineProduct getInvoiceLineFromArray(
			InvoiceLineProduct ilp, ArrayList invLines)
	{
		CostCenterReport ccr = (CostCenterReport) ilp
				.getAllCostCenterReportLines().get(0);
		Iterator it = invLines.iterator();
		while (it.hasNext())
		{
			InvoiceLineProduct ilpx = (InvoiceLineProduct) it.next();
			CostCenterReport ccrx = (CostCenterReport) ilpx
					.getAllCostCenterReportLines().get(0);
			if (ilpx.getProduct().equals(ilp.getProduct())
					&& ilpx.getSizeDefinition().equals(ilp.getSizeDefinition())
					&& ilpx.getFinishingMethod().equals(
							ilp.getFinishingMethod())
					&& (ilpx.getDeliverySchemeCode() == null
							&& ilp.getDeliverySchemeCode() == null || (ilpx.getDeliverySchemeCode() != null
									&& ilp.getDeliverySchemeCode() != null && ilpx
									.getDeliverySchemeCode().equals(
											ilp.getDeliverySchemeCode())))
					&& ccr.getCostCenter().equals(ccrx.getCostCenter())
					&& ccr.getYear() == ccrx.getYear()
					&& ccr.getWeek() == ccrx.getWeek())
			{
				// The first matching line is returned; since
				// getDummyRENTInAdvanceInvoiceLinesFromSDL never adds a second line for a key,
				// there is at most one.
				return ilpx;
			}
		}
		// null tells the caller to add the line as a new entry.
		return null;
	}

	/**
	 * Collects, from previousIHsInAdvanceToCorrect, the invoiced lines of sub type 7 or 8 for the
	 * plpc's product, size and finishing method, split into copies that each hold one cost center
	 * report line. The result has the same shape as the dummy lines, so subtractInvoiceQuantities
	 * can match them week by week.
	 */
	protected ArrayList getAlreadyInvoicedLines(Transaction trans,
			ProductListPerCustomer plpc, int startYearCorrections, int startWeekCorrections, 
			int endYearCorrections, int endWeekCorrections, ArrayList standardDeliveryLines) throws ServerArchipelException 
	{
		// get the lines of the invoice (the lines for the requested product if in plpc, sub type 7 or 8)
		// the CCR lines have to respect the following conditions:
		// - year, week of the CCR lines must be between the start and end of the corrections period
		// - year, week of the CCR lines must not be before the date active of the plpc
		//   (do not bill for periods before it was active)
		// - if dateUntilCorrection not null then year, week has to be before it
		ArrayList invLines = new ArrayList();

		// No headers to correct gives an empty list, and the subtraction then turns every dummy
		// line into a line to bill.
		if (previousIHsInAdvanceToCorrect != null && previousIHsInAdvanceToCorrect.size() > 0) 
		{
			Iterator itH = previousIHsInAdvanceToCorrect.iterator();
			while (itH.hasNext())
			{
				InvoiceHeader ih = (InvoiceHeader) itH.next();
				if (ih.getInvoiceLines() == null)
				{ // some corrections are on their own, without any regular invoices
					continue;
				}

				Iterator itL = ih.getInvoiceLines().iterator();
				InvoiceLine crtIl;
				while (itL.hasNext())
				{
					crtIl = (InvoiceLine) itL.next();
					if (((crtIl.getInvoiceLineSubType() == 7) || (crtIl
							.getInvoiceLineSubType() == 8))
							&& crtIl instanceof InvoiceLineProduct && 
							((InvoiceLineProduct) crtIl).getProduct().equals(plpc.getProduct()) && 
							((InvoiceLineProduct) crtIl).getSizeDefinition().equals(plpc.getSizeDefinition()) && 
							((InvoiceLineProduct) crtIl).getFinishingMethod().equals(plpc.getFinishingMethod()))
					{
						// get list of CCR for this invoice line
						ArrayList allccrLines = pdInvoiceLine.getCostCenterReportLines(trans, crtIl.getID());
						// Report lines are read from the database and stored on the header's own
						// line, replacing what it held before.
						crtIl.setAllCostCenterReportLines(allccrLines);

						Iterator itCC = crtIl.getAllCostCenterReportLines().iterator();
						CostCenterReport ccr;
						while (itCC.hasNext())
						{
							ccr = (CostCenterReport) itCC.next();

							// Bounds are inclusive: a report line in the start or end week of the
							// window counts. The last condition holds when there is no correction
							// limit date, or when the limit's year/week lies after the report
							// line's week; e.g. a limit in week 10 keeps week 9 but not week 10.
							if ((ABSUtil.compareYearWeeks(
									// year, week of the CCR line must be between the start and end
									// of the corrections period
								startYearCorrections, startWeekCorrections, ccr.getYear(), ccr.getWeek()) <= 0
								) && (ABSUtil.compareYearWeeks(ccr.getYear(), ccr
									.getWeek(), endYearCorrections, endWeekCorrections) <= 0
								// must not be before the date active of the plpc
								) && (ABSUtil.compareYearWeeks(ccr.getYear(), ccr.getWeek(),
									ABSUtil.getYearNumber(plpc.getDateActive()), ABSUtil.getWeekNumber(plpc.getDateActive())) >= 0
								// if dateUntilCorrection not null, year, week of ccr has to 
								// be before it
								) && (plpc.getDateUtilCorrection() != null && 
									ABSUtil.compareYearWeeks(ABSUtil.getYearNumber(plpc.getDateUtilCorrection()), 
											ABSUtil.getWeekNumber(plpc.getDateUtilCorrection()), ccr.getYear(),	ccr.getWeek()) > 0
								|| plpc.getDateUtilCorrection() == null))
							{
								// Do not change current list while using iterator, make a copy
								InvoiceLineProduct line = (InvoiceLineProduct) crtIl.makeCopy();
								// The copy gets its own one-element list that holds the original
								// report line object, so a quantity later set on it in
								// subtractInvoiceQuantities is set on that same object.
								line.setAllCostCenterReportLines(new ArrayList());
								line.getAllCostCenterReportLines().add(ccr);

								invLines.add(line);
							}
						} // iteration through CCR of the invoice line
					} // if 
				} // iteration through invoice lines
			} // iteration through invoice headers
		} // if invoice headers found
		// Empty when no header has matching lines in the window.
		return invLines;
	}

	/**
	 * Default form used for SDL corrections: already invoiced quantities are subtracted
	 * (fromCorrections false).
	 */
	protected ArrayList subtractInvoiceQuantities(boolean justAdditions,
			ArrayList invLinesToBeInvoiced, ArrayList invLinesAlreadyInvoiced, ArrayList
			standardDeliveryLines)
	{
		return subtractInvoiceQuantities(justAdditions, invLinesToBeInvoiced, invLinesAlreadyInvoiced, false, standardDeliveryLines);
	}

	/**
	 * Matches each already invoiced line to a line to bill with the same product, size, finishing
	 * method, cost center, year and week and the same scheme code, or any code when the line to
	 * bill has billing method 3. The difference, or the sum when fromCorrections is set, takes the
	 * invoiced price and discount. Invoiced lines without a match are reversed unless an active
	 * SDL shows only the scheme changed. Both lists are consumed, and leftovers to bill are
	 * appended at the end.
	 */
	protected ArrayList subtractInvoiceQuantities(boolean justAdditions, ArrayList invLinesToBeInvoiced, ArrayList invLinesAlreadyInvoiced, boolean fromCorrections, ArrayList standardDeliveryLines) {
		ArrayList invLinesCorrected = new ArrayList();
		Iterator itAlreadyInvoiced = invLinesAlreadyInvoiced.iterator();
		while (itAlreadyInvoiced.hasNext()) {
			InvoiceLineProduct iLPAlreadyInvoiced = (InvoiceLineProduct) itAlreadyInvoiced.next();
			// Every line in both lists holds one report line, so index 0 is that line's week and
			// cost center.
			CostCenterReport ccRAlreadyInvoiced = (CostCenterReport) iLPAlreadyInvoiced.getAllCostCenterReportLines().get(0);
			boolean foundInToBeInvoiced = false;
			// indexForDeleting stays -1 unless a line to bill matched on everything except the
			// scheme code.
			int indexForDeleting=-1, index = 0;
			Iterator itToBeInvoiced = invLinesToBeInvoiced.iterator();

			// The scan stops at the first full match, so an invoiced line corrects at most one
			// line to bill.
			while (!foundInToBeInvoiced && itToBeInvoiced.hasNext()) {
				InvoiceLineProduct iLPToBeInvoiced = (InvoiceLineProduct) itToBeInvoiced.next();
				CostCenterReport ccRToBeInvoiced = (CostCenterReport) iLPToBeInvoiced.getAllCostCenterReportLines().get(0);
				if (iLPToBeInvoiced.getProduct()
						.equals(iLPAlreadyInvoiced.getProduct()) &&
					iLPToBeInvoiced.getSizeDefinition()
						.equals(iLPAlreadyInvoiced.getSizeDefinition()) &&
					iLPToBeInvoiced.getFinishingMethod()
						.equals(iLPAlreadyInvoiced.getFinishingMethod())
							&&

					((iLPToBeInvoiced.getDeliverySchemeCode()==null && iLPAlreadyInvoiced.getDeliverySchemeCode()==null) ||

					(iLPToBeInvoiced.getDeliverySchemeCode()!=null && iLPAlreadyInvoiced.getDeliverySchemeCode()!=null && iLPToBeInvoiced.getDeliverySchemeCode().equals(iLPAlreadyInvoiced.getDeliverySchemeCode()))

					|| (iLPToBeInvoiced.getBillingMethod() == 3)) &&

					ccRAlreadyInvoiced.getCostCenter().equals(ccRToBeInvoiced.getCostCenter()) &&
					ccRAlreadyInvoiced.getYear() == ccRToBeInvoiced.getYear() &&
					ccRAlreadyInvoiced.getWeek() == ccRToBeInvoiced.getWeek()) {

					// e.g. to bill 10, invoiced 7: new quantity 3; with fromCorrections the two
					// are added instead, giving 17.
					foundInToBeInvoiced = true;
					double newQty = 0;
					if (fromCorrections) {
						newQty = ccRToBeInvoiced.getQuantity() + ccRAlreadyInvoiced.getQuantity();
					}
					else {
						newQty = ccRToBeInvoiced.getQuantity() - ccRAlreadyInvoiced.getQuantity();
					}
					// With justAdditions a negative difference is kept at 0, e.g. to bill 5,
					// invoiced 7 gives -2, which becomes 0 and creates no line.
					if (justAdditions && newQty < 0) {
						newQty = 0;
					}
					if (newQty != 0) {
						ccRToBeInvoiced.setQuantity(newQty);
						// The difference is billed at the price and discount of the invoiced line,
						// not at a newly looked-up price.
						iLPToBeInvoiced.setPrice(iLPAlreadyInvoiced.getPrice());
						iLPToBeInvoiced.setDiscountPercentage(iLPAlreadyInvoiced.getDiscountPercentage());
						iLPToBeInvoiced.setAllCostCenterReportLines(new ArrayList());
						iLPToBeInvoiced.getAllCostCenterReportLines().add(ccRToBeInvoiced);
						invLinesCorrected.add(iLPToBeInvoiced);
					}
					// The matched line to bill is removed so it is not appended again as a
					// leftover at the end, also when its difference was 0.
					itToBeInvoiced.remove();
				}
				else if(iLPToBeInvoiced.getProduct()
						.equals(iLPAlreadyInvoiced.getProduct()) &&
					iLPToBeInvoiced.getSizeDefinition()
						.equals(iLPAlreadyInvoiced.getSizeDefinition()) &&
					iLPToBeInvoiced.getFinishingMethod()
						.equals(iLPAlreadyInvoiced.getFinishingMethod()) &&
					ccRAlreadyInvoiced.getCostCenter().equals(ccRToBeInvoiced.getCostCenter()) &&
					ccRAlreadyInvoiced.getYear() == ccRToBeInvoiced.getYear() &&
					ccRAlreadyInvoiced.getWeek() == ccRToBeInvoiced.getWeek()){
					// A line to bill that differs from the invoiced line only in its scheme code;
					// its position is kept in case the scheme-change rule below removes the pair.
					indexForDeleting = index;
				}
				// Counts every visited line; removals only happen on a full match, which ends the
				// scan, so the count is the line's position in the list.
				index++;
			}
			// No line to bill matched: either the invoiced quantity is reversed, or the SDLs show
			// it was just moved to another scheme.
			if (!foundInToBeInvoiced) {
				boolean lineShouldNotBeCorrected = false;

				if (standardDeliveryLines != null && standardDeliveryLines.size() > 0) {
					Iterator it = standardDeliveryLines.iterator();
					while (!lineShouldNotBeCorrected && it.hasNext() &&
									iLPAlreadyInvoiced.getAllCostCenterReportLines() != null && iLPAlreadyInvoiced.getAllCostCenterReportLines().get(0) != null) {

						StandardDeliveryLine sdl = (StandardDeliveryLine)it.next();
						// An SDL active at the end of the invoiced week, with the same frequency,
						// a different scheme code and a fixed quantity equal to the invoiced
						// quantity, means only the scheme changed and the quantity stays billed.
						if (sdl.getDeliveryScheme() != null &&
							sdl.isActive(ABSUtil.getLastWeekDate( ((CostCenterReport)iLPAlreadyInvoiced.getAllCostCenterReportLines()
																	.get(0)).getYear(),
																((CostCenterReport)iLPAlreadyInvoiced.getAllCostCenterReportLines()
																	.get(0)).getWeek()) )

							&& sdl.getDeliveryScheme().getFrequency() == iLPAlreadyInvoiced.getDeliverySchemeFrequency()

							&& !sdl.getDeliveryScheme().getCode().equals(iLPAlreadyInvoiced.getDeliverySchemeCode())
							&& sdl.getFixedRentQuantity() == ((CostCenterReport)iLPAlreadyInvoiced.getAllCostCenterReportLines()
																.get(0)).getQuantity())
							lineShouldNotBeCorrected = true;
					}
				}
				if (lineShouldNotBeCorrected) {
					// The invoiced line is dropped together with the line to bill remembered by
					// position, so neither a reversal nor a new charge is made.
					itAlreadyInvoiced.remove();
					if (invLinesToBeInvoiced.size() > 0 && indexForDeleting >= 0)
						invLinesToBeInvoiced.remove(indexForDeleting);
					// continue skips the remove at the end of the loop, which would otherwise
					// remove the same invoiced line a second time.
					continue;
				}

				// Reversal: the invoiced quantity negated, e.g. 4 becomes -4, billed later at the
				// invoiced price; with justAdditions it becomes 0 and no line is added.
				double newQty = 0 - ccRAlreadyInvoiced.getQuantity();
				if (justAdditions && newQty < 0) {
					newQty = 0;
				}
				if (newQty != 0) {
					ccRAlreadyInvoiced.setQuantity(newQty);
					iLPAlreadyInvoiced.setAllCostCenterReportLines(new ArrayList());
					iLPAlreadyInvoiced.getAllCostCenterReportLines().add(ccRAlreadyInvoiced);
					// The invoiced line itself, with its invoiced price and discount, joins the
					// result as the reversal.
					invLinesCorrected.add(iLPAlreadyInvoiced);
				}
			}
			// Every invoiced line is removed here or above, so invLinesAlreadyInvoiced is empty on
			// return.
			itAlreadyInvoiced.remove();
		}
		// Lines to bill that matched nothing keep price -999 and get their price in
		// compressAndCreateInvoiceLines.
		invLinesCorrected.addAll(invLinesToBeInvoiced);
        return invLinesCorrected;
	}

	/**
	 * Sorts the corrected lines by scheme code and week, groups neighbouring lines with the same
	 * scheme code, and emits each group through createInvoiceLineConsecutiveWeeks as sub type 8
	 * lines, one per run of consecutive weeks. A group takes the price and discount of its last
	 * line; -999 is replaced by a frequency price or the plpc's current price. Lines with quantity
	 * 0 are left out of the report lines.
	 */
	protected void compressAndCreateInvoiceLines(ProxyCallbackProgressListener proxyPL,
		ScheduledProcessLogFile logProcessing, Transaction trans,
		InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList invoiceLines,
		Hashtable allActiveRENTPriceListsPerDate) throws ServerArchipelException {
		// Sorting puts lines without a scheme code first, then orders by code, week and cost
		// center, so each group's weeks arrive in order for the run split.
		Collections.sort(invoiceLines, new MyInvoiceLineDSC_WEEKSComparator());
		String previousDeliverySchemeCode = null;
		int previousFrequency = 0;
		ArrayList costCenterReportLines = new ArrayList();
		// price and discount always hold the values of the line read last, which is what a group
		// is billed at when it is closed.
		double price=0, discount=0;
		Iterator it = invoiceLines.iterator();
		while (it.hasNext()) {
			InvoiceLineProduct ilp = (InvoiceLineProduct)it.next();
			CostCenterReport ccr = (CostCenterReport)ilp.getAllCostCenterReportLines().get(0);
			// A group closes when the code changes from null to non-null or between two different
			// non-null codes; a change to null does not close it, and nothing is closed while no
			// report line was collected.
			if (costCenterReportLines.size() > 0 &&
				((previousDeliverySchemeCode == null && ilp.getDeliverySchemeCode() != null) ||
				 (previousDeliverySchemeCode != null && ilp.getDeliverySchemeCode() != null && !previousDeliverySchemeCode.equals(ilp.getDeliverySchemeCode()))))

				{
					//price
					if (price==-999){
						// A group without a price gets the frequency price of the previous line's
						// scheme frequency at the period end date when prices depend on frequency,
						// else the fixed price below.
						if (plpc.isRentPriceFrequency()){
							//for price depending on frequency
							GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(trans, plpc.getRentType(hasUnderUse), previousFrequency, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate() );
							price = gPrice == null ? -999 : gPrice.getPrice();
						}
						else{
							// The per-date price table is filled only when price lists per date
							// were passed and is cleared right after; the price itself always
							// comes from getCurrentPriceValue(2).
							Hashtable allActiveRENTPricesPerDate = new Hashtable();
							if (allActiveRENTPriceListsPerDate != null) {
								buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(),
									plpc, invoiceHeader, 2,
									allActiveRENTPriceListsPerDate,
									allActiveRENTPricesPerDate);
							}

							//price is fixed
							price = plpc.getCurrentPriceValue(2);
							allActiveRENTPricesPerDate.clear();
							allActiveRENTPricesPerDate = null;
						}

						// Net pricing folds the discount into the price and zeroes it, but only
						// for a price found here, not for an invoiced price carried over.
						if (isNETPRICEONINVOICE && price != -999) {
							price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
							discount = 0;
						}
					}

					// Sub type 8 marks these as correction lines, like the other correction lines
					// in this class.
					createInvoiceLineConsecutiveWeeks(trans, proxyPL, logProcessing,
						invoiceHeader,
						costCenterReportLines, price, discount,
						plpc,
						previousDeliverySchemeCode, 1, 8);

					// Only the report list is reset; scheme and frequency are updated below for
					// the line that opened the new group.
					costCenterReportLines = new ArrayList();
				}
			// Taken after the group test, so a closed group was priced with the values of its own
			// last line.
			price = ilp.getPrice();
			discount = ilp.getDiscountPercentage();

			// Zero quantities are skipped, so a group made only of zero differences creates no
			// line.
			if (ccr.getQuantity() != 0)
				insertOrUpdateCostCenterReport(costCenterReportLines, ccr.getCostCenter(), ccr.getYear(),
					ccr.getWeek(), ccr.getQuantity(), true);

			// Remembered for the next group test and for the frequency price lookup of this group.
			previousDeliverySchemeCode = ilp.getDeliverySchemeCode();
			previousFrequency = ilp.getDeliverySchemeFrequency();
		}
		// The last group is priced and emitted in the same way as the groups closed inside the
		// loop.
		if (costCenterReportLines.size() > 0) {
			//price
			if (price==-999){
				if (plpc.isRentPriceFrequency()){
					//for price depending on frequency
					GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(trans, plpc.getRentType(hasUnderUse), previousFrequency, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate() );
					price = gPrice == null ? -999 : gPrice.getPrice();
				}
				else{
					Hashtable allActiveRENTPricesPerDate = new Hashtable();
					if (allActiveRENTPriceListsPerDate != null) {
						buildPriceListsPerDate(trans, invoiceHeader.getInvoiceFrequency().getID(),
							plpc, invoiceHeader, 2,
							allActiveRENTPriceListsPerDate,
							allActiveRENTPricesPerDate);
					}

					//price is fixed
					price = plpc.getCurrentPriceValue(2);
					allActiveRENTPricesPerDate.clear();
					allActiveRENTPricesPerDate = null;
				}
				if (isNETPRICEONINVOICE && price != -999) {
					price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discount = 0;
				}
			}

			createInvoiceLineConsecutiveWeeks(trans, proxyPL, logProcessing,
				invoiceHeader,
				costCenterReportLines, price, discount,
				plpc,
				previousDeliverySchemeCode, 1, 8);
		}
	}

	  /**
	   * Orders corrected lines for grouping: lines with no or blank scheme code first, then by
	   * code, then by week as year × 100 + week, then by cost center ID within the same week. Each
	   * line must hold at least one report line.
	   */
	  protected static class MyInvoiceLineDSC_WEEKSComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			InvoiceLineProduct d1 = (InvoiceLineProduct)o1, d2= (InvoiceLineProduct)o2;
			// This line has a code and the other none, so this line sorts after it.
			if ((d1.getDeliverySchemeCode() 	!= null && 	!d1.getDeliverySchemeCode().trim().equals(""))
			&& (d2.getDeliverySchemeCode() == null || d2.getDeliverySchemeCode().trim().equals("")))
				return 1;

			if ((d2.getDeliverySchemeCode() != null && 	!d2.getDeliverySchemeCode().trim().equals(""))
			&& (d1.getDeliverySchemeCode() == null || d1.getDeliverySchemeCode().trim().equals("")))
				return -1;

			// Two different non-null codes decide the order alone; two equal codes, or a blank one
			// against null, fall through to the week test.
			if ( (d1.getDeliverySchemeCode() != null && d2.getDeliverySchemeCode() != null) &&
				!d1.getDeliverySchemeCode().equals(d2.getDeliverySchemeCode()))
			{
				return d1.getDeliverySchemeCode().compareTo(d2.getDeliverySchemeCode());
			}

			CostCenterReport ccr1 = (CostCenterReport)d1.getAllCostCenterReportLines().get(0),
				ccr2 = (CostCenterReport)d2.getAllCostCenterReportLines().get(0);
			// Same week: the cost center ID decides, so lines of one week keep a stable order
			// across cost centers.
			if (ccr1.getYear() == ccr2.getYear() && ccr1.getWeek() == ccr2.getWeek()) {
				return Long.compare(ccr1.getCostCenter().getID(), ccr2.getCostCenter().getID());
			}
			else {
				// e.g. week 5 of year 1235 sorts as 123505, after week 52 of year 1234 as 123452.
				return Integer.compare(100 * ccr1.getYear() + ccr1.getWeek(), 100 * ccr2.getYear() + ccr2.getWeek());
			}
		}
	}

	

	/**
	 * Builds rent lines for one plpc and changes-per-week value from SQ records of sets
	 * (employments charged). Three parts: arrear lines per price and budget code for weeks not
	 * covered by corrections; in-advance lines that repeat the last SQ over every week of the next
	 * period; and PLUS/MINUS correction lines from week-to-week SQ differences per distribution
	 * point and wearer, with price-change corrections for isMonthlyPrice1 frequencies. Used SQ
	 * records are removed from the caller's sqLines.
	 */
	protected void createRENTInvoiceLinesFromSQSet(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
												Transaction trans, InvoiceHeader invoiceHeader, Date monthOrWeekBeforeStartDate, ProductListPerCustomer plpc, 
												int changesPerWeek, ArrayList sqLines, Hashtable deliveredAmtIncludingNoChargeCC,
												Hashtable deliveredAmtIncludingNoChargePerPrice, Hashtable allActiveRENTPricesPerDate, int startYearCorrections, 
												int startWeekCorrections, int endYearCorrections, int endWeekCorrections, ArrayList priceLists, ArrayList sizesInvoicedPerCPFM) throws ServerArchipelException{
				
		double discount = plpc.getCurrentDiscountValue(2);
		// Distribution points and wearer employments found in sqLines for this plpc and changes
		// per week; the correction loop runs over every pair of them.
		ArrayList allDIPs = getAllDistributionPoints(plpc, sqLines, changesPerWeek); 
		ArrayList allWearerEmployments = getAllWearerEmployments(plpc, sqLines, changesPerWeek);
		
		// Arrear report and invoice lines grouped per KeyStructure of price and budget code, so
		// each key becomes its own arrear line.
		Hashtable costCenterReportLinesPerPrice = new Hashtable();
		Hashtable costCenterInvoiceLinesPerPrice = new Hashtable();
		
		ArrayList costCenterReportLinesAdvance = new ArrayList();
		ArrayList costCenterInvoiceLinesAdvance = new ArrayList();
		
		// Positive corrections, with their additions holding the quantities per sequence number.
		ArrayList costCenterReportLinesCorrections_PLUS = new ArrayList();
		ArrayList costCenterInvoiceLinesCorrections_PLUS = new ArrayList();
		ArrayList invoiceLineAdditions_PLUS = new ArrayList();
		
		// Negative corrections, kept apart from the positive ones so each becomes its own line.
		ArrayList costCenterReportLinesCorrections_MINUS = new ArrayList();
		ArrayList costCenterInvoiceLinesCorrections_MINUS = new ArrayList();
		ArrayList invoiceLineAdditions_MINUS = new ArrayList();
				
		// Year and week of the date before the start; the arrear part accepts SQ records from this
		// week on.
		int startYear = ABSUtil.getYearNumberOfWeek(monthOrWeekBeforeStartDate);
		int startWeek = ABSUtil.getWeekNumber(monthOrWeekBeforeStartDate);
		
		// The arrear part ends with the week that ends before the invoice end date.
		Date lastDateFromWeekBeforeEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
		int endYear = ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
		int endWeek = ABSUtil.getWeekNumber(lastDateFromWeekBeforeEndDate);
				
		 // When the start year lies after the end year and the end week is above 50, the end takes
		 // the start's year and week, e.g. start week 1 of year 1235 with end week 52 of year 1234
		 // becomes end week 1 of year 1235.
		 if(startYear > endYear && endWeek > 50)
		 {
			 	endYear = startYear;
			 	endWeek = startWeek;
		 }	
		
				
		boolean correctPriceChanges = false;
		InvoiceHeader ihToCorrect = null;
		boolean invoiceLineToCorrect = false;
		// Contract coefficient of the customer, with 0 read as 1 so a price is never multiplied by
		// 0.
		double coef = invoiceHeader.getCustomer().getContractCoefficient()==0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
		
		
		showDebugMessage(proxyPL, logProcessing, 3, "process SQSetInCirculation: start date="+monthOrWeekBeforeStartDate + ", start year=" + startYear + ", start week=" + startWeek);
		
		// Arrear runs when there is no next period, or, for frequencies other than isMonthlyPrice1
		// and 112, when the corrections end more than one week before the arrear end: corrections
		// ending week 10 with arrear end week 12 qualify (11 < 12), ending week 11 does not.
		if(invoiceHeader.getNextPeriodStartDate() == null || (invoiceHeader.getNextPeriodStartDate() != null && 
					((!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) && invoiceHeader.getInvoiceFrequency().getID() != 112 && ((endYearCorrections < endYear) || ((endYearCorrections == endYear) && (endWeekCorrections+1 < endWeek))))	))
		{		
			if(invoiceHeader.getNextPeriodStartDate() != null) //corrections between endYearCorrections/endWeekCorrections and endYear/endWeek
			{
				showDebugMessage(proxyPL, logProcessing, 4, "Calculate rent in arrear between end year / week corrections (" + 
						endYearCorrections + "/" + endWeekCorrections + ") and end year / week in arrear period (" + endYear + "/" + endWeek + ")" );
			
				// Arrear then starts the week after the corrections end, so no week is both
				// corrected and billed in arrear.
				startYear = endYearCorrections;
				startWeek = endWeekCorrections+1;
			}
			
			// A budget code is used only with textile controlling, budget usage 2 on the plpc, and
			// a budget valid on the invoice end date that is marked for invoicing.
			boolean useBudget = false;
		   	if(hasTextileControlling)
		   	{
		   		if(plpc.getBudgetUsage() == 2 && plpc.getCustomerBudegetDef() != null)
		    	{
		    		CustomerBudgetDefinition budget =  plpc.getCustomerBudegetDef();
		    		if( ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate() ) <= 0 &&
		    			ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0 &&
		    			budget.isUsedForInvoicing() )
		    		{	
		    				useBudget = true;	
		    		}	
		    	}	
		    }
		   
			// Removing through this iterator below is what shrinks the caller's sqLines.
			Iterator it = sqLines.iterator();
			while(it.hasNext())
			{		
				SQSetInCirculation sqSetInCirculation = (SQSetInCirculation)it.next();
				boolean dateOk=true;
				// For frequencies 115 and 112 and isMonthlyPrice1 frequencies only the SQ of the
				// end week counts; for others every SQ from the start week on.
				if (invoiceHeader.getInvoiceFrequency().getID() == 115 || invoiceHeader.getInvoiceFrequency().getID() == 112 || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())){				
					dateOk = endYear == sqSetInCirculation.getStatusQuoHeader().getYear() &&	endWeek == sqSetInCirculation.getStatusQuoHeader().getWeek();
				}else {				
					dateOk = startYear < sqSetInCirculation.getStatusQuoHeader().getYear() ||
									(startYear == sqSetInCirculation.getStatusQuoHeader().getYear() && startWeek <= sqSetInCirculation.getStatusQuoHeader().getWeek());
				}
				// A "*" size plpc accepts SQ records of any size; product, finishing method and
				// changes per week must always match.
				if (dateOk
						&& plpc.getProduct().getID() == sqSetInCirculation.getProduct().getID() &&
						(plpc.getSizeDefinition().getID() == sqSetInCirculation.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) &&
						 plpc.getFinishingMethod().getID() == sqSetInCirculation.getFinishingMethod().getID() && changesPerWeek == sqSetInCirculation.getChangesPerWeek() )
				{
					showDebugMessage(proxyPL, logProcessing, 4, "SqSetInCircID="+sqSetInCirculation.getID()+", CHANGES=" + sqSetInCirculation.getChangesPerWeek() + ", NOEMPL=" +
							sqSetInCirculation.getNumberEmploymentsCharge() +	", YEAR=" + sqSetInCirculation.getStatusQuoHeader().getYear() + ", WEEK=" + sqSetInCirculation.getStatusQuoHeader().getWeek());
					
				
					if(sqSetInCirculation.getNumberEmploymentsCharge() != 0){
						
						// An empty budget code means no budget; sets flagged without department
						// budget, and distribution points listed in the plpc's no-budget list, get
						// none.
						String budgetCode="";
						if(hasTextileControlling)
					    {
							if(useBudget){
								if(sqSetInCirculation.isNoDepartmentBudget())
									budgetCode = "";
								else//use budget
									budgetCode = plpc.getCustomerBudegetDef().getCode();
							}		
							if(!budgetCode.equals("")){//I still have a budget
								//check no budget cost centers of type PLPCDistribPointNoBudget
								ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
								if(list != null){
												for(PLPCDistribPointNoBudget plpcDistribPointNoBudget : list){
													if(sqSetInCirculation.getDistributionPoint().equals(plpcDistribPointNoBudget.getDistributionPoint())){
														budgetCode = "";
														break;
													}
												}
								}
							}
						}
						
						// Price order: the per-date price table at the SQ date when the size
						// equals the plpc's; for another size a changes-per-week price for that
						// size (scaled with 4.33 for frequency 115), else the per-date table;
						// finally the plpc's current price when still -999.
						Double dPrice =  -999.0;
						if (sqSetInCirculation.getSizeDefinition().getID() == plpc.getSizeDefinition().getID()){
							dPrice =  getPriceAtWeekend(sqSetInCirculation.getStatusQuoHeader().getStatusQuoDate(), allActiveRENTPricesPerDate);
						}else{
							GenericRentPrice rentPriceForCorrectSize = pdPrices.findChangesPerWeekPrice(trans, 2, changesPerWeek, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), 
																									sqSetInCirculation.getSizeDefinition().getID(), 
																									plpc.getFinishingMethod().getID(),
																									sqSetInCirculation.getStatusQuoHeader().getStatusQuoDate(), true);
							if (rentPriceForCorrectSize != null){
								dPrice = rentPriceForCorrectSize.getPrice();
								if(invoiceHeader.getInvoiceFrequency().getID() == 115){
									dPrice = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(dPrice, invoiceHeader, 4.33);
								}
							}else{
								//no valid price found for this size, use the active rent prices
								dPrice =  getPriceAtWeekend(sqSetInCirculation.getStatusQuoHeader().getStatusQuoDate(), allActiveRENTPricesPerDate);
							}
						}
						if(dPrice == -999){
							GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
							dPrice = rentPriceFromPLPC != null ? rentPriceFromPLPC.getPrice() : dPrice;
						}
						
						// For frequency 112 a customer rent price's coefficient replaces the
						// contract coefficient and converts the price; the replaced coef is also
						// what the arrear lines store later.
						if(invoiceHeader.getInvoiceFrequency().getID() == 112){
							GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
							coef = rentPriceFromPLPC instanceof CustomerRentPrice ? ((CustomerRentPrice)rentPriceFromPLPC).getCoefficient() : coef;
							dPrice = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(dPrice, invoiceHeader, coef);
						}
						
						// Records with no charged employments add nothing, but are still removed
						// below when outside the end week.
						createCCLinesHTBudget(sqSetInCirculation.getDistributionPoint().getCostCenter(), costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, 
											  sqSetInCirculation.getStatusQuoHeader().getYear(), sqSetInCirculation.getStatusQuoHeader().getWeek(), 
											  sqSetInCirculation.getNumberEmploymentsCharge(), dPrice, budgetCode);
					}
										
					// Compared by week number only; matching records of other weeks are removed,
					// while end-week records stay in sqLines.
					if(endWeek != (sqSetInCirculation.getStatusQuoHeader().getWeek()))
					{
						it.remove();
					}
				}
				
			}//End While
			
			
		}
		// In-advance and correction part, only for headers with a next period.
		if(invoiceHeader.getNextPeriodStartDate() != null)
		{
			//get the invoice in advance lines for next period	
			int nextStartYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getNextPeriodStartDate());
			int nextStartWeek = ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate());
			
			Date previousEndOfWeek = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getNextPeriodEndDate());
			int nextEndYear = ABSUtil.getYearNumberOfWeek(previousEndOfWeek);
			int nextEndWeek = ABSUtil.getWeekNumber(previousEndOfWeek);
			
			 // Same year-boundary rule as for the arrear range, applied to the next period.
			 if(nextStartYear > nextEndYear && nextEndWeek > 50)
			 {
				 nextEndYear = nextStartYear;
				 nextEndWeek = nextStartWeek;
			 }	
			 // isMonthlyPrice1 and 112 frequencies bill the next period on its start week alone,
			 // so the loops below create one week.
			 if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) || invoiceHeader.getInvoiceFrequency().getID() == 112){
					nextEndYear = nextStartYear;
					nextEndWeek = nextStartWeek;
			}
			 
			 // In-advance set lines only when the header asks for them; corrections below run
			 // regardless.
			 if(invoiceHeader.isShouldGetInAdvanceLines())
			 {
				 //if there are sq than generate the in Advance Lines
				 if(lastYearSQSets > 0 && lastWeekSQSets > 0)
				 {
					 // lastYearSQSets/lastWeekSQSets come from determineLastRunSQDates; both must
					 // be positive for an in-advance line.
					 int maxYear = lastYearSQSets;
					 int maxWeek = lastWeekSQSets;
					 
					showDebugMessage(proxyPL, logProcessing, 3, "max year=" + maxYear + ", max week=" + maxWeek);
					Iterator it = sqLines.iterator();
					
					while(it.hasNext())
					{	
						SQSetInCirculation sqSetInCirculation = (SQSetInCirculation)it.next();
						if(plpc.getProduct().getID() == sqSetInCirculation.getProduct().getID() &&
							(plpc.getSizeDefinition().getID() == sqSetInCirculation.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) &&
							 plpc.getFinishingMethod().getID() == sqSetInCirculation.getFinishingMethod().getID() && changesPerWeek == sqSetInCirculation.getChangesPerWeek())
						{
							// Only the SQ of that last week is billed; its charged employments are
							// repeated for every week of the next period, e.g. 3 employments over
							// weeks 10 to 13 give four weekly report lines of 3.
							if(maxYear == sqSetInCirculation.getStatusQuoHeader().getYear() && maxWeek == sqSetInCirculation.getStatusQuoHeader().getWeek())
							{
								showDebugMessage(proxyPL, logProcessing, 4, "CHANGES=" + sqSetInCirculation.getChangesPerWeek() + ", NOEMPL=" + 
										sqSetInCirculation.getNumberEmploymentsCharge() + ", YEAR=" + sqSetInCirculation.getStatusQuoHeader().getYear() + ", WEEK=" + sqSetInCirculation.getStatusQuoHeader().getWeek());
								
								if(sqSetInCirculation.getNumberEmploymentsCharge() != 0)
								{
									// A period inside one year is a single loop; otherwise the
									// rest of the start year, every week of the years in between,
									// then weeks 1 to the end week of the last year.
									if(nextStartYear == nextEndYear)
									{
										for(int week = nextStartWeek; week <= nextEndWeek; week++)
										{
											createCCLines(sqSetInCirculation.getDistributionPoint().getCostCenter(), costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance, 
												  nextStartYear, week, sqSetInCirculation.getNumberEmploymentsCharge());	
										}
									} else
									{
										//calculate for first year 
										for(int week = nextStartWeek; week <= ABSUtil.getWeeksInYear(nextStartYear); week++)
										{
											createCCLines(sqSetInCirculation.getDistributionPoint().getCostCenter(), costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance, 
												nextStartYear, week, sqSetInCirculation.getNumberEmploymentsCharge());		
										}	
										
										//calculate for all the years in between
										for(int year = nextStartYear + 1; year < nextEndYear; year++)
										{
											for(int week = 1; week <= ABSUtil.getWeeksInYear(year); week++)
											{
												createCCLines(sqSetInCirculation.getDistributionPoint().getCostCenter(), costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
																year, week, sqSetInCirculation.getNumberEmploymentsCharge());
											}	
										}
										
										//calculate for last year 
										for(int week = 1; week <= nextEndWeek; week++)
										{
											createCCLines(sqSetInCirculation.getDistributionPoint().getCostCenter(), costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance, 
																nextEndYear, week, sqSetInCirculation.getNumberEmploymentsCharge());
										}	
									}					
								}
							}
							
							// Every matching record is removed, billed or not, so the list cannot
							// bill it a second time.
							it.remove();
						}
		
					}
				}
				else
				{
					showDebugMessage(proxyPL, logProcessing, 4, "No RENT in advance generated based SQsETSInCirculation, no Status Quo found in selected past period! ");
				}
			}
			
			// For isMonthlyPrice1 frequencies the first header to correct is loaded with its
			// invoice frequency, which the old price lookup later divides by.
			if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getNextPeriodStartDate() != null){					
				
				if( previousIHsInAdvanceToCorrect !=null && previousIHsInAdvanceToCorrect.size()>= 0){
					Iterator itm = previousIHsInAdvanceToCorrect.iterator();
				
					if(itm.hasNext())
					{
						ihToCorrect = (InvoiceHeader)itm.next();
						pdInvoiceFrequency.loadInfo(trans, ihToCorrect.getInvoiceFrequency());
					}
				}
					
				// No header to correct, or one with a next period: corrections collapse to the
				// single end week and price-change correction is switched on.
				if(ihToCorrect == null || ihToCorrect.getNextPeriodStartDate() != null)
				{					
					startYearCorrections = endYearCorrections;
					startWeekCorrections = endWeekCorrections;
					correctPriceChanges = true;			 
				}
			}
			//get the corrections lines
			if(allDIPs != null && allWearerEmployments != null){
				// Corrections need both distribution points and wearer employments; without them
				// no correction line is made.
				DistributionPoint dip=null;
				WearerEmployment crtWEmp = null;
				
				showDebugMessage(proxyPL, logProcessing, 3, "Calculate corrections for period "+ startYearCorrections + "/" + startWeekCorrections+ ", " + endYearCorrections + "/" + endWeekCorrections+ " based on sqSetInCirculation");
				
				ArrayList sumsOfPreviousQtys = new ArrayList();	
				
				Iterator itDIP = allDIPs.iterator();
				try{
					// Prepared statements for the SQ lookups, restricted to the invoice's business
					// unit when checkInvoicedBU is set, and closed in finally even if a lookup
					// throws.
					sqProcessHelper.prepareStatementsForInvInAdvance(trans, (checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1), 2, null, false, false);
					
					while(itDIP.hasNext())
					{
						dip = (DistributionPoint)itDIP.next();
						
						Iterator itWEmps = allWearerEmployments.iterator();
						while(itWEmps.hasNext())
						{	
							crtWEmp = (WearerEmployment)itWEmps.next();
							
							// sequence starts at 0 for BNL customers, otherwise at 1
							ArrayList seqCorrections = new ArrayList(2);
							// Counters for PLUS (index 0) and MINUS (index 1) sequence numbers,
							// starting at 0 for BNL customers and 1 otherwise; only BNL
							// corrections increase them.
							seqCorrections.add(0,Integer.valueOf(isCustomerBNL ? 0 : 1));
							seqCorrections.add(1,Integer.valueOf(isCustomerBNL ? 0 : 1));
							
							// Fresh sums per distribution point and wearer: map 0 collects
							// positive and map 1 negative corrections per sequence number, and
							// both carry over from week to week within this pair.
							sumsOfPreviousQtys = new ArrayList(2);
							sumsOfPreviousQtys.add(new HashMap());//for full sets sqs
							sumsOfPreviousQtys.add(new HashMap());//for part sets qtys
							sumsOfPreviousQtys.set(0, new HashMap());
							sumsOfPreviousQtys.set(1, new HashMap());
														
							//THE CORRECTIONS ARE CALCULATED based on START/END DATE of the RENT in ARREAR period)
							if(startYearCorrections == endYearCorrections)
							{
								// Only the single-year loop passes correctPriceChanges; the loops
								// for ranges across years pass false.
								for(int week= startWeekCorrections; week <= endWeekCorrections; week++)
								{
									 createCCLinesFromSQSetInCirculationCorrections(proxyPL, logProcessing, trans, sqProcessHelper, startYearCorrections, week, invoiceHeader, crtWEmp, dip, 
										  plpc, changesPerWeek, costCenterReportLinesCorrections_PLUS, costCenterInvoiceLinesCorrections_PLUS, invoiceLineAdditions_PLUS,
										  costCenterReportLinesCorrections_MINUS, costCenterInvoiceLinesCorrections_MINUS, invoiceLineAdditions_MINUS,
										  sumsOfPreviousQtys, seqCorrections, sizesInvoicedPerCPFM, correctPriceChanges);
								}
							}
							else
							{	
								for(int week= startWeekCorrections; week <= ABSUtil.getWeeksInYear(startYearCorrections); week++)
								{	
									createCCLinesFromSQSetInCirculationCorrections(proxyPL, logProcessing, trans, sqProcessHelper, startYearCorrections, week, invoiceHeader, crtWEmp, dip, 
											  plpc, changesPerWeek, costCenterReportLinesCorrections_PLUS, costCenterInvoiceLinesCorrections_PLUS, invoiceLineAdditions_PLUS,
											  costCenterReportLinesCorrections_MINUS, costCenterInvoiceLinesCorrections_MINUS, invoiceLineAdditions_MINUS,
											  sumsOfPreviousQtys, seqCorrections, sizesInvoicedPerCPFM, false);
								}
							
								for(int year = startYearCorrections + 1; year < endYearCorrections; year++)
								{	
									for(int week= 1; week <= ABSUtil.getWeeksInYear(year); week++)
									{	
										createCCLinesFromSQSetInCirculationCorrections(proxyPL, logProcessing, trans, sqProcessHelper, year, week, invoiceHeader, crtWEmp, dip, 
												  plpc, changesPerWeek, costCenterReportLinesCorrections_PLUS, costCenterInvoiceLinesCorrections_PLUS, invoiceLineAdditions_PLUS,
												  costCenterReportLinesCorrections_MINUS, costCenterInvoiceLinesCorrections_MINUS, invoiceLineAdditions_MINUS,
												  sumsOfPreviousQtys, seqCorrections, sizesInvoicedPerCPFM, false);
												  
									}
								}
							
								for(int week= 1; week <= endWeekCorrections; week++)
								{	
									createCCLinesFromSQSetInCirculationCorrections(proxyPL, logProcessing, trans, sqProcessHelper, endYearCorrections, week, invoiceHeader, crtWEmp, dip, 
											  plpc, changesPerWeek, costCenterReportLinesCorrections_PLUS, costCenterInvoiceLinesCorrections_PLUS, invoiceLineAdditions_PLUS,
											  costCenterReportLinesCorrections_MINUS, costCenterInvoiceLinesCorrections_MINUS, invoiceLineAdditions_MINUS,
											  sumsOfPreviousQtys, seqCorrections, sizesInvoicedPerCPFM, false);
								}
							}	
						}
					}
				}finally{
					sqProcessHelper.closeStatementsForInvInAdvance();
				}
				
			}
		}
							 
		// Arrear lines use the same condition as the arrear collection above, plus at least one
		// collected key.
		if((invoiceHeader.getNextPeriodStartDate() == null || (invoiceHeader.getNextPeriodStartDate() != null && 
			((!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) && invoiceHeader.getInvoiceFrequency().getID() != 112 && ((endYearCorrections < endYear) || ((endYearCorrections == endYear) && (endWeekCorrections+1 < endWeek))))	))
			&& costCenterReportLinesPerPrice != null && costCenterReportLinesPerPrice.size() != 0)
		{
			
				Iterator it = costCenterReportLinesPerPrice.keySet().iterator();
				while(it.hasNext())
				{
					KeyStructure key = (KeyStructure)it.next();
					// The key price is the weekly SQ price; it is scaled for isMonthlyPrice1
					// frequencies and by changes per week when setPricePerChange is set.
					double price = key.getPrice();
					double discount1 = discount;
				
					ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
					ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);
					// Delivered amounts table for this price, used for the line's delivered amount
					// including no-charge quantities.
					Hashtable ht = (Hashtable)deliveredAmtIncludingNoChargePerPrice.get(price);	
					
					if(isNETPRICEONINVOICE && price != -999)
					{
						price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
						discount1 = 0;
					}
					
					InvoiceLineProduct invLine;
					
					// factor is the price actually billed: e.g. 2.00 with 3 changes per week and
					// setPricePerChange gives 6.00; with the flag off it stays 2.00.
					double factor = price;
					if(price != -999){
						if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
							price = price * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
						factor = setPricePerChange ? (price * changesPerWeek): price;
					}
					
					double quantity = processCostCenterReport(costCenterReportLines, factor, discount1, 
																			invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), 
																			invoiceHeader, 1);
					
					double notRoundedAmount=0.0;
					if(price!=-999)
						notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines, factor, discount1, 
																						invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), 
																						invoiceHeader, 1);
					
					int deliveredAmtIncludingNoCharge = processCCDelAmounts(ht, costCenterInvoiceLines);
					
					invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
							 plpc.getBillingMethod(), plpc.getSoilCountMethod(), factor, discount1, quantity, 
							 deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, key.getBudget(), plpc);
					
					// The changes per week go into the quantity column so lines with different
					// frequencies stay apart.
					invLine.setInvoiceQtyColumn(changesPerWeek);
					
					// Frequency 112 lines store the coefficient used to turn the price monthly.
					if (invoiceHeader.getInvoiceFrequency().getID()==112){
						invLine.setContractCoefficient(coef);
					}
					
					// With setPricePerChange the line shows the per-change price while quantity
					// and amount were computed with factor.
					if(setPricePerChange)
						invLine.setPrice(price);
					
					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
				}
			}
		
		// Price for corrections and in-advance lines: the plpc's current rent price, or with
		// isInvoiceFuturePrice the future price when one exists, which then counts as already
		// monthly.
		if(invoiceHeader.getNextPeriodStartDate() != null)
		{
			GenericPrice priceG = plpc.getCurrentPrice(2);
			boolean alreadyTransformedMonthlyPrice = false;
			if (isInvoiceFuturePrice) {
				priceG = getRentPriceFuture(trans, plpc, invoiceHeader, priceLists, 0);
				if (priceG==null){
					priceG = plpc.getCurrentPrice(2);
				} else {
					alreadyTransformedMonthlyPrice = true;
				}
			}
			
			double price = priceG != null ? priceG.getPrice() : -999;
			double priceForCorrections = price;
			int monthsToCorrect = 0;
			// For frequency 112 the price is turned monthly with the customer rent price
			// coefficient, unless the future price already was.
			if (invoiceHeader.getInvoiceFrequency().getID()==112 && price!=-999 && !alreadyTransformedMonthlyPrice){
				if (priceG instanceof CustomerRentPrice){
					coef = ((CustomerRentPrice)priceG).getCoefficient();
				}
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
			}
			double discountForCorrections = discount;
			// Price-change correction: the old price comes from the corrected header's line for
			// this product, size, finishing method and changes per week, and correction goes ahead
			// only if price or discount differ.
			if(invoiceHeader.getNextPeriodStartDate() != null && ihToCorrect != null && ihToCorrect.getNextPeriodStartDate() != null && correctPriceChanges)
			{
				InvoiceLine previousInvoiceLine = ihToCorrect.getInvoiceLine(plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), changesPerWeek);
					
					if (previousInvoiceLine!=null){
						// The old price is divided by the corrected header's number of periods for
						// isMonthlyPrice1 frequencies and rounded to currency decimals, e.g. 30.00
						// over 3 periods gives 10.00.
						priceForCorrections = ABSUtil.round(previousInvoiceLine.getPrice()/(isMonthlyPrice1(ihToCorrect.getInvoiceFrequency().getID())?
																						ihToCorrect.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod() :1), invoiceHeader.getCustomer().getCurrency().getDecimals());
						discountForCorrections = previousInvoiceLine.getDiscountPercentage();
						correctPriceChanges = (priceForCorrections != price || discountForCorrections!=discount);
						if (correctPriceChanges){
							showDebugMessage(proxyPL, logProcessing, 3, "Calculate corrections for price: old " + priceForCorrections + "/ new " + price
																																+ ", discount old" + discountForCorrections + "/ new " + discount);
						}
						// Marks that a line at the old price exists, which enables the old-price
						// line for the MINUS quantities further down.
						invoiceLineToCorrect = true;
					}
			}
			
			InvoiceLineProduct invLine;
			
			if(isNETPRICEONINVOICE && priceForCorrections != -999)
			{
				priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
				discountForCorrections = 0;
			}
			
			// Weekly correction lines bill at the old price as factor, scaled by changes per week
			// with setPricePerChange.
			double factor = priceForCorrections;
			if(priceForCorrections != -999){
				factor = setPricePerChange ? (priceForCorrections * changesPerWeek) : priceForCorrections;
			}
			
			//create corrections lines for PLUS
			if(costCenterReportLinesCorrections_PLUS != null && costCenterReportLinesCorrections_PLUS.size() != 0 && (!(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())))&& !(invoiceHeader.getInvoiceFrequency().getID()==112))
			{
				// Weekly PLUS corrections exist only for frequencies other than isMonthlyPrice1
				// and 112; those frequencies only get corrections through the price-change block
				// below.
				double quantity = processCostCenterReport(costCenterReportLinesCorrections_PLUS, factor, discountForCorrections,
												   			 invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,
												   			plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
				
				double notRoundedAmount=0.0;
				// The amount is skipped when price, not priceForCorrections, is -999.
				if(price!=-999)
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesCorrections_PLUS, factor, discountForCorrections, 
																			invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), 
																			invoiceHeader, 1);
				
			    int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLinesCorrections_PLUS);
			    		    			   
				invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader,  plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
						 plpc.getBillingMethod(), plpc.getSoilCountMethod(), factor, discountForCorrections,  quantity,
						 deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
				invLine.setInvoiceLineSubType(8);
				// Correction lines are marked as not subject to the minimum for customers with
				// isWeeklyMinInvAmount.
				if(invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount())
					invLine.setSubjectToMinimum(false);
				invLine.setInvoiceQtyColumn(changesPerWeek);
				if(setPricePerChange)
					invLine.setPrice(priceForCorrections);
				
				invLine.setAllCostCenterReportLines(costCenterReportLinesCorrections_PLUS);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrections_PLUS);
				invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);
			}
			
			//create corrections lines for MINUS
			if(costCenterReportLinesCorrections_MINUS != null && costCenterReportLinesCorrections_MINUS.size() != 0 && (!(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))) && !(invoiceHeader.getInvoiceFrequency().getID()==112))
			{
				// MINUS corrections mirror the PLUS block with the same price, discount and
				// frequency limits, so both lines of a week use identical pricing.
				double quantity = processCostCenterReport(costCenterReportLinesCorrections_MINUS, factor, discountForCorrections,
												   			 invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,
												   			plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
				
				double notRoundedAmount=0.0;
				if(price!=-999)
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesCorrections_MINUS, factor, discountForCorrections, 
																			invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), 
																			invoiceHeader, 1);
				
			    int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLinesCorrections_MINUS);
			    		    			   
				invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader,  plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
						 plpc.getBillingMethod(), plpc.getSoilCountMethod(), factor, discountForCorrections,  quantity,
						 deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
				invLine.setInvoiceLineSubType(8);
				if(invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount())
					invLine.setSubjectToMinimum(false);
				invLine.setInvoiceQtyColumn(changesPerWeek);
				if(setPricePerChange)
					invLine.setPrice(priceForCorrections);
				
				invLine.setAllCostCenterReportLines(costCenterReportLinesCorrections_MINUS);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrections_MINUS);
				invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_MINUS);
			}
			
			if(invoiceHeader.isShouldGetInAdvanceLines())
			{
				//generate in advance rent line
				if(costCenterReportLinesAdvance != null && costCenterReportLinesAdvance.size() != 0)
				{
					// inAdvancePriceDate 1 replaces the price with the one found at a date,
					// keeping the current price when that gives -999.
					if(inAdvancePriceDate==1){
						double priceInAdv = getRentPriceAtDate(trans, plpc, invoiceHeader, priceLists, 0);
						if(priceInAdv!=-999)
							price = priceInAdv;
					}
					if(isNETPRICEONINVOICE && price != -999)
					{
						price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
						// The discount is zeroed for the rest of the method once folded into a net
						// price, which the price-change lines below then also use.
						discount = 0;
					}
					// factor for the in-advance line, scaled for isMonthlyPrice1 frequencies and
					// per change; the price-change block below reuses it.
					factor = price;
					if(price != -999)
					{
						if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
							price = price * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
						factor = setPricePerChange ? (price * changesPerWeek): price;
					}
					double quantity = processCostCenterReport(costCenterReportLinesAdvance, factor, discount,
																					   invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,
																					   plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);	    		    	   
					double notRoundedAmount=0.0;
					if(price!=-999)
						notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesAdvance, factor, discount, 
																						invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), 
																						invoiceHeader, 1);
					
					invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader,  plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), 
									plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), 
									factor, discount,  quantity, 0, 0, notRoundedAmount,
									plpc.getProcessBU_ID(), 0, "", plpc);
					
					// Sub type 7 marks the in-advance line.
					invLine.setInvoiceLineSubType(7);
					invLine.setInvoiceQtyColumn(changesPerWeek);
					if(setPricePerChange)
						invLine.setPrice(price);
					
					if (invoiceHeader.getInvoiceFrequency().getID()==112){
						invLine.setContractCoefficient(coef);
					}
					
					invLine.setAllCostCenterReportLines(costCenterReportLinesAdvance);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAdvance);
				}
				
				// price is divided back by the periods and multiplied by the months to correct:
				// from the plpc active date or the price start date to the invoice end when either
				// starts inside the period, else the full period. E.g. 3 periods, 10 per month,
				// plpc active for the last 2 months: 10 × 2 = 20.
				if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && price!=-999){
					price = price/invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
					if(ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getStartDate ()) > 0 
							  && ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()){
						price = price *  ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
					}
					else if(priceG != null && ABSUtil.compareSQLDates(priceG.getStartDate(), invoiceHeader.getStartDate ()) > 0 
																				&& ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()){
						price = price *  ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());						 
					}
					else {
						price = price * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();							
					}
					if(isNETPRICEONINVOICE && priceForCorrections != -999)
					{
						price = getNETPrice(price, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
						discountForCorrections = 0;
					}
				}
				
				// Same month rule for the old price; monthsToCorrect records the month count
				// stored on the correction lines.
				if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && priceForCorrections!=-999){
					if(ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getStartDate ()) > 0 
								  && ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()){
							priceForCorrections = priceForCorrections *  ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
							monthsToCorrect = ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
						}
						else if(priceG != null && ABSUtil.compareSQLDates(priceG.getStartDate(), invoiceHeader.getStartDate ()) > 0 
																					&& ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()){
							priceForCorrections = priceForCorrections *  ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());						 
							monthsToCorrect = ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
						}
						else {
							priceForCorrections = priceForCorrections * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();							
							monthsToCorrect = invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
						}
				}
				if(isNETPRICEONINVOICE && priceForCorrections != -999)
				{
					priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
					discountForCorrections = 0;
				}
								
				// PLUS holds the current quantities billed at the new price and MINUS the same
				// quantities negated at the old price, so together they charge the difference: 5
				// sets at new 12 and old 10 give 60 − 50 = 10.
				if(correctPriceChanges)
				{	
					//generate in advance rent corrections
					if(costCenterReportLinesCorrections_PLUS.size() != 0)
					{
						double quantity = processCostCenterReport(costCenterReportLinesCorrections_PLUS, factor, discount,
									 invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,
									 plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
						
						double notRoundedAmount=0.0;
						if(price!=-999)
							notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesCorrections_PLUS, factor, discount, 
																					invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), 
																					invoiceHeader, 1);
						
					    int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLinesCorrections_PLUS);
					    
						invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader,  plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
								 plpc.getBillingMethod(), plpc.getSoilCountMethod(), factor, discount,  quantity,
								  deliveredAmtIncludingNoCharge, 0, notRoundedAmount,
								 plpc.getProcessBU_ID(), 0, "", plpc);
						invLine.setInvoiceLineSubType(8);
						if(invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount())
							invLine.setSubjectToMinimum(false);
						invLine.setInvoiceQtyColumn(changesPerWeek);
						// The month count is stored in the number-of-weeks field of the line.
						invLine.setNumberOfWeeks(monthsToCorrect);
						if(setPricePerChange)
							invLine.setPrice(price);
						
						invLine.setAllCostCenterReportLines(costCenterReportLinesCorrections_PLUS);
						invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrections_PLUS);
						invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);
					
					
						if(ihToCorrect != null && ihToCorrect.getNextPeriodStartDate() != null && invoiceLineToCorrect)
						{		
							//create missing line				
							factor = priceForCorrections; 
							if(priceForCorrections != -999)
							{
								factor = setPricePerChange ? (priceForCorrections * changesPerWeek): priceForCorrections;
							}
							// Quantity and amount of the old-price line come from the MINUS lists
							// at the old price and old discount.
							quantity = processCostCenterReport(costCenterReportLinesCorrections_MINUS, factor, discountForCorrections,
									 				 			 invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,
									 				 			plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
							
							notRoundedAmount=0.0;
							if(price!=-999)
								notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesCorrections_MINUS, factor, discountForCorrections, 
	   																			invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), 
	   																			invoiceHeader, 1);
							
							InvoiceLineProduct invLineOldPrice = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader,  plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
																						 plpc.getBillingMethod(), plpc.getSoilCountMethod(), factor, discountForCorrections,  quantity,
																						 deliveredAmtIncludingNoCharge, 0, notRoundedAmount,
																						 plpc.getProcessBU_ID(), 0, "", plpc);
							invLineOldPrice.setInvoiceLineSubType(8);
							invLineOldPrice.setNumberOfWeeks(monthsToCorrect);
							if(invLineOldPrice.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount())
								invLineOldPrice.setSubjectToMinimum(false);
							invLineOldPrice.setInvoiceQtyColumn(changesPerWeek);
							if(setPricePerChange)
								invLineOldPrice.setPrice(priceForCorrections);
							
							invLineOldPrice.setAllCostCenterReportLines(costCenterReportLinesCorrections_MINUS);
							invLineOldPrice.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrections_MINUS);
							invLineOldPrice.setAllInvoiceLineAdditions(invoiceLineAdditions_MINUS);
						}
					}
				}
			}
		}
		
		// Clearing the per-price tables does not empty the lists already attached to lines; the
		// lines keep their own references.
		allDIPs = null;
		allWearerEmployments = null;
		costCenterReportLinesPerPrice.clear();
		costCenterInvoiceLinesPerPrice.clear();
		
		costCenterReportLinesPerPrice = null;
		costCenterInvoiceLinesPerPrice = null;
		costCenterReportLinesAdvance = null;
		costCenterInvoiceLinesAdvance = null;
		
		costCenterReportLinesCorrections_PLUS = null;
		costCenterInvoiceLinesCorrections_PLUS = null;
		invoiceLineAdditions_PLUS = null;
		costCenterReportLinesCorrections_MINUS = null;
		costCenterInvoiceLinesCorrections_MINUS = null;
		invoiceLineAdditions_MINUS = null;
	}

	/**
	 * Builds mat rent lines for one plpc: in-advance lines from the last mat SQ (rented mats
	 * charged, sample mats in a separate uncharged line), an arrear line for the weeks between the
	 * corrections window and the in-advance period, PLUS/MINUS corrections per distribution point
	 * from week-to-week SQ differences, and price-change corrections for isMonthlyPrice1
	 * frequencies. Used SQ records are removed from sqMatInCirculationLinesForAdvance.
	 */
	protected void createRENTInAdvanceInvoiceLinesFromSQMats(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing,
			Transaction trans,
			InvoiceHeader invoiceHeader,
			ProductListPerCustomer plpc,
			ArrayList sqMatInCirculationLines,
			Hashtable deliveredAmtIncludingNoChargeCC,
			int startYearCorrections,
			int startWeekCorrections,
			int endYearCorrections,
			int endWeekCorrections,
			ArrayList sqMatInCirculationLinesForAdvance,
			ArrayList priceLists,
			ArrayList corrHelperDates,
			ArrayList sizesInvoicedPerCPFM) throws ServerArchipelException {

		// Distribution points found in the mat SQ lines for this plpc; the correction loop runs
		// once per point.
		ArrayList allDIPs = getAllDistributionPoints(plpc, sqMatInCirculationLines);

		ArrayList costCenterReportLines_PLUS = new ArrayList();
		ArrayList costCenterInvoiceLines_PLUS = new ArrayList();
		ArrayList invoiceLineAdditions_PLUS = new ArrayList();
		ArrayList costCenterReportLines_MINUS = new ArrayList();
		ArrayList costCenterInvoiceLines_MINUS = new ArrayList();
		ArrayList invoiceLineAdditions_MINUS = new ArrayList();
		ArrayList costCenterReportLinesAdvance = new ArrayList();
		ArrayList costCenterInvoiceLinesAdvance = new ArrayList();
		// Sample mats get their own lists so they end up on an uncharged line instead of the
		// rented one.
		ArrayList costCenterReportLinesAdvanceForSampleProduct = new ArrayList();
		ArrayList costCenterInvoiceLinesAdvanceForSampleProduct = new ArrayList();
		// Arrear lists for the weeks named by corrHelperDates.
		ArrayList costCenterReportLinesArrear = new ArrayList();
		ArrayList costCenterInvoiceLinesArrear = new ArrayList();

		// Correction end is pulled back to the week before the plpc became inactive when that
		// comes before both its correction limit date and the period end.
		if (plpc.getDateUtilCorrection() != null &&
				ABSUtil.compareSQLDates(plpc.getDateInactive(),plpc.getDateUtilCorrection())<0 &&
				ABSUtil.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getEndDate())<0) {
			//plcs is expired before end of the period and the correction should be done till the 
			//expiration date instead of the end of period 
			java.sql.Date correctionEndDate = invoiceHeader.getEndDate();
			// The date helpers may throw; the period end is then kept as correction end.
			try {
				correctionEndDate = 
					ABSUtil.getMinDate(ABSUtil.getPrevEndOfWeekBeforeDate(plpc.getDateInactive()), 
							invoiceHeader.getEndDate());
			} catch (Exception e) {
				correctionEndDate = invoiceHeader.getEndDate();
			} 
			endYearCorrections = 
				ABSUtil.getYearNumberOfWeek(correctionEndDate);
			endWeekCorrections = ABSUtil.getWeekNumber(correctionEndDate);

		}

		if (ABSUtil.compareSQLDates(plpc.getDateActive(),invoiceHeader.getStartDate())>0) {
			//plcs is started later on the active period and the correction should be done till the active date instead of the start of period 
			java.sql.Date correctionStartDate = invoiceHeader.getStartDate();
			// As above, a failing date helper leaves the period start as correction start.
			try {
				correctionStartDate = 
					ABSUtil.getMaxDate(plpc.getDateActive(), 
							invoiceHeader.getStartDate());
			} catch (Exception e) {
				correctionStartDate = invoiceHeader.getStartDate();
			} 
			startYearCorrections = 
				ABSUtil.getYearNumberOfWeek(correctionStartDate);
			startWeekCorrections = ABSUtil.getWeekNumber(correctionStartDate);

		}


		// Contract coefficient with 0 read as 1; frequency 112 may replace it with a customer rent
		// price coefficient below.
		double coef = invoiceHeader.getCustomer().getContractCoefficient()==0?1:invoiceHeader.getCustomer().getContractCoefficient(); 

		// Current rent price of the plpc; for frequency 112 it is turned monthly unless it is
		// -999.
		double price = plpc.getCurrentPriceValue(2);
		//monthly price 
		//only if the price is monthly instead of weekly
		//or we pay once a month instead of once a week
		if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
			GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
			if (rentPriceFromPLPC instanceof CustomerRentPrice) {
				coef = ((CustomerRentPrice)rentPriceFromPLPC).getCoefficient();
			}
			if(price!=-999)
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
		}

		double discount = plpc.getCurrentDiscountValue(2);

		int nextStartYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getNextPeriodStartDate());
		int nextStartWeek = ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate());
		
		
		java.sql.Date previousEndOfWeek = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getNextPeriodEndDate());
		
		// Next period end year/week, taken from the week that ends before the next period end.
		int nextEndYear = ABSUtil.getYearNumberOfWeek(previousEndOfWeek);
		int nextEndWeek = ABSUtil.getWeekNumber(previousEndOfWeek);

		//if the period is within the same year, but spans in 2 periods of 0.5 years, the periods should be kept different
		//even if the nextEndyear will not be a real year
		if (nextStartYear>nextEndYear && nextEndWeek>50) {
			nextEndYear = nextStartYear;
			nextEndWeek = nextStartWeek;
		}
		// isMonthlyPrice1 and 112 frequencies bill the next period on its start week only.
		if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
				||
				invoiceHeader.getInvoiceFrequency().getID() == 112L) {
			nextEndYear = nextStartYear;
			nextEndWeek = nextStartWeek;
		}

		Iterator it;

		// Switched on only for isMonthlyPrice1 frequencies below, when the previous monthly
		// invoice had a next period or none exists.
		boolean correctPriceChanges = false;
		InvoiceHeader ihToCorrect = null;
		boolean invoiceLineToCorrect = false;

		if (invoiceHeader.isShouldGetInAdvanceLines()) {

			//generate rent in advance based on SQMats
			if (lastYearSQMats > 0 && lastWeekSQMats > 0) {
				it = sqMatInCirculationLinesForAdvance.iterator();
	
				showDebugMessage(proxyPL, logProcessing, 3, "process SQMat: start date=" + invoiceHeader.getStartDate()
						+ ", end date=" + invoiceHeader.getEndDate());
				// Only SQ records of the last mat SQ week found by determineLastRunSQDates are
				// billed in advance.
				int maxSQYear = lastYearSQMats;
				int maxSQWeek = lastWeekSQMats;
	
				SQMatInCirculation  sqMatInCirculation = null;
				boolean dateOk = false;
				while (it.hasNext()) {
	
					sqMatInCirculation = (SQMatInCirculation) it.next(); 
					// Also requires the next period to start no later than the end of the week
					// before the next period end, so a period shorter than a week yields no
					// in-advance mats.
					dateOk = maxSQYear == sqMatInCirculation.getStatusQuoHeader().getYear()
							&& maxSQWeek == sqMatInCirculation.getStatusQuoHeader().getWeek() 
							&& ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), previousEndOfWeek)<=0;		
					// A "*" size plpc accepts records of any size; the record is removed below
					// whether or not its date fits.
					if (plpc.getProduct().getID() == sqMatInCirculation.getProduct().getID()
							&& (plpc.getSizeDefinition().getID() == sqMatInCirculation.getSizeDefinition().getID()
									|| plpc.getSizeDefinition().getCode().equals("*"))
									&& plpc.getFinishingMethod().getID() == sqMatInCirculation.getFinishingMethod().getID()) {
						
						if (dateOk) {							
							showDebugMessage(proxyPL, logProcessing,
											4, "RENTED MATS=" + sqMatInCirculation.getQtyRented() + ", RentStop MATS=" + sqMatInCirculation.getQtyRentStop()
											+ ",SAMPLE MATS="
											+ sqMatInCirculation.getQtySample() + ", YEAR="
											+ sqMatInCirculation.getStatusQuoHeader().getYear() + ", WEEK="
											+ sqMatInCirculation.getStatusQuoHeader().getWeek());
							// Rented and sample quantities go to separate lists, week by week over
							// the next period, with the same year-crossing loops as for sets.
							if (sqMatInCirculation.getQtyRented() != 0 || sqMatInCirculation.getQtySample() != 0) {
								if (nextStartYear == nextEndYear) {
									for (int week = nextStartWeek; week <= nextEndWeek; week++) {
										if (sqMatInCirculation.getQtyRented() != 0)
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance, nextStartYear, week,
													sqMatInCirculation.getQtyRented());
										if (sqMatInCirculation.getQtySample() != 0) {
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvanceForSampleProduct, costCenterInvoiceLinesAdvanceForSampleProduct, nextStartYear, week,
													sqMatInCirculation.getQtySample());
										}											
									}
								} else {
									for (int week = nextStartWeek; week <= ABSUtil.getWeeksInYear(nextStartYear); week++) {
										if (sqMatInCirculation.getQtyRented() != 0)
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance, nextStartYear, week,
													sqMatInCirculation.getQtyRented());
										if (sqMatInCirculation.getQtySample() != 0) {
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvanceForSampleProduct, costCenterInvoiceLinesAdvanceForSampleProduct, nextStartYear, week,
													sqMatInCirculation.getQtySample());
										}											
									}
									for (int year = nextStartYear + 1; year < nextEndYear; year++) {
										for (int week = 1; week <= ABSUtil.getWeeksInYear(year); week++) {
											if (sqMatInCirculation.getQtyRented() != 0)
												createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
														costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance, year, week,
														sqMatInCirculation.getQtyRented());
											if (sqMatInCirculation.getQtySample() != 0) {
												createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
														costCenterReportLinesAdvanceForSampleProduct, costCenterInvoiceLinesAdvanceForSampleProduct, year, week,
														sqMatInCirculation.getQtySample());
											}
										}
									}
									for (int week = 1; week <= nextEndWeek; week++) {
										if (sqMatInCirculation.getQtyRented() != 0)
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance, nextEndYear, week,
													sqMatInCirculation.getQtyRented());
										if (sqMatInCirculation.getQtySample() != 0) {
											createCCLines(sqMatInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvanceForSampleProduct, costCenterInvoiceLinesAdvanceForSampleProduct, nextEndYear, week,
													sqMatInCirculation.getQtySample());
										}
									}
								}
							}
						}
						// remove SQMAt so it can not be generated next time
						it.remove();
					}
				}
			} else {
				// No mat SQ was found, so the in-advance line is skipped and only corrections and
				// arrear lines can follow.
				showDebugMessage(proxyPL, logProcessing, 4, "No RENT in advance generated based SQMatsInCirculation, no Status Quo found in selected past period! ");
			}
		}
			
		
		//for monthly lines - there should be not arrear, as we pay in advance for the precoming monthly period
		if (corrHelperDates.size() > 0 && sqMatInCirculationLines!=null && sqMatInCirculationLines.size() > 0 && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) 
				&& invoiceHeader.getInvoiceFrequency().getID() != 112L) {
			// Arrear window: from the first helper date (not before the plpc active date) to the
			// last helper date (not after the week before the plpc inactive date); each mat SQ
			// inside is billed for its own week.
			showDebugMessage(proxyPL, logProcessing, 3,
					"Calculate rent in arrear for weeks between end date correction period and start date in advance period");
			java.sql.Date cDate = (java.sql.Date) corrHelperDates.get(0);
			// A failing date helper keeps the helper date itself as window bound.
			try {
				cDate = ABSUtil.getMaxDate(
						(java.sql.Date) corrHelperDates.get(0), 
						plpc.getDateActive());
			} catch (Exception e) {
				cDate = (java.sql.Date) corrHelperDates.get(0);
			}
			int startYearCorr = ABSUtil.getYearNumberOfWeek(cDate);
			int startWeekCorr = ABSUtil.getWeekNumber(cDate);
			cDate = (java.sql.Date) corrHelperDates.get(corrHelperDates.size() - 1);
			try {
				cDate = ABSUtil.getMinDate(
						(java.sql.Date) corrHelperDates.get(corrHelperDates.size() - 1),
						ABSUtil.getPrevEndOfWeekBeforeDate(plpc.getDateInactive()));
			} catch (Exception e) {
				cDate = (java.sql.Date) corrHelperDates.get(corrHelperDates.size() - 1);
			}
			int endYearCorr = ABSUtil.getYearNumberOfWeek(cDate);
			int endWeekCorr = ABSUtil.getWeekNumber(cDate);
			it = sqMatInCirculationLines.iterator();

			SQMatInCirculation sqm = null;
			while (it.hasNext()) {
				sqm = (SQMatInCirculation) it.next();
				// Bounds are inclusive year/week comparisons, and product, size ("*" accepts any)
				// and finishing method must match.
				if (((sqm.getStatusQuoHeader().getYear() > startYearCorr)
						|| (sqm.getStatusQuoHeader().getYear() == startYearCorr
								&& sqm.getStatusQuoHeader().getWeek() >= startWeekCorr))
						&& ((sqm.getStatusQuoHeader().getYear() < endYearCorr)
								|| (sqm.getStatusQuoHeader().getYear() == endYearCorr
										&& sqm.getStatusQuoHeader().getWeek() <= endWeekCorr))
						&& plpc.getProduct().getID() == sqm.getProduct().getID()
						&& (plpc.getSizeDefinition().getID() == sqm.getSizeDefinition().getID() || plpc
								.getSizeDefinition().getCode().equals("*"))
						&& plpc.getFinishingMethod().getID() == sqm.getFinishingMethod().getID()) {
					showDebugMessage(proxyPL, logProcessing, 4,
							"RENTED MATS=" + sqm.getQtyRented() + ", RentStop MATS=" + sqm.getQtyRentStop() + ", YEAR="
									+ sqm.getStatusQuoHeader().getYear() + ", WEEK="
									+ sqm.getStatusQuoHeader().getWeek());
					createCCLines(sqm.getDistributionPoint().getCostCenter(), costCenterReportLinesArrear,
							costCenterInvoiceLinesArrear, sqm.getStatusQuoHeader().getYear(),
							sqm.getStatusQuoHeader().getWeek(), sqm.getQtyRented());
				}
			}
		}
		
		// Same monthly price-change setup as for sets: the first header to correct is loaded, and
		// with none, or one having a next period, the corrections collapse to the end week.
		if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())   && invoiceHeader.getNextPeriodStartDate()!=null) {
			if ( previousIHsInAdvanceToCorrect!=null && previousIHsInAdvanceToCorrect.size()>=0) {
				it = previousIHsInAdvanceToCorrect.iterator();
				if (it.hasNext()) {
					ihToCorrect = (InvoiceHeader) it.next();
					pdInvoiceFrequency.loadInfo(trans, ihToCorrect.getInvoiceFrequency());
				}
			}
			//see if we have a CL for the previous monthly invoice header on the current product
			//then the current monthly based price should be taken into account
			if (ihToCorrect==null || ihToCorrect.getNextPeriodStartDate()!=null) { //there is a next period to correct
				startYearCorrections = endYearCorrections;
				startWeekCorrections = endWeekCorrections;
				correctPriceChanges = true;
			}
		}
		//we should add also corrections for the previous period concerning the product quantities that should be generated
		if (allDIPs != null) {
			// Corrections run only when distribution points were found in the mat SQ lines.
			DistributionPoint dip = null;
			ArrayList sumsOfPreviousQtys= new ArrayList();
			showDebugMessage(proxyPL, logProcessing, 3, "Calculate corrections for period " + startYearCorrections + "/" + startWeekCorrections + ", " +
					endYearCorrections + "/" + endWeekCorrections + " based on SQMatInCirculation");
			it = allDIPs.iterator();
			
			// Regular (0) and combined (2), or reference (1) and combined (2) sub types, as in
			// determineLastRunSQDates; three statement sets are prepared for type 7, the type
			// determineLastRunSQDates uses for mats.
			ArrayList<Integer> subTypesRegular = new ArrayList<Integer>(Arrays.asList(new Integer[] {0,2}));
			ArrayList<Integer> subTypesReference = new ArrayList<Integer>(Arrays.asList(new Integer[] {1,2}));
			
			try{
				//prepare the statements used by the corrections, closed in finally
				sqProcessHelper.prepareStatementsForInvInAdvance(trans, checkInvoicedBU?
								invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
								7, 
								subTypesRegular, false, false);
				
				sqProcessHelper.prepareStatementsForInvInAdvance(trans, checkInvoicedBU?
						invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
						7, 
						subTypesRegular, false, true);
				
				sqProcessHelper.prepareStatementsForInvInAdvance(trans, checkInvoicedBU?
						invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
								7, 
								subTypesReference, true, true);
				
				while (it.hasNext()) {
					dip = (DistributionPoint) it.next();
					// Fresh sums per distribution point: map 0 for positive and map 1 for negative
					// corrections, keyed by sequence number.
					sumsOfPreviousQtys = new ArrayList(2); //for RENT and SAMPL
					sumsOfPreviousQtys.add(new HashMap());
					sumsOfPreviousQtys.add(new HashMap());
					sumsOfPreviousQtys.set(0, new HashMap());
					sumsOfPreviousQtys.set(1, new HashMap());
					
					// Sequence counters for PLUS and MINUS, starting at 0 for BNL customers and 1
					// otherwise.
					ArrayList seqCorrections = new ArrayList(2); //for RENT and SAMPL
					seqCorrections.add(0, isCustomerBNL?0:1);
					seqCorrections.add(1, isCustomerBNL?0:1);
					
					
					if (startYearCorrections == endYearCorrections) {
						for (int week = startWeekCorrections; week <= endWeekCorrections; week++) {
							// week == startWeekCorrections flags the first week, for which the
							// previous-record lookup starts at the invoice start week on monthly
							// invoices.
							createCCLinesFromSQMatInCirculationCorrections(proxyPL, logProcessing,
									trans,
									sqProcessHelper,
									startYearCorrections,
									week,
									invoiceHeader,
									dip,
									plpc,
									costCenterReportLines_PLUS,
									costCenterInvoiceLines_PLUS,
									invoiceLineAdditions_PLUS,
									costCenterReportLines_MINUS,
									costCenterInvoiceLines_MINUS,
									invoiceLineAdditions_MINUS,
									sumsOfPreviousQtys,
									seqCorrections,
									sizesInvoicedPerCPFM,
									week==startWeekCorrections,
									correctPriceChanges);
						}
					} else {
						for (int week = startWeekCorrections; week <= ABSUtil.getWeeksInYear(startYearCorrections); week++) {
							createCCLinesFromSQMatInCirculationCorrections(proxyPL, logProcessing,
									trans,
									sqProcessHelper,
									startYearCorrections,
									week,
									invoiceHeader,
									dip,
									plpc,
									costCenterReportLines_PLUS,
									costCenterInvoiceLines_PLUS,
									invoiceLineAdditions_PLUS,
									costCenterReportLines_MINUS,
									costCenterInvoiceLines_MINUS,
									invoiceLineAdditions_MINUS,
									sumsOfPreviousQtys,
									seqCorrections,
									sizesInvoicedPerCPFM,
									week==startWeekCorrections, 
									false
									);					
						}
						// Years lying fully between start and end are corrected week by week with
						// no first-week flag and no price-change mode.
						for (int year = startYearCorrections + 1; year < endYearCorrections; year++) {
							for (int week = 1; week <= ABSUtil.getWeeksInYear(year); week++) {
								createCCLinesFromSQMatInCirculationCorrections(proxyPL, logProcessing,
										trans,
										sqProcessHelper,
										year,
										week,
										invoiceHeader,
										dip,
										plpc,
										costCenterReportLines_PLUS,
										costCenterInvoiceLines_PLUS,
										invoiceLineAdditions_PLUS,
										costCenterReportLines_MINUS,
										costCenterInvoiceLines_MINUS,
										invoiceLineAdditions_MINUS,
										sumsOfPreviousQtys,
										seqCorrections,
										sizesInvoicedPerCPFM,
										false,
										false
										);
							}
						}
						for (int week = 1; week <= endWeekCorrections; week++) {
							createCCLinesFromSQMatInCirculationCorrections(proxyPL, logProcessing,
									trans,
									sqProcessHelper,
									endYearCorrections,
									week,
									invoiceHeader,
									dip,
									plpc,
									costCenterReportLines_PLUS,
									costCenterInvoiceLines_PLUS,
									invoiceLineAdditions_PLUS,
									costCenterReportLines_MINUS,
									costCenterInvoiceLines_MINUS,
									invoiceLineAdditions_MINUS,
									sumsOfPreviousQtys,
									seqCorrections,
									sizesInvoicedPerCPFM,
									false,
									false
									);
						}
					}
				}
			}finally{
				sqProcessHelper.closeStatementsForInvInAdvance();				
			}
		}

		// Correction price before any future-price replacement, so corrections keep the price that
		// applied when the line was billed.
		double priceForCorrections = price;
		int monthsToCorrect = 0;
		GenericPrice priceG = plpc.getCurrentPrice(2);
		// With isInvoiceFuturePrice the price at the period end replaces price, falling back to
		// the current price object when none is found.
		if (isInvoiceFuturePrice) {
			//get the price at period end
			priceG =  getRentPriceFuture(trans, plpc,
					invoiceHeader, priceLists, 0);
			if (priceG==null) {
				priceG = plpc.getCurrentPrice(2);
			}
			price = priceG!=null?priceG.getPrice():-999;
		}
		double discountForCorrections = discount;
		// Price-change correction for mats: the old price comes from the corrected header's line
		// for product, size and finishing method.
		if (invoiceHeader.getNextPeriodStartDate() != null && ihToCorrect!=null && ihToCorrect.getNextPeriodStartDate()!=null && correctPriceChanges) {
			
			InvoiceLine previousInvoiceLine = ihToCorrect.getInvoiceLine(
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod()
					);
			
			if (previousInvoiceLine != null) {
				//we correct only if the price is different than before
				//we should divide the price if monthly 
				invoiceLineToCorrect = true;
			
				// Divided by the corrected header's periods for isMonthlyPrice1 frequencies and
				// rounded, e.g. 45.00 over 3 periods gives 15.00; correction goes ahead only if
				// this or the discount differs.
				priceForCorrections = ABSUtil.round(previousInvoiceLine.getPrice()/(isMonthlyPrice1(ihToCorrect.getInvoiceFrequency().getID()) ? ihToCorrect.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod() : 1),
					invoiceHeader.getCustomer().getCurrency().getDecimals() );	
				discountForCorrections = previousInvoiceLine.getDiscountPercentage();
				correctPriceChanges = priceForCorrections!= price || discountForCorrections!= discount;
				if (correctPriceChanges) {
					showDebugMessage(proxyPL, logProcessing, 3, "Calculate corrections for price: old " + priceForCorrections + "/ new " + price
							+ ", discount old" + discountForCorrections + "/ new " + discount
							);
				}
			}
		}

		if (isNETPRICEONINVOICE && priceForCorrections!=-999) {
			priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections,
					invoiceHeader.getCustomer().getCurrency().getDecimals());
			discountForCorrections = 0;
		}
		// Weekly PLUS corrections for mats, not for isMonthlyPrice1 or 112 frequencies, billed at
		// the correction price.
		if (costCenterReportLines_PLUS.isEmpty() == false && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
				&& invoiceHeader.getInvoiceFrequency().getID() != 112L) {
			// create invoice line fort the corrections
			double notRoundedAmount = 0;
						
			double quantity = processCostCenterReport(costCenterReportLines_PLUS, priceForCorrections, discountForCorrections,
					invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
					plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
						
			if (price!=-999) {
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines_PLUS, priceForCorrections, discountForCorrections,
					invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
					plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);						
			}
			
			int deliveredAmtIncludingNoCharge = processCCDelAmounts(
					deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines_PLUS);
			InvoiceLineProduct invLine =
				createProductInvoiceLine(proxyPL, logProcessing, 
						invoiceLineTypes[1], 
						invoiceHeader, plpc.getProduct(), 
						plpc.getSizeDefinition(), 
						plpc.getFinishingMethod(),
						plpc.getCustomCode(),
						plpc.getCustomDescription(),
						plpc.getBillingMethod(), 
						plpc.getSoilCountMethod(), 
						priceForCorrections, discountForCorrections, quantity, 
						deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getProcessBU_ID(),
						0, "",plpc);
			invLine.setInvoiceLineSubType(8L);
			if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) {
				invLine.setSubjectToMinimum(false);
			}
			
			invLine.setAllCostCenterReportLines(costCenterReportLines_PLUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_PLUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);

		}
		// MINUS corrections for mats mirror the PLUS line with the same price, discount and
		// frequency limits.
		if (costCenterReportLines_MINUS.isEmpty() == false && ! isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
				&& invoiceHeader.getInvoiceFrequency().getID() != 112L) {

			double notRoundedAmount = 0;
			double quantity = processCostCenterReport(costCenterReportLines_MINUS, priceForCorrections, discountForCorrections,
					invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
					plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			if (price!=-999) {
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines_MINUS, priceForCorrections, discountForCorrections,
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
						plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			}
			int deliveredAmtIncludingNoCharge = processCCDelAmounts(
					deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines_MINUS);
			InvoiceLineProduct invLine =
				createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], 
						invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
						plpc.getCustomCode(),plpc.getCustomDescription(),						
						plpc.getBillingMethod(), 
						plpc.getSoilCountMethod(), 
						priceForCorrections, discountForCorrections, quantity, 
						deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getRentBusinessUnit().getID(),
						0, "",plpc);
			invLine.setInvoiceLineSubType(8L);
			if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) {
				invLine.setSubjectToMinimum(false);
			}			
			
			invLine.setAllCostCenterReportLines(costCenterReportLines_MINUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_MINUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_MINUS);
		}
				
		// In-advance price: the current price, or the price at a date when inAdvancePriceDate is 1
		// and one is found.
		double priceInAdv = price;
		if (inAdvancePriceDate==1) {
			priceInAdv = getRentPriceAtDate(trans, plpc,
					invoiceHeader, priceLists, 0);
			if (priceInAdv==-999) {
				priceInAdv = price;
			}
		}

		// In-advance line: scaled by the number of periods for isMonthlyPrice1 frequencies, then
		// net pricing, with sub type 7 below.
		if (costCenterReportLinesAdvance.isEmpty() == false) {
			//create IN ADVANCE lines
			double discount1 = discount;
			if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
					&& price != -999) {
				priceInAdv = priceInAdv * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
			}
			if (isNETPRICEONINVOICE && price!=-999) {
				priceInAdv = getNETPrice(priceInAdv, discount,
						invoiceHeader.getCustomer().getCurrency().getDecimals());
				discount1 = 0;
			}
			double notRoundedAmount = 0;
			double quantity = processCostCenterReport(costCenterReportLinesAdvance, priceInAdv, discount1, 
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
						plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);		
			
			if (price!=-999) {
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesAdvance, priceInAdv, discount1,
					invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
					plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);						
			}
			InvoiceLineProduct invLine =
				createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],
						invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
						plpc.getCustomCode(),plpc.getCustomDescription(),
						plpc.getBillingMethod(), 
						plpc.getSoilCountMethod(), 
						priceInAdv, discount1, quantity, 0,	0, notRoundedAmount, plpc.getProcessBU_ID(),
						0, "",plpc);
			invLine.setInvoiceLineSubType(7L);
			if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
				invLine.setContractCoefficient(coef);
			}
			
			invLine.setAllCostCenterReportLines(costCenterReportLinesAdvance);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAdvance);

		}
		
		// Sample mats: quantity computed at the in-advance price with no discount but amount at
		// price 0; the line is sub type 40, not extended, not subject to minimum, has price 0 and
		// takes the quantity as delivered amount.
		if (costCenterReportLinesAdvanceForSampleProduct.isEmpty() == false) {
			//create IN ADVANCE lines for the sample garments, not charged
				
			double notRoundedAmount = 0;
			double quantity = processCostCenterReport(costCenterReportLinesAdvanceForSampleProduct, priceInAdv, 0, 
						invoiceHeader.getCurrency().getInvoiceAmountDecimals(),
						plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);		
			
			if (price!=-999) {
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesAdvanceForSampleProduct, 0, 0,
					invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
					plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);						
			}
			InvoiceLineProduct invLine = 
				createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],
						invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
						plpc.getCustomCode(),plpc.getCustomDescription(),
						plpc.getBillingMethod(), 
						plpc.getSoilCountMethod(), 
						priceInAdv, 0, quantity, (int)quantity,	0, notRoundedAmount, plpc.getProcessBU_ID(),
						0, "",plpc);
			invLine.setInvoiceLineSubType(40L);
			invLine.setAllCostCenterReportLines(costCenterReportLinesAdvanceForSampleProduct);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAdvanceForSampleProduct);
			invLine.setExtend(false);
			invLine.setSubjectToMinimum(false);
			invLine.setPrice(0);

		}
		
		
		// Month rule for the old price: months from the plpc active date or price start date to
		// the invoice end when either begins inside the period, else the full period;
		// monthsToCorrect keeps the count.
		if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
				&& priceForCorrections != -999) {
			if (ABSUtil.compareSQLDates(
					plpc.getDateActive(),
					invoiceHeader.getStartDate()) > 0 && ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate())<=
						invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()) {	
				//plpc become active in the middle of the period
				//take only the remaining months
				priceForCorrections = priceForCorrections* ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
				monthsToCorrect = ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
			} else 	if (priceG!=null && //the active date of the plpc period (in case of customer change) is in the period but earlier than price active date 
					ABSUtil.compareSQLDates(
							priceG.getStartDate(),
							invoiceHeader.getStartDate()) > 0 && ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate())<=
								invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()) {
				//price become active in the middle of the period
				//take only the remaining months
				priceForCorrections = priceForCorrections* ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
				monthsToCorrect = ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
			} else {
				priceForCorrections = priceForCorrections
						* invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
				monthsToCorrect = invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
			}
		}
		
		if (isNETPRICEONINVOICE && priceForCorrections!=-999) {
			priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections,
					invoiceHeader.getCustomer().getCurrency().getDecimals());
			discountForCorrections = 0;
		}
		
		// Same month rule for the current price, so new and old price lines cover the same months.
		if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
				&& price != -999) {
			if (ABSUtil.compareSQLDates(plpc.getDateActive(),
					invoiceHeader.getStartDate()) > 0 && ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate())<=
						invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()) {				
				price = price * ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
			} else 	if (priceG!=null && 
						ABSUtil.compareSQLDates(
						priceG.getStartDate(),
						invoiceHeader.getStartDate()) > 0 && ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate())<=
							invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()) {				
					price = price * ABSUtil.getMonthInBetween(priceG.getStartDate(), invoiceHeader.getEndDate());
			} else  {
				price = price * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();				
			}
					
		}
		
		//if it is from the next period and correct is done in correction line and with difference
		if (correctPriceChanges &&  costCenterReportLines_PLUS.isEmpty() == false 
				&& ABSUtil.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getEndDate())>=0) {
			// create invoice line fort the corrections based on CR for the PLPC for current period
			double notRoundedAmount = 0;
						
			// Price-change PLUS line at the current price, only while the plpc is still active at
			// the period end; the old-price MINUS line follows when a line at the old price was
			// found.
			double quantity = processCostCenterReport(costCenterReportLines_PLUS, price, discount,
					invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
					plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
						
			if (price!=-999) {
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines_PLUS, price, discount,
					invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
					plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);						
			}
			
			int deliveredAmtIncludingNoCharge = processCCDelAmounts(
					deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines_PLUS);
			InvoiceLineProduct invLine =
				createProductInvoiceLine(proxyPL, logProcessing, 
						invoiceLineTypes[1], 
						invoiceHeader, plpc.getProduct(), 
						plpc.getSizeDefinition(), 
						plpc.getFinishingMethod(),
						plpc.getCustomCode(),
						plpc.getCustomDescription(),
						plpc.getBillingMethod(), 
						plpc.getSoilCountMethod(), 
						price, discount, quantity, 
						deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getProcessBU_ID(),
						0, "",plpc);
			invLine.setInvoiceLineSubType(8L);
			invLine.setNumberOfWeeks(monthsToCorrect);
			if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) {
				invLine.setSubjectToMinimum(false);
			}
			
			invLine.setAllCostCenterReportLines(costCenterReportLines_PLUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_PLUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);
			
			if (ihToCorrect!=null && ihToCorrect.getNextPeriodStartDate()!=null
					&& invoiceLineToCorrect
					) {
				// create invoice line fort the corrections at the previous price
				notRoundedAmount = 0;
							
				quantity = processCostCenterReport(costCenterReportLines_MINUS, priceForCorrections, discountForCorrections,
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
						plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
							
				if (price!=-999) {
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines_MINUS, priceForCorrections, discountForCorrections,
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
						plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);						
				}
				
				InvoiceLineProduct invLineOldPrice =
					createProductInvoiceLine(proxyPL, logProcessing, 
							invoiceLineTypes[1], 
							invoiceHeader, plpc.getProduct(), 
							plpc.getSizeDefinition(), 
							plpc.getFinishingMethod(),
							plpc.getCustomCode(),
							plpc.getCustomDescription(),
							plpc.getBillingMethod(), 
							plpc.getSoilCountMethod(), 
							priceForCorrections, discountForCorrections, quantity, 
							deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getProcessBU_ID(),
							0, "",plpc);
				invLineOldPrice.setInvoiceLineSubType(8L);
				invLineOldPrice.setNumberOfWeeks(monthsToCorrect);
				if (invLineOldPrice.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) {
					invLineOldPrice.setSubjectToMinimum(false);
				}
				
				invLineOldPrice.setAllCostCenterReportLines(costCenterReportLines_MINUS);
				invLineOldPrice.setAllCostCenterInvoiceLines(costCenterInvoiceLines_MINUS);
				invLineOldPrice.setAllInvoiceLineAdditions(invoiceLineAdditions_MINUS);
			}

		}
		
		// Arrear line, sub type 4, unless a price-change correction ran for a plpc that became
		// inactive before the period end.
		if (costCenterReportLinesArrear.isEmpty() == false && 
				(!correctPriceChanges || ABSUtil.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getEndDate())>=0)) {
			// arrear lines created based on SQMats (different in periods)
			double discount1 = discount;			
			if (isNETPRICEONINVOICE && price!=-999) {
				price = getNETPrice(price, discount,
						invoiceHeader.getCustomer().getCurrency().getDecimals());
				discount1 = 0;
			}
			// Report lines equal to those in the correction lists are removed first, so a week is
			// not billed both as arrear and as correction.
			costCenterReportLinesArrear.removeAll(costCenterReportLines_PLUS);
			costCenterReportLinesArrear.removeAll(costCenterReportLines_MINUS);
			
			double notRoundedAmount = 0;
			double quantity = processCostCenterReport(costCenterReportLinesArrear, price, discount1,
					invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
					plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			if (price!=-999) {
				notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesArrear, price, discount1,
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
						plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			}
			InvoiceLineProduct invLine =
				createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], 
						invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
						plpc.getCustomCode(), plpc.getCustomDescription(),
						plpc.getBillingMethod(),
						plpc.getSoilCountMethod(), 
						price, discount1, quantity, 0, 0, notRoundedAmount, plpc.getProcessBU_ID(),
						0, "",plpc);
			// Sub type 4 marks the arrear line built from mat SQ records.
			invLine.setInvoiceLineSubType(4L);
			if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
				invLine.setContractCoefficient(coef);
			}
			
			invLine.setAllCostCenterReportLines(costCenterReportLinesArrear);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesArrear);
		}
		
		costCenterReportLines_PLUS = null;
		costCenterInvoiceLines_PLUS = null;
		invoiceLineAdditions_PLUS = null;
		costCenterReportLines_MINUS = null;
		costCenterInvoiceLines_MINUS = null;
		invoiceLineAdditions_MINUS = null;
		costCenterReportLinesAdvance = null;
		costCenterInvoiceLinesAdvance = null;
		costCenterReportLinesArrear = null;
		costCenterInvoiceLinesArrear = null;

	}

    
    /**
     * Shorthand that calls the full form with null as wearer and fromMaxInv false, so no
     * wearer-level lines are produced through it.
     */
    protected void createRENTInAdvanceInvoiceLinesFromSQItem(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
            InvoiceHeader invoiceHeader, Date startDate, ProductListPerCustomer plpc, WearerEmployment wEmp, ArrayList sqLinesForInAdvance,
            Hashtable allWePerDip, Hashtable deliveredAmtIncludingNoChargeCC,
            int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections, ArrayList priceLists, ArrayList sizesAlreadyInvoiced) throws ServerArchipelException {
        createRENTInAdvanceInvoiceLinesFromSQItem(proxyPL, logProcessing, trans, invoiceHeader, startDate, plpc, null, sqLinesForInAdvance, allWePerDip,
                deliveredAmtIncludingNoChargeCC, startYearCorrections, startWeekCorrections, endYearCorrections, endWeekCorrections, priceLists, sizesAlreadyInvoiced, false);
    }

    
    /**
     * Creates invoice lines correction for material.
     * correctPriceChanges is used to correct invoice at time of price changes mid period.
     */
    protected void createCCLinesFromSQMatInCirculationCorrections(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
            SQProcessHelper sqHelperSQMats, int year, int week, InvoiceHeader invoiceHeader, DistributionPoint dip, ProductListPerCustomer plpc,
            ArrayList costCenterReportLines_PLUS, ArrayList costCenterInvoiceLines_PLUS, ArrayList invoiceLineAdditions_PLUS,
            ArrayList costCenterReportLines_MINUS, ArrayList costCenterInvoiceLines_MINUS, ArrayList invoiceLineAdditions_MINUS, ArrayList sums, ArrayList seqCorrections, ArrayList sizesInvoicedPerCPFM, 
            boolean firstWeekMonthlyInvoice, boolean correctPriceChanges)
            throws ServerArchipelException {

        // firstWeek keeps the caller's flag for the week choice below, while the flag itself is
        // narrowed to monthly frequencies for the lookup.
        boolean firstWeek = firstWeekMonthlyInvoice;
        firstWeekMonthlyInvoice = firstWeekMonthlyInvoice && invoiceHeader.getInvoiceFrequency().isMonthly();
        
        // Current record for this week and distribution point; none means no correction for this
        // week.
        SQMatInCirculation sqMatInCirculation = pdSQMatInCirculation.getCurrentOrPreviousRecord(trans, sqHelperSQMats, year, week, dip.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*")
                                                            ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), true, checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, sizesInvoicedPerCPFM, false, false, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
        if (sqMatInCirculation == null) {
            return;
        }

        SQMatInCirculation prevSQMatInCirculation = null;
        // Without price-change correction the previous record is looked up, from the invoice start
        // week when this is the first week; with price-change correction the whole current
        // quantity is corrected and no previous record is needed.
        if(!correctPriceChanges) {
            prevSQMatInCirculation = pdSQMatInCirculation.getCurrentOrPreviousRecord(trans, sqHelperSQMats, year, 
                    firstWeek ? ABSUtil.getWeekNumber(invoiceHeader.getStartDate()) : week, dip.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*")
                                                            ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false, checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1,
                                                            sizesInvoicedPerCPFM, firstWeekMonthlyInvoice, useReferenceSQMats, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
        }

        /*
         * this is the point where we can check if a correction is required
         */
        if(prevSQMatInCirculation == null && !correctPriceChanges) {
            return;
        }
        
        // actual corrections calculation
        long qtyRented = sqMatInCirculation.getQtyRented() - (correctPriceChanges ? 0 : prevSQMatInCirculation.getQtyRented());

        // e.g. current 12 and previous 9 give +3; current 5 and previous 9 give -4, which rent
        // period 1 customers do not get credited.
        if (invoiceHeader.getCustomer().getRentPeriod() == 1 && qtyRented < 0) {
            // negative corrections are not invoiced for rent period 1
            qtyRented = 0;
        }
        
        /*
         * BNL customers get a new sequence number for every correction.
         */
        Integer seqCorrection_PLUS = (Integer)seqCorrections.get(0);
        // Sequence counters shared through seqCorrections with the caller, so increments survive
        // into the next week.
        Integer seqCorrection_MINUS = (Integer)seqCorrections.get(1);

        // Incrementing before use gives every BNL correction its own sequence key in the sums; for
        // others the key stays fixed and quantities add up under it.
        if (qtyRented > 0) {
            if (isCustomerBNL) {
                seqCorrection_PLUS = seqCorrection_PLUS + 1;
                seqCorrections.set(0, seqCorrection_PLUS);
            }
        }
        if (qtyRented < 0) {
            if (isCustomerBNL) {
                seqCorrection_MINUS = seqCorrection_MINUS + 1;
                seqCorrections.set(1, seqCorrection_MINUS);
            }
        }
        
        // The sums maps belong to the caller and persist across the weeks of one distribution
        // point, so each week sees the corrections of the weeks before.
        HashMap qtyRentedPerSEQ_PLUS = (HashMap)sums.get(0);
        HashMap qtyRentedPerSEQ_MINUS = (HashMap)sums.get(1);
        Long sumPerSeq_PLUS = (Long)qtyRentedPerSEQ_PLUS.get(seqCorrection_PLUS);
        Long sumPerSeq_MINUS = (Long)qtyRentedPerSEQ_MINUS.get(seqCorrection_MINUS);

        if (qtyRented > 0) {
            // positive correction
            if(sumPerSeq_PLUS == null)
                sumPerSeq_PLUS = 0L;
            sumPerSeq_PLUS += qtyRented;
            qtyRentedPerSEQ_PLUS.put(seqCorrection_PLUS, sumPerSeq_PLUS);
        }
        if (qtyRented < 0) {
            // negative correction
            if(sumPerSeq_MINUS == null)
                sumPerSeq_MINUS = 0L;
            sumPerSeq_MINUS += qtyRented;
            qtyRentedPerSEQ_MINUS.put(seqCorrection_MINUS, sumPerSeq_MINUS);
        }
        // Price-change correction also puts the current quantity negated into MINUS: 12 rented
        // gives +12 in PLUS and -12 in MINUS, billed at new and old price.
        if (correctPriceChanges) {
            // in case of change of price during rent period - correction for the difference
            if(sumPerSeq_MINUS == null)
                sumPerSeq_MINUS = 0L;
            sumPerSeq_MINUS += (qtyRented * -1);
            qtyRentedPerSEQ_MINUS.put(seqCorrection_MINUS, sumPerSeq_MINUS);
        }

        // Totals over all sequences go into the week's report lines, while the maps per sequence
        // go into the additions.
        long qtyRentedSUM_PLUS = 0;
        long qtyRentedSUM_MINUS = 0;

        if(qtyRentedPerSEQ_PLUS.values() != null && qtyRentedPerSEQ_PLUS.values().size() > 0) {
            for (Iterator it = qtyRentedPerSEQ_PLUS.values().iterator(); it.hasNext();) {
                qtyRentedSUM_PLUS += (Long)it.next();
            }
        }
        if(qtyRentedPerSEQ_MINUS.values() != null && qtyRentedPerSEQ_MINUS.values().size() > 0) {
            for (Iterator it = qtyRentedPerSEQ_MINUS.values().iterator(); it.hasNext();) {
                qtyRentedSUM_MINUS += (Long)it.next();
            }
        }

        // Lines are written whenever either map holds a value, even if this week added nothing, so
        // the running total is repeated for every later week.
        if( !((qtyRentedPerSEQ_PLUS.values() == null || qtyRentedPerSEQ_PLUS.values().size() == 0) && (qtyRentedPerSEQ_MINUS.values() == null || qtyRentedPerSEQ_MINUS.values().size() == 0))) {
            showDebugMessage(proxyPL, logProcessing, 4,
                    "Corrections mat(" + (qtyRented > 0 ? "+" : (qtyRented<0 ? "-" : "")) + "): dip=" + dip.getID() + ", VARQTYRENTED=" + qtyRented +
                    (isCustomerBNL ? ", sequence=" + (qtyRented > 0 ? seqCorrection_PLUS.intValue() : seqCorrection_MINUS.intValue()) : "") + ", YEAR=" + year + ", WEEK=" + week);

            if (qtyRentedPerSEQ_PLUS.values() != null && qtyRentedPerSEQ_PLUS.values().size() > 0) {
                // positive corrections
                createCCLines(dip.getCostCenter(), costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, year, week, qtyRentedSUM_PLUS);
                insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_PLUS, null, year, week, qtyRentedPerSEQ_PLUS);
            }
            if (qtyRentedPerSEQ_MINUS.values() != null && qtyRentedPerSEQ_MINUS.values().size() > 0) {
                // negative corrections
                createCCLines(dip.getCostCenter(), costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS, year, week, qtyRentedSUM_MINUS);
                insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_MINUS, null, year, week, qtyRentedPerSEQ_MINUS);
            }
        }
    }

    /**
     * Creates invoice lines correction for wearers.
     * correctPriceChanges is used to correct invoice at time of price changes mid period.
     */
    protected void createCCLinesFromSQSetInCirculationCorrections(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
            SQProcessHelper sqHelperSQSets, int year, int week, InvoiceHeader invoiceHeader, WearerEmployment wemp, DistributionPoint dip, ProductListPerCustomer plpc,
            int changesPerWeek, ArrayList costCenterReportLines_PLUS, ArrayList costCenterInvoiceLines_PLUS, ArrayList invoiceLineAdditions_PLUS,
            ArrayList costCenterReportLines_MINUS, ArrayList costCenterInvoiceLines_MINUS, ArrayList invoiceLineAdditions_MINUS, ArrayList sums, ArrayList seqCorrections, ArrayList sizesInvoicedPerCPFM, boolean correctPriceChanges)
            throws ServerArchipelException {
        
        // Current set SQ for wearer, distribution point, plpc and changes per week; none means no
        // correction for this week.
        SQSetInCirculation sqSetInCirculation = pdSQSetInCirculation.getCurrentOrPreviousRecord(trans, sqHelperSQSets, year, week, wemp.getID(), dip.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*")
                                                            ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), changesPerWeek, true, checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, sizesInvoicedPerCPFM, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
        if (sqSetInCirculation == null) {
            return;
        }

        SQSetInCirculation prevSQSetInCirculation = null;
        // Unlike the mat version, the previous record is looked up for the same week without a
        // first-week rule.
        if(!correctPriceChanges) {
            prevSQSetInCirculation = pdSQSetInCirculation.getCurrentOrPreviousRecord(trans, sqHelperSQSets, year, week, wemp.getID(), dip.getID(), plpc.getProduct().getID(), 
                    plpc.getSizeDefinition().getCode().equals("*") ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), changesPerWeek, false, checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, sizesInvoicedPerCPFM, invoiceHeader.getStartDate(), invoiceHeader.getEndDate());
        }
        
        /*
         * this is the point where we can check if a correction is required
         */
        if(prevSQSetInCirculation == null && !correctPriceChanges) {
            return;
        }
        
        // actual corrections calculation
        long noOfEmplCharges = sqSetInCirculation.getNumberEmploymentsCharge() - (correctPriceChanges ? 0 : prevSQSetInCirculation.getNumberEmploymentsCharge());

        // a positive correction for a wearer is only made if it is valid for that wearer
        if (noOfEmplCharges > 0
                && !pdSQSetInCirculation.checkValidityOfCorrection(trans, year, week, wemp.getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getCode().equals("*")
                ? -1 : plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID())) {
            // A positive difference that checkValidityOfCorrection rejects ends this week's
            // processing with no change to the sums or counters.
            showDebugMessage(proxyPL, logProcessing, 4,
                    "No corrections for wemp = " + wemp.getID());
            return;
        }

        /*
         * BNL customers get a new sequence number for every correction.
         */
        Integer seqCorrection_PLUS = (Integer)seqCorrections.get(0);
        // Sequence counters are shared with the caller through seqCorrections and only change for
        // BNL customers.
        Integer seqCorrection_MINUS = (Integer)seqCorrections.get(1);

        if (noOfEmplCharges > 0) {
            if (isCustomerBNL) {
                seqCorrection_PLUS = seqCorrection_PLUS + 1;
                seqCorrections.set(0, seqCorrection_PLUS);
            }
        }
        if (noOfEmplCharges < 0) {
            if (isCustomerBNL) {
                seqCorrection_MINUS = seqCorrection_MINUS + 1;
                seqCorrections.set(1, seqCorrection_MINUS);
            }
        }

        // The sums of employments per sequence persist across the weeks of one wearer and
        // distribution point.
        HashMap noOfEmplChargesPerSEQ_PLUS = (HashMap)sums.get(0);
        HashMap noOfEmplChargesPerSEQ_MINUS = (HashMap)sums.get(1);
        Long sumPerSeq_PLUS = (Long)noOfEmplChargesPerSEQ_PLUS.get(seqCorrection_PLUS);
        Long sumPerSeq_MINUS = (Long)noOfEmplChargesPerSEQ_MINUS.get(seqCorrection_MINUS);

        if (noOfEmplCharges > 0) {
            // positive correction
            if(sumPerSeq_PLUS == null)
                sumPerSeq_PLUS = 0L;
            sumPerSeq_PLUS += noOfEmplCharges;
            noOfEmplChargesPerSEQ_PLUS.put(seqCorrection_PLUS, sumPerSeq_PLUS);
        }
        if (noOfEmplCharges < 0) {
            // negative correction
            if(sumPerSeq_MINUS == null)
                sumPerSeq_MINUS = 0L;
            sumPerSeq_MINUS += noOfEmplCharges;
            noOfEmplChargesPerSEQ_MINUS.put(seqCorrection_MINUS, sumPerSeq_MINUS);
        }
        // Price-change correction puts the current employments negated into MINUS, mirroring the
        // PLUS entry.
        if (correctPriceChanges) {
            // in case of change of price during rent period - correction for the difference
            if(sumPerSeq_MINUS == null)
                sumPerSeq_MINUS = 0L;
            sumPerSeq_MINUS += (noOfEmplCharges * -1);
            noOfEmplChargesPerSEQ_MINUS.put(seqCorrection_MINUS, sumPerSeq_MINUS);
        }

        // Totals over all sequences become the week's report quantity, e.g. sequences with +2 and
        // +1 give 3.
        long noOfEmplChargesSUM_PLUS = 0;
        if(noOfEmplChargesPerSEQ_PLUS.values() != null && noOfEmplChargesPerSEQ_PLUS.values().size() > 0) {
            for (Iterator it = noOfEmplChargesPerSEQ_PLUS.values().iterator(); it.hasNext();) {
                noOfEmplChargesSUM_PLUS += (Long)it.next();
            }
        }
        long noOfEmplChargesSUM_MINUS = 0;
        if(noOfEmplChargesPerSEQ_MINUS.values() != null && noOfEmplChargesPerSEQ_MINUS.values().size() > 0) {
            for (Iterator it = noOfEmplChargesPerSEQ_MINUS.values().iterator(); it.hasNext();) {
                noOfEmplChargesSUM_MINUS += (Long)it.next();
            }
        }
        
        // As for mats, an existing total is written again for each later week even when this week
        // adds nothing.
        if( !((noOfEmplChargesPerSEQ_PLUS.values() == null || noOfEmplChargesPerSEQ_PLUS.values().size() == 0) && (noOfEmplChargesPerSEQ_MINUS.values() == null || noOfEmplChargesPerSEQ_MINUS.values().size() == 0))) {
            showDebugMessage(proxyPL, logProcessing, 4,
                    "Corrections(" + (noOfEmplCharges > 0 ? "+" : (noOfEmplCharges<0 ? "-" : "")) + "): dip=" + dip.getID() + ", wEmp=" + wemp.getID() + ", CHANGES=" + changesPerWeek +
                    (isCustomerBNL ? ", sequence=" + (noOfEmplCharges > 0 ? seqCorrection_PLUS.intValue() : seqCorrection_MINUS.intValue()) : "") + ", VAREMPL=" + noOfEmplCharges + ", YEAR=" + year + ", WEEK=" + week);
            
            if (noOfEmplChargesPerSEQ_PLUS.values() != null && noOfEmplChargesPerSEQ_PLUS.values().size() > 0) {
                // positive corrections
                createCCLines(dip.getCostCenter(), costCenterReportLines_PLUS, costCenterInvoiceLines_PLUS, year, week, noOfEmplChargesSUM_PLUS);
                insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_PLUS, wemp, year, week, noOfEmplChargesPerSEQ_PLUS);
            }
            if (noOfEmplChargesPerSEQ_MINUS.values() != null && noOfEmplChargesPerSEQ_MINUS.values().size() > 0) {
                // negative corrections
                createCCLines(dip.getCostCenter(), costCenterReportLines_MINUS, costCenterInvoiceLines_MINUS, year, week, noOfEmplChargesSUM_MINUS);
                insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_MINUS, wemp, year, week, noOfEmplChargesPerSEQ_MINUS);
            }
        }
    }

	/**
	 * Builds item rent lines for one plpc and optionally one wearer: in-advance lines from the
	 * last item SQ (regular and beyond-lifetime quantities, or maximum inventory when fromMaxInv),
	 * a FOC line when the plpc shows FOC rent, and PLUS/MINUS corrections per distribution point
	 * and wearer, split again into regular and beyond-lifetime lines. Used records are removed
	 * from sqLinesForInAdvance.
	 */
	protected void createRENTInAdvanceInvoiceLinesFromSQItem(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, Date startDate,
			ProductListPerCustomer plpc, WearerEmployment wEmp,

			ArrayList sqLinesForInAdvance, Hashtable allWePerDip, Hashtable deliveredAmtIncludingNoChargeCC,

			int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections,

			ArrayList priceLists,
			ArrayList sizesAlreadyInvoiced, boolean fromMaxInv)
			throws ServerArchipelException {

		double price = plpc.getCurrentPriceValue(2);
		
		// Seasons are loaded when missing because the in-advance filter reads the season list.
		if( plpc.getSeasonType()!=null && plpc.getSeasonType().getAllSeasons()==null) {
			pdSeasonType.loadInfo(trans, plpc.getSeasonType());
			pdSeasonType.loadDetails(trans, plpc.getSeasonType());
		}
		
		double discount = plpc.getCurrentDiscountValue(2);
		// Total inventory of the billed SQ records, stored on the in-advance line when a wearer is
		// given.
		long invQuantity = 0;
		long invQuantityCorrections_PLUS = 0;
		long invQuantityCorrections_MINUS = 0;
		
		ArrayList costCenterReportLines_PLUS = new ArrayList();
		ArrayList costCenterInvoiceLines_PLUS = new ArrayList();
		ArrayList invoiceLineAdditions_PLUS = new ArrayList();
		
		// Beyond-lifetime corrections, billed with the after-depreciation discount instead of the
		// full price.
		ArrayList costCenterReportBeyondLines_PLUS = new ArrayList();
		ArrayList costCenterInvoiceBeyondLines_PLUS = new ArrayList();
		ArrayList invoiceLineAdditionsBeyondLine_PLUS = new ArrayList();

		ArrayList costCenterReportLines_MINUS = new ArrayList();
		ArrayList costCenterInvoiceLines_MINUS = new ArrayList();
		ArrayList invoiceLineAdditions_MINUS = new ArrayList();
		
		ArrayList costCenterReportBeyondLines_MINUS = new ArrayList();
		ArrayList costCenterInvoiceBeyondLines_MINUS = new ArrayList();
		ArrayList invoiceLineAdditionsBeyondLine_MINUS = new ArrayList();

		ArrayList costCenterReportLinesAdvance = new ArrayList();
		ArrayList costCenterInvoiceLinesAdvance = new ArrayList();
		// Beyond-lifetime in-advance quantities, filled when the split helper separates them from
		// the regular ones.
		ArrayList costCenterReportBeyondLinesAdvance = new ArrayList();
		ArrayList costCenterInvoiceBeyondLinesAdvance = new ArrayList();

		// FOC quantities, billed at price 0 on their own line.
		ArrayList costCenterReportLinesAdvanceFOC = new ArrayList();
		ArrayList costCenterInvoiceLinesAdvanceFOC = new ArrayList();
		
		// Contract coefficient with 0 read as 1; frequency 112 may replace it below.
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1.0:invoiceHeader.getCustomer().getContractCoefficient();
		
		
		
		// In-advance part, only when the header asks for in-advance lines.
		if (invoiceHeader.isShouldGetInAdvanceLines()) {
			// in advance
			showDebugMessage(proxyPL, logProcessing, 3,
					"process SQItemInCirculation, create in advance line based on sq found on "
							+ lastWeekSQItemsInCirculation + "/" + lastYearSQItemsInCirculation);
	
			if (wEmp!=null)
				showDebugMessage(proxyPL,logProcessing,4,"wemp=" + wEmp.getID());

			int nextStartYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getNextPeriodStartDate());
			int nextStartWeek = ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate());
			Date previousEndOfWeek = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getNextPeriodEndDate());
			int nextEndYear = ABSUtil.getYearNumberOfWeek(previousEndOfWeek);
			int nextEndWeek = ABSUtil.getWeekNumber(previousEndOfWeek);
	
			if (nextStartYear>nextEndYear && nextEndWeek > 50){
				// the end week lies in the previous year
				nextEndYear = nextStartYear;
				nextEndWeek = nextStartWeek;		
			}
			// Frequency 112 collapses the next period to its start week and turns the price
			// monthly.
			if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
				nextEndYear = nextStartYear;
				nextEndWeek = nextStartWeek;		
			}
	
			if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
				GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
				if (rentPriceFromPLPC instanceof CustomerRentPrice)
					coef = ((CustomerRentPrice) rentPriceFromPLPC).getCoefficient(); 
				
				if(price!= -999){
					price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
				}
			}
	
			// Both last-SQ fields must be positive, which determineLastRunSQDates guarantees only
			// when an item SQ was found.
			if (lastYearSQItemsInCirculation>0 && lastWeekSQItemsInCirculation>0){
				int maxYear = lastYearSQItemsInCirculation;
				int maxWeek = lastWeekSQItemsInCirculation;
				SQItemInCirculation sqItemInCirculation;
				for (Iterator in = sqLinesForInAdvance.iterator(); in.hasNext();) {
					sqItemInCirculation = (SQItemInCirculation) in.next();
					// With a wearer given, items without a wearer employment cannot be matched and
					// only produce a warning.
					if ((wEmp!=null && sqItemInCirculation.getWearerEmployment()==null)){
						showWarningMessage(proxyPL, logProcessing, res.getString("msgSQONWEARERLEVEL"));
						continue;
					}
					
					// only the items of the given wearer, or all items when no wearer is given
					boolean wearerOk = (wEmp == null || (wEmp.getID() == sqItemInCirculation.getWearerEmployment().getID()));
		
					// the week must lie in the first season of the season type
					boolean dateOk = true;
					
					// Only the first season in the list is tested; a season type without seasons
					// rejects every record.
					if (plpc.getSeasonType()!=null){
						ArrayList seasons = plpc.getSeasonType().getAllSeasons();
						Iterator iSeas = seasons!=null?seasons.iterator():null;
						boolean weekInSeason = false;
						if (iSeas!=null && iSeas.hasNext()){
							Season season = (Season)iSeas.next();
							weekInSeason = season.containsWeek(sqItemInCirculation.getStatusQuoHeader().getWeek());
						}
						if (!weekInSeason)
							dateOk = false;
					}
		
					if (wearerOk
							&& dateOk
							&& (plpc.getProduct().getID() == sqItemInCirculation.getProduct().getID())
							&& (plpc.getSizeDefinition().getID() == sqItemInCirculation.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*"))
							&& (plpc.getFinishingMethod().getID() == sqItemInCirculation.getFinishingMethod().getID())) {
		
						// Only records of the last item SQ week are billed; other matching records
						// are still removed below.
						if (maxYear == sqItemInCirculation.getStatusQuoHeader().getYear()
								&& maxWeek == sqItemInCirculation.getStatusQuoHeader().getWeek()) {
							showDebugMessage(proxyPL, logProcessing, 4,
									"In advance:" + (fromMaxInv?(" MAXQTY="+sqItemInCirculation.getMaxInv() +"CIRCINV="+sqItemInCirculation.getTotalCircInv()):(" QTYRENTED=" + sqItemInCirculation.getQtyRentedPerPiece()+ ", QTYBEYOND=" + sqItemInCirculation.getBeyondLifeTimeCirc()))
									
									+ ", YEAR=" + sqItemInCirculation.getStatusQuoHeader().getYear() + ", WEEK="
											+ sqItemInCirculation.getStatusQuoHeader().getWeek());
							
							// Inventory is summed per billed record, e.g. two records of 4 and 6
							// give 10.
							invQuantity+=sqItemInCirculation.getTotalCircInv();
							// FOC quantity: free issued, free season, customer rent stop and rent
							// stop quantities, plus beyond-lifetime ones when no
							// after-depreciation percentage applies, times the next period's
							// weeks, booked on the start week; e.g. 2+1+0+1 over 4 weeks gives 16.
							if(plpc.isShowFOCRentOnInvoice()){
								createCCLines(sqItemInCirculation.getDistributionPoint().getCostCenter(), costCenterReportLinesAdvanceFOC, costCenterInvoiceLinesAdvanceFOC, nextStartYear, nextStartWeek,  
										invoiceHeader.getNextPeriodNoWeeks()*(sqItemInCirculation.getFreeIssuedCircInv()+sqItemInCirculation.getFreeSeasonCircInv()+sqItemInCirculation.getQtyCustomerRentStop()+sqItemInCirculation.getQtyRentStop()+(plpc.getPercentageAfterDepreciation()>0?0:sqItemInCirculation.getBeyondLifeTimeCirc())));
							}  							
							
		
							if (nextStartYear == nextEndYear) {
								for (int week = nextStartWeek; week <= nextEndWeek; week++) {
									// fromMaxInv bills the maximum inventory per week; otherwise
									// rented and beyond-lifetime quantities are split by the
									// percentage after depreciation.
									if (!fromMaxInv)
										createCCLinesFromSQItemInCirculation(sqItemInCirculation.getQtyRentedPerPiece(),
												sqItemInCirculation.getBeyondLifeTimeCirc(),
												sqItemInCirculation.getDistributionPoint().getCostCenter(),
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												costCenterReportBeyondLinesAdvance, costCenterInvoiceBeyondLinesAdvance,
												nextStartYear, week,
												plpc.getPercentageAfterDepreciation());
									else
										createCCLines(sqItemInCirculation.getDistributionPoint().getCostCenter(),
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance, nextStartYear, week,
												sqItemInCirculation.getMaxInv());
								}
							} else {
								for (int week = nextStartWeek; week <= ABSUtil.getWeeksInYear(nextStartYear); week++) {
									if (!fromMaxInv)
										createCCLinesFromSQItemInCirculation(sqItemInCirculation.getQtyRentedPerPiece(),
												sqItemInCirculation.getBeyondLifeTimeCirc(), sqItemInCirculation
												.getDistributionPoint().getCostCenter(),
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												costCenterReportBeyondLinesAdvance, costCenterInvoiceBeyondLinesAdvance,
												nextStartYear, week,
												plpc.getPercentageAfterDepreciation());
									else
										createCCLines(sqItemInCirculation.getDistributionPoint().getCostCenter(),
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance, nextStartYear, week,
												sqItemInCirculation.getMaxInv());
		
								}
								for (int year = nextStartYear + 1; year < nextEndYear; year++) {
									for (int week = 1; week <= ABSUtil.getWeeksInYear(year); week++) {
										if (!fromMaxInv)
											createCCLinesFromSQItemInCirculation(sqItemInCirculation.getQtyRentedPerPiece(),
													sqItemInCirculation.getBeyondLifeTimeCirc(), sqItemInCirculation
													.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
													costCenterReportBeyondLinesAdvance, costCenterInvoiceBeyondLinesAdvance,
													year, week,
													plpc.getPercentageAfterDepreciation());
										else
											createCCLines(sqItemInCirculation.getDistributionPoint().getCostCenter(),
													costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance, year, week,
													sqItemInCirculation.getMaxInv());
									}
								}
								for (int week = 1; week <= nextEndWeek; week++) {
									if (!fromMaxInv)
										createCCLinesFromSQItemInCirculation(sqItemInCirculation.getQtyRentedPerPiece(),
												sqItemInCirculation.getBeyondLifeTimeCirc(), sqItemInCirculation
												.getDistributionPoint().getCostCenter(),
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance,
												costCenterReportBeyondLinesAdvance, costCenterInvoiceBeyondLinesAdvance,
												nextEndYear, week,
												plpc.getPercentageAfterDepreciation());
									else
										createCCLines(sqItemInCirculation.getDistributionPoint().getCostCenter(),
												costCenterReportLinesAdvance, costCenterInvoiceLinesAdvance, nextEndYear, week,
												sqItemInCirculation.getMaxInv());
								}
							}
		
						}
		
						// Every matching record is removed, whether billed or not, so it cannot be
						// billed again.
						in.remove();
					}
				}
			}
		}
		
		// Corrections skip frequency 112.
		if (allWePerDip!=null && allWePerDip.elements()!=null && invoiceHeader.getInvoiceFrequency().getID()!=112L){
			// calculate Qty from corrections
			showDebugMessage(proxyPL, logProcessing, 3,
					"Calculate corrections for period " + startYearCorrections + "/" + startWeekCorrections + ", " + endYearCorrections + "/" + endWeekCorrections + " based on SQItemInCirculation");
	
			WearerEmployment crtWEmp = null;
			
			DistributionPoint dip = null;
			ArrayList sumsOfPreviousQtys = new ArrayList();
			ArrayList wePerDip = new ArrayList();
			// Distribution points are the keys of allWePerDip; each maps to its wearer
			// employments.
			Set keys = allWePerDip.keySet();
			Iterator itDip = keys.iterator();
			
			ArrayList<Integer> subTypesRegular = new ArrayList<Integer>(Arrays.asList(0, 2));
			ArrayList<Integer> subTypesReference = new ArrayList<Integer>(Arrays.asList(1, 2));
			
			try{
				// Three statement sets for type 1, the type determineLastRunSQDates uses for
				// items: regular and reference sub types in the variants the lookups need, closed
				// in finally.
				sqProcessHelper.prepareStatementsForInvInAdvance(trans,(checkInvoicedBU?invoiceHeader.getInvoiceBusinessUnit().getID():-1), 1, subTypesRegular,false,false);
				sqProcessHelper.prepareStatementsForInvInAdvance(trans,(checkInvoicedBU?invoiceHeader.getInvoiceBusinessUnit().getID():-1), 1, subTypesRegular,false,true);
				sqProcessHelper.prepareStatementsForInvInAdvance(trans,(checkInvoicedBU?invoiceHeader.getInvoiceBusinessUnit().getID():-1), 1, subTypesReference,true,true);
				
				while (itDip.hasNext()) {
					dip = (DistributionPoint) itDip.next();
		
					wePerDip = (ArrayList) allWePerDip.get(dip);
		
					// use a dummy wearer when no wearer is assigned on the dip
					if (!sqOnWearerLevel && wePerDip.size() == 0){
						// The dummy wearer -1 stands for distribution points without wearers and
						// is stored as null in the additions.
						wePerDip.add(new WearerEmployment(-1));
					}
					
					//the total values and garment values are initialised per article per wearer
					Iterator itWEmps2 = wePerDip.iterator();
					while (itWEmps2.hasNext()) {
		
						crtWEmp = (WearerEmployment) itWEmps2.next();
						// the previous quantities are collected per wearer
						sumsOfPreviousQtys = new ArrayList(6);
						// Six slots: 0 and 1 PLUS maps for rented-per-piece and beyond lifetime, 2
						// PLUS total inventory, 3 and 4 MINUS maps, 5 MINUS total inventory, as
						// read by createCCLinesFromSQItemInCirculationCorrections.
						sumsOfPreviousQtys.add(new HashMap());
						sumsOfPreviousQtys.add(new HashMap());
						sumsOfPreviousQtys.add(new Long(0));
						sumsOfPreviousQtys.add(new HashMap());
						sumsOfPreviousQtys.add(new HashMap());
						sumsOfPreviousQtys.add(new Long(0));
						
						sumsOfPreviousQtys.set(0, new HashMap());
						sumsOfPreviousQtys.set(1, new HashMap());
						sumsOfPreviousQtys.set(2, new Long(0));
						sumsOfPreviousQtys.set(3, new HashMap());
						sumsOfPreviousQtys.set(4, new HashMap());
						sumsOfPreviousQtys.set(5, new Long(0));
						
						// Four counters: rented PLUS, beyond PLUS, rented MINUS, beyond MINUS,
						// starting at 0 for BNL customers or fromMaxInv and at 1 otherwise.
						ArrayList seqCorrections = new ArrayList(4);
						seqCorrections.add(0, new Integer((isCustomerBNL||fromMaxInv?0:1)));
						seqCorrections.add(1, new Integer((isCustomerBNL||fromMaxInv?0:1)));
						seqCorrections.add(2, new Integer((isCustomerBNL||fromMaxInv?0:1)));
						seqCorrections.add(3, new Integer((isCustomerBNL||fromMaxInv?0:1)));
						
						// The first week is flagged so the previous-record lookup can start at the
						// invoice start on monthly invoices.
						if (startYearCorrections == endYearCorrections) {
							for (int week = startWeekCorrections; week <= endWeekCorrections; week++) {
								createCCLinesFromSQItemInCirculationCorrections(proxyPL, logProcessing, trans,sqProcessHelper,startYearCorrections, week, invoiceHeader, crtWEmp, dip, plpc, 
										costCenterReportLines_PLUS,costCenterInvoiceLines_PLUS,invoiceLineAdditions_PLUS,
										costCenterReportBeyondLines_PLUS,costCenterInvoiceBeyondLines_PLUS,invoiceLineAdditionsBeyondLine_PLUS,
										costCenterReportLines_MINUS,costCenterInvoiceLines_MINUS,invoiceLineAdditions_MINUS,
										costCenterReportBeyondLines_MINUS,costCenterInvoiceBeyondLines_MINUS,invoiceLineAdditionsBeyondLine_MINUS,
	
										sumsOfPreviousQtys, 
										
										seqCorrections,
										
										sizesAlreadyInvoiced,
										(week==startWeekCorrections), fromMaxInv);
							}
						} else {
	
							for (int week = startWeekCorrections; week <= ABSUtil
									.getWeeksInYear(startYearCorrections); week++) {
								createCCLinesFromSQItemInCirculationCorrections(proxyPL, logProcessing, trans,sqProcessHelper,startYearCorrections, week, invoiceHeader, crtWEmp, dip, plpc, 
										costCenterReportLines_PLUS,costCenterInvoiceLines_PLUS,invoiceLineAdditions_PLUS,
										costCenterReportBeyondLines_PLUS,costCenterInvoiceBeyondLines_PLUS,invoiceLineAdditionsBeyondLine_PLUS,
										costCenterReportLines_MINUS,costCenterInvoiceLines_MINUS,invoiceLineAdditions_MINUS,
										costCenterReportBeyondLines_MINUS,costCenterInvoiceBeyondLines_MINUS,invoiceLineAdditionsBeyondLine_MINUS,
	
										sumsOfPreviousQtys, 
										
										seqCorrections,
										
										sizesAlreadyInvoiced,
										(week==startWeekCorrections), fromMaxInv);
							}
							for (int year = startYearCorrections + 1; year < endYearCorrections; year++) {
								for (int week = 1; week <= ABSUtil.getWeeksInYear(year); week++) {
									createCCLinesFromSQItemInCirculationCorrections(proxyPL, logProcessing, trans,sqProcessHelper,year, week, invoiceHeader, crtWEmp, dip, plpc, 
											costCenterReportLines_PLUS,costCenterInvoiceLines_PLUS,invoiceLineAdditions_PLUS,
											costCenterReportBeyondLines_PLUS,costCenterInvoiceBeyondLines_PLUS,invoiceLineAdditionsBeyondLine_PLUS,
											costCenterReportLines_MINUS,costCenterInvoiceLines_MINUS,invoiceLineAdditions_MINUS,
											costCenterReportBeyondLines_MINUS,costCenterInvoiceBeyondLines_MINUS,invoiceLineAdditionsBeyondLine_MINUS,
		
											sumsOfPreviousQtys, 
											
											seqCorrections,
											
											sizesAlreadyInvoiced,
											false, fromMaxInv);
								}
							}
							// THE same week number can occur and must not be
							// added twice, e.g. 52 from 2006 to 52 from 2007,
							// where 1 week would be taken 2 times!
							for (int week = 1; week <= endWeekCorrections; week++) {
								createCCLinesFromSQItemInCirculationCorrections(proxyPL, logProcessing, trans,sqProcessHelper,endYearCorrections, week, invoiceHeader, crtWEmp, dip, plpc, 
										costCenterReportLines_PLUS,costCenterInvoiceLines_PLUS,invoiceLineAdditions_PLUS,
										costCenterReportBeyondLines_PLUS,costCenterInvoiceBeyondLines_PLUS,invoiceLineAdditionsBeyondLine_PLUS,
										costCenterReportLines_MINUS,costCenterInvoiceLines_MINUS,invoiceLineAdditions_MINUS,
										costCenterReportBeyondLines_MINUS,costCenterInvoiceBeyondLines_MINUS,invoiceLineAdditionsBeyondLine_MINUS,
	
										sumsOfPreviousQtys, 
										
										seqCorrections,
										
										sizesAlreadyInvoiced,
										false, fromMaxInv);
							}
						}
						// Inventory changes per wearer are summed over all wearers for the
						// inventory quantity of the correction lines.
						invQuantityCorrections_PLUS += (Long)sumsOfPreviousQtys.get(2);
						invQuantityCorrections_MINUS += (Long)sumsOfPreviousQtys.get(5);
					}
				}
			}finally{
				sqProcessHelper.closeStatementsForInvInAdvance();
			}
		}
		
		double priceForCorrections = price;
		double discountForCorrections = discount;
		// Corrections bill at the price and discount of the previous in-advance invoice's matching
		// line when there is one, otherwise at the current values.
		if (previousIH != null && previousIH.getNextPeriodStartDate() != null) {
			// get price and discount from previous invoice
			InvoiceLine previousInvoiceLine = previousIH.getInvoiceLine(plpc.getProduct(),
					plpc.getSizeDefinition(), plpc.getFinishingMethod());
			if (previousInvoiceLine != null) {
				priceForCorrections = previousInvoiceLine.getPrice();
				discountForCorrections = previousInvoiceLine.getDiscountPercentage();
			}
		}
		// The net form of the correction price is used only for the regular correction lines;
		// beyond-lifetime lines compute their own below.
		double priceForCorrectionsPM = priceForCorrections;
		double discountForCorrectionsPM = discountForCorrections;
		
		if (isNETPRICEONINVOICE && priceForCorrectionsPM != -999) {
			priceForCorrectionsPM = getNETPrice(priceForCorrectionsPM, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
			discountForCorrectionsPM = 0.0;
		}
		// correction lines
		if (costCenterReportLines_PLUS!=null && costCenterReportLines_PLUS.size()!=0) {
			// Regular PLUS corrections at the correction price; the amount is skipped when the
			// current price is -999.
			double quantity = processCostCenterReport(costCenterReportLines_PLUS, priceForCorrectionsPM, discountForCorrectionsPM, 
					invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
					plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);

			double notRoundedAmount = 0;
			if(price != -999)
			notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines_PLUS, priceForCorrectionsPM, 
					discountForCorrectionsPM, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
					plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines_PLUS);
			
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader,
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
					plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrectionsPM,
					discountForCorrectionsPM, quantity, deliveredAmtIncludingNoCharge, 0, notRoundedAmount,
					plpc.getProcessBU_ID(), 0, "", plpc);
			// With a wearer the line becomes sub type 1 and carries the wearer and the inventory
			// change; otherwise sub type 8.
			if (wEmp!=null){
				pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmp);
				invLine.setInvoiceLineSubType(1L);
				invLine.setWearerEmployment(wEmp);
				invLine.setInventoryQty(invQuantityCorrections_PLUS);
			}
			else
				invLine.setInvoiceLineSubType(8L);
			if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()){
				invLine.setSubjectToMinimum(false);
			}
			invLine.setAllCostCenterReportLines(costCenterReportLines_PLUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_PLUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);
		}

		// MINUS corrections mirror the PLUS line, with the negative inventory total for wearer
		// lines.
		if (costCenterReportLines_MINUS!=null && costCenterReportLines_MINUS.size()!=0) {
			double quantity = processCostCenterReport(costCenterReportLines_MINUS, priceForCorrectionsPM, discountForCorrectionsPM, 
					invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
					plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);

			double notRoundedAmount = 0;
			if(price != -999)
			notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines_MINUS, priceForCorrectionsPM, 
					discountForCorrectionsPM, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
					plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
			int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLines_MINUS);
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader,
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
					plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrectionsPM,
					discountForCorrectionsPM, quantity, deliveredAmtIncludingNoCharge, 0, notRoundedAmount,
					plpc.getProcessBU_ID(), 0, "", plpc);
			if (wEmp!=null){
				pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmp);
				invLine.setInvoiceLineSubType(1L);
				invLine.setWearerEmployment(wEmp);
				invLine.setInventoryQty(invQuantityCorrections_MINUS);
			}
			else
				invLine.setInvoiceLineSubType(8L);
			if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()){
				invLine.setSubjectToMinimum(false);
			}
			invLine.setAllCostCenterReportLines(costCenterReportLines_MINUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_MINUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_MINUS);
		}
		
		
		// Price for in-advance lines: at a date when inAdvancePriceDate is 1 and one is found,
		// else the future price when isInvoiceFuturePrice is set.
		if (inAdvancePriceDate == 1){
			// price at date
			double priceInAdv = getRentPriceAtDate(trans, plpc, invoiceHeader, priceLists, 0);
			if (priceInAdv != -999)
				price = priceInAdv;
		}else if (isInvoiceFuturePrice)
			price = getRentPriceInFuture(trans, plpc, invoiceHeader, priceLists, 0);
			
		
			
			// FOC line: quantity at price 0 and sub type 45, created with a type whose sub type
			// list holds only 45.
			if (costCenterReportLinesAdvanceFOC!=null && costCenterReportLinesAdvanceFOC.size()!=0) {
				double quantity = processCostCenterReport(costCenterReportLinesAdvanceFOC, 0, 0, 
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
						plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);
				processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesAdvanceFOC, 0, 0, 
						invoiceHeader.getCurrency().getInvoiceAmountDecimals(),
						plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
				InvoiceLineType invLineType = invoiceLineTypes[1];
				ArrayList<InvoiceLineSubType> invLineSubTypes = new ArrayList<InvoiceLineSubType>();
				InvoiceLineSubType invLineSubType = new InvoiceLineSubType();
				invLineSubType.setSubtype(45L);
				invLineSubTypes.add(invLineSubType );
				invLineType.setSubType(invLineSubTypes);
				InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invLineType, invoiceHeader,
						plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
						plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), 0,
						0, quantity, 0, 0, plpc.getProcessBU_ID(),plpc);
				invLine.setInvoiceLineSubType(45L);
				invLine.setAllCostCenterReportLines(costCenterReportLinesAdvanceFOC);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAdvanceFOC);
			}
			
			
	//in advance
	if (costCenterReportLinesAdvance!=null && costCenterReportLinesAdvance.size()!=0) {
		// In-advance line at the in-advance price, net when isNETPRICEONINVOICE, sub type 7.
		double priceAdv = price;
		double discountAdv = discount;
		
		if (isNETPRICEONINVOICE && priceAdv != -999) {
			priceAdv = getNETPrice(priceAdv, discountAdv, invoiceHeader.getCustomer().getCurrency().getDecimals());
			discountAdv = 0.0;
		}
		double quantity = processCostCenterReport(costCenterReportLinesAdvance, priceAdv, discountAdv, 
				invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
				plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);
		
		double notRoundedAmount = 0;
		if(price != -999)	
		notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesAdvance, priceAdv, discountAdv, 
				invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
				plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
		
		
		InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader,
				plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceAdv, discountAdv, quantity, 
				0 , 0, notRoundedAmount,
				plpc.getProcessBU_ID(),0,"",plpc);
		// A wearer-level in-advance line carries the wearer and the summed inventory.
		if (wEmp!=null){
			pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmp);
			invLine.setWearerEmployment(wEmp);
			invLine.setInventoryQty(invQuantity);
		}
		if(invoiceHeader.getInvoiceFrequency().getID()==112L){
			invLine.setContractCoefficient(coef);
		}
			
		
		invLine.setInvoiceLineSubType(7L);
		invLine.setAllCostCenterReportLines(costCenterReportLinesAdvance);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesAdvance);
	}

	// Beyond-lifetime lines bill the remaining value as a discount, e.g. 30 percent after
	// depreciation gives a discount of 70.
	double discountBL = 100- plpc.getPercentageAfterDepreciation();
	double priceForCorrectionsBL = priceForCorrections;
	
	if (isNETPRICEONINVOICE && priceForCorrections != -999) {
		priceForCorrectionsBL = getNETPrice(priceForCorrectionsBL, discountBL, invoiceHeader.getCustomer().getCurrency().getDecimals());
		discountBL = 0.0;
	}
	// Beyond-lifetime PLUS corrections at the correction price with that discount, ending as sub
	// type 8.
	if (costCenterReportBeyondLines_PLUS!=null && costCenterReportBeyondLines_PLUS.size()!=0) {
		double quantity = processCostCenterReport(costCenterReportBeyondLines_PLUS
				,priceForCorrectionsBL
				, discountBL, 
				invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
				plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);

		double notRoundedAmount = 0;
		if(price != -999)
		notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceBeyondLines_PLUS
				,priceForCorrectionsBL
				, discountBL, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
				plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);

		InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader,
				plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), 
				priceForCorrectionsBL,
				discountBL,
				quantity, 0, 0, 
				notRoundedAmount,
				plpc.getProcessBU_ID(),0,"",plpc);
		if (wEmp!=null){
			pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmp);
			invLine.setInvoiceLineSubType(1L);
			invLine.setWearerEmployment(wEmp);
		}
		invLine.setInvoiceLineSubType(8L);
		if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()){
			invLine.setSubjectToMinimum(false);
		}
		invLine.setAllCostCenterReportLines(costCenterReportBeyondLines_PLUS);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceBeyondLines_PLUS);
		invLine.setAllInvoiceLineAdditions(invoiceLineAdditionsBeyondLine_PLUS);
	}
	
	// Beyond-lifetime MINUS corrections, priced the same way as the PLUS ones.
	if (costCenterReportBeyondLines_MINUS!=null && costCenterReportBeyondLines_MINUS.size()!=0) {
		double quantity = processCostCenterReport(costCenterReportBeyondLines_MINUS, priceForCorrectionsBL
				, discountBL, 
				invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
				plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);

		double notRoundedAmount = 0;
		if(price != -999)
		notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceBeyondLines_MINUS, priceForCorrectionsBL
				, discountBL, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
				plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);
		
		
		InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader,
				plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceForCorrectionsBL
				, discountBL
				,quantity, 0, 0, 
				notRoundedAmount,
				plpc.getProcessBU_ID(),0,"",plpc);
		if (wEmp!=null){
			pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmp);
			invLine.setInvoiceLineSubType(1L);
			invLine.setWearerEmployment(wEmp);
		}
		invLine.setInvoiceLineSubType(8L);
		if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()){
			invLine.setSubjectToMinimum(false);
		}
		invLine.setAllCostCenterReportLines(costCenterReportBeyondLines_MINUS);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceBeyondLines_MINUS);
		invLine.setAllInvoiceLineAdditions(invoiceLineAdditionsBeyondLine_MINUS);
	}	

	//in advance, beyond life time
	if (costCenterReportBeyondLinesAdvance!=null && costCenterReportBeyondLinesAdvance.size()!=0) {
		
		// Beyond-lifetime in-advance line at the in-advance price with the after-depreciation
		// discount, sub type 7.
		double priceAdv =price;
		double discountAdv = 100- plpc.getPercentageAfterDepreciation();
		if (isNETPRICEONINVOICE && priceAdv != -999) {
			priceAdv = getNETPrice(priceAdv, discountAdv, invoiceHeader.getCustomer().getCurrency().getDecimals());
			discountAdv = 0.0;
		}
		double quantity = processCostCenterReport(costCenterReportBeyondLinesAdvance, priceAdv, discountAdv, 
				invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
				plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);
		double notRoundedAmount = 0;
		if(price != -999)
		notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceBeyondLinesAdvance, priceAdv, discountAdv, 
				invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
				plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);

		InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader,
				plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
				plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), priceAdv, discountAdv, quantity, 0, 0, 
				notRoundedAmount,
				plpc.getProcessBU_ID(),0,"",plpc);
		if (wEmp!=null){
			pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmp);
			invLine.setWearerEmployment(wEmp);
		}
		invLine.setInvoiceLineSubType(7L);
		invLine.setAllCostCenterReportLines(costCenterReportBeyondLinesAdvance);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceBeyondLinesAdvance);
	}

	// Local lists are dropped; the created lines keep their own references.
	costCenterReportLines_PLUS=null;
	costCenterInvoiceLines_PLUS=null;
	invoiceLineAdditions_PLUS=null;
	costCenterReportBeyondLines_PLUS=null;
	costCenterInvoiceBeyondLines_PLUS=null;
	invoiceLineAdditionsBeyondLine_PLUS=null;
	costCenterReportLines_MINUS=null;
	costCenterInvoiceLines_MINUS=null;
	invoiceLineAdditions_MINUS=null;
	costCenterReportBeyondLines_MINUS=null;
	costCenterInvoiceBeyondLines_MINUS=null;
	invoiceLineAdditionsBeyondLine_MINUS=null;
	costCenterReportLinesAdvance=null;
	costCenterInvoiceLinesAdvance=null;
	costCenterReportBeyondLinesAdvance=null;
	costCenterInvoiceBeyondLinesAdvance=null;
	}

    /**
     * Shorthand that calls the full form with fromMaxInv false.
     */
    protected void createCCLinesFromSQItemInCirculationCorrections(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, SQProcessHelper sqHelperSQItems, int year, int week,
        InvoiceHeader invoiceHeader, WearerEmployment wemp, DistributionPoint dip, ProductListPerCustomer plpc,
        ArrayList costCenterReportLines_PLUS, ArrayList costCenterInvoiceLines_PLUS, ArrayList invoiceLineAdditions_PLUS, ArrayList costCenterReportBeyondLines_PLUS, ArrayList costCenterInvoiceBeyondLines_PLUS, ArrayList invoiceBeyondLineAdditions_PLUS,
        ArrayList costCenterReportLines_MINUS, ArrayList costCenterInvoiceLines_MINUS, ArrayList invoiceLineAdditions_MINUS, ArrayList costCenterReportBeyondLines_MINUS, ArrayList costCenterInvoiceBeyondLines_MINUS, ArrayList invoiceBeyondLineAdditions_MINUS,
        ArrayList sums, ArrayList seqCorrections, ArrayList sizesAlreadyInvoiced, boolean firstWeekMonthlyInvoice) throws ServerArchipelException {
        createCCLinesFromSQItemInCirculationCorrections(proxyPL,logProcessing,trans,sqHelperSQItems,
                year,week,invoiceHeader,wemp,dip,plpc,costCenterReportLines_PLUS,
                costCenterInvoiceLines_PLUS,invoiceLineAdditions_PLUS,costCenterReportBeyondLines_PLUS,costCenterInvoiceBeyondLines_PLUS,
                invoiceBeyondLineAdditions_PLUS,costCenterReportLines_MINUS,costCenterInvoiceLines_MINUS,invoiceLineAdditions_MINUS,
                costCenterReportBeyondLines_MINUS,costCenterInvoiceBeyondLines_MINUS,invoiceBeyondLineAdditions_MINUS,sums,seqCorrections,
                sizesAlreadyInvoiced,firstWeekMonthlyInvoice,false);
    }

    /**
     * Week-by-week difference of item SQ records for one wearer and distribution point,
     * accumulated into the caller's sums and counters and written as running totals into PLUS and
     * MINUS lists, split into regular and beyond-lifetime quantities, or maximum inventory when
     * fromMaxInv.
     */
    protected void createCCLinesFromSQItemInCirculationCorrections(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, SQProcessHelper sqHelperSQItems, 
            int year, int week, InvoiceHeader invoiceHeader, WearerEmployment wemp, DistributionPoint dip, 
            ProductListPerCustomer plpc, ArrayList costCenterReportLines_PLUS, ArrayList costCenterInvoiceLines_PLUS, 
            ArrayList invoiceLineAdditions_PLUS, ArrayList costCenterReportBeyondLines_PLUS, 
            ArrayList costCenterInvoiceBeyondLines_PLUS, ArrayList invoiceBeyondLineAdditions_PLUS, 
            ArrayList costCenterReportLines_MINUS, ArrayList costCenterInvoiceLines_MINUS, 
            ArrayList invoiceLineAdditions_MINUS, ArrayList costCenterReportBeyondLines_MINUS, 
            ArrayList costCenterInvoiceBeyondLines_MINUS, ArrayList invoiceBeyondLineAdditions_MINUS, 
            ArrayList sums, ArrayList seqCorrections, ArrayList sizesAlreadyInvoiced, 
            boolean firstWeekMonthlyInvoice, boolean fromMaxInv) throws ServerArchipelException {

        // Only monthly frequencies use the first-week rule in the previous-record lookup.
        firstWeekMonthlyInvoice = firstWeekMonthlyInvoice && invoiceHeader.getInvoiceFrequency().isMonthly();
        SQItemInCirculation sqItemInCirculation = pdSQItemInCirculation.getCurrentOrPreviousRecord(trans,sqHelperSQItems,year,week,wemp,wemp.getID(),dip.getID(),plpc.getProduct().getID(),
            plpc.getSizeDefinition().getCode().equals("*") ? -1L : plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(),true,checkInvoicedBU ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1L,sizesAlreadyInvoiced,false,false,invoiceHeader.getStartDate(),invoiceHeader.getEndDate());

        if (sqItemInCirculation==null) return;

        // Previous record with useReferenceSQItems; none found means no correction this week.
        SQItemInCirculation prevSQItemInCirculation = pdSQItemInCirculation.getCurrentOrPreviousRecord(trans,sqHelperSQItems,year,week,wemp,wemp.getID(),dip.getID(),plpc.getProduct().getID(),
            plpc.getSizeDefinition().getCode().equals("*") ? -1L : plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(),false,checkInvoicedBU ? 
            invoiceHeader.getInvoiceBusinessUnit().getID() : -1L,sizesAlreadyInvoiced,firstWeekMonthlyInvoice, useReferenceSQItems, invoiceHeader.getStartDate(),invoiceHeader.getEndDate());

        if (prevSQItemInCirculation==null) return;

        // Differences current minus previous, e.g. 12 rented now and 9 before give +3.
        long qtyRentedPerPiece = sqItemInCirculation.getQtyRentedPerPiece() -
                prevSQItemInCirculation.getQtyRentedPerPiece();
        long qtyBeyondLifeTime = sqItemInCirculation.getBeyondLifeTimeCirc() -
                prevSQItemInCirculation.getBeyondLifeTimeCirc();

        long qtyTotalCircInv = sqItemInCirculation.getTotalCircInv() -
                prevSQItemInCirculation.getTotalCircInv();
        // Unmodified differences kept for the debug message.
        long qtyRentPerPieceSaved = qtyRentedPerPiece;
        long beyondLifeTimeSaved = qtyBeyondLifeTime;
        long qtyMaxItem = sqItemInCirculation.getMaxInv() -
                prevSQItemInCirculation.getMaxInv();

        if (!fromMaxInv) {
            // At 100 percent after depreciation beyond-lifetime items are billed as rented: +2
            // rented and +1 beyond become +3 rented and 0 beyond.
            if (plpc.getPercentageAfterDepreciation() == 100){
                qtyRentedPerPiece += qtyBeyondLifeTime;
                qtyBeyondLifeTime = 0;
            }


            // Rent period 1 keeps no negative changes, except a rented drop while beyond-lifetime
            // rises under a percentage, e.g. rented -1 with beyond +1 keeps -1.
            if (invoiceHeader.getCustomer().getRentPeriod() == 1){
                if ((qtyRentedPerPiece < 0) && (qtyBeyondLifeTime <= 0 || plpc.getPercentageAfterDepreciation() == 0)){
                    qtyRentedPerPiece = 0;
                }
                if (qtyBeyondLifeTime < 0){
                    qtyBeyondLifeTime = 0;
                }
                if (qtyTotalCircInv < 0){
                    qtyTotalCircInv = 0;
                }
            }
        }

        Integer qtyRentedPerPieceSeq_PLUS = (Integer) seqCorrections.get(0);
        Integer qtyBeyondLifeTimeSeq_PLUS = (Integer) seqCorrections.get(1);
        Integer qtyRentedPerPieceSeq_MINUS = (Integer) seqCorrections.get(2);
        Integer qtyBeyondLifeTimeSeq_MINUS = (Integer) seqCorrections.get(3);

        // BNL customers get a new sequence for each non-zero direction of change.
        if(isCustomerBNL){
            if (qtyRentedPerPiece > 0){
                qtyRentedPerPieceSeq_PLUS++;
                seqCorrections.set(0,qtyRentedPerPieceSeq_PLUS);
            }
            if (qtyBeyondLifeTime > 0){
                qtyBeyondLifeTimeSeq_PLUS++;
                seqCorrections.set(1,qtyBeyondLifeTimeSeq_PLUS);
            }
            if (qtyRentedPerPiece < 0){
                qtyRentedPerPieceSeq_MINUS++;
                seqCorrections.set(2,qtyRentedPerPieceSeq_MINUS);
            }
            if (qtyBeyondLifeTime < 0){
                qtyBeyondLifeTimeSeq_MINUS++;
                seqCorrections.set(3,qtyBeyondLifeTimeSeq_MINUS);
            }
        }

        // Slots 0 and 1 hold PLUS maps and 3 and 4 MINUS maps; slots 2 and 5 hold the inventory
        // totals.
        HashMap qtyRentedPerPiecePerSEQ_PLUS = (HashMap) sums.get(0);
        HashMap qtyBeyondLifeTimePerSEQ_PLUS = (HashMap) sums.get(1);


        HashMap qtyRentedPerPiecePerSEQ_MINUS = (HashMap) sums.get(3);
        HashMap qtyBeyondLifeTimePerSEQ_MINUS = (HashMap) sums.get(4);

        Long sumQtyRentedPerPiecePerSEQ_PLUS = (Long) qtyRentedPerPiecePerSEQ_PLUS.get(qtyRentedPerPieceSeq_PLUS);
        Long sumQtyBeyondLifeTimePerSEQ_PLUS = (Long) qtyBeyondLifeTimePerSEQ_PLUS.get(qtyBeyondLifeTimeSeq_PLUS);

        Long sumQtyRentedPerPiecePerSEQ_MINUS = (Long) qtyRentedPerPiecePerSEQ_MINUS.get(qtyRentedPerPieceSeq_MINUS);
        Long sumQtyBeyondLifeTimePerSEQ_MINUS = (Long) qtyBeyondLifeTimePerSEQ_MINUS.get(qtyBeyondLifeTimeSeq_MINUS);
        // Each sign goes to its own map under the current sequence key, adding to what earlier
        // weeks stored.
        if (!fromMaxInv) {
            if (qtyRentedPerPiece > 0){
                if (sumQtyRentedPerPiecePerSEQ_PLUS == null) sumQtyRentedPerPiecePerSEQ_PLUS = Long.valueOf(0);
                sumQtyRentedPerPiecePerSEQ_PLUS = sumQtyRentedPerPiecePerSEQ_PLUS + qtyRentedPerPiece;
                qtyRentedPerPiecePerSEQ_PLUS.put(qtyRentedPerPieceSeq_PLUS,sumQtyRentedPerPiecePerSEQ_PLUS);
            }
            if (qtyBeyondLifeTime > 0){
                if (sumQtyBeyondLifeTimePerSEQ_PLUS == null) sumQtyBeyondLifeTimePerSEQ_PLUS = Long.valueOf(0);
                sumQtyBeyondLifeTimePerSEQ_PLUS = sumQtyBeyondLifeTimePerSEQ_PLUS + qtyBeyondLifeTime;
                qtyBeyondLifeTimePerSEQ_PLUS.put(qtyBeyondLifeTimeSeq_PLUS,sumQtyBeyondLifeTimePerSEQ_PLUS);
            }
            if (qtyRentedPerPiece < 0){
                if (sumQtyRentedPerPiecePerSEQ_MINUS == null) sumQtyRentedPerPiecePerSEQ_MINUS = Long.valueOf(0);
                sumQtyRentedPerPiecePerSEQ_MINUS = sumQtyRentedPerPiecePerSEQ_MINUS + qtyRentedPerPiece;
                qtyRentedPerPiecePerSEQ_MINUS.put(qtyRentedPerPieceSeq_MINUS,sumQtyRentedPerPiecePerSEQ_MINUS);
            }
            if (qtyBeyondLifeTime < 0){
                if (sumQtyBeyondLifeTimePerSEQ_MINUS == null) sumQtyBeyondLifeTimePerSEQ_MINUS = Long.valueOf(0);
                sumQtyBeyondLifeTimePerSEQ_MINUS = sumQtyBeyondLifeTimePerSEQ_MINUS + qtyBeyondLifeTime;
                qtyBeyondLifeTimePerSEQ_MINUS.put(qtyBeyondLifeTimeSeq_MINUS,sumQtyBeyondLifeTimePerSEQ_MINUS);
            }
        } else {
            // fromMaxInv uses the rented-per-piece maps for the maximum inventory change.
            if (qtyMaxItem > 0){
                if (sumQtyRentedPerPiecePerSEQ_PLUS == null) sumQtyRentedPerPiecePerSEQ_PLUS = Long.valueOf(0);
                sumQtyRentedPerPiecePerSEQ_PLUS = sumQtyRentedPerPiecePerSEQ_PLUS + qtyMaxItem;
                qtyRentedPerPiecePerSEQ_PLUS.put(qtyRentedPerPieceSeq_PLUS,sumQtyRentedPerPiecePerSEQ_PLUS);
            }
            if (qtyMaxItem < 0){
                if (sumQtyRentedPerPiecePerSEQ_MINUS == null) sumQtyRentedPerPiecePerSEQ_MINUS = Long.valueOf(0);
                sumQtyRentedPerPiecePerSEQ_MINUS = sumQtyRentedPerPiecePerSEQ_MINUS + qtyMaxItem;
                qtyRentedPerPiecePerSEQ_MINUS.put(qtyRentedPerPieceSeq_MINUS,sumQtyRentedPerPiecePerSEQ_MINUS);
            }
        }
        // Inventory changes are totalled per sign in slots 2 and 5, read by the caller after all
        // weeks.
        if (qtyTotalCircInv > 0){
            Long totalQTY = (Long) sums.get(2);
            if (totalQTY == null) totalQTY = Long.valueOf(0);
            totalQTY = totalQTY + qtyTotalCircInv;
            sums.set(2, totalQTY);
        }
        if (qtyTotalCircInv < 0){
            Long totalQTY = (Long) sums.get(5);
            if (totalQTY == null) totalQTY = Long.valueOf(0);
            totalQTY = totalQTY + qtyTotalCircInv;
            sums.set(5, totalQTY);
        }

        // Nothing stored for the current sequence keys: nothing is written this week.
        if (sumQtyRentedPerPiecePerSEQ_PLUS == null &&
                sumQtyBeyondLifeTimePerSEQ_PLUS == null &&
                sumQtyRentedPerPiecePerSEQ_MINUS == null &&
                sumQtyBeyondLifeTimePerSEQ_MINUS == null) return;
        showDebugMessage(proxyPL,logProcessing,4,"Corrections: dip="+dip.getID()+", wEmp="+wemp.getID()+
            (isCustomerBNL?
            ", seqRENTED="+(qtyRentPerPieceSaved>0? qtyRentedPerPieceSeq_PLUS:qtyRentedPerPieceSeq_MINUS)+
            ", seqBEYOND="+(beyondLifeTimeSaved>0? qtyBeyondLifeTimeSeq_PLUS:qtyBeyondLifeTimeSeq_MINUS):"")+
            ", VARRENTED("+(qtyRentPerPieceSaved>0?"+":(qtyRentPerPieceSaved<0?"-":""))+")="+qtyRentPerPieceSaved+", VARBEYOND("+(beyondLifeTimeSaved>0?"+":(beyondLifeTimeSaved<0?"-":""))+")="+beyondLifeTimeSaved+", YEAR="+year+", WEEK="+week);

        long qtyRentPerPieceForAllSeqs_PLUS = 0;
        long beyondLifeTimeForAllSeqs_PLUS = 0;
        long qtyRentPerPieceForAllSeqs_MINUS = 0;
        long beyondLifeTimeForAllSeqs_MINUS = 0;
        // The dummy wearer -1 is turned into null for the additions.
        if (wemp.getID() == -1) wemp = null;
        // Running totals over all sequences, which become this week's report quantities.
        if (qtyRentedPerPiecePerSEQ_PLUS.values()!=null && qtyRentedPerPiecePerSEQ_PLUS.values().size() > 0){
            for (Iterator it = qtyRentedPerPiecePerSEQ_PLUS.values().iterator(); it.hasNext(); )
            {
                qtyRentPerPieceForAllSeqs_PLUS = qtyRentPerPieceForAllSeqs_PLUS + ((Long) it.next()).longValue();
            }
        }
        if (qtyBeyondLifeTimePerSEQ_PLUS.values()!=null && qtyBeyondLifeTimePerSEQ_PLUS.values().size() > 0){
            for (Iterator it = qtyBeyondLifeTimePerSEQ_PLUS.values().iterator(); it.hasNext(); )
            {
                beyondLifeTimeForAllSeqs_PLUS = beyondLifeTimeForAllSeqs_PLUS + ((Long) it.next()).longValue();
            }
        }

        if (qtyRentedPerPiecePerSEQ_MINUS.values()!=null && qtyRentedPerPiecePerSEQ_MINUS.values().size() > 0){
            for (Iterator it = qtyRentedPerPiecePerSEQ_MINUS.values().iterator(); it.hasNext(); )
            {
                qtyRentPerPieceForAllSeqs_MINUS = qtyRentPerPieceForAllSeqs_MINUS + ((Long) it.next()).longValue();
            }
        }
        if (qtyBeyondLifeTimePerSEQ_MINUS.values()!=null && qtyBeyondLifeTimePerSEQ_MINUS.values().size() > 0){
            for (Iterator it = qtyBeyondLifeTimePerSEQ_MINUS.values().iterator(); it.hasNext(); )
            {
                beyondLifeTimeForAllSeqs_MINUS = beyondLifeTimeForAllSeqs_MINUS + ((Long) it.next()).longValue();
            }
        }
        if ((qtyRentedPerPiecePerSEQ_PLUS.values()==null || qtyRentedPerPiecePerSEQ_PLUS.values().size()==0) && (qtyBeyondLifeTimePerSEQ_PLUS.values()==null || qtyBeyondLifeTimePerSEQ_PLUS.values().size()==0)
                && (qtyRentedPerPiecePerSEQ_MINUS.values()==null || qtyRentedPerPiecePerSEQ_MINUS.values().size()==0) && (qtyBeyondLifeTimePerSEQ_MINUS.values()==null || qtyBeyondLifeTimePerSEQ_MINUS.values().size()==0)) return;
        // fromMaxInv passes percentage 0 to the split helper, while other calls pass the plpc's
        // percentage after depreciation.
        if ((qtyRentedPerPiecePerSEQ_PLUS.values()!=null&&qtyRentedPerPiecePerSEQ_PLUS.values().size()>0)||(qtyBeyondLifeTimePerSEQ_PLUS.values()!=null&&qtyBeyondLifeTimePerSEQ_PLUS.values().size()>0)){

            createCCLinesFromSQItemInCirculation(qtyRentPerPieceForAllSeqs_PLUS,
                    beyondLifeTimeForAllSeqs_PLUS,
                    dip.getCostCenter(),
                    costCenterReportLines_PLUS,
                    costCenterInvoiceLines_PLUS,
                    costCenterReportBeyondLines_PLUS,
                    costCenterInvoiceBeyondLines_PLUS,
                    year,week,!fromMaxInv?plpc.getPercentageAfterDepreciation():0);
            // At 100 or 0 percent only the rented additions are written; in between the
            // beyond-lifetime additions go to their own list too.
            if (plpc.getPercentageAfterDepreciation() == 100) {
                insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_PLUS, wemp,year,week,qtyRentedPerPiecePerSEQ_PLUS);
            } else if (plpc.getPercentageAfterDepreciation() == 0){
                if(qtyRentedPerPiecePerSEQ_PLUS.values()!=null){
                    insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_PLUS, wemp,year,week,qtyRentedPerPiecePerSEQ_PLUS);                
                }
            } else {
                if(qtyRentedPerPiecePerSEQ_PLUS.values()!=null){
                    insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_PLUS, wemp,year,week,qtyRentedPerPiecePerSEQ_PLUS);
                }
                if(qtyBeyondLifeTimePerSEQ_PLUS!=null){
                    insertOrUpdateInvoiceLineAddition(invoiceBeyondLineAdditions_PLUS, wemp,year,week,qtyBeyondLifeTimePerSEQ_PLUS);
                }
            }
        }
        // MINUS totals are written the same way as the PLUS totals.
        if ((qtyRentedPerPiecePerSEQ_MINUS.values()!=null&&qtyRentedPerPiecePerSEQ_MINUS.values().size()>0)||(qtyBeyondLifeTimePerSEQ_MINUS.values()!=null&&qtyBeyondLifeTimePerSEQ_MINUS.values().size()>0)){

            createCCLinesFromSQItemInCirculation(qtyRentPerPieceForAllSeqs_MINUS,
                    beyondLifeTimeForAllSeqs_MINUS,
                    dip.getCostCenter(),
                    costCenterReportLines_MINUS,
                    costCenterInvoiceLines_MINUS,
                    costCenterReportBeyondLines_MINUS,
                    costCenterInvoiceBeyondLines_MINUS,
                    year,week,!fromMaxInv?plpc.getPercentageAfterDepreciation():0);
            if (plpc.getPercentageAfterDepreciation() == 100) {
                insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_MINUS, wemp,year,week,qtyRentedPerPiecePerSEQ_MINUS);
            } else if (plpc.getPercentageAfterDepreciation() == 0){
                if(qtyRentedPerPiecePerSEQ_MINUS.values()!=null){
                    insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_MINUS, wemp,year,week,qtyRentedPerPiecePerSEQ_MINUS);                
                }
            } else {
                if(qtyRentedPerPiecePerSEQ_MINUS.values()!=null){
                    insertOrUpdateInvoiceLineAddition(invoiceLineAdditions_MINUS, wemp,year,week,qtyRentedPerPiecePerSEQ_MINUS);
                }
                if(qtyBeyondLifeTimePerSEQ_MINUS!=null){
                    insertOrUpdateInvoiceLineAddition(invoiceBeyondLineAdditions_MINUS, wemp,year,week,qtyBeyondLifeTimePerSEQ_MINUS);
                }
            }
        }
    }

    /**
     * Determines year/week of the last Status Quo for mats, sets and pieces in circulation
     * within the given period. If none is found and usePrevSQ is set, the last one before
     * the period is used instead.
     */
    protected void determineLastRunSQDates(ProxyCallbackProgressListener proxyPL,
                                           ScheduledProcessLogFile logProcessing,
                                           Transaction trans, BusinessUnit invoiceBU,
                                           Date startDate, Date endDate,
                                           boolean detMats, boolean detSets, boolean detItems,
                                           boolean usePrevSQ) throws ServerArchipelException {
        // SQ sub types: reference (1) or combined (2)
        ArrayList sqSubTypesReferenceOrCombined = new ArrayList<>();
        // Reference (1) and combined (2) sub types.
        sqSubTypesReferenceOrCombined.add(Integer.valueOf(1));
        sqSubTypesReferenceOrCombined.add(Integer.valueOf(2));
        // SQ sub types: regular (0) or combined (2)
        ArrayList sqSubTypesRegularOrCombined = new ArrayList<>();
        // Regular (0) and combined (2) sub types.
        sqSubTypesRegularOrCombined.add(Integer.valueOf(0));
        sqSubTypesRegularOrCombined.add(Integer.valueOf(2));
        // All six fields are reset, so a type not requested stays 0 and its in-advance step is
        // skipped.
        lastYearSQMats = 0;
        lastWeekSQMats = 0;
        lastYearSQSets = 0;
        lastWeekSQSets = 0;
        lastYearSQItemsInCirculation = 0;
        lastWeekSQItemsInCirculation = 0;
        if (detMats) {
            // Mats use SQ type 7 with sub types chosen by useReferenceSQMats; the business unit
            // filter applies only with checkInvoicedBU.
            StatusQuoHeader lastStatusQuoHeaderMats = pdStatusQuoHeader.getLastSQForSQType(trans, 7,
                    (checkInvoicedBU ? invoiceBU.getID() : -1L), startDate, endDate,
                    (useReferenceSQMats ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined));
            if (lastStatusQuoHeaderMats != null) {
                lastYearSQMats = lastStatusQuoHeaderMats.getYear();
                lastWeekSQMats = lastStatusQuoHeaderMats.getWeek();
                showDebugMessage(proxyPL, logProcessing, 2,
                        "Last " + (useReferenceSQMats ? "Reference" : "Regular") + "/Combined SQ Mats in period "
                        + startDate + "..." + endDate + " was found on year/week " + lastYearSQMats + "/"
                        + lastWeekSQMats);
            } else {
                showDebugMessage(proxyPL, logProcessing, 2,
                        "No " + (useReferenceSQMats ? "Reference" : "Regular") + "/Combined SQ Mats found in period "
                        + startDate + "..." + endDate + " !");
                // usePrevSQ falls back to the last SQ from the earliest date up to the period
                // start.
                if (usePrevSQ) {
                    lastStatusQuoHeaderMats = pdStatusQuoHeader.getLastSQForSQType(trans, 7,
                            (checkInvoicedBU ? invoiceBU.getID() : -1L), ABSUtil.getABSMinDate(), startDate,
                            (useReferenceSQMats ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined));
                    if (lastStatusQuoHeaderMats != null) {
                        lastYearSQMats = lastStatusQuoHeaderMats.getYear();
                        lastWeekSQMats = lastStatusQuoHeaderMats.getWeek();
                        showDebugMessage(proxyPL, logProcessing, 2, "Use previous SQ Mats ");
                        showDebugMessage(proxyPL, logProcessing, 2,
                                "Last " + (useReferenceSQMats ? "Reference" : "Regular")
                                + "/Combined SQ Mats was found on year/week " + lastYearSQMats + "/" + lastWeekSQMats);
                    }
                }
            }
        }
        if (detSets) {
            // Sets use SQ type 2 with no sub type filter.
            StatusQuoHeader lastStatusQuoHeaderSets = pdStatusQuoHeader.getLastSQForSQType(trans, 2,
                    (checkInvoicedBU ? invoiceBU.getID() : -1L), startDate, endDate, null);
            if (lastStatusQuoHeaderSets != null) {
                lastYearSQSets = lastStatusQuoHeaderSets.getYear();
                lastWeekSQSets = lastStatusQuoHeaderSets.getWeek();
                showDebugMessage(proxyPL, logProcessing, 2,
                        "Last SQ Sets in period " + startDate + "..." + endDate + " was found on year/week "
                        + lastYearSQSets + "/" + lastWeekSQSets);
            } else {
                showDebugMessage(proxyPL, logProcessing, 2,
                        "No SQ Sets found in period " + startDate + "..." + endDate + " !");
                if (usePrevSQ) {
                    lastStatusQuoHeaderSets = pdStatusQuoHeader.getLastSQForSQType(trans, 2,
                            (checkInvoicedBU ? invoiceBU.getID() : -1L), ABSUtil.getABSMinDate(), startDate, null);
                    if (lastStatusQuoHeaderSets != null) {
                        lastYearSQSets = lastStatusQuoHeaderSets.getYear();
                        lastWeekSQSets = lastStatusQuoHeaderSets.getWeek();
                        showDebugMessage(proxyPL, logProcessing, 2, "Use previous SQ Sets ");
                        showDebugMessage(proxyPL, logProcessing, 2,
                                "Last SQ Sets was found on year/week " + lastYearSQSets + "/" + lastWeekSQSets);
                    }
                }
            }
        }
        if (detItems) {
            // Items use SQ type 1 with sub types chosen by useReferenceSQItems.
            StatusQuoHeader lastStatusQuoHeaderItemsInCirc = pdStatusQuoHeader.getLastSQForSQType(trans, 1,
                    (checkInvoicedBU ? invoiceBU.getID() : -1L), startDate, endDate,
                    (useReferenceSQItems ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined));
            if (lastStatusQuoHeaderItemsInCirc != null) {
                lastYearSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getYear();
                lastWeekSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getWeek();
                showDebugMessage(proxyPL, logProcessing, 2,
                        "Last " + (useReferenceSQItems ? "Reference" : "Regular")
                        + "/Combined SQ Pieces In Circulation in period " + startDate + "..." + endDate
                        + " was found on year/week " + lastYearSQItemsInCirculation + "/" + lastWeekSQItemsInCirculation);
            } else {
                showDebugMessage(proxyPL, logProcessing, 2,
                        "No " + (useReferenceSQItems ? "Reference" : "Regular")
                        + "/Combined SQ Pieces In Circulation found in period " + startDate + "..." + endDate + " !");
                if (usePrevSQ) {
                    lastStatusQuoHeaderItemsInCirc = pdStatusQuoHeader.getLastSQForSQType(trans, 1,
                            (checkInvoicedBU ? invoiceBU.getID() : -1L), ABSUtil.getABSMinDate(), startDate,
                            (useReferenceSQItems ? sqSubTypesReferenceOrCombined : sqSubTypesRegularOrCombined));
                    if (lastStatusQuoHeaderItemsInCirc != null) {
                        lastYearSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getYear();
                        lastWeekSQItemsInCirculation = lastStatusQuoHeaderItemsInCirc.getWeek();
                        showDebugMessage(proxyPL, logProcessing, 2, "Use previous SQ Pieces In Circulation ");
                        showDebugMessage(proxyPL, logProcessing, 2,
                                "Last " + (useReferenceSQItems ? "Reference" : "Regular")
                                + "/Combined SQ Pieces In Circulation was found on year/week "
                                + lastYearSQItemsInCirculation + "/" + lastWeekSQItemsInCirculation);
                    }
                }
            }
        }
    }

    /**
     * @param trans транзакция
     * @param invoiceHeader заголовок счета
     * @param custActivities actividades del cliente a facturar
     * @exception ServerArchipelException если возникнет
     */
    protected void addCorrectionRENTInvoiceLines(ProxyCallbackProgressListener proxyPL,
                                                 ScheduledProcessLogFile logProcessing,
                                                 Transaction trans,
                                                 InvoiceHeader invoiceHeader, ArrayList custActivities) throws ServerArchipelException {

        ArrayList invoiceHeaders;
        // Per-activity invoicing narrows both lookups to the given customer activities.
        boolean isInvoicedPerActivity = ((custActivities != null) && (custActivities.size() > 0));
        // previousIH is set here for the whole generator; the other methods read it afterwards.
        previousIH = pdInvoiceHeader.getPreviousGeneratedInvoice(trans, invoiceHeader.getCustomer().getID(), -1L,
                null, false,
                (checkInvoicedBU ? session.getCurrentBusinessUnit().getID() : -1L),
                (isInvoicedPerActivity ? custActivities : null));
        // a customer without an earlier invoice has no rent invoiced in advance to correct
        if (previousIH == null) {
            return;
        }
        // Only invoices generated in advance for the period that follows the previous invoice are
        // credited.
        invoiceHeaders = pdInvoiceHeader.getGeneratedInvoicesInAdvance(trans, invoiceHeader.getCustomer().getID(),
                session.getCurrentBusinessUnit().getID(),
                previousIH.getNextPeriodStartDate(), previousIH.getNextPeriodEndDate(),
                (isInvoicedPerActivity ? custActivities : null));
        if ((invoiceHeaders == null) || (invoiceHeaders.size() == 0)) {
            return;
        }
        // Lists the numbers of all invoices to credit in one debug message.
        StringBuilder builder = new StringBuilder();
        String strInvMsg = "Correcting invoices: ";
        ABSUtil.concatenateStringsToStringBuilder(builder,
                new String[]{strInvMsg});

        InvoiceHeader invoiceHeaderToCredit;
        for (Iterator itHeader = invoiceHeaders.iterator(); itHeader.hasNext(); ) {
            invoiceHeaderToCredit = (InvoiceHeader) itHeader.next();
            ABSUtil.concatenateStringsToStringBuilder(builder,
                    new String[]{"/" + invoiceHeaderToCredit.getInvoiceNumber()});
        }
        strInvMsg = builder.toString();
        showDebugMessage(proxyPL, logProcessing, 6, strInvMsg);
        for (Iterator itHeader = invoiceHeaders.iterator(); itHeader.hasNext(); ) {
            invoiceHeaderToCredit = (InvoiceHeader) itHeader.next();
            // Each header's type 1 rent lines of sub type 7, or sub type 8 for invoice type 6, are
            // loaded.
            SelectionCriteria sc1 = new SelectionCriteria();
            sc1.addCondition("invoiceHeader", 1, Long.valueOf(invoiceHeaderToCredit.getID()), 9);
            sc1.addCondition("invoiceLineType_id", 1, Long.valueOf(1L), 9);
            if (invoiceHeaderToCredit.getInvoiceType() != 6) {
                sc1.addCondition("invoiceLineSubType", 1, Long.valueOf(7L), 9);
            } else {
                sc1.addCondition("invoiceLineSubType", 1, Long.valueOf(8L), 9);
            }
            ArrayList invoiceLines = this.pdInvoiceLine.getCollectionSimple(trans, sc1);
            if (invoiceLines != null && invoiceLines.size() != 0) {
                InvoiceLine invLine;
                for (Iterator itInvLines = invoiceLines.iterator(); itInvLines.hasNext(); ) {
                    invLine = (InvoiceLine) itInvLines.next();
                    // Each line is fully loaded with its cost center lines and additions,
                    // re-marked as sub type 8 and moved to the new header before being credited.
                    pdInvoiceLine.loadInfo(trans, invLine);
                    pdInvoiceLineType.loadInfo(trans, invLine.getInvoiceLineType());
                    invLine.setAllCostCenterInvoiceLines(this.pdInvoiceLine.getCostCenterInvoiceLines(trans, invLine.getID()));
                    invLine.setAllCostCenterReportLines(this.pdInvoiceLine.getCostCenterReportLines(trans, invLine.getID()));
                    invLine.setAllInvoiceLineAdditions(this.pdInvoiceLine.getInvoiceLinesAddition(trans, invLine.getID()));
                    invLine.setInvoiceLineSubType(8L);
                    invLine.setInvoiceHeader(invoiceHeader);
                }
                // BDE case: previous invoice billed in advance, this one does not, and the
                // previous ended late in the week in which this invoice starts;
                // makeCreditInvoiceLines then skips the week of the previous next period start.
                boolean extraCheckForBDE = hasBDE && previousIH != null
                        && previousIH.getNextPeriodStartDate() != null
                        && invoiceHeader.getNextPeriodStartDate() == null
                        && ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5)
                        && ABSUtil.getWeekNumber(invoiceHeader.getStartDate()) == ABSUtil.getWeekNumber(previousIH.getEndDate());
                int weekToSkip = 0;
                if (extraCheckForBDE) {
                    weekToSkip = ABSUtil.getWeekNumber(previousIH.getNextPeriodStartDate());
                }

                ArrayList correctedInvoiceLines = InvoiceHeader.makeCreditInvoiceLines(invoiceLines, true, extraCheckForBDE, weekToSkip);
                // Credit lines are appended to the header's lines, creating the list when it has
                // none.
                if (invoiceHeader.getInvoiceLines() != null) {
                    invoiceHeader.getInvoiceLines().addAll(correctedInvoiceLines);
                } else {
                    invoiceHeader.setInvoiceLines(correctedInvoiceLines);
                }

            }
        }
    }

	
	/**
	 * This method analyses the invoiceheader to see which dates of the invoice period
	 * we will need to generate the invoice lines for
	 * @param allDatesInInvoicePeriod the list of dates in the entire invoice period
	 * @throws ServerArchipelException
	 */
	protected void createRENTInAdvanceInvoiceLinesFromRQA(
		ProxyCallbackProgressListener proxyPL,
		ScheduledProcessLogFile logProcessing,
		Transaction trans,
		InvoiceHeader invoiceHeader,
		ProductListPerCustomer plpc,
		ArrayList allDatesInInvoicePeriod,
		Hashtable allInvoiceCorrectionTypesCodePerID,
		Date startDate, Date standardStartDate) throws ServerArchipelException {
		showDebugMessage(proxyPL, logProcessing, 3, "Create RENT in Advance line From RQA between " + invoiceHeader.getNextPeriodStartDate() + " and " + invoiceHeader.getNextPeriodEndDate());
		pdInvoiceFrequency.loadInfo(trans,invoiceHeader.getInvoiceFrequency());
		// The plant's settings for this invoice frequency supply the correction date used for the
		// gap rules.
		PlantInvoiceFrequency plantInvoiceFrequency = new PlantInvoiceFrequency();
		plantInvoiceFrequency.setPlant(session.getCurrentBusinessUnit().getPlant());
		plantInvoiceFrequency.setInvoiceFrequency(new InvoiceFrequency(invoiceHeader.getInvoiceFrequency().getID()));
		pdPlantInvoiceFrequency.load(plantInvoiceFrequency);
		//Get all dipfor customer and plpc
		ArrayList allDipForCustAndPLPC = pdDistributionPoint.getAllDistrPointsForPLPC(trans, plpc);
		// No in-advance line when the plpc ends before the next period starts; gaps and
		// corrections are still handled.
		if (ABSUtil.compareSQLDates(plpc.getDateInactive(),invoiceHeader.getNextPeriodStartDate())<0){
			showDebugMessage(proxyPL, logProcessing, 3, "in Advance line is not generated because ");
			showDebugMessage(proxyPL, logProcessing, 3, "Plpc.DateInactive = "+plpc.getDateInactive()+" and InvoiceHeader.NextPeriodStartDate = "+invoiceHeader.getNextPeriodStartDate());
		} else
			createRENTInvoiceLinesFromRQA(proxyPL, logProcessing, trans, invoiceHeader, plpc, allDatesInInvoicePeriod,
					invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getNextPeriodEndDate(), allDipForCustAndPLPC, false, null, allInvoiceCorrectionTypesCodePerID, true, 0, false, false, standardStartDate);
		/*
		 * check if there are any gaps if yes then create invoice lines for each  gap period
		 */
		ArrayList allDatesInArrearPeriod = new ArrayList();
		if (previousIHsInAdvanceToCorrect!= null && previousIHsInAdvanceToCorrect.size() >= 0) {
			Iterator itm = previousIHsInAdvanceToCorrect.iterator();
			if (itm.hasNext()) {
				InvoiceHeader ih = (InvoiceHeader) itm.next();
				boolean isGAP = false;
				boolean isGAPCorrectionDate = false;
				// Gap period: from the day after the previous in-advance period ended to the day
				// before the new one starts.
				Date firstDayOfGapPeriod = ABSUtil.getDatePlusDays(ih.getNextPeriodEndDate(), 1);
				Date lastDayOfGapPeriod = ABSUtil.getDatePlusDays(invoiceHeader.getNextPeriodStartDate(), -1);
				Date standardStartDateForGap = null;
				// A correction date inside the gap moves the gap start to the day after it.
				if(plantInvoiceFrequency.getCorrectionDate()!=null && ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSUtil.getABSMaxDate())!=0){
					isGAPCorrectionDate = ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfGapPeriod)<0 &&
					ABSUtil.compareSQLDates(firstDayOfGapPeriod,plantInvoiceFrequency.getCorrectionDate())<=0;
					if (isGAPCorrectionDate)
						firstDayOfGapPeriod = ABSUtil.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(), 1);
				}
				// For frequency numbers other than 110 and 40/40 any difference between this
				// period and the previous next period counts as a gap; for those, a gap exists
				// when its first day is before the next period start.
				if (invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber()!=110 &&
					(invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber()!=40 ||	
					invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber()!=40))
				{
					isGAP = ABSUtil.compareSQLDates(invoiceHeader.getStartDate(), ih.getNextPeriodStartDate())!=0 || ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), ih.getNextPeriodEndDate())!=0;
				}else{
					isGAP = ABSUtil.compareSQLDates(firstDayOfGapPeriod, invoiceHeader.getNextPeriodStartDate()) < 0;
					standardStartDateForGap = invoiceHeader.getInvoiceFrequency().getNextDateForFrequency(lastDayOfGapPeriod, -1);
				}
				if (isGAP) {
					showDebugMessage(proxyPL, logProcessing, 3, "There is a GAP period between " + firstDayOfGapPeriod + " and " + lastDayOfGapPeriod);
					allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(firstDayOfGapPeriod, lastDayOfGapPeriod);
					createRENTInvoiceLinesFromRQA(proxyPL, logProcessing, trans, invoiceHeader, plpc, allDatesInArrearPeriod,
							firstDayOfGapPeriod, lastDayOfGapPeriod, allDipForCustAndPLPC, false, null, allInvoiceCorrectionTypesCodePerID, true, 3, false, isGAPCorrectionDate, standardStartDateForGap==null?standardStartDate:standardStartDateForGap);
				}
				SelectionCriteria sc1 = new SelectionCriteria();
				// Status 2 on the previous header's history data blocks corrections and only logs
				// an error.
				if (ih.getCostCenterHistInvDataStatus() == 2) {
					showErrorMessage(proxyPL, logProcessing, res.getString("Customer1") + " " + invoiceHeader.getDebtor().getNumber() + " " + res.getString("msgNo_corrections1") + ih.getInvoiceNumber() + " " + res.getString("msgNo_corrections2"));
				}else{
					sc1.addCondition("invoiceHeader",1,Long.valueOf(ih.getID()),9);
					sc1.addCondition("product",1,Long.valueOf(plpc.getProduct().getID()),9);
					sc1.addCondition("sizedefinition",1,Long.valueOf(plpc.getSizeDefinition().getID()),9);
					sc1.addCondition("finishingMethod",1,Long.valueOf(plpc.getFinishingMethod().getID()),9);
					// origin 1 for invoice type 6 headers and 0 otherwise selects the history
					// records to compare with.
					if (ih.getInvoiceType()==6)
						sc1.addCondition("origin",1,Integer.valueOf(1),9);
					else
						sc1.addCondition("origin",1,Integer.valueOf(0),9);
					createRENTInAdvanceCorrectionInvoiceLinesFromRQA(proxyPL,logProcessing,trans,sc1,invoiceHeader, plpc, ih, allInvoiceCorrectionTypesCodePerID, allDipForCustAndPLPC, false, standardStartDate);
				}
				// For 110 and 40/40 frequencies with the same frequency as before, the current
				// month part of the previous invoice is corrected too, using history records of
				// origin 2, else 3, else 1.
				if (
					(invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber()==110 || 
					(invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber()==40 &&
					invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber()==40)) &&
					ih.getInvoiceFrequency().getID()==invoiceHeader.getInvoiceFrequency().getID()) {
					//create correctioninvoiceline for old cchid
					sc1.removeCondition("origin",1,Integer.valueOf(0),9);
					sc1.addCondition("origin",1,Integer.valueOf(2),9);
					ArrayList allOldCCHID = pdCostCenterHistInvData.getCollection(trans,sc1);
					java.util.Iterator it = allOldCCHID.iterator();
					if (!it.hasNext()){
						sc1.removeCondition("origin",1,Integer.valueOf(2),9);
						sc1.addCondition("origin",1,Integer.valueOf(3),9);
						allOldCCHID = pdCostCenterHistInvData.getCollection(trans,sc1);
						it = allOldCCHID.iterator();
					}
					if (!it.hasNext()){
						sc1.removeCondition("origin",1,Integer.valueOf(3),9);
						sc1.addCondition("origin",1,Integer.valueOf(1),9);
						allOldCCHID = pdCostCenterHistInvData.getCollection(trans,sc1);
						it = allOldCCHID.iterator();
					}
					// Old history records indexed by distribution point; a later one for the same
					// point replaces an earlier one.
					Hashtable allCCHIDperDipHT = new Hashtable();
					while (it.hasNext()){
						CostCenterHistInvData oldCCHID = (CostCenterHistInvData)it.next();
						allCCHIDperDipHT.put(oldCCHID.getDistributionPoint(), oldCCHID);
					}
					Date lastDayOfMonthPrevious = ABSUtil.getDatePlusDays(ih.getNextPeriodStartDate(),-1);
					Date firstDayOfCorrectionPeriod = invoiceHeader.getStartDate();
					if (plantInvoiceFrequency.getCorrectionDate()!=null && ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSUtil.getABSMaxDate())!=0){
						isGAPCorrectionDate = ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfMonthPrevious)<=0 
						&& ABSUtil.compareSQLDates(firstDayOfCorrectionPeriod,plantInvoiceFrequency.getCorrectionDate())<=0;
						if( isGAPCorrectionDate){
							if (ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfMonthPrevious)!=0)
							firstDayOfCorrectionPeriod = ABSUtil.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(),1);
						}
					}
					// The month part is corrected only if the correction date lies before the
					// previous month's last day and a range remains.
					isGAP = ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), lastDayOfMonthPrevious) < 0;
					if  (isGAP &&
						ABSUtil.compareSQLDates(firstDayOfCorrectionPeriod, lastDayOfMonthPrevious)<0) {
						if (ih.getCostCenterHistInvDataStatus()==2){
							showErrorMessage(proxyPL,logProcessing,res.getString("Customer1")+" "+invoiceHeader.getDebtor().getNumber()+" "+res.getString("msgNo_corrections1")+ih.getInvoiceNumber() +" "+res.getString("msgNo_corrections2"));
						} else {
							showDebugMessage(proxyPL, logProcessing, 3, "Create Corrections for current month of the previous invoice, process RQA between " + firstDayOfCorrectionPeriod + " and " + lastDayOfMonthPrevious);
							allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(firstDayOfCorrectionPeriod, lastDayOfMonthPrevious);
							createRENTInvoiceLinesFromRQA(proxyPL, logProcessing, trans, invoiceHeader, plpc, allDatesInArrearPeriod,
								firstDayOfCorrectionPeriod, lastDayOfMonthPrevious, allDipForCustAndPLPC, true, allCCHIDperDipHT, allInvoiceCorrectionTypesCodePerID, true, 9, false, isGAPCorrectionDate,
								standardStartDate);
						}
					}
				}
			}		
		} else {
			// Without earlier headers, the gap runs from startDate to the day before the next
			// period starts, with the same correction date rules.
			boolean isGAP = false;
			boolean isGAPCorrectionDate = false;
			Date firstDayOfGapPeriod = startDate;
			Date lastDayOfGapPeriod = ABSUtil.getDatePlusDays(invoiceHeader.getNextPeriodStartDate(),-1);
			Date standardStartDateForGap = null;
			if (invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber()==110 ||
				(invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber()==40 &&
				invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber()==40)){
				if (ABSUtil.compareSQLDates(firstDayOfGapPeriod, plantInvoiceFrequency.getCorrectionDate())<=0)
					firstDayOfGapPeriod = ABSUtil.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(),1);
				standardStartDateForGap = invoiceHeader.getInvoiceFrequency().getNextDateForFrequency(lastDayOfGapPeriod, -1);
			}
			
			if (plantInvoiceFrequency.getCorrectionDate()!=null && ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(), ABSUtil.getABSMaxDate()) !=0){
				isGAPCorrectionDate = ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfGapPeriod)<=0 &&
					ABSUtil.compareSQLDates(firstDayOfGapPeriod,plantInvoiceFrequency.getCorrectionDate())<=0;
				if(isGAPCorrectionDate)
					if (ABSUtil.compareSQLDates(plantInvoiceFrequency.getCorrectionDate(),lastDayOfGapPeriod)!=0)
					firstDayOfGapPeriod = ABSUtil.getDatePlusDays(plantInvoiceFrequency.getCorrectionDate(), 1);
			}
			isGAP = ABSUtil.compareSQLDates(firstDayOfGapPeriod, lastDayOfGapPeriod) < 0;
			if (isGAP) {
				showDebugMessage(proxyPL, logProcessing, 3, "There is a GAP period between " + firstDayOfGapPeriod + " and " + lastDayOfGapPeriod);
				allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(firstDayOfGapPeriod, lastDayOfGapPeriod);
				createRENTInvoiceLinesFromRQA(proxyPL, logProcessing, trans, invoiceHeader, plpc, allDatesInArrearPeriod,
						firstDayOfGapPeriod, lastDayOfGapPeriod, allDipForCustAndPLPC, false, null, allInvoiceCorrectionTypesCodePerID, true, 2, false, isGAPCorrectionDate, standardStartDateForGap==null?standardStartDate:standardStartDateForGap);
			}
		}
	}

    /**
     * Builds day-by-day arrays for a date range: price, frequency-converted price and discount
     * shared by all distribution points, and per point rent stop flags and quantities. Each
     * point's arrays are stored on the header as a CostCenterHistInvData, then turned into invoice
     * line details, regular or, in correction mode, one set per kind of difference against the old
     * record. All details go to createInvoiceLines at the end.
     */
    protected void createRENTInvoiceLinesFromRQA(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList allDatesInInvoicePeriod, Date startDate, Date endDate, ArrayList allDipForCustAndPLPC, boolean correction, Hashtable allCCHIDperDipHT, Hashtable allInvoiceCorrectionTypesCodePerID, boolean inAdvance, int origin, boolean corectionsOnly, boolean isGAPCorrectionDate, Date standardStartDate) throws ServerArchipelException {
        int decimals = invoiceHeader.getCustomer().getCurrency().getDecimals();
        ArrayList actualPrice = new ArrayList();
        ArrayList actualDiscount = new ArrayList();
        ArrayList calcPrice = new ArrayList();
        Double price = -999D, discount = 0D;
        int i;
        Date changingDateForPriceLists, changingDateForDiscountLists, changingDateForDiscount, changingDateForPrice;
        ArrayList discountLists;
        ArrayList priceLists;
        // Inclusive day count: equal start and end give 1.
        int noOfDaysInBetween = ABSUtil.getNoDaysInBetween(endDate, startDate) + 1;
        ArrayList changingDaysForPriceLists = new ArrayList();
        // Price list change days plus the end date; prices are read on the day before each change
        // and on the end date itself.
        changingDaysForPriceLists.addAll(pdPrices.getAllChangingDaysForPriceLists(trans, plpc.getCustomer(), startDate, endDate, true));
        changingDaysForPriceLists.add(endDate);
        ArrayList allRentPrices = new ArrayList();
        if (changingDaysForPriceLists != null && changingDaysForPriceLists.size() > 0) {
            showDebugMessage(proxyPL, logProcessing, 3, "PriceLists load in days: ");
            for (i = 0; i < changingDaysForPriceLists.size(); i++) {
                changingDateForPriceLists = ABSUtil.getDatePlusDays((java.sql.Date) changingDaysForPriceLists.get(i), -1);
                //to take for last price on last changing date

                if (i == changingDaysForPriceLists.size() - 1) {
                    changingDateForPriceLists = (Date) changingDaysForPriceLists.get(i);
                }

                showDebugMessage(proxyPL, logProcessing, 3, changingDateForPriceLists.toString());
                priceLists = pdPrices.getAllActivePriceLists(trans, plpc.getCustomer(), 2, changingDateForPriceLists, true);
                ArrayList rentPrices = pdPrices.findInvFreqRelatedPrice(trans, priceLists, plpc, changingDateForPriceLists, endDate, invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber(), !correction, true, correction, inAdvance, startDate);
                if (rentPrices != null && rentPrices.size() > 0) {
                    allRentPrices.addAll(rentPrices);
                }
            }

            Hashtable allPricesPerDateHT = new Hashtable();
            if (allRentPrices.size() > 0) {
                for (Iterator it = allRentPrices.iterator(); it.hasNext();) {
                    price = -999D;
                    GenericRentPrice genericPrice = (GenericRentPrice) it.next();
                    if (genericPrice != null) {
                        price = genericPrice.getPrice();
                        // Prices starting before the range are moved to its start, so they apply
                        // from day 0.
                        if (ABSUtil.compareSQLDates(genericPrice.getStartDate(), startDate) < 0) {
                            genericPrice.setStartDate(startDate);
                        }
                        // Outside corrections the first price for a start date wins; in
                        // corrections a later one overwrites it.
                        if (!correction && allPricesPerDateHT.containsKey(genericPrice.getStartDate().toString())) {
                            continue;
                        }
                        allPricesPerDateHT.put(genericPrice.getStartDate().toString(), price);
                    }
                }
            } else {
                price = -999D;
            }
            double calcprice = -999D;
            // With any price found, days before the first price date get 0 instead of -999.
            if (allRentPrices.size() > 0) {
                price = 0D;
                calcprice = 0D;
            }
            String msg;
            StringBuilder builder = new StringBuilder();
            msg = "Price change in days : ";
            ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{msg});
            // Each day carries the last price reached: prices from day 0 at 10 and from day 5 at
            // 12 give 10 for days 0–4 and 12 after.
            for (i = 0; i < noOfDaysInBetween; i++) {
                changingDateForPrice = ABSUtil.getDatePlusDays(startDate, i);
                if (allPricesPerDateHT.containsKey(changingDateForPrice.toString())) {
                    price = (Double) allPricesPerDateHT.get(changingDateForPrice.toString());
                    //calculate the frequency sale price
                    calcprice = invoiceHeader.getInvoiceFrequency().calculatePrice(price);
                    calcprice = ABSUtil.round(calcprice, decimals);
                    ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{" date = " + changingDateForPrice.toString() + ", price = " + price + ", calcPrice = " + calcprice + ";"});
                }
                actualPrice.add(price);
                calcPrice.add(calcprice);
            }
            msg = builder.toString();
            showDebugMessage(proxyPL, logProcessing, 3, msg);
        } else {
            for (i = 0; i < noOfDaysInBetween; i++) {
                actualPrice.add(price);
                calcPrice.add(price);
            }
        }

        //Actual Discount 
        ArrayList changingDaysForDiscountLists = pdPrices.getAllChangingDaysForPriceLists(trans, plpc.getCustomer(), startDate, endDate, false);
        changingDaysForDiscountLists.add(endDate);
        ArrayList allRentDiscounts = new ArrayList();
        if (changingDaysForDiscountLists != null && changingDaysForDiscountLists.size() > 0) {
            showDebugMessage(proxyPL, logProcessing, 3, "DiscountLists change in days: ");
            for (i = 0; i < changingDaysForDiscountLists.size(); i++) {
                changingDateForDiscountLists = ABSUtil.getDatePlusDays((java.sql.Date) changingDaysForDiscountLists.get(i), -1);
                if (i == changingDaysForDiscountLists.size() - 1) {
                    changingDateForDiscountLists = (Date) changingDaysForDiscountLists.get(i);
                }
                showDebugMessage(proxyPL, logProcessing, 3, changingDateForDiscountLists.toString());
                discountLists = pdPrices.getAllActivePriceLists(trans, plpc.getCustomer(), 2, changingDateForDiscountLists, false);
                ArrayList rentDiscounts = pdPrices.findInvFreqRelatedPrice(trans, discountLists, plpc, changingDateForDiscountLists, endDate, invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber(), !correction && i == 0, false, correction, inAdvance, startDate);
                if (rentDiscounts != null && rentDiscounts.size() > 0) {
                    allRentDiscounts.addAll(rentDiscounts);
                }
            }

            Hashtable allDiscountsPerDateHT = new Hashtable();
            if (allRentDiscounts != null && allRentDiscounts.size() > 0) {
                for (Iterator it = allRentDiscounts.iterator(); it.hasNext();) {
                    discount = 0D;
                    GenericDiscount genericDiscount = (GenericDiscount) it.next();
                    if (genericDiscount != null) {
                        discount = genericDiscount.getDiscount();
                        if (ABSUtil.compareSQLDates(genericDiscount.getStartDate(), startDate) < 0) {
                            genericDiscount.setStartDate(startDate);
                        }
                        // A later discount for the same start date overwrites an earlier one.
                        allDiscountsPerDateHT.put(genericDiscount.getStartDate().toString(), discount);
                    }
                }
            }
            // Days before the first discount date get 0.
            discount = 0D;
            String msg;
            StringBuilder builder = new StringBuilder();
            msg = "Discount change in days : ";
            ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{msg});
            for (i = 0; i < noOfDaysInBetween; i++) {
                changingDateForDiscount = ABSUtil.getDatePlusDays(startDate, i);
                if (allDiscountsPerDateHT.containsKey(changingDateForDiscount.toString())) {
                    discount = (Double) allDiscountsPerDateHT.get(changingDateForDiscount.toString());
                    ABSUtil.concatenateStringsToStringBuilder(builder, new String[]{" date = " + changingDateForDiscount.toString() + ", discount = " + discount + ";"});
                }
                actualDiscount.add(discount);
            }
            msg = builder.toString();
            showDebugMessage(proxyPL, logProcessing, 3, msg);
        } else {
            for (i = 0; i < noOfDaysInBetween; i++) {
                actualDiscount.add(discount);
            }
        }

        ArrayList allInvoiceLineDetails = new ArrayList();
        CostCenterHistInvData costcenterhistinvdata;
        ArrayList allCostCenterHistInvData = new ArrayList();
        DistributionPoint distributionPoint;

        Iterator itDipForCustAndPLPC = allDipForCustAndPLPC.iterator();
        CostCenterHistInvData oldCCHID;
        InvoiceHeader correctedIH = null;
        while (itDipForCustAndPLPC.hasNext()) {
            ArrayList rentStop;
            ArrayList actualQuantity = new ArrayList();
            ArrayList actualSampleQuantity = new ArrayList();
            rentStop = new ArrayList();
            distributionPoint = (DistributionPoint) itDipForCustAndPLPC.next();
            ArrayList allDatesForTemporaryStop = new ArrayList();
            ArrayList allDatesTemporaryDeliveryStops = pdTemporaryDeliveryStop.allDatesForTemporaryDeliveryStopForRent(trans, plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), distributionPoint.getID(), startDate, endDate);
            ArrayList allDatesTemporaryRentStops = pdTemporaryRentStop.allDatesFortemporaryRentStopForRent(trans, plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), distributionPoint.getID(), startDate, endDate);
            allDatesForTemporaryStop.addAll(allDatesTemporaryDeliveryStops);
            allDatesForTemporaryStop.addAll(allDatesTemporaryRentStops);
            Collections.sort(allDatesForTemporaryStop);
            if (allDatesForTemporaryStop.size() > 0) {
                showDebugMessage(proxyPL, logProcessing, 3, "TemporaryStop in period : " + startDate + " - " + endDate + " , distribution  = " + distributionPoint.getID());
            }
            // Rent stop flag 1 for each day whose string form appears in the stop dates, 0
            // otherwise.
            allDatesForTemporaryStop = ABSUtil.removeDuplicates(allDatesForTemporaryStop);
            for (i = 0; i < noOfDaysInBetween; i++) {
                rentStop.add(allDatesForTemporaryStop.contains(ABSUtil.getDatePlusDays(startDate, i).toString()) ? 1 : 0);
            }
            costcenterhistinvdata = new CostCenterHistInvData();
            costcenterhistinvdata.setInvoiceHeader(invoiceHeader);
            costcenterhistinvdata.setDistributionPoint(distributionPoint);
            costcenterhistinvdata.setProduct(plpc.getProduct());
            costcenterhistinvdata.setSizedefinition(plpc.getSizeDefinition());
            costcenterhistinvdata.setFinishingMethod(plpc.getFinishingMethod());
            costcenterhistinvdata.setDeliveryScheme(null);
            costcenterhistinvdata.setCostCenter(distributionPoint.getCostCenter());
            costcenterhistinvdata.setStartdate(startDate);
            costcenterhistinvdata.setDaysInPeriod(noOfDaysInBetween);
            // Quantities per day for this distribution point; the sample call differs only in its
            // flag.
            actualQuantity = pdRentalQuantityAdjustment.getRQAtoInvoicePerDip(trans, plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), distributionPoint.getID(), allDatesInInvoicePeriod, false, isGAPCorrectionDate, plpc.getID());
            costcenterhistinvdata.setCc_actualquantity(actualQuantity);
            actualSampleQuantity = pdRentalQuantityAdjustment.getRQAtoInvoicePerDip(trans, plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), distributionPoint.getID(), allDatesInInvoicePeriod, true, isGAPCorrectionDate, plpc.getID());
            costcenterhistinvdata.setCc_actualsampleqty(actualSampleQuantity);
            costcenterhistinvdata.setCc_actualprice(actualPrice);
            costcenterhistinvdata.setCc_actualdiscount(actualDiscount);
            costcenterhistinvdata.setCc_rentstop(rentStop);
            costcenterhistinvdata.setCc_calcprice(calcPrice);
            costcenterhistinvdata.setOrigin(origin);
            // The record is appended to the header's list, creating the list when the header has
            // none.
            if (invoiceHeader.getAllCostCenterHistInvData() != null) {
                allCostCenterHistInvData = invoiceHeader.getAllCostCenterHistInvData();
            }
            allCostCenterHistInvData.add(costcenterhistinvdata);
            invoiceHeader.setAllCostCenterHistInvData(allCostCenterHistInvData);
//***************************** Correction *********************************************
            if (correction && allCCHIDperDipHT != null) {
                // In correction mode, each point is compared with its old record; a point without
                // one is billed in full as a quantity correction.
                oldCCHID = (CostCenterHistInvData) allCCHIDperDipHT.get(distributionPoint);
                if (oldCCHID != null) {
                    ArrayList oldActualPrice = oldCCHID.getCc_actualprice();
                    ArrayList oldActualDiscount = oldCCHID.getCc_actualdiscount();
                    ArrayList oldActualQuantity = oldCCHID.getCc_actualquantity();
                    ArrayList oldActualSampleQuantity = oldCCHID.getCc_actualsampleqty();
                    ArrayList oldRentStop = oldCCHID.getCc_rentstop();
                    ArrayList oldCalcPrice = oldCCHID.getCc_calcprice();
                    correctedIH = oldCCHID.getInvoiceHeader();
                    // For 110 and 40/40 frequencies an origin 2 old record is cut to the days from
                    // the new start date on.
                    if ((invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 110 
                            || (invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 
                                && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40)) && oldCCHID.getOrigin() == 2) {
                        int noDaysBeforeCutOffDate = ABSUtil.getNoDaysInBetween(oldCCHID.getStartdate(), startDate);
                        //do not take the days before the cutoff date
                        oldActualPrice = ABSUtil.getRangeFromArrayList(oldActualPrice, noDaysBeforeCutOffDate, oldActualPrice.size(), new ArrayList());
                        oldActualDiscount = ABSUtil.getRangeFromArrayList(oldActualDiscount, noDaysBeforeCutOffDate, oldActualDiscount.size(), new ArrayList());
                        oldActualQuantity = ABSUtil.getRangeFromArrayList(oldActualQuantity, noDaysBeforeCutOffDate, oldActualQuantity.size(), new ArrayList());
                        oldActualSampleQuantity = ABSUtil.getRangeFromArrayList(oldActualSampleQuantity, noDaysBeforeCutOffDate, oldActualSampleQuantity.size(), new ArrayList());
                        oldRentStop = ABSUtil.getRangeFromArrayList(oldRentStop, noDaysBeforeCutOffDate, oldRentStop.size(), new ArrayList());
                        oldCalcPrice = ABSUtil.getRangeFromArrayList(oldCalcPrice, noDaysBeforeCutOffDate, oldCalcPrice.size(), new ArrayList());
                    }
                    // origin 3 with a longer new range: the new arrays are cut to the old record's
                    // days and the day count shrinks to match.
                    if ((invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 110 
                            || (invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 
                                && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40)) && oldCCHID.getOrigin() == 3 && noOfDaysInBetween > oldActualPrice.size()) {
                        int noOfDaysInCCHID = ABSUtil.getNoDaysInBetween(startDate, oldCCHID.getStartdate());
                        //DO not take the days after last invoice date
                        noOfDaysInBetween = oldActualPrice.size();
                        actualPrice = ABSUtil.getRangeFromArrayList(actualPrice, noOfDaysInCCHID, actualPrice.size(), new ArrayList());
                        actualDiscount = ABSUtil.getRangeFromArrayList(actualDiscount, noOfDaysInCCHID, actualDiscount.size(), new ArrayList());
                        actualQuantity = ABSUtil.getRangeFromArrayList(actualQuantity, noOfDaysInCCHID, actualQuantity.size(), new ArrayList());
                        actualSampleQuantity = ABSUtil.getRangeFromArrayList(actualSampleQuantity, noOfDaysInCCHID, actualSampleQuantity.size(), new ArrayList());
                        rentStop = ABSUtil.getRangeFromArrayList(rentStop, noOfDaysInCCHID, rentStop.size(), new ArrayList());
                        calcPrice = ABSUtil.getRangeFromArrayList(calcPrice, noOfDaysInCCHID, calcPrice.size(), new ArrayList());
                    }
                    // Quantities are summed through their string form, so each entry must print as
                    // an integer.
                    int actualQuantityIntValue = 0;
                    if (actualQuantity != null && !actualQuantity.isEmpty()) {
                        actualQuantityIntValue = actualQuantity.stream().mapToInt(t -> Integer.valueOf(t + "")).sum();
                    }

                    // A zero total quantity that equals the old quantity needs no correction, so
                    // this distribution point is skipped and the others are still processed.
                    if (actualQuantityIntValue == 0 && oldActualQuantity.equals(actualQuantity)) {
                        continue;
                    }
                    //CHECK for changes between new calculated CCHID and old
                    //check for quantity change
                    if (!oldActualQuantity.equals(actualQuantity)) {
                        showDebugMessage(proxyPL, logProcessing, 3, "Quantity change");
                        ArrayList qtyDifference = new ArrayList();
                        int qtyDiff = 0;
                        // Per-day quantity difference, 0 on days stopped in both versions; e.g.
                        // old 5 and new 7 give +2.
                        for (i = 0; i < noOfDaysInBetween; i++) {
                            if (ABSUtil.toInt(oldRentStop.get(i), 0) == ABSUtil.toInt(rentStop.get(i), 0) && ABSUtil.toInt(oldRentStop.get(i), 0) == 1) {
                                qtyDiff = 0;
                            } else {
                                qtyDiff = (Integer) actualQuantity.get(i) - (Integer) oldActualQuantity.get(i);
                            }
                            qtyDifference.add(qtyDiff);
                        }
                        // Code 102 marks a quantity correction, passed with the old values.
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, qtyDifference, calcPrice, oldRentStop, 0, startDate, endDate, 102, allInvoiceCorrectionTypesCodePerID, oldActualPrice, oldActualDiscount, oldCalcPrice, oldRentStop, oldActualQuantity, standardStartDate));
                    }
                    //check for price change
                    if (!oldActualPrice.equals(actualPrice)) {
                        showDebugMessage(proxyPL, logProcessing, 3, "Price change");
                        // Code 104 marks a price correction: current values against the old price.
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, oldRentStop, 0, startDate, endDate, 104, allInvoiceCorrectionTypesCodePerID, oldActualPrice, actualDiscount, oldCalcPrice, oldRentStop, actualQuantity, standardStartDate));
                    }
                    //check for discount change
                    if (!oldActualDiscount.equals(actualDiscount)) {
                        showDebugMessage(proxyPL, logProcessing, 3, "Discount change");
                        // Code 106 marks a discount correction: current values against the old
                        // discount.
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, oldRentStop, 0, startDate, endDate, 106, allInvoiceCorrectionTypesCodePerID, actualPrice, oldActualDiscount, calcPrice, oldRentStop, actualQuantity, standardStartDate));
                    }
                    //check for rentStop change
                    if (!oldRentStop.equals(rentStop)) {
                        showDebugMessage(proxyPL, logProcessing, 3, "RentStop change");
                        // Rent stop changes produce two passes, codes 110 and 109.
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 0, startDate, endDate, 110, allInvoiceCorrectionTypesCodePerID, oldActualPrice, oldActualDiscount, oldCalcPrice, oldRentStop, oldActualQuantity, standardStartDate));
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 0, startDate, endDate, 109, allInvoiceCorrectionTypesCodePerID, oldActualPrice, oldActualDiscount, oldCalcPrice, oldRentStop, oldActualQuantity, standardStartDate));
                    }
                } else {
                    showDebugMessage(proxyPL, logProcessing, 3, "PLPC not invoiced at all on previous invoice");
                    allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 0, startDate, endDate, 102, allInvoiceCorrectionTypesCodePerID, actualPrice, actualDiscount, calcPrice, rentStop, actualQuantity, standardStartDate));
                }

            } else {//else of correction
                // Regular mode: a type 0 line for all days, a type 2 line for samples, and a type
                // 1 line that credits rent-stop days, so a stopped day nets to zero.
                int actualQuantityIntValue = 0;
                if (actualQuantity != null && !actualQuantity.isEmpty()) {
                    actualQuantityIntValue = actualQuantity.stream().mapToInt(t -> Integer.valueOf(t + "")).sum();
                }
                if (actualQuantity != null && actualQuantityIntValue != 0) {
                    allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 0, startDate, endDate, 0, allInvoiceCorrectionTypesCodePerID, null, null, null, null, null, standardStartDate));
                }
                if (actualSampleQuantity != null) {
                    //check if exists at least one sample quantity with a non-zero value
                    boolean hasSamples = false;
                    for (Iterator it = actualSampleQuantity.iterator(); it.hasNext();) {
                        if (((Integer) it.next()).intValue() != 0) {
                            hasSamples = true;
                            break;
                        }
                    }
                    if (hasSamples) {
                        allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualSampleQuantity, calcPrice, rentStop, 2, startDate, endDate, 0, allInvoiceCorrectionTypesCodePerID, null, null, null, null, null, standardStartDate));
                    }
                }
                if (actualQuantity != null && actualQuantityIntValue != 0) {
                    allInvoiceLineDetails.addAll(createInvoiceLineDetail(proxyPL, logProcessing, invoiceHeader, plpc, distributionPoint, noOfDaysInBetween, actualPrice, actualDiscount, actualQuantity, calcPrice, rentStop, 1, startDate, endDate, 0, allInvoiceCorrectionTypesCodePerID, null, null, null, null, null, standardStartDate));
                }
            }
            
        }//end loop dips
        // origin 0 or 1 marks in-advance lines; other origins are billed as arrear lines.
        createInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, plpc, allInvoiceLineDetails, correctedIH, origin == 1 || origin == 0);
    }

	/**
	 * Walks the days, opening a detail whenever the tracked value changes and closing the previous
	 * one the day before. A detail's amount is calc price × days × quantity × (100 − discount) /
	 * 100, negated for line type 1 or correction 109. For price and discount corrections a credit
	 * detail at the old values runs alongside and is appended after all debit details.
	 */
	private ArrayList createInvoiceLineDetail(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, DistributionPoint distributionPoint, int noOfDaysInBetween, ArrayList actualPrice, ArrayList actualDiscount, ArrayList actualQuantity, ArrayList calcPrice,
			ArrayList rentStops, int lineType, Date startDate, Date endDate, int correctionType, Hashtable allInvoiceCorrectionTypesCodePerID, ArrayList oldPrice, ArrayList oldDiscount, ArrayList oldCalcPrice, ArrayList oldRentStop, ArrayList oldQuantity, Date standardStartDate) throws ServerArchipelException
	{
		double prevPrice = -999;
		double prevDiscount = -999;
		long prevQty = -999;
		int decimals = invoiceHeader.getCustomer().getCurrency().getInvoiceAmountDecimals();
		boolean inAdvancePriceDate = false;
		// This local boolean hides the int setting of the same name; here it only means the range
		// equals the next period.
		if (invoiceHeader.getNextPeriodStartDate() != null && ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), startDate) == 0 && ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodEndDate(), endDate) == 0)
		{
			inAdvancePriceDate = true;
		}
		if (inAdvancePriceDate == false)
		{
			if (invoiceHeader.getInvoiceFrequency().isMonthly())
			{
				standardStartDate = ABSUtil.getLastMonthDate(standardStartDate);
			}
			// Outside in-advance, the standard start moves to the month end for monthly
			// frequencies and then one day on.
			standardStartDate = ABSUtil.getDatePlusDays(standardStartDate, 1);
		}
		InvoiceLineDetail ild = new InvoiceLineDetail();
		int rentStop = 0;

		ArrayList invoiceLineDetails = new ArrayList();
		ArrayList ildCreditLines = new ArrayList(); // put the credit lines at the bottom of all debit lines
		InvoiceLineDetail invoiceLineDetailCredit = ild;

		double prevOldPrice = -999;
		double prevOldDiscount = -999;
		long prevOldQty = -999;
		boolean openRent = true;
		int idInvoiceCorrectionType = -1;
		int idInvoiceCreditType = -1;
		// Correction and credit type IDs are looked up by code; a missing code there throws.
		switch (correctionType)
		{
		case 104:
			idInvoiceCorrectionType = ((Integer) allInvoiceCorrectionTypesCodePerID.get("104")).intValue();
			idInvoiceCreditType = ((Integer) allInvoiceCorrectionTypesCodePerID.get("103")).intValue();
			break;
		case 106:
			idInvoiceCorrectionType = ((Integer) allInvoiceCorrectionTypesCodePerID.get("106")).intValue();
			idInvoiceCreditType = ((Integer) allInvoiceCorrectionTypesCodePerID.get("105")).intValue();
			break;
		case 109:
			idInvoiceCorrectionType = ((Integer) allInvoiceCorrectionTypesCodePerID.get("109")).intValue();
			break;
		default:
			break;
		}

		for (int i = 0; i < noOfDaysInBetween; i++)
		{
			rentStop = ((Integer) rentStops.get(i)).intValue();
			// Line type 1 only bills rent-stop days: a day without stop closes the open detail.
			if (lineType == 1 && rentStop == 0)
			{
				if (invoiceLineDetails.size() > 0 && openRent == true)
				{
					ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
					ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
					setRentPeriodPriceType(ild, (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodStartDate() : standardStartDate), (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodEndDate() : endDate), plpc);
					int noOfDaysInPeriod = ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;
					// A closed credit detail is negated: calc price 0.50 × 4 days × 3 pieces × 100
					// / −100 = −6.00.
					if (prevPrice != -999)
						ild.setInvCalcAmount(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / -100.0);
					invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
					invoiceLineDetails.add(invoiceLineDetails.size(), ild);
					openRent = false;
				}
			}
			else
			{
				if ((correctionType == 104 && ((Double) actualPrice.get(i)).doubleValue() == ((Double) oldPrice.get(i)).doubleValue()) || (correctionType == 106 && ((Double) actualDiscount.get(i)).doubleValue() == ((Double) oldDiscount.get(i)).doubleValue()))
				{
					// unchanged value for this correction: nothing to do
				}
				else if (correctionType == 110 && ((Integer) oldRentStop.get(i)).intValue() == 0)
				{
					// A 110 detail closes when the old version had no stop on this day; its amount
					// stays positive.
					if (invoiceLineDetails.size() > 0 && openRent == true)
					{
						ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
						ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
						setRentPeriodPriceType(ild, (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodStartDate() : standardStartDate), (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodEndDate() : endDate), plpc);
						int noOfDaysInPeriod = ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;
						if (prevPrice != -999)
							ild.setInvCalcAmount(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / 100.0);
						invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
						invoiceLineDetails.add(invoiceLineDetails.size(), ild);
						openRent = false;
					}
				}
				else if (correctionType == 109 && ((Integer) rentStops.get(i)).intValue() == 0)
				{
					// A 109 detail closes on days without stop in the new version, with a negated
					// amount.
					if (invoiceLineDetails.size() > 0 && openRent == true)
					{
						ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
						ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
						if (ABSUtil.getWeekNumber(startDate) == 53 && invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40)
						{
							ild.setRentPeriodPriceType(0);
						}
						else
							setRentPeriodPriceType(ild, (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodStartDate() : standardStartDate), (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodEndDate() : endDate), plpc);
						int noOfDaysInPeriod = ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;
						if (prevPrice != -999)
							ild.setInvCalcAmount(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / -100.0);
						invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
						invoiceLineDetails.add(invoiceLineDetails.size(), ild);
						openRent = false;
					}
				}
				else
				{
					// By default any change of price, discount or quantity opens a new detail; the
					// correction types narrow this to one value.
					boolean test = (prevPrice != ((Double) actualPrice.get(i)).doubleValue() || prevDiscount != ((Double) actualDiscount.get(i)).doubleValue() || prevQty != ((Integer) actualQuantity.get(i)).intValue());

					// when the rent restarts after a stop, a new line is opened
					// without modifying the previous one
					boolean modify = true;

					// when rentQty has been corrected the last invoice line must be created for the correction qty.
					if (correctionType == 102)
					{
						test = (prevQty != ((Integer) actualQuantity.get(i)).intValue());
					}

					if (correctionType == 104)
					{
						test = (prevPrice != ((Double) actualPrice.get(i)).doubleValue());
					}

					if (correctionType == 106)
					{
						test = (prevDiscount != ((Double) actualDiscount.get(i)).doubleValue());
					}

					if (correctionType == 110)
					{
						test = (prevPrice != ((Double) oldPrice.get(i)).doubleValue() || prevDiscount != ((Double) oldDiscount.get(i)).doubleValue() || prevQty != ((Integer) oldQuantity.get(i)).intValue());
					}

					// A rent stop restarting with unchanged values opens a new detail without
					// changing the one already closed.
					if (test == false && lineType == 1 && rentStop == 1 && i > 0 && ((Integer) rentStops.get(i - 1)).intValue() == 0)
					{
						test = true;
						modify = false;
					}

					if (test)
					{ // values changed -> close prev
						// The previous detail is closed and its amount recomputed over its actual
						// days.
						if (invoiceLineDetails.size() > 0 && modify == true)
						{
							ild = (InvoiceLineDetail) invoiceLineDetails.get(invoiceLineDetails.size() - 1);
							ild.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
							if (ABSUtil.getWeekNumber(startDate) == 53 && invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40)
							{
								ild.setRentPeriodPriceType(0);
							}
							else
								setRentPeriodPriceType(ild, (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodStartDate() : standardStartDate), (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodEndDate() : endDate), plpc);
							int noOfDaysInPeriod = ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1;

							if (lineType == 2)
								ild.setInvCalcAmount(0);
							else if (prevPrice != -999)
								ild.setInvCalcAmount(ild.getInvCalcPrice() * noOfDaysInPeriod * prevQty * (100 - prevDiscount) / (lineType != 1 && correctionType != 109 ? 100 : -100));

							invoiceLineDetails.remove(invoiceLineDetails.size() - 1);
							invoiceLineDetails.add(invoiceLineDetails.size(), ild);

							// close the last open credit line as well
							if (correctionType == 104 || correctionType == 106)
							{
								// The matching credit detail is closed on the same day.
								invoiceLineDetailCredit = (InvoiceLineDetail) ildCreditLines.get(ildCreditLines.size() - 1);
								invoiceLineDetailCredit.setEnddate(ABSUtil.getDatePlusDays(startDate, i - 1));
								invoiceLineDetailCredit.setCorrectionType(new InvoiceCorrectionType(idInvoiceCreditType));
							}

							switch (correctionType)
							{
							case 104:
							case 106:
								if (prevOldPrice != -999)
									invoiceLineDetailCredit.setInvCalcAmount(ABSUtil.round(invoiceLineDetailCredit.getInvCalcPrice() * (ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1) * prevOldQty * (100 - prevOldDiscount) / -100.0, decimals));
								break;
							default:
								break;
							}
							if (correctionType == 104 || correctionType == 106)
							{
								ildCreditLines.remove(ildCreditLines.size() - 1);
								ildCreditLines.add(invoiceLineDetailCredit);
							}
						}

						// reopen the rent so that a later rent stop closes this line
						openRent = true;
						// New detail from this day to the range end; a later change closes it
						// earlier.
						ild = new InvoiceLineDetail();

						ild.setInvoiceHeader(invoiceHeader);
						ild.setInvoiceLine(null);
						ild.setDistributionPoint(distributionPoint);
						ild.setProduct(plpc.getProduct());
						ild.setSizedefinition(plpc.getSizeDefinition());
						ild.setFinishingMethod(plpc.getFinishingMethod());
						ild.setDeliveryScheme(null);
						ild.setCostCenter(distributionPoint.getCostCenter());
						ild.setStartdate(ABSUtil.getDatePlusDays(startDate, i));
						ild.setEnddate(endDate);
						// Week 53 with 40/40 frequency forces period price type 0.
						if (ABSUtil.getWeekNumber(startDate) == 53 && invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber() == 40 && invoiceHeader.getInvoiceFrequency().getPriceFrequencyNumber() == 40)
						{
							ild.setRentPeriodPriceType(0);
						}
						else
							setRentPeriodPriceType(ild, (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodStartDate() : standardStartDate), (inAdvancePriceDate == true ? invoiceHeader.getNextPeriodEndDate() : endDate), plpc);
						ild.setDetailLineType(lineType);
						// A rent stop removed or kept uses the old values; otherwise the current
						// ones.
						if (correctionType == 110 && ((Integer) rentStops.get(i)).intValue() <= ((Integer) oldRentStop.get(i)).intValue())
						{
							prevPrice = ((Double) oldPrice.get(i)).doubleValue();
							prevDiscount = ((Double) oldDiscount.get(i)).doubleValue();
							prevQty = ((Integer) oldQuantity.get(i)).intValue();
						}
						else
						{
							prevPrice = ((Double) actualPrice.get(i)).doubleValue();
							prevDiscount = ((Double) actualDiscount.get(i)).doubleValue();
							prevQty = ((Integer) actualQuantity.get(i)).intValue();
						}
						ild.setInvPeriodPrice(prevPrice);
						ild.setInvPeriodDiscount(prevDiscount);
						ild.setInvQty(prevQty);

						if (correctionType == 110 && ((Integer) rentStops.get(i)).intValue() < ((Integer) oldRentStop.get(i)).intValue())
						{
							ild.setInvCalcPrice(((Double) oldCalcPrice.get(i)).doubleValue());
						}
						else
						{
							ild.setInvCalcPrice(((Double) calcPrice.get(i)).doubleValue());
						}

						if (lineType == 2)
							ild.setInvCalcAmount(0);
						else if (prevPrice != -999)
						{
							// A first detail over the full period (price type 1) is billed per
							// period: period price × periods × quantity, not by days.
							if (invoiceLineDetails.size() == 0 && ild.getRentPeriodPriceType() == 1)
							{
								ild.setInvCalcAmount(ABSUtil.round(ild.getInvPeriodPrice() * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod() * prevQty * (100 - prevDiscount) / (lineType != 1 && correctionType != 109 ? 100 : -100), decimals));
							}
							else
							{
								// e.g. calc price 0.50, 10 days, quantity 4, discount 10: 0.50 ×
								// 10 × 4 × 90 / 100 = 18.00, or −18.00 for line type 1.
								ild.setInvCalcAmount(ABSUtil.round(ild.getInvCalcPrice() * (ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1) * prevQty * (100 - prevDiscount) / (lineType != 1 && correctionType != 109 ? 100 : -100), decimals));
							}
						}

						// make an exact copy
						if (correctionType == 104 || correctionType == 106)
						{
							// The credit detail starts as a copy and is then given the old values.
							invoiceLineDetailCredit = (InvoiceLineDetail) ild.makeCopy();
						}
						switch (correctionType)
						{
						case 102:
							// Quantity corrections use code 101 for negative and 102 for other
							// quantities.
							idInvoiceCorrectionType = prevQty < 0 ? ((Integer) allInvoiceCorrectionTypesCodePerID.get("101")).intValue() : ((Integer) allInvoiceCorrectionTypesCodePerID.get("102")).intValue();
							break;
						case 104:
						case 106:
							invoiceLineDetailCredit.setCorrectionType(new InvoiceCorrectionType(idInvoiceCreditType));
							// old price
							prevOldPrice = ((Double) oldPrice.get(i)).doubleValue();
							prevOldDiscount = ((Double) oldDiscount.get(i)).doubleValue();
							prevOldQty = ((Integer) oldQuantity.get(i)).intValue();

							invoiceLineDetailCredit.setInvPeriodPrice(prevOldPrice);
							invoiceLineDetailCredit.setInvPeriodDiscount(prevOldDiscount);
							invoiceLineDetailCredit.setInvQty(prevOldQty);

							if (prevOldPrice != -999)
							{
								invoiceLineDetailCredit.setInvCalcPrice(((Double) oldCalcPrice.get(i)).doubleValue());
								// A credit detail over the full range is billed per period, like
								// the debit rule above.
								if (ildCreditLines.size() == 0 && invoiceLineDetailCredit.getEnddate().equals(endDate) && invoiceLineDetailCredit.getStartdate().equals(startDate))
								{
									invoiceLineDetailCredit.setInvCalcAmount(ABSUtil.round(invoiceLineDetailCredit.getInvPeriodPrice() * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod() * prevOldQty * (100 - prevOldDiscount) / -100.0, decimals));
								}
								else
								{
									invoiceLineDetailCredit.setInvCalcAmount(ABSUtil.round(invoiceLineDetailCredit.getInvCalcPrice() * (ABSUtil.getNoDaysInBetween(ild.getEnddate(), ild.getStartdate()) + 1) * prevOldQty * (100 - prevOldDiscount) / -100.0, decimals));
								}
							}
							break;
						case 110:
							// 110 when the stop was removed, 109 otherwise.
							idInvoiceCorrectionType = ((Integer) rentStops.get(i)).intValue() < ((Integer) oldRentStop.get(i)).intValue() ? ((Integer) allInvoiceCorrectionTypesCodePerID.get("110")).intValue() : ((Integer) allInvoiceCorrectionTypesCodePerID.get("109")).intValue();
							break;
						default:
							break;
						}
						if (correctionType >= 101)
						{
							ild.setCorrectionType(new InvoiceCorrectionType(idInvoiceCorrectionType));
						}
						if (correctionType == 104 || correctionType == 106)
						{
							invoiceLineDetailCredit.setCorrectionType(new InvoiceCorrectionType(idInvoiceCreditType));
							showDebugMessage(proxyPL, logProcessing, 3, "create invoiceLineDetailCredit with  price: " + invoiceLineDetailCredit.getInvPeriodPrice() + ", discount: " + invoiceLineDetailCredit.getInvPeriodDiscount() + ", calcPrice: " + invoiceLineDetailCredit.getInvCalcPrice() + ", amount: " + invoiceLineDetailCredit.getInvCalcAmount() + ", qty: " + invoiceLineDetailCredit.getInvQty() + ", for period: " + invoiceLineDetailCredit.getStartdate() + "  to : "
									+ invoiceLineDetailCredit.getEnddate());
							ildCreditLines.add(invoiceLineDetailCredit);
						}
						showDebugMessage(proxyPL, logProcessing, 3, "create invoiceLineDetail with  price: " + ild.getInvPeriodPrice() + ", discount: " + ild.getInvPeriodDiscount() + ", calcPrice: " + ild.getInvCalcPrice() + ", amount: " + ild.getInvCalcAmount() + ", qty: " + ild.getInvQty() + ", for period: " + ild.getStartdate() + "  to : " + ild.getEnddate());
						invoiceLineDetails.add(ild);
					}
				}
			}
		}
		// Credit details come after all debit details.
		if (ildCreditLines.size() > 0)
			invoiceLineDetails.addAll(ildCreditLines);
		return invoiceLineDetails;
	}

	protected void createInvoiceLines(Transaction trans, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList invoiceLineDetails, InvoiceHeader correctedIH, boolean inAdvance) throws ServerArchipelException
	{
		// Shorthand without progress listener or log.
		createInvoiceLines(null, null, trans, invoiceHeader, plpc, invoiceLineDetails, correctedIH, inAdvance);
	}

/**
	 * Consolidates the given invoice line details into product invoice lines, one per combination of
	 * detail line type, correction type, period, period price and period discount, together with
	 * their cost center invoice lines and weekly cost center report lines.
	 * @param trans
	 * @param invoiceHeader
	 * @param plpc
	 * @param invoiceLineDetails
	 * @throws ServerArchipelException
	 */
		private void createInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList invoiceLineDetails, InvoiceHeader correctedIH, boolean inAdvance) throws ServerArchipelException{
			// Totals per invoice line, reset for each key.
			long sumInvQty = 0;
			double sumInvCalcAmount = 0;
			InvoiceLineDetail ild = new InvoiceLineDetail();
			Hashtable allInvoiceLineDetailsPerInvoiceLine = new Hashtable();
			String keyInvoiceLine = "";
			for(Iterator it=invoiceLineDetails.iterator();it.hasNext();){
				ild = (InvoiceLineDetail)it.next();//get removal detail
				if(ild.getCorrectionType()!=null){
					pdInvoiceCorrectionType.loadInfo(trans, ild.getCorrectionType());
				}
				// Key: line type, correction code ("000" when none), start, end, period price and
				// discount as one string; details with the same key share one line.
				keyInvoiceLine =""+ild.getDetailLineType()+(ild.getCorrectionType()==null?"000":ild.getCorrectionType().getCode())+ild.getStartdate()+ild.getEnddate()+ild.getInvPeriodPrice()+ild.getInvPeriodDiscount();
				if(allInvoiceLineDetailsPerInvoiceLine.containsKey(keyInvoiceLine)){
					// invoiceLineDetails is reused as the group list; the loop still runs over the
					// original list.
					invoiceLineDetails = (ArrayList)allInvoiceLineDetailsPerInvoiceLine.get(keyInvoiceLine);
				} else {
					invoiceLineDetails = new ArrayList();
				}//if-else
				invoiceLineDetails.add(ild);
				allInvoiceLineDetailsPerInvoiceLine.put(keyInvoiceLine, invoiceLineDetails);
			}// for
			//for each invoice line get the sum of the qty and amount
			for (Enumeration allInvoiceLine = allInvoiceLineDetailsPerInvoiceLine.keys(); allInvoiceLine.hasMoreElements();){
				keyInvoiceLine = (String)allInvoiceLine.nextElement();
				sumInvQty = 0;
				sumInvCalcAmount = 0;
				Hashtable allCostCenterInvoiceLinesHT = new Hashtable();
				ArrayList invoiceLineDetailsPerInvoiceLine = (ArrayList)allInvoiceLineDetailsPerInvoiceLine.get(keyInvoiceLine);
				for(Iterator iter=invoiceLineDetailsPerInvoiceLine.iterator();iter.hasNext();){
					ild = (InvoiceLineDetail)iter.next();//get removal detail
					sumInvQty += ild.getInvQty();
					sumInvCalcAmount += ild.getInvCalcAmount();
					// Sample details (type 2) count in the totals but get no cost center invoice
					// line.
					if(ild.getDetailLineType()!=2){
						if(allCostCenterInvoiceLinesHT.containsKey(ild.getCostCenter())){
							CostCenterInvoiceLine ccil = (CostCenterInvoiceLine)allCostCenterInvoiceLinesHT.get(ild.getCostCenter());
							ccil.setQuantity(ccil.getQuantity()+ild.getInvQty());
							ccil.setAmount(ccil.getAmount()+ild.getInvCalcAmount());
							allCostCenterInvoiceLinesHT.put(ild.getCostCenter(),ccil);
						} else {
							CostCenterInvoiceLine ccil = new CostCenterInvoiceLine();
							ccil.setCostCenter(ild.getCostCenter());
							ccil.setQuantity(ild.getInvQty());
							ccil.setAmount(ild.getInvCalcAmount());
							allCostCenterInvoiceLinesHT.put(ild.getCostCenter(),ccil);
						}
					}
				}
				// ild is the group's last detail; its key fields are shared by the whole group.
				InvoiceLineProduct ilp = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],invoiceHeader,plpc.getProduct(),plpc.getSizeDefinition(),plpc.getFinishingMethod(),plpc.getCustomCode(),plpc.getCustomDescription(),plpc.getBillingMethod(),plpc.getSoilCountMethod(), ild.getInvCalcPrice(),ild.getInvPeriodDiscount(),sumInvQty,0, 0, sumInvCalcAmount, plpc.getProcessBU_ID(), plpc);
				ilp.setStartdate(ild.getStartdate());
				ilp.setEnddate(ild.getEnddate());
				ilp.setBasePrice(ild.getInvPeriodPrice());
				ilp.setInvoiceCorrectionType(ild.getCorrectionType());
				ilp.setCorrectedInvoiceHeader(correctedIH);
				ilp.setExtend(ild.getDetailLineType()!=2);
				// In advance: 8 for corrections, 40 for samples, 7 otherwise; in arrears 0.
				if(inAdvance){
					if (ild.getCorrectionType()!=null){
						ilp.setInvoiceLineSubType(8L);
					}else{
						ilp.setInvoiceLineSubType(ild.getDetailLineType()==2?
								40L:
									7L);
					}
				}else{//in arrears
					ilp.setInvoiceLineSubType(0L);
				}
				ArrayList allCostCenterInvoiceLines = new ArrayList();
				for (Enumeration allCostCenter = allCostCenterInvoiceLinesHT.keys(); allCostCenter.hasMoreElements();){
					allCostCenterInvoiceLines.add((CostCenterInvoiceLine)allCostCenterInvoiceLinesHT.get((CostCenter)allCostCenter.nextElement()));
				}//for
				ilp.setAllCostCenterInvoiceLines(allCostCenterInvoiceLines);//accumulated per invoice line
				//create the costcenterreport lines for each costcenterinvoice line
				Iterator ite = allCostCenterInvoiceLines.iterator();
				// Report lines cover the line's weeks per cost center.
				Date startDate = ild.getStartdate();
				Date endDate = ild.getEnddate();
				int minWeek = ABSUtil.getWeekNumber(startDate);
				int maxWeek = ABSUtil.getWeekNumber(endDate);
				// The first day of the start week uses the default Calendar first day of week.
				Date firstDateStartWeek = ABSUtil.getDateFromYearWeekDay(ABSUtil.getYearNumber(startDate),minWeek,Calendar.getInstance().getFirstDayOfWeek());
				Date lastDateEndWeek = ABSUtil.getDateFromYearWeekDay(ABSUtil.getYearNumber(endDate),maxWeek,ABSUtil.getLastDayOfWeek());
				ArrayList allCostCenterReportLines = new ArrayList();
				//when min week <= max week
				if(minWeek<=maxWeek){
					while(ite.hasNext()){
						CostCenterInvoiceLine costCenterInvLine = (CostCenterInvoiceLine)ite.next();
						for(int wk=minWeek;wk<=maxWeek;wk++){
							CostCenterReport cri = new CostCenterReport();
							cri.setCostCenter(costCenterInvLine.getCostCenter());
							cri.setYear(ABSUtil.getYearNumber(startDate));
							cri.setWeek(wk);
							//a partial first or last week gets the quantity prorated by the days of the week within the period
							if(wk==minWeek && ABSUtil.compareSQLDates(firstDateStartWeek,startDate)<0){
								// A partial first week is prorated: starting 3 days into it gives
								// quantity × 4/7, e.g. 7 becomes 4.0.
								int noDays = ABSUtil.getNoDaysInBetween(firstDateStartWeek, startDate);
								cri.setQuantity(costCenterInvLine.getQuantity()*(7-noDays)/7.0);
								cri.setAmount(costCenterInvLine.getAmount());
							}else if(wk==maxWeek && ABSUtil.compareSQLDates(endDate, lastDateEndWeek)<0){
								// A partial last week is prorated by the days of the week it
								// covers.
								int noDays = ABSUtil.getNoDaysInBetween(endDate,lastDateEndWeek);
								cri.setQuantity(costCenterInvLine.getQuantity()*(7-noDays)/7.0);
								cri.setAmount(costCenterInvLine.getAmount());
							} else {
								cri.setQuantity(costCenterInvLine.getQuantity());
								cri.setAmount(costCenterInvLine.getAmount());
							}//if-else
							allCostCenterReportLines.add(cri);
						}
					}
				}else{//when min week > max week: first create for start date and then for end date - this happens at the begin of the year
					while(ite.hasNext()){
						CostCenterInvoiceLine costCenterInvLine = (CostCenterInvoiceLine)ite.next();
						//first part for the start week
						for(int wk=minWeek;wk<=ABSUtil.getWeeksInYear(startDate);wk++){
							// Start weeks up to the year's last week.
							CostCenterReport cri = new CostCenterReport();
							cri.setCostCenter(costCenterInvLine.getCostCenter());
							cri.setYear(ABSUtil.getYearNumber(startDate));
							cri.setWeek(wk);
							//a partial first week gets the quantity prorated by the days of the week within the period
							if(wk==minWeek && ABSUtil.compareSQLDates(firstDateStartWeek,startDate)<0){
								int noDays = ABSUtil.getNoDaysInBetween(firstDateStartWeek, startDate);
								cri.setQuantity(costCenterInvLine.getQuantity()*(7-noDays)/7.0);
								cri.setAmount(costCenterInvLine.getAmount());
							}else {
								cri.setQuantity(costCenterInvLine.getQuantity());
								cri.setAmount(costCenterInvLine.getAmount());
							}//if-else
							allCostCenterReportLines.add(cri);
						}
						//create report lines for the rest - part of next year
						for(int wk=1;wk<=maxWeek;wk++){
							// Weeks of the next year up to the end week.
							CostCenterReport cri = new CostCenterReport();
							cri.setCostCenter(costCenterInvLine.getCostCenter());
							cri.setYear(ABSUtil.getYearNumber(endDate));
							cri.setWeek(wk);
							//a partial last week gets the quantity prorated by the days of the week within the period
							if(wk==maxWeek && ABSUtil.compareSQLDates(endDate, lastDateEndWeek)<0){
								int noDays = ABSUtil.getNoDaysInBetween(endDate,lastDateEndWeek);
								cri.setQuantity(costCenterInvLine.getQuantity()*(7-noDays)/7.0);
								cri.setAmount(costCenterInvLine.getAmount());
							} else {
								cri.setQuantity(costCenterInvLine.getQuantity());
								cri.setAmount(costCenterInvLine.getAmount());
							}//if-else
							allCostCenterReportLines.add(cri);
						}//for
					}
				}
				// The details stay attached to their invoice line.
				ilp.setAllCostCenterReportLines(allCostCenterReportLines);
				ilp.setAllInvoiceLineDetails(invoiceLineDetailsPerInvoiceLine);
			}// for
		}

//createInvoiceLines
		
	protected void createRENTInAdvanceCorrectionInvoiceLinesFromRQA(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, SelectionCriteria sc1, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, InvoiceHeader ih, Hashtable allInvoiceCorrectionTypesCodePerID, ArrayList allDipForCustAndPLPC, boolean corectionsOnly, Date standardStartDate) throws ServerArchipelException{
		// get the old costcenterhistinvdata for each DIP
		ArrayList allOldCCHID = pdCostCenterHistInvData.getCollection(trans, sc1);
		// Old history records indexed by distribution point; a later one replaces an earlier one.
		Iterator it = allOldCCHID.iterator();
		Hashtable allCCHIDperDipHT = new Hashtable(); 
		while(it.hasNext()){
			CostCenterHistInvData oldCCHID = (CostCenterHistInvData)it.next();
			allCCHIDperDipHT.put(oldCCHID.getDistributionPoint(), oldCCHID);
		}//while
		showDebugMessage(proxyPL, logProcessing, 3,"Create Corrections for the previous RENT in Advance, process RQA between "+ih.getNextPeriodStartDate()+" and "+ih.getNextPeriodEndDate());
		// Every date of the previous invoice's in-advance period, corrected with origin 1 in
		// correction mode.
		ArrayList allDatesInArrearPeriod = ABSUtil.calculateAllDatesInPeriod(ih.getNextPeriodStartDate(), ih.getNextPeriodEndDate());
		//create the correction RENT invoice lines from RQA for the next period of the previous invoice
		createRENTInvoiceLinesFromRQA(proxyPL, logProcessing, trans, invoiceHeader, plpc, allDatesInArrearPeriod, ih.getNextPeriodStartDate(), ih.getNextPeriodEndDate(), allDipForCustAndPLPC, true,allCCHIDperDipHT, allInvoiceCorrectionTypesCodePerID,true,1, corectionsOnly, false, standardStartDate);
	}

//createRENTInAdvanceCorrectionInvoiceLinesFromRQA
/**
 * Sets the rent period price type to 1 when the detail period, limited to the active period of the product,
 * equals the given period, otherwise to 0
 * @param ild
 * @param startDate
 * @param endDate
 */
	 protected  void setRentPeriodPriceType(InvoiceLineDetail ild, Date startDate,Date endDate, ProductListPerCustomer plpc){
		Date startDateP;
		Date endDateP;
		// The detail period is clipped to the plpc's active dates; failing helpers leave the
		// detail dates.
		try{
			startDateP = ABSUtil.getMaxDate(ild.getStartdate(), plpc.getDateActive());
			endDateP = ABSUtil.getMinDate(ild.getEnddate(), plpc.getDateInactive());
		}catch(Exception e){
			startDateP = ild.getStartdate();
			endDateP = ild.getEnddate();
		}//try-catch
		// A detail over the whole period, with the plpc active throughout, gives 1; a plpc
		// starting mid period gives 0.
		ild.setRentPeriodPriceType(ABSUtil.compareSQLDates(startDateP, startDate) == 0 && ABSUtil.compareSQLDates(endDateP, endDate) == 0?
				1:0);
	}
//setRentPeriodPriceType


    /**
     * Create the invoice line details for recurring INVOICE.
     * Next to the case when PLPC MinimumQuantity is given as number (possibly unequal to 0) on the
     * other hand the MinimumTurnAround can be unequal to 0, and the MinimumQuantity is always equal to 0.
     *
     * @param proxyPL,           to report progress
     * @param logProcessing,     to write log file
     * @param trans,             the database connection
     * @param invoiceHeader,     the invoice header Object
     * @param plpc,              the plpc where this command line source is originated from
     * @param defaultCostCenter, to get default cost center
     * @param rentStopFactor,    the factor to calculate the rest of the month when there is a rent stop
     * @param nonBusinessDaysInfo,       list of for non business days in the calending year
     * @param priceLists,        list of pricelists used in the deliveries
     * @throws ServerArchipelException
     */
    protected void createRENTInAdvanceInvoiceLinesFromRQA_BM2(ProxyCallbackProgressListener proxyPL,
                                                              ScheduledProcessLogFile logProcessing, Transaction trans,
                                                              InvoiceHeader invoiceHeader, ProductListPerCustomer plpc,
                                                              CostCenter defaultCostCenter, double rentStopFactor,
                                                              ArrayList nonBusinessDaysInfo, ArrayList priceLists)
            throws ServerArchipelException
    {
        // Bills the minimum quantity (or turnaround share) in advance, then corrects each rental
        // quantity adjustment of the current period by the weeks remaining after it.
        int quantity;
        double rentPrice;
        double discount;
        double notRoundAmount = 0;
        InvoiceLineProduct invLineAdvance;
        ArrayList costCenterReportLines;
        ArrayList costCenterInvoiceLines;
        Date firstDayOfCorrectionPeriod;
        Date lastDayOfCorrectionPeriod;
        ArrayList rqaForCorrection;
        ProductListPerCustomer oldPLPC;
        GenericPrice gPrice;


        showDebugMessage(proxyPL, logProcessing, 3, "Create BM2 Rent in Advance line From RQA");

        //PLPC is inactive in the in advance period, therefore we will skip the in advance part of this PLPC
        //and we will use it for correction
        if (ABSUtil.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getNextPeriodStartDate()) < 0) {
            showDebugMessage(proxyPL, logProcessing, 3, "Skip PLPC and use it for correction because ");
            showDebugMessage(proxyPL, logProcessing, 3, "Plpc.DateInactive = " + plpc.getDateInactive()
                        + " and InvoiceHeader.NextPeriodStartDate = " + invoiceHeader.getNextPeriodStartDate());

            // An inactive plpc in the next period is skipped for in advance.
            return;
        }

        //PLPC becomes active after the start of the in advance period,
        //therefore we will skip the in advance part of this PLPC
        //and we will use it for correction on the next month invoice
        if (ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getNextPeriodStartDate()) > 0) {
            showDebugMessage(proxyPL, logProcessing, 3, "Skip PLPC and use it on next month\u0092s invoice as a correction because ");
            showDebugMessage(proxyPL, logProcessing, 3, "Plpc.DateActive = " + plpc.getDateActive()
                        + " and InvoiceHeader.NextPeriodStartDate = " + invoiceHeader.getNextPeriodStartDate());


            // A plpc starting after the next period start is skipped for now.
            return;
        }

        //rent in advance
        boolean inAdvancePeriodIsRentStop = ((invoiceHeader.getRentStopStartDate() != null)
                                              && (invoiceHeader.getRentStopEndDate() != null)
                    && (ABSUtil.compareSQLDates(invoiceHeader.getRentStopStartDate(),
                        invoiceHeader.getNextPeriodStartDate()) == 0)
                    && (ABSUtil.compareSQLDates(invoiceHeader.getRentStopEndDate(),
                        invoiceHeader.getNextPeriodEndDate()) == 0));

        // Rent stop exactly over the next period skips the in-advance line.
        quantity = plpc.getMinimumQuantity();

        //if MinimumQuantity = 0, use (MinimumTurnAround % * RqaQty) as quantity to charge
        if (quantity == 0) {
            int rqaQuantity = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans,
                    invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition()
                                                                                        .getID(),
                                                                                        plpc.getFinishingMethod()
                                                                                            .getID(),
                                                                                            invoiceHeader
                                                                                                .getEndDate(), -1L,
                                                                                                -1, true);

            // Turnaround 25 percent of 50 pieces gives 12.5, rounded to 13.
            quantity = (int) Math.round((plpc.getMinimumTurnAround() * rqaQuantity) / 100.0);

            showDebugMessage(proxyPL, logProcessing, 4, "MinimumTurnAround=" + plpc.getMinimumTurnAround()
                        + ", rqaQuantity=" + rqaQuantity + ", Min quantity= "
                        + quantity);
        }
        rentPrice = -999;

        // Price at the next period start; frequency 115 converts it with 4.33; the plpc price is
        // the fallback.
        gPrice = pdPrices.findPrice(trans, 2, priceLists, plpc, invoiceHeader.getNextPeriodStartDate());

        if (gPrice != null) {
            rentPrice = gPrice.getPrice();

            if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
                //Convert the price to a monthly price (weekly price * 4.33) when needed
                rentPrice = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(
                            rentPrice, invoiceHeader, 4.33);

            }
        }

        //if after all we don't have price, get it from the plpc
        if (rentPrice == -999) {
            rentPrice = plpc.getCurrentPriceValue(2);
        }

        discount = plpc.getCurrentDiscountValue(2);

        if (!inAdvancePeriodIsRentStop) {
            if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
                if (rentPrice != -999) {
                    // Only frequency 115 gets an amount: 10 × 2.00 × 4.333 × 1 × 90/100 = 77.994.
                    notRoundAmount = quantity * rentPrice * 4.333 * rentStopFactor * (100
                                - discount) / 100.0;
                }
            }

            //create the cost center report linef for this invoice line
            costCenterReportLines = new ArrayList();
            costCenterInvoiceLines = new ArrayList();

            // The in-advance quantity is booked on the default cost center at the next period
            // start.
            insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter,
                invoiceHeader.getNextPeriodStartDate(), quantity);

            //The CostCenterInvoice.TurnoverAmount is rounded to Invoice amount decimals
            insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, defaultCostCenter, quantity,
                ABSUtil.round(notRoundAmount,
                    invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

            //Create invoiceline advance
            invLineAdvance = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],
                invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                plpc.getCustomCode(),
                plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), rentPrice, discount,
                quantity, 0, 0L,
                notRoundAmount, plpc.getProcessBU_ID(), 0, plpc);

            // Sub type 7 marks the in-advance line.
            invLineAdvance.setInvoiceLineSubType(7L);

            invLineAdvance.setAllCostCenterReportLines(costCenterReportLines);
            invLineAdvance.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        }
        //create correction rent rqa because rent is in advance

        firstDayOfCorrectionPeriod = invoiceHeader.getStartDate();
        lastDayOfCorrectionPeriod = invoiceHeader.getEndDate();
        // Adjustments of the current period become the correction lines.
        rqaForCorrection = pdRentalQuantityAdjustment.getRQAPerPLPC(trans,
                invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
                plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                firstDayOfCorrectionPeriod, lastDayOfCorrectionPeriod);

        //Create a correction line for each adjustment in the correction period
        if ((rqaForCorrection != null) && (rqaForCorrection.size() > 0)) {
            showDebugMessage(proxyPL, logProcessing, 3,
                    "Create Corrections for the previous RENT in Advance " + "between "
                    + firstDayOfCorrectionPeriod + " and " + lastDayOfCorrectionPeriod);

            int numberOfWeeks = 0;
            int minimumQuantity = plpc.getMinimumQuantity();
            double minimumTurnAround = plpc.getMinimumTurnAround();
             int oldPLPC_dateInactive_DayOfMonth = 0;

            //Check if the minimum quantity or turnaround changed during the correction period
            oldPLPC = pdProductListPerCustomer.getProductListPerCustomer(trans,
                    firstDayOfCorrectionPeriod,
                    invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(),
                    plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),
                    plpc.getBillingMethod(), true, false, false, false);

            // A different plpc at the correction start with other minimums supplies the minimums,
            // price and end day of month.
            if ((oldPLPC != null) && (oldPLPC.getID() != plpc.getID())
                    && ((oldPLPC.getMinimumQuantity() != plpc.getMinimumQuantity())
                        || (oldPLPC.getMinimumTurnAround() != plpc.getMinimumTurnAround()))) {
                minimumQuantity = oldPLPC.getMinimumQuantity();
                oldPLPC_dateInactive_DayOfMonth = ABSUtil.getDayOfMonth(oldPLPC.getDateInactive());

                //if MinimumQuantity = 0, use (MinimumTurnAround % * RqaQty) as quantity to charge
                if (minimumQuantity == 0) {
                    minimumTurnAround = oldPLPC.getMinimumTurnAround();

                    showDebugMessage(proxyPL, logProcessing, 4, "MinimumTurnAround for Correction="
                                + minimumTurnAround);
                } else {
                    showDebugMessage(proxyPL, logProcessing, 4, "MinimumQuantity for Correction="
                                + minimumQuantity);
                }

                rentPrice = oldPLPC.getCurrentPriceValue(2);
            } else {
                gPrice = pdPrices.findPrice(trans, 2, priceLists, plpc, invoiceHeader.getStartDate());

                if (gPrice != null) {
                    rentPrice = gPrice.getPrice();
                }
            }


            Iterator itRQA = rqaForCorrection.iterator();
            quantity = 0;

            while (itRQA.hasNext()) {
                RentalQuantityAdjustment rqa = (RentalQuantityAdjustment) itRQA.next();

                int closedDaysNumber = 0;

                // Closed days between adjustment and period end, read from index 2.
                nonBusinessDaysInfo = pdNonBusinessDay.getClosedDayForCustomerToInvoice(trans,
                        invoiceHeader.getCustomer().getID(), rqa.getAdjustmentDate(),
                        invoiceHeader.getEndDate(), 4);

                if (nonBusinessDaysInfo.size() > 0) {
                    closedDaysNumber = ((Integer) nonBusinessDaysInfo.get(2)).intValue();
                }

                int rqa_DayOfMonth = ABSUtil.getDayOfMonth(rqa.getAdjustmentDate());

                // numbers of weeks
                if (rqa_DayOfMonth > oldPLPC_dateInactive_DayOfMonth) {
                        // Weeks remaining, rounded up: day 10 with no closed days gives (30 − 10 −
                        // 0 + 6)/7 = 3.
                        numberOfWeeks = (30 - rqa_DayOfMonth - closedDaysNumber + 6) / 7;
                } else {
                     numberOfWeeks = (oldPLPC_dateInactive_DayOfMonth - rqa_DayOfMonth - closedDaysNumber + 6) / 7;
                }

                //if MinimumQuantity = 0, use (MinimumTurnAround % * RqaQty) as quantity to charge
                if (minimumQuantity == 0) {
                     // Turnaround share times weeks, or minimum quantity times weeks.
                     quantity = (int) Math.round((rqa.getQuantity() * minimumTurnAround * numberOfWeeks) / 100.0);
                    } else {
                         quantity = minimumQuantity * numberOfWeeks;
                      }

                showDebugMessage(proxyPL, logProcessing, 4, "numberOfWeeks=" + numberOfWeeks + ",rqa AdjustmentDate=" + rqa.getAdjustmentDate());

                costCenterReportLines = new ArrayList();
                costCenterInvoiceLines = new ArrayList();

                if (invoiceHeader.getInvoiceFrequency().getID() == 115L) {
                    if (rentPrice != -999) {
                        // For frequency 115 the correction amount is quantity × price without
                        // discount.
                        notRoundAmount = quantity * rentPrice;
                    }
                }

                insertOrUpdateCostCenterReport(costCenterReportLines, defaultCostCenter,
                    rqa.getAdjustmentDate(), quantity);

                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, defaultCostCenter, quantity,
                    ABSUtil.round(notRoundAmount,
                        invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

                InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing,
                        invoiceLineTypes[1], invoiceHeader,
                        plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
                        plpc.getCustomCode(), plpc.getCustomDescription(),
                        plpc.getBillingMethod(), plpc.getSoilCountMethod(), rentPrice, discount,
                        quantity, 0, 0L, notRoundAmount, plpc.getProcessBU_ID(), 0, plpc);

                // Sub type 8 marks each adjustment's correction line.
                invLine.setInvoiceLineSubType(8L);

                invLine.setInventoryQty(rqa.getQuantity());
                invLine.setMinPercentage(minimumTurnAround);
                // The remaining weeks are stored on the line with the adjustment date as start.
                invLine.setNumberOfWeeks(numberOfWeeks);
                invLine.setStartdate(rqa.getAdjustmentDate());
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
            }
        }
    }

    /**
     * Create the invoice lines for a down payment.
     * When down payments are given, a charge line is created for each of them and linked to it;
     * otherwise a credit line is created for each given down payment invoice line.
     *
     * @param customerDownPayments, the down payments to charge
     * @param customerDownPaymentInvLines, receives the charged lines, or holds the lines to credit
     * @throws ServerArchipelException
     */
    protected void createDownPaymentInvoiceLine(ProxyCallbackProgressListener proxyPL,
                ScheduledProcessLogFile logProcessing, Transaction trans,
                InvoiceHeader invoiceHeader, ArrayList<CustomerDownPayment> customerDownPayments,
                ArrayList<CustomerDownPaymentInvLine> customerDownPaymentInvLines)
                throws ServerArchipelException
    {
        InvoiceLineVarious invLine;
        ArrayList costCenterReportLines;
        ArrayList costCenterInvoiceLines;
        // Down payment report lines are booked on the year and week of the invoice end date.
        int year = ABSUtil.getYearNumberOfWeek(invoiceHeader.getEndDate());
        int week = ABSUtil.getWeekNumber(invoiceHeader.getEndDate());

        // Charging takes precedence: when both lists are given, only the down payments are charged
        // and their lines appended.
        if (customerDownPayments != null) {
            //charge
            for(CustomerDownPayment cdp : customerDownPayments) {
                costCenterReportLines = new ArrayList();
                costCenterInvoiceLines = new ArrayList();

                showDebugMessage(proxyPL, logProcessing, 2, "CustomerDownPayment " + cdp.getAmount() + ", startDate=" + cdp.getStartDate());
                //CostCenterReport for the down payment
                insertOrUpdateCostCenterReport(costCenterReportLines, cdp.getCostCenter(), year, week, 1.0, cdp.getAmount());

                //store the invoice line amount in the cost center invoice line
                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, cdp.getCostCenter(), 1.0, cdp.getAmount());

                // Each down payment becomes a quantity 1 line of type 32 at its rounded amount.
                invLine = createVariousInvoiceLine(proxyPL, logProcessing,
                        invoiceLineTypes[32], invoiceHeader, "-",
                        getInvLineDescription(invoiceLineTypes[32],
                            invoiceHeader.getCustomer().getLanguage()), 1.0, 0.0, 0.0,
                        ABSUtil.round(cdp.getAmount(),
                            invoiceHeader.getCurrency().getInvoiceAmountDecimals()),
                        session.getCurrentBusinessUnit().getID());

                invLine.setInvoiceLineSubType(0L);
                invLine.setAllCostCenterReportLines(costCenterReportLines);
                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
                // Down payment lines cannot be adjusted.
                invLine.setAdjustmentPermitted(false);

                // The link between down payment and its line is added to the caller's list.
                CustomerDownPaymentInvLine cdpil = new CustomerDownPaymentInvLine();
                cdpil.setCustomerDownPayment(cdp);
                cdpil.setInvoiceLine(invLine);
                customerDownPaymentInvLines.add(cdpil);
                invLine.setCostCenter(cdp.getCostCenter());
            }
        } else if (customerDownPaymentInvLines != null) {
            //credit
            for(CustomerDownPaymentInvLine cdpil : customerDownPaymentInvLines) {
                showDebugMessage(proxyPL, logProcessing, 2, "CustomerDownPaymentInvLine " + cdpil.getInvoiceLine().getAmount() + ", invoiceNumber=" + cdpil.getInvoiceLine().getRemark());
                // The credit line negates quantity and amount and reuses the original cost center
                // lines and remark.
                InvoiceLineVarious creditInvoiceLine = createVariousInvoiceLine(proxyPL, logProcessing,
                        invoiceLineTypes[32], invoiceHeader, "-",
                        getInvLineDescription(invoiceLineTypes[32
                        ], invoiceHeader.getCustomer().getLanguage()),
                        -cdpil.getInvoiceLine().getBilledQty(), 0.0, 0.0,
                        -cdpil.getInvoiceLine().getAmount(),
                        session.getCurrentBusinessUnit().getID());

                creditInvoiceLine.setInvoiceLineSubType(1L);
                creditInvoiceLine.setAllCostCenterInvoiceLines(cdpil.getInvoiceLine().getAllCostCenterInvoiceLines());
                creditInvoiceLine.setAllCostCenterReportLines(cdpil.getInvoiceLine().getAllCostCenterReportLines());
                creditInvoiceLine.setRemark(cdpil.getInvoiceLine().getRemark());
                creditInvoiceLine.setAdjustmentPermitted(false);
                // The credit line is stored on the link so it can be traced back.
                cdpil.setCreditInvoiceLine(creditInvoiceLine);
                creditInvoiceLine.setCostCenter(cdpil.getCustomerDownPayment().getCostCenter());
            }
        }
    }
}
