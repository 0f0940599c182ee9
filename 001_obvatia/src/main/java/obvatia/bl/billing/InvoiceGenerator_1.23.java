package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.CustomerBudgetDefinition;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.customer.WeighingCategoryPerCustomer;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.garment.SQLease;
import obvatia.bl.garment.SQStockCharge;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.bl.product.WeighingCategory;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.bl.pwb.InventoryCategory;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance {
	
	protected long crtTemporarDummyID = 1;
	
	protected ClientDeliveryNote latestClientDeliveryNote;
	
	protected boolean customerIsCappedClientInvoice;
	
	protected Hashtable allInventoryCategory;
	
	protected void createRESIDENTIAL_WEIGHTInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList wCategPerCust, ArrayList cdnHeaders, ArrayList processedCDNHeaders, long clientCategoryID) throws ServerArchipelException {
		// Nothing is produced without weighing categories or delivery notes, so no empty weight
		// line is ever created.
		if (wCategPerCust==null || wCategPerCust.size()<=0) return;
		if (cdnHeaders==null || cdnHeaders.size()<=0) return;
		
		double minInvAmtWeight = invoiceHeader.getInvoiceHeaderClient().getClient().getBillingInfo().getInvoiceCategory().getMinimumInvoiceWeight();
		showDebugMessage(proxyPL, logProcessing, 3, "Min Inv Amt Weight of the inv categ= " + minInvAmtWeight);
		
		WeighingCategory wCategory = null;
		double price = 0.0;
		double discount = 0.0;
		double billeqQty = 0.0;
		double deliveredQty = 0.0;
		
		ArrayList prevCDN = new ArrayList();
		ArrayList crtCDN = new ArrayList();
		InventoryCategory ic = null; 
		// An inventory category is looked up only for document type 3 invoices of capped customers
		// with a known client category. Otherwise ic stays null and the lines carry no inventory
		// category.
		if ( invoiceHeader.getDocumentType()==3 && customerIsCappedClientInvoice
				&& allInventoryCategory!=null && allInventoryCategory.size()>0 && clientCategoryID>0	)	{
			// key format: clientCategoryID*inventoryType*-1
			ic = (InventoryCategory)allInventoryCategory.get(""+clientCategoryID+"*"+4+"*-1");
		}

		Iterator it = wCategPerCust.iterator();
		long processBU_ID = -1; 
		Hashtable costCenterInvoiceLinesPerBudget = new Hashtable();
		Hashtable costCenterReportLinesPerBudget = new Hashtable();
		boolean useBudget = false;
		String budgetCode = "";
	
		while (it.hasNext()) {
			WeighingCategoryPerCustomer wcpc = (WeighingCategoryPerCustomer) it.next();
			
			showDebugMessage(proxyPL, logProcessing, 2, "TRY " + wcpc.getWeighingCategory().getCode() + ", invoice method="+ wcpc.getInvoiceMethod());
			// Only weighing categories with invoice method 2 are billed here. Others are skipped
			// before the budget check, so they never trigger a flush of the pending line.
			if (wcpc.getInvoiceMethod() != 2) continue;
			useBudget = false;
			budgetCode = "";
			// A budget code is attached only when budget usage is 2 and the budget is flagged for
			// invoicing. The invoice end date must also fall inside the budget period, with both
			// ends inclusive.
			if (wcpc.getBudgetUsage()==2){
			    if(wcpc.getCustomerBudgetDef() != null){
			        CustomerBudgetDefinition budget = (CustomerBudgetDefinition)wcpc.getCustomerBudgetDef();
			        if(ABSUtil.compareSQLDates(budget.getStartDate(), invoiceHeader.getEndDate()) <=0 
			                && ABSUtil.compareSQLDates(budget.getEndDate(), invoiceHeader.getEndDate()) >=0
			                && budget.isUsedForInvoicing() ){
							useBudget = true;
							budgetCode = wcpc.getCustomerBudgetDef().getCode();
						}
					}
				}
			
			// A line for the previous category is written when the next billed category differs.
			// wCategory is set only after a delivery note matched, so categories without matching
			// notes never produce a line.
			if ( wCategory!=null
					&& wCategory.getID() != wcpc.getWeighingCategory().getID() ) {

				// When no process business unit is known yet (-1 or 0), the first processed
				// delivery note supplies it.
				if ( ( processBU_ID == -1 || processBU_ID == 0 ) && processedCDNHeaders.size() > 0 ) {
					processBU_ID = ((ClientDeliveryNote)processedCDNHeaders.get(0)).getProcessBU().getID();
				}
				
				if ( hasWeekStatistics ) {
					createWEIGHTInvoiceLine( proxyPL, logProcessing, invoiceLineTypes[3], invoiceHeader, wCategory, price, discount, (double)0.0, costCenterReportLinesPerBudget, costCenterInvoiceLinesPerBudget, processedCDNHeaders, ic, null, processBU_ID );
				}
				else {
					InvoiceLine invLine = createWeighingInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[3], invoiceHeader, wCategory, price, discount, ABSUtil.round(billeqQty, weightDecimals), processBU_ID, budgetCode);
					((InvoiceLineProduct)invLine).setDeliveredQty(ABSUtil.round(deliveredQty, weightDecimals));
					
					invLine.setTemporarDummyID(crtTemporarDummyID++);
					
					if ( ic!=null ) {
						invLine.setInventoryCategoryCode(ic.getCategoryCode());
						invLine.setInventoryCategoryID(ic.getID());
					}
					// The loop walks a snapshot of processedCDNHeaders, so the notes it appends to
					// that same list do not disturb the iteration.
					ArrayList copyProcessedCDNHeaders = new ArrayList(processedCDNHeaders);
					Iterator itCDN = copyProcessedCDNHeaders.iterator(); 
					while(itCDN.hasNext()) {
						ClientDeliveryNote cdn = (ClientDeliveryNote)itCDN.next();
						cdn.setInvoiceLine(invLine);
						cdn.setWeightPrice(price);
						
						processedCDNHeaders.add(cdn);
					}				
				}
				// The totals are cleared so the next category starts from zero. price and discount
				// are overwritten just below.
				billeqQty = 0.0;			
				deliveredQty = 0.0;
				
			}

			price = wcpc.getCurrentPriceValue(5);
			discount = wcpc.getCurrentDiscountValue(5);

			showDebugMessage(proxyPL, logProcessing, 2, "PROCESS " + wcpc.getWeighingCategory().getCode() + ", invoice method="+ wcpc.getInvoiceMethod());
			Iterator itCDN = cdnHeaders.iterator();

			while (itCDN.hasNext()) {
				ClientDeliveryNote pn = (ClientDeliveryNote) itCDN.next();
				boolean acceptPN = (wcpc.isActive(pn.getDeliveryDate()));
				if ( ! acceptPN) {
					showDebugMessage(proxyPL, logProcessing, 4, "Not accepted CDN=" + pn.getNoteNumber() + ", delivery date ="+pn.getDeliveryDate());
					continue;
				}
				// billeqQty is reset for every accepted note, so it never carries a value from an
				// earlier note into the next comparison.
				billeqQty = 0.0;
				if (pn.getWeighingCategory() != null && pn.getWeighingCategory().getID() == wcpc.getWeighingCategory().getID()) {
					
					// Each note is billed at least the minimum invoice weight, while deliveredQty
					// keeps the real net weight. Example: gross 12.0, tare 8.8 and minimum 5.0
					// bill 5.0 but add 3.2 to the delivered total.
					billeqQty = Math.max((pn.getGrossWeight()- pn.getTareWeight()), minInvAmtWeight);
					deliveredQty +=  pn.getGrossWeight() - pn.getTareWeight();
					
					showDebugMessage(proxyPL, logProcessing, 3, "CDN="+pn.getNoteNumber()+", QTY="+billeqQty);
					int year = ABSUtil.getYearNumberOfWeek(pn.getDeliveryDate());
					int week = ABSUtil.getWeekNumber(pn.getDeliveryDate());
					if (hasWeekStatistics ) {
						CostCenter cc = pdClient.getDipAndCC(trans, pn.getClient().getID()).getCostCenter();
						// With clientInvoicedBasedOn 0 the report is grouped by the week of the
						// delivery date. Otherwise it uses the year and week of the note's batch.
						if (clientInvoicedBasedOn == 0) {					
							insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc, year, week, billeqQty, budgetCode);
						} else {
							insertOrUpdateCostCenterReportBudget(costCenterReportLinesPerBudget, cc, pn.getBatch().getYear(), pn.getBatch().getWeek(), billeqQty, budgetCode);
						}
						insertOrUpdateCostCenterInvoiceBudget(costCenterInvoiceLinesPerBudget, cc, billeqQty, true, budgetCode); 	
					}
					
					processedCDNHeaders.add(pn);
					// This keeps the delivery note with the latest delivery date seen across all
					// calls, because the field is not reset here.
					if (latestClientDeliveryNote==null
							|| ABSUtil.compareSQLDates(latestClientDeliveryNote.getDeliveryDate(), pn.getDeliveryDate()) < 0) {
						latestClientDeliveryNote = pn;
					}
					wCategory = wcpc.getWeighingCategory();
				}
			}
		}
		// This writes the line for the last billed category, which the change check inside the
		// loop never reaches.
		if (wCategory != null) {
			if ( ( processBU_ID == -1 || processBU_ID == 0 ) && processedCDNHeaders.size() > 0 ) {
				processBU_ID = ((ClientDeliveryNote)processedCDNHeaders.get(0)).getProcessBU().getID();
			}
			if (hasWeekStatistics) {
				createWEIGHTInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[3], invoiceHeader, wCategory, price, discount, (double)0.0, costCenterReportLinesPerBudget, costCenterInvoiceLinesPerBudget, processedCDNHeaders, ic, null, processBU_ID);
			}
			else {
				// Unlike the in-loop path, this uses the weighing category's own process business
				// unit rather than processBU_ID.
				InvoiceLine invLine = createWeighingInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[3], invoiceHeader, wCategory, price, discount, ABSUtil.round(billeqQty, weightDecimals), wCategory.getProcessBU_ID(), budgetCode);
				
				((InvoiceLineProduct)invLine).setDeliveredQty(ABSUtil.round(deliveredQty, weightDecimals));
			
				invLine.setTemporarDummyID(crtTemporarDummyID++);
				
				if ( ic!=null ) {
					invLine.setInventoryCategoryCode(ic.getCategoryCode());
					invLine.setInventoryCategoryID(ic.getID());
				}
				Iterator itCDN = processedCDNHeaders.iterator();
				while(itCDN.hasNext()) {
					ClientDeliveryNote cdn = (ClientDeliveryNote)itCDN.next();
					cdn.setInvoiceLine(invLine);
					cdn.setWeightPrice(price);
				}
			}			
		
		}
		return;
	}

	/**
	 * This builds one lease invoice line for a product, size and price group, using the customer's
	 * product list entry for codes and descriptions.
	 */
	protected void createLEASEInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, Product product, SizeDefinition sizeDefinition, ArrayList costCenterReportLines, ArrayList costCenterInvoiceLines, ArrayList invoiceLineActivitiesPerProcBU, int billQty, double price) throws ServerArchipelException {
		ProductListPerCustomer plpc = null;
		try {
			updateStrDescription(product, invoiceHeader.getCustomer().getLanguage() );
			fillPGDescription(trans, invoiceHeader.getCustomer(), product.getProductGroup() );
			updateStrDescription(sizeDefinition, invoiceHeader.getCustomer().getLanguage() );
			
			plpc = (ProductListPerCustomer)pdProductListPerCustomer.getProductListPerCustomer(trans, invoiceHeader.getEndDate(), invoiceHeader.getCustomer().getID(), product.getID(), sizeDefinition.getID(), (long)-1, 5);
		} catch (Exception e){
			ExceptionHandlerServer.handleWithLogOnly(e,"");
		}
			
		if (plpc == null) {
			showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "+ invoiceHeader.getCustomer().getNumber() + ": " + "LEASE Product list per customer not found for : " + "Product " + product.getCode() + ", Size " + sizeDefinition.getCode());
			// The default entry bills from the session's current business unit, because no
			// customer-specific process business unit is known.
			plpc = new ProductListPerCustomer();
			plpc.setProcessBU_ID(session.getCurrentBusinessUnit().getID());
		}
		else {
			plpc.setProcessBU_ID(pdCustomerActivities.getProcessBUForProduct(trans, invoiceHeader.getCustomer().getID(), plpc.getProduct().getID()));
		}
		// Blank custom codes and descriptions fall back to the product's own code and description.
		if (plpc.getCustomCode() == null || plpc.getCustomCode().trim().equals("")) {
			plpc.setCustomCode(product.getCode());
		}
		if (plpc.getCustomDescription() == null || plpc.getCustomDescription().trim().equals("")) {
			plpc.setCustomDescription(product.getStrDescription());
		}
			
		InvoiceLineProduct invLine = createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[22], invoiceHeader, product, sizeDefinition, null, plpc.getCustomCode(), plpc.getCustomDescription(), 5, 0, price, 0.0, billQty, billQty, 0, plpc.getProcessBU_ID()); 		
		
		invLine.setAllCostCenterReportLines(costCenterReportLines);			
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        
        this.processInvoiceLineActivitiesPerProc( invoiceLineActivitiesPerProcBU, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1  );						
        boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
        // Per business unit activity records are attached only when more than one business unit is
        // involved.
        if ( hasMoreBU ) {
            createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
        }		
	}

	/**
	 * Consecutive lease records with the same product, size and price are summed into one invoice
	 * line. The grouping relies on input order: equal records that are not adjacent produce
	 * separate lines.
	 */
	protected void createLEASEInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,  Transaction trans, InvoiceHeader invoiceHeader, ArrayList sqLeaseLines) throws ServerArchipelException {
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
		
		int billQty = 0;
		SQLease sqLease;
		
		Product previousProduct = null;
		SizeDefinition previousSizeDefinition = null;
		// -999.0 marks that no record has been seen yet. A real lease price of -999.0 would be
		// taken for that marker.
		double previousPrice = -999.0;
		boolean newProductOrSizeOrPrice = false;
			
		DistributionPoint dip;

		Iterator it = sqLeaseLines.iterator();
		while (it.hasNext()) {
			sqLease = (SQLease) it.next();
			
			loadProductFromList(trans, sqLease.getProduct());
			loadSizeDefinitionFromList(trans, sqLease.getSizeDefinition());

			newProductOrSizeOrPrice = false;
			
			if (previousProduct==null || !previousProduct.equals(sqLease.getProduct())) {
				newProductOrSizeOrPrice = true;
			}

			if (previousSizeDefinition==null || !previousSizeDefinition.equals(sqLease.getSizeDefinition())) {
				newProductOrSizeOrPrice = true;
			}

			if (previousPrice==-999.0 || previousPrice!=sqLease.getPrice()) {
				newProductOrSizeOrPrice = true;
			}
				
			// When the key changes, the finished group is written first, and then its cost center
			// lines and quantity are started fresh.
			if (newProductOrSizeOrPrice) {
				if (previousProduct != null && previousSizeDefinition != null && previousPrice!=-999.0) {
					createLEASEInvoiceLine(proxyPL, logProcessing, trans, invoiceHeader, previousProduct, previousSizeDefinition, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU, billQty, previousPrice);
				}
					
				costCenterReportLines = new ArrayList();
				costCenterInvoiceLines = new ArrayList();
				billQty = 0;
	
			}
			
			dip = sqLease.getDistributionPoint();
			// If the lease record has no distribution point, the wearer employment's distribution
			// point is used instead.
			if (dip==null && sqLease.getWearerEmployment()!=null) {
				dip = sqLease.getWearerEmployment().getDistributionPoint();
			}
			showDebugMessage(proxyPL, logProcessing, 2, "PROCESS " +
				"Product=" + sqLease.getProduct().getCode() + ", SizeDef=" + sqLease.getSizeDefinition().getCode() + ", LeasePrice=" + sqLease.getPrice() + ", " +
				"QTY=" + sqLease.getQuantity()  );
			showDebugMessage(proxyPL, logProcessing, 3, " DistributionPointID=" + (dip != null ? "" + dip.getID() : "null"));
			
			// Records with zero quantity or no distribution point are removed from the caller's
			// list, so they are neither billed nor kept as processed.
			if (sqLease.getQuantity()!=0 && dip!=null) {
				// delivery cost centers
				createCCLines(dip.getCostCenter(), costCenterReportLines, costCenterInvoiceLines, sqLease.getStatusQuoHeader().getYear(), sqLease.getStatusQuoHeader().getWeek(), sqLease.getQuantity(), sqLease.getQuantity(), true);
				insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, sqLease.getStatusQuoHeader().getProcessBusinessUnit(), null, sqLease.getStatusQuoHeader().getYear(), sqLease.getStatusQuoHeader().getWeek(), sqLease.getQuantity(), 0.0);
				billQty += sqLease.getQuantity();
				
			} else {
				// remove misplaced records
				it.remove();
			}
			// The key is updated even for removed records, so a removed record can still close one
			// group and open the next.
			previousProduct = sqLease.getProduct();
			previousSizeDefinition = sqLease.getSizeDefinition();
			previousPrice = sqLease.getPrice();
		}
		
		// This writes the last group, which no later key change would flush.
		if (previousProduct != null && previousSizeDefinition != null && previousPrice!=-999.0) {
			createLEASEInvoiceLine(proxyPL, logProcessing, trans, invoiceHeader, previousProduct, previousSizeDefinition, costCenterReportLines, costCenterInvoiceLines, invoiceLineActivitiesPerProcBU, billQty, previousPrice);
		}
	}

	protected void createSTOCK_CHARGELine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ArrayList sqStockChargeLines, CostCenter defaultCostCenter) throws ServerArchipelException {
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		ArrayList invoiceLineActivitiesPerProcBU = new ArrayList();
		
		double price = 0;
		double billQty = 0;

		IPOPrice poPrice = pdCustomerStockChargePrice.getActualPrice(trans, invoiceHeader.getCustomer().getID(), invoiceHeader.getEndDate());
		// Without a stock charge price the line is still created, with price 0 and therefore
		// amount 0.
		if (poPrice == null) {
			showWarningMessage(proxyPL, logProcessing, "\t\tCustomer "+ invoiceHeader.getCustomer().getNumber() + ": " + "Customer stock charge price not found. ");
		} else {
			price = poPrice.getPrice();
			showDebugMessage(proxyPL, logProcessing, 2, "Customer stock charge price=" + price);
		}
		
		SQStockCharge sqStockCharge;
        BusinessUnit processBU = null;
        
		Iterator it = sqStockChargeLines.iterator();
		while (it.hasNext()) {

			sqStockCharge = (SQStockCharge) it.next();
			
			showDebugMessage(proxyPL, logProcessing, 3, "SQYear=" + sqStockCharge.getStatusQuoHeader().getYear()+ ", SQWeek=" + sqStockCharge.getStatusQuoHeader().getWeek() + ", ProcessBU_ID=" + sqStockCharge.getStatusQuoHeader().getProcessBusinessUnit().getID() + ", QTY="+  sqStockCharge.getQuantity());
			
			if (processBU == null) {
				processBU = sqStockCharge.getStatusQuoHeader().getProcessBusinessUnit();
			}
			// Each status quo week is booked on the default cost center, both in the per business
			// unit activities and in the cost center lines.
			insertOrUpdateInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, sqStockCharge.getStatusQuoHeader().getProcessBusinessUnit(), defaultCostCenter, sqStockCharge.getStatusQuoHeader().getYear(), sqStockCharge.getStatusQuoHeader().getWeek(), sqStockCharge.getQuantity(), false);
			
			createCCLines(defaultCostCenter, costCenterReportLines, costCenterInvoiceLines, sqStockCharge.getStatusQuoHeader().getYear(), sqStockCharge.getStatusQuoHeader().getWeek(), sqStockCharge.getQuantity());
			
			billQty += sqStockCharge.getQuantity();
		}
		
		// The amount is price times the summed quantity. Example: price 0.25 and quantities 40 and
		// 60 give 100 × 0.25 = 25.0. The line is booked on the session's current business unit.
		InvoiceLine invLine = createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[23], invoiceHeader, "", getInvLineDescription(invoiceLineTypes[23], invoiceHeader.getCustomer().getLanguage()), billQty, 0.0, 0.0, price * billQty, session.getCurrentBusinessUnit().getID());
		
		invLine.setAllCostCenterReportLines(costCenterReportLines);			
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
        this.processInvoiceLineActivitiesPerProc( invoiceLineActivitiesPerProcBU, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), 1  );						
        boolean hasMoreBU = hasMoreBU(invoiceLineActivitiesPerProcBU);
		if ( hasMoreBU ) {
		    createInvoiceLineActivitiesPerProcBU(invoiceLineActivitiesPerProcBU, invLine);
		}	
	}

	/**
	 * This creates one various invoice line per miscellaneous charge, without grouping.
	 */
	protected void createMISCInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing,  Transaction trans, InvoiceHeader invoiceHeader, ArrayList miscLines, CostCenter defaultCostCenter) throws ServerArchipelException {
		Iterator itMiscLines = miscLines.iterator();

		boolean extend = deliveryDaysUS ? true : (invoiceHeader.getCustomer().getPaymentMethod()==1);
		while (itMiscLines.hasNext()) {
			MiscellaneousCharge mc = (MiscellaneousCharge)itMiscLines.next();
			
			// The charge's own business unit is used when set, otherwise the invoice business
			// unit. The amount comes from the charge itself and is not recomputed from price,
			// quantity and discount.
			InvoiceLineVarious invLine = (InvoiceLineVarious)createVariousInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[15], invoiceHeader, "", mc.getDescription(), mc.getQuantity(), 0.0, 0.0, mc.getAmount(), mc.getBusinessUnit() != null ? mc.getBusinessUnit().getID() : invoiceHeader.getInvoiceBusinessUnit().getID() );
			invLine.setPrice(mc.getPrice());
			invLine.setDiscountPercentage(mc.getDiscount());
			invLine.setTurnoverGroup(mc.getTurnoverGroup());
			invLine.setTaxGroup(mc.getTaxGroup());
			// A charge without its own cost center goes to the default one. The year and week come
			// from the charge's creation date.
			createDefaultCostCenterRecords(invLine, mc.getCostCenter() == null ? defaultCostCenter : mc.getCostCenter(), ABSUtil.getYearNumberOfWeek(mc.getCreationDate()), ABSUtil.getWeekNumber(mc.getCreationDate()) );	
		}
	}
	
}
