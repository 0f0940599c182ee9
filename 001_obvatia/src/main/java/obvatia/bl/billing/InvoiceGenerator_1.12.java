package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.StandardDeliveryLine;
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

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance 
{

	/**
	 * Builds one underuse invoice line for the plpc. Per distribution point it bills, per
	 * year-week, the minimum quantity (rental quantity times minimum turn around percent) minus
	 * what was delivered or wash billed. All cost centers share the single line created on the
	 * first billed week.
	 */
	protected void createUNDERUSELinePerWeekUnderuse4(ProxyCallbackProgressListener proxyPL, 
											ScheduledProcessLogFile logProcessing,											
						                            Transaction trans, InvoiceHeader invoiceHeader, 
						                            ProductListPerCustomer plpc,
						                            java.sql.Date startUnderUse, java.sql.Date endUnderUse,
						                            int fromIndex, int toIndex,	
						                            CostCenter defaultCostCenter, int underUseMethod) throws ServerArchipelException
    {
        showDebugMessage(proxyPL, logProcessing, 3, "Create UNDERUSE Line");
        InvoiceLineProduct invLine;
        double price = plpc.getCurrentPriceValue(2);
        double discount = plpc.getCurrentDiscountValue(2);
        // A zero minimum turn around would give a zero minimum for every week, so nothing is
        // billed and no line is made.
        if (plpc.getMinimumTurnAround() == 0)
        {
        	showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; Plpc.Min Turn Around = 0!");
        	return;
        }
        ArrayList distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(trans, invoiceHeader.getCustomer().getID(),-1, -1, -1, -1,-1, -1, -1, -1);
        // Without active distribution points, one unsaved point carrying the default cost center
        // is used, so the whole quantity lands on that cost center.
        if (distributionPoints == null || distributionPoints.size()<1) // get default cost center
        {
        	distributionPoints = new ArrayList();
        	DistributionPoint ds = new DistributionPoint();
        	ds.setCostCenter(defaultCostCenter);
        	distributionPoints.add(ds);
        }
        // If the end does not fall on the last day of the invoice end date's week, it is reset to
        // the day before the invoice end date.
        if (ABSUtil.compareSQLDates(endUnderUse, ABSUtil.getDateLastDayOfWeek(invoiceHeader.getEndDate()))!=0) // something wrong with input for the end date!!!
        															endUnderUse = ABSUtil.getPrevDayBeforeDate(invoiceHeader.getEndDate(),1);
    	invLine = null;
	    ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();	    	
		Hashtable rentQtyPerYearWeek = null;	
		Hashtable rentQtyPerYearWeekForILA = new Hashtable();
        Iterator distPointIt = distributionPoints.iterator();
        while (distPointIt.hasNext())
        {
        	Hashtable delQtysPerYearWeek = new Hashtable();
	        DistributionPoint dp = (DistributionPoint)distPointIt.next();        
	        CostCenter firstCostCenter = dp.getCostCenter();
	        if (plpc.getInventoryBillingType() == 1) // scanning type of invoicing
	        {
	        	// calculate the in circ quantity for the current costCenter
	        	ArrayList sqItems = pdSQItemInCirculation.getAllRealQtyInCirculationPerPLPC(trans,plpc,invoiceHeader.getStartDate(),endUnderUse,firstCostCenter.getID());
	        	// Index 1 of the returned list holds the items. A cost center without items is
	        	// skipped, not the whole line.
	        	if (sqItems == null || (ArrayList)sqItems.get(1) == null)
	        	{
	        		showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; no SQ item in circulation found in period: " + invoiceHeader.getStartDate() + "," + endUnderUse + " for CostCenterID " + firstCostCenter.getID());
	        		continue;
	        	}
	        	sqItems = (ArrayList)sqItems.get(1);
	        	rentQtyPerYearWeek = new Hashtable(); // calculate the rental quantities grouped per yearweek
			    Iterator it = sqItems.iterator();
		        while (it.hasNext()) 
		        {
	        		SQItemInCirculation sqItem = (SQItemInCirculation)it.next();         
	        		long yearWeek = sqItem.getYearWeek();
	        		if (rentQtyPerYearWeek.containsKey(yearWeek))
	        		{
	        			rentQtyPerYearWeek.put(yearWeek, (Long)rentQtyPerYearWeek.get(yearWeek) + sqItem.getBeyondLifeTimeCirc() + sqItem.getQtyRentedPerPiece());
	        		}
	        		else
							rentQtyPerYearWeek.put(yearWeek, sqItem.getBeyondLifeTimeCirc() + sqItem.getQtyRentedPerPiece());
		        }	        		
	        }									
	        else // delivery list  type of invoicing
	        {
	            ArrayList<StandardDeliveryLine> standardDeliveryLines = pdStandardDeliveryLine.getSDLToInvoice(trans,plpc.getID(), 
	    	 			invoiceHeader.getStartDate(), invoiceHeader.getEndDate(), false, invoiceInactiveCPLProducts); 
	            if (standardDeliveryLines == null || standardDeliveryLines.size() == 0)
	            {
	            	showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; No CPL lines active");
	            	// This returns rather than continues, so no later distribution point is
	            	// processed and the final totals below are not set.
	            	return ;
	            }
	    		rentQtyPerYearWeek = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomerPerYearWeek(trans, 
			                       invoiceHeader.getCustomer().getID(),
								   plpc.getProduct().getID(),
								   plpc.getSizeDefinition().getID(),
								   plpc.getFinishingMethod().getID(),				
						 		   invoiceHeader.getStartDate(),
						 		   endUnderUse,							   			 
								   dp.getID(), true,false,false,standardDeliveryLines);
	    		if (rentQtyPerYearWeek == null || rentQtyPerYearWeek.size()<=0)
	    		{
	            	showDebugMessage(proxyPL, logProcessing, 3, "UNDERUSE Line not created; no rental quantities found in period: " + invoiceHeader.getStartDate() + "," + endUnderUse + (underUseMethod == 4 && invoiceHeader.getCustomer().getSplitInvoices()!=2 ? (" for CostCenterID " + firstCostCenter.getID()) : ""));	    			
	    			continue;
	    		}
	        }	        
	        // Copied before the minimum turn around overwrites the values, so the extra info lines
	        // get the raw rental quantity. A later cost center with the same year-week overwrites
	        // the earlier one's value here.
	        rentQtyPerYearWeekForILA.putAll(rentQtyPerYearWeek);
	        Iterator it = rentQtyPerYearWeek.keySet().iterator();
	        while (it.hasNext()) // apply minimum turn around		       
	        {
	        	Long yearWeek = (Long)it.next();
	        	// Example: rental 37 and turn around 80 give 37 * 80 / 100 = 29.6, rounded up to
	        	// 30.
	        	double minQty = 1.0 * (Long)rentQtyPerYearWeek.get(yearWeek) * plpc.getMinimumTurnAround();
	        	minQty = minQty/100;
	        	long minQtyPerWeek = ABSUtil.roundUp(minQty); 
	        	showDebugMessage(proxyPL, logProcessing, 4, "Min Turn Around=" + plpc.getMinimumTurnAround() + " applied on rentQty=" + 
	        			 rentQtyPerYearWeek.get(yearWeek) + " per yearWeek=" + yearWeek + " for CostCenterID=" + firstCostCenter.getID() + "; Min quantity=" + minQty);
	        	// Only values of existing keys are replaced, so iterating the key set meanwhile is
	        	// allowed.
	        	rentQtyPerYearWeek.put(yearWeek, minQtyPerWeek);
	        }
    		for (int i = fromIndex; i<=toIndex; i++) // get delivered quantities for given cost center per week
    		{
    			InvoiceLine invoiceLine = (InvoiceLine)invoiceHeader.getInvoiceLines().get(i);
    			ArrayList costCenterReports = invoiceLine.getAllCostCenterReportLines();
    			if (costCenterReports == null || costCenterReports.size()<=0) continue;
    			
    			Iterator it2 = costCenterReports.iterator();
    			while (it2.hasNext())
    			{
    				CostCenterReport costLine = (CostCenterReport)it2.next();
    				// Only report lines of the current cost center count as delivered.
    				if (costLine.getCostCenter().getID()!= firstCostCenter.getID()) continue;
    				// check if current costCenterLine date > last day of week for rentQty-> if yes then skip it!!!
    				java.sql.Date dateCostCenterReport = ABSUtil.getLastWeekDate(costLine.getYear(),costLine.getWeek());
    				// Weeks ending after endUnderUse are left out, since the rental quantities
    				// stop there.
    				if (ABSUtil.compareSQLDates(endUnderUse, dateCostCenterReport)>=0)
    				{
    					// Key is year * 100 + week, e.g. week 7 of year Y gives Y07. It is split
    					// back with / 100 and % 100.
    					Long thisYearWeek = (long)((costLine.getYear()*100)+costLine.getWeek());
    					if (delQtysPerYearWeek.containsKey(thisYearWeek))
    					{
    						delQtysPerYearWeek.put(thisYearWeek, (Long)delQtysPerYearWeek.get(thisYearWeek) + ABSUtil.roundUp(costLine.getQuantity()));
    					}
    					else
    							delQtysPerYearWeek.put(thisYearWeek, ABSUtil.roundUp(costLine.getQuantity()));
    				}
    			}
    		}
			// get quantities of the washbilling 
			delQtysPerYearWeek = pdInvoiceHeader.getWashBilledQuantityPerYearWeek(trans, invoiceHeader.getCustomer().getID(),plpc.getProduct().getID(),plpc.getSizeDefinition().getID(),plpc.getFinishingMethod().getID(),plpc.getSizeDefinition().getID() != pdProductListPerCustomer.getSpecialSizeID(),startUnderUse, endUnderUse,firstCostCenter.getID(),delQtysPerYearWeek);
			// subtract delivered quantities from rental quantities
			it = rentQtyPerYearWeek.keySet().iterator();
			while (it.hasNext())
	        {
	        	Long yearWeek = (Long)it.next();
	        	// Weeks with no delivered quantity, or a non-positive one, keep the full minimum
	        	// quantity.
	        	if (delQtysPerYearWeek.containsKey(yearWeek) && (Long)delQtysPerYearWeek.get(yearWeek) >0)
	        			rentQtyPerYearWeek.put(yearWeek, ((Long)rentQtyPerYearWeek.get(yearWeek) - (Long)delQtysPerYearWeek.get(yearWeek)));
	        	double quantity = (Long)rentQtyPerYearWeek.get(yearWeek);
	        	// Delivery above the minimum is not credited; the week bills 0. The -999 price
	        	// marker becomes 0 only here, and it stays 0 for every later week and cost center.
	        	if (quantity<0)
	        	{
	        		quantity = 0;
	        		if (price == -999) price = 0;
	        	}
	        	if (invLine!=null) // invoice line product already created
                {
	        		costCenterReportLines = invLine.getAllCostCenterReportLines();
                    costCenterInvoiceLines = invLine.getAllCostCenterInvoiceLines();
                    int priceFactor = 1;
                    // A finishing method price factor of 0 or less counts as 1.
                    if (plpc.getFinishingMethod() != null && plpc.getFinishingMethod().getPriceFactor() > 0) priceFactor = plpc.getFinishingMethod().getPriceFactor(); 
                    double notRoundAmount = 0;
	                // Example: quantity 10, price 5, factor 2, discount 20 give 10 * 2.5 * 80 /
	                // 100 = 20. With price still -999 the amount stays 0.
	                if (price != -999) notRoundAmount = quantity * (price/priceFactor) * (100-discount)/100;
                    insertOrUpdateCostCenterReport(costCenterReportLines, firstCostCenter, (int)(yearWeek/100), (int)(yearWeek % 100), quantity,ABSUtil.round(notRoundAmount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
                    
                    insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, quantity, ABSUtil.round(notRoundAmount,invoiceHeader.getCurrency().getInvoiceAmountDecimals()),invLine.getDeliveredQty(), false);
	        	}
	        	else
	        	{
	                // The line is created on the first billed week only. Its own amount is then
	                // used for that week's cost center entries, instead of the formula above.
	                invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[1],
	                       invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
	                       				plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, discount, 
	                       				quantity, 0, 0, plpc.getProcessBU_ID(),plpc);
	                
	                costCenterReportLines = new ArrayList();
                    costCenterInvoiceLines = new ArrayList();
	                insertOrUpdateCostCenterReport(costCenterReportLines, firstCostCenter, (int)(yearWeek/100), (int)(yearWeek % 100), quantity,invLine.getAmount());
	                insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, firstCostCenter, quantity,invLine.getAmount(),invLine.getDeliveredQty(), false);
	                
	                
	                // Subtype 6 marks this line as an underuse line.
	                invLine.setInvoiceLineSubType(6L);
	                invLine.setAllCostCenterReportLines(costCenterReportLines);
	                invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
	        	}	 
	        	showDebugMessage(proxyPL, logProcessing, 4,	"Underuse qty=" + (Long)rentQtyPerYearWeek.get(yearWeek) + " per yearWeek=" + yearWeek + " for CostCenterID=" + firstCostCenter.getID());        	
	        }
	        if (invLine!=null) 	
	        {
	        	// store extra cost center info line
	        	ArrayList costReportExtraInfoLines = invLine.getAllCostReportExtraInfoLines();
	        	boolean existsAlreadyCostCenterExtraInfo = false;
	        	if (costReportExtraInfoLines == null) costReportExtraInfoLines = new ArrayList();
	        	else
	        		existsAlreadyCostCenterExtraInfo = true;
	        	// The extra info window starts at most 5 weeks before endUnderUse, or at the
	        	// invoice start if that is later.
	        	Date startDateForILA = (ABSUtil.compareSQLDates(invoiceHeader.getStartDate(), ABSUtil.getDatePlusWeeks(endUnderUse, -5)) < 0 ? ABSUtil.getDatePlusWeeks(endUnderUse, -5) : invoiceHeader.getStartDate());
	        	int i = 1;
	        	ArrayList rentQtyPerYearWeekKeySet = new ArrayList(rentQtyPerYearWeekForILA.keySet()); 
	        	Collections.sort(rentQtyPerYearWeekKeySet); 
	        	Collections.reverse(rentQtyPerYearWeekKeySet); 
	        	Iterator itRentQtyYearWeek = rentQtyPerYearWeekKeySet.iterator();
	        	// Weeks are taken newest first. The counter rises only when a new entry is added,
	        	// so at most 5 new entries are made per call.
	        	while (itRentQtyYearWeek.hasNext() && i<6)
	        	{
	        		Long yearWeek = (Long)itRentQtyYearWeek.next();	        		
	        		// Weeks outside the window are skipped, compared as YYWK numbers.
	        		if (Long.parseLong(ABSUtil.getYYWK(startDateForILA)) > yearWeek || yearWeek > Long.parseLong(ABSUtil.getYYWK(endUnderUse))) //YYWK
	        			continue;
	        		// Once the line already has extra info, matching entries are only added to and
	        		// no new weeks are created. Weeks with no match are dropped.
	        		if (existsAlreadyCostCenterExtraInfo)
	        		{	        			
	        			for (int idx=0; idx<costReportExtraInfoLines.size(); idx++)
	        			{   
	        				CostReportExtraInfo creiOld = (CostReportExtraInfo)costReportExtraInfoLines.get(idx);
	        				// Matching is on the entry ID against the cost center ID, plus year
	        				// and week.
	        				if (creiOld.getID() == firstCostCenter.getID() && creiOld.getYear()==(int)(yearWeek/100) && creiOld.getWeek()==(int)(yearWeek % 100))
	        				{
	        					creiOld.setStandardQuantity(creiOld.getStandardQuantity()+(Long)rentQtyPerYearWeekForILA.get(yearWeek));
	        				}	        				
	        			}
	        			continue;
	        		}        			
 	        		CostReportExtraInfo crei = new CostReportExtraInfo(firstCostCenter.getID());
	        		crei.setInvoiceLine(invLine);
	        		crei.setYear((int)(yearWeek/100));
	        		crei.setWeek((int)(yearWeek % 100));
	        		crei.setStandardQuantity((Long)rentQtyPerYearWeekForILA.get(yearWeek));
	        		i++; // next week
	        		costReportExtraInfoLines.add(crei);
	        	}
	        	invLine.setAllCostReportExtraInfoLines(costReportExtraInfoLines);
	        }
        }
		if (invLine!=null)
	    {
		    // The totals come from the cost center lists last read from or stored on the line, so
		    // the line's amount and quantity equal the sum over all its cost centers.
		    invLine.setAmount(getTotalAmountCostCenterInvoiceLine(costCenterInvoiceLines)); // invoiceLine total quantity must match with costCenter total Qty
		    invLine.setBilledQty(getTotalQuantityCostCenterReport(costCenterReportLines));
	    }
    }
}
