package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance {

	protected void createUNDERUSELine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, Date startUnderUse, Date endUnderUse, int fromIndex, int toIndex, CostCenter defaultCostCenter, int underUseMethod) throws ServerArchipelException {
		InvoiceLineProduct invLine = null;
		
		showDebugMessage(proxyPL, logProcessing, 3, "Create UNDERUSE Line");
		
		double price = plpc.getCurrentPriceValue(2);
		double discount = plpc.getCurrentDiscountValue(2);
		
		ArrayList distributionPoints = null;
		
		// A minimum turnaround of 0 means no underuse applies, so no line is made.
		if (plpc.getMinimumTurnAround() == 0){
			showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; Plpc.Min Turn Around = 0!");
			return;	
		}
		//invoicing per costcenter
		if (invoiceHeader.getCustomer().getSplitInvoices() == 2 || underUseMethod == 4 ){
			distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection( trans,  invoiceHeader.getCustomer().getID(),  -1L,  -1L,  -1L,  -1L,  -1L,  -1L,  -1L,  -1L);
		}
		
		// When per-cost-center lookup is not done or finds nothing, a single placeholder point
		// carrying the default cost center is used, so the loop runs once.
		if (distributionPoints == null || distributionPoints.size() < 1){
			distributionPoints = new ArrayList();
			DistributionPoint ds = new DistributionPoint();
			ds.setCostCenter(defaultCostCenter);
			distributionPoints.add(ds);
		}
		
		// Under method 4, if the underuse end is not the last day of the invoice end's week, it is
		// moved to the day before the invoice end.
		if (underUseMethod == 4 
				&& ABSUtil.compareSQLDates(endUnderUse, ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate())) != 0){
			endUnderUse = ABSUtil.getPrevDayBeforeDate(invoiceHeader.getEndDate(), 1);
		}
		// The year and week come from the underuse end under method 4, and from the invoice end
		// otherwise.
		int year = ABSUtil.getYearNumberOfWeek(underUseMethod == 4 ? endUnderUse: invoiceHeader.getEndDate());
		//if underuse method is 4 week number is end underuse week number
		int week = ABSUtil.getWeekNumber(underUseMethod == 4 ? endUnderUse: invoiceHeader.getEndDate());
		
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		for( Iterator distPointIt =distributionPoints.iterator();  distPointIt.hasNext(); ){
			Hashtable rentQtyPerYearWeek = null;
			DistributionPoint dp = (DistributionPoint)distPointIt.next();
			CostCenter firstCostCenter = dp.getCostCenter();
			if (underUseMethod == 4){
				int qty = 0;
				if (plpc.getInventoryBillingType() ==  1){
					qty = pdSQItemInCirculation.getRealQtyInCirculationPerPLPC(trans, plpc, invoiceHeader.getStartDate(), endUnderUse,  dp.getID());
					// A return value of -999 means no circulating items were found for this point.
					// That point is skipped, and the others are still processed.
					if (qty == -999){
						showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; no SQ item in circulation found in period: " + invoiceHeader.getStartDate() + ","
										 + endUnderUse + (underUseMethod == 4 && invoiceHeader.getCustomer().getSplitInvoices() != 2 ? " for CostCenterID " + firstCostCenter.getID() : ""));
						continue;
					}
				}else {
					ArrayList standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(trans, plpc.getID(), invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), false, invoiceInactiveCPLProducts);
					if (standardDeliveryLines == null || standardDeliveryLines.size() == 0){
						showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; No CPL lines active");
						// Without active standard delivery lines, the whole method stops for every
						// distribution point, not just this one.
						return;
					}
					rentQtyPerYearWeek = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomerPerYearWeek( trans,  invoiceHeader.getCustomer().getID(),  plpc.getProduct().getID(),  plpc.getSizeDefinition().getID(),  plpc.getFinishingMethod().getID(), invoiceHeader.getStartDate(), endUnderUse, dp.getID(), true, false, false, standardDeliveryLines);
					if (rentQtyPerYearWeek == null || rentQtyPerYearWeek.size() <= 0){
						showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; no rental quantities found in period: " + invoiceHeader.getStartDate() + ","
								+ endUnderUse + (underUseMethod ==4 && invoiceHeader.getCustomer().getSplitInvoices() != 2 ? " for CostCenterID " + firstCostCenter.getID() : ""));
						continue;
					}
					Iterator itRQAPerYearWeek = rentQtyPerYearWeek.keySet().iterator();
					while (itRQAPerYearWeek.hasNext()) {
						Long yearWeek = (Long) itRQAPerYearWeek.next();
						// The rental quantity for method 4 is the sum over all year-weeks in the
						// period.
						qty += ((Long) rentQtyPerYearWeek.get(yearWeek)).longValue();
					}
				}
				plpc.setInventoryInCirc(qty);
			}else 
				plpc.setInventoryInCirc(pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(trans, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), invoiceHeader.getEndDate(),invoiceHeader.getCustomer().getSplitInvoices() != 2 ? -1L :dp.getID()));

			long quantity = plpc.getMinQuantityToInvoice(underUseMethod, ABSUtil.getNoWeeksInBetween(invoiceHeader.getStartDate(), invoiceHeader.getEndDate()) );
			showDebugMessage(proxyPL, logProcessing, 4, "Min Turn Around=" + plpc.getMinimumTurnAround() + " applied on " + plpc.getInventoryInCirc() + (underUseMethod == 4 && invoiceHeader.getCustomer().getSplitInvoices() != 2 ? " for CostCenterID " + firstCostCenter.getID() : ""));
			showDebugMessage(proxyPL, logProcessing, 4, "Min quantity=" + quantity);
			long billQty = 0;
			for (int i=fromIndex; i <= toIndex; ++i) {
				InvoiceLine invoiceLine = (InvoiceLine)invoiceHeader.getInvoiceLines().get(i);
				// Without per-cost-center splitting and outside method 4, the whole billed
				// quantity counts. The cost center is taken from the first report line, which must
				// exist.
				if (invoiceHeader.getCustomer().getSplitInvoices() != 2 && underUseMethod != 4){
					billQty += invoiceLine.getBilledQty();
					firstCostCenter = ((CostCenterReport)invoiceLine.getAllCostCenterReportLines().get(0)).getCostCenter();
				}
				else {
					ArrayList costCenterReports = invoiceLine.getAllCostCenterReportLines();
					if (costCenterReports != null && costCenterReports.size() > 0){
						for (Iterator it = costCenterReports.iterator(); it.hasNext(); ){
							CostCenterReport costLine = (CostCenterReport)it.next();
							// Only report lines of this distribution point's cost center are
							// added. Under method 4, a line counts only if the last date of its
							// week is on or before the underuse end.
							if (costLine.getCostCenter().getID() == firstCostCenter.getID()){
								if (underUseMethod == 4) {
									Date dateCostCenterReport = ABSUtil.getLastWeekDate(costLine.getYear(), costLine.getWeek());
									if (ABSUtil.compareSQLDates(endUnderUse, dateCostCenterReport) >= 0)
										billQty += costLine.getQuantity();
								}
								else
									billQty += costLine.getQuantity();
								
							}
						}	
					}
				}
			}
			// The fallback comes after billing, so the default cost center is used for wash lookup
			// and entries when a point has none.
			if (firstCostCenter == null)
				firstCostCenter = defaultCostCenter;
			showDebugMessage(proxyPL, logProcessing, 4, "Bill quantity for WASH on this invoice=" + billQty);
			if (underUseMethod == 4) {
				// Under method 4, wash already billed on other invoices within the underuse period
				// also counts against the minimum.
				billQty += pdInvoiceHeader.getWashBilledQuantity(trans, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(),  (plpc.getSizeDefinition().getID() != pdProductListPerCustomer.getSpecialSizeID()), startUnderUse , endUnderUse, firstCostCenter.getID(), (underUseMethod == 4));
				showDebugMessage(proxyPL, logProcessing, 4, "Total bill quantity for WASH in underuse period=" + billQty);
			}
			// Under method 4, billQty is clamped at 0 so that a negative wash total never raises
			// the underuse quantity above the minimum.
			if (underUseMethod == 4 && billQty < 0)
				billQty = 0;
			
			// The quantity still to charge is the minimum less what was billed. For example, a
			// minimum of 100 with 70 billed leaves 30.
			quantity -= billQty;
			boolean createZeroAmountLine = false;
			// Under method 4 a line is created even when nothing is owed, with quantity 0. A price
			// of -999 is reset to 0 so the zero line carries no negative price.
			if (underUseMethod == 4 && quantity <= 0){
					createZeroAmountLine = true;
					quantity = 0;
					if (price == -999.0)
						price = 0;
			}
			
			if (quantity > 0 || createZeroAmountLine) {
				// With method 4 and a customer whose split setting is not 2, the first
				// distribution point that gets a line creates invLine. Each later point only adds
				// or updates its cost center entries on that same line.
				if ( underUseMethod == 4 && invoiceHeader.getCustomer().getSplitInvoices() != 2 && invLine != null){
					costCenterReportLines = invLine.getAllCostCenterReportLines();
					costCenterInvoiceLines = invLine.getAllCostCenterInvoiceLines();
					
					int priceFactor = 1;
					if (plpc.getFinishingMethod() != null && plpc.getFinishingMethod().getPriceFactor() > 0)
						priceFactor = plpc.getFinishingMethod().getPriceFactor();
					
					double notRoundAmount=0;
					if (price != -999.0)
						notRoundAmount = (double)quantity * (price / priceFactor) * (double) (100 - discount) / 100.0;
					insertOrUpdateCostCenterReport(costCenterReportLines, firstCostCenter, year, week, quantity, ABSUtil.round( notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, quantity, ABSUtil.round(notRoundAmount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()), invLine.getDeliveredQty(), false);
				}else {
					invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, quantity, 0, (underUseMethod == 3) ? plpc.getInventoryInCirc() : 0, plpc.getProcessBU_ID(), plpc);
					costCenterReportLines = new ArrayList();
					costCenterInvoiceLines = new ArrayList();
					
					insertOrUpdateCostCenterReport(costCenterReportLines, firstCostCenter, year, week, quantity, invLine.getAmount());
					insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, quantity, invLine.getAmount(), invLine.getDeliveredQty(), false);
				}
				invLine.setInvoiceLineSubType(6L);
				// The minimum quantity stored is the full contractual minimum before subtraction.
				// For example, a minimum of 50 with 30 billed leaves 20 on the line and stores 50.
				invLine.setMinQuantity(quantity+billQty);
				invLine.setAllCostCenterReportLines(costCenterReportLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
				
				
				if (underUseMethod == 4){
					// The extra info window covers at most the five weeks before the underuse end
					// and never starts before the invoice start.
					Date startDateForILA = ABSUtil.compareSQLDates(invoiceHeader.getStartDate(), ABSUtil.getDatePlusWeeks(endUnderUse, -5))  < 0 ?  ABSUtil.getDatePlusWeeks(endUnderUse, -5) : invoiceHeader.getStartDate();
					ArrayList costReportExtraInfoLines = invLine.getAllCostReportExtraInfoLines();
					if (costReportExtraInfoLines == null)
						costReportExtraInfoLines = new ArrayList();
					if (plpc.getInventoryBillingType() ==  1) {
						ArrayList sqItemForLast5Weeks = pdSQItemInCirculation.getAllRealQtyInCirculationPerPLPC(trans, plpc, startDateForILA, endUnderUse,  dp.getID());
						if (sqItemForLast5Weeks != null) {
							sqItemForLast5Weeks = (ArrayList)sqItemForLast5Weeks.get(1);
							int yearweek=0;
							CostReportExtraInfo crei = null;
							for( Iterator it = sqItemForLast5Weeks.iterator(); it.hasNext();){
								SQItemInCirculation sqItem = (SQItemInCirculation)it.next();
								// Rows arrive grouped by year-week. A new entry starts at each
								// change of week, and only the last entry is added to the list
								// after the loop.
								if (yearweek==0 || yearweek!=sqItem.getYearWeek() ){
									yearweek=sqItem.getYearWeek();
									//first quantity create a new costreportextrainfo
									crei = new CostReportExtraInfo(firstCostCenter.getID());
									crei.setInvoiceLine(invLine);
									// A year-week is encoded as year * 100 + week. For example,
									// 202312 splits into year 2023 and week 12.
									crei.setYear(sqItem.getYearWeek() / 100);
									crei.setWeek(sqItem.getYearWeek() %100);
									crei.setStandardQuantity(sqItem.getBeyondLifeTimeCirc()+sqItem.getQtyRentedPerPiece());
								}else {
									//other quantity add to current costreportextrainfo
									crei.setStandardQuantity(crei.getStandardQuantity() + sqItem.getQtyRentedPerPiece()+sqItem.getBeyondLifeTimeCirc());
								}
							}
							if (crei != null)
								costReportExtraInfoLines.add(crei);
							invLine.setAllCostReportExtraInfoLines(costReportExtraInfoLines);
						}
					}else {
						int i = 1;
						ArrayList rentQtyPerYearWeekKeySet =new ArrayList(rentQtyPerYearWeek.keySet());
						Collections.sort(rentQtyPerYearWeekKeySet);
						Collections.reverse(rentQtyPerYearWeekKeySet);
						Iterator itRQAPerYearWeek = rentQtyPerYearWeekKeySet.iterator();
						// Keys are walked newest first, and at most five new entries are added.
						// Counter i grows only when an entry is created, not when one is merged.
						while (itRQAPerYearWeek.hasNext() && i<6) {
							Long yearWeek = (Long) itRQAPerYearWeek.next();
							// Both bounds compare the key against the lower limit. A key passes
							// when it is at or after the start year-week and at or after the end
							// year-week, so only keys from the end week onward are kept.
							if (Long.parseLong(ABSUtil.getYYWK(startDateForILA)) <=yearWeek && yearWeek >=Long.parseLong(ABSUtil.getYYWK(endUnderUse)) ) {
								boolean alreadyExists = false;
								for( int idx = 0; idx<costReportExtraInfoLines.size();idx++ ) {
									CostReportExtraInfo creiOld = (CostReportExtraInfo)costReportExtraInfoLines.get(idx);
									if (creiOld.getID()==firstCostCenter.getID() &&   creiOld.getYear()==(int)(yearWeek / 100) && creiOld.getWeek() == (int)(yearWeek % 100)) {
										creiOld.setStandardQuantity(creiOld.getStandardQuantity()+((Long) rentQtyPerYearWeek.get(yearWeek)).longValue());
										alreadyExists=true;
									}
								}
								if (!alreadyExists) {
									CostReportExtraInfo crei = new CostReportExtraInfo(firstCostCenter.getID());
									crei.setInvoiceLine(invLine);
									crei.setYear((int)(yearWeek / 100));
									crei.setWeek((int)(yearWeek % 100));
									crei.setStandardQuantity(((Long) rentQtyPerYearWeek.get(yearWeek)).longValue());
									i++;
									costReportExtraInfoLines.add(crei);
								}
							}
						}
						invLine.setAllCostReportExtraInfoLines(costReportExtraInfoLines);
					}
				}
			}// end create underuseline
			
		}//end distributionPoints
		// This runs only after the loop, for the shared method 4 line. It recomputes the amount
		// and billed quantity of that line from the cost center entries of all distribution points
		// together.
		if (underUseMethod == 4 && invoiceHeader.getCustomer().getSplitInvoices() != 2 && invLine != null){
			processCostCenterInvoice(costCenterInvoiceLines, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());		
			invLine.setAmount(getTotalAmountCostCenterInvoiceLine(costCenterInvoiceLines));
			invLine.setBilledQty(getTotalQuantityCostCenterReport(costCenterReportLines));
			
		}
	}

}
