package obvatia.bl.billing;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSUtil;
import obvatia.util.ProxyCallbackProgressListener;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Iterator;

public class InvoiceGenerator_1 extends InvoiceGeneratorInAdvance {

	/**
	 * Builds one credit line (type index 9, sub type 16) that reverses loss charges for a wearer
	 * inventory, summing all its open credits; product, size and finishing method descriptions are
	 * loaded in the customer's language first.
	 */
	protected void createLOSS_CREDITInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, WearerInventory wInventory, ArrayList processedCredits) throws ServerArchipelException {
		ProductListPerCustomer plpc = pdProductListPerCustomer.getOldProductListPerCustomer(trans, invoiceHeader.getInvoiceDate(), invoiceHeader.getCustomer().getID(), wInventory.getProduct().getID(), wInventory.getSizeDefinition().getID(), wInventory.getFinishingMethod().getID());
		ArrayList creditLines = pdWearerInventory.loadAllOpenCredits(trans, wInventory.getID());
		loadProductFromList(trans, wInventory.getProduct());
		updateStrDescription(wInventory.getProduct(), invoiceHeader.getCustomer().getLanguage());
		loadSizeDefinitionFromList(trans, wInventory.getSizeDefinition());
		updateStrDescription(wInventory.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
		loadFinishingMethodFromList(trans, wInventory.getFinishingMethod());
		updateStrDescription(wInventory.getFinishingMethod(), invoiceHeader.getCustomer().getLanguage());
		fillPGDescription(trans, invoiceHeader.getCustomer(), wInventory.getProduct().getProductGroup());

		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		int billQuantity = 0;
		double amount = 0.0;
		for (Iterator it = creditLines.iterator(); it.hasNext(); ) {
			WearerInventoryCredit wic = (WearerInventoryCredit)it.next();
			billQuantity += wic.getQuantity();
			amount += wic.getAmount();

			// Each credit is booked against the cost center of the wearer's distribution point
			// with a negated amount, so the report and invoice lines show the credits as
			// reductions.
			insertOrUpdateCostCenterReport(costCenterReportLines, wInventory.getWearerEmployment().getDistributionPoint().getCostCenter(), ABSUtil.getYearNumberOfWeek(wic.getReturnDate()), ABSUtil.getWeekNumber(wic.getReturnDate()), wic.getQuantity(), -wic.getAmount());
			insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, wInventory.getWearerEmployment().getDistributionPoint().getCostCenter(), wic.getQuantity(), -wic.getAmount());
			wic.setCostCenter(wInventory.getWearerEmployment().getDistributionPoint().getCostCenter());
		}
		// -999.0 means no price known
		double price = -999.0;
		if (wInventory.getLossChargeInvoiceLine() != null) {
			price = wInventory.getLossChargeInvoiceLine().getPrice();
			// When the loss-charge line exists its price wins: the summed credit amounts are
			// replaced by price * quantity / price factor, e.g. price 12, quantity 3, factor 2
			// gives 18, whatever the credits added up to.
			if (price*billQuantity/wInventory.getFinishingMethod().getPriceFactor() != amount) {
				showDebugMessage(proxyPL, logProcessing, 3, "WearerInventoryCredits with wrong amounts !!! "+amount+ " Will be used price * billQuantity = ");
				amount = price*billQuantity/wInventory.getFinishingMethod().getPriceFactor();
				showDebugMessage(proxyPL, logProcessing, 3, amount+"");
			}
		} else {
			// Without a loss-charge line the price is the rounded average credit amount per piece,
			// e.g. amount -30 over quantity 3 gives 10; with zero quantity the price stays at
			// -999.0.
			if (billQuantity != 0.0) {
				price = ABSUtil.round(Math.abs(amount/billQuantity), invoiceHeader.getCustomer().getCurrency().getDecimals());
			}
		}

		// The price factor is forced to 1 on the shared finishing method object, so any later use
		// of this wInventory's finishing method in the same run sees factor 1, not the one divided
		// by above.
		wInventory.getFinishingMethod().setPriceFactor(1);
		double notRoundedAmount = 0.0;
		// With an unknown price no per-cost-center amount is computed and the line carries a
		// not-rounded amount of 0.
		if (price != -999.0) {
			notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc != null ? plpc.getFinishingMethod().getPriceFactor() : 1);
		}
		InvoiceLineProduct invLine = 
		createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[9], invoiceHeader, wInventory.getProduct(), wInventory.getSizeDefinition(), wInventory.getFinishingMethod(), plpc != null ? plpc.getCustomCode() : null, plpc != null ? plpc.getCustomDescription() : null, plpc != null ? plpc.getBillingMethod() : 0, plpc != null ? plpc.getSoilCountMethod() : 0, -999.0, 0.0, billQuantity, -billQuantity, 0L, notRoundedAmount, plpc != null ? plpc.getProcessBU_ID() : invoiceHeader.getInvoiceBusinessUnit().getID(), 0, "", plpc);

		if (wInventory.getWearerEmployment() != null) {
			pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wInventory.getWearerEmployment());
		}

		invLine.setAllCostCenterReportLines(costCenterReportLines);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		invLine.setPrice(price);
		// The line amount is the negated credit total, and the quantity was passed as
		// -billQuantity, so the line reverses the earlier loss charge.
		invLine.setAmount(-amount);
		if (plpc != null) {
			invLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
		}
		if (wInventory.getWearerEmployment() != null) {
			pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wInventory.getWearerEmployment());
		}
		invLine.setWearerEmployment(wInventory.getWearerEmployment());
		invLine.setInvoiceLineSubType(16L);
		// The consumed credits are handed back to the caller, which must not feed them into
		// another credit line.
		processedCredits.addAll(creditLines);
	}

	/**
	 * Type of merchandise 1 is charged once per product list entry for the pieces still out (in
	 * circulation minus returned); other merchandise is charged per wearer inventory, and only
	 * when the customer has loss charges switched on.
	 */
	protected void createLOSSInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, InvoiceHeader invoiceHeader, ProductListPerCustomer plpc, ArrayList wearerInventories, boolean activePLPC, ArrayList priceLists, ArrayList processedWinv, CostCenter defaultCostCenter, ArrayList processedWinvR, ArrayList processedDecreaseWinv) throws ServerArchipelException {
		if (plpc.getProduct().getTypeOfMerchandise() == 1) {
			double price = plpc.getCurrentPriceValue(3);
			long invoiceLineSubType = 0;
			if (plpc.getInventoryInCirc()-plpc.getQuantityReturned() > 0) {
				showDebugMessage(proxyPL, logProcessing, 3, "createLOSSInvoiceLines");
				createLossInvoiceLine(proxyPL, logProcessing, plpc, invoiceHeader, plpc.getDateInactive(), defaultCostCenter, plpc.getInventoryInCirc()-plpc.getQuantityReturned(), price, invoiceLineSubType);
			}
		} else if (invoiceHeader.getCustomer().isChargeLossCharge()) {
			// Nothing to charge without wearer inventories; this also avoids a price lookup.
			if (wearerInventories == null || wearerInventories.size() == 0) {
				return;
			}
			GenericPrice gp = pdPrices.findPrice(trans, 3, priceLists, plpc, invoiceHeader.getEndDate());
			double price = gp == null ? -999.0 : gp.getPrice();
			long invoiceLineSubType = 1L;
			for (Iterator it = wearerInventories.iterator(); it.hasNext(); ) {
				WearerInventory wInv = (WearerInventory)it.next();
				// Inventories that already carry a loss-charge line or were handled in an earlier
				// call are skipped, so a piece is never charged twice.
				if (wInv.getDummyLossChargeInvoiceLine() != null || processedWinv.contains(wInv)) {
					continue;
				}
				wInv.setLossChargedQty(pdWearerInventory.loadLossChargedQty(trans, wInv.getID()));
				// skip still active inventory that has nothing left to charge
				if (activePLPC && ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), wInv.getWearerEmployment().getWearer().getDateInactive()) <= 0 && 
								   ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), wInv.getDateInActive()) <= 0 && 
									 ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), wInv.getDummyFlagStartDate()) <= 0 && 
									 ABSUtil.compareSQLDates(invoiceHeader.getEndDate(), wInv.getDummyFlagDecreaseStartDate()) <= 0 &&
									 ((wInv.getCircInventory()-wInv.getLossChargedQty()-wInv.getCircInvCOG() <= 0) || (wInv.getDecreaseInventory() == 0 ))) {
					continue;
				}
				// Matching inventories are removed from the list at the end of this block, so
				// later product list entries do not see them again.
				if (lineBelongToPLPC(plpc, wInv.getProduct(), wInv.getSizeDefinition(), wInv.getFinishingMethod())) {
					// A wildcard size needs a fresh price lookup per inventory; with gp null the
					// price becomes -999.0, meaning unknown.
					if (plpc.getSizeDefinition().getCode().equals("*")) {
						gp = pdPrices.findPrice(trans, 3, priceLists, plpc, invoiceHeader.getEndDate());
						price = gp == null ? -999.0 : gp.getPrice();
					}
					Date dateInactive = null;
					if (activePLPC) {
						if (ABSUtil.compareSQLDates(wInv.getWearerEmployment().getWearer().getDateInactive(), invoiceHeader.getEndDate())<=0){
							// wearer inactive
							dateInactive = wInv.getWearerEmployment().getWearer().getDateInactive();
							invoiceLineSubType = 35L;
						} else if (ABSUtil.compareSQLDates(wInv.getDateInActive(), invoiceHeader.getEndDate())<=0){
							// wearer inventory inactive
							dateInactive = wInv.getDateInActive();
							invoiceLineSubType = 34L;
						} else {
							// Decrease is set first and a replacement flag, when present and not
							// the max date, overrides it, so replacement wins when both apply.
							if (wInv.getDecreaseInventory()>0){ // check decrease first. Than replacement.
								dateInactive = wInv.getDummyFlagDecreaseStartDate();
								invoiceLineSubType = 39L;
							} 
							if (wInv.getDummyFlagStartDate() != null && ABSUtil.compareSQLDates(wInv.getDummyFlagStartDate(), ABSUtil.getABSMaxDate())!=0){						
								dateInactive = wInv.getDummyFlagStartDate();
								invoiceLineSubType = 36L;
							}
						}
					} else {
						// An inactive product list entry charges every matching inventory from its
						// own inactive date, sub type 33.
						dateInactive = plpc.getDateInactive();
						invoiceLineSubType = 33L;
					}
					
					InvoiceLineProduct ilp = null;
					if (wInv.getWearerEmployment() != null) {
						pdWearerEmploymentLink.loadRelatedInfoForInvoice(trans, wInv.getWearerEmployment());
					}
					loadSizeDefinitionFromList(trans, wInv.getSizeDefinition());
					updateStrDescription(wInv.getSizeDefinition(), invoiceHeader.getCustomer().getLanguage());
					// Only pieces still out (circulation minus already charged minus cost of
					// goods) or a positive decrease produce a line; otherwise the inventory is
					// just removed.
					if (wInv.getCircInventory() - wInv.getLossChargedQty()-wInv.getCircInvCOG() > 0 || wInv.getDecreaseInventory() > 0) {
						showDebugMessage(proxyPL, logProcessing, 3, "createLOSSInvoiceLines");

						// Each split map holds a percentage of the price keyed to the quantity
						// charged at it, e.g. 50.0 -> 2 at price 20 gives two pieces at 10; one
						// line is made per entry.
						if (wInv.getHashLossInactiveWearer() != null && wInv.getHashLossInactiveWearer().size() > 0){
							if (processedWinv.contains(wInv)) {
								continue;
							}
							Iterator itHash = wInv.getHashLossInactiveWearer().keySet().iterator();
							double percentage = 0.0;
							int qty = 0;
							while (itHash.hasNext()) {
								percentage = (Double)itHash.next();
								qty = (Integer) wInv.getHashLossInactiveWearer().get(percentage);
								ilp = createLossInvoiceLine(proxyPL, logProcessing, plpc, invoiceHeader, dateInactive, wInv.getWearerEmployment().getDistributionPoint().getCostCenter(), qty, price*percentage/100, invoiceLineSubType);
								ilp.setSizeDefinition(wInv.getSizeDefinition());
								ilp.setWearerEmployment(wInv.getWearerEmployment());
							} 

						} else if (wInv.getHashLossReplacement() != null && wInv.getHashLossReplacement().size() > 0){
							if (processedWinv.contains(wInv)) {
								continue;
							}
							Iterator itHash = wInv.getHashLossReplacement().keySet().iterator();
							double percentage = 0.0;
							int qty = 0;
							while (itHash.hasNext()) {
								percentage = (Double)itHash.next();
								qty = (Integer) wInv.getHashLossReplacement().get(percentage);
								ilp = createLossInvoiceLine(proxyPL, logProcessing, plpc, invoiceHeader, dateInactive, wInv.getWearerEmployment().getDistributionPoint().getCostCenter(), qty, price*percentage/100, 36L);
								ilp.setSizeDefinition(wInv.getSizeDefinition());
								ilp.setWearerEmployment(wInv.getWearerEmployment());
							}
						} else if (wInv.getHashLossDecreaseInv() != null && wInv.getHashLossDecreaseInv().size() > 0){
							if (processedWinv.contains(wInv)) {
								continue;
							}
							Iterator itHash = wInv.getHashLossDecreaseInv().keySet().iterator();
							double percentage = 0.0;
							int qty = 0;
							while (itHash.hasNext()) {
								percentage = (Double)itHash.next();
								qty = (Integer) wInv.getHashLossDecreaseInv().get(percentage);
								ilp = createLossInvoiceLine(proxyPL, logProcessing, plpc, invoiceHeader, dateInactive, wInv.getWearerEmployment().getDistributionPoint().getCostCenter(), qty, price*percentage/100, 39L);
								ilp.setSizeDefinition(wInv.getSizeDefinition());
								ilp.setWearerEmployment(wInv.getWearerEmployment());
							}
						} else if (wInv.getHashLossInactivePLPC() != null && wInv.getHashLossInactivePLPC().size() > 0){
							Iterator itHash = wInv.getHashLossInactivePLPC().keySet().iterator();
							double percentage = 0.0;
							int qty = 0;
							while (itHash.hasNext()) {
								percentage = (Double)itHash.next();
								qty = (Integer) wInv.getHashLossInactivePLPC().get(percentage);
								ilp = createLossInvoiceLine(proxyPL, logProcessing, plpc, invoiceHeader, dateInactive, wInv.getWearerEmployment().getDistributionPoint().getCostCenter(), qty, price*percentage/100, invoiceLineSubType);
								ilp.setSizeDefinition(wInv.getSizeDefinition());
								ilp.setWearerEmployment(wInv.getWearerEmployment());
							}
						} else {
							// Without a split map a positive decrease quantity is charged in place
							// of the outstanding circulation.
							ilp = createLossInvoiceLine(proxyPL, logProcessing, plpc, invoiceHeader, dateInactive, wInv.getWearerEmployment().getDistributionPoint().getCostCenter(), wInv.getDecreaseInventory() > 0 ? wInv.getDecreaseInventory() : wInv.getCircInventory() - wInv.getLossChargedQty()-wInv.getCircInvCOG(), price, invoiceLineSubType);
						}

						// ilp is the last line created; only that line is linked to the inventory
						// and drives the processed lists below.
						ilp.setSizeDefinition(wInv.getSizeDefinition());
						ilp.setWearerEmployment(wInv.getWearerEmployment());
						// Only lines past the warning period (extend) mark the inventory as
						// charged; sub types 33 to 35 go to processedWinv, 36 to processedWinvR,
						// 39 to processedDecreaseWinv.
						if (ilp.isExtend()){
							wInv.setLossChargeInvoiceLine(ilp);
							if (invoiceLineSubType == 33L
									|| invoiceLineSubType == 34L
									|| invoiceLineSubType == 35L){
								processedWinv.add(wInv);
							}
							if (invoiceLineSubType == 36L){
								processedWinvR.add(wInv);
							}
							if (invoiceLineSubType == 39L){
								processedDecreaseWinv.add(wInv);
							}
						}
						showDebugMessage(proxyPL, logProcessing, 6, "\tWearer="+wInv.getWearerEmployment().getWearer()+", Emp="+wInv.getWearerEmployment().getSequenceNumber());
					}
					it.remove();
				}
			}
		}
	}

	/**
	 * Creates one loss line for a single cost center; weeks since the inactive date are whole
	 * weeks, e.g. 20 days gives 2.
	 */
	protected InvoiceLineProduct createLossInvoiceLine(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, ProductListPerCustomer plpc, InvoiceHeader invoiceHeader, Date dateInactive, CostCenter costCenter, int quantity, double price, long invoiceLineSubType) throws ServerArchipelException {

		int noOfWeeks = ABSUtil.getNoDaysInBetween(dateInactive, invoiceHeader.getEndDate())/7;
		showDebugMessage(proxyPL, logProcessing, 6, "LOSS: Product="+plpc.getProduct().getCode()+", Size="+plpc.getSizeDefinition().getCode()+", FinMeth="+plpc.getFinishingMethod().getCode()+", Quantity="+quantity+", Price="+price);
		ArrayList costCenterReportLines = new ArrayList();
		ArrayList costCenterInvoiceLines = new ArrayList();
		insertOrUpdateCostCenterReport(costCenterReportLines, costCenter, invoiceHeader.getEndDate(), quantity);
		insertOrUpdateCostCenterInvoice(costCenterInvoiceLines, costCenter, quantity);
		// The report amounts use two more decimals than the invoice currency so the stored bill
		// quantity keeps extra precision.
		double billquantity = processCostCenterReport(costCenterReportLines, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals()+2, plpc.getFinishingMethod().getPriceFactor());
		double notRoundedAmount = 0.0;
		if (price != -999.0) {
			notRoundedAmount = processCostCenterInvoice(costCenterInvoiceLines, price, 0.0, invoiceHeader.getCurrency().getInvoiceAmountDecimals(), plpc.getFinishingMethod().getPriceFactor());
		}
		InvoiceLineProduct invLine = 
		createProductInvoiceLine(proxyPL, logProcessing, invoiceLineTypes[9], invoiceHeader, plpc.getProduct(), plpc.getSizeDefinition(), plpc.getFinishingMethod(), plpc.getCustomCode(), plpc.getCustomDescription(), plpc.getBillingMethod(), plpc.getSoilCountMethod(), price, 0.0, billquantity, 0, 0L, notRoundedAmount, plpc.getProcessBU_ID(), 0, "");
		// Below weeksWarnLossCharge the line is only a warning with the weeks left in its remark;
		// at or past it the line is marked extend.
		invLine.setExtend(noOfWeeks >= weeksWarnLossCharge ? true : false);
		if (noOfWeeks >= weeksWarnLossCharge)
			invLine.setRemark(res.getString("msgUnreturnedMerch"));
		else
			invLine.setRemark(res.getString("msgLossChargesBilledIn")+" "+(weeksWarnLossCharge-noOfWeeks)+" "+res.getString("msgWeeks"));
		// Weeks to go never drops below 0 once the warning period has passed.
		invLine.setLossWeeksToGo(Math.max(weeksWarnLossCharge-noOfWeeks, 0));
		invLine.setDelayedEvenExchange(plpc.getDelayedEvenExchange());
		invLine.setInvoiceLineSubType(invoiceLineSubType);
		invLine.setAllCostCenterReportLines(costCenterReportLines);
		invLine.setAllCostCenterInvoiceLines(costCenterInvoiceLines);
		return invLine;
	}

	/**
	 * Same as the full overload without a customer activity filter.
	 */
	protected void createINSURANCEInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, ArrayList sqItemLines) throws ServerArchipelException {
		createINSURANCEInvoiceLines(proxyPL, logProcessing, trans, customer, invoiceHeader, sqItemLines, null);			
	}
	
	protected void createINSURANCEInvoiceLines(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, Transaction trans, Customer customer, InvoiceHeader invoiceHeader, ArrayList sqItemLines, ArrayList customerActivities) throws ServerArchipelException {
		boolean createInsurace = true;
		// In delivery-day mode insurance is billed only when the invoice date is the first billed
		// linen day of the week.
		if (deliveryDaysUS) {
			customer.setGarmentDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 2));
			customer.setLinenDeliveryDays(pdCustomer.getAllDeliveryDays(trans, customer.getID(), 1));

			createInsurace = isFirstOfWeekBilledLinenOnDate(trans, invoiceHeader.getInvoiceDate(), customer);
			showDebugMessage(proxyPL, logProcessing, 6, "Customer GARMENT DELIVERY DAYS="+customer.getGarmentDeliveryDays());
			showDebugMessage(proxyPL, logProcessing, 6, "Customer LINNEN DELIVERY DAYS="+customer.getLinenDeliveryDays());
			showDebugMessage(proxyPL, logProcessing, 6, "Customer isFirstOfWeekBilledLinen On InvoiceDate="+createInsurace);
			if (createInsurace == false) {
				showDebugMessage(proxyPL, logProcessing, 2, "Customer "+customer.getNumber()+" has no linnen billing date on invoice Date "+", insurance line(s) not created!");
			}
		}
		else {
			// Otherwise insurance is billed at most once per calendar week: any other generated
			// invoice in the week of the invoice date, optionally limited to the given activities,
			// suppresses it.
			long existingIHNr = -1L;
			if (customerActivities != null)
				existingIHNr = pdInvoiceHeader.existsGeneratedInvoice(trans, customer.getID(), session.getCurrentBusinessUnit().getID(), ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate()), ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate()), customerActivities);
			else
				existingIHNr = pdInvoiceHeader.existsGeneratedInvoice(trans, customer.getID(), session.getCurrentBusinessUnit().getID(), ABSUtil.getDateFirstDayOfWeek(invoiceHeader.getInvoiceDate()), ABSUtil.getDateLastDayOfWeek(invoiceHeader.getInvoiceDate()));
			boolean existsAnotherInvoice = existingIHNr > -1L;
			if (existsAnotherInvoice) {
				showDebugMessage(proxyPL, logProcessing, 2, "Another invoice ( "+existingIHNr+") found the invoice week for customer "+customer.getNumber()+", insurance line(s) not created!");
			}
			createInsurace = !existsAnotherInvoice;
		}

		if (!createInsurace) {
			return;
		}

		// Insurance price types other than 0 and 1 create no lines.
		if (customer.getInsurancePriceType() == 0) {
			createINSURANCEInvoiceLines_PricePerCustomer(proxyPL, logProcessing, trans, invoiceHeader, sqItemLines);
		} else if (customer.getInsurancePriceType() == 1) {
			createINSURANCEInvoiceLines_PricePerProduct(proxyPL, logProcessing, trans, invoiceHeader, sqItemLines);
		}
	}
}//end InvoiceGenerator_1
