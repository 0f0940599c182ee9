package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientCategoryInventory;
import obvatia.bl.pwb.ClientResident;
import obvatia.bl.scan.UniqueItemLoss;
import obvatia.dal.Transaction;
import obvatia.dal.customer.IPDCustomerInvoiceBudget;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance
{
	private IPDCustomerInvoiceBudget pdCustomerInvoiceBudget;
	
	/**
	 * Method createLOSS_CREDIT_ForPool_InvoiceLine : createInvoiceLines
	 * This method creates one loss or credit invoice line for the pool
	 *
	 * @param proxyPL: ProxyCallbackProgressListener (useful for display debug messages)
	 * @param logProcessing: ScheduledProcessLogFile (the same as procPL but for storing messages in the log file)
	 *                       (can give null as parameter value and it will not be used)
	 * @param trans: Transaction
	 * @param invoiceHeader: InvoiceHeader
	 * @param uiLossCredit: HashMap (unique item losses per subtype)
	 * @param subtype: int
	 * @exception ServerArchipelException
	 */
	protected void createLOSS_CREDIT_ForPool_InvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, HashMap uiLossCredit, int subtype) throws ServerArchipelException
	{
		// A subtype with no entry or an empty list creates no line.
		ArrayList uiLOSS_CREDIT = (ArrayList) uiLossCredit.get(subtype);
		if (uiLOSS_CREDIT != null && uiLOSS_CREDIT.size() > 0)
		{
			// Insert one invoice line for loss/credit
			String description = pdInvoiceLineSubType.getDescription(trans, subtype,9L,session.getCurrentLanguage().getID());
			double amount = 0;
			int billQty = 0;			
			
			Iterator it = uiLOSS_CREDIT.iterator();
			UniqueItemLoss uil;
			ArrayList costCenterReportLines = new ArrayList();
			ArrayList costCenterInvoiceLines = new ArrayList();
			ArrayList invoicelineActivities = new ArrayList();
			BusinessUnit bu = invoiceHeader.getInvoiceBusinessUnit();
			
			while(it.hasNext())
			{
				uil = (UniqueItemLoss) it.next();
				// Each loss is given status 1 as it is billed, so every loss in the list is marked
				// even though only one invoice line is created.
				uil.setLossStatus(1);
				
				// Subtype 37 bills the loss amount; any other subtype bills the credit amount.
				if(subtype == 37)
					amount = uil.getLossAmount();
				else
					amount = uil.getCreditAmount();

				billQty =1;
				// bu is reassigned on every pass, so the invoice line below gets the processing
				// business unit of the last loss in the list.
				bu = new BusinessUnit(uil.getProcessBuID());
				CostCenter cc = new CostCenter(uil.getCostCenterID());
				insertOrUpdateCostCenterInvoice(costCenterInvoiceLines,cc, billQty, amount);
				// The year and week come from the loss period end date only when lossForPoolMethod
				// is 1 and the loss has periods. Otherwise they come from the invoice end date.
				// Lines 71 and 72 must pick the same date so the report and activity rows match.
				insertOrUpdateCostCenterReport(costCenterReportLines,cc, ABSUtil.getYearNumber(lossForPoolMethod == 1 && uil.getLossPeriods() != null ? uil.getLossPeriods().getPeriodEndDate() : invoiceHeader.getEndDate()),ABSUtil.getWeekNumber(lossForPoolMethod == 1 && uil.getLossPeriods() != null ? uil.getLossPeriods().getPeriodEndDate() : invoiceHeader.getEndDate()),billQty,amount);
				insertOrUpdateInvoiceLineActivitiesPerProcBU(invoicelineActivities, bu,null,ABSUtil.getYearNumber(lossForPoolMethod == 1 && uil.getLossPeriods() != null ? uil.getLossPeriods().getPeriodEndDate() : invoiceHeader.getEndDate()),ABSUtil.getWeekNumber(lossForPoolMethod == 1 && uil.getLossPeriods() != null ? uil.getLossPeriods().getPeriodEndDate() : invoiceHeader.getEndDate()),billQty,amount);
			}
			// Report quantities are rounded to one more decimal than the currency's invoice
			// amounts, e.g. 3 decimals when invoices use 2.
			double billQuantity = processCostCenterReport(costCenterReportLines, 0, 0, (invoiceHeader.getCurrency().getInvoiceAmountDecimals()+1));
			
			InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[9], invoiceHeader, null, null, null,null, description, 0, 0, 0, 0, billQuantity, 0, 0,bu.getID());
																
			invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
			invLine.setAllCostCenterReportLines(costCenterReportLines);	
			
			// Per-unit activities are only written when the losses span more than one processing
			// business unit.
			boolean hasMoreBU = hasMoreBU(invoicelineActivities);
			if(hasMoreBU)
				createInvoiceLineActivitiesPerProcBU(invoicelineActivities, invLine);

			invLine.setInvoiceLineSubType(subtype);
			// The line amount is the total of the cost center report lines, not a value summed in
			// this method.
			invLine.setAmount(getTotalAmountCostCenterReport(costCenterReportLines));
		}
	}
  
  
	/**
	 * Method createCAPPED_EXCESS_AMOUNTS_InvoiceLines : createInvoiceLines
	 * This method set the excess amount invoice lines
	 *
	 * @param proxyPL: ProxyCallbackProgressListener
	 * @param logProcessing: ScheduledProcessLogFile (the same as procPL but for storing messages in the log file)
	 *                       (can give null as parameter value and it will not be used)                       
     * @param client: Client
     * @param invoiceHeader: InvoiceHeader
     * @param customerID: long
	 * @exception ServerArchipelException
	 */
	protected void createCAPPED_EXCESS_AMOUNTS_InvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Client client, InvoiceHeader invoiceHeader, long customerID) throws ServerArchipelException
	{
		Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
		Iterator itCCI;
		InvoiceLine invoiceLine,invLine;
		ClientCategoryInventory cci;
		Hashtable invLinesPerICAndTGCode = new Hashtable();
		String key = "";
		
		// Sum the amounts per inventory category and tax group
		while(itLines.hasNext())
		{
			invoiceLine = (InvoiceLine) itLines.next();
			
			if(invoiceLine.isExtend() && invoiceLine.getInventoryCategoryID()>0)
			{
				// The key packs category ID, category code, tax group ID and tax group code,
				// separated by "*". It uses -1 and an empty code when the line has no tax group.
				// The codes must not contain "*", or the split below misreads the fields.
				key = invoiceLine.getInventoryCategoryID()+"*"+invoiceLine.getInventoryCategoryCode()+"*"+(invoiceLine.getTaxGroup() == null ? -1 : invoiceLine.getTaxGroup().getID())+"*"+(invoiceLine.getTaxGroup() == null ? "" : invoiceLine.getTaxGroup().getCode());
				
				if(invLinesPerICAndTGCode.get(key) != null)
					invLinesPerICAndTGCode.put(key,(Double) invLinesPerICAndTGCode.get(key)+invoiceLine.getAmount());
				else
					invLinesPerICAndTGCode.put(key,invoiceLine.getAmount());
			}
		}

		Iterator it = invLinesPerICAndTGCode.keySet().iterator();
		long inventoryCategoryID = -1;
		String inventoryCategoryCode = "";
		long taxGroupID = -1;
		String taxGroupCode = "";
		StringTokenizer st;
		
		while(it.hasNext())
		{
			key = (String) it.next();
			st = new StringTokenizer(key, "*");

			if(st.hasMoreTokens())
				inventoryCategoryID = Long.parseLong(st.nextToken());
			if(st.hasMoreTokens())
				inventoryCategoryCode = st.nextToken();
			if(st.hasMoreTokens())
				taxGroupID = Long.parseLong(st.nextToken());
			if(st.hasMoreTokens())
				taxGroupCode = st.nextToken();

			int invoiceTo = 0;
			double cappedAmount = 0;
			
			if(((ClientResident) client).getClientCategory().getAllInventories() != null)
			{
				itCCI = ((ClientResident) client).getClientCategory().getAllInventories().iterator();
				
				while(itCCI.hasNext())
				{
					cci = (ClientCategoryInventory) itCCI.next();
					
					// The first inventory whose category matches wins. With no match, invoiceTo
					// stays 0 and no excess line is made.
					if(cci.getInventoryCategory().getID() == inventoryCategoryID)
					{
						invoiceTo = cci.getInvoiceTo();
						cappedAmount = cci.getCappedAmount();
						
						break;
					}
				}
			}
			
			double amount = ((Double)invLinesPerICAndTGCode.get(key)).doubleValue();
			// An excess line is only made for invoiceTo 2 with a positive summed amount.
			if(invoiceTo == 2 && amount > 0)
			{
				invLine = createExcessAmountInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[29],invoiceHeader,inventoryCategoryCode,getInvLineDescription(invoiceLineTypes[29],invoiceHeader.getCustomer().getLanguage()), session.getCurrentBusinessUnit().getID(),client.getBillingInfo(),cappedAmount, customerID);
				
				invLine.setInvoiceLineSubType(invoiceTo == 1 ? 0L : 1L);
				
				// Above the cap, the line credits the excess: amount 150 with cap 100 gives -50.
				// At or below the cap, the amount is 0 and the line is flagged as invoiced to the
				// customer.
				if(amount > cappedAmount)
				{
					if(invLine.getInvoiceLineSubType() == 0L)
						invLine.setAmount(ABSUtil.round(amount,invoiceHeader.getCurrency().getInvoiceAmountDecimals())*-1);
					else
						invLine.setAmount(ABSUtil.round((amount - cappedAmount),invoiceHeader.getCurrency().getInvoiceAmountDecimals())*-1);
				}
				else
				{
					invLine.setAmount(0);
					((InvoiceLineExcessAmount)invLine).setInvoicedToCustomer(true);
				}
				invLine.setTaxGroup(new TaxGroup(taxGroupID));
				invLine.getTaxGroup().setCode(taxGroupCode);
				invLine.setInventoryCategoryID(inventoryCategoryID);
				invLine.setInventoryCategoryCode(inventoryCategoryCode);
			}
		}
	}	
	  
  /**
  * Method createBudgetInvoiceLines : createInvoiceLines
  * This method set budget invoice lines
  *
  * @param proxyPL: ProxyCallbackProgressListener (usefull for display message)
  * @param logProcessing: ScheduledProcessLogFile (the same as procPL but for storing messages in the log file)
  *                       (can give null as parameter value and it will not be used)
  * @param trans: Transaction
  * @param invoiceHeader: InvoiceHeader
  * @param customerID: long
  * @exception ServerArchipelException
  */
  protected void createBudgetInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, long customerID) throws ServerArchipelException
  {
    // An invoice without lines gets no budget lines.
    if(invoiceHeader.getInvoiceLines()==null || invoiceHeader.getInvoiceLines().size() == 0)
      return;
    
	Iterator itLines = invoiceHeader.getInvoiceLines().iterator();
    TaxGroup taxGroup = null;
    TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, null, invoiceHeader.getCustomer().getID(),invoiceHeader.getCustomer().getCountry().getID());
    Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans,invoiceHeader.getCustomer().getCountry().getID());
    
    if(taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size()>0)
    {
      // A tax group set for this line type and subtype takes precedence. The per-type group is the
      // fallback.
      String key = "31*0";
      taxGroup = (TaxGroup) taxGroupPerInvoiceLineSubtype.get(key); 
    }
    if(taxGroup ==null)
      taxGroup = taxGroups[31];

	  ArrayList budgets = pdCustomerBudgetDefinition.getCustomerBudgetForInvoice(trans, customerID,invoiceHeader.getEndDate());
	  if(budgets == null || budgets.size() == 0)
		  return;
	  
		Iterator itBudget = budgets.iterator();
		int qty=0;
		
		while(itBudget.hasNext())
	  {
		  // Budgets other than type 0 bill a quantity of 1. Type 0 reads the entered quantity, and
		  // a negative result means none was entered.
		  qty=1;
		CustomerBudgetDefinition custBudget = (CustomerBudgetDefinition) itBudget.next();
		
		if(custBudget.getBudgetType() == 0)
		{
			qty = pdCustomerInvoiceBudget.getQuantityForInvoice(trans, customerID, invoiceHeader.getStartYear(), invoiceHeader.getStartMonth(), invoiceHeader.getEndYear(), invoiceHeader.getEndMonth(), custBudget.getID());
			if(qty < 0)
			{
				showDebugMessage(proxyPL, logProcessing, 4, "No quantities have been entered for customer "+invoiceHeader.getCustomer().getNumber()+" Budget "+custBudget.getCode()+", no invoice could be generated.");
				// The whole transaction is rolled back before throwing, so no part of this invoice
				// is kept.
				trans.rollback();
				throw new ServerArchipelException("No quantities have been entered for customer "+invoiceHeader.getCustomer().getNumber()+" Budget "+custBudget.getCode()+", no invoice could be generated.");
			}
		}
		double price = 0;
    
    
	    // Call back price
    	try{
    		// A failed price lookup is only logged. The price stays 0 and the budget is billed at
    		// 0.
    		price = pdInvoiceHeader.callBudgetPrice(trans, customerID, custBudget, invoiceHeader);
    	}catch(Exception e){ExceptionHandlerServer.handleWithLogOnly(e, "");
    	} 

	  InvoiceLine invLine;
		// A price of 0 is passed as -999 unit price.
		invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[31], invoiceHeader, custBudget.getCode(), custBudget.getDescription(), qty, 0,0, (qty*price), (price == 0? -999 : price),invoiceHeader.getCustomer().getDefaultBU().getID(),"");
		invLine.setTaxGroup(taxGroup);

		double sumInvoiceLinesAmount = 0;
		InvoiceLine il = null;
		ArrayList linesToUpdate = new ArrayList();
		double factor = 0;
		
		itLines = invoiceHeader.getInvoiceLines().iterator();
		sumInvoiceLinesAmount = 0;
		linesToUpdate.clear();
		factor = 0;	
			// Collect the lines of this budget and scale them to the budget amount
			while(itLines.hasNext())
			{
				il = (InvoiceLine) itLines.next();
				// Only lines carrying this budget's code and one of the listed line types are
				// rescaled to the budget amount.
				if((il.getBudgetCode() != null && il.getBudgetCode().equals(custBudget.getCode()) && (il.getInvoiceLineType().getID() == 1L || il.getInvoiceLineType().getID() == 2L ||il.getInvoiceLineType().getID() == 26L ||il.getInvoiceLineType().getID() == 30L || il.getInvoiceLineType().getID() == 5L || il.getInvoiceLineType().getID() == 4L || il.getInvoiceLineType().getID() == 3L)))
				{	
					sumInvoiceLinesAmount += il.getAmount();
					linesToUpdate.add(il);
				}
			}
			
			if(sumInvoiceLinesAmount != 0)
				factor = (qty*price)/sumInvoiceLinesAmount;
			else
				factor = 0;
			double sum = 0;
			if(linesToUpdate.size()>0)
			{
				for(Iterator it = linesToUpdate.iterator();it.hasNext();)
				{
					il = (InvoiceLine)it.next();
					// The amount before scaling is kept on the line and on its cost center invoice
					// lines. Report lines keep no original amount. Cost center amounts are scaled
					// without rounding.
					il.setOriginalAmount(il.getAmount());
					il.setAmount(ABSUtil.round((il.getAmount()*factor),invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
					// sum holds the rounded scaled amounts, so it can differ slightly from qty
					// times price.
					sum+=il.getAmount();
					ArrayList costCenterInvoiceLines = il.getAllCostCenterInvoiceLines();
					if(costCenterInvoiceLines != null && costCenterInvoiceLines.size()>0)
					{
						Iterator it2 = costCenterInvoiceLines.iterator();
						CostCenterInvoiceLine costReportInfo;
						
						while(it2.hasNext())
						{
							costReportInfo = (CostCenterInvoiceLine) it2.next();
							costReportInfo.setOriginalAmount(costReportInfo.getAmount());
							costReportInfo.setAmount(costReportInfo.getAmount() * factor);
						}
					}
					ArrayList costCenterReportLines = il.getAllCostCenterReportLines();
					if(costCenterReportLines != null && costCenterReportLines.size()>0)
					{
						Iterator it2 = costCenterReportLines.iterator();
						CostCenterReport costReportInfo;
						while(it2.hasNext())
						{
							costReportInfo = (CostCenterReport) it2.next();
							costReportInfo.setAmount(costReportInfo.getAmount() * factor);
						}
					}
				}
			}
			// The counter line has quantity -qty and amount -sum, so together with the rescaled
			// lines it balances. A zero factor, from no matching lines or a zero price, adds no
			// counter line.
			if(factor != 0)
			{
				invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[31], invoiceHeader, custBudget.getCode(), custBudget.getDescription(), -(1*qty), 0,0, -sum, price,session.getCurrentBusinessUnit().getID(),custBudget.getCode());
				invLine.setTaxGroup(taxGroup);
			}
	  }
  }	  
}
