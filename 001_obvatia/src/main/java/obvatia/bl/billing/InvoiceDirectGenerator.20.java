package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.UnrelatedLoan;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductGroup;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class InvoiceDirectGenerator extends AbstractInvoiceGenerator
{
	private ScheduledProcessLogFile logProcessing = null;
	private boolean splitSoilTickets;
	private int soilTicketCopySystemSetting;

	/**
	 * Returns whether the product group has a soil receiving department, and keeps track of it in
	 * the two maps: group to entries, and department to its distinct groups.
	 */
	private boolean checkProductGroup(ProxyCallbackProgressListener proxyPL, Transaction trans, ProductGroup pg, 
		HashMap pgKey, HashMap soilDepKey) throws ServerArchipelException
	{
		// The group was seen before. It is already in pgKey only if it has a soil receiving
		// department, so true is returned right away.
		if(pgKey.containsKey(pg)) return true;
		pdProductGroup.loadInfo(trans, pg);
		if(pg.getSoilReceivingPlantDepartment() != null)
		{
			// An empty list per group is what the caller looks up next to collect that group's
			// entries; groups without a soil department never get one.
			pgKey.put(pg, new ArrayList());
			if(!soilDepKey.containsKey(pg.getSoilReceivingPlantDepartment()))
				soilDepKey.put(pg.getSoilReceivingPlantDepartment(), new ArrayList());
			ArrayList al = (ArrayList) soilDepKey.get(pg.getSoilReceivingPlantDepartment());
			if(al != null && !al.contains(pg))
			{
				showDebugMessage(proxyPL, logProcessing, 4, "Add Product Group: " + pg.getCode() + " to " + pg.getSoilReceivingPlantDepartment().getID());
				al.add(pg);
			}
			return true;
		}
		return false;
	}

	
	/**
	 * Builds the soil tickets for one invoice and returns how many were created. With splitting
	 * on, there is one ticket for products with no soil department plus one per soil department;
	 * each is skipped when it has no lines.
	 */
	private int generateSoilTicketsOneInvoice(ProxyCallbackProgressListener proxyPL, Transaction trans, RouteControl routeControl, InvoiceHeader invoiceHeader) throws ServerArchipelException
	{
		ArrayList invoiceLines = pdInvoiceLine.getSoilCountInvLines(trans, invoiceHeader.getID());
		ArrayList soilPLPC = pdProductListPerCustomer.getSoilPLPC(trans, invoiceHeader.getCustomer(), invoiceHeader.getInvoiceDate());
		ArrayList loanLines = pdUnrelatedLoan.getCollectionForSoilTicket(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getInvoiceDate(), false);
		if(splitSoilTickets)
		{
			HashMap plpcPerPG = new HashMap();
			HashMap ulPerPG = new HashMap();
			
			// Each soil receiving department maps to the product groups whose entries make up its
			// ticket.
			HashMap pgPerSoilDep = new HashMap();
			
			if(soilPLPC != null)
			{
				Iterator it = soilPLPC.iterator();
				while(it.hasNext())
				{
					ProductListPerCustomer plpc = (ProductListPerCustomer)it.next();
					ProductGroup pg = plpc.getProduct().getProductGroup();
					//search the product group
					boolean hasSoilDep = checkProductGroup(proxyPL, trans, pg, plpcPerPG, pgPerSoilDep);
					if(hasSoilDep)
					{
						ArrayList al = (ArrayList) plpcPerPG.get(pg);
						if(al != null)
						{
							al.add(plpc);
							showDebugMessage(proxyPL, logProcessing, 5, "Add PLPC Product: " + plpc.getProduct().getCode() + " to " + pg.getCode());
							// Removing the entry here is what keeps it off the ticket for lines
							// without a soil department; every plpc that lands in a group list
							// must leave soilPLPC.
							it.remove();
						}
					}
				}
			}
			if(loanLines != null)
			{
				Iterator it = loanLines.iterator();
				while(it.hasNext())
				{
					UnrelatedLoan ul = (UnrelatedLoan)it.next();
					ProductGroup pg = ul.getProduct().getProductGroup();
					//search the product group
					boolean hasSoilDep = checkProductGroup(proxyPL, trans, pg, ulPerPG, pgPerSoilDep);
					if(hasSoilDep)
					{
						ArrayList al = (ArrayList) ulPerPG.get(pg);
						if(al != null)
						{
							al.add(ul);
							showDebugMessage(proxyPL, logProcessing, 5, "Add UL Product: " + ul.getProduct().getCode() + " to " + pg.getCode());
							it.remove();
						}
					}
				}
			}
			int noOfTickets = 0;
			showDebugMessage(proxyPL, logProcessing, 5, "Create soil ticket for no Soil Department");
			// The ticket for products whose group has no soil receiving department is built first,
			// from whatever is left in soilPLPC and loanLines after the loops above removed the
			// grouped entries.
			noOfTickets += generateOneSoilTicket(proxyPL, trans, routeControl, invoiceHeader, invoiceLines, soilPLPC, loanLines);
			Iterator itSoilDep = pgPerSoilDep.keySet().iterator();
			while(itSoilDep.hasNext())
			{
				PlantDepartment soilDep = (PlantDepartment)itSoilDep.next();
				// Department info is loaded only so the debug message below can show its code.
				if(DEBUG_LEVEL >= 3) pdPlantDepartment.loadInfo(trans, soilDep);
				showDebugMessage(proxyPL, logProcessing, 3, "Create soil ticket for Soil Department: " + soilDep.getCode());
				ArrayList mySoilPLPC = new ArrayList();
				ArrayList myLoanLines = new ArrayList();
				ArrayList pgs = (ArrayList) pgPerSoilDep.get(soilDep);
				Iterator itPg = pgs.iterator();
				while(itPg.hasNext())
				{
					ProductGroup pg = (ProductGroup)itPg.next();
					showDebugMessage(proxyPL, logProcessing, 4, "Product Group: " + pg.getCode());
					ArrayList listToAdd = (ArrayList) plpcPerPG.get(pg);
					if(listToAdd != null) mySoilPLPC.addAll(listToAdd);
					listToAdd = (ArrayList) ulPerPG.get(pg);
					if(listToAdd != null) myLoanLines.addAll((ArrayList) ulPerPG.get(pg));
				}
				// Every soil department ticket gets the same invoiceLines list, and
				// addLinesToSoilTicket removes the invoice lines it matches, so each invoice line
				// feeds at most one ticket, taken in the order the tickets are built.
				noOfTickets += generateOneSoilTicket(proxyPL, trans, routeControl, invoiceHeader, invoiceLines, mySoilPLPC, myLoanLines);
			}
			return noOfTickets;
		}
		else
		{
			return generateOneSoilTicket(proxyPL, trans, routeControl, invoiceHeader, invoiceLines, soilPLPC, loanLines);
		}
	}

	
	private int generateOneSoilTicket(ProxyCallbackProgressListener proxyPL, Transaction trans, RouteControl routeControl, InvoiceHeader invoiceHeader, ArrayList invoiceLines, ArrayList soilPLPC, ArrayList loanLines) throws ServerArchipelException
	{
		SoilTicket soilTicket = new SoilTicket();
		soilTicket.setCustomer(invoiceHeader.getCustomer());
		soilTicket.setStop(invoiceHeader.getStop());
		soilTicket.setRouteControl(routeControl);
		if(invoiceHeader.getRouteStop() != null)
			soilTicket.setRouteStopNumber(invoiceHeader.getRouteStop().getStopNumber());
		else soilTicket.setRouteStopNumber(0);
		soilTicket.setInvoiceNumber(invoiceHeader.getInvoiceNumber());
		soilTicket.setInvoiceDate(invoiceHeader.getInvoiceDate());
		soilTicket.setProcessBusinessUnit(invoiceHeader.getInvoiceBusinessUnit());
		// Count, import and export dates all start at the maximum date, which marks them as not
		// yet done.
		soilTicket.setCountDate(ABSUtil.getABSMaxDate());
		soilTicket.setImportDate(ABSUtil.getABSMaxDate());
		soilTicket.setExportDate(ABSUtil.getABSMaxDate());
		soilTicket.setEmployee(null);
		addLinesToSoilTicket(proxyPL, trans, soilTicket, invoiceLines, soilPLPC, loanLines, invoiceHeader.getCustomer().getID());
		// A ticket is only stored, and only counted in the return value, when at least one line
		// was added; otherwise 0 is returned and nothing is written.
		if(soilTicket.getAllSoilTicketsLines() != null && soilTicket.getAllSoilTicketsLines().size() != 0)
		{
			pdSoilTicket.create(trans, soilTicket);
			showMessage(proxyPL, logProcessing, "\t\tInvoice Header " + invoiceHeader.getInvoiceNumber() + 
				" Create soil ticket " + soilTicket.getSoilTicketNumber());
			// Bag tags are only created when the copy setting is 1; the count comes from the route
			// stop's soil tickets, and no route stop means no tags.
			if(soilTicketCopySystemSetting == 1)
			{
				int noOfCopies = 0;
				pdStop.loadInfo(trans, invoiceHeader.getStop());
				if(invoiceHeader.getStop().getRouteStop() != null)
				{
					RouteStop rs = new RouteStop(invoiceHeader.getStop().getRouteStop().getID());
					pdRouteStop.loadInfo(trans, rs);
					noOfCopies = rs.getSoilTickets();
				}
				for(int i = 1; i <= noOfCopies; i++)
				{
					SoilBagTag soilBagTag = new SoilBagTag();
					soilBagTag.setSoilTicket(soilTicket);
					// Bag tag number is the ticket number followed by a two-digit copy index, so
					// ticket 4711 gives tags 471101, 471102 and so on. Indexes of 10 and above are
					// appended as they are, so 4711 with copy 10 gives 471110; at 100 copies the
					// tag gets three digits.
					String soilBagTagNumber = soilTicket.getSoilTicketNumber() + "" + ((i < 10) ? "0" + (i) : (i));
					soilBagTag.setSoilBagTagNumber(Long.parseLong(soilBagTagNumber));
					soilBagTag.setStatus(0);
					pdSoilBagTag.create(trans, soilBagTag);
				}
			}
			return 1;
		}
		return 0;
	}

	private void addLinesToSoilTicket(ProxyCallbackProgressListener proxyPL, Transaction trans, SoilTicket soilTicket, ArrayList invoiceLines, ArrayList soilPLPC, ArrayList loanLines, long custID) throws ServerArchipelException
	{
		if(invoiceLines == null) invoiceLines = new ArrayList();
		if(soilPLPC == null) soilPLPC = new ArrayList();
		soilTicket.setAllSoilTicketsLines(new ArrayList());
		pdRoute.loadInfo(trans, soilTicket.getRouteControl().getRoute());
		// process all soil plpcs with size code <> *
		Iterator itSoilPLPC = soilPLPC.iterator();
		while(itSoilPLPC.hasNext())
		{
			ProductListPerCustomer plpc = (ProductListPerCustomer) itSoilPLPC.next();
			if(plpc.getSizeDefinition().getID() == pdProductListPerCustomer.getSpecialSizeID()) continue;
			showDebugMessage(proxyPL, logProcessing, 4, "Product plpc: " + plpc.getProduct().getCode());
			SoilTicketLine stl = new SoilTicketLine(-1L);
			stl.setProduct(plpc.getProduct());
			stl.setSizeDefinition(plpc.getSizeDefinition());
			stl.setFinishingMethod(plpc.getFinishingMethod());
			stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
			stl.setUnrelatedLoan(false);
			if(plpc.getAutoSoil() != 0)
			{
				int autoSoilQty = pdAutoSoilQuantity.getQtyForPlpcAndDay(trans, plpc.getID(), soilTicket.getRouteControl().getRoute().getDrivingDay().getID());
				// A lookup result of -1 is stored as an auto soil quantity of 0.
				if(autoSoilQty == -1) autoSoilQty = 0;
				stl.setAutoSoilQuantity(autoSoilQty);
				stl.setCountKeyPad(autoSoilQty);
			}
			else stl.setAutoSoilQuantity(-999);
			//search and assign inventory qty
			boolean firstFound = true;
			Iterator itInvLines = invoiceLines.iterator();
			if(invoiceLines.size() > 0)
			{
				while(itInvLines.hasNext())
				{
					InvoiceLineProduct prodInvoiceLine = (InvoiceLineProduct)itInvLines.next();
					if(prodInvoiceLine.getProduct().getID() ==  stl.getProduct().getID() 
						&& prodInvoiceLine.getSizeDefinition().getID() ==  stl.getSizeDefinition().getID() 
						&& prodInvoiceLine.getFinishingMethod().getID() ==  stl.getFinishingMethod().getID())
					{
						if(firstFound){ stl.setInvoiceLineNumber(prodInvoiceLine.getLineNumber()); firstFound = false; }
						stl.setInventory(stl.getInventory() + (int) prodInvoiceLine.getInventoryQty());
						// Matched invoice lines are removed so that later plpcs, the star-size
						// pass and the other soil tickets built from this list never count the
						// same inventory twice.
						itInvLines.remove();
					}
				}
			}
			else
			{
				if(plpc.getProduct().getTypeOfMerchandise() ==  2)
				{
					stl.setInventory(0);
				}
				else
				{
					stl.setInventory(pdProductListPerCustomer.getCirculatingInventory(trans, 
						custID, -1L, new Date(System.currentTimeMillis()),
						plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false));
				}
			}
			stl.setDbFlag('I');
			soilTicket.getAllSoilTicketsLines().add(stl);
			// The plpc is removed after its line is built, so the star-size pass below only sees
			// plpcs with the special size.
			itSoilPLPC.remove();
		}
		//process plpcs with size * ( do one ticket line for each size on invoice)
		SoilTicketLine stl = null;
		itSoilPLPC = soilPLPC.iterator();
		while(itSoilPLPC.hasNext())
		{
			ProductListPerCustomer plpc = (ProductListPerCustomer) itSoilPLPC.next();
			// This check is a guard; after the first pass only special-size entries should remain.
			if(plpc.getSizeDefinition().getID() != pdProductListPerCustomer.getSpecialSizeID())
			{
				itSoilPLPC.remove();
				continue;
			}
			showDebugMessage(proxyPL, logProcessing, 4, "Product plpc *: " + plpc.getProduct().getCode());
			boolean firstFound = true;
			Iterator itInvLines = invoiceLines.iterator();
			if(invoiceLines.size() > 0)
			{
				while(itInvLines.hasNext())
				{
					InvoiceLineProduct prodInvoiceLine = (InvoiceLineProduct)itInvLines.next();
					if(prodInvoiceLine.getProduct().getID() ==  plpc.getProduct().getID() 
						&& prodInvoiceLine.getFinishingMethod().getID() ==  plpc.getFinishingMethod().getID())
					{
						// A new line is started when none is open, or when the invoice line has a
						// different, non-zero size; invoice lines with size 0 are added to the
						// line already open.
						if(stl == null
							|| (prodInvoiceLine.getSizeDefinition().getID() !=  stl.getSizeDefinition().getID() 
								&& prodInvoiceLine.getSizeDefinition().getID() !=  0L))
						{
							if(stl != null)
							{
								stl.setDbFlag('I');
								soilTicket.getAllSoilTicketsLines().add(stl);
							}
							stl = new SoilTicketLine(-1L);
							stl.setProduct(plpc.getProduct());
							stl.setSizeDefinition(prodInvoiceLine.getSizeDefinition());
							stl.setFinishingMethod(plpc.getFinishingMethod());
							stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
							stl.setUnrelatedLoan(false);
							if(plpc.getAutoSoil() != 0)
							{
								int autoSoilQty = pdAutoSoilQuantity.getQtyForPlpcAndDay(trans, plpc.getID(), soilTicket.getRouteControl().getRoute().getDrivingDay().getID());
								if(autoSoilQty == -1) autoSoilQty = 0;
								stl.setAutoSoilQuantity(autoSoilQty);
								stl.setCountKeyPad(autoSoilQty);
							}
							else stl.setAutoSoilQuantity(-999);
							
							firstFound = true;
						}
						
						if(firstFound) { stl.setInvoiceLineNumber(prodInvoiceLine.getLineNumber()); firstFound = false; }
						stl.setInventory(stl.getInventory() + (int) prodInvoiceLine.getInventoryQty());
						itInvLines.remove();
					}
				}
			}
			else
			{
				if(stl == null)
				{
					stl = new SoilTicketLine(-1L);
					stl.setProduct(plpc.getProduct());
					stl.setSizeDefinition(plpc.getSizeDefinition());
					stl.setFinishingMethod(plpc.getFinishingMethod());
					stl.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
					stl.setUnrelatedLoan(false);
					if(plpc.getAutoSoil() != 0)
					{
						int autoSoilQty = pdAutoSoilQuantity.getQtyForPlpcAndDay(trans, plpc.getID(), soilTicket.getRouteControl().getRoute().getDrivingDay().getID());
						if(autoSoilQty == -1) autoSoilQty = 0;
						stl.setAutoSoilQuantity(autoSoilQty);
						stl.setCountKeyPad(autoSoilQty);
					}
					else stl.setAutoSoilQuantity(-999);
				}
				
				if(plpc.getProduct().getTypeOfMerchandise() ==  2)
				{
					stl.setInventory(0);
				}
				else
				{
					stl.setInventory(pdProductListPerCustomer.getCirculatingInventory(trans, 
						custID, -1L, new Date(System.currentTimeMillis()),
						plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), false));
				}
			}
			
			// Any line still open is closed when its plpc is finished, so lines never carry over
			// from one star-size plpc to the next.
			if(stl != null)
			{
				stl.setDbFlag('I');
				soilTicket.getAllSoilTicketsLines().add(stl);
				stl = null;
			}
			
			itSoilPLPC.remove();
		}
		
		//process unrelated loans
		if(loanLines != null && loanLines.size() != 0)
		{
			Iterator itLoans = loanLines.iterator();
			while(itLoans.hasNext())
			{
				UnrelatedLoan ul = (UnrelatedLoan)itLoans.next();
				ArrayList prodFinMeths = pdProductFinishingMethod.loadAll(trans, ul.getProduct().getID());
				if(prodFinMeths != null && prodFinMeths.size() != 0)
				{
					showDebugMessage(proxyPL, logProcessing, 4, "Product ul: " + ul.getProduct().getCode());
					stl = new SoilTicketLine(-1L);
					stl.setProduct(ul.getProduct());
					stl.setSizeDefinition(ul.getSizeDefinition());
					// Loan lines use the product's first finishing method; a product without any
					// gets no line and an error is logged.
					stl.setFinishingMethod((FinishingMethod)prodFinMeths.get(0));
					stl.setDelayedEvenExchange(0);
					stl.setInventory(ul.getDeliveredQty());
					stl.setUnrelatedLoan(true);
					stl.setDbFlag('I');
					soilTicket.getAllSoilTicketsLines().add(stl);
				}
				else
				{
					showErrorMessage(proxyPL, logProcessing, "\t\tProduct without finishing methods");
				}
			}	
		}
	}

	private void exportSoilTickets(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, RouteControl routeControl) throws ServerArchipelException
	{
		ExportSoilTicket exportST = new ExportSoilTicket(session);
		exportST.exportSoilTicketsFromRouteControl(proxyPL, logProcessing, trans, routeControl);
	}

	private TaxGroup getTaxGroup(Transaction trans, Customer customer, int per, long id) throws ServerArchipelException
	{
		// A tax group is returned only when invoice line type 18 is defined and the customer is
		// taxable. With "US" the customer's country is used, otherwise taxableCountry; when
		// taxableCountry is null, null is returned.
		if(!isInvoiceLineTypeDefined(18)) return null;
		if(!customer.isTaxable()) return null;
		if(taxDefinition.equals("US"))
			return pdTaxGroup.getRelatedTaxGroup(per, trans, id, customer.getCountry().getID());
		else if(taxableCountry != null)
			return pdTaxGroup.getRelatedTaxGroup(per, trans, id, taxableCountry.getID());
		return null;
	}
}
