package obvatia.bl.billing;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.PLPCDistribPointNoBudget;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.ClientDeliveryNoteLine;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.bl.session.AppServer;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance
{
	
	protected long crtTemporarDummyID = 1;
	protected ClientDeliveryNote latestClientDeliveryNote;
	
	
	/*
	 * Creates the product invoice lines for the client delivery note lines that belong to the given PLPC,
	 * one invoice line per budget code. The matched lines are removed from cdnLines and added to processedCDNLines.
	 */
	protected void createSALES_Client_InvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans,
			InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList cdnLines,
			ArrayList processedCDNLines, InventoryCategory ic, boolean dummyPLPC) throws ServerArchipelException
	{
		if(cdnLines == null || cdnLines.size() == 0) return;
		boolean checkInternalBusinessUnit = AppServer.getInstance().getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "INTERNALBUSINESSUNIT") == 1;
		double quantity = 0;
		HashMap cprocessedHash = new HashMap();
		
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		
		Hashtable costCenterInvoiceLinesPerBudget = new Hashtable();
		Hashtable costCenterReportLinesPerBudget = new Hashtable();
		
		ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
		boolean useBudget = false;
		String budgetCode = "";
		// Budgets apply only with textile controlling, budget usage 2, a budget whose period
		// contains the invoice end date, that is marked for invoicing, and a product of
		// merchandise type 3.
		if(hasTextileControlling &&  plpc.getBudgetUsage() == 2 && plpc.getCustomerBudegetDef() != null)
		{
			CustomerBudgetDefinition budget = plpc.getCustomerBudegetDef();
			if(ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <= 0 &&
					ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >= 0 && budget.isUsedForInvoicing() && 
					plpc.getProduct().getTypeOfMerchandise() == 3)
			{
				useBudget = true;
			}
		}
		
		for(Iterator it = cdnLines.iterator(); it.hasNext(); )
		{
			ClientDeliveryNoteLine cdnl = (ClientDeliveryNoteLine) it.next();
			// The "|| dummyPLPC" sits outside the "&&", so with dummyPLPC every remaining line is
			// taken, whether or not it matches the PLPC or the PLPC is active on its delivery
			// date.
			if(lineBelongToPLPC(plpc, cdnl.getProduct(), cdnl.getSizeDefinition(), cdnl.getFinishingMethod()) &&
					plpc.isActive(cdnl.getClientDeliveryNote().getDeliveryDate()) || dummyPLPC)
			{
				//Obtin dipCC
				DistributionPoint dp = pdClient.getDipAndCC(trans, cdnl.getClientDeliveryNote().getClient().getID());
				
				//creeam lines pentru cost center report & invoice
				
				if(hasWeekStatistics)
				{
					// Reset for every line, since budgetCode is also the grouping key used below
					// and must not carry over from the previous line.
					budgetCode = "";
					if(hasTextileControlling && useBudget)
					{
						//verificam daca produsul are disabled department budget
						if(cdnl.isNoDepartmentBudget())
						{
							budgetCode = "";
						}
						else
						{
							budgetCode = plpc.getCustomerBudegetDef().getCode();
						}
						
						// A distribution point listed among the PLPC's no-budget points clears the
						// budget code, so its quantity is billed on the line without budget.
						if(!budgetCode.equals(""))
						{
							ArrayList<PLPCDistribPointNoBudget> list = plpc.getAllPLPCDistribPointNoBudget();
							if(list != null)
							{
								for(PLPCDistribPointNoBudget plpcDistribPointNoBudget : list)
								{
									if(dp.equals(plpcDistribPointNoBudget.getDistributionPoint()))
									{
										budgetCode = "";
										break;
									}
								}
							}
						}
					}
					
					
					int year = ABSUtil.getYearNumberOfWeek(cdnl.getClientDeliveryNote().getDeliveryDate());
					int week = ABSUtil.getWeekNumber(cdnl.getClientDeliveryNote().getDeliveryDate());
					
					CostCenter cc = dp.getCostCenter();
					
					showDebugMessage(proxyPL, logProcessing, 3, "ClientDeliveryNoteLineID=" + cdnl.getID() +
							", countedAndScannedOut=" + (cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut()) + 
							", countedAndScannedIn=" + (cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn()) +
							", CostCenterID=" + cc.getID());
					
					// clientInvoicedBasedOn 0 bills the counted and scanned out quantity by
					// delivery date week; any other value bills the counted and scanned in
					// quantity by the batch's year and week.
					if(clientInvoicedBasedOn == 0)
					{
						//We update or create cost center report and invoice if they are necessary
						insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget,
								cc, year, week, cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut(), budgetCode);
						
						insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget,
								cc, cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut(), false, budgetCode);	
					}
					else
					{
						//We update or create cost center report and invoice if they are necessary
						insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget,
								cc, cdnl.getClientDeliveryNote().getBatch().getYear(), cdnl.getClientDeliveryNote().getBatch().getWeek(), 
								cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn(), budgetCode);
						
						insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget,
								cc, cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn(), false, budgetCode);
					}
					
					
				}
				else
				{
					//sum the quantity
					quantity += clientInvoicedBasedOn == 0 ?
							cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut() : cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn();
				}
				
				// Activities per processing business unit are collected when internal business
				// units are enabled or week statistics are kept.
				if(checkInternalBusinessUnit || hasWeekStatistics)
				{
					
					if(clientInvoicedBasedOn == 0)
					{
						insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,
								cdnl.getClientDeliveryNote().getProcessBU(),
								cdnl.getClientDeliveryNote().getDeliveryDate(), 
								cdnl.getQtyCountedOut() + cdnl.getQtyScannedOut()
				  		);
					}
					else
					{
						insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU,
								cdnl.getClientDeliveryNote().getProcessBU(),
								null, 
								cdnl.getClientDeliveryNote().getBatch().getYear(), 
								cdnl.getClientDeliveryNote().getBatch().getWeek(), 
								cdnl.getQtyCountedIn() + cdnl.getQtyScannedIn(), 
								false
				  		);
					}
					
				}
				
				//Pastram data factuarii
				if(latestClientDeliveryNote == null ||  ABSUtil.compareSQLDates(latestClientDeliveryNote.getDeliveryDate(), 
						cdnl.getClientDeliveryNote().getDeliveryDate()) < 0)
					latestClientDeliveryNote = cdnl.getClientDeliveryNote();
				
				//Stergem din lista
				it.remove();
				
				// Processed lines are grouped under the budget code in effect for this line, so
				// each line is later linked to the invoice line of its own budget.
				ArrayList cprocessed = (ArrayList)cprocessedHash.get(budgetCode);
				if(cprocessed != null) cprocessed.add(cdnl);
				else
				{
					cprocessed = new ArrayList();
					cprocessed.add(cdnl);
					cprocessedHash.put(budgetCode, cprocessed);
				}
				
			}
			
		}
		
		
		//generam InvoiceLine Product
		if((hasWeekStatistics && costCenterReportLinesPerBudget != null && costCenterReportLinesPerBudget.size() != 0) || quantity > 0) 
		{	
			InvoiceLine invLine = null;
			
			// One invoice line is created per budget code key; the empty code "" stands for lines
			// billed without a budget. Without week statistics this table is empty, so no line is
			// created here even when quantity is positive.
			for(Iterator itCostCenterReportLinesPerBudget = costCenterReportLinesPerBudget.keySet().iterator(); itCostCenterReportLinesPerBudget.hasNext(); )
			{
				String budget = (String)itCostCenterReportLinesPerBudget.next();
				
				costCenterReportLines = (ArrayList)costCenterReportLinesPerBudget.get(budget);
				costCenterInvoiceLines = (ArrayList)costCenterInvoiceLinesPerBudget.get(budget);
				
				
				//obtin pretul
				double price = plpc.getCurrentPriceValue(4);
				//obtin discountu
				double discount = plpc.getCurrentDiscountValue(4);
				
				
				double notRoundedAmount = 0;
				
				if(costCenterReportLines != null && costCenterReportLines.size() > 0)
				{
					// Report lines are processed with two more decimals than the currency allows,
					// so the summed quantity is not cut short before the invoice amount is rounded
					// to currency decimals.
					quantity = processCostCenterReport(costCenterReportLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals() + 2, plpc.getFinishingMethod().getPriceFactor());
					// A price of -999.0 is treated as "no price": the amount stays 0 here,
					// activities get amount 0 below and delivery note lines get a null price.
					if(price != -999.0)
						notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());
					
					if(hasWeekStatistics) processInvoiceLineActivitiesPerProc(invoiceLineActivitiesPerProcBU, price, discount, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());
				}
				else
					notRoundedAmount = ABSUtil.round(
							price / plpc.getFinishingMethod().getPriceFactor() * quantity * (100 - discount) / 100, 
							invoiceHeader.getCurrency().getInvoiceAmountDecimals()
					);
				
				//inseram linia
				invLine = createProductInvoiceLine(proxyPL, logProcessing, 
						invoiceLineTypes[5], invoiceHeader, 
						plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(),
						plpc.getCustomCode(), plpc.getCustomDescription(), 
						plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 
						discount, quantity, 0, 0, notRoundedAmount,
						plpc.getProcessBU_ID(), 0, budget, plpc);
				
				//linile cost center la line
				
				invLine.setTemporarDummyID(crtTemporarDummyID++);
				
				invLine.setAllCostCenterReportLines(costCenterReportLines);
				invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
				
				
				
				if(hasWeekStatistics)
				{
					boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
					
					if(hasMoreBU)
					{
						createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
					}
	  		  }
				
				if(ic != null)
				{
					invLine.setInventoryCategoryCode(ic.getCategoryCode());
					invLine.setInventoryCategoryID(ic.getID());
				}
				
				ArrayList cprocessed = (ArrayList)cprocessedHash.get(budget);
				if(cprocessed != null)
				{
					for(Iterator it = cprocessed.iterator(); it.hasNext(); )
					{
						ClientDeliveryNoteLine cdnl1 = (ClientDeliveryNoteLine) it.next();
						cdnl1.setInvoiceLine(invLine);
						cdnl1.setPrice(price == -999.0 ? null : Double.valueOf(price));
						processedCDNLines.add(cdnl1);
					}
				}
				
				
				
				
				
				boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
					if(invoiceLineActivitiesPerProcBU != null && invoiceLineActivitiesPerProcBU.size() >= 1)
					{
						InvoiceLineActivity ilA = null;
						double sumAmount = 0;
						for(Iterator it = invoiceLineActivitiesPerProcBU.iterator(); it.hasNext(); )
						{
							ilA = (InvoiceLineActivity)it.next();				
							// An activity is kept only when there are several business units, the
							// header has no invoice business unit, or the activity's unit differs
							// from it; otherwise it is dropped from the list.
							if(hasMoreBU || invoiceHeader.getInvoiceBusinessUnit() == null || ilA.getProcessingBusinessUnit().getID() != invoiceHeader.getInvoiceBusinessUnit().getID())
							{
								if(price != -999.0)
								{
									ilA.setAmount(
										ABSUtil.round(
											price * ilA.getBilledQty() * (100 - discount) / 100, 
											invoiceHeader.getCurrency().getInvoiceAmountDecimals()
									   )
									);
									
									sumAmount += ilA.getAmount();
								}
								else
									ilA.setAmount(0);
								ilA.setInvoiceLine(invLine);
							} 
							else
								it.remove();
						}
						
						// The last activity absorbs the rounding difference so the activity
						// amounts add up to the invoice line amount; e.g. line 10.00 split as 3.33
						// + 3.33 + 3.33 gives 3.34 on the last one.
						if(ilA != null)
							ilA.setAmount(
								ABSUtil.round(
									ilA.getAmount() + (invLine.getAmount() - sumAmount),
									invoiceHeader.getCurrency().getInvoiceAmountDecimals()
								)
							);
						
						invLine.setAllInvoiceLineActivities(invoiceLineActivitiesPerProcBU);
					}
					
			}
	
		}
		
		costCenterReportLines = null;
		costCenterInvoiceLines = null;
	}	
	
	
	/**
	 * Decides whether under-use is billed for this invoice; a null header means no invoice date,
	 * so billing always happens.
	 */
	protected boolean shouldBillUnderUse(InvoiceHeader invoiceHeader)
	{
		//daca nu avem data factura atunci generam fachura automat
		if(invoiceHeader == null) return true;
		
		Date endDate = ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getEndDate());
		
		int month1 = ABSUtil.getMonthNumber(endDate);
		int month2 = ABSUtil.getMonthNumber(ABSUtil.getDatePlusDays(endDate, 7));
		int month3 = ABSUtil.getMonthNumber(ABSUtil.getDatePlusDays(endDate, 14));

		//only around a month change
		if(month1 != month2 || month2 != month3)
		{
			Date lastDayOfMonth = ABSUtil.getDateLastDayOfMonth(endDate);

			int week1 = ABSUtil.getWeekNumber(lastDayOfMonth);
			int week2 = ABSUtil.getWeekNumber(invoiceHeader.getEndDate());



			// If the month ends in the invoice's week, bill when the last day is weekday 3 or
			// later; if it ends in the next week, bill when the last day falls before weekday 3.
			if(week1 == week2)
			{

				if(ABSUtil.getABSDayOfWeek(lastDayOfMonth) >= 3)
				{
					return true;
				}

			}
			else if(week1 == week2 + 1)
			{
				if(ABSUtil.getABSDayOfWeek(lastDayOfMonth) < 3)
				{
					return true;
				}
			}
		}
		return false;
	}

}
