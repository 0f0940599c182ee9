package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.garment.WearerInventory;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator 
{
	/**
	 * ScheduledProcessLogFile to contain the log data
	 */
	private ScheduledProcessLogFile logProcessing = null;
	
	/**
	 * Creates one or more InvoiceLines for a list of 
	 * Wearer Inventories.
	 * @param proxyPL
	 * @param trans
	 * @param customer
	 * @param invoiceHeader
	 * @param wearerInventories
	 * @param specialCharges
	 * @param custSpecChargeAmounts
	 * @param lastLineNumber
	 * @param processedWearerInventories
	 * @param deliveryNotes
	 * @return last line number (maybe incremented by this method)
	 * @throws ServerArchipelException
	 */
	private int createGarmentRentInvLines(ProxyCallbackProgressListener proxyPL, Transaction trans,
			Customer customer, InvoiceHeader invoiceHeader, ArrayList wearerInventories,
			ArrayList specialCharges, Hashtable custSpecChargeAmounts, int lastLineNumber,
			ArrayList processedWearerInventories, ArrayList deliveryNotes)
			throws ServerArchipelException
	{
		// Nothing to bill: the line counter is returned unchanged so the caller's numbering
		// continues.
		if (wearerInventories == null || wearerInventories.size() == 0)
			return lastLineNumber;
		
		// Specification 3 produces one line per wearer employment; every other value groups
		// employments by price into "MAN AT" lines.
		if (customer.getGarmentRentSpecification() == 3)
		{
			//Solo Pricing
			/**
			 * Wearer inventories where the wearer has a temporary rent stop
			 * on the invoice date are excluded.
			 */
			int billedQty = 0, inventoryQty = 0, deliveredQty = 0;
			WearerEmployment lastWEmp = null;
			Iterator it = wearerInventories.iterator();
			boolean haveWInvSameTempRentStop = true; //Apply rent stop only if all wearer inventories has the same temp rent stop
			boolean hasTempRentStop = false; //check if have the same temporary rent stop to process it
			// In company WMU mode the flag starts false and is set only when an employment's first
			// inventory lies outside a rent stop, or a later one has no rent-stop dates at all.
			boolean existWInvWithoutTempRentStop = true; //Apply/undo rent stop only if all wearer inventories has/hasn't temp rent stop
			if (forCompanyWMU) existWInvWithoutTempRentStop = false;
			boolean weChanged = true; //control the change of 'EmploymentID + wearerInventory'
			Date tempStartDate = null;
			Date tempEndDate = null;
        	long processBU_ID = -1;
			// When deliveryDaysUS is off, lines are always extendable; otherwise extension depends
			// on whether the customer is billed on the invoice date.
			boolean bExtend = (deliveryDaysUS) ? isBilledOnDay(trans, customer, invoiceHeader.getInvoiceDate()) : true;
			while (it.hasNext())
			{
				WearerInventory wInventory = (WearerInventory)it.next();
				wInventory.setLossChargedQty(pdWearerInventory.loadLossChargedQty(trans, wInventory.getID()));
				// Inventories must arrive grouped by wearer employment: a line for the previous
				// employment is written only when the employment changes, so interleaved input
				// would split one employment into several lines.
				if (lastWEmp != null && !lastWEmp.equals(wInventory.getWearerEmployment()))
				{
					//Check if 'temporary rent stop' exists for all wearer inventories to apply the text on the invoice
					//If some 'wearer inventory' doesn't have a rent stop, when we are invoicing for current business unit (not company),
					//	then it can't get the 'text' with the date because it will invoice also for all other 'business units'
					//	where rent stop doesn't occur
					if (lastWEmp.getActualPrice() == null)
					{
						showWarningMessage(proxyPL, logProcessing, 
								"\t\t" + "Customer " + customer.getNumber() + ": " +
								"Employment price not found for : " +
								"Wearer=" + lastWEmp.getWearer().getWearerNumber() + 
								", Employment=" + lastWEmp.getSequenceNumber());
					}
					// In company WMU mode, an employment whose inventories have differing rent
					// stops and none without a stop gets no line at all.
					if (forCompanyWMU == false || haveWInvSameTempRentStop || existWInvWithoutTempRentStop)
					{
			        	// The process business unit is looked up with the current inventory's
			        	// product, which already belongs to the next employment; -1 means no
			        	// mapping and falls back to the session's business unit.
			        	processBU_ID = pdCustomerActivities.getProcessBUForProduct(trans, customer.getID(), wInventory.getProduct().getID());
			        	if (processBU_ID == -1) processBU_ID = session.getCurrentBusinessUnit().getID();
						InvoiceLineProduct productInvLine = createProductInvoiceLine(
								proxyPL,
								trans,
								invoiceLineTypes[1],
								invoiceHeader,
								lastWEmp,
								null,
								(forCompanyWMU) ?
										((haveWInvSameTempRentStop && !existWInvWithoutTempRentStop) ? 
												"RENT STOP SINCE " + ABSUtil.getABSDateFormatted(session.getLocale(), tempStartDate) :
													null) :
										lastWEmp.getWearer().getFullName(),
								1,
								(lastWEmp.getActualPrice() == null) ? 0 : lastWEmp.getActualPrice().getPrice(),
								0,
								deliveredQty,
								1,
								inventoryQty,
								(deliveryDaysUS) ? customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1,
								null, 
								specialCharges, 
								custSpecChargeAmounts,
								-999.0,
								processBU_ID);
							// Line numbers are consecutive from the value passed in, so the
							// returned value is the last number used.
							lastLineNumber++;
							productInvLine.setLineNumber(lastLineNumber);
							productInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
							//The InvoiceQtyColumn is always 0 here
							productInvLine.setInvoiceQtyColumn(0);	
							//When the whole employment is under a temporary rent stop (company WMU), the line is not extended
							if (forCompanyWMU && haveWInvSameTempRentStop && !existWInvWithoutTempRentStop)
							{
								productInvLine.setExtend(false);
							}
							else
							{
								productInvLine.setExtend(bExtend);
							}
						invoiceHeader.getInvoiceLines().add(productInvLine);
					}
					//Initialize variables as we change
					billedQty = 0;
					inventoryQty = 0;
					deliveredQty = 0;
					haveWInvSameTempRentStop = true;
					hasTempRentStop = false;
					weChanged = true;
					tempStartDate = null;
					tempEndDate = null;
				}
				// Must run after the flush above, so the flushed line still uses the previous
				// employment.
				lastWEmp = wInventory.getWearerEmployment();
				//Check if the 'wearer inventory' has a temporary rent stop to avoid data from it
				if (wInventory.getTemporaryRentStopStartDate() == null || 
						wInventory.getTemporaryRentStopEndDate() == null ||
						ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceHeader.getInvoiceDate()) > 0 ||
						ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(), invoiceHeader.getInvoiceDate()) < 0)
				{
					// Only inventories not under a temporary rent stop on the invoice date add to
					// billed, inventory and delivered quantities; a stop needs both dates set and
					// must cover the invoice date inclusively.
					billedQty++;
					//Circulation inventory minus loss charged quantity
					inventoryQty += wInventory.getCircInventory() - wInventory.getLossChargedQty(); 
					int deliveredQtyA = pdDeliveryScan.getRealDeliveredQty(
						trans,
						lastWEmp.getID(),
						invoiceHeader.getCustomer().getID(),
						wInventory.getProduct().getID(),
						wInventory.getSizeDefinition().getID(),
						wInventory.getFinishingMethod().getID(),
						false,
						deliveryNotes);
					deliveredQty += deliveredQtyA;
				}
				// Each inventory is removed from the caller's list and moved to
				// processedWearerInventories, so the input list is always empty on return.
				it.remove();
				processedWearerInventories.add(wInventory);
				//Means that an employee has renewed and we have to update the variables
				if (weChanged)
				{
					// The first inventory of each employment sets the reference rent-stop dates
					// and resets the company WMU flag.
					if (forCompanyWMU) //Clear previous
						existWInvWithoutTempRentStop = false;
					tempStartDate = wInventory.getTemporaryRentStopStartDate();
					tempEndDate = wInventory.getTemporaryRentStopEndDate();
					//Check if 'wearer inventory' has temporary rent stop dates defined on this invoice dateK
					if (tempStartDate != null && tempEndDate != null && 
							ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopStartDate(), invoiceHeader.getInvoiceDate()) <= 0 && 
							ABSUtil.compareSQLDates(wInventory.getTemporaryRentStopEndDate(), invoiceHeader.getInvoiceDate()) >= 0)
						hasTempRentStop = true;
					else
						existWInvWithoutTempRentStop = true;
					weChanged = false;
					// Skips the consistency checks below, which compare later inventories against
					// the first one's dates.
					continue;
				}
				//Check if there is some 'wearer inventory' that has temporary rent stop but not in the current invoice date
				//	to set to false as we will not apply the text for the rent stop in the invoice line
				if ((wInventory.getTemporaryRentStopStartDate() != null && tempStartDate != null && 
						ABSUtil.compareSQLDates(invoiceHeader.getInvoiceDate(), wInventory.getTemporaryRentStopStartDate()) < 0) ||
						(wInventory.getTemporaryRentStopEndDate() != null && tempEndDate != null && 
						ABSUtil.compareSQLDates(invoiceHeader.getInvoiceDate(), wInventory.getTemporaryRentStopEndDate()) > 0))
					haveWInvSameTempRentStop = false; 
				//In this case, it marks that there is a 'wearer inventory' without temporary rent stop for this employment,
				//	so we should not create lines two times (with temp rent stop and one without it)
				if (wInventory.getTemporaryRentStopStartDate() == null && wInventory.getTemporaryRentStopEndDate() == null)
				{
					existWInvWithoutTempRentStop = true;
				}
			}
			//Last Wear Employment 
			double price = 0.0;
			// After the loop the last employment is still pending; lastWEmp is non-null because
			// the list was checked non-empty.
			if (lastWEmp.getActualPrice() == null)
			{
				showWarningMessage(proxyPL, logProcessing, 
						"\t\t" + "Customer " + invoiceHeader.getCustomer() + ": " +
						"Employment price not found for : " +
						"Wearer=" + lastWEmp.getWearer().getWearerNumber() + 
						", Employment=" + lastWEmp.getSequenceNumber());
			}
			else
				price = lastWEmp.getActualPrice().getPrice();
			// Same rule and line layout as inside the loop, applied to the final employment.
			if (forCompanyWMU == false || haveWInvSameTempRentStop || existWInvWithoutTempRentStop)
			{
				InvoiceLineProduct productInvLine = createProductInvoiceLine(
						proxyPL,
						trans,
						invoiceLineTypes[1],
						invoiceHeader,
						lastWEmp,
						null, 
						(forCompanyWMU) ? 
								((haveWInvSameTempRentStop && !existWInvWithoutTempRentStop) ?
									"RENT STOP SINCE " + ABSUtil.getABSDateFormatted(session.getLocale(), tempStartDate) : 
										null) :
								lastWEmp.getWearer().getFullName(), 
						1,
						price,
						0,	
						deliveredQty,
						1,
						inventoryQty,
						(deliveryDaysUS) ? customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1,
						null, 
						specialCharges, 
						custSpecChargeAmounts,
						-999.0,
						processBU_ID);
					lastLineNumber++;
					productInvLine.setLineNumber(lastLineNumber);
					productInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
					//The InvoiceQtyColumn is always 0 here
					productInvLine.setInvoiceQtyColumn(0);	
					//When the whole employment is under a temporary rent stop (company WMU), the line is not extended
					if (forCompanyWMU && haveWInvSameTempRentStop && !existWInvWithoutTempRentStop)
					{
						productInvLine.setExtend(false);
					}
					else
					{
						productInvLine.setExtend(bExtend);
					}
				invoiceHeader.getInvoiceLines().add(productInvLine);
			}
		}
		//..if the customer has quantity pricing
		else
		{
			// Keys are Double prices, so employments with equal prices share one line; a missing
			// price counts under 0.0.
			Hashtable hashtable = new Hashtable(); //Hashtable that contains as key the 'price' and as 'value' the number of wearers
			WearerEmployment lastWEmp = null;
			Iterator it = wearerInventories.iterator();
        	long processBU_ID = -1;
			boolean bExtend = (deliveryDaysUS) ? isBilledOnDay(trans, customer, invoiceHeader.getInvoiceDate()) : true;
			while (it.hasNext())
			{
				WearerInventory wInventory = (WearerInventory)it.next();
	        	// Unlike the solo branch, the business unit is resolved once from the first
	        	// inventory and reused for every line.
	        	if (processBU_ID == -1) processBU_ID = pdCustomerActivities.getProcessBUForProduct(trans, customer.getID(), wInventory.getProduct().getID());
	        	if (processBU_ID == -1) processBU_ID = session.getCurrentBusinessUnit().getID();
				// Each employment is counted once, when the next employment starts, regardless of
				// how many inventories it has.
				if (lastWEmp != null && !lastWEmp.equals(wInventory.getWearerEmployment()))
				{
					Double price = null;
					//Check if 'actual price' exists for last wearer employment
					if (lastWEmp.getActualPrice() == null)
					{
						showWarningMessage(proxyPL, logProcessing, 
								"\t\t" + "Customer " + invoiceHeader.getCustomer() + ": " +
								"Employment price not found for : " +
								"Wearer=" + lastWEmp.getWearer().getWearerNumber() + 
								", Employment=" + lastWEmp.getSequenceNumber());
						price = new Double(0);
					}
					else
						price = new Double(lastWEmp.getActualPrice().getPrice());
					// Example: three employments at 12.5 and one at 10.0 give {12.5=3, 10.0=1},
					// producing two lines with billed quantities 3 and 1.
					Integer noOfEmp = (Integer)hashtable.get(price);
					if (noOfEmp == null)
						hashtable.put(price, 1);
					else
						hashtable.put(price, noOfEmp.intValue()+1);
				}
				lastWEmp = wInventory.getWearerEmployment();
				it.remove();
				processedWearerInventories.add(wInventory);
			}
			//Last Wear Employment
			Double price = null;
			if (lastWEmp.getActualPrice() == null)
			{
				showWarningMessage(proxyPL, logProcessing, 
						"\t\t" + "Customer " + invoiceHeader.getCustomer() + ": " +
						"Employment price not found for : " +
						"Wearer=" + lastWEmp.getWearer().getWearerNumber() + 
						", Employment=" + lastWEmp.getSequenceNumber());
				price = new Double(0);
			}
			else
				price = new Double(lastWEmp.getActualPrice().getPrice());
			// Counts the final employment, which the loop never flushes.
			Integer noOfEmp = (Integer)hashtable.get(price);
			if (noOfEmp == null)
				hashtable.put(price, 1);
			else
				hashtable.put(price, noOfEmp.intValue()+1);
			// Hashtable key order is unspecified, so the order and numbering of these grouped
			// lines can vary between runs.
			Enumeration enumIter = hashtable.keys();
			while (enumIter.hasMoreElements())
			{
				Double price1 = (Double)enumIter.nextElement();
				Integer noOfEmp1 = (Integer)hashtable.get(price1);
				InvoiceLineProduct productInvLine = createProductInvoiceLine(
					proxyPL,
					trans,
					invoiceLineTypes[1],
					invoiceHeader,
					null,
					noOfEmp1.toString(),
					"MAN AT " + invoiceHeader.getCurrency().getCode() + " " + price1.toString(),
					1,
					price1.doubleValue(),
					0,						//Discount
					0,						//Delivered Qty
					noOfEmp1.intValue(),	//Billed Qty
					0,						//Inventory Qty
					(deliveryDaysUS) ? customer.isBilledGarmOnDate(invoiceHeader.getInvoiceDate()) : customer.getPaymentMethod() == 1,
					null, 
					specialCharges,
					custSpecChargeAmounts,
					-999.0,
					processBU_ID);
				lastLineNumber++;
				productInvLine.setLineNumber(lastLineNumber);
				productInvLine.setInvoiceLineSubType(customer.getGarmentRentSpecification());
				//The InvoiceQtyColumn is always 0 here
				productInvLine.setInvoiceQtyColumn(0);	
				// Grouped price lines are never extended, regardless of the billing-day check.
				productInvLine.setExtend(false);
				invoiceHeader.getInvoiceLines().add(productInvLine);
			}
		}

		return lastLineNumber;
	}
	
	}
