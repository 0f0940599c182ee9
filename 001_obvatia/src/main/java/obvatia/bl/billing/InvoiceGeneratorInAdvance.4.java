package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.CustomerRentPrice;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.GenericRentPrice;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQSetInCirculation;
import obvatia.bl.garment.WearerEmployment;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGeneratorInAdvance extends InvoiceGeneratorBasic{
	
	protected int lastYearSQSets = 0;
	protected int lastWeekSQSets = 0;
	
	protected ArrayList previousIHsInAdvanceToCorrect;
	

	protected void createRENTInvoiceLinesFromSQSet(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
												Transaction trans, InvoiceHeader invoiceHeader, Date monthOrWeekBeforeStartDate, ProductListPerCustomer plpc, 
												int changesPerWeek, ArrayList sqLines, Hashtable deliveredAmtIncludingNoChargeCC,
												Hashtable deliveredAmtIncludingNoChargePerPrice, Hashtable allActiveRENTPricesPerDate, int startYearCorrections, 
												int startWeekCorrections, int endYearCorrections, int endWeekCorrections, ArrayList priceLists, ArrayList sizesInvoicedPerCPFM) throws ServerArchipelException{
				
		double discount = plpc.getCurrentDiscountValue(2);
		ArrayList allDIPs = getAllDistributionPoints(plpc, sqLines, changesPerWeek); 
		ArrayList allWearerEmployments = getAllWearerEmployments(plpc, sqLines, changesPerWeek);
		
		Hashtable costCenterReportLinesPerPrice = new Hashtable();
		Hashtable costCenterInvoiceLinesPerPrice = new Hashtable();
		
		ArrayList costCenterReportLinesAdvance = new ArrayList();
		ArrayList costCenterInvoiceLinesAdvance = new ArrayList();
		
		ArrayList costCenterReportLinesCorrections_PLUS = new ArrayList();
		ArrayList costCenterInvoiceLinesCorrections_PLUS = new ArrayList();
		ArrayList invoiceLineAdditions_PLUS = new ArrayList();
		
		ArrayList costCenterReportLinesCorrections_MINUS = new ArrayList();
		ArrayList costCenterInvoiceLinesCorrections_MINUS = new ArrayList();
		ArrayList invoiceLineAdditions_MINUS = new ArrayList();
				
		int startYear = ABSUtil.getYearNumberOfWeek(monthOrWeekBeforeStartDate);
		int startWeek = ABSUtil.getWeekNumber(monthOrWeekBeforeStartDate);
		
		Date lastDateFromWeekBeforeEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
		int endYear = ABSUtil.getYearNumberOfWeek(lastDateFromWeekBeforeEndDate);
		int endWeek = ABSUtil.getWeekNumber(lastDateFromWeekBeforeEndDate);
				
		 // When the period's start falls in a new year but the week before its end still belongs
		 // to week 51 or later of the old year, the end collapses onto the start; without this,
		 // the year-by-year loops would run backwards.
		 if(startYear > endYear && endWeek > 50)
		 {
			 	endYear = startYear;
			 	endWeek = startWeek;
		 }	
		
				
		boolean correctPriceChanges = false;
		InvoiceHeader ihToCorrect = null;
		boolean invoiceLineToCorrect = false;
		double coef = invoiceHeader.getCustomer().getContractCoefficient()==0 ? 1 : invoiceHeader.getCustomer().getContractCoefficient();
		
		
		showDebugMessage(proxyPL, logProcessing, 3, "process SQSetInCirculation: start date="+monthOrWeekBeforeStartDate + ", start year=" + startYear + ", start week=" + startWeek);
		
		// Rent in arrear is calculated either for a header with no next period, or for a weekly
		// frequency (not monthly, not 112) where the corrections end at least two weeks before the
		// arrear end week; in that second case, only the weeks after the corrections end are
		// charged here.
		if(invoiceHeader.getNextPeriodStartDate() == null || (invoiceHeader.getNextPeriodStartDate() != null && 
					((!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) && invoiceHeader.getInvoiceFrequency().getID() != 112 && ((endYearCorrections < endYear) || ((endYearCorrections == endYear) && (endWeekCorrections+1 < endWeek))))	))
		{		
			if(invoiceHeader.getNextPeriodStartDate() != null) //corrections between endYearCorrections/endWeekCorrections and endYear/endWeek
			{
				showDebugMessage(proxyPL, logProcessing, 4, "Calculate rent in arrear between end year / week corrections (" + 
						endYearCorrections + "/" + endWeekCorrections + ") and end year / week in arrear period (" + endYear + "/" + endWeek + ")" );
			
				// Arrear charging resumes at the week after the last corrected week, so weeks
				// already handled by corrections are not charged again.
				startYear = endYearCorrections;
				startWeek = endWeekCorrections+1;
			}
			
			boolean useBudget = false;
		   	if(hasTextileControlling)
		   	{
		   		if(plpc.getBudgetUsage() == 2 && plpc.getCustomerBudegetDef() != null)
		    	{
		    		CustomerBudgetDefinition budget =  plpc.getCustomerBudegetDef();
		    		// The budget applies only if its period covers the invoice end date and it is
		    		// flagged for invoicing.
		    		if( ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate() ) <= 0 &&
		    			ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0 &&
		    			budget.isUsedForInvoicing() )
		    		{	
		    				useBudget = true;	
		    		}	
		    	}	
		    }
		   
			Iterator it = sqLines.iterator();
			while(it.hasNext())
			{		
				SQSetInCirculation sqSetInCirculation = (SQSetInCirculation)it.next();
				boolean dateOk=true;
				// For frequencies 115, 112 and monthly, only the SQ of the final arrear week
				// counts; for the others, every SQ from the start week onward counts.
				if (invoiceHeader.getInvoiceFrequency().getID() == 115 || invoiceHeader.getInvoiceFrequency().getID() == 112 || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())){				
					dateOk = endYear == sqSetInCirculation.getStatusQuoHeader().getYear() &&	endWeek == sqSetInCirculation.getStatusQuoHeader().getWeek();
				}else {				
					dateOk = startYear < sqSetInCirculation.getStatusQuoHeader().getYear() ||
									(startYear == sqSetInCirculation.getStatusQuoHeader().getYear() && startWeek <= sqSetInCirculation.getStatusQuoHeader().getWeek());
				}
				if (dateOk
						&& plpc.getProduct().getID() == sqSetInCirculation.getProduct().getID() &&
						(plpc.getSizeDefinition().getID() == sqSetInCirculation.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) &&
						 plpc.getFinishingMethod().getID() == sqSetInCirculation.getFinishingMethod().getID() && changesPerWeek == sqSetInCirculation.getChangesPerWeek() )
				{
					showDebugMessage(proxyPL, logProcessing, 4, "SqSetInCircID="+sqSetInCirculation.getID()+", CHANGES=" + sqSetInCirculation.getChangesPerWeek() + ", NOEMPL=" +
							sqSetInCirculation.getNumberEmploymentsCharge() +	", YEAR=" + sqSetInCirculation.getStatusQuoHeader().getYear() + ", WEEK=" + sqSetInCirculation.getStatusQuoHeader().getWeek());
					
				
					if(sqSetInCirculation.getNumberEmploymentsCharge() != 0){
						
						String budgetCode="";
						if(hasTextileControlling)
					    {
							if(useBudget){
								if(sqSetInCirculation.isNoDepartmentBudget())
									budgetCode = "";
								else//use budget
									budgetCode = plpc.getCustomerBudegetDef().getCode();
							}		
							// Cost centers on the product list entry's no-budget list are charged
							// without a budget code, even when the budget is otherwise used for
							// invoicing.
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
						
						// -999 is the "no price found" marker used throughout this method; every
						// later price step checks for it before doing arithmetic.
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
									// A price for another size is found per week, so for frequency
									// 115 it is converted using 4.33 as the weeks-per-month
									// factor, for example 10.00 per week becomes about 43.30.
									dPrice = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(dPrice, invoiceHeader, 4.33);
								}
							}else{
								//no valid price found for this size, use the active rent prices
								dPrice =  getPriceAtWeekend(sqSetInCirculation.getStatusQuoHeader().getStatusQuoDate(), allActiveRENTPricesPerDate);
							}
						}
						// The current rent price of the product list entry is the last fallback;
						// if that is also missing, the price stays -999.
						if(dPrice == -999){
							GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
							dPrice = rentPriceFromPLPC != null ? rentPriceFromPLPC.getPrice() : dPrice;
						}
						
						if(invoiceHeader.getInvoiceFrequency().getID() == 112){
							GenericPrice rentPriceFromPLPC = plpc.getCurrentPrice(2);
							// For frequency 112, a coefficient on the customer rent price takes
							// priority over the customer's contract coefficient (which is itself
							// read as 1 when zero).
							coef = rentPriceFromPLPC instanceof CustomerRentPrice ? ((CustomerRentPrice)rentPriceFromPLPC).getCoefficient() : coef;
							dPrice = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(dPrice, invoiceHeader, coef);
						}
						
						createCCLinesHTBudget(sqSetInCirculation.getDistributionPoint().getCostCenter(), costCenterReportLinesPerPrice, costCenterInvoiceLinesPerPrice, 
											  sqSetInCirculation.getStatusQuoHeader().getYear(), sqSetInCirculation.getStatusQuoHeader().getWeek(), 
											  sqSetInCirculation.getNumberEmploymentsCharge(), dPrice, budgetCode);
					}
										
					// SQ sets from the last arrear week are kept in sqLines so the in-advance step
					// below can still find them; every other matched set is removed so later calls
					// with the same list do not count it twice.
					if(endWeek != (sqSetInCirculation.getStatusQuoHeader().getWeek()))
					{
						it.remove();
					}
				}
				
			}//End While
			
			
		}
		if(invoiceHeader.getNextPeriodStartDate() != null)
		{
			//get the invoice in advance lines for next period	
			int nextStartYear = ABSUtil.getYearNumberOfWeek(invoiceHeader.getNextPeriodStartDate());
			int nextStartWeek = ABSUtil.getWeekNumber(invoiceHeader.getNextPeriodStartDate());
			
			Date previousEndOfWeek = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getNextPeriodEndDate());
			int nextEndYear = ABSUtil.getYearNumberOfWeek(previousEndOfWeek);
			int nextEndWeek = ABSUtil.getWeekNumber(previousEndOfWeek);
			
			 // Same year-boundary guard as for the arrear period: a next-period end counted in the
			 // previous year's last weeks collapses onto the next-period start.
			 if(nextStartYear > nextEndYear && nextEndWeek > 50)
			 {
				 nextEndYear = nextStartYear;
				 nextEndWeek = nextStartWeek;
			 }	
			 // Monthly and 112 frequencies bill a single in-advance unit, so the next period is
			 // cut down to its start week.
			 if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) || invoiceHeader.getInvoiceFrequency().getID() == 112){
					nextEndYear = nextStartYear;
					nextEndWeek = nextStartWeek;
			}
			 
			 if(invoiceHeader.isShouldGetInAdvanceLines())
			 {
				 //if there are sq than generate the in Advance Lines
				 if(lastYearSQSets > 0 && lastWeekSQSets > 0)
				 {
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
							// Only the latest SQ week is projected into the next period; each of
							// its employments is charged once per week of that period.
							if(maxYear == sqSetInCirculation.getStatusQuoHeader().getYear() && maxWeek == sqSetInCirculation.getStatusQuoHeader().getWeek())
							{
								showDebugMessage(proxyPL, logProcessing, 4, "CHANGES=" + sqSetInCirculation.getChangesPerWeek() + ", NOEMPL=" + 
										sqSetInCirculation.getNumberEmploymentsCharge() + ", YEAR=" + sqSetInCirculation.getStatusQuoHeader().getYear() + ", WEEK=" + sqSetInCirculation.getStatusQuoHeader().getWeek());
								
								if(sqSetInCirculation.getNumberEmploymentsCharge() != 0)
								{
									// A next period inside one year runs week by week; otherwise
									// it runs from the start week to that year's last week, then
									// through any whole years in between, then from week 1 to the
									// end week.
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
							
							// Every set that matches this product, size, finishing method and
							// changes per week is removed, even when its week is not the latest
							// one, so the shared sqLines list shrinks for the next product list
							// entry.
							it.remove();
						}
		
					}
				}
				else
				{
					showDebugMessage(proxyPL, logProcessing, 4, "No RENT in advance generated based SQsETSInCirculation, no Status Quo found in selected past period! ");
				}
			}
			
			if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && invoiceHeader.getNextPeriodStartDate() != null){					
				
				// The size check is always true, so only the first earlier in-advance header is
				// taken as the one to correct.
				if( previousIHsInAdvanceToCorrect !=null && previousIHsInAdvanceToCorrect.size()>= 0){
					Iterator itm = previousIHsInAdvanceToCorrect.iterator();
				
					if(itm.hasNext())
					{
						ihToCorrect = (InvoiceHeader)itm.next();
						pdInvoiceFrequency.loadInfo(trans, ihToCorrect.getInvoiceFrequency());
					}
				}
					
				// With no earlier header, or one that was itself in advance, corrections shrink to
				// the last corrected week and price-change correction is turned on.
				if(ihToCorrect == null || ihToCorrect.getNextPeriodStartDate() != null)
				{					
					startYearCorrections = endYearCorrections;
					startWeekCorrections = endWeekCorrections;
					correctPriceChanges = true;			 
				}
			}
			//get the corrections lines
			if(allDIPs != null && allWearerEmployments != null){
				DistributionPoint dip=null;
				WearerEmployment crtWEmp = null;
				
				showDebugMessage(proxyPL, logProcessing, 3, "Calculate corrections for period "+ startYearCorrections + "/" + startWeekCorrections+ ", " + endYearCorrections + "/" + endWeekCorrections+ " based on sqSetInCirculation");
				
				ArrayList sumsOfPreviousQtys = new ArrayList();	
				
				Iterator itDIP = allDIPs.iterator();
				try{
					// The prepared statements are closed in the finally block, so an exception
					// inside any correction week cannot leave them open.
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
							// Two counters, one for full sets and one for part sets; they start at
							// 0 for BNL customers and at 1 for others.
							seqCorrections.add(0,Integer.valueOf(isCustomerBNL ? 0 : 1));
							seqCorrections.add(1,Integer.valueOf(isCustomerBNL ? 0 : 1));
							
							// Running sums are reset for each distribution point and wearer
							// employment pair, so quantities from one pair never carry over into
							// the next.
							sumsOfPreviousQtys = new ArrayList(2);
							sumsOfPreviousQtys.add(new HashMap());//for full sets sqs
							sumsOfPreviousQtys.add(new HashMap());//for part sets qtys
							sumsOfPreviousQtys.set(0, new HashMap());
							sumsOfPreviousQtys.set(1, new HashMap());
														
							//THE CORRECTIONS ARE CALCULATED based on START/END DATE of the RENT in ARREAR period)
							if(startYearCorrections == endYearCorrections)
							{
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
							 
		// This second copy of the condition that guards the arrear-period loop must stay identical
		// to it; otherwise the per-price lines would be built for a period whose SQ sets were
		// never collected, or collected sets would be dropped.
		if((invoiceHeader.getNextPeriodStartDate() == null || (invoiceHeader.getNextPeriodStartDate() != null && 
			((!isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) && invoiceHeader.getInvoiceFrequency().getID() != 112 && ((endYearCorrections < endYear) || ((endYearCorrections == endYear) && (endWeekCorrections+1 < endWeek))))	))
			&& costCenterReportLinesPerPrice != null && costCenterReportLinesPerPrice.size() != 0)
		{
			
				Iterator it = costCenterReportLinesPerPrice.keySet().iterator();
				while(it.hasNext())
				{
					KeyStructure key = (KeyStructure)it.next();
					double price = key.getPrice();
					double discount1 = discount;
				
					ArrayList costCenterReportLines = (ArrayList)costCenterReportLinesPerPrice.get(key);
					ArrayList costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerPrice.get(key);
					// Delivered amounts are looked up by the raw price before net conversion, so
					// this lookup must stay ahead of any change to price.
					Hashtable ht = (Hashtable)deliveredAmtIncludingNoChargePerPrice.get(price);	
					
					// With net prices on the invoice, the discount is folded into the price and
					// then cleared, so it is not applied twice.
					if(isNETPRICEONINVOICE && price != -999)
					{
						price = getNETPrice(price, discount1, invoiceHeader.getCustomer().getCurrency().getDecimals());
						discount1 = 0;
					}
					
					InvoiceLineProduct invLine;
					
					double factor = price;
					if(price != -999){
						if (isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
							price = price * invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod();
						// With price per change, the factor is the price times changes per week,
						// for example 60.00 times 2 gives 120.00.
						factor = setPricePerChange ? (price * changesPerWeek): price;
					}
					
					double quantity = processCostCenterReport(costCenterReportLines, factor, discount1, 
																			invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), 
																			invoiceHeader, 1);
					
					double notRoundedAmount=0.0;
					// With no price found, the amount stays 0 while the quantity is still
					// reported.
					if(price!=-999)
						notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLines, factor, discount1, 
																						invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), 
																						invoiceHeader, 1);
					
					int deliveredAmtIncludingNoCharge = processCCDelAmounts(ht, costCenterInvoiceLines);
					
					invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
							 plpc.getBillingMethod(), plpc.getSoilCountMethod(), factor, discount1, quantity, 
							 deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, key.getBudget(), plpc);
					
					invLine.setInvoiceQtyColumn(changesPerWeek);
					
					if (invoiceHeader.getInvoiceFrequency().getID()==112){
						invLine.setContractCoefficient(coef);
					}
					
					if(setPricePerChange)
						invLine.setPrice(price);
					
					invLine.setAllCostCenterReportLines(costCenterReportLines);
					invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
				}
			}
		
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
			if (invoiceHeader.getInvoiceFrequency().getID()==112 && price!=-999 && !alreadyTransformedMonthlyPrice){
				if (priceG instanceof CustomerRentPrice){
					coef = ((CustomerRentPrice)priceG).getCoefficient();
				}
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, coef);
			}
			double discountForCorrections = discount;
			if(invoiceHeader.getNextPeriodStartDate() != null && ihToCorrect != null && ihToCorrect.getNextPeriodStartDate() != null && correctPriceChanges)
			{
				InvoiceLine previousInvoiceLine = ihToCorrect.getInvoiceLine(plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), changesPerWeek);
					
					if (previousInvoiceLine!=null){
						// The earlier line's price is divided back to a per-month price for
						// monthly frequencies, for example 60.00 over 3 months gives 20.00,
						// rounded to the currency's decimals so it compares with the current
						// price.
						priceForCorrections = ABSUtil.round(previousInvoiceLine.getPrice()/(isMonthlyPrice1(ihToCorrect.getInvoiceFrequency().getID())?
																						ihToCorrect.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod() :1), invoiceHeader.getCustomer().getCurrency().getDecimals());
						discountForCorrections = previousInvoiceLine.getDiscountPercentage();
						// Correction lines are only needed if the price or the discount actually
						// changed.
						correctPriceChanges = (priceForCorrections != price || discountForCorrections!=discount);
						if (correctPriceChanges){
							showDebugMessage(proxyPL, logProcessing, 3, "Calculate corrections for price: old " + priceForCorrections + "/ new " + price
																																+ ", discount old" + discountForCorrections + "/ new " + discount);
						}
						invoiceLineToCorrect = true;
					}
			}
			
			InvoiceLineProduct invLine;
			
			if(isNETPRICEONINVOICE && priceForCorrections != -999)
			{
				priceForCorrections = getNETPrice(priceForCorrections, discountForCorrections, invoiceHeader.getCustomer().getCurrency().getDecimals());
				discountForCorrections = 0;
			}
			
			double factor = priceForCorrections;
			if(priceForCorrections != -999){
				factor = setPricePerChange ? (priceForCorrections * changesPerWeek) : priceForCorrections;
			}
			
			//create corrections lines for PLUS
			if(costCenterReportLinesCorrections_PLUS != null && costCenterReportLinesCorrections_PLUS.size() != 0 && (!(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())))&& !(invoiceHeader.getInvoiceFrequency().getID()==112))
			{
				double quantity = processCostCenterReport(costCenterReportLinesCorrections_PLUS, factor, discountForCorrections,
												   			 invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2,
												   			plpc.getFinishingMethod().getPriceFactor(), invoiceHeader, 1);
				
				double notRoundedAmount=0.0;
				if(price!=-999)
					notRoundedAmount = processCostCenterInvoiceWithPriceCoefficient(costCenterInvoiceLinesCorrections_PLUS, factor, discountForCorrections, 
																			invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor(), 
																			invoiceHeader, 1);
				
			    int deliveredAmtIncludingNoCharge = processCCDelAmounts(deliveredAmtIncludingNoChargeCC, costCenterInvoiceLinesCorrections_PLUS);
			    		    			   
				invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader,  plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), 
						 plpc.getBillingMethod(), plpc.getSoilCountMethod(), factor, discountForCorrections,  quantity,
						 deliveredAmtIncludingNoCharge, 0, notRoundedAmount, plpc.getProcessBU_ID(), 0, "", plpc);
				// Subtype 8 marks correction lines and subtype 7 marks in-advance lines; with a
				// weekly minimum invoice amount, correction lines are exempt from that minimum.
				invLine.setInvoiceLineSubType(8);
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
					// When inAdvancePriceDate is 1, the in-advance line uses the price valid at
					// the period date, as long as one is found.
					if(inAdvancePriceDate==1){
						double priceInAdv = getRentPriceAtDate(trans, plpc, invoiceHeader, priceLists, 0);
						if(priceInAdv!=-999)
							price = priceInAdv;
					}
					if(isNETPRICEONINVOICE && price != -999)
					{
						price = getNETPrice(price, discount, invoiceHeader.getCustomer().getCurrency().getDecimals());
						discount = 0;
					}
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
				
				// The monthly price is divided back to one month and then multiplied by the months
				// actually active: from the product list entry's activation or the price's start
				// date when that falls inside the period, otherwise the whole period. For example,
				// 60.00 over 3 months, active for the last 2 months, gives 40.00.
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
				
				if(isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()) && priceForCorrections!=-999){
					if(ABSUtil.compareSQLDates(plpc.getDateActive(), invoiceHeader.getStartDate ()) > 0 
								  && ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate()) <= invoiceHeader.getInvoiceFrequency().getNoOfWeekOrMonthInInvoicePeriod()){
							priceForCorrections = priceForCorrections *  ABSUtil.getMonthInBetween(plpc.getDateActive(), invoiceHeader.getEndDate());
							// monthsToCorrect records the same month count used to scale the old
							// price, and is stored on the correction lines as their number of
							// weeks.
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
								
				// The PLUS line carries the new price and the MINUS line re-prices the same
				// corrections at the old price, so together they bill the difference.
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
						invLine.setNumberOfWeeks(monthsToCorrect);
						if(setPricePerChange)
							invLine.setPrice(price);
						
						invLine.setAllCostCenterReportLines(costCenterReportLinesCorrections_PLUS);
						invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLinesCorrections_PLUS);
						invLine.setAllInvoiceLineAdditions(invoiceLineAdditions_PLUS);
					
					
						// The old-price line is added only when the earlier header had an
						// in-advance line for this product, so there is a previous price to
						// reverse.
						if(ihToCorrect != null && ihToCorrect.getNextPeriodStartDate() != null && invoiceLineToCorrect)
						{		
							//create missing line				
							factor = priceForCorrections; 
							if(priceForCorrections != -999)
							{
								factor = setPricePerChange ? (priceForCorrections * changesPerWeek): priceForCorrections;
							}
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
		
		allDIPs = null;
		allWearerEmployments = null;
		// The per-price tables are cleared before they are dropped; any invoice lines already
		// built keep their own references to the line lists.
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
	
}
