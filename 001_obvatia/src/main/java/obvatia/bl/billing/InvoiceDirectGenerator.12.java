package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.garment.EmblemTemplate;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.scan.EmblemHistory;
import obvatia.bl.scan.IssueHistory;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator
{
	private ScheduledProcessLogFile logProcessing = null;
	
	/**
	 * 
	 * @param trans
	 * @param customer
	 * @param invoiceHeader
	 * @throws ServerArchipelException
	 */
	private int createEmblemLines(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, ArrayList emblemLines, ArrayList issueLines, ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException
	{
		// This method acts as a wrapper for the createEmblemLines() method implemented as the one below.
		// It splits the emblemlines and issueLines collections by wearer employment (as per customer's Emblem
		// specification) and passes them to the real method which will build the emblem line(s) in the invoice.
        showDebugMessage(proxyPL, logProcessing, 2, "US="+deliveryDaysUS);
        showDebugMessage(proxyPL, logProcessing, 2, "EmblemSpecification="+customer.getEmblemSpecification());
        // A customer that is not US always gets specification 4, whatever it had before. This
        // changes the customer object, so later callers see 4 as well.
        if (!deliveryDaysUS) 
			customer.setEmblemSpecification(4);

		// Issues assigned before this date get status 4 and are never charged. Example: active on
		// day 0 with 30 free days gives day 30 as the end date, so an issue on day 29 is free.
		Date endFreeDate = obvatia.util.ABSUtil.getDatePlusDays(customer.getDateActive(), customer.getDaysNoPrepCharge());
        showDebugMessage(proxyPL, logProcessing, 2, "End Free Date="+endFreeDate);
		
		
		// Build the wearer employments array
		ArrayList wearerEmployments = new ArrayList();
		// Specifications 1 and 2 bill each wearer employment on its own. Any other value bills
		// everything once under a null employment, and the employment is cleared on every issue
		// and emblem line so that the matching in the inner method works.
		boolean perWearer = (customer.getEmblemSpecification() == 2 
								|| customer.getEmblemSpecification() == 1);
		// The single null entry makes the inner method run exactly once even when both lists are
		// empty.
		if (!perWearer) wearerEmployments.add(null);
		Iterator it = issueLines.iterator();
		IssueHistory ih = null;
		while (it.hasNext())
		{
			ih = (IssueHistory)it.next();
			if (perWearer)
				{ if (!wearerEmployments.contains(ih.getWearerEmployment())) wearerEmployments.add(ih.getWearerEmployment()); }
			else
				ih.setWearerEmployment(null);
		}
		EmblemHistory eh = null;
		it = emblemLines.iterator();
		while (it.hasNext())
		{
			eh = (EmblemHistory)it.next();
			if (perWearer)
			{
				if (!wearerEmployments.contains(eh.getWearerEmployment())) wearerEmployments.add(eh.getWearerEmployment());
			}
			else
				eh.setWearerEmployment(null);
		}
		
		// Iterate...
		Iterator itWearerEmployments = wearerEmployments.iterator();
		WearerEmployment wEmployment = null;
		while (itWearerEmployments.hasNext())
		{
			wEmployment = (WearerEmployment)itWearerEmployments.next();
			// Related wearer data is loaded only for a real employment; the null pass needs none.
			if (wEmployment != null) pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wEmployment);
			
			lastLineNumber = createEmblemLines(proxyPL, trans, customer, invoiceHeader, wEmployment, endFreeDate, emblemLines, issueLines, specialCharges, custSpecChargeAmounts, lastLineNumber);
		}
		return lastLineNumber;
	}
	
	/**
	 * @param customer
	 * @param invoiceHeader
	 * @param wEmployment
	 * @param endFreeDate
	 * @param emblemLines
	 * @param issueLines
	 * @throws ServerArchipelException
	 */
	private int createEmblemLines(ProxyCallbackProgressListener proxyPL, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, WearerEmployment wEmployment, Date endFreeDate, ArrayList emblemLines, ArrayList issueLines, ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber) throws ServerArchipelException
	{
		// Here is where all lines are built depending on specification.
		// Only the issue and emblem lines of the given wearer employment are taken into account.
		
		double globalPrice = 0d;
		double price = 0d;
		if (wEmployment == null)
            showDebugMessage(proxyPL, logProcessing, 2, "Wearer=null");
		else
			showDebugMessage(proxyPL, logProcessing, 2, "Wearer="+wEmployment.getWearer().getWearerNumber()+", employment="+wEmployment.getSequenceNumber());
		int billQty = 0;
		double amount = 0d;
		// Detailed (specifications 1 and 3) means one line per business unit and, for emblems, per
		// type and price. Specifications 2 and 4 give one line per business unit.
		boolean detailed = (customer.getEmblemSpecification() == 3 
								|| customer.getEmblemSpecification() == 1);
		boolean priceNull = false;

		BusinessUnit processBU = null;
		Hashtable billedQtyForProcessBU = new Hashtable();
		Hashtable amountForProcessBU = new Hashtable();
		// 1st: issues (Prep charge)
		Iterator it = issueLines.iterator();
		IssueHistory ih = null;
		while(it.hasNext())
		{
			ih = (IssueHistory)it.next();
			// Both the null employment used in summary mode and a real employment must match by
			// ID; an issue of another employment is skipped and is billed on that employment's own
			// pass.
			boolean bOK = (ih.getWearerEmployment() == null && wEmployment == null) 
							|| (ih.getWearerEmployment() != null && wEmployment != null && ih.getWearerEmployment().getID() == wEmployment.getID());  
			if (!bOK) continue;
			
			if (processBU == null)
				processBU = ih.getProcessBusinessUnit();
			else
			{
				// A business unit change closes the line only in detailed mode (specifications 1
				// and 3); in summary mode processBU stays the first unit seen, so all billable
				// issues of this employment are totalled under that single unit.
				if (detailed && processBU.getID() != ih.getProcessBusinessUnit().getID())
				{
					if (obvatia.util.ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) != 0d)
					{
						InvoiceLine invLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[12], invoiceHeader, wEmployment, "PREP CHARGE", getInvLineDescription(invoiceLineTypes[12], customer.getLanguage()), 0, price, 0d, 0, billQty, 0, true, null, null, null, 0, false, processBU.getID());
						// The line price is only a marker: -999 if any issue so far had no price,
						// otherwise 0. Only the amount carries the value.
						invLine.setPrice(priceNull?-999d:0d);
						invLine.setAmount(obvatia.util.ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
						if (customer.getEmblemSpecification() == 1 || customer.getEmblemSpecification() == 2)
							invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
						addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
						lastLineNumber++;
						invLine.setLineNumber(lastLineNumber);
						invLine.setInvoiceLineSubType(9L);
						invLine.setCode("PREP CHARGE");
						invoiceHeader.getInvoiceLines().add(invLine);
					}
					billQty = 0;
					amount = 0d;
					// A -999 price stays in place so that later lines keep reporting it.
					if (price != -999d) price = 0d;
					processBU = ih.getProcessBusinessUnit();
				}	
			}

			// A reason code of null is looked up as -1. Throughout, -999 means no price was found;
			// it is never multiplied into an amount.
			IPOPrice poPrice = pdCustomerPrepCharge.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate(), ih.getReasonCode()==null?-1:ih.getReasonCode().getID());
			price = poPrice==null?-999d:poPrice.getPrice();
			if (price == -999d) priceNull = true;
			ih.setPrepCharge(price);
			ih.setAmount(price==-999d?0d:obvatia.util.ABSUtil.round(price*ih.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
			// Statuses 1 and 2 are kept as they are, and a missing price is stored as 0. Otherwise
			// the checks apply in order: a reason code that does not allow prep charges gives 3
			// (only from 0), an issue before the free date gives 4, a missing price gives 5, and a
			// priced issue whose status was 5 goes back to 0.
			if (ih.getIssueStatus() == 1 || ih.getIssueStatus() == 2) 
			{
				if (price == -999d)
					ih.setPrepCharge(0d); 
			}
			// Reason codes not allowing prep charges
			else if (!ih.getReasonCode().isAllowPrepCharges() && ih.getIssueStatus() == 0)
				ih.setIssueStatus(3);
			// Issues before free period
			else if (obvatia.util.ABSUtil.compareSQLDates(ih.getAssignDate(), endFreeDate) < 0)
				ih.setIssueStatus(4);
			// Issues after free period but not priced
			else if (price == -999d)
				ih.setIssueStatus(5);
			else if (ih.getIssueStatus() == 5)
				ih.setIssueStatus(0); // Issues after free period and priced; reset status
			showDebugMessage(proxyPL, logProcessing, 3, "Issue History ID="+ih.getID()+", QTY="+ih.getQuantity()+", Price="+price+", ReasonCodeID="+(ih.getReasonCode()==null?-999l:ih.getReasonCode().getID())+", STATUS="+ih.getIssueStatus()+", ASSIGNDATE="+ih.getAssignDate());
			// Istead of creating one line for each prep charge line we just put each possible
			// prep charge amount into one list, before putting it into an invoice line
			if (ih.getIssueStatus() == 0)
			{
				// In detailed mode with issues from more than one business unit, the totals are
				// reloaded from the maps here, so each emitted line holds that unit's running
				// total since the start, not only the issues after the last unit change.
				if ((Integer)billedQtyForProcessBU.get(processBU.getID()) != null)
				{
					billQty = ((Integer)billedQtyForProcessBU.get(processBU.getID())).intValue();
					amount = ((Double)amountForProcessBU.get(processBU.getID())).doubleValue();
				}
				else
				{
					billQty = 0;
					amount = 0d;
				}
				amount += ih.getAmount();
				billQty += ih.getQuantity();
				billedQtyForProcessBU.put(processBU.getID(), new Integer(billQty));
				amountForProcessBU.put(processBU.getID(), new Double(amount));
			}
		}
		// The last business unit group is closed here. In summary mode the prep charge totals are
		// not emitted; they stay in the shared maps and come out on the emblem lines.
		if (detailed)
		{
			if (obvatia.util.ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) != 0d)
			{
				InvoiceLine invLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[12], invoiceHeader, wEmployment, "PREP CHARGE", getInvLineDescription(invoiceLineTypes[12], customer.getLanguage()), 0, price, 0d, 0, billQty, 0, true, null, null, null, 0, false, processBU.getID());
				invLine.setPrice(priceNull?-999d:0d);
				invLine.setAmount(obvatia.util.ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
				if (customer.getEmblemSpecification() == 1 || customer.getEmblemSpecification() == 2)
					invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
				addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
				lastLineNumber++;
				invLine.setLineNumber(lastLineNumber);
				invLine.setInvoiceLineSubType(9L);
				invLine.setCode("PREP CHARGE");
				invoiceHeader.getInvoiceLines().add(invLine);
			}
			billQty = 0;
			amount = 0d;
			if (price != -999d) price = 0d;
		}
		
		// 2nd: emblems
		it = emblemLines.iterator();
		EmblemHistory eh = null;
		// Istead of creating one line for each emblem line we just inserts each possible emblem amount into
		// one list, before putting it into an invoice line
		// For each emblem type there is a collection of price/groups, each containing all emblems history for that price
		// Example: for Company emblems there are 3 groups, one with price=10 and emblemhistory=[11, 23, 98], one with price=20 and emblemhistory=[77, 34], another with price=0 and emblemhistory=[3, 76, 12, 45, 72].
		// Later those lines will go into one or more invoice line(s) based on business unit lines
		Hashtable[] prices = new Hashtable[4];
		Hashtable[] billedQtyForProcessBU_detail = new Hashtable[4];
		Hashtable[] amountForProcessBU_detail = new Hashtable[4];
		for (int i=1; i<4; i++) {
			prices[i] = new Hashtable();
			billedQtyForProcessBU_detail[i] = new Hashtable();
			amountForProcessBU_detail[i] = new Hashtable();
		}
		ArrayList al = null;
		while (it.hasNext())
		{
			eh = (EmblemHistory)it.next();
			boolean bOK = (eh.getWearerEmployment() == null && wEmployment == null) || (eh.getWearerEmployment() != null && wEmployment != null && eh.getWearerEmployment().getID() == wEmployment.getID());  
			if (!bOK) continue;

			// Emblems are grouped by their own business unit, whereas issues are grouped by their
			// process business unit.
			long processBU_ID = eh.getBusinessUnit().getID();
			
			// Emblem charges based on Emblem List
			showDebugMessage(proxyPL, logProcessing, 4, "type "+eh.getEmblemType()+" status "+eh.getStatus());
			// The emblem product and size price takes precedence over the template line price. The
			// temporary template line only carries the customer into the price lookup (type 7).
			if (eh.getEmblemProduct() != null && eh.getSizeDefinition() != null)
			{
				EmblemTemplateLine etl = new EmblemTemplateLine(eh.getEmblemTemplateLine()==null?-1L:eh.getEmblemTemplateLine().getID());
				etl.setEmblemTemplate(new EmblemTemplate());
				etl.getEmblemTemplate().setCustomer(customer);
				etl.setProduct(new Product(eh.getEmblemProduct().getID()));
				etl.setSizeDefinition(eh.getSizeDefinition());
				GenericPrice gp = pdPrices.findPrice(trans, 7, etl, invoiceHeader.getInvoiceDate());
				showDebugMessage(proxyPL, logProcessing, 4, "general price for "+eh.getEmblemProduct().getID()+" size "+eh.getSizeDefinition().getID()+" is "+gp);
				eh.setEmblemCharge(gp==null?-999d:gp.getPrice());
			}
			// Emblem Charges based on Emblem Template
			else
			{
				// A line with neither a product nor a template cannot be priced; it is skipped
				// with a warning and not billed.
				if (eh.getEmblemTemplateLine() == null) {
					showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "+customer.getNumber()+": "+"Emblem History line that is nether product nor emblem template !");
					continue;
				}
				eh.getEmblemTemplateLine().setEmblemTemplate(new EmblemTemplate());
				eh.getEmblemTemplateLine().getEmblemTemplate().setCustomer(customer);
				GenericPrice gp = pdPrices.findPrice(trans, 7, eh.getEmblemTemplateLine(), invoiceHeader.getInvoiceDate());
				eh.setEmblemCharge(gp==null?-999d:gp.getPrice());
			}

			/******* EMBLEM HISTORY SORTED BY EMBLEM CHARGE AND EMBLEM TYPE *****************/
			al = (ArrayList)prices[eh.getEmblemType()].get(new Double(eh.getEmblemCharge()));
			if (al == null) {
				al = new ArrayList();
				prices[eh.getEmblemType()].put(new Double(eh.getEmblemCharge()), al);
			}

			if (eh.getEmblemCharge() == -999d) price = -999d;
			
			// Only status 0 emblems are grouped for the detailed lines, but every emblem adds to
			// the per business unit totals below.
			if (eh.getStatus() == 0) al.add(eh);
			
			// Set amount
			if (eh.getEmblemCharge() == -999d) {
				eh.setAmount(0d);
				globalPrice = -999d;
			}
			else
				eh.setAmount(obvatia.util.ABSUtil.round(eh.getEmblemCharge() * eh.getQuantity(), invoiceHeader.getCurrency().getInvoiceAmountDecimals()));

				// Only an emblem with a real charge reaches the totals below, because the if/else
				// above ends at the amount; an unpriced emblem (-999) is counted neither per
				// business unit nor on the summary line, and its only mark is globalPrice = -999.
				if (detailed)
				{
					if ((Integer)billedQtyForProcessBU_detail[eh.getEmblemType()].get(processBU_ID) != null)
					{
						billQty = ((Integer)billedQtyForProcessBU_detail[eh.getEmblemType()].get(processBU_ID)).intValue();
						amount = ((Double)amountForProcessBU_detail[eh.getEmblemType()].get(processBU_ID)).doubleValue();
					}
					else
					{
						billQty = 0;
						amount = 0d;
					}
				    billQty += eh.getQuantity();
				    amount += eh.getAmount();
					billedQtyForProcessBU_detail[eh.getEmblemType()].put(processBU_ID, new Integer(billQty));
					amountForProcessBU_detail[eh.getEmblemType()].put(processBU_ID, new Double(amount));
				}
				else
				{
					if ((Integer)billedQtyForProcessBU.get(processBU_ID) != null)
					{
						billQty = ((Integer)billedQtyForProcessBU.get(processBU_ID)).intValue();
						amount = ((Double)amountForProcessBU.get(processBU_ID)).doubleValue();
					}
					else
					{
						billQty = 0;
						amount = 0d;
					}
				    billQty += eh.getQuantity();
					amount += eh.getAmount();
					billedQtyForProcessBU.put(processBU_ID, new Integer(billQty));
					amountForProcessBU.put(processBU_ID, new Double(amount));
				}
		}
		InvoiceLine invLine = null;
		
		/******* EMBLEM HISTORY SORTED BY EMBLEM CHARGE AND EMBLEM TYPE *****************/
		if (detailed) 
		{
			for (int i=1; i<4; i++)
			{
				Enumeration enumIter = prices[i].keys();
				while (enumIter.hasMoreElements())
				{
					Double dPrice = (Double)enumIter.nextElement();

					ArrayList lines = (ArrayList)prices[i].get(dPrice);
					String description = null;
					if (i == 3)
						description = "Other Emblems";
					else if (i == 1)
						description = "Company Emblems";
					else if (i == 2)
						description = "Name Emblems";
					
					// Group lines by BU
					Enumeration enumProcessBU = billedQtyForProcessBU_detail[i].keys();
					// Only business units that had a priced emblem of this type appear here, and
					// each price group is then summed again over its own lines for that unit.
					while (enumProcessBU.hasMoreElements())
					{
						long processBU_ID = ((Long)enumProcessBU.nextElement()).longValue();
						Iterator itLines = lines.iterator();
						eh = null;
						billQty = 0;
						amount = 0d;
						while (itLines.hasNext())
						{
							eh = (EmblemHistory)itLines.next();
							if (eh.getBusinessUnit().getID() == processBU_ID) {
								billQty += eh.getQuantity();
								amount += eh.getAmount();
							}
						}

						// A group is dropped when its amount rounds to zero in the invoice
						// currency decimals, so free emblems produce no line.
						if (obvatia.util.ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) != 0d)
						{
							invLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[12], invoiceHeader, wEmployment, "EMBLEM", description, 0, dPrice.doubleValue(), 0d, 0, billQty, 0, true, null, null, null, 0, false, processBU_ID);
							invLine.setAmount(obvatia.util.ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
							lastLineNumber++;
							invLine.setLineNumber(lastLineNumber);
							if (customer.getEmblemSpecification() == 1 || customer.getEmblemSpecification() == 2)
								invLine.setParentInvoiceLineType(invoiceLineTypes[1]);

							// Under specification 2 emblem lines are coded as prep charge (subtype
							// 9); otherwise they are emblem lines (subtype 10).
							if (customer.getEmblemSpecification() == 2) {
								invLine.setInvoiceLineSubType(9L);
								invLine.setCode("PREP CHARGE");
							}
							else
								invLine.setInvoiceLineSubType(10L);
							addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
							invoiceHeader.getInvoiceLines().add(invLine);
						}
					}
				}
			}
		}
		else
		{
			Enumeration enumProcessBU = billedQtyForProcessBU.keys();
			while (enumProcessBU.hasMoreElements()) {
				long processBU_ID = ((Long)enumProcessBU.nextElement()).longValue();
				billQty = ((Integer)billedQtyForProcessBU.get(processBU_ID)).intValue();
				amount = ((Double)amountForProcessBU.get(processBU_ID)).doubleValue();

				if (obvatia.util.ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()) != 0d)
				{
					invLine = createProductInvoiceLine(proxyPL, trans, invoiceLineTypes[12], invoiceHeader, wEmployment, "EMBLEM", getInvLineDescription(invoiceLineTypes[12], customer.getLanguage()), 0, price, 0d, 0, billQty, 0, true, null, null, null, 0, false, processBU_ID);
					// The price is -999 if any emblem for this employment was unpriced, otherwise
					// 0.
					invLine.setPrice(globalPrice);
					invLine.setAmount(obvatia.util.ABSUtil.round(amount, invoiceHeader.getCurrency().getInvoiceAmountDecimals()));
					lastLineNumber++;
					invLine.setLineNumber(lastLineNumber);
					if (customer.getEmblemSpecification() == 1 || customer.getEmblemSpecification() == 2)
						invLine.setParentInvoiceLineType(invoiceLineTypes[1]);
					
					if (customer.getEmblemSpecification() == 2) {
						invLine.setInvoiceLineSubType(9L);
						invLine.setCode("PREP CHARGE");
					}
					else
						invLine.setInvoiceLineSubType(10L);
					addSpecialChargesToInvLine(invLine, specialCharges, custSpecChargeAmounts);
					invoiceHeader.getInvoiceLines().add(invLine);
				}
			}
		}

		return lastLineNumber;
	}
}
