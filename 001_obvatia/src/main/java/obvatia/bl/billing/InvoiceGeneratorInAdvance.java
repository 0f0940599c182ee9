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

public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {
	//the date until which the rent quantities are calculated by differences
	protected int lastYearSQMats = 0;
	/**
	 * Reference square quantities per year and week, used by the rent calculation by differences.
	 */
	protected int lastWeekSQMats = 0;
	protected int lastYearSQSets = 0;
	protected int lastWeekSQSets = 0;
	protected int lastYearSQItemsInCirculation = 0;
	protected int lastWeekSQItemsInCirculation = 0;

	protected InvoiceHeader previousIH;
	/**
	 * The in-advance invoices still to be corrected. The corrections logic reads only the first
	 * one.
	 */
	protected ArrayList previousIHsInAdvanceToCorrect;

	boolean useReferenceSQMats = false;
	boolean useReferenceSQItems = false;


	public InvoiceGeneratorInAdvance(Session session) throws ServerArchipelException {
		super(session);
	}

	protected void createRENTInAdvanceInvoiceLinesFromSDL(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, 
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, java.sql.Date startDateCorrections, java.sql.Date endDateCorrections, 
			int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections, ArrayList correctionInvoiceLines, ArrayList priceLists) throws ServerArchipelException {
		java.sql.Date startDate = invoiceHeader.getNextPeriodStartDate();
		//Prepare standard delivery line info
		if(invoiceHeader.isShouldGetInAdvanceLines()){
			// With the corrections-in-advance module, and when the next period starts before the
			// invoice end date, SDLs are read from the end date on, because the earlier part is
			// covered by the corrections.
			ArrayList standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(trans, plpc.getID(), 
				(hasModuleCorrectionsInvoicesInAdvance && ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0)?invoiceHeader.getEndDate():invoiceHeader.getNextPeriodStartDate(), 
					invoiceHeader.getNextPeriodEndDate(), true, 0);
			if(standardDeliveryLines != null && standardDeliveryLines.size() > 0) {
				//for BDE
				if(hasBDE && invoiceHeader.getNextPeriodStartDate() != null && previousIH != null && previousIH.getNextPeriodStartDate() == null && 
						ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && 
						ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate()) == ABSUtil.getWeekNumber(previousIH.getEndDate())){
					startDate = ABSUtil.getDatePlusDays(invoiceHeader.getNextPeriodStartDate(), 7);
				}
				// When the in-arrear period is not processed, the week fill starts at the start
				// date (which may have been moved by the BDE shift). Otherwise it uses the same
				// start date as the SDL query above.
				fillDeliveryWeeksPerYear(standardDeliveryLines, (doNotProcessInArrearPeriod)?startDate:
					(hasModuleCorrectionsInvoicesInAdvance && ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0)?invoiceHeader.getEndDate():invoiceHeader.getNextPeriodStartDate(), 
							invoiceHeader.getNextPeriodEndDate());
				showDebugMessage(proxyPL, logProcessing, 3,"Create RENT in Advance line, process SDL between "+((hasModuleCorrectionsInvoicesInAdvance && ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), invoiceHeader.getEndDate()) < 0)?invoiceHeader.getEndDate():invoiceHeader.getNextPeriodStartDate())+" and "+invoiceHeader.getNextPeriodEndDate());

				if (plpc.isRentPriceFrequency() ) {//there are prices per changes per week
					showDebugMessage(proxyPL, logProcessing, 3,"Rent price frequency");
					createRENTInAdvanceInvoiceLinesFromSDL(proxyPL, logProcessing, trans, invoiceHeader, plpc, standardDeliveryLines, priceLists);
				} 
				else {//there are prices per period/month only
					showDebugMessage(proxyPL, logProcessing, 3,"Rent price no frequency");
					// For size code "*" the lines are generated per dummy PLPC built from the
					// SDLs, not per this PLPC.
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
		// The corrections for earlier in-advance invoices are computed for every call, even when
		// no in-advance lines are wanted.
		ArrayList standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(trans, plpc.getID(), startDateCorrections, 
				endDateCorrections, true, 0);
		if(standardDeliveryLines != null){
			// With a rent period of 1 the corrections are built as additions only.
			boolean justAdditions = invoiceHeader.getCustomer().getRentPeriod() == 1;
			//for BDE
			if(!hasBDE || invoiceHeader.getNextPeriodStartDate() == null || previousIH == null || previousIH.getNextPeriodStartDate() != null){
				ArrayList buffer = previousIHsInAdvanceToCorrect;
				// Only element 0 of the buffer is read, and it must not be null.
				if(buffer != null && buffer.get(0) != null){
					java.sql.Date nextInAdvanceStartDate = ((InvoiceHeader)buffer.get(0)).getNextPeriodStartDate();
					InvoiceHeader beforePreviousIH = pdInvoiceHeader.getPreviousFinalInvoice(trans, invoiceHeader.getCustomer().getID(), nextInAdvanceStartDate, ((InvoiceHeader)buffer.get(0)).getID());
					if(hasBDE && invoiceHeader.getNextPeriodStartDate() != null && beforePreviousIH != null && beforePreviousIH.getNextPeriodStartDate() == null && 
							ABSUtil.getABSDayOfWeek(beforePreviousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && 
							ABSUtil.getWeekNumber(nextInAdvanceStartDate) == ABSUtil.getWeekNumber(beforePreviousIH.getEndDate())){
						// The start year and week are derived again from the shifted date, so that
						// the week 1 that follows week 52 gets the next year.
						startDateCorrections = ABSUtil.getDatePlusDays(startDateCorrections, 7);
						startYearCorrections = ABSUtil.getYearNumberOfWeek(startDateCorrections);
						startWeekCorrections = ABSUtil.getWeekNumber(startDateCorrections);
					}
				}
			}
			else{
				// This branch only runs with BDE, a next period start, and a previous invoice
				// without a next period start. Then previousIH is not null here.
				if(ABSUtil.getABSDayOfWeek(previousIH.getEndDate()) >= ABSUtil.fromJavaToABSDayOfWeek(5) && 
						ABSUtil.getWeekNumber(startDateCorrections) == ABSUtil.getWeekNumber(previousIH.getEndDate())){
					startDateCorrections = ABSUtil.getDatePlusDays(startDateCorrections, 7);
					startYearCorrections = ABSUtil.getYearNumberOfWeek(startDateCorrections);
					startWeekCorrections = ABSUtil.getWeekNumber(startDateCorrections);
				}
			}
			// The corrections stop at the inactive date of the PLPC when that date is not after
			// the corrections end.
			fillDeliveryWeeksPerYear(standardDeliveryLines, startDateCorrections, 
					(ABSUtil.compareSQLDates(plpc.getDateInactive(), endDateCorrections) <= 0)?plpc.getDateInactive():endDateCorrections);
			showDebugMessage(proxyPL, logProcessing, 3,"Create Corrections for the previous RENT in Advance, process SDL between "+startDateCorrections+" and "+endDateCorrections);
			
			if(plpc.getSizeDefinition().getCode().equals("*")){
				ArrayList dummyPLPCs = getDummyPLPCLinesFromSDL_NeglectPricesAndDates(trans, invoiceHeader, plpc, standardDeliveryLines);
				if(dummyPLPCs != null){
					Iterator itDummy = dummyPLPCs.iterator();
					while(itDummy.hasNext()){
						ProductListPerCustomer dummyPLPC = (ProductListPerCustomer)itDummy.next();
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

	protected void createRENTInAdvanceInvoiceLinesFromSDL(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, 
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList standardDeliveryLines, ArrayList priceLists) throws ServerArchipelException {
		// The period price and discount are read once. They are used for every group unless the
		// price is looked up per frequency.
		double priceNoFreq = plpc.getCurrentPriceValue(2);
		double discount = plpc.getCurrentDiscountValue(2);
		DeliveryScheme previousDeliveryScheme = null;

		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		ArrayList invoiceLineAdditions = new ArrayList();

		ArrayList weeksPerYear = new ArrayList();
		Iterator itSDL = standardDeliveryLines.iterator();
		long fixedQty = 0;
		while(itSDL.hasNext()){
			StandardDeliveryLine sdl = (StandardDeliveryLine)itSDL.next();
			fixedQty += sdl.getFixedRentQuantity();

			showDebugMessage(proxyPL, logProcessing, 5, "StdDelLineID="+sdl.getID()+", delScheme="+((sdl.getDeliveryScheme() != null)?sdl.getDeliveryScheme().getCode():"null")+
					((sdl.getDeliveryScheme() != null)?", frequency="+sdl.getDeliveryScheme().getFrequency():"")+", costCenterID= "+sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter().getID()
					+", fixedRentQty="+sdl.getFixedRentQuantity()+", delivery weeks/year (YYYYWW)="+sdl.getAllDeliveryWeeksPerYear());
			// A new group starts when the delivery scheme changes, or when the scheme is the same
			// but its weeks neither follow nor precede the weeks collected so far. Nothing is
			// flushed while no cost center report line has been collected yet.
			if(costCenterReportLines.size() > 0 && //alternative definition for: sdl.getDeliveryScheme() = previousDeliveryScheme
					((previousDeliveryScheme == null && sdl.getDeliveryScheme() != null) || 
							(previousDeliveryScheme != null && sdl.getDeliveryScheme() != null && !previousDeliveryScheme.getCode().equals(sdl.getDeliveryScheme().getCode())) || 
							(previousDeliveryScheme != null && sdl.getDeliveryScheme() != null && previousDeliveryScheme.getCode().equals(sdl.getDeliveryScheme().getCode()) && 
									!canCompressSdls(weeksPerYear,sdl.getAllDeliveryWeeksPerYear())))){//same scheme, but weeks do not continue each other
				// The flush only happens when the current SDL has a fixed rent quantity. With a
				// zero quantity the collected lines are still discarded below, so the earlier
				// group is dropped without an invoice line.
				if(sdl.getFixedRentQuantity() != 0) {
					createOrUpdateRENTInAdvanceInvoiceLineFromSDL(trans, proxyPL, logProcessing, invoiceHeader, costCenterReportLines, costCenterInvoiceLines, invoiceLineAdditions, 
							priceNoFreq, discount, plpc, weeksPerYear, previousDeliveryScheme, priceLists);
				}
				costCenterReportLines = new ArrayList();
				costCenterInvoiceLines = new ArrayList();
				invoiceLineAdditions = new ArrayList();
				weeksPerYear = new ArrayList();
			}
			// previousYear and previousWeek start again for each SDL, so the first week of every
			// SDL closes the group collected before it.
			int previousYear = 0;
			int previousWeek = 0;
			Iterator itYW = sdl.getAllDeliveryWeeksPerYear().iterator();
			while(itYW.hasNext()){
				int deliveryYearWeek = ((Integer)itYW.next()).intValue();
				// A delivery week is encoded as year*100 + week, so 202352 splits into year 2023
				// and week 52.
				int year = deliveryYearWeek/100;
				int week = deliveryYearWeek - year*100;
				// A gap in the weeks closes the group collected so far and starts a new one. On
				// the first week previousYear and previousWeek are still 0, so the group collected
				// before is closed here too.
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
				// A week is kept only once in the group, even when several SDLs deliver in it.
				if(!weeksPerYear.contains(deliveryYearWeek)) 
					weeksPerYear.add(deliveryYearWeek);
				if(sdl.getFixedRentQuantity() != 0) {
					//create the addition
					insertOrUpdateInvoiceLineAddition(invoiceLineAdditions, null, year, 
							week, sdl.getFixedRentQuantity(), 1, true);//Add addition
					//create the cost center report
					insertOrUpdateCostCenterReport(costCenterReportLines, sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), year, 
							week, sdl.getFixedRentQuantity(), true);//Add QtyAdd
					//create the cost center invoice line
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, sdl.getProductListPerDistrPoint().getDistributionPoint().getCostCenter(), 
							sdl.getFixedRentQuantity(), (double)0, false, true);//Add QtyToBill
				}

				previousYear = year;
				previousWeek = week;
			}
			previousDeliveryScheme = sdl.getDeliveryScheme();
		}
		// The last open group is flushed only if some SDL had a non-zero fixed quantity.
		// Quantities can cancel out, so a sum of 3 and -3 gives 0 and nothing is flushed.
		if(fixedQty != 0) {
			createOrUpdateRENTInAdvanceInvoiceLineFromSDL(trans, proxyPL, logProcessing, invoiceHeader, costCenterReportLines, costCenterInvoiceLines, invoiceLineAdditions, 
					priceNoFreq, discount, plpc, weeksPerYear, previousDeliveryScheme, priceLists);
		}
	}

	//true if the SDL's delivery weeks directly follow or precede the collected weeks (also across the year end)
	private boolean canCompressSdls(ArrayList weeksPerYear, ArrayList sdlDeliveryWeeks){ 
		if(weeksPerYear == null || weeksPerYear.size() == 0)
			return false;
		if(sdlDeliveryWeeks == null || sdlDeliveryWeeks.size() == 0)
			return false;
		// Two checks are made: whether the first SDL week and the last collected week are
		// consecutive, and whether the last SDL week and the first collected week are. An empty
		// list on either side never compresses.
		int deliveryYearWeek = ((Integer)sdlDeliveryWeeks.iterator().next()).intValue();
		int year = deliveryYearWeek/100;
		int week = deliveryYearWeek - year*100;
		deliveryYearWeek = ((Integer)weeksPerYear.get(weeksPerYear.size()-1)).intValue();
		boolean b = ABSUtil.areWeeksConsecutive(year, week, deliveryYearWeek/100, deliveryYearWeek - (deliveryYearWeek/100)*100);
		if(b)
			return true;
		deliveryYearWeek = ((Integer)sdlDeliveryWeeks.get(sdlDeliveryWeeks.size()-1)).intValue();
		year = deliveryYearWeek/100;
		week = deliveryYearWeek - year*100;
		deliveryYearWeek = ((Integer)weeksPerYear.get(0)).intValue();
		b = ABSUtil.areWeeksConsecutive(year, week, deliveryYearWeek/100, deliveryYearWeek - (deliveryYearWeek/100)*100);
		return b;
	}

	protected void createOrUpdateRENTInAdvanceInvoiceLineFromSDL(Transaction trans, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			InvoiceHeader invoiceHeader, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList additionInvoiceLines, double priceNoMatterFrequency, 
			double discount, ProductListPerCustomer plpc, ArrayList weeksPerYear, DeliveryScheme previousDeliveryScheme, ArrayList priceLists) throws ServerArchipelException {
		//Create Rent in Advance lines
		String previousDeliverySchemeCode = "";
		int frequency = 0;
		if(previousDeliveryScheme != null) {
			previousDeliverySchemeCode = previousDeliveryScheme.getCode();
			frequency = previousDeliveryScheme.getFrequency();
		}
		double price = priceNoMatterFrequency;
		if (plpc.isRentPriceFrequency() ) {//there are prices per changes per week
			GenericPrice gPrice = pdPrices.findChangesPerWeekPrice(trans, plpc.getRentType(hasUnderUse), frequency, invoiceHeader.getCustomer().getID(), 
					plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 
					(plpc.getDateActive() != null && ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getEndDate()) > 0)?invoiceHeader.getNextPeriodEndDate():invoiceHeader.getEndDate());
			// -999 marks that no changes-per-week price was found. The later steps test for this
			// value and keep it instead of computing with it.
			price = (gPrice == null)?-999:gPrice.getPrice();
			showDebugMessage(proxyPL, logProcessing, 4,"Frequency="+frequency+", date="+invoiceHeader.getEndDate()+", Price="+price);
		}
		if(inAdvancePriceDate == 1){
			double priceInAdv = getRentPriceAtDate(trans, plpc, invoiceHeader, priceLists, frequency);
			// A missing price at the in-advance date leaves the earlier price in place.
			if(priceInAdv != -999)
				price = priceInAdv;//otherwise take the price as before
		}
		else {
			if(isInvoiceFuturePrice)
				price = getRentPriceInFuture(trans, plpc, invoiceHeader, priceLists, frequency);
		}
		// The net price is only computed from a real price. The discount is then set to zero so it
		// is not applied twice.
		if(isNETPRICEONINVOICE && price != -999){				
			//If the net price has to be displayed on the invoice
			//then price incl. coef. - (price incl. coef. x discount)
			price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
			// The discount is already part of the net price here.
			discount = (double)0;
		}

		//Check if not already existent for same product, sizecat, finmet, delivery scheme, weeks and price
		Iterator it;
		InvoiceLine crtInvLine;
		if(invoiceHeader.getInvoiceLines() != null){
			it = invoiceHeader.getInvoiceLines().iterator();
			while(it.hasNext()){
				crtInvLine = (InvoiceLine)it.next();
				// An existing line is reused only if product, size, finishing method, delivery
				// scheme code, the exact set of weeks (checked with containsAll both ways) and the
				// price all match. Then the new cost center data is merged into that line instead
				// of creating a duplicate.
				if(crtInvLine.getInvoiceLineType().getType() == 1 && crtInvLine.getInvoiceLineSubType() == 7 &&
						((InvoiceLineProduct)crtInvLine).getProduct().equals(plpc.getProduct()) &&
						((InvoiceLineProduct)crtInvLine).getSizeDefinition().equals(plpc.getSizeDefinition()) && 
						((InvoiceLineProduct)crtInvLine).getFinishingMethod().equals(plpc.getFinishingMethod()) && 
						((((InvoiceLineProduct)crtInvLine).getDeliverySchemeCode() == null && previousDeliverySchemeCode == null) ||
								(((InvoiceLineProduct)crtInvLine).getDeliverySchemeCode() != null && previousDeliverySchemeCode != null && ((InvoiceLineProduct)crtInvLine).getDeliverySchemeCode().equals(previousDeliverySchemeCode))) &&
								((InvoiceLineProduct)crtInvLine).getWeeksOfYear().containsAll(weeksPerYear) &&
								weeksPerYear.containsAll(((InvoiceLineProduct)crtInvLine).getWeeksOfYear()) &&
								crtInvLine.getPrice() == price){
					mergeCostCenterInvoiceLines(crtInvLine.getAllCostCenterInvoiceLines(), costCenterInvoiceLines);
					mergeCostCenterReportLines(crtInvLine.getAllCostCenterReportLines(), costCenterReportLines);
					mergeInvoiceLineAdditions(crtInvLine.getAllInvoiceLineAdditions(), additionInvoiceLines);
					//Update the quantity and prices
					//Update InvoiceLine : quantity and amount	
					double quantity = processCostCenterReport(crtInvLine.getAllCostCenterReportLines(), price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
					double amount = processCostCenterInvoiceWithPriceCoefficient(crtInvLine.getAllCostCenterInvoiceLines(), price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
					crtInvLine.setBilledQty(quantity);
					crtInvLine.setAmount(amount);
					// The line was updated, so no new line is created.
					return;
				}
			}
		}
		InvoiceLine invLine = createInvoiceLine(trans, proxyPL, logProcessing, invoiceHeader, costCenterReportLines, costCenterInvoiceLines, additionInvoiceLines, price, discount, plpc, previousDeliverySchemeCode, 1, 7);
		// Only a created line gets the week set that was used for matching later groups.
		if (invLine != null) {
			((InvoiceLineProduct) invLine).setWeeksOfYear(weeksPerYear);
		}
	}

}
