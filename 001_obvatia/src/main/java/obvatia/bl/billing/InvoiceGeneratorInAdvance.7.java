package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.Season;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.bl.garment.WearerEmployment;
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
import java.util.Set;

public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic {

	protected int lastYearSQItemsInCirculation = 0;
	protected int lastWeekSQItemsInCirculation = 0;

	protected InvoiceHeader previousIH;

	protected void createRENTInAdvanceInvoiceLinesFromSQItem(ProxyCallbackProgressListener proxyPL,
			ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, Date startDate,
			ProductListPerCustomer plpc, WearerEmployment wEmp,

			ArrayList sqLinesForInAdvance, Hashtable allWePerDip, Hashtable deliveredAmtIncludingNoChargeCC,

			int startYearCorrections, int startWeekCorrections, int endYearCorrections, int endWeekCorrections,

			ArrayList priceLists,
			ArrayList sizesAlreadyInvoiced, boolean fromMaxInv)
			throws ServerArchipelException {

		double price = plpc.getCurrentPriceValue(2);
		
		// The seasons are loaded lazily. Without them getAllSeasons stays null, and the season
		// check below then rejects every item.
		if( plpc.getSeasonType()!=null && plpc.getSeasonType().getAllSeasons()==null) {
			pdSeasonType.loadInfo(trans, plpc.getSeasonType());
			pdSeasonType.loadDetails(trans, plpc.getSeasonType());
		}
		
		double discount = plpc.getCurrentDiscountValue(2);
		long invQuantity = 0;
		long invQuantityCorrections_PLUS = 0;
		long invQuantityCorrections_MINUS = 0;
		
		ArrayList costCenterReportLines_PLUS = new ArrayList();
		ArrayList costCenterInvoiceLines_PLUS = new ArrayList();
		ArrayList invoiceLineAdditions_PLUS = new ArrayList();
		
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
		ArrayList costCenterReportBeyondLinesAdvance = new ArrayList();
		ArrayList costCenterInvoiceBeyondLinesAdvance = new ArrayList();

		ArrayList costCenterReportLinesAdvanceFOC = new ArrayList();
		ArrayList costCenterInvoiceLinesAdvanceFOC = new ArrayList();
		
		// A contract coefficient of 0 means none is set, so 1.0 is used instead.
		double coef = invoiceHeader.getCustomer().getContractCoefficient() == 0 ? 1.0:invoiceHeader.getCustomer().getContractCoefficient();
		
		
		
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
	
			// When the period end falls back into the previous week year, for example week 52
			// while the start is in week 1, the range collapses to the start week only. Otherwise
			// the year loops below would run backwards.
			if (nextStartYear>nextEndYear && nextEndWeek > 50){
				// the end week lies in the previous year
				nextEndYear = nextStartYear;
				nextEndWeek = nextStartWeek;		
			}
			// For frequency 112 only the single start week is billed in advance, whatever the
			// period end is.
			if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
				nextEndYear = nextStartYear;
				nextEndWeek = nextStartWeek;		
			}
	
			// For frequency 112 the coefficient of the rent price, when there is one, replaces the
			// customer contract coefficient. The price is converted with that coefficient. The
			// -999 marker, meaning no price, is left untouched.
			if (invoiceHeader.getInvoiceFrequency().getID() == 112L){
				GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
				if (rentPriceFromPLPC instanceof CustomerRentPrice)
					coef = ((CustomerRentPrice) rentPriceFromPLPC).getCoefficient(); 
				
				if(price!= -999){
					price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
				}
			}
	
			if (lastYearSQItemsInCirculation>0 && lastWeekSQItemsInCirculation>0){
				int maxYear = lastYearSQItemsInCirculation;
				int maxWeek = lastWeekSQItemsInCirculation;
				SQItemInCirculation sqItemInCirculation;
				// Each matching item is removed from sqLinesForInAdvance after it is handled, so
				// the caller's list keeps only the items that no product line has claimed yet.
				// Items that fail the wearer, season, product, size or finishing test stay in the
				// list for the next call.
				for (Iterator in = sqLinesForInAdvance.iterator(); in.hasNext();) {
					sqItemInCirculation = (SQItemInCirculation) in.next();
					// A wearer was requested but the item has no wearer employment. It is skipped
					// with a warning, which also avoids a null dereference in the wearer check.
					if ((wEmp!=null && sqItemInCirculation.getWearerEmployment()==null)){
						showWarningMessage(proxyPL, logProcessing, res.getString("msgSQONWEARERLEVEL"));
						continue;
					}
					
					// only the items of the given wearer, or all items when no wearer is given
					boolean wearerOk = (wEmp == null || (wEmp.getID() == sqItemInCirculation.getWearerEmployment().getID()));
		
					// the week must lie in the first season of the season type
					boolean dateOk = true;
					
					if (plpc.getSeasonType()!=null){
						ArrayList seasons = plpc.getSeasonType().getAllSeasons();
						Iterator iSeas = seasons!=null?seasons.iterator():null;
						boolean weekInSeason = false;
						// Only the first season of the season type is tested. The week of an item
						// that falls only in a later season counts as out of season.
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
		
						// Only the items of the last status quo week,
						// lastYearSQItemsInCirculation/lastWeekSQItemsInCirculation, are billed in
						// advance. Older weeks of the same article are only consumed by the
						// removal below.
						if (maxYear == sqItemInCirculation.getStatusQuoHeader().getYear()
								&& maxWeek == sqItemInCirculation.getStatusQuoHeader().getWeek()) {
							showDebugMessage(proxyPL, logProcessing, 4,
									"In advance:" + (fromMaxInv?(" MAXQTY="+sqItemInCirculation.getMaxInv() +"CIRCINV="+sqItemInCirculation.getTotalCircInv()):(" QTYRENTED=" + sqItemInCirculation.getQtyRentedPerPiece()+ ", QTYBEYOND=" + sqItemInCirculation.getBeyondLifeTimeCirc()))
									
									+ ", YEAR=" + sqItemInCirculation.getStatusQuoHeader().getYear() + ", WEEK="
											+ sqItemInCirculation.getStatusQuoHeader().getWeek());
							
							invQuantity+=sqItemInCirculation.getTotalCircInv();
							if(plpc.isShowFOCRentOnInvoice()){
								// The free-of-charge quantity is the per-week free, season,
								// rent-stop and beyond-lifetime count times the number of weeks in
								// the next period. Beyond-lifetime items are counted here only
								// when no percentage after depreciation applies. For example, 3
								// free pieces over 4 weeks give 12.
								createCCLines(sqItemInCirculation.getDistributionPoint().getCostCenter(), costCenterReportLinesAdvanceFOC, costCenterInvoiceLinesAdvanceFOC, nextStartYear, nextStartWeek,  
										invoiceHeader.getNextPeriodNoWeeks()*(sqItemInCirculation.getFreeIssuedCircInv()+sqItemInCirculation.getFreeSeasonCircInv()+sqItemInCirculation.getQtyCustomerRentStop()+sqItemInCirculation.getQtyRentStop()+(plpc.getPercentageAfterDepreciation()>0?0:sqItemInCirculation.getBeyondLifeTimeCirc())));
							}  							
							
		
							// The weeks are enumerated per year. A range such as 2006/50 to 2007/2
							// becomes weeks 50 up to the last week of 2006 and then weeks 1 to 2
							// of 2007, with any whole years in between.
							if (nextStartYear == nextEndYear) {
								for (int week = nextStartWeek; week <= nextEndWeek; week++) {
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
		
						// The removal runs for every matching item, including the ones whose
						// status quo week is not the last one, so those are taken out without
						// producing any in advance lines.
						in.remove();
					}
				}
			}
		}
		
		// Corrections are skipped for frequency 112, which is billed only in advance.
		if (allWePerDip!=null && allWePerDip.elements()!=null && invoiceHeader.getInvoiceFrequency().getID()!=112L){
			// calculate Qty from corrections
			showDebugMessage(proxyPL, logProcessing, 3,
					"Calculate corrections for period " + startYearCorrections + "/" + startWeekCorrections + ", " + endYearCorrections + "/" + endWeekCorrections + " based on SQItemInCirculation");
	
			WearerEmployment crtWEmp = null;
			
			DistributionPoint dip = null;
			ArrayList sumsOfPreviousQtys = new ArrayList();
			ArrayList wePerDip = new ArrayList();
			Set keys = allWePerDip.keySet();
			Iterator itDip = keys.iterator();
			
			ArrayList<Integer> subTypesRegular = new ArrayList<Integer>(Arrays.asList(0, 2));
			ArrayList<Integer> subTypesReference = new ArrayList<Integer>(Arrays.asList(1, 2));
			
			// The three statements are prepared once for all dips and wearers. The finally block
			// closes them even when a correction fails.
			try{
				sqProcessHelper.prepareStatementsForInvInAdvance(trans,(checkInvoicedBU?invoiceHeader.getInvoiceBusinessUnit().getID():-1), 1, subTypesRegular,false,false);
				sqProcessHelper.prepareStatementsForInvInAdvance(trans,(checkInvoicedBU?invoiceHeader.getInvoiceBusinessUnit().getID():-1), 1, subTypesRegular,false,true);
				sqProcessHelper.prepareStatementsForInvInAdvance(trans,(checkInvoicedBU?invoiceHeader.getInvoiceBusinessUnit().getID():-1), 1, subTypesReference,true,true);
				
				while (itDip.hasNext()) {
					dip = (DistributionPoint) itDip.next();
		
					wePerDip = (ArrayList) allWePerDip.get(dip);
		
					// use a dummy wearer when no wearer is assigned on the dip
					if (!sqOnWearerLevel && wePerDip.size() == 0){
						wePerDip.add(new WearerEmployment(-1));
					}
					
					//the total values and garment values are initialised per article per wearer
					Iterator itWEmps2 = wePerDip.iterator();
					while (itWEmps2.hasNext()) {
		
						crtWEmp = (WearerEmployment) itWEmps2.next();
						// the previous quantities are collected per wearer
						sumsOfPreviousQtys = new ArrayList(6);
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
						
						// The sequence counters start at 0 for the BNL customer or max inventory
						// mode, and at 1 otherwise.
						ArrayList seqCorrections = new ArrayList(4);
						seqCorrections.add(0, new Integer((isCustomerBNL||fromMaxInv?0:1)));
						seqCorrections.add(1, new Integer((isCustomerBNL||fromMaxInv?0:1)));
						seqCorrections.add(2, new Integer((isCustomerBNL||fromMaxInv?0:1)));
						seqCorrections.add(3, new Integer((isCustomerBNL||fromMaxInv?0:1)));
						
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
		// Corrections are priced with the price and discount of the matching line on the previous
		// invoice, when one exists. Otherwise the current price is used.
		if (previousIH != null && previousIH.getNextPeriodStartDate() != null) {
			// get price and discount from previous invoice
			InvoiceLine previousInvoiceLine = previousIH.getInvoiceLine(plpc.getProduct(),
					plpc.getSizeDefinition(), plpc.getFinishingMethod());
			if (previousInvoiceLine != null) {
				priceForCorrections = previousInvoiceLine.getPrice();
				discountForCorrections = previousInvoiceLine.getDiscountPercentage();
			}
		}
		double priceForCorrectionsPM = priceForCorrections;
		double discountForCorrectionsPM = discountForCorrections;
		
		// With net prices on the invoice, the discount is folded into the price and then shown as
		// 0.
		if (isNETPRICEONINVOICE && priceForCorrectionsPM != -999) {
			priceForCorrectionsPM = getNETPrice(priceForCorrectionsPM, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
			discountForCorrectionsPM = 0.0;
		}
		// correction lines
		if (costCenterReportLines_PLUS!=null && costCenterReportLines_PLUS.size()!=0) {
			double quantity = processCostCenterReport(costCenterReportLines_PLUS, priceForCorrectionsPM, discountForCorrectionsPM, 
					invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
					plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);

			double notRoundedAmount = 0;
			// A price of -999 means no price is known. The quantity line is still created, but its
			// amount stays 0.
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

		if (costCenterReportLines_MINUS!=null && costCenterReportLines_MINUS.size()!=0) {
			double quantity = processCostCenterReport(costCenterReportLines_MINUS, priceForCorrectionsPM, discountForCorrectionsPM, 
					invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
					plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);

			double notRoundedAmount = 0;
			if(price != -999)
			notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines_MINUS, priceForCorrectionsPM, 
					discountForCorrectionsPM, invoiceHeader.getCurrency().getInvoiceAmountDecimals(),
					plpc.getFinishingMethod().getPriceFactor());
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
		
		
		// The advance price is taken at date only when a price is found there. Future pricing, by
		// contrast, replaces the price unconditionally.
		if (inAdvancePriceDate == 1){
			// price at date
			double priceInAdv = getRentPriceAtDate(trans, plpc, invoiceHeader, priceLists, 0);
			if (priceInAdv != -999)
				price = priceInAdv;
		}else if (isInvoiceFuturePrice)
			price = getRentPriceInFuture(trans, plpc, invoiceHeader, priceLists, 0);
			
		
			
			if (costCenterReportLinesAdvanceFOC!=null && costCenterReportLinesAdvanceFOC.size()!=0) {
				double quantity = processCostCenterReport(costCenterReportLinesAdvanceFOC, 0, 0, 
						invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2,
						plpc.getFinishingMethod().getPriceFactor(), invoiceHeader,1);
				processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesAdvanceFOC, 0, 0, 
						invoiceHeader.getCurrency().getInvoiceAmountDecimals(),
						plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
				// This changes the shared invoiceLineTypes[1] in place. Every later line created
				// with that type sees subtype 45.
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

	// For beyond-lifetime lines the discount is 100 minus the remaining percentage. For example, a
	// remaining 30% gives a 70% discount.
	double discountBL = 100- plpc.getPercentageAfterDepreciation();
	double priceForCorrectionsBL = priceForCorrections;
	
	if (isNETPRICEONINVOICE && priceForCorrections != -999) {
		priceForCorrectionsBL = getNETPrice(priceForCorrectionsBL, discountBL, invoiceHeader.getCustomer().getCurrency().getDecimals());
		discountBL = 0.0;
	}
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
		// This overrides the wearer subtype 1 set just above, so beyond-lifetime correction lines
		// always end up with subtype 8.
		invLine.setInvoiceLineSubType(8L);
		if (invLine.getInvoiceHeader().getCustomer().isWeeklyMinInvAmount()){
			invLine.setSubjectToMinimum(false);
		}
		invLine.setAllCostCenterReportLines(costCenterReportBeyondLines_PLUS);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceBeyondLines_PLUS);
		invLine.setAllInvoiceLineAdditions(invoiceLineAdditionsBeyondLine_PLUS);
	}
	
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

}
