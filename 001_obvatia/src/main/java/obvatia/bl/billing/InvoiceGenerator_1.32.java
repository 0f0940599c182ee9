package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.pwb.ClientResident;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance
{
	protected double lastGeneratedAmount = 0;
	protected double generatedAmount = 0;
	protected int noOfInvoicesGenerated = 0;
	/**
	 * Order matters: taxes are attached to lines first, then capped excess and minimum lines are
	 * added, then TAX lines are built, so the TAX lines see every amount. The header is saved
	 * before the source records are marked invoiced.
	 */
	protected void createInvoiceForClient(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
										  ScheduledProcessLogFile logMissingPrices, Transaction trans,
			  				 			  int invoiceType, InvoiceHeader invoiceHeader, boolean createSpecialChargeLines,
										  boolean createMinInvAmountLines, boolean createTaxInvoiceLines,
										  ArrayList cdNotes, ArrayList processedCDNLines, ArrayList printResidentialLabelLines,
										  ArrayList clientDelNoteSpCharges, boolean generateRevenueInvoices, CostCenter defaultCostCenter) throws ServerArchipelException, IOException
	{
		//attach the taxes to the invoice lines
		if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18))
		{
			attachTaxesToInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader);
		}
		//US tax definition only
		if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18) && "US".equals(taxDefinition))
		{
			attachTaxesToInvoiceLinesUS_SC(proxyPL, logProcessing, trans, invoiceHeader);
		}
		
		//create capped excess amount invoice lines for residential capped clients
		if ((hasCappedClientInvoices || hasResidentialFlatRate) &&
			invoiceHeader.getCustomer().getCustomerResidentialSettings() != null &&
			invoiceHeader.getCustomer().getCustomerResidentialSettings().getCappedClientInvoice() == 1 &&
			isInvoiceLineTypeDefined(29) &&
			invoiceHeader.getInvoiceHeaderClient().getClient() instanceof ClientResident && 
			invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() > 0 &&
			invoiceHeader.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getInvoiceTo() == 2)
		{
			showDebugMessage(proxyPL, logProcessing, 1, "Create CAPPED EXCESS AMOUNTS Invoice Lines based on Inventory Category");
			createCAPPED_EXCESS_AMOUNTS_InvoiceLines(proxyPL, logProcessing, invoiceHeader.getInvoiceHeaderClient().getClient(), 
													 invoiceHeader, invoiceHeader.getDebtor().getID());
		}
		
		//create a min invoice amount invoice line
		if (createMinInvAmountLines && isInvoiceLineTypeDefined(17))
		{
			showDebugMessage(proxyPL, logProcessing, 1, "Create MIN INVOICE AMOUNT Invoice Line");
			if (hasWeekStatistics)
			{
				createRESIDENTIAL_MINInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader, defaultCostCenter);
			}else
			{
				createRESIDENTIAL_MINInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader);
			}			
		}
		//create a tax invoice line
		if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18))
		{
			showDebugMessage(proxyPL, logProcessing, 1, "Create TAX Invoice Lines");
			createTAXInvoiceLines(proxyPL, logProcessing, trans, invoiceHeader);
		}
		
		saveInvoiceHeader(proxyPL, logProcessing, logMissingPrices, trans, invoiceHeader, null, false, true);
		
		// Revenue invoices leave delivery notes, lines, label print lines and special charges
		// unmarked, so a later regular run can still invoice them.
		if (!generateRevenueInvoices)
		{
			if (cdNotes != null)
			{
				pdClientDeliveryNote.setNotesToInvoiced(trans, cdNotes);
			}
			
			if (processedCDNLines != null)
			{
				pdClientDeliveryNoteLine.setLinesToInvoiced(trans, processedCDNLines);
			}
			
			if (printResidentialLabelLines != null)
			{
				pdPrintQueueResidential.setLinesToInvoiced(trans, printResidentialLabelLines);
			}
			
			if (clientDelNoteSpCharges != null)
			{
				pdClientDeliveryNoteSpecCharge.setLinesToInvoiced(trans, clientDelNoteSpCharges);
			}
		}
	}
	
	
	
	
	protected void displayAmtAfterGeneratingInvoice(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, int invoiceType, ArrayList custActivities)
		throws ServerArchipelException
	{
		InvoiceHeader lastIH = null;
		String lastAmountText = "";
		if (invoiceType == 1)
		{
			lastIH = pdInvoiceHeader.getPreviousGeneratedInvoice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getID(), invoiceHeader.getSplitUpCode(), true, 
																	(checkInvoicedBU) ? invoiceHeader.getInvoiceBusinessUnit().getID() : -1, custActivities);
			lastAmountText = res.getString("last_gen_invoice") + " " + ((lastIH == null) ? 0 : lastIH.getPreBilledAmount()) + ", ";  
		}
		
		String splitText = "";
		if (invoiceHeader.getSplitUpCode() != null)
		{
			splitText = res.getString("CostCenter") + " " + invoiceHeader.getSplitUpCode() + ", ";
		}
		
		showMessage(proxyPL, logProcessing, 
					res.getString("Customer") + " " + invoiceHeader.getCustomer().getNumber() + ", " + 
					splitText + " " + 
					res.getString("invoice_amount") + " " + invoiceHeader.getPreBilledAmount() + ", " + 
					lastAmountText + res.getString("invoice_period") + " " + 
					ABSUtil.getDefaultDateFormat().format(invoiceHeader.getStartDate()) + "/" + ABSUtil.getDefaultDateFormat().format(invoiceHeader.getEndDate()));
		showMessage(proxyPL, logProcessing, "\r\n");
		showMessage(proxyPL, logProcessing, "\r\n");
		// Running totals over the whole run. lastGeneratedAmount only grows when a previous
		// invoice exists, which happens only for invoiceType 1.
		noOfInvoicesGenerated += 1;
		if (lastIH != null)
		{
			lastGeneratedAmount += lastIH.getPreBilledAmount();
		}
		generatedAmount += invoiceHeader.getPreBilledAmount();		
	}

	/**
	 * This method processes delivery notes and their lines in order to calculate the special charge amount per delivered pieces
	 * for all delivery notes sent as a parameter
	 * @return Hash table with quantities per process BU ID
	 */
	private Hashtable processDeliveryNotesForSpecialChargePerDeliveredPieces(Transaction trans, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
			  															  ArrayList deliveryNotes, ArrayList invLines, long specialChargeID)
	{
		long qty = 0;

		Hashtable billedQtyForProcessBU = new Hashtable();
		if (invLines != null && invLines.size() != 0 && deliveryNotes != null && deliveryNotes.size() != 0)
		{
			//there are invoice lines to match based on product in delivery note lines, compare products
			for (Iterator invit = invLines.iterator(); invit.hasNext();)
			{
				//take each invoice line, get the product
				InvoiceLine invLine = (InvoiceLine) invit.next();
				
				if (invLine instanceof InvoiceLineProduct)
				{
					//get product from invoice line
					Product pr = ((InvoiceLineProduct) invLine).getProduct();
					//get size def from invoice line - factor!
					SizeDefinition sz = ((InvoiceLineProduct) invLine).getSizeDefinition();
					//get finishing method from invoice line - special charges
					FinishingMethod fm = ((InvoiceLineProduct) invLine).getFinishingMethod();
					
					showDebugMessage(proxyPL, logProcessing, 3, "InvLine=" + invLine.getLineNumber() + ", productCode=" + pr.getCode() + ", sizeCode=" + sz.getCode() + ", fmCode=" + fm.getCode());
					//check for each delivery note line if the product is the same
					for (Iterator it = deliveryNotes.iterator(); it.hasNext();)
					{
						boolean deleteDeliveryNote = false;
						PackingNote packingNote = (PackingNote) it.next();
						//get the delivery note lines
						ArrayList pnLines = packingNote.getAllPackingNoteLines();
						if (pnLines != null && pnLines.size() > 0)
						{
							//for each pn line check the size + finishing method + product
							for (Iterator itLines = pnLines.iterator(); itLines.hasNext();)
							{
								PackingNoteLine pnLine = (PackingNoteLine) itLines.next();
								//check product, finishing method and size definition
								if (pr.getID() == pnLine.getProduct().getID() &&
									(sz.getID() == pnLine.getSizeDefinition().getID() || sz.getCode().equals("*")) &&
									fm.getID() == pnLine.getFinishingMethod().getID())
								{
									showDebugMessage(proxyPL, logProcessing, 3, "    NOTE=" + packingNote.getNoteNumber() + ", DelivDate=" + packingNote.getDeliveryDate() + 
											", qty per pn line =" + pnLine.getDeliveredAmount() + ", pnLineID=" + pnLine.getID());
									
									// A matched line is removed so that a later invoice line
									// cannot count it again.
									itLines.remove();
									//mark the delivery note for deletion
									deleteDeliveryNote = true;
									packingNote.setSpecialChargeAmount(pnLine.getDeliveredAmount() + packingNote.getSpecialChargeAmount());
								}
							}
						}
						
						// A note's summed special charge amount is added to its BU total only once
						// all of its lines were consumed. Partly matched notes stay in the list
						// and are counted in the fallback loop below.
						if (deleteDeliveryNote && packingNote.getAllPackingNoteLines().size() == 0)
						{
							//all delivery note lines have been removed -> remove the delivery note itself
							it.remove();
							if ((Long)(billedQtyForProcessBU.get(packingNote.getProcessBU().getID())) != null)
							{
								qty = ((Long)(billedQtyForProcessBU.get(packingNote.getProcessBU().getID()))).longValue(); 
							}else
							{
								qty = 0;
							}
							// The amount is cast to long, so any fractional part is dropped.
							qty += (long) packingNote.getSpecialChargeAmount();
							billedQtyForProcessBU.put(packingNote.getProcessBU().getID(), qty);
							showDebugMessage(proxyPL, logProcessing, 3, "  NOTE qty=" + packingNote.getSpecialChargeAmount());
						}
					}
				}
			}
		}
		
		//for delivery notes that were not matched by the invoice lines, take the qty from delivery note
		if (deliveryNotes == null || deliveryNotes.size() == 0)
		{
			return billedQtyForProcessBU;
		}
		int qtyProd;
		showDebugMessage(proxyPL, logProcessing, 3, "Delivery notes with lines that have no invoice line attached : ");
		// Any note still in the list takes its quantity from the product finishing method data. If
		// that lookup fails, the failure is logged and the note adds nothing.
		for (Iterator it = deliveryNotes.iterator(); it.hasNext();)
		{
			PackingNote packingNote = (PackingNote) it.next();

			try {
				qtyProd = pdProductFinishingMethod.getQtyDeliveredForSpecialChargeFromDeliveryNote(trans, packingNote.getID(), specialChargeID);
				if (qtyProd > 0)
				{
					showDebugMessage(proxyPL, logProcessing, 3, "    NOTE=" + packingNote.getNoteNumber() + ", DelivDate=" + packingNote.getDeliveryDate() + 
							"  NOTE qty=" + qtyProd);
				}
				if ((Long)(billedQtyForProcessBU.get(packingNote.getProcessBU().getID())) != null)
				{
					qty = ((Long)(billedQtyForProcessBU.get(packingNote.getProcessBU().getID()))).longValue(); 
				}else
				{
					qty = 0;
				}
				qty += qtyProd;
				billedQtyForProcessBU.put(packingNote.getProcessBU().getID(), qty);
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e,"");
				qty = 0;
			}


		}
		
		return billedQtyForProcessBU;
	}


	/**
	 * Calculates the amount for a specific product that needs to be invoiced, from the delivery notes. 
	 * Furthermore, adds the cost center of every delivery note that still has lines to the list.
	 */
	private int calculateAmount(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, 
								 Transaction trans, 
								 ArrayList deliveryNotes, int deliveredQty, ArrayList distinctCostCenters, ProductListPerCustomer plpc)
	{
		//only when no amount has been found yet; otherwise leave the delivery notes unmodified
		if (deliveredQty == 0)
		{
			if (deliveryNotes != null && deliveryNotes.size() > 0)
			{
				for (Iterator it = deliveryNotes.iterator(); it.hasNext();)
				{
					PackingNote packingNote = (PackingNote) it.next();
					ArrayList pnLines = packingNote.getAllPackingNoteLines();
					if (pnLines != null && pnLines.size() > 0)
					{
						if (!distinctCostCenters.contains(packingNote.getDistributionPoint().getCostCenter()))
						{
							distinctCostCenters.add(packingNote.getDistributionPoint().getCostCenter());
						}
						for (Iterator itLines = pnLines.iterator(); itLines.hasNext();)
						{
							PackingNoteLine pnLine = (PackingNoteLine) itLines.next();
							if (plpc.getProduct().getID() == pnLine.getProduct().getID() &&
								(plpc.getSizeDefinition().getID() == pnLine.getSizeDefinition().getID() ||
								 plpc .getSizeDefinition().getCode().equals("*")) &&	
								plpc.getFinishingMethod().getID() == pnLine.getFinishingMethod().getID())
							{
								showDebugMessage(proxyPL, logProcessing, 3, "NOTE=" + packingNote.getNoteNumber() + ", DelivDate=" + packingNote.getDeliveryDate() + 
										", DistrPointID=" + packingNote.getDistributionPoint().getID() + ", CostCenterID=" + packingNote.getDistributionPoint().getCostCenter().getID() + 
												  ", SizeDefID=" + pnLine.getSizeDefinition().getID() +  
										", Delivered QTY=" + pnLine.getDeliveredAmount() + 
										", QTY COG=" + pnLine.getDeliveredCogQty() + ", pnLineID=" + pnLine.getID());
								
								deliveredQty = deliveredQty + pnLine.getDeliveredAmount();								
								//remove the packing note line from the packing note, so that
								//it is not used for another product (multiple delivery options)
								itLines.remove();
							}
						}
					}
						
				}
			}
		}
		
		return deliveredQty;
		

	}

	
	/**
	 * Method checks if any of the invoice lines has a taxable invoice line type. 
	 */
	public boolean existLinesTaxable(ArrayList invoiceLines)
	{
		boolean existLines = false;
		
		for (Iterator it = invoiceLines.iterator(); it.hasNext();)
		{
			InvoiceLine invoiceLine = (InvoiceLine) it.next();
			if (invoiceLine.getInvoiceLineType().getTaxType() > 0)
			{
				existLines = true;
				break;
			}
		}
		return existLines;
	}
	
	/**
	 * In case of splitted invoices, it will add the minimum amount invoice line on the first invoice,
	 * based on the total amounts of the lines subject to minimum of all splitted invoices combined.
	 * The cost center used is the first one found on the lines of the first invoice.
	 * @param invoiceHeaders - the list of invoice headers (can have one or more invoices)
	 * @param direct - for direct invoices
	 * @throws ServerArchipelException
	 * @throws IOException 
	 */
	protected void createMINInvoiceLinePerOneCostCenter(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,
														Transaction trans, ArrayList invoiceHeaders, 
														boolean direct, InvoiceHeader onlyInvoiceHeader, 
														CostCenter onlyCostCenter)
		throws ServerArchipelException, IOException
	{
		//calculate the sum of all invoice lines subject to min invoice on all invoices
		Iterator it = invoiceHeaders.iterator();
		boolean firstInvoice = true;
		double minAmount = 0;
		double amount = 0;
		
		CostCenter defaultCostCenter = null;
		InvoiceHeader invoiceHeaderFirst = null;
		
		while (it.hasNext())
		{
			InvoiceHeader invoiceHeader = (InvoiceHeader) it.next();
			//if there are invoice lines process them
			if ((invoiceHeader.getInvoiceLines() != null && invoiceHeader.getInvoiceLines().size() != 0) ||
				onlyMinAmountInvoice)
			{
				// Only the first qualifying header supplies minAmount and the default cost center.
				// A customer minimum of 0 means no minimum, so the method returns before any total
				// is summed.
				if (firstInvoice)
				{
					invoiceHeaderFirst = invoiceHeader;
					//since we are working on splitted invoices, we can just get the value for the first invoice
					if (direct)
					{
						if (invoiceHeader.getCustomer().getDirectInvMinimumAmount() == 0)
						{
							return;	//no calculation to be done
						}else
						{
							minAmount = invoiceHeader.getCustomer().getDirectInvMinimumAmount();
						}
					}else
					{
						if (invoiceHeader.getCustomer().getMinimumInvoiceAmount() == 0)
						{
							return;	//no calculation to be done
						}else
						{
							minAmount = invoiceHeader.getCustomer().getMinimumInvoiceAmount(invoiceHeader);
						}
					}
				}				
				
				//for each splitup separately
				//get the sum for all lines subject to min
				if (invoiceHeader.getInvoiceLines() != null)
				{
					for (Iterator itl = invoiceHeader.getInvoiceLines().iterator(); itl.hasNext(); )
					{
						InvoiceLine invoiceLine = (InvoiceLine) itl.next();
						if (invoiceLine.isSubjectToMinimum())
						{
							amount += invoiceLine.getAmount();
							
							// Only a line from the first invoice can set the default cost center,
							// taking the first cost center line it finds. If none has one,
							// defaultCostCenter stays null.
							if (firstInvoice && defaultCostCenter == null)
							{
								//take the first cost center you get ...if there are any
								if (invoiceLine.getAllCostCenterInvoiceLines() != null &&
									invoiceLine.getAllCostCenterInvoiceLines().size() > 0)
								{
									defaultCostCenter = 
										((CostCenterInvoiceLine) invoiceLine.getAllCostCenterInvoiceLines().get(0)).getCostCenter();
								}
							}
						}
					}
				}
				
				firstInvoice = false;
			}
		}
		
		// A negative total subject to minimum stops the method without adding a line.
		if (amount < 0)
		{
			//error
			return;
		}
		
		// Only the first invoice with lines gets the minimum line, worth the shortfall minAmount -
		// amount taken over all split invoices together. Example: a minimum of 500 with 320
		// subject to minimum gives a 180 line.
		if (amount < minAmount)
		{
			//first invoice will get the min, for the same invoice line type, amount and tax
			if (!firstInvoice)
			{
				pdInvoiceHeader.load(trans, invoiceHeaderFirst);
			}
			
			InvoiceLine invoiceLine = createVariousInvoiceLine(proxyPL, logProcessing, 
															   invoiceLineTypes[17],
															   invoiceHeaderFirst, res.getString("MIN"),
															   getInvLineDescription(invoiceLineTypes[17], invoiceHeaderFirst.getCustomer().getLanguage()),
															   0, 0, 0, minAmount - amount, invoiceHeaderFirst.getInvoiceBusinessUnit().getID());
			
			ArrayList[] allowedTaxGroups = null;
			if (taxDefinition.equals("US") && 
				invoiceHeaderFirst.getCustomer().getStates() != null)
			{
				//get a list of tax groups, each tax group can have more than one tax in it
				allowedTaxGroups = new ArrayList[33];
				//[0] is index, for which invoiceLineType = 0 and the allowedTaxGroups will be null
				allowedTaxGroups[0] = null;
				for (int ilt = 1; ilt <= 32; ilt++)
				{
					allowedTaxGroups[ilt] = pdTaxGroup.loadStatesTaxGroups(trans, invoiceHeaderFirst.getCustomer().getStates().getID(), ilt);
				}			
			}			
			
			//get the tax group per type
			TaxGroup[] taxGroupsOnCust = 
				getTaxGroupPerInvoiceLineType(trans, allowedTaxGroups, invoiceHeaderFirst.getCustomer().getID(),
												invoiceHeaderFirst.getCustomer().getCountry().getID(), true);
	
			// Tax group lookup for the minimum line, type 17. It first tries the customer-specific
			// group, then the "type*subtype" group for the customer's country, then the generic
			// group.
			TaxGroup taxGroup = taxGroupsOnCust[17];
			if (taxGroup == null)
			{
				Hashtable taxGroupPerInvoiceLineSubtype = pdTaxGroup.getTaxGroupPerInvoiceLineSubType(trans, invoiceHeaderFirst.getCustomer().getCountry().getID());
				if (taxGroupPerInvoiceLineSubtype != null && taxGroupPerInvoiceLineSubtype.size() > 0)
				{
					String key = invoiceLine.getInvoiceLineType().getType() + "*" + invoiceLine.getInvoiceLineSubType();
					taxGroup = ((TaxGroup)(taxGroupPerInvoiceLineSubtype.get(key)));
				}
			}

			if (taxGroup == null)
			{
				TaxGroup[] taxGroups = getTaxGroupPerInvoiceLineType(trans, null, -1);
				taxGroup = taxGroups[17];
			}
			
			//set this invoice line data: TAX group
			invoiceLine.setTaxGroup(taxGroup);
			//min per week
			if (invoiceHeaderFirst.getCustomer().isWeeklyMinInvAmount())
			{
				ArrayList costCenterReportLines = new ArrayList();
				ArrayList costCenterInvoiceLines = new ArrayList();
				// If the invoice reports zero weeks covered, the division below gives Infinity or
				// NaN, and the int cast turns that into an extreme or zero weekly value.
				int noWeeks = invoiceHeaderFirst.getNoWeeksCovered();
				// Whole units per week: the cast to int drops the fraction, so with a shortfall of
				// 100.50 over 4 weeks each week gets 25 and 0.50 is left over for the last week.
				int amtPerWeek = (int)((minAmount - amount) / noWeeks);
				// Remainder after the whole weekly amounts, rounded to the currency's invoice
				// decimals. Example: 100.50 - 25 * 4 = 0.50. It is added on top of the last week's
				// entry, not in place of it.
				double extraAmtLastWeek = ABSUtil.round(minAmount - amount - amtPerWeek * noWeeks, 
														invoiceHeaderFirst.getCurrency().getInvoiceAmountDecimals());
				
				int minYear = ABSUtil.getYearNumberOfWeek(invoiceHeaderFirst.getStartDate());
				int minWeek = ABSUtil.getWeekNumber(invoiceHeaderFirst.getStartDate());
				int maxYear = ABSUtil.getYearNumberOfWeek(invoiceHeaderFirst.getEndDate());
				int maxWeek = ABSUtil.getWeekNumber(invoiceHeaderFirst.getEndDate());
				
				//take next period end date into account
				if (invoiceHeaderFirst.getNextPeriodEndDate() != null)
				{
					maxYear = ABSUtil.getYearNumberOfWeek(invoiceHeaderFirst.getNextPeriodEndDate());
					maxWeek = ABSUtil.getWeekNumber(invoiceHeaderFirst.getNextPeriodEndDate());
				}

				// Weeks are enumerated per week-year. A period crossing a year boundary is split
				// into the rest of the first year, every full year in between, and the start of
				// the last year.
				if (minYear == maxYear)
				{
					for (int week = minWeek; week <= maxWeek; week++)
					{
						insertOrUpdateCostCenterReport(costCenterReportLines, 
								defaultCostCenter, 
								minYear, 
								week, 
								0, amtPerWeek);							
					}
				}else
				{
					//first year
					for (int week = minWeek; week <= ABSUtil.getWeeksInYear(minYear); week++)
					{
						insertOrUpdateCostCenterReport(costCenterReportLines, 
								defaultCostCenter, 
								minYear, 
								week, 
								0, amtPerWeek);							
					}
					//years in between
					for (int year = minYear + 1; year < maxYear; year++)
					{
						for (int week = 1; week <= ABSUtil.getWeeksInYear(year); week++)
						{
							insertOrUpdateCostCenterReport(costCenterReportLines, 
									defaultCostCenter, 
									year, 
									week, 
									0, amtPerWeek);								
						}
					}
					//last year
					for (int week = 1; week <= maxWeek; week++)
					{
						insertOrUpdateCostCenterReport(costCenterReportLines, 
								defaultCostCenter, 
								maxYear, 
								week, 
								0, amtPerWeek);								
					}					
				}
				//add the extra amount to the last week
				if (extraAmtLastWeek != 0)
				{
					insertOrUpdateCostCenterReport(costCenterReportLines, 
							defaultCostCenter, 
							maxYear, 
							maxWeek, 
							0, extraAmtLastWeek);
				}
				
				//cost center invoice line for the minimum amount
				CostCenterInvoiceLine costCenterInvoiceLine = new CostCenterInvoiceLine();
				costCenterInvoiceLine.setCostCenter(defaultCostCenter);
				costCenterInvoiceLine.setQuantity(0);
				costCenterInvoiceLine.setAmount(minAmount - amount);
				costCenterInvoiceLines.add(costCenterInvoiceLine);
				invoiceLine.setAllCostCenterReportLines(costCenterReportLines);
				invoiceLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
			}else
			{
				createDefaultCostCenterRecords(invoiceLine, defaultCostCenter);
			}
			
			//delete the existing TAX invoice lines
			boolean createTaxInvoiceLines = false;
			// Existing TAX lines (type 18) are deleted from the database and from the list. They
			// are rebuilt only if some were present, so that tax now includes the new minimum
			// line.
			for (Iterator linesIt = 
					(invoiceHeaderFirst.getInvoiceLines() != null) ? invoiceHeaderFirst.getInvoiceLines().iterator() : null; 
				linesIt != null && linesIt.hasNext();)
			{
				Object line = linesIt.next();
				if (line instanceof InvoiceLineVarious &&
					((InvoiceLineVarious)line).getInvoiceLineType().getType() == 18)
				{
					pdInvoiceLine.removeRecords(trans, "invoiceline", "invoiceline_id", ((InvoiceLineVarious)line).getID());
					createTaxInvoiceLines = true;
					linesIt.remove();
				}
			}

			//redo the TAX invoice lines
			if (createTaxInvoiceLines && isInvoiceLineTypeDefined(18))
			{
				showDebugMessage(proxyPL, logProcessing, 1, "RECreate TAX Invoice Lines for default costcenter");
				createTAXInvoiceLines(proxyPL, logProcessing, trans, invoiceHeaderFirst);
			}
						
			saveInvoiceHeader(proxyPL, logProcessing, null, trans, 
					   		  invoiceHeaderFirst, "", false, true, true, false, createTaxInvoiceLines, false);
			
			// Commits the caller's transaction inside this method, so earlier work on trans
			// becomes permanent here as well.
			trans.commit();
		}
	}


}
