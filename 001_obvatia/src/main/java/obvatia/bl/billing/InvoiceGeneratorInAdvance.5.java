package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQMatInCirculation;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Class that handles the invoices in advance, on current invoiced period Used for
 * invoices with product invoice lines with type = IN ADVANCE
 * 
 */
public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {

	protected int lastYearSQMats = 0;
	protected int lastWeekSQMats = 0;
	protected ArrayList previousIHsInAdvanceToCorrect;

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

		ArrayList allDIPs = getAllDistributionPoints(plpc, sqMatInCirculationLines);

		ArrayList costCenterReportLines_PLUS = new ArrayList();
		ArrayList costCenterInvoiceLines_PLUS = new ArrayList();
		ArrayList invoiceLineAdditions_PLUS = new ArrayList();
		ArrayList costCenterReportLines_MINUS = new ArrayList();
		ArrayList costCenterInvoiceLines_MINUS = new ArrayList();
		ArrayList invoiceLineAdditions_MINUS = new ArrayList();
		ArrayList costCenterReportLinesAdvance = new ArrayList();
		ArrayList costCenterInvoiceLinesAdvance = new ArrayList();
		ArrayList costCenterReportLinesAdvanceForSampleProduct = new ArrayList();
		ArrayList costCenterInvoiceLinesAdvanceForSampleProduct = new ArrayList();
		ArrayList costCenterReportLinesArrear = new ArrayList();
		ArrayList costCenterInvoiceLinesArrear = new ArrayList();

		// If the product list becomes inactive inside the period, before the date up to which
		// corrections run, the correction end is moved back to the last full week before the
		// inactive date. It is never moved past the invoice end date.
		if (plpc.getDateUtilCorrection() != null &&
				ABSUtil.compareSQLDates(plpc.getDateInactive(),plpc.getDateUtilCorrection())<0 &&
				ABSUtil.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getEndDate())<0) {
			//plcs is expired before end of the period and the correction should be done till the 
			//expiration date instead of the end of period 
			java.sql.Date correctionEndDate = invoiceHeader.getEndDate();
			// If the minimum cannot be computed, the invoice end date is used as the correction
			// end.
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

		// A product list that starts after the period start has its correction range begin at its
		// own active date.
		if (ABSUtil.compareSQLDates(plpc.getDateActive(),invoiceHeader.getStartDate())>0) {
			//plcs is started later on the active period and the correction should be done till the active date instead of the start of period 
			java.sql.Date correctionStartDate = invoiceHeader.getStartDate();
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


		// A contract coefficient of 0 is treated as 1, so that it does not zero out amounts.
		double coef = invoiceHeader.getCustomer().getContractCoefficient()==0?1:invoiceHeader.getCustomer().getContractCoefficient(); 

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
		
		
		// The advance period ends at the last end of week before the next period's end date. This
		// end is used both for the week range and for the date check on the SQMats.
		java.sql.Date previousEndOfWeek = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getNextPeriodEndDate());
		
		int nextEndYear = ABSUtil.getYearNumberOfWeek(previousEndOfWeek);
		int nextEndWeek = ABSUtil.getWeekNumber(previousEndOfWeek);

		//if the period is within the same year, but spans in 2 periods of 0.5 years, the periods should be kept different
		//even if the nextEndyear will not be a real year
		if (nextStartYear>nextEndYear && nextEndWeek>50) {
			// When the next period's start and end fall in different week-years but the end week
			// is above 50, the end is pulled back onto the start week. The advance loop then stays
			// in the single-year branch instead of running across a year boundary it does not
			// really cross.
			nextEndYear = nextStartYear;
			nextEndWeek = nextStartWeek;
		}
		// For monthly frequencies the advance covers only the first week of the next period. Each
		// lines are already priced for the whole month or period further down.
		if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
				||
				invoiceHeader.getInvoiceFrequency().getID() == 112L) {
			nextEndYear = nextStartYear;
			nextEndWeek = nextStartWeek;
		}

		Iterator it;

		boolean correctPriceChanges = false;
		InvoiceHeader ihToCorrect = null;
		boolean invoiceLineToCorrect = false;

		if (invoiceHeader.isShouldGetInAdvanceLines()) {

			//generate rent in advance based on SQMats
			if (lastYearSQMats > 0 && lastWeekSQMats > 0) {
				it = sqMatInCirculationLinesForAdvance.iterator();
	
				showDebugMessage(proxyPL, logProcessing, 3, "process SQMat: start date=" + invoiceHeader.getStartDate()
						+ ", end date=" + invoiceHeader.getEndDate());
				int maxSQYear = lastYearSQMats;
				int maxSQWeek = lastWeekSQMats;
	
				SQMatInCirculation  sqMatInCirculation = null;
				boolean dateOk = false;
				while (it.hasNext()) {
	
					sqMatInCirculation = (SQMatInCirculation) it.next(); 
					// Only the latest status quo week (lastYearSQMats/lastWeekSQMats) drives the
					// advance quantity. The date check also requires the next period to start on
					// or before the end of its last full week; otherwise nothing is generated for
					// the matching mats.
					dateOk = maxSQYear == sqMatInCirculation.getStatusQuoHeader().getYear()
							&& maxSQWeek == sqMatInCirculation.getStatusQuoHeader().getWeek() 
							&& ABSUtil.compareSQLDates(invoiceHeader.getNextPeriodStartDate(), previousEndOfWeek)<=0;		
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
							if (sqMatInCirculation.getQtyRented() != 0 || sqMatInCirculation.getQtySample() != 0) {
								if (nextStartYear == nextEndYear) {
									// Each week of the next period gets its own cost center lines,
									// one per quantity. Rented and sample quantities go to
									// separate lists so that samples can be invoiced at zero.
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
									// When the period crosses years, three parts are generated.
									// The first is the rest of the start year, up to that year's
									// week count. The second is every full year in between. The
									// third is weeks 1 up to the end week of the end year.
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
				showDebugMessage(proxyPL, logProcessing, 4, "No RENT in advance generated based SQMatsInCirculation, no Status Quo found in selected past period! ");
			}
		}
			
		
		//for monthly lines - there should be not arrear, as we pay in advance for the precoming monthly period
		if (corrHelperDates.size() > 0 && sqMatInCirculationLines!=null && sqMatInCirculationLines.size() > 0 && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) 
				&& invoiceHeader.getInvoiceFrequency().getID() != 112L) {
			showDebugMessage(proxyPL, logProcessing, 3,
					"Calculate rent in arrear for weeks between end date correction period and start date in advance period");
			// The arrear window runs from the first correction helper date, no earlier than the
			// active date, to the last one, capped at the end of the week before the inactive
			// date. Exceptions fall back to the raw helper dates.
			java.sql.Date cDate = (java.sql.Date) corrHelperDates.get(0);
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
				// The year and week of the status quo must lie inside the window, inclusive at
				// both ends, and the product, size and finishing method must match. A size code of
				// "*" matches any size.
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
		
		// The previous invoice is read only from the first entry of previousIHsInAdvanceToCorrect.
		// Its invoice frequency is loaded first so that its monthly settings can be read further
		// down.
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
				// For monthly invoicing with a previous invoice still open for correction, the
				// correction range is collapsed to the single end week. correctPriceChanges makes
				// the corrections compare the old price against the current one rather than
				// re-count quantities.
				startYearCorrections = endYearCorrections;
				startWeekCorrections = endWeekCorrections;
				correctPriceChanges = true;
			}
		}
		//we should add also corrections for the previous period concerning the product quantities that should be generated
		if (allDIPs != null) {
			DistributionPoint dip = null;
			ArrayList sumsOfPreviousQtys= new ArrayList();
			showDebugMessage(proxyPL, logProcessing, 3, "Calculate corrections for period " + startYearCorrections + "/" + startWeekCorrections + ", " +
					endYearCorrections + "/" + endWeekCorrections + " based on SQMatInCirculation");
			it = allDIPs.iterator();
			
			ArrayList<Integer> subTypesRegular = new ArrayList<Integer>(Arrays.asList(new Integer[] {0,2}));
			ArrayList<Integer> subTypesReference = new ArrayList<Integer>(Arrays.asList(new Integer[] {1,2}));
			
			// Three statement sets are prepared: regular subtypes with two flag combinations, and
			// reference subtypes. The finally block closes them even when a correction fails.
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
					// Each distribution point starts with fresh running sums and sequence
					// counters. Index 0 holds RENT and index 1 holds samples, so totals do not
					// carry over between distribution points.
					sumsOfPreviousQtys = new ArrayList(2); //for RENT and SAMPL
					sumsOfPreviousQtys.add(new HashMap());
					sumsOfPreviousQtys.add(new HashMap());
					sumsOfPreviousQtys.set(0, new HashMap());
					sumsOfPreviousQtys.set(1, new HashMap());
					
					ArrayList seqCorrections = new ArrayList(2); //for RENT and SAMPL
					// The sequence numbering starts at 0 for this customer type and at 1
					// otherwise.
					seqCorrections.add(0, isCustomerBNL?0:1);
					seqCorrections.add(1, isCustomerBNL?0:1);
					
					
					if (startYearCorrections == endYearCorrections) {
						for (int week = startWeekCorrections; week <= endWeekCorrections; week++) {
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

		double priceForCorrections = price;
		int monthsToCorrect = 0;
		GenericPrice priceG = plpc.getCurrentPrice(2);
		// With future pricing, the price at the end of the period is used when one is found, and
		// the current price otherwise. If neither exists, the price becomes -999.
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
		if (invoiceHeader.getNextPeriodStartDate() != null && ihToCorrect!=null && ihToCorrect.getNextPeriodStartDate()!=null && correctPriceChanges) {
			
			InvoiceLine previousInvoiceLine = ihToCorrect.getInvoiceLine(
					plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod()
					);
			
			if (previousInvoiceLine != null) {
				//we correct only if the price is different than before
				//we should divide the price if monthly 
				invoiceLineToCorrect = true;
			
				// A monthly previous line stored the price for the whole period, so it is divided
				// by the number of months in that period to get a per-month price. For example,
				// 30.00 over 3 months gives 10.00, rounded to the currency decimals.
				priceForCorrections = ABSUtil.round(previousInvoiceLine.getPrice()/(isMonthlyPrice1(ihToCorrect.getInvoiceFrequency().getID()) ? ihToCorrect.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod() : 1),
					invoiceHeader.getCustomer().getCurrency().getDecimals() );	
				discountForCorrections = previousInvoiceLine.getDiscountPercentage();
				// Corrections are kept only if the price or the discount differs from the previous
				// invoice line. Both are compared as exact doubles after rounding the old price to
				// the currency's decimals.
				correctPriceChanges = priceForCorrections!= price || discountForCorrections!= discount;
				if (correctPriceChanges) {
					showDebugMessage(proxyPL, logProcessing, 3, "Calculate corrections for price: old " + priceForCorrections + "/ new " + price
							+ ", discount old" + discountForCorrections + "/ new " + discount
							);
				}
			}
		}

		// With net prices on the invoice, the discount is built into the price and the discount is
		// then set to 0.
		if (isNETPRICEONINVOICE && priceForCorrections!=-999) {
			priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections,
					invoiceHeader.getCustomer().getCurrency().getDecimals());
			discountForCorrections = 0;
		}
		// Weekly correction lines get subtype 8. For monthly frequencies these are created further
		// down, at the monthly price.
		if (costCenterReportLines_PLUS.isEmpty() == false && !isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
				&& invoiceHeader.getInvoiceFrequency().getID() != 112L) {
			// create invoice line fort the corrections
			double notRoundedAmount = 0;
						
			// The amounts are computed with two more decimals than the invoice amount decimals, so
			// that rounding happens later.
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
			// A customer with a weekly minimum amount has correction lines excluded from the
			// minimum.
			if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()) {
				invLine.setSubjectToMinimum(false);
			}
			
			invLine.setAllCostCenterReportLines(costCenterReportLines_PLUS);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines_PLUS);
			invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);

		}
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
				
		double priceInAdv = price;
		// When set, the advance price is taken at a specific date. A -999 result falls back to the
		// general price.
		if (inAdvancePriceDate==1) {
			priceInAdv = getRentPriceAtDate(trans, plpc,
					invoiceHeader, priceLists, 0);
			if (priceInAdv==-999) {
				priceInAdv = price;
			}
		}

		if (costCenterReportLinesAdvance.isEmpty() == false) {
			//create IN ADVANCE lines
			double discount1 = discount;
			if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
					&& price != -999) {
				// The monthly advance price is multiplied by the number of months in the invoice
				// period, for example 10.00 times 3 gives 30.00.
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
		
		if (costCenterReportLinesAdvanceForSampleProduct.isEmpty() == false) {
			//create IN ADVANCE lines for the sample garments, not charged
				
			double notRoundedAmount = 0;
			// Sample lines use the invoice amount decimals without the extra two. They are
			// invoiced at price 0 and are not extended or counted toward the minimum.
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
		
		
		if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())
				&& priceForCorrections != -999) {
			// When the product list starts mid-period and the remaining months do not exceed the
			// period length, only the remaining months are charged. For example, 2 remaining
			// months of a 3-month period give 2 times the monthly price.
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
		
		// The net price conversion runs again here because priceForCorrections may have just been
		// multiplied by the number of months.
		if (isNETPRICEONINVOICE && priceForCorrections!=-999) {
			priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections,
					invoiceHeader.getCustomer().getCurrency().getDecimals());
			discountForCorrections = 0;
		}
		
		// The same month logic scales the current price. It runs after the corrections, which
		// still used the per-week price.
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
			// For these lines the number of weeks holds the count of months corrected.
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
		
		// Arrear is skipped when price corrections apply and the product list ends inside the
		// period.
		if (costCenterReportLinesArrear.isEmpty() == false && 
				(!correctPriceChanges || ABSUtil.compareSQLDates(plpc.getDateInactive(), invoiceHeader.getEndDate())>=0)) {
			// arrear lines created based on SQMats (different in periods)
			double discount1 = discount;			
			// This net conversion overwrites price itself, so code after this block sees the net
			// price.
			if (isNETPRICEONINVOICE && price!=-999) {
				price = getNETPrice(price, discount,
						invoiceHeader.getCustomer().getCurrency().getDecimals());
				discount1 = 0;
			}
			// Weeks already covered by the PLUS or MINUS correction report lines are removed from
			// the arrear report lines, so the same week is not charged twice. The invoice lines
			// for the arrear are not filtered this way.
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
			invLine.setInvoiceLineSubType(4L);
			if (invoiceHeader.getInvoiceFrequency().getID() == 112L) {
				invLine.setContractCoefficient(coef);
			}
			
			invLine.setAllCostCenterReportLines(costCenterReportLinesArrear);
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesArrear);
		}
		
		// Only the local references are cleared here. The invoice lines keep their own references
		// to the lists they were given.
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

	
}
