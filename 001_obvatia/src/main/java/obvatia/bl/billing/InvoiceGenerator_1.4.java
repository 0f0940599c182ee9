package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.SQItemInCirculation;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance {
	/*
	 * Creates the rent-emblem invoice lines, grouping quantities per emblem template,
	 * per cost center and per process business unit.
	 */
	protected void createEMBLEMRENTInvoiceLines(ProxyCallbackProgressListener proxyPL,
												ScheduledProcessLogFile logProcessing,
												Transaction trans,
												InvoiceHeader invoiceHeader,
												ArrayList plpcLines,
												ArrayList sqItemLines) 
											throws ServerArchipelException {
		// With either list null or empty there is nothing to match, so no invoice lines are
		// created.
		if(plpcLines == null || plpcLines.size() == 0)
			return;
		if(sqItemLines == null || sqItemLines.size() == 0)
			return;
			
		// All three tables are keyed by emblem template. An entry is created in all three at the
		// same moment, so the lookups in the second loop find a list for every key of
		// ccrQuantities.
		Hashtable ccrQuantities = new Hashtable();
		Hashtable cciQuantities = new Hashtable();
		Hashtable ilaPerProcessBU = new Hashtable();
		
		ProductListPerCustomer plpc = null;
		SQItemInCirculation sqItemInCirculation = null;
		Iterator it = plpcLines.iterator();
		Iterator itLines;
		long processBU_ID = -1;		
				
		while(it.hasNext()) {
			plpc = (ProductListPerCustomer) it.next();
			itLines = sqItemLines.iterator();
			while(itLines.hasNext()) {
				sqItemInCirculation = (SQItemInCirculation) itLines.next();
				if(sqItemInCirculation.getEmblemTemplate()!=null){
					// An item matches on product, finishing method and size. A price-list size
					// code of "*" matches any size.
					if(	sqItemInCirculation.getEmblemTemplate().isRentEmblem() &&	
						plpc.getProduct().getID() == sqItemInCirculation.getProduct().getID() &&
						(plpc.getSizeDefinition().getID() == sqItemInCirculation.getSizeDefinition().getID() || plpc.getSizeDefinition().getCode().equals("*")) &&
						plpc.getFinishingMethod().getID() == sqItemInCirculation.getFinishingMethod().getID()
						){
											
						boolean considerThisRecord = true;
						// For these frequencies, only status-quo records from the last week ending
						// before the invoice end date are counted. Records from earlier weeks are
						// ignored.
						if(invoiceHeader.getInvoiceFrequency().getID() == 115L
						   || isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID()))
						{
							Date lastDateFromWeekBeforeEndDate = ABSUtil.getPrevEndOfWeekBeforeDate(invoiceHeader.getEndDate());
							// Year and week are taken from the same date. The year is the
							// week-based year, so the last days of December can fall in week 1 of
							// the next year.
							int maxYear = ABSUtil.getYearNumberOfWeek( lastDateFromWeekBeforeEndDate);
							int maxWeek = ABSUtil.getWeekNumber( lastDateFromWeekBeforeEndDate);
							
							considerThisRecord = (maxYear == sqItemInCirculation.getStatusQuoHeader().getYear() &&
												  maxWeek == sqItemInCirculation.getStatusQuoHeader().getWeek() )
												  ?	true
								                  : false;
							if(considerThisRecord) {
								showDebugMessage(proxyPL, logProcessing, 3
												, "Product=" + plpc.getProduct().getCode()
												+ ", SizeDef="+ plpc.getSizeDefinition().getCode()
												+ ", FinMeth=" + plpc.getFinishingMethod().getCode()
												+ ", EmblemTemplate=" + sqItemInCirculation.getEmblemTemplate().getCode()
												+ ", MaxSQYear=" + maxYear
												+ ", MaxSQWeek=" + maxWeek
									);
							}
						}
						if(considerThisRecord) {
							// The process business unit is taken from the first counted record and
							// never changes after that. Every emblem line created below gets this
							// same ID, whatever unit its own records had.
							if(processBU_ID == -1 || processBU_ID == 0) {
								processBU_ID = sqItemInCirculation.getStatusQuoHeader().getProcessBusinessUnit().getID();
							}
							long qtyToAdd = sqItemInCirculation.getQtyRentEmblem();
							// When depreciation is priced, items beyond their lifetime are billed
							// on top of the rent-emblem quantity.
							if(plpc.getPercentageAfterDepreciation() > 0)
								qtyToAdd += sqItemInCirculation.getBeyondLifeTimeCirc();
								
							ArrayList costCenterReportLines = (ArrayList) ccrQuantities.get(sqItemInCirculation.getEmblemTemplate());
							if(costCenterReportLines == null) {
								costCenterReportLines = new ArrayList();
								ccrQuantities.put(sqItemInCirculation.getEmblemTemplate(), costCenterReportLines);
							}
							
							insertOrUpdateCostCenterReport(costCenterReportLines,
														 sqItemInCirculation.getDistributionPoint().getCostCenter(),
														 sqItemInCirculation.getStatusQuoHeader().getYear(), 
														 sqItemInCirculation.getStatusQuoHeader().getWeek(), 
														 qtyToAdd);
														 
							ArrayList costCenterInvoiceLines = (ArrayList) cciQuantities.get(sqItemInCirculation.getEmblemTemplate());
							if(costCenterInvoiceLines == null) {
								costCenterInvoiceLines = new ArrayList();
								cciQuantities.put(sqItemInCirculation.getEmblemTemplate(), costCenterInvoiceLines);
							}
							
							insertOrUpdateCostCenterInvoice(costCenterInvoiceLines,
														    sqItemInCirculation.getDistributionPoint().getCostCenter(),
														    qtyToAdd);
														    
									
							ArrayList invoicelineActivitiesPerProcBU = (ArrayList) ilaPerProcessBU.get(sqItemInCirculation.getEmblemTemplate());
							if(invoicelineActivitiesPerProcBU == null) {
								invoicelineActivitiesPerProcBU = new ArrayList();
								ilaPerProcessBU.put(sqItemInCirculation.getEmblemTemplate(), invoicelineActivitiesPerProcBU);
							}
												
							insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU,
														 sqItemInCirculation.getStatusQuoHeader().getProcessBusinessUnit(),
														 null,
														 sqItemInCirculation.getStatusQuoHeader().getYear(), 
														 sqItemInCirculation.getStatusQuoHeader().getWeek(), 
														 qtyToAdd,
														 0.0);
						} 
						
						// Records are kept for the remaining price-list lines only when frequency
						// 115 also satisfies isMonthlyPrice1. Otherwise every matched record is
						// removed below.
						if(invoiceHeader.getInvoiceFrequency().getID() == 115L
							&& isMonthlyPrice1(invoiceHeader.getInvoiceFrequency().getID())) {
							continue;
						}

						// Removing the matched record means a later price-list line cannot count
						// the same item again. The removal happens even when the week filter above
						// rejected the record.
						itLines.remove();					
					}
				}
			}
		}
		
		// One invoice line of type 19 is produced per emblem template. It carries that template's
		// cost-center report and invoice lines.
		Enumeration enumIter = ccrQuantities.keys();
		
		while(enumIter.hasMoreElements()) {
			EmblemTemplate et = (EmblemTemplate) enumIter.nextElement();
			ArrayList costCenterReportLines = (ArrayList) ccrQuantities.get(et);
			ArrayList costCenterInvoiceLines = (ArrayList) cciQuantities.get(et);
			ArrayList invoicelineActivitiesPerProcBU = (ArrayList) ilaPerProcessBU.get(et);

			//----------------------------------------------------------------------------------------------------------
			//  Get the current price
			//----------------------------------------------------------------------------------------------------------
			GenericPrice currentPrice = pdPrices.findPrice(trans, 8, et,
													invoiceHeader.getEndDate());
			double price;
			
			//----------------------------------------------------------------------------------------------------------
			// If there's no price defined, use a fixed value (-999)
			//----------------------------------------------------------------------------------------------------------
			price = (currentPrice == null) ? -999 : currentPrice.getPrice(); 
			// Frequency 115 may show a monthly price. The weekly price may be converted at 4.33
			// weeks per month, for example 10.00 per week becomes about 43.30.
			if(invoiceHeader.getInvoiceFrequency().getID() == 115L)
				price = transformInMonthlyPriceOnlyWhenMonthlyPriceIsShownInsteadOfWeekly(price, invoiceHeader, 4.33); 

			// The quantity is computed with two more decimals than the currency uses for amounts.
			// With 2 amount decimals, that means 4 decimals here.
			double quantity = processCostCenterReport(costCenterReportLines, price, 0.0,
														invoiceHeader.getCurrency().getInvoiceAmountDecimals() +2, 1);
			
			showDebugMessage(proxyPL, logProcessing, 4
								 , "Emblem Template=" + et.getCode()
								 + ", Qty=" + quantity
								 + ", Price" + (invoiceHeader.getInvoiceFrequency().getID() == 115L ? "/month=" : "=") + price);			
			
			double notRoundedAmount = 0;
			
			//----------------------------------------------------------------------------------------------------------
			// When there's a price record, process the cost center allocation
			//----------------------------------------------------------------------------------------------------------
			if(price != -999)							
				notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, 0.0, 
															invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
			
			
			// Splitting over process business units is only needed when more than one unit
			// contributed quantities.
			if(invoicelineActivitiesPerProcBU.size() > 1) {
				processInvoiceLineActivitiesPerProc(invoicelineActivitiesPerProcBU, price, 0.0, 
					invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1);
			}
						
			InvoiceLine invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[19],
													 invoiceHeader, null, null, null,
													 et.getCode(),
													 et.getDescription(),
													 0,
													 0,
													 price,
													 0.0,
													 quantity,
													 0,
													 0L,
													 notRoundedAmount,
													 processBU_ID,
													 0,
													 "");
			invLine.setAllCostCenterReportLines(costCenterReportLines);												 
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
			
			if(hasMoreBU(invoicelineActivitiesPerProcBU)) {
				createInvoiceLineActivitiesPerProcBU(invoicelineActivitiesPerProcBU, invLine);  
			}
		}
		
		ilaPerProcessBU.clear();
		ccrQuantities.clear();
		cciQuantities.clear();
			
		ilaPerProcessBU = null;
		ccrQuantities = null;
		cciQuantities = null;
		
	} 
	
}
